/*
 * Holds one property value in one of six typed fields: string, int, float, double, bool or
 * dateTime. Each setter writes only its own field and leaves the others untouched.
 * PropertiesComplexTypeDescriptor finds these accessors by reflection, as get or set plus the
 * capitalised element name, with each setter taking its property type. Renaming a method or
 * changing its parameter type therefore makes the descriptor's constructor throw
 * IllegalStateException. The descriptor's handler builds a fresh item for each element and calls
 * exactly one setter on it.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * The property of one entry of a PropertiesComplexType: exactly one of the fields is set.
 */
public class PropertiesComplexTypeChoiceItem implements java.io.Serializable {

    private StringPropertyComplexType _string;
    private IntPropertyComplexType _int;
    private FloatPropertyComplexType _float;
    private DoublePropertyComplexType _double;
    private BoolPropertyComplexType _bool;
    private DateTimePropertyComplexType _dateTime;

    public PropertiesComplexTypeChoiceItem() {
        super();
    }

    public StringPropertyComplexType getString() {
        return this._string;
    }

    public void setString(StringPropertyComplexType vString) {
        this._string = vString;
    }

    public IntPropertyComplexType getInt() {
        return this._int;
    }

    public void setInt(IntPropertyComplexType vInt) {
        this._int = vInt;
    }

    public FloatPropertyComplexType getFloat() {
        return this._float;
    }

    public void setFloat(FloatPropertyComplexType vFloat) {
        this._float = vFloat;
    }

    public DoublePropertyComplexType getDouble() {
        return this._double;
    }

    public void setDouble(DoublePropertyComplexType vDouble) {
        this._double = vDouble;
    }

    public BoolPropertyComplexType getBool() {
        return this._bool;
    }

    public void setBool(BoolPropertyComplexType vBool) {
        this._bool = vBool;
    }

    public DateTimePropertyComplexType getDateTime() {
        return this._dateTime;
    }

    public void setDateTime(DateTimePropertyComplexType vDateTime) {
        this._dateTime = vDateTime;
    }
}
