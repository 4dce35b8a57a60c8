/*
 * Lets an implementer be handed a LineNumberReader through one setter.
 */
package nl.ixvodex.util;

import java.io.LineNumberReader;

public interface LineNumberReaderConsumer {
  void setLineNumberReader(LineNumberReader reader);
}
