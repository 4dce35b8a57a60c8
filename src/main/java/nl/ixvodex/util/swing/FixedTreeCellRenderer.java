/*
 * A tree cell renderer that paints selected rows in the active selection colours only while the
 * tree holds focus in the active window, and in inactive colours otherwise. The public
 * isPermanentFocusOwner performs the focus test and honours a Predicate stored in the component's
 * JComponent.focusOwner client property. isInActiveWindow also counts a popup window owned by the
 * active window as active.
 */
package nl.ixvodex.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

import nl.ixvodex.util.ColorUtils;
import nl.ixvodex.util.ObjectUtils;

public class FixedTreeCellRenderer extends DefaultTreeCellRenderer {

  private final Color selectionBackground = UIManager.getColor("Tree.selectionBackground");
  private final Color selectionForeground = UIManager.getColor("Tree.selectionForeground");
  /**
   * The look and feel's inactive selection colour, or the active one when none is defined, passed
   * through ColorUtils.createAlphaColor with 30.
   */
  private final Color selectionInactiveBackground = ColorUtils.createAlphaColor(ObjectUtils.defaultIfNull(UIManager.getColor("Tree.selectionInactiveBackground"), selectionBackground), 30);

  private final Color selectionInactiveForeground = UIManager.getColor("Tree.selectionInactiveForeground");

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    JLabel cellRendererComponent = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    if (sel) {
      final boolean permanentFocusOwner = isPermanentFocusOwner(tree);
      cellRendererComponent.setBackground(permanentFocusOwner ? selectionBackground : selectionInactiveBackground);
      cellRendererComponent.setForeground(permanentFocusOwner ? selectionForeground : selectionInactiveForeground);
    } else {
      cellRendererComponent.setForeground(getTextNonSelectionColor());
      cellRendererComponent.setBackground(getBackgroundNonSelectionColor());
    }
    // Each cell gets an empty border in place of the default renderer's focus border.
    cellRendererComponent.setBorder(BorderFactory.createEmptyBorder());
    // Opaque only when selected, so unselected rows show the tree's background and selected rows
    // fill with the colour set above.
    cellRendererComponent.setOpaque(sel);
    return cellRendererComponent;
  }

  public static boolean isPermanentFocusOwner(Component component) {
    KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    // A Predicate in the JComponent.focusOwner client property takes the place of the focus
    // manager comparison; the window check still applies.
    if (component instanceof JComponent) {
      final Object property = ((JComponent) component).getClientProperty("JComponent.focusOwner");
      if (property instanceof Predicate) {
        return ((Predicate<JComponent>) property).test((JComponent) component) && isInActiveWindow(component, focusManager.getActiveWindow());
      }
    }
    return focusManager.getPermanentFocusOwner() == component && isInActiveWindow(component, focusManager.getActiveWindow());
  }

  private static boolean isInActiveWindow(Component component, Window activeWindow) {
    final Window componentWindow = SwingUtilities.windowForComponent(component);
    // True when the component is in the active window or in a popup window owned by it. A
    // component with no window also matches when there is no active window, since both are null.
    return componentWindow == activeWindow || componentWindow != null && componentWindow.getType() == Window.Type.POPUP && componentWindow.getOwner() == activeWindow;
  }
}
