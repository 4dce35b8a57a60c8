/*
 * Defines the time units from millisecond to year plus a NONE marker. Each unit carries a resource
 * key, a one-letter id, a numeric id, its shortest and longest length in milliseconds and the
 * Calendar field used to step by it. A static block indexes the constants by short name, by letter
 * and by numeric id, so callers can find them from stored or encoded forms. Static helpers pick a
 * fitting unit for a span in milliseconds, split a span into unit counts and find the unit two
 * spans share. Localized names are read lazily from a resource bundle, with the short name as
 * fallback.
 */
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Declaration order, intId order and rising length all match; splitIntoUnits sorts by declaration
 * order, and the units array needs the ids 0 to 8 to be distinct.
 */
public enum TimeUnit {

// @formatter:off
	MILLI ("TimeUnit.milli",    0, 'I',                    1L,                           1L, Calendar.MILLISECOND),
	SECOND("TimeUnit.second",   1, 'S',      C.SECOND_MILLIS,            C.SECOND_MILLIS, Calendar.SECOND),
	MINUTE("TimeUnit.minute",   2, 'N',      C.MINUTE_MILLIS,            C.MINUTE_MILLIS, Calendar.MINUTE),
	HOUR  ("TimeUnit.hour",     3, 'H',        C.HOUR_MILLIS,              C.HOUR_MILLIS, Calendar.HOUR_OF_DAY),
	DAY   ("TimeUnit.day",      4, 'D',         C.DAY_MILLIS,               C.DAY_MILLIS, Calendar.DAY_OF_MONTH),
	WEEK  ("TimeUnit.week",     5, 'W',        C.WEEK_MILLIS,              C.WEEK_MILLIS, Calendar.WEEK_OF_YEAR),
	/**
	 * Evaluated left to right, WEEK_MILLIS * 31 / 7 is exactly 31 days (2,678,400,000 ms), so a
	 * month spans 28 to 31 days, and the unequal bounds make getMillis treat it as variable.
	 */
	MONTH ("TimeUnit.month",    6, 'M', C.WEEK_MILLIS *   4,     C.WEEK_MILLIS * 31/7, Calendar.MONTH),
	/**
	 * A year spans 365 to 366 days; splitIntoUnits and TimeSpan's formatter both count a year as
	 * 365 days.
	 */
	YEAR  ("TimeUnit.year",     7, 'Y', C.DAY_MILLIS * 365,       C.DAY_MILLIS * 366, Calendar.YEAR),
	/**
	 * NONE has zero length, so the unit searches skip it explicitly and splitIntoUnits drops it
	 * through its positive-length check.
	 */
	NONE  ("TimeUnit.none",     8, 'X',                    0L,                           0L, 0),
	;
// @formatter:on

	public static final long SECOND_NANOS  = 1000000000L;

	/**
	 * Public copies of the values in C, for callers such as TimeSpan's formatter; both sets must
	 * keep the same values.
	 */
	public static final long SECOND_MILLIS = 1000L;
	public static final long MINUTE_MILLIS = SECOND_MILLIS * 60;
	public static final long HOUR_MILLIS   = MINUTE_MILLIS * 60;
	public static final long DAY_MILLIS    = HOUR_MILLIS * 24;
	public static final long WEEK_MILLIS   = DAY_MILLIS * 7;

	/**
	 * Bundle key for the localized name; with the suffix .plural added it also keys the plural
	 * name.
	 */
	private final String     resourceKey;

	/**
	 * Single letter used as the unit suffix in encoded spans such as 2W and resolved back by
	 * getByCharId.
	 */
	private final char charId;

	private final int  intId;

	/**
	 * Lookup tables filled once in the static block: by short name, by the letter as a
	 * one-character string, and by intId.
	 */
	private static final Map<String, TimeUnit> map;
	private static final Map<String, TimeUnit> charIdMap;
	private static final TimeUnit[]            units;

	static {
		final TimeUnit[] values = TimeUnit.class.getEnumConstants();
		map = new HashMap<String, TimeUnit>(values.length);
		charIdMap = new HashMap<String, TimeUnit>(values.length);
		units = new TimeUnit[values.length];

		for (final TimeUnit timeUnit : values) {
			CollectionUtils.extend(map, timeUnit.name, timeUnit);
			charIdMap.put(Character.toString(timeUnit.charId), timeUnit);
			units[timeUnit.intId] = timeUnit;
		}
	}

	public static TimeUnit get(final String value) {
		return map.get(value);
	}

	public static TimeUnit getByCharId(final char value) {
		return charIdMap.get(Character.toString(value));
	}

	public static TimeUnit getByIntId(final int value) {
		// Throws ArrayIndexOutOfBoundsException outside 0 to 8; callers can check with
		// isValidIntId first.
		return units[value];
	}

	public static boolean isValidIntId(final int value) {
		return 0 <= value && value < units.length;
	}

	@Override
    public String toString() {
		return name;
	}

	// Nested so the constants can be used in the enum constant arguments above
	private static interface C {

		/**
		 * The millisecond constants are compile-time constants, so using them does not initialize
		 * C; the bundle is loaded only on the first localized-name request, with the default
		 * locale current at that moment.
		 */
		ResourceBundle BUNDLE = ResourceBundle.getBundle(TimeUnit.class.getName(),
		                                                 Locale.getDefault(),
		                                                 Utf8EncodedPropertiesResourceLoader.INSTANCE);

		long SECOND_MILLIS = 1000L;
		long MINUTE_MILLIS = SECOND_MILLIS * 60;
		long HOUR_MILLIS   = MINUTE_MILLIS * 60;
		long DAY_MILLIS    = HOUR_MILLIS * 24;
		long WEEK_MILLIS   = DAY_MILLIS * 7;
	}

	/**
	 * Calendar field that TimeSpan adds to when stepping by this unit.
	 */
	private final int  calendarFieldNumber;

	/**
	 * Equal for fixed-length units; MONTH and YEAR differ, and NONE has zero for both.
	 */
	private final long minimumMillis;
	private final long maximumMillis;

	private final String name;

	/**
	 * Filled lazily on first request; when the bundle has no entry, the short name is used and
	 * cached in the same way.
	 */
	private String localizedName    = null;
	private String localizedPluralName = null;

	TimeUnit(final String resourceKey,
	         final int intId,
	         final char charId,
	         final long minimumMillis,
	         final long maximumMillis,
	         final int calendarFieldNumber) {
		this.resourceKey = resourceKey;
		this.name = TextUtils.rightFrom(resourceKey, '.');
		this.charId = charId;
		this.intId = intId;
		this.minimumMillis = minimumMillis;
		this.maximumMillis = maximumMillis;
		this.calendarFieldNumber = calendarFieldNumber;
	}

	public String getName() {
		return name;
	}

	public String getLocaleName() {
		String localizedName = this.localizedName;
		if (localizedName != null) return localizedName;

        try {
	        localizedName = C.BUNDLE.getString(resourceKey);
        }
        catch (MissingResourceException e) {
	        localizedName = name;
        }

		this.localizedName = localizedName;

		return localizedName;
	}

	public String getLocalizedPluralName() {
		String localizedPluralName = this.localizedPluralName;
		if (localizedPluralName != null) return localizedPluralName;

        try {
	        localizedPluralName = C.BUNDLE.getString(resourceKey + ".plural");
        }
        catch (MissingResourceException e) {
	        localizedPluralName = name;
        }

		this.localizedPluralName = localizedPluralName;

		return localizedPluralName;
	}

	public char getCharId() {
		return charId;
	}

	public int getIntId() {
		return intId;
	}

	/**
	 * Returns the fixed length of this time unit if {@code minimumMillis} is equal to {@code maximumMillis}.
	 *
	 * @return time span, or {@code Long.MIN_VALUE} for time units of variable length
	 */
	public long getMillis() {
		// Returns Long.MIN_VALUE only for MONTH and YEAR; NONE returns 0.
		return minimumMillis != maximumMillis ? Long.MIN_VALUE : maximumMillis;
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

	/**
	 * Returns the maximum fixed length {@code TimeUnit} (without fractions) for the specified time span.
	 *
	 * @param millis    time span
	 * @param nullUnit  value returned if {@code millis} is 0
	 * @return maximum time unit (eg. WEEK, DAY, etc.)
	 */
	public static TimeUnit getLargestUnit(final long millis, final TimeUnit nullUnit) {
		if (millis == 0L) return nullUnit;

        // Scans from YEAR down, skipping NONE and the variable MONTH and YEAR, and returns the
        // first unit that divides millis exactly. For 90,000 ms, WEEK, DAY, HOUR and MINUTE leave
        // remainders, so SECOND is returned; MILLI divides anything, so every non-zero span,
        // negative ones included, gets a unit here.
        for (int i=units.length-1; i>=0; --i) {
			final TimeUnit timeUnit = units[i];
			if (timeUnit == NONE) continue;
			if (timeUnit.minimumMillis == timeUnit.maximumMillis && (millis % timeUnit.maximumMillis == 0))
                return timeUnit;
		}

        return TimeUnit.MILLI;
	}

	public static TimeUnit getLargerUnit(final TimeUnit timeUnit) {
		for (final TimeUnit curUnit : units) {
			if (curUnit == NONE) continue;
			// Returns the first unit whose shortest length exceeds the given unit's longest: DAY
			// gives WEEK and MONTH gives YEAR, YEAR has no such unit and comes back unchanged, and
			// NONE gives MILLI.
			if (timeUnit.maximumMillis < curUnit.minimumMillis)
				return curUnit;
		}
		return timeUnit;
	}

	public static TimeUnit getLargerUnit(final long millis, final TimeUnit nullUnit) {
		if (millis == 0L) return nullUnit;

		// Returns the smallest unit longer than millis: 90,000 ms gives HOUR, since SECOND and
		// MINUTE are not longer. Spans of 366 days or more give nullUnit, and any negative span
		// gives MILLI.
		for (final TimeUnit curUnit : units) {
			if (curUnit == NONE) continue;
			if (millis < curUnit.maximumMillis)
				return curUnit;
		}
		return nullUnit;
	}

    public static Map<TimeUnit, Integer> splitIntoUnits(long timeSpan) {
    	// The reverse-ordered TreeMap lists the largest unit first.
    	final Map<TimeUnit, Integer> unitMap = new TreeMap<TimeUnit, Integer>(Collections.reverseOrder());
    	if (timeSpan == 0) return unitMap;

        long millisLeft = Math.abs(timeSpan);
        boolean isNegative = timeSpan < 0;

        Iterable<TimeUnit> units = new ArrayList<TimeUnit>(map.values());
        Collections.sort((List<TimeUnit>) units, Collections.reverseOrder());

        // Greedy split from YEAR down: each unit takes as many whole lengths as fit and passes the
        // remainder on, with MONTH using its 31-day maximum. For 90,061,001 ms this yields DAY 1,
        // HOUR 1, MINUTE 1, SECOND 1 and MILLI 1.
        for (TimeUnit timeUnit : units) {

            long millis = timeUnit.maximumMillis;

            if (timeUnit.calendarFieldNumber == Calendar.YEAR) {
	            millis = DAY_MILLIS * 365;
            }

            if (millis > 0) {
                int timeUnitAmount = (int) Math.floor(millisLeft / millis);
                if (timeUnitAmount > 0) {
                    unitMap.put(timeUnit, timeUnitAmount);
                    millisLeft %= millis;
                }
            }
        }

        // The split works on the absolute value and negates every count afterwards, so -90,000 ms
        // yields MINUTE -1 and SECOND -30.
        if (isNegative) {
            for (Map.Entry<TimeUnit, Integer> entry : unitMap.entrySet())
            	unitMap.put(entry.getKey(), entry.getValue() * -1);
        }

        return unitMap;
    }

	/**
	 * Returns the maximum common {@code TimeUnit} for both the specified time spans.
	 *
	 * @param timeSpanMillis1 first time span
	 * @param timeSpanMillis2 second time span
	 * @param nullUnit        value returned if {@code timeSpanMillis1} and {@code timeSpanMillis2} are 0
	 * @return maximum time unit common to both time spans
	 */
	public static TimeUnit getLargestUnit(final long timeSpanMillis1,
	                                      final long timeSpanMillis2,
	                                      final TimeUnit nullUnit) {
		if (timeSpanMillis1 == 0L && timeSpanMillis2 == 0L) return nullUnit;
		// A zero span maps to WEEK and so lets the other span decide; of the two units the shorter
		// one wins, so 2 days and 3 hours give HOUR.
		final TimeUnit largestUnit1 = getLargestUnit(timeSpanMillis1, TimeUnit.WEEK);
		final TimeUnit largestUnit2 = getLargestUnit(timeSpanMillis2, TimeUnit.WEEK);
		return largestUnit1.maximumMillis < largestUnit2.maximumMillis ? largestUnit1 : largestUnit2;
	}

}
