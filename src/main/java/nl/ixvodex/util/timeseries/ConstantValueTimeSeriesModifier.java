/*
 * Overwrites the values of a time series array inside a fixed period with one constant float,
 * marking each touched entry as set by a modifier. The stream constructor reads exactly what
 * marshall writes: a "CVTSM" tag, version "1.0", the period's start and end, then the value.
 * applyUnitConversion returns a new instance rather than changing this one.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

public final class ConstantValueTimeSeriesModifier implements TimeSeriesModifier {

    /**
     * Type, time step and geometry are ignored; everything comes from the stream.
     */
    public static Unmarshaller getUnmarshaller() {
        return (type, timeStep, stream, geometry) -> new ConstantValueTimeSeriesModifier(stream);
    }

    private final Period period;
    private final float value;

    /**
     * An unknown tag or version throws IOException before any field is read.
     */
    public ConstantValueTimeSeriesModifier(FastBufferedInputStream stream) throws IOException {
        String header = stream.readUTF();
        if (!header.equals("CVTSM"))
            throw new IOException("Illegal format; CVTSM tag missing;" + header);
        String version = stream.readUTF();
        if (!version.equals("1.0"))
            throw new IOException("Illegal format; Unknown version format;" + version);
        this.period = Period.create(stream.readLong(), stream.readLong());
        this.value = stream.readFloat();
    }

    public float getValue() {
        return value;
    }

    @Override
    public void marshall(FastBufferedOutputStream stream) throws IOException {
        stream.writeUTF("CVTSM");
        stream.writeUTF("1.0");
        stream.writeLong(period.getStartTime());
        stream.writeLong(period.getEndTime());
        stream.writeFloat(value);
    }

    @Override
    public TimeSeriesModifierType getType() {
        return TimeSeriesModifierType.CONSTANT;
    }

    @Override
    public TimeSeriesModifier applyUnitConversion(float scale, float offset) {
        // A linear conversion that keeps the period. Example: scale 2, offset 1 and value 3 give
        // 7.
        return new ConstantValueTimeSeriesModifier(period, value * scale + offset);
    }

    public ConstantValueTimeSeriesModifier(Period period, float value) {
        this.period = period;
        this.value = value;
    }

    @Override
    public Period getPeriod() {
        return period;
    }

    @Override
    public boolean applyTo(TimeSeriesArray<?> array, Period period, long removedBeforeTime) {
        // Uses the overlap of the requested period and this modifier's period. If they do not
        // overlap, it returns false and leaves the array untouched.
        long from = Math.max(period.getStartTime(), this.period.getStartTime());
        long until = Math.min(period.getEndTime(), this.period.getEndTime());
        if (until < from) return false;

        // Expand period to cover all values
        if ((from == DateUtils.YEAR1800 || from == DateUtils.YEAR1000) && until == DateUtils.YEAR3000) {
            from = array.getStartTime();
            until = array.getEndTime();
        }

        // Ensure the array contains both bounds and lookup indices
        final TimeStep timeStep = array.timeStep;
        // On a regular step both bounds move inward to valid times, which can leave nothing to
        // change. Otherwise missing values are inserted at the bounds, so the index lookups below
        // find both.
        if (timeStep.isRegular()) {
            if (!timeStep.isValidTime(from)) from = timeStep.nextTime(from);
            if (!timeStep.isValidTime(until)) until = timeStep.previousTime(until);
            if (until < from) return false;
            array.ensurePeriod(new Period(from, until));
        } else {
            if (!array.containsTime(from)) array.putMissingValue(from);
            if (!array.containsTime(until)) array.putMissingValue(until);
        }

        final int fromIndex = array.indexOfTime(from);
        final int untilIndex = array.indexOfTime(until);
        assert fromIndex != -1;
        assert untilIndex != -1;

        // The loops below write in place into the array's buffers, so a shared array is unshared
        // first.
        if (array.shared) array.unshare();

        final float[] values = array.floatValues;
        final byte[] flags = array.flags;
        final Coverage[] coverages = array.coverageValues;
        // Value sources are allocated on first use, sized to the array's capacity.
        if (array.valueSources == null) array.valueSources = new byte[array.capacity];
        final byte[] valueSources = array.valueSources;
        final boolean valueIsNaN = Float.isNaN(value);
        final Geometry geometry = array.getRequiredGeometry();
        // Scalar arrays get the value directly. Coverage arrays fill each coverage; a missing one
        // is created only when a geometry is known, otherwise that index keeps its flags and
        // source.
        if (array.scalar) {
            for (int i = fromIndex; i <= untilIndex; i++) {
                values[i] = value;
                flags[i] = TimeSeriesArray.getFlagAfterValueChange(flags[i], valueIsNaN);
                valueSources[i] = ValueSource.Bytes.MODIFIER;
            }
        } else {
            assert array.isCoverage();
            for (int i = fromIndex; i <= untilIndex; i++) {
                Coverage coverage = coverages[i];
                if (coverage == null) {
                    if (geometry == null) continue;  // else create value below
                    coverage = array.createValue();
                    coverages[i] = coverage;
                }
                coverage.fill(value);
                flags[i] = TimeSeriesArray.getFlagAfterValueChange(flags[i], valueIsNaN);
                valueSources[i] = ValueSource.Bytes.MODIFIER;
            }
        }

        return true;
    }

    // -------------------
    // Object
    // -------------------

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConstantValueTimeSeriesModifier otherModifier = (ConstantValueTimeSeriesModifier)o;
        // Float.compare treats NaN as equal to NaN and keeps 0.0f and -0.0f apart.
        return Float.compare(otherModifier.value, value) == 0 && period.fastEquals(otherModifier.period);
    }

    @Override
    public int hashCode() {
        int result = period.hashCode();
        // Both 0.0f and -0.0f hash to 0, which keeps equal objects at equal hashes even though
        // equals separates them.
        result = 31 * result + (value != 0.0f ? Float.floatToIntBits(value) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Constant value: " + value;
    }
}
