/*
 * Fetches time series from a SOAP service by posting a getTimeSeriesForFilter request and
 * streaming the reply into a TimeSeriesContentHandler. Headers, period and properties come in
 * through the consumer setters and must be set before parse, which rejects missing headers or
 * period. parse installs a JVM-wide default Authenticator, then tries the given URL and moves
 * through the backup URLs in order when writing the request fails or the server answers 404. The
 * request lists the distinct location and parameter IDs of the headers. A 200 reply goes through
 * PiTimeSeriesResponseParser to the handler. The date format's zone, the debug folder and the
 * backup index are instance fields reset at the start of each parse.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.AutoCloseableXMLStreamReader;
import nl.ixvodex.util.io.BackupServerUrlConsumer;
import nl.ixvodex.util.io.DebugUtils;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PiTimeSeriesServerParser implements ServerParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer, PeriodConsumer, PropertiesConsumer, BackupServerUrlConsumer {
	private static final Logger log = LogManager.getLogger();
	/**
	 * Pattern letter Z gives offsets such as +0100, which formatDateTime turns into +01:00; the
	 * zone is replaced by the handler's default zone on every parse.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssZ", TimeZoneUtils.GMT, Locale.US, null);
	private Period period;
	private TimeSeriesHeader[] headers = null;
	private String clientId;
	private String filterId;
	private boolean convertDatum;
	private boolean useDisplayUnits;
	private PiVersion piVersion;
	private File writeMessagesToDirectory = null;
	private File requestsOutputDirectory = null;
	private String debugFolderDatePattern = null;
	private String soapAction = "";
	private URL[] backupURls = Clasz.urls.emptyArray();
	/**
	 * -1 means no backup URL has been handed out yet in the current parse; getNextBackupUrl moves
	 * it to 0 on its first call.
	 */
	private int nextBackupUrlIndex = -1;
	/**
	 * Connect timeout in milliseconds; the read timeout is fixed separately in
	 * getHttpURLConnection.
	 */
	private int connectionTimeout = 60 * 1000;
	private boolean verboseLogging = false;

	public void setTimeSeriesHeaders(final TimeSeriesHeader[] timeSeriesHeaders) {
		headers = timeSeriesHeaders;
	}

	public void setPeriod(final Period period) {
		this.period = period;
	}

	@Override
	public void setBackupServerUrls(URL[] urls) {
		backupURls = urls;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	@Override
	public void parse(final URL url, final String user, final String password, final TimeSeriesContentHandler handler) throws Exception {
		if (url == null) throw new IllegalArgumentException("url == null");
		if (headers == null || headers.length == 0)
			throw new Exception("No wanted parameters and locations found. Configure these in the id map of your import.");
		if (period == null) {
			throw new Exception("No time period defined. Configure this in your import.");
		}

		// The zone must be set first, because the debug folder below is derived with it and the
		// request times are formatted with it.
		dateFormat.setTimeZone(handler.getDefaultTimeZone());
		// Recomputed on each call from requestsOutputDirectory and the current time, so the dumps
		// of one parse share a folder.
		writeMessagesToDirectory = DebugUtils.getTimeStampSubFolder(requestsOutputDirectory, debugFolderDatePattern, System.currentTimeMillis(), dateFormat.getTimeZone());
		// Reset so that every parse starts again with the first backup URL.
		nextBackupUrlIndex = -1;

		// Authenticator.setDefault is process-wide, so it replaces any authenticator used by every
		// other HttpURLConnection in the JVM; a null password is sent as an empty one.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password == null ? Clasz.chars.emptyArray() : password.toCharArray());
			}
		});

		final URL initialUrl = url;
		URL tmpUrl = url;
		// One URL per pass; the loop ends on break after a good reply, or when getNextBackupUrl
		// returns null. With a primary and two backups that all answer 404, three URLs are tried
		// and tmpUrl ends as null.
		while (tmpUrl != null) {
			final HttpURLConnection connection = getHttpURLConnection(tmpUrl);
			try {
				try {
					log("Start sending request to pi server");
					writeGetTimeSeriesForFilterRequest(connection);
				} catch (Exception e) {
					log.warn("Sending request to " + tmpUrl + " failed: " + e.getMessage(), e);
					tmpUrl = getNextBackupUrl();
					continue;
				}
				int responseCode = connection.getResponseCode();
				if (responseCode == 404) {
					tmpUrl = getNextBackupUrl();
					continue;
				}
				// Any code other than 200 or 404 throws at once without trying the remaining
				// backups.
				if (responseCode != HttpURLConnection.HTTP_OK)
					throw new IOException(String.format("Invalid response code %d: %s.", responseCode, connection.getResponseMessage()));
				// Request successfully processed, read response.
				readGetTimeSeriesForFilterResponse(connection, handler);
				// Leaving through break keeps tmpUrl non-null, so the check after the loop does
				// not throw.
				break;
			} finally {
				// Runs on continue and break too, so each attempted connection is released before
				// the next URL.
				connection.disconnect();
			}
		}

		if (tmpUrl == null) {
			throw new IOException(String.format("Could not connect to URL %s or backup URLS %s.", initialUrl.toString(), Arrays.toString(backupURls)));
		}
	}

	private void log(String message) {
		// Messages go to info only when verboseLogging is on and info is enabled; otherwise they
		// fall back to debug.
		if (log.isInfoEnabled() && verboseLogging) {
			log.info(message);
		} else if(log.isDebugEnabled()) {
			log.debug(message);
		}
	}

	private HttpURLConnection getHttpURLConnection(URL url) throws IOException {
		// Create connection.
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(this.connectionTimeout);
		connection.setReadTimeout(60000);
		// Output must be enabled before getOutputStream can send the POST body.
		connection.setDoOutput(true);
		connection.setDoInput(true);
		return connection;
	}

	private URL getNextBackupUrl() {
		// Hands out each backup URL once, in array order, then null; with two backups successive
		// calls return the first, the second, then null.
		if (nextBackupUrlIndex == -1 && backupURls.length > 0)
			nextBackupUrlIndex = 0;

		URL nextUrl = null;
		if (nextBackupUrlIndex > -1 && nextBackupUrlIndex < backupURls.length) {
			nextUrl = backupURls[nextBackupUrlIndex];
			nextBackupUrlIndex++;
		}

		return nextUrl;
	}

	private void readGetTimeSeriesForFilterResponse(final HttpURLConnection connection, final TimeSeriesContentHandler handler) throws Exception {
		final int responseCode = connection.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK)
			throw new IOException(String.format("Invalid response code %d: %s.", responseCode, connection.getResponseMessage()));
		log("Response pi server received");
		// Get response body.
		InputStream responseInputStream;
		try {
			responseInputStream = (InputStream) ObjectUtils.ignoreCloseable(FastBufferedInputStream.create(connection.getInputStream()));
		} catch (IOException exception) {
			// When getInputStream throws an IOException, the error stream is parsed instead.
			responseInputStream = (InputStream) ObjectUtils.ignoreCloseable(FastBufferedInputStream.create(connection.getErrorStream()));
		}

		if (writeMessagesToDirectory != null) {
			String fileName = System.currentTimeMillis() + "_getTimeSeriesForFilterResponse.xml";
			// With a debug folder set, the reply stream is wrapped by a debug stream aimed at a
			// millisecond-stamped file in that folder.
			responseInputStream = DebugUtils.getDebugInputStream(responseInputStream, new File(writeMessagesToDirectory, fileName));
		}

		try (AutoCloseableXMLStreamReader reader = XmlUtils.createStreamReader(responseInputStream, "piTimeseries.xml")) {
			// A new response parser is built for each reply, with the
			// getTimeSeriesForFilterResponse element name, and it pushes the parsed series into
			// the handler.
			final PiTimeSeriesResponseParser parser = new PiTimeSeriesResponseParser("getTimeSeriesForFilterResponse", new PiTimeSeriesParser());
			parser.setVerboseLogging(verboseLogging);
			parser.parse(reader, "timeseries.xml", handler);
		}
	}

	private void writeGetTimeSeriesForFilterRequest(final HttpURLConnection connection) throws IOException {
		// Write post request body.
		connection.setRequestMethod("POST");
		connection.setRequestProperty("SOAPAction", soapAction);
		connection.setRequestProperty("Content-type", "text/xml;charset=UTF-8");
		OutputStream stream = connection.getOutputStream();

		if (writeMessagesToDirectory != null) {
			String fileName = System.currentTimeMillis() + "_getTimeSeriesForFilterRequest.xml";
			stream = DebugUtils.getDebugOutputStream(stream, new File(writeMessagesToDirectory, fileName));
		}

		// Closing the writer also closes the connection's output stream, which completes the
		// request body before getResponseCode is called.
		try (OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
		// write request xml to the outputstream of the connection
		writer.write("<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:fews='http://fewspiservice.ixvodex.nl'>\n");
		writer.write("  <soapenv:Body>\n");
		writer.write("    <fews:getTimeSeriesForFilter>\n");
		if (clientId != null)
			writer.write(String.format("        <fews:clientId>%s</fews:clientId>\n", escapeXml(clientId)));
		writer.write(String.format("        <fews:startTime>%s</fews:startTime>\n", formatDateTime(period.getStartTime())));
		writer.write(String.format("        <fews:endTime>%s</fews:endTime>\n", formatDateTime(period.getEndTime())));
		if (filterId != null)
			writer.write(String.format("        <fews:filterId>%s</fews:filterId>\n", escapeXml(filterId)));
		// IDs come back deduplicated in HashSet order, not header order, and each one is written
		// as its own repeated element.
		final String[] locationIds = getLocationIds();
		assert locationIds != null;
		for (String locationId : locationIds)
			writer.write(String.format("        <fews:locationIds>%s</fews:locationIds>\n", escapeXml(locationId)));
		final String[] parameterIds = getParameterIds();
		assert parameterIds != null;
		for (String parameterId : parameterIds)
			writer.write(String.format("        <fews:parameterIds>%s</fews:parameterIds>\n", escapeXml(parameterId)));
		if (convertDatum)
			writer.write("        <fews:convertDatum>true</fews:convertDatum>\n");
		if (useDisplayUnits)
			writer.write("        <fews:useDisplayUnits>true</fews:useDisplayUnits>\n");
		if (piVersion != null) writer.write(String.format("        <fews:piVersion>%s</fews:piVersion>\n", piVersion.toString()));
		writer.write("    </fews:getTimeSeriesForFilter>\n");
		writer.write("  </soapenv:Body>\n");
		writer.write("</soapenv:Envelope>\n");
		writer.flush();
		writer.close();
		}
	}

	// Escapes characters that would break the element content of the request.
	private static String escapeXml(String text) {
		if (text == null) return null;
		// The ampersand is replaced first, so entities added by the later replacements are not
		// escaped again; "a<b&c" becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public void setProperties(Properties properties) {
		filterId = properties.getString("filterId", null);
		clientId = properties.getString("clientId", null);
		verboseLogging = properties.getBool("verboseLogging", false);
		String piVersionAsString = properties.getString("piVersion", null);
		// An absent piVersion key leaves any previously set version in place.
		if(piVersionAsString!=null) {
			piVersion = PiVersion.get(piVersionAsString);
		}
		convertDatum = properties.getBool("convertDatum", false);
		useDisplayUnits = properties.getBool("useDisplayUnits", false);
		String fileName = properties.getString("RequestsOutputDirectory", null);
		if (fileName != null) {
			File file = new File(fileName);
			// The output directory is created when missing; if mkdirs fails, setProperties throws
			// and the rest of the keys are not read.
			if (!file.exists()) if (!file.mkdirs())
				throw new IllegalArgumentException("Can not create WriterMessagesToDirectory " + fileName);
			writeMessagesToDirectory = file;
			requestsOutputDirectory = file;
		}
		debugFolderDatePattern = properties.getString("DebugFolderDatePattern", null);
		soapAction = properties.getString("SOAPAction", "");
	}

	private String[] getLocationIds() {
		// Collects distinct location IDs; headers (A,P1), (A,P2), (B,P1) give {A, B} here and {P1,
		// P2} from getParameterIds.
		if (headers == null) return null;
		final HashSet<String> locationIds = new HashSet<String>();
		for (final TimeSeriesHeader header : headers) {
			locationIds.add(header.getLocationId());
		}
		return locationIds.toArray(new String[locationIds.size()]);
	}

	private String[] getParameterIds() {
		if (headers == null) return null;
		final HashSet<String> parameterIds = new HashSet<String>();
		for (final TimeSeriesHeader header : headers) {
			parameterIds.add(header.getParameterId());
		}
		return parameterIds.toArray(new String[parameterIds.size()]);
	}

	private String formatDateTime(final long time) {
		final String formatted = dateFormat.format(new Date(time));
		// Cuts after the 22nd character, the length of a four-digit year date-time plus sign and
		// offset hours, so text ending 12:00:00+0100 becomes 12:00:00+01:00.
		final int zoneOffsetStartIndex = "yyyy-MM-ddTHH:mm:ss+00".length();
		return formatted.substring(0, zoneOffsetStartIndex) + ":" + formatted.substring(zoneOffsetStartIndex, formatted.length());
	}
}
