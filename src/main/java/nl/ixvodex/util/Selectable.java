package nl.ixvodex.util;

/**
 * An object with a selected state that a check box can show and change, for example a tree node
 * or the user object behind it.
 */
public interface Selectable {
    boolean isSelected();

    void setSelected(boolean selected);
}
