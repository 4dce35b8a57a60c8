package nl.ixvodex.util.swing;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.Selectable;

/**
 * Implements a simple tree node which can have it's 'selected' state set.
 */
public class CheckBoxTreeNode extends SmallMutableTreeNode implements Selectable, MemorySizeProvider {

    public static final Clasz<CheckBoxTreeNode> clasz = Clasz.get(CheckBoxTreeNode.class);

    /**
     * Typed copy of the user object. setUserObject keeps it in sync with the inherited user
     * object.
     */
    private Selectable selectableUserObject;

    public CheckBoxTreeNode(final Selectable selectableUserObject) {
        // The constructors do not check for null as setUserObject does; a null user object makes
        // setSelected and isSelected throw.
        this(selectableUserObject, true, Clasz.treeNodes);
    }

    public CheckBoxTreeNode(final Selectable selectableUserObject, boolean allowsChildren) {
        this(selectableUserObject, allowsChildren, Clasz.treeNodes);
    }

    @SuppressWarnings("unchecked")
    public CheckBoxTreeNode(final Selectable selectableUserObject, final boolean allowsChildren, final Clasz<?> clasz) {
        super(selectableUserObject, allowsChildren, clasz);
        this.selectableUserObject = selectableUserObject;
    }

    /**
     * Sets the 'state' of this node, and sets the 'state' of the 'selectableUserObject'. When the tree node is
     * <b>not</b> a child of a <code>CheckBoxGroupTreeNode</code> the parent, it's childeren, and the whole tree is
     * <b>not</b> marked as dirty.
     */
    public void setSelected(boolean selected) {
        // The selection state lives only in the user object; this node stores none.
        this.selectableUserObject.setSelected(selected);

        /*
            Deliberately not marking the whole tree as dirty.
            A CheckBoxTreeNode is either part of a CheckBoxGroupTreeNode or it isn't.
            When it is, mark the parent and its ancestors as dirty.
            When it isn't, making the whole tree 'dirty' is not desired behavior.
        */
        if (!(parent instanceof CheckBoxGroupTreeNode)) {
            return;
        }
        ((CheckBoxGroupTreeNode) parent).markThisAndParentsDirty();
    }

    public boolean isSelected() {
        return this.selectableUserObject.isSelected();
    }

    /**
     * Calls <code>super.setUserObject()</code> after checking that 'userObject' is not null and of the type
     * <code>Selectable</code>.
     */
    public void setUserObject(final Object userObject) {
        Arguments.require.notNull(userObject).isTrue(userObject instanceof Selectable);
        this.selectableUserObject = (Selectable) userObject;
        super.setUserObject(userObject);
    }

    @Override
    public long getMemorySize() {
        // Counts this node's shallow size plus a children array sized to the child count. The user
        // object and the children themselves are not included.
        long size = clasz.getShallowMemorySize();
        if (getChildCount() > 0) {
            size +=MemorySizeUtils.getShallowSizeOfObjectArray(getChildCount());
        }
        return size;
    }
}
