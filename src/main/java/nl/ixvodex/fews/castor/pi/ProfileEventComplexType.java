/*
 * Holds one moment of a profile series and the labelled values along the profile. The date and
 * time are separate Castor values, written as the event element's date and time attributes.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

import org.exolab.castor.types.Date;
import org.exolab.castor.types.Time;

/**
 * The profile at one date and time.
 */
public class ProfileEventComplexType implements java.io.Serializable {

    private Date _date;
    private Time _time;
    /**
     * addXdata appends to this list and setXdata replaces it whole; getXdata returns a fresh
     * array, so edits to that array do not reach this list.
     */
    private ArrayList<ProfileXdataComplexType> _xdataList = new ArrayList<>();

    public ProfileEventComplexType() {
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

    public ProfileXdataComplexType[] getXdata() {
        return _xdataList.toArray(new ProfileXdataComplexType[_xdataList.size()]);
    }

    public void addXdata(ProfileXdataComplexType vXdata) {
        _xdataList.add(vXdata);
    }

    public void setXdata(ProfileXdataComplexType[] array) {
        _xdataList.clear();
        for (ProfileXdataComplexType vXdata : array)
            _xdataList.add(vXdata);
    }
}
