package nl.ixvodex.fews.castor.pi;

/**
 * A date time property. Only its presence is read.
 */
public class DateTimePropertyComplexType implements java.io.Serializable {

    private String _key;

    public DateTimePropertyComplexType() {
        super();
    }

    public String getKey() {
        return this._key;
    }

    public void setKey(String vKey) {
        this._key = vKey;
    }
}
