/*
 * Reads a window of a RandomAccessFile that other streams may share: each stream keeps its own
 * position and remaining byte count, and each read seeks to that position and reads while holding
 * the shared lock. Skip, mark and reset only move the position, so they do no IO. IO failures are
 * rethrown with the file path, taken from RandomAccessFile's private path field through a field
 * offset found once.
 */
package nl.ixvodex.util.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.AutoLock;
import nl.ixvodex.util.ElapsedTime;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.ReflectionUtils;

/**
 * Specialized file-backed random-access input stream supporting {@link #mark(int)}.
 */

public class RandomAccessFileInputStream extends InputStream {
    private static final long PATH_FIELD_OFFSET = ExceptionUtils.uncheck(() -> ReflectionUtils.getFieldOffset(RandomAccessFile.class.getDeclaredField("path")));
    private final RandomAccessFile randomAccessFile;
    private final AutoLock lock;
    private long markPos = -1;
    private long pos;
    private long available;

    public RandomAccessFileInputStream(RandomAccessFile randomAccessFile, long offset, long available, AutoLock lock) throws IOException {
        Arguments.require.notNull(randomAccessFile).notNegative(offset).notNegative(available);
        this.randomAccessFile = randomAccessFile;
        this.lock = lock;
        this.pos = offset;
        this.available = available;
    }

    @Override
    public final int read() {
        throw new IllegalStateException("RandomAccessFileInputStream should be wrapped by FastBufferedInputStream");
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // available counts the bytes left in the window; at 0 this reports end of stream even if
        // the file goes on.
        if (available == 0) {
            return -1;
        }
        if (len == 0) {
            return 0;
        }
        try (AutoLock ignored = lock.lock()) {
            ElapsedTime start = ElapsedTime.start();
            randomAccessFile.seek(pos);
            // A file shorter than the window raises EOFException, which is rethrown below with the
            // path appended.
            int n = randomAccessFile.read(b, off, (int) Math.min(len, available));
            if (n == -1) {
                throw new EOFException("Random access file is truncated");
            }
            FileUtils.incrementTotalRead(start, n);
            available -= n;
            pos += n;
            return n;
        } catch (IOException e) {
            throw new IOException("%s%n%s".formatted(e.getMessage(), ReflectionUtils.get(randomAccessFile, PATH_FIELD_OFFSET)));
        }
    }

    @Override
    public final long skip(long n) {
        if (n <= 0) {
            return 0;
        }
        long skipped = Math.min(n, available);
        if (skipped == 0) {
            return 0;
        }
        available -= skipped;
        pos += skipped;
        return skipped;
    }

    @Override
    public final int available() {
        return (int) Math.min(Integer.MAX_VALUE, available);
    }

    @Override
    public final boolean markSupported() {
        return true;
    }

    @Override
    public final void mark(int readAheadLimit) {
        // readAheadLimit is ignored, since any marked position can be sought again.
        markPos = pos;
    }

    @Override
    public final void reset() throws IOException {
        if (markPos == -1) {
            throw new IOException("Mark has not been set.");
        }
        // Gives back the bytes consumed since mark: marked at 100 and read to 140, available grows
        // by 40 and pos returns to 100.
        available += pos - markPos;
        pos = markPos;
    }

    /**
     * Leaves the RandomAccessFile open.
     */
    @Override
    public void close() {
    }
}
