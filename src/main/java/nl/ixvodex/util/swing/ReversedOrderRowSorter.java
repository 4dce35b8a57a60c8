/*
 * Row sorter that shows a fixed number of rows in reverse order, with no model, no sort keys and
 * no reaction to sorting requests or model change events.
 */
package nl.ixvodex.util.swing;

import java.util.Collections;
import java.util.List;

import javax.swing.RowSorter;

public class ReversedOrderRowSorter extends RowSorter {
    /**
     * Fixed at construction; model events do not change it, so both view and model counts stay
     * equal to it.
     */
    private int rowCount;

    public ReversedOrderRowSorter(int rowCount) {
        this.rowCount = rowCount;
    }

    public Object getModel() {
        return null;
    }

    public void toggleSortOrder(int column) {
        // not supported
    }

    /**
     * The mapping is its own inverse: with rowCount 5, row 0 maps to 4 and row 2 to itself.
     */
    public int convertRowIndexToModel(int index) {
        return rowCount-1-index;
    }

    public int convertRowIndexToView(int index) {
        return rowCount-1-index;
    }

    public void setSortKeys(List list) {
        // not supported
    }

    public List<? extends SortKey> getSortKeys() {
        return Collections.emptyList();
    }

    public int getViewRowCount() {
        return rowCount;
    }

    public int getModelRowCount() {
        return rowCount;
    }

    public void modelStructureChanged() {
        // not supported
    }

    public void allRowsChanged() {
        // not supported
    }

    public void rowsInserted(int firstRow, int endRow) {
        // not supported
    }

    public void rowsDeleted(int firstRow, int endRow) {
        // not supported
    }

    public void rowsUpdated(int firstRow, int endRow) {
        // not supported
    }

    public void rowsUpdated(int firstRow, int endRow, int column) {
        // not supported
    }
}
