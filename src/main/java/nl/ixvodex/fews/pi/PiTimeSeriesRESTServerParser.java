/*
 * Fetches time series from a PI REST server and feeds them to a TimeSeriesContentHandler. The
 * setters and setProperties supply headers, period, backup URLs and options first. parse then
 * checks them and builds a GET URL listing start and end time, location, parameter and module
 * instance ids. It tries the primary server and then each backup in order: a 404 moves on to the
 * next URL, and an OK response is parsed with PiTimeSeriesParser. Any other code, or running out
 * of URLs, raises an IOException, and responses can be routed through a time-stamped debug folder.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;
import nl.ixvodex.util.http.HttpUtils;
import nl.ixvodex.util.io.BackupServerUrlConsumer;
import nl.ixvodex.util.io.DebugUtils;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PiTimeSeriesRESTServerParser implements ServerParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer, PeriodConsumer, PropertiesConsumer, BackupServerUrlConsumer {
    private static final Logger log = LogManager.getLogger();

    /**
     * Times are sent in GMT, as the literal 'Z' says.
     */
    private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZoneUtils.GMT, Locale.US, null);

    private Period period = null;
    private TimeSeriesHeader[] headers = null;
    private String filterId = null;
    private boolean convertDatum = false;
    private boolean useDisplayUnits = false;
    private PiVersion piVersion = null;
    private File writeMessagesToDirectory = null;
    private File requestsOutputBaseDirectory = null;
    private String debugFolderDatePattern = null;
    /**
     * Starts empty, so unless setBackupServerUrls is called only the primary URL is tried.
     */
    private URL[] backupURls = Clasz.urls.emptyArray();
    /**
     * -1 means no backup has been tried yet in this parse.
     */
    private int nextBackupUrlIndex = -1;
    /**
     * Connect timeout in milliseconds, 60 s by default; the read timeout is fixed at 60 s in
     * getConnection.
     */
    private int connectionTimeout = 60 * 1000;
    private boolean verboseLogging = false;

    @Override
    public void setTimeSeriesHeaders(final TimeSeriesHeader[] headers) {
        this.headers = TimeSeriesHeader.clasz.copyOfArray(headers);
    }

    @Override
    public void setPeriod(final Period period) {
        this.period = period;
    }

    @Override
    public void setBackupServerUrls(URL[] urls) {
        // Arrays.copyOf keeps a separate array, so later changes to the caller's array do not
        // alter the fallback order.
        this.backupURls = Arrays.copyOf(urls, urls.length);
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    @Override
    public void parse(final URL url, final String username, final String password, final TimeSeriesContentHandler handler) throws Exception {
        // Headers and period must already be set through setTimeSeriesHeaders and setPeriod; both
        // are checked before any connection is opened.
        if (url == null) { throw new IllegalArgumentException("url == null");}
        if (headers == null || headers.length == 0) { throw new Exception("No wanted parameters and locations found. Configure these in the id map of your import.");}
        // A URL without "v1" is still used; the problem is only logged.
        if (!url.toString().contains("v1")) {
            log.error("Config.error: Starting with version 2021.02 pi-server imports connect to the REST instead of the SOAP service. Please update the URL of your configuration.");
        }
        if (period == null) {
            throw new Exception("No time period defined. Configure this in your import.");
        }
        // The debug subfolder takes the handler's default time zone.
        writeMessagesToDirectory = DebugUtils.getTimeStampSubFolder(requestsOutputBaseDirectory, debugFolderDatePattern, System.currentTimeMillis(), handler.getDefaultTimeZone());
        // Reset so each parse walks the backups from the first one; getNextBackupUrl advances this
        // instance field between loop passes.
        nextBackupUrlIndex = -1;

        // Authenticator.setDefault is process-wide, so these credentials answer authentication
        // requests for every connection in the JVM until replaced; a null password becomes an
        // empty char array.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password == null ? Clasz.chars.emptyArray() : password.toCharArray());
            }
        });


        // Primary URL first, then each backup until getNextBackupUrl returns null. Example with
        // two backups: primary 404, backup one 404, backup two 200, so the response is parsed and
        // the method returns; if backup two also gave 404 the loop ends and the IOException below
        // is thrown.
        for (URL restUrl = getRestUrl(url); restUrl != null; restUrl = getNextBackupUrl()) {
            log("Start sending request to pi server");
            try (AutoCloseableHttpURLConnection connection = getConnection(restUrl)) {
                int responseCode = connection.getResponseCode();
                // Only 404 falls through to the next server; try-with-resources closes this
                // connection before continue moves on.
                if (responseCode == 404) {
                    continue;
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    readGetTimeSeriesForFilterResponse(connection, handler);
                } else {
                    throw new IOException(String.format("Invalid response code %d: %s for call: %s", responseCode, connection.getResponseMessage(), restUrl));
                }
            }
            // Reached only after an OK response has been read.
            return;
        }
        throw new IOException(String.format("Could not connect to URL %s or backup URLS %s.", url, Arrays.toString(backupURls)));
    }

    /**
     * Appends "timeseries?..." directly to the base URL text, so the base must already end with
     * the path separator. The formatted times are URL-encoded, which turns their colons into %3A.
     */
    private URL getRestUrl(final URL url) throws Exception {
        // Example: headers at locations A and B with parameter H give
        // "...&locationIds=A&locationIds=B&parameterIds=H".
        String urlString = url + "timeseries?convertDatum=" + convertDatum
                + "&useDisplayUnits=" + useDisplayUnits
                + "&startTime=" + URLEncoder.encode(formatDateTime(period.getStartTime()), StandardCharsets.UTF_8)
                + "&endTime=" + URLEncoder.encode(formatDateTime(period.getEndTime()), StandardCharsets.UTF_8)
                + "&locationIds=" + getLocationIds()
                + "&parameterIds=" + getParameterIds();
        // Module instance ids are optional; when no header has one the parameter is left out
        // entirely.
        String moduleInstanceIds = getModuleInstanceIds();
        if (!moduleInstanceIds.isEmpty()) {
            urlString += "&moduleInstanceIds=" + moduleInstanceIds;
        }
        // documentVersion and filterId are sent only when they are configured.
        if (piVersion != null) {
            urlString += "&documentVersion=" + URLEncoder.encode(String.valueOf(piVersion), StandardCharsets.UTF_8);
        }
        if (filterId != null) {
            urlString += "&filterId=" + URLEncoder.encode(filterId, StandardCharsets.UTF_8);
        }
        log.debug("REST URL: {}", urlString);
        try {
            // A malformed result is logged and rethrown as an IOException carrying the URL.
            return new URL(urlString);
        } catch (MalformedURLException e) {
            log.error("Invalid request URL {}: {}", urlString, e.getMessage());
            throw new IOException(String.format("Invalid request URL %s: %s", urlString, e.getMessage()));
        }
    }

    private void log(String s) {
        if (log.isInfoEnabled() && verboseLogging) {
            log.info(s);
        } else if (log.isDebugEnabled()) {
            log.debug(s);
        }
    }

    /**
     * After a reset the first call moves the index from -1 to 0. Each call returns the REST form
     * of the next backup and then advances. With backups b0 and b1, successive calls give b0, b1,
     * then null; with no backups the index stays -1 and null comes back at once.
     */
    private URL getNextBackupUrl() throws Exception {
        if (nextBackupUrlIndex == -1 && backupURls.length > 0) nextBackupUrlIndex = 0;
        if (nextBackupUrlIndex > -1 && nextBackupUrlIndex < backupURls.length) {
            final URL url = backupURls[nextBackupUrlIndex];
            nextBackupUrlIndex++;
            return getRestUrl(url);
        }
        return null;
    }

    /**
     * Rechecks the status code itself. On failure the response body, or the error stream when
     * getInputStream throws, is read and thrown as IOException text instead of being parsed.
     */
    private void readGetTimeSeriesForFilterResponse(
        final HttpURLConnection connection,
        final TimeSeriesContentHandler handler)
        throws Exception {
        final int responseCode = connection.getResponseCode();
        boolean success = true;
        if (responseCode != HttpURLConnection.HTTP_OK) {
            log.warn("Invalid response code {}: {}.", responseCode, connection.getResponseMessage());
            success = false;
        }
        log("Response pi server received");

        InputStream stream;
        try {
            // getInputStream throws for error statuses, so the error stream is read instead and
            // the call is treated as failed.
            stream = (InputStream) ObjectUtils.ignoreCloseable(FastBufferedInputStream.create(connection.getInputStream()));
        } catch (final IOException e) {
            stream = (InputStream) ObjectUtils.ignoreCloseable(FastBufferedInputStream.create(connection.getErrorStream()));
            success = false;
        }

        // When a debug folder is set, the stream goes through DebugUtils.getDebugInputStream with
        // a file named from the current time in milliseconds.
        if (writeMessagesToDirectory != null) {
            String fileName = System.currentTimeMillis() + "_getTimeSeriesForFilterResponse.xml";
            stream = DebugUtils.getDebugInputStream(stream, new File(writeMessagesToDirectory, fileName));
        }

        XMLStreamReader reader = null;
        try {
            if (success) {
                reader = XmlUtils.createStreamReader(stream, "piTimeseries.xml");
                final PiTimeSeriesParser parser = new PiTimeSeriesParser();
                parser.parse(reader, "piTimeseries.xml", handler);
            } else {
                // readRestFaultCode never returns; it throws with the response text.
                readRestFaultCode(stream);
            }
        } finally {
            // Both are closed even when parsing or the fault read throws.
            if (reader != null) reader.close();
            if (stream != null) stream.close();
        }
    }

    /**
     * Never returns normally: the whole body text becomes the exception message.
     */
    public static void readRestFaultCode(InputStream stream) throws IOException {
        throw new IOException(IOUtils.readText(stream, ""));
    }

    /**
     * Each call resets most options to their defaults when a key is missing. piVersion and the
     * output directories are the exception: they keep their earlier values when their keys are
     * absent.
     */
    @Override
    public void setProperties(final Properties properties) {
        filterId = properties.getString("filterId", null);
        verboseLogging = properties.getBool("verboseLogging", false);
        String piVersionString = properties.getString("piVersion", null);
        if (piVersionString != null) {
            piVersion = PiVersion.get(piVersionString);
        }
        convertDatum = properties.getBool("convertDatum", false);
        useDisplayUnits = properties.getBool("useDisplayUnits", false);
        final String requestsOutputDirectory = properties.getString("RequestsOutputDirectory", null);
        if (requestsOutputDirectory != null) {
            final File file = new File(requestsOutputDirectory);
            // Creates a missing directory tree; if that fails, configuration stops with
            // IllegalArgumentException.
            if (!file.exists() && !file.mkdirs()) throw new IllegalArgumentException("Can not create WriterMessagesToDirectory " + requestsOutputDirectory);
            writeMessagesToDirectory = file;
            // parse replaces writeMessagesToDirectory with a time-stamped subfolder of this base
            // directory.
            requestsOutputBaseDirectory = file;
        }

        debugFolderDatePattern = properties.getString("DebugFolderDatePattern", null);
    }


    /**
     * Each distinct location id appears once, URL-encoded, and the ids are joined so the result
     * continues the first "locationIds=" already in the URL. Example: headers A/H, B/H and A/Q
     * give "A&locationIds=B".
     */
    private String getLocationIds() {
        return Arrays.stream(headers)
                   .map(TimeSeriesHeader::getLocationId)
                   .distinct()
                   .map(s -> URLEncoder.encode(s, StandardCharsets.UTF_8))
                   .collect(Collectors.joining("&locationIds="));
    }

    private String getParameterIds() {
        return Arrays.stream(headers)
                   .map(TimeSeriesHeader::getParameterId)
                   .distinct()
                   .map(s -> URLEncoder.encode(s, StandardCharsets.UTF_8))
                   .collect(Collectors.joining("&parameterIds="));
    }

    /**
     * Nulls are dropped after distinct, so headers without a module instance add nothing; if every
     * header has none, the result is an empty string.
     */
    private String getModuleInstanceIds() {
        return Arrays.stream(headers)
                   .map(TimeSeriesHeader::getModuleInstanceId)
                   .distinct()
                   .filter(Objects::nonNull)
                   .map(s -> URLEncoder.encode(s, StandardCharsets.UTF_8))
                   .collect(Collectors.joining("&moduleInstanceIds="));
    }

    private String formatDateTime(long time) {
        return dateFormat.format(new Date(time));
    }

    /**
     * Each attempt opens a fresh GET connection with the configured timeouts.
     */
    private AutoCloseableHttpURLConnection getConnection(final URL url) throws Exception {
        return HttpUtils.openConnection(url, connection -> {
            connection.setRequestMethod("GET");
            connection.setReadTimeout(60 * 1000);
            connection.setConnectTimeout(connectionTimeout);
        });
    }
}
