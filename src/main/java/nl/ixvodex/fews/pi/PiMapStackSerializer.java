/*
 * Writes time series content as a PI map stack XML document together with its grid files: one file
 * per time for ASCII and PCRaster, one BIL stream per series for USGS. serialize first runs
 * validate, which checks location ids and key uniqueness, records whether all series share one
 * parameter and one time step, and finds the common geo datum. Then, for each series,
 * writeGridFiles derives a grid file name, adds an entry to the PiMapStackWriter and writes the
 * grids in the format given to the constructor. The content object acts as a shared cursor, so
 * series and time indices are set on it before each read. The output dir, properties and options
 * are set before serialize.
 */
package nl.ixvodex.fews.pi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TripleKey;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.io.VirtualOutputDir;
import nl.ixvodex.util.io.VirtualOutputDirConsumer;
import nl.ixvodex.util.io.XmlSerializer;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PI serializer for map stacks
 */
public class PiMapStackSerializer implements XmlSerializer<TimeSeriesContent>, VirtualOutputDirConsumer, PropertiesConsumer {
    private static final Logger log = LogManager.getLogger();

    /**
     * When set, grid names come from this map keyed by location id instead of being built from
     * header fields, and validate then requires each location to be unique.
     */
    private Map<String, String> locationGridFileNames = null;
    /**
     * Computed by validate; when false, the parameter id is added to generated grid names so
     * series with different parameters get distinct files.
     */
    private boolean singleParameter = true;
    private boolean singleTimeStep = true;
    private VirtualOutputDir virtualOutputDir = null;
    private PiGridFileType gridFormatType = null;
    private TimeSeriesContent content = null;
    private int nrOfDecimals = 0;
    private int nrOfBits = 0;
    private PiMapStackWriter mapStackWriter = null;
    private GeoDatum geoDatum = null;
    /**
     * Index of the series being written, handed to the grid serializers because they read from the
     * same shared content object.
     */
    private int timeSeriesIndex = -1;
    private boolean useCornerCoordinate = false;
    private boolean writeHeadersOnly = false;
    private String fileNameDateTimePattern = null;

    public PiMapStackSerializer(PiGridFileType aGridFormatType) {
        gridFormatType = aGridFormatType;
    }

    public void serialize(TimeSeriesContent aContent, XMLStreamWriter writer, String mapStackFileName) throws Exception {
        content = aContent;
        // In header-only mode, content without times is allowed and map entries are written with
        // an empty time array.
        if (content.getContentTimeCount() == 0 && !writeHeadersOnly)
            throw new Exception("At least one grid is required to write a map stack");

        // Must run before the writer is created, because the geoDatum it finds is handed to the
        // writer.
        validate(); // sets singleParameter and singleTimeStep

        mapStackWriter = new PiMapStackWriter(writer, mapStackFileName);
        mapStackWriter.setGeoDatum(geoDatum);
        mapStackWriter.setTimeZone(content.getDefaultTimeZone());
        mapStackWriter.setAllowEmptyMapStack(writeHeadersOnly);
        try {
            Set<TimeSeriesHeader> ensembleHeaders = null;
            for (int i = 0, n = content.getTimeSeriesCount(); i < n; i++) {
                timeSeriesIndex = i;
                content.setTimeSeriesIndex(timeSeriesIndex);
                TimeSeriesHeader header = content.getTimeSeriesHeader();

                // For USGS, series that differ only in ensemble member index share one key, a
                // header copy with index 0, so only the first of them is written.
                if (header.getEnsembleId() != null && gridFormatType == PiGridFileType.USGS) {
                    if (ensembleHeaders == null)
                        ensembleHeaders = new HashSet<TimeSeriesHeader>();
                    DefaultTimeSeriesHeader ensembleHeader = new DefaultTimeSeriesHeader(header);
                    ensembleHeader.setEnsembleMemberIndex(0);
                    if (!ensembleHeaders.add(ensembleHeader))
                        continue;
                }

                writeGridFiles();
            }

        } finally {
            mapStackWriter.close();
        }
    }

    private void writeGridFiles() throws Exception {
        String gridName = getGridName();
        // A null name means locationGridFileNames has no entry for this location; the series is
        // skipped after the warning.
        if (gridName == null)
            return;

        TimeSeriesHeader header = content.getTimeSeriesHeader();

        mapStackWriter.setTimeZone(content.getDefaultTimeZone());
        if (writeHeadersOnly) {
            Period period = content.getTimeSeriesPeriod();
            mapStackWriter.addMap(gridName, gridFormatType, header, period, Clasz.longs.emptyArray());
        } else {
            long[] times = getTimes();
            // The period spans the first to the last available time; with no available times it is
            // Period.NEVER.
            Period period = times.length == 0 ? Period.NEVER : new Period(times[0], times[times.length - 1]);
            mapStackWriter.addMap(gridName, gridFormatType, header, period, times);
            switch (gridFormatType) {
                case ASCII:
                    writeAsciiFile(gridName);
                    break;
                case PCRGRID:
                    writePcRasterFile(gridName);
                    break;
                case USGS:
                    writeBilFile(gridName);
            }
        }
    }

    private String getGridName() {
        String gridName;
        TimeSeriesHeader header = content.getTimeSeriesHeader();
        // Example: location "L1" and parameter "Q", in content with several parameters but one
        // time step, give "L1_Q"; for ASCII this becomes "L1_Q????.???" below.
        if (locationGridFileNames == null) {
            List<String> args = new ArrayList<String>();
            args.add(header.getLocationId());
            if (!singleParameter)
                args.add(header.getParameterId());
            if (!singleTimeStep)
                args.add(header.getTimeStep().getEncoded());

            // characters not allowed in file names are replaced by '_'
            gridName = FileUtils.replaceInvalidFileNameChars(TextUtils.join(args, '_'), '_');
        } else {
            gridName = locationGridFileNames.get(header.getLocationId());
            if (gridName == null) {
                log.warn("Could not find grid name for location: {}", header.getLocationId());
                return null;
            }
        }
        // With a date-time pattern, the pattern is embedded in single quotes, e.g. "L1" and
        // "yyyyMMddHH" give "L1'yyyyMMddHH'.asc"; writeAsciiFile later replaces the quoted part
        // with each formatted time.
        if (fileNameDateTimePattern != null && gridFormatType == PiGridFileType.ASCII) {
            return String.format("%s'%s'.asc", gridName, fileNameDateTimePattern);
        } else if (gridFormatType == PiGridFileType.ASCII && gridName
                .indexOf('?') == -1) {
            gridName += "????.???";
        } else if (gridFormatType == PiGridFileType.PCRGRID && gridName
                .indexOf('?') == -1) {
            gridName += ".???";
        } else if (gridFormatType == PiGridFileType.USGS && FileUtils.getFileExt(gridName).isEmpty()) {
            gridName += ".bil";
        }
        return gridName;
    }

    private void writeAsciiFile(String gridName) throws Exception {
        EsriAsciiGridSerializer gridSerializer = new EsriAsciiGridSerializer();
        if (useCornerCoordinate)
            gridSerializer.setFirstCellCoordinateType(EsriAsciiGridUtils.FirstCellCoordinate.CORNER);
        gridSerializer.setTimeSeriesIndex(timeSeriesIndex);
        for (int i = 0, n = content.getContentTimeCount(); i < n; i++) {
            content.setContentTimeIndex(i);
            // Times without data are skipped, but the file name still uses index i, so numbering
            // follows content positions rather than the count of written files.
            if (!content.isTimeAvailable())
                continue;
            String fileName;
            if (fileNameDateTimePattern != null) {
                Date date = new Date(content.getTime());
                FastDateFormat dateFormat = FastDateFormat
                        .getInstance(fileNameDateTimePattern, content.getDefaultTimeZone(), Locale.US, null);
                fileName = gridName.replace(String.format("'%s'", fileNameDateTimePattern), dateFormat.format(date));
            } else {
                fileName = PiMapStackUtils.replacePattern(gridName, i, content.getContentTimeCount());
            }
            LineWriter writer = virtualOutputDir.getWriter(fileName);
            try {
                gridSerializer.setContentTimeIndex(i);
                gridSerializer.serialize(content, writer, fileName);
            } finally {
                writer.close();
            }
        }
    }

    private void writePcRasterFile(String gridName) throws Exception {
        PcRasterSerializer gridSerializer = new PcRasterSerializer();
        gridSerializer.setTimeSeriesIndex(timeSeriesIndex);
        for (int i = 0, n = content.getContentTimeCount(); i < n; i++) {
            content.setContentTimeIndex(i);
            if (!content.isTimeAvailable())
                continue;
            String fileName = PiMapStackUtils.replacePattern(gridName, i, content.getContentTimeCount());
            // PCRaster grids are written directly to a File under the output dir's name, not
            // through a virtual writer.
            File file = new File(virtualOutputDir.getName(), fileName);
            gridSerializer.setContentTimeIndex(i);
            gridSerializer.serialize(content, file);
        }
    }

    private void writeBilFile(String gridName) throws Exception {
        PiBilSerializer gridSerializer = new PiBilSerializer();
        gridSerializer.setDecimalPlaces(nrOfDecimals);
        gridSerializer.setNrOfBits(nrOfBits);
        TimeSeriesHeader header = content.getTimeSeriesHeader();
        gridSerializer.setParameterId(header.getParameterId());
        gridSerializer.setLocationId(header.getLocationId());
        gridSerializer.setTimeStep(header.getTimeStep());
        gridSerializer.setVirtualOutputDir(virtualOutputDir);

        // One BIL stream per series; the serializer reads all times of the current series from
        // content.
        BufferedOutputStream outputStream = virtualOutputDir.getOutputStream(gridName);
        try {
            gridSerializer.serialize(content, outputStream, gridName);
        } finally {
            outputStream.close();
        }
    }

    private long[] getTimes() {
        // Allocated for all times, then trimmed to the j available ones; e.g. 5 times with 2
        // unavailable yield 3 entries.
        long[] times = new long[content.getContentTimeCount()];
        int j = 0;
        for (int i = 0, n = content.getContentTimeCount(); i < n; i++) {
            content.setContentTimeIndex(i);
            if (content.isTimeAvailable())
                times[j++] = content.getTime();
        }
        return LongArrayUtils.resize(times, j);
    }

    private void validate() throws Exception {
        // Reset so that repeated serialize calls on the same instance do not reuse earlier
        // results.
        singleParameter = true;
        singleTimeStep = true;
        geoDatum = null;

        String parameterId = null;
        TimeStep timeStep = null;
        Set<Object> keys = new HashSet<Object>();
        Set<TimeSeriesHeader> ensembleHeaders = null;

        for (int i = 0, n = content.getTimeSeriesCount(); i < n; i++) {
            content.setTimeSeriesIndex(i);
            TimeSeriesHeader header = content.getTimeSeriesHeader();

            String location = header.getLocationId();
            if (location == null)
                throw new IllegalArgumentException("Location id is required for map stack");

            // Same ensemble deduplication as in serialize, so only series that will be written are
            // checked.
            if (header.getEnsembleId() != null && gridFormatType == PiGridFileType.USGS) {
                if (ensembleHeaders == null)
                    ensembleHeaders = new HashSet<TimeSeriesHeader>();
                DefaultTimeSeriesHeader ensembleHeader = new DefaultTimeSeriesHeader(header);
                ensembleHeader.setEnsembleMemberIndex(0);
                if (!ensembleHeaders.add(ensembleHeader))
                    continue;
            }

            String parameter = header.getParameterId();
            TimeStep step = header.getTimeStep();
            if (locationGridFileNames == null) {
                // Without a name map, two series with equal parameter, location and time step fail
                // here, because generated names would not tell them apart.
                if (!keys.add(new TripleKey(parameter, location, step)))
                    throw new Exception("Multiple time series with same parameter, location, time step combination detected");
            } else {
                if (!keys.add(location))
                    throw new Exception("Multiple time series with same location detected");
            }

            // The first series sets the reference values; any later difference turns the single
            // flags off for good.
            if (i == 0) {
                parameterId = parameter;
                timeStep = step;
            } else {
                if (singleParameter && !TextUtils.equals(parameterId, parameter))
                    singleParameter = false;
                if (singleTimeStep && !ObjectUtils.equals(timeStep, step))
                    singleTimeStep = false;
            }
            // Only non-null geometries are compared: the first sets geoDatum, and every other one
            // must be equal to it.
            for (int j = 0, n2 = content.getContentTimeCount(); j < n2; j++) {
                content.setContentTimeIndex(j);
                Geometry geometry = content.getGeometry();
                if (geometry != null)
                    if (geoDatum == null)
                        geoDatum = geometry.getGeoDatum();
                    else if (!geoDatum.equals(geometry.getGeoDatum()))
                        throw new Exception("All coverages should have the same geo datum");
            }
        }
    }

    public void setVirtualOutputDir(VirtualOutputDir aVirtualOutputDir) {
        virtualOutputDir = aVirtualOutputDir;
    }

    /** Sets the properties being read from the config file, that control the writing process.
     * @param aProperties the properties applicable to this serializer
     */
    public void setProperties(Properties aProperties) {
        // Null when the property is absent, which selects replacePattern naming for ASCII files.
        fileNameDateTimePattern = aProperties.getString("fileNameDateTimePattern", null);
    }

    public void setLocationGridFileNames(java.util.Map<String, String> locationGridFileNames) {
        this.locationGridFileNames = ObjectUtils.unsafe(locationGridFileNames);
    }

    public void setNrOfDecimals(int nrOfDecimals) {
        this.nrOfDecimals = nrOfDecimals;
    }

    public void setNrOfBits(int nrOfBits) {
        this.nrOfBits = nrOfBits;
    }

    public void setUseCornerCoordinate(boolean useCornerCoordinate) {
        this.useCornerCoordinate = useCornerCoordinate;
    }

    /**
     * When true, serialize writes only map stack entries spanning each series' period and no grid
     * files.
     */
    public void setWriteHeadersOnly(boolean writeHeadersOnly) {
        this.writeHeadersOnly = writeHeadersOnly;
    }
}
