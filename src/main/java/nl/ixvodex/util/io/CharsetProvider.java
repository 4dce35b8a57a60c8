/*
 * Single-method interface through which an implementer supplies a Charset.
 */
package nl.ixvodex.util.io;

import java.nio.charset.Charset;

public interface CharsetProvider {
  Charset getCharset();
}
