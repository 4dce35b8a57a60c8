/*
 * Extends JTree so that nodes can be checked in three ways: clicking the check box drawn by the
 * cell renderer, pressing space on the selected rows, or, when check boxes are hidden, plain tree
 * selection. A node counts as checkable when it implements Selectable or carries a Selectable user
 * object. Mouse, key and tree-selection events enter through the private listeners wired in init,
 * flip the Selectable state and fire checkBoxListeners. updateSelection goes the other way and
 * copies Selectable state back into the view. The shared disableEvents guard is set around the
 * tree's own selection and model changes, so handlers, scrolling and tool tips ignore the events
 * those changes cause.
 */
package nl.ixvodex.util.swing;

import java.awt.AWTEventMulticaster;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.AutoOff;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Listener;
import nl.ixvodex.util.Listeners;
import nl.ixvodex.util.Selectable;

public class JCheckBoxTree extends JTree {

    /**
     * Shared base renderer that each CheckBoxTreeCellRenderer created in init and
     * setCheckBoxesVisible wraps.
     */
    protected final DefaultTreeCellRenderer defaultTreeCellRenderer = new FixedTreeCellRenderer();
    /**
     * The last CheckBoxTreeCellRenderer passed to setCellRenderer; the icon accessors and the
     * click hit test read from it.
     */
    private CheckBoxTreeCellRenderer checkBoxTreeCellRenderer = null;
    protected final Listeners<JCheckBoxTree> checkBoxListeners = new Listeners<JCheckBoxTree>();
    /**
     * External key listeners chained with AWTEventMulticaster; it stays null until one is added,
     * which is why every forwarding step checks for null.
     */
    private KeyListener externalKeyListener = null;
    /**
     * Set through try-with-resources while the tree changes its own selection or model; while it
     * is set, the event handlers, scrollPathToVisible and the tool tip methods do nothing.
     */
    private final AutoOff disableEvents = new AutoOff();
    private ToolTipTextProvider toolTipTextProvider = null;
    private ToolTipProvider toolTipProvider = null;
    private ToolTipLocationProvider toolTipLocationProvider = null;
    /**
     * When true, check boxes drive the Selectable state and tree selection is independent of it;
     * when false, the check boxes are hidden and the tree selection itself becomes the Selectable
     * state.
     */
    private boolean checkBoxesVisible = true;

    public JCheckBoxTree() {
        init();
    }

    public JCheckBoxTree(TreeNode model) {
        super(model);
        init();
    }

    /**
     * Internal key adapters go through super.addKeyListener because the overridden addKeyListener
     * only records external listeners.
     */
    protected final void init() {
        addMouseListener(new MouseClickedAdapter(this::mouseClickedListener));
        super.addKeyListener(new KeyPressedAdapter(this::keyPressedListener));
        super.addKeyListener(new KeyReleasedAdapter(this::keyReleasedListener));
        super.addKeyListener(new KeyTypedAdapter(this::keyTypedListener));
        addTreeSelectionListener(this::selectionListener);
        setShowsRootHandles(true);
        setCellRenderer(new CheckBoxTreeCellRenderer(defaultTreeCellRenderer, true));
    }

    @Override
    public final void setCellRenderer(TreeCellRenderer cellRenderer) {
        // Only a CheckBoxTreeCellRenderer replaces the cached renderer; any other renderer is
        // installed while the cached one stays in use for hit tests and icon calls.
        if (cellRenderer instanceof CheckBoxTreeCellRenderer)
            checkBoxTreeCellRenderer = (CheckBoxTreeCellRenderer)cellRenderer;
        super.setCellRenderer(cellRenderer);
    }

    /**
     * Space is dropped here because keyPressedListener has already used it to toggle; other typed
     * keys go to the external listeners.
     */
    private void keyTypedListener(KeyEvent e) {
        if (disableEvents.isSet())
            return;
        char key = e.getKeyChar();
        if (key == ' ')
            return;
        if (externalKeyListener == null)
            return;
        externalKeyListener.keyTyped(e);
    }

    private void keyPressedListener(KeyEvent e) {
        if (disableEvents.isSet())
            return;
        char key = e.getKeyChar();
        // Non-space keys are only forwarded. Space is consumed so the tree's own key bindings do
        // not also act on it.
        if (key != ' '){
            if (externalKeyListener != null)
                externalKeyListener.keyPressed(e);
            return;
        }
        e.consume();
        TreePath[] selectedNodes = getSelectionPaths();
        if (selectedNodes == null)
            return;
        // Each selected row whose node implements Selectable is flipped on its own, so a mixed
        // selection of checked and unchecked rows inverts each one. Listeners fire once, and only
        // if at least one node changed.
        boolean selectionChanged = false;
        for (TreePath path : selectedNodes) {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)path.getLastPathComponent();
            if (selectedNode == null)
                continue;
            if (selectedNode instanceof Selectable) {
                Selectable selectable = (Selectable)selectedNode;
                selectable.setSelected(!selectable.isSelected());
                selectionChanged =true;
            }
        }
        if (!selectionChanged)
            return;
        checkBoxListeners.fire(this);
        repaint();
    }

    private void keyReleasedListener(KeyEvent e) {
        if (disableEvents.isSet())
            return;
        char key = e.getKeyChar();
        if (key == ' ')
            return;
        if (externalKeyListener == null)
            return;
        externalKeyListener.keyReleased(e);
    }

    /**
     * Only a non-right click inside the check box strip at the start of a row toggles the node;
     * clicks elsewhere are left to normal JTree selection.
     */
    private void mouseClickedListener(MouseEvent e) {
        if (disableEvents.isSet())
            return;
        if (!checkBoxesVisible)
            return;
        if (SwingUtilities.isRightMouseButton(e))
            return;
        int x = e.getX();
        int y = e.getY();
        // Off any row this gives -1, for which getPathForRow returns null, so the click is
        // ignored.
        int row = getRowForLocation(x, y);
        TreePath path = getPathForRow(row);
        if (path == null)
            return;
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)path.getLastPathComponent();
        // Example: for a row starting at x 40 with a 16 pixel check box, clicks at x 40 to 56
        // toggle the node and a click at x 60 is ignored.
        if (x > getRowBounds(row).getMinX() + checkBoxTreeCellRenderer.getCheckBoxWidth()) // not in selection box
            return;
        if (!(selectedNode instanceof Selectable))
            return;
        Selectable selectable = (Selectable)selectedNode;
        selectable.setSelected(!selectable.isSelected());
        checkBoxListeners.fire(this);
        repaint();
    }

    public final Icon getLeafIcon() {
        return checkBoxTreeCellRenderer.getLeafIcon();
    }

    public final Icon getOpenIcon() {
        return checkBoxTreeCellRenderer.getOpenIcon();
    }

    public final void setClosedIcon(Icon newIcon) {
        checkBoxTreeCellRenderer.setClosedIcon(newIcon);
    }

    public final void setLeafIcon(Icon newIcon) {
        checkBoxTreeCellRenderer.setLeafIcon(newIcon);
    }

    public final void setOpenIcon(Icon newIcon) {
        checkBoxTreeCellRenderer.setOpenIcon(newIcon);
    }

    /**
     * These listeners fire after a check box or space toggle and, while check boxes are hidden,
     * after each tree selection change.
     */
    public final void addSelectionListener(Listener<JCheckBoxTree> listener) {
        checkBoxListeners.add(listener);
    }
    
     public final void removeCheckBoxListener(Listener<JCheckBoxTree> listener) {
        checkBoxListeners.remove(listener);
    }

    /**
     * External listeners are not registered with the component; they are chained into
     * externalKeyListener and called from the internal adapters. A null listener is ignored.
     */
    @Override
    public final synchronized void addKeyListener(KeyListener k) {
        if (k == null)
            return;
        externalKeyListener = AWTEventMulticaster.add(externalKeyListener, k);
    }

    /**
     * Gives 0 when check boxes are hidden, so callers can offset by this value in either mode.
     */
    public final double getCheckBoxWidth() {
        if (!checkBoxesVisible)
            return 0;
        return checkBoxTreeCellRenderer.getCheckBoxWidth();
    }

    /**
     * A fresh renderer is installed with the new setting. updateSelection then repaints the check
     * boxes or, with them hidden, turns the Selectable state into the tree selection.
     */
    public final void setCheckBoxesVisible(boolean checkBoxesVisible) {
        if (this.checkBoxesVisible == checkBoxesVisible)
            return;
        this.checkBoxesVisible = checkBoxesVisible;
        setCellRenderer(new CheckBoxTreeCellRenderer(defaultTreeCellRenderer, checkBoxesVisible));
        updateSelection();
    }

    public final boolean isCheckBoxesVisible() {
        return checkBoxesVisible;
    }

    /**
     * Runs only while check boxes are hidden: it copies the tree selection into the user objects,
     * reapplies the lead path from the event and fires the check box listeners.
     */
    private void selectionListener(TreeSelectionEvent treeSelectionEvent) {
        if (disableEvents.isSet())
            return;
        if (checkBoxesVisible)
            return;
        applyTreeSelectionToUserObjects();
        setLeadSelectionPath(treeSelectionEvent.getNewLeadSelectionPath());
        checkBoxListeners.fire(this);
    }

    /**
     * Copies Selectable state into the view. With check boxes shown a repaint is enough. With them
     * hidden, the parents of each selected path are expanded and those paths become the tree
     * selection, with the guard keeping selectionListener from writing them back. The lead path is
     * saved first and restored afterwards because setSelectionPaths replaces it.
     */
    public final void updateSelection() {
        updateParentCheckBoxes();
        TreePath[] selectedPaths = getUserObjectSelectionPaths();
        TreePath leadSelectionPath = getLeadSelectionPath();
        if (checkBoxesVisible)
            repaint();
        else {
            for (TreePath path : selectedPaths)
                expandPath(path.getParentPath());
            try (AutoOff off = disableEvents.set()) {
                setSelectionPaths(selectedPaths);
            }
        }
        try (AutoOff off = disableEvents.set()) {
            setLeadSelectionPath(leadSelectionPath);
        }

        // Kept outside the guard because scrollPathToVisible returns at once while the guard is
        // set.
        scrollPathToVisible(leadSelectionPath);
    }
    /**
     * Acts only when the root is a CheckBoxGroupTreeNode; for any other root it returns without
     * effect.
     */
    public final void updateParentCheckBoxes() {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)getModel().getRoot();
        if (!(rootNode instanceof CheckBoxGroupTreeNode))
            return;
        CheckBoxGroupTreeNode checkBoxGroupTreeNode = (CheckBoxGroupTreeNode)rootNode;
        checkBoxGroupTreeNode.markThisAndChildrenDirty();
    }

    /**
     * Clears every Selectable user object below the root, then sets only those at the end of each
     * selected path, so the user objects match the tree selection. The root's own user object is
     * not cleared.
     */
    private void applyTreeSelectionToUserObjects() {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)getModel().getRoot();
        deselectUserObjects(rootNode);
        TreePath[] selectedPaths = getSelectionPaths();
        if (selectedPaths == null)
            return;
        for (TreePath path : selectedPaths) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
            if (!(node.getUserObject() instanceof Selectable))
                continue;
            ((Selectable)node.getUserObject()).setSelected(true);
        }
    }

    /**
     * Walks depth-first over the descendants of parentNode; parentNode itself is skipped.
     */
    private void deselectUserObjects(final DefaultMutableTreeNode parentNode) {
        int n = parentNode.getChildCount();
        for (int i = 0; i < n; i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)parentNode.getChildAt(i);
            deselectUserObjects(node);
            if (!(node.getUserObject() instanceof Selectable))
                continue;
            ((Selectable)node.getUserObject()).setSelected(false);
        }
    }

    /**
     * Collects the paths of descendants whose user object is Selectable and selected, children
     * before their parent; the root is never included. A null root gives an empty array.
     */
    public final TreePath[] getUserObjectSelectionPaths() {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)getModel().getRoot();
        if (rootNode == null)
            return Clasz.treePaths.emptyArray();
        ArrayBuilder<TreePath> selectedPathsArray = Clasz.treePaths.newArrayBuilder();
        findUserObjectSelectionPaths(rootNode, selectedPathsArray);
        return selectedPathsArray.build();
    }

    private void findUserObjectSelectionPaths(final DefaultMutableTreeNode parentNode, ArrayBuilder<TreePath> selectionPaths) {
        int n = parentNode.getChildCount();
        for (int i = 0; i < n; i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)parentNode.getChildAt(i);
            findUserObjectSelectionPaths(node, selectionPaths);
            if (!(node.getUserObject() instanceof Selectable))
                continue;
            Selectable selectable = (Selectable)node.getUserObject();
            if (!selectable.isSelected())
                continue;
            selectionPaths.add(new TreePath(node.getPath()));
        }
    }

    public final void loadTree(TreeNode node) {
        setModel(new DefaultTreeModel(node));
    }

    /**
     * Call this after the root's children have been changed in place. The lead user object is read
     * before the structure notice, then located again by user object and reapplied under the
     * guard.
     */
    public final void rootNodeStructureChanged() {
        DefaultTreeModel model = (DefaultTreeModel)getModel();
        Object leadSelectedUserObject = JTreeUtils.getLeadSelectedUserObject(this);
        try (AutoOff off = disableEvents.set()) {
            model.nodeStructureChanged((TreeNode)model.getRoot());
            setLeadSelectionPath(getTreePath(leadSelectedUserObject));;
        }
        // Root handles are shown only when some child of the root has children of its own.
        setShowsRootHandles(!containsOnlyLeafs((MutableTreeNode) model.getRoot()));
        updateSelection();
    }

    /**
     * JTree's constructors call setModel before this class's field initializers run, so
     * disableEvents is still null then and the model is set plainly. Later calls carry the lead
     * user object over to the new model, set root handles and mirror the Selectable state into the
     * view.
     */
    @Override
    public final void setModel(TreeModel treeModel) {
        // super.Method calls indirectly
        if (disableEvents == null) {
            super.setModel(treeModel);
            return;
        }
        Object leadSelectedUserObject = JTreeUtils.getLeadSelectedUserObject(this);
        try (AutoOff off = disableEvents.set()) {
            super.setModel(treeModel);
            setLeadSelectionPath(getTreePath(leadSelectedUserObject));
        }
        setShowsRootHandles(!containsOnlyLeafs((MutableTreeNode) treeModel.getRoot()));
        updateSelection();
    }

    /**
     * Returns null for a null selection, or when no node in the current model holds that user
     * object.
     */
    public final TreePath getTreePath(Object selection) {
        if (selection == null)
            return null;
        DefaultMutableTreeNode node = getNode(selection);
        if (node == null)
            return null;
        return new TreePath(node.getPath());
    }

    public final DefaultMutableTreeNode getNode(Object selection) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)((DefaultTreeModel)getModel()).getRoot();
        return JTreeUtils.getNodeByUserObject(root, selection);
    }

    /**
     * Gives true when no child has children, and also for a node with no children. Example: a root
     * with children A and B, where B has one child, gives false.
     */
    public static boolean containsOnlyLeafs(MutableTreeNode node){
        int n = node.getChildCount();
        for (int i = 0; i < n; i++) {
            if (!node.getChildAt(i).isLeaf())
                return false;
        }
        return true;
    }

    public final void setToolTipTextProvider(ToolTipTextProvider toolTipTextProvider) {
        this.toolTipTextProvider = toolTipTextProvider;
    }

    /**
     * Inside a JScrollPane viewport, the horizontal scroll value is saved and restored around the
     * scroll, so only the vertical position changes.
     */
    @Override
    public final void scrollPathToVisible(TreePath path) {
        if (disableEvents.isSet())
            return;
        Container parent = getParent();
        if (parent != null && parent.getParent() instanceof JScrollPane) {
            JScrollPane scroll = (JScrollPane) parent.getParent();
            JScrollBar scrollBar = scroll.getHorizontalScrollBar();
            int x = scrollBar == null ? 0 : scrollBar.getValue();
            super.scrollPathToVisible(path);
            if (scrollBar != null)
                scrollBar.setValue(x);
        }
        else
            super.scrollPathToVisible(path);
    }

    /**
     * An empty text is returned while the guard is set; otherwise the provider, if one is set,
     * supplies the text ahead of JTree's own.
     */
    @Override
    public final String getToolTipText(MouseEvent e) {
        if (disableEvents.isSet())
            return "";

        if (toolTipTextProvider != null)
            return toolTipTextProvider.getToolTipLocation(e);

        return super.getToolTipText(e);
    }

    public final void setToolTipLocationProvider(ToolTipLocationProvider toolTipLocationProvider) {
        this.toolTipLocationProvider = toolTipLocationProvider;
    }

    /**
     * Gives no tool tip while the guard is set; otherwise the provider's tool tip is used if a
     * provider is set, and JTree's otherwise.
     */
    @Override
    public final JToolTip createToolTip() {
        if (disableEvents.isSet())
            return null;

        if (toolTipProvider != null)
            return toolTipProvider.createToolTip();

        return super.createToolTip();
    }

    /**
     * Location follows the same order: null under the guard, then the provider if one is set, then
     * JTree's own.
     */
    @Override
    public final Point getToolTipLocation(MouseEvent e) {
        if (disableEvents.isSet())
            return null;

        if (toolTipLocationProvider != null)
            return toolTipLocationProvider.getToolTipLocation(e);
        
        return super.getToolTipLocation(e);
    }

    public final void setToolTipProvider(ToolTipProvider toolTipProvider) {
        this.toolTipProvider = toolTipProvider;
    }
}
