/*
 * Runs one embedded Tomcat for the whole class in a temporary folder, with the WaterML servlet on
 * a data access component over a copy of the region. It sends GetCapabilities, GetObservation,
 * GetFeature and invalid requests over loopback HTTP. getXml parses each response with namespace
 * awareness, and texts and allowedValues pull the strings out. The server starts in startServer
 * after the folder rule has made its root and closes in stopServer before the folder is removed.
 * Tests share the server and only read from it.
 */
package nl.ixvodex.waterml.server;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import nl.ixvodex.fews.pi.PiTimeSeriesReader;
import nl.ixvodex.fews.system.data.dac.DacLifecycleListener;
import nl.ixvodex.fews.system.data.dac.DataAccessComponent;
import nl.ixvodex.fews.system.data.dac.DataAccessComponentImpl;
import nl.ixvodex.fewspiservice.PiServiceStandInServlet;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TestSupport;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.waterml.timeseriesparsers.WaterMlServerParser;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.descriptor.web.ContextResourceLink;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The WaterML service in Tomcat on a data access component on a copy of the sample region, asked
 * over HTTP as a client asks it, and WaterMlServerParser reading from it.
 */
public class WaterMlServletTest {
    private static final long HOUR = 3600 * 1000L;
    /**
     * 2024-01-01T00:00:00Z in epoch milliseconds, the day the GetObservation query asks for.
     */
    private static final long JAN_1_2024 = 1704067200000L;

    @ClassRule
    public static final TestSupport testSupport = new TestSupport();

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static WaterMlTomcat server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new WaterMlTomcat(temp.getRoot());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The server is null when the constructor in startServer threw, and then there is nothing
        // to close.
        if (server != null) server.close();
    }

    private static Document getXml(String query) throws Exception {
        String text = server.get("waterml?" + query);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getElementsByTagNameNS would find nothing.
        factory.setNamespaceAware(true);
        try {
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Puts the response body in the failure, so the server's error text shows when the
            // reply is not XML.
            throw new AssertionError("Not XML: " + text, e);
        }
    }

    private static List<String> texts(Document document, String localName) {
        // The wildcard namespace matches elements of this local name in any namespace, in document
        // order; the texts are trimmed.
        NodeList nodes = document.getElementsByTagNameNS("*", localName);
        List<String> res = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) res.add(nodes.item(i).getTextContent().trim());
        return res;
    }

    private static List<String> allowedValues(Document document, String parameterName) {
        NodeList parameters = document.getElementsByTagNameNS("*", "Parameter");
        List<String> res = new ArrayList<>();
        for (int i = 0; i < parameters.getLength(); i++) {
            Element parameter = (Element) parameters.item(i);
            // Only Parameter elements whose name attribute matches contribute. Their Value texts
            // are kept untrimmed and gathered across all such parameters.
            if (!parameter.getAttribute("name").equals(parameterName)) continue;
            NodeList values = parameter.getElementsByTagNameNS("*", "Value");
            for (int j = 0; j < values.getLength(); j++) res.add(values.item(j).getTextContent());
        }
        return res;
    }

    @Test
    public void getCapabilitiesListsTheRegionsParametersAndLocations() throws Exception {
        Document capabilities = getXml("request=GetCapabilities");
        // The title and provider come from regionName and owner in the WaterMl.properties file
        // that WaterMlTomcat writes.
        assertEquals("Sample region", texts(capabilities, "Title").get(0));
        assertEquals("Ixvodex", texts(capabilities, "ProviderName").get(0));
        List<String> locations = allowedValues(capabilities, "featureId");
        List<String> parameters = allowedValues(capabilities, "observedProperty");
        assertTrue(locations.toString(), locations.contains("RIVERTOWN"));
        assertTrue(parameters.toString(), parameters.contains("H.obs"));
    }

    @Test
    public void getCapabilitiesOperationsTakeTheServiceVersion() throws Exception {
        Document capabilities = getXml("request=GetCapabilities");
        assertEquals("2.0.0", capabilities.getDocumentElement().getAttribute("version"));
        // Exactly three version values, each equal to the document's own version.
        assertEquals(List.of("2.0.0", "2.0.0", "2.0.0"), allowedValues(capabilities, "version"));
    }

    @Test
    public void getObservationReturnsTheValuesOfThePeriodAsWaterMl2() throws Exception {
        // 03:00 to 06:00; the value at 05:00 is missing in the file and is omitted
        Document observations = getXml("request=GetObservation&featureId=RIVERTOWN&observedProperty=H.obs"
            + "&beginPosition=2024-01-01T03:00:00Z&endPosition=2024-01-01T06:00:00Z");
        assertEquals(1, observations.getElementsByTagNameNS("http://www.opengis.net/om/2.0", "OM_Observation").getLength());
        Element feature = (Element) observations.getElementsByTagNameNS("*", "featureOfInterest").item(0);
        assertEquals("RIVERTOWN", feature.getAttributeNS("http://www.w3.org/1999/xlink", "href"));
        // The 05:00 value is missing in the source, and omitMissingValues=true in the client
        // config drops it from the answer.
        assertEquals(List.of("2024-01-01T03:00:00Z", "2024-01-01T04:00:00Z", "2024-01-01T06:00:00Z"), texts(observations, "time"));
        assertEquals(List.of("1.7", "1.75", "1.8"), texts(observations, "value"));
    }

    @Test
    public void getFeatureReturnsTheLocationsWithCoordinates() throws Exception {
        Document features = getXml("request=GetFeature");
        NodeList points = features.getElementsByTagNameNS("http://www.opengis.net/waterml/2.0", "WaterMonitoringPoint");
        List<String> positions = new ArrayList<>();
        for (int i = 0; i < points.getLength(); i++) {
            Element point = (Element) points.item(i);
            if (point.getAttributeNS("http://www.opengis.net/gml/3.2", "id").equals("RIVERTOWN"))
                positions.add(point.getElementsByTagNameNS("*", "pos").item(0).getTextContent());
        }
        // Only RIVERTOWN's point, found by its gml:id, is kept, and exactly one position must
        // result.
        assertEquals(List.of("52.09 5.12"), positions);
    }

    @Test
    public void missingOrUnknownRequestTypeGivesTheErrorText() throws Exception {
        // A request with no request parameter, or with an unknown one, gets the same parse error
        // at the start of its body. get reads the error stream, so this text is visible.
        assertTrue(server.get("waterml").startsWith("Error parsing request /waterml/waterml"));
        assertTrue(server.get("waterml?request=GetSomething").startsWith("Error parsing request /waterml/waterml"));
    }

    @Test
    public void serverParserFetchesTheSeriesOfTheRegionsFile() throws Exception {
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setLocationId("RIVERTOWN");
        header.setParameterId("H.obs");
        WaterMlServerParser parser = new WaterMlServerParser();
        parser.setTimeSeriesHeaders(new TimeSeriesHeader[]{header});
        // One day, from 00:00 to 24:00 on 1 January 2024.
        parser.setPeriod(new Period(JAN_1_2024, JAN_1_2024 + 24 * HOUR));
        SimpleTimeSeriesContentHandler handler = new SimpleTimeSeriesContentHandler();
        parser.parse(new URL(server.contextUrl + "waterml"), null, null, handler);

        TimeSeriesArray<?> expected;
        try (PiTimeSeriesReader reader = new PiTimeSeriesReader(new File(server.regionDir, "timeseries/WaterLevel_observed.xml"))) {
            expected = reader.read().get(0);
        }
        TimeSeriesArrays<?> arrays = handler.getTimeSeriesArrays();
        assertEquals(1, arrays.size());
        TimeSeriesArray<?> actual = arrays.get(0);
        assertEquals("RIVERTOWN", actual.getHeader().getLocationId());
        // the requested header has no unit and name: they come from the response
        assertEquals("m", actual.getHeader().getUnit());
        assertEquals("Rivertown bridge", actual.getHeader().getLocationName());
        // Walks the file's series and the parsed one side by side. n moves only on non-missing
        // values, because the server omits missing ones, and at the end n must equal the parsed
        // size.
        int n = 0;
        for (int i = 0; i < expected.size(); i++) {
            if (expected.isMissingValue(i)) continue;
            assertEquals(expected.getTime(i), actual.getTime(n));
            assertEquals(expected.getValue(i), actual.getValue(n), 0f);
            n++;
        }
        assertEquals(n, actual.size());
        // The file series has 25 entries, so the comparison above cannot pass on an empty series.
        assertEquals(25, expected.size());
    }

    @Test
    public void unknownRequestTypeGivesABadRequestStatus() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.contextUrl + "waterml?request=GetSomething").openConnection();
        try {
            assertEquals(HttpURLConnection.HTTP_BAD_REQUEST, connection.getResponseCode());
            // The assertion message shows the content type when it is wrong.
            assertTrue(connection.getContentType(), connection.getContentType().startsWith("text/plain"));
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void getFeatureGivesEachGmlIdOnceAndNamesTheReferenceSystem() throws Exception {
        Document features = getXml("request=GetFeature");
        // Every element in any namespace. getAttributeNS returns an empty string for elements
        // without a gml:id, and those are skipped.
        NodeList elements = features.getElementsByTagNameNS("*", "*");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < elements.getLength(); i++) {
            String id = ((Element) elements.item(i)).getAttributeNS("http://www.opengis.net/gml/3.2", "id");
            if (!id.isEmpty()) {
                assertTrue(id, !ids.contains(id));
                ids.add(id);
            }
        }
        Element pos = (Element) features.getElementsByTagNameNS("http://www.opengis.net/gml/3.2", "pos").item(0);
        assertTrue(pos.hasAttribute("srsName"));
    }

    /**
     * Embedded Tomcat on 127.0.0.1 with the WaterML servlet (/waterml/waterml) and the PI service
     * stand-in (/waterml/FewsPiService/*) in one web application, on a data access component on a copy
     * of the sample region: a global resource made by BeanFactory, initialised by DacLifecycleListener
     * as a server listener, and a ResourceLink named by the context-param resourceId.
     */
    public static class WaterMlTomcat implements Closeable {
        /**
         * The copy of the sample region that the data access component reads; the parser test also
         * reads it directly.
         */
        public final File regionDir;
        /**
         * The base URL, ending in /waterml/ and using the port Tomcat picked.
         */
        public final String contextUrl;
        private final Tomcat tomcat;

        public WaterMlTomcat(File dir) throws Exception {
            regionDir = new File(dir, "sample_sa");
            Path source = new File("src/main/region").toPath();
            // Files.walk lists each directory before its contents, so target directories exist
            // before files are copied into them. try-with-resources closes the stream.
            try (Stream<Path> paths = Files.walk(source)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Path target = regionDir.toPath().resolve(source.relativize(path).toString());
                    if (Files.isDirectory(path)) Files.createDirectories(target);
                    else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            File clientConfig = new File(regionDir, "Config/PiClientConfigFiles/WaterMl.properties");
            Files.createDirectories(clientConfig.getParentFile().toPath());
            // The timeZone, regionName, owner and omitMissingValues settings here decide the
            // title, provider and omitted values that the tests expect.
            Files.writeString(clientConfig.toPath(), "timeZone=GMT\nregionName=Sample region\nowner=Ixvodex\nomitMissingValues=true\n");
            File docBase = new File(dir, "webapp");
            Files.createDirectories(new File(docBase, "WEB-INF").toPath());
            // Keeps logging at WARN, on the console.
            Files.writeString(new File(docBase, "WEB-INF/log4j.properties").toPath(),
                "log4j.rootLogger=WARN, stdout\nlog4j.appender.stdout=org.apache.log4j.ConsoleAppender\n"
                + "log4j.appender.stdout.layout=org.apache.log4j.PatternLayout\n");

            tomcat = new Tomcat();
            tomcat.setBaseDir(new File(dir, "tomcat").getPath());
            tomcat.setHostname("127.0.0.1");
            // Port 0 lets the system pick a free port, which can be read back only after start.
            tomcat.setPort(0);
            // Binds the connector to loopback only.
            tomcat.getConnector().setProperty("address", "127.0.0.1");
            // Naming must be enabled so that the global resource and the context's resource link
            // can be looked up.
            tomcat.enableNaming();
            ContextResource dac = new ContextResource();
            dac.setName("dac/sample");
            dac.setAuth("Container");
            dac.setType(DataAccessComponentImpl.class.getName());
            // BeanFactory builds the DataAccessComponentImpl bean and sets regionHome on it from
            // the property below.
            dac.setProperty("factory", "org.apache.naming.factory.BeanFactory");
            dac.setProperty("regionHome", regionDir.getPath());
            tomcat.getServer().getGlobalNamingResources().addResource(dac);
            tomcat.getServer().addLifecycleListener(new DacLifecycleListener());

            Context context = tomcat.addContext("/waterml", docBase.getPath());
            ContextResourceLink link = new ContextResourceLink();
            link.setName("DacLink");
            // The link exposes the global dac/sample to the context under the name DacLink, which
            // the resourceId parameter gives.
            link.setGlobal("dac/sample");
            link.setType(DataAccessComponent.class.getName());
            context.getNamingResources().addResourceLink(link);
            context.addParameter("resourceId", "DacLink");
            context.addParameter("clientConfigFileId", "WaterMl");
            Tomcat.addServlet(context, "WaterMl", new WaterMlServlet());
            context.addServletMappingDecoded("/waterml", "WaterMl");
            Tomcat.addServlet(context, "FewsPiService", new PiServiceStandInServlet());
            context.addServletMappingDecoded("/FewsPiService/*", "FewsPiService");
            // Resources, listeners and servlets must all be in place before start.
            tomcat.start();
            contextUrl = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/waterml/";
        }

        /** The body of a GET of contextUrl + path, whatever the status. */
        public String get(String path) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(contextUrl + path).openConnection();
            // Responses with status 400 and above have their body on the error stream, so get
            // returns error texts as well.
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        }

        @Override
        public void close() throws IOException {
            try {
                ((DataAccessComponentImpl) tomcat.getServer().getGlobalNamingContext().lookup("dac/sample")).stop();
                tomcat.stop();
                tomcat.destroy();
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }
}
