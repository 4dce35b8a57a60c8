/*
 * Builds, converts, scales and caches Swing icons. Resource icons are looked up by getIcon in a
 * concurrent set keyed by class, directory and name. On a miss the resource is loaded, decoded
 * through the reader installed with setSvgIconReader for SVG or through ImageUtils otherwise, run
 * through the current icon adapter, and interned. Load failures yield LOAD_FAILED_ICON, which is
 * cached like any other result. setIconAdapter and clearIconCache empty both the set and the
 * lazily built blank icon, so later requests are rebuilt with the current adapter.
 */
package nl.ixvodex.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.NoSuchFileException;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nl.ixvodex.util.io.AsynchronousInputStream;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.swing.BlankIcon;
import nl.ixvodex.util.swing.CircleIcon;
import nl.ixvodex.util.swing.SwingUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class IconUtils {
	private static final Logger log = LogManager.getLogger();
	/**
	 * Built lazily by getBlankIcon and reset to null by clearIconCache.
	 */
	private static BufferedImageIcon blankIcon = null;

	/**
	 * Cache entry for one loaded resource icon; its hash is fixed at construction from the same
	 * three keys that the equality checks compare.
	 */
	private static final class ResourceIcon extends Entry<ResourceIcon> {
		private static final Clasz<ResourceIcon> clasz = Clasz.get(ResourceIcon.class);
		private final Class<?> clz;
		private final String iconDir;
		private final String iconName;
		private final BufferedImageIcon icon;

		private ResourceIcon(final Class<?> clz, final String iconDir, final String iconName, final BufferedImageIcon icon) {
			super(calculateHashCode(clz, iconDir, iconName));
			this.clz = clz;
			this.iconDir = iconDir;
			this.iconName = iconName;
			this.icon = icon;
		}

		@Override
		public boolean fastEquals(@Nullable final ResourceIcon other) {
			// A null never matches, and classes are compared by identity, so the same class name
			// from another class loader is a different key.
			if (other == null) {
				return false;
			} else if (clz != other.clz) {
				return false;
			} else if (TextUtils.equals(iconDir, other.iconDir)) {
				return TextUtils.equals(iconName, other.iconName);
			}
			return false;
		}

		private boolean equals(final Class<?> clz, final String iconDir, final String iconName) {
			if (clz != this.clz) {
				return false;
			} else if (TextUtils.equals(iconDir, this.iconDir)) {
				return TextUtils.equals(iconName, this.iconName);
			}
			return false;
		}

		/**
		 * Calls dir.hashCode() and name.hashCode() directly, so a null directory or name throws
		 * NullPointerException here before any lookup.
		 */
		private static int calculateHashCode(final Class<?> clz, final String dir, final String name) {
			return Entry.hash(31 * (31 * clz.hashCode() + dir.hashCode()) + name.hashCode());
		}

		@Override
		public String toString() {
			return iconName;
		}
	}

	private static final ConcurrentEntrySet<ResourceIcon> RESOURCE_ICONS = new ConcurrentEntrySet<>(ResourceIcon.clasz);

	/**
	 * Defaults to wrapping the icon as a BufferedImageIcon; the static block or setIconAdapter can
	 * replace it.
	 */
	private static Function<Icon, ImageIcon> iconAdapter = IconUtils::toBufferedImageIcon;
	/**
	 * Stays null until setSvgIconReader is called or the static block copies a reader in;
	 * createIcon refuses .svg streams while it is null.
	 */
	private static BiFunction<InputStream, String, Icon> svgIconReader = null;
	public static final BufferedImageIcon LOAD_FAILED_ICON;

	static {
		LOAD_FAILED_ICON = toBufferedImageIcon(new CircleIcon(Color.RED, 16));

		// When loaded by the BinDirClassLoader, share the adapter and reader of the system class loader's copy
		if (TextUtils.equals(IconUtils.class.getClassLoader().getClass().getName(), BinDirClassLoader.class.getName())) {
			try {
				// Reads both fields through reflection from the copy of this class loaded by the
				// system class loader; any failure is logged and the defaults above are kept.
				final Class iconUtilsClass = ClassLoader.getSystemClassLoader().loadClass(IconUtils.class.getName());

				@SuppressWarnings("unchecked")
				final Function<Icon, ImageIcon> iconAdapter = (Function) ReflectionUtils.getStatic(iconUtilsClass.getDeclaredField("iconAdapter"));
				IconUtils.iconAdapter = iconAdapter;

				@SuppressWarnings("unchecked")
				final BiFunction<InputStream, String, Icon> svgIconReader = (BiFunction) ReflectionUtils.getStatic(
						iconUtilsClass.getDeclaredField("svgIconReader"));
				IconUtils.svgIconReader = svgIconReader;

			} catch (final Exception e) {
				log.error(e);
			}
		}
	}

	private IconUtils() {
	}

	public static ImageIcon applyImageFilter(final ImageIcon icon, final ImageFilter filter) {
		final FilteredImageSource src = new FilteredImageSource(icon.getImage().getSource(), filter);
		final Image image = Toolkit.getDefaultToolkit().createImage(src);

		if (icon instanceof BufferedImageIcon) {
			return new BufferedImageIcon(image, icon.getDescription());
		} else {
			return new ImageIcon(image, icon.getDescription());
		}
	}

	/**
	 * At exactly 100 the same icon is returned. Otherwise scaling truncates: a 15 pixel image at
	 * 50 percent becomes 7 pixels (15 * 50 / 100). The result keeps the BufferedImageIcon type of
	 * its input.
	 */
	public static ImageIcon getScaledInstance(final ImageIcon icon, final int scalePercentage) {
		if (scalePercentage == 100) {
			return icon;
		}

		final Image image = icon.getImage();
		final Image scaledInstance = image.getScaledInstance(
				image.getWidth(null) * scalePercentage / 100, image.getHeight(null) * scalePercentage / 100,
				Image.SCALE_SMOOTH);

		if (icon instanceof BufferedImageIcon) {
			return new BufferedImageIcon(scaledInstance, icon.getDescription() + " rescaled");
		} else {
			return new ImageIcon(scaledInstance, icon.getDescription() + " rescaled");
		}

	}

	public static Icon getScaledInstance(final Icon icon, final int scalePercentage, final String name) {
		if (scalePercentage == 100) {
			return icon;
		}

		// Icons that are not ImageIcons are first painted into a full-size BufferedImage, so
		// toIcon then returns a BufferedImageIcon for them.
		return toIcon(getImage(icon), scalePercentage, name);
	}

	private static ImageIcon toIcon(final Image image, final int scalePercentage, final String name) {
		final Image scaledImage = image.getScaledInstance(
				image.getWidth(null) * scalePercentage / 100, image.getHeight(null) * scalePercentage / 100,
				Image.SCALE_SMOOTH);

		if (image instanceof BufferedImage) {
			return new BufferedImageIcon(scaledImage, name + " rescaled");
		} else {
			return new ImageIcon(scaledImage, name + " rescaled");
		}
	}

	private static Image getImage(final Icon icon) {
		if (icon instanceof ImageIcon) {
			return ((ImageIcon) icon).getImage();
		}
		return toBufferedImage(icon, 100);
	}

	public static BufferedImageIcon toBufferedImageIcon(final Icon icon, final int scalePercentage) {
		return new BufferedImageIcon(toBufferedImage(icon, scalePercentage), icon.toString());
	}

	public static BufferedImage toBufferedImage(final Icon icon) {
		return toBufferedImage(icon, 100);
	}

	/**
	 * Copies the specified icon paint to a buffered image, which can be used for a transparent java.awt.Component so to make it have an
	 * icon background.
	 *
	 * @param icon icon to use.
	 * @param sPrc the scale percentage. Use 100 for no scaling of the icon.
	 * @return buffered image copy of the icon paint (with scaling)
	 */
	public static BufferedImage toBufferedImage(final Icon icon, final int sPrc) {
		// Only this unscaled fast path hands back the icon's own image; every other case paints
		// into a new image.
		if (icon instanceof BufferedImageIcon && sPrc == 100) {
			return ((BufferedImageIcon) icon).getImage();
		}

		// Dimensions round up, unlike getScaledInstance: a 15 pixel icon at 50 percent gives an 8
		// pixel image, the ceiling of 7.5.
		final BufferedImage image = ImageUtils.createBufferedImage(
				MathUtils.ceil((icon.getIconWidth() * sPrc / 100.)),
				MathUtils.ceil((icon.getIconHeight() * sPrc / 100.)), Transparency.BITMASK);
		final Graphics2D g = (Graphics2D) image.getGraphics();
		// paintIcon needs a Component, so this empty anonymous one serves only as the context for
		// painting.
		final Component cp = new Component() {
		};
		if (sPrc != 100) {
			// The scale is applied to the graphics, so the icon paints at its own size and the
			// transform shrinks or grows it to fit the image.
			g.transform(new AffineTransform(sPrc / 100., 0, 0, sPrc / 100., 0, 0));
		}

		cp.setBackground(ColorUtils.TRANSPARENT_COLOR);// Just in case the icon doesn't paint a background.
		icon.paintIcon(cp, g, 0, 0);
		g.dispose();
		return image;
	}

	/**
	 * Decodes an image from the specified stream.
	 *
	 * @param fis input stream with icon image data
	 * @return newly loaded icon
	 * @throws IOException if the file has an illegal format
	 */
	public static BufferedImageIcon createIcon(final FastBufferedInputStream fis) throws IOException {
		if (TextUtils.endsWithIgnoreCase(fis.getVirtualFileName(), ".svg")) {
			// Fails here unless an SVG reader has been installed with setSvgIconReader or copied
			// in by the static block.
			ExceptionUtils.illegalStateWhen(svgIconReader == null, "First call IconUtils.setSvgIconReader");
			return createIcon(svgIconReader.apply(fis, fis.getVirtualFileName()));
		} else {
			return createIcon(new BufferedImageIcon(ImageUtils.read(fis), fis.getVirtualFileName()));
		}
	}

	/**
	 * Creates an icon wrapping the specified icon.
	 *
	 * @param icon icon to convert
	 * @return newly created icon
	 * @throws IOException if the conversion fails
	 */
	public static BufferedImageIcon createIcon(final Icon icon) throws IOException {
		try {
			// Any exception from the adapter, checked or unchecked, surfaces as IOException, which
			// loadIcon treats as a corrupt resource.
			return toBufferedImageIcon(iconAdapter.apply(icon));
		} catch (final Exception e) {
			throw new IOException(e);
		}
	}

	public static BufferedImageIcon getIcon(final Class<?> clz, final String iconDir, final String iconName) {
		final int hash = ResourceIcon.calculateHashCode(clz, iconDir, iconName);
		// The hash narrows the search and the predicate confirms class, directory and name, so no
		// probe entry is built on a hit.
		final ResourceIcon icon = RESOURCE_ICONS.get(hash, icon_ -> icon_.equals(clz, iconDir, iconName));
		if (icon != null) {
			return icon.icon;
		}

		// On a miss the icon is loaded before interning. The icon of the entry that intern returns
		// is handed back, which need not be the one just loaded.
		return RESOURCE_ICONS.intern(new ResourceIcon(clz, iconDir, iconName, loadIcon(clz, iconDir, iconName))).icon;
	}

	public static java.awt.Cursor getCursor(final Class<?> clz, final String iconDir, final String iconName, final int xHotSpotPrc,
			final int yHotSpotPrc) {
		// No cursor can be made without a display, so callers get null in headless mode.
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}

		final BufferedImageIcon icon = getIcon(clz, iconDir, iconName);
		final BufferedImage img = icon.getImage();
		// Checks that the resource already has the platform's best cursor height, except for the
		// fallback icon.
		assert icon == LOAD_FAILED_ICON
				|| img.getHeight() == Toolkit.getDefaultToolkit().getBestCursorSize(img.getWidth(), img.getHeight()).height;
		// Hot spot percentages map onto pixels: 50 and 50 on a 32 by 32 image give the point (16,
		// 16).
		return Toolkit.getDefaultToolkit().createCustomCursor(
				img,
				new Point(img.getWidth() * xHotSpotPrc / 100, img.getHeight() * yHotSpotPrc / 100),
				iconName);
	}

	public static BufferedImageIcon getBlankIcon() {
		BufferedImageIcon icon = blankIcon;
		if (icon != null) {
			return icon;
		}
		try {
			// The blank icon is 15 pixels scaled by SwingUtils.scale, and it passes through
			// createIcon so the current icon adapter applies to it.
			icon = createIcon(toBufferedImageIcon(new BlankIcon(ColorUtils.TRANSPARENT_COLOR, SwingUtils.scale(15))));
			blankIcon = icon;
			return icon;
		} catch (final IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static BufferedImageIcon loadIcon(final Class<?> clz, final String iconDir, final String iconName) {
		final URL url = SystemUtils.getResource(clz, iconDir + '/' + iconName);
		//noinspection OverlyBroadCatchBlock
		try (AsynchronousInputStream ais = new AsynchronousInputStream(url)) {
			// A missing resource and any other load or decode failure both return
			// LOAD_FAILED_ICON, which getIcon then caches under the same key.
			return createIcon(ais);
		} catch (NoSuchFileException | FileNotFoundException e) {
			log.error("Icon resource %s/%s not found", iconDir, iconName);
			return LOAD_FAILED_ICON;
		} catch (final Exception e) {
			log.error("Corrupt Icon resource %s/%s", iconDir, iconName);
			return LOAD_FAILED_ICON;
		}
	}

	/**
	 * Sets the paint conversion applied to created icons and clears the icon cache.
	 *
	 * @param iconAdapter paint conversion service
	 */
	public static void setIconAdapter(final Function<Icon, ImageIcon> iconAdapter) {
		IconUtils.iconAdapter = iconAdapter;
		// The cache is cleared so that icons built with the previous adapter are loaded again
		// through the new one.
		clearIconCache();
	}

	public static void setSvgIconReader(final BiFunction<InputStream, String, Icon> svgIconReader) {
		IconUtils.svgIconReader = svgIconReader;
	}

	public static int getTransparency(final Icon icon) {
		// Icons whose transparency cannot be read from a BufferedImage are treated as TRANSLUCENT,
		// the most permissive value.
		if (!(icon instanceof ImageIcon)) {
			return Transparency.TRANSLUCENT;
		}

		final Image image = ((ImageIcon) icon).getImage();
		if (!(image instanceof BufferedImage)) {
			return Transparency.TRANSLUCENT;
		}

		return ((BufferedImage) image).getTransparency();
	}

	public static int getTransparency(final Icon[] icons) {
		int transparency = Transparency.OPAQUE;
		for (final Icon icon : icons) {
			if (icon != null) {
				// Math.max works because Transparency orders OPAQUE (1) < BITMASK (2) <
				// TRANSLUCENT (3). Nulls are skipped, and an empty array gives OPAQUE.
				transparency = Math.max(transparency, getTransparency(icon));
			}
		}
		return transparency;
	}

	public static Dimension getMaxSize(final Icon[] icons) {
		// Null entries are skipped; an empty or all-null array gives 0 by 0.
		int maxWidth = 0, maxHeight = 0;
		for (final Icon icon : icons) {
			if (icon != null) {
				maxHeight = Math.max(maxHeight, icon.getIconHeight());
				maxWidth = Math.max(maxWidth, icon.getIconWidth());
			}
		}
		return new Dimension(maxWidth, maxHeight);
	}

	public static Icon createRectangleIcon(final Color fillColor, final Color lineColor, final int width,
			final int height) {
		return new Icon() {
			@Override
			public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
				g.setColor(fillColor);
				g.fillRect(x, y, width, height);
				g.setColor(lineColor);
				// The outline is drawn one pixel short in each direction so it stays inside the
				// width by height fill.
				g.drawRect(x, y, width - 1, height - 1);
			}

			@Override
			public int getIconWidth() {
				return width;
			}

			@Override
			public int getIconHeight() {
				return height;
			}
		};
	}

	public static String getDescription(final Icon icon) {
		return icon instanceof ImageIcon ? ((ImageIcon) icon).getDescription() : "";
	}

	public static BufferedImageIcon toBufferedImageIcon(final Icon icon) {
		// Icons that are already buffered are returned as they are; others are wrapped with their
		// ImageIcon description, or an empty one.
		return icon instanceof BufferedImageIcon ? (BufferedImageIcon) icon : new BufferedImageIcon(icon, getDescription(icon));
	}

	public static BufferedImageIcon toDisabledImageIcon(final Icon scaledIcon) {
		// The icon is first painted to a BufferedImage so that any Icon can be greyed by
		// GrayFilter.
		final Image img = GrayFilter.createDisabledImage(toBufferedImage(scaledIcon));
		return new BufferedImageIcon(img, getDescription(scaledIcon));
	}

	public static void clearIconCache() {
		RESOURCE_ICONS.clear();
		blankIcon = null;
	}
}
