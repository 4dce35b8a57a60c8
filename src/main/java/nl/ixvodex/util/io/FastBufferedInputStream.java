/*
 * Buffers reads from a wrapped stream in its own byte array, taking over the array that
 * BufferedInputStream allocates and leaving the inherited buf null, while still using the
 * inherited pos, count, markpos and marklimit fields. fastFill and readBuffer refill that array,
 * add the bytes pulled from the source to bytesRead and set eofReached once the source returns -1,
 * after which read and skip stop asking the source. The DataInput readers decode straight from the
 * buffer when enough bytes are present and otherwise go through readBytes. getDirectBytes and
 * getBuffer expose the internal array itself, whose contents a later refill overwrites.
 */
package nl.ixvodex.util.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.LongSupplier;

import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.output.IntegerOutput;

/**
 * Useful methods that should be present in {@link BufferedInputStream}:
 * <ul><li>Exposure of internal buffer to prevent unnecessary allocation and copying.</li>
 * <li>Direct access to buffered content and current position.</li>
 * <li>Other performance improvements.</li></ul>
 * Note that this code is not thread-safe.
 */
@SuppressWarnings({"WeakerAccess", "DanglingJavadoc", "unused", "JavadocReference"})
public class FastBufferedInputStream extends BufferedInputStream implements DataInput, LongSupplier {

    /**
     * Maximum size the buffer may grow to
     */
    private static final int MAX_BUFFER_SIZE = Integer.MAX_VALUE - 8;

    // Length of the source as given at creation, -1 when unknown; returned by size and getAsLong
    // and never changed by reading.
    protected long size;
    // Holds the buffered bytes in place of the inherited buf; the unread range is pos up to count,
    // and the array is replaced when it grows or is handed out whole.
    protected byte[] buffer;
    // Bytes obtained from the wrapped stream so far, including those still unread in buffer;
    // getBytesRead subtracts count - pos to get the consumed position.
    protected long bytesRead = 0;
    // Set once the wrapped stream returns -1; read, skip and available then answer from the buffer
    // alone.
    protected boolean eofReached = false;
    // Name of the source (a String, File, ZipEntry or URL), for messages and file type checks.
    protected final Object virtualFileName;
    // Set by close only when a wrapped stream was still present.
    protected boolean closed = false;

    // Returns null for a null stream. A plain ByteArrayInputStream (exact class, not a subclass)
    // gets the array-backed variant; a LongSupplier passes its value on as the size, so an
    // existing FastBufferedInputStream comes back unchanged through the two-argument create, and
    // any other stream gets size -1.
    public static FastBufferedInputStream create(InputStream in) {
        if (in == null) return null;
        if (in.getClass() == ByteArrayInputStream.class)
            return new FastByteArrayInputStream((ByteArrayInputStream) in);
        if (in instanceof LongSupplier)
            return create(in, ((LongSupplier) in).getAsLong());
        return create(in, -1);
    }

    // Returns the stream itself when it already is a FastBufferedInputStream, so wrapping never
    // stacks; otherwise the buffer is sized from size by getInitialBufferSize.
    public static FastBufferedInputStream create(InputStream in, long size) {
        if (in instanceof FastBufferedInputStream)
            return (FastBufferedInputStream) in;
        if (in.getClass() == ByteArrayInputStream.class)
            return new FastByteArrayInputStream((ByteArrayInputStream) in);
        return new FastBufferedInputStream(in, getInitialBufferSize(size), size);
    }

    // Takes the size from the stream when it implements LongSupplier, else -1.
    public static FastBufferedInputStream create(InputStream in, Object virtualFileName) {
        return create(in, virtualFileName, in instanceof LongSupplier ? ((LongSupplier) in).getAsLong() : -1);
    }

    // This overload has no ByteArrayInputStream case; such a stream is buffered like any other and
    // keeps the given name.
    public static FastBufferedInputStream create(InputStream in, Object virtualFileName, long size) {
        if (in instanceof FastBufferedInputStream)
            return (FastBufferedInputStream) in;
        return new FastBufferedInputStream(in, virtualFileName, getInitialBufferSize(size), size);
    }

    // The buffer is bufferSize bytes or size, whichever is smaller, e.g. bufferSize 4096 with size
    // 100 gives a 100-byte buffer.
    public static FastBufferedInputStream create(InputStream in, long size, int bufferSize) {
        if (in instanceof FastBufferedInputStream)
            return (FastBufferedInputStream) in;
        if (in.getClass() == ByteArrayInputStream.class)
            return new FastByteArrayInputStream((ByteArrayInputStream) in);
        return new FastBufferedInputStream(in, (int) Math.min(bufferSize, size), size);
    }

    protected FastBufferedInputStream(InputStream in, int size, long fileSize) {
        this(in, "", size, fileSize);
    }

    // Moves the array allocated by the superclass into buffer and clears buf, so all code here
    // reads and refills through buffer.
    protected FastBufferedInputStream(InputStream in, Object virtualFileName, int size, long fileSize) {
        super(in, size);
        this.size = fileSize;
        this.virtualFileName = virtualFileName;
        buffer = buf;
        buf = null;
    }

    // Unknown size (-1) gives 1024, an empty source 1 byte, anything else the size capped at 8192:
    // 500 gives 500, 100000 gives 8192.
    protected static int getInitialBufferSize(long size) {
        return size == -1 ? 1024 : size == 0 ? 1 : (int) Math.min(size, 8192);
    }

    /**
     * See {@link BufferedInputStream#fill}
     */
    protected void fastFill() throws IOException {
        // ThreadUtils.checkInterrupted runs on each refill once data has arrived; readBuffer calls
        // it again before reading.
        if (bytesRead > 0) ThreadUtils.checkInterrupted();
        // Local copy of the array; the grow branch replaces this.buffer but keeps pos, so
        // readBuffer then reads into the new, larger array.
        byte[] buffer = this.buffer;
        if (markpos < 0)
            pos = 0; /* no mark: throw away the buffer and reopen */
        else if (pos >= buffer.length)  /* no room left in buffer */ {
            if (markpos > 0) {  /* can throw away early part of the buffer */
                // Example: markpos 300, pos 1024 moves the 724 marked bytes to the front and
                // continues reading at index 724.
                int sz = pos - markpos;
                System.arraycopy(buffer, markpos, buffer, 0, sz);
                pos = sz;
                markpos = 0;
            } else if (buffer.length >= marklimit) {
                markpos = -1;   /* buffer got too big; invalidate mark */
                pos = 0;    /* drop buffer contents, reopen */
            } else {       /* grow buffer */
                if (buffer.length >= MAX_BUFFER_SIZE)
                    throw new OutOfMemoryError("Required array size too large");
                // Doubles pos without int overflow, clamped to MAX_BUFFER_SIZE and then to
                // marklimit: pos 1024 with marklimit 4096 gives 2048, with marklimit 1500 gives
                // 1500.
                int nsz = (pos <= MAX_BUFFER_SIZE - pos) ? pos * 2 : MAX_BUFFER_SIZE;
                if (nsz > marklimit) nsz = marklimit;
                byte[] nbuf = new byte[nsz];
                System.arraycopy(buffer, 0, nbuf, 0, pos);
                this.buffer = nbuf;
            }
        }
        // Every path sets count to pos here, so the read appends right after the last kept byte;
        // with a mark and room left nothing is moved at all.
        count = pos;
        readBuffer();
    }

    protected void readBuffer() throws IOException {
        assert count == pos;
        // Once more than 8192 bytes have been read and the buffer is empty, a smaller buffer is
        // swapped for an 8192-byte one.
        if (pos == 0 && bytesRead > 8192 && buffer.length < 8192)
            buffer = new byte[8192]; // Normally size starts at 1024
        try {
            ThreadUtils.checkInterrupted();
            // Reads only into the free tail of the array; -1 leaves count at pos, any other n
            // advances count and bytesRead by n.
            int n = in.read(buffer, pos, buffer.length - pos);
            assert n != 0;
            if (n == -1)
                eofReached = true;
            else {
                count = n + pos;
                bytesRead += n;
            }
        } catch (IOException | Error | RuntimeException e) {
            // On any exception ThreadUtils.checkInterrupted runs first, then the original
            // exception is rethrown unchanged.
            ThreadUtils.checkInterrupted();
            throw e;
        }
    }

    @Override
    public int read() throws IOException {
        // Refills only when the buffer is exhausted and end of stream has not been seen.
        if (pos >= count) {
            if (eofReached) return -1;
            fastFill();
            // A refill can still bring nothing when the source has just reached its end.
            if (pos >= count) return -1;
        }
        // Masks to 0..255 so that -1 stays reserved for end of stream.
        return buffer[pos++] & 0xFF;
    }

    @Override
    public final boolean markSupported() { return true; }

    @Override
    public final int read(byte[] b) throws IOException { return read(b, 0, b.length); }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // One sign test catches a negative off or len, an overflowing off + len, and a range
        // running past b.length.
        if ((off | len | (off + len) | (b.length - (off + len))) < 0)
            throw new IndexOutOfBoundsException();
        if (len == 0) return 0;
        int avail = count - pos;
        if (avail <= 0) {
            if (eofReached) return -1;
            // Large requests with no mark bypass the buffer and read straight into b, saving a
            // copy; with a mark the bytes must pass through buffer so reset can replay them.
            if (len >= buffer.length && markpos < 0) {
                ThreadUtils.checkInterrupted();
                try {
                    int n = in.read(b, off, len);
                    if (n != -1) {
                        bytesRead += n;
                        return n;
                    }
                    eofReached = true;
                    return -1;
                } catch (IOException | Error | RuntimeException e) {
                    ThreadUtils.checkInterrupted();
                    throw e;
                }
            }
            fastFill();
            avail = count - pos;
            if (avail <= 0) return -1;
        }
        // Returns at most what the buffer holds, so one call may return fewer than len bytes.
        int n = Math.min(avail, len);
        System.arraycopy(buffer, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public final void readFully(byte[] b) throws IOException { readFully(b, 0, b.length); }

    @Override
    public final void readFully(byte[] b, int off, int len) throws IOException {
        // Repeats read until len bytes arrive; end of stream in between throws EOFException,
        // leaving the bytes read so far in b.
        if (len < 0) throw new IndexOutOfBoundsException();
        int n = 0;
        while (n < len) {
            int count = read(b, off + n, len - n);
            if (count < 0) throw new EOFException();
            n += count;
        }
    }

    @Override
    public long skip(long n) throws IOException {
        // Buffered bytes are skipped first, and only those; the source is asked only when the
        // buffer is empty.
        if (n <= 0) return 0;
        long avail = (long) count - pos;
        if (avail <= 0) {
            if (eofReached) return 0;
            // Without a mark, skipping goes to the source's skip and its count is added to
            // bytesRead so getBytesRead stays right; with a mark the bytes are buffered instead so
            // reset can still reach them.
            if (markpos < 0) {
                ThreadUtils.checkInterrupted();
                try {
                    long skipped = in.skip(n);
                    bytesRead += skipped;
                    return skipped;
                } catch (IOException | Error | RuntimeException e) {
                    ThreadUtils.checkInterrupted();
                    throw e;
                }
            }
            fastFill();
            avail = (long) count - pos;
            if (avail <= 0) return 0;
        }
        long skipped = Math.min(avail, n);
        pos += skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        // Buffered bytes are reported first; the source is only asked when the buffer is empty and
        // end of stream has not been seen.
        int n = count - pos;
        if (n > 0) return n;
        if (eofReached) return 0;
        return in.available();
    }

    @Override
    public void mark(int readlimit) {
        // fastFill keeps the bytes from markpos on, and drops the mark once the buffer is full and
        // has grown to marklimit.
        marklimit = readlimit;
        markpos = pos;
    }

    @Override
    public void reset() throws IOException {
        // markpos is -1 before any mark and after fastFill drops it.
        if (markpos < 0)
            throw new IOException("Resetting to invalid mark");
        pos = markpos;
    }

    @Override
    public void close() {
        // Nulling in makes a second close return at once; the close goes through
        // ExceptionUtils.close, so this method declares no IOException.
        InputStream in = this.in;
        if (in == null) return;
        closed = true;
        ExceptionUtils.close(in);
        this.in = null;
    }

    public final boolean isClosed() {
        return closed;
    }

    public String getVirtualFileName() {
        return virtualFileName == null ? "" : virtualFileName.toString();
    }

    /**
     * Returns the internal buffer with the offset in pos if the bytes are available in the current buffer,
     * otherwise a newly read array with offset 0
     */
    public final byte[] getDirectBytes(int n, IntegerOutput pos) throws IOException {
        // When n bytes are buffered, returns the internal array, writes the start offset to pos
        // and advances past them; otherwise reads n bytes into a new array with offset 0. Example:
        // pos 10, count 50, n 8 sets the output to 10 and the stream pos to 18.
        int p = this.pos;
        if (count - p >= n) {
            pos.set(p);
            this.pos = p + n;
            return ObjectUtils.unsafe(buffer);
        } else {
            pos.set(0);
            return readBytes(n);
        }
    }

    public final int getPos() { return pos; }

    // No bounds check is made; later reads index buffer at this position.
    final void setPos(int pos) {
        this.pos = pos;
    }

    public final int getCount() {
        return count;
    }

    public final byte[] getBuffer() {
        // The unread bytes lie between getPos and getCount.
        return ObjectUtils.unsafe(buffer);
    }

    public final long getBytesRead() {
        // Bytes consumed by the caller, i.e. bytes fetched minus those still unread: 1024 fetched
        // with count 1024 and pos 100 gives 100.
        return bytesRead - count + pos;
    }

    @Override
    public final int skipBytes(int n) throws IOException {
        // Stops early when skip returns 0, as it does at end of stream.
        int total = 0;
        while (total < n) {
            int k = (int) skip((long) n - total);
            if (k <= 0) break;
            total += k;
        }
        return total;
    }

    public final void skipFully(long n) throws IOException {
        IOUtils.skipFully(this, n);
    }

    /**
     * Optimized for speed, do not use for bulk work.
     */
    @Override
    public boolean readBoolean() throws IOException {
        // Any non-zero byte reads as true.
        int ch = read();
        if (ch < 0) throw new EOFException();
        return (ch != 0);
    }

    /**
     * Optimized for speed, do not use for bulk work.
     */
    @Override public byte readByte() throws IOException {
        int ch = read();
        if (ch < 0) throw new EOFException();
        return (byte) ch;
    }

    /**
     * Optimized for speed, do not use for bulk work.
     */
    @Override
    public int readUnsignedByte() throws IOException {
        int ch = read();
        if (ch < 0) throw new EOFException();
        return ch;
    }

    @Override
    public final short readShort() throws IOException {
        // Decodes in place when two bytes are buffered, incPos giving the start and advancing;
        // otherwise readBytes supplies a fresh two-byte array, refilling as needed.
        if (isAvailableInBuffer(2))
            return BinaryUtils.getShort(buffer, incPos(2));
        else
            return BinaryUtils.getShort(readBytes(2), 0);
    }

    @Override
    public final int readUnsignedShort() throws IOException {
        if (isAvailableInBuffer(2))
            return BinaryUtils.getUnsignedShort(buffer, incPos(2));
        else
            return BinaryUtils.getUnsignedShort(readBytes(2), 0);
    }

    // Three-byte unsigned value, read with the same buffer-or-copy choice as readShort.
    public final int readUnsignedInt24() throws IOException {
        if (isAvailableInBuffer(3))
            return BinaryUtils.getUnsignedInt24(buffer, incPos(3));
        else
            return BinaryUtils.getUnsignedInt24(readBytes(3), 0);
    }

    @Override
    public final char readChar() throws IOException {
        // Built on readUnsignedShort, so chars use the same byte order as shorts.
        return (char) readUnsignedShort();
    }

    @Override
    public final int readInt() throws IOException {
        if (isAvailableInBuffer(4))
            return BinaryUtils.getInt(buffer, incPos(4));
        else
            return BinaryUtils.getInt(readBytes(4), 0);
    }

    @Override
    public final long readLong() throws IOException {
        if (isAvailableInBuffer(8))
            return BinaryUtils.getLong(buffer, incPos(8));
        else
            return BinaryUtils.getLong(readBytes(8), 0);
    }

    @Override
    public final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public final double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public final String readUTF() throws IOException {
        // The unsigned length prefix allows 0 to 65535 bytes, decoded as UTF-8 from the buffer
        // when all are present, else from a fresh array.
        int utflen = readUnsignedShort();
        if (isAvailableInBuffer(utflen))
            return IOUtils.toString(buffer, incPos(utflen), utflen, StandardCharsets.UTF_8);
        else
            return IOUtils.toString(readBytes(utflen), 0, utflen, StandardCharsets.UTF_8);
    }

    public byte[] readBytes(int n) throws IOException {
        // Allocates exactly n bytes; a negative n fails at the allocation.
        byte[] bytes = new byte[n];
        IOUtils.readFully(this, bytes);
        return bytes;
    }

    final boolean isAvailableInBuffer(int n) {
        // Checks only what is already buffered; no refill is attempted.
        return count - pos >= n;
    }

    final int incPos(int fieldSize) {
        // Returns the old position for the caller to decode from and moves past the field.
        int pos = this.pos;
        this.pos = pos + fieldSize;
        return pos;
    }

    /**
     * @throws UnsupportedOperationException always
     */
    @Override
    public String readLine() throws IOException {
        throw new UnsupportedOperationException("Not implemented");
    }

    public byte[][] getChunks() throws IOException {
        // Returns the rest of the stream as arrays: a buffer filled from index 0 is handed out
        // whole and replaced by a new array of the same size, any other range is copied.
        if (pos >= count && eofReached)
            return Clasz.byteArrays.emptyArray();
        ArrayBuilder chunks = Clasz.byteArrays.newArrayBuilder();
        if (pos >= count) fastFill();
        while (pos < count) {
            if (pos == 0 && buffer.length == count) {
                chunks.add(buffer);
                buffer = new byte[buffer.length];
            } else
                chunks.add(Clasz.bytes.copyOfArrayRange(buffer, pos, count - pos));
            // At end of stream pos stays put; fastFill always sets count to pos before reading, so
            // the loop ends once the source yields nothing.
            if (!eofReached) pos = count;
            fastFill();
        }
        return (byte[][]) chunks.build();
    }

    /**
     * Reads the rest of the stream as chunks of chunkSize bytes; only the last chunk can be
     * shorter. The buffer is handed out when it holds exactly one full chunk.
     */
    public byte[][] readChunks(int chunkSize) throws IOException {
        ArrayBuilder chunks = Clasz.byteArrays.newArrayBuilder();
        for (; ; ) {
            byte[] chunk;
            // Hands out the buffer itself only when it holds exactly one chunk from index 0 and no
            // mark exists; pos is set to count so the next pass reads fresh data.
            if (markpos < 0 && pos == 0 && count == chunkSize && buffer.length == chunkSize) {
                chunk = buffer;
                buffer = new byte[chunkSize];
                pos = count;
            } else {
                chunk = new byte[chunkSize];
                // readNBytes gathers up to chunkSize bytes; 0 means nothing was left, fewer means
                // the end came mid-chunk and the chunk is trimmed. Example: 10 bytes left with
                // chunkSize 4 give chunks of 4, 4 and 2.
                int n = readNBytes(chunk, 0, chunkSize);
                if (n == 0) break;
                if (n < chunkSize) {
                    chunks.add(Clasz.bytes.resizeArray(chunk, n));
                    break;
                }
            }
            chunks.add(chunk);
        }
        return (byte[][]) chunks.build();
    }

    @Override
    public long transferTo(OutputStream out) throws IOException {
        // Writes each buffered range straight from the internal array to out, refilling until end
        // of stream; the total counts every byte passed to out.
        if (pos >= count && eofReached)
            return 0;
        if (pos >= count) fastFill();
        long transferred = 0;
        while (pos < count) {
            int len = count - pos;
            transferred += len;
            out.write(buffer, pos, len);
            pos = count;
            // Once end of stream is seen no refill happens, and pos equal to count ends the loop.
            if (!eofReached) fastFill();
        }
        return transferred;
    }

    public final long size() {
        // The size given at creation, -1 when unknown; for the array-backed variant, the length of
        // its byte range.
        return size;
    }

    @Override
    public long getAsLong() {
        return size;
    }
}
