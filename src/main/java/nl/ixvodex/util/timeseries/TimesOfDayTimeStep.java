/*
 * Models a time step whose valid instants are a fixed, sorted set of times of day, in milliseconds
 * after local midnight, under a fixed raw UTC offset. Each query first maps an instant to its
 * local time of day with floorMod, then binary-searches the times array and moves to the previous
 * or next day when it runs past either end. If every gap is equal, including the gap from the last
 * time to the next day's first, the queries use plain grid arithmetic anchored at firstTimeGMT
 * instead. The encoded string, the marshalled ints and toString are three separate representations
 * of the same times and offset.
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
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

/**
 * Represents times of the day when a time series has valid values.
 * <p>
 * Not all times of the day are valid, but there is exactly one unique previous and one next time for each valid time. The
 * previous and next time are calculated taking into account the time zone of the time step. Note that previous and next
 * times might be valid times on different days.
 * </p>
 */
@Immutable
public final class TimesOfDayTimeStep implements TimeStep {
    /**
     * Sorted ascending and free of duplicates, in milliseconds after local midnight; binarySearch
     * in every query depends on this ordering.
     */
    private final int[] timesOfDay;
    /**
     * Raw offset from UTC that is added to an instant to get local time; no daylight saving shift
     * is ever applied to it.
     */
    private final long timeZoneOffsetMillis;
    private final TimeZone timeZone;
    /**
     * The first time of day converted to UTC on the epoch day; for example, times {1h} with offset
     * +1h give 0. This is the anchor of the grid when the step is constant.
     */
    private final long firstTimeGMT;
    /**
     * The single gap when all gaps are equal, otherwise Long.MIN_VALUE, which each method tests to
     * choose the grid path.
     */
    private final long constantStepMillis;
    private final long minimumStepMillis;
    private final long maximumStepMillis;
    /**
     * Only set through the package constructor; decode, forTimeZone and the unmarshaller all pass
     * null.
     */
    private final @Nullable String label;

    /**
     * Built once in the constructor; hashCode is derived from it.
     */
    private final String encoded;

    /**
     * Filled on the first toString call that has no label, and reused after that.
     */
    private @Nullable String cachedToString = null;

    /**
     * Attempts to decode an encoded time step.
     *
     * @param text The encoded TimeStep.
     * @return The TimeStep object, or null if the input string can not be decoded.
     */
    public static @Nullable TimesOfDayTimeStep decode(final String text) {
        Arguments.require.notNull(text);
        // Without the prefix, null is returned so that other decoders can be tried; a bare "TOD_"
        // with no times is rejected as well.
        if (!text.startsWith("TOD_")) return null;
        if (text.length() == "TOD_".length()) return null;

        try {
            // A "TZ" marker splits the text into underscore-separated times and an optional offset
            // suffix; without the marker the offset is 0.
            final int indexOfStartTimeZone = text.indexOf("TZ");
            final String[] tods = TextUtils.split(indexOfStartTimeZone == -1 ? text.substring("TOD_".length()) : text.substring("TOD_".length(), indexOfStartTimeZone), '_');
            final String timeZone = indexOfStartTimeZone == -1 ? null : text.substring(indexOfStartTimeZone + "TZ".length());

            final int[] timesOfDay = new int[tods.length];
            for (int i = 0; i < tods.length; i++) timesOfDay[i] = parseTime(tods[i]);
            final long timeZoneOffsetMillis = timeZone == null ? 0L : TimeZoneUtils.parseRawTimeZoneOffset(timeZone);

            return new TimesOfDayTimeStep(timesOfDay, timeZoneOffsetMillis, null);
        } catch (final Exception e) {
            return null;
        }
    }

    TimesOfDayTimeStep(final int[] timesOfDay, final long timeZoneOffsetMillis, final @Nullable String label) {
        Arguments.require.notNull(timesOfDay);
        this.timesOfDay = Clasz.ints.copyOfArray(timesOfDay);
        // Sorting lets decode and marshalled input list the times in any order.
        Arrays.sort(this.timesOfDay);
        // Duplicates would produce a zero gap between two valid times.
        if (IntArrayUtils.containsDuplicates(this.timesOfDay)) throw new IllegalArgumentException("IntArrayUtils.containsDuplicates(this.timesOfDay)");
        this.timeZoneOffsetMillis = timeZoneOffsetMillis;
        this.timeZone = TimeZoneUtils.getTimeZone(this.timeZoneOffsetMillis);
        final long minStepMillis = TimesOfDayTimeStep.detectMinStepMillis(this.timesOfDay);
        final long maxStepMillis = TimesOfDayTimeStep.detectMaxStepMillis(this.timesOfDay);
        this.minimumStepMillis = minStepMillis;
        this.maximumStepMillis = maxStepMillis;
        // With a single time of day both detectors return a whole day, so the step becomes a
        // constant daily step.
        this.constantStepMillis = minStepMillis == maxStepMillis ? minStepMillis : Long.MIN_VALUE;
        this.firstTimeGMT = this.timesOfDay[0] - this.timeZoneOffsetMillis;
        this.label = label;
        // Must run last, because encode reads timesOfDay and timeZoneOffsetMillis.
        this.encoded = encode();
    }

    /**
     * Returns the number of times of day in the TimeStep.
     *
     * @return The number of times of day in the TimeStep.
     */
    public int getTimesOfDayCount() {
        return this.timesOfDay.length;
    }

    /**
     * Returns the time of day with the specified index.
     *
     * @param index The index of the time of day, from 0 to getTimesOfDayCount()-1.
     * @return The time of day in milliseconds.
     */
    public int getTimeOfDay(final int index) {
        return this.timesOfDay[index];
    }

    /**
     * Produces "TOD" followed by "_" and one time for each entry, plus "TZ" and the offset when
     * the offset is not zero; for example {6h, 18h30m} at offset 0 gives "TOD_6_18:30". parseTime
     * reads this format back.
     */
    private String encode() {
        final StringBuilder buffer = new StringBuilder(10);
        buffer.append("TOD");
        for (final int tod : this.timesOfDay) {
            buffer.append('_');
            TimesOfDayTimeStep.formatTime(tod, buffer);
        }
        if (this.timeZoneOffsetMillis != 0L)
            buffer.append("TZ" + TimeZoneUtils.toRawTimeZoneOffSetString(this.timeZoneOffsetMillis));
        return TextUtils.intern(buffer.toString());
    }

    /**
     * Trailing zero fields are dropped, but inner ones are kept and zero-padded; 21,615,250 ms
     * gives "6:00:15.250", and 6h alone gives "6".
     */
    private static void formatTime(final int tod, final StringBuilder buffer) {
        final int h = tod / 3600000;
        final int m = (int) (tod % TimeUnit.HOUR_MILLIS / TimeUnit.MINUTE_MILLIS);
        final int s = (int) (tod % TimeUnit.MINUTE_MILLIS / TimeUnit.SECOND_MILLIS);
        final int ms = (int) (tod % TimeUnit.SECOND_MILLIS);

        buffer.append(h);
        if (m == 0 && s == 0 && ms == 0) return;

        buffer.append(':');
        if (m < 10) buffer.append('0');
        buffer.append(m);

        if (s == 0 && ms == 0) return;

        buffer.append(':');
        if (s < 10) buffer.append('0');
        buffer.append(s);

        if (ms == 0) return;

        buffer.append('.');
        if (ms < 10) buffer.append('0');
        if (ms < 100) buffer.append('0');
        buffer.append(ms);
    }

    /**
     * The hour takes everything before the first ':', the minutes and seconds take exactly two
     * characters each, and the milliseconds exactly three; "18:30" gives 18 × 3,600,000 + 30 ×
     * 60,000 = 66,600,000. Text that is too short throws, and decode catches it.
     */
    private static int parseTime(final String text) {
        final int indexOfMinute = text.indexOf(':');
        final int indexOfSecond = indexOfMinute == -1 ? -1 : text.indexOf(':', indexOfMinute + 1);
        final int indexOfMillis = indexOfSecond == -1 ? -1 : text.indexOf('.', indexOfSecond + 1);

        int tod = (int) (Integer.parseInt(indexOfMinute == -1 ? text : text.substring(0, indexOfMinute)) * TimeUnit.HOUR_MILLIS);
        if (indexOfMinute == -1) return tod;

        tod += (int) (Integer.parseInt(text.substring(indexOfMinute + 1, indexOfMinute + 3)) * TimeUnit.MINUTE_MILLIS);
        if (indexOfSecond == -1) return tod;

        tod += (int) (Integer.parseInt(text.substring(indexOfSecond + 1, indexOfSecond + 3)) * TimeUnit.SECOND_MILLIS);
        if (indexOfMillis == -1) return tod;

        tod += Integer.parseInt(text.substring(indexOfMillis + 1, indexOfMillis + 4));
        return tod;
    }

    @Override
    public long previousTime(final long time) {
        Arguments.require.notEqualsMinMax(time);
        if (this.constantStepMillis != Long.MIN_VALUE) {
            // Off the grid, the time is floored to the grid anchored at firstTimeGMT; on the grid,
            // one full step is taken back, so the result is always strictly earlier.
            if ((time - this.firstTimeGMT) % this.constantStepMillis != 0L) return DateUtils.floorTime(time, this.firstTimeGMT, this.constantStepMillis);
            return time - this.constantStepMillis;
        }

        // floorMod keeps the local time of day within 0 to one day even for instants before the
        // epoch; startOfDay is then local midnight expressed in UTC milliseconds.
        final int timeOfDay = (int) Math.floorMod(time + this.timeZoneOffsetMillis, TimeUnit.DAY_MILLIS);
        final long startOfDay = time - timeOfDay;
        final int index = Arrays.binarySearch(this.timesOfDay, timeOfDay);
        // A hit steps back one index; a miss takes the entry just below the insertion point. With
        // times {0, 6h, 18h}, local 3h gives insertion point 1, so i = 0 and the result is
        // midnight.
        final int i = index < 0 ? -(index + 1) - 1 : index - 1;
        // Before the first time of the day, the result wraps to the previous day's last time;
        // local 0h with {0, 6h, 18h} yields 18h of the day before.
        if (i < 0) return startOfDay - TimeUnit.DAY_MILLIS + this.timesOfDay[this.timesOfDay.length - 1];
        return startOfDay + this.timesOfDay[i];
    }

    @Override
    public long nextTime(final long time) {
        Arguments.require.notEqualsMinMax(time);
        if (this.constantStepMillis != Long.MIN_VALUE) {
            if ((time - this.firstTimeGMT) % this.constantStepMillis != 0L) return DateUtils.ceilTime(time, this.firstTimeGMT, this.constantStepMillis);
            return time + this.constantStepMillis;
        }

        final int timeOfDay = (int) Math.floorMod(time + this.timeZoneOffsetMillis, TimeUnit.DAY_MILLIS);
        final long startOfDay = time - timeOfDay;
        final int index = Arrays.binarySearch(this.timesOfDay, timeOfDay);
        // Takes the first entry strictly later than the time, whether or not the time itself is
        // valid.
        final int i = index < 0 ? -(index + 1) : index + 1;
        // Past the last entry, the result wraps to the first time of the following day.
        if (i == this.timesOfDay.length) return startOfDay + TimeUnit.DAY_MILLIS + this.timesOfDay[0];
        return startOfDay + this.timesOfDay[i];
    }

    @Override
    public long nearestTime(final long time) {
        if (time == Long.MIN_VALUE) throw new IllegalArgumentException("time == Long.MIN_VALUE");
        if (time == Long.MAX_VALUE) throw new IllegalArgumentException("time == Long.MAX_VALUE");
        if (this.constantStepMillis != Long.MIN_VALUE) return DateUtils.roundTime(time, this.firstTimeGMT, this.constantStepMillis);

        final int timeOfDay = (int) Math.floorMod(time + this.timeZoneOffsetMillis, TimeUnit.DAY_MILLIS);
        final int index = Arrays.binarySearch(this.timesOfDay, timeOfDay);
        // A valid time is its own nearest time.
        if (index >= 0) return time;

        // The insertion point selects the neighbours; when it lies at either end of the array, one
        // neighbour falls on the adjacent day.
        final int i = -(index + 1);
        final long startOfDay = time - timeOfDay;
        final long previousTime;
        final long nextTime;
        if (i == this.timesOfDay.length) {
            previousTime = startOfDay + this.timesOfDay[this.timesOfDay.length - 1];
            nextTime = startOfDay + TimeUnit.DAY_MILLIS + this.timesOfDay[0];
        } else if (i == 0) {
            previousTime = startOfDay - TimeUnit.DAY_MILLIS + this.timesOfDay[this.timesOfDay.length - 1];
            nextTime = startOfDay + this.timesOfDay[0];
        } else {
            previousTime = startOfDay + this.timesOfDay[i - 1];
            nextTime = startOfDay + this.timesOfDay[i];
        }
        final long beforeDelta = Math.abs(time - previousTime);
        final long afterDelta = Math.abs(time - nextTime);
        // On an exact tie the earlier neighbour wins.
        return beforeDelta <= afterDelta ? previousTime : nextTime;
    }

    @Override
    public long previousTime(final long time, final int nrSteps) {
        Arguments.require.notEqualsMinMax(time).notNegative(nrSteps);

        long t = time;
        // Walks one step at a time, so the cost grows with nrSteps, even when the step is
        // constant.
        for (int i = 0; i < nrSteps; i++) t = previousTime(t);
        return t;
    }

    @Override
    public long nextTime(final long time, final int nrSteps) {
        Arguments.require.notEqualsMinMax(time).notNegative(nrSteps);
        if (this.constantStepMillis != Long.MIN_VALUE) {
            // An off-grid time counts its ceiling as the first step, hence nrSteps - 1 extra
            // steps.
            if ((time - this.firstTimeGMT) % this.constantStepMillis != 0L) return DateUtils.ceilTime(time, this.firstTimeGMT, this.constantStepMillis) + (nrSteps - 1) * this.constantStepMillis;
            return time + nrSteps * this.constantStepMillis;
        }

        long t = time;
        for (int i = 0; i < nrSteps; i++) t = nextTime(t);
        return t;
    }

    /**
     * The first argument is the later instant and the second the earlier one, both valid; the
     * result is the number of steps from the earlier to the later.
     */
    @Override
    public int indexOfTime(final long startTime, final long endTime) {
        Arguments.require.validTime(this, startTime).validTime(this, endTime).min(endTime, startTime);
        if (this.constantStepMillis != Long.MIN_VALUE) {
            final long diff = startTime - endTime;
            // Both times are valid, so a remainder here is not expected from valid input; -1 is
            // returned rather than a truncated count.
            if (diff % this.constantStepMillis != 0L) return -1;
            return (int) (diff / this.constantStepMillis);
        }

        final int startTimeOfDay = (int) Math.floorMod(endTime + this.timeZoneOffsetMillis, TimeUnit.DAY_MILLIS);
        final long startStartOfDay = endTime - startTimeOfDay;
        final int startIndex = Arrays.binarySearch(this.timesOfDay, startTimeOfDay);

        final int endTimeOfDay = (int) Math.floorMod(startTime + this.timeZoneOffsetMillis, TimeUnit.DAY_MILLIS);
        final long endStartOfDay = startTime - endTimeOfDay;
        final int endIndex = Arrays.binarySearch(this.timesOfDay, endTimeOfDay);

        // Both indices are hits, so they are non-negative and on the same day their difference is
        // the count.
        if (endStartOfDay == startStartOfDay) return endIndex - startIndex;

        // Counts the full days between the two days, then adds the tail of the first day and the
        // head of the last. With {0, 6h, 18h}, from day D 18h (index 2) to D+2 6h (index 1): 1 × 3
        // + 3 - 2 + 1 = 5.
        final int days = (int) ((endStartOfDay - startStartOfDay) / TimeUnit.DAY_MILLIS) - 1;
        return days * this.timesOfDay.length + this.timesOfDay.length - startIndex + endIndex;
    }

    @Override
    public Period getAggregationPeriod(final long time) {
        Arguments.require.validTime(this, time);
        // The period runs from the preceding valid time up to this time.
        return new Period(previousTime(time), time);
    }

    @Override
    public int getNrOfTimesInPeriod(final Period period) {
        Arguments.require.notNullAndNotSame(Period.ANY_TIME, period);
        if (period == Period.NEVER) return 0;

        long startTime = period.getStartTime();
        // The start is moved up and the end moved down to valid times, so a period with no valid
        // time inside ends with startTime after endTime.
        if (!this.isValidTime(startTime)) startTime = this.nextTime(startTime);

        long endTime = period.getEndTime();
        if (!this.isValidTime(endTime)) endTime = this.previousTime(endTime);

        if (startTime > endTime) return 0;
        // Arguments are in the order indexOfTime expects, later instant first; adding 1 counts
        // both ends, so 05:00–19:00 with {0, 6h, 18h} gives 6h..18h, which is 1 + 1 = 2.
        return this.indexOfTime(endTime, startTime) + 1;
    }

    @Override
    public boolean isEquidistantMillis() {
        return this.constantStepMillis != Long.MIN_VALUE;
    }

    @Override
    public long getStepMillis() {
        return this.constantStepMillis;
    }

    @Override
    public TimeZone getTimeZone() {
        return this.timeZone;
    }

    @Override
    public long[] createTimesArray(final Period period) {
        Arguments.require.notNullAndNotSame(Period.ANY_TIME, period).validPeriod(this, period);
        final long[] times = new long[this.getNrOfTimesInPeriod(period)];
        // The start time must itself be valid, because fillTimesArray requires it.
        fillTimesArray(times, 0, times.length, period.getStartTime());
        return times;
    }

    @Override
    public void fillTimesArray(final long[] times, final int offset, final int length, final long startTime) {
        Arguments.require.notNullArrayWithValidPosLength(times, offset, length).validTime(this, startTime);
        if (this.constantStepMillis != Long.MIN_VALUE) {
            times[offset] = startTime;
            long t = startTime;
            final int toIndexExclusive = offset + length;
            // On the constant path each element is the previous element plus the step.
            for (int i = offset + 1; i < toIndexExclusive; i++) times[i] = t += this.constantStepMillis;
            return;
        }

        final int timeOfDay = (int) Math.floorMod(startTime + this.timeZoneOffsetMillis, TimeUnit.DAY_MILLIS);
        // startTime was checked as valid, so index is a hit and can be stepped through the array
        // directly.
        int index = Arrays.binarySearch(this.timesOfDay, timeOfDay);
        times[offset] = startTime;
        long startOfDay = startTime - timeOfDay;
        final int toIndexExclusive = offset + length;
        for (int i = offset + 1; i < toIndexExclusive; i++) {
            index++;
            // Passing the last time of a day moves to the first time of the next day.
            if (index == this.timesOfDay.length) {
                index = 0;
                startOfDay += TimeUnit.DAY_MILLIS;
            }
            times[i] = startOfDay + this.timesOfDay[index];
        }
    }

    @Override
    public TimesOfDayTimeStep forTimeZone(final TimeZone timeZone) {
        // Only zones without daylight saving are accepted, because only their raw offset is kept.
        Arguments.require.notNullAndNot(TimeZone::useDaylightTime, timeZone);
        if (timeZone.getRawOffset() == this.timeZoneOffsetMillis) return this;
        // The local times of day stay the same, so the instants shift by the difference in offset;
        // the label is not carried over.
        return new TimesOfDayTimeStep(this.timesOfDay, timeZone.getRawOffset(), null);
    }

    @Override
    public long getMinimumStepMillis() {
        return this.minimumStepMillis;
    }

    @Override
    public long getMaximumStepMillis() {
        return this.maximumStepMillis;
    }

    @Override
    public boolean isValidTime(final long time) {
        if (time == Long.MIN_VALUE) return false;
        if (time == Long.MAX_VALUE) return false;
        // A timestamp is valid when it lies a whole number of steps from the anchor.
        if (this.constantStepMillis != Long.MIN_VALUE) return (time - this.firstTimeGMT) % this.constantStepMillis == 0L;

        final int timeOfDay = (int) Math.floorMod(time + this.timeZoneOffsetMillis, TimeUnit.DAY_MILLIS);
        return Arrays.binarySearch(this.timesOfDay, timeOfDay) >= 0;
    }

    @Override
    public TimeStepType getType() {
        return TimeStepType.TIMES_OF_DAY;
    }

    @Override
    public String getEncoded() {
        return this.encoded;
    }

    @Override
    public @Nullable String getLabel() {
        return this.label;
    }

    @Override
    public boolean isRegular() {
        return true;
    }

    @Override
    public void marshal(final FastBufferedOutputStream stream) throws IOException {
        stream.writeInt(this.timesOfDay.length);
        for (final int tod : this.timesOfDay) stream.writeInt(tod);
        // The offset is written as an int, and the unmarshaller reads it back in that same order
        // after the times.
        stream.writeInt((int) this.timeZoneOffsetMillis);
    }

    public static TimeStepUnmarshaller getUnmarshaller() {
        return (final FastBufferedInputStream stream) -> {
            final int[] timesOfDay = new int[stream.readInt()];
            for (int i = 0; i < timesOfDay.length; i++) timesOfDay[i] = stream.readInt();
            final long timeZoneOffsetMillis = stream.readInt();
            return new TimesOfDayTimeStep(timesOfDay, timeZoneOffsetMillis, null);
        };
    }

    @Override
    public boolean equals(final @Nullable Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (getClass() != other.getClass()) return false;
        // Equal fields give an equal encoded string and thus an equal hash, so a hash mismatch
        // rules out equality cheaply; the label plays no part.
        if (hashCode() != other.hashCode()) return false;

        final TimesOfDayTimeStep that = (TimesOfDayTimeStep) other;
        if (this.timeZoneOffsetMillis != that.timeZoneOffsetMillis) return false;
        return Arrays.equals(this.timesOfDay, that.timesOfDay);
    }

    @Override
    public int hashCode() {
        return this.encoded.hashCode();
    }

    /**
     * Unlike encode, minutes are always printed ("6:00"), times are separated by spaces, and the
     * offset suffix comes from TimeStepUtils.
     */
    @Override
    public String toString() {
        if (this.label != null) return this.label;
        if (this.cachedToString != null) return this.cachedToString;

        final StringBuilder buffer = new StringBuilder(this.timesOfDay.length * 10);
        for (final int tod : this.timesOfDay) {
            if (!buffer.isEmpty()) buffer.append(' ');
            final int h = (int) (tod / TimeUnit.HOUR_MILLIS);
            final int m = (int) (tod % TimeUnit.HOUR_MILLIS / TimeUnit.MINUTE_MILLIS);
            final int s = (int) (tod % TimeUnit.MINUTE_MILLIS / TimeUnit.SECOND_MILLIS);
            final int ms = (int) (tod % TimeUnit.SECOND_MILLIS);
            buffer.append(h);
            buffer.append(':');
            if (m < 10) buffer.append('0');
            buffer.append(m);
            if (s != 0 || ms != 0) {
                buffer.append(':');
                if (s < 10) buffer.append('0');
                buffer.append(s);
                if (ms != 0) {
                    buffer.append('.');
                    if (ms < 10) buffer.append('0');
                    if (ms < 100) buffer.append('0');
                    buffer.append(ms);
                }
            }
        }
        this.cachedToString = TimeStepUtils.postFixTimeZoneString(buffer.toString(), this.timeZoneOffsetMillis);
        return this.cachedToString;
    }

    @Override
    public int compareTo(final TimeStep timeStep) {
        return TimeStepUtils.compare(this, timeStep);
    }

    private static long detectMinStepMillis(final int[] timesOfDay) {
        if (timesOfDay.length == 1) return TimeUnit.DAY_MILLIS;

        // Starts with the wrap-around gap from the previous day's last time to the first; with {0,
        // 6h, 18h} that gap is 0 - (18h - 24h) = 6h, then 6h and 12h follow, so the minimum is 6h.
        int prev = timesOfDay[timesOfDay.length - 1] - 86400000;
        int min = timesOfDay[0] - prev;
        prev = timesOfDay[0];
        for (int i = 1; i < timesOfDay.length; i++) {
            final int tod = timesOfDay[i];
            final int delta = tod - prev;
            if (delta < min) min = delta;
            prev = tod;
        }
        return min;
    }

    private static long detectMaxStepMillis(final int[] timesOfDay) {
        if (timesOfDay.length == 1) return TimeUnit.DAY_MILLIS;

        // Uses the same wrap-around gap as the minimum detector; for {0, 6h, 18h} the maximum is
        // 12h, so that step is not constant, while {0, 8h, 16h} gives 8h for both.
        int prev = timesOfDay[timesOfDay.length - 1] - 86400000;
        int max = timesOfDay[0] - prev;
        prev = timesOfDay[0];
        for (int i = 1; i < timesOfDay.length; i++) {
            final int tod = timesOfDay[i];
            final int delta = tod - prev;
            if (delta > max) max = delta;
            prev = tod;
        }
        return max;
    }
}
