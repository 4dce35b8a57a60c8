/*
 * Opens HTTP connections wrapped in AutoCloseableHttpURLConnection, optionally through a proxy and
 * with a callback that sets the connection up, and picks a free local TCP port. Each
 * openConnection overload calls ThreadUtils.checkInterrupted before opening. The overloads that
 * take a callback go through init, which disconnects the connection if the callback throws.
 * openInputStream runs the callback, fetches the response body and returns a stream whose close
 * also disconnects. On an IOException it either rethrows or passes the connection and exception to
 * an error callback and returns null.
 */
package nl.ixvodex.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;

import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.function.BiConsumer;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.NullFunctions;
import nl.ixvodex.util.io.InputStreamWrapper;

public final class HttpUtils {
    private HttpUtils() {
    }

    /**
     * Binding to port 0 lets the operating system choose an unused port. The port number is read
     * before the socket is closed. A failure to bind becomes an IllegalStateException.
     */
    public static int findFreePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            socket.setReuseAddress(true);
            int port = socket.getLocalPort();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return port;
        } catch (IOException ignored) {
            throw new IllegalStateException("Could not find a free TCP/IP port");
        }
    }

    @SuppressWarnings("AutoCloseableResource")
    public static AutoCloseableHttpURLConnection openConnection(URL url) throws IOException {
        ThreadUtils.checkInterrupted();
        return new AutoCloseableHttpURLConnection((HttpURLConnection) url.openConnection());
    }

    @SuppressWarnings("AutoCloseableResource")
    public static AutoCloseableHttpURLConnection openConnection(URL url, Proxy proxy) throws IOException {
        ThreadUtils.checkInterrupted();
        return new AutoCloseableHttpURLConnection((HttpURLConnection) url.openConnection(proxy));
    }

    @SuppressWarnings("AutoCloseableResource")
    public static <E extends Throwable> AutoCloseableHttpURLConnection openConnection(URL url, Proxy proxy, Consumer<HttpURLConnection, E> consumer) throws IOException, E {
        ThreadUtils.checkInterrupted();
        return init(consumer, new AutoCloseableHttpURLConnection((HttpURLConnection) url.openConnection(proxy)));
    }

    @SuppressWarnings("AutoCloseableResource")
    public static <E extends Throwable> AutoCloseableHttpURLConnection openConnection(URL url, Consumer<HttpURLConnection, E> consumer) throws IOException, E {
        ThreadUtils.checkInterrupted();
        return init(consumer, new AutoCloseableHttpURLConnection((HttpURLConnection) url.openConnection()));
    }

    /**
     * The success flag tells a normal return apart from an exception thrown by the consumer. Only
     * in the failing case does finally disconnect, so a failed setup never leaves the connection
     * open. A connection that was set up is handed to the caller, who then owns closing it.
     */
    private static <E extends Throwable> AutoCloseableHttpURLConnection init(Consumer<HttpURLConnection, E> consumer, AutoCloseableHttpURLConnection autoCloseableHttpURLConnection) throws E {
        boolean success = false;
        try {
            consumer.accept(autoCloseableHttpURLConnection);
            success = true;
            return autoCloseableHttpURLConnection;
        } finally {
            if (!success) {
                autoCloseableHttpURLConnection.disconnect();
            }
        }
    }

    /**
     * Passing BiConsumer.none() as the error handler makes the full overload rethrow IOExceptions
     * rather than return null.
     */
    public static InputStream openInputStream(URL url) throws IOException {
        return openInputStream(url, Consumer.none(), BiConsumer.none());
    }

    public static <E extends Throwable> InputStream openInputStream(URL url, Consumer<HttpURLConnection, E> consumer) throws IOException, E {
        return openInputStream(url, consumer, BiConsumer.none());
    }

    /**
     * The caller owns the returned stream. When errorConsumer is the no-op instance, IOExceptions
     * propagate; otherwise errorConsumer receives the connection and the exception, and null is
     * returned, so callers that pass a handler must check for null. Exceptions from consumer that
     * are not IOExceptions propagate after finally disconnects.
     */
    public static <E extends Throwable> InputStream openInputStream(URL url, Consumer<HttpURLConnection, E> consumer, BiConsumer<HttpURLConnection, IOException, IOException> errorConsumer) throws IOException, E {
        // Set after getInputStream(); errorConsumer still runs before finally, so it sees the
        // connection connected, and finally disconnects whenever no stream is returned.
        AutoCloseableHttpURLConnection connection = new AutoCloseableHttpURLConnection((HttpURLConnection) url.openConnection());
        boolean success = false;
        try {
            consumer.accept(connection);
            InputStream inputStream = connection.getInputStream();
            success = true;
            // Closing the wrapper closes the body first and then disconnects.
            return new InputStreamWrapper(inputStream) {
                @Override
                public void close() {
                    super.close();
                    connection.disconnect();
                }
            };
        } catch (IOException exception) {
            // Only the exact NullFunctions.NONE_BI_CONSUMER instance makes the exception
            // propagate; any other handler, even one that does nothing, turns the failure into a
            // null return.
            if (errorConsumer == NullFunctions.NONE_BI_CONSUMER) throw exception;
            errorConsumer.accept(connection, exception);
            return null;
        } finally {
            if (!success) {
                connection.disconnect();
            }
        }
    }

}
