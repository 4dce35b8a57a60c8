package nl.ixvodex.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Creates a filled circle icon given a coloring and desired image size. The (anti aliased) image is created on the fly
 * at the <code>paintIcon()</code> action.
 */
public final class CircleIcon implements Icon {

    private final Color fillColor;
    private final int size;

    public CircleIcon(Color color, int size) {
        this.fillColor = color;
        this.size = size;
    }

    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        Color originalColor = graphics.getColor();

        Graphics2D g2d = (Graphics2D) graphics;
        // These hints are left on the passed Graphics; only the color is restored. The cast
        // requires a Graphics2D.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        g2d.setBackground(this.fillColor);

        graphics.setColor(this.fillColor);
        // Drawn 3 pixels in from x and y. With size 16 the diameter is 11, covering pixels x + 3
        // to x + 14. A size below 6 draws nothing.
        graphics.fillOval(x + 3, y + 3, size - 5, size - 5);
        graphics.setColor(originalColor);
    }

    public int getIconWidth() {
        return size;
    }

    public int getIconHeight() {
        return size;
    }
}
