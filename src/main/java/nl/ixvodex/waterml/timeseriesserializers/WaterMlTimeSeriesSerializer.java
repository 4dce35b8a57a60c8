/*
 * Turns a GetObservation result into WaterML 2.0 XML through a StAX writer. serialize writes the
 * document shell and metadata, then walks the content's time series by index and hands each one to
 * writeObservation, which writes one observation and its points. Both methods share two pieces of
 * instance state: the writer stored at the start of serialize, and the date format whose time zone
 * serialize sets before any time is formatted. So formatTime and writeElement only give correct
 * output inside a serialize call. The gml ids of each observation share a 1-based number, which
 * keeps them unique within one document.
 */
package nl.ixvodex.waterml.timeseriesserializers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.io.XmlSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.waterml.server.WaterMlObservationsContent;

/**
 * Writes a GetObservation result as a WaterML 2.0 collection: one om:OM_Observation per time
 * series, its location as feature of interest, its parameter as observed property and its values
 * as wml2:MeasurementTimeseries points. Times carry the offset of the content's default time zone;
 * a missing value is written as an empty wml2:value with xsi:nil="true". The writer is kept in a
 * field for the helper methods, so one instance must not serialize two documents at once.
 */
public class WaterMlTimeSeriesSerializer implements XmlSerializer<WaterMlObservationsContent> {

    public static final String WML2_NAMESPACE = "http://www.opengis.net/waterml/2.0";
    public static final String OM_NAMESPACE = "http://www.opengis.net/om/2.0";
    public static final String GML_NAMESPACE = "http://www.opengis.net/gml/3.2";
    public static final String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";
    public static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * The XXX pattern writes the offset as, for example, +01:00, and Z for a zero offset; the time
     * zone is replaced at the start of every serialize call.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
    private XMLStreamWriter writer = null;

    public WaterMlTimeSeriesSerializer() {
    }

    @Override
    public void serialize(WaterMlObservationsContent observations, XMLStreamWriter writer, String virtualFileName) throws Exception {
        // Stored before anything is written, because writeElement and writeObservation write
        // through this field, not through the parameter.
        this.writer = writer;
        final TimeSeriesContent content = observations.getTimeSeriesContent();
        // Must happen before generationDate is formatted below. Example: 12:00:00 UTC in a zone at
        // +01:00 comes out as 13:00:00+01:00.
        dateFormat.setTimeZone(content.getDefaultTimeZone());

        writer.writeStartDocument();
        writer.writeStartElement("wml2", "Collection", WML2_NAMESPACE);
        writer.writeNamespace("wml2", WML2_NAMESPACE);
        writer.writeNamespace("om", OM_NAMESPACE);
        writer.writeNamespace("gml", GML_NAMESPACE);
        writer.writeNamespace("xlink", XLINK_NAMESPACE);
        writer.writeNamespace("xsi", XSI_NAMESPACE);
        writer.writeAttribute("xsi", XSI_NAMESPACE, "schemaLocation",
                WML2_NAMESPACE + " http://schemas.opengis.net/waterml/2.0/waterml2.xsd");
        // The fixed ids collection and documentMetadata cannot clash with the numbered ids of the
        // observations, because those always end in a dot and a number.
        writer.writeAttribute("gml", GML_NAMESPACE, "id", "collection");

        writer.writeStartElement("wml2", "metadata", WML2_NAMESPACE);
        writer.writeStartElement("wml2", "DocumentMetadata", WML2_NAMESPACE);
        writer.writeAttribute("gml", GML_NAMESPACE, "id", "documentMetadata");
        // The wall clock at serialization time, so the same content serialized twice gives
        // different documents.
        writeElement("wml2", WML2_NAMESPACE, "generationDate", formatTime(System.currentTimeMillis()));
        writeElement("wml2", WML2_NAMESPACE, "generationSystem", observations.getRegionName());
        writer.writeEndElement();//DocumentMetadata
        writer.writeEndElement();//metadata

        for (int i = 0, n = content.getTimeSeriesCount(); i < n; i++) {
            // The index must be set before writeObservation, which reads the header and times of
            // the current series through content. i + 1 makes the first series number 1, giving
            // ids such as observation.1 and timeseries.1.
            content.setTimeSeriesIndex(i);
            writer.writeStartElement("wml2", "observationMember", WML2_NAMESPACE);
            writeObservation(content, observations.getRequestPeriod(), i + 1);
            writer.writeEndElement();//observationMember
        }

        writer.writeEndElement();//Collection
        writer.writeEndDocument();
        writer.flush();
    }

    private void writeObservation(TimeSeriesContent content, Period requestPeriod, int number) throws XMLStreamException {
        final TimeSeriesHeader header = content.getTimeSeriesHeader();
        writer.writeStartElement("om", "OM_Observation", OM_NAMESPACE);
        writer.writeAttribute("gml", GML_NAMESPACE, "id", "observation." + number);

        // The phenomenon time is the requested period; the result time its end.
        final Period period = requestPeriod != null ? requestPeriod : content.getTimeSeriesPeriod();
        // Both bounds go through formatTime, so they carry the offset of the content's default
        // time zone, as the points do.
        writer.writeStartElement("om", "phenomenonTime", OM_NAMESPACE);
        writer.writeStartElement("gml", "TimePeriod", GML_NAMESPACE);
        writer.writeAttribute("gml", GML_NAMESPACE, "id", "phenomenonTime." + number);
        writeElement("gml", GML_NAMESPACE, "beginPosition", formatTime(period.getStartTime()));
        writeElement("gml", GML_NAMESPACE, "endPosition", formatTime(period.getEndTime()));
        writer.writeEndElement();//TimePeriod
        writer.writeEndElement();//phenomenonTime
        writer.writeStartElement("om", "resultTime", OM_NAMESPACE);
        writer.writeStartElement("gml", "TimeInstant", GML_NAMESPACE);
        writer.writeAttribute("gml", GML_NAMESPACE, "id", "resultTime." + number);
        writeElement("gml", GML_NAMESPACE, "timePosition", formatTime(period.getEndTime()));
        writer.writeEndElement();//TimeInstant
        writer.writeEndElement();//resultTime

        // Qualifiers are the procedure, as the request's procedure parameter names them.
        if (header.getQualifierCount() > 0) {
            // Only the first qualifier is written; any further qualifiers of the header do not
            // appear in the output.
            writer.writeEmptyElement("om", "procedure", OM_NAMESPACE);
            writer.writeAttribute("xlink", XLINK_NAMESPACE, "href", header.getQualifierId(0));
        }
        writer.writeEmptyElement("om", "observedProperty", OM_NAMESPACE);
        writer.writeAttribute("xlink", XLINK_NAMESPACE, "href", header.getParameterId());
        if (header.getParameterName() != null)
            writer.writeAttribute("xlink", XLINK_NAMESPACE, "title", header.getParameterName());
        writer.writeEmptyElement("om", "featureOfInterest", OM_NAMESPACE);
        writer.writeAttribute("xlink", XLINK_NAMESPACE, "href", header.getLocationId());
        if (header.getLocationName() != null)
            writer.writeAttribute("xlink", XLINK_NAMESPACE, "title", header.getLocationName());

        writer.writeStartElement("om", "result", OM_NAMESPACE);
        writer.writeStartElement("wml2", "MeasurementTimeseries", WML2_NAMESPACE);
        writer.writeAttribute("gml", GML_NAMESPACE, "id", "timeseries." + number);
        writer.writeStartElement("wml2", "defaultPointMetadata", WML2_NAMESPACE);
        writer.writeStartElement("wml2", "DefaultTVPMeasurementMetadata", WML2_NAMESPACE);
        // Without a unit, uom is left out entirely, and WaterMlTimeSeriesParser then reads a null
        // unit for this series.
        if (header.getUnit() != null) {
            writer.writeEmptyElement("wml2", "uom", WML2_NAMESPACE);
            writer.writeAttribute("code", header.getUnit());
        }
        writer.writeEmptyElement("wml2", "interpolationType", WML2_NAMESPACE);
        writer.writeAttribute("xlink", XLINK_NAMESPACE, "href", "http://www.opengis.net/def/waterml/2.0/interpolationType/Continuous");
        writer.writeEndElement();//DefaultTVPMeasurementMetadata
        writer.writeEndElement();//defaultPointMetadata

        // A time for which isTimeAvailable is false writes no point at all. A missing value, by
        // contrast, still gets a point with a nil value, so the number of points can be below
        // getContentTimeCount.
        for (int i = 0, n = content.getContentTimeCount(); i < n; i++) {
            content.setContentTimeIndex(i);
            if (!content.isTimeAvailable()) continue;
            writer.writeStartElement("wml2", "point", WML2_NAMESPACE);
            writer.writeStartElement("wml2", "MeasurementTVP", WML2_NAMESPACE);
            writeElement("wml2", WML2_NAMESPACE, "time", formatTime(content.getTime()));
            if (content.isValueMissing()) {
                // An empty element with xsi:nil="true" is what WaterMlTimeSeriesParser turns back
                // into NaN.
                writer.writeEmptyElement("wml2", "value", WML2_NAMESPACE);
                writer.writeAttribute("xsi", XSI_NAMESPACE, "nil", "true");
            } else {
                // The value text comes from content with '.' as the character argument, which
                // matches the dot that Float.parseFloat in the parser expects.
                writeElement("wml2", WML2_NAMESPACE, "value", content.getValue('.'));
            }
            writer.writeEndElement();//MeasurementTVP
            writer.writeEndElement();//point
        }

        writer.writeEndElement();//MeasurementTimeseries
        writer.writeEndElement();//result
        writer.writeEndElement();//OM_Observation
    }

    /**
     * Relies on dateFormat already having the content's time zone. Outside serialize it uses
     * whatever zone the last call set, or the JVM default before any call.
     */
    private String formatTime(long time) {
        return dateFormat.format(new Date(time));
    }

    /**
     * A null value still gives the element, only empty, so elements such as generationSystem
     * appear even when the region name is null.
     */
    private void writeElement(String prefix, String namespace, String name, String value) throws XMLStreamException {
        writer.writeStartElement(prefix, name, namespace);
        if (value != null) writer.writeCharacters(value);
        writer.writeEndElement();
    }
}
