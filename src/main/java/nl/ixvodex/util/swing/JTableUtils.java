/*
 * Static helpers for JTable: they size columns to fit header and cell content, report column
 * widths and model indices in view order, scroll a row into view with a chosen vertical alignment,
 * and map selected view rows to model rows. autoSizeColumns relies on ICON_WIDTH, which is
 * computed once when the class loads. scrollRowToVisible uses getViewRectangle to learn how tall
 * the visible area is.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class JTableUtils {

    /**
     * Width of the look-and-feel's ascending sort icon, reserved in each header so a sort arrow
     * fits; it is 0 if there is no icon or the lookup throws.
     */
    private static final int ICON_WIDTH = calculateIconWidth();

    private JTableUtils() {}

    public static int getDefaultRowHeight() {
        // Scales a fresh JTable's default row height by the display scaling, e.g. 16 px at 150
        // percent gives 24; integer division truncates.
        return new JTable().getRowHeight() * SwingUtils.getDisplayScalingPercentage() / 100;
    }

    public static void autoSizeColumns(final JTable table) {
        // Auto-resize is turned off so the preferred widths set below are kept rather than spread
        // to fill the viewport.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Padding added to each cell's preferred width; an intercell spacing of 1 gives 6 px.
        final int spacing = 2 * table.getIntercellSpacing().width + 4;
        for (int column = 0; column < table.getColumnCount(); column++) {
            final TableColumn tableColumn = table.getColumnModel().getColumn(column);
            final int min = tableColumn.getMinWidth();
            final int max = tableColumn.getMaxWidth();

            TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
            if (headerRenderer == null) headerRenderer = table.getTableHeader().getDefaultRenderer();
            final Component cell = headerRenderer.getTableCellRendererComponent(table,
                    tableColumn.getHeaderValue(), false, false, -1, column);

            // The header's width plus room for the sort icon, never below the column's minimum.
            int width = Math.max(min, ICON_WIDTH + cell.getPreferredSize().width);
            for (int row = 0; row < table.getRowCount(); row++) {
                final TableCellRenderer renderer = table.getCellRenderer(row, column);
                final Component comp = table.prepareRenderer(renderer, row, column);
                final int colWidth = comp.getPreferredSize().width + spacing;
                width = Math.max(width, colWidth);
                // Clamps to the column's maximum, so no row can push the width past it.
                if (width >= max) width = max;
            }
            tableColumn.setPreferredWidth(width);
        }
    }

    /**
     * Widths are in view order, as the column model holds them, not in model order.
     */
    public static int[] getColumnWidths(final JTable table) {
        final int[] widths = new int[table.getColumnCount()];
        final TableColumnModel columnModel = table.getColumnModel();
        for (int i = 0, n = columnModel.getColumnCount(); i < n; i++) {
            widths[i] = columnModel.getColumn(i).getWidth();
        }
        return widths;
    }

    public static int[] getColumnModelIndices(final JTable table) {
        final int[] modelIndices = new int[table.getColumnCount()];
        final TableColumnModel columnModel = table.getColumnModel();
        for (int i = 0, n = columnModel.getColumnCount(); i < n; i++) {
            modelIndices[i] = columnModel.getColumn(i).getModelIndex();
        }
        return modelIndices;
    }

    public static void scrollRowToVisible(final JTable table, final int row, final int columnIndex,
                                          final VerticalAlignment alignment) {

        // -1 is what JTable reports when nothing is selected, so there is no cell to scroll to.
        if (row == -1 || columnIndex == -1) return;

        // Validating first makes getCellRect and the view size reflect the current layout.
        table.validate();
        final Rectangle vr = getViewRectangle(table);
        final Rectangle cell = table.getCellRect(row, columnIndex, true);

        switch (alignment) {
            case NONE:
                table.scrollRectToVisible(cell);
                break;
            case TOP:
                // A view-tall rectangle starting at the cell scrolls the cell to the top where the
                // table is long enough.
                table.scrollRectToVisible(new Rectangle(cell.x, cell.y, cell.width, vr.height));
                break;
            case BOTTOM:
                table.scrollRectToVisible(new Rectangle(cell.x, cell.y + cell.height - vr.height,
                        cell.width, vr.height));
                break;
            case CENTER:
                // With cell y=200, height 20 and view height 100, the rectangle starts at y=160,
                // which puts the cell's centre mid-view.
                table.scrollRectToVisible(new Rectangle(cell.x, cell.y + cell.height / 2 - vr.height / 2,
                        cell.width, vr.height));
                break;
        }
    }


    public static Rectangle getViewRectangle(final JComponent component) {
        final Container parent = component.getParent();
        // Outside a viewport, the component's own visible rectangle stands in for the view.
        if (!(parent instanceof JViewport)) return component.getVisibleRect();
        return ((JViewport) parent).getViewRect();
    }

    public static int[] getSelectedModelRows(final JTable table) {
        final int[] rows = table.getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            // Overwrites the array from getSelectedRows in place, undoing sorting and filtering so
            // callers can index the model.
            rows[i] = table.convertRowIndexToModel(rows[i]);
        }
        return rows;
    }

    private static int calculateIconWidth() {
        try {
            final Icon sortAscIcon = UIManager.getIcon("Table.ascendingSortIcon");
            return sortAscIcon != null ? sortAscIcon.getIconWidth() : 0;
        } catch (Exception e) {return 0;}
    }
}
