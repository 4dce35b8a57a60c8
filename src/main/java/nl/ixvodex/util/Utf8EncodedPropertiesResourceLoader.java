package nl.ixvodex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Class loader that reads _zh property resources as UTF-8 and returns them as a stream in which all
 * non ISO-8859-1 characters are replaced by unicode escape sequences, so they can be read as normal
 * properties.
 * <p/>
 * For example: ResourceBundle.getBundle(name, locale, Utf8EncodedPropertiesResourceLoader.INSTANCE).
 */
public class Utf8EncodedPropertiesResourceLoader extends ClassLoader {

  /**
   * Shared instance whose parent is the class loader of this class.
   */
  public static final Utf8EncodedPropertiesResourceLoader INSTANCE = new Utf8EncodedPropertiesResourceLoader();

  private Utf8EncodedPropertiesResourceLoader() {
    super(Utf8EncodedPropertiesResourceLoader.class.getClassLoader());
  }

  @Override
  public InputStream getResourceAsStream(String name) {
    InputStream stream = super.getResourceAsStream(name);
    if (stream == null)
      return null;
    // Only _zh resources are converted.
    if (!name.matches(".*_zh.*.properties"))
      return stream;

    try {
      // The whole resource is read into memory as UTF-8. An IOException is rethrown as a
      // RuntimeException.
      String text = IOUtils.readText(stream, name, StandardCharsets.UTF_8);
      ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
      EscapeUnicodeWriter writer = new EscapeUnicodeWriter(out);
      try {
        writer.write(text);
      }
      finally {
        writer.close();
      }
      return new ByteArrayInputStream(out.toByteArray());
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
