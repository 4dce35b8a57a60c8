/*
 * Writes an SOS 2.0 Capabilities document to an XMLStreamWriter for a WaterMlCapabilitiesContent.
 * serialize stores the content and writer in fields and writes the root element with its namespace
 * declarations. It then calls the helpers that write ServiceIdentification, ServiceProvider and
 * OperationsMetadata, in that order. Every helper reads those fields, so they only work inside a
 * serialize call, and one instance should not serve two calls at once.
 */
package nl.ixvodex.waterml.server.serializers;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.io.XmlSerializer;
import nl.ixvodex.waterml.server.RequestType;
import nl.ixvodex.waterml.server.WaterMlCapabilitiesContent;
import nl.ixvodex.waterml.util.WaterMlProperties;

public class WaterMlCapabilitiesSerializer implements XmlSerializer<WaterMlCapabilitiesContent> {

    private WaterMlCapabilitiesContent content = null;
    private XMLStreamWriter writer = null;

    public WaterMlCapabilitiesSerializer() {
    }

    @Override
    public void serialize(WaterMlCapabilitiesContent sosCapabilities, XMLStreamWriter writer, String virtualFileName) throws Exception {
        this.content = sosCapabilities;
        this.writer = writer;

        writer.writeStartDocument();
        // The element is started with an empty namespace URI, and the prefixes are declared as
        // plain xmlns attributes on the following lines.
        writer.writeStartElement("sos", "Capabilities", "");
        writer.writeAttribute("xmlns:sos", "http://www.opengis.net/sos/2.0");
        writer.writeAttribute("xmlns:oost", "http://www.oostethys.org/schemas/0.1.0/oostethys");
        writer.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        writer.writeAttribute("xmlns:ows", "http://www.opengis.net/ows/1.1");
        writer.writeAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
        writer.writeAttribute("xmlns:gml", "http://www.opengis.net/gml");
        writer.writeAttribute("xmlns:swe", "http://www.opengis.net/swe/1.0.1");
        writer.writeAttribute("xmlns:ogc", "http://www.opengis.net/ogc");
        writer.writeAttribute("xsi:schemaLocation", "http://www.opengis.net/sos/2.0 http://schemas.opengis.net/sos/2.0.0/sosGetCapabilities.xsd");
        writer.writeAttribute("version", "2.0.0");

        // The call order fixes the order of the child elements in the output.
        writeServiceIdentifier();
        writeServiceProvider();
        writeOperationsMetadata();

        writer.writeEndElement();
        writer.writeEndDocument();
    }

    private void writeServiceIdentifier() throws XMLStreamException {
        writer.writeStartElement("ows", "ServiceIdentification", "");
        // The region name from the content becomes the service title; the other four values are
        // fixed.
        writeElement("ows", "Title", content.getRegionName());
        writeElement("ows", "ServiceType", "OGC:SOS");
        writeElement("ows", "ServiceTypeVersion", "2.0.0");
        writeElement("ows", "Fees", "None");
        writeElement("ows", "AccessConstraints", "None");
        writer.writeEndElement();
    }

    /**
     * Shared helper that writes one element holding only the given text, which writeCharacters
     * escapes.
     */
    private void writeElement(String prefix, String name, String value) throws XMLStreamException {
        writer.writeStartElement(prefix, name, "");
        writer.writeCharacters(value);
        writer.writeEndElement();
    }

    private void writeServiceProvider() throws XMLStreamException {
        writer.writeStartElement("ows", "ServiceProvider", "");
        writeElement("ows", "ProviderName", content.getProperty(WaterMlProperties.OWNDER));
        // An empty element takes the attribute written right after it and needs no matching end
        // call.
        writer.writeEmptyElement("ows", "ProviderSite", "");
        writer.writeAttribute("xlink:href", content.getProperty(WaterMlProperties.WEBSITE));
        writer.writeStartElement("ows", "ServiceContact", "");
        writeElement("ows", "IndividualName", content.getProperty(WaterMlProperties.CONTACT));
        writer.writeStartElement("ows", "ContactInfo", "");
        writer.writeStartElement("ows", "Address", "");
        writeElement("ows", "DeliveryPoint", content.getProperty(WaterMlProperties.ADDRESS));
        writeElement("ows", "City", content.getProperty(WaterMlProperties.CITY));
        writeElement("ows", "PostalCode", content.getProperty(WaterMlProperties.POSTALCODE));
        writeElement("ows", "Country", content.getProperty(WaterMlProperties.COUNTRY));
        writeElement("ows", "ElectronicMailAddress", content.getProperty(WaterMlProperties.EMAIL));
        // The four end calls close Address, ContactInfo, ServiceContact and ServiceProvider, in
        // the reverse order they were opened.
        writer.writeEndElement();//Address
        writer.writeEndElement();//ContactInfo
        writer.writeEndElement();//ServiceContact
        writer.writeEndElement();//ServiceProvider
    }

    private void writeOperationsMetadata() throws XMLStreamException {

        writer.writeStartElement("ows", "OperationsMetadata", "");

        //Write GetCapabilities properties
        writer.writeStartElement("ows", "Operation", "");
        writer.writeAttribute("name", RequestType.GetCapabilities.name());

        writer.writeStartElement("ows", "DCP", "");
        writer.writeStartElement("ows", "HTTP", "");
        writer.writeEmptyElement("ows", "Get", "");
        String url = content.getProperty(WaterMlProperties.URL);
        // The request type's toString() is added directly to the URL property with no separator,
        // so the property must already end where the type name belongs.
        String getCapabilitiesUrl = url + RequestType.GetCapabilities.toString();
        writer.writeAttribute("xlink:href", getCapabilitiesUrl);
        writer.writeEndElement();//Http
        writer.writeEndElement();//DCP
        writerParameter("service", new String[]{"SOS"});
        writerParameter("version", new String[]{"2.0.0"});
        writer.writeEndElement();//Operation

        //Write GetFeature properties
        writer.writeStartElement("ows", "Operation", "");
        writer.writeAttribute("name", RequestType.GetFeature.name());

        writer.writeStartElement("ows", "DCP", "");
        writer.writeStartElement("ows", "HTTP", "");
        writer.writeEmptyElement("ows", "Get", "");
        String getFeatureUrl = url + RequestType.GetFeature.toString();
        writer.writeAttribute("xlink:href", getFeatureUrl);
        writer.writeEndElement();//Http
        writer.writeEndElement();//DCP
        writerParameter("service", new String[]{"SOS"});
        writerParameter("version", new String[]{"2.0.0"});
        writer.writeEndElement();//Operation

        //Write GetObservations properties
        writer.writeStartElement("ows", "Operation", "");
        writer.writeAttribute("name", RequestType.GetObservation.name());

        writer.writeStartElement("ows", "DCP", "");
        writer.writeStartElement("ows", "HTTP", "");
        writer.writeEmptyElement("ows", "Get", "");
        String getObservationsUrl = url + RequestType.GetObservation.toString();
        writer.writeAttribute("xlink:href", getObservationsUrl);
        // GetObservation alone advertises a Post endpoint, at the same URL as its Get endpoint.
        writer.writeEmptyElement("ows", "Post", "");
        writer.writeAttribute("xlink:href", getObservationsUrl);
        writer.writeEndElement();//Http
        writer.writeEndElement();//DCP
        writerParameter("service", new String[]{"SOS"});
        writerParameter("version", new String[]{"2.0.0"});
        writerParameter("request", new String[]{RequestType.GetObservation.name()});
        // The known location ids and parameter ids are listed as the only allowed values for these
        // parameters.
        writerParameter("featureId", content.getLocationIds());
        writerParameter("observedProperty", content.getParameterIds());
        // A null list makes the time parameters accept any value.
        writerParameter("beginPosition", null);
        writerParameter("endPosition", null);
        writer.writeEndElement();//Operation

        writer.writeEndElement();//OperationsMetadata
    }

    /**
     * Writes a Parameter with its AllowedValues: null writes a single AnyValue, an array writes
     * one Value per entry, and an empty array leaves AllowedValues empty.
     */
    private void writerParameter(String parName, String[] attributes) throws XMLStreamException {
        writer.writeStartElement("ows", "Parameter", "");
        writer.writeAttribute("name", parName);
        writer.writeStartElement("ows", "AllowedValues", "");
        if (attributes == null) {
            writer.writeEmptyElement("ows", "AnyValue", "");
        } else {
            for (String att : attributes) {
                writeElement("ows", "Value", att);
            }
        }
        writer.writeEndElement();//AllowedValues
        writer.writeEndElement();//Parameter
    }
}
