/*
 * Wraps an InputStream and forwards each call to it, calling ThreadUtils.checkInterrupted before
 * reads, skip and reset, and again when the wrapped call throws an IOException. If that second
 * check throws, its exception propagates instead of the IOException; otherwise the original
 * IOException is rethrown.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.InputStream;

import nl.ixvodex.util.ThreadUtils;

public class InterruptibleInputStream extends InputStream {

    /**
     * Every method forwards to this stream; the constructor stores it as given, without a null
     * check.
     */
    private final InputStream inputStream;

    public InterruptibleInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public int read() throws IOException {
        // The check runs before the delegate call, so if it throws, no bytes are read.
        ThreadUtils.checkInterrupted();
        try {
            return inputStream.read();
        } catch (IOException e) {
            // A failed read is checked again, so the check's exception, if any, takes precedence
            // over the I/O error.
            ThreadUtils.checkInterrupted();
            throw e;
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        ThreadUtils.checkInterrupted();
        try {
            return inputStream.read(b);
        } catch (IOException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        ThreadUtils.checkInterrupted();
        try {
            return inputStream.read(b, off, len);
        } catch (IOException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        }
    }

    @Override
    public long skip(long n) throws IOException {
        ThreadUtils.checkInterrupted();
        try {
            return inputStream.skip(n);
        } catch (IOException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        }
    }

    @Override
    public int available() throws IOException {
        // Unlike the read methods, available runs the check only after a failure, not before the
        // call.
        try {
            return inputStream.available();
        } catch (IOException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            inputStream.close();
        } catch (IOException e) {
            // If the post-failure check throws anything, close swallows both exceptions, calls
            // ThreadUtils.interrupt on the current thread and returns normally.
            try {
                ThreadUtils.checkInterrupted();
            } catch (Exception e1) {
                ThreadUtils.interrupt(Thread.currentThread());
                return;
            }
            throw e;
        }
    }

    @Override
    public void mark(int readlimit) {
        // mark and markSupported forward directly, with no check.
        inputStream.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        ThreadUtils.checkInterrupted();
        try {
            inputStream.reset();
        } catch (IOException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        }
    }

    @Override
    public boolean markSupported() {
        return inputStream.markSupported();
    }
}
