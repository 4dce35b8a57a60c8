/*
 * Forwards each write, flush and close to the wrapped stream. When any of these throws,
 * ThreadUtils.checkInterrupted is called first and the original exception is then rethrown, so
 * that check runs before any failure propagates. A closed flag makes close reach the wrapped
 * stream at most once.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.OutputStream;

import nl.ixvodex.util.ThreadUtils;

public class OutputStreamWrapper extends OutputStream {

  private final OutputStream out;
  private boolean closed = false;

  public OutputStreamWrapper(OutputStream out) {
    this.out = out;
  }

  public void write(int b) throws IOException {
    try {
      out.write(b);
    } catch (IOException | Error | RuntimeException e) {
      ThreadUtils.checkInterrupted();
      throw e;
    }
  }

  public void write(byte[] b) throws IOException {
    try {
      out.write(b);
    } catch (IOException | Error | RuntimeException e) {
      ThreadUtils.checkInterrupted();
      throw e;
    }
  }


  public void write(byte[] b, int off, int len) throws IOException {
    try {
      out.write(b, off, len);
    } catch (IOException | Error | RuntimeException e) {
      ThreadUtils.checkInterrupted();
      throw e;
    }
  }

  @Override
  public void flush() throws IOException {
    try {
      out.flush();
    } catch (IOException | Error | RuntimeException e) {
      ThreadUtils.checkInterrupted();
      throw e;
    }
  }

  @Override
  public void close() throws IOException {
    if (closed) return;
    // The flag is set before the wrapped close runs, so even if that close throws, a later close
    // returns at once and does not retry it.
    closed = true;

    try {
      out.close();
    } catch (IOException | Error | RuntimeException e) {
      ThreadUtils.checkInterrupted();
      throw e;
    }
  }
}
