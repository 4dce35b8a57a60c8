/*
 * Pairs a key and a value as two independent Strings with plain accessors; both are null until
 * set, and nothing links the value to the key or checks either of them.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * A string property: key and value.
 */
public class StringPropertyComplexType implements java.io.Serializable {

    private String _key;
    private String _value;

    public StringPropertyComplexType() {
        super();
    }

    public String getKey() {
        return this._key;
    }

    public void setKey(String vKey) {
        this._key = vKey;
    }

    public String getValue() {
        return this._value;
    }

    public void setValue(String vValue) {
        this._value = vValue;
    }
}
