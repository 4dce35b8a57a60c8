/*
 * Static helpers shared by spatial modifiers. One merges a coverage into a time series slot,
 * creating the slot's coverage if there is none. Another pair writes polygons to a stream as a
 * length-prefixed shapefile block and reads them back, and the rest build localized summary text
 * for periods and polygons.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.io.ChunkedByteArrayOutputStream;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.io.FastByteArrayInputStream;
import nl.ixvodex.util.io.ShapeFileReader;
import nl.ixvodex.util.io.ShapeFileType;
import nl.ixvodex.util.io.ShapeFileWriter;

final class SpatialTimeSeriesModifierUtils {
    private SpatialTimeSeriesModifierUtils() {
    }

    static void applySpatialModifier(TimeSeriesArray<?> arrayToModify, int index,
        Coverage coverageToAdd) throws IOException {
        // An existing coverage is changed in place; otherwise a new coverage on the added
        // coverage's geometry receives the modifier and is stored at the index.
        Coverage result = arrayToModify.getCoverage(index);
        if (result != null)
            result.applyModifier(coverageToAdd);
        else {
            result = new Coverage(coverageToAdd.getGeometry());
            result.applyModifier(coverageToAdd);
            arrayToModify.setValue(index, result);
        }
    }

    static void marshallPolygons(FastBufferedOutputStream os, GeoMultiPoints polygons) throws IOException {
        // The polygons are written to an in-memory shapefile first so their byte length is known
        // before anything reaches the output stream.
        final ChunkedByteArrayOutputStream bos = new ChunkedByteArrayOutputStream("polygons.sll");
        try (ShapeFileWriter sfw = new ShapeFileWriter(bos, ShapeFileType.POLYGON, false,
            true, Clasz.bytes.emptyArray())) {
            sfw.write(polygons);
        }
        // The length is written as an int ahead of the bytes; unmarshallPolygons reads exactly
        // that many bytes back.
        os.writeInt((int) bos.size());
        bos.writeTo(os);
    }

    static GeoMultiPoints unmarshallPolygons(FastBufferedInputStream is) throws IOException {
        final int size = is.readInt();
        final byte[] sll = is.readBytes(size);

        // The block is parsed as WGS 1984, the datum SpatialProfileModifier converts polygons to
        // before writing them.
        try (ShapeFileReader sfr = new ShapeFileReader(new FastByteArrayInputStream(sll), GeoDatum.WGS_1984,
            false, true)) {
            return sfr.readAll();
        }
    }

    static String summarizePeriod(Period period, FastDateFormat dateTimeFormat) {
        // Builds "<From> start <To> end" with localized words, formatting both ends with the given
        // format.
        return SpatialTimeSeriesModifierUtilsMessages.get("Summary.From") + " " + dateTimeFormat.format(period.getStartTime()) +
               " " + SpatialTimeSeriesModifierUtilsMessages.get("Summary.To") + " " + dateTimeFormat.format(period.getEndTime());
    }

    static String summarizePolygons(GeoMultiPoints polygons) {
        // Gives the total part count and total point count across all polygons, e.g. "2 parts, 14
        // points" with localized words.
        return GeoPointUtils.getCumulativePartCount(polygons) + " " + SpatialTimeSeriesModifierUtilsMessages.get("Summary.Parts") + ", " +
               GeoPointUtils.getCumulativeSize(polygons) + " " + SpatialTimeSeriesModifierUtilsMessages.get("Summary.Points");
    }
}
