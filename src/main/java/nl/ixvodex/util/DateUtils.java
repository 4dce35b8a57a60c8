package nl.ixvodex.util;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("NumericCastThatLosesPrecision")
public final class DateUtils {
    /** Same as {@link TimeZoneUtils#GMT}. */
    @Deprecated
    public static final TimeZone GMT = TimeZoneUtils.GMT;

    /**
     * Each thread gets its own calendar because getTime clears and refills it, so one shared
     * instance would mix fields between threads.
     */
    private static final ThreadLocalCache<FastGregorianCalendar> GMT_CALENDAR_THREAD_LOCAL = ThreadLocalCache.withInitial(
            () -> new FastGregorianCalendar(TimeZoneUtils.GMT, Locale.US),
            calendar -> FastGregorianCalendar.clasz.getShallowMemorySize()
    );

    /** 1 Jan 1970 at 00:00:00 GMT in milliseconds. */
    public static final long YEAR1970 = 0;
    /** 1 Jan 1000 at 00:00:00 GMT in milliseconds. */
    public static final long YEAR1000 = getTime(1000, 1, 1);
    /** 1 Jan 1800 at 00:00:00 GMT in milliseconds. */
    public static final long YEAR1800 = getTime(1800, 1, 1);
    /** 1 Jan 1900 at 00:00:00 GMT in milliseconds. */
    public static final long YEAR1900 = getTime(1900, 1, 1);
    /** 1 Jan 2000 at 00:00:00 GMT in milliseconds. */
    public static final long YEAR2000 = getTime(2000, 1, 1);
    /** 1 Jan 2020 at 00:00:00 GMT in milliseconds. */
    public static final long YEAR2020 = getTime(2020, 1, 1);
    /** 1 Jan 2100 at 00:00:00 GMT in milliseconds. */
    public static final long YEAR2100 = getTime(2100, 1, 1);
    /** 1 Jan 3000 at 00:00:00 GMT in milliseconds. */
    public static final long YEAR3000 = getTime(3000, 1, 1);


    /**
     * Julian days start at noon, so midnight 1970-01-01 GMT falls on a half day.
     */
    private static final double JULIAN_DAY_1970JAN1 = 2440587.5;
    /**
     * Millis from 1899-12-30 to 1970-01-01: 25569 days * 86400000 = 2209161600000.
     */
    private static final long MICROSOFT_COM_DATE_TIME_1970JAN1 = 2209161600000L;
    public static final int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
    public static final int MILLIS_PER_HOUR = 60 * 60 * 1000;
    private static final int SECONDS_PER_DAY = 24 * 60 * 60;

    private DateUtils() {
    }

    /**
     * Converts Julian day to time in millis since 1970-01-01, rounded to whole seconds.
     *
     * @param julianDay Julian day
     * @return time in millis since 1970-01-01, rounded to whole seconds
     */
    public static long toTime(final double julianDay) {
        // The cast truncates toward zero, and rounding to whole seconds absorbs floating point
        // error. Example: 2440588.0 - 2440587.5 = 0.5 day = 43200000, which is 1970-01-01 12:00
        // GMT.
        return roundTimeToWholeSeconds((long) ((julianDay - JULIAN_DAY_1970JAN1) * MILLIS_PER_DAY));
    }

    /**
     * Converts a Microsoft COM date (days since 1899-12-30) to millis since 1970-01-01, rounded to whole seconds.
     *
     * @param time100ns Microsoft COM date in days since 1899-12-30
     * @return the millis since 1970-01-01 of this date
     */
    public static long toTimeFromMicrosoftComDate(double time100ns) {
        // A negative COM date counts whole days backwards from 1899-12-30, while its fraction
        // still counts the time of day forwards
        long milli = (long) (time100ns * MILLIS_PER_DAY);
        if (milli >= 0) {
            return roundTimeToWholeSeconds(milli - MICROSOFT_COM_DATE_TIME_1970JAN1);
        }
        // Example: -1.25 (1899-12-29 06:00) gives milli -108000000, and round = 21600000.
        // -108000000 + 2 * 21600000 = -64800000, which is 18 hours before 1899-12-30.
        long round = -(milli % MILLIS_PER_DAY);
        return roundTimeToWholeSeconds(milli + round + round - MICROSOFT_COM_DATE_TIME_1970JAN1);
    }

    /**
     * Converts a Windows FILETIME (100-nanosecond intervals since 1601-01-01 UTC) to millis since
     * 1970-01-01.
     */
    public static long toTimeFromMicrosoftWindowFileTime(long fileTime) {
        return fileTime / 10000L - 11644473600000L;
    }

    /** Converts millis since 1970-01-01 to a Microsoft COM date (days since 1899-12-30). */
    public static double toMicrosoftComDateTime(final long time) {
        // Long.MIN_VALUE stands for "no time" (toDate maps it to null) and has no COM date.
        Arguments.require.notEquals(Long.MIN_VALUE, time);
        long millis = MICROSOFT_COM_DATE_TIME_1970JAN1 + roundTimeToWholeSeconds(time);
        if (millis > 0) {
            return millis / (double) MILLIS_PER_DAY;
        }
        // Inverse of toTimeFromMicrosoftComDate. Example: -64800000 floors to -86400000, leaving
        // 21600000, so the result is -108000000 / 86400000 = -1.25.
        long floorDays = floorTime(millis, 0, MILLIS_PER_DAY);
        long remainingMillis = millis - floorDays;
        long roundedDown = floorDays - remainingMillis;
        return roundedDown / (double) MILLIS_PER_DAY;
    }

    /**
     * Converts Julian day to Date, rounded to whole seconds.
     *
     * @param julianDay Julian day
     * @return Date, rounded to whole seconds
     */
    public static Date toDate(final double julianDay) {
        return new Date(toTime(julianDay));
    }

    public static Date toDate(final long time) {
        // Long.MIN_VALUE is the "no time" value and maps to null.
        return time == Long.MIN_VALUE ? null : new Date(time);
    }

    public static double toJulian(final long time) {
        // Both sentinel values are rejected, since they have no Julian day.
        Arguments.require.notEqualsMinMax(time);
        long roundedMillis = roundTimeToWholeSeconds(time);
        // The rounded millis are an exact multiple of 1000, so the division by 1000 is exact.
        // Example: 43200000 gives 2440587.5 + 0.5 = 2440588.0.
        return JULIAN_DAY_1970JAN1 + ((roundedMillis / 1000L) / (double) SECONDS_PER_DAY);
    }

    public static double toJulian(final Date date) {
        return toJulian(date.getTime());
    }

    public static long[] toTimes(final double[] julianDays) {
        final long[] times = new long[julianDays.length];
        for (int i = 0; i < julianDays.length; i++)
            times[i] = toTime(julianDays[i]);
        return times;
    }

    public static Date getDate(final int year, final int month, final int day) {
        return getDate(year, month, day, 0, 0);
    }

    // function to convert the year, month, day, hour, minute to a time in milliseconds passed since the Java
    // time Epoch (January 1, 1970 0:00 UTC)

    public static long getTime(final int year, final int month, final int day, final int hour, final int minute) {
        return getTime(year, month, day, hour, minute, 0, 0);
    }

    public static long getTime(final int year, final int month, final int day, final int hour, final int minute, final int second) {
        return getTime(year, month, day, hour, minute, second, 0);
    }

    /**
     * Function to convert the year, month, day, hour, minute, second and millisecond to a time in milliseconds passed since the Java
     * time Epoch (January 1, 1970 0:00 UTC)
     *
     * @param year        the year to use
     * @param month       the month to use
     * @param day         the day to use
     * @param hour        the hour to use
     * @param minute      the minute to use
     * @param second      the second to use
     * @param millisecond the millisecond to use
     * @return the time expressed in milliseconds passed since the Java time Epoch (January 1, 1970 0:00 UTC)
     */
    public static long getTime(int year, int month, int day, int hour, int minute, int second, int millisecond) {
        Calendar calendar = GMT_CALENDAR_THREAD_LOCAL.get();
        return getTime(year, month, day, hour, minute, second, millisecond, calendar);
    }

    /**
     * Gets millis since epoch from specified date. The {@code calendar} is cleared and reused.
     *
     * @param calendar Re-usable calendar in GMT timezone
     */
    public static long getTime(int year, int month, int day, int hour, int minute, int second, int millisecond, Calendar calendar) {
        // Clearing resets every field, so nothing from an earlier use of the reused calendar leaks
        // into the result.
        calendar.clear();
        setDate(calendar, year, month, day);
        setTime(calendar, hour, minute, second, millisecond);
        return calendar.getTimeInMillis();
    }

    /**
     * Sets year, month and day for the specified GMT calendar
     */
    public static void setDate(Calendar calendar, int year, int month, int day) {
        // A negative year selects era 0 (BC) with the absolute year, so -5 becomes 5 BC.
        calendar.set(Calendar.ERA, year < 0 ? 0 : 1);
        calendar.set(Calendar.YEAR, Math.abs(year));
        calendar.set(Calendar.MONTH, month - 1); // Month is 0-based
        calendar.set(Calendar.DATE, day);
    }

    /**
     * Sets hour of day, minute, second and millisecond for the specified GMT calendar
     */
    public static void setTime(Calendar calendar, int hourOfDay, int minute, int second, int millisecond) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
    }

    public static long getTime(final int year, final int month, final int day) {
        return getTime(year, month, day, 0, 0, 0, 0);
    }

    public static Date getDate(final int year, final int month, final int day, final int hour, final int minute) {
        return new Date(getTime(year, month, day, hour, minute));
    }

    /** Rounds time down to match resolution. */
    public static long floorTime(final long time, final long from, final long resolution) {
        // Java's % keeps the sign of the dividend, so a negative fill needs one extra resolution
        // step. Example: -1500 at resolution 1000 gives fill -500 and then -2000.
        final long fill = (time - from) % resolution;
        return fill == 0 ? time
                : fill > 0 ? MathUtils.inc(time, -fill)
                : MathUtils.inc(time, -fill - resolution);
    }

    /** Rounds time down to match resolution of whole seconds. */
    public static long floorTimeToWholeSeconds(final long time) {
        final long fill = time % TimeUnit.SECOND_MILLIS;
        return fill == 0 ? time
                : fill > 0 ? MathUtils.inc(time, -fill)
                : MathUtils.inc(time, -fill - TimeUnit.SECOND_MILLIS);
    }

    /**
     * Rounds up to the resolution. Example at 1000: 1500 gives 2000 and -1500 gives -1000.
     */
    public static long ceilTime(final long time, final long from, final long resolution) {
        final long fill = (time - from) % resolution;
        return fill == 0 ? time
                : fill > 0 ? MathUtils.inc(time, -fill + resolution)
                : MathUtils.inc(time, -fill);
    }

    /** Rounds time up to match resolution of whole seconds. */
    public static long ceilTimeToWholeSeconds(final long time) {
        final long fill = time % TimeUnit.SECOND_MILLIS;
        return fill == 0 ? time
                : fill > 0 ? MathUtils.inc(time, -fill + TimeUnit.SECOND_MILLIS)
                : MathUtils.inc(time, -fill);
    }

    /** Rounds time to match resolution. */
    public static long roundTime(final long time, final long from, final long resolution) {
        // The sentinel values pass through unchanged.
        if (time == Long.MIN_VALUE || time == Long.MAX_VALUE)
            return time;
        // Halves round away from {@code from}. Example at 1000 with from 0: 1500 gives 2000 and
        // -1500 gives -2000.
        final long fill = (time - from) % resolution;
        return fill == 0 ? time
                : fill >= (resolution / 2) ? MathUtils.inc(time, -fill + resolution)
                : fill <= -(resolution / 2) ? MathUtils.inc(time, -fill - resolution)
                : MathUtils.inc(time, -fill);
    }

    /**
     * Rounds time to whole seconds.
     *
     * @param time1 the time in milli sec to round.
     * @return a time rounded to whole seconds.
     */
    public static long roundTimeToWholeSeconds(final long time1) {
        // The sentinel values pass through unchanged.
        if (time1 == Long.MIN_VALUE || time1 == Long.MAX_VALUE)
            return time1;
        final int resolution = 1000;
        final long fill = time1 % resolution;
        return fill == 0 ? time1
                : fill >= (resolution / 2) ? time1 - fill + resolution
                : fill <= -(resolution / 2) ? time1 - fill - resolution
                : MathUtils.inc(time1, -fill);
    }

    public static long getMillisPart(final long time) {
        long millis = time % TimeUnit.SECOND_MILLIS;
        // Maps a negative remainder into 0..999, so -1 gives 999.
        return millis >= 0 ? millis : (int) (TimeUnit.SECOND_MILLIS + millis);
    }

    public static String toString(long millis) {
        return millis == Long.MIN_VALUE ? "MIN_VALUE" :
                millis == Long.MAX_VALUE ? "MAX_VALUE"
                        : new Date(millis).toString();
    }

    public static String relativeTimeToString(long value) {
        if (value == Long.MIN_VALUE) return "MIN_VALUE";
        if (value == Long.MAX_VALUE) return "MAX_VALUE";
        if (value == 0) return "0";
        TimeUnit unit = TimeUnit.getLargestUnit(value, TimeUnit.HOUR);
        // Integer division drops any remainder below the chosen unit.
        return value / unit.getMillis() + " " + unit.getName();
    }

    public static long getNextStart29Feb(final long time, final Calendar cal) {
        cal.setTimeInMillis(time);
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, Calendar.FEBRUARY);
        cal.set(Calendar.DAY_OF_MONTH, 28);
        setTime(cal, 0, 0, 0, 0);
        for (; ; ) {
            cal.add(Calendar.DATE, 1);
            if (cal.get(Calendar.DATE) == 29 && cal.getTimeInMillis() > time)
                break;
            cal.add(Calendar.DATE, -1);
            cal.add(Calendar.YEAR, 1);
        }
        return cal.getTimeInMillis();
    }

    public static String formatRelativeMillis(final long durationMillis) {
        String duration = formatTimeSpanMillis(Math.abs(durationMillis));
        return durationMillis >= 0 ? duration : "-" + duration;
    }

    public static String formatTimeSpanMillis(long millis) {
        long year = millis / TimeUnit.YEAR.getMaximumMillis();
        long day = millis % TimeUnit.YEAR.getMaximumMillis() / TimeUnit.DAY_MILLIS;
        long hour = millis % TimeUnit.DAY_MILLIS / TimeUnit.HOUR_MILLIS;
        long minute = millis % TimeUnit.HOUR_MILLIS / TimeUnit.MINUTE_MILLIS;
        long second = millis % TimeUnit.MINUTE_MILLIS / TimeUnit.SECOND_MILLIS;
        long millisecond = millis % TimeUnit.SECOND_MILLIS;

        StringJoiner b = StringJoiner.newSkipMissing(" ");
        if (year != 0) b.add(year + "y");
        if (day != 0) b.add(day + "d");
        if (hour != 0) b.add(hour + "h");
        if (minute != 0) b.add(minute + "m");
        // Below 10 s one decimal is shown, truncated: 1234 gives "1.2s" and 12345 gives "12s".
        // Seconds are also written when nothing else was, so 0 gives "0s".
        if (millisecond != 0 && millis < 10000)
            b.add(second + "." + millisecond / 100 + "s");
        else if (second != 0 || b.isEmpty())
            b.add(second + "s");
        return b.toString();
    }

    public static String formatDuration(Duration duration) {
        StringBuilder sb = new StringBuilder(10);
        // Parts of a negative duration are negative and so are skipped, which gives an empty
        // string.
        long days = duration.toDaysPart();
        if (days > 0) addToString(sb, days, TimeUnit.DAY);
        long hours = duration.toHoursPart();
        if (hours > 0) addToString(sb, hours, TimeUnit.HOUR);
        long minutes = duration.toMinutesPart();
        if (minutes > 0) addToString(sb, minutes, TimeUnit.MINUTE);
        long seconds = duration.toSecondsPart();
        if (seconds > 0) addToString(sb, seconds, TimeUnit.SECOND);
        long millis = duration.toMillisPart();
        if (millis > 0) addToString(sb, millis, TimeUnit.MILLI);
        // Removes the trailing space left by addToString.
        if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    private static void addToString(StringBuilder sb, long number, TimeUnit unit) {
        sb.append(number).append(' ')
          .append(number == 1 ? unit.getLocaleName() : unit.getLocalizedPluralName())
          .append(' ');
    }


    /** Formats a time span given in nanoseconds. */
    public static String formatTimeSpanNanos(long valueNs) {
        long millis = MathUtils.round(valueNs / 1_000_000d);
        // A negative span gives "0s".
        if (millis < 0) millis = 0; // Don't show negative durations
        return formatTimeSpanMillis(millis);
    }

    public static String formatDurationNanos(final long startNs) {
        return formatTimeSpanNanos(System.nanoTime() - startNs);
    }

    public static boolean isMidnight(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY) == 0
                && calendar.get(Calendar.MINUTE) == 0
                && calendar.get(Calendar.SECOND) == 0
                && calendar.get(Calendar.MILLISECOND) == 0;
    }

    public static boolean isOnTheHour(Calendar calendar) {
        return calendar.get(Calendar.MINUTE) == 0
                && calendar.get(Calendar.SECOND) == 0
                && calendar.get(Calendar.MILLISECOND) == 0;
    }

    /**
     * Converts a time to a compressed representation. The compressed representation is independent of
     * the time zone and daylight savings and allows to store time instants in integer arrays.
     * Resolution varies with the distance to 2020.
     */
    public static int compressTime(long time) {
        // Layout: the low two bits hold the unit, bits 2..30 the magnitude and bit 31 the sign. 0
        // and 4 are unit 0 with magnitude 0 and 1, which getResolution never accepts, so they are
        // free for MIN_VALUE and MAX_VALUE. Example: YEAR2020 + 5000 gives (5 << 2) + 1 = 21.
        if (time == Long.MIN_VALUE) return 0;
        if (time == Long.MAX_VALUE) return 4;
        int unit = getUnit(time);

        long resolution = getResolution(unit);
        int timeRounded = (resolution == 0) ? 0 : (int) ((roundTime(time, YEAR2020, resolution) - YEAR2020) / resolution);
        // The magnitude is below 0x1FFFFFFF, so shifting by 2 cannot reach the sign bit.
        int compressedTime = (Math.abs(timeRounded) << 2) + unit;
        if (timeRounded < 0)
            compressedTime |= 0x80000000;
        return compressedTime;
    }

    private static int getUnit(long time) {
        int unit;
        if (isResolutionAchievable(time, 1000L))
            unit = 1;
        else if (isResolutionAchievable(time, 60000L))
            unit = 2;
        else if (isResolutionAchievable(time, 3600000L))
            unit = 3;
        else
            unit = 0;
        return unit;
    }

    private static long getResolution(int unit) {
        long resolution;
        switch (unit) {
            case 1:
                resolution = 1000L;
                break;
            case 2:
                resolution = 60000L;
                break;
            case 3:
                resolution = 3600000L;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return resolution;
    }

    /** Decompresses time from its compressed representation. */
    public static long decompressTime(int time) {
        if (time == 0) return Long.MIN_VALUE;
        if (time == 4) return Long.MAX_VALUE;
        int neg = ((time & 0x80000000) != 0) ? 1 : 0;
        time &= 0x7FFFFFFF;
        // The sign bit was cleared first, so this shift yields the plain magnitude.
        int n = time >> 2;
        if (neg == 1) n = -n;
        long resolution = getResolution((time & 0x3));
        return YEAR2020 + n * resolution;
    }

    private static boolean isResolutionAchievable(long time, long resolution) {
        // Allows 0x1FFFFFFF units on either side of 2020. In seconds that is about 17 years, in
        // minutes about 1020 years.
        final long range = 0x1FFFFFFF * resolution;
        return YEAR2020 - range < time && time < YEAR2020 + range;
    }

}
