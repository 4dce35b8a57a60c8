/*
 * Fills a WaterMlRequest from an HTTP request. The required "request" parameter sets the request
 * type, then the optional beginPosition, endPosition, featureId and observedProperty query
 * parameters are applied. Last, an optional "xml" parameter is parsed as a DOM. When its root
 * element is GetObservation, that XML adds more properties, features and begin/end times, always
 * after the query-parameter values. Any other root element ends in UnsupportedOperationException.
 */
package nl.ixvodex.waterml.server.parsers;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nl.ixvodex.waterml.server.RequestType;
import nl.ixvodex.waterml.server.WaterMlRequest;
import nl.ixvodex.waterml.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class WaterMlRequestParser {

    private WaterMlRequestParser() {
    }

    public static void parse(HttpServletRequest request, WaterMlRequest contentHandler) throws Exception {
        String requestType = request.getParameter("request");
        // Enum.valueOf needs the exact constant name, case included, so "GetObservation" matches
        // and "getobservation" does not.
        RequestType type = RequestType.valueOf(requestType);
        if (type == null) {
            throw new UnsupportedOperationException("Unsupported request type " + requestType);
        }
        contentHandler.setRequestType(type);


        //***********Now parse the rest
        //beginPosition
        String beginPosition = request.getParameter("beginPosition");
        if (beginPosition != null) {
            // A value given here is passed as a long from XmlUtils.parseDateTimeString, and a bad
            // string ends the whole parse with that method's exception.
            contentHandler.setBeginTime(XmlUtils.parseDateTimeString(beginPosition));
        }

        //endPosition
        String endPosition = request.getParameter("endPosition");
        if (endPosition != null) {
            contentHandler.setEndTime(XmlUtils.parseDateTimeString(endPosition));
        }

        //featureOfInterest
        String featureId = request.getParameter("featureId");
        if (featureId != null) {
            // Ids are not trimmed: "a,b" adds "a" and "b", "a, b" adds "a" and " b", and "a,,b"
            // adds an empty id between them.
            String[] features = featureId.split(",");
            for (String feature : features) {
                contentHandler.addFeatureId(feature);
            }
        }

        //ObservedProperty
        String observedProperty = request.getParameter("observedProperty");
        if (observedProperty != null) {
            String[] props = observedProperty.split(",");
            for (String prop : props) {
                contentHandler.addObservedProperty(prop);
            }
        }
        //Now parse XML
        String xml = request.getParameter("xml");
        // Runs after every query parameter has been applied, so any values from the XML reach the
        // handler later; with no "xml" parameter, parseXml returns at once.
        parseXml(xml, contentHandler);
    }

    /**
     * Builds a DOM from the string, turns any error the parser reported into an IOException, and
     * dispatches on the root element's local name.
     */
    private static void parseXml(String xml, WaterMlRequest contentHandler) throws ParserConfigurationException, SAXException, IOException, ParseException {
        if (xml == null) {
            return;
        }

        /**
         * Init document.
         */
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        // Namespace awareness is needed for getLocalName below; without it a DOM parser gives null
        // local names and the name comparison would fail.
        factory.setNamespaceAware(true);
        // request XML comes from the client, so no DTDs or external entities
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        // The string is encoded as UTF-8, the default encoding of XML, before parsing.
        BufferedInputStream input = new BufferedInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        DocumentBuilder builder = factory.newDocumentBuilder();
        // A one-element array lets the anonymous handler record the last error reported, since a
        // local variable captured by it must stay effectively final.
        final SAXParseException[] myException = new SAXParseException[1];
        builder.setErrorHandler(new ErrorHandler() {

            @Override
            public void warning(SAXParseException exception) {
                Logger.getLogger(WaterMlRequestParser.class.getSimpleName()).log(Level.WARNING, "Warning reading config file:{0}", exception.getMessage());
            }

            @Override
            public void error(SAXParseException exception) {
                // Recoverable errors do not stop DocumentBuilder.parse, so they are only stored
                // here and are acted on after parsing ends.
                myException[0] = exception;
            }

            @Override
            public void fatalError(SAXParseException exception) {
                myException[0] = exception;
            }
        });
        Document document = builder.parse(input);
        if (myException[0] != null) {
            // Only the stored exception's message and cause go into the IOException, and the
            // SAXParseException itself is not chained.
            throw new IOException("Error reading config file: " + myException[0].getMessage(), myException[0].getCause());
        }
        Element root = document.getDocumentElement();
        // The prefix is dropped here, so a root of "sos:GetObservation" gives "GetObservation" for
        // the comparisons below.
        String name = root.getLocalName();
        if (name.equals(RequestType.GetObservation.name())) {
            parseGetObservations(root, contentHandler);
        } else if (name.equals(RequestType.GetFeature.name())) {
            throw new UnsupportedOperationException("Not yet implemented");
        } else {
            throw new UnsupportedOperationException("Unsupported XML request content: " + name);
        }
    }

    /**
     * getElementsByTagName matches the qualified tag name, so these lookups only find elements
     * written with the exact prefixes "sos:" and "gml:"; only the first match of each list element
     * is read.
     */
    private static void parseGetObservations(Element root, WaterMlRequest contentHandler) throws ParseException {
        //observedProperty
        NodeList propertyList = root.getElementsByTagName("sos:observedProperty");
        if (propertyList.getLength() > 0) {
            String propertyText = propertyList.item(0).getTextContent();
            String[] properties = propertyText.split(",");
            for (String property : properties) {
                contentHandler.addObservedProperty(property);
            }
        }

        //featureOfInterest

        NodeList featureList = root.getElementsByTagName("sos:featureOfInterest");
        if (featureList.getLength() > 0) {
            String featureText = featureList.item(0).getTextContent();
            String[] features = featureText.split(",");
            for (String feature : features) {
                contentHandler.addFeatureId(feature);
            }
        }

        //temporalFilter
        NodeList filterList = root.getElementsByTagName("sos:temporalFilter");
        // With no temporalFilter, the times from the query parameters are left unchanged.
        if (filterList.getLength() < 1) {
            return;
        }
        Element filter = (Element) filterList.item(0);
        NodeList timesList = filter.getElementsByTagName("gml:TimeInstant");
        for (int i = 0; i < timesList.getLength(); i++) {
            Element time = (Element) timesList.item(i);
            // The gml:id attribute selects the target: "beginPosition" sets the begin time,
            // "endPosition" sets the end time, and any other id is parsed but ignored.
            String attribute = time.getAttribute("gml:id");
            String timeValue = time.getElementsByTagName("gml:timePosition").item(0).getTextContent();
            long date = XmlUtils.parseDateTimeString(timeValue);
            if ("beginPosition".equals(attribute)) {
                contentHandler.setBeginTime(date);
            } else if ("endPosition".equals(attribute)) {
                contentHandler.setEndTime(date);
            }
        }
    }
}
