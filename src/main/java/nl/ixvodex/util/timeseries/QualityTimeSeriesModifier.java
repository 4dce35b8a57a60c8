/*
 * Marks a time-series period with a fixed quality, either built directly or read back from a
 * stream. marshall writes a tag, a version, the period's start and end, and the quality byte, and
 * the stream constructor reads those fields back in the same order. applyTo intersects the
 * modifier's period with a given period and locates the entries inside that intersection. It then
 * writes the quality into each present entry's flag and records the modifier as that entry's flag
 * source.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

public final class QualityTimeSeriesModifier implements TimeSeriesModifier {
    private final Period period;
    private final Quality quality;

    public static Unmarshaller getUnmarshaller() {
        // The lambda ignores the type, step and geometry arguments; everything needed comes from
        // the stream.
        return (type, step, stream, geometry) -> new QualityTimeSeriesModifier(stream);
    }

    /**
     * Expects exactly the layout marshall writes: UTF "QTSM", UTF "1.0", two longs for start and
     * end, then one quality byte. Any other tag or version raises an IOException before the period
     * is read.
     */
    public QualityTimeSeriesModifier(final FastBufferedInputStream stream) throws IOException {
        final String tag = stream.readUTF();
        if (!tag.equals("QTSM"))
            throw new IOException("Illegal format; QTSM tag missing;" + tag);
        final String version = stream.readUTF();
        if (!version.equals("1.0"))
            throw new IOException("Illegal format; Unknown version format;" + version);
        period = Period.create(stream.readLong(), stream.readLong());
        // An unknown byte makes Quality.get return null, and this constructor stores that result
        // as is.
        quality = Quality.get(stream.readByte());
    }

    public Quality getQuality() {
        return quality;
    }

    @Override
    public void marshall(final FastBufferedOutputStream stream) throws IOException {
        // The write order must stay in step with the stream constructor, which reads the fields
        // back positionally.
        stream.writeUTF("QTSM");
        stream.writeUTF("1.0");
        stream.writeLong(period.getStartTime());
        stream.writeLong(period.getEndTime());
        stream.writeByte(quality.toByte());
    }

    @Override
    public TimeSeriesModifierType getType() {
        return TimeSeriesModifierType.QUALITY;
    }

    @Override
    public TimeSeriesModifier applyUnitConversion(final float scale, final float shift) {
        return this; // unit conversion does not apply for quality modifiers
    }

    public QualityTimeSeriesModifier(final Period period,
                                     final Quality quality) {
        Arguments.require.notNull(period).notNull(quality);

        this.period = period;
        this.quality = quality;
    }

    @Override
    public Period getPeriod() {
        return period;
    }

    @Override
    public boolean applyTo(final TimeSeriesArray<?> timeSeries,
                           final Period timeZoneChangePeriod,
                           final long dstDifferenceOffsetSeconds) {
        // Restricts the work to the overlap of both periods; for example 10 to 20 intersected with
        // 15 to 30 gives 15 to 20.
        final long fromTime = Math.max(timeZoneChangePeriod.getStartTime(), period.getStartTime());
        final long toTime = Math.min(timeZoneChangePeriod.getEndTime(), period.getEndTime());

        if (toTime < fromTime) return false;  // no overlap is present

        final int startIndex = timeSeries.firstIndexAfterOrAtTime(fromTime);
        final int endIndex = timeSeries.lastIndexBeforeOrAtTime(toTime);

        // Returns false when no entry lies inside the overlap; it returns true once any index
        // range is found, even if every entry there is missing.
        if (endIndex < startIndex) return false;      // no overlap is measured
        if (startIndex == -1 || endIndex == -1)
            return false; // start or end time out of range

        // Unsharing comes before the arrays are read, so the writes below go to this series' own
        // arrays.
        if (timeSeries.shared) timeSeries.unshare();

        final float[] values = timeSeries.floatValues;
        final byte[] qualities = timeSeries.flags;
        if (timeSeries.flagSources == null) {
            // Allocated to the full capacity so that every index the series can hold has a source
            // slot.
            timeSeries.flagSources = new byte[timeSeries.capacity];
        }
        final byte[] sources = timeSeries.flagSources;

        // if we apply the quality to a vector array we do the same for all the 'vector slots'
        if (timeSeries.scalar) {
            // NaN entries are skipped, so missing values keep their original flag and source.
            for (int i = startIndex; i <= endIndex; i++)
                if (!Float.isNaN(values[i])) {
                    qualities[i] = TimeSeriesArray.changeFlagQuality(qualities[i], quality);
                    sources[i] = FlagSource.Bytes.MODIFIER;
                }
        } else {
            // Non-scalar series use coverage values when the type is COVERAGE, and rating-curve
            // values otherwise; a null entry counts as missing.
            final Object[] coverages = timeSeries.type == TimeSeriesArray.Type.COVERAGE
                    ? timeSeries.coverageValues
                    : timeSeries.ratingCurveValues;
            for (int i = startIndex; i <= endIndex; i++)
                if (coverages[i] != null) {
                    qualities[i] = TimeSeriesArray.changeFlagQuality(qualities[i], quality);
                    sources[i] = FlagSource.Bytes.MODIFIER;
                }
        }

        return true;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final QualityTimeSeriesModifier that = (QualityTimeSeriesModifier) o;

        // Two modifiers are equal when their periods compare equal under fastEquals and they have
        // the same quality constant.
        if (!period.fastEquals(that.period)) return false;
        return quality == that.quality;
    }

    @Override
    public int hashCode() {
        int result = period.hashCode();
        result = 31 * result + quality.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Modify quality to " + quality;
    }
}
