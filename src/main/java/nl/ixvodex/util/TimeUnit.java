/*
 * Calendar time units from milliseconds to years, each with a millisecond length range, a
 * one-character id, an integer id, a Calendar field and lazily resolved localized names. The
 * static block indexes the constants by name, by character id and by integer id. UNITS keeps
 * declaration order, which ascends by length, and the unit-picking and splitting methods walk that
 * order up or down. MONTH and YEAR have a minimum below their maximum, so the methods needing an
 * exact length skip them; NONE has zero length and is returned only as a caller-supplied default.
 */
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TreeMap;

import org.jetbrains.annotations.PropertyKey;

public enum TimeUnit {

    /**
     * Arguments are name key, plural key, intId, charId, minimum and maximum length in ms, and
     * Calendar field; intId must equal the declaration position because each constant is stored at
     * UNITS[intId].
     */
    MILLI("TimeUnit.milli", "TimeUnit.milli.plural", 0, 'I', C.SECOND_MILLIS / 1000, C.SECOND_MILLIS / 1000, Calendar.MILLISECOND),
    SECOND("TimeUnit.second", "TimeUnit.second.plural", 1, 'S', C.SECOND_MILLIS, C.SECOND_MILLIS, Calendar.SECOND),
    MINUTE("TimeUnit.minute", "TimeUnit.minute.plural", 2, 'N', C.MINUTE_MILLIS, C.MINUTE_MILLIS, Calendar.MINUTE),
    HOUR("TimeUnit.hour", "TimeUnit.hour.plural", 3, 'H', C.HOUR_MILLIS, C.HOUR_MILLIS, Calendar.HOUR_OF_DAY),
    DAY("TimeUnit.day", "TimeUnit.day.plural", 4, 'D', C.DAY_MILLIS, C.DAY_MILLIS, Calendar.DATE),
    WEEK("TimeUnit.week", "TimeUnit.week.plural", 5, 'W', C.WEEK_MILLIS, C.WEEK_MILLIS, Calendar.WEEK_OF_YEAR),
    /**
     * MONTH spans 28 to 31 days and YEAR 365 to 366, so getMillis returns Long.MIN_VALUE for them
     * and getLargestUnit never picks them.
     */
    MONTH("TimeUnit.month", "TimeUnit.month.plural", 6, 'M', 28 * C.DAY_MILLIS, 31 * C.DAY_MILLIS, Calendar.MONTH),
    YEAR("TimeUnit.year", "TimeUnit.year.plural", 7, 'Y', 365 * C.DAY_MILLIS, 366 * C.DAY_MILLIS, Calendar.YEAR),
    NONE("TimeUnit.none", "TimeUnit.none.plural", 8, 'X', 0, 0, 0);

    public static final long    SECOND_NANOS  = 1_000_000_000L;
    public static final long    SECOND_MILLIS = C.SECOND_MILLIS;
    public static final long    MINUTE_MILLIS = C.MINUTE_MILLIS;
    public static final long    HOUR_MILLIS   = C.HOUR_MILLIS;
    public static final long    DAY_MILLIS    = C.DAY_MILLIS;
    public static final long    WEEK_MILLIS   = C.WEEK_MILLIS;

    private static final Map<String, TimeUnit> MAP;

    private static final Map<String, TimeUnit> CHAR_ID_MAP;

    private static final TimeUnit[] UNITS;

    static {
        final TimeUnit[] units = TimeUnit.class.getEnumConstants();
        MAP = new HashMap<>(units.length);
        CHAR_ID_MAP = new HashMap<>(units.length);
        UNITS = new TimeUnit[units.length];
        for (TimeUnit unit : units) {
            CollectionUtils.extend(MAP, unit.name, unit);
            CHAR_ID_MAP.put(Character.toString(unit.charId), unit);
            UNITS[unit.intId] = unit;
        }
    }

    public static TimeUnit get(String name) {
        return MAP.get(name);
    }

    public static TimeUnit getByCharId(char charId) {
        return CHAR_ID_MAP.get(Character.toString(charId));
    }

    public static TimeUnit getByIntId(int intId) {
        // Throws ArrayIndexOutOfBoundsException for ids outside 0..8; check with isValidIntId
        // first.
        return UNITS[intId];
    }

    public static boolean isValidIntId(int intId) {
        return 0 <= intId && intId < UNITS.length;
    }

    @Override
    public String toString() {
        return name;
    }

    TimeUnit(
            @PropertyKey(resourceBundle = "nl.ixvodex.util.TimeUnit")
            String localizedNameKey,
            @PropertyKey(resourceBundle = "nl.ixvodex.util.TimeUnit")
            String localizedPluralNameKey,
            int intId,
            char charId,
            long minimumMillis,
            long maximumMillis,
            int calendarFieldNumber) {
        this.localizedNameKey = localizedNameKey;
        this.localizedPluralNameKey = localizedPluralNameKey;
        this.name = TextUtils.rightFrom(this.localizedNameKey, '.');
        this.charId = charId;
        this.intId = intId;
        this.minimumMillis = minimumMillis;
        this.maximumMillis = maximumMillis;
        this.calendarFieldNumber = calendarFieldNumber;
    }

    private final String localizedNameKey;
    private final String localizedPluralNameKey;

    private final String name;
    private String localizedName = null;
    private String localizedPluralName = null;
    private final char charId;
    private final int intId;
    private final long minimumMillis;
    private final long maximumMillis;
    private final int calendarFieldNumber;

    public String getName() {
        return name;
    }

    public String getLocaleName(){
        String localeName = localizedName;
        if (localeName != null)
            return localeName;

        // The first lookup is cached, including the fallback to the plain name when the key is
        // missing, so later changes of the default locale do not show here.
        try {
            localeName = TimeUnitMessages.get(localizedNameKey);
        } catch (MissingResourceException e) {
            localeName = name;
        }
        localizedName = localeName;
        return localeName;
    }

    public String getLocalizedPluralName() {
        String localePluralName = localizedPluralName;
        if (localePluralName != null)
            return localePluralName;

        try {
            localePluralName = TimeUnitMessages.get(localizedPluralNameKey);
        } catch (MissingResourceException e) {
            localePluralName = name;
        }
        localizedPluralName = localePluralName;
        return localePluralName;
    }

    public char getCharId() {
        return charId;
    }

    public int getIntId() {
        return intId;
    }

    /**
     * MONTH and YEAR have no single length and yield Long.MIN_VALUE; NONE yields 0.
     */
    public long getMillis() {
        if (minimumMillis != maximumMillis)
            return Long.MIN_VALUE;
        return maximumMillis;
    }

    public long getMinimumMillis() {
        return minimumMillis;
    }

    public long getMaximumMillis() {
        return maximumMillis;
    }

    public int getCalendarFieldNumber() {
        return calendarFieldNumber;
    }

    public static TimeUnit getLargestUnit(long ms, TimeUnit defaultUnit) {
        if (ms == 0L)
            return defaultUnit;
        // Scans from the largest unit down and returns the first fixed-length unit that divides ms
        // exactly, with MILLI (length 1) dividing everything. Example: 7,200,000 ms is not a
        // multiple of a week or a day but is one of an hour, giving HOUR. Negative multiples match
        // too, since Java's remainder keeps the sign.
        for (int i = UNITS.length - 1; i >= 0; i--) {
            TimeUnit candidate = UNITS[i];
            if (candidate != NONE && candidate.minimumMillis == candidate.maximumMillis && ms % candidate.maximumMillis == 0L)
                return candidate;
        }
        // no (roughly) dividing unit, so stick with smallest possible
        // todo another scenario is that that is no clear unit because we could have a combination of month and minutes. Now that would return minutes
        return TimeUnit.MILLI;
    }

    public static TimeUnit getLargerUnit(TimeUnit current) {
        for (TimeUnit unit : UNITS) {
            // Returns the first unit whose shortest length exceeds the current unit's longest: DAY
            // goes to WEEK, WEEK to MONTH, and MONTH (31 days) to YEAR. YEAR finds nothing and
            // comes back unchanged.
            if (unit != NONE && current.maximumMillis < unit.minimumMillis)
                return unit;
        }
        return current;
    }

    public static TimeUnit getLargerUnit(long ms, TimeUnit defaultUnit) {
        if (ms == 0L)
            return defaultUnit;
        for (TimeUnit unit : UNITS) {
            // Picks the first unit longer than ms. Example: 90,000 ms passes MILLI, SECOND and
            // MINUTE (60,000) and stops at HOUR. Negative values give MILLI, and 366 days or more
            // fall back to defaultUnit.
            if (unit != NONE && ms < unit.maximumMillis)
                return unit;
        }
        return defaultUnit;
    }

    /**
     * returns a map of year,month,week,day,hour,minute,second,milli where map elements only will be filled if the actual values are bigger than 0
     *
     * @param millis : exact duration in millisec (!)
     * @return returns units map : Key=Unit, value=count
     */
    public static Map<TimeUnit, Integer> splitIntoUnits(long millis) {

        TreeMap<TimeUnit, Integer> returnMap = new TreeMap<>(Collections.<TimeUnit>reverseOrder());
        if (millis == 0) {
            return returnMap;
        }

        boolean negative = false;
        if (millis < 0) {
            negative = true;
            millis = millis * -1;
        }

        // Enums compare by declaration position, so the reversed sort runs from NONE and YEAR down
        // to MILLI.
        List<TimeUnit> timeUnitList = new ArrayList<>(MAP.values());
        Collections.sort(timeUnitList, Collections.reverseOrder());

        // note: the timeUnitList is not ordered, we order by calling Collections.sort on the list with timeunits !!!! That is why the TimeUnits are defined ascending
        for (TimeUnit timeUnit : timeUnitList) {

            long ms = timeUnit.maximumMillis;
            // YEAR divides by 365 days rather than its 366-day maximum, while MONTH uses 31 days.
            if (timeUnit.calendarFieldNumber == Calendar.YEAR) {
                ms = 365 * DAY_MILLIS;
            }

            if (ms > 0) {
                // Greedy split that keeps only the remainder after each unit: 90,061,001 ms gives
                // DAY 1, HOUR 1, MINUTE 1, SECOND 1 and MILLI 1. Units with a zero quotient stay
                // out of the map.
                int q = (int) Math.floor(millis / ms);
                if (q > 0) {
                    returnMap.put(timeUnit, q);
                    millis = millis % ms;
                }
            }
        }

        // convert to negative numbers if needed
        if (negative) {
            // Putting to an existing key only replaces its value, so the TreeMap is not
            // structurally changed while its entry set is iterated.
            for (Map.Entry<TimeUnit, Integer> entry : returnMap.entrySet()) {
                returnMap.put(entry.getKey(), entry.getValue() * -1);
            }
        }
        return returnMap;
    }

    /**
     * returns the smallest range of the 2 given intervals
     *
     * @param ms1          value in ms
     * @param ms2          value in ms
     * @param defaultUnit: the default unit in case of ms1==0 and ms2==0
     * @return TimeUnit enum
     */
    public static TimeUnit getLargestUnit(long ms1, long ms2, TimeUnit defaultUnit) {
        if (ms1 == 0L && ms2 == 0L)
            return defaultUnit;

        // For a zero argument WEEK is only a placeholder: the other argument's unit is at most
        // WEEK and wins the comparison. Otherwise the finer unit wins, e.g. 7,200,000 and 60,000
        // ms give MINUTE.
        TimeUnit u1 = TimeUnit.getLargestUnit(ms1, TimeUnit.WEEK);
        TimeUnit u2 = TimeUnit.getLargestUnit(ms2, TimeUnit.WEEK);
        return u1.maximumMillis < u2.maximumMillis ? u1 : u2;
    }

    /**
     * Base lengths in milliseconds, read by the constant arguments above and by the public
     * *_MILLIS fields.
     */
    private interface C {

        long SECOND_MILLIS = 1000L;
        long MINUTE_MILLIS = 60 * SECOND_MILLIS;
        long HOUR_MILLIS = 60 * MINUTE_MILLIS;
        long DAY_MILLIS = 24 * HOUR_MILLIS;
        long WEEK_MILLIS = 7 * DAY_MILLIS;
    }
}
