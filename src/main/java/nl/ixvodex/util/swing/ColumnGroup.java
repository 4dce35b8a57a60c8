package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A header cell spanning several columns of a GroupableTableHeader. Members are table columns and
 * nested groups; the group is as wide as its members together.
 */
public class ColumnGroup {
    private final TableCellRenderer renderer;
    private final List<Object> members = new ArrayList<>();
    private final String text;
    private int margin = 0;

    public ColumnGroup(String text) {
        this(null, text);
    }

    /**
     * With a null renderer the group text is drawn centred in the look of the table header.
     */
    public ColumnGroup(TableCellRenderer renderer, String text) {
        this.renderer = renderer != null ? renderer : new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JTableHeader header = table.getTableHeader();
                if (header != null) {
                    setForeground(header.getForeground());
                    setBackground(header.getBackground());
                    setFont(header.getFont());
                }
                setHorizontalAlignment(JLabel.CENTER);
                setText(value == null ? "" : value.toString());
                setBorder(UIManager.getBorder("TableHeader.cellBorder"));
                return this;
            }
        };
        this.text = text;
    }

    /**
     * Adds a TableColumn or a nested ColumnGroup.
     */
    public void add(Object member) {
        if (member == null) return;
        members.add(member);
    }

    /**
     * Returns the path of groups from this group down to the one holding the column, or null when
     * the column is not in this group. groups holds the path so far.
     */
    public List<ColumnGroup> getColumnGroups(TableColumn column, List<ColumnGroup> groups) {
        groups.add(this);
        if (members.contains(column)) return groups;
        for (Object member : members) {
            if (!(member instanceof ColumnGroup)) continue;
            List<ColumnGroup> res = ((ColumnGroup) member).getColumnGroups(column, new ArrayList<>(groups));
            if (res != null) return res;
        }
        return null;
    }

    public TableCellRenderer getHeaderRenderer() {
        return renderer;
    }

    public Object getHeaderValue() {
        return text;
    }

    /**
     * Height of the group cell; width of all member columns, each with the column margin.
     */
    public Dimension getSize(JTable table) {
        Component component = renderer.getTableCellRendererComponent(table, getHeaderValue(), false, false, -1, -1);
        int height = component.getPreferredSize().height;
        int width = 0;
        for (Object member : members) {
            if (member instanceof TableColumn)
                width += ((TableColumn) member).getWidth() + margin;
            else
                width += ((ColumnGroup) member).getSize(table).width;
        }
        return new Dimension(width, height);
    }

    public void setColumnMargin(int margin) {
        this.margin = margin;
        for (Object member : members)
            if (member instanceof ColumnGroup)
                ((ColumnGroup) member).setColumnMargin(margin);
    }
}
