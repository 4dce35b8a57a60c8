/*
 * Forwards every InputStream operation to a wrapped stream. When read, skip, available or reset
 * fails with any exception or error, ThreadUtils.checkInterrupted runs before the original failure
 * is rethrown, so an interrupted thread is checked first. close runs until one call succeeds and
 * never throws except ThreadDeath. mark and markSupported are forwarded with no such handling.
 * Subclasses such as FixedLengthInputStream override the reads and call up to these methods.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.InputStream;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.ThreadUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InputStreamWrapper extends InputStream
{
    private static final Logger log = LogManager.getLogger();
    protected final InputStream inputStream;
    /**
     * Set only after the wrapped close succeeds, so a failed close is tried again on the next
     * call.
     */
    boolean closed=false;

    public InputStreamWrapper(final InputStream inputStream)
    {
        // A null stream is rejected at construction.
        Arguments.require.notNull(inputStream);
        this.inputStream = inputStream;
    }

    public int read() throws IOException
    {
        try {
            return inputStream.read();
        } catch (IOException | Error | RuntimeException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        }
    }

    public int read(final byte[] b) throws IOException
    {
        try {
            return inputStream.read(b);
        } catch (IOException | Error | RuntimeException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        }
    }

    public int read(final byte[] b, final int off, final int len) throws IOException
    {
        try {
            return inputStream.read(b, off, len);
        } catch (IOException | Error | RuntimeException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        }
    }

    public long skip(final long n) throws IOException
    {
        try {
            return inputStream.skip(n);
        } catch (IOException | Error | RuntimeException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        }
    }

    public int available() throws IOException
    {
        try {
            return inputStream.available();
        } catch (IOException | Error | RuntimeException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        }
    }

    /**
     * Declares no IOException: failures are handled here, not passed to the caller.
     */
    public void close()
    {
        if(closed) return;
        try
        {
            inputStream.close();
            closed=true;
        }
        catch (ThreadDeath td) {
            throw td;
        }
        catch (Interruption e) {
            ThreadUtils.interrupt(Thread.currentThread());
        }
        catch (Throwable e)
        {
            //close failures of an interrupted thread are not logged
            if(ThreadUtils.isInterrupted(Thread.currentThread()))return;

            // Other close failures are only logged, at info level.
            log.info("Could not close stream %s", e.getMessage());
        }
    }

    public void mark(final int readlimit)
    {
        inputStream.mark(readlimit);
    }

    public void reset() throws IOException
    {
        try {
            inputStream.reset();
        } catch (IOException | Error | RuntimeException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        }
    }

    public boolean markSupported()
    {
        return inputStream.markSupported();
    }
}
