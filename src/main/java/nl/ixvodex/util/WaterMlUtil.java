/*
 * Builds and runs WaterML2 time-series imports over HTTP. Callers validate the wanted headers and
 * period, optionally create a debug directory, and build a request URL either from a template with
 * @...@ placeholders or as an OGC GetObservation query. They then open a connection (direct or
 * through an HTTP proxy), obtain the response stream after the status check and optional gzip
 * decoding, and feed it to a WaterMlTimeSeriesParser with an overruling header. groupHeaders and
 * HashMapKey batch headers that share a parameter and qualifiers, and the debug directory, when
 * present, receives the request URL and the response.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import nl.ixvodex.waterml.timeseriesparsers.WaterMlTimeSeriesParser;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;
import nl.ixvodex.util.http.HttpUtils;
import nl.ixvodex.util.io.DebugUtils;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class WaterMlUtil {

    private WaterMlUtil() {
    }

    private final static Logger log = LogManager.getLogger();
    private static final Pattern PLUS_PATTERN = Pattern.compile( "\\+" );

    /**
     * Names of import properties read by callers; this class itself takes their values as plain
     * method arguments.
     */
    public enum ParserProperties {
        /**
         * A template that is used as request.<br>
         * Can replace the standard WaterML2 named query parameters ( see
         * {@link WaterMlTimeSeriesParser} ).
         */
        requestTemplate,
        /**
         * Path to directory to dump request and response messages to.
         */
        RequestsOutputDirectory,

        /**
         * Timeout values in msec for http get requests
         */
        ReadTimeoutMillis,
        ConnectionTimeoutMillis,

        /**
         * Whether multiple locations have to be requested in one request.
         */
        RequestMultipleLocations,

        /**
         * The date format used for the start and end date query parameters or the custom template.
         */
        requestDateFormat,

        /**
         * This date format is used to parse the dates in the response file
         */
        responseDateFormat,

        /**
         * The date pattern used for the creation of the debug folders.
         */
        DebugFolderDatePattern
    }

    /**
     * Checks run in order (no headers, null period, then the ANY_TIME sentinel compared by
     * identity), and the first failure throws a plain Exception with a configuration message.
     */
    public static void checkForConfigErrors(final TimeSeriesHeader[] wantedLocations, final Period requestedPeriod) throws Exception {
        // Check whether there are wanted locations configured
        if (wantedLocations.length == 0) {
            throw new Exception(
                "No wanted parameters and locations found. Configure these in the id map of your import.");
        }
        if (requestedPeriod == null) {
            throw new Exception("No period defined for import!");
        }

        if (requestedPeriod == Period.ANY_TIME) {
            throw new Exception(
                "Config.Error: No period configured for this import. Please configure a period in the general section of the import.");
        }
    }

    /**
     * A null outputDir means debugging is off, and null is returned. An existing path is reused.
     * Otherwise the directories are created, and a failed mkdirs becomes an
     * IllegalArgumentException.
     */
    public static File getDebugDir(final String outputDir) {
        File debugFolder = null;
        if (outputDir != null) {
            debugFolder = new File(outputDir);
            if (!debugFolder.exists() && !debugFolder.mkdirs()) {
                throw new IllegalArgumentException("Can not create WriterMessagesToDirectory " + outputDir);
            }
        }
        return debugFolder;
    }

    /**
     * The URL is the base URL, "?" and the encoded query from createRequest. Any failure,
     * including one while writing the debug file, is rethrown wrapped with "Error creating request
     * URL".
     */
    public static String getRequestUrl(final URL baseUrl, final TimeSeriesHeader[] wantedLocations, final String template, final Period requestedPeriod, final FastDateFormat formatter, File debugFolder) throws Exception {
        try {
            String request = createRequest(template, requestedPeriod, formatter, wantedLocations);
            String url = baseUrl.toString() + "?" + request;
            if (debugFolder != null) {
                writeMessagesToFile(url, "WaterMlRequest", debugFolder);
            }
            return url;
        } catch (final Exception e) {
            throw new Exception(String.format("Error creating request URL: %s", e), e);
        }
    }

    /**
     * A null proxyServer opens a direct connection, in which case proxyPort is ignored. Otherwise
     * the connection goes through an HTTP proxy at proxyServer:proxyPort.
     */
    public static AutoCloseableHttpURLConnection getHttpURLConnection(final String proxyServer, final int proxyPort, final URL url, final Consumer<HttpURLConnection, Exception> connectionInitializer) throws Exception {
        if (proxyServer == null)
            return HttpUtils.openConnection(url, connectionInitializer);
        return HttpUtils.openConnection(url, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort)), connectionInitializer);
    }

    public static InputStream getResponseStream(final HttpURLConnection connection, final File debugFolder) throws IOException {
        int responseCode = connection.getResponseCode();
        // Any status other than 200 fails, including other 2xx codes. The error body, if the
        // server sent one, is read into the message using the platform default charset.
        if (responseCode != 200) {
            final InputStream errorStream = connection.getErrorStream();
            throw new IOException(String.format("URL %s: Invalid response code %d: %s.", connection.getURL(), responseCode,
                    errorStream == null ? "" : new String(errorStream.readAllBytes())));
        }
        final String encoding = connection.getHeaderField("Content-Encoding");
        InputStream stream;
        // The debug wrapper is put around the raw connection stream before gzip decoding is added,
        // so the dump file holds the bytes as received.
        if (debugFolder != null) {
                stream = DebugUtils.getDebugInputStream(connection, new File(debugFolder, System.currentTimeMillis() + "_WaterMlResponse.xml"));
        } else  {
            stream = connection.getInputStream();
        }
        // Only an exact "gzip" Content-Encoding triggers decompression; any other value returns
        // the stream as is.
        if ("gzip".equals(encoding)) {
            stream = new SafeGZipInputStream(stream);
        }
        return stream;
    }

    /**
     * Closing the input stream is left to IOUtils.parse or the caller. The handler receives the
     * parsed series, labelled through the overruling header.
     */
    public static void handleResponse(final InputStream in, final TimeSeriesHeader[] wantedLocations, final TimeSeriesContentHandler handler, final String responseDateFormat, final boolean shouldDiscardQualifiers) throws IOException {
        // Now we have received the stream, parse it
        WaterMlTimeSeriesParser parser = new WaterMlTimeSeriesParser();
        // Set the response date format
        if (responseDateFormat != null) {
            // The response format reaches the parser as its "dateFormat" property. Without it the
            // parser keeps its own default.
            final Properties.Builder builder = new Properties.Builder();
            builder.addString("dateFormat", responseDateFormat);
            parser.setProperties(builder.build());
        }

        // Request header based on default header with locations, parameters, and all other qualifiers set.
        // Or based on default header without qualifiers.

        TimeSeriesHeader[] requestHeader;
        if (shouldDiscardQualifiers) {
            requestHeader = createHeadersWithoutQualifiers(wantedLocations);
        } else {
            requestHeader = wantedLocations;
        }
        parser.setOverrulingHeader(requestHeader);
        IOUtils.parse(in, "waterml2_response", parser, handler);
    }

    /**
     * Each result header keeps only parameter and location, plus the ensemble id unless it is
     * "main", in which case the new header's default ensemble is left in place. All qualifiers are
     * dropped.
     */
    private static DefaultTimeSeriesHeader[] createHeadersWithoutQualifiers(final TimeSeriesHeader[] requestHeader) {
        final DefaultTimeSeriesHeader[] result = new DefaultTimeSeriesHeader[requestHeader.length];
        for (int i = 0; i < requestHeader.length; i++) {
            final DefaultTimeSeriesHeader targetHeader = new DefaultTimeSeriesHeader();
            final TimeSeriesHeader sourceHeader = requestHeader[i];
            targetHeader.setParameterId(sourceHeader.getParameterId());
            targetHeader.setLocationId(sourceHeader.getLocationId());
            if (!sourceHeader.getEnsembleId().equals("main")) {
                targetHeader.setEnsembleId(sourceHeader.getEnsembleId());
            }
            result[i] = targetHeader;
        }
        return result;
    }

    /**
     * The file is named by the current time in milliseconds, the prefix and ".xml", for example
     * 12345WaterMlRequest.xml. Write failures only log a warning, so debugging never stops an
     * import.
     */
    public static void writeMessagesToFile(String message, String logPrefix, File debugFolder) {
        File file = new File(debugFolder, System.currentTimeMillis() + logPrefix + ".xml");
        try {
            FileUtils.writeText(file, message);
        } catch (IOException e) {
            log.warn("Failed writing {} to file {} !", logPrefix, file);
        }
    }

    /**
     * Joins the location ids with commas and no trailing separator: ids A, B, C give "A,B,C". An
     * empty array gives an empty builder.
     */
    public static StringBuilder getLocationString(final TimeSeriesHeader[] wantedLocations) {
        final StringBuilder locationString = new StringBuilder(100);
        for (int i = 0; i < wantedLocations.length; i++) {
            final TimeSeriesHeader header = wantedLocations[i];
            locationString.append(header.getLocationId());
            if (i == wantedLocations.length - 1) {
                break;
            }
            locationString.append(',');
        }
        return locationString;
    }

    /**
     * A null template selects the standard OGC query. Either path reads the parameter and
     * qualifiers from header[0] alone, so header must hold at least one entry.
     */
    public static String createRequest(final String requestTemplate, final Period requestedPeriod, final FastDateFormat formatter, final TimeSeriesHeader[] header) {
        if (requestTemplate == null) {
            return createOGCRequest(requestedPeriod, formatter, header);
        }
        return createRequestFromTemplate(requestTemplate, requestedPeriod, formatter, header);
    }

    private static String createRequestFromTemplate(final String requestTemplate, final Period requestedPeriod, final FastDateFormat formatter, final TimeSeriesHeader[] header) {
        String request = requestTemplate
                .replace("@locationid@", encodeWithoutUsingPlusSign(getLocationString(header).toString()))
                .replace("@parameterid@", encodeWithoutUsingPlusSign(header[0].getParameterId()))
                .replace("@starttime@", encodeWithoutUsingPlusSign(formatter.format(requestedPeriod.getStartDate())))
                .replace("@endtime@", encodeWithoutUsingPlusSign(formatter.format(requestedPeriod.getEndDate())));

        for (int i = 0; i < header[0].getQualifierCount(); i++) {
            request = request.replace("@qualifier" + i + "@", encodeWithoutUsingPlusSign(header[0].getQualifierId(i)));
        }

        return request;
    }


    /**
     * Yields, for example, "request=GetObservation&featureId=A%2CB&observedProperty=..." with
     * begin and end positions, because the comma between locations is percent-encoded too.
     */
    private static String createOGCRequest(final Period requestedPeriod, final FastDateFormat formatter, final TimeSeriesHeader[] header) {
        final StringBuilder request = new StringBuilder("request=GetObservation");
        final StringBuilder locationString = getLocationString(header);
        // Add parameters to the request string
        request.append("&featureId=");
        request.append(encodeWithoutUsingPlusSign(locationString.toString()));
        request.append("&observedProperty=");
        request.append(encodeWithoutUsingPlusSign(header[0].getParameterId()));
        request.append("&beginPosition=");
        request.append(encodeWithoutUsingPlusSign(formatter.format(requestedPeriod.getStartDate())));
        request.append("&endPosition=");
        request.append(encodeWithoutUsingPlusSign(formatter.format(requestedPeriod.getEndDate())));

        // Qualifiers - First is procedure and second is offering id.
        if (header[0].getQualifierCount() > 0) {
            final String qualifierValue = header[0].getQualifierId(0);
            if (!qualifierValue.equals("unknown")) {
                request.append("&procedure=");
                request.append(encodeWithoutUsingPlusSign(qualifierValue));
            }
        }

        if (header[0].getQualifierCount() > 1) {
            final String qualifierValue = header[0].getQualifierId(1);
            if (!qualifierValue.equals("unknown")) {
                request.append("&offering=");
                request.append(encodeWithoutUsingPlusSign(qualifierValue));
            }
        }

        return request.toString();
    }

    /**
     * Location ids are not part of the key, so headers for one parameter and one set of qualifiers
     * at several locations end up in a single builder, in input order. The map starts at
     * header.length capacity.
     */
    public static Map<HashMapKey, ArrayBuilder<TimeSeriesHeader>> groupHeaders(final TimeSeriesHeader[] header) {
        final Map<HashMapKey, ArrayBuilder<TimeSeriesHeader>> locations = new HashMap<>(header.length);
        for (final TimeSeriesHeader wantedHeader : header) {
            final HashMapKey key = new HashMapKey(wantedHeader);
            // The builder is created only the first time a key is seen; later equal keys reuse it.
            final ArrayBuilder<TimeSeriesHeader> builder = locations.computeIfAbsent(key, TimeSeriesHeader.clasz::newArrayBuilder);
            builder.add(wantedHeader);
        }
        return locations;
    }

    /**
     * URLEncoder turns spaces into '+' and a literal '+' into "%2B", so any '+' left after
     * encoding stands for a space. "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
     */
    private static String encodeWithoutUsingPlusSign(String s) {
        return PLUS_PATTERN.matcher( URLEncoder.encode(s, StandardCharsets.UTF_8) ).replaceAll( "%20" );
    }

    /**
     * Used to group requests based on parameter id and qualifier values,
     * as header with parameter and qualifiers is used to translate the response
     * time series.
     */
    public static final class HashMapKey {
        final TimeSeriesHeader header;
        /**
         * A value of 0 means not yet computed, so a key whose real hash is 0 is recomputed on each
         * call. The cache assumes the header's parameter and qualifiers don't change after the
         * first call.
         */
        private int cachedHashCode = 0;

        public HashMapKey(final TimeSeriesHeader header) {
            this.header = header;
        }

        @Override
        public final boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final HashMapKey that = (HashMapKey) o;

            if (!header.getParameterId().equals(that.header.getParameterId())) {
                return false;
            }
            // Differing qualifier counts make keys unequal even when the shared qualifiers match,
            // so the loop below never reads past either header's qualifiers.
            if (header.getQualifierCount() != that.header.getQualifierCount()) {
                return false;
            }

            for (int i = 0; i < header.getQualifierCount(); i++) {
                if (!header.getQualifierId(i).equals(that.header.getQualifierId(i))) {
                    return false;
                }
            }
            return true;

        }

        @Override
        public int hashCode() {
            int result = cachedHashCode;
            if (result != 0) {
                return result;
            }

            result = header.getParameterId().hashCode();
            for (int i = 0; i < header.getQualifierCount(); i++) {
                // Uses the usual 31-multiplier fold over the qualifiers, so the same qualifiers in
                // another order usually hash differently, as equals also treats order as
                // significant.
                result = 31 * result + header.getQualifierId(i).hashCode();
            }
            cachedHashCode = result;
            return result;
        }
    }
}
