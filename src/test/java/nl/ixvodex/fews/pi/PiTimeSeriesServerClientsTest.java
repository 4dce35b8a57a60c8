/*
 * Exercises the PI SOAP and REST time series clients against a local server that is started once
 * for the class, on a temporary folder, and serves the sample region. startServer sets the static
 * server and both endpoint URLs, every test uses them, and stopServer closes the server after the
 * last test. The tests cover a SOAP put followed by a get with non-Latin-1 text, a REST get
 * compared point by point with the region's own observed water-level file, and falling back to
 * backup URLs when the primary path has no service. They also cover HTTP error codes and a SOAP
 * fault, both turned into IOException messages. The series written by the put tests stay on the
 * shared server for the rest of the class.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.TimeZone;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.TestSupport;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.AutoCloseableXMLStreamReader;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContent;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.waterml.server.WaterMlServletTest.WaterMlTomcat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The PI SOAP and REST clients against the PI service stand-in, which answers from the data access
 * component on a copy of the sample region.
 */
public class PiTimeSeriesServerClientsTest {
    /**
     * One hour in milliseconds, used for event times and period ends.
     */
    private static final long HOUR = 3600 * 1000L;
    /**
     * Epoch milliseconds at midnight GMT; it is the first put time and the start of each queried
     * period.
     */
    private static final long JAN_1_2024 = 1704067200000L;

    @ClassRule
    public static final TestSupport testSupport = new TestSupport();

    /**
     * Class rules are applied before BeforeClass methods run, so this folder exists when
     * startServer hands its root to the server.
     */
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    /**
     * Stays null if startup fails, which is why stopServer checks it before closing.
     */
    private static WaterMlTomcat server;
    private static URL soapUrl;
    private static URL restUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new WaterMlTomcat(temp.getRoot());
        soapUrl = new URL(server.contextUrl + "FewsPiService/fewspiservice");
        // The REST base URL ends in a slash, while the SOAP URL names the service endpoint itself.
        restUrl = new URL(server.contextUrl + "FewsPiService/rest/v1/");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) server.close();
    }

    /**
     * Builds a one-element query filter with only the location and parameter ids set, for the
     * parsers' setTimeSeriesHeaders.
     */
    private static TimeSeriesHeader[] headers(String locationId, String parameterId) {
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setLocationId(locationId);
        header.setParameterId(parameterId);
        return new TimeSeriesHeader[]{header};
    }

    /**
     * Reads the first series from the region file the server serves, so tests can compare against
     * what the server holds. The reader is closed by try-with-resources.
     */
    private static TimeSeriesArray<?> regionSeries() throws IOException {
        try (PiTimeSeriesReader reader = new PiTimeSeriesReader(new File(server.regionDir, "timeseries/WaterLevel_observed.xml"))) {
            return reader.read().get(0);
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void soapPutThenGetRoundTripsWithNonLatin1Text() throws Exception {
        TimeSeriesArray<?> source = regionSeries();
        // The header is copied from the region series, so parameter, unit and time step match it
        // and only the location id and name differ.
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader(source.getHeader());
        header.setLocationId("EUROTOWN");
        // The euro sign and omega are outside ISO-8859-1, so the name survives only if both the
        // put and the get keep the characters intact.
        header.setLocationName("Brücke € Ω");
        TimeSeriesArray<TimeSeriesHeader> array = new TimeSeriesArray<>(header, source.getTimeStep());
        array.put(JAN_1_2024, 2.5f);
        array.put(JAN_1_2024 + HOUR, 2.75f);
        SimpleTimeSeriesContent content = new SimpleTimeSeriesContent(new TimeSeriesArrays(array));
        // The serializer gets the time zone and missing value from the content's defaults.
        content.setDefaultTimeZone(TimeZone.getTimeZone("GMT"));
        content.setDefaultMissingValue(-999f);
        new PiTimeSeriesServerSerializer().serialize(content, soapUrl, null, null);

        PiTimeSeriesServerParser parser = new PiTimeSeriesServerParser();
        parser.setTimeSeriesHeaders(headers("EUROTOWN", "H.obs"));
        // The two-hour period covers both stored times, T0 and T0 + 1 h.
        parser.setPeriod(new Period(JAN_1_2024, JAN_1_2024 + 2 * HOUR));
        SimpleTimeSeriesContentHandler handler = new SimpleTimeSeriesContentHandler();
        parser.parse(soapUrl, null, null, handler);
        TimeSeriesArrays<?> arrays = handler.getTimeSeriesArrays();
        assertEquals(1, arrays.size());
        TimeSeriesArray<?> got = arrays.get(0);
        assertEquals("Brücke € Ω", got.getHeader().getLocationName());
        // A size of 2 shows the get returned exactly the two values that were put, with the second
        // one at T0 + 1 h.
        assertEquals(2, got.size());
        assertEquals(JAN_1_2024 + HOUR, got.getTime(1));
        assertEquals(2.75f, got.getValue(1), 0f);
    }

    @Test
    public void restGetReturnsTheSeriesOfTheRegionsFile() throws Exception {
        PiTimeSeriesRESTServerParser parser = new PiTimeSeriesRESTServerParser();
        parser.setTimeSeriesHeaders(headers("RIVERTOWN", "H.obs"));
        parser.setPeriod(new Period(JAN_1_2024, JAN_1_2024 + 24 * HOUR));
        SimpleTimeSeriesContentHandler handler = new SimpleTimeSeriesContentHandler();
        parser.parse(restUrl, null, null, handler);
        TimeSeriesArray<?> expected = regionSeries();
        TimeSeriesArray<?> got = handler.getTimeSeriesArrays().get(0);
        // Values are compared only where the point is not missing, since the value kept for a
        // missing point need not match between the two reads.
        assertEquals(expected.size(), got.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.getTime(i), got.getTime(i));
            assertEquals(expected.isMissingValue(i), got.isMissingValue(i));
            // The delta of 0 requires values that went through the REST response to equal the file
            // values exactly.
            if (!expected.isMissingValue(i)) assertEquals(expected.getValue(i), got.getValue(i), 0f);
        }
    }

    @Test
    public void notFoundMovesOnToTheBackupUrl() throws Exception {
        // The primary URL points to a path with no PI service, and the SOAP endpoint is set as the
        // only backup.
        PiTimeSeriesServerParser parser = new PiTimeSeriesServerParser();
        parser.setTimeSeriesHeaders(headers("RIVERTOWN", "H.obs"));
        parser.setPeriod(new Period(JAN_1_2024, JAN_1_2024 + 2 * HOUR));
        parser.setBackupServerUrls(new URL[]{soapUrl});
        SimpleTimeSeriesContentHandler handler = new SimpleTimeSeriesContentHandler();
        parser.parse(new URL(server.contextUrl + "NoPiService"), null, null, handler);
        // Three values come back for RIVERTOWN in the two-hour window, which shows the backup URL
        // answered the request.
        assertEquals(3, handler.getTimeSeriesArrays().get(0).size());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void backupUrlIsTriedOnEveryCall() throws Exception {
        // BACKUPTOWN gets the region header's time step and a single value, so each get can check
        // that value.
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader(regionSeries().getHeader());
        header.setLocationId("BACKUPTOWN");
        TimeSeriesArray<TimeSeriesHeader> array = new TimeSeriesArray<>(header, header.getTimeStep());
        array.put(JAN_1_2024, 1.25f);
        SimpleTimeSeriesContent content = new SimpleTimeSeriesContent(new TimeSeriesArrays(array));
        content.setDefaultTimeZone(TimeZone.getTimeZone("GMT"));
        content.setDefaultMissingValue(-999f);
        URL noService = new URL(server.contextUrl + "NoPiService");
        PiTimeSeriesServerSerializer serializer = new PiTimeSeriesServerSerializer();
        serializer.setBackupServerUrls(new URL[]{soapUrl});
        PiTimeSeriesServerParser parser = new PiTimeSeriesServerParser();
        parser.setTimeSeriesHeaders(headers("BACKUPTOWN", "H.obs"));
        parser.setPeriod(new Period(JAN_1_2024, JAN_1_2024 + HOUR));
        parser.setBackupServerUrls(new URL[]{soapUrl});
        // Two passes show that the backup is used again on the second call, for both the
        // serializer and the parser. Each put stores the same value, so the check holds on both
        // passes.
        for (int i = 0; i < 2; i++) {
            serializer.serialize(content, noService, null, null);
            SimpleTimeSeriesContentHandler handler = new SimpleTimeSeriesContentHandler();
            parser.parse(noService, null, null, handler);
            assertEquals(1.25f, handler.getTimeSeriesArrays().get(0).getValue(0), 0f);
        }
    }

    @Test
    public void serverErrorsGiveTheClientsError() throws Exception {
        // NOWHERE is a location the server does not know, so both clients are expected to fail.
        PiTimeSeriesServerParser soap = new PiTimeSeriesServerParser();
        soap.setTimeSeriesHeaders(headers("NOWHERE", "H.obs"));
        soap.setPeriod(new Period(JAN_1_2024, JAN_1_2024 + HOUR));
        try {
            soap.parse(soapUrl, null, null, new SimpleTimeSeriesContentHandler());
            fail("SOAP get of an unknown location succeeded");
        } catch (IOException e) {
            // The SOAP client is expected to report status 500 at the start of the message.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid response code 500"));
        }
        PiTimeSeriesRESTServerParser rest = new PiTimeSeriesRESTServerParser();
        rest.setTimeSeriesHeaders(headers("NOWHERE", "H.obs"));
        rest.setPeriod(new Period(JAN_1_2024, JAN_1_2024 + HOUR));
        try {
            rest.parse(restUrl, null, null, new SimpleTimeSeriesContentHandler());
            fail("REST get of an unknown location succeeded");
        } catch (IOException e) {
            // The REST client is expected to report status 400 at the start of the message.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid response code 400"));
        }
    }

    @Test
    public void soapFaultInTheResponseBecomesAnIOException() throws Exception {
        // A minimal SOAP envelope that holds only a Fault with a fault code and a fault string.
        String fault = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body>"
            + "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>No time series</faultstring></soapenv:Fault>"
            + "</soapenv:Body></soapenv:Envelope>";
        try (AutoCloseableXMLStreamReader reader = XmlUtils.createStreamReader(fault, "fault.xml")) {
            // The request type given to the response parser appears in the error text, together
            // with the fault code and the fault string.
            new PiTimeSeriesResponseParser("getTimeSeriesForFilterResponse", new PiTimeSeriesParser())
                .parse(reader, "fault.xml", new SimpleTimeSeriesContentHandler());
            fail("fault parsed");
        } catch (IOException e) {
            assertEquals("Error returned for request type getTimeSeriesForFilterResponse: code=soapenv:Server, message=No time series", e.getMessage());
        }
    }
}
