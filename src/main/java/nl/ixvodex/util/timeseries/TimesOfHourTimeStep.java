/*
 * Describes a time step whose valid times repeat every hour at a fixed, sorted set of millisecond
 * offsets within the hour, counted from the epoch in GMT. The constructor sorts and validates
 * those offsets and derives the minimum, maximum and (if all equal) constant step between
 * neighbours, including the step that wraps into the next hour. When the step is constant,
 * navigation delegates to the rounding helpers in DateUtils; otherwise each lookup reduces a time
 * to its offset within the hour, binary-searches the sorted offsets and rebuilds an absolute time
 * from the hour start. Text encoding, binary marshalling and the unmarshaller all feed back
 * through the same constructor.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.util.Arrays;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.FastBufferedOutputStream;

@Immutable
public final class TimesOfHourTimeStep implements TimeStep {
    /**
     * Sorted ascending, free of duplicates and each value below HOUR_MILLIS, so a binary search
     * over it is valid.
     */
    private final int[] timesOfHour;
    /**
     * Holds the step when every step is equal, else Long.MIN_VALUE as the marker that
     * isEquidistantMillis tests.
     */
    private final long  constantStepMillis;
    private final long  minimumStepMillis;
    private final long  maximumStepMillis;
    @Nullable private final String label;
    private final String encoded;

    /**
     * Built on the first toString call made without a label and reused afterwards.
     */
    @Nullable private String cachedToString = null;

    @Nullable public static TimesOfHourTimeStep decode(final String text) {
        Arguments.require.notNull(text);
        // A text without the prefix, or with nothing after it, yields null rather than an
        // exception.
        if (!text.startsWith("TOH_")) return null;
        if (text.length() == "TOH_".length()) return null;
        // Each underscore-separated part is read as whole minutes, so "TOH_00_30" gives offsets 0
        // and 1800000; any parse failure, or a rejection by the constructor such as duplicates,
        // also yields null.
        try {
            final String[] parts = TextUtils.split(text.substring("TOH_".length()), '_');
            final int[] times = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                times[i] = parseTime(parts[i]);
            }
            return new TimesOfHourTimeStep(times, null);
        } catch (final Exception e) {
            return null;
        }
    }



    TimesOfHourTimeStep(final int[] times, @Nullable final String label) {
        // The array is copied before sorting, so the caller's array is left untouched.
        Arguments.require.notNull(times).not(times.length == 0);
        timesOfHour = Clasz.ints.copyOfArray(times);
        Arrays.sort(timesOfHour);
        if (IntArrayUtils.containsDuplicates(timesOfHour)) throw new IllegalArgumentException("timesOfHour should not contain duplicates");
        // Only the last element needs checking because the array is already sorted.
        if (timesOfHour[timesOfHour.length-1] >= TimeUnit.HOUR_MILLIS) throw new IllegalArgumentException("timesOfHour should not contain values greater then or equal to the number of millis in an hour (3600000)");

        final long[] extremes = new long[2];
        detectStepMillisExtremes(timesOfHour, extremes);
        minimumStepMillis = extremes[0];
        maximumStepMillis = extremes[1];
        // For offsets 0, 15 and 45 minutes the steps are 15, 30 and the wrapped 15 minutes, so the
        // minimum is 15 and the maximum 30 and no constant step is recorded.
        constantStepMillis = minimumStepMillis == maximumStepMillis ? minimumStepMillis : Long.MIN_VALUE;

        this.label = label;
        encoded = encode();
    }


    // Finds the smallest and largest step, including the step that wraps from the last time of one hour to the first of the next
    private static void detectStepMillisExtremes(final int[] times, final long[] extremes) {
        assert extremes.length == 2;

        // A single offset recurs exactly once per hour, so both extremes are one hour.
        if (times.length==1) {
            extremes[0] = TimeUnit.HOUR_MILLIS;
            extremes[1] = TimeUnit.HOUR_MILLIS;
            return;
        }

        // Shifting the last offset back one hour lets the first step be measured across the hour
        // boundary, e.g. last 45 minutes and first 0 give 0 - (-15) = 15 minutes.
        long wrapped = times[times.length - 1] - TimeUnit.HOUR_MILLIS;
        long previous = times[0];
        extremes[0] = previous - wrapped;
        extremes[1] = previous - wrapped;

        for (int i = 1; i < times.length; i++) {
            final long step = times[i] - previous;
            if (step<extremes[0]) extremes[0] = step;
            if (step>extremes[1]) extremes[1] = step;
            previous = times[i];
        }
    }


    public int getTimesOfHourCount() {
        return timesOfHour.length;
    }


    public int getTimeOfHour(final int i) {
        return timesOfHour[i];
    }


    private String encode() {
        final StringBuilder builder = new StringBuilder(10);
        builder.append("TOH");
        for (final int millis : timesOfHour) {
            builder.append('_');
            formatTime(millis, builder);
        }
        // The encoded form is "TOH" followed by "_mm" for each offset in minutes, matching what
        // decode parses.
        return TextUtils.intern(builder.toString());
    }


    private static void formatTime(final int millis, final StringBuilder builder) {
        builder.append(TextUtils.padLeft(Integer.toString((int)(millis/TimeUnit.MINUTE_MILLIS)), 2, '0'));
    }


    private static int parseTime(final String text) {
        return (int)(Integer.parseInt(text)*TimeUnit.MINUTE_MILLIS);
    }


    public boolean isValidTime(final long time) {
        if (time==Long.MIN_VALUE) return false;
        if (time==Long.MAX_VALUE) return false;

        // floorMod keeps the offset in [0, HOUR_MILLIS) for times before the epoch as well.
        final int millisOfHour = (int)Math.floorMod(time, TimeUnit.HOUR_MILLIS);
        return Arrays.binarySearch(timesOfHour, millisOfHour)>=0;
    }


    public void marshal(final FastBufferedOutputStream stream) throws IOException {
        // Writes the count followed by each offset; the unmarshaller reads them back in the same
        // order and the constructor validates them again.
        stream.writeInt(timesOfHour.length);
        for (final int millis : timesOfHour) stream.writeInt(millis);
    }


    public static TimeStepUnmarshaller getUnmarshaller() {
        return stream -> {
            final int[] times = new int[stream.readInt()];
            for (int i = 0; i < times.length; i++) {
                times[i] = stream.readInt();
            }
            return new TimesOfHourTimeStep(times, null);
        };
    }


    public TimeStepType getType() {
        return TimeStepType.TIMES_OF_HOUR;
    }


    @Override public String getEncoded() {
        return encoded;
    }


    @Nullable public String getLabel() {
        return label;
    }


    public long nearestTime(final long time) {
        Arguments.require.notEqualsMinMax(time);
        // With a constant step every valid time lies on a grid anchored at the first offset, so
        // plain rounding suffices.
        if (isEquidistantMillis()) return DateUtils.roundTime(time, timesOfHour[0], constantStepMillis);

        final int millisOfHour = (int)Math.floorMod(time, TimeUnit.HOUR_MILLIS);

        final int binarySearch = Arrays.binarySearch(timesOfHour, millisOfHour);
        if (binarySearch>=0) return time;

        // Converts the negative search result to the index of the first offset greater than the
        // time within the hour.
        int insertion = -(binarySearch+1);
        final long hourStart = time - millisOfHour;
        final long before;
        final long after;

        // Past the last offset the next candidate lies in the following hour; before the first
        // offset the previous candidate lies in the preceding hour.
        if (insertion == timesOfHour.length) {
            before = hourStart + timesOfHour[timesOfHour.length-1];
            after = hourStart + TimeUnit.HOUR_MILLIS + timesOfHour[0];
        } else if (insertion == 0) {
            before = hourStart - TimeUnit.HOUR_MILLIS + timesOfHour[timesOfHour.length-1];
            after = hourStart + timesOfHour[0];
        } else {
            before = hourStart + timesOfHour[insertion-1];
            after = hourStart + timesOfHour[insertion];
        }

        // Ties go to the earlier time, e.g. with offsets 0 and 20 minutes a time at 10 minutes
        // past returns the hour start.
        return Math.abs(time-before) <= Math.abs(time-after) ? before : after;
    }


    public boolean isRegular() {
        return true;
    }


    public boolean isEquidistantMillis() {
        return constantStepMillis != Long.MIN_VALUE;
    }


    public long previousTime(final long time) {
        Arguments.require.notEqualsMinMax(time);
        if (isEquidistantMillis()) {
            // An off-grid time is floored to the grid; an on-grid time steps back one full step so
            // the result is strictly earlier.
            if ((time - timesOfHour[0]) % constantStepMillis != 0) return DateUtils.floorTime(time, timesOfHour[0], constantStepMillis);
            return time - constantStepMillis;
        }

        final int millisOfHour = (int)Math.floorMod(time, TimeUnit.HOUR_MILLIS);
        final long hourStart = time - millisOfHour;


        int binarySearch = Arrays.binarySearch(timesOfHour, millisOfHour);
        // For a miss this is the index before the insertion point, for a hit the index before the
        // match; -1 means the previous time lies in the preceding hour.
        final int index = binarySearch < 0 ? (-(binarySearch + 1)) - 1 : binarySearch - 1;

        if (index < 0) return hourStart - TimeUnit.HOUR_MILLIS + timesOfHour[timesOfHour.length-1];

        return hourStart + timesOfHour[index];
    }


    public long previousTime(final long time, final int count) {
        Arguments.require.notEqualsMinMax(time).notNegative(count);
        if (isEquidistantMillis()) {
            // When the time is off-grid, flooring already counts as the first step, hence count -
            // 1 further steps.
            if ((time - timesOfHour[0]) % constantStepMillis != 0) return DateUtils.floorTime(time, timesOfHour[0], constantStepMillis) - (count - 1) * constantStepMillis;
            return time - count * constantStepMillis;
        }

        // Without a constant step each move is taken one at a time, so the cost grows with count.
        long t = time;
        for (int i = 0; i<count; i++) {
            t = previousTime(t);
        }
        return t;
    }


    public long nextTime(final long time) {
        Arguments.require.notEqualsMinMax(time);
        if (isEquidistantMillis()) {
            // An off-grid time is ceiled to the grid; an on-grid time moves forward one full step
            // so the result is strictly later.
            if ((time - timesOfHour[0]) % constantStepMillis != 0) return DateUtils.ceilTime(time, timesOfHour[0], constantStepMillis);
            return time + constantStepMillis;
        }

        final int millisOfHour = (int)Math.floorMod(time, TimeUnit.HOUR_MILLIS);
        final long hourStart = time - millisOfHour;

        int binarySearch = Arrays.binarySearch(timesOfHour, millisOfHour);
        // For a miss this is the insertion point, for a hit the next index; reaching the array
        // length wraps to the first offset of the next hour.
        final int index = binarySearch < 0 ? -(binarySearch + 1) : binarySearch + 1;

        if (index == timesOfHour.length) return hourStart + TimeUnit.HOUR_MILLIS + timesOfHour[0];

        return hourStart + timesOfHour[index];
    }


    public long nextTime(final long time, final int count) {
        Arguments.require.notEqualsMinMax(time).notNegative(count);
        if (isEquidistantMillis()) {
            if ((time - timesOfHour[0]) % constantStepMillis != 0) return DateUtils.ceilTime(time, timesOfHour[0], constantStepMillis) + (count - 1) * constantStepMillis;
            return time + count * constantStepMillis;
        }

        long t = time;
        for (int i = 0; i<count; i++) {
            t = nextTime(t);
        }
        return t;
    }


    public int indexOfTime(final long laterTime, final long earlierTime) {
        // Both times must be valid, so the binary searches below always return a non-negative
        // index.
        Arguments.require.validTime(this, laterTime).validTime(this, earlierTime).min(earlierTime, laterTime);

        if (isEquidistantMillis()) return (int)((laterTime - earlierTime) / constantStepMillis);

        final int earlierMillis = (int)Math.floorMod(earlierTime, TimeUnit.HOUR_MILLIS);
        final long earlierHourStart = earlierTime - earlierMillis;
        final int earlierIndex = Arrays.binarySearch(timesOfHour, earlierMillis);

        final int laterMillis = (int)Math.floorMod(laterTime, TimeUnit.HOUR_MILLIS);
        final long laterHourStart = laterTime - laterMillis;
        final int laterIndex = Arrays.binarySearch(timesOfHour, laterMillis);

        if (laterHourStart==earlierHourStart) return laterIndex - earlierIndex;
        // Counts whole hours times offsets per hour, then adjusts by the index difference, e.g.
        // offsets 0 and 20 minutes from 1:20 (index 1) to 3:00 (index 0) gives 2*2 + 0 - 1 = 3.
        return ((int)((laterHourStart-earlierHourStart)/TimeUnit.HOUR_MILLIS))*timesOfHour.length + laterIndex - earlierIndex;
    }


    public Period getAggregationPeriod(final long time) {
        Arguments.require.validTime(this, time);
        return new Period(previousTime(time), time);
    }


    public int getNrOfTimesInPeriod(final Period period) {
        Arguments.require.notNullAndNotSame(Period.ANY_TIME, period);
        if (period == Period.NEVER) return 0;

        long startTime = period.getStartTime();
        // Snaps the start forward and the end back to valid times, so a period holding no valid
        // time gives start > end and a count of zero.
        if (!isValidTime(startTime)) startTime = nextTime(startTime);
        long endTime = period.getEndTime();
        if (!isValidTime(endTime)) endTime = previousTime(endTime);
        if (startTime > endTime) return 0;
        return indexOfTime(endTime, startTime)+1;
    }


    public long getStepMillis() {
        return constantStepMillis;
    }


    public long getMinimumStepMillis() {
        return minimumStepMillis;
    }


    public long getMaximumStepMillis() {
        return maximumStepMillis;
    }


    /**
     * Hour boundaries are taken as multiples of HOUR_MILLIS from the epoch, so forTimeZone returns
     * this same instance for any zone.
     */
    public TimeZone getTimeZone() {
        return TimeZoneUtils.GMT;
    }


    public long[] createTimesArray(final Period period) {
        Arguments.require.notNullAndNotSame(Period.ANY_TIME, period).validPeriod(this, period);
        final long[] times = new long[getNrOfTimesInPeriod(period)];
        fillTimesArray(times, 0, times.length, period.getStartTime());
        return times;
    }


    public void fillTimesArray(final long[] times, final int offset, final int count, final long startTime) {
        // startTime must be valid, so the binary search below finds its exact index and the walk
        // starts from that offset.
        Arguments.require.notNullArrayWithValidPosLength(times, offset, count).validTime(this, startTime);

        if (isEquidistantMillis()) {
            long time = startTime;
            times[offset] = time;
            for (int i = offset+1, end = offset + count; i < end; i++) {
                time += constantStepMillis;
                times[i] = time;
            }
            return;
        }

        final int millisOfHour = (int)Math.floorMod(startTime, TimeUnit.HOUR_MILLIS);
        int index = Arrays.binarySearch(timesOfHour, millisOfHour);
        times[offset] = startTime;
        long hourStart = startTime - millisOfHour;
        for (int i = offset+1; i < offset + count; i++) {
            index++;
            // Moving past the last offset wraps to the first offset and advances the hour start by
            // one hour.
            if (index == timesOfHour.length) {
                index = 0;
                hourStart += TimeUnit.HOUR_MILLIS;
            }
            times[i] = hourStart+timesOfHour[index];
        }
    }


    public TimeStep forTimeZone(final TimeZone zone) {
        return this;
    }


    public int compareTo(final TimeStep step) {
        return TimeStepUtils.compare(this, step);
    }


    public boolean equals(final Object o) {
        if (this == o) { return true; }
        // Comparing hash codes of the encoded strings first rejects most unequal steps before the
        // array comparison.
        if (o == null || getClass() != o.getClass() || hashCode() != o.hashCode()) { return false; }

        final TimesOfHourTimeStep step = (TimesOfHourTimeStep)o;

        return Arrays.equals(timesOfHour, step.timesOfHour);
    }


    public int hashCode() {
        return encoded.hashCode();
    }


    public String toString() {
        if (label!=null) return label;
        final String cachedToString = this.cachedToString;
        if (cachedToString != null) return cachedToString;

        // Produces the minutes of each offset, two digits, separated by spaces, e.g. "00 30"; a
        // label, when present, takes precedence.
        final StringBuilder builder = new StringBuilder(timesOfHour.length*10);
        for (final int millis : timesOfHour) {
            if (!builder.isEmpty()) builder.append(' ');
            final int minutes = (int)(millis/TimeUnit.MINUTE_MILLIS);
            if (minutes <10) builder.append('0');
            builder.append(minutes);
        }

        this.cachedToString = builder.toString();
        return this.cachedToString;
    }
}
