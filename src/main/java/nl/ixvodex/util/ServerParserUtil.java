package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;

import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;
import nl.ixvodex.util.http.HttpUtils;
import nl.ixvodex.util.io.InputStreamWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Get http response.
 *
 */
public final class ServerParserUtil {
	private static final Logger log = LogManager.getLogger();

	/**
	 * The request method
	 * <li>GET</li>
	 * <li>POST</li>
	 * <li>DELETE</li>
	 * <li>PUT</li>
	 */
	public enum RequestMethod {
		GET, POST, DELETE, PUT
	}

	// set default connection timeout
	private static final int CONNECTION_TIME_OUT = 2000;
	// set default read timeout
	private static final int READ_TIME_OUT = 10000;

	/**
	 * Holds only static helpers, so it cannot be instantiated.
	 */
	private ServerParserUtil() {
	}

	/**
	 * @return HTTP Connection
	 */
	public static AutoCloseableHttpURLConnection getHttpURLConnection(RequestMethod httpMethod,
	                                                                  ConnectionInformation connectionInformation)
			throws IOException {

		// if either url from urlString or the url is given
		if ((connectionInformation.getUrlString() == null && connectionInformation.getUrl() == null
		    	|| connectionInformation.getUrlString() != null && connectionInformation.getUrl() != null))
			throw new IllegalArgumentException(
					"Connection information should " + "contain either an URL or an urlString, not both.");

		// set URL
		URL url = connectionInformation.getUrl() == null
				? getUrl(connectionInformation.getUrlString()) : connectionInformation.getUrl();

		// check if proxy url and port are given
		if (connectionInformation.getProxyUrl() != null && connectionInformation.getProxyPort() != null) {
			// A proxy is used only when both host and port are set; if either is missing, the
			// connection goes direct.
			Proxy httpProxy = new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(connectionInformation.getProxyUrl(),
					connectionInformation.getProxyPort()));

			return HttpUtils.openConnection(url, httpProxy,
                connectionIntegrator -> init(httpMethod, connectionInformation, connectionIntegrator));
		}

        return HttpUtils.openConnection(url,
                connectionIntegrator -> init(httpMethod, connectionInformation, connectionIntegrator));

	}

	/**
	 * Configures the connection passed to the callback given to HttpUtils.openConnection.
	 */
	private static void init(RequestMethod httpMethod, ConnectionInformation connectionInformation,
	                         HttpURLConnection connectionIntegrator) throws ProtocolException {
		// The enum constant names match the HTTP method tokens that setRequestMethod expects.
		connectionIntegrator.setRequestMethod(httpMethod.toString());
		// set default on sever return params
		connectionIntegrator.setReadTimeout(READ_TIME_OUT);
		connectionIntegrator.setConnectTimeout(CONNECTION_TIME_OUT);

		// Without headers nothing is added; setRequestProperty replaces any earlier value for the
		// same key.
		if (connectionInformation.getRequestHeaders() != null)
			connectionInformation.getRequestHeaders()
					.forEach(connectionIntegrator::setRequestProperty);

		connectionIntegrator.setDoInput(connectionInformation.getDoInput());
		connectionIntegrator.setDoOutput(connectionInformation.getDoOutput());

		// These values replace the default timeouts set just above.
		connectionIntegrator.setReadTimeout(connectionInformation.getReadTimeOut());
		connectionIntegrator.setConnectTimeout(connectionInformation.getConnectionTimeOut());
	}
	
	
	/**
     * return InputStream from connectionInformation
	 * 
	 * Use try with resources and close {@code InputStream} after use.
	 * 
	 * <pre>
	 * try (InputStream inputStream = ServerParserUtil.getInputStream(RequestMethod.GET, connectionInformation)) {
	 *     // Use inputStream.
	 * } catch (Exception e) {
	 *     // 
	 * }
	 * </pre>
	 */
	public static InputStream getInputStream(RequestMethod method, ConnectionInformation connectionInformation)
			throws Exception {

		// close connection manually
		@SuppressWarnings({ "resource", "squid:S2095" })
		AutoCloseableHttpURLConnection connection = getHttpURLConnection(method, connectionInformation);

		// Stays true until the wrapper is handed out, so the finally block disconnects if
		// checkResponseCode throws.
		boolean closeConnection = true;
		try {
			@SuppressWarnings({ "resource", "squid:S2095" })
			InputStreamWrapper inputStreamWrapper = new InputStreamWrapper(
					checkResponseCode(connection)) {
				// The caller never sees the connection, so closing the returned stream must also
				// disconnect it.
				@Override
				public void close() {
					super.close();
					connection.disconnect();
				}
			};

			// From here the caller owns the connection through the stream's close().
			closeConnection = false;
			return inputStreamWrapper;
		} finally {
			if (closeConnection)
				connection.disconnect();
		}
	}

	/**
     * return InputStream from urlString
	 * 
	 * Use try with resources and close {@code InputStream} after use.
	 * 
	 * <pre>
	 * try (InputStream inputStream = ServerParserUtil.getInputStream(RequestMethod.GET, urlString)) {
	 *     // Use inputStream.
	 * } catch (Exception e) {
	 *     // 
	 * }
	 * </pre>
	 */
	public static InputStream getInputStream(RequestMethod method, String urlString) throws Exception {
		// Only the URL string is set; every other setting is whatever the builder leaves by
		// default.
		return getInputStream(method, ConnectionInformation.builder().urlString(urlString).build());
	}

	/**
	 * Wraps MalformedURLException in IOException so callers handle one checked exception type; the
	 * error is logged as well.
	 */
	private static URL getUrl(String url) throws IOException {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			log.error("Invalid request URL {}: {}", url, e.getMessage());
			throw new IOException(String.format("Invalid request URL %s: %s", url, e.getMessage()));
		}
	}

	private static InputStream checkResponseCode(HttpURLConnection connection)
			throws IOException {
		int responseCode = connection.getResponseCode();
		// Only exactly 200 counts as success; other 2xx codes such as 201 or 204 also raise
		// IOException.
		if (responseCode != 200)
			throw new IOException(String.format("Invalid response code %d: %s.", responseCode,
					connection.getResponseMessage()));
		else
			return connection.getInputStream();
	}

	/**
	 * write into OutputStream message to given connection
	 *
	 * @param connection HttpURLConnection
	 * @param message    String message
	 */
	public static void writeMessageToOutputStream(HttpURLConnection connection, String message)
			throws Exception {
		// The connection must have doOutput set. Closing the writer also closes the connection's
		// output stream. The message is encoded with the platform default charset.
		try (OutputStream outputStream = connection.getOutputStream();
		     OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {
			writer.write(message);
			writer.flush();
		}
	}

}
