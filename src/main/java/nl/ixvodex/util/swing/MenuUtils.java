/*
 * Static Swing menu helpers: one hides separators that would come first, last or next to another
 * visible separator, one counts how many children fit in the screen height, and one binds a menu
 * item's accelerator on a parent component through KeyboardUtils.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

public final class MenuUtils {
    private MenuUtils() {
    }

    public static void updateVisibilityOfSeparators(JComponent component) {
        // Holds the last visible child seen so far, so hidden items are skipped when deciding
        // whether a separator sits next to another.
        Component previous = null;
        int componentCount = component.getComponentCount();
        for (int i = 0; i < componentCount; i++) {
            Component current = component.getComponent(i);

            if (current instanceof JSeparator) {
                // For children [sep, item, sep, sep, item, sep], the first is hidden, the second
                // shown, the third hidden, and the last shown here and then hidden after the loop.
                current.setVisible(previous != null && !(previous instanceof JSeparator));
            }

            if (current.isVisible()) {
                previous = current;
            }
        }

        if (previous instanceof JSeparator) {
            previous.setVisible(false);
        }
    }

    /**
     * Returns the index of the first visible child whose running preferred height exceeds the
     * screen height minus bottomSpace; with an 800-pixel screen, bottomSpace 100 and 30-pixel
     * children, that is index 23 (720 > 700).
     */
    public static int getCountToMaxScreenHeight(JComponent parent, int bottomSpace) {
        if (GraphicsEnvironment.isHeadless()) return parent.getComponentCount();
        int height = Toolkit.getDefaultToolkit().getScreenSize().height;
        int totalHeight = 0;
        int n = parent.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component child = parent.getComponent(i);
            if (!child.isVisible()) continue;
            totalHeight += child.getPreferredSize().getHeight();
            if (totalHeight > height - bottomSpace)
                return i;
        }
        return parent.getComponentCount();
    }

    /**
     * Intended usage:<br>
     * <br>
     * <code>
     * <br>menu.addSeparator();<br>
     * <br>menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.ALT_MASK));
     * <br>MenuUtils.registerKeyboardAction(parent, menuItem, true);
     * <br>mainMenuItem.add(menuItem);<br>
     * <br>
     * <br>parent.add(mainMenuItem);<br>
     * </code>
     */
    public static void registerKeyboardAction(Component parent, JMenuItem menuItem, boolean windowScope) {
        // Does nothing unless the item has an accelerator, the parent is a JComponent and the item
        // has exactly one action listener.
        if (menuItem.getAccelerator() == null) return;
        if (parent == null) return;
        ActionListener[] actionListeners = menuItem.getActionListeners();
        if (actionListeners == null || actionListeners.length != 1) return;
        ActionListener l = actionListeners[0];
        if (!(parent instanceof JComponent)) return;

        if (menuItem.getAccelerator() != null)
            KeyboardUtils.registerKeyboardAction((JComponent) parent, menuItem::getAccelerator, l, menuItem, windowScope);
    }
}
