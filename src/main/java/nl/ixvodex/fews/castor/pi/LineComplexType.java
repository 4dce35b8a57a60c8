/*
 * Holds one diagnostics line as a plain bean whose getters return whatever the matching setter
 * last stored, with no checks or copying. The date, time, event code and description start null,
 * while the level is a primitive byte that starts at 0, so a level that was never set reads the
 * same as an explicit 0.
 */
package nl.ixvodex.fews.castor.pi;

import org.exolab.castor.types.Date;
import org.exolab.castor.types.Time;

/**
 * One diagnostics line: level (0 fatal to 4 debug), description and optionally date, time and event
 * code.
 */
public class LineComplexType implements java.io.Serializable {

    private Date _date;
    private Time _time;
    /**
     * A byte, so only values from -128 to 127 fit; setLevel stores any of them without a range
     * check.
     */
    private byte _level;
    private String _eventCode;
    private String _description;

    public LineComplexType() {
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

    public byte getLevel() {
        return this._level;
    }

    public void setLevel(byte vLevel) {
        this._level = vLevel;
    }

    public String getEventCode() {
        return this._eventCode;
    }

    public void setEventCode(String vEventCode) {
        this._eventCode = vEventCode;
    }

    public String getDescription() {
        return this._description;
    }

    public void setDescription(String vDescription) {
        this._description = vDescription;
    }
}
