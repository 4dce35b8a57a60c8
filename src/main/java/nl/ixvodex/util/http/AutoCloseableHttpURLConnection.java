package nl.ixvodex.util.http;

import java.net.HttpURLConnection;

import nl.ixvodex.util.HttpUrlConnectionWrapper;
import nl.ixvodex.util.ThreadUtils;

/**
 * An HttpURLConnection for try-with-resources: close disconnects. While open, the connection is
 * registered with the thread that opened it, so interrupting that thread disconnects it and a
 * blocked read returns.
 */
public class AutoCloseableHttpURLConnection extends HttpUrlConnectionWrapper implements AutoCloseable {
    private final Thread thread = Thread.currentThread();
    private boolean registered;

    public AutoCloseableHttpURLConnection(HttpURLConnection connection) {
        super(connection);
        ThreadUtils.addHttpUrlConnection(this);
        registered = true;
    }

    /**
     * The thread registration is removed only on the opening thread, and only once.
     */
    @Override
    public void disconnect() {
        super.disconnect();
        synchronized (this) {
            if (!registered || Thread.currentThread() != thread)
                return;
            registered = false;
        }
        ThreadUtils.removeHttpUrlConnection(this);
    }

    @Override
    public void close() {
        disconnect();
    }
}
