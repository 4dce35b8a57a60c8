package nl.ixvodex.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.annotation.concurrent.Immutable;
import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icon using a {@link BufferedImage} instead of default ImageIcon.
 */
@Immutable
public final class BufferedImageIcon extends ImageIcon {

    static {
        // keep ImageIO stream caching in memory instead of in a cache file
        ImageIO.setUseCache(false);
    }

    /**
     * The image is kept as a BufferedImage so getImage can return it without conversion.
     */
    private final BufferedImage bufferedImage;
    /**
     * Width and height are read once at construction and returned unchanged afterwards.
     */
    private final int imageWidth;
    private final int imageHeight;

    /**
     * Constructor.
     *
     * @param image image used as icon
     * @param name  name of this icon
     */
    public BufferedImageIcon(final Image image, final String name) {
        this.bufferedImage = ImageUtils.toBufferedImage(image);
        this.imageWidth = bufferedImage.getWidth();
        this.imageHeight = bufferedImage.getHeight();
        setDescription(name);
    }

    /**
     * Constructor.
     *
     * @param icon the base icon
     * @param name name of this icon
     */
    public BufferedImageIcon(final Icon icon, final String name) {
        // Without a size, the icon is converted at size 100.
        this(icon, 100, name);
    }

    /**
     * Constructor.
     *
     * @param icon the base icon
     * @param size the size of the converted icon image.
     * @param name name of this icon
     */
    public BufferedImageIcon(final Icon icon, final int size, final String name) {
        this.bufferedImage = IconUtils.toBufferedImage(icon, size);
        this.imageWidth = bufferedImage.getWidth();
        this.imageHeight = bufferedImage.getHeight();
        // A null or empty name falls back to the icon's toString as the description.
        setDescription(name != null && !name.isEmpty() ? name : icon.toString());
    }

    /**
     * Constructor.
     *
     * @param image image used as icon
     * @param name  name of this icon
     */
    public BufferedImageIcon(final BufferedImage image, final String name) {
        // The single-argument constructor sets no description, so it is set here afterwards.
        this(image);
        setDescription(name);
    }

    /**
     * Constructor.
     *
     * @param bufferedImage the buffered image
     */
    public BufferedImageIcon(final BufferedImage bufferedImage) {
        this.bufferedImage = bufferedImage;
        this.imageWidth = bufferedImage.getWidth();
        this.imageHeight = bufferedImage.getHeight();
    }

    /**
     * Returns the name of this image, which is set to the description of this icon.
     *
     * @return the name of this image, which is set to the description of this icon.
     */
    public String getIconName() {
        return getDescription();
    }

    /**
     * Narrows ImageIcon's Image return type to BufferedImage, so callers get the stored image
     * without casting.
     */
    @Override
    public BufferedImage getImage() {
        return bufferedImage;
    }

    /**
     * Returns the icon's width.
     *
     * @return an int containing the fixed width of this icon
     */
    @Override
    public int getIconWidth() {
        return imageWidth;
    }

    /**
     * Returns the icon's height.
     *
     * @return an int containing the fixed height of this icon
     */
    @Override
    public int getIconHeight() {
        return imageHeight;
    }

    /**
     * Paints the icon. The top-left corner of the icon is drawn at the point (x, y) in the coordinate space of the graphics context g.
     *
     * @param c the component to repaint.
     * @param g the graphics context.
     * @param x the X coordinate of the icon's top-left corner .
     * @param y the Y coordinate of the icon's top-left corner.
     */
    @Override
    public synchronized void paintIcon(final Component c, final Graphics g, final int x, final int y) {
        // Draws the stored buffered image, because these constructors never pass an image to
        // ImageIcon itself. The component serves as the image observer.
        g.drawImage(bufferedImage, x, y, c);
    }
}
