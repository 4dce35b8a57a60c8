/*
 * Shows a fixed text in place of a null combo box value and measures that text once, taking the
 * larger of it and the rendered cell's size in each dimension.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public final class NoSelectionComboBoxRenderer extends BasicComboBoxRenderer {

    private final String noSelectionText;
    /**
     * Measured once, on the first getPreferredSize call, with the font current then; later font
     * changes do not update it.
     */
    private Dimension noSelectionTextPreferredSize = null;

    public NoSelectionComboBoxRenderer(String noSelectionText) {
        this.noSelectionText = noSelectionText;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value == null) setText(noSelectionText);
        return this;
    }

    /**
     * The preferred size is at least large enough to show the no-selection text.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension smallTextSize = super.getPreferredSize();
        if (noSelectionTextPreferredSize == null) {
            String text = getText();
            // Swaps in the placeholder only to measure it, then restores the text of the cell
            // being rendered.
            setText(noSelectionText);
            noSelectionTextPreferredSize = super.getPreferredSize();
            setText(text);
        }
        smallTextSize.setSize(Math.max(smallTextSize.width, noSelectionTextPreferredSize.width),
                Math.max(smallTextSize.height, noSelectionTextPreferredSize.height));
        return smallTextSize;
    }

}
