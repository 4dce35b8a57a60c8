package nl.ixvodex.waterml.timeseriesparsers;

import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

/**
 * Reads the observations of a WaterML 2.0 document (a wml2:Collection, or any response that holds
 * om:OM_Observation elements): for each observation the featureOfInterest and observedProperty
 * references (xlink:href) give the location and parameter, wml2:uom the unit, and every
 * wml2:MeasurementTVP a time and a value. An empty value or xsi:nil="true" is a missing value.
 * <p>
 * An overruling header replaces the ids read from the document. With several overruling headers,
 * an observation takes the one with its location id (and parameter id, when more than one has
 * that location); an observation that matches none is skipped.
 * <p>
 * Times are ISO 8601 (with 'Z', an offset, or none for GMT), unless the property dateFormat gives a
 * pattern, which is then read in the handler's default time zone.
 */
public class WaterMlTimeSeriesParser implements XmlParser<TimeSeriesContentHandler>, PropertiesConsumer {
    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";

    private TimeSeriesHeader[] overrulingHeaders = null;
    private String dateFormatPattern = null;

    public WaterMlTimeSeriesParser() {
    }

    public void setOverrulingHeader(TimeSeriesHeader header) {
        this.overrulingHeaders = header == null ? null : new TimeSeriesHeader[]{header};
    }

    public void setOverrulingHeader(TimeSeriesHeader[] headers) {
        this.overrulingHeaders = headers;
    }

    @Override
    public void setProperties(Properties properties) {
        dateFormatPattern = properties.getString("dateFormat", null);
    }

    @Override
    public void parse(XMLStreamReader reader, String virtualFileName, TimeSeriesContentHandler handler) throws Exception {
        SimpleDateFormat dateFormat = null;
        if (dateFormatPattern != null) {
            dateFormat = new SimpleDateFormat(dateFormatPattern, Locale.US);
            dateFormat.setTimeZone(handler.getDefaultTimeZone());
        }

        String locationId = null;
        String locationName = null;
        String parameterId = null;
        String unit = null;
        boolean seriesWanted = false;
        boolean inPoint = false;
        String timeText = null;
        String valueText = null;

        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                switch (reader.getLocalName()) {
                    case "OM_Observation":
                        locationId = locationName = parameterId = unit = null;
                        seriesWanted = false;
                        break;
                    case "featureOfInterest":
                        locationId = reader.getAttributeValue(XLINK_NAMESPACE, "href");
                        locationName = reader.getAttributeValue(XLINK_NAMESPACE, "title");
                        break;
                    case "observedProperty":
                        parameterId = reader.getAttributeValue(XLINK_NAMESPACE, "href");
                        break;
                    case "uom":
                        unit = reader.getAttributeValue(null, "code");
                        break;
                    case "MeasurementTimeseries":
                        seriesWanted = false;
                        break;
                    case "MeasurementTVP":
                        // The header is set at the first point, when the series' unit is known too.
                        if (!seriesWanted) {
                            TimeSeriesHeader header = getHeader(locationId, locationName, parameterId, unit);
                            if (header == null) break;
                            // Only the ids are overruled: a unit or location name the header lacks is the document's.
                            if (header.getUnit() == null || header.getLocationName() == null) {
                                final DefaultTimeSeriesHeader completed = new DefaultTimeSeriesHeader(header);
                                if (completed.getUnit() == null) completed.setUnit(unit);
                                if (completed.getLocationName() == null) completed.setLocationName(locationName);
                                header = completed;
                            }
                            handler.setTimeSeriesHeader(header);
                            seriesWanted = true;
                        }
                        inPoint = true;
                        timeText = null;
                        valueText = null;
                        break;
                    case "time":
                        if (inPoint) timeText = reader.getElementText().trim();
                        break;
                    case "value":
                        if (inPoint) {
                            final boolean nil = "true".equals(reader.getAttributeValue(XSI_NAMESPACE, "nil"));
                            valueText = reader.getElementText().trim();
                            if (nil) valueText = "";
                        }
                        break;
                }
            } else if (event == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals("MeasurementTVP")) {
                if (inPoint && seriesWanted) {
                    if (timeText == null || timeText.isEmpty())
                        throw new Exception("Missing time in point of " + locationId + '/' + parameterId + " in " + virtualFileName);
                    handler.setTime(dateFormat == null ? XmlUtils.parseDateTimeString(timeText) : dateFormat.parse(timeText).getTime());
                    handler.setValue(valueText == null || valueText.isEmpty() ? Float.NaN : Float.parseFloat(valueText));
                    handler.applyCurrentFields();
                }
                inPoint = false;
            }
        }
    }

    private TimeSeriesHeader getHeader(String locationId, String locationName, String parameterId, String unit) {
        if (overrulingHeaders == null) {
            final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
            header.setLocationId(locationId);
            header.setLocationName(locationName);
            header.setParameterId(parameterId);
            header.setUnit(unit);
            return header;
        }
        if (overrulingHeaders.length == 1) return overrulingHeaders[0];
        TimeSeriesHeader res = null;
        for (TimeSeriesHeader header : overrulingHeaders) {
            if (!header.locationIdEquals(locationId)) continue;
            if (header.parameterIdEquals(parameterId)) return header;
            if (res == null) res = header;
        }
        return res;
    }
}
