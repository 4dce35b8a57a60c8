package nl.ixvodex.util.swing.jtreetable;

import javax.swing.tree.TreeModel;

/**
 * This is a basic interface for a table model that is to be used
 * with a JTreeTable.
 *
 */

public interface TreeTableModel extends TreeModel {

    /**
     * Returns the number of columns in the model,
     * NOT including the tree.
     */
    public int getColumnCount();

    /**
     * Returns the name of the column at columnIndex.
     */
    public String getColumnName(int columnIndex);

    /**
     * Returns the type of the column appearing in view at columnIndex.
     */
    public Class<?> getColumnClass(int columnIndex);

    /**
     * Returns the value to be displayed in the column, columnIndex, in the node, node
     */
    public Object getValueAt(Object node, int columnIndex);

    /**
     * Returns true if the value at the given node cell is to be editable,
     * false otherwise.
     */
    public boolean isCellEditable(Object node, int columnIndex);

    /**
     * Sets the value at the given node cell, if allowed.
     */
    public void setValueAt(Object aValue, Object node, int columnIndex);

}
