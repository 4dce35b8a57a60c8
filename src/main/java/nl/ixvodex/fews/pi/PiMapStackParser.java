/*
 * Reads a PI map stack XML document and passes each grid it references to a time series content
 * handler. The public parse creates a PiMapStacksReader over the XML stream. For each map stack
 * entry, the private parse fills one shared header with location, parameter and time step, then
 * dispatches on the format type to an ASCII, PCRaster or USGS grid reader. Grids reach the caller
 * through an inner wrapper handler that forwards the shared header with a rising ensemble member
 * index. That wrapper also uses the map stack's geo datum when the stack declares one. Grid files
 * are looked up through the virtual input dir set by setVirtualInputDir.
 */
package nl.ixvodex.fews.pi;

import java.io.BufferedInputStream;
import java.io.File;

import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.VirtualInputDir;
import nl.ixvodex.util.io.VirtualInputDirConsumer;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.LockableContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PI parser for map stacks
 */
public class PiMapStackParser implements XmlParser<TimeSeriesContentHandler>, VirtualInputDirConsumer {
    private static final Logger log = LogManager.getLogger();

    /**
     * Single header instance reused for every map stack; the loop in parse overwrites its fields
     * and the wrapper handler forwards this same object to the target handler.
     */
    private final DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();

    private VirtualInputDir virtualInputDir = null;
    private PiMapStacksReader mapStackReader = null;
    private LockableContentHandler contentHandler = null;
    private String virtualFileName = null;


    public void parse(XMLStreamReader reader, String virtualFileName, TimeSeriesContentHandler aContentHandler)
            throws Exception {
        this.virtualFileName = virtualFileName;

        mapStackReader = new PiMapStacksReader(reader, virtualFileName, aContentHandler.getDefaultTimeZone(), aContentHandler.getDefaultGeoDatum());
        try {
            parse(aContentHandler);
        } finally {
            // The reader is closed even when parsing a grid throws.
            mapStackReader.close();
        }
    }

    /** Parses the map stacks and their referenced grid files into a ContentHandler
     * @param aContentHandler the content handler that receives the grids
     */
    private void parse(final TimeSeriesContentHandler aContentHandler) throws Exception {
        GeoDatum geoDatum = getGeoDatum(aContentHandler);
        // All grid parsers write through this wrapper, so whatever header they pass to
        // setNewTimeSeriesHeader is replaced by timeSeriesHeader.
        contentHandler = new MapStackLockableContentHandler(aContentHandler, geoDatum);
        contentHandler.setLockedHeader(timeSeriesHeader);
        contentHandler.setHeaderLocked(true);

        while (mapStackReader.next()) {
            timeSeriesHeader.setLocationId(mapStackReader.getLocationId());
            timeSeriesHeader.setParameterId(mapStackReader.getParameterId());
            timeSeriesHeader.setTimeStep(mapStackReader.getTimeStep());
            // Reset to -1 so that the first setNewTimeSeriesHeader call of this map stack
            // increments it to member index 0.
            timeSeriesHeader.setEnsembleMemberIndex(-1);
            aContentHandler.setComment(mapStackReader.getComment());

            long[] times = mapStackReader.getTimes();
            // A format type without a case here is skipped without any message.
            switch (mapStackReader.getFormatType()) {
                case ASCII:
                    parseAscii(times);
                    break;
                case PCRGRID:
                    parsePcRaster(times);
                    break;
                case USGS:
                    parseUsgs(times);
            }
        }
    }

    private void parseAscii(long[] times) throws Exception {
        String patternFileName = mapStackReader.getFileName();
        // Called once per map stack before the time loop, so all grids of this stack share one
        // ensemble member index.
        contentHandler.setNewTimeSeriesHeader(timeSeriesHeader);

        EsriAsciiGridParser gridParser = new EsriAsciiGridParser();
        for (int timeIndex = 0; timeIndex < times.length; timeIndex++) {
            gridParser.setTime(times[timeIndex]);
            // format relative file path (it contains a pattern)
            String gridFileName = PiMapStackUtils.replacePattern(patternFileName, timeIndex, times, contentHandler.getDefaultTimeZone());
            // A missing grid is logged as an error but does not stop parsing; a null coverage is
            // applied at that time instead, so the series keeps one entry per time.
            if (!virtualInputDir.exists(gridFileName)) {
                log.error("{} referenced in {} is missing", gridFileName, virtualFileName);
                // create an empty coverage with missing values at current time and continue the process
                contentHandler.setTime(times[timeIndex]);
                contentHandler.setCoverageValues(null);
                contentHandler.applyCurrentFields();
            } else {
                LineReader reader = virtualInputDir.getReader(gridFileName);
                try {
                    gridParser.parse(reader, gridFileName, contentHandler); // sets requested time and triggers applyCurrentFields
                } finally {
                    reader.close();
                }
            }
        }
    }

    private void parsePcRaster(long[] times) throws Exception {
        String patternFileName = mapStackReader.getFileName();
        contentHandler.setNewTimeSeriesHeader(timeSeriesHeader);

        PcRasterParser gridParser = new PcRasterParser();
        for (int timeIndex = 0; timeIndex < times.length; timeIndex++) {
            gridParser.setTime(times[timeIndex]);
            // format relative file path (it contains a pattern)
            String gridFileName = PiMapStackUtils.replacePattern(patternFileName, timeIndex, times.length);
            // Unlike ASCII, a missing PCRaster grid is only logged at debug level and also becomes
            // a missing value grid.
            if (!virtualInputDir.exists(gridFileName)) {
                if (log.isDebugEnabled())
                    log.debug("{} is missing, assume missing value grid", gridFileName);
                // create an empty coverage with missing values at current time and continue the process
                contentHandler.setTime(times[timeIndex]);
                contentHandler.setCoverageValues(null);
                contentHandler.applyCurrentFields();
            } else {
                // Relative names are resolved against the directory of the map stack file, because
                // the PCRaster parser takes a File rather than a reader from the virtual input
                // dir; for example, stack "in/stack.xml" and grid "rain.001" give "in/rain.001".
                File gridFile = new File(gridFileName);
                if (!gridFile.isAbsolute()) {
                    File mapStackFile = new File(virtualFileName);
                    File mapStackDir = mapStackFile.getParentFile();
                    gridFile = new File(mapStackDir, gridFileName);
                }
                gridParser.parse(gridFile, contentHandler); // sets requested time and triggers applyCurrentFields
            }
        }
    }

    private void parseUsgs(long[] times) throws Exception {
        // The BIL parser gets all times at once and reads the single file named by the map stack
        // entry. Unlike the other formats, no setNewTimeSeriesHeader call is made here.
        PiBilParser parser = new PiBilParser();
        parser.setTimes(times);
        parser.setVirtualInputDir(virtualInputDir);
        parser.setOverrulingHeaderFileName(mapStackReader.getHeaderFileName());
        BufferedInputStream inputStream = virtualInputDir.getInputStream(mapStackReader.getFileName());
        try {
            parser.parse(inputStream, mapStackReader.getFileName(), contentHandler);
        } finally {
            if (inputStream != null)
                inputStream.close();
        }
    }

    public void setVirtualInputDir(VirtualInputDir aVirtualInputDir) {
        this.virtualInputDir = aVirtualInputDir;
    }

    private class MapStackLockableContentHandler extends LockableContentHandler {

        private final TimeSeriesContentHandler targetContentHandler;
        private final GeoDatum geoDatum;

        public MapStackLockableContentHandler(TimeSeriesContentHandler aContentHandler, GeoDatum aGeoDatum) {
            super(aContentHandler);
            targetContentHandler = aContentHandler;
            geoDatum = aGeoDatum;
        }

        /**
         * Ignores the header argument. After parse resets the index to -1, the first call of a map
         * stack forwards member 0, the next member 1, and so on.
         */
        @Override
        public void setNewTimeSeriesHeader(TimeSeriesHeader newTimeSeriesHeader) {
            // every new header is passed on as the next ensemble member of the locked header
            timeSeriesHeader.setEnsembleMemberIndex(timeSeriesHeader.getEnsembleMemberIndex() + 1);
            targetContentHandler.setNewTimeSeriesHeader(timeSeriesHeader);
        }

        @Override
        public GeoDatum getDefaultGeoDatum() {
            return geoDatum;
        }
    }

    private GeoDatum getGeoDatum(TimeSeriesContentHandler aContentHandler) {
        GeoDatum mapStackGeoDatum = mapStackReader.getGeoDatum();
        // A geo datum declared in the map stack wins; otherwise the caller's handler default is
        // used.
        return mapStackGeoDatum != null ? mapStackGeoDatum : aContentHandler.getDefaultGeoDatum();
    }
}
