/*
 * Reads a PI time-series file into TimeSeriesArrays in one call, and the class is marked
 * deprecated. The missing value and default time zone are set on the held
 * SimpleTimeSeriesContentHandler before read. read parses the file with PiTimeSeriesParser into
 * that handler and returns its arrays.
 */
package nl.ixvodex.fews.pi;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;

@Deprecated
public class PiTimeSeriesReader implements Closeable {
    private final File file;
    private SimpleTimeSeriesContentHandler contentHandler = new SimpleTimeSeriesContentHandler();

    public PiTimeSeriesReader(final File file) throws IOException {
        // The file is not opened here; it is parsed only in read().
        this.file = file;
    }

    public PiTimeSeriesReader(final String path) throws IOException {
        this(new File(path));
    }

    public void setMissingVal(final float missingValue) {
        contentHandler.addMissingValue(missingValue);
    }

    public void setDefaultTimeZone(final TimeZone zone) {
        contentHandler.setDefaultTimeZone(zone);
    }

    public TimeZone getTimeZone() {
        return contentHandler.getDefaultTimeZone();
    }

    public TimeSeriesArrays read() throws IOException {
        FileUtils.parse(file, new PiTimeSeriesParser(), contentHandler);
        return contentHandler.getTimeSeriesArrays();
    }

    @Override
    public void close() throws IOException {
        // After close the handler is null, so any later setter or read call throws
        // NullPointerException.
        contentHandler = null;
    }
}
