/*
 * An immutable time step whose valid times are the instants that differ from a fixed epoch time by
 * a whole multiple of a fixed millisecond step, with no dependence on time zone. Instances come
 * from getInstance, which requires a positive step and an epoch other than Long.MIN_VALUE or
 * Long.MAX_VALUE; the constructor then builds the encoded string once. The navigation methods
 * first test isValidTime: on-grid times move by exact multiples of the step, while off-grid times
 * are first snapped to the grid by DateUtils helpers anchored on the epoch. marshal and
 * getUnmarshaller write and read the same two longs in the same order.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.io.FastBufferedOutputStream;

import static java.lang.Long.MAX_VALUE;
import static java.lang.Long.MIN_VALUE;
import static nl.ixvodex.util.Arguments.require;
import static nl.ixvodex.util.Period.ANY_TIME;
import static nl.ixvodex.util.Period.NEVER;
import static nl.ixvodex.util.TimeZoneUtils.GMT;
import static nl.ixvodex.util.timeseries.TimeStepType.RELATIVE_EQUIDISTANT;

@Immutable
public final class RelativeEquidistantTimeStep implements TimeStep {

    private final long stepMillis;
    private final long epochTime;
    private final String encoded;

    public static RelativeEquidistantTimeStep getInstance(final long stepMillis, final long epochTime) {
        require.isTrue(stepMillis > 0).notEqualsMinMax(epochTime);
        return new RelativeEquidistantTimeStep(stepMillis, epochTime);
    }

    private RelativeEquidistantTimeStep(final long stepMillis, final long epochTime) {
        this.stepMillis = stepMillis;
        this.epochTime = epochTime;
        // The step is written as a whole count of the unit returned by TimeUnit.getLargestUnit
        // with HOUR passed as the limit, followed by that unit's char id.
        final TimeUnit unit = TimeUnit.getLargestUnit(stepMillis, TimeUnit.HOUR);
        final String encodedStepMillis = Long.toString(stepMillis / unit.getMillis()) + unit.getCharId();
        // The epoch is formatted in GMT with the US locale, so the encoded form does not depend on
        // the JVM's default zone or locale.
        encoded = encodedStepMillis + FastDateFormat.getInstance("yyyy.MM.dd-HH:mm:ss", GMT, Locale.US, null).format(epochTime);
    }

    @Override
    public int getNrOfTimesInPeriod(final Period period) {
        // ANY_TIME is rejected because it has no finite bounds to count between; NEVER holds no
        // times and gives 0.
        require.notNullAndNotSame(ANY_TIME, period);
        if (period == NEVER) return 0;
        long startTime = period.getStartTime();
        // An off-grid start moves forward and an off-grid end moves back, so only grid times
        // inside the period are counted; once start and end are 10 and 20 with a step of 10, the
        // count is (20 - 10) / 10 + 1 = 2.
        if (!isValidTime(startTime)) startTime = nextTime(startTime);
        long endTime = period.getEndTime();
        if (!isValidTime(endTime)) endTime = previousTime(endTime);
        // This happens when no grid time falls inside the period.
        if (startTime > endTime) return 0;
        final long count = (endTime - startTime) / stepMillis + 1;
        // Very long periods are clamped to Integer.MAX_VALUE instead of overflowing the int.
        return count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) count;
    }

    @Override
    public long[] createTimesArray(final Period period) {
        require.notNullAndNotSame(ANY_TIME, period).validPeriod(this, period);
        return TimeStepUtils.createTimesArray(period, stepMillis);
    }

    @Override
    public void fillTimesArray(final long[] times, final int offset, final int length, final long startTime) {
        require.notNullArrayWithValidPosLength(times, offset, length).notEqualsMinMax(startTime).isTrue(isValidTime(startTime));
        TimeStepUtils.fillTimesArray(times, offset, length, startTime, stepMillis);
    }

    @Override
    public RelativeEquidistantTimeStep forTimeZone(final TimeZone timeZone) {
        // The grid is defined in absolute milliseconds, so a time zone has no effect and this same
        // instance is returned.
        return this;
    }

    @Override
    public long previousTime(final long time) {
        require.notEqualsMinMax(time);
        if (!isValidTime(time)) return DateUtils.floorTime(time, epochTime, stepMillis);
        return time - stepMillis;
    }

    @Override
    public long previousTime(final long time, final int count) {
        require.notEqualsMinMax(time).notNegative(count);
        // For an off-grid time the floored grid time already counts as the first step back, so
        // only count - 1 further steps are taken; with epoch 0, step 10, time 25 and count 3 the
        // result is 20 - 2 * 10 = 0.
        if (!isValidTime(time))
            return DateUtils.floorTime(time, epochTime, stepMillis) - (count - 1) * stepMillis;
        return time - count * stepMillis;
    }

    @Override
    public long nearestTime(final long time) {
        if (time == MIN_VALUE) throw new IllegalArgumentException("time == Long.MIN_VALUE");
        if (time == MAX_VALUE) throw new IllegalArgumentException("time == Long.MAX_VALUE");
        return DateUtils.roundTime(time, epochTime, stepMillis);
    }

    @Override
    public long nextTime(final long time) {
        require.notEqualsMinMax(time);
        if (!isValidTime(time)) return DateUtils.ceilTime(time, epochTime, stepMillis);
        return time + stepMillis;
    }

    @Override
    public long nextTime(final long time, final int count) {
        require.notEqualsMinMax(time).notNegative(count);
        // For an off-grid time the ceiled grid time counts as the first step forward; with epoch
        // 0, step 10, time 25 and count 2 the result is 30 + 10 = 40.
        if (!isValidTime(time))
            return DateUtils.ceilTime(time, epochTime, stepMillis) + (count - 1) * stepMillis;
        return time + count * stepMillis;
    }

    @Override
    public int indexOfTime(final long time, final long startTime) {
        require.validTime(this, time).validTime(this, startTime).min(startTime, time);
        if (time == MIN_VALUE) return -1;
        if (time == MAX_VALUE) return -1;
        // The index is the number of whole steps from startTime, so a time before startTime or one
        // not a whole number of steps away gives -1; with startTime 10, step 10 and time 40 the
        // index is 3.
        if (time < startTime) return -1;
        final long delta = time - startTime;
        if (delta % stepMillis != 0) return -1;
        return (int) (delta / stepMillis);
    }

    @Override
    public Period getAggregationPeriod(final long time) {
        require.validTime(this, time);
        // The aggregation period of a valid time runs from one step earlier up to that time.
        return new Period(previousTime(time), time);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Comparing hash codes first rejects most unequal instances cheaply before the field
        // checks.
        if (hashCode() != o.hashCode()) return false;
        RelativeEquidistantTimeStep that = (RelativeEquidistantTimeStep) o;
        if (stepMillis != that.stepMillis) return false;
        if (epochTime != that.epochTime) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (stepMillis ^ (stepMillis >>> 32));
        result = 31 * result + (int) (epochTime ^ (epochTime >>> 32));
        return result;
    }

    @Override
    public boolean isValidTime(final long time) {
        if (time == MIN_VALUE) return false;
        if (time == MAX_VALUE) return false;
        // Java's % keeps the sign of the dividend, so grid times before the epoch also give 0;
        // with epoch 0 and step 10, -20 % 10 is 0.
        return (time - epochTime) % stepMillis == 0;
    }

    @Override
    public TimeStepType getType() {
        return RELATIVE_EQUIDISTANT;
    }

    @Override
    public String getEncoded() {
        return encoded;
    }

    @Nullable
    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean isRegular() {
        return true;
    }

    @Override
    public boolean isEquidistantMillis() {
        return true;
    }

    @Override
    public long getStepMillis() {
        return stepMillis;
    }

    @Override
    public long getMinimumStepMillis() {
        return stepMillis;
    }

    @Override
    public long getMaximumStepMillis() {
        return stepMillis;
    }

    @Override
    public TimeZone getTimeZone() {
        return GMT;
    }

    public static TimeStepUnmarshaller getUnmarshaller() {
        // The step is read before the epoch, matching the write order in marshal, and getInstance
        // validates both values again.
        return stream -> getInstance(stream.readLong(), stream.readLong());
    }

    @Override
    public void marshal(final FastBufferedOutputStream stream) throws IOException {
        stream.writeLong(stepMillis);
        stream.writeLong(epochTime);
    }

    @Override
    public int compareTo(final TimeStep that) {
        return TimeStepUtils.compare(this, that);
    }

    @Override
    public String toString() {
        final TimeUnit unit = TimeUnit.getLargestUnit(stepMillis, TimeUnit.HOUR);
        // Unlike the encoded form, this uses the unit's name with an "s" appended and formats the
        // epoch with DateUtils.toString.
        final String string = stepMillis / unit.getMillis() + unit.getName() + "s";
        return string + DateUtils.toString(epochTime);
    }
}
