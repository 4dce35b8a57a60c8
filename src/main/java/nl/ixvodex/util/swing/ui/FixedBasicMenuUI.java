/*
 * The focus listener is attached lazily from paint, because the containing window can only be
 * found once the menu sits in a window. The gray tint is set in paintText just before the
 * superclass draws the text.
 */
package nl.ixvodex.util.swing.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuUI;

import nl.ixvodex.util.WindowUtils;

/**
 * Menu UI that repaints the menu whenever the containing window gains or loses focus,
 * and paints the text of top-level menus gray while that window is not focused.
 */
public final class FixedBasicMenuUI extends BasicMenuUI {
    /**
     * Set once a listener is attached, so repeated paints add no more. It stays false while no
     * window exists, so later paints retry.
     */
    private boolean focusListenerAdded = false;

    public static ComponentUI createUI(JComponent c) {
        return new FixedBasicMenuUI();
    }

    public void paint(Graphics g, final JComponent c) {
        addFocusListener(c);
        super.paint(g, c);
    }

    private void addFocusListener(final JComponent component) {
        if (focusListenerAdded) return;
        // Uses the UI's menuItem field to find the window, while the repaint targets the component
        // passed to paint.
        Window window = WindowUtils.getContainingWindow(menuItem);
        if (window == null) return;
        focusListenerAdded = true;
        // Repaint the menu whenever the window gains or loses focus.
        window.addWindowFocusListener(new WindowAdapter() {
            public void windowGainedFocus(WindowEvent arg0) {
                component.repaint();
            }

            public void windowLostFocus(WindowEvent arg0) {
                component.repaint();
            }
        });
    }

    protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text) {
        grayOutWhenFocusLost(g, menuItem);
        super.paintText(g, menuItem, textRect, text);
    }

    private static void grayOutWhenFocusLost(Graphics g, JMenuItem menuItem) {
        if (!(menuItem.getParent() instanceof JMenuBar)) return;
        Window window = WindowUtils.getContainingWindow(menuItem);
        if (window == null) return;
        if (window.isFocused()) return;
        Color foreground = menuItem.getForeground();
        // Only a black foreground (new Color(0)) is tinted, so menus with a custom colour keep it.
        if (!foreground.equals(new Color(0))) return;
        g.setColor(Color.GRAY);
    }
}
