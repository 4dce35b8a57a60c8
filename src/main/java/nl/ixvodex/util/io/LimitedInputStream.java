/*
 * Caps reads from a wrapped stream at a fixed byte count. One counter starts at the given length,
 * and each read or skip subtracts the bytes the wrapped stream actually delivered, so end of
 * stream is reported once it hits zero even if more data follows. mark and reset save and restore
 * that counter alongside the wrapped position.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.InputStream;

import nl.ixvodex.util.IOUtils;

/**
 * InputStream decorator that provides access to only a limited length of the underlying InputStream.
 */
public class LimitedInputStream extends InputStreamWrapper {
  private long available;
  private long markAvailable;

  public LimitedInputStream(InputStream in, long length) {
    super(in);
    available = length;
  }

  public int read() throws IOException {
    if (available == 0) return -1;
    int b = super.read();
    if (b < 0) return -1;
    --available;
    return b;
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, (int) Math.min(b.length, available));
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (available == 0) return -1;
    int n = super.read(b, off, (int) Math.min(len, available));
    // A zero or negative result from the wrapped stream is passed through and the counter is left
    // unchanged.
    if (n <= 0) return n;
    available -= n;
    assert available >= 0;
    return n;
  }

  public long skip(final long n) throws IOException {
    if (available == 0) return 0;
    final long k = super.skip(Math.min(n, available));
    available -= k;
    assert available >= 0;
    return k;
  }

  public void mark(int readLimit) {
    super.mark(readLimit);
    markAvailable = available;
  }

  public void reset() throws IOException {
    super.reset();
    available = markAvailable;
  }

  @SuppressWarnings({"UnusedDeclaration"})
  public void skipRest() throws IOException {
    IOUtils.skipFully(inputStream, available);
    available = 0;
  }

  /**
   * Reports the smaller of the remaining limit and the wrapped stream's own estimate; with 10 left
   * and 4000 buffered this gives 10.
   */
  public int available() throws IOException {
    return (int) Math.min(available, inputStream.available());
  }
}
