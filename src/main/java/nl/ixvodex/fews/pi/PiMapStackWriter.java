package nl.ixvodex.fews.pi;

import java.io.Closeable;
import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeStep;

/**
 * Writes a PI map stacks document, the counterpart of {@link PiMapStacksReader}:
 * <pre>
 * &lt;MapStacks version="1.2"&gt;
 *   &lt;geoDatum&gt;WGS 1984&lt;/geoDatum&gt;
 *   &lt;timeZone&gt;0.0&lt;/timeZone&gt;
 *   &lt;mapStack&gt;
 *     &lt;locationId&gt;..&lt;/locationId&gt;
 *     &lt;parameterId&gt;..&lt;/parameterId&gt;
 *     &lt;timeStep unit="hour"/&gt;
 *     &lt;startDate date=".." time=".."/&gt;
 *     &lt;endDate date=".." time=".."/&gt;
 *     &lt;file&gt;&lt;ascii file="rain????.???"/&gt;&lt;/file&gt;
 *     &lt;event date=".." time=".."/&gt;   (one per grid, for irregular time steps only)
 *   &lt;/mapStack&gt;
 * &lt;/MapStacks&gt;
 * </pre>
 * The document header is written with the first map, so the time zone and geo datum may be set until
 * then. Without a geo datum "LOCAL" is written, which the reader replaces by its default. The
 * XMLStreamWriter stays open after close().
 */
public class PiMapStackWriter implements Closeable {
    private final XMLStreamWriter writer;
    private final String virtualFileName;
    private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd", TimeZoneUtils.GMT, Locale.US, null);
    private final FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);
    private GeoDatum geoDatum = null;
    private TimeZone timeZone = TimeZoneUtils.GMT;
    private boolean allowEmptyMapStack = false;
    private boolean headerWritten = false;

    public PiMapStackWriter(XMLStreamWriter writer, String virtualFileName) {
        this.writer = writer;
        this.virtualFileName = virtualFileName;
    }

    public void setGeoDatum(GeoDatum geoDatum) {
        this.geoDatum = geoDatum;
    }

    /**
     * The time zone of the dates; only the zone set before the first map is written as timeZone.
     */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);
    }

    /**
     * When false (the default) a map without times is an error.
     */
    public void setAllowEmptyMapStack(boolean allowEmptyMapStack) {
        this.allowEmptyMapStack = allowEmptyMapStack;
    }

    public void addMap(String gridName, PiGridFileType gridFileType, TimeSeriesHeader header, Period period, long[] times) throws IOException {
        if (times.length == 0 && !allowEmptyMapStack)
            throw new IOException("Map stack " + header.getLocationId() + " " + header.getParameterId() + " has no grids in " + virtualFileName);
        try {
            writeHeader();
            writer.writeStartElement("mapStack");
            PiSerializerUtils.writeElement(writer, "locationId", header.getLocationId());
            PiSerializerUtils.writeElement(writer, "parameterId", header.getParameterId());
            TimeStep timeStep = header.getTimeStep();
            PiSerializerUtils.writeTimeStep(writer, timeStep, timeZone, PiVersion.VERSION_1_2);
            writeDateTime("startDate", period.getStartTime());
            writeDateTime("endDate", period.getEndTime());
            writer.writeStartElement("file");
            writer.writeEmptyElement(gridFileType == PiGridFileType.ASCII ? "ascii" : gridFileType == PiGridFileType.PCRGRID ? "pcrgrid" : "usgs");
            writer.writeAttribute("file", gridName);
            writer.writeEndElement();
            // The reader generates the times of regular steps from the period.
            if (!timeStep.isRegular()) {
                for (long time : times) writeDateTime("event", time);
            }
            writer.writeEndElement();
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private void writeHeader() throws XMLStreamException {
        if (headerWritten) return;
        headerWritten = true;
        writer.writeStartDocument();
        writer.writeStartElement("MapStacks");
        writer.setDefaultNamespace(PiSchemaLocations.NAMESPACE);
        writer.writeNamespace("", PiSchemaLocations.NAMESPACE);
        writer.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        writer.writeAttribute("xsi:schemaLocation", PiSchemaLocations.get("pi_mapstacks.xsd"));
        writer.writeAttribute("version", PiVersion.VERSION_1_2.toString());
        PiSerializerUtils.writeElement(writer, "geoDatum", geoDatum == null ? "LOCAL" : geoDatum.getName());
        PiSerializerUtils.writeElement(writer, "timeZone", String.valueOf(TimeZoneUtils.getTimeZoneOffsetHours(timeZone)));
    }

    private void writeDateTime(String name, long time) throws XMLStreamException {
        writer.writeEmptyElement(name);
        writer.writeAttribute("date", dateFormat.format(time));
        writer.writeAttribute("time", timeFormat.format(time));
    }

    /**
     * Ends the document; a document without maps gets only its header.
     */
    @Override
    public void close() throws IOException {
        try {
            writeHeader();
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
