/*
 * Represents a time step whose valid instants are fixed local times of month, repeated every month
 * in one time zone, where a time of month is an offset in milliseconds from midnight at the start
 * of day 1, so daylight saving changes can make a local time occur twice or not at all. The sorted
 * times of month drive the navigation methods: an instant is turned into a local time of month
 * with a thread-local calendar and found by binary search, and nextTime, previousTime, indexOfTime
 * and fillTimesArray walk the list entry by entry, moving to the adjacent month at either end. For
 * each entry getDaylightSavingAlternativeTime finds the second instant of a repeated local time,
 * and isValidTime rejects candidate instants whose local time of month is not in the list.
 * Instances come from getInstance, which reuses the two most recently requested instances, from
 * the string form written by encode and read by create, or from the binary form of marshal and
 * getUnmarshaller.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import javax.annotation.Nullable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.FastEquals;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.FastBufferedOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TimesOfMonthDaylightSavingTimeStep implements TimeStep, FastEquals<TimesOfMonthDaylightSavingTimeStep> {
    private static final Logger log = LogManager.getLogger();

    /**
     * Sorted ascending without duplicates, each between 0 and 2678400000 (31 days); day d at h
     * hours is (d - 1) * 86400000 + h * 3600000.
     */
    private final long[] timesOfMonth;
    private final TimeZone timeZone;
    /**
     * Supplies the calendar for this zone that all local-time conversions reuse; the helpers
     * change its time and month fields in place.
     */
    private final TimeStepCalendarThreadLocalCache calendarThreadLocalCache;
    /**
     * String form built by encode; hashCode and the string-based getInstance cache check both rely
     * on it.
     */
    private final String encoded;
    /**
     * Shortest and longest gap between consecutive times, including the wrap into the next month,
     * computed once in the constructor.
     */
    private final long minimumStepMillis;
    private final long maximumStepMillis;

    /**
     * The two instances most recently returned by getInstance; a repeated request for either is
     * answered without parsing or construction.
     */
    private @Nullable static TimesOfMonthDaylightSavingTimeStep lastRequestedTimeStep = null;
    private @Nullable static TimesOfMonthDaylightSavingTimeStep secondLastRequestedTimeStep = null;

    /**
     * Filled on first use by getToolTipText.
     */
    private @Nullable String cachedToString = null;

    /**
     * Filled on first use by the public getDaysOfMonth and getTimesOfDay accessors.
     */
    private @Nullable int[] cachedDaysOfMonth = null;
    private @Nullable int[] cachedTimesOfDay = null;

    /**
     * Builds every combination of the given days and times of day; a null or empty times array
     * means midnight only.
     */
    private TimesOfMonthDaylightSavingTimeStep(int[] daysOfMonth, @Nullable int[] timesOfDay, TimeZone zone) {
        this(getTimesOfMonth(daysOfMonth, timesOfDay), zone);
    }

    /**
     * Keeps the given array itself as timesOfMonth and sorts it in place, so a caller's array is
     * reordered; after sorting, the first and last elements are enough for the range check.
     */
    private TimesOfMonthDaylightSavingTimeStep(long[] timesOfMonth, TimeZone timeZone) {
        this.timesOfMonth = timesOfMonth;
        Arrays.sort(this.timesOfMonth);
        Arguments.require.not(LongArrayUtils::containsDuplicates, this.timesOfMonth)
            .min(0L, this.timesOfMonth[0])
            .max(2678400000L, this.timesOfMonth[this.timesOfMonth.length - 1]);
        // Both step limits read the sorted array, so they must follow the sort.
        minimumStepMillis = detectMinStepMillis();
        maximumStepMillis = detectMaxStepMillis();
        this.timeZone = timeZone;
        // encode reads timeZone, so it must run after the zone is assigned.
        encoded = encode();

        this.calendarThreadLocalCache = TimeStepCalendarThreadLocalCache.getInstance(timeZone);
    }

    /**
     * Matches the string against the encoded form of the two cached instances and otherwise parses
     * it with create; an id that create cannot parse gives null, which then takes the most recent
     * cache slot.
     */
    public static TimesOfMonthDaylightSavingTimeStep getInstance(String encoded) {
        Arguments.require.notNull(encoded);

        TimesOfMonthDaylightSavingTimeStep timeStep = lastRequestedTimeStep;
        if (timeStep != null && TextUtils.equals(timeStep.encoded, encoded)) return timeStep;
        timeStep = secondLastRequestedTimeStep;
        if (timeStep != null && TextUtils.equals(timeStep.encoded, encoded)) return timeStep;

        timeStep = create(encoded);
        // The previous most recent instance moves to the second slot and the older one is dropped.
        secondLastRequestedTimeStep = lastRequestedTimeStep;
        lastRequestedTimeStep = timeStep;
        return timeStep;
    }

    /**
     * Expands days and times into times of month first, so an instance built this way is found
     * again by the array-based cache check.
     */
    public static TimesOfMonthDaylightSavingTimeStep getInstance(int[] daysOfMonth, int[] timesOfDay, TimeZone zone) {
        return getInstance(getTimesOfMonth(daysOfMonth, timesOfDay), zone);
    }

    /**
     * Cache hits compare the sorted array with the argument element by element, so an unsorted
     * argument with the same values misses the cache but still yields an equal instance.
     */
    public static TimesOfMonthDaylightSavingTimeStep getInstance(long[] timesOfMonthMillis, TimeZone zone) {
        Arguments.require.notNullAndNotEmpty(timesOfMonthMillis).notNull(zone);

        TimesOfMonthDaylightSavingTimeStep timeStep = lastRequestedTimeStep;
        if (timeStep != null && timeStep.equals(timesOfMonthMillis, zone)) return timeStep;
        timeStep = secondLastRequestedTimeStep;
        if (timeStep != null && timeStep.equals(timesOfMonthMillis, zone)) return timeStep;

        // The argument array is kept and sorted in place by the constructor, not copied.
        timeStep = new TimesOfMonthDaylightSavingTimeStep(timesOfMonthMillis, zone);
        secondLastRequestedTimeStep = lastRequestedTimeStep;
        lastRequestedTimeStep = timeStep;
        return timeStep;
    }

    /**
     * When a new instance is built it holds this same already sorted array, so the constructor's
     * sort leaves it unchanged.
     */
    @Override
    public TimesOfMonthDaylightSavingTimeStep forTimeZone(TimeZone zone) {
        Arguments.require.notNull(zone);

        if (timeZone.equals(zone)) return this;

        return getInstance(timesOfMonth, zone);
    }

    /**
     * Example: days {1, 15} with times {0, 43200000} give 0, 43200000, 1209600000 and 1252800000,
     * day by day with each day's times in input order; a repeated day or time yields duplicates
     * that the constructor rejects.
     */
    private static long[] getTimesOfMonth(int[] daysOfMonth, @Nullable int[] timesOfDay) {
        if (timesOfDay == null || timesOfDay.length == 0) timesOfDay = new int[]{0};
        long[] timesOfMonth = new long[daysOfMonth.length * timesOfDay.length];
        int index = 0;
        for (int day : daysOfMonth) {
            Arguments.require.inRange(1, 31, day);
            // Day d starts (d - 1) whole days after the start of the month, so day 1 maps to 0.
            long millisForDay = (day - 1L) * TimeUnit.DAY_MILLIS;
            for (int time : timesOfDay) {
                // 86399999 is the last millisecond of a day, so a time of day never spills into
                // the next day.
                Arguments.require.inRange(0L, 86399999L, time);
                timesOfMonth[index++] = millisForDay + time;
            }
        }
        return timesOfMonth;
    }

    /**
     * Relies on the array being sorted so equal days are adjacent and a change of day marks a new
     * distinct day; the first pass counts and the second fills an exactly sized array.
     */
    private static int[] getDaysOfMonth(long[] timesOfMonth) {
        // Find number of distinct days
        int nrOfDays = 0;
        int lastDay = -1;
        for (long timeOfMonth : timesOfMonth) {
            // Integer division by a day gives the zero-based day, e.g. 1252800000 / 86400000 = 14,
            // so day 15.
            int day = 1 + (int)(timeOfMonth / TimeUnit.DAY_MILLIS);
            if (day != lastDay) {
                lastDay = day;
                nrOfDays++;
            }
        }
        // Get distinct days
        int[] daysOfMonth = new int[nrOfDays];
        int index = 0;
        lastDay = -1;
        for (long timeOfMonth : timesOfMonth) {
            int day = 1 + (int)(timeOfMonth / TimeUnit.DAY_MILLIS);
            if (day != lastDay) {
                lastDay = day;
                daysOfMonth[index++] = day;
            }
        }
        return daysOfMonth;
    }

    /**
     * Keeps each time of day larger than every time kept before it in array order; when all days
     * share the same times this is the first day's times in ascending order, e.g. 0 and 43200000
     * for the example above.
     */
    private static int[] getTimesOfDay(long[] timesOfMonth) {
        // Find number of distinct times of day
        int nrOfDays = 0;
        int lastTimeOfDay = -1;
        for (long timeOfMonth : timesOfMonth) {
            int timeOfDay = (int)(timeOfMonth % TimeUnit.DAY_MILLIS);
            // A time not above the last kept one is skipped, which drops the repeats of later days
            // when every day has the same times.
            if (timeOfDay > lastTimeOfDay) {
                lastTimeOfDay = timeOfDay;
                nrOfDays++;
            }
        }
        // Get distinct times of day
        int[] timesOfDay = new int[nrOfDays];
        int index = 0;
        lastTimeOfDay = -1;
        for (long timeOfMonth : timesOfMonth) {
            int timeOfDay = (int)(timeOfMonth % TimeUnit.DAY_MILLIS);
            if (timeOfDay > lastTimeOfDay) {
                lastTimeOfDay = timeOfDay;
                timesOfDay[index++] = timeOfDay;
            }
        }
        return timesOfDay;
    }

    /**
     * Same text as getToolTipText.
     */
    @Override
    public String toString() {
        return getToolTipText();
    }

    /**
     * Builds text such as "days 1-3 5 of each month at 12:00": runs of consecutive days become
     * ranges, each time of day follows, and the zone id is added unless the zone is the GMT
     * instance; the result is cached.
     */
    public String getToolTipText() {
        if (cachedToString != null) return cachedToString;

        StringBuilder s = new StringBuilder(16);
        int[] daysOfMonth = getDaysOfMonth(timesOfMonth);

        // groupStartDay is -1 before the first day; lastDay holds the latest day seen.
        int lastDay = -1;
        int groupStartDay = lastDay;
        s.append(daysOfMonth.length == 1 ? "day" : "days");
        for (int index = 0, n = daysOfMonth.length; index < n; index++) {
            int day = daysOfMonth[index];
            // The first day, or a day that breaks the run, starts a new group; a pending run
            // longer than one day is closed first by writing its last day after '-', so with days
            // 1, 2, 3, 5 the 5 writes "-3" and then " 5".
            if (groupStartDay == -1 || day != lastDay + 1) {
                if (lastDay != groupStartDay && lastDay != -1) {
                    s.append('-');
                    s.append(lastDay);
                }
                s.append(' ');
                s.append(day);
                groupStartDay = day;
                lastDay = day;
                continue;
            }
            // Inside a run nothing is written until the last day of the array, which ends the run
            // with '-' and that day, so days 1, 2, 3 read "1-3".
            if (day != lastDay + 1 || index == n - 1) {
                s.append(groupStartDay == -1 ? ' ' : '-');
                s.append(day);
                if (index == n - 1) continue;
                lastDay = day;
                groupStartDay = -1;
                continue;
            }
            lastDay = day;
        }

        s.append(" of each month at");

        for (int timeOfDay : getTimesOfDay(timesOfMonth)) {
            if (!s.isEmpty()) s.append(' ');
            s.append(formatTimeOfDay(timeOfDay));
        }

        // The zone is compared by reference with TimeZoneUtils.GMT, as in encode.
        if (timeZone != TimeZoneUtils.GMT) {
            s.append(' ');
            s.append(timeZone.getID());
        }

        String text = s.toString();
        cachedToString = text;
        return text;
    }

    @Override
    public int hashCode() {
        // Hashes the encoded string, which is derived from the same times and zone that equals
        // compares.
        return encoded.hashCode();
    }

    /**
     * Equality is the sorted times compared element by element plus TimeZone.equals on the zones.
     */
    private boolean equals(long[] timesOfMonth, TimeZone zone) {
        if (!Arrays.equals(this.timesOfMonth, timesOfMonth)) return false;
        return timeZone.equals(zone);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return (o instanceof TimesOfMonthDaylightSavingTimeStep step) && fastEquals(step);
    }

    @Override
    public boolean fastEquals(@Nullable TimesOfMonthDaylightSavingTimeStep o) {
        if (this == o) return true;
        if (o == null) return false;
        return equals(o.timesOfMonth, o.timeZone);
    }

    private static String formatTwoDigits(int millis) {
        return TextUtils.padLeft(Integer.toString(millis), 2, '0');
    }

    /**
     * Formats as h:mm, or h:mm:ss when seconds are non-zero; milliseconds are dropped, so 23400500
     * becomes 6:30.
     */
    private static String formatTimeOfDay(long timeOfDay) {
        // The remainder keeps only the time of day, so a whole time of month can be passed, as
        // encode does.
        timeOfDay %= TimeUnit.DAY_MILLIS;
        int h = (int)(timeOfDay / TimeUnit.HOUR_MILLIS);
        int m = (int)((timeOfDay % TimeUnit.HOUR_MILLIS) / TimeUnit.MINUTE_MILLIS);
        int s = (int)((timeOfDay % TimeUnit.MINUTE_MILLIS) / TimeUnit.SECOND_MILLIS);

        return s == 0 ? Integer.toString(h) + ':' + formatTwoDigits(m) :
            Integer.toString(h) + ':' + formatTwoDigits(m) + ':' + formatTwoDigits(s);
    }

    /**
     * Accepts h, h:mm or h:mm:ss and returns milliseconds since midnight, e.g. "6:30" gives
     * 23400000; a non-numeric part throws NumberFormatException.
     */
    private static int parseTimeOfDay(String timeOfDay) {
        int index = timeOfDay.indexOf(':');
        if (index == -1) return (int)(Integer.parseInt(timeOfDay) * TimeUnit.HOUR_MILLIS);
        int h = Integer.parseInt(timeOfDay.substring(0, index));
        timeOfDay = timeOfDay.substring(index + 1);
        index = timeOfDay.indexOf(':');
        if (index == -1) return (int)(h * TimeUnit.HOUR_MILLIS +
            Integer.parseInt(timeOfDay) * TimeUnit.MINUTE_MILLIS);
        int m = Integer.parseInt(timeOfDay.substring(0, index));
        timeOfDay = timeOfDay.substring(index + 1);
        return (int)(h * TimeUnit.HOUR_MILLIS + m * TimeUnit.MINUTE_MILLIS +
            Integer.parseInt(timeOfDay) * TimeUnit.SECOND_MILLIS);
    }

    /**
     * Format: DTOM_days[TDtimes of day][TZ_time zone id], consecutive days written as a range like 1-3.
     * When the days differ in times of day, the times of each day follow in turn, separated by ';'.
     */
    private String encode() {
        StringBuilder sb = new StringBuilder(10);
        sb.append("DTOM");
        int lastDay = -1;
        int lastWrittenDay = -1;
        int[] daysOfMonth = getDaysOfMonth(timesOfMonth);
        for (int i = 0, n = daysOfMonth.length; i < n; i++) {
            int day = daysOfMonth[i];
            // A day that continues the current run is only remembered, unless it is the last day,
            // which must be written to end the run.
            if (day == lastDay + 1 && i != n - 1) {
                lastDay = day;
                continue;
            }
            // close a range whose last day was skipped
            if (day > lastDay + 1 && lastDay != lastWrittenDay) {
                sb.append('-');
                sb.append(lastDay);
            }
            // '_' starts a new day or range and '-' ends the run the day belongs to, so days 1, 2,
            // 3, 5 encode as "_1-3_5".
            sb.append(lastDay == -1 || day > lastDay + 1 ? '_' : '-');
            sb.append(day);
            lastDay = day;
            lastWrittenDay = day;
        }

        int[] timesOfDay = getTimesOfDay(timesOfMonth);
        // Days that differ in times of day get the times of each day: day 1 at 12:00 and day 15 at
        // 6:00 encode as "DTOM_1_15TD12:00;6:00".
        boolean timesPerDay = !Arrays.equals(timesOfMonth, getTimesOfMonth(daysOfMonth, timesOfDay));
        // Midnight alone leaves out the TD part; create treats a missing TD part as midnight.
        if (timesOfDay.length != 1 || timesOfDay[0] != 0) {
            sb.append("TD");
            // With per-day times every time of month is written; otherwise only the shared times
            // of day.
            for (int i = 0, n = timesPerDay ? timesOfMonth.length : timesOfDay.length; i < n; i++) {
                // ';' separates the times of different days and '_' separates times within one
                // day.
                if (i > 0) sb.append(timesPerDay && timesOfMonth[i] / TimeUnit.DAY_MILLIS != timesOfMonth[i - 1] / TimeUnit.DAY_MILLIS ? ';' : '_');
                sb.append(formatTimeOfDay(timesPerDay ? timesOfMonth[i] : timesOfDay[i]));
            }
        }

        // create maps a missing TZ part back to the GMT instance.
        if (timeZone != TimeZoneUtils.GMT) {
            sb.append("TZ_" + timeZone.getID());
        }

        // Interned so equal encodings share one String.
        return TextUtils.intern(sb.toString());
    }

    /**
     * Parses the encode format: text after DTOM_ up to TD or TZ_ holds the days, the part after TD
     * the times, and the part after TZ_ the zone id; a missing DTOM_ prefix or any exception gives
     * null.
     */
    @Nullable
    private static TimesOfMonthDaylightSavingTimeStep create(String id) {
        if (!id.startsWith("DTOM_")) return null;
        try {
            int offset = "DTOM_".length();
            // Both markers are searched from after the prefix; the times part ends where the zone
            // part starts, or at the end of the string.
            int tdIndex = id.indexOf("TD", offset);
            int tzIndex = id.indexOf("TZ_", offset);
            int end = tzIndex != -1 ? tzIndex : id.length();

            String daysStr = id.substring(offset, tdIndex != -1 ? tdIndex : end);
            String timesStr = tdIndex == -1 ? null : id.substring(tdIndex + "TD".length(), end);
            String zoneStr = tzIndex == -1 ? null : id.substring(tzIndex + "TZ_".length());

            String[] dayStrs = TextUtils.split(daysStr, '_');
            String[] timeStrs = timesStr == null ? null : TextUtils.split(timesStr, '_');
            TimeZone zone = zoneStr == null ? TimeZoneUtils.GMT : TimeZoneUtils.parseTimeZone(zoneStr);

            // Counts days first so the array can be sized exactly: "1-3" contributes 3 and "5"
            // one, so "1-3_5" gives days 1, 2, 3, 5.
            int nrOfDays = 0;
            for (String dayStr : dayStrs) {
                int index = dayStr.indexOf('-');
                if (index != -1) {
                    int firstDay = Integer.parseInt(dayStr.substring(0, index));
                    int lastDay = Integer.parseInt(dayStr.substring(index + 1));
                    nrOfDays += lastDay - firstDay + 1;
                } else nrOfDays++;
            }
            int[] days = new int[nrOfDays];
            int index = 0;
            for (String s : dayStrs) {
                int i = s.indexOf('-');
                if (i == -1) {
                    days[index++] = Integer.parseInt(s);
                } else {
                    int firstDay = Integer.parseInt(s.substring(0, i));
                    int lastDay = Integer.parseInt(s.substring(i + 1));
                    for (int day = firstDay; day <= lastDay; day++)
                        days[index++] = day;
                }
            }

            // One list of times for each day, as encode writes days that differ in times of day.
            String[] dayTimesStrs = timesStr == null ? null : TextUtils.split(timesStr, ';');
            // A ';' means per-day lists, the i-th list belonging to the i-th expanded day;
            // "DTOM_1_15TD12:00;6:00" gives 43200000 and 1209600000 + 21600000. Fewer lists than
            // days throws, which is logged and gives null.
            if (dayTimesStrs != null && dayTimesStrs.length > 1) {
                long[] timesOfMonth = LongArrayUtils.EMPTY_ARRAY;
                for (int i = 0; i < days.length; i++) {
                    String[] dayTimeStrs = TextUtils.split(dayTimesStrs[i], '_');
                    int[] dayTimes = new int[dayTimeStrs.length];
                    for (int j = 0; j < dayTimes.length; j++) dayTimes[j] = parseTimeOfDay(dayTimeStrs[j]);
                    timesOfMonth = LongArrayUtils.join(timesOfMonth, getTimesOfMonth(new int[]{days[i]}, dayTimes));
                }
                return new TimesOfMonthDaylightSavingTimeStep(timesOfMonth, zone);
            }

            int[] times;
            // Without TD every day gets midnight only.
            if (timeStrs == null) times = new int[]{0};
            else {
                times = new int[timeStrs.length];
                for (int i = 0, j = times.length; i < j; i++) {
                    Arguments.require.notNullAndNotEmpty(timeStrs[i]);
                    times[i] = parseTimeOfDay(timeStrs[i]);
                }
            }

            // The day-by-time combination goes through the int-array constructor, which checks the
            // day and time-of-day ranges.
            return new TimesOfMonthDaylightSavingTimeStep(days, times, zone);
        } catch (Exception e) {
            log.warn("Illegal id %s. %s", id, e);
        }
        return null;
    }

    /**
     * Minimum gap, treating the month as 28 days (2419200000 ms) for the wrap from the last time
     * to the first; with times at day 1 and day 15 midnight the wrap gap is 0 - (1209600000 -
     * 2419200000) = 1209600000 and the inner gap is the same, so 14 days. A single time gives one
     * 28-day month.
     */
    private long detectMinStepMillis() {
        if (timesOfMonth.length == 1) return 2419200000L;
        long previousTimeMillis = timesOfMonth[timesOfMonth.length - 1] - 2419200000L;
        long minStepMillis = timesOfMonth[0] - previousTimeMillis;
        for (long timeMillis : timesOfMonth) {
            long diff = timeMillis - previousTimeMillis;
            if (diff < minStepMillis) minStepMillis = diff;
            previousTimeMillis = timeMillis;
        }
        return minStepMillis;
    }

    /**
     * Same walk with a 31-day month (2678400000 ms); for the day 1 and day 15 example the wrap gap
     * is 0 - (1209600000 - 2678400000) = 1468800000, 17 days.
     */
    private long detectMaxStepMillis() {
        if (timesOfMonth.length == 1) return 2678400000L;
        long previousTimeMillis = timesOfMonth[timesOfMonth.length - 1] - 2678400000L;
        long maxStepMillis = timesOfMonth[0] - previousTimeMillis;
        for (long timeMillis : timesOfMonth) {
            long diff = timeMillis - previousTimeMillis;
            if (diff > maxStepMillis) maxStepMillis = diff;
            previousTimeMillis = timeMillis;
        }
        return maxStepMillis;
    }

    @Override
    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public TimeStepType getType() {
        return TimeStepType.TIMES_OF_MONTH_DAYLIGHT_SAVING;
    }

    @Override
    public boolean isRegular() {
        return false;
    }

    @Override
    public boolean isEquidistantMillis() {
        return false;
    }

    @Override
    public int compareTo(TimeStep that) {
        return TimeStepUtils.compare(this, that);
    }

    /**
     * Gaps vary with month length and daylight saving; getMinimumStepMillis and
     * getMaximumStepMillis give the gaps computed from the times of month.
     */
    @Override
    public long getStepMillis() {
        throw new UnsupportedOperationException("Not supported for times of month time step, millis between two times are not constant");
    }

    @Override
    public long getMinimumStepMillis() {
        return minimumStepMillis;
    }

    @Override
    public long getMaximumStepMillis() {
        return maximumStepMillis;
    }

    /**
     * Converts the instant to its local time of month in this zone and looks it up, so both
     * instants of a repeated local time are valid.
     */
    @Override
    public boolean isValidTime(long timeMillis) {
        // The extreme values are reserved and never valid.
        if (timeMillis == Long.MIN_VALUE) return false;
        if (timeMillis == Long.MAX_VALUE) return false;
        FastGregorianCalendar cal = calendarThreadLocalCache.get();
        cal.setTimeInMillis(timeMillis);
        return Arrays.binarySearch(timesOfMonth, getTimeOfMonth(cal)) >= 0;
    }

    @Override
    public String getEncoded() {
        return encoded;
    }

    @Override
    public @Nullable String getLabel() {
        return null;
    }

    /**
     * The period ends at the given valid time and starts at the previous valid time.
     */
    @Override
    public Period getAggregationPeriod(long timeMillis) {
        Arguments.require.validTime(this, timeMillis);

        return new Period(previousTime(timeMillis), timeMillis);
    }

    /**
     * Returns the input when valid; otherwise the closer neighbour, with a tie going to the next
     * time.
     */
    @Override
    public long nearestTime(long timeMillis) {
        Arguments.require.notEqualsMinMax(timeMillis);

        if (isValidTime(timeMillis)) return timeMillis;
        long previous = previousTime(timeMillis);
        long next = nextTime(timeMillis);
        return timeMillis - previous < next - timeMillis ? previous : next;
    }

    @Override
    public long previousTime(long timeMillis) {
        Arguments.require.notEqualsMinMax(timeMillis);

        // Converts to the local time of month, then the helper walks the list backwards from the
        // search position.
        FastGregorianCalendar cal = calendarThreadLocalCache.get();
        cal.setTimeInMillis(timeMillis);
        long timeOfYear = getTimeOfMonth(cal);
        // The search starts one hour later: in a repeated local hour the first instant of a later
        // time of month can still lie before timeMillis.
        return previousTime(cal, timesOfMonth, timeMillis, Arrays.binarySearch(timesOfMonth, timeOfYear + TimeUnit.HOUR_MILLIS));
    }

    /**
     * Steps back timeCount times, each from the previous result; zero returns the input unchanged,
     * even when it is not a valid time.
     */
    @Override
    public long previousTime(long timeMillis, int timeCount) {
        Arguments.require.notEqualsMinMax(timeMillis).notNegative(timeCount);

        long result = timeMillis;
        for (int i = 0; i < timeCount; i++)
            result = previousTime(result);
        return result;
    }

    /**
     * Local day, hour, minute, second and millisecond combined into an offset; day 2 at 6:30 gives
     * 86400000 + 23400000 = 109800000.
     */
    private static long getTimeOfMonth(FastGregorianCalendar cal) {
        return (cal.get(Calendar.DAY_OF_MONTH) - 1L) * TimeUnit.DAY_MILLIS +
            cal.get(Calendar.HOUR_OF_DAY) * TimeUnit.HOUR_MILLIS +
            cal.get(Calendar.MINUTE) * TimeUnit.MINUTE_MILLIS +
            cal.get(Calendar.SECOND) * TimeUnit.SECOND_MILLIS +
            cal.get(Calendar.MILLISECOND);
    }

    /**
     * An exact match starts the helper at that entry, since its second instant of a repeated hour
     * may still lie after timeMillis.
     */
    @Override
    public long nextTime(long timeMillis) {
        Arguments.require.notEqualsMinMax(timeMillis);

        FastGregorianCalendar cal = calendarThreadLocalCache.get();
        cal.setTimeInMillis(timeMillis);
        long timeOfYear = getTimeOfMonth(cal);
        return nextTime(cal, timesOfMonth, timeMillis, Arrays.binarySearch(timesOfMonth, timeOfYear));
    }

    /**
     * Sets the local fields to the time of month within the calendar's current month and puts the
     * month back if setting the day moved it; the result may still not have that local time, which
     * callers catch with isValidTime.
     */
    private static void setTimeOfMonth(FastGregorianCalendar calendar, long timeOfMonth) {
        int month = calendar.get(Calendar.MONTH);
        calendar.set(Calendar.DATE, (int)(timeOfMonth / TimeUnit.DAY_MILLIS + 1));
        calendar.set(Calendar.HOUR_OF_DAY, (int)((timeOfMonth % TimeUnit.DAY_MILLIS) / TimeUnit.HOUR_MILLIS));
        calendar.set(Calendar.MINUTE, (int)((timeOfMonth % TimeUnit.HOUR_MILLIS) / TimeUnit.MINUTE_MILLIS));
        calendar.set(Calendar.SECOND, (int)((timeOfMonth % TimeUnit.MINUTE_MILLIS) / TimeUnit.SECOND_MILLIS));
        calendar.set(Calendar.MILLISECOND, (int)(timeOfMonth % TimeUnit.SECOND_MILLIS));
        if (calendar.get(Calendar.MONTH) != month) calendar.set(Calendar.MONTH, month);
    }

    /**
     * Returns the instant one hour apart that has the same time of month in the same month, or timeMillis when there is none.
     * The calendar is reset to timeMillis afterwards.
     */
    private static long getDaylightSavingAlternativeTime(FastGregorianCalendar cal, long timeMillis, long timeOfMonth) {
        try {
            int month = cal.get(Calendar.MONTH);
            // One hour later: a local time repeated when clocks go back has its second instant an
            // hour after the first.
            cal.setTimeInMillis(timeMillis + TimeUnit.HOUR_MILLIS);
            if (month == cal.get(Calendar.MONTH) && getTimeOfMonth(cal) == timeOfMonth)
                return timeMillis + TimeUnit.HOUR_MILLIS;
            // One hour earlier covers timeMillis being the second instant.
            cal.setTimeInMillis(timeMillis - TimeUnit.HOUR_MILLIS);
            if (month == cal.get(Calendar.MONTH) && getTimeOfMonth(cal) == timeOfMonth)
                return timeMillis - TimeUnit.HOUR_MILLIS;
            return timeMillis;
        } finally {
            // Restores the calendar so the caller's month arithmetic continues from timeMillis.
            cal.setTimeInMillis(timeMillis);
        }
    }

    /**
     * Walks forward through entries, moving the calendar one month ahead at each wrap, until an
     * instant after afterTime is valid; candidates isValidTime rejects, such as a day missing from
     * a short month, are skipped.
     */
    private long nextTime(FastGregorianCalendar calendar, long[] timesOfMonth, long afterTime, int i) {
        if (i < 0) {
            // No exact match, start from the preceding time of month
            i = -(i + 2);
            // No preceding entry in this month: start from the last entry of the previous month.
            if (i == -1) {
                i = timesOfMonth.length - 1;
                calendar.add(Calendar.MONTH, -1);
            }
        }

        while (true) {
            if (i == timesOfMonth.length) {
                i = 0;
                calendar.add(Calendar.MONTH, 1);
            }
            // Each entry is tried earlier instant first, so the instants of a repeated local time
            // come back in time order.
            long timeOfMonth = timesOfMonth[i++];

            // First time (DST time, first time of two, earlier time)
            setTimeOfMonth(calendar, timeOfMonth);
            long timeMillis = calendar.getTimeInMillis();
            long otherTimeMillis = getDaylightSavingAlternativeTime(calendar, timeMillis, timeOfMonth);
            long firstTime = Math.min(timeMillis, otherTimeMillis);
            if (firstTime > afterTime && isValidTime(firstTime))
                return firstTime;

            // Second time (second time)
            long lastTime = Math.max(timeMillis, otherTimeMillis);
            // The later instant of a repeated local time is tried only when the earlier one was
            // not taken.
            if (firstTime != lastTime && lastTime > afterTime && isValidTime(lastTime)) return lastTime;
        }
    }

    /**
     * Mirror of the nextTime loop. It walks backwards and tries the later instant of a repeated
     * local time before the earlier one. An earlier instant is kept until an entry's later
     * instant lies before beforeTime, because the later instant of a preceding entry in the same
     * repeated hour can still be nearer.
     */
    private long previousTime(FastGregorianCalendar calendar, long[] timesOfMonth, long beforeTime, int i) {
        if (i < 0) {
            // No exact match, start from the following time of month
            i = -(i + 1);
            // Insertion point past the end: start from the first entry of the next month.
            if (i == timesOfMonth.length) {
                i = 0;
                calendar.add(Calendar.MONTH, 1);
            }
        }

        // Latest earlier instant of a repeated time found so far, Long.MIN_VALUE while there is
        // none.
        long firstTimeBefore = Long.MIN_VALUE;
        while (true) {
            // Running off the start wraps to the last entry of the previous month.
            if (i < 0) {
                i = timesOfMonth.length - 1;
                calendar.add(Calendar.MONTH, -1);
            }
            long timeOfYear = timesOfMonth[i--];

            setTimeOfMonth(calendar, timeOfYear);
            long timeMillis = calendar.getTimeInMillis();
            long otherTimeMillis = getDaylightSavingAlternativeTime(calendar, timeMillis, timeOfYear);
            long lastTime = Math.max(timeMillis, otherTimeMillis);
            // The first later instant before beforeTime ends the walk; a remembered earlier
            // instant wins if it lies closer.
            if (lastTime < beforeTime && isValidTime(lastTime)) return Math.max(lastTime, firstTimeBefore);

            long firstTime = Math.min(timeMillis, otherTimeMillis);
            if (firstTime != lastTime && firstTime < beforeTime && isValidTime(firstTime)) firstTimeBefore = Math.max(firstTimeBefore, firstTime);
        }
    }

    /**
     * Steps forward timeCount times; zero returns the input unchanged.
     */
    @Override
    public long nextTime(long timeMillis, int timeCount) {
        Arguments.require.notEqualsMinMax(timeMillis).notNegative(timeCount);

        long result = timeMillis;
        for (int i = 0; i < timeCount; i++)
            result = nextTime(result);
        return result;
    }

    /**
     * startTimeMillis must be a valid time not before endTimeMillis; the walk starts at
     * endTimeMillis and counts valid times up to startTimeMillis. With times at day 1 and day 15
     * midnight, from day 1 of one month to day 1 of the next it meets three instants and returns
     * 2.
     */
    @Override
    public int indexOfTime(long startTimeMillis, long endTimeMillis) {
        Arguments.require.validTime(this, startTimeMillis)
            .validTime(this, endTimeMillis).min(endTimeMillis, startTimeMillis);

        if (startTimeMillis == endTimeMillis) return 0;

        FastGregorianCalendar cal = calendarThreadLocalCache.get();
        cal.setTimeInMillis(endTimeMillis);

        long timeOfMonth = getTimeOfMonth(cal);
        long[] timesOfMonth = this.timesOfMonth;
        // endTimeMillis is checked as valid, so its local time of month is found exactly.
        int i = Arrays.binarySearch(timesOfMonth, timeOfMonth);
        if (i < 0) throw new IllegalArgumentException("!isValidTime(period.getStartTime())");

        // Starts at -1 so that counting endTimeMillis itself gives index 0.
        int times = -1;
        long lastTimeMillis = Long.MIN_VALUE;
        do {
            if (i == timesOfMonth.length) {
                i = 0;
                cal.add(Calendar.MONTH, 1);
            }
            long timeOfYear = timesOfMonth[i++];

            setTimeOfMonth(cal, timeOfYear);
            long timeMillis = cal.getTimeInMillis();
            long otherTimeMillis = getDaylightSavingAlternativeTime(cal, timeMillis, timeOfYear);

            // An instant counts when it lies in range, after the previous entry's later instant,
            // and is valid.
            if (endTimeMillis <= timeMillis && timeMillis <= startTimeMillis &&
                timeMillis > lastTimeMillis && isValidTime(timeMillis)) times++;
            if (timeMillis != otherTimeMillis && endTimeMillis <= otherTimeMillis &&
                otherTimeMillis <= startTimeMillis && otherTimeMillis > lastTimeMillis && isValidTime(otherTimeMillis))
                times++;

            // The loop ends once an entry's later instant reaches startTimeMillis.
            lastTimeMillis = Math.max(timeMillis, otherTimeMillis);
        } while (lastTimeMillis < startTimeMillis);

        return times;
    }

    /**
     * Snaps the start forward and the end back to valid times; if they cross there is no time in
     * the period, otherwise the count is the index plus one, e.g. 2 + 1 = 3 in the indexOfTime
     * example.
     */
    @Override
    public int getNrOfTimesInPeriod(Period period) {
        Arguments.require.notNullAndNotSame(Period.ANY_TIME, period);

        // NEVER holds no times.
        if (period == Period.NEVER) return 0;
        long startTime = period.getStartTime();
        if (!isValidTime(startTime)) startTime = nextTime(startTime);
        long endTime = period.getEndTime();
        if (!isValidTime(endTime)) endTime = previousTime(endTime);
        return startTime > endTime ? 0 : indexOfTime(endTime, startTime) + 1;
    }

    /**
     * Sizes the array with getNrOfTimesInPeriod and fills it from the period start, which
     * fillTimesArray requires to be a valid time.
     */
    @Override
    public long[] createTimesArray(Period period) {
        Arguments.require.notNullAndNotSame(Period.ANY_TIME, period).validPeriod(this, period);

        long[] array = new long[getNrOfTimesInPeriod(period)];
        fillTimesArray(array, 0, array.length, period.getStartTime());
        return array;
    }

    /**
     * Writes lenght consecutive valid times from startTimeMillis on, walking entries forward like
     * nextTime with the month advanced at each wrap.
     */
    @Override
    public void fillTimesArray(long[] array, int offset, int lenght, long startTimeMillis) {
        Arguments.require
            .notNullArrayWithValidPosLength(array, offset, lenght)
            .notEqualsMinMax(startTimeMillis).isTrue(isValidTime(startTimeMillis));

        FastGregorianCalendar cal = calendarThreadLocalCache.get();
        cal.setTimeInMillis(startTimeMillis);

        long timeOfMonth = getTimeOfMonth(cal);
        long[] timesOfMonth = this.timesOfMonth;
        int i = Arrays.binarySearch(timesOfMonth, timeOfMonth);
        if (i < 0) throw new IllegalArgumentException("!isValidTime(period.getStartTime())");

        long lastTimeMillis = Long.MIN_VALUE;
        for (int index = offset, n = offset + lenght; index < n; ) {
            if (i == timesOfMonth.length) {
                i = 0;
                cal.add(Calendar.MONTH, 1);
            }
            long timeOfMonth1 = timesOfMonth[i++];

            setTimeOfMonth(cal, timeOfMonth1);
            long timeMillis = cal.getTimeInMillis();
            long otherTimeMillis = getDaylightSavingAlternativeTime(cal, timeMillis, timeOfMonth1);

            long firstMillis = Math.min(timeMillis, otherTimeMillis);
            // The earlier instant goes first; instants before the start or not after the previous
            // entry's later instant are skipped.
            if (startTimeMillis <= firstMillis && firstMillis > lastTimeMillis && isValidTime(firstMillis)) array[index++] = firstMillis;
            long millis = Math.max(timeMillis, otherTimeMillis);
            // index < n is rechecked because the earlier instant may have filled the last slot.
            if (millis != firstMillis && startTimeMillis <= millis && index < n && millis > lastTimeMillis && isValidTime(millis))
                array[index++] = millis;

            // Records this entry's later instant for the guard on the next entry.
            lastTimeMillis = millis;
        }
    }

    /**
     * Writes a day bitmask, a count, then either the shared times of day as ints or, with a
     * negative count, every time of month as longs, and finally the zone id; getUnmarshaller reads
     * the same layout.
     */
    @Override
    public void marshal(FastBufferedOutputStream out) throws IOException {
        int flag = 0;
        int[] daysOfMonth = getDaysOfMonth(timesOfMonth);
        for (int day : daysOfMonth)
            flag |= 1 << (day - 1);
        out.writeInt(flag);
        int[] timesOfDay = getTimesOfDay(timesOfMonth);

        // Days that differ in times of day give minus the number of times of month, followed by
        // each time of month.
        int nrOfTimes = Arrays.equals(timesOfMonth, getTimesOfMonth(daysOfMonth, timesOfDay)) ? timesOfDay.length : -timesOfMonth.length;
        out.writeInt(nrOfTimes);
        if (nrOfTimes > 0) {
            for (int timeOfDay : timesOfDay)
                out.writeInt(timeOfDay);
        } else {
            for (long timeOfMonth : timesOfMonth)
                out.writeLong(timeOfMonth);
        }

        out.writeUTF(timeZone.getID());
    }

    /**
     * Reads the marshal layout: a positive count combines the bitmask days with the times of day,
     * a negative count makes the longs the times of month and leaves the bitmask unused, and a
     * zero count leaves times null, which the constructor treats as midnight.
     */
    public static TimeStepUnmarshaller getUnmarshaller() {
        return in -> {
            int daysFlag = in.readInt();
            int nrOfDays = 0;
            // Bits 0 to 30 map to days 1 to 31; bit 31 is not read.
            for (int i = 0; i < 31; i++) {
                int flag = 1 << i;
                if ((daysFlag & flag) != 0) ++nrOfDays;
            }
            int[] days = new int[nrOfDays];
            int index = 0;
            for (int i = 0; i < 31; i++) {
                int flag = 1 << i;
                if ((daysFlag & flag) != 0) days[index++] = i + 1;
            }

            int[] timesOfDay = null;
            int numberOfTimes = in.readInt();
            if (numberOfTimes > 0) {
                timesOfDay = new int[numberOfTimes];
                for (int i = 0, n = timesOfDay.length; i < n; i++) {
                    timesOfDay[i] = in.readInt();
                }
            }
            // A negative count is followed by the times of month of days that differ in times of day.
            long[] timesOfMonth = numberOfTimes < 0 ? new long[-numberOfTimes] : null;
            for (int i = 0; timesOfMonth != null && i < timesOfMonth.length; i++)
                timesOfMonth[i] = in.readLong();

            String timeZoneID = in.readUTF();

            try {
                // A zone id that cannot be parsed becomes an IOException.
                if (timesOfMonth != null) return new TimesOfMonthDaylightSavingTimeStep(timesOfMonth, TimeZoneUtils.parseTimeZone(timeZoneID));
                return new TimesOfMonthDaylightSavingTimeStep(days, timesOfDay, TimeZoneUtils.parseTimeZone(timeZoneID));
            } catch (ParseException e) {
                throw new IOException("Could not parse TimesOfMonthDaylightSavingTimeStep " + e.getMessage(), e);
            }
        };
    }

    /**
     * Computed once; later calls return the same array instance.
     */
    public int[] getDaysOfMonth() {
        int[] cached = this.cachedDaysOfMonth;
        if (cached == null) {
            cached = getDaysOfMonth(timesOfMonth);
            cachedDaysOfMonth = cached;
        }
        return cached;
    }

    /**
     * Computed once; later calls return the same array instance.
     */
    public int[] getTimesOfDay() {
        int[] cached = this.cachedTimesOfDay;
        if (cached == null) {
            cached = getTimesOfDay(timesOfMonth);
            cachedTimesOfDay = cached;
        }
        return cached;
    }
}
