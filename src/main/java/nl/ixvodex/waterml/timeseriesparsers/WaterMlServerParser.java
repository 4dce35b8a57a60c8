/*
 * Fetches WaterML time series over HTTP, sending one GET request for each configured time series
 * header and giving each response to a WaterMlTimeSeriesParser that writes into the caller's
 * content handler. setTimeSeriesHeaders and setPeriod must be called before parse, and
 * setProperties may be called before it to set a request template, timeouts and a debug directory.
 * For each header, createRequest builds a query string, readResponse reads the reply as text, and
 * handleResponse parses it with that header overruling the one in the file. When a debug directory
 * is set, request URLs and copies of response bodies are written there.
 */
package nl.ixvodex.waterml.timeseriesparsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.log4j.Logger;

public class WaterMlServerParser implements ServerParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer, PeriodConsumer, PropertiesConsumer {
    /**
     * The constant names, via toString(), are the exact property keys that setProperties reads.
     */
    public enum ParserProperties {requestTemplate, RequestsOutputDirectory, ReadTimeoutMillis, ConnectionTimeoutMillis}

    private final static Logger log = Logger.getLogger(WaterMlServerParser.class);
    private TimeSeriesContentHandler timeSeriesContentHandler = null;
    /**
     * A single GMT formatter is shared by both request builders, so every time sent to the server
     * is in UTC, ending in a literal 'Z'.
     */
    private final SimpleDateFormat xmlDateTimeFormat;
    private Period period = null;
    private TimeSeriesHeader[] headers = null;
    private String requestTemplate = null;
    private File writeMessagesToDirectory = null;
    /**
     * These defaults are in milliseconds. setProperties resets readTimeout to its own default of
     * 10000, but changes connectionTimeout only when the property is present.
     */
    private int connectionTimeout = 10000;
    private int readTimeout = 10000;


    public WaterMlServerParser() {
        xmlDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        xmlDateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
        this.headers = timeSeriesHeaders;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    /**
     * Any status other than 200 throws before the body is read. isError is a one-element out
     * parameter: it is set when the error stream had to be read instead, and parse then logs the
     * body rather than parsing it.
     */
    private String readResponse(HttpURLConnection conn, boolean[] isError) throws IOException {
        final int responseCode = conn.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException(String.format("URL %s: Invalid response code %d: %s.", conn.getURL().toString(), responseCode, conn.getResponseMessage()));
        }

        InputStream in;
        try {
            in = conn.getInputStream();
        } catch (IOException e) {
            //probably an error in the request, so read the error stream
            in = conn.getErrorStream();
            isError[0] = true;
        }
        if (writeMessagesToDirectory != null) {
            in = getDebugInputStream(in, "WaterMLResponse");
        }

        // Lines are joined with '\n', so the returned text always ends with a newline, whatever
        // line endings the server used.
        final StringBuilder response = new StringBuilder(1024);
        String str;
        // Closing the reader also closes the debug wrapper, which closes its copy file.
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            while (null != ((str = rd.readLine()))) {
                response.append(str);
                response.append('\n');
            }
        }

        return response.toString();
    }

    @Override
    public void parse(final URL url, final String username, final String password,
                      final TimeSeriesContentHandler timeSeriesContentHandler)
            throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("O&M parsing started on url " + url);
        }
        long start = System.currentTimeMillis();
        // With no username, no authenticator is installed here, but one set by an earlier call
        // stays in effect. A null password is sent as an empty one.
        if (username != null) {
            Authenticator authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password == null ? new char[0] : password.toCharArray());
                }
            };
            // This sets the JVM-wide default, so it applies to every later connection in the
            // process until replaced.
            Authenticator.setDefault(authenticator);
        }
        // Stored in a field because handleResponse reads it from there rather than taking it as an
        // argument.
        this.timeSeriesContentHandler = timeSeriesContentHandler;

        // headers must have been set first, because a null array fails here. An empty array is
        // rejected with a message about the id map.
        if (headers.length <= 0)
            throw new Exception("No wanted parameters and locations found. Configure these in the id map of your import.");

        if (period == null) {
            throw new Exception("No period defined for import!");
        }

        // Each header gets its own request. Any exception is logged and the loop goes on, so one
        // failing series does not stop the others.
        for (TimeSeriesHeader header : headers) {
            try {
                String request = createRequest(header);
                String requestUrl = url.toString() + '?' + request;
                if (writeMessagesToDirectory != null)
                    writeMessagesToFile(requestUrl, "WaterMlRequest");

                HttpURLConnection connection = getHttpURLConnection(new URL(requestUrl));
                try {
                    boolean[] isError = new boolean[]{false};
                    String response = readResponse(connection, isError);
                    if (isError[0]) {
                        log.error(String.format("Error reading request %s: %s", requestUrl, response));
                    } else {
                        handleResponse(response, header);
                    }
                } finally {
                    // Disconnects even when reading or parsing threw.
                    connection.disconnect();
                }
            } catch (Exception e) {
                log.warn("Error importing timeseries from SOS : operation " + header.getParameterId() + " and location " + header.getLocationId(), e);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Swe2 parsing on url " + url + "succeeded in " + (System.currentTimeMillis() - start) + " milliseconds");
        }
    }


    private void writeMessagesToFile(String message, String postfix) {
        // The file name is the current millisecond count followed by the postfix, e.g.
        // "<millis>WaterMlRequest.xml". A write failure is only logged, so the import goes on.
        File outputFile = new File(writeMessagesToDirectory, System.currentTimeMillis() + postfix + ".xml");
        try {
            FileUtils.writeText(outputFile, message);
        } catch (IOException e) {
            log.warn(String.format("Failed writing %s to file %s !", postfix, outputFile.getAbsolutePath()));
        }
    }

    private void handleResponse(String response, TimeSeriesHeader header) throws IOException {
        // A new parser is made for each response so that the overruling header of one series never
        // carries over into the next.
        WaterMlTimeSeriesParser parser = new WaterMlTimeSeriesParser();
        parser.setOverrulingHeader(header);
        TextUtils.parse(response, "waterml2_response", parser, timeSeriesContentHandler);
    }

    private String createRequest(TimeSeriesHeader header) {
        // With no configured template, the fixed OGC GetObservation parameters are used.
        if (requestTemplate == null) {
            return createOGCRequest(header);
        } else {
            return createRequestFromTemplate(header);
        }
    }

    private String createRequestFromTemplate(TimeSeriesHeader header) {
        // Ids are inserted as they are. For example, "loc=@locationid@" with location "X1" becomes
        // "loc=X1". Times are written as yyyy-MM-ddTHH:mm:ssZ in GMT.
        String request = requestTemplate.replace("@locationid@", header.getLocationId());
        request = request.replace("@parameterid@", header.getParameterId());
        request = request.replace("@starttime@", xmlDateTimeFormat.format(period.getStartDate()));
        request = request.replace("@endtime@", xmlDateTimeFormat.format(period.getEndDate()));

        // Placeholders are numbered from zero, so "@qualifier1@" becomes the second qualifier id.
        // Placeholders with no matching qualifier are left in the text.
        for (int i = 0; i < header.getQualifierCount(); i++)
            request = request.replace("@qualifier" + i + '@', header.getQualifierId(i));

        return request;
    }

    /**
     * Location "X1" and parameter "H" give
     * "request=GetObservation&featureId=X1&observedProperty=H&beginPosition=...&endPosition=...".
     */
    private String createOGCRequest(TimeSeriesHeader header) {
        StringBuilder request = new StringBuilder("request=GetObservation");
        request.append("&featureId=");
        request.append(header.getLocationId());
        request.append("&observedProperty=");
        request.append(header.getParameterId());
        request.append("&beginPosition=");
        request.append(xmlDateTimeFormat.format(period.getStartDate()));
        request.append("&endPosition=");
        request.append(xmlDateTimeFormat.format(period.getEndDate()));

        // first qualifier is sent as procedure, second as offering
        if (header.getQualifierCount() > 0) {
            String qualifierId = header.getQualifierId(0);
            // A qualifier id of "unknown" leaves out its parameter. For example, qualifiers
            // ["unknown", "Q2"] add only "&offering=Q2".
            if (!qualifierId.equals("unknown")) {
                request.append("&procedure=");
                request.append(qualifierId);
            }
        }
        if (header.getQualifierCount() > 1) {
            String qualifierId = header.getQualifierId(1);
            if (!qualifierId.equals("unknown")) {
                request.append("&offering=");
                request.append(qualifierId);
            }
        }
        return request.toString();
    }

    @Override
    public void setProperties(Properties properties) {
        this.requestTemplate = properties.getString(ParserProperties.requestTemplate.toString(), null);
        String dir = properties.getString(ParserProperties.RequestsOutputDirectory.toString(), null);
        // The directory is created when it is missing, and an IllegalArgumentException is thrown
        // if that fails.
        if (dir != null) {
            File debugDir = new File(dir);
            if (!(debugDir.exists() || debugDir.mkdirs()))
                throw new IllegalArgumentException("Can not create WriterMessagesToDirectory " + dir);
            this.writeMessagesToDirectory = debugDir;
        }
        readTimeout = properties.getInt(ParserProperties.ReadTimeoutMillis.toString(), 10000);
        // -1 marks an absent property, so the earlier connection timeout is kept.
        int connectionTimeoutMillis = properties.getInt(ParserProperties.ConnectionTimeoutMillis.toString(), -1);
        if (connectionTimeoutMillis != -1)
            connectionTimeout = connectionTimeoutMillis;
    }

    private HttpURLConnection getHttpURLConnection(URL url) throws IOException {
        // Each header gets a fresh connection, used read-only as a plain GET with both timeouts
        // applied. A timeout of 0 waits without limit.
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectionTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setDoOutput(false);
        connection.setDoInput(true);
        return connection;
    }

    // wraps the stream so that everything read is also copied to a file in the debug directory
    private InputStream getDebugInputStream(final InputStream in, String fileNamePostfix) {
        // Numeric addition happens before string concatenation, so the name starts with the
        // millisecond count plus 95, not with "95" as text.
        String fileName = System.currentTimeMillis() + 95 + fileNamePostfix + ".xml";
        final FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(new File(writeMessagesToDirectory, fileName));
        } catch (FileNotFoundException e) {
            // If the copy file cannot be opened, the response is still read from the unwrapped
            // stream, only without a copy.
            return in;
        }

        return new InputStream() {
            @Override
            public int read() throws IOException {
                // Only the single-byte read is overridden, so InputStream's default bulk reads
                // also pass through here and every byte is copied. End of stream (-1) is not
                // written.
                int read = in.read();
                if (read != -1) fileOutputStream.write(read);
                return read;
            }

            @Override
            public void close() throws IOException {
                // The copy file is closed even if closing the network stream throws. It is
                // complete only once the wrapper is closed.
                try {
                    in.close();
                } finally {
                    fileOutputStream.close();
                }
            }
        };
    }
}
