/*
 * A parameter with an id attribute and child elements for name, allowAdjust and one of four value
 * kinds. The double, int and boolean fields each carry a has-flag that their setter raises.
 * PiDescriptor writes such a field only when its flag is up; the string value counts as absent
 * when null. A reader finds which value is present from hasDblValue, hasIntValue, hasBoolValue and
 * a non-null getStringValue.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * A parameter: id, name, whether it may be adjusted, and a double, int, boolean or string value.
 */
public class ParameterComplexType implements java.io.Serializable {

    private String _id;
    private String _name;
    /**
     * A fresh bean reads false with hasAllowAdjust false and writes no element; after
     * setAllowAdjust(false) the flag is true and "false" is written.
     */
    private boolean _allowAdjust;
    private boolean _has_allowAdjust;
    private double _dblValue;
    private boolean _has_dblValue;
    private int _intValue;
    private boolean _has_intValue;
    private boolean _boolValue;
    private boolean _has_boolValue;
    /**
     * No flag: null means the value is absent.
     */
    private String _stringValue;

    public ParameterComplexType() {
        super();
    }

    public String getId() {
        return this._id;
    }

    public void setId(String vId) {
        this._id = vId;
    }

    public String getName() {
        return this._name;
    }

    public void setName(String vName) {
        this._name = vName;
    }

    public boolean getAllowAdjust() {
        return this._allowAdjust;
    }

    public boolean hasAllowAdjust() {
        return this._has_allowAdjust;
    }

    public void setAllowAdjust(boolean vAllowAdjust) {
        this._allowAdjust = vAllowAdjust;
        this._has_allowAdjust = true;
    }

    public double getDblValue() {
        return this._dblValue;
    }

    public boolean hasDblValue() {
        return this._has_dblValue;
    }

    public void setDblValue(double vDblValue) {
        this._dblValue = vDblValue;
        this._has_dblValue = true;
    }

    public int getIntValue() {
        // Returns 0 when unset, which looks just like a stored 0 unless hasIntValue is checked.
        return this._intValue;
    }

    public boolean hasIntValue() {
        return this._has_intValue;
    }

    public void setIntValue(int vIntValue) {
        this._intValue = vIntValue;
        this._has_intValue = true;
    }

    public boolean getBoolValue() {
        return this._boolValue;
    }

    public boolean hasBoolValue() {
        return this._has_boolValue;
    }

    public void setBoolValue(boolean vBoolValue) {
        this._boolValue = vBoolValue;
        this._has_boolValue = true;
    }

    public String getStringValue() {
        return this._stringValue;
    }

    public void setStringValue(String vStringValue) {
        this._stringValue = vStringValue;
    }
}
