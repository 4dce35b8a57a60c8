/*
 * Holds a private copy of a coverage time series, a set of polygons converted to WGS 1984, and
 * descriptive fields, and writes the coverage values into a target series over the times they
 * share. Instances come either from the public constructor or from getUnmarshaller, which reads
 * fields in the same order marshall writes them. applyTo clips to the overlap of the requested
 * period, this series and the target's start, extends the target, then passes each source coverage
 * to SpatialTimeSeriesModifierUtils.applySpatialModifier with the matching target index.
 * applyUnitConversion returns a new modifier and leaves this one unchanged.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final public class SpatialCopyModifier implements TimeSeriesModifier {
    private static final Logger log = LogManager.getLogger();
    private final TimeSeriesArray<?> timeSeriesArray;
    private final GeoMultiPoints polygons;
    private final String plotName;
    private final long forecastTime;
    private final String ensembleId;
    private final String ensembleMemberId;

    public SpatialCopyModifier(TimeSeriesArray<?> array, GeoMultiPoints polygons, String plotName, long forecastTime, String ensembleId, String ensembleMemberId) {
        // Requires a non-empty coverage array that has a geometry, and polygons whose maximum size
        // is at least 3 points.
        Arguments.require.notNull(array).not(array.isEmpty()).notNull(array.getRequiredGeometry()).equals(TimeSeriesArray.Type.COVERAGE, array.getType()).notNull(polygons).isTrue(polygons.getMaxSize() >= 3);
        this.polygons = polygons.convert(GeoDatum.WGS_1984);
        // Works on a duplicate, so later edits to the caller's array do not change this modifier.
        this.timeSeriesArray = array.duplicate();
        this.plotName = plotName;
        this.forecastTime = forecastTime;
        this.ensembleId = ensembleId;
        this.ensembleMemberId = ensembleMemberId;
    }

    private SpatialCopyModifier(TimeSeriesArray.Type modifierType, FastBufferedInputStream stream, TimeStep step, Geometry requiredGeometry) throws IOException {
        // The read order (polygons, plot name, forecast time, ensemble id, member id, then the
        // array) must mirror marshall exactly.
        this.polygons = SpatialTimeSeriesModifierUtils.unmarshallPolygons(stream);
        this.plotName = stream.readUTF();
        this.forecastTime = stream.readLong();
        this.ensembleId = stream.readUTF();
        this.ensembleMemberId = stream.readUTF();
        this.timeSeriesArray = new TimeSeriesArray<>(modifierType, TimeSeriesHeader.NONE, step, stream, null, null, null, requiredGeometry);
        this.timeSeriesArray.setRequiredGeometry(requiredGeometry);
    }

    @Override
    public Period getPeriod() {
        return this.timeSeriesArray.getPeriod();
    }

    @Override
    public boolean applyTo(TimeSeriesArray<?> target, Period targetPeriod, long creationTime) {
        if (this.timeSeriesArray.size == 0) {
            return false;
        } else {
            // The start is the latest of the three starts. The target's end is not a bound,
            // because ensurePeriod below extends the target.
            long minStartTime = MathUtils.max(targetPeriod.getStartTime(), this.timeSeriesArray.getStartTime(), target.getStartTime());
            long maxEndTime = Math.min(targetPeriod.getEndTime(), this.timeSeriesArray.getEndTime());
            if (maxEndTime < minStartTime) {
                return false;
            } else {
                // Either index is -1 when no source time falls at or after the start, or at or
                // before the end.
                int sourceStartIndex = this.timeSeriesArray.firstIndexAfterOrAtTime(minStartTime);
                int sourceEndIndex = this.timeSeriesArray.lastIndexBeforeOrAtTime(maxEndTime);
                if (sourceEndIndex < sourceStartIndex) {
                    return false;
                } else if (sourceStartIndex != -1 && sourceEndIndex != -1) {
                    assert target.getTimeStep().equals(this.timeSeriesArray.getTimeStep());

                    // Widening the target first guarantees that a target index exists for
                    // minStartTime.
                    target.ensurePeriod(new Period(minStartTime, maxEndTime));
                    int targetStartIndex = target.firstIndexAfterOrAtTime(minStartTime);
                    assert targetStartIndex != -1;

                    try {
                        // The source and target indexes advance together, one step each, which is
                        // correct only because both series share the same time step.
                        for(int sourceTimeIndex = sourceStartIndex; sourceTimeIndex <= sourceEndIndex; ++targetStartIndex) {
                            SpatialTimeSeriesModifierUtils.applySpatialModifier(target, targetStartIndex, this.timeSeriesArray.getCoverage(sourceTimeIndex));
                            ++sourceTimeIndex;
                        }
                        return true;
                    } catch (Exception ex) {
                        log.error(
                                "Unable to apply spatial copy modifier, {}",
                                ExceptionUtils.getMessage(ex)
                        );
                    }

                    return false;
                } else {
                    return false;
                }
            }
        }
    }

    public static Unmarshaller getUnmarshaller() {
        return (modifierType, step, stream, requiredGeometry) -> new SpatialCopyModifier(modifierType, stream, step, requiredGeometry);
    }

    @Override
    public void marshall(FastBufferedOutputStream stream) throws IOException {
        SpatialTimeSeriesModifierUtils.marshallPolygons(stream, this.polygons);
        stream.writeUTF(this.plotName);
        stream.writeLong(this.forecastTime);
        stream.writeUTF(this.ensembleId);
        stream.writeUTF(this.ensembleMemberId);
        this.timeSeriesArray.marshal(stream, stream::write, false, this.timeSeriesArray.getRequiredGeometry() == null);
    }

    @Override
    public TimeSeriesModifierType getType() {
        return TimeSeriesModifierType.SPATIAL_COPY;
    }

    @Override
    public TimeSeriesModifier applyUnitConversion(float multiplicationFactor, float additionFactor) {
        // The conversion runs on a duplicate, so this modifier's data is left as it was.
        TimeSeriesArray<?> converted = this.timeSeriesArray.duplicate();
        converted.applyUnitConversion(multiplicationFactor, additionFactor);
        return new SpatialCopyModifier(converted, this.polygons, this.plotName, this.forecastTime, this.ensembleId, this.ensembleMemberId);
    }

    public GeoMultiPoints getPolygons() {
        return this.polygons;
    }

    public String getPlotName() {
        return this.plotName;
    }

    public long getForecastTime() {
        return this.forecastTime;
    }

    public String getEnsembleId() {
        return this.ensembleId;
    }

    public String getEnsembleMemberId() {
        return this.ensembleMemberId;
    }

    public String getSummary(FastDateFormat dateFormat) {
        return getSummary(dateFormat, this.plotName, this.forecastTime, this.getPeriod(), this.ensembleId, this.ensembleMemberId, this.polygons);
    }

    public static String getSummary(FastDateFormat dateFormat, String plotName, long forecastTime, Period period, String ensembleId, String ensembleMemberId, GeoMultiPoints polygons) {
        // The ensemble part appears only when the id is not "main" and the member is not "0", as
        // in "ens$3 ". A forecast time of Long.MIN_VALUE leaves out the "(T0: ...)" segment.
        String ensemblePart = !ensembleId.equals("main") && !ensembleMemberId.equals("0") ? ensembleId + "$" + ensembleMemberId + " " : "";
        return forecastTime == Long.MIN_VALUE ? plotName + " " + ensemblePart + SpatialTimeSeriesModifierUtils.summarizePeriod(period, dateFormat) + " (" + SpatialTimeSeriesModifierUtils.summarizePolygons(polygons) + ")" : (plotName + " " + ensemblePart + "(T0: " + dateFormat.format(forecastTime) + ") - " + SpatialTimeSeriesModifierUtils.summarizePeriod(period, dateFormat) + " (" + SpatialTimeSeriesModifierUtils.summarizePolygons(polygons) + ")");
    }
}
