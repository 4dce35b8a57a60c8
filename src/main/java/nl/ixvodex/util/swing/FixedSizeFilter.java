package nl.ixvodex.util.swing;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * Keeps a text document within maxRows lines of at most maxCols characters each. An insert or
 * replace that would go beyond either limit is refused as a whole, with a beep. A limit of 0 or
 * less means no limit.
 */
public class FixedSizeFilter extends DocumentFilter {

  private final int maxRows;
  private final int maxCols;

  public FixedSizeFilter(int maxRows, int maxCols) {
    this.maxRows = maxRows;
    this.maxCols = maxCols;
  }

  @Override
  public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
    replace(fb, offset, 0, string, attr);
  }

  @Override
  public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
    final Document doc = fb.getDocument();
    final String current = doc.getText(0, doc.getLength());
    final String result = current.substring(0, offset) + (text == null ? "" : text) + current.substring(offset + length);
    if (!fits(result)) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }
    fb.replace(offset, length, text, attrs);
  }

  private boolean fits(String text) {
    // split with -1 keeps trailing empty lines, so "a\n" counts as two lines.
    final String[] lines = text.split("\n", -1);
    if (maxRows > 0 && lines.length > maxRows) return false;
    if (maxCols <= 0) return true;
    for (String line : lines)
      if (line.length() > maxCols) return false;
    return true;
  }
}
