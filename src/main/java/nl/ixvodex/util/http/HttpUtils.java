/*
 * Opens HTTP connections and input streams so that each open first checks for thread interruption
 * and logs the URL. Then it either builds a real HttpURLConnection or, when a test mock is
 * installed, takes the connection from the mock. Variants with an initializer run it on the new
 * connection and disconnect if it fails. The stream variant wraps the response so that closing the
 * stream also disconnects. Small helpers pick a free local port, probe a server with a HEAD
 * request, and build HTTP Basic Authorization headers.
 */
package nl.ixvodex.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nullable;

import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.UserPassword;
import nl.ixvodex.util.function.BiConsumer;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Function;
import nl.ixvodex.util.io.AutoCloseOnFailure;
import nl.ixvodex.util.io.InputStreamWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class HttpUtils {
	private static final Logger log = LogManager.getLogger();

	/**
	 * When set, every open method takes its connection from this function instead of the network;
	 * proxies passed to the proxy variants are then ignored.
	 */
	@Nullable private static Function<URL, AutoCloseableHttpURLConnection, IOException> unitTestMock = null;
	private static boolean logUrls = false;

	private HttpUtils() {}

	/** Log the URLs at log level info instead of debug */
	public static void setLogUrls(boolean logUrls) { HttpUtils.logUrls = logUrls; }

	public static void setUnitTestMock(@Nullable Function<URL, AutoCloseableHttpURLConnection, IOException> unitTestMock) {
		HttpUtils.unitTestMock = unitTestMock;
	}

	public static int findFreePort() {
		// Binding to port 0 lets the operating system choose an unused port, which is read back
		// before the socket is closed.
		try (ServerSocket serverSocket = new ServerSocket(0)) {
			serverSocket.setReuseAddress(true);
			int freePort = serverSocket.getLocalPort();
			//noinspection EmptyCatchBlock
			try {
				serverSocket.close();
			} catch (IOException e) {
				// ignore
			}
			return freePort;
		} catch (IOException e) {
			throw new IllegalStateException("Could not find a free TCP/IP port");
		}
	}

	public static AutoCloseableHttpURLConnection openConnection(URL url) throws IOException {
		ThreadUtils.checkInterrupted();
		logUrl(url);

		// The same interrupt check, logging and mock-or-real choice are repeated in each open
		// variant, so changes to one should be mirrored in the others.
		return unitTestMock != null ? unitTestMock.apply(url) : new AutoCloseableHttpURLConnection((HttpURLConnection) url.openConnection());
	}

	public static AutoCloseableHttpURLConnection openConnection(URL url, Proxy proxy) throws IOException {
		ThreadUtils.checkInterrupted();
		logUrl(url);

		return unitTestMock != null ? unitTestMock.apply(url) : new AutoCloseableHttpURLConnection((HttpURLConnection) url.openConnection(proxy));
	}

	public static <E extends Throwable> AutoCloseableHttpURLConnection openConnection(URL url, Proxy proxy,
	                                                                                  Consumer<HttpURLConnection, E> initializer) throws IOException, E {
		ThreadUtils.checkInterrupted();
		logUrl(url);

		AutoCloseableHttpURLConnection connection = unitTestMock == null ?
				new AutoCloseableHttpURLConnection(((HttpURLConnection) url.openConnection(proxy))) : unitTestMock.apply(url);

		return init(initializer, connection);
	}

	public static <E extends Throwable> AutoCloseableHttpURLConnection openConnection(URL url,
	                                                                                  Consumer<HttpURLConnection, E> initializer) throws IOException, E {
		ThreadUtils.checkInterrupted();
		logUrl(url);

		AutoCloseableHttpURLConnection connection = unitTestMock == null ?
				new AutoCloseableHttpURLConnection(((HttpURLConnection) url.openConnection())) : unitTestMock.apply(url);

		return init(initializer, connection);
	}

	private static <E extends Throwable> AutoCloseableHttpURLConnection init(Consumer<HttpURLConnection, E> initializer,
	                                                                         AutoCloseableHttpURLConnection connection) throws E {
		// The flag tracks whether the initializer finished; if it throws anything, checked or not,
		// the finally block disconnects before the exception propagates, so callers never receive
		// a half-initialized connection.
		boolean success = false;
		try {
			initializer.accept(connection);
			success = true;
		} finally {
			if (!success)
				connection.disconnect();
		}
		return connection;
	}

	public static InputStream openInputStream(URL url) throws IOException {
		// RuntimeException as E means the no-op initializer adds no checked exception; with
		// BiConsumer.none() failures are rethrown rather than turned into null, which is why the
		// result is asserted non-null.
		InputStream inputStream = HttpUtils.<RuntimeException>openInputStream(url, Consumer.none(), BiConsumer.none());
		assert inputStream != null;
		return inputStream;
	}

	public static <E extends Throwable> InputStream openInputStream(URL url,
	                                                                Consumer<HttpURLConnection, E> initializer) throws IOException, E {
		InputStream inputStream = openInputStream(url, initializer, BiConsumer.none());
		assert inputStream != null;
		return inputStream;
	}

	@Nullable
	public static <E extends Throwable> InputStream openInputStream(URL url,
	                                                                Consumer<HttpURLConnection, E> initializer,
	                                                                BiConsumer<HttpURLConnection, IOException, IOException> onFailure) throws IOException, E {
		ThreadUtils.checkInterrupted();
		logUrl(url);

		// The mock path skips the initializer and the failure handler and returns the mock
		// connection's stream directly.
		if (unitTestMock != null)
			return ObjectUtils.ignoreCloseable(unitTestMock.apply(url)).getInputStream();

		try (AutoCloseOnFailure<AutoCloseableHttpURLConnection> connection =
				     new AutoCloseOnFailure<>(new AutoCloseableHttpURLConnection(((HttpURLConnection) url.openConnection())))) {
			try {
				HttpURLConnection hc = connection.get();
				initializer.accept(hc);

				//noinspection resource
				return connection.markSuccessful(new InputStreamWrapper(connection.get().getInputStream()) {
					@Override public void close() {
						super.close();
						connection.get().disconnect();
					}
				});
			} catch (IOException e) {
				// The none sentinel is detected by identity and means there is no handler, so the
				// IOException is rethrown; otherwise the handler receives the connection and the
				// exception and the method returns null.
				if (ObjectUtils.same(onFailure, BiConsumer.none()))
					throw (E) e;
				onFailure.accept(connection.get(), e);
			}
			return null;
		}
	}

	private static void logUrl(URL url) {
		if(logUrls)
			log.info(url);
		else
			log.debug(url);
	}

	public static void ensureServerIsAlive(String url) throws Exception {
		ensureServerIsAlive(new URL(url));
	}

	public static void ensureServerIsAlive(URL url) throws Exception {
		try (AutoCloseableHttpURLConnection connection = openConnection(url)) {
			// Both timeouts are 5000 ms, so an unresponsive server fails within a few seconds
			// rather than hanging.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestMethod("HEAD");

			int responseCode = connection.getResponseCode();
			// Only exactly 200 counts as alive; 204, redirects and errors all throw.
			if (responseCode != 200)
				throw new IOException(String.format("Server not alive %s", url));
		}
	}

	public static void setUserAndPassword(URLConnection urlConnection, UserPassword userAndPassword) {
		setUserAndPassword(urlConnection::setRequestProperty, userAndPassword);
	}

	public static void setUserAndPassword(BiConsumer<String, String, Error> requestProperty, UserPassword userAndPassword) {
		// NONE is matched by identity and adds no header at all.
		if (userAndPassword == UserPassword.NONE)
			return;

		requestProperty.accept("Authorization", getBasicAuthorizationValue(userAndPassword));
	}

	public static String getBasicAuthorizationValue(UserPassword userAndPassword) {
		// A null password yields just the user, with no colon. For example, user "a" and password
		// "b" give "a:b", which encodes to "Basic YTpi".
		String authString = userAndPassword.getPassword() == null
				? userAndPassword.getUser()
				: userAndPassword.getUser() + ':' + userAndPassword.getPassword();
		return "Basic " + Base64.getEncoder().encodeToString(authString.getBytes(StandardCharsets.ISO_8859_1));
	}
}
