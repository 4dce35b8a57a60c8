/*
 * Serves reads directly from a byte array, either one passed in or the one inside a
 * ByteArrayInputStream, whose buf, pos and count fields are read through sun.misc.Unsafe offsets
 * set up once in the static initializer. The array becomes the inherited buffer with eofReached
 * already set, so the superclass never reads from DUMMY, the empty stream passed as its source.
 * Reads, skips, transfers and chunking are overridden to work on the pos..count range; a
 * ByteArrayInputStream's array is used as is and its own position is not advanced.
 */
package nl.ixvodex.util.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Objects;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.ObjectUtils;

import sun.misc.Unsafe;

public final class FastByteArrayInputStream extends FastBufferedInputStream {
    /**
     * Shared empty source for the superclass; close here does nothing, so it is never closed.
     */
    private static final ByteArrayInputStream DUMMY = new ByteArrayInputStream(Clasz.bytes.emptyArray());
    private static final Unsafe UNSAFE;
    private static final long BUF_OFFSET;
    private static final long POS_OFFSET;
    private static final long COUNT_OFFSET;

    static {
        // Failure to obtain the Unsafe instance throws an Error during class initialization.
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
        } catch (Throwable e) { throw new Error(e); }

        // Offsets of ByteArrayInputStream's buf, pos and count, used by the constructor to read
        // their current values.
        BUF_OFFSET = ExceptionUtils.uncheck(() -> UNSAFE.objectFieldOffset(ByteArrayInputStream.class.getDeclaredField("buf")));
        POS_OFFSET = ExceptionUtils.uncheck(() -> UNSAFE.objectFieldOffset(ByteArrayInputStream.class.getDeclaredField("pos")));
        COUNT_OFFSET = ExceptionUtils.uncheck(() -> UNSAFE.objectFieldOffset(ByteArrayInputStream.class.getDeclaredField("count")));
    }

    public FastByteArrayInputStream(ByteArrayInputStream in) {
        // size is the remaining count - pos; bytesRead is set so getBytesRead starts at 0: source
        // pos 3 and count 10 give bytesRead 7, and after 2 bytes are read getBytesRead gives 7 -
        // 10 + 5 = 2.
        super(DUMMY, 1, in.available());
        buffer = (byte[]) UNSAFE.getObject(in, BUF_OFFSET);
        pos = UNSAFE.getInt(in, POS_OFFSET);
        count = UNSAFE.getInt(in, COUNT_OFFSET);
        bytesRead = count - pos;
        eofReached = true;
    }

    public FastByteArrayInputStream(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    public FastByteArrayInputStream(byte[] bytes, Object virtualFileName) {
        this(bytes, 0, bytes.length, virtualFileName);
    }

    public FastByteArrayInputStream(byte[] bytes, int pos, int length) {
        this(bytes, pos, length, "");
    }

    public FastByteArrayInputStream(byte[] bytes, int pos, int length, Object virtualFileName) {
        // size is clamped to the bytes left after pos: length 100, array length 10 and pos 4 give
        // size 6 and count 10.
        super(DUMMY, virtualFileName, 1, Math.min(length, bytes.length - pos));
        buffer = ObjectUtils.unsafe(bytes);
        this.pos = pos;
        count = pos + (int) size;
        bytesRead = count - pos;
        eofReached = true;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        Objects.checkFromIndexSize(off, len, b.length);
        // At the end -1 is returned even for len 0; otherwise len is clipped to the remaining
        // bytes.
        if (pos >= count) return -1;
        int avail = count - pos;
        if (len > avail) len = avail;
        if (len <= 0) return 0;
        System.arraycopy(buffer, pos, b, off, len);
        pos += len;
        return len;
    }

    @Override
    public byte[] readAllBytes() {
        byte[] copy = Arrays.copyOfRange(buffer, pos, count);
        pos = count;
        return copy;
    }

    @Override
    public int readNBytes(byte[] b, int off, int len) {
        int n = read(b, off, len);
        // End of data yields 0 instead of -1.
        return n == -1 ? 0 : n;
    }

    @Override
    public long transferTo(OutputStream out) throws IOException {
        // Writes all remaining bytes in a single call.
        int transferred = count - pos;
        out.write(buffer, pos, transferred);
        pos = count;
        return transferred;
    }

    @Override
    public long skip(long n) {
        // Clamps n to 0..remaining: with 5 left, 10 skips 5, 3 skips 3, -2 skips 0.
        long remaining = count - pos;
        if (n < remaining) remaining = n < 0 ? 0 : n;
        pos += remaining;
        return remaining;
    }

    @Override
    public int available() { return count - pos; }

    @Override
    public byte[][] getChunks() throws IOException {
        byte[][] chunks;
        // The whole array is returned uncopied only when the range covers all of it; otherwise the
        // range is copied.
        if (pos == 0 && count == buffer.length)
            chunks = new byte[][]{buffer};
        else
            chunks = new byte[][]{Clasz.bytes.copyOfArrayRange(buffer, pos, count - pos)};
        pos = count;
        return chunks;
    }

    /**
     * Does nothing, so the array stays readable and isClosed stays false after close.
     */
    @Override
    public void close() {}
}
