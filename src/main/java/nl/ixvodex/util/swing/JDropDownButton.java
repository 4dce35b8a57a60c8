/*
 * Button showing a main icon beside a small down arrow, with its drop-down behaviour held in a
 * DropDownButtonModel. The constructor hands the model the toolbar, sizes and action, installs the
 * model's mouse listener and fixes the button's size. The enabled state, visibility and disabled
 * icon are all delegated to or kept in step with that model.
 */
package nl.ixvodex.util.swing;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

import nl.ixvodex.util.LeftAndRightIcons;
import nl.ixvodex.util.swing.dropdownbutton.DropDownButtonModel;
import nl.ixvodex.util.swing.dropdownbutton.SmallDownArrow;

public final class JDropDownButton extends JButton {

    private final DropDownButtonModel dropDownButtonModel;

    public DropDownButtonModel getDropDownButtonModel() {
        return dropDownButtonModel;
    }

    public JDropDownButton(Icon icon, Dimension buttonSize, Dimension popUpButtonSize, ActionListener action, String toolTipText, JToolBarPlus toolBar, boolean showIconSelectedItem) {        
        dropDownButtonModel = new DropDownButtonModel(toolBar, this, popUpButtonSize, buttonSize, action);
        dropDownButtonModel.setShowIconSelectedItem(showIconSelectedItem);
        this.actionListener = action;
        setIcon(new LeftAndRightIcons(icon, new SmallDownArrow(popUpButtonSize, buttonSize)));
        setToolTipText(toolTipText);
        // Width is the sum of both widths and height is the pop-up part's. Example: a 24x24 button
        // with a 12x24 arrow gives 36x24. Preferred, minimum and maximum size are all set to it,
        // so layouts cannot stretch the button.
        final Dimension totalSize = new Dimension(buttonSize.width + popUpButtonSize.width, popUpButtonSize.height);
        setPreferredSize(totalSize);
        setMinimumSize(totalSize);
        setMaximumSize(totalSize);
        addMouseListener(dropDownButtonModel.createPopupMenuButtonMouseListener(this));
    }
    
    public void showDropDown() {
        dropDownButtonModel.show(this);
    }

    @Override public Icon getDisabledIcon() {
        return dropDownButtonModel.getDisabledIcon();
    }

    /**
     * The model's drop-down items follow the button's enabled state, and in setVisible its
     * visibility.
     */
    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        dropDownButtonModel.setDropDownItemsEnabled(enabled);
    }

    @Override public void setVisible(boolean visible) {
        super.setVisible(visible);
        dropDownButtonModel.setDropDownItemsVisible(visible);
    }
}
