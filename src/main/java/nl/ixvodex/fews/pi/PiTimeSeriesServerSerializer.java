/*
 * Uploads time series to a SOAP service as a putTimeSeriesForFilter request whose body embeds a PI
 * time series document in a CDATA section. serialize installs a JVM-wide default Authenticator and
 * tries the given URL, then the backup URLs in order when writing the request throws or the server
 * answers 404. Only the reply status is checked; anything but 200 or 404 throws at once.
 * setProperties supplies client id, PI version, datum flag, debug folder and SOAPAction. The debug
 * folder, date format zone and backup index are reset at the start of each serialize.
 */
package nl.ixvodex.fews.pi;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;
import nl.ixvodex.util.http.HttpUtils;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;
import nl.ixvodex.util.io.BackupServerUrlConsumer;
import nl.ixvodex.util.io.DebugUtils;
import nl.ixvodex.util.io.ServerSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;

public class PiTimeSeriesServerSerializer implements ServerSerializer<TimeSeriesContent>, PropertiesConsumer, BackupServerUrlConsumer {
	/**
	 * Only its zone is used here, set from the content's default zone and passed on to pick the
	 * debug subfolder.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssZ", TimeZoneUtils.GMT, Locale.US, null);
	private boolean convertDatum;
	private String clientId;
	private PiVersion piVersion;
	private File writeMessagesToDirectory = null;
	private File requestsOutputDirectory = null;
	private String debugFolderDatePattern = null;
	private String soapAction = "";
	private URL[] backupURls = Clasz.urls.emptyArray();
	private int nextBackupUrlIndex = -1;
	private int connectionTimeout = 60 * 1000;
	/**
	 * Fixed at 60 seconds; unlike the connect timeout it has no setter.
	 */
	private int readTimeout = 60 * 1000;

	@Override
	public void serialize(final TimeSeriesContent content, final URL url, final String user, final String password) throws Exception {
		if (url == null) throw new IllegalArgumentException("url == null");

		dateFormat.setTimeZone(content.getDefaultTimeZone());
		writeMessagesToDirectory = DebugUtils.getTimeStampSubFolder(requestsOutputDirectory, debugFolderDatePattern, System.currentTimeMillis(), dateFormat.getTimeZone());
		nextBackupUrlIndex = -1;

		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password == null ? Clasz.chars.emptyArray() : password.toCharArray());
			}
		});

		final URL initialUrl = url;
		URL tmpUrl = url;
		// Keeps the latest failure while sending so that it becomes the cause of the final
		// IOException; a 404 does not set it.
		Exception lastException = null;
		while (tmpUrl != null) {
			// try-with-resources closes each connection after its attempt, including when continue
			// moves on to a backup.
			try (final AutoCloseableHttpURLConnection connection = getHttpURLConnection(tmpUrl)) {
				try {
					writePutTimeSeriesForFilterRequest(connection, content);
				} catch (Exception e) {
					lastException = e;
					tmpUrl = getNextBackupUrl();
					continue;
				}
				int responseCode = connection.getResponseCode();
				if (responseCode == 404) {
					tmpUrl = getNextBackupUrl();
					continue;
				}
				// Other status codes throw immediately and the remaining backups are not tried.
				if (responseCode != HttpURLConnection.HTTP_OK)
					throw new IOException(String.format("Invalid response code %d: %s.", responseCode, connection.getResponseMessage()));
				// Request successfully processed, read response.
				readPutTimeSeriesForFilterResponse(connection);
				break;
			}
		}

		if (tmpUrl == null) {
			throw new IOException(String.format("Could not connect to URL %s or backup URLS %s.", initialUrl.toString(), Arrays.toString(backupURls)), lastException);
		}
	}

	@Override
	public void setBackupServerUrls(URL[] urls) {
		// A null array is ignored and the previous backup list stays.
		if (urls == null) return;
		backupURls = urls;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Only the status code is checked; the reply body is not read.
	 */
	private void readPutTimeSeriesForFilterResponse(HttpURLConnection connection) throws IOException {
		int responseCode = connection.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK)
			throw new IOException(String.format("Invalid response code %d: %s.", responseCode, connection.getResponseMessage()));
	}

	private void writePutTimeSeriesForFilterRequest(final HttpURLConnection connection, final TimeSeriesContent content) throws Exception {
		// Write post request body.
		connection.setRequestMethod("POST");
		connection.setRequestProperty("SOAPAction", soapAction);
		connection.setRequestProperty("Content-type", "text/xml;charset=UTF-8");
		OutputStream stream = connection.getOutputStream();

		if (writeMessagesToDirectory != null) {
			String fileName = System.currentTimeMillis() + "_putTimeSeriesForFilterRequest.xml";
			stream = DebugUtils.getDebugOutputStream(stream, new File(writeMessagesToDirectory, fileName));
		}

		final Writer writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
		try {
		// write xml.fews to the outputstream of the connection
		writer.write("<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:fews='http://fewspiservice.ixvodex.nl'>\n");
		writer.write("  <soapenv:Body>\n");
		writer.write("    <fews:putTimeSeriesForFilter>\n");
		if (clientId != null)
			writer.write(String.format("        <fews:clientId>%s</fews:clientId>\n", escapeXml(clientId)));
		PiTimeSeriesSerializer serializer;
		// A configured PI version selects the version-specific serializer; otherwise the default
		// constructor is used.
		if (piVersion != null) {
			serializer = new PiTimeSeriesSerializer(piVersion);
		} else {
			serializer = new PiTimeSeriesSerializer();
		}
		// The PI document goes unescaped into a CDATA section through the same writer, so the
		// markers must be written before and after the nested XML writer. That writer is flushed,
		// not closed, because closing it would close the request writer too.
		writer.write("        <fews:piTimeSeriesXmlContent><![CDATA[");
		final AutoCloseableXMLStreamWriter xmlWriter = XmlUtils.createStreamWriter(writer, "timeseries.xml");
		serializer.serialize(content, xmlWriter, "timeseries.xml");
		xmlWriter.flush();
		writer.write("]]></fews:piTimeSeriesXmlContent>\n");
		if (convertDatum)
			writer.write("        <fews:convertDatum>true</fews:convertDatum>\n");
		writer.write("    </fews:putTimeSeriesForFilter>\n");
		writer.write("  </soapenv:Body>\n");
		writer.write("</soapenv:Envelope>\n");
		writer.flush();
		} finally {
		// Runs even when serialization fails, closing the connection's output stream through the
		// writer chain.
		writer.close();
		}
	}

	// Escapes characters that would break the element content of the request.
	private static String escapeXml(String text) {
		if (text == null) return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public void setProperties(Properties properties) {
		// An absent piVersion key leaves any earlier version in place.
		String piVersionAsString = properties.getString("piVersion", null);
		if (piVersionAsString != null) {
			piVersion = PiVersion.get(piVersionAsString);
		}
		clientId = properties.getString("clientId", null);
		convertDatum = properties.getBool("convertDatum", false);
		String fileName = properties.getString("RequestsOutputDirectory", null);
		if (fileName != null) {
			File file = new File(fileName);
			// The debug directory is created when missing; a failed mkdirs throws and the
			// remaining keys are not read.
			if (!file.exists()) if (!file.mkdirs())
				throw new IllegalArgumentException("Can not create WriterMessagesToDirectory " + fileName);
			writeMessagesToDirectory = file;
			requestsOutputDirectory = file;
		}
		debugFolderDatePattern = properties.getString("DebugFolderDatePattern", null);
		soapAction = properties.getString("SOAPAction", "");
	}

	private AutoCloseableHttpURLConnection getHttpURLConnection(URL url) throws IOException {
		// Create connection.
		return HttpUtils.openConnection(url, connection -> {
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setDoOutput(true);
			connection.setDoInput(true);
		});
	}

	private URL getNextBackupUrl() {
		// Returns the backup URLs in array order, one per call, then null; the index is reset by
		// serialize.
		if (nextBackupUrlIndex == -1 && backupURls.length > 0)
			nextBackupUrlIndex = 0;

		URL nextUrl = null;
		if (nextBackupUrlIndex > -1 && nextBackupUrlIndex < backupURls.length) {
			nextUrl = backupURls[nextBackupUrlIndex];
			nextBackupUrlIndex++;
		}

		return nextUrl;
	}
}
