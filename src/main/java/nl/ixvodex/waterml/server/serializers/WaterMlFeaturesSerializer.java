/*
 * Writes a WFS 2.0 FeatureCollection with one member for each PiLocation in a
 * WaterMlFeaturesContent. serialize checks that there is at least one location, stores the writer
 * in a field, writes the root with its namespace declarations, and then loops over the locations.
 * Each member holds a WaterMonitoringPoint with the location's name and a GML point position. The
 * helpers use the stored writer, so they only work within a serialize call.
 */
package nl.ixvodex.waterml.server.serializers;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.fews.pi.PiLocation;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.XmlSerializer;
import nl.ixvodex.waterml.server.WaterMlFeaturesContent;

class WaterMlFeaturesSerializer implements XmlSerializer<WaterMlFeaturesContent> {

    private XMLStreamWriter writer = null;

    public WaterMlFeaturesSerializer() {
    }

    @Override
    public void serialize(WaterMlFeaturesContent content, XMLStreamWriter writer, String virtualFileName) throws Exception {
        // A count of zero or less fails before anything is written, and the message includes the
        // virtual file name.
        if (content.getLocations().getLocationCount() <= 0) {
            throw new IOException("No Locations to be written to " + virtualFileName);
        }
        this.writer = writer;

        writer.writeStartDocument();
        writer.writeStartElement("wfs", "FeatureCollection", "");
        writer.writeAttribute("xmlns:wfs", "http://www.opengis.net/wfs/2.0");
        writer.writeAttribute("xmlns:gml", "http://www.opengis.net/gml/3.2");
        writer.writeAttribute("xmlns:gsml", "urn:cgi:xmlns:CGI:GeoSciML:2.0");
        writer.writeAttribute("xmlns:om", "http://www.opengis.net/om/2.0");
        writer.writeAttribute("xmlns:sa", "http://www.opengis.net/sampling/2.0");
        writer.writeAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
        writer.writeAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
        writer.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        writer.writeAttribute("xmlns:wml2", "http://www.opengis.net/waterml/2.0");
        writer.writeAttribute("xmlns:gmd", "http://www.isotc211.org/2005/gmd");
        writer.writeAttribute("xmlns:sf", "http://www.opengis.net/sampling/2.0");
        writer.writeAttribute("xmlns:sams", "http://www.opengis.net/samplingSpatial/2.0");
        this.writer.writeAttribute("xsi:schemaLocation", "http://www.opengis.net/om/2.0 ../observation.xsd "
                + "http://www.opengis.net/gml/3.2 http://schemas.opengis.net/gml/3.2.1/gml.xsd "
                + "http://www.opengis.net/sampling/2.0 ../samplingFeature.xsd "
                + "http://www.opengis.net/waterml/2.0 ../waterml2.xsd "
                + "http://www.opengis.net/swe/2.0 http://schemas.opengis.net/sweCommon/2.0/swe.xsd");

        for (int i = 0; i < content.getLocations().getLocationCount(); i++) {
            writeMember(content.getLocations().getItem(i));
        }
        writer.writeEndElement();
        writer.writeEndDocument();
    }

    private void writeMember(PiLocation location) throws XMLStreamException {
        writer.writeStartElement("wfs", "member", "");
        writeFeatureOfInterest(location);
        writer.writeEndElement();
    }

    private void writeFeatureOfInterest(PiLocation location) throws XMLStreamException {
        writer.writeStartElement("om", "featureOfInterest", "");
        writer.writeStartElement("wml2", "WaterMonitoringPoint", "");
        // The location id is also the base of the point's gml:id below, so id "L1" gives a point
        // id of "L1_point".
        writer.writeAttribute("gml:id", location.getId());

        writer.writeStartElement("sf", "parameter", "");
        writer.writeStartElement("om", "NamedValue", "");
        // The name element stays empty and its label is carried in the xlink:title attribute.
        writer.writeEmptyElement("om", "name", "");
        writer.writeAttribute("xlink:title", "Location name");
        writeElement("om", "value", location.getName());
        writer.writeEndElement();
        writer.writeEndElement();

        GeoPoint point = location.getGeoPoint();
        writer.writeStartElement("sams", "shape", "");
        writer.writeStartElement("gml", "Point", "");
        writer.writeAttribute("gml:id", location.getId() + "_point");
        writer.writeStartElement("gml", "pos", "");
        // srsName carries the name of the point's geodatum type.
        writer.writeAttribute("srsName", point.getType().getName());
        // The position is written as latitude, then longitude, with one space between them, so
        // 52.1 and 5.2 become "52.1 5.2".
        writer.writeCharacters(String.format("%s %s", point.getLatitude(), point.getLongitude()));
        writer.writeEndElement();//pos
        writer.writeEndElement();//Point
        writer.writeEndElement();//shape

        writer.writeEndElement();//WaterMonitoringPoint
        writer.writeEndElement();//FeatureOfInterest
    }

    private void writeElement(String prefix, String name, String value) throws XMLStreamException {
        writer.writeStartElement(prefix, name, "");
        writer.writeCharacters(value);
        writer.writeEndElement();
    }
}
