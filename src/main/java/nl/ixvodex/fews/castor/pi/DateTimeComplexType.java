package nl.ixvodex.fews.castor.pi;

import org.exolab.castor.types.Date;
import org.exolab.castor.types.Time;

/**
 * A date and an optional time of day, written as the attributes date and time.
 */
public class DateTimeComplexType implements java.io.Serializable {

    private Date _date;
    private Time _time;

    public DateTimeComplexType() {
        super();
    }

    public Date getDate() {
        return this._date;
    }

    public void setDate(Date vDate) {
        this._date = vDate;
    }

    public Time getTime() {
        return this._time;
    }

    public void setTime(Time vTime) {
        this._time = vTime;
    }
}
