/*
 * Holds a single float value stamped with a separate Castor Date and Time.
 */
package nl.ixvodex.fews.castor.pi;

import org.exolab.castor.types.Date;
import org.exolab.castor.types.Time;

/**
 * One value at a date and time.
 */
public class TimeValueComplexType implements java.io.Serializable {

    private Date _date;
    private Time _time;
    /**
     * Has no presence flag, so an unset value and an explicit 0.0f read the same; date and time
     * stay null until set.
     */
    private float _value;

    public TimeValueComplexType() {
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

    public float getValue() {
        return this._value;
    }

    public void setValue(float vValue) {
        this._value = vValue;
    }
}
