/*
 * Defines a closed set of nine constants for PI time step units, each pairing an int code with its
 * text. The text is used as a key in a table built once, after every constant has been created.
 * valueOf does the lookup from text, toString returns the text and getType returns the code. A
 * deserialised instance resolves back to its constant.
 */
package nl.ixvodex.fews.castor.pi.types;

import java.util.Hashtable;

/**
 * Unit of a PI time step: the names of the time units (see nl.ixvodex.util.TimeUnit) and
 * "nonequidistant" for an irregular step.
 * Instances exist only as these constants, so == and getType() are both valid comparisons.
 */
public class TimeStepUnitEnumStringType implements java.io.Serializable {

    /**
     * Codes run 0 to 8 from the smallest unit, milli, to year, with nonequidistant last, so order
     * of code follows order of declaration.
     */
    public static final int MILLI_TYPE = 0;

    public static final TimeStepUnitEnumStringType MILLI = new TimeStepUnitEnumStringType(MILLI_TYPE, "milli");

    public static final int SECOND_TYPE = 1;

    public static final TimeStepUnitEnumStringType SECOND = new TimeStepUnitEnumStringType(SECOND_TYPE, "second");

    public static final int MINUTE_TYPE = 2;

    public static final TimeStepUnitEnumStringType MINUTE = new TimeStepUnitEnumStringType(MINUTE_TYPE, "minute");

    public static final int HOUR_TYPE = 3;

    public static final TimeStepUnitEnumStringType HOUR = new TimeStepUnitEnumStringType(HOUR_TYPE, "hour");

    public static final int DAY_TYPE = 4;

    public static final TimeStepUnitEnumStringType DAY = new TimeStepUnitEnumStringType(DAY_TYPE, "day");

    public static final int WEEK_TYPE = 5;

    public static final TimeStepUnitEnumStringType WEEK = new TimeStepUnitEnumStringType(WEEK_TYPE, "week");

    public static final int MONTH_TYPE = 6;

    public static final TimeStepUnitEnumStringType MONTH = new TimeStepUnitEnumStringType(MONTH_TYPE, "month");

    public static final int YEAR_TYPE = 7;

    public static final TimeStepUnitEnumStringType YEAR = new TimeStepUnitEnumStringType(YEAR_TYPE, "year");

    /**
     * Unlike the other eight, this value names no unit length, so code that turns a unit into a
     * duration has to handle code 8 on its own.
     */
    public static final int NONEQUIDISTANT_TYPE = 8;

    public static final TimeStepUnitEnumStringType NONEQUIDISTANT = new TimeStepUnitEnumStringType(NONEQUIDISTANT_TYPE, "nonequidistant");

    /**
     * Must stay below the constants, because static fields initialise in textual order.
     */
    private static Hashtable<String, TimeStepUnitEnumStringType> _memberTable = init();

    private final int type;

    private final String stringValue;

    private TimeStepUnitEnumStringType(int type, String value) {
        super();
        this.type = type;
        this.stringValue = value;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Keys must match the constructor texts exactly. A constant left out here would still exist
     * but valueOf would reject its own toString text.
     */
    private static Hashtable<String, TimeStepUnitEnumStringType> init() {
        Hashtable<String, TimeStepUnitEnumStringType> members = new Hashtable<>();
        members.put("milli", MILLI);
        members.put("second", SECOND);
        members.put("minute", MINUTE);
        members.put("hour", HOUR);
        members.put("day", DAY);
        members.put("week", WEEK);
        members.put("month", MONTH);
        members.put("year", YEAR);
        members.put("nonequidistant", NONEQUIDISTANT);
        return members;
    }

    public String toString() {
        return this.stringValue;
    }

    /**
     * Called by Java serialisation after an instance is read; returning the matching constant
     * keeps a single instance per unit, so == comparisons stay valid.
     */
    private Object readResolve() {
        return valueOf(this.stringValue);
    }

    /**
     * Exact, case-sensitive match. Null or an unknown value throws IllegalArgumentException.
     */
    public static TimeStepUnitEnumStringType valueOf(String string) {
        TimeStepUnitEnumStringType obj = null;
        // Null never reaches Hashtable.get, which would throw NullPointerException; instead it
        // ends in the same IllegalArgumentException as unknown text. For example "hour" gives HOUR
        // with type 3, while "Hour" or "hours" throws.
        if (string != null)
            obj = _memberTable.get(string);
        if (obj == null)
            throw new IllegalArgumentException("'" + string + "' is not a valid TimeStepUnitEnumStringType");
        return obj;
    }
}
