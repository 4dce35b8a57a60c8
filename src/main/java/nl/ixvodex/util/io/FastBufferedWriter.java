package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.Writer;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.CharArrayUtils;

/**
 * Buffered writer that holds pending output as bytes while it is all ASCII, and as chars
 * otherwise. Bytes can go straight to a FastOutputStreamWriter without encoding.
 */
public class FastBufferedWriter extends Writer {
  private Writer out;
  /**
   * Not null only when out is a FastOutputStreamWriter.
   */
  private final FastOutputStreamWriter fastOut;
  private char[] cb;
  private final byte[] bb;
  private final int nChars;
  private int nextChar;
  private boolean cbUsed = false;
  private boolean bbUsed = false;

  private static final int defaultCharBufferSize = 8192;

  /**
   * Place to keep the display format that represents the end of the line.
   */
  private final String lineSeparator;

  /**
   * Creates a buffered character-output stream that uses a default-sized output buffer.
   *
   * @param out A Writer
   */
  public FastBufferedWriter(Writer out) {
    this(out, defaultCharBufferSize);
  }

  /**
   * Creates a new buffered character-output stream that uses an output buffer of the given size.
   *
   * @param out A Writer
   * @param sz  Output-buffer size, a positive integer
   * @throws IllegalArgumentException If sz is <= 0
   */
  public FastBufferedWriter(Writer out, int sz) {
    if (sz <= 0)
      throw new IllegalArgumentException("Buffer size <= 0");
    this.out = out;
    this.fastOut = out instanceof FastOutputStreamWriter ? (FastOutputStreamWriter) out : null;
    cb = new char[sz];
    // bb is the same size as cb, so nextChar indexes both and switching copies index for index.
    bb = new byte[sz];
    nChars = sz;
    nextChar = 0;

    lineSeparator = System.getProperty("line.separator");
  }

  /**
   * Check to make sure that the stream has not been closed
   */
  private void ensureOpen() throws IOException {
    if (out == null)
      throw new IOException("Stream closed");
  }

  /**
   * Flush the output buffer to the underlying character stream, without flushing the stream itself.
   */
  void flushBuffer() throws IOException {
    ensureOpen();
    if (nextChar == 0) {
      assert !cbUsed;
      assert !bbUsed;
      return;
    }
    // While data is pending, exactly one of the two buffers holds it. Both flags are false only
    // when nextChar is 0.
    assert cbUsed ^ bbUsed;

    // switch to faster writing method if only ascii has been written
    if (fastOut != null && cbUsed) trySwitchToBbBuffer();
    if (fastOut != null && bbUsed)
      fastOut.write(bb, 0, nextChar);
    else {
      // A plain Writer takes only chars, so pending bytes are widened first.
      if (bbUsed) switchToCbBuffer();
      out.write(cb, 0, nextChar);
    }
    nextChar = 0;
    cbUsed = bbUsed = false;
  }

  /**
   * Writes a single character.
   *
   * @throws IOException If an I/O error occurs
   */
  public void write(int value) throws IOException {
    ensureOpen();
    if (nextChar >= nChars) flushBuffer();
    // The byte path is used only while cb holds nothing. After one non-ASCII char, everything
    // stays in cb until the next flush.
    if (value < 128 && !cbUsed) {
      bb[nextChar++] = (byte) value;
      bbUsed = true;
    } else {
      if (bbUsed) switchToCbBuffer();
      cb[nextChar++] = (char) value;
      cbUsed = true;
    }
  }

  private static int min(int a, int b) {return a < b ? a : b;}

  /**
   * Writes a portion of an array of characters.
   * <p/>
   * <p> Ordinarily this method stores characters from the given array into this stream's buffer, flushing the buffer to the underlying stream as
   * needed. If the requested length is at least as large as the buffer, however, then this method will flush the buffer and write the characters
   * directly to the underlying stream. Thus redundant <code>BufferedWriter</code>s will not copy data unnecessarily.
   *
   * @param cbuf A character array
   * @param off  Offset from which to start reading characters
   * @param len  Number of characters to be written
   * @throws IOException If an I/O error occurs
   */
  public void write(char cbuf[], int off, int len) throws IOException {
    ensureOpen();
    if (off < 0 || off > cbuf.length || len < 0 ||
        off + len > cbuf.length || off + len < 0) {
      throw new IndexOutOfBoundsException(
          "off=" + off + " len=" + len
      );
    } else if (len == 0) {
      return;
    }

    if (len >= nChars) {
      /* If the request length exceeds the size of the output buffer,
         flush the buffer and then write the data directly.  In this
         way buffered streams will cascade harmlessly. */
      flushBuffer();
      // Each char is narrowed to one byte only when fastOut reports ASCII. bb is reused as a chunk
      // buffer, which works because flushBuffer just emptied it.
      if (fastOut != null && fastOut.isAscii()) {
        int pos = 0;
        int end = off + len;
        for (int i = off; i < end; i++) {
          bb[pos++] = (byte) cbuf[i];
          if (pos >= bb.length) {
            fastOut.write(bb, 0, bb.length);
            pos = 0;
          }
        }
        if (pos > 0)
          fastOut.write(bb, 0, pos);
      } else
        out.write(cbuf, off, len);
      return;
    }
    // Chars can only be stored in cb, so pending bytes are widened to chars first.
    if (bbUsed) switchToCbBuffer();
    int b = off, t = off + len;
    while (b < t) {
      int d = min(nChars - nextChar, t - b);
      CharArrayUtils.arraycopy(cbuf, b, cb, nextChar, d);
      b += d;
      nextChar += d;
      cbUsed = true;
      if (nextChar >= nChars)
        flushBuffer();
    }
  }

  /**
   * Writes a portion of an array of bytes. Ordinarily this method stores bytes from the given array into this stream's buffer,
   * flushing the buffer to the underlying stream as needed. If the requested length is at least as large as the buffer, however, then this
   * method will flush the buffer and write the bytes directly to the underlying stream.
   *
   * @param bbuf A byte array
   * @param off  Offset from which to start reading characters
   * @param len  Number of characters to be written
   * @throws IOException If an I/O error occurs
   */
  public void write(byte bbuf[], int off, int len) throws IOException {
    ensureOpen();
    if (off < 0 || off > bbuf.length || len < 0 ||
        off + len > bbuf.length || off + len < 0) {
      throw new IndexOutOfBoundsException(
          "off=" + off + " len=" + len
      );
    } else if (len == 0) {
      return;
    }

    if (len >= nChars) {
      // If the request length exceeds the size of the output buffer,
      // flush the buffer and then write the data directly.  In this
      // way buffered streams will cascade harmlessly.
      flushBuffer();
      if (fastOut == null) {
        // Chunks of nChars - 1 take the buffered path below. With nChars 8192 and len 20000, that
        // gives 8191, 8191 and 3618. len may go negative after the last chunk, which ends the
        // loop.
        int max = nChars - 1;
        while (len > 0) {
          write(bbuf, off, Math.min(len, max));
          len -= max;
          off += max;
        }
      } else
        fastOut.write(bbuf, off, len);
      return;
    }
    int b = off, t = off + len;
    while (b < t) {
      int d = min(nChars - nextChar, t - b);
      // Once the buffer holds chars, incoming bytes are widened into cb instead of copied into bb.
      if (!cbUsed) {
        ByteArrayUtils.arraycopy(bbuf, b, bb, nextChar, d);
        nextChar += d;
        bbUsed = true;
      } else {
        int B = b + d;
        for (int i = b; i < B; i++)
          cb[nextChar++] = (char) bbuf[i];
        cbUsed = true;
      }
      b += d;
      if (nextChar >= nChars)
        flushBuffer();
    }
  }

  /**
   * Writes a portion of a String.
   * <p/>
   * <p> If the value of the <tt>len</tt> parameter is negative then no characters are written. This is contrary to the specification of this
   * method in the {@linkplain Writer#write(String,int,int) superclass}, which requires that an {@link IndexOutOfBoundsException} be thrown.
   *
   * @throws IOException If an I/O error occurs
   */
  public void write(String s, int offset, int len) throws IOException {
    // Short strings go char by char so ASCII can stay in bb. A len of 0 or less writes nothing and
    // skips the open check.
    if (len <= 2) {
      int end = offset + len;
      for (int i = offset; i < end; i++)
        write(s.charAt(i));
      return;
    }
    ensureOpen();
    // Longer strings always end up in cb.
    if (bbUsed) switchToCbBuffer();
    int b = offset, t = offset + len;
    while (b < t) {
      int d = min(nChars - nextChar, t - b);
      s.getChars(b, b + d, cb, nextChar);
      b += d;
      nextChar += d;
      cbUsed = true;
      if (nextChar >= nChars)
        flushBuffer();
    }
  }

  /**
   * Writes a line separator. The line separator string is defined by the system property <tt>line.separator</tt>, and is <b>not</b>
   * necessarily a single newline ('\n') character.
   *
   * @throws IOException If an I/O error occurs
   */
  public void newLine() throws IOException {write(lineSeparator);}

  /**
   * Flushes nothing. User needs to call flushNow() or close() explicitely.
   *
   * @throws IOException If an I/O error occurs
   */
  public void flush() throws IOException { }

  /**
   * Because flush does nothing, this or close is the only way to push data to out.
   */
  public void flushNow() throws IOException {
    flushBuffer();
    out.flush();
  }

  /**
   * Flushes the buffer and closes the underlying writer.
   *
   * @throws IOException If an I/O error occurs
   */
  public void close() throws IOException {
    // Close is idempotent. Afterwards out is null, so ensureOpen throws.
    if (out == null) return;
    try {
      flushBuffer();
    } finally {
      // The underlying writer is closed even when flushing the buffer fails.
      out.close();
      out = null;
      cb = null;
    }
  }

  private void trySwitchToBbBuffer() {
    assert cbUsed;
    int nextChar = this.nextChar;
    char[] cb = this.cb;
    byte[] bb = this.bb;
    // When fastOut reports ASCII, chars are narrowed without checking.
    if (fastOut != null && fastOut.isAscii())
      for (int i = 0; i < nextChar; i++)
        bb[i] = (byte) cb[i];
    else {
      for (int i = 0; i < nextChar; i++) {
        char c = cb[i];
        // Stops early, leaving the flags unchanged. The partly written bb is ignored because
        // bbUsed stays false.
        if (c > 127) return;
        bb[i] = (byte) c;
      }
    }
    cbUsed = false;
    bbUsed = true;
  }

  private void switchToCbBuffer() {
    assert bbUsed;
    int nextChar = this.nextChar;
    char[] cb = this.cb;
    byte[] bb = this.bb;
    for (int i = 0; i < nextChar; i++)
      cb[i] = (char) bb[i];
    bbUsed = false;
    cbUsed = true;
  }
}
