/*
 * Writes DataOutput values least significant byte first into a FastBufferedOutputStream.
 * Fixed-width numbers call tryIncCount on the buffer and, when it does not return -1, encode
 * straight into getBuf at the returned offset. Otherwise they encode into a small temporary array
 * and send it through the normal write path. Floats and doubles reuse the int and long paths
 * through their raw bit patterns. writeUTF first tries a single reserved block for short ASCII
 * text and falls back to encoding the string as UTF-8.
 */
package nl.ixvodex.util.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.TextUtils;

/**
 * Write data in little endian order (LSB - MSB) as opposed to java default (MSB - LSB).
 */
public final class LittleEndianDataOutputStream extends OutputStream implements DataOutput {
  private final FastBufferedOutputStream out;

  public LittleEndianDataOutputStream(FastBufferedOutputStream out) {
    this.out = out;
  }

  public void write(int b) throws IOException {
    out.write(b);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    out.flush();
  }

  public void writeBoolean(boolean v) throws IOException {
    out.writeBoolean(v);
  }

  public void writeByte(int v) throws IOException {
    out.writeByte(v);
  }

  public void writeShort(int v) throws IOException {
    int buf2Off = out.tryIncCount(2);
    if (buf2Off != -1)
      BinaryUtils.putShortLE(out.getBuf(), buf2Off, (short) v);
    else {
      byte[] buf2 = new byte[2];
      BinaryUtils.putShortLE(buf2, 0, (short) v);
      write(buf2);
    }
  }

  public void writeUnsignedShort(int v) throws IOException {
    // Only the low 16 bits are written, so the cast keeps the same two bytes; 65535 becomes -1 and
    // is written as 0xFF 0xFF.
    writeShort((short) v);
  }

  public void writeChar(int v) throws IOException {
    // Chars are written as two bytes, low byte first; 0x1234 is written as 0x34 then 0x12.
    write((v) & 0xFF);
    write((v >>> 8) & 0xFF);
  }

  public void writeInt(int v) throws IOException {
    int buf2Off = out.tryIncCount(4);
    if (buf2Off != -1)
      BinaryUtils.putIntLE(out.getBuf(), buf2Off, v);
    else {
      byte[] buf2 = new byte[4];
      BinaryUtils.putIntLE(buf2, 0, v);
      write(buf2);
    }
  }

  public void writeLong(long v) throws IOException {
    int buf2Off = out.tryIncCount(8);
    if (buf2Off != -1)
      BinaryUtils.putLongLE(out.getBuf(), buf2Off, v);
    else {
      byte[] buf2 = new byte[8];
      BinaryUtils.putLongLE(buf2, 0, v);
      write(buf2);
    }
  }

  public void writeFloat(float v) throws IOException {
    writeInt(Float.floatToIntBits(v));
  }

  public void writeDouble(double v) throws IOException {
    writeLong(Double.doubleToLongBits(v));
  }

  public void writeBytes(String s) throws IOException {
    out.writeBytes(s);
  }

  public void writeChars(String s) throws IOException {
    int length = s.length();
    for (int i = 0; i < length; i++) {
      char v = s.charAt(i);
      write((v) & 0xFF);
      write((v >>> 8) & 0xFF);
    }
  }

  public void writeUTF(String s) throws IOException {
    if (tryWriteLengthAndAsciiInBuffer(s))
      return;

    // The length prefix is the UTF-8 byte count, not the char count; for a single e with acute
    // accent it is 2, followed by the two encoded bytes.
    byte[] utf8String = s.getBytes(StandardCharsets.UTF_8);
    writeUnsignedShort(utf8String.length);
    write(utf8String);
  }

  /**
   * Writes the string length as two byte unsigned short and the latin chars as latin bytes
   * Returns true if the string is completely ASCII and has been written
   */
  private boolean tryWriteLengthAndAsciiInBuffer(String s) {
    if (!TextUtils.isLatin(s)) return false;

    // The length prefix and one byte per char are reserved in one step, so a 5 char string takes 7
    // bytes.
    int buf2Off = out.tryIncCount(2 + s.length());
    if (buf2Off == -1) return false;
    byte[] buf2 = out.getBuf();
    BinaryUtils.putUnsignedShortLE(buf2, buf2Off, s.length());
    TextUtils.copyLatinBytes(s, 0, s.length(), buf2, buf2Off + 2);
    // Latin chars above 127 are not valid UTF-8 as single bytes, so the copied bytes are checked
    // only after copying, and the reservation is given back when any of them is above 127.
    if (TextUtils.isAscii(buf2, buf2Off + 2, s.length()))
      return true;

    // the string is not ASCII and needs to be written again as utf8
    out.setCount(buf2Off);
    return false;
  }

  public long size() {
    return out.size();
  }

  public void close() throws IOException {
    out.close();
  }
}
