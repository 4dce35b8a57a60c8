package nl.ixvodex.util.swing;

import javax.swing.JCheckBox;

/**
 * An item of a JCheckBoxList: a check box that is its own renderer. A red entry is drawn in red
 * to draw attention to it, whether it is selected in the list or not.
 */
public class CheckBoxListEntry extends JCheckBox {

    private final boolean red;

    public CheckBoxListEntry(String text, boolean checked) {
        this(text, checked, false);
    }

    public CheckBoxListEntry(String text, boolean checked, boolean red) {
        super(text, checked);
        this.red = red;
    }

    public boolean isRed() {
        return red;
    }
}
