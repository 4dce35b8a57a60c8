/*
 * Renders a table cell, such as a header, as a button whose arrow icon shows how the table's row
 * sorter orders that column. Each call picks one of three reused buttons, then sets its text. It
 * uses itself with a blank icon when the column is unsorted or has no key, the down-arrow button
 * for ascending, and the up-arrow button for descending.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.Insets;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import nl.ixvodex.util.IconUtils;

public class SortButtonRenderer extends JButton implements TableCellRenderer
{
   private final Icon arrowUpIcon = IconUtils.getIcon(SortButtonRenderer.class, "icons", "arrowup.svg");
   private final Icon arrowUpPressedIcon = IconUtils.getIcon(SortButtonRenderer.class, "icons", "arrowup_pressed.svg");
   private final Icon arrowDownIcon = IconUtils.getIcon(SortButtonRenderer.class, "icons", "arrowdown.svg");
   private final Icon arrowDownPressedIcon = IconUtils.getIcon(SortButtonRenderer.class, "icons", "arrowdown_pressed.svg");
   /**
    * These buttons are reused across calls, so each render overwrites the text set by the previous
    * one.
    */
   private final JButton downButton, upButton;

   public SortButtonRenderer()
   {
      setMargin(new Insets(0, 0, 0, 0));
      setHorizontalTextPosition(SwingConstants.LEFT);
      // The blank icon takes the arrow's place when the column has no sort key.
      setIcon(new BlankIcon());

      downButton = new JButton();
      downButton.setMargin(new Insets(0, 0, 0, 0));
      downButton.setHorizontalTextPosition(SwingConstants.LEFT);
      downButton.setIcon(arrowDownIcon);
      downButton.setPressedIcon(arrowDownPressedIcon);

      upButton = new JButton();
      upButton.setMargin(new Insets(0, 0, 0, 0));
      upButton.setHorizontalTextPosition(SwingConstants.LEFT);
      upButton.setIcon(arrowUpIcon);
      upButton.setPressedIcon(arrowUpPressedIcon);
   }

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
   {
      JButton button = this;
      // Requires a row sorter on the table; without one this call throws a NullPointerException.
      List sortKeys = table.getRowSorter().getSortKeys();

      // Sort keys hold model column indexes, so the view column is converted first. For example,
      // if model column 2 is dragged to view column 0, rendering view column 0 matches key 2.
      final int convertColumnIndexToModel = table.convertColumnIndexToModel(column);
      Predicate predicate = (Predicate<RowSorter.SortKey>) key -> key.getColumn() == convertColumnIndexToModel;

      Optional optionalSortKey = sortKeys.stream().filter(predicate).findFirst();

      if (optionalSortKey.isPresent())
      {
         final RowSorter.SortKey sortKey = (RowSorter.SortKey)optionalSortKey.get();
         // ASCENDING shows the down-arrow button and DESCENDING the up-arrow button; UNSORTED
         // keeps the plain header.
         button = sortKey.getSortOrder() == SortOrder.ASCENDING ? downButton
               : sortKey.getSortOrder() == SortOrder.DESCENDING ? upButton : this;
      }

      button.setText(value == null ? "" : value.toString());
      return button;
   }

}
