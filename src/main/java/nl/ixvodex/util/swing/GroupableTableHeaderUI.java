/*
 * Paints a table header in which columns can sit under stacked group cells, and sizes that header;
 * the header must be a GroupableTableHeader, since every method casts it. For each column, paint
 * walks its groups from top to bottom. Each group gets a rectangle, stored per group in a table so
 * that all member columns reuse it. The column's own cell fills the space left below the groups.
 * Preferred size sums the columns' widths; its height is the tallest column plus the heights of
 * its groups.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class GroupableTableHeaderUI extends BasicTableHeaderUI
{
  public void paint (Graphics g, JComponent c)
  {
    Rectangle clipBounds = g.getClipBounds ();
    // With no column model there is nothing to lay out, so this returns before the header is cast.
    if (header.getColumnModel () == null) return;
    ((GroupableTableHeader)header).setColumnMargin ();
    int column = 0;
    Dimension size = header.getSize ();
    Rectangle cellRect = new Rectangle (0, 0, size.width, size.height);
    Hashtable height_list = new Hashtable ();
    Enumeration enumeration = header.getColumnModel ().getColumns ();
    while (enumeration.hasMoreElements ())
    {
      cellRect.height = size.height;
      cellRect.y = 0;
      TableColumn aColumn = (TableColumn)enumeration.nextElement ();
      Enumeration cGroups = ((GroupableTableHeader)header).getColumnGroups (aColumn);
      if (cGroups != null)
      {
        int groupHeight = 0;
        int i = 2;
        while (cGroups.hasMoreElements ())
        {
          ColumnGroup cGroup = (ColumnGroup)cGroups.nextElement ();
          // The first column met for a group fixes the group's x position; later member columns
          // redraw the same rectangle.
          Rectangle groupRect = (Rectangle)height_list.get (cGroup);
          if (groupRect == null)
          {
            // Copies the current cell position, so the group starts at this column's left edge and
            // below any groups already stacked above it.
            groupRect = new Rectangle (cellRect);
            Dimension d = cGroup.getSize (header.getTable ());
            groupRect.width = d.width;
            i += 2;
            groupRect.height = d.height;
            height_list.put (cGroup, groupRect);
          }
          paintCell (g, groupRect, cGroup);
          groupHeight += groupRect.height;
          // Each group pushes the column cell down; for example, with a 40-pixel header and one
          // 20-pixel group, the cell gets y 20 and height 20.
          cellRect.height = size.height - groupHeight;
          cellRect.y = groupHeight;
        }
      }
      cellRect.width = aColumn.getWidth ();
      // Only the column cell is tested against the clip; group cells above are painted regardless.
      if (cellRect.intersects (clipBounds))
      {
        privatePaintCell (g, cellRect, column);
      }
      cellRect.x += cellRect.width;
      column++;
    }
  }

  private void privatePaintCell (Graphics g, Rectangle cellRect, int column)
  {
    TableColumn aColumn = header.getColumnModel ().getColumn (column);
    TableCellRenderer renderer = aColumn.getHeaderRenderer ();
    // Row -1 tells the renderer that this is a header cell.
    Component component = renderer.getTableCellRendererComponent (header.getTable (), aColumn.getHeaderValue (), false, false, -1, column);
    // The component must join the renderer pane before the pane can paint it.
    rendererPane.add (component);
    rendererPane.paintComponent (g, component, header, cellRect.x, cellRect.y, cellRect.width, cellRect.height, true);
  }

  private void paintCell (Graphics g, Rectangle cellRect, ColumnGroup cGroup)
  {
    TableCellRenderer renderer = cGroup.getHeaderRenderer ();
    // Groups have no column index, so -1 is passed for both row and column.
    Component component = renderer.getTableCellRendererComponent (header.getTable (), cGroup.getHeaderValue (), false, false, -1, -1);
    rendererPane.add (component);
    rendererPane.paintComponent (g, component, header, cellRect.x, cellRect.y, cellRect.width, cellRect.height, true);
  }

  private int privateGetHeaderHeight ()
  {
    int height = 0;
    TableColumnModel columnModel = header.getColumnModel ();
    for (int column = 0; column < columnModel.getColumnCount (); column++)
    {
      TableColumn aColumn = columnModel.getColumn (column);
      TableCellRenderer renderer = aColumn.getHeaderRenderer ();
      // A column with no header renderer is given the header's default one, which changes the
      // column itself.
      if (renderer == null) aColumn.setHeaderRenderer (header.getDefaultRenderer ());
      renderer = aColumn.getHeaderRenderer ();
      Component comp = renderer.getTableCellRendererComponent (header.getTable (), aColumn.getHeaderValue (), false, false, -1, column);
      int cHeight = comp.getPreferredSize ().height;

      Enumeration enumeration = ((GroupableTableHeader)header).getColumnGroups (aColumn);
      if (enumeration != null)
      {
        while (enumeration.hasMoreElements ())
        {
          ColumnGroup cGroup = (ColumnGroup)enumeration.nextElement ();
          Dimension d = cGroup.getSize (header.getTable ());
          // Each column's height includes every group stacked above it.
          cHeight += d.height;
        }
      }
      // The header is as tall as its tallest column stack.
      height = Math.max (height, cHeight);
    }
    return height;
  }

  private Dimension privateCreateHeaderSize (long width)
  {
    TableColumnModel columnModel = header.getColumnModel ();
    // Adds one column margin per column. The width is a long so that the sum cannot wrap before
    // the clamp below.
    width += columnModel.getColumnMargin () * columnModel.getColumnCount ();
    if (width > Integer.MAX_VALUE) width = Integer.MAX_VALUE;
    return new Dimension ((int)width, privateGetHeaderHeight ());
  }

  public Dimension getPreferredSize (JComponent c)
  {
    long width = 0;
    Enumeration enumeration = header.getColumnModel ().getColumns ();
    while (enumeration.hasMoreElements ())
    {
      TableColumn aColumn = (TableColumn)enumeration.nextElement ();
      // Preferred widths are summed as a long to match the clamp in privateCreateHeaderSize.
      width += aColumn.getPreferredWidth ();
    }
    return privateCreateHeaderSize (width);
  }
}
