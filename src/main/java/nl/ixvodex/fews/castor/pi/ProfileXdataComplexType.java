/*
 * Holds one labelled profile value, which ProfileXdataComplexTypeDescriptor maps to the label and
 * value attributes of an xdata element.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * One value of a profile with its label; -999 means missing.
 */
public class ProfileXdataComplexType implements java.io.Serializable {

    private String _label;
    /**
     * Reads 0.0 when it was never set.
     */
    private double _value;

    public ProfileXdataComplexType() {
        super();
    }

    public String getLabel() {
        return this._label;
    }

    public void setLabel(String vLabel) {
        this._label = vLabel;
    }

    public double getValue() {
        return this._value;
    }

    public void setValue(double vValue) {
        this._value = vValue;
    }
}
