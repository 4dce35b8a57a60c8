package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IntArrayUtils;

/**
 * Flow-style layout that wraps components into rows. Its preferred size depends on the available
 * width, so nested WrappingLayout containers can be sized to the width their parent offers.
 */
public class WrappingLayout implements LayoutManager
{

   /**
    * These values equal FlowLayout's constants, so FlowLayout alignments can be passed directly.
    */
   public final static int LEFT = 0;
   public final static int CENTER = 1;
   public final static int RIGHT = 2;
   public final static int LEADING = 3;
   public final static int TRAILING = 4;

   protected int align;
   protected int hgap;
   protected int vgap;

   public WrappingLayout()
   {
      this(FlowLayout.CENTER, 5, 5);
   }

   public WrappingLayout(int align)
   {
      this(align, 5, 5);
   }

   public WrappingLayout(int align, int hgap, int vgap)
   {
      // The real value is set by setAlignment below, which also maps LEADING and TRAILING.
      this.align = 0;
      this.hgap = hgap;
      this.vgap = vgap;
      setAlignment(align);
   }

   public int getAlignment()
   {
      return align;
   }

   public void setAlignment(int align)
   {
      // FlowLayout.LEADING is stored as LEFT and TRAILING as RIGHT, so getAlignment then returns
      // LEFT or RIGHT. Other values are stored unchanged.
      switch(align)
      {
         case FlowLayout.LEADING:
            this.align = LEFT;
            break;
         case FlowLayout.TRAILING:
            this.align = RIGHT;
            break;
         default:
            this.align = align;
      }
   }

   public int getHgap()
   {
      return hgap;
   }

   public void setHgap(int hgap)
   {
      this.hgap = hgap;
   }

   public int getVgap()
   {
      return vgap;
   }

   public void setVgap(int vgap)
   {
      this.vgap = vgap;
   }

   /**
    * Returns the preferred dimensions for this layout given the
    * <i>visible</i> components in the specified target container.
    *
    * @param target the container that needs to be laid out
    * @return the preferred dimensions to lay out the subcomponents of the
    *         specified container
    * @see Container
    * @see Container#doLayout
    * @see Container#getPreferredSize()
    * @see Container#getMinimumSize()
    */
   @Override
   public Dimension preferredLayoutSize(Container target)
   {
      // Wraps at the container's current width. At width 0 every visible component is placed on
      // its own row.
      return preferredLayoutSize(target, target.getWidth());
   }

   public Dimension preferredLayoutSize(Container target, int optimalWidth)
   {
      Dimension dim;
      synchronized(target.getTreeLock())
      {
         dim = new Dimension(0, 0);
         int nmembers = target.getComponentCount();
         int[] rowHeights = new int[] { 0 };

         Insets insets = target.getInsets();
         // Converts to the width left for components: the container width minus insets and one
         // hgap on each side.
         optimalWidth -= insets.left + insets.right + hgap * 2;
         int row = 0;
         int maxWidth = 0;
         for(int i = 0; i < nmembers; i++)
         {
            Component m = target.getComponent(i);
            if(m.isVisible())
            {
               // Measured unbounded first, so a nested wrapping container reports its single-row
               // width.
               Dimension d = getPreferredSize(m, Integer.MAX_VALUE);

               if(dim.width + d.width <= optimalWidth)
               {
                  rowHeights[row] = Math.max(rowHeights[row], d.height);
               }
               else
               {
                  // On a wrap the component is remeasured at the row width, letting a nested
                  // wrapping layout fold into rows. It then starts a new row.
                  d = getPreferredSize(m, optimalWidth);
                  rowHeights = Clasz.ints.resizeArray(rowHeights, rowHeights.length + 1);
                  row++;
                  rowHeights[row] = d.height;
                  maxWidth = Math.max(maxWidth, dim.width);
                  dim.width = 0;
               }

               if(dim.width > 0)
               {
                  dim.width += hgap;
               }
               dim.width += d.width;
            }
         }
         dim.width = Math.max(maxWidth, dim.width) + insets.left + insets.right + 2 * hgap;
         // Height is the insets plus all row heights plus one vgap above each row and one below
         // the last. For example, rows of 20 and 30 with vgap 5 and no insets give 50 + 3 * 5 =
         // 65.
         dim.height = insets.top + insets.bottom + IntArrayUtils.sum(rowHeights) + (rowHeights.length + 1) * vgap;
      }
      return dim;
   }

   private static Dimension getPreferredSize(Component m, int optimalWidth)
   {
      // Only JComponents using WrappingLayout get width-constrained sizing; every other component
      // reports its own preferred size.
      if(!(m instanceof JComponent)) return m.getPreferredSize();
      LayoutManager subLayout = ((JComponent) m).getLayout();
      if(!(subLayout instanceof WrappingLayout)) return m.getPreferredSize();
      Dimension optimalDim = ((WrappingLayout) subLayout).preferredLayoutSize((Container) m, optimalWidth);
      // When a width is offered, the reported width is forced to it, so the nested container fills
      // the row, e.g. an offered width of 300 yields width 300.
      if(optimalWidth != Integer.MAX_VALUE) optimalDim.width = optimalWidth;
      return optimalDim;
   }

   /**
    * Returns the minimum dimensions needed to layout the <i>visible</i>
    * components contained in the specified target container.
    *
    * @param target the container that needs to be laid out
    * @return the minimum dimensions to lay out the subcomponents of the
    *         specified container
    * @see #preferredLayoutSize
    * @see Container
    * @see Container#doLayout
    * @see Container#getPreferredSize()
    * @see Container#getMinimumSize()
    */
   @Override
   public Dimension minimumLayoutSize(Container target)
   {
      // The minimum places all visible components on one row; the height is the tallest minimum
      // height.
      Dimension dim;
      synchronized(target.getTreeLock())
      {
         dim = new Dimension(0, 0);
         int nmembers = target.getComponentCount();

         for(int i = 0; i < nmembers; i++)
         {
            Component m = target.getComponent(i);
            if(m.isVisible())
            {
               Dimension d = m.getMinimumSize();
               dim.height = Math.max(dim.height, d.height);
               if(i > 0)
               {
                  dim.width += hgap;
               }
               dim.width += d.width;
            }
         }
         Insets insets = target.getInsets();
         dim.width += insets.left + insets.right + 2 * hgap;
         dim.height += insets.top + insets.bottom + 2 * vgap;
      }
      return dim;
   }

   /**
    * Positions the elements in the specified row according to the alignment, if there is any slack.
    *
    * @param target     the container whose components are moved
    * @param x          the x coordinate
    * @param y          the y coordinate
    * @param width      the width dimensions
    * @param height     the height dimensions
    * @param rowStart   the beginning of the row
    * @param rowEnd     the ending of the row
    * @param ltr        the left-to-right boolean
    * @return the height of the row
    */
   private int moveComponents(Container target, int x, int y, int width, int height,
                              int rowStart, int rowEnd, boolean ltr)
   {
      // Shifts the row start by part of the slack `width`: half for CENTER, e.g. slack 40 gives
      // 20. Right-to-left rows are mirrored below, so LEFT and RIGHT add the slack on the opposite
      // orientation to stay on the same physical side. TRAILING always adds it.
      switch(align)
      {
         case LEFT:
            x += ltr ? 0 : width;
            break;
         case CENTER:
            x += width / 2;
            break;
         case RIGHT:
            x += ltr ? width : 0;
            break;
         case TRAILING:
            x += width;
            break;
      }
      for(int i = rowStart; i < rowEnd; i++)
      {
         Component m = target.getComponent(i);
         if(m.isVisible())
         {
            // Centres each component vertically in the row, e.g. a row 30 high and a component 20
            // high gives an offset of 5.
            int cy = y + (height - m.getHeight()) / 2;
            if(ltr)
            {
               m.setLocation(x, cy);
            }
            else
            {
               m.setLocation(target.getWidth() - x - m.getWidth(), cy);
            }
            x += m.getWidth() + hgap;
         }
      }
      return height;
   }

   /**
    * Lays out the container. This method lets each component take
    * its preferred size by reshaping the components in the
    * target container in order to satisfy the alignment of
    * this layout.
    *
    * @param target the specified component being laid out
    * @see Container
    * @see Container#doLayout
    */
   @Override
   public void layoutContainer(Container target)
   {
      synchronized(target.getTreeLock())
      {
         Insets insets = target.getInsets();
         // Same inner width as preferredLayoutSize, so rows break where the preferred height was
         // computed.
         int optimalWidth = target.getWidth() - (insets.left + insets.right + hgap * 2);
         int nmembers = target.getComponentCount();
         int x = 0;
         int y = insets.top + vgap;
         int rowHeight = 0;
         int rowStart = 0;

         boolean ltr = target.getComponentOrientation().isLeftToRight();

         for(int i = 0; i < nmembers; i++)
         {
            Component m = target.getComponent(i);
            if(m.isVisible())
            {
               // As in preferredLayoutSize, nested wrapping containers are first measured
               // unbounded and remeasured at the row width when they do not fit.
               Dimension d = getPreferredSize(m, Integer.MAX_VALUE);
               if(x == 0 && d.width > optimalWidth) d = getPreferredSize(m, optimalWidth);
               m.setSize(d.width, d.height);

               // The x == 0 test puts at least one component on every row, even one wider than the
               // row, so no row is left empty.
               if(x == 0 || x + d.width <= optimalWidth)
               {
                  if(x > 0)
                  {
                     x += hgap;
                  }
                  x += d.width;
                  rowHeight = Math.max(rowHeight, d.height);
               }
               else
               {
                  Dimension d2 = getPreferredSize(m, optimalWidth);
                  m.setSize(d2.width, d2.height);
                  // Places the finished row [rowStart, i) with slack optimalWidth - x. The current
                  // component opens the next row at its remeasured width.
                  int rh = moveComponents(target, insets.left + hgap, y, optimalWidth - x, rowHeight, rowStart, i, ltr);
                  rowStart = i;
                  rowHeight = d2.height;
                  x = d2.width;
                  y += vgap + rh;
               }
            }
         }
         // The last row is placed after the loop because no later component triggers it.
         moveComponents(target, insets.left + hgap, y, optimalWidth - x, rowHeight, rowStart, nmembers, ltr);
      }
   }

   /**
    * Constraints are not used; layout reads the container's children directly.
    */
   @Override
   public void addLayoutComponent(String name, Component comp)
   {
   }

   @Override
   public void removeLayoutComponent(Component comp)
   {
   }

}
