/*
 * A BufferedInputStream variant that reimplements reading, skipping, marking and closing without
 * synchronized methods, working directly on the inherited buf, pos, count, markpos and marklimit
 * fields. read, privateRead1 and skip refill through privateFill, which keeps the marked bytes or
 * grows the buffer as needed. Buffer growth and close replace buf by compare-and-set, so a fill
 * that races a close reports the stream as closed. getBuffer and tryIncrementBufferPos let a
 * caller read straight out of the buffer.
 */
package nl.ixvodex.util.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class UnsyncBufferedInputStream extends BufferedInputStream {

  private static int MAX_BUFFER_SIZE = Integer.MAX_VALUE - 8;
  private static final AtomicReferenceFieldUpdater<BufferedInputStream, byte[]> bufUpdater =
      AtomicReferenceFieldUpdater.newUpdater(BufferedInputStream.class, byte[].class, "buf");

  /**
   * Set when the wrapped stream returns -1; afterwards read(byte[], int, int) stops asking
   * available() whether to continue.
   */
  private boolean eofReached = false;

  private InputStream privateGetInIfOpen() throws IOException {
    InputStream input = in;
    if (input == null) throw new IOException("Stream closed");
    return input;
  }

  private byte[] privateGetBufIfOpen() throws IOException {
    byte[] buffer = buf;
    if (buffer == null) throw new IOException("Stream closed");
    return buffer;
  }

  public UnsyncBufferedInputStream(InputStream in) {
    super(in);
  }

  public UnsyncBufferedInputStream(InputStream in, int size) {
    super(in, size);
  }

  private void privateFill() throws IOException {
    byte[] buffer = privateGetBufIfOpen();
    // Without a mark the buffered bytes are already consumed, so filling restarts at index 0.
    if (markpos < 0) {
      pos = 0;
    } else {
      if (pos >= buffer.length) {
        if (markpos > 0) {
          // Moves the marked bytes to the front: markpos 3000 and pos 8192 shifts 5192 bytes and
          // continues at 5192.
          int relPos = pos - markpos;
          System.arraycopy(buffer, markpos, buffer, 0, relPos);
          markpos = 0;
          pos = relPos;
        } else if (buffer.length >= marklimit) {
          markpos = -1;
          pos = 0;
        } else {
          if (buffer.length >= MAX_BUFFER_SIZE) throw new OutOfMemoryError("Required array size too large");
          // Doubles the buffer, capped at marklimit: pos 8192 with marklimit 20000 grows to 16384,
          // with marklimit 10000 to 10000.
          int newSize = pos <= MAX_BUFFER_SIZE - pos ? pos * 2 : MAX_BUFFER_SIZE;
          if (newSize > marklimit) newSize = marklimit;
          byte[] newBuffer = new byte[newSize];
          System.arraycopy(buffer, 0, newBuffer, 0, pos);
          if (bufUpdater.compareAndSet(this, buffer, newBuffer)) buffer = newBuffer;
          else throw new IOException("Stream closed");
        }
      }
    }
    // Setting count to pos first leaves no new bytes when the read returns 0 or -1.
    count = pos;
    int n = privateGetInIfOpen().read(buffer, pos, buffer.length - pos);
    if (n == -1) eofReached = true;
    if (n > 0) count = n + pos;
  }

  public int read() throws IOException {
    if (pos >= count) {
      privateFill();
      if (pos >= count) return -1;
    }
    return privateGetBufIfOpen()[pos++] & 0xFF;
  }

  private int privateRead1(byte b[], int off, int len) throws IOException {
    int n = count - pos;
    if (n <= 0) {
      byte[] buffer = privateGetBufIfOpen();
      // With an empty buffer and no mark, a read at least as large as the buffer goes straight
      // into the caller's array.
      if (len >= buffer.length && markpos < 0) {
        n = privateGetInIfOpen().read(b, off, len);
        if (n == -1) eofReached = true;
        return n;
      }
      privateFill();
      n = count - pos;
      if (n <= 0) return -1;
    }
    if (n > len) n = len;
    System.arraycopy(privateGetBufIfOpen(), pos, b, off, n);
    pos += n;
    return n;
  }

  @Override
  public int read(byte b[], int off, int len) throws IOException {
    privateGetBufIfOpen();
    // Any negative offset, length, sum or room left, including an overflowed sum, sets the sign
    // bit of the OR.
    if ((off | len | (off + len) | (b.length - (off + len))) < 0) throw new IndexOutOfBoundsException();
    if (len == 0) return 0;

    int n = 0;
    InputStream input;
    while (true) {
      int nread = privateRead1(b, off + n, len - n);
      if (nread <= 0) return (n == 0) ? nread : n;
      n += nread;
      if (n >= len) return n;
      input = in;
      // Stops once the wrapped stream reports nothing available, so a partial result comes back
      // instead of blocking.
      if (input != null && !eofReached && input.available() <= 0) return n;
    }
  }

  @Override
  public long skip(long n) throws IOException {
    privateGetBufIfOpen();
    if (n <= 0) return 0;

    long avail = (long) count - pos;
    if (avail <= 0) {
      // Without a mark, skipping past the buffer is delegated to the wrapped stream.
      if (markpos < 0) return privateGetInIfOpen().skip(n);
      privateFill();
      avail = (long) count - pos;
      if (avail <= 0) return 0;
    }
    long skipped = (avail < n) ? avail : n;
    pos += skipped;
    return skipped;
  }

  @Override
  public int available() throws IOException {
    int n = count - pos;
    int avail = privateGetInIfOpen().available();
    // Caps the sum at Integer.MAX_VALUE instead of letting it overflow.
    return n > (Integer.MAX_VALUE - avail) ? Integer.MAX_VALUE : n + avail;
  }

  @Override
  public void mark(int readlimit) {
    marklimit = readlimit;
    markpos = pos;
  }

  @Override
  public void reset() throws IOException {
    privateGetBufIfOpen();
    // markpos is -1 before any mark and after privateFill drops a mark whose limit the buffer
    // reached.
    if (markpos < 0) throw new IOException("Resetting to invalid mark");
    pos = markpos;
  }

  @Override
  public boolean markSupported() {
    return true;
  }

  @Override
  public void close() throws IOException {
    byte[] buffer;
    while ((buffer = buf) != null) {
      // Only the caller whose compare-and-set succeeds closes the wrapped stream; later calls find
      // buf null and return.
      if (bufUpdater.compareAndSet(this, buffer, null)) {
        InputStream input = in;
        in = null;
        if (input != null) input.close();
        return;
      }
    }
  }

  public byte[] getBuffer() {
    return buf;
  }

  /**
   * Returns the old position so the caller can read that many bytes from getBuffer: pos 10 and
   * count 14 give 10 for increment 4, but -1 for 5.
   */
  public int tryIncrementBufferPos(int increment) {
    if (pos + increment > count) return -1;
    int oldPos = pos;
    pos += increment;
    return oldPos;
  }
}
