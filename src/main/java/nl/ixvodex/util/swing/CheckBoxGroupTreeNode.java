package nl.ixvodex.util.swing;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Selectable;

/**
 * Tree node with children and selection state. Renders an extra check box next to tree nodes. The check box 'state'
 * propagates from children to parent. Also, it propagates to all children when the 'state' is updated.
 */
public class CheckBoxGroupTreeNode extends SmallMutableTreeNode implements Selectable {

    /**
     * 'selected' and the field below are caches, valid only while 'dirty' is false. 'dirty' starts
     * true, so the first read computes them.
     */
    private boolean selected = false;
    private boolean thisAndEveryChildSelectedOrDeselected = true;
    private boolean dirty = true;

    @SuppressWarnings("unchecked")
    public CheckBoxGroupTreeNode(Object userObject) {
        super(userObject, true, Clasz.treeNodes);
    }

    public CheckBoxGroupTreeNode(Object userObject, Clasz<? extends TreeNode> clasz) {
        super(userObject, true, clasz);
    }

    /**
     * Sets the select check box 'state' for visual display. If the 'userObject' implements the Selectable-interface,
     * the 'userObject' is made aware of the change of selection state. All children of this tree node are made aware
     * of the selection state change.
     */
    public void setSelected(boolean selected) {
        // Pushes the state to the user object and to each direct Selectable child. Group children
        // pass it further down through their own setSelected.
        if (userObject instanceof Selectable) {
            Selectable selectable = (Selectable) userObject;
            selectable.setSelected(selected);
        }

        int numberOfChildren = getChildCount();
        for (int u = 0; u < numberOfChildren; u++) {
            TreeNode child = getChildAt(u);
            if (child instanceof Selectable) {
                Selectable selectable = (Selectable) child;
                selectable.setSelected(selected);
            }
        }

        // This value is recomputed on the next read because of the dirty mark. A node whose user
        // object and children are all non-Selectable therefore reads back false.
        this.selected = selected;
        markThisAndParentsDirty();
    }

    /**
     * Returns the 'state' of this check box as visualized in the tree.
     */
    public boolean isSelected() {
        if (dirty) {
            updateSelectionStatus();
        }
        return this.selected;
    }

    public boolean isThisAndEveryChildSelectedOrDeselected() {
        if (dirty) {
            updateSelectionStatus();
        }
        return this.thisAndEveryChildSelectedOrDeselected;
    }

    /**
     * Each ancestor caches a summary of this node, so it is invalidated as well. Recursion stops
     * at the first parent that is not a group node.
     */
    public void markThisAndParentsDirty() {
        this.dirty = true;
        if (parent instanceof CheckBoxGroupTreeNode) {
            ((CheckBoxGroupTreeNode) parent).markThisAndParentsDirty();
        }
    }

    public void markThisAndChildrenDirty() {
        this.dirty = true;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {

            TreeNode treeNode = getChildAt(i);
            if (treeNode instanceof CheckBoxGroupTreeNode) {
                ((CheckBoxGroupTreeNode) treeNode).markThisAndChildrenDirty();
            }
        }
    }

    /**
     * The selected 'state' of this tree is determined as follow:
     * <ul>
     * <li>If a single child of this 'this' has selection 'state' true, the 'state' is set to true.</li>
     * <li>The 'userObject' of 'this' tree node, if it implements the Selectable-interface, determines the selection 'state' of this tree node.</li>
     * </ul>
     */
    private void updateSelectionStatus() {
        // Any selected Selectable child makes this node selected. The user object's own state is
        // then ORed in.
        this.selected = calculateChildSelected();

        //OR the state of the userobject to the children selection state
        if (this.userObject instanceof Selectable) {
            Selectable selectable = (Selectable) this.userObject;
            this.selected |= selectable.isSelected();
        }

        this.thisAndEveryChildSelectedOrDeselected = calculateThisAndEveryChildSelectedOrDeselected();
        this.dirty = false;
    }

    /**
     * Returns true if any selectable child is selected.
     */
    private boolean calculateChildSelected() {
        int childCount = getChildCount();
        boolean childSelected = false;
        for (int u = 0; u < childCount; u++) {
            TreeNode childNode = getChildAt(u);
            if (childNode instanceof Selectable && ((Selectable) childNode).isSelected()) {
                childSelected = true;
                break;
            }
        }
        return childSelected;
    }

    /**
     * Every Selectable child is compared with the user object when that is Selectable, otherwise
     * with the first Selectable child. Having no Selectable children yields true.
     */
    private boolean calculateThisAndEveryChildSelectedOrDeselected() {
        Selectable baseSelectable = null;
        if (userObject instanceof Selectable) {
            baseSelectable = (Selectable) userObject;
        }

        boolean thisAndChildSelectionNotEqual = false;
        int childCount = getChildCount();
        for (int u = 0; u < childCount; u++) {
            TreeNode childNode = getChildAt(u);
            if (childNode instanceof Selectable) {
                Selectable childSelectable = (Selectable) childNode;
                if (baseSelectable == null) {
                    baseSelectable = childSelectable;
                }
                if (childSelectable.isSelected() != baseSelectable.isSelected()) {
                    thisAndChildSelectionNotEqual = true;
                    break;
                }
            }
        }
        return !thisAndChildSelectionNotEqual;
    }

    /**
     * Precondition for the fast path: a node whose parent is already 'this' is not yet in
     * 'children'. 'children' is null before the first add, so super.add creates it.
     */
    @Override
    public void add(MutableTreeNode newChild) {
        /*
         * A child node whose parent is already 'this' is appended directly to 'children',
         * avoiding the linear scan of the standard add() behavior.
         *
         * In all other cases fall back to the standard add() behavior: if a node is added with a
         * parent != this, it is removed from its old parent before adding the node to 'this'.
         */
        if (children != null && newChild.getParent() == this) {
            children.add(newChild);
            return;
        }
        super.add(newChild);
    }

    @Override
    public void removeAllChildren() {
        // Children have their parent reference cleared, so re-adding them takes the standard path
        // in add. Nothing is marked dirty.
        if (children != null) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                ((MutableTreeNode) getChildAt(i)).setParent(null);
            }
            children.clear();
        }
    }
}
