/*
 * Renders filled, antialiased circles into one shared ARGB image and turns each into a byte mask
 * with one value per pixel. Masks are built lazily per index into symbolSizes and kept in
 * cachedMasks, so each size is drawn at most once, while the image and the pixel buffer are reused
 * for every draw.
 */
package nl.ixvodex.util;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import static java.awt.Color.BLACK;
import static java.awt.Color.WHITE;
import static java.awt.RenderingHints.KEY_ALPHA_INTERPOLATION;
import static java.awt.RenderingHints.KEY_ANTIALIASING;
import static java.awt.RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED;
import static java.awt.RenderingHints.VALUE_ANTIALIAS_ON;
import static java.awt.image.BufferedImage.TYPE_INT_ARGB;
import static nl.ixvodex.util.Arguments.require;
import static nl.ixvodex.util.ImageUtils.createBufferedImage;

public final class CircleBitmapMaskFactory {
    private final BitmapMask[] cachedMasks;
    private final int[] symbolSizes;
    private final BufferedImage bufferedImage;
    private final int[] rgbsBuffer;

    public CircleBitmapMaskFactory(final int[] symbolSizes) {
        require.notNull(symbolSizes);
        this.symbolSizes = Clasz.ints.copyOfArray(symbolSizes);
        cachedMasks = new BitmapMask[symbolSizes.length];
        // The last entry of symbolSizes sets the side of the shared image at five times that
        // value; an empty array fails here with ArrayIndexOutOfBoundsException.
        final int size = 5 * symbolSizes[symbolSizes.length-1];
        bufferedImage = createBufferedImage(size, size, TYPE_INT_ARGB);
        rgbsBuffer = new int[size*size];
    }

    public BitmapMask getMask(final int symbolSizeIndex) {
        BitmapMask mask = cachedMasks[symbolSizeIndex];
        if (mask== null) {
            mask = create(symbolSizes[symbolSizeIndex]);
            cachedMasks[symbolSizeIndex] = mask;
        }
        return mask;
    }

    private BitmapMask create(final int symbolSize) {
        final Graphics2D g = bufferedImage.createGraphics();
        try {
            g.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON);
            g.setRenderingHint(KEY_ALPHA_INTERPOLATION, VALUE_ALPHA_INTERPOLATION_SPEED);

            g.setBackground(BLACK);
            // Only the top-left symbolSize square is cleared and later read, so pixels left
            // outside it by an earlier, larger circle do not matter.
            g.clearRect(0, 0, symbolSize, symbolSize);

            g.setColor(WHITE);
            g.setStroke(new BasicStroke(1));
            g.fillOval(0, 0, symbolSize, symbolSize);
        } finally {
            g.dispose();
        }

        bufferedImage.getRGB(0, 0, symbolSize, symbolSize, rgbsBuffer, 0, symbolSize);

        final byte[] mask = new byte[symbolSize*symbolSize];
        for (int i = 0, length = symbolSize*symbolSize; i < length; i++) {
            // Keeps the low byte, the blue channel: 0 for the black background, 255 for white
            // (cast to byte as -1), and values in between on antialiased edges. For symbolSize 4,
            // getRGB fills rgbsBuffer[0..15] row by row with a row width of 4.
            mask[i] = (byte)(rgbsBuffer[i] & 0xff);
        }
        return new BitmapMask(mask, symbolSize/2, symbolSize/2, symbolSize, symbolSize);
    }
}
