/*
 * Paints the drop-down arrow as a small filled triangle in the look-and-feel menu foreground
 * colour. It is placed just right of buttonDimension.width rather than at the x argument.
 */
package nl.ixvodex.util.swing.dropdownbutton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

import nl.ixvodex.util.swing.SwingUtils;

public final class SmallDownArrow implements Icon {

    private final Dimension buttonDimension;
    private final Dimension arrowDimension;

    private final Color arrowColor = UIManager.getLookAndFeelDefaults().getColor("Menu.foreground");

    public SmallDownArrow(Dimension buttonDimension, Dimension arrowDimension) {
        this.buttonDimension = buttonDimension;
        this.arrowDimension = arrowDimension;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(arrowColor);
        // With width 24 and scale 1, the points are (25,y), (31,y) and (28,y+3): a downward
        // triangle 6 pixels wide.
        g.fillPolygon(
                new int[]{buttonDimension.width + SwingUtils.scale(1), buttonDimension.width + SwingUtils.scale(7), buttonDimension.width + SwingUtils.scale(4)},
                new int[]{y, y, y + SwingUtils.scale(3)}, 3);
    }

    public int getIconWidth() {
        return arrowDimension.width;
    }

    public int getIconHeight() {
        return 4;
    }
}
