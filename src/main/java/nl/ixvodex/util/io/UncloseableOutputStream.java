/*
 * Wraps an output stream and makes close do nothing, so the wrapped stream stays open after
 * try-with-resources.
 */
package nl.ixvodex.util.io;

import java.io.OutputStream;

public final class UncloseableOutputStream extends OutputStreamWrapper {
    public UncloseableOutputStream(final OutputStream in) {
        super(in);
    }

    @Override
    public void close() {
    }
}
