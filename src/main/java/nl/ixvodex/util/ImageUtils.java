/*
 * Loads images through ImageIO from a buffered stream or a URL connection, and builds
 * BufferedImages by painting an AWT component or by redrawing any Image. Reading turns every
 * failure into an IOException whose message names the virtual file and, for an unknown extension,
 * lists the accepted suffixes. Image creation rethrows out-of-memory errors with the requested
 * pixel size and the heap size added.
 */
package nl.ixvodex.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URLConnection;

import javax.imageio.ImageIO;

import nl.ixvodex.util.io.FastBufferedInputStream;

public final class ImageUtils {
    /**
     * Suffixes of the installed ImageIO readers, taken once at class load; read compares a
     * lowercased file extension against them.
     */
    private static final String[] SUPPORTED_FORMATS = javax.imageio.ImageIO.getReaderFileSuffixes();

    static {
        // Runs before any read, so ImageIO buffers streams in memory instead of in a temporary
        // file; read asserts that this setting still holds.
        ImageIO.setUseCache(false);
    }

    private ImageUtils() {
    }

    public static BufferedImage read(FastBufferedInputStream in) throws IOException {
        try {
            try {
                assert !ImageIO.getUseCache();
                BufferedImage result = ImageIO.read(in);
                // ImageIO.read yields null when no installed reader recognizes the data, and that
                // case is reported the same way as an empty file.
                if (result == null || result.getWidth() < 0 || result.getHeight() < 0)
                    throw new IOException("Empty file");
                return result;
            } finally {
                // The stream is closed whether decoding succeeds or fails.
                in.close();
            }
        } catch (Exception e) {
            String fileName = in.getVirtualFileName();
            String fileExt = FileUtils.getFileExt(fileName);
            // Any failure, including the empty-file case above, is rewrapped: for example
            // "scan.xyz" with no xyz reader gets the list of supported suffixes, while a known
            // suffix gets the cause's message instead.
            if (fileExt != null && !StringArrayUtils.contains(SUPPORTED_FORMATS, fileExt.toLowerCase()))
                throw new IOException("Only " + TextUtils.join(SUPPORTED_FORMATS, ',') + " are supported and not " + fileName);
            throw new IOException("Can not read " + fileName + " " + e.getMessage(), e);
        }
    }

    public static BufferedImage read(URLConnection urlConnection) throws IOException {
        try (FastBufferedInputStream in = FastBufferedInputStream.create(urlConnection.getInputStream(), urlConnection.getURL())) {
            return read(in);
        }
    }

    public static BufferedImage createImage(Component c) {
        // Clearing to the transparent colour first keeps any pixel the component does not paint
        // transparent in the ARGB result.
        BufferedImage image = createBufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        g2.setBackground(ColorUtils.TRANSPARENT_COLOR);
        g2.clearRect(0, 0, c.getWidth(), c.getHeight());
        try {
            c.paint(g2);
        } finally {
            g2.dispose();
        }
        return image;
    }

    public static BufferedImage toBufferedImage(Image image) {
        return toBufferedImage(image, -1);
    }

    public static BufferedImage toBufferedImage(Image image, int imageType) {
        if (image instanceof BufferedImage) {
            BufferedImage bufferedImage = (BufferedImage) image;
            // -1 accepts any type, so a BufferedImage is then returned as the same instance,
            // without copying.
            if (imageType == -1 || bufferedImage.getType() == imageType)
                return bufferedImage;
        }
        BufferedImage bufferedImage = createBufferedImage(image.getWidth(null), image.getHeight(null), imageType == -1 ? BufferedImage.TYPE_INT_ARGB : imageType);
        Graphics g = bufferedImage.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return bufferedImage;
    }

    /**
     * @param imageType see {@link BufferedImage#TYPE_INT_ARGB} etc
     */
    public static BufferedImage createBufferedImage(int width, int height, int imageType) {
        try {
            return new BufferedImage(width, height, imageType);
        } catch (OutOfMemoryError e) {
            // Keeps the original message but adds the requested size, e.g. 4000 x 3000 pixels, and
            // the heap size.
            throw new OutOfMemoryError(String.format("not enough memory to create image of %d x %d pixels for heap size %s%n%s", width, height, ByteSize.toString(MemoryManager.HEAP_SIZE), e.getMessage()));
        }
    }
}
