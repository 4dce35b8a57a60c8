/*
 * Computes SHA-256 digests of strings, byte chunks, streams, files and zipped directory contents.
 * Each result is Base64-encoded except for one hex variant. Every call creates its own
 * MessageDigest through createSha256Instance, except the zip method. String input is hashed as
 * UTF-8 bytes.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.zip.ZipOutputStream;

import nl.ixvodex.util.io.MonitorInputStream;

public final class ChecksumUtils
{
  private ChecksumUtils() {}

  public static String toSha256(String string)
  {
    final MessageDigest digest = createSha256Instance();
    final byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
    digest.update(bytes, 0, bytes.length);
    return Base64.getEncoder().encodeToString(digest.digest());
  }

  public static String toSha256BinHex(String text)
  {
    final MessageDigest digest = createSha256Instance();
    final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    digest.update(bytes, 0, bytes.length);
    return TextUtils.toBinHex(digest.digest());
  }

  /**
   * Hashing the chunks in sequence equals hashing their concatenation, so {"ab", "c"} and {"a",
   * "bc"} give the same digest.
   */
  public static String toSha256(byte[][] x)
  {
    final MessageDigest digest = createSha256Instance();
    for (byte[] bytes : x)
      digest.update(bytes);
    return Base64.getEncoder().encodeToString(digest.digest());
  }

  /**
   * Reads until read returns -1 and leaves the stream open for the caller to close.
   */
  public static String toSha256(InputStream inputStream) throws  IOException
  {
    final byte[] bytes = Clasz.bytes.newArray(8*1024);
    final MessageDigest digest = createSha256Instance();
    int n;
    while ((n = inputStream.read(bytes)) > 0)
    {
      digest.update(bytes, 0, n);
    }
    return Base64.getEncoder().encodeToString(digest.digest());
  }

  public static String toSha256(File file) throws IOException
  {
    final MessageDigest digest = createSha256Instance();
    try(final MonitorInputStream in = FileUtils.newInputStream(file))
    {
      final byte[] buffer = new byte[8192];
      int readBytes;
      while ((readBytes = in.read(buffer)) > 0)
      {
        digest.update(buffer, 0, readBytes);
      }
    }
    return Base64.getEncoder().encodeToString(digest.digest());
  }

  /**
   * SHA-256 must be provided by every Java platform, so a missing algorithm is turned into an
   * unchecked Error.
   */
  private static MessageDigest createSha256Instance()
  {
    try
    {
      return MessageDigest.getInstance("SHA-256");
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new Error(e.getMessage(), e);
    }
  }

  public static String getZipDirSha256(File dir) throws NoSuchAlgorithmException, IOException {
    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // Hashes the bytes written to it without storing them, so the digest covers the zip bytes that
    // reach this sink.
    final OutputStream outputStream = new OutputStream() {
      @Override
      public void write(int b) {
        digest.update((byte) b);
      }

      @Override
      public void write(byte[] b, int off, int len) {
        digest.update(b, off, len);
      }
    };
    final ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
    ZipUtils.zipFiles(dir, zipOutputStream);
    return Base64.getEncoder().encodeToString(digest.digest());
  }
}
