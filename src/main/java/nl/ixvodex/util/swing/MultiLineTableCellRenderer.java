/*
 * Renders table cells as word-wrapped text areas and grows each row to fit its tallest wrapped
 * cell. Each render call restyles the one shared component, sets its text, stores the cell's
 * preferred height in a row-by-column cache and sets the row height to the largest height cached
 * for that row, capped when a maximum is given.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import nl.ixvodex.util.Arguments;

public final class MultiLineTableCellRenderer extends JTextArea implements TableCellRenderer {
    /**
     * Heights indexed by row, then column; rows and columns are added lazily, with 0 for columns
     * not yet rendered.
     */
    private final List<List<Integer>> rowColHeight = new ArrayList<>();
    private final int maxRowHeight;

    public MultiLineTableCellRenderer() {
        // A negative maximum means row heights are not capped.
        maxRowHeight = -1;
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(true);
    }

    public MultiLineTableCellRenderer(int maxRowHeight) {
        Arguments.require.min(10, maxRowHeight);
        this.maxRowHeight = maxRowHeight;
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        // One component renders every cell, so font, colours, border and text are all set on each
        // call to avoid carrying state over from the previous cell.
        setFont(table.getFont());

        if (isSelected) {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        } else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }

        if (hasFocus) {
            setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            if (table.isCellEditable(row, column)) {
                setForeground(UIManager.getColor("Table.focusCellForeground"));
                setBackground(UIManager.getColor("Table.focusCellBackground"));
            }
        } else {
            setBorder(new EmptyBorder(1, 2, 1, 2));
        }

        if (value != null)
            setText(value.toString());
        else {
            setText("");
        }

        adjustRowHeight(table, row, column);

        return this;
    }

    private void adjustRowHeight(JTable table, int row, int column) {
        int cWidth = table.getTableHeader().getColumnModel().getColumn(column).getWidth();
        // Fixing the width to the column width makes the preferred height reflect text wrapped at
        // that width.
        setSize(new Dimension(cWidth, 1000));
        int prefH = getPreferredSize().height;
        while (rowColHeight.size() <= row) {
            rowColHeight.add(new ArrayList<Integer>(column));
        }
        List<Integer> colHeights = rowColHeight.get(row);
        while (colHeights.size() <= column) {
            colHeights.add(0);
        }

        // If row 2 holds [16, 48, 16] and column 1 now needs 32, it becomes [16, 32, 16] and the
        // row height 32; with a maximum of 20 it would be 20.
        colHeights.set(column, prefH);
        int maxH = prefH;
        for (Integer colHeight : colHeights) {
            if (colHeight > maxH)
                maxH = colHeight;
        }
        if (maxRowHeight > 0 && maxH > maxRowHeight)
            maxH = maxRowHeight;
        // Skipping an unchanged height avoids resizing the row, which would repaint and render it
        // again.
        if (table.getRowHeight(row) == maxH)
            return;

        if (maxRowHeight > 0) {
            table.setRowHeight(row, maxH > maxRowHeight ? maxRowHeight : maxH);
        } else table.setRowHeight(row, maxH);
    }
}
