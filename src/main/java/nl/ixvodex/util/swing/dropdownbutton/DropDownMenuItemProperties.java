/*
 * Holds the selection data for one drop-down item: whether it is selectable, and its radio group
 * id. The selected state itself lives on the JMenuItem, which setSelected and isSelected read and
 * write directly. An empty group id means the item is not a radio item.
 */
package nl.ixvodex.util.swing.dropdownbutton;

import javax.swing.JMenuItem;

public final class DropDownMenuItemProperties {
    private final boolean selectable;
    private final String groupId;
    private final JMenuItem jMenuItem;

    public void setSelected(boolean selected) {
        jMenuItem.setSelected(selected);
    }

    public boolean isRadioButtonMenuItem() {
        return !groupId.isEmpty();
    }

    public JMenuItem getMenuItem() {
        return jMenuItem;
    }

    public boolean isSelected() {
        return jMenuItem.isSelected();
    }

    public boolean isSelectable() {
        return selectable;
    }

    public String getGroupId() {
        return groupId;
    }

    public DropDownMenuItemProperties(boolean selectable, boolean selected, String groupId, JMenuItem jMenuItem) {
        this.selectable = selectable;
        this.groupId = groupId;
        this.jMenuItem = jMenuItem;
        jMenuItem.setSelected(selected);
    }
}
