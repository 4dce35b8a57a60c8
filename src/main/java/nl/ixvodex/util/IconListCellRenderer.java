/*
 * Wraps another list cell renderer to show an icon for IconProvider values and grey out values
 * whose Enabled reports false. The delegate must return a JLabel, which is left-aligned and then
 * decorated.
 */
package nl.ixvodex.util;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class IconListCellRenderer implements ListCellRenderer {
    /**
     * The first list rendered is remembered and gets the focus listener once; later lists are not
     * tracked.
     */
    private JList list = null;
    /**
     * Repaints the remembered list on focus gain or loss, so cells redraw with the new focus
     * state.
     */
    private final FocusListener focusListener = new FocusListener() {
        public void focusGained(FocusEvent event) {
            IconListCellRenderer.this.list.repaint();
        }

        public void focusLost(FocusEvent event) {
            IconListCellRenderer.this.list.repaint();
        }
    };
    private final ListCellRenderer defaultRenderer;

    public IconListCellRenderer(ListCellRenderer defaultRenderer) {
        this.defaultRenderer = defaultRenderer;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JLabel renderer = (JLabel) this.defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        renderer.setHorizontalAlignment(2);
        if (this.list == null) {
            this.list = list;
            list.addFocusListener(this.focusListener);
        }

        if (value instanceof IconProvider) {
            Icon icon = ((IconProvider) value).getIcon();
            renderer.setIcon(icon);
            renderer.setDisabledIcon(icon);
        } else {
            // Without an IconProvider, the icon from the delegate stays but no disabled icon is
            // set.
            renderer.setDisabledIcon(null);
        }

        // A cell is enabled only when the list is enabled and the value either does not implement
        // Enabled or reports itself enabled.
        renderer.setEnabled((!(value instanceof Enabled) || ((Enabled) value).isEnabled()) && list.isEnabled());
        return renderer;
    }
}
