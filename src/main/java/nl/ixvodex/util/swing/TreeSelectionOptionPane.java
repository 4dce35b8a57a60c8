/*
 * Asks the user for a wildcard text, then walks every node of a tree's model in preorder and, for
 * nodes whose user object is Selectable and whose toString matches, selects them in EXPAND mode or
 * deselects them in SHRINK mode. Only nodes whose state actually changes make the result true.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.util.Enumeration;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.WildcardPattern;

/**
 * This class looks for a user given text pattern in all the tree nodes and (un)checks them.
 * The match can be case-sensitive or not.
 */
public final class TreeSelectionOptionPane {
    private final JTree tree;
    private final Component parentComponent;
    private final boolean ignoreCase;
    private final String message;
    private final String title;

    public enum SelectionMode {
        EXPAND, SHRINK
    }

    public TreeSelectionOptionPane(Component parentComponent, JTree tree, boolean ignoreCase, String message) {
        this(parentComponent, tree, ignoreCase, message, null);
    }

    public TreeSelectionOptionPane(Component parentComponent, JTree tree, boolean ignoreCase, String message, String title) {
        this.tree = tree;
        this.parentComponent = parentComponent;
        this.ignoreCase = ignoreCase;
        this.message = message;
        this.title = title;
    }

    /**
     * Opens a dialog with an input field for the user.
     *
     * @param mode - (un)check mode
     * @return true if something has been performed
     */
    public boolean openSelectionOption(SelectionMode mode) {
        boolean result = false;
        // Null when the dialog is cancelled or closed, in which case nothing changes and false is
        // returned.
        String selectText = JOptionPane.showInputDialog(parentComponent, message, title, JOptionPane.QUESTION_MESSAGE);
        if (selectText != null)
            result = matchSelection(new WildcardPattern(selectText, ignoreCase), mode);
        return result;
    }

    /**
     * Traverses the tree to match and select/deselect tree nodes.
     */
    public boolean matchSelection(WildcardPattern wildcardPattern, SelectionMode mode) {
        boolean result = false;
        // The model's root and every node beneath it must be DefaultMutableTreeNode instances, or
        // the casts fail.
        final DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        final Enumeration nodes = root.preorderEnumeration();
        while (nodes.hasMoreElements()) {
            final DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            if (node.getUserObject() instanceof Selectable) {
                // Evaluated on its own so every node is processed; writing result ||
                // applySelection(...) would short-circuit and stop changing nodes after the first
                // change.
                final boolean applied = applySelection((Selectable) node.getUserObject(), wildcardPattern, mode);
                result = result || applied;
            }
        }
        return result;
    }

    /**
     * Matches and selects/deselects tree nodes.
     */
    private static boolean applySelection(Selectable tni, WildcardPattern wildcardPattern, SelectionMode mode) {
        // Each mode flips only nodes in the opposite state, so in EXPAND mode an already selected
        // match is left alone and does not count as a change.
        if (isExpandable(tni, wildcardPattern, mode)) {
            tni.setSelected(true);
            return true;
        } else if (isShrinkable(tni, wildcardPattern, mode)) {
            tni.setSelected(false);
            return true;
        }
        return false;
    }

    private static boolean isShrinkable(Selectable tni, WildcardPattern wildcardPattern, SelectionMode mode) {
        // Matches against the Selectable's toString, not the tree node's own text.
        return mode == SelectionMode.SHRINK && tni.isSelected() && wildcardPattern.matches(tni.toString());
    }

    private static boolean isExpandable(Selectable tni, WildcardPattern wildcardPattern, SelectionMode mode) {
        return mode == SelectionMode.EXPAND && !tni.isSelected() && wildcardPattern.matches(tni.toString());
    }

}
