package nl.ixvodex.util.swing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table header that draws ColumnGroup cells above the column headers. Columns cannot be reordered,
 * because a group spans neighbouring columns.
 */
public class GroupableTableHeader extends JTableHeader {
    private final List<ColumnGroup> columnGroups = new ArrayList<>();

    public GroupableTableHeader(TableColumnModel model) {
        super(model);
        setUI(new GroupableTableHeaderUI());
        setReorderingAllowed(false);
    }

    @Override
    public void setReorderingAllowed(boolean reorderingAllowed) {
        this.reorderingAllowed = false;
    }

    public void addColumnGroup(ColumnGroup group) {
        columnGroups.add(group);
    }

    /**
     * The groups above the column, outermost first, or null when the column is in no group.
     */
    public Enumeration<ColumnGroup> getColumnGroups(TableColumn column) {
        for (ColumnGroup group : columnGroups) {
            List<ColumnGroup> res = group.getColumnGroups(column, new ArrayList<>());
            if (res != null) return Collections.enumeration(res);
        }
        return null;
    }

    /**
     * Hands the column model's margin to every group, so group widths match the columns below.
     */
    public void setColumnMargin() {
        int columnMargin = getColumnModel().getColumnMargin();
        for (ColumnGroup group : columnGroups)
            group.setColumnMargin(columnMargin);
    }
}
