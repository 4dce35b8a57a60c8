/*
 * Asks the system for a free TCP port by binding a throwaway server socket and returning the port
 * it got.
 */
package nl.ixvodex.util.http;

import java.io.IOException;
import java.net.ServerSocket;

public final class HttpUtils {
    private HttpUtils() {
        // no instances
    }

    public static int findFreePort() {
        // Port 0 lets the operating system pick any unused ephemeral port.
        try (ServerSocket socket = new ServerSocket(0)) {
            socket.setReuseAddress(true);
            int port = socket.getLocalPort();
            try {
                socket.close();
            } catch (IOException e) {
                // Ignore IOException on close()
            }
            // The socket is closed by now, so the port is free for the caller to bind.
            return port;
        } catch (IOException e) {
            throw new IllegalStateException("Could not find a free TCP/IP port");
        }
    }
}
