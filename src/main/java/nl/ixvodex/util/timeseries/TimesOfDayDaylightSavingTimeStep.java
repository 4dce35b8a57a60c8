/*
 * Steps through a fixed set of wall-clock times of day in a time zone with daylight saving,
 * turning each member into concrete instants day by day. Members are millisecond offsets from
 * local midnight, sorted and at least an hour apart. A per-thread calendar for the zone is set,
 * moved by days and read for each candidate. When a wall-clock reading occurs twice, getOtherTime
 * finds the second instant, which counts only if the member one hour later also exists;
 * winterIndex accepts an instant whose reading is one hour past a member when that member resolves
 * to the same instant. previousTime, nextTime, indexOfTime and fillTimesArray share this candidate
 * walk, with arithmetic shortcuts when spacing is even and no daylight switch is near.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.FastBufferedOutputStream;

@Immutable
public final class TimesOfDayDaylightSavingTimeStep implements TimeStep {
    /**
     * Millisecond unit sizes used to split and rebuild times of day; a day is always taken as 24
     * hours of wall-clock time, so arithmetic on members ignores daylight shifts.
     */
    private static final long MILLIS_IN_SECOND = 1000L;
    private static final long MILLIS_IN_MINUTE = 60000L;
    private static final long MILLIS_IN_HOUR = 3600000L;
    private static final long MILLIS_IN_DAY = 86400000L;

    /**
     * Supplies one calendar per thread for this zone; every method that uses it first sets its
     * time, because the previous caller leaves it at an arbitrary instant and wall-clock setting.
     */
    private final TimeStepCalendarThreadLocalCache calendarThreadLocalCache;

    // JDK in Daylight time bug: false daylight switches on in february and from november on
    private static final TimeZone CST_TIME_ZONE = ExceptionUtils.uncheck(() -> TimeZoneUtils.parseTimeZone("CST"));

    /**
     * Two windows in 1936; when the zone is this same CST instance, hasProbablyDaylightTimeChange
     * reports a change for any request whose first 60 days overlap either window, so
     * fillTimesArray takes the calendar path there.
     */
    private static final Period CST_JDK_IN_DAYLIGHT_TIME_BUG_PERIOD1 = Period.create(DateUtils.getTime(1936, 2, 1), DateUtils.getTime(1936, 4, 1));
    private static final Period CST_JDK_IN_DAYLIGHT_TIME_BUG_PERIOD2 = Period.create(DateUtils.getTime(1936, 11, 1), DateUtils.getTime(1936, 12, 1));

    /**
     * Sorted, duplicate-free offsets from local midnight in milliseconds, copied in the
     * constructor; every binary search in this class relies on the sort order.
     */
    private final int[] timesOfDay;
    private final TimeZone timeZone;

    /**
     * Smallest and largest wall-clock gap between consecutive members, including the wrap from the
     * last member to the next day's first; equal values mean evenly spaced members, which enables
     * the arithmetic shortcuts.
     */
    private final long minimumStepMillis;
    private final long maximumStepMillis;

    /**
     * Optional display name; toString returns it when present, and it is neither encoded,
     * marshalled nor compared by equals.
     */
    @SuppressWarnings("TypeMayBeWeakened") private final @Nullable String label;

    /**
     * Canonical text form built once by encode; hashCode is derived from it.
     */
    private final String encoded;
    /**
     * Lazily built toString result, used only when no label is set.
     */
    private @Nullable String cachedToString = null;

    /**
     * Parses the form encode writes, for example "DTOD_8_20:30TZ_" followed by a zone ID: members
     * sit between the prefix and "TZ_" and are split on '_', and the zone ID follows "TZ_".
     * Returns null instead of throwing for a missing prefix, nothing after it, no "TZ_", or any
     * parse or constructor failure.
     */
    public static @Nullable TimesOfDayDaylightSavingTimeStep decode(final String encoded) {
        Arguments.require.notNull(encoded);
        String encodedLocal = encoded;

        if (!encodedLocal.startsWith("DTOD_")) return null;
        if (encodedLocal.length() == "DTOD_".length()) return null;

        try {
            final int tzStart = encodedLocal.indexOf("TZ_");
            if (tzStart == -1) return null;

            encodedLocal = encoded.substring("DTOD_".length(), tzStart);

            final String[] timeStrings = TextUtils.split(encodedLocal, '_');
            final int[] timesOfDay = new int[timeStrings.length];
            for (int i = 0; i < timeStrings.length; i++) {
                timesOfDay[i] = parseTime(timeStrings[i]);
            }

            final TimeZone timeZone = TimeZoneUtils.parseTimeZone(encoded.substring(tzStart + "TZ_".length()));

            return new TimesOfDayDaylightSavingTimeStep(timesOfDay, timeZone, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies and sorts the members, then rejects duplicates and gaps under one hour, including the
     * gap across midnight. Fields must be assigned in this order because encode reads timesOfDay
     * and timeZone.
     */
    TimesOfDayDaylightSavingTimeStep(final int[] timesOfDay, final TimeZone timeZone, @Nullable final String label) {
        Arguments.require.notNull(timesOfDay);
        this.timesOfDay = Clasz.ints.copyOfArray(timesOfDay);
        Arrays.sort(this.timesOfDay);
        if (IntArrayUtils.containsDuplicates(this.timesOfDay)) throw new IllegalArgumentException("IntArrayUtils.containsDuplicates(this.timesOfDay)");
        if (!isAtLeastOneHourDifference(this.timesOfDay)) {
            throw new IllegalArgumentException("Difference between times should be at least one hour for time steps with daylight saving time");
        }

        this.timeZone = timeZone;

        final long detectMinStepMillis = detectMinStepMillis(this.timesOfDay);
        final long detectMaxStepMillis = detectMaxStepMillis(this.timesOfDay);
        //noinspection AssignmentToFinalFieldFromMethod
        this.minimumStepMillis = detectMinStepMillis;
        //noinspection AssignmentToFinalFieldFromMethod
        this.maximumStepMillis = detectMaxStepMillis;
        this.label = label;
        this.encoded = encode();

        calendarThreadLocalCache = TimeStepCalendarThreadLocalCache.getInstance(timeZone);
    }

    /**
     * Checks the gaps between sorted neighbours and the wrap gap from the last member to the next
     * day's first. For 0:30 and 23:45 the wrap gap is 0:30 + 24:00 - 23:45 = 45 minutes, so the
     * set is rejected.
     */
    private static boolean isAtLeastOneHourDifference(final int[] timesOfDay) {
        for (int i = 1; i < timesOfDay.length; i++) {
            if (timesOfDay[i] - timesOfDay[i - 1] < MILLIS_IN_HOUR) return false;
        }
        return timesOfDay[0] + MILLIS_IN_DAY - timesOfDay[timesOfDay.length - 1] >= MILLIS_IN_HOUR;
    }

    public int getTimesOfDayCount() {
        return timesOfDay.length;
    }

    public int getTimeOfDay(final int index) {
        return timesOfDay[index];
    }

    /**
     * Writes "DTOD", then '_' and the formatted member for each member, then "TZ_" and the zone ID
     * with no separator before it; for 8:00 and 20:30 this gives "DTOD_8_20:30TZ_" plus the ID,
     * which decode splits back apart.
     */
    private String encode() {
        final StringBuilder result = new StringBuilder(10);
        result.append("DTOD");
        for (final int timeOfDay : timesOfDay) {
            result.append('_');
            formatTime(timeOfDay, result);
        }
        result.append("TZ_" + timeZone.getID());
        return TextUtils.intern(result.toString());
    }

    /**
     * Writes the hours and drops trailing zero parts: 8 hours becomes "8", 7:05 becomes "7:05",
     * and 25530250 ms becomes "7:05:30.250". Minutes and seconds are zero-padded to two digits and
     * milliseconds to three, matching the fixed widths parseTime reads.
     */
    private static void formatTime(final int value, final StringBuilder result) {
        final int h = (int) (value / MILLIS_IN_HOUR);
        final int m = (int) (value % MILLIS_IN_HOUR / MILLIS_IN_MINUTE);
        final int s = (int) (value % MILLIS_IN_MINUTE / MILLIS_IN_SECOND);
        final int ms = (int) (value % MILLIS_IN_SECOND);
        result.append(h);
        if (m == 0 && s == 0 && ms == 0) return;
        result.append(':');
        if (m < 10) result.append('0');
        result.append(m);
        if (s == 0 && ms == 0) return;
        result.append(':');
        if (s < 10) result.append('0');
        result.append(s);
        if (ms == 0) return;
        result.append('.');
        if (ms < 10) result.append('0');
        if (ms < 100) result.append('0');
        result.append(ms);
    }

    /**
     * Reads H, H:MM, H:MM:SS or H:MM:SS.mmm, with hours of any width and fixed-width minutes,
     * seconds and milliseconds; "7:05:30.250" gives 7*3600000 + 5*60000 + 30*1000 + 250 =
     * 25530250. Malformed text throws a runtime exception, which decode turns into null.
     */
    private static int parseTime(final String string) {
        final int colon1 = string.indexOf(':');
        final int colon2 = colon1 == -1 ? -1 : string.indexOf(':', colon1 + 1);
        final int dot = colon2 == -1 ? -1 : string.indexOf('.', colon2 + 1);

        final int h = Integer.parseInt(colon1 == -1 ? string : string.substring(0, colon1));
        int result = (int) (h * MILLIS_IN_HOUR);
        if (colon1 == -1) return result;
        final int m = Integer.parseInt(string.substring(colon1 + 1, colon1 + 3));
        result += m * MILLIS_IN_MINUTE;
        if (colon2 == -1) return result;
        final int s = Integer.parseInt(string.substring(colon2 + 1, colon2 + 3));
        result += s * MILLIS_IN_SECOND;
        if (dot == -1) return result;
        final int ms = Integer.parseInt(string.substring(dot + 1, dot + 1 + 3));
        result += ms;
        return result;
    }

    /**
     * Returns the latest step time strictly before time: the calendar's wall-clock reading of time
     * is located among the members by binary search, and the search result is handed to the static
     * backward walk.
     */
    @Override
    public long previousTime(final long time) {
        Arguments.require.notEqualsMinMax(time);

        final FastGregorianCalendar calendar = calendarThreadLocalCache.get();
        calendar.setTimeInMillis(time);
        final int timeOfDay = getTimeOfDay(calendar);
        return previousTime(calendar, timesOfDay, time, Arrays.binarySearch(timesOfDay, timeOfDay));
    }

    /**
     * Walks members backward, moving the calendar one day back whenever the index drops below
     * zero, and returns the first candidate instant earlier than time. On an exact match the walk
     * starts at the matching member itself, so if time is the later of two instants sharing that
     * reading, the earlier one is returned. Without a match it starts at the insertion point, the
     * first member after the reading, wrapping to the next day's first member; candidates not
     * earlier than time are passed over.
     */
    private static long previousTime(final FastGregorianCalendar calendar, final int[] timesOfDay, final long time, final int binarySearch) {
        int i = binarySearch;
        if (i < 0) {
            i = -(i + 1);
            if (i == timesOfDay.length) {
                i = 0;
                calendar.add(Calendar.DATE, 1);
            }
        }

        while (true) {
            if (i < 0) { i = timesOfDay.length - 1; calendar.add(Calendar.DATE, -1); }
            final int timeOfDay = timesOfDay[i--];
            setTimeOfDay(calendar, timeOfDay);
            final long dstTime = calendar.getTimeInMillis();
            // Both instants for this wall-clock reading; they are equal unless the reading repeats
            // within an hour, as it does when clocks fall back.
            final long nonDstTime = getOtherTime(calendar, dstTime, timeOfDay);

            final long adjustedDstTime = Math.min(dstTime, nonDstTime);
            final long adjustedNonDstTime = Math.max(dstTime, nonDstTime);

            // The later instant is taken first when it is already before time, but only if the
            // member one hour later exists; otherwise only the earlier instant can be returned.
            if (adjustedDstTime != adjustedNonDstTime && adjustedNonDstTime < time && Arrays.binarySearch(timesOfDay, (int) (timeOfDay + MILLIS_IN_HOUR)) >= 0) {
                return adjustedNonDstTime;
            }

            if (adjustedDstTime < time) return adjustedDstTime;
        }
    }

    /**
     * Wall-clock reading of the calendar's current instant as milliseconds since local midnight.
     */
    private static int getTimeOfDay(final FastGregorianCalendar calendar) {
        return (int) (calendar.get(Calendar.HOUR_OF_DAY) * MILLIS_IN_HOUR +
                calendar.get(Calendar.MINUTE) * MILLIS_IN_MINUTE +
                calendar.get(Calendar.SECOND) * MILLIS_IN_SECOND +
                calendar.get(Calendar.MILLISECOND));
    }

    /**
     * Sets the wall-clock fields and keeps the calendar's date; the resulting instant depends on
     * how the calendar resolves that reading on that day.
     */
    private static void setTimeOfDay(final FastGregorianCalendar calendar, final int timeOfDay) {
        calendar.set(Calendar.HOUR_OF_DAY, (int) (timeOfDay / MILLIS_IN_HOUR));
        calendar.set(Calendar.MINUTE, (int) (timeOfDay % MILLIS_IN_HOUR / MILLIS_IN_MINUTE));
        calendar.set(Calendar.SECOND, (int) (timeOfDay % MILLIS_IN_MINUTE / MILLIS_IN_SECOND));
        calendar.set(Calendar.MILLISECOND, (int) (timeOfDay % MILLIS_IN_SECOND));
    }

    /**
     * Returns the earliest step time strictly after time, using the same lookup as previousTime
     * and the forward walk.
     */
    @Override
    public long nextTime(final long time) {
        Arguments.require.notEqualsMinMax(time);

        final FastGregorianCalendar calendar = calendarThreadLocalCache.get();
        calendar.setTimeInMillis(time);
        final int timeOfDay = getTimeOfDay(calendar);
        return nextTime(calendar, timesOfDay, time, Arrays.binarySearch(timesOfDay, timeOfDay));
    }

    /**
     * Without an exact match the walk starts at the member just before the reading, or the
     * previous day's last member if there is none, and advances, moving to the next day after the
     * last member. The earlier instant is returned as soon as it lies after time, the later one
     * only if it lies after time and the member one hour later exists, so on an exact match with
     * the first of two repeated instants the second can be the answer.
     */
    private static long nextTime(final FastGregorianCalendar calendar, final int[] timesOfDay, final long time, final int binarySearch) {
        int i = binarySearch;
        if (i < 0) {
            i = -(i + 1);
            if (--i == -1) { i = timesOfDay.length - 1; calendar.add(Calendar.DATE, -1); }
        }

        while (true) {
            if (i == timesOfDay.length) { i = 0; calendar.add(Calendar.DATE, 1); }

            final int timeOfDay = timesOfDay[i++];
            setTimeOfDay(calendar, timeOfDay);
            final long dstTime = calendar.getTimeInMillis();
            final long nonDstTime = getOtherTime(calendar, dstTime, timeOfDay);

            final long adjustedDstTime = Math.min(dstTime, nonDstTime);
            if (adjustedDstTime > time) return adjustedDstTime;
            final long adjustedNonDstTime = Math.max(dstTime, nonDstTime);

            if (adjustedDstTime != adjustedNonDstTime && adjustedNonDstTime > time && Arrays.binarySearch(timesOfDay, (int) (timeOfDay + MILLIS_IN_HOUR)) >= 0) {
                return adjustedNonDstTime;
            }
        }
    }

    /**
     * Returns time unchanged when its reading matches a member or winterIndex accepts it;
     * otherwise compares the step times on both sides. The calendar is reset before each walk
     * because winterIndex and the walks move it. Ties go to the next time: with members 6:00 and
     * 18:00 and time 12:00 the result is 18:00.
     */
    @Override
    public long nearestTime(final long time) {
        if (time == Long.MIN_VALUE) throw new IllegalArgumentException("time == Long.MIN_VALUE");
        if (time == Long.MAX_VALUE) throw new IllegalArgumentException("time == Long.MAX_VALUE");

        final FastGregorianCalendar calendar = calendarThreadLocalCache.get();
        calendar.setTimeInMillis(time);
        final int timeOfDay = getTimeOfDay(calendar);

        final int[] timesOfDay = this.timesOfDay;
        final int binarySearch = Arrays.binarySearch(timesOfDay, timeOfDay);
        if (binarySearch >= 0 || winterIndex(calendar, time, timeOfDay) >= 0) return time;
        calendar.setTimeInMillis(time);
        final long prevTime = previousTime(calendar, timesOfDay, time, binarySearch);
        calendar.setTimeInMillis(time);
        final long nextTime = nextTime(calendar, timesOfDay, time, binarySearch);
        return time - prevTime < nextTime - time ? prevTime : nextTime;
    }

    /**
     * Applies the single-step previousTime timeCount times; a count of zero returns startTime as
     * given, without checking that it is a step time.
     */
    @Override
    public long previousTime(final long startTime, final int timeCount) {
        Arguments.require.notEqualsMinMax(startTime).notNegative(timeCount);

        long result = startTime;
        for (int i = 0; i < timeCount; i++) {
            result = previousTime(result);
        }
        return result;
    }

    /**
     * Forward counterpart with one nextTime call per step, so the cost grows with timeCount.
     */
    @Override
    public long nextTime(final long startTime, final int timeCount) {
        Arguments.require.notEqualsMinMax(startTime).notNegative(timeCount);

        long result = startTime;
        for (int i = 0; i < timeCount; i++) {
            result = nextTime(result);
        }
        return result;
    }

    /**
     * Counts the steps from startTime to time, with startTime at index 0. A span under 60 days
     * with evenly spaced members and the same daylight state an hour before startTime and an hour
     * after time first tries plain division by the step. Otherwise both instants are located among
     * the members; the same-offset case is solved by whole days, and anything left goes to
     * indexOfTimeSlow.
     */
    @Override
    public int indexOfTime(final long time, final long startTime) {
        Arguments.require.validTime(this, time).validTime(this, startTime).min(startTime, time);

        final boolean fastIndexOfTime = time - startTime < MILLIS_IN_DAY * 60 && minimumStepMillis == maximumStepMillis &&
                timeZone.inDaylightTime(new Date(startTime - MILLIS_IN_HOUR)) == timeZone.inDaylightTime(new Date(time + MILLIS_IN_HOUR));

        if (fastIndexOfTime) {
            final int trySimple = tryFast(time, startTime);
            if (trySimple != -1) return trySimple;
        }

        final int[] timesOfDay = this.timesOfDay;
        final FastGregorianCalendar calendar = calendarThreadLocalCache.get();
        calendar.setTimeInMillis(time);

        final int timeOfDay = getTimeOfDay(calendar);
        int index = Arrays.binarySearch(timesOfDay, timeOfDay);
        // A reading one hour past a member is accepted when that member resolves to this very
        // instant.
        if (index < 0) index = winterIndex(calendar, time, timeOfDay);
        if (index < 0) throw new IllegalArgumentException("!isValidTime(time))");

        // Daylight offset at time, compared below with the offset of the candidate built on
        // startTime's day.
        final int dstOffset = calendar.get(Calendar.DST_OFFSET);

        calendar.setTimeInMillis(startTime);
        final int startTimeOfDay = getTimeOfDay(calendar);
        int startIndex = Arrays.binarySearch(timesOfDay, startTimeOfDay);
        if (startIndex < 0) startIndex = winterIndex(calendar, startTime, startTimeOfDay);
        if (startIndex < 0) throw new IllegalArgumentException("!isValidTime(startTime)");

        // With members 6:00 and 18:00, startTime at day 1 18:00 (index 1) and time at day 3 6:00
        // (index 0), the calendar moves to day 1 6:00; two whole days give 2 * 2 + 0 - 1 = 3,
        // matching the sequence d1 18:00, d2 6:00, d2 18:00, d3 6:00.
        if (fastIndexOfTime) {
            if (index == startIndex) {
                return ((int) ((time - startTime) / MILLIS_IN_DAY)) * timesOfDay.length;
            }

            setTimeOfDay(calendar, timesOfDay[index]);
            if (calendar.get(Calendar.DST_OFFSET) == dstOffset) {
                return ((int) ((time - calendar.getTimeInMillis()) / MILLIS_IN_DAY)) * timesOfDay.length + index - startIndex;
            }
        }

        return indexOfTimeSlow(time, startTime, calendar, startIndex);
    }

    /**
     * Divides the span by the minimum step when it divides evenly, so 60 hours over a 6 hour step
     * gives index 10; returns -1 when time precedes startTime or the span is not a whole number of
     * steps, and the caller falls back.
     */
    private int tryFast(final long time, final long startTime) {
        if (!isValidTime(time)) throw new IllegalArgumentException("!isValidTime(startTime)");

        if (time < startTime) return -1;
        final long diff = time - startTime;
        if (diff % minimumStepMillis != 0) return -1;
        return (int) (diff / minimumStepMillis);
    }

    /**
     * Walks candidate instants forward from startIndex on startTime's day, counting each distinct
     * instant within startTime to time inclusive; the count starts at -1 so startTime itself gets
     * index 0. The walk stops once a candidate's later instant reaches time, and previousTime
     * keeps any instant from being counted twice.
     */
    private int indexOfTimeSlow(final long time, final long startTime, final FastGregorianCalendar calendar, final int startIndex) {
        long previousTime = Long.MIN_VALUE;

        // Daylight offsets at midnight of the current and the next day; when they are equal each
        // candidate is treated as a single instant and getOtherTime is skipped.
        setTimeOfDay(calendar, 0);
        int dayOffset = calendar.get(Calendar.DST_OFFSET);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        int nextDayOffset = calendar.get(Calendar.DST_OFFSET);
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        final int[] timesOfDay = this.timesOfDay;
        int index = -1;
        int i = startIndex;
        while (previousTime < time) {
            // On moving to the next day the calendar goes to midnight two days ahead to read that
            // offset, then back one day, so dayOffset and nextDayOffset again describe the new
            // current day and its successor.
            if (i == timesOfDay.length) {
                i = 0;
                setTimeOfDay(calendar, 0);
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                dayOffset = nextDayOffset;
                nextDayOffset = calendar.get(Calendar.DST_OFFSET);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            }

            final int timeOfDay = timesOfDay[i++];
            setTimeOfDay(calendar, timeOfDay);
            final long dstTime = calendar.getTimeInMillis();
            final long nonDstTime = dayOffset == nextDayOffset ? dstTime : getOtherTime(calendar, dstTime, timeOfDay);

            final long lowerTime = Math.min(dstTime, nonDstTime);
            if (lowerTime >= startTime && lowerTime <= time && lowerTime > previousTime) index++;

            final long higherTime = Math.max(dstTime, nonDstTime);
            if (lowerTime != higherTime && higherTime >= startTime && higherTime <= time && higherTime > previousTime &&
                    Arrays.binarySearch(timesOfDay, (int) (timeOfDay + MILLIS_IN_HOUR)) >= 0) {
                index++;
            }
            previousTime = higherTime;
        }

        return index;
    }

    /**
     * Looks for another instant with the member's wall-clock reading, first one hour later, then
     * one hour earlier, and returns dstTime itself when neither matches. The finally block puts
     * the calendar back on dstTime so callers keep working on the same day; otherwise later day
     * shifts and setTimeOfDay calls would start from an instant an hour off.
     */
    private static long getOtherTime(final FastGregorianCalendar calendar, final long dstTime, final int timeOfDay) {
        try {
            calendar.setTimeInMillis(dstTime + MILLIS_IN_HOUR);
            if (getTimeOfDay(calendar) != timeOfDay) {
                calendar.setTimeInMillis(dstTime - MILLIS_IN_HOUR);
                if (getTimeOfDay(calendar) == timeOfDay) return dstTime - MILLIS_IN_HOUR;
                return dstTime;
            }
            return dstTime + MILLIS_IN_HOUR;
        } finally {
            calendar.setTimeInMillis(dstTime);
        }
    }

    /**
     * The period from the preceding step time up to time.
     */
    @Override
    public Period getAggregationPeriod(final long time) {
        Arguments.require.validTime(this, time);
        return new Period(previousTime(time), time);
    }

    /**
     * Moves the period start forward and its end backward onto step times and counts the steps
     * between them inclusively. With members 6:00 and 18:00 and a period from day 1 0:00 to day 2
     * 12:00, start becomes day 1 6:00 and end day 2 6:00, giving index 2 plus 1 = 3. A period with
     * no step inside gives 0.
     */
    @Override
    public int getNrOfTimesInPeriod(final Period period) {
        Arguments.require.notNullAndNotSame(Period.ANY_TIME, period);

        if (period == Period.NEVER) return 0;
        long start = period.getStartTime();
        if (!isValidTime(start)) start = nextTime(start);

        long end = period.getEndTime();
        if (!isValidTime(end)) end = previousTime(end);
        if (start > end) return 0;

        return indexOfTime(end, start) + 1;
    }

    /**
     * Step lengths vary with member gaps and daylight switches, so there is no single step in
     * milliseconds and getStepMillis throws.
     */
    @Override
    public boolean isEquidistantMillis() {
        return false;
    }

    @Override
    public long getStepMillis() {
        throw new UnsupportedOperationException("Millis between two times are not constant for time step " + this);
    }

    @Override
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Sizes the array with getNrOfTimesInPeriod and fills it from the period start.
     */
    @Override
    public long[] createTimesArray(final Period period) {
        Arguments.require.notNullAndNotSame(Period.ANY_TIME, period).validPeriod(this, period);

        final long[] times = new long[getNrOfTimesInPeriod(period)];
        fillTimesArray(times, 0, times.length, period.getStartTime());
        return times;
    }

    /**
     * Writes length consecutive step times from startTime into timesArray at offset. Evenly spaced
     * members with no probable daylight switch are filled by adding the step; otherwise a calendar
     * walk like indexOfTimeSlow writes each distinct instant at or after startTime in order.
     */
    @Override
    public void fillTimesArray(final long[] timesArray, final int offset, final int length, final long startTime) {
        Arguments.require.notNullArrayWithValidPosLength(timesArray, offset, length).notEqualsMinMax(startTime)
                .isTrue(isValidTime(startTime));

        if (hasProbablyDaylightTimeChange(startTime, length) || minimumStepMillis != maximumStepMillis) {
            final FastGregorianCalendar calendar = calendarThreadLocalCache.get();
            calendar.setTimeInMillis(startTime);

            final int timeOfDay = getTimeOfDay(calendar);
            int index = Arrays.binarySearch(timesOfDay, timeOfDay);
            if (index < 0) index = winterIndex(calendar, startTime, timeOfDay);
            if (index < 0) throw new IllegalArgumentException("!isValidTime(period.getStartTime())");

            long previousTime = Long.MIN_VALUE;
            int j = offset;
            final int timeOfDayCount = j + length;
            while (j < timeOfDayCount) {
                // After the last member the calendar moves to the next day; getOtherTime leaves it
                // on the candidate's day, so the date stays in step.
                if (index == timesOfDay.length) {
                    index = 0;
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }

                final int currentTimeOfDay = timesOfDay[index++];
                setTimeOfDay(calendar, currentTimeOfDay);
                final long dstTime = calendar.getTimeInMillis();
                final long nonDstTime = getOtherTime(calendar, dstTime, currentTimeOfDay);

                final long lowerTime = Math.min(dstTime, nonDstTime);
                if (lowerTime >= startTime && lowerTime > previousTime) timesArray[j++] = lowerTime;

                final long higherTime = Math.max(dstTime, nonDstTime);
                // The bound check is repeated here because the earlier instant may have filled the
                // last slot.
                if (lowerTime != higherTime && higherTime >= startTime && j < timeOfDayCount && higherTime > previousTime &&
                        Arrays.binarySearch(timesOfDay, (int) (currentTimeOfDay + MILLIS_IN_HOUR)) >= 0) {
                    timesArray[j++] = higherTime;
                }
                previousTime = higherTime;
            }
        } else {
            long time = startTime;
            timesArray[offset] = time;
            for (int i = offset + 1, max = offset + length; i < max; i++) {
                time += minimumStepMillis;
                timesArray[i] = time;
            }
        }
    }

    /**
     * Decides whether the calendar walk is needed. It is forced for the CST instance near the 1936
     * windows and when the values span more than 60 days, counted as count divided by the member
     * count plus one: 4 members and 100 values give 26 days. Otherwise the daylight state one hour
     * before startTime is compared with one hour after that many days.
     */
    private boolean hasProbablyDaylightTimeChange(final long startTime, final int count) {
        if (timeZone == CST_TIME_ZONE && (CST_JDK_IN_DAYLIGHT_TIME_BUG_PERIOD1.isAnyTimeCommon(startTime, startTime + MILLIS_IN_DAY * 60) ||
                CST_JDK_IN_DAYLIGHT_TIME_BUG_PERIOD2.isAnyTimeCommon(startTime, startTime + MILLIS_IN_DAY * 60)))
            return true;

        final int days = count / timesOfDay.length + 1;
        if (days > 60) return true; // if more then two months are requested probably there is a daylight time change

        final Date date = new Date(startTime - MILLIS_IN_HOUR);
        final boolean inDaylightTime = timeZone.inDaylightTime(date);
        date.setTime(startTime + days * MILLIS_IN_DAY + MILLIS_IN_HOUR);
        return inDaylightTime != timeZone.inDaylightTime(date);
    }

    /**
     * Builds the same members in another zone, which must use daylight time; the label is not
     * carried over.
     */
    @Override
    public TimesOfDayDaylightSavingTimeStep forTimeZone(final TimeZone timeZone) {
        Arguments.require.notNullAnd(TimeZone::useDaylightTime, timeZone);
        return new TimesOfDayDaylightSavingTimeStep(timesOfDay, timeZone, null);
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
     * A time is a step when its wall-clock reading matches a member or winterIndex accepts it.
     * When it is the later of two instants sharing one reading, it is rejected unless the member
     * one hour later exists, the same rule the walks apply.
     */
    @Override
    public boolean isValidTime(final long time) {
        if (time == Long.MIN_VALUE || time == Long.MAX_VALUE) return false;

        final FastGregorianCalendar calendar = calendarThreadLocalCache.get();
        calendar.setTimeInMillis(time);
        final int timeOfDay = getTimeOfDay(calendar);

        final long otherTime = getOtherTime(calendar, time, timeOfDay);
        if (otherTime < time && Arrays.binarySearch(timesOfDay, (int) (timeOfDay + MILLIS_IN_HOUR)) < 0) return false;

        final int index = Arrays.binarySearch(timesOfDay, timeOfDay);
        if (index >= 0) return true;

        return winterIndex(calendar, time, timeOfDay) != -1;
    }

    /**
     * Returns the index of the member one hour before the reading of time, but only when setting
     * the calendar's wall clock to that member yields time itself; otherwise -1. The calendar may
     * be left on that wall-clock setting, so callers reset it before further use.
     */
    private int winterIndex(final FastGregorianCalendar calendar, final long time, final int timeOfDay) {
        final int winterTimeOfDay = (int) (timeOfDay - MILLIS_IN_HOUR);
        final int index = Arrays.binarySearch(timesOfDay, winterTimeOfDay);
        if (index < 0) return -1;
        setTimeOfDay(calendar, winterTimeOfDay);
        if (time != calendar.getTimeInMillis()) return -1;
        return index;
    }

    @Override
    public TimeStepType getType() {
        return TimeStepType.TIMES_OF_DAY_DAYLIGHT_SAVING;
    }

    @Override
    public String getEncoded() {
        return encoded;
    }

    @Override
    public @Nullable String getLabel() {
        return label;
    }

    @Override
    public boolean isRegular() {
        return true;
    }

    /**
     * Writes the member count, each member as an int, then the zone ID; the label is not written,
     * and getUnmarshaller reads the same order.
     */
    @Override
    public void marshal(final FastBufferedOutputStream stream) throws IOException {
        stream.writeInt(timesOfDay.length);
        for (final int timeOfDay : timesOfDay) {
            stream.writeInt(timeOfDay);
        }
        stream.writeUTF(timeZone.getID());
    }

    /**
     * Reads the layout marshal writes and rebuilds through the constructor, so members are sorted
     * and validated again; an unknown zone ID becomes an IOException.
     */
    public static TimeStepUnmarshaller getUnmarshaller() {
        return (stream) -> {
            final int[] timesOfDay = new int[stream.readInt()];
            for (int i = 0; i < timesOfDay.length; i++) {
                timesOfDay[i] = stream.readInt();
            }

            final String timeZoneId = stream.readUTF();
            try {
                final TimeZone timeZone = TimeZoneUtils.parseTimeZone(timeZoneId);
                return new TimesOfDayDaylightSavingTimeStep(timesOfDay, timeZone, null);
            } catch (final ParseException e) {
                throw new IOException("Unknown time zone id " + timeZoneId);
            }
        };
    }

    /**
     * Compares hash codes of the encoded forms first as a quick reject, then zone and members; the
     * label plays no part.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (hashCode() != o.hashCode()) return false;

        final TimesOfDayDaylightSavingTimeStep that = (TimesOfDayDaylightSavingTimeStep) o;
        return timeZone.equals(that.timeZone) && Arrays.equals(timesOfDay, that.timesOfDay);
    }

    @Override
    public int hashCode() { return encoded.hashCode(); }

    /**
     * Returns the label when set; otherwise builds, caches and returns the members as H:MM, with
     * seconds and milliseconds only when nonzero, separated by spaces and followed by the zone ID,
     * for example "8:00 20:30 " plus the ID. Unlike encode, minutes are always shown.
     */
    @Override
    public String toString() {
        if (label != null) return label;

        final String toString = cachedToString;
        if (toString != null) return toString;

        final StringBuilder result = new StringBuilder(timesOfDay.length * 10);
        for (final int timeOfDay : timesOfDay) {
            if (!result.isEmpty()) result.append(' ');

            final int h = (int) (timeOfDay / MILLIS_IN_HOUR);
            final int m = (int) (timeOfDay % MILLIS_IN_HOUR / MILLIS_IN_MINUTE);
            final int s = (int) (timeOfDay % MILLIS_IN_MINUTE / MILLIS_IN_SECOND);
            final int ms = (int) (timeOfDay % MILLIS_IN_SECOND);
            result.append(h);
            result.append(':');
            if (m < 10) result.append('0');
            result.append(m);
            if (s != 0 || ms != 0) {
                result.append(':');
                if (s < 10) result.append('0');
                result.append(s);
                if (ms != 0) {
                    result.append('.');
                    if (ms < 10) result.append('0');
                    if (ms < 100) result.append('0');
                    result.append(ms);
                }
            }
        }
        result.append(' ');
        result.append(timeZone.getID());
        final String value = result.toString();
        cachedToString = value;
        return value;
    }

    @Override
    public int compareTo(final TimeStep o) {
        return TimeStepUtils.compare(this, o);
    }

    /**
     * Smallest wall-clock gap, starting from the wrap gap from the last member to the next day's
     * first. For 6:00, 18:00 and 20:00 the wrap gap is 6 + 24 - 20 = 10 hours and the neighbour
     * gaps are 12 and 2 hours, so the minimum is 2 hours; a single member gives a full day.
     */
    private static long detectMinStepMillis(final int[] timesOfDay) {
        if (timesOfDay.length == 1) return MILLIS_IN_DAY;

        int previous = timesOfDay[0];
        int minimum = previous - (timesOfDay[timesOfDay.length - 1] - (int) MILLIS_IN_DAY);
        for (int i = 1; i < timesOfDay.length; i++) {
            final int timeOfDay = timesOfDay[i];
            final int value = timeOfDay - previous;
            if (value < minimum) minimum = value;
            previous = timeOfDay;
        }
        return minimum;
    }

    /**
     * Same walk keeping the largest gap; the members 6:00, 18:00 and 20:00 give 12 hours.
     */
    private static long detectMaxStepMillis(final int[] timesOfDay) {
        if (timesOfDay.length == 1) return MILLIS_IN_DAY;

        int previous = timesOfDay[0];
        int maximum = previous - (timesOfDay[timesOfDay.length - 1] - (int) MILLIS_IN_DAY);
        for (int i = 1; i < timesOfDay.length; i++) {
            final int timeOfDay = timesOfDay[i];
            final int value = timeOfDay - previous;
            if (value > maximum) maximum = value;
            previous = timeOfDay;
        }
        return maximum;
    }
}
