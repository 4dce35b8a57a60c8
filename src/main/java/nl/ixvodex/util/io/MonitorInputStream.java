/*
 * Wraps an input stream to count the bytes read and time the reads, reporting each read to
 * FileUtils and logging the totals at debug level on the first close. Array reads scale their byte
 * counts by compressedSize/size, so byteCount measures the stored bytes behind the decoded data,
 * while single-byte reads add 1. The stream registers itself with SystemUtils when built and
 * unregisters on close.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.LongSupplier;

import nl.ixvodex.util.ByteSize;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.ElapsedTime;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Input stream wrapper that tallies the bytes read and the read time and logs them on close.
 */
public final class MonitorInputStream extends InputStreamWrapper implements LongSupplier {
    private static final Logger log = LogManager.getLogger();

    /**
     * Token from SystemUtils.onAutoCloseableOpen, handed back on close.
     */
    private final long handle;
    private final long compressedSize;
    private final long size;
    private final ElapsedTime openElapsedTime;
    private final Object file;
    private long byteCount;
    /**
     * Sum of the values returned by FileUtils.incrementTotalRead, shown as a time span in the
     * close log.
     */
    private long nanos;
    private boolean closed;

    public MonitorInputStream(InputStream in, long compressedSize, long size, ElapsedTime openElapsedTime, Object file) {
        super(in);
        this.compressedSize = compressedSize;
        this.size = size;
        this.openElapsedTime = openElapsedTime;
        this.file = file;
        handle = SystemUtils.onAutoCloseableOpen(this);
        this.byteCount = 0L;
        this.nanos = 0L;
        this.closed = false;
    }

    @Override
    public int read() throws IOException {
        ElapsedTime start = ElapsedTime.start();
        int c = super.read();
        if (c != -1) {
            byteCount += 1L;
        }
        nanos += FileUtils.incrementTotalRead(start, 1L);
        return c;
    }

    @Override
    public int read(byte[] b) throws IOException {
        ElapsedTime start = ElapsedTime.start();
        int n = super.read(b);
        // Computed before the n > 0 check, so end of stream adds 0 bytes but its time still
        // counts.
        long readBytes = getCompressedSize(n, compressedSize, size);
        if (n > 0) {
            byteCount += readBytes;
        }
        nanos += FileUtils.incrementTotalRead(start, readBytes);
        return n;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        ElapsedTime start = ElapsedTime.start();
        int n = super.read(b, off, len);
        long readBytes = getCompressedSize(n, compressedSize, size);
        if (n > 0) {
            byteCount += readBytes;
        }
        nanos += FileUtils.incrementTotalRead(start, readBytes);
        return n;
    }

    /**
     * Maps n decoded bytes to the compressed bytes they stand for. Multiplying first keeps the
     * fraction: n 1000, compressedSize 300, size 1200 gives 1000*300/1200 = 250, while 300/1200
     * first would give 0. A size of 0 or less, or equal sizes, return n unchanged.
     */
    private static long getCompressedSize(int n, long compressedSize, long size) {
        if (n == -1) {
            return 0L;
        }
        assert n >= 0;
        if (size <= 0L) {
            return n; // e.g. when size is not known
        }
        if (compressedSize == size) {
            return n;
        }
        return n * compressedSize / size; // n / size < 1, order is important
    }

    @Override
    public long skip(long n) throws IOException {
        // skip, available and reset call the wrapped stream directly, so they are neither timed
        // nor counted.
        return inputStream.skip(n);
    }

    @Override
    public int available() throws IOException {
        return inputStream.available();
    }

    @Override
    public void reset() throws IOException {
        inputStream.reset();
    }

    @Override
    public byte[] readAllBytes() throws IOException {
        // Treats size as the exact length: 0 returns an empty array, -1 or a size out of int range
        // reads to end of stream, and any other size reads that many bytes.
        if (size == 0L) {
            return Clasz.bytes.emptyArray();
        }
        if (size == -1L || size >= Integer.MAX_VALUE) {
            return super.readAllBytes();
        }
        return readNBytes((int) size);
    }

    @Override
    public void close() {
        // Guarded so the unregister and the log happen only on the first close.
        if (closed) {
            return;
        }
        closed = true;
        SystemUtils.onAutoCloseableClose(handle, this);
        ElapsedTime start = ElapsedTime.start();
        super.close();
        nanos += FileUtils.incrementTotalRead(start, 0L);
        // The suppliers defer formatting until the message is actually logged.
        log.debug("File read in %s IO %s %s %s %s", () -> openElapsedTime, () -> DateUtils.formatTimeSpanNanos(nanos), () -> ByteSize.toString(byteCount), () -> ByteSize.formatSpeed(byteCount, nanos), () -> file);
    }

    @Override
    public String toString() {
        return file == null ? inputStream.toString() : file.toString();
    }

    public Object getVirtualFileName() {
        return ObjectUtils.defaultIfNull(file, "");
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
