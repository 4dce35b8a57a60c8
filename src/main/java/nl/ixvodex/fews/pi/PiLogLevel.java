/*
 * Defines the diagnostics log levels, each with a name and a number from 0 to 5. It looks levels
 * up by name or by number, and converts them to and from log4j levels. The writer stores the
 * number as text in the level attribute, and the reader turns that number back into a level.
 */
package nl.ixvodex.fews.pi;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.TextUtils;

import org.apache.logging.log4j.Level;

public enum PiLogLevel {
    FATAL("fatal", 0),
    ERROR("error", 1),
    WARN("warn", 2),
    INFO("info", 3),
    DEBUG("debug", 4),
    /**
     * TRACE is named "temporary", so get("trace") returns null and toString gives "temporary".
     */
    TRACE("temporary", 5),;

    private final String name;
    private final int level;
    private final String levelAsString;

    private static final Map<String, PiLogLevel> MAP;
    /**
     * ARRAY is indexed by level number. This works only because the numbers run from 0 to the
     * count minus 1 with no repeats; otherwise slots would be overwritten or the index would fail.
     */
    private static final PiLogLevel[] ARRAY;

    static {
        PiLogLevel[] enumConstants = PiLogLevel.class.getEnumConstants();
        MAP = new HashMap<String, PiLogLevel>(enumConstants.length);
        ARRAY = new PiLogLevel[enumConstants.length];
        for (PiLogLevel enumConstant : enumConstants) {
            CollectionUtils.extend(MAP, enumConstant.name, enumConstant);
            ARRAY[enumConstant.level] = enumConstant;
        }
    }

    public static PiLogLevel get(String name) {
        Arguments.require.notNull(name);
        return MAP.get(name);
    }

    /**
     * For example get(3) returns INFO, while get(-1) or get(6) return null.
     */
    public static PiLogLevel get(int level) {
        // unknown levels yield null
        if (level < 0 || level >= ARRAY.length)
            return null;
        return ARRAY[level];
    }

    /**
     * Levels are compared by identity against the log4j constants. Any other level, including a
     * null one, ends in IllegalArgumentException.
     */
    public static PiLogLevel get(Level level) {
        if (level == Level.FATAL)
            return PiLogLevel.FATAL;
        if (level == Level.ERROR)
            return PiLogLevel.ERROR;
        if (level == Level.WARN)
            return PiLogLevel.WARN;
        if (level == Level.INFO)
            return PiLogLevel.INFO;
        if (level == Level.DEBUG)
            return PiLogLevel.DEBUG;
        if (level == Level.TRACE)
            return PiLogLevel.TRACE;

        throw new IllegalArgumentException("unknown " + level);
    }
    public static Level get(PiLogLevel level) {
        switch (level) {
            case FATAL :
                return Level.FATAL;
            case ERROR :
                return Level.ERROR;
            case WARN:
                return Level.WARN;
            case INFO:
                return Level.INFO;
            case DEBUG:
                return Level.DEBUG;
            case TRACE:
                return Level.TRACE;
            default:
                throw new IllegalArgumentException("unknown " + level);
        }
    }

    private PiLogLevel(final String name, final int level) {
        this.name = name;
        this.level = level;
        // The number is converted to text once, here, because the writer uses this text for the
        // level attribute of every line.
        this.levelAsString = TextUtils.toString(level);
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public String getLevelAsString() {
        return levelAsString;
    }

    /**
     * This returns the lowercase name, not the constant name, so TRACE prints as "temporary".
     */
    public String toString() {
        return name;
    }
}
