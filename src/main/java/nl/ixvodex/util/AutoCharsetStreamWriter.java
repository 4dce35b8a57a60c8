/*
 * Buffers written text in memory until at least 200 characters have arrived or the writer is
 * closed. It then picks a charset from that text through IOUtils.getCharset, with the given
 * default as the hint, and opens a FastOutputStreamWriter on the stream with that charset. The
 * buffered text is replayed into it, and all later calls are forwarded there.
 */
package nl.ixvodex.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import nl.ixvodex.util.io.FastOutputStreamWriter;

/**
 * Unlike a normal OutputStreamWriter, this class will take the given
 * characterSet as a hint.
 * The first 200 characters are buffered and used to determine the actual
 * encoding before anything is written to the output stream.
 */
final public class AutoCharsetStreamWriter extends FastOutputStreamWriter {
  private final OutputStream outputStream;
  /**
   * Null while buffering; once set, getWriter returns it at once and buffering ends for good.
   */
  private FastOutputStreamWriter outputStreamWriter;
  private final StringWriter stringWriter;
  /**
   * Live buffer of stringWriter, so the held length can be checked without copying the text.
   */
  private final StringBuffer buf;
  private final Charset defaultCharset;
  /**
   * Set before the final getWriter call in close, so the 200-character threshold is bypassed and
   * any short buffered text still reaches the stream.
   */
  private boolean closed = false;

  public AutoCharsetStreamWriter(OutputStream outputStream, Charset defaultCharset) {
    super(outputStream, defaultCharset);
    this.outputStream = outputStream;
    this.defaultCharset = defaultCharset;
    outputStreamWriter = null;
    stringWriter = new StringWriter(200);
    buf = stringWriter.getBuffer();
  }

  public void write(int c) throws IOException {getWriter().write(c);}

  public void write(char[] cbuf) throws IOException {getWriter().write(cbuf);}

  public void write(char[] cbuf, int off, int len) throws IOException {getWriter().write(cbuf, off, len);}

  public void write(String str) throws IOException {getWriter().write(str);}

  public void write(String str, int off, int len) throws IOException {getWriter().write(str, off, len);}

  public Writer append(CharSequence csq) throws IOException {return getWriter().append(csq);}

  public Writer append(CharSequence csq, int start, int end) throws IOException {return getWriter().append(csq, start, end);}

  public Writer append(char c) throws IOException {return getWriter().append(c);}

  /**
   * While still buffering this only flushes the StringWriter, so nothing reaches the stream yet.
   */
  public void flush() throws IOException {getWriter().flush();}

  /**
   * Before the switch, each byte is widened to one char from 0 to 255 and stored as text, so 0xE9
   * becomes U+00E9; after the switch, the bytes go to the stream writer unchanged.
   */
  public void write(byte[] bytes, int offset, int length) throws IOException {
    if (outputStreamWriter == null) getWriter();
    if (outputStreamWriter == null) {
      int end = offset + length;
      for (int i = offset; i < end; i++)
        stringWriter.write(bytes[i] & 0xFF);
    } else
      outputStreamWriter.write(bytes, offset, length);
  }

  public void close() throws IOException {
    if (closed) return;
    closed = true;
    getWriter().close();
  }

  public String toString() {return outputStream.toString();}

  private Writer getWriter() throws IOException {
    if (outputStreamWriter != null) return outputStreamWriter;
    // The length is checked before each write, not after, so one large write can push the buffer
    // well past 200. A 500-char string written at length 0 is buffered whole, and the switch
    // happens on the next call.
    if (buf.length() < 200 && !closed) return stringWriter;
    String text = buf.toString();
    Charset charset = IOUtils.getCharset(text, defaultCharset);
    outputStreamWriter = new FastOutputStreamWriter(outputStream, charset);
    outputStreamWriter.write(text);
    return outputStreamWriter;
  }
}
