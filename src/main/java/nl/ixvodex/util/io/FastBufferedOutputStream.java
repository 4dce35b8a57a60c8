/*
 * Buffers writes to a wrapped stream and implements DataOutput by encoding each field straight
 * into the inherited buf when it fits, reserving the bytes with tryIncCount, and otherwise
 * encoding into a small temporary array passed to write. Bytes reach the wrapped stream through
 * protectedFlushBuffer or the large-block path of write, and both add to writtenBytes, so size
 * reports everything written so far including what is still buffered. A Transaction, when given,
 * is registered with the stream at construction and decides at close whether to ignore the call,
 * discard buffered data on rollback, or flush and close.
 */
package nl.ixvodex.util.io;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.Transaction;

/**
 * Useful methods that should be present in {@link BufferedOutputStream}:
 * Efficient writing of commonly used data types and support for optional two phase commit.
 * Note that this code is not thread-safe.
 */
public class FastBufferedOutputStream extends BufferedOutputStream implements DataOutput {
    /**
     * Null when no two phase commit is used; close tests for null before each check.
     */
    private final Transaction transaction;
    protected boolean closed = false;
    // Name of the target (a String or File), for messages and file type checks.
    protected final Object virtualFileName;

    /**
     * Total bytes written to the wrapped stream, updated whenever bytes are passed to it
     */
    protected long writtenBytes = 0;

    /**
     * Uses BufferedOutputStream's default buffer size and registers this stream with the
     * transaction, if any.
     */
    private FastBufferedOutputStream(OutputStream out, Object virtualFileName, Transaction transaction) {
        super(out);
        this.transaction = transaction;
        this.virtualFileName = virtualFileName;
        if (transaction != null) transaction.setCloseable(this);
    }

    public FastBufferedOutputStream(OutputStream out, long size) {
        this(out, size, null);
    }

    public FastBufferedOutputStream(OutputStream out, long size, Transaction transaction) {
        this(out, "", size, transaction);
    }

    public FastBufferedOutputStream(OutputStream out, Object virtualFileName, long size, Transaction transaction) {
        super(out, getInitialBufferSize(size));
        this.transaction = transaction;
        this.virtualFileName = virtualFileName;
        if (transaction != null) transaction.setCloseable(this);
    }

    private static int getInitialBufferSize(long size) {
        // Same sizing as the input side: -1 gives 1024, 0 gives 1, otherwise min(size, 8192), e.g.
        // 2000 gives 2000.
        return size == -1 ? 1024 : size == 0 ? 1 : (int) Math.min(size, 8192);
    }

    /**
     * Writes into the given array from index 0, since count starts at 0; its length becomes the
     * buffer capacity and the one-byte array made by super is dropped. No name or transaction is
     * set.
     */
    public FastBufferedOutputStream(OutputStream out, byte[] buffer) {
        super(out, 1);
        this.buf = ObjectUtils.unsafe(buffer);
        transaction = null;
        virtualFileName = "";
    }

    public static FastBufferedOutputStream create(OutputStream out) {
        return create(out, null);
    }

    /**
     * An existing FastBufferedOutputStream is returned unchanged, and the transaction argument is
     * then not applied to it.
     */
    public static FastBufferedOutputStream create(OutputStream out, Transaction transaction) {
        if (out instanceof FastBufferedOutputStream)
            return (FastBufferedOutputStream) out;
        return new FastBufferedOutputStream(out, "", transaction);
    }

    public static FastBufferedOutputStream create(OutputStream out, Object virtualFileName) {
        if (out instanceof FastBufferedOutputStream)
            return (FastBufferedOutputStream) out;
        return new FastBufferedOutputStream(out, virtualFileName, null);
    }

    public String getVirtualFileName() {
        return virtualFileName == null ? "" : virtualFileName.toString();
    }

    protected void protectedFlushBuffer() throws IOException {
        // Writes the buffered range to out and resets count; an empty buffer causes no write.
        if (count > 0) {
            out.write(buf, 0, count);
            // writtenBytes excludes the unflushed count, which size() adds.
            writtenBytes += count;
            count = 0;
        }
    }

    @Override
    public void write(int b) throws IOException {
        // Flushes only when full, so the byte always lands in buf.
        if (count >= buf.length)
            protectedFlushBuffer();
        buf[count++] = (byte)b;
    }

    @Override
    public final void write(byte b[]) throws IOException { write(b, 0, b.length); }

    /**
     * Writes directly to the wrapped stream when the block is at least as large as the buffer.
     */
    @Override
    public void write(byte b[], int off, int len) throws IOException {
        // Example with a 1024-byte buffer: len 2000 flushes and writes directly; len 100 with
        // count 1000 flushes first and then copies; with count 500 it only copies.
        if (len >= buf.length) {
            protectedFlushBuffer();
            out.write(b, off, len);
            writtenBytes += len;
            return;
        }
        if (len > buf.length - count)
            protectedFlushBuffer();
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    final byte[] getBuf() {
        return ObjectUtils.unsafe(buf);
    }

    final int getCount() {
        return count;
    }

    final void setCount(int count) {
        this.count = count;
    }

    @Override
    public void flush() throws IOException {
        // Pushes buf out first so the wrapped stream's flush covers every byte.
        protectedFlushBuffer();
        out.flush();
    }

    protected void synchronousFlushBuffer() throws IOException {
        // close flushes through this method rather than calling protectedFlushBuffer directly.
        protectedFlushBuffer();
    }

    @Override
    public void close() throws IOException {
        // A repeated close returns at once.
        if (closed) return;
        // When the transaction asks to ignore close, closed stays false, so a later close still
        // does the work.
        if (transaction != null && transaction.isIgnoreClose()) return;
        closed = true;
        // On rollback buffered bytes are dropped without flushing, and an IOException from closing
        // out is swallowed.
        if (transaction != null && transaction.isRollback()) {
            try {
                out.close();
            } catch (IOException ignore) {}
            return;
        }
        try {
            // The finally closes out even when the last flush fails; the flush exception still
            // propagates.
            synchronousFlushBuffer();
        } finally {
            out.close();
        }
    }

    @Override
    public final void writeBoolean(boolean v) throws IOException {
        write(v ? 1 : 0);
    }

    @Override
    public final void writeByte(int v) throws IOException { write(v); }

    @Override
    public final void writeShort(int v) throws IOException {
        // Encodes into buf when two bytes fit; otherwise a temporary two-byte array goes through
        // write, which flushes as needed.
        int pos = tryIncCount(2);
        if (pos != -1)
            BinaryUtils.putShort(buf, pos, (short) v);
        else {
            byte[] bytes = new byte[2];
            BinaryUtils.putShort(bytes, 0, (short) v);
            write(bytes);
        }
    }

    public final void writeUnsignedShort(int v) throws IOException {
        // Only the low 16 bits are kept, e.g. 65536 is written as 0.
        writeShort((short) v);
    }

    public final void writeUnsignedInt24(int v) throws IOException {
        // The value must fit in 24 bits.
        assert v >>> 24 == 0;
        int pos = tryIncCount(3);
        if (pos != -1)
            BinaryUtils.putUnsignedInt24(buf, pos, v);
        else {
            byte[] bytes = new byte[3];
            BinaryUtils.putUnsignedInt24(bytes, 0, v);
            write(bytes);
        }
    }

    @Override
    public final void writeChar(int v) throws IOException {
        // Two single-byte writes, high byte first.
        write((v >>> 8) & 0xFF);
        write(v & 0xFF);
    }

    @Override
    public final void writeInt(int v) throws IOException {
        int pos = tryIncCount(4);
        if (pos != -1)
            BinaryUtils.putInt(buf, pos, v);
        else {
            byte[] bytes = new byte[4];
            BinaryUtils.putInt(bytes, 0, v);
            write(bytes);
        }
    }

    @Override
    public final void writeLong(long v) throws IOException {
        int pos = tryIncCount(8);
        if (pos != -1)
            BinaryUtils.putLong(buf, pos, v);
        else {
            byte[] bytes = new byte[8];
            BinaryUtils.putLong(bytes, 0, v);
            write(bytes);
        }
    }

    @Override
    public final void writeFloat(float v) throws IOException { writeInt(Float.floatToIntBits(v)); }

    @Override
    public final void writeDouble(double v) throws IOException { writeLong(Double.doubleToLongBits(v)); }


    @Override
    public final void writeBytes(String str) throws IOException {
        // When the whole string fits, copyLatinBytes puts it straight into buf; otherwise it goes
        // char by char, each cast keeping the low 8 bits.
        if (buf.length - count >= str.length()) {
            TextUtils.copyLatinBytes(str, 0, str.length(), buf, count);
            count += str.length();
        } else
            for (int i = 0, n = str.length(); i < n; i ++)
                write((byte) str.charAt(i));
    }

    /**
     * Writes each char as two bytes, high byte first.
     */
    @Override
    public final void writeChars(String str) throws IOException {
        for (int i = 0, n = str.length(); i < n; i ++) {
            char ch = str.charAt(i);
            write((ch >>> 8) & 0xFF);
            write(ch & 0xFF);
        }
    }

    /**
     * Copies string bytes directly into the buffer when the string is ASCII, otherwise encodes with String.getBytes.
     */
    @Override
    public final void writeUTF(String str) throws IOException {
        // The fast path handles only ASCII strings that fit in the buffer with their two-byte
        // length; every other string is encoded to UTF-8, and its byte length is written before
        // the bytes.
        if (tryWriteLengthAndAsciiInBuffer(str)) return;
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        writeUnsignedShort(bytes.length);
        write(bytes);
    }

    private boolean tryWriteLengthAndAsciiInBuffer(String str) {
        // Bytes are copied into buf first and checked for ASCII afterwards; only ASCII bytes stand
        // unchanged as UTF-8.
        if (!TextUtils.isLatin(str)) return false;

        int pos = tryIncCount(2 + str.length());
        if (pos == -1) return false;

        BinaryUtils.putUnsignedShort(buf, pos, str.length());
        TextUtils.copyLatinBytes(str, 0, str.length(), buf, pos + 2);
        if (TextUtils.isAscii(buf, pos + 2, str.length()))
            return true;

        // Not ASCII, undo copy, write using standard string.getBytes utf-8 method
        count = pos;
        // Restoring count to pos above removed both the length prefix and the copied bytes, so
        // nothing of this attempt remains.
        return false;
    }

    /**
     * Reserves fieldSize bytes in buf without flushing and returns their start, or -1 with count
     * unchanged when they don't fit: buf 1024, count 1020, fieldSize 8 gives -1.
     */
    final int tryIncCount(int fieldSize) {
        int pos = count;
        if (fieldSize > buf.length - pos)
            return -1;
        count = pos + fieldSize;
        return pos;
    }

    /**
     * Bytes handed to out plus bytes still buffered.
     */
    public final long size() { return writtenBytes + count; }
}
