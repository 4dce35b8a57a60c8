/*
 * A closed set of four constants for the type of a time series set, each pairing a fixed int code
 * with its PI text. valueOf looks the text up in a shared table, toString gives the text back and
 * getType the code. Deserialisation swaps any read copy for the constant with the same text. The
 * table is filled from the constants, so it is built only after all four exist.
 */
package nl.ixvodex.fews.castor.pi.types;

import java.util.Hashtable;

/**
 * Type of a time series set: external or simulated, historical or forecasting.
 * Instances exist only as these constants, so == and getType() are both valid comparisons.
 */
public class TimeSeriesTypeEnumStringType implements java.io.Serializable {

    /**
     * The codes run 0 to 3 in declaration order and are what getType returns, so callers can
     * switch on them.
     */
    public static final int EXTERNAL_HISTORICAL_TYPE = 0;

    public static final TimeSeriesTypeEnumStringType EXTERNAL_HISTORICAL = new TimeSeriesTypeEnumStringType(EXTERNAL_HISTORICAL_TYPE, "external historical");

    public static final int EXTERNAL_FORECASTING_TYPE = 1;

    public static final TimeSeriesTypeEnumStringType EXTERNAL_FORECASTING = new TimeSeriesTypeEnumStringType(EXTERNAL_FORECASTING_TYPE, "external forecasting");

    public static final int SIMULATED_HISTORICAL_TYPE = 2;

    public static final TimeSeriesTypeEnumStringType SIMULATED_HISTORICAL = new TimeSeriesTypeEnumStringType(SIMULATED_HISTORICAL_TYPE, "simulated historical");

    public static final int SIMULATED_FORECASTING_TYPE = 3;

    public static final TimeSeriesTypeEnumStringType SIMULATED_FORECASTING = new TimeSeriesTypeEnumStringType(SIMULATED_FORECASTING_TYPE, "simulated forecasting");

    /**
     * Must stay below the constants, because static fields initialise in textual order.
     */
    private static Hashtable<String, TimeSeriesTypeEnumStringType> _memberTable = init();

    private final int type;

    private final String stringValue;

    private TimeSeriesTypeEnumStringType(int type, String value) {
        super();
        this.type = type;
        this.stringValue = value;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Each key must equal the text given to that constant's constructor; otherwise
     * valueOf(x.toString()) and readResolve would throw for that constant.
     */
    private static Hashtable<String, TimeSeriesTypeEnumStringType> init() {
        Hashtable<String, TimeSeriesTypeEnumStringType> members = new Hashtable<>();
        members.put("external historical", EXTERNAL_HISTORICAL);
        members.put("external forecasting", EXTERNAL_FORECASTING);
        members.put("simulated historical", SIMULATED_HISTORICAL);
        members.put("simulated forecasting", SIMULATED_FORECASTING);
        return members;
    }

    public String toString() {
        return this.stringValue;
    }

    /**
     * Java serialisation calls this after reading an instance, so the copy from the stream is
     * replaced by the shared constant and == keeps working after a round trip.
     */
    private Object readResolve() {
        return valueOf(this.stringValue);
    }

    /**
     * Exact, case-sensitive match. Null or an unknown value throws IllegalArgumentException.
     */
    public static TimeSeriesTypeEnumStringType valueOf(String string) {
        TimeSeriesTypeEnumStringType obj = null;
        // Hashtable.get throws NullPointerException on a null key, so null skips the lookup and
        // falls through to the IllegalArgumentException. For example "simulated historical" gives
        // SIMULATED_HISTORICAL with type 2, while "Simulated Historical" throws.
        if (string != null)
            obj = _memberTable.get(string);
        if (obj == null)
            throw new IllegalArgumentException("'" + string + "' is not a valid TimeSeriesTypeEnumStringType");
        return obj;
    }
}
