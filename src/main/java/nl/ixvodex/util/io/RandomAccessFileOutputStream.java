/*
 * Writes byte arrays to a RandomAccessFile at a position this stream tracks itself, seeking to it
 * under the shared lock before each write, so several streams can write one file at separate
 * offsets. IO failures are rethrown with the file path appended.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import nl.ixvodex.util.AutoLock;
import nl.ixvodex.util.ElapsedTime;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.ReflectionUtils;

/**
 * Specialized file-backed random-access output stream supporting {@link #getPos()}.
 */
public class RandomAccessFileOutputStream extends OutputStream {
    private static final long PATH_FIELD_OFFSET = ExceptionUtils.uncheck(() -> ReflectionUtils.getFieldOffset(RandomAccessFile.class.getDeclaredField("path")));
    private final RandomAccessFile randomAccessFile;
    private final AutoLock lock;
    private long pos;

    public RandomAccessFileOutputStream(RandomAccessFile randomAccessFile, long offset, AutoLock lock) {
        this.randomAccessFile = randomAccessFile;
        this.lock = lock;
        this.pos = offset;
    }

    @Override
    public final void write(int b) {
        // Only array writes are accepted; a byte-at-a-time write would lock and seek for every
        // byte.
        throw new IllegalStateException("RandomAccessFileOutputStream should be wrapped by BufferOutputStream");
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        try (AutoLock ignored = lock.lock()) {
            ElapsedTime start = ElapsedTime.start();
            randomAccessFile.seek(pos);
            randomAccessFile.write(b, off, len);
            FileUtils.incrementTotalWrite(start, len);
            pos += len;
        } catch (IOException e) {
            throw new IOException("%s%n%s".formatted(e.getMessage(), ReflectionUtils.get(randomAccessFile, PATH_FIELD_OFFSET)));
        }
    }

    /**
     * Offset where the next write lands: the start offset plus all bytes written so far.
     */
    public final long getPos() {
        return pos;
    }

    /**
     * Leaves the RandomAccessFile open.
     */
    @Override
    public void close() throws IOException {
    }
}
