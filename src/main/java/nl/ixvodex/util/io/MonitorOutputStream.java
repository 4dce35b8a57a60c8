/*
 * Wraps the stream that writes a temporary file, counting bytes and timing writes through
 * FileUtils; close then either commits, moving the temporary file onto the target, or discards it.
 * A Transaction, when given, decides which: isIgnoreClose turns close into a no-op and isRollback
 * throws the output away. The stream registers itself with SystemUtils when built and unregisters
 * when closed.
 */
package nl.ixvodex.util.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ByteSize;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.ElapsedTime;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.Transaction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Output stream wrapper that writes to a tmp file, moves it to the final file on close
 * and tallies the bytes written and the write time.
 */
public final class MonitorOutputStream extends OutputStreamWrapper {
    private static final Logger log = LogManager.getLogger();

    private final long handle;
    private final OutputStream out;
    private final Transaction transaction;
    private final ElapsedTime openElapsedTime;
    private final File file;
    private final File tmpFile;
    private long byteCount;
    private long nanos;
    private boolean closed;

    public MonitorOutputStream(OutputStream out, Transaction transaction, ElapsedTime openElapsedTime, File file, File tmpFile) {
        // Checks out, file and tmpFile for null, allowing a null transaction, before the wrapper
        // is built on out.
        super(Arguments.require.notNull(out).nullable(transaction).notNull(file).notNull(tmpFile).toSuper(out));

        this.closed = false;
        this.byteCount = 0L;
        this.nanos = 0L;
        this.out = out;
        this.transaction = transaction;
        this.openElapsedTime = openElapsedTime;
        this.tmpFile = tmpFile;
        this.file = file;
        handle = SystemUtils.onAutoCloseableOpen(this);
    }

    @Override
    public void write(int b) throws IOException {
        // len is added only after super.write returns, so a write that throws adds nothing.
        ElapsedTime start = ElapsedTime.start();
        super.write(b);
        byteCount += 1L;
        nanos += FileUtils.incrementTotalWrite(start, 1L);
    }

    @Override
    public void write(byte[] b) throws IOException {
        ElapsedTime start = ElapsedTime.start();
        super.write(b);
        byteCount += b.length;
        nanos += FileUtils.incrementTotalWrite(start, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        ElapsedTime start = ElapsedTime.start();
        super.write(b, off, len);
        byteCount += len;
        nanos += FileUtils.incrementTotalWrite(start, len);
    }

    @Override
    public String toString() {
        return file == null ? out.toString() : file.toString();
    }

    // closes this output stream and releases any system resources associated with this stream.
    @Override
    public void close() throws IOException {
        // Returns before closed is set, so a later close, once the transaction no longer ignores
        // closes, still commits or discards.
        if (transaction != null && transaction.isIgnoreClose()) {
            return;
        }
        if (closed) {
            return; // avoid double delete
        }
        SystemUtils.onAutoCloseableClose(handle, this);

        ElapsedTime start = ElapsedTime.start();
        closed = true;
        boolean delete = true;
        try {
            if (transaction != null && transaction.isRollback()) { // just close this stream
                try {
                    super.close();
                } catch (Exception e) {
                    // ignored, the tmp file is deleted in finally
                }
            } else {
                super.close();

                // move the tmp file to its final location unless they are the same
                if (!ObjectUtils.same(tmpFile, file)) {
                    FileUtils.move(tmpFile, file, StandardCopyOption.REPLACE_EXISTING);
                }
                // Cleared only after both the close and the move succeed; if either throws, the
                // finally block deletes the temporary file and the exception propagates.
                delete = false;
            }
        } finally {
            if (delete) {
                Files.deleteIfExists(tmpFile.toPath()); // no warning/exception, this is a tmp file
            }

            nanos += FileUtils.incrementTotalWrite(start, 0L);
            // Only commits are logged; rollbacks and failed commits are not.
            if (log.isDebugEnabled() && !delete) {
                log.debug("File written in %s IO %s %s  %s %s", openElapsedTime, DateUtils.formatTimeSpanNanos(nanos), ByteSize.toString(byteCount), ByteSize.formatSpeed(byteCount, nanos), file);
            }
        }
    }

    public Object getVirtualFileName() {
        return ObjectUtils.defaultIfNull(file, "");
    }
}
