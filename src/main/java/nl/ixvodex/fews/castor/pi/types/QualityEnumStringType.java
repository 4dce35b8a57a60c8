package nl.ixvodex.fews.castor.pi.types;

import java.util.Hashtable;

/**
 * Quality set by a quality modifier, as in nl.ixvodex.util.timeseries.Quality.
 * Instances exist only as these constants, so == and getType() are both valid comparisons.
 */
public class QualityEnumStringType implements java.io.Serializable {

    public static final int RELIABLE_TYPE = 0;

    public static final QualityEnumStringType RELIABLE = new QualityEnumStringType(RELIABLE_TYPE, "reliable");

    public static final int DOUBTFUL_TYPE = 1;

    public static final QualityEnumStringType DOUBTFUL = new QualityEnumStringType(DOUBTFUL_TYPE, "doubtful");

    public static final int UNRELIABLE_TYPE = 2;

    public static final QualityEnumStringType UNRELIABLE = new QualityEnumStringType(UNRELIABLE_TYPE, "unreliable");

    /**
     * Must stay below the constants, because static fields initialise in textual order.
     */
    private static Hashtable<String, QualityEnumStringType> _memberTable = init();

    private final int type;

    private final String stringValue;

    private QualityEnumStringType(int type, String value) {
        super();
        this.type = type;
        this.stringValue = value;
    }

    public int getType() {
        return this.type;
    }

    private static Hashtable<String, QualityEnumStringType> init() {
        Hashtable<String, QualityEnumStringType> members = new Hashtable<>();
        members.put("reliable", RELIABLE);
        members.put("doubtful", DOUBTFUL);
        members.put("unreliable", UNRELIABLE);
        return members;
    }

    public String toString() {
        return this.stringValue;
    }

    private Object readResolve() {
        return valueOf(this.stringValue);
    }

    /**
     * Exact, case-sensitive match. Null or an unknown value throws IllegalArgumentException.
     */
    public static QualityEnumStringType valueOf(String string) {
        QualityEnumStringType obj = null;
        if (string != null)
            obj = _memberTable.get(string);
        if (obj == null)
            throw new IllegalArgumentException("'" + string + "' is not a valid QualityEnumStringType");
        return obj;
    }
}
