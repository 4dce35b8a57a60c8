package nl.ixvodex.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A square icon of size by size pixels that fills its area with one colour, or paints nothing when
 * the colour is null. Used as a placeholder that keeps the space of a real icon.
 */
public class BlankIcon implements Icon {

    private final Color fillColor;
    private final int size;

    /**
     * An empty 11 by 11 pixel icon.
     */
    public BlankIcon() {
        this(null, 11);
    }

    public BlankIcon(Color color, int size) {
        this.fillColor = color;
        this.size = size;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (fillColor == null) return;
        g.setColor(fillColor);
        g.fillRect(x, y, size, size);
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
