/*
 * Reads little endian numbers and strings from a FastBufferedInputStream, passing plain byte
 * reads, skips and single-byte reads straight through to it. For each fixed-size number, bytes are
 * decoded in place from the stream's buffer when enough are buffered, using the offset returned by
 * incPos. Otherwise they are decoded from an array returned by readBytes. Floats and doubles reuse
 * the int and long readers, and readChar reuses readUnsignedShort.
 */
package nl.ixvodex.util.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import nl.ixvodex.util.BinaryUtils;

/**
 * Read data in little endian order (LSB - MSB) as opposed to java default (MSB - LSB).
 */
public final class LittleEndianDataInputStream extends InputStream implements DataInput {
  /**
   * Every read goes through this stream, and this class keeps no state of its own, so the stream's
   * position is the only read cursor.
   */
  private final FastBufferedInputStream in;

  public LittleEndianDataInputStream(FastBufferedInputStream in) {
    this.in = in;
  }

  public int read() throws IOException {
    return in.read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return in.read(b, off, len);
  }

  public void readFully(byte[] b) throws IOException {
    in.readFully(b);
  }

  public void readFully(byte[] b, int off, int len) throws IOException {
    in.readFully(b, off, len);
  }

  public int skipBytes(int n) throws IOException {
    return in.skipBytes(n);
  }

  public boolean readBoolean() throws IOException {
    return in.readBoolean();
  }

  public byte readByte() throws IOException {
    return in.readByte();
  }

  public int readUnsignedByte() throws IOException {
    return in.readUnsignedByte();
  }

  public short readShort() throws IOException {
    // Decodes straight from the buffer when both bytes are there, otherwise from a new array.
    if (in.isAvailableInBuffer(2))
      return BinaryUtils.getShortLE(in.getBuffer(), in.incPos(2));
    return BinaryUtils.getShortLE(in.readBytes(2), 0);
  }

  public int readUnsignedShort() throws IOException {
    // Zero-extends the two bytes, so the result lies from 0 to 65535. For example, bytes 0x34 then
    // 0x12 give 0x1234.
    if (in.isAvailableInBuffer(2))
      return BinaryUtils.getUnsignedShortLE(in.getBuffer(), in.incPos(2));
    return BinaryUtils.getUnsignedShortLE(in.readBytes(2), 0);
  }

  public char readChar() throws IOException {
    // Low byte first, matching LittleEndianDataOutputStream.writeChar.
    return (char) readUnsignedShort();
  }

  public int readInt() throws IOException {
    if (in.isAvailableInBuffer(4))
      return BinaryUtils.getIntLE(in.getBuffer(), in.incPos(4));
    return BinaryUtils.getIntLE(in.readBytes(4), 0);
  }

  public long readLong() throws IOException {
    if (in.isAvailableInBuffer(8))
      return BinaryUtils.getLongLE(in.getBuffer(), in.incPos(8));
    return BinaryUtils.getLongLE(in.readBytes(8), 0);
  }

  public float readFloat() throws IOException {
    // The four bytes are read as a little endian int, and those bits are taken as an IEEE 754
    // float.
    return Float.intBitsToFloat(readInt());
  }

  public double readDouble() throws IOException {
    return Double.longBitsToDouble(readLong());
  }

  /**
   * @throws UnsupportedOperationException always
   */
  public String readLine() {
    throw new UnsupportedOperationException("Not implemented");
  }

  public String readUTF() throws IOException {
    // Plain UTF-8 with a little endian length prefix, as LittleEndianDataOutputStream.writeUTF
    // writes it.
    int length = readUnsignedShort();
    // The length is an unsigned short, so at most 65535 bytes are read for one string.
    byte[] bytes = in.readBytes(length);
    return new String(bytes, 0, length, StandardCharsets.UTF_8);
  }

  @Override
  public void skipNBytes(long n) throws IOException {
    // Throws EOFException when the stream ends before n bytes are skipped.
    while (n > 0) {
      long skipped = in.skip(n);
      // A skip that makes no progress is followed by a one-byte read. A result of -1 means end of
      // stream; any other byte counts as one skipped byte.
      if (skipped <= 0) {
        if (in.read() == -1) throw new EOFException();
        skipped = 1;
      }
      n -= skipped;
    }
  }

  public long size() {
    return in.size();
  }

  public String getVirtualFileName() {
    return in.getVirtualFileName();
  }

  public void close() {
    in.close();
  }
}
