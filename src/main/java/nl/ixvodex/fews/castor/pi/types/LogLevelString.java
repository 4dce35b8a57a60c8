package nl.ixvodex.fews.castor.pi.types;

import java.util.Hashtable;

/**
 * Log level of a PI run file, named as PiLogLevel names them.
 * Instances exist only as these constants, so == and getType() are both valid comparisons.
 */
public class LogLevelString implements java.io.Serializable {

    public static final int FATAL_TYPE = 0;

    public static final LogLevelString FATAL = new LogLevelString(FATAL_TYPE, "fatal");

    public static final int ERROR_TYPE = 1;

    public static final LogLevelString ERROR = new LogLevelString(ERROR_TYPE, "error");

    public static final int WARN_TYPE = 2;

    public static final LogLevelString WARN = new LogLevelString(WARN_TYPE, "warn");

    public static final int INFO_TYPE = 3;

    public static final LogLevelString INFO = new LogLevelString(INFO_TYPE, "info");

    public static final int DEBUG_TYPE = 4;

    public static final LogLevelString DEBUG = new LogLevelString(DEBUG_TYPE, "debug");

    /**
     * Must stay below the constants, because static fields initialise in textual order.
     */
    private static Hashtable<String, LogLevelString> _memberTable = init();

    private final int type;

    private final String stringValue;

    private LogLevelString(int type, String value) {
        super();
        this.type = type;
        this.stringValue = value;
    }

    public int getType() {
        return this.type;
    }

    private static Hashtable<String, LogLevelString> init() {
        Hashtable<String, LogLevelString> members = new Hashtable<>();
        members.put("fatal", FATAL);
        members.put("error", ERROR);
        members.put("warn", WARN);
        members.put("info", INFO);
        members.put("debug", DEBUG);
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
    public static LogLevelString valueOf(String string) {
        LogLevelString obj = null;
        if (string != null)
            obj = _memberTable.get(string);
        if (obj == null)
            throw new IllegalArgumentException("'" + string + "' is not a valid LogLevelString");
        return obj;
    }
}
