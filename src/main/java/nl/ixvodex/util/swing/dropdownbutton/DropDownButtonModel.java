/*
 * Backs a split drop-down button. Clicks left of buttonDimension.width run the button's own
 * ActionListener, and clicks on the arrow area open a JPopupMenuPlus of plain, check-style or
 * radio-grouped items. Each item is registered through a wrapper that calls fireActionEvent, which
 * updates selection through selectMenuItem before invoking the caller's listener.
 * menuItemProperties maps listeners, both the caller's and the wrappers, to each item's selection
 * data, so lookups work with either. Shortcuts are bound on the toolbar, so toolBar must be
 * non-null whenever a KeyStrokeProvider is passed.
 */
package nl.ixvodex.util.swing.dropdownbutton;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import nl.ixvodex.util.BufferedImageIcon;
import nl.ixvodex.util.IconUtils;
import nl.ixvodex.util.LeftAndRightIcons;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.swing.JPopupMenuPlus;
import nl.ixvodex.util.swing.JToolBarPlus;
import nl.ixvodex.util.swing.KeyStrokeProvider;

public final class DropDownButtonModel {

    private boolean hideDropDownOptions = false;
    private JPopupMenuPlus popupMenu = new JPopupMenuPlus();
    /**
     * Selectable items are stored under several keys (the caller's listener, its wrapper, and for
     * selectable menus a keystroke wrapper) that share one properties object, so values() can
     * yield the same item more than once.
     */
    private final Map<ActionListener, DropDownMenuItemProperties> menuItemProperties = new HashMap<>();
    private JToolBarPlus toolBar = null;
    private Dimension arrowDimension = null;
    private Dimension buttonDimension = null;
    private final AbstractButton abstractButton;
    private final ActionListener actionListener;
    /**
     * Holds only the wrapper of the most recently added item, because each add method overwrites
     * it.
     */
    private ActionListener wrapper = null;
    /**
     * When true, a press anywhere on the button opens the popup, and choosing a radio item copies
     * that item's icon and text onto the button.
     */
    private boolean showIconSelectedItem = false;

    private Class<?> iconResourceClass = null;
    private String iconResourceDir = null;

    public void setHideDropDownOptions(boolean hideDropDownOptions) {
        this.hideDropDownOptions = hideDropDownOptions;
    }

    public Icon getDisabledIcon() {
        // Assumes the button's icon is a LeftAndRightIcons, as set by setIconAndToolTip; any other
        // icon type fails the cast. Only the left icon is greyed, and a fresh arrow is attached.
        BufferedImageIcon icon = IconUtils.toDisabledImageIcon(((LeftAndRightIcons) abstractButton.getIcon()).getLeftIcon());
        return new LeftAndRightIcons(icon, new SmallDownArrow(buttonDimension, arrowDimension));
    }

    public ActionListener getActionListener() {
        return actionListener;
    }

    @Deprecated
    public ActionListener[] getMenuItemActionListeners() {
        Set keySet = menuItemProperties.keySet();
        return (ActionListener[]) keySet.toArray(new ActionListener[keySet.size()]);
    }

    public void setShowIconSelectedItem(boolean showIconSelectedItem) {
        this.showIconSelectedItem = showIconSelectedItem;
    }

    public JPopupMenuPlus getPopupMenu() {
        return popupMenu;
    }

    public JMenuItem addRadioButtonMenuItem(String actionCommand, String text, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener, boolean isSelected, String groupId, String name) {
        // Routing through fireActionEvent lets the group's selection update before the caller's
        // listener runs.
        wrapper = e -> fireActionEvent(e, actionListener);
        JMenuItem menuItem = popupMenu.add(text, keyStrokeProvider, actionCommand, isSelected, wrapper);
        menuItem.setName(name);
        DropDownMenuItemProperties dropDownProperties = new DropDownMenuItemProperties(true, isSelected, groupId, menuItem);
        // Stored under both keys so that selectMenuItem and getMenuItem find the item from either
        // listener.
        menuItemProperties.put(actionListener, dropDownProperties);
        menuItemProperties.put(wrapper, dropDownProperties);
        if (keyStrokeProvider != null) {
            // WHEN_IN_FOCUSED_WINDOW makes the shortcut fire anywhere in the toolbar's window,
            // even while the popup is closed.
            toolBar.registerKeyboardAction(keyStrokeProvider, JComponent.WHEN_IN_FOCUSED_WINDOW, wrapper);
        }
        return menuItem;
    }

    public JMenuItem addSelectableMenu(String actionCommand, String text, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener, boolean isSelected, String name) {
        wrapper = e -> fireActionEvent(e, actionListener);
        JMenuItem menuItem = popupMenu.add(text, keyStrokeProvider, actionCommand, isSelected, wrapper);
        menuItem.setName(name);
        // An empty group id marks the item as selectable but not part of any radio group.
        DropDownMenuItemProperties dropDownProperties = new DropDownMenuItemProperties(true, isSelected, "", menuItem);
        menuItemProperties.put(actionListener, dropDownProperties);
        menuItemProperties.put(wrapper, dropDownProperties);

        // A keystroke bypasses the menu item, so this wrapper flips the item's selected state
        // itself before firing.
        ActionListener wrapper2 = e -> {
            menuItem.setSelected(!menuItem.isSelected());
            fireActionEvent(e, actionListener);
        };
        menuItemProperties.put(wrapper2, dropDownProperties);
        if (keyStrokeProvider != null) {
            toolBar.registerKeyboardAction(keyStrokeProvider, JComponent.WHEN_IN_FOCUSED_WINDOW, wrapper2);
        }
        return menuItem;
    }

    @Deprecated
    public void setCurrentMenuItem(ActionListener actionListener) {
        selectMenuItem(actionListener);
    }

    @Deprecated
    public AbstractButton getMenuItem(ActionListener actionListener) {
        // The main listener maps to the button itself rather than to a popup item.
        if (actionListener == this.actionListener) return abstractButton;
        DropDownMenuItemProperties currentDropDownProperties = menuItemProperties.get(actionListener);
        return currentDropDownProperties == null ? null : currentDropDownProperties.getMenuItem();
    }

    public void addSeparator() {
        popupMenu.addSeparator();
    }

    public void fireActionEvent(ActionEvent e, ActionListener actionListener) {
        // A listener with no entry, such as the main button listener, is simply invoked with no
        // selection change.
        DropDownMenuItemProperties dropDownProperties = menuItemProperties.get(actionListener);
        if (dropDownProperties != null && dropDownProperties.isSelectable())
            selectMenuItem(actionListener);
        actionListener.actionPerformed(e);
    }

    public JMenuItem addNonSelectableMenu(String actionCommand, String text, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener) {
        wrapper = e -> fireActionEvent(e, actionListener);
        JMenuItem menuItem = popupMenu.add(text, keyStrokeProvider, actionCommand, wrapper);
        DropDownMenuItemProperties dropDownProperties = new DropDownMenuItemProperties(false, false, "", menuItem);
        // Only the caller's listener is stored. The wrapper passes that same listener to
        // fireActionEvent, so the lookup still succeeds, and isSelectable being false skips
        // selection.
        menuItemProperties.put(actionListener, dropDownProperties);
        if (keyStrokeProvider != null) {
            toolBar.registerKeyboardAction(keyStrokeProvider, JComponent.WHEN_IN_FOCUSED_WINDOW, wrapper);
        }
        return menuItem;
    }

    @Deprecated
    public void selectMenuItem(ActionListener listener) {
        DropDownMenuItemProperties currentSelectedDropDown = menuItemProperties.get(listener);
        if (currentSelectedDropDown == null) return;
        if (currentSelectedDropDown.isRadioButtonMenuItem()) {
            // Clears every radio item whose group id matches (compared with TextUtils.equals)
            // before selecting the chosen one. For example, picking B in group g unselects A and C
            // of g and leaves items of other groups untouched.
            for (DropDownMenuItemProperties dropDownProperties : menuItemProperties.values()) {
                if (!dropDownProperties.isRadioButtonMenuItem() || !TextUtils.equals(currentSelectedDropDown.getGroupId(), dropDownProperties.getGroupId()))
                    continue;
                dropDownProperties.setSelected(false);
            }
            currentSelectedDropDown.setSelected(true);
            if (showIconSelectedItem) {
                JMenuItem menuItem = currentSelectedDropDown.getMenuItem();
                setIconAndToolTip(menuItem.getIcon(), menuItem.getText());
            }
        } else if (currentSelectedDropDown.isSelectable()) {
            currentSelectedDropDown.setSelected(currentSelectedDropDown.isSelected());
        }
    }

    public void setIconAndToolTip(Icon defaultIcon, String toolTip) {
        // The new arrow is built from the stored dimensions, so it is drawn right of
        // buttonDimension.width whatever the left icon's size.
        LeftAndRightIcons leftAndRightIcons = new LeftAndRightIcons(defaultIcon, new SmallDownArrow(buttonDimension, arrowDimension));
        abstractButton.setIcon(leftAndRightIcons);
        abstractButton.setToolTipText(toolTip);
    }

    public void setIconResource(Class<?> iconResourceClass, String iconResourceDir) {
        try {
            this.iconResourceClass = iconResourceClass;
            this.iconResourceDir = iconResourceDir;
            popupMenu.setIconResource(Class.forName(iconResourceClass.getName()), iconResourceDir);
            popupMenu.setTextPrefixedWithNumber(false);
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception from Class.forName so that callers need not handle it.
            throw new IllegalStateException("Icon class cannot be initialised", e);
        }
    }

    public DropDownButtonModel(JToolBarPlus toolBar, AbstractButton abstractButton, Dimension buttonDimension, Dimension arrowDimension, ActionListener actionListener) {
        this.toolBar = toolBar;
        this.abstractButton = abstractButton;
        this.arrowDimension = arrowDimension;
        this.buttonDimension = buttonDimension;
        this.actionListener = actionListener;
    }

    /**
     * Install this on the button component. Press and release split the work by pointer x, so a
     * single click does not both open the popup and fire the main action.
     */
    public MouseListener createPopupMenuButtonMouseListener(final Component component) {
        return new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (!abstractButton.isEnabled()) return;
                // Example with buttonDimension.width 24: a press at x 30 hits the arrow area,
                // toggles the button's selected state and opens the popup; a press at x 10 does
                // nothing here unless showIconSelectedItem is set.
                if ((e.getX() >= buttonDimension.width) || showIconSelectedItem) {
                    if (!hideDropDownOptions) {
                        abstractButton.setSelected(!abstractButton.isSelected());
                        popupMenu.show(component, 0, (int) component.getPreferredSize().getHeight());
                    }
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (!abstractButton.isEnabled()) return;
                // Parsed as (left of the width and not showIconSelectedItem) or
                // hideDropDownOptions. So with options hidden, every release on an enabled button
                // fires the main action.
                if ((e.getX() < buttonDimension.width) && !showIconSelectedItem || hideDropDownOptions) {
                    fireActionEvent(new ActionEvent(abstractButton, 0, "command"), actionListener);
                }
            }
        };
    }

    public void show(Component component) {
        // Places the popup at the component's left edge, just below its preferred height.
        popupMenu.show(component, 0, (int) component.getPreferredSize().getHeight());
    }

    public Component getComponent(int index) {
        return popupMenu.getComponent(index);
    }

    public int getComponentCount() {
        return popupMenu.getComponentCount();
    }

    public void setDropDownItemsEnabled(boolean enabled) {
        for (int index = 0; index < popupMenu.getComponentCount(); index++) {
            final Component component = popupMenu.getComponent(index);
            component.setEnabled(enabled);
        }
    }

    /**
     * Sets the visibility of every popup child, separators included.
     */
    public void setDropDownItemsVisible(boolean enabled) {
        for (int index = 0; index < popupMenu.getComponentCount(); index++) {
            final Component component = popupMenu.getComponent(index);
            component.setVisible(enabled);
        }
    }

    /**
     * Drops the selection bookkeeping but leaves popup items and toolbar keyboard bindings in
     * place.
     */
    public void clearMenuItemProperties() {
        menuItemProperties.clear();
    }

    public void resetPopupMenu() {
        // Replaces the popup with an empty one and reapplies the stored icon resource.
        // menuItemProperties is not cleared here.
        popupMenu = new JPopupMenuPlus();
        setIconResource(iconResourceClass, iconResourceDir);
    }
}
