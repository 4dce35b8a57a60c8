/*
 * Popup menu that numbers its items, wraps their listeners, binds their accelerators on the owning
 * component and moves contents that are too tall into an overflow submenu. The add overloads end
 * in add(JMenuItem), which prefixes the text with the next number or letter, registers the
 * accelerator through MenuUtils and appends the item. registerAsContextMenu and
 * registerAsDebugMenu hook mouse triggers and keys on the invoker, so setInvoker must come first;
 * keyboard triggers open the menu at the point given to setPopupLocation. Each show first puts
 * back the items moved aside last time, then moves those past the screen limit into the overflow
 * menu appended at the end.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IconUtils;
import nl.ixvodex.util.ListBuilder;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Predicate;

public class JPopupMenuPlus extends JPopupMenu {

    private Class<?> iconResourceClass = null;
    private String iconDir = null;
    private boolean textPrefixedWithNumber = true;
    /**
     * Next prefix number; prefixWithNumber advances it and removeAll resets it to 1.
     */
    private int newNumber = 1;
    /**
     * Location used when a key, rather than the mouse, opens the menu; set by setPopupLocation.
     */
    private int popupX = 0;
    private int popupY = 0;
    /**
     * Location of the most recent showAsPopupMenu, read back by getLastX and getLastY.
     */
    private int lastX = 0;
    private int lastY = 0;
    private boolean globalKeyboardAccelerators = false;
    private final ActionListener escapeActionListener = event -> setVisible(false);
    private final ActionListener popupActionListener = event -> showAsPopupMenu(popupX, popupY);
    /**
     * Created on the first show and reused afterwards; holds the items that did not fit on screen.
     */
    private JMenu overflowMenu = null;

    public final void setGlobalKeyboardAccelerators(boolean globalKeyboardAccelerators) {
        this.globalKeyboardAccelerators = globalKeyboardAccelerators;
    }

    protected void showAsPopupMenu(int x, int y) {
        // Recorded before show so an item's action listener can still read where the menu was
        // opened.
        lastX = x;
        lastY = y;
        show(getInvoker(), x, y);
    }

    public JPopupMenuPlus() {
        // Escape hides the menu while its window has focus; the labelled constructor registers no
        // such binding.
        registerKeyboardAction(escapeActionListener, KeyStroke.getKeyStroke("ESCAPE"), JPopupMenu.WHEN_IN_FOCUSED_WINDOW);
    }

    public JPopupMenuPlus(String label) {
        super(label);
    }

    /**
     * Register a context menu. When the Context menu key is pressed or shift-F10, this will result in the context menu
     * being displayed. The KeyStrokes only apply when the menu belongs to a component and the component (panel or
     * panel's child component) has the focus.
     */
    public final void registerAsContextMenu() {
        // Both press and release are watched because platforms differ in which of the two reports
        // isPopupTrigger; the listeners go on the invoker, which must already be set.
        getInvoker().addMouseListener(new MousePressedAdapter(this::mouseClickedListener));
        getInvoker().addMouseListener(new MouseReleasedAdapter(this::mouseClickedListener));

        if (!(getInvoker() instanceof JComponent)) return;
        // The keys are bound only on a JComponent invoker; both open the menu at the location
        // given to setPopupLocation.
        KeyboardUtils.registerKeyboardAction((JComponent) getInvoker(), () -> KeyStroke.getKeyStroke("shift F10"), popupActionListener);
        KeyboardUtils.registerKeyboardAction((JComponent) getInvoker(), () -> KeyStroke.getKeyStroke("CONTEXT_MENU"), popupActionListener);
    }

    private void mouseClickedListener(final MouseEvent event) {
        // Only an event that the platform marks as a popup trigger opens the menu, at the mouse
        // position.
        if (!event.isPopupTrigger()) return;
        showAsPopupMenu(event.getX(), event.getY());
    }

    public final void unregisterAsContextMenu() {
        // The keys were bound on the invoker by registerAsContextMenu, so they are removed there.
        if (!(getInvoker() instanceof JComponent)) return;
        ((JComponent) getInvoker()).unregisterKeyboardAction(KeyStroke.getKeyStroke("shift F10"));
        ((JComponent) getInvoker()).unregisterKeyboardAction(KeyStroke.getKeyStroke("CONTEXT_MENU"));
    }

    /**
     * Register a debug menu. When the F12 key is pressed, this will result in the context menu
     * being displayed. The KeyStroke only applies when the menu belongs to a component and the component
     * (panel or panel's child component) has the focus.
     */
    public final void registerAsDebugMenu() {
        if (!(getInvoker() instanceof JComponent)) return;
        KeyboardUtils.registerKeyboardAction((JComponent) getInvoker(), () -> KeyStroke.getKeyStroke("F12"), popupActionListener, null, true);
        // Use a heavyweight popup for the debug menu
        setLightWeightPopupEnabled(false);
    }

    public final void unregisterAsDebugMenu() {
        if (getInvoker() instanceof JComponent) ((JComponent) getInvoker()).unregisterKeyboardAction(KeyStroke.getKeyStroke("F12"));
        setLightWeightPopupEnabled(false);
    }

    /**
     * Later iconName arguments are looked up through IconUtils.getIcon with this class and
     * directory; submenus made by addMenu get both as well.
     */
    public final void setIconResource(Class<?> iconResourceClass, String iconDir) {
        this.iconResourceClass = iconResourceClass;
        this.iconDir = iconDir;
    }

    // add JMenuItem

    public final JMenuItem add(String text, ActionListener actionListener) {
        return add(text, null, null, actionListener);
    }

    public final JMenuItem add(String text, boolean selected, ActionListener actionListener) {
        return add(text, selected, null, actionListener);
    }

    /**
     * The check box joins buttonGroup when one is given, making it one of a mutually exclusive
     * set; it then passes through add(JMenuItem) for its number and key binding.
     */
    public final JMenuItem add(String text, boolean selected, ButtonGroup buttonGroup, ActionListener actionListener) {
        JMenuItem item = new JCheckBoxMenuItem(text, selected);
        item.addActionListener(new ActionListenerDecorator(actionListener));
        if (buttonGroup != null) buttonGroup.add(item);
        return add(item);
    }

    public final JMenuItem add(String text, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener) {
        return add(text, keyStrokeProvider, null, actionListener);
    }

    public final JMenuItem add(String text, KeyStrokeProvider keyStrokeProvider, boolean selected, ActionListener actionListener) {
        return add(text, keyStrokeProvider, null, selected, actionListener);
    }

    public final JMenuItem add(String text, ActionListener actionListener, String toolTipText) {
        // The cast selects the overload with a String icon name, here with no accelerator and no
        // icon.
        final JMenuItem item = add(text, (KeyStrokeProvider) null, null, actionListener);
        item.setToolTipText(toolTipText);
        return item;
    }

    public final JMenuItem add(String text, KeyStrokeProvider keyStrokeProvider, String iconName, boolean selected, ActionListener actionListener) {
        return add(MnemonicUtils.createCheckBoxMenuItem(text, selected), keyStrokeProvider, iconName, actionListener);
    }

    public final JMenuItem add(String text, KeyStrokeProvider keyStrokeProvider, String iconName, ActionListener actionListener) {
        return add(MnemonicUtils.createMenuItem(text), keyStrokeProvider, iconName, actionListener);
    }

    public final JMenuItem add(JMenuItem item, KeyStrokeProvider keyStrokeProvider, String iconName, ActionListener actionListener) {
        // Both the item and the listener are required; accelerator and icon are applied only when
        // their arguments are non-null.
        Arguments.require.notNull(item).notNull(actionListener);
        if (keyStrokeProvider != null) {
            item.setAccelerator(keyStrokeProvider.getKeyStroke());
        }
        if (iconName != null) {
            item.setIcon(IconUtils.getIcon(iconResourceClass, iconDir, iconName));
        }
        // get(ActionListener) looks inside this decorator to find the item again by its original
        // listener.
        item.addActionListener(new ActionListenerDecorator(actionListener));
        return add(item);
    }

    @Override
    public final JMenuItem add(JMenuItem item) {
        prefixWithNumber(item);
        // For a submenu popup the invoker is a JMenuPlus, so its outer component is used instead
        // and accelerators stay bound on the component that owns the whole menu tree.
        Component invoker = getInvoker();
        if (invoker instanceof JMenuPlus) invoker = ((JMenuPlus) invoker).getInvoker();
        MenuUtils.registerKeyboardAction(invoker, item, globalKeyboardAccelerators);
        add((Component) item);
        return item;
    }

    private void prefixWithNumber(final JMenuItem item) {
        if (!textPrefixedWithNumber) return;

        final char ch;
        // Items 1 to 9 get a digit, 10 to 35 a letter (10 gives 'A', 35 gives 'Z'), and from the
        // 36th on a blank with no mnemonic; so a third item "Open" becomes "3 Open" with mnemonic
        // 3.
        if (newNumber < 10) {
            ch = Character.forDigit(newNumber, 10);
        } else if (newNumber < 36) {
            ch = (char) ('A' + newNumber - 10);
        } else {
            ch = ' ';
        }

        item.setText(ch + " " + item.getText());
        if (ch != ' ') item.setMnemonic(ch);
        newNumber++;
    }

    //todo next major version, remove
    @Deprecated
    public final boolean isSelected(ActionListener actionListener) {
        // Returns false when no item matches; a match must be a JCheckBoxMenuItem for the cast to
        // succeed.
        JCheckBoxMenuItem item = (JCheckBoxMenuItem) get(actionListener);
        if (item == null) return false;
        return item.isSelected();
    }

    @Deprecated
    public final JMenuItem get(ActionListener actionListener) {
        return get(this, actionListener);
    }

    @Deprecated
    public final JMenuItem get(JMenuItem item) {
        return item;
    }

    /**
     * Scans children in order and returns the first item whose first ActionListener is the given
     * instance, or a decorator wrapping it, compared by identity; a JMenu child's own children are
     * searched before the child itself is tested, and null means no match.
     */
    private static JMenuItem get(JComponent component, ActionListener actionListener) {
        int n = component.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component child = component.getComponent(i);
            if (child instanceof JMenu) {
                JMenuItem item = get((JMenu) child, actionListener);
                if (item != null) return item;
            }
            if (!(child instanceof JMenuItem)) continue;

            JMenuItem item = (JMenuItem) child;
            EventListener[] listeners = item.getListeners(ActionListener.class);
            if (listeners.length == 0) continue;
            EventListener listener = listeners[0];

            if (listener instanceof ActionListenerDecorator
                    && ((ActionListenerDecorator) listener).getActionListener() == actionListener) {
                return item;
            }
            if (listener == actionListener) {
                return item;
            }
        }
        return null;
    }

    public final void setTextPrefixedWithNumber(boolean textPrefixedWithNumber) {
        this.textPrefixedWithNumber = textPrefixedWithNumber;
    }

    /**
     * Sets where shift F10, the context-menu key or F12 open the menu, in the invoker's
     * coordinates.
     */
    public final void setPopupLocation(int p_x, int p_y) {
        popupX = p_x;
        popupY = p_y;
    }

    @Override
    public final void removeAll() {
        // Restarts numbering so a refilled menu begins at 1 again. The items that overflowed on the
        // last show go too, or the next show would put them back.
        newNumber = 1;
        if (overflowMenu != null) overflowMenu.getPopupMenu().removeAll();
        super.removeAll();
    }

    /**
     * Add a menu.
     *
     * @return the menu
     */
    public final JMenuPlus addMenu(String text) {
        // As in add(JMenuItem), a nested menu passes on the outermost component; the new menu
        // shares the icon settings and keyboard flag, and add gives it a number prefix like any
        // item.
        Component invoker = getInvoker();
        if (invoker instanceof JMenuPlus) invoker = ((JMenuPlus) invoker).getInvoker();
        JMenuPlus menu = new JMenuPlus(text, invoker, iconResourceClass, iconDir);
        menu.setGlobalKeyboardAccelerators(globalKeyboardAccelerators);
        add(menu);
        return menu;
    }

    public final void deselectAll() {
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof JMenuItem) {
                final JMenuItem item = (JMenuItem) c;
                if (item.isSelected()) item.setSelected(false);
            }
        }
    }

    /**
     * The index counts every component, separators included; -1 when nothing is selected.
     */
    public final int getFirstSelectedItemIndex() {
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof JMenuItem) {
                final JMenuItem item = (JMenuItem) c;
                if (item.isSelected()) return i;
            }
        }
        return -1;
    }

    public final void forEachWhere(Predicate<JMenuItem, Error> filter, Consumer<JMenuItem, Error> consumer) {
        final int numberComponents = getComponentCount();
        for (int i = 0; i < numberComponents; i++) {
            if (!(getComponent(i) instanceof JMenuItem)) continue;
            final JMenuItem item = (JMenuItem) getComponent(i);
            if (filter.test(item)) consumer.accept(item);
        }
    }

    @Override
    public void show(final Component invoker, final int x, final int y) {
        // The overflow menu has no text; only its preferred height is needed to work out how many
        // items fit.
        MenuUtils.updateVisibilityOfSeparators(this);
        if (overflowMenu == null) overflowMenu = new JMenu("");

        // Restoring first puts all items back in one list, so the fit is measured over the whole
        // menu rather than over what was left visible last time.
        restoreOverflowMenuItems();
        //try popup the overflow menu with determine height of this menu
        final int overflowStartFrom = MenuUtils.getCountToMaxScreenHeight(this, overflowMenu.getPreferredSize().height);
        addItemsToOverflowMenu(overflowStartFrom);
        super.show(invoker, x, y);
    }

    private void restoreOverflowMenuItems() {
        JPopupMenu overflowPopup = overflowMenu.getPopupMenu();
        // Nothing to do on the first show or when everything fitted last time.
        if (overflowPopup.getComponentCount() == 0) return;

        // Copied to a list before removal so the loop's indices are not shifted by removing.
        ListBuilder<Component> rescued = Clasz.components.newListBuilder();
        int numOverFlowComponents = overflowPopup.getComponentCount();
        for (int i = 0; i < numOverFlowComponents; i++) {
            Component item = overflowPopup.getComponent(i);
            rescued.add(item);
        }
        // Each rescued item is then inserted at the overflow menu's current index, which moves
        // down by one per insertion; with the overflow menu at 20 and items A and B, A lands at 20
        // and B at 21, keeping their order.
        overflowPopup.removeAll(); //removed all items

        //re-add the rescued items directly to popup, in order before the overflow menu, so they
        //stay ahead of items added since the last show
        rescued.build().forEach(component -> super.add(component, getComponentIndex(overflowMenu)));

        //remove the overflow menu from this popup
        remove(overflowMenu);
    }

    private void addItemsToOverflowMenu(int overflowStartFrom) {
        // An index of 0 and one equal to the full count both mean no split.
        if (overflowStartFrom == 0 || overflowStartFrom == this.getComponentCount()) return;

        ListBuilder<Component> overflow = Clasz.components.newListBuilder();
        int componentCount = this.getComponentCount();
        for (int i = overflowStartFrom; i < componentCount; i++) {
            overflow.add(this.getComponent(i));
        }

        // Removed from the end backwards so the indices still to remove stay valid.
        for (int i = this.getComponentCount() - 1; i >= overflowStartFrom; i--) {
            remove(i); //removes number of items from this (and thus window)
        }

        final JPopupMenu overflowPopup = overflowMenu.getPopupMenu();
        // Items go into the overflow popup in their old order; the overflow menu itself is then
        // added through the superclass add, so it gets no number prefix or key binding.
        overflow.build().forEach(overflowPopup::add);

        // Appended last; restoreOverflowMenuItems puts the items back in its place on the next show.
        super.add(overflowMenu);
    }

    /**
     * @return When called from an actionListener, this returns the x-location of the last popup
     */
    public final int getLastX() {
        return lastX;
    }

    /**
     * @return When called from an actionListener, this returns the y-location of the last popup
     */
    public final int getLastY() {
        return lastY;
    }
}
