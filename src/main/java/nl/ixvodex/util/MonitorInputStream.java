/*
 * Wraps an input stream and measures reading. Each read is timed, and its byte count, scaled to
 * the compressed size, is passed to FileUtils.incrementTotalRead and added to per-stream totals
 * along with the returned time. The stream registers with SystemUtils when built and unregisters
 * on the first close. That close is also timed and logs at debug level the open time, IO time,
 * bytes, speed and file. Later close calls return at once.
 */
package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.LongSupplier;

import nl.ixvodex.util.io.InputStreamWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public final class MonitorInputStream extends InputStreamWrapper implements LongSupplier {
    private static final Logger log = LogManager.getLogger();
    private final long handle;
    private final long compressedSize;
    private final long size;
    private final ElapsedTime openElapsedTime;
    private final Object file;
    private long byteCount;
    private long nanos;
    private boolean closed;

    MonitorInputStream(final InputStream inputStream, final long compressedSize, final long size, final ElapsedTime openElapsedTime, final Object file) {
        super(inputStream);
        this.compressedSize = compressedSize;
        this.size = size;
        this.openElapsedTime = openElapsedTime;
        this.file = file;
        handle = SystemUtils.onAutoCloseableOpen(this);
        byteCount = 0;
        nanos = 0;
        closed = false;
    }

    @Override
    public int read() throws IOException {
        ElapsedTime startTime = ElapsedTime.start();
        int read = super.read();
        // The single-byte read counts raw bytes without scaling, and the end-of-stream result -1
        // adds nothing.
        if (read >= 0) byteCount += 1;
        nanos += FileUtils.incrementTotalRead(startTime, 1);
        return read;
    }

    @Override
    public int read(final byte[] b) throws IOException {
        ElapsedTime startTime = ElapsedTime.start();
        int bytesRead = super.read(b);
        long compressedBytesRead = getCompressedSize(bytesRead, compressedSize, size);
        if (bytesRead > 0) byteCount += compressedBytesRead;
        nanos += FileUtils.incrementTotalRead(startTime, compressedBytesRead);
        return bytesRead;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        ElapsedTime startTime = ElapsedTime.start();
        int bytesRead = super.read(b, off, len);
        long compressedBytesRead = getCompressedSize(bytesRead, compressedSize, size);
        if (bytesRead > 0) byteCount += compressedBytesRead;
        nanos += FileUtils.incrementTotalRead(startTime, compressedBytesRead);
        return bytesRead;
    }

    /**
     * Scales uncompressed bytes to the compressed size in proportion. For example, 1000 bytes read
     * with size 4000 and compressedSize 1000 give 1000*1000/4000 = 250. A result of -1 yields 0,
     * and a non-positive size or equal sizes leave the count unchanged.
     */
    private static long getCompressedSize(final int bytesRead, final long compressedSize, final long size) {
        if (bytesRead == -1) return 0;
        assert bytesRead >= 0;
        if (size <= 0) return bytesRead;
        if (compressedSize == size) return bytesRead;
        return bytesRead * compressedSize / size;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        SystemUtils.onAutoCloseableClose(handle, this);
        ElapsedTime startTime = ElapsedTime.start();
        super.close();
        nanos += FileUtils.incrementTotalRead(startTime, 0);
        // The suppliers delay building each value until debug output is actually written.
        log.debug("File read in %s IO %s %s %s %s",
                new Supplier<?>[]{() -> openElapsedTime, () -> DateUtils.formatTimeSpanNanos(nanos),
                () -> ByteSize.toString(byteCount), () -> ByteSize.formatSpeed(byteCount, nanos), () -> file});
    }

    @Override
    public String toString() {
        return (file == null ? inputStream : file).toString();
    }

    public long getCompressedSize() {
        return compressedSize;
    }

    public long size() {
        return size;
    }

    @Override
    public long getAsLong() {
        return size;
    }
}
