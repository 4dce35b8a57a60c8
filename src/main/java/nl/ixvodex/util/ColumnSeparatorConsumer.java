/*
 * Lets an implementer receive a single separator character through setColumnSeparator.
 */
package nl.ixvodex.util;

public interface ColumnSeparatorConsumer {

  void setColumnSeparator(char target);
}
