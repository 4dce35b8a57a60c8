package nl.ixvodex.util.swing;

import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;

/**
 * Button group in which deselecting a member button clears the selection of the group.
 */
class ButtonGroupPlus extends ButtonGroup {
    @Override
    public void setSelected(final ButtonModel m, final boolean b) {
        // Unlike ButtonGroup, a deselect request for any member clears the selection of the whole
        // group.
        if (b) {
            super.setSelected(m, b);
        } else {
            clearSelection();
        }
    }

    /**
    * Delegates to {@link ButtonUtils#setVisible}. Also deselects invisible components if their visibility is set to false.
    * */
    public void setVisible(boolean isVisible) {

        // Hiding a member also deselects it, so a hidden group keeps no selected button.
        Enumeration e = getElements();
        while (e.hasMoreElements()) {
            AbstractButton at = (AbstractButton) e.nextElement();
            ButtonUtils.setVisible(at, isVisible);
        }
    }
}
