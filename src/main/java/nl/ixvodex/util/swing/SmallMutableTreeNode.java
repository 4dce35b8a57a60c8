/*
 * Tree node whose child list, created on the first add, starts with a zero-length backing array
 * taken from a Clasz instead of a default-capacity Vector, and whose toString returns a fixed
 * label when one is given.
 */
package nl.ixvodex.util.swing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ObjectUtils;

public class SmallMutableTreeNode extends DefaultMutableTreeNode {

    private final Clasz<?> childrenClasz;
    private final String label;

    private static final class TypedVector<T> extends Vector<T> {
        private static final ArrayList<?> DUMMY = new ArrayList<Object>(0);

        private TypedVector(Clasz<T> clasz) {
            // Building from an empty list gives a vector with no elements; the backing array is
            // then replaced by the one the Clasz supplies.
            super((Collection) ObjectUtils.unchecked(DUMMY));
            this.elementData = clasz.emptyArray();
        }

        @Override
        public synchronized void addElement(T t) {
            super.addElement(t);
            if (super.size() > 5) this.capacityIncrement = 0;
        }
    }

    public SmallMutableTreeNode() {
        this(null, true, Clasz.treeNodes, null);
    }

    public SmallMutableTreeNode(Object userObject) {
        this(userObject, true, Clasz.treeNodes, null);
    }

    public SmallMutableTreeNode(Object userObject, boolean allowsChildren) {
        this(userObject, allowsChildren, Clasz.treeNodes, null);
    }

    public SmallMutableTreeNode(Object userObject, boolean allowsChildren, Clasz<?> childrenClasz) {
        this(userObject, allowsChildren, childrenClasz, null);
    }

    public SmallMutableTreeNode(Object userObject, boolean allowsChildren, Clasz<?> childrenClasz, String label) {
        super(userObject, allowsChildren);
        this.childrenClasz = childrenClasz;
        this.label = label;
    }

    @Override
    public String toString() {
        // Without a label this falls back to DefaultMutableTreeNode, which shows the user object.
        if (label == null) return super.toString();
        return label;
    }

    @Override
    public void add(MutableTreeNode newChild) {
        // Only this path creates the typed vector; if DefaultMutableTreeNode.insert is called
        // first, it creates a plain Vector instead.
        if (children == null) {
            children = new TypedVector<TreeNode>(ObjectUtils.unchecked(childrenClasz));
        }
        super.add(newChild);
    }

}
