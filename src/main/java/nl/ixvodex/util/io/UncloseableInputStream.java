/*
 * Wraps an input stream and makes close do nothing, so the wrapped stream stays open after
 * try-with-resources.
 */
package nl.ixvodex.util.io;

import java.io.InputStream;

public final class UncloseableInputStream extends InputStreamWrapper {
    public UncloseableInputStream(final InputStream in) {
        super(in);
    }

    @Override
    public void close() {
    }
}
