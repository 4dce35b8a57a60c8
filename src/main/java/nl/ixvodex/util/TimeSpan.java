/*
 * Represents a span as a count of one TimeUnit, such as 2 weeks, together with the shortest and
 * longest length in milliseconds that this count can have. A span is built from a unit and a
 * count, from a fixed millisecond length, or by parsing encoded text such as 2W, which getEncoded
 * produces in turn. Calendar-based methods move a time forward or back by the span, and static
 * methods format plain millisecond spans as text like 1 d 2 h. For a count of one, getInstance
 * hands out the shared DAY, WEEK, MONTH and YEAR instances, and the encoded text, hash and
 * toString are computed lazily and cached in fields.
 */
package nl.ixvodex.util;

import java.util.Calendar;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class TimeSpan implements MemorySizeProvider, None {

    public static final Clasz<TimeSpan> clasz = Clasz.get(TimeSpan.class);

    /**
     * Uses the NONE unit with a count of 0; only this exact instance reports isNone, prints as
     * none and has a null encoding.
     */
    public static final TimeSpan NONE  = new TimeSpan();
    public static final TimeSpan DAY   = new TimeSpan(TimeUnit.DAY, 1);
    public static final TimeSpan WEEK  = new TimeSpan(TimeUnit.WEEK, 1);
    public static final TimeSpan MONTH = new TimeSpan(TimeUnit.MONTH, 1);
    public static final TimeSpan YEAR  = new TimeSpan(TimeUnit.YEAR, 1);

    private final TimeUnit timeUnit;
    private final int multiplier;
    private final long minimumMillis;
    private final long maximumMillis;

    /**
     * Lazy caches; a hash of 0 means not yet computed, which is why hashCode replaces a computed 0
     * with 1.
     */
    private String encoded = null;
    private int cachedHashCode = 0;
    private String cachedToString = null;

    public static TimeSpan getInstance(final TimeUnit timeUnit) {
        return getInstance(timeUnit, 1);
    }

    private TimeSpan() {
        this.timeUnit = TimeUnit.NONE;
        this.multiplier = 0;
        this.minimumMillis = 0L;
        this.maximumMillis = 0L;
    }

    /**
     * Returns the shared constant for a count of one DAY, WEEK, MONTH or YEAR; every other pair,
     * NONE with count 1 included, gets a new instance.
     */
    public static TimeSpan getInstance(final TimeUnit timeUnit, int multiplier) {
        if (multiplier == 1) {
            if (timeUnit == TimeUnit.DAY) {
                return DAY;
            } else if (timeUnit == TimeUnit.WEEK) {
                return WEEK;
            } else if (timeUnit == TimeUnit.MONTH) {
                return MONTH;
            } else if (timeUnit == TimeUnit.YEAR) {
                return YEAR;
            }
        }
        return new TimeSpan(timeUnit, multiplier);
    }

    public TimeSpan(final TimeUnit timeUnit, int multiplier) {
        Arguments.require.notNull(timeUnit);
        this.timeUnit = timeUnit;
        this.multiplier = multiplier;
        // The bounds scale the unit's bounds in long arithmetic, so MONTH with 2 gives 56 to 62
        // days; the count is not range-checked.
        this.minimumMillis = multiplier * this.timeUnit.getMinimumMillis();
        this.maximumMillis = multiplier * this.timeUnit.getMaximumMillis();
    }

    public TimeSpan(final long millis) {
        this.minimumMillis = millis;
        this.maximumMillis = millis;
        if (millis == 0L) {
            this.timeUnit = TimeUnit.SECOND;
            this.multiplier = 0;
        } else {
            // Picks the largest fixed unit that divides millis exactly, so count times unit length
            // equals millis: 7,200,000 ms becomes HOUR with 2, and 0 ms becomes SECOND with 0.
            this.timeUnit = TimeUnit.getLargestUnit(millis, null);
            this.multiplier = (int) (millis / this.timeUnit.getMillis());
        }
    }

    /**
     * Returns the longest length, so a MONTH counts as 31 days here.
     */
    public long getMillis() {
        return maximumMillis;
    }

    public long getMinimumMillis() {
        return minimumMillis;
    }

    public long getMaximumMillis() {
        return maximumMillis;
    }

    @Override
    public String toString() {
        if (this == NONE) return "none";
        // Count 1 prints the bare unit name; other counts print as count, a space and the name
        // plus s, such as 3 days, and only that form is cached.
        if (multiplier == 1) return timeUnit.toString();

        String cachedToString = this.cachedToString;
        if (cachedToString != null) return cachedToString;
        cachedToString = multiplier + " " + timeUnit + "s";
        this.cachedToString = cachedToString;
        return cachedToString;
    }

    /**
     * @return DAY, WEEK, MONTH, etc.
     */
    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    /**
     * @return number of units, for example 2 for a time span of 2W
     */
    public int getMultiplier() {
        return multiplier;
    }

    /**
     * @return encoded period label (eg. 1W, see {@link TimeUnit} for details);
     *         returns {@code null} if {@code NONE}
     */
    public String getEncoded() {
        // NONE yields null, although generatedEncoded would give 0 for it; other spans with count
        // 0 encode as 0.
        if (this == NONE) return null;
        final String encoded = this.encoded;
        if (encoded != null) return encoded;

        final String newEncoded = generatedEncoded();
        this.encoded = newEncoded;

        return newEncoded;
    }

    public Period toPeriod(final long time, final Calendar calendar) {
        return new Period(time, getEndTime(time, calendar));
    }

    public long getEndTime(final long time, final Calendar calendar) {
        // Changes the caller's calendar and uses its time zone, so a DAY step can last 23 or 25
        // hours across a daylight-saving change, and a MONTH step from a 31st clamps to the last
        // day of a shorter month.
        calendar.setTimeInMillis(time);
        calendar.add(timeUnit.getCalendarFieldNumber(), multiplier);
        return calendar.getTimeInMillis();
    }

    public long getStartTime(final long time, final Calendar calendar) {
        calendar.setTimeInMillis(time);
        // Steps back by the same count; because of month-end clamping it is not always the exact
        // inverse of getEndTime.
        calendar.add(timeUnit.getCalendarFieldNumber(), -multiplier);
        return calendar.getTimeInMillis();
    }

    /**
     * Rolls the specified time value back in steps of this time span until it is before or at the given end time of
     * the time series.
     *
     * @param time          the time value to roll back
     * @param seriesEndTime the end time of the time series
     * @param calendar      the calendar
     * @return the rolled back time value, before or at {@code seriesEndTime}
     */
    public long rollBeforeOrAt(final long time, long seriesEndTime, final Calendar calendar) {
        if (time <= seriesEndTime) return time;

        final int calendarFieldNumber = timeUnit.getCalendarFieldNumber();

        long targetTime = time;
        calendar.setTimeInMillis(time);
        // Year spans that start on February 29 are tracked, because Calendar clamps that day to
        // the 28th in non-leap years and later steps stay on the 28th even when they reach a leap
        // year.
        final boolean leapDay = calendarFieldNumber == Calendar.YEAR
                              && calendar.get(Calendar.MONTH) == Calendar.FEBRUARY
                              && calendar.get(Calendar.DAY_OF_MONTH) == 29;
        while (targetTime > seriesEndTime) {
            // Steps several spans at once: count is the gap divided by the longest span length, at
            // least 1, and the loop repeats until the time is at or before the end. A one-week
            // span sitting 3 weeks and 2 days past the end moves back 3 weeks, then 1 more, ending
            // 5 days before the end.
            final int count = Math.max(1, (int) ((targetTime - seriesEndTime) / maximumMillis));
            calendar.add(calendarFieldNumber, -multiplier * count);
            targetTime = calendar.getTimeInMillis();
        } // while

        if (!leapDay) return targetTime;

        assert calendar.get(Calendar.MONTH) == Calendar.FEBRUARY;
        if (calendar.get(Calendar.DAY_OF_MONTH) == 29) return targetTime;

        assert calendar.get(Calendar.DAY_OF_MONTH) == 28;
        // Moves to the 29th only if that day exists in the reached year and still lies at or
        // before the end; otherwise the result on the 28th stands.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        if (calendar.get(Calendar.DAY_OF_MONTH) == 29 && calendar.getTimeInMillis() <= seriesEndTime) return calendar.getTimeInMillis();

        return targetTime;
    }

    public String generatedEncoded() {
        // Produces the text that getInstance(String) parses: 0 for a count of 0, the bare letter
        // for a count of 1 (W), otherwise the count then the letter (2W).
        if (multiplier == 0) return "0";
        if (multiplier == 1) return Character.toString(timeUnit.getCharId());
        return multiplier + Character.toString(timeUnit.getCharId());
    }

    public static TimeSpan getInstance(final String encoded) {
        // Reads the last character as the unit letter and any text before it as the count, so 12M
        // gives MONTH with 12 and D gives the shared DAY. An unknown letter throws
        // UnsupportedOperationException, a non-numeric prefix NumberFormatException and an empty
        // string StringIndexOutOfBoundsException; X gives a NONE-unit span with count 1, not the
        // NONE constant.
        if (encoded.equals("0")) return NONE;
        final int length = encoded.length();
        final TimeUnit timeUnit = TimeUnit.getByCharId(encoded.charAt(length - 1));
        if (timeUnit == null) throw new UnsupportedOperationException("unsupported time span id " + encoded);
        final int multiplier = (length == 1) ? 1 : Integer.valueOf(encoded.substring(0, length - 1));
        return getInstance(timeUnit, multiplier);
    }

    @Override
    public boolean equals(final Object another) {
        if (this == another) return true;
        if (another == null) return false;
        // The cached hash is compared before the class check as a quick rejection.
        if (hashCode() != another.hashCode()) return false;
        if (TimeSpan.class != another.getClass()) return false;
        return equals((TimeSpan) another);
    }

    public boolean equals(final TimeSpan another) {
        if (this == another) return true;
        if (another == null) return false;
        if (hashCode() != another.hashCode()) return false;
        // Equality uses only unit and count; either constructor derives the millisecond bounds
        // from them.
        if (multiplier != another.multiplier) return false;
        if (!timeUnit.equals(another.timeUnit)) return false;
        return true;
    }

    public boolean fastEquals(final TimeSpan another) {
        return equals(another);
    }

    @Override
    public int hashCode() {
        final int cachedHashCode = this.cachedHashCode;
        if (cachedHashCode != 0) return cachedHashCode;
        // Enum hashCode is identity-based, so these values vary between JVM runs and should not be
        // stored.
        int hashCode = 31 * timeUnit.hashCode() + multiplier;
        if (hashCode == 0) hashCode = 1;
        this.cachedHashCode = hashCode;
        return hashCode;
    }

    /**
     * Formatting runs only when toString is called, for example when a logger actually prints the
     * argument, and it runs again on every call.
     */
    public static Object formatTimeSpanLazy(final long timeSpanMillis) {
        return new Object() {
            @Override
            public String toString() {
                return formatTimeSpan(timeSpanMillis);
            }
        };
    }

    public static Object formatTimeSpanWithBrokenSecondsLazy(final long timeSpanMillis) {
        return new Object() {
            @Override
            public String toString() {
                return formatTimeSpanWithBrokenSeconds(timeSpanMillis);
            }
        };
    }

    /**
     * Same as {@link #formatTimeSpanWithBrokenSeconds(long)} but the seconds are always rounded to whole seconds.
     *
     * @param timeSpanMillis the time span
     * @return the time span formatted as 'YEARS y DAYS d HOURS h MINUTES m SECONDS s'
     */
    public static String formatTimeSpan(final long timeSpanMillis) {
        return formatTimeSpan(timeSpanMillis, false, false);
    }

    public static String formatTimeSpanLocalized(final long timeSpanMillis) {
        return formatTimeSpan(timeSpanMillis, true, false);
    }

    /**
     * Same as {@link #formatTimeSpan(long)}, except that time spans under 2 seconds keep tenths of a second,
     * for example 1.5 s.
     *
     * @param timeSpanMillis     the time span
     */
    @SuppressWarnings("MethodWithMultipleLoops")
    public static String formatTimeSpanWithBrokenSeconds(final long timeSpanMillis) {
        return formatTimeSpan(timeSpanMillis, false, true);
    }

    @SuppressWarnings("MethodWithMultipleLoops")
    private static String formatTimeSpan(final long timeSpanMillis, final boolean localized, final boolean brokenSeconds) {
        // Long.MIN_VALUE gives null, other negative values give expired and Long.MAX_VALUE gives
        // never.
        if (timeSpanMillis == Long.MIN_VALUE) return null;
        if (timeSpanMillis < 0L) return "expired";
        if (timeSpanMillis == Long.MAX_VALUE) return "never";

        // Only spans under 2000 ms keep tenths and are rounded to them; longer spans are rounded to
        // whole seconds first.
        final boolean broken = brokenSeconds && timeSpanMillis < 2000L;
        final long roundedTimeSpan = broken ? DateUtils.roundTime(timeSpanMillis, 0L, 100L) : DateUtils.roundTimeToWholeSeconds(timeSpanMillis);

        // seconds is the count of seconds within the last minute; hundreds holds the tenths digit,
        // so a rounded 1,500 ms gives 1 and 5 and prints as 1.5 s.
        final long seconds = roundedTimeSpan % TimeUnit.MINUTE_MILLIS / TimeUnit.SECOND_MILLIS;
        final long hundreds = broken ? roundedTimeSpan % TimeUnit.SECOND_MILLIS / 100L : 0;

        // Non-localized spans under a minute return here as seconds only; localized ones continue,
        // so the unit name comes from the bundle.
        if (roundedTimeSpan < TimeUnit.MINUTE_MILLIS && !localized) return hundreds == 0 ? seconds + " s" : seconds + "." + hundreds + " s";

        // Years are 365-day blocks and the rest goes straight to days, hours and minutes, so
        // months and weeks never appear; a rounded 90,061,000 ms gives 1 d 1 h 1 m 1 s.
        final long years = roundedTimeSpan / TimeUnit.YEAR.getMinimumMillis();
        final long days = roundedTimeSpan % TimeUnit.YEAR.getMinimumMillis() / TimeUnit.DAY_MILLIS;
        final long hours = roundedTimeSpan % TimeUnit.DAY_MILLIS / TimeUnit.HOUR_MILLIS;
        final long minutes = roundedTimeSpan % TimeUnit.HOUR_MILLIS / TimeUnit.MINUTE_MILLIS;

        final StringBuilder sb = new StringBuilder(8);
        if (years != 0L) add(sb, years, 0L, TimeUnit.YEAR, 'y', localized);
        if (days != 0L) add(sb, days, 0L, TimeUnit.DAY, 'd', localized);
        if (hours != 0L) add(sb, hours, 0L, TimeUnit.HOUR, 'h', localized);
        if (minutes != 0L) add(sb, minutes, 0L, TimeUnit.MINUTE, 'm', localized);
        // Seconds are written when non-zero or when nothing else was written, so a localized zero
        // span still prints a seconds entry.
        if (seconds != 0L || sb.length() == 0) add(sb, seconds, hundreds, TimeUnit.SECOND, 's', localized);

        return sb.toString();
    }

    private static void add(final StringBuilder sb, final long amount,
                            final long fractions, final TimeUnit timeUnit,
                            final char charId, final boolean localized) {
        // Entries are separated by spaces: the amount, an optional .fraction, a space, then the
        // letter or the singular localized name.
        if (sb.length() > 0) sb.append(' ');
        sb.append(amount);
        if (fractions != 0L) {
            sb.append('.');
            sb.append(fractions);
        }
        sb.append(' ');
        sb.append(localized ? timeUnit.getLocaleName() : charId);
    }

    @Override
	public long getMemorySize() {
        // The shared constants report 0, so they are not counted for every holder; other instances
        // add the cached toString text to their shallow size.
        if (this == NONE || this == DAY || this == WEEK || this == MONTH || this == YEAR)
            return 0;

        return clasz.getShallowMemorySize()
                + MemorySizeUtils.sizeOf(cachedToString); // IGNORE_MEMORY_SIZE_CHECK
	}

    @Override
    public boolean isNone() {
        // Only the NONE constant counts; other spans that use the NONE unit do not.
        return this == NONE;
    }

}
