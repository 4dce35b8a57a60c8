package nl.ixvodex.util;

import java.awt.Component;
import java.awt.Graphics;

import javax.annotation.concurrent.Immutable;
import javax.swing.Icon;

/**
 * Wraps an icon in a larger canvas and paints it centred, without scaling it.
 */
@Immutable
public final class IconMargin implements Icon {

	private final Icon icon;
	private final int width;
	private final int height;

	/**
	 * Makes target icon bigger, ads margins but not scaling the icon.
	 *
	 * @param icon      the icon to make bigger
	 * @param newWidth  the new icon width
	 * @param newHeight the new icon height
	 */
	public IconMargin(final Icon icon, final int newWidth, final int newHeight) {
		Arguments.require.notNull(icon);
		this.icon = icon;
		// Never shrinks: a newWidth below the icon's own width keeps the icon width, so the
		// margins in paintIcon are never negative.
		width = Math.max(newWidth, icon.getIconWidth());
		height = Math.max(newHeight, icon.getIconHeight());
	}

	@Override
	public int getIconHeight() {
		return height;
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public void paintIcon(final Component component, final Graphics graphics, final int x, final int y) {
		// Odd leftover pixels go right and bottom, e.g. width 20 around a 15 px icon gives x + 2.
		final int xMargin = x + (width - icon.getIconWidth()) / 2;
		final int yMargin = y + (height - icon.getIconHeight()) / 2;
		icon.paintIcon(component, graphics, xMargin, yMargin);
	}
}
