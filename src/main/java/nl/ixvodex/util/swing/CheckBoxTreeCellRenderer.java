/*
 * Lets a DefaultTreeCellRenderer build the label for a tree cell, then replaces the label's icon
 * with the node's own icon. When showCheckbox is set and the value is Selectable, a check box icon
 * is placed before that icon. The check box comes from a shared CheckBoxIconModel. Its selected
 * flag follows the node, and for a CheckBoxGroupTreeNode its enabled flag shows whether the node
 * and its children agree, so a group with mixed selection shows a disabled check box. The label is
 * enabled only when the tree is, and also the user object when it implements Enabled.
 */
package nl.ixvodex.util.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import nl.ixvodex.util.Enabled;
import nl.ixvodex.util.IconProvider;
import nl.ixvodex.util.LeftAndRightIcons;
import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.SelectableWrapper;

/**
 * Tree cell renderer that displays checkboxes according to select state of tree node.
 */
public class CheckBoxTreeCellRenderer implements TreeCellRenderer {

    /**
     * Used as a marker and compared by identity. An IconProvider that returns it, or null, falls
     * back to the default renderer's icon. It is also returned when that icon is null, so the cell
     * icon is never null.
     */
    public static final Icon USE_DEFAULT_ICON = new BlankIcon(Color.BLACK, 1);

    private final boolean showCheckbox;
    private final DefaultTreeCellRenderer defaultRenderer;
    /**
     * One model per renderer, changed on every call; this works because the icons it returns are
     * fixed instances.
     */
    private final CheckBoxIconModel checkBox = new CheckBoxIconModel();

    public CheckBoxTreeCellRenderer(DefaultTreeCellRenderer defaultRenderer, boolean showCheckbox) {
        this.defaultRenderer = defaultRenderer;
        this.showCheckbox = showCheckbox;
    }

    /**
     * Configures the renderer based on the passed in components.
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                                                  boolean expanded, boolean leaf, int row, boolean hasFocus) {

        Icon checkBoxIcon = null;
        // Values reaching this method are treated as DefaultMutableTreeNode by the cast below,
        // whether or not they are Selectable.
        if (showCheckbox && value instanceof Selectable) {
            this.checkBox.setSelected(((Selectable) value).isSelected());
            if (value instanceof CheckBoxGroupTreeNode) {
                CheckBoxGroupTreeNode checkBoxGroupTreeNode = (CheckBoxGroupTreeNode) value;
                // For example, a group whose user object is selected while one child is deselected
                // reports selected true but mixed state, so it gets the disabled, selected icon.
                checkBox.setEnabled(checkBoxGroupTreeNode.isThisAndEveryChildSelectedOrDeselected());
            } else {
                checkBox.setEnabled(true);
            }
            checkBoxIcon = checkBox.getIcon();
        }
        JLabel renderer = (JLabel) defaultRenderer.getTreeCellRendererComponent(
                tree, value, selected, expanded, leaf, row, hasFocus);

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

        // This must run before renderer.setIcon. getIcon reads the leaf, open or closed icon that
        // the default renderer has just set for this row, and afterwards it would read back the
        // combined icon instead.
        Icon treeNodeIcon = getIcon(node);
        Icon icon = (checkBoxIcon == null) ? treeNodeIcon : new LeftAndRightIcons(checkBoxIcon, treeNodeIcon);
        renderer.setIcon(icon);
        // Setting the disabled icon to the same icon makes a disabled label show these icons too,
        // rather than one derived from the default renderer's state.
        renderer.setDisabledIcon(icon);

        // The same label is reused for every row, so its enabled state is recomputed on each call
        // from the tree and the user object.
        boolean enabled = tree.isEnabled();
        if (node.getUserObject() instanceof Enabled) {
            enabled &= ((Enabled) node.getUserObject()).isEnabled();
        }
        if (enabled != renderer.isEnabled()) {
            renderer.setEnabled(enabled);
        }

        return renderer;
    }

    private Icon getIcon(DefaultMutableTreeNode mutableTreeNode) {
        Icon defaultIcon = defaultRenderer.getIcon();
        Object userObject = mutableTreeNode.getUserObject();
        // The wrapper is unwrapped so that an IconProvider inside it can supply the icon.
        if (userObject instanceof SelectableWrapper) {
            SelectableWrapper selectableWrapper = (SelectableWrapper) userObject;
            userObject = selectableWrapper.get();
        }
        if (userObject instanceof IconProvider) {
            IconProvider iconProvider = (IconProvider) userObject;
            Icon icon = iconProvider.getIcon();
            if (icon != null && icon != USE_DEFAULT_ICON) {
                return icon;
            }
        }
        if (defaultIcon == null) {
            return USE_DEFAULT_ICON;
        }
        return defaultIcon;
    }

    public Icon getLeafIcon() {
        return defaultRenderer.getLeafIcon();
    }

    public Icon getOpenIcon() {
        return defaultRenderer.getOpenIcon();
    }

    public void setClosedIcon(Icon icon) {
        defaultRenderer.setClosedIcon(icon);
    }

    public void setLeafIcon(Icon icon) {
        defaultRenderer.setLeafIcon(icon);
    }

    public void setOpenIcon(Icon icon) {
        defaultRenderer.setOpenIcon(icon);
    }

    /**
     * At 100 percent scaling this gives 21 - 5 = 16.
     */
    public int getCheckBoxWidth() {
        return this.checkBox.getSize().width - 5;
    }
}
