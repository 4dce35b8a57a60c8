/*
 * Label UI that draws a JLabel's icon and text turned a quarter turn, clockwise or
 * counter-clockwise. The preferred size is the horizontal one with width and height swapped, and
 * paint lays out in a view rectangle with swapped dimensions, rotates the graphics, paints and
 * restores the transform. The rectangles and insets are scratch state rewritten at the start of
 * every paint.
 */
package nl.ixvodex.util.swing;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

public final class VerticalLabelUI extends BasicLabelUI {

    private final Rectangle paintIconRectangle = new Rectangle();
    private final Rectangle paintTextRectangle = new Rectangle();
    private final Rectangle paintViewRectangle = new Rectangle();
    private Insets paintViewInsets = new Insets(0, 0, 0, 0);
    protected boolean clockwise;

    // Replaces the shared instance inherited from BasicLabelUI.
    static {
        labelUI = new VerticalLabelUI(false);
    }

    public VerticalLabelUI(boolean clockwise) {
        this.clockwise = clockwise;
    }

    @Override
    public Dimension getPreferredSize(JComponent component) {
        Dimension dimension = super.getPreferredSize(component);

        // An 80 by 16 horizontal size becomes 16 by 80.
        return new Dimension(dimension.height, dimension.width);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        JLabel label = (JLabel) c;
        String text = label.getText();
        Icon icon = (label.isEnabled()) ? label.getIcon() : label.getDisabledIcon();

        if (icon == null && text == null) return;

        FontMetrics fontMetrics = g.getFontMetrics();
        paintViewInsets = c.getInsets(paintViewInsets);
        paintViewRectangle.x = paintViewInsets.left;
        paintViewRectangle.y = paintViewInsets.top;
        // Width and height swap because layout happens in rotated space: a 20 by 100 component
        // with 2-pixel insets yields a 96 by 16 view.
        paintViewRectangle.height = c.getWidth() - (paintViewInsets.left + paintViewInsets.right);
        paintViewRectangle.width = c.getHeight() - (paintViewInsets.top + paintViewInsets.bottom);
        // Cleared so layoutCL starts each paint from empty rectangles.
        paintIconRectangle.x = paintIconRectangle.y = paintIconRectangle.width = paintIconRectangle.height = 0;
        paintTextRectangle.x = paintTextRectangle.y = paintTextRectangle.width = paintTextRectangle.height = 0;

        String clippedText = layoutCL(label, fontMetrics, text, icon, paintViewRectangle, paintIconRectangle, paintTextRectangle);

        final Graphics2D graphics2D = (Graphics2D) g;
        AffineTransform transform = graphics2D.getTransform();
        if (clockwise) {
            // A layout point (x, y) lands at (width - y, x), so layout x runs down the component.
            graphics2D.rotate(Math.PI / 2);
            graphics2D.translate(0, -c.getWidth());
        } else {
            // Here (x, y) lands at (y, height - x), so layout x runs up from the bottom.
            graphics2D.rotate(Math.PI / -2);
            graphics2D.translate(-c.getHeight(), 0);
        }

        if (icon != null) {
            icon.paintIcon(c, g, paintIconRectangle.x, paintIconRectangle.y);
        }

        if (text != null) {
            int textX = paintTextRectangle.x;
            // Text is drawn at its baseline, one ascent below the top of its rectangle.
            int textY = paintTextRectangle.y + fontMetrics.getAscent();

            if (label.isEnabled()) {
                paintEnabledText(label, g, clippedText, textX, textY);
            } else {
                paintDisabledText(label, g, clippedText, textX, textY);
            }
        }

        // Restores the saved transform so later painting by the component is not rotated.
        graphics2D.setTransform(transform);
    }
}
