package nl.ixvodex.fews.castor.pi.types;

import nl.ixvodex.util.geodatum.GeoDatum;

/**
 * The name of a geo datum, e.g. "WGS 1984". The members are the names GeoDatum knows
 * (GeoDatum.get), which include the UTM and EPSG names it creates on demand.
 */
public class GeoDatumEnumStringType implements java.io.Serializable {

    private final String stringValue;

    private GeoDatumEnumStringType(String value) {
        super();
        this.stringValue = value;
    }

    public String toString() {
        return this.stringValue;
    }

    /**
     * Null or a name GeoDatum does not know throws IllegalArgumentException.
     */
    public static GeoDatumEnumStringType valueOf(String string) {
        if (string == null || GeoDatum.get(string) == null)
            throw new IllegalArgumentException("'" + string + "' is not a valid GeoDatumEnumStringType");
        return new GeoDatumEnumStringType(string);
    }
}
