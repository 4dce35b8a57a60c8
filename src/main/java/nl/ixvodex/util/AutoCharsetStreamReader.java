package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the content of the given input stream and tries to find the character set used therein. If a UTF-8 byte order mark
 * was found then the BOM will be skipped and not seen by the user of this class, and UTF-8 is used. Otherwise the character set
 * is determined from the first bytes of the stream, with the given charset as a hint.
 */
public class AutoCharsetStreamReader extends InputStreamReader {

  /**
   * The charset is worked out before the superclass wraps the stream, so any byte order mark is
   * already skipped when decoding starts.
   */
  public AutoCharsetStreamReader(InputStream stream, Charset charset) throws IOException {
    super(stream, getCharset(stream, charset));
  }

  private static Charset getCharset(InputStream stream, Charset charset) throws IOException {
    // The stream must support mark and reset. The reset puts the probed bytes back so the reader
    // decodes them again.
    stream.mark(300);
    byte[] buf = new byte[300];
    int bytesRead = IOUtils.tryReadFully(stream, buf, 0, buf.length);
    stream.reset();
    // An empty stream keeps the given charset.
    if (bytesRead == -1) return charset;
    if (buf.length < 3) return charset;

    if (IOUtils.startsWithUtf8ByteOrderMark(buf)) {
      // Skipping after the reset means the reader never sees the three byte order mark bytes.
      IOUtils.skipFully(stream, 3L);
      return StandardCharsets.UTF_8;
    }

    // Only the bytes actually read are turned into text for the probe.
    return IOUtils.getCharset(new String(buf, 0, bytesRead), charset);
  }

}
