/*
 * Draws two icons side by side as one icon. The combined width is the sum of both widths, the
 * height is the larger height, and each icon is centred vertically within it.
 */
package nl.ixvodex.util;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public final class LeftAndRightIcons implements Icon
{
    private final int width;
    private final int height;
    private final Icon leftIcon;
    private final Icon rightIcon;

    public Icon getLeftIcon()
    {
        return leftIcon;
    }

    public Icon getRightIcon()
    {
        return rightIcon;
    }

    public LeftAndRightIcons(Icon leftIcon, Icon rightIcon)
    {
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        width = leftIcon.getIconWidth() + rightIcon.getIconWidth();
        height = Math.max(leftIcon.getIconHeight(), rightIcon.getIconHeight());
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        // For example, a 16-pixel-high left icon beside a 24-pixel-high right icon is drawn at
        // offset (24 - 16) / 2 = 4.
        leftIcon.paintIcon(c, g, x, y + (height - leftIcon.getIconHeight()) / 2);
        rightIcon.paintIcon(c, g, x + leftIcon.getIconWidth(), y + (height - rightIcon.getIconHeight()) / 2);
    }

    public int getIconWidth()
    {
        return width;
    }

    public int getIconHeight()
    {
        return height;
    }
}
