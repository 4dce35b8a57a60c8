/*
 * Holds one location-attribute modification as a bean whose setters store values as given. The
 * value fields text, boolean, number, date and time are independent: setting one does not clear
 * the others, so nothing here enforces that only one kind of value is present.
 */
package nl.ixvodex.fews.castor.pi;

import org.exolab.castor.types.Date;
import org.exolab.castor.types.Time;

/**
 * Sets one attribute of a location to a text, boolean, number or date and time.
 */
public class LocationAttributeModifierComplexType implements java.io.Serializable {

    private String _locationId;
    private String _attributeId;
    private String _text;
    /**
     * Kept as a String and not parsed, so any text is stored, including one that is not a boolean
     * literal.
     */
    private String _boolean;
    private double _number;
    /**
     * Tells an unset number from an explicit 0.0: setNumber raises it and nothing here lowers it
     * again, so hasNumber stays true once a number was set.
     */
    private boolean _has_number;
    private Date _date;
    private Time _time;

    public LocationAttributeModifierComplexType() {
        super();
    }

    public String getLocationId() {
        return this._locationId;
    }

    public void setLocationId(String vLocationId) {
        this._locationId = vLocationId;
    }

    public String getAttributeId() {
        return this._attributeId;
    }

    public void setAttributeId(String vAttributeId) {
        this._attributeId = vAttributeId;
    }

    public String getText() {
        return this._text;
    }

    public void setText(String vText) {
        this._text = vText;
    }

    public String getBoolean() {
        return this._boolean;
    }

    public void setBoolean(String vBoolean) {
        this._boolean = vBoolean;
    }

    public double getNumber() {
        return this._number;
    }

    public boolean hasNumber() {
        return this._has_number;
    }

    public void setNumber(double vNumber) {
        this._number = vNumber;
        this._has_number = true;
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
