package nl.ixvodex.util.swing;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IconProvider;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.function.Predicate;

public final class JTreeUtils {
    private JTreeUtils() {
    }

    /**
     * Gets the default row height for all trees.
     *
     * @return the default row height, scaled by the display scaling percentage.
     */
    public static int getDefaultRowHeight() {
        // Integer arithmetic truncates: at 150% scaling this gives 16 * 150 / 100 = 24, and at
        // 125% it gives 20.
        return 16 * SwingUtils.getDisplayScalingPercentage() / 100;
    }

    /**
     * Sets the default row height for a tree.
     *
     * @param tree Tree for which the row height should be set.
     */
    public static void initRowHeight(JTree tree) {
        tree.setRowHeight(getDefaultRowHeight());
    }

    /**
     * Returns first (depth first) descendant node with matching user object. The start node itself is not matched.
     *
     * @param startNode   the parent node.
     * @param userObject  the user object to match
     * @return the child node or null if not found.
     */
    public static DefaultMutableTreeNode getNodeByUserObject(DefaultMutableTreeNode startNode, Object userObject) {
        // Depth-first pre-order: each child is tested before its own descendants, and an earlier
        // sibling's whole subtree is searched before the next sibling. Every child is cast to
        // DefaultMutableTreeNode, so any other TreeNode type throws ClassCastException.
        int size = startNode.getChildCount();
        for (int i = 0; i < size; i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) startNode.getChildAt(i);
            if (ObjectUtils.equals(child.getUserObject(), userObject)) {
                return child;
            }
            child = getNodeByUserObject(child, userObject);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns first (bottom up) descendant node that has a user object of the given type and matches the specified predicate.
     * The start node itself is not matched.
     *
     * @param startNode   the parent node.
     * @param type        the user object class
     * @param predicate   the predicate to use
     * @return the child node or null if not found.
     */
    public static <T> DefaultMutableTreeNode getNode(DefaultMutableTreeNode startNode, Class<T> type, Predicate<T, Error> predicate) {
        // Bottom-up: a child's subtree is searched before the child itself, so the deepest match
        // in the first matching branch wins. Children that are not DefaultMutableTreeNode are
        // skipped together with their subtrees.
        int size = startNode.getChildCount();
        for (int i = 0; i < size; i++) {
            TreeNode childNode = startNode.getChildAt(i);
            if (childNode instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) childNode;
                DefaultMutableTreeNode grandchild = getNode(child, type, predicate);
                if (grandchild != null) {
                    return grandchild;
                }
                Object userObject = child.getUserObject();
                // The class must equal type exactly, so instances of subclasses never match. That
                // exact match is also what makes the unchecked cast to T hold.
                if (userObject != null && userObject.getClass() == type && predicate.test((T) userObject)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Expands tree for all nodes.
     *
     * @param tree tree to expand.
     */
    public static void expandAll(final JTree tree) {
        // The root itself is expanded as well. A null root (empty model) makes the TreePath
        // constructor throw.
        final TreeNode root = (TreeNode) tree.getModel().getRoot();
        expandAll(tree, new TreePath(root), true);
    }

    /**
     * Collapse tree for all nodes.
     *
     * @param tree tree to collapse.
     */
    public static void collapseAll(final JTree tree) {
        // Reloading fires a structure change, which makes the tree drop its expanded state in one
        // step instead of collapsing every path separately.
        if (tree.getModel() instanceof DefaultTreeModel) {
            final DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
            model.reload();
        } else {
            final TreeNode root = (TreeNode) tree.getModel().getRoot();
            expandAll(tree, new TreePath(root), false);
        }
    }

    /**
     * Expands a node and all it's children.
     *
     * @param tree tree in which to expand.
     * @param path path to expand.
     */
    public static void expand(JTree tree, TreePath path) {
        expandAll(tree, path, true);
    }

    /**
     * Collapses node with all it's children.
     *
     * @param tree tree in which to collapse.
     * @param path path to collapse.
     */
    public static void collapse(JTree tree, TreePath path) {
        expandAll(tree, path, false);
    }

    /**
     * expands/collapses node and all it's children.
     *
     * @param tree         tree in which to expand/collapse.
     * @param parent       path to expand.
     * @param toBeExpanded state of expansion to expand or collapse
     */
    private static void expandAll(JTree tree, TreePath parent, boolean toBeExpanded) {
        // Only children that have children of their own are recursed into, because leaves cannot
        // be expanded or collapsed.
        final TreeNode node = (TreeNode) parent.getLastPathComponent();
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            final TreeNode n = node.getChildAt(i);
            if (n.getChildCount() != 0) {
                final TreePath path = parent.pathByAddingChild(n);
                expandAll(tree, path, toBeExpanded);
            }
        }

        // Expansion or collapse is done bottom-up
        if (toBeExpanded) {
            tree.expandPath(parent);
        } else {
            tree.collapsePath(parent);
        }
    }

    /**
     * Triggers tree to recalculate node widths/heights.
     *
     * @param tree tree.
     */
    public static void invalidateNodeSizes(JTree tree) {
        // Re-applying the current indent leaves the layout the same but makes the UI recompute its
        // cached node sizes. Throws ClassCastException if the tree's UI is not a BasicTreeUI.
        final BasicTreeUI treeUI = (BasicTreeUI) tree.getUI();
        treeUI.setLeftChildIndent(treeUI.getLeftChildIndent());
    }

    /**
     * Get the userobject of the lead selected node;
     *
     * @param tree the tree to select the node from.
     * @return the userobject of the lead selected node.
     */
    public static Object getLeadSelectedUserObject(JTree tree) {
        final TreePath path = tree.getLeadSelectionPath();
        if (path == null)
            return null;
        // Nodes that are not DefaultMutableTreeNode throw ClassCastException.
        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        if (node == null)
            return null;
        return node.getUserObject();
    }

    /**
     * Gets path from the root to the given node.
     *
     * @param node node to build the path for.
     * @return tree path or {@code null} if node is {@code null}.
     */
    public static TreePath getPath(TreeNode node) {
        if (node == null)
            return null;

        // Ancestors are inserted at the front so the root ends up first. For example, C under B
        // under root A gives [A, B, C].
        final List<TreeNode> nodes = new ArrayList<TreeNode>(10);
        nodes.add(node);
        node = node.getParent();
        while (node != null) {
            nodes.add(0, node);
            node = node.getParent();
        }

        return nodes.isEmpty() ? null : new TreePath(nodes.toArray());
    }

    /**
     * Gets array of paths in tree.
     *
     * @param tree        tree to retrieve paths from.
     * @param onlyVisible whether only visible nodes should be included.
     * @return array of tree paths.
     */
    public static TreePath[] getPaths(final JTree tree, final boolean onlyVisible) {
        final TreeNode root = (TreeNode) tree.getModel().getRoot();
        final ArrayBuilder<TreePath> builder = Clasz.treePaths.newArrayBuilder();
        getPaths(tree, new TreePath(root), onlyVisible, builder);
        return builder.build();
    }

    /**
     * Add all paths to node specified by {@literal parent} to {@literal builder}.
     *
     * @param tree        tree to retrieve paths from.
     * @param parent      path to start from.
     * @param onlyVisible whether only visible nodes should be included.
     * @param builder     builder receiving the paths.
     */
    private static void getPaths(final JTree tree, final TreePath parent, final boolean onlyVisible, final ArrayBuilder<TreePath> builder) {
        // Pre-order: a parent path is added before its children. With onlyVisible, a hidden path
        // stops the whole subtree, since descendants of a hidden node cannot be visible. The root
        // path always counts as visible, because it has no parent to be collapsed.
        if (onlyVisible && !tree.isVisible(parent))
            return;
        builder.add(parent);
        final TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            final Enumeration<?> enumeration = node.children();
            while (enumeration.hasMoreElements()) {
                final TreeNode n = (TreeNode) enumeration.nextElement();
                final TreePath path = parent.pathByAddingChild(n);
                getPaths(tree, path, onlyVisible, builder);
            }
        }
    }


    /**
     * Re-calculates the height of all tree nodes whose user object is an icon provider with a changed icon height.
     * If the height has changed for one or more nodes, the height of all nodes is re-calculated.
     * <p>
     * Be aware that this method is O(N) with N the number of nodes in the tree.
     *
     * @param tree                    the tree to update.
     * @param updateTreeNodeUserState if nodes' user objects should be updated after the model has changed.
     */
    public static <T> void updateIconDimensions(final JTree tree, final boolean updateTreeNodeUserState) {
        // Throws ClassCastException unless the root is a DefaultMutableTreeNode. The row heights
        // are reset only when some icon height changed.
        if (updateIconDimensions(tree.getModel(), (DefaultMutableTreeNode) tree.getModel().getRoot(), updateTreeNodeUserState)) {
            // Changing the row height and resetting it forces the tree to recalculate its row heights.
            tree.setRowHeight(10);
            // A row height of 0 or less lets each row take its renderer's preferred height.
            tree.setRowHeight(0);
        }
        // Repaints even when no height changed, so that icon width changes are drawn.
        tree.repaint();
    }

    /**
     * Re-calculates the height of all tree nodes whose user object is an icon provider with a changed icon height.
     * <p>
     * Be aware that this method is O(N) with N the number of nodes in the tree.
     *
     * @param model                   the tree model to update.
     * @param node                    current node to update (recursive).
     * @param updateTreeNodeUserState if nodes' user objects should be updated after the model has changed.
     * @return true when at least one node has a user object with a changed icon height
     */
    private static <T> boolean updateIconDimensions(TreeModel model, final DefaultMutableTreeNode node, boolean updateTreeNodeUserState) {
        boolean result = false;
        for (int i = 0, nodeChildCount = node.getChildCount(); i < nodeChildCount; i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
            // With |= the recursive call is evaluated every time, so all subtrees are visited even
            // after result is already true.
            result |= updateIconDimensions(model, child, updateTreeNodeUserState); // recursive call
            Object userObject = child.getUserObject();
            if (userObject instanceof IconProvider) {
                IconProvider iconProvider = (IconProvider) userObject;
                if (iconProvider.isIconHeightChanged()) {
                    result = true;
                }
                // A width change alone does not set result, but it still notifies the model so
                // that row is measured again.
                if (updateTreeNodeUserState && (iconProvider.isIconHeightChanged() || iconProvider.isIconWidthChanged())) {
                    model.valueForPathChanged(new TreePath(child.getPath()), userObject);
                }
            }
        }
        return result;
    }
}
