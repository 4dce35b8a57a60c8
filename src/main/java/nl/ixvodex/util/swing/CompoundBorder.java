/*
 * Stacks several borders on one component: each is painted in array order over the same bounds, so
 * later borders draw on top. The result is opaque only if every border is, and its insets come
 * only from the first border. An empty array makes isBorderOpaque true and getBorderInsets throw
 * ArrayIndexOutOfBoundsException.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

import nl.ixvodex.util.Clasz;

public class CompoundBorder implements Border {
    private final Border[] borders;

    public CompoundBorder(Border[] borders) {
        this.borders = Clasz.borders.copyOfArray(borders);
    }

    public boolean isBorderOpaque() {
        for (Border border : borders) {
            if (!border.isBorderOpaque()) {
                return false;
            }
        }
        return true;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        for (Border border : borders) {
            border.paintBorder(c, g, x, y, width, height);

        }
    }

    public Insets getBorderInsets(Component c) {
        return borders[0].getBorderInsets(c);
    }
}
