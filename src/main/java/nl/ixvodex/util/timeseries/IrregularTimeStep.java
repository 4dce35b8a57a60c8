/*
 * Time step for series whose times follow no fixed spacing, kept as one shared instance. Any time
 * except Long.MIN_VALUE and Long.MAX_VALUE is valid, and nearestTime returns it unchanged. Every
 * operation that needs a step length, such as nextTime, previousTime or building a times array,
 * throws UnsupportedOperationException. Marshalling writes nothing, and the unmarshaller returns
 * INSTANCE without reading, so a round trip restores the singleton.
 */
package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.FastBufferedOutputStream;

public final class IrregularTimeStep implements TimeStep {
    public static final IrregularTimeStep INSTANCE = new IrregularTimeStep();

    private IrregularTimeStep() { }

    private static final String ENCODED = TextUtils.intern("NETS");

    @Override
    public boolean isValidTime(long time) {
        if (time == Long.MIN_VALUE) return false;
        if (time == Long.MAX_VALUE) return false;
        return true;
    }

    @Override public void marshal(FastBufferedOutputStream output) {
        // nop
    }

    @Override public TimeStepType getType() {
        return TimeStepType.IRREGULAR;
    }

    @Override public String getEncoded() {
        return ENCODED;
    }

    /**
     * There is no label for this step, so callers get null.
     */
    @Override public String getLabel() {
        return null;
    }

    @Override public String toString() {
        return "nonequidistant";
    }

    /**
     * Rejects the same two extreme values as isValidTime; any other time already counts as a step
     * time.
     */
    @Override public long nearestTime(long time) {
        if (time == Long.MIN_VALUE) throw new IllegalArgumentException("time == Long.MIN_VALUE");
        if (time == Long.MAX_VALUE) throw new IllegalArgumentException("time == Long.MAX_VALUE");
        return time;
    }

    public static TimeStepUnmarshaller getUnmarshaller() {
        // The stream is ignored, which matches marshal writing no bytes.
        return stream -> INSTANCE;
    }

    @Override public boolean isRegular() {
        return false;
    }

    @Override public long previousTime(long time) {
        throw new UnsupportedOperationException("Not supported for irregular time step");
    }

    @Override public long previousTime(long time, int amount) {
        throw new UnsupportedOperationException("Not supported for irregular time step");
    }

    @Override public long nextTime(long time) {
        throw new UnsupportedOperationException("Not supported for irregular time step");
    }

    @Override public long nextTime(long time, int amount) {
        throw new UnsupportedOperationException("Not supported for irregular time step");
    }

    @Override public int indexOfTime(long time, long fromLowerInclusive) {
        throw new UnsupportedOperationException("Not supported for irregular time step");
    }

    @Override public Period getAggregationPeriod(long time) {
        throw new UnsupportedOperationException("Not supported for irregular time step");
    }

    @Override public int getNrOfTimesInPeriod(Period period) {
        throw new UnsupportedOperationException("Not supported for irregular time step");
    }

    @Override public boolean isEquidistantMillis() {
        return false;
    }

    @Override public long getStepMillis() {
        throw new UnsupportedOperationException("Not supported for irregular time step");
    }

    /**
     * Bounds on the gap between consecutive times: at least 1 millisecond, and up to
     * Long.MAX_VALUE.
     */
    @Override public long getMinimumStepMillis() {
        return 1;
    }

    @Override public long getMaximumStepMillis() {
        return Long.MAX_VALUE;
    }

    /**
     * Always GMT; forTimeZone ignores its argument and returns INSTANCE, so no zone-specific
     * variant exists.
     */
    @Override public TimeZone getTimeZone() {
        return TimeZoneUtils.GMT;
    }

    @Override public long[] createTimesArray(Period period) {
        throw new UnsupportedOperationException("Not supported for irregular time step");
    }

    @Override public void fillTimesArray(long[] old, int lower, int upper, long fromLowerInclusive) {
        throw new UnsupportedOperationException("Not supported for irregular time step");
    }

    @Override public IrregularTimeStep forTimeZone(TimeZone timeZone) {
        return INSTANCE;
    }

    @Override public int compareTo(TimeStep o) {
        return TimeStepUtils.compare(this, o);
    }

    /**
     * Identity equality is enough because the private constructor allows only INSTANCE, and the
     * constant hash code stays consistent with it.
     */
    @Override public boolean equals(Object obj) {
        return this == obj;
    }

    @Override public int hashCode() {
        return 0;
    }
}
