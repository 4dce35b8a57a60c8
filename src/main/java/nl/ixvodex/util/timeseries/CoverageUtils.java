/*
 * Reads and writes a single coverage grid through the time series parsing and serializing layer.
 * Both read overloads set up a SimpleTimeSeriesContentHandler for coverage series with the given
 * default geodatum. They let the parser fill it, then return the coverage at index 0 of the first
 * series. The write method does the reverse: it wraps the coverage in a one-entry series and hands
 * that to the serializer.
 */
package nl.ixvodex.util.timeseries;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.Parser;
import nl.ixvodex.util.io.Serializer;

public final class CoverageUtils {
    private CoverageUtils() {}

    /**
     * Returns null when the parsed content holds no series or the first series has no entries; any
     * further series or entries are dropped.
     */
    public static Coverage read(File file, Parser<TimeSeriesContentHandler> parser, GeoDatum defaultGeoDatum) throws IOException {
        Arguments.require.notNull(file).notNull(parser).notNull(defaultGeoDatum);
        SimpleTimeSeriesContentHandler handler = new SimpleTimeSeriesContentHandler();
        // The series type and default geodatum are set before parse runs, because the handler is
        // filled during that call.
        handler.setTimeSeriesType(TimeSeriesArray.Type.COVERAGE);
        handler.setDefaultGeoDatum(defaultGeoDatum);
        FileUtils.parse(file, parser, handler);
        TimeSeriesArrays tsas = handler.getTimeSeriesArrays();
        if (tsas.isEmpty()) return null;
        TimeSeriesArray tsa = tsas.get(0);
        if (tsa.isEmpty()) return null;
        return tsa.getCoverage(0);
    }

    /**
     * Same steps as the file overload, but reads from an already open stream; source must be
     * non-null and is passed on to IOUtils.parse with the stream.
     */
    public static Coverage read(FastBufferedInputStream inputStream, String source, Parser<TimeSeriesContentHandler> parser, GeoDatum defaultGeoDatum) throws IOException {
        Arguments.require.notNull(inputStream).notNull(source).notNull(parser).notNull(defaultGeoDatum);
        SimpleTimeSeriesContentHandler handler = new SimpleTimeSeriesContentHandler();
        handler.setTimeSeriesType(TimeSeriesArray.Type.COVERAGE);
        handler.setDefaultGeoDatum(defaultGeoDatum);
        IOUtils.parse(inputStream, source, parser, handler);
        TimeSeriesArrays tsas = handler.getTimeSeriesArrays();
        if (tsas.isEmpty()) return null;
        TimeSeriesArray tsa = tsas.get(0);
        if (tsa.isEmpty()) return null;
        return tsa.getCoverage(0);
    }

    public static void write(File file, Coverage coverage, Serializer<TimeSeriesContent> serializer, float missingValue) throws IOException {
        Arguments.require.notNull(file).notNull(coverage).notNull(serializer);
        // The coverage becomes the original value at time 0 of a header-less series, so reading
        // the written file with read returns it at index 0.
        TimeSeriesArray<TimeSeriesHeader> tsa = new TimeSeriesArray<>(TimeSeriesArray.Type.COVERAGE, TimeSeriesHeader.NONE);
        tsa.putOriginal(0L, coverage);
        TimeSeriesArrays tsas = new TimeSeriesArrays(tsa);
        SimpleTimeSeriesContent content = new SimpleTimeSeriesContent(tsas);
        // Unlike the other arguments, missingValue is not checked; it becomes the content's
        // default missing value.
        content.setDefaultMissingValue(missingValue);
        FileUtils.write(file, content, serializer);
    }
}
