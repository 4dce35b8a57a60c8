/*
 * Writes a TimeSeriesContent as a PI TimeSeries XML document through a StAX writer. serialize
 * stores the content, the writer and the time zone in fields, and writeHeader, writeEvents,
 * getPeriod and writeDateTime read those fields, so the helpers work only inside a serialize call
 * and one instance should not run two calls at once. For each series index, serialize moves the
 * content's series cursor, writes the header and then, unless only headers are wanted, the events.
 * getPeriod and writeEvents each walk every content time, moving the content's time index as they
 * go.
 */
package nl.ixvodex.fews.pi;

import java.util.Locale;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.XmlSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

/**
 * Writes time series content as a PI time series document, the format {@link PiTimeSeriesParser}
 * reads. Times are written in the content's default time zone, which is written as the timeZone
 * element; missing values are written as the content's default missing value.
 */
public class PiTimeSeriesSerializer implements XmlSerializer<TimeSeriesContent> {

    /**
     * Where the events of the series go: embedded in the XML as event elements, or left out so
     * only the headers are written.
     */
    public enum EventDestination {
        XML_EMBEDDED,
        /**
         * ONLY_HEADERS makes serialize skip writeEvents, so each series element holds only its
         * header.
         */
        ONLY_HEADERS
    }

    /**
     * Written as the version attribute of the root element and passed to writeTimeStep, so it can
     * change how the time step is written.
     */
    private final PiVersion version;
    private EventDestination eventDestination = EventDestination.XML_EMBEDDED;

    /**
     * These formats start in GMT, but serialize sets both to the content's default zone before any
     * date is written.
     */
    private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd", TimeZoneUtils.GMT, Locale.US, null);
    private final FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);

    /**
     * Filled by serialize and read by the private helpers instead of being passed as arguments;
     * null until the first serialize call.
     */
    private XMLStreamWriter writer = null;
    private TimeSeriesContent content = null;
    private TimeZone timeZone = null;

    public PiTimeSeriesSerializer() {
        this(PiVersion.VERSION_1_2);
    }

    public PiTimeSeriesSerializer(PiVersion version) {
        Arguments.require.notNull(version);
        this.version = version;
    }

    /**
     * Read in serialize for every series, so it takes effect only for calls made after it is set.
     */
    public void setEventDestination(EventDestination eventDestination) {
        Arguments.require.notNull(eventDestination);
        this.eventDestination = eventDestination;
    }

    @Override
    public void serialize(TimeSeriesContent content, XMLStreamWriter writer, String virtualFileName) throws Exception {
        // These fields must be assigned before any helper runs, because the helpers read them
        // rather than taking parameters.
        this.content = content;
        this.writer = writer;
        timeZone = content.getDefaultTimeZone();
        // Both formats follow the content zone so that every written date and time matches the
        // zone element written below.
        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);

        writer.writeStartDocument();
        writer.writeStartElement("TimeSeries");
        // setDefaultNamespace only binds the namespace in the writer's context; writeNamespace is
        // what emits the xmlns declaration on the TimeSeries element.
        writer.setDefaultNamespace(PiSchemaLocations.NAMESPACE);
        writer.writeNamespace("", PiSchemaLocations.NAMESPACE);
        writer.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        writer.writeAttribute("xsi:schemaLocation", PiSchemaLocations.get("pi_timeseries.xsd"));
        writer.writeAttribute("version", version.toString());

        // Zones with daylight saving are written by id, fixed zones as an offset in hours.
        if (timeZone.useDaylightTime()) {
            PiSerializerUtils.writeElement(writer, "daylightSavingObservingTimeZone", timeZone.getID());
        } else {
            PiSerializerUtils.writeElement(writer, "timeZone", String.valueOf(TimeZoneUtils.getTimeZoneOffsetHours(timeZone)));
        }

        for (int i = 0, n = content.getTimeSeriesCount(); i < n; i++) {
            // Selects the series whose header, times and values the following content calls
            // return; writeHeader, getPeriod and writeEvents all rely on this cursor.
            content.setTimeSeriesIndex(i);
            writer.writeStartElement("series");
            writeHeader(content.getTimeSeriesHeader());
            if (eventDestination == EventDestination.XML_EMBEDDED) writeEvents();
            writer.writeEndElement();
        }

        writer.writeEndElement();
        writer.writeEndDocument();
        writer.flush();
    }

    private void writeHeader(TimeSeriesHeader header) throws Exception {
        // Only a PiTimeSeriesHeader carries longName, sourceOrganisation, sourceSystem,
        // fileDescription and region; for any other header these elements are left out.
        PiTimeSeriesHeader piHeader = header instanceof PiTimeSeriesHeader ? (PiTimeSeriesHeader) header : null;
        writer.writeStartElement("header");
        writeElement("type", header.getParameterType().getName());
        writeElement("moduleInstanceId", header.getModuleInstanceId());
        // locationId and parameterId are always written, as empty text when null, unlike the
        // optional elements that writeElement skips.
        PiSerializerUtils.writeElement(writer, "locationId", header.getLocationId() == null ? "" : header.getLocationId());
        PiSerializerUtils.writeElement(writer, "parameterId", header.getParameterId() == null ? "" : header.getParameterId());
        for (int i = 0, n = header.getQualifierCount(); i < n; i++) {
            writeElement("qualifierId", header.getQualifierId(i));
        }
        writeElement("ensembleId", header.getEnsembleId());
        // An index of -1 means no member index, so the element is left out.
        if (header.getEnsembleMemberIndex() != -1) {
            writeElement("ensembleMemberIndex", String.valueOf(header.getEnsembleMemberIndex()));
        }
        writeElement("ensembleMemberId", header.getEnsembleMemberId());

        PiSerializerUtils.writeTimeStep(writer, header.getTimeStep(), timeZone, version);

        // getPeriod moves the content time index over every time; writeEvents restarts at index 0,
        // so this order does no harm.
        Period period = getPeriod(header);
        writeDateTime("startDate", period.getStartTime());
        writeDateTime("endDate", period.getEndTime());
        // Long.MIN_VALUE marks a time that is not set, so the element is omitted.
        if (header.getForecastTime() != Long.MIN_VALUE) writeDateTime("forecastDate", header.getForecastTime());
        if (header.getApprovedTime() != Long.MIN_VALUE) writeDateTime("approvedDate", header.getApprovedTime());
        PiSerializerUtils.writeElement(writer, "missVal", content.getDefaultMissingValue('.'));

        if (piHeader != null) writeElement("longName", piHeader.getLongName());
        writeElement("stationName", header.getLocationName());
        Geometry geometry = header.getGeometry();
        // Coordinates are written only for a single-point geometry; a null or multi-point geometry
        // writes no x, y or z.
        if (geometry != null && geometry.size() == 1) {
            writeElement("x", String.valueOf(geometry.getX(0)));
            writeElement("y", String.valueOf(geometry.getY(0)));
            // A NaN z means no elevation is known.
            if (!Double.isNaN(geometry.getZ(0))) writeElement("z", String.valueOf(geometry.getZ(0)));
        }
        writeElement("units", header.getUnit());
        if (piHeader != null) {
            writeElement("sourceOrganisation", piHeader.getSourceOrganisation());
            writeElement("sourceSystem", piHeader.getSourceSystem());
            writeElement("fileDescription", piHeader.getFileDescription());
        }
        if (header.getCreationTime() != Long.MIN_VALUE) {
            // Creation date and time go into two separate elements, using the same zone-adjusted
            // formats as the event times.
            writeElement("creationDate", dateFormat.format(header.getCreationTime()));
            writeElement("creationTime", timeFormat.format(header.getCreationTime()));
        }
        if (piHeader != null) writeElement("region", piHeader.getRegion());
        writer.writeEndElement();
    }

    private void writeEvents() throws XMLStreamException {
        String missingValue = content.getDefaultMissingValue('.');
        for (int i = 0, n = content.getContentTimeCount(); i < n; i++) {
            content.setContentTimeIndex(i);
            // No event is written for an unavailable time.
            if (!content.isTimeAvailable()) continue;
            long time = content.getTime();
            writer.writeEmptyElement("event");
            writer.writeAttribute("date", dateFormat.format(time));
            writer.writeAttribute("time", timeFormat.format(time));
            // A missing value is written with the same text as the header's missVal element, so a
            // reader can recognise it.
            writer.writeAttribute("value", content.isValueMissing() ? missingValue : content.getValue('.'));
            // flag is always written; flagSource, comment and user are written only when non-null.
            writer.writeAttribute("flag", String.valueOf(content.getFlag()));
            if (content.getFlagSource() != null) writer.writeAttribute("flagSource", content.getFlagSource());
            if (content.getComment() != null) writer.writeAttribute("comment", content.getComment());
            if (content.getUser() != null) writer.writeAttribute("user", content.getUser());
        }
    }

    /**
     * The first and last time of the series; for a series without events the period of the series
     * or, failing that, of the whole content. With no period at all the forecast time, or else
     * time 0, is used for both.
     */
    private Period getPeriod(TimeSeriesHeader header) {
        // Because start begins at MAX and end at MIN, start <= end holds only after at least one
        // available time; times 100 and 200 give Period(100, 200), while no times leave start >
        // end and fall through to the fallbacks.
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        for (int i = 0, n = content.getContentTimeCount(); i < n; i++) {
            content.setContentTimeIndex(i);
            if (!content.isTimeAvailable()) continue;
            start = Math.min(start, content.getTime());
            end = Math.max(end, content.getTime());
        }
        if (start <= end) return new Period(start, end);
        // The period of the series is tried before the period of the whole content.
        if (isFinite(content.getTimeSeriesPeriod())) return content.getTimeSeriesPeriod();
        if (isFinite(content.getContentPeriod())) return content.getContentPeriod();
        long time = header.getForecastTime() != Long.MIN_VALUE ? header.getForecastTime() : 0L;
        return new Period(time, time);
    }

    private static boolean isFinite(Period period) {
        // Long.MIN_VALUE and Long.MAX_VALUE mark open ends, so Period(MIN_VALUE, 500) is not
        // finite, and neither is a reversed period such as Period(500, 100).
        return period != null
                && period.getStartTime() != Long.MIN_VALUE && period.getStartTime() != Long.MAX_VALUE
                && period.getEndTime() != Long.MIN_VALUE && period.getEndTime() != Long.MAX_VALUE
                && period.getStartTime() <= period.getEndTime();
    }

    private void writeDateTime(String name, long time) throws XMLStreamException {
        // An empty element with date and time attributes, the same layout as an event's time.
        writer.writeEmptyElement(name);
        writer.writeAttribute("date", dateFormat.format(time));
        writer.writeAttribute("time", timeFormat.format(time));
    }

    /**
     * Optional elements: nothing is written for null.
     */
    private void writeElement(String name, String text) throws XMLStreamException {
        // This null check makes the element optional, unlike direct PiSerializerUtils.writeElement
        // calls.
        if (text == null) return;
        PiSerializerUtils.writeElement(writer, name, text);
    }
}
