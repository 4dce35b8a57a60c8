package nl.ixvodex.util.process;

import java.io.IOException;
import java.io.InputStream;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ProcessOutputStreamToLog4j implements AutoCloseable {

    private static final Logger log = LogManager.getLogger();

    private final InputStream stream; // source stream of bytes
    /**
     * Grows to fit and never shrinks. After flushLines it holds only the incomplete last line,
     * starting at 0.
     */
    private byte[] buffer = new byte[1000]; // keeps an internal buffer with bytes from the stream

    private final boolean logOutput;  // true if lines are written to log4j log
    private final Consumer<String, Error> consoleOutputConsumer;

    private int startLinePos = 0; // position where the current line starts
    private int available = 0;  // number of bytes in the buffer
    private boolean closed = false; // true if there was a request to close the stream

    ProcessOutputStreamToLog4j(InputStream stream, boolean logOutput, Consumer<String, Error> consoleOutputConsumer) {
        this.stream = stream;
        this.logOutput = logOutput;
        this.consoleOutputConsumer = consoleOutputConsumer;
    }

    void readOutput() {
        try {
            while (true) {
                // Reads only what is available, so it never blocks. It loops until nothing is
                // left.
                int maxByteCount = stream.available(); // available bytes in input stream
                if (maxByteCount == 0)
                    return;  // nothing to do
                if (available + maxByteCount > buffer.length)
                    buffer = ByteArrayUtils.resize(buffer, available + maxByteCount); // resize buffer
                int n = stream.read(buffer, available, maxByteCount);
                if (n <= 0)
                    return; // no bytes read (shouldn't happen, just in case)
                available += n; // extra bytes were scanned in the buffer
                flushLines(false); // flush full lines to the log
            }
        } catch (IOException ignored) {
        }
    }

    private void flushLines(boolean atEnd) {
        boolean debug = logOutput && log.isDebugEnabled();
        // Without a log or consumer the bytes are discarded.
        if (!debug && consoleOutputConsumer == null) {
            startLinePos = 0;
            available = 0;
            return; // nothing to do
        }

        while (true) {
            int newLinePos = ByteArrayUtils.indexOf(buffer, startLinePos, available - startLinePos, (byte) '\n');
            if (newLinePos == -1) {
                if (!atEnd || startLinePos == available)
                    break; // next new-line not (yet) found
                // Only when closing: trailing bytes without a newline form the last line.
                newLinePos = available; // support for last line when it ends in EOF instead of new-line
            }
            int lineLength = newLinePos - startLinePos;
            // For CRLF endings the '\r' is dropped.
            if (newLinePos > 0 && buffer[newLinePos - 1] == '\r')
                lineLength--; // prevent cr
            // Decoded with the platform default charset.
            String line = new String(buffer, startLinePos, lineLength);
            // After close the consumer gets nothing more. The final flush in close runs before
            // closed is set.
            if (consoleOutputConsumer != null && !closed)
                consoleOutputConsumer.accept(line);
            if (debug)
                log.debug(line);
            if (newLinePos == available) {
                startLinePos = available;
                break; // last line
            }
            startLinePos = newLinePos + 1; // next line
        }

        // shift array left
        if (startLinePos < available)
            ByteArrayUtils.arraycopy(buffer, startLinePos, buffer, 0, available - startLinePos);
        available -= startLinePos;
        startLinePos = 0;
    }

    @Override
    public void close() {
        // Order matters: drain, flush the unterminated line, then mark closed and close the
        // stream.
        readOutput(); // flush remaining bytes
        flushLines(true); // supports a last line without terminating new-line
        closed = true;
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

}
