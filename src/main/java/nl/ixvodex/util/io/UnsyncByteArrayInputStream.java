/*
 * An in-memory input stream that reads an array from pos up to count with unsynchronized methods,
 * supporting mark and reset at any position.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.InputStream;

import nl.ixvodex.util.ObjectUtils;

public class UnsyncByteArrayInputStream extends InputStream {

  protected byte[] buf;
  protected int pos;
  protected int mark = 0;
  protected int count;

  public UnsyncByteArrayInputStream(byte[] buf) {
    this.buf = ObjectUtils.unsafe(buf);
    this.pos = 0;
    this.count = buf.length;
  }

  public UnsyncByteArrayInputStream(byte[] buf, int offset, int length) {
    this.buf = ObjectUtils.unsafe(buf);
    this.pos = offset;
    // The end is clamped to the array: offset 4 and length 10 on an 8-byte array gives count 8.
    this.count = Math.min(offset + length, buf.length);
    // reset before any mark returns to the starting offset.
    this.mark = offset;
  }

  @Override
  public int read() {
    return (pos < count) ? (buf[pos++] & 0xFF) : -1;
  }

  @Override
  public int read(byte[] b, int off, int len) {
    if (b == null) throw new NullPointerException();
    if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) throw new IndexOutOfBoundsException();
    if (pos >= count) return -1;
    if (pos + len > count) len = count - pos;
    if (len <= 0) return 0;
    System.arraycopy(buf, pos, b, off, len);
    pos += len;
    return len;
  }

  @Override
  public long skip(long n) {
    // The skip is clamped to the bytes left, and a negative n returns 0 without moving.
    if (n > (long) count - pos) n = (long) count - pos;
    if (n < 0) return 0;
    pos += n;
    return n;
  }

  @Override
  public int available() {
    return count - pos;
  }

  @Override
  public boolean markSupported() {
    return true;
  }

  @Override
  public void mark(int readAheadLimit) {
    // The limit is ignored because every byte stays in the array.
    mark = pos;
  }

  @Override
  public void reset() {
    pos = mark;
  }

  @Override
  public void close() throws IOException {}
}
