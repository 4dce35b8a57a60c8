/*
 * Limits text in a document to a column width and warns when it grows past a row count. Inserts
 * are routed through replace, which applies the edit first and then trims every line longer than
 * maxCols. Extra rows are never removed; they only trigger a warning dialog.
 */
package nl.ixvodex.util.swing;

import javax.swing.JOptionPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;

public final class DescriptionFixedSizeFilter extends FixedSizeFilter {

  private final int maxRows;
  private final int maxCols;

  public DescriptionFixedSizeFilter(int maxRows, int maxCols) {
    super(maxRows, maxCols);
    // Kept here as well because the trimming below needs both limits; the superclass receives the
    // same values.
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

    fb.replace(offset, length, text, attrs);

    final Element root = doc.getDefaultRootElement();

    // Truncate every line that exceeds the maximum number of columns
    if (maxCols > 0) {
      for (int i = 0; i < root.getElementCount(); i++) {
        final Element elem = root.getElement(i);
        final int startOfLine = elem.getStartOffset();
        final int endOfLine = elem.getEndOffset();
        // Minus one for the line break that each line element covers: "hello\n" spans offsets 0 to
        // 6, which gives a length of 5.
        final int length1 = endOfLine - startOfLine - 1;
        if (length1 > maxCols) {
          // Each removal shifts later offsets, but the loop reads every element's offsets afresh
          // after the removal, so later lines are still cut at the right place.
          fb.remove(startOfLine + maxCols, length1 - maxCols);
        }
      }
    }

    // A maxRows of zero or less turns off the row warning, just as a maxCols of zero or less turns
    // off trimming.
    if (maxRows < 1) return;

    final int lines = root.getElementCount();
    if (lines > maxRows) {
      // The text stays in the document; the dialog only warns, and it appears after every edit
      // while the line count is above maxRows.
      JOptionPane.showMessageDialog(null, "Multiple lines are not supported in the description!", "Alert", JOptionPane.WARNING_MESSAGE);
    }
  }

}
