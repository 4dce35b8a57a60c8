/*
 * java.awt.Color carrying a name that toString returns. The static get methods look colours up by
 * name through HtmlColors.
 */
package nl.ixvodex.util;

import java.awt.Color;

public final class HtmlColor extends Color {

	public static final Clasz<HtmlColor> clasz = Clasz.get(HtmlColor.class);

	private final String name;

	public HtmlColor(final String name, final int rgb) {
		super(rgb);

		this.name = name;
	}

	public HtmlColor(final String name, final int rgb, final boolean alpha) {
		// With alpha true, bits 24-31 of rgb supply the alpha component; otherwise alpha is fully
		// opaque.
		super(rgb, alpha);

		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean nameEquals(final String name) {
		return TextUtils.equals(this.name, name);
	}

	@Override
	public String toString() {
		return name;
	}

	public static HtmlColor get(final String name) {
		return HtmlColors.get(name);
	}

	/**
	 * Returns defaultColor when the name is null or unknown.
	 */
	public static HtmlColor get(final String name, final HtmlColor defaultColor) {
		final HtmlColor res = HtmlColors.get(name);
		return res == null ? defaultColor : res;
	}
}
