/*
 * Reads big-endian primitives, byte runs and length-prefixed UTF-8 strings from one of two sources
 * chosen at construction: a buffered stream or a fixed byte array. Every method branches on
 * whether in is null. Array mode keeps its own cursor, mark and count, while stream mode hands the
 * work to in. The multi-byte readers first try to decode straight from the stream's internal
 * buffer, and otherwise copy into a reusable scratch array through readFully. In array mode
 * getDirectBytes returns the whole backing array, and getLastDirectBytesPos then gives the offset
 * where the requested data starts.
 */
package nl.ixvodex.util.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.ObjectUtils;

/**
 * Replacement for {@link java.io.DataInputStream}.
 *
 */
public final class FastDataInputStream extends InputStream implements DataInput {
    /**
     * Source in stream mode; null in array mode, and that nullness is what every method tests to
     * pick its path.
     */
    private final UnsyncBufferedInputStream in;
    private final byte[] bytes;
    /**
     * Number of readable bytes in array mode, fixed at the array length; -1 in stream mode.
     */
    private final int count;
    /**
     * Next unread index into bytes; used only in array mode.
     */
    private int pos = 0;
    /**
     * Stays -1 until getDirectBytes is first called, so getLastDirectBytesPos can detect a call
     * made too early.
     */
    private int lastDirectBytesPos = -1;
    private int mark = 0;
    /**
     * Scratch space grown by getBytesBuffer and reused across calls, so repeated small reads don't
     * allocate.
     */
    private byte[] bytesBuffer = Clasz.bytes.emptyArray();

    public FastDataInputStream(UnsyncBufferedInputStream in) {
        this.in = in;
        this.bytes = null;
        this.count = -1;
    }

    public FastDataInputStream(byte[] bytes) {
        this.in = null;
        this.bytes = ObjectUtils.unsafe(bytes);
        this.count = bytes.length;
    }

    /** Get a direct {@code byte[]} input with given length. Data is read using {@link #readFully(byte[], int, int)} if {@code in != null} */
    public byte[] getDirectBytes(int length) throws IOException {
        // In stream mode the data is copied into a fresh array of exactly length bytes, so its
        // start offset is 0.
        if (in != null) {
            lastDirectBytesPos = 0;
            byte[] bytes = new byte[length];
            readFully(bytes);
            return bytes;
        } else {
            // In array mode nothing is copied: the cursor moves past the region and the caller
            // gets the whole backing array plus this start offset. Example: with pos 10 and length
            // 5, the offset is 10 and pos becomes 15.
            lastDirectBytesPos = pos;
            skipFully(length);
            return ObjectUtils.unsafe(this.bytes);
        }
    }

    /** @return the start position of the direct bytes for the latest call to {@link #getDirectBytes(int)}. */
    public int getLastDirectBytesPos() {
        int pos = lastDirectBytesPos;
        if (pos == -1) throw new IllegalStateException("First call getDirectBytes()");
        return pos;
    }

    @Override
    public int read() throws IOException {
        if (in != null) return in.read();
        assert bytes != null;
        // Masks to 0..255 so a byte of 0xFF yields 255 instead of -1, which is reserved for end of
        // data.
        return pos < count ? bytes[pos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (in != null) return in.read(b, off, len);

        // Returns -1 only at the end; a zero-length request before the end returns 0.
        if (pos >= count) return -1;
        int avail = count - pos;
        if (len > avail) len = avail;
        if (len <= 0) return 0;
        assert bytes != null;
        System.arraycopy(bytes, pos, b, off, len);
        pos += len;
        return len;
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        int n = 0, count;
        if (len >= 0) {
            // Loops because one read may return fewer bytes than asked; a -1 before len bytes
            // arrive means the source ended early.
            while (n < len) {
                count = read(b, off + n, len - n);
                if (count < 0) throw new EOFException();
                n += count;
            }
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    @Override
    public byte[] readAllBytes() throws IOException {
        if (in != null) return in.readAllBytes();
        assert bytes != null;
        byte[] all = Arrays.copyOfRange(bytes, pos, count);
        pos = count;
        return all;
    }

    @Override
    public int readNBytes(byte[] b, int off, int len) throws IOException {
        if (in != null) return in.readNBytes(b, off, len);
        int read = read(b, off, len);
        // read returns -1 at the end of the array, but readNBytes reports 0 in that case.
        return read == -1 ? 0 : read;
    }

    @Override
    public long transferTo(OutputStream out) throws IOException {
        if (in != null) return in.transferTo(out);
        int avail = count - pos;
        assert bytes != null;
        out.write(bytes, pos, avail);
        pos = count;
        return avail;
    }

    @Override
    public long skip(long n) throws IOException {
        if (in != null) return in.skip(n);
        long skipped = count - pos;
        // Clamps to the remaining bytes and treats a negative n as 0. Example: with count 20, pos
        // 15 and n 10, it skips 5.
        if (n < skipped) skipped = n < 0 ? 0 : n;
        pos += skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        if (in != null) return in.available();
        return count - pos;
    }

    @Override
    public boolean markSupported() {
        return in == null || in.markSupported();
    }

    @Override
    public void mark(int readlimit) {
        // In array mode readlimit is ignored because the whole array stays reachable; reset just
        // restores pos.
        if (in != null) in.mark(readlimit);
        else mark = pos;
    }

    @Override
    public void reset() throws IOException {
        if (in != null) in.reset();
        else pos = mark;
    }

    @Override
    public void close() throws IOException {
        // Array mode holds no resource, so close does nothing there.
        if (in != null) in.close();
    }

    @Override
    public int skipBytes(int n) throws IOException {
        int total = 0, cur;
        while ((total < n) && ((cur = (int) skip(n - total)) > 0)) total += cur;
        return total;
    }

    public void skipFully(long n) throws IOException {
        if (bytes != null) {
            // Turns n into an absolute target; a negative n moves backward, which move relies on.
            n += pos;
            // Unlike skip, running past the end throws EOFException instead of returning a shorter
            // count, and pos stays where it was.
            if (n > count) {
                throw new EOFException();
            }
            pos = (int) n;
        } else {
            IOUtils.skipFully(in, n);
        }
    }

    @Override
    public boolean readBoolean() throws IOException {
        int ch = read();
        if (ch < 0) throw new EOFException();
        return ch != 0;
    }

    @Override
    public byte readByte() throws IOException {
        int ch = read();
        if (ch < 0) throw new EOFException();
        return (byte) ch;
    }

    @Override
    public int readUnsignedByte() throws IOException {
        int ch = read();
        if (ch < 0) throw new EOFException();
        return ch;
    }

    @Override
    public short readShort() throws IOException {
        int ch1 = read();
        int ch2 = read();
        // If either value is -1 the OR is negative, so one check covers both bytes.
        if ((ch1 | ch2) < 0) throw new EOFException();
        // Big-endian: bytes 0x80 and 0x01 give 0x8001, and the short cast turns that into -32767.
        return (short) ((ch1 << 8) + ch2);
    }

    @Override
    public int readUnsignedShort() throws IOException {
        int ch1 = read();
        int ch2 = read();
        if ((ch1 | ch2) < 0) throw new EOFException();
        return (ch1 << 8) + ch2;
    }

    public int readUnsignedInt24() throws IOException {
        byte[] bytes;
        int pos;
        if (in == null) {
            bytes = this.bytes;
            pos = this.pos;
            // The cursor moves past all three bytes up front, while the local pos still points at
            // the first one for decoding.
            this.pos += 3;
            if (this.pos > this.count) throw new EOFException();
        } else {
            // A result other than -1 is used as the offset of the three bytes inside the stream's
            // own buffer, so they are decoded without a copy.
            pos = in.tryIncrementBufferPos(3);
            if (pos == -1) {
                pos = 0;
                bytes = getBytesBuffer(3);
                readFully(bytes, 0, 3); // reaches end of buffer
            } else {
                bytes = in.getBuffer();
            }
        }
        assert bytes != null;
        // Unsigned big-endian: bytes 0x01, 0x02 and 0x03 give 0x010203, which is 66051.
        return ((bytes[pos++] & 0xff) << 16) + ((bytes[pos++] & 0xff) << 8) + (bytes[pos] & 0xff);
    }

    @Override
    public char readChar() throws IOException {
        int ch1 = read();
        int ch2 = read();
        if ((ch1 | ch2) < 0) throw new EOFException();
        return (char) ((ch1 << 8) + ch2);
    }

    @Override
    public int readInt() throws IOException {
        byte[] bytes;
        int pos;
        if (in == null) {
            bytes = this.bytes;
            pos = this.pos;
            this.pos += 4;
            if (this.pos > this.count) throw new EOFException();
        } else {
            pos = in.tryIncrementBufferPos(4);
            if (pos == -1) {
                pos = 0;
                bytes = getBytesBuffer(4);
                readFully(bytes, 0, 4); // reaches end of buffer
            } else {
                bytes = in.getBuffer();
            }
        }
        assert bytes != null;
        return ((bytes[pos++] & 0xff) << 24) + ((bytes[pos++] & 0xff) << 16) + ((bytes[pos++] & 0xff) << 8) + (bytes[pos] & 0xff);
    }

    @Override
    public long readLong() throws IOException {
        byte[] bytes;
        int pos;
        if (in == null) {
            bytes = this.bytes;
            pos = this.pos;
            this.pos += 8;
            if (this.pos > this.count) throw new EOFException();
        } else {
            pos = in.tryIncrementBufferPos(8);
            if (pos == -1) {
                pos = 0;
                bytes = getBytesBuffer(8);
                readFully(bytes, 0, 8); // reaches end of buffer
            } else {
                bytes = in.getBuffer();
            }
        }
        assert bytes != null;
        // The top byte is not masked because shifting by 56 keeps only its low eight bits, which
        // carry the sign. Every lower byte is masked so it adds as a non-negative value. The three
        // lowest terms stay in int arithmetic because they fit below 2^24.
        return ((long) bytes[pos++] << 56)
                + ((long) (bytes[pos++] & 0xff) << 48)
                + ((long) (bytes[pos++] & 0xff) << 40)
                + ((long) (bytes[pos++] & 0xff) << 32)
                + ((long) (bytes[pos++] & 0xff) << 24)
                + ((bytes[pos++] & 0xff) << 16)
                + ((bytes[pos++] & 0xff) << 8)
                + (bytes[pos] & 0xff);
    }

    @Override
    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    @Deprecated
    public String readLine() {
        // Line reading is not offered by this class, and this always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String readUTF() throws IOException {
        // The prefix is an unsigned 16-bit byte count, so at most 65535 bytes follow.
        int count = readUnsignedShort();
        if (in == null) {
            // Array mode decodes in place from the backing array at the recorded offset, avoiding
            // a copy.
            byte[] bytes = getDirectBytes(count);
            return IOUtils.toString(bytes, getLastDirectBytesPos(), count, StandardCharsets.UTF_8);
        } else {
            // Stream mode reads into the shared scratch array, which may be longer than count, so
            // the length is passed explicitly.
            byte[] buf = getBytesBuffer(count);
            readFully(buf, 0, count);
            return IOUtils.toString(buf, 0, count, StandardCharsets.UTF_8);
        }
    }

    private byte[] getBytesBuffer(int length) {
        byte[] bytesBuffer = this.bytesBuffer;
        // The buffer only grows, so it always holds at least the largest size requested so far.
        if (bytesBuffer.length >= length) return bytesBuffer;
        bytesBuffer = new byte[length];
        this.bytesBuffer = bytesBuffer;
        return bytesBuffer;
    }

    /**
     * @param n nr of bytes to move forward, if n<0 then move backward
     * @return previous position
     */
    public int move(int n) throws IOException {
        // Only array mode can move. The returned position lets a caller come back later: at pos
        // 10, move(-4) returns 10 and sets pos to 6, and move(4) then restores 10.
        if (in != null) throw new IllegalStateException();
        int prevPos = pos;
        skipFully(n);
        return prevPos;
    }
}
