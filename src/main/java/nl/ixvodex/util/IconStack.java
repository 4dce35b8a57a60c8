/*
 * Paints several Swing icons on top of each other in array order, so later icons cover earlier
 * ones. Each icon is centred horizontally and, by default, vertically inside a box as wide as the
 * widest icon and as tall as the tallest. The constructor checks the icons and fixes that size
 * once, and paintIcon works out each icon's offset from it on every paint. The static create
 * method skips the stack when only one of the two icons is given.
 */
package nl.ixvodex.util;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Arrays;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.swing.Icon;

@Immutable
public final class IconStack implements Icon, FastEquals<IconStack> {

	private final int iconHeight;
	private final int iconWidth;
	private final boolean alignVerticalCenter; 
	private final Icon[] icons;

	/**
	 * Creates an IconStacks instance that drops a null icon when the other one is not null.
	 */
	public static Icon create(final Icon icon1, final Icon icon2) {
		if (icon1 != null && icon2 == null) {
			return icon1;
		}
		if (icon2 != null && icon1 == null) {
			return icon2;
		}
		// When both icons are null, this constructor call throws IllegalArgumentException for
		// icons[0]; when both are set, a two-icon stack is built.
		return new IconStack(icon1, icon2);
	}

	public IconStack(final Icon... icons) {
		this(icons, true);
	}

	public IconStack(final Icon[] icons, boolean alignVerticalCenter) {
		Arguments.require.notNull(icons);

		for (int i = 0; i < icons.length; i++) {
			final Icon icon = icons[i];
			if (icon == null) {
				throw new IllegalArgumentException("icons[" + i + "] == null");
			}
			if (icon.getIconWidth() == -1) {
				throw new IllegalArgumentException("icons[" + i + "].getIconWidth() == -1");
			}
		}

		this.icons = ObjectUtils.unsafe(icons);

		int width = 0, height = 0;
		for (final Icon icon : icons) {
			final int iconWidth = icon.getIconWidth();
			if (iconWidth > width) {
				width = iconWidth;
			}
			final int iconHeight = icon.getIconHeight();
			if (iconHeight > height) {
				height = iconHeight;
			}
		}
		this.iconWidth = width;
		this.iconHeight = height;
		this.alignVerticalCenter = alignVerticalCenter;
	}

	@Override
	public int getIconHeight() {
		return iconHeight;
	}

	@Override
	public int getIconWidth() {
		return iconWidth;
	}

	@Override
	public void paintIcon(final Component component, final Graphics graphics, final int x, final int y) {
		for (final Icon icon : icons) {
			// Offsets use integer division, so a 9 wide icon in a 16 wide stack is drawn at x + 3.
			// With alignVerticalCenter false, every icon is top-aligned at y.
			icon.paintIcon(
					component,
					graphics,
					x + (iconWidth - icon.getIconWidth()) / 2,
					y + (alignVerticalCenter ? (iconHeight - icon.getIconHeight()) / 2 : 0));
		}
	}

	@Override
	public boolean equals(@Nullable final Object other) {
		return other instanceof IconStack && fastEquals((IconStack) other);
	}

	@Override
	public boolean fastEquals(@Nullable final IconStack other) {
		if (this == other) {
			return true;
		}

		if (other == null) {
			return false;
		}

		// hashCode depends only on the two dimensions, so stacks of a different size are rejected
		// here before the arrays are compared.
		if (hashCode() != other.hashCode()) {
			return false;
		}

		if (iconHeight != other.iconHeight) {
			return false;
		}

		if (iconWidth != other.iconWidth) {
			return false;
		}

		return Arrays.equals(icons, other.icons);
	}

	@Override
	public int hashCode() {
		int result = iconHeight;
		result = 31 * result + iconWidth;
		return result;
	}
}
