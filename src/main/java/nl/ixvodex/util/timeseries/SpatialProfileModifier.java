/*
 * Applies one scalar time series over a polygon area: at each time step, grid cells whose indices
 * fall inside the polygons get the series value and the other cells are masked out. Both
 * constructors store the polygons and a scalar series, one from arguments and one from a stream,
 * and `marshall` writes them back in that same order. `applyTo` walks the stored series' times
 * within the requested period and merges a masked coverage into the target array at each time. It
 * leans on `SpatialTimeSeriesModifierUtils` for the merge and for reading and writing the
 * polygons.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.Floats;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GridUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SpatialProfileModifier implements TimeSeriesModifier {
    private static final Logger log = LogManager.getLogger();

    private final TimeSeriesArray<?> timeSeriesArray;
    private final GeoMultiPoints polygons;

    public SpatialProfileModifier(final TimeSeriesArray<?> timeSeriesArray, final GeoMultiPoints polygons) {
        // Rejects an empty or non-scalar series, null polygons, or polygons whose getMaxSize() is
        // below 3. Polygons are converted to WGS 1984, and the series kept is the result of
        // duplicate(), not the caller's array.
        Arguments.require.notNull(timeSeriesArray)
                .not(timeSeriesArray.isEmpty())
                .equals(TimeSeriesArray.Type.SCALAR, timeSeriesArray.getType())
                .notNull(polygons)
                .isTrue(polygons.getMaxSize() >= 3)
                ;
        this.polygons = polygons.convert(GeoDatum.WGS_1984);
        this.timeSeriesArray = timeSeriesArray.duplicate();
    }

    public SpatialProfileModifier(TimeSeriesArray.Type type, FastBufferedInputStream is, TimeStep timeStep,
        Geometry geometry) throws IOException {
        // The stream must hold the polygon block first and the series second, matching the order
        // `marshall` writes them; the series is always built as SCALAR.
        polygons = SpatialTimeSeriesModifierUtils.unmarshallPolygons(is);

        timeSeriesArray = new TimeSeriesArray<>(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE, timeStep,
            is, null, null, null, geometry);
    }

    public static Unmarshaller getUnmarshaller() {
        return (type, timeStep, is, geometry) -> new SpatialProfileModifier(type, is, timeStep, geometry);
    }

    @Override
    public Period getPeriod() {
        return timeSeriesArray.getPeriod();
    }

    @Override
    public boolean isValidTimeAlwaysIgnored() {
        return true;
    }

    @Override
    public boolean applyTo(final TimeSeriesArray<?> array, final Period period, final long minimumSearchTime) {
        // We do not know period, but we can use times found
        final TimeSeriesArray<?> modifier = timeSeriesArray;
        // With Period.ANY_TIME the target array's own period bounds the search, since the modifier
        // has no period of its own to offer.
        final Period modifierPeriod = period == Period.ANY_TIME ? array.getPeriod() : period;

        final int startIndex = modifier.firstIndexAfterOrAtTime(modifierPeriod.getStartTime());
        final int endIndex = modifier.lastIndexBeforeOrAtTime(modifierPeriod.getEndTime());
        // Both checks return false when the modifier has no time inside the period. An empty range
        // gives end before start, and a missing bound comes back as -1.
        if (endIndex < startIndex)
            return false;
        if (startIndex == -1 || endIndex == -1)
            return false;

        assert array.getTimeStep().equals(modifier.getTimeStep());
        // For regular time steps the target is first made to span the modifier's first to last
        // matching time, so indexOfTime can find those slots.
        if (array.getTimeStep() != IrregularTimeStep.INSTANCE)
            array.ensurePeriod(new Period(modifier.getTime(startIndex), modifier.getTime(endIndex)));

        Geometry arrayGeometry = array.getFirstGeometryDefinition();
        // Without a geometry there are no cells to map the polygons onto, so nothing is applied.
        if (arrayGeometry == null)
            return false;
        IndexMap indexMap = getIndexMap(arrayGeometry);

        try {
            for (int i = startIndex; i <= endIndex; i++) {
                float sourceValue = modifier.getValue(i);

                // The single scalar value becomes a one-element Floats with NaN as its missing
                // value. setMask then spreads it over the geometry's cells through indexMap.
                Floats floats = new Floats(new float[]{sourceValue}, Float.NaN);
                long time = modifier.getTime(i);

                int index = array.indexOfTime(time);
                // A time absent from the target is inserted as a missing value and looked up
                // again, so the coverage always has a slot to land in.
                if (index == -1) {
                    array.putMissingValue(time);
                    index = array.indexOfTime(time);
                }

                Coverage coverageToModify = array.getCoverage(index);
                // A coverage can carry a different geometry from the first one, so the polygon
                // index map is rebuilt only when the geometry object changes, not for every time.
                if (coverageToModify != null && arrayGeometry != coverageToModify.getGeometry()) {
                    arrayGeometry = coverageToModify.getGeometry();
                    indexMap = getIndexMap(arrayGeometry);
                }
                floats.setMask(indexMap, arrayGeometry.size());
                Coverage coverage = new Coverage(arrayGeometry, floats);
                SpatialTimeSeriesModifierUtils.applySpatialModifier(array, index, coverage);
            }
        } catch (IOException e) {
            // An IOException stops the loop for the remaining times, but it is only logged and the
            // method still returns true.
            log.error("Unable to apply spatial copy modifier, {}", ExceptionUtils.getMessage(e));
        }
        return true;
    }

    private IndexMap getIndexMap(Geometry geometry) {
        // Finds the grid cell indices of the geometry that lie inside the polygons. Returns null
        // when none do, otherwise an IndexMap over those indices.
        int[] rasterCellsInsidePolygon = GridUtils.getIndicesInsidePolygon(polygons, geometry);
        return rasterCellsInsidePolygon.length == 0 ? null :
               new IndexMap(new int[rasterCellsInsidePolygon.length], rasterCellsInsidePolygon);
    }

    @Override
    public void marshall(final FastBufferedOutputStream os) throws IOException {
        SpatialTimeSeriesModifierUtils.marshallPolygons(os, polygons);
        // Polygons first, then the series, which is the order the stream constructor reads them
        // back.
        timeSeriesArray.marshal(os, os::write, false, false);
    }

    @Override
    public TimeSeriesModifierType getType() {
        return TimeSeriesModifierType.SPATIAL_PROFILE;
    }

    @Override
    public TimeSeriesModifier applyUnitConversion(final float offset, final float factor) {
        // The conversion is applied to a duplicate and wrapped in a new modifier, so this
        // instance's values stay unchanged.
        TimeSeriesArray<?> newTimeSeriesArray = this.timeSeriesArray.duplicate();
        newTimeSeriesArray.applyUnitConversion(offset, factor);
        return new SpatialProfileModifier(newTimeSeriesArray, polygons);
    }

    public GeoMultiPoints getPolygons() {
        return polygons;
    }

    public TimeSeriesArray<?> getTimeSeriesArray() {
        return timeSeriesArray.duplicate();
    }

    public String getSummary() {
        // Reads as "min...max (polygon summary)", using the series' reliable-or-doubtful extremes.
        return timeSeriesArray.getMinReliableOrDoubtful() + "..." +
               timeSeriesArray.getMaxReliableOrDoubtful() + " (" +
               SpatialTimeSeriesModifierUtils.summarizePolygons(polygons) + ")";
    }
}
