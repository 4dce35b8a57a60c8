/*
 * Toggle button showing a left icon beside a small down arrow, with its drop-down behaviour held
 * in a DropDownButtonModel that also follows enable and visibility changes. The constructor
 * installs a LeftAndRightIcons pair. The left and right icon accessors cast the current icon to
 * that type and rebuild the pair with one side replaced.
 */
package nl.ixvodex.util.swing;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JToggleButton;

import nl.ixvodex.util.LeftAndRightIcons;
import nl.ixvodex.util.swing.dropdownbutton.DropDownButtonModel;
import nl.ixvodex.util.swing.dropdownbutton.SmallDownArrow;

public final class JDropDownToggleButton extends JToggleButton {
    
    private final DropDownButtonModel dropDownButtonModel;

    @Override public Icon getDisabledIcon() {
        return dropDownButtonModel.getDisabledIcon();
    }
    
    public DropDownButtonModel getDropDownButtonModel() {
        return dropDownButtonModel;
    }
        
    public JDropDownToggleButton(Icon icon, Dimension buttonSize, Dimension popUpButtonSize, ActionListener action, String toolTipText, JToolBarPlus toolBar, boolean selected) {
        dropDownButtonModel = new DropDownButtonModel(toolBar, this, popUpButtonSize, buttonSize, action);
        this.actionListener = action;
        setIcon(new LeftAndRightIcons(icon, new SmallDownArrow(popUpButtonSize, buttonSize)));
        setToolTipText(toolTipText);
        // Example: a 24x24 button with a 12x24 arrow gives a fixed 36x24 size, set as preferred,
        // minimum and maximum.
        final Dimension totalSize = new Dimension(buttonSize.width + popUpButtonSize.width, popUpButtonSize.height);
        setPreferredSize(totalSize);
        setMinimumSize(totalSize);
        setMaximumSize(totalSize);
        addMouseListener(dropDownButtonModel.createPopupMenuButtonMouseListener(this));
        // The initial toggle state is applied last, after the model and its mouse listener are
        // attached.
        setSelected(selected);
    }
    
    /**
     * The pair is replaced as a whole, so a new one is built that keeps the current left icon.
     */
    public void setRightIcon(Icon icon) {
        final LeftAndRightIcons leftAndRightIcon =  (LeftAndRightIcons)super.getIcon();
        super.setIcon(new LeftAndRightIcons(leftAndRightIcon.getLeftIcon(), icon));
    }
    
    /**
     * Keeps the current right icon, by default the down arrow, and swaps only the left one.
     */
    public void setLeftIcon(Icon icon) {
        final LeftAndRightIcons leftAndRightIcon =  (LeftAndRightIcons)super.getIcon();
        super.setIcon(new LeftAndRightIcons(icon, leftAndRightIcon.getRightIcon()));
    }
    
    public Icon getLeftIcon() {
        return ((LeftAndRightIcons)super.getIcon()).getLeftIcon ();
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        dropDownButtonModel.setDropDownItemsEnabled(enabled);
    }

    @Override public void setVisible(boolean visible) {
        super.setVisible(visible);
        dropDownButtonModel.setDropDownItemsVisible(visible);
    }
}
