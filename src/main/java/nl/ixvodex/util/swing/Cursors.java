/*
 * Holds two custom cursors built once, when the class loads, from SVG resources; the two trailing
 * numbers are passed to IconUtils.getCursor along with each file name.
 */
package nl.ixvodex.util.swing;

import java.awt.Cursor;

import nl.ixvodex.util.IconUtils;

public final class Cursors {
  private Cursors() {}

  public static final Cursor ARROW_WAIT = IconUtils.getCursor(Cursors.class, "cursors", "arrow_wait.svg", 0, 0);
  public static final Cursor SKETCH = IconUtils.getCursor(Cursors.class, "cursors", "sketch_cursor.svg", 5, 95);
}
