/*
 * Builds and caches rotated bitmap masks for arrow symbols. Each factory method supplies an arrow
 * polygon and a wider extent polygon, in units where 100 is one full symbol size. getMask scales
 * both to the requested size and rotates them, then has createMask draw each into one shared ARGB
 * image, and attaches the extent mask to the arrow mask. The image, pixel buffer and point buffers
 * are reused by every call, so calls must not overlap.
 */
package nl.ixvodex.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public final class ArrowBitmapMaskFactory {
    private final int[] rgbsBuffer;
    /**
     * Lazily filled cache, one row per symbol size and one slot per 3-degree step; a slot stays
     * null until getMask first builds it.
     */
    private final BitmapMask[][] cachedArrowMasks;
    private final BufferedImage bufferedImage;
    private final int[] symbolSizes;
    private final int[] arrowXs;
    private final int[] arrowYs;
    private final int[] extentXs;
    private final int[] extentYs;
    private final int[] xsBuffer;
    private final int[] ysBuffer;

    public static ArrowBitmapMaskFactory createWindArrowBitmapMaskFactory(int[] symbolSizes) {
        // Wind arrow: a notched outline around the origin, with an extent that is a 120 by 80
        // rectangle centred on it.
        int[] arrowXs = new int[]{50, -50, 50, 0};
        int[] arrowYs = new int[]{30, 0, -30, 0};
        int[] extentXs = new int[]{60, -60, -60, 60};
        int[] extentYs = new int[]{40, 40, -40, -40};
        return new ArrowBitmapMaskFactory(symbolSizes, arrowXs, arrowYs, extentXs, extentYs);

    }

    public static ArrowBitmapMaskFactory createFlowArrowBitmapMaskFactory(int[] symbolSizes) {
        int[] arrowXs = new int[]{0, -72, -72, -100, -72, -72, 0};
        int[] arrowYs = new int[]{3, 3, 14, 0, -14, -3, -3};
        int[] extentXs = new int[]{-140, 40, 40, -140};
        int[] extentYs = new int[]{40, 40, -40, -40};
        return new ArrowBitmapMaskFactory(symbolSizes, arrowXs, arrowYs, extentXs, extentYs);
    }

    public static ArrowBitmapMaskFactory createFlowArrowHeadBitmapMaskFactory(int[] symbolSizes) {
        int[] arrowXs = new int[]{0, -56, 0};
        int[] arrowYs = new int[]{14, 0, -14};
        int[] extentXs = new int[]{-90, 90, 90, -90};
        int[] extentYs = new int[]{30, 30, -30, -30};
        return new ArrowBitmapMaskFactory(symbolSizes, arrowXs, arrowYs, extentXs, extentYs);
    }

    private ArrowBitmapMaskFactory(int[] symbolSizes, int[] arrowXs, int[] arrowYs, int[] extentXs, int[] extentYs) {
        Arguments.require
                .notNull(symbolSizes)
                .notNull(arrowXs)
                .notNull(extentXs)
                .notNullAndLengthOf(arrowXs.length, arrowYs)
                .notNullAndLengthOf(extentXs.length, extentYs)
                .min(3, arrowXs.length);
        this.symbolSizes = Clasz.ints.copyOfArray(symbolSizes);
        // 360 / 3 + 1 = 121 slots per size, while normalized angles 0 to 359 map only to indexes 0
        // to 119.
        this.cachedArrowMasks = new BitmapMask[symbolSizes.length][360 / 3 + 1];
        // The image and pixel buffer are sized once from the last entry of symbolSizes, at least
        // 20: a last size of 40 gives a 200 by 200 image.
        int imageSize = 5 * Math.max(20, symbolSizes[symbolSizes.length - 1]);
        this.bufferedImage = ImageUtils.createBufferedImage(imageSize, imageSize, BufferedImage.TYPE_INT_ARGB);
        this.rgbsBuffer = new int[imageSize * imageSize];

        this.arrowXs = arrowXs;
        this.arrowYs = arrowYs;
        this.extentXs = extentXs;
        this.extentYs = extentYs;

        int max = Math.max(arrowXs.length, extentXs.length);
        xsBuffer = new int[max];
        ysBuffer = new int[max];
    }

    public BitmapMask getMask(int sizeIndex, int angle) {
        int normalizedAngle = angle % 360;
        if (normalizedAngle < 0) normalizedAngle += 360;
        if (sizeIndex >= cachedArrowMasks.length) sizeIndex = 0;
        BitmapMask[] masks = cachedArrowMasks[sizeIndex];

        // Angles share a slot in 3-degree steps, and the slot keeps the mask for the first angle
        // asked: after a call with 7, calls with 6 or 8 return the mask rotated by 7.
        int angleIndex = normalizedAngle / 3;
        if (angleIndex >= masks.length) angleIndex = 0;

        BitmapMask mask = masks[angleIndex];
        if (mask != null) return mask;

        int symbolSize = symbolSizes[sizeIndex];
        int max = Math.max(symbolSize, 20);
        // The extent is scaled by max(symbolSize, 20), so at size 10 it is drawn as if size 20
        // while the arrow uses 10. It is built first because the arrow mask holds it.
        BitmapMask extentMask = createMask(extentXs, extentYs, max, normalizedAngle, null);
        BitmapMask arrowMask = createMask(arrowXs, arrowYs, symbolSize, normalizedAngle, extentMask);
        return cachedArrowMasks[sizeIndex][angleIndex] = arrowMask;
    }

    private BitmapMask createMask(int[] xs, int[] ys, int symbolSize, int angle, BitmapMask extentMask) {
        double angleRad = Math.toRadians(angle);
        double symbolSizeFactor = symbolSize / 100D;

        for (int j = 0; j < xs.length; j++) {
            int x = xs[j];
            int y = ys[j];
            // Each vertex goes to polar form with y negated, since image y grows downward. It is
            // then rotated by the angle, scaled by symbolSize / 100 and converted back with y
            // negated again: at size 100 and 90 degrees, (-56, 0) lands at (0, 56).
            double origRad = MathUtils.atan2(-y, x);
            double newRad = angleRad + origRad;
            double amplitude = Math.hypot(x, y) * symbolSizeFactor;
            xsBuffer[j] = MathUtils.round(Math.cos(newRad) * amplitude);
            ysBuffer[j] = MathUtils.round(-Math.sin(newRad) * amplitude);
        }

        // Adding the negated buffer minima makes every drawn coordinate non-negative. The origin
        // lands at (xDelta, yDelta), and BitmapMask stores that offset.
        int xDelta = -IntArrayUtils.min(xsBuffer);
        int yDelta = -IntArrayUtils.min(ysBuffer);
        IntArrayUtils.increment(xsBuffer, 0, xs.length, xDelta);
        IntArrayUtils.increment(ysBuffer, 0, ys.length, yDelta);

        int width = IntArrayUtils.max(xsBuffer, 0, xs.length) + 1;
        int height = IntArrayUtils.max(ysBuffer, 0, ys.length) + 1;

        Graphics2D graphics = bufferedImage.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);

            graphics.setBackground(Color.BLACK);
            // Only the width by height corner is cleared and later read, so pixels left outside it
            // from earlier masks are ignored.
            graphics.clearRect(0, 0, width, height);
            graphics.setColor(Color.WHITE);
            graphics.setStroke(new BasicStroke(1));
            graphics.fillPolygon(xsBuffer, ysBuffer, xs.length);
            graphics.drawPolygon(xsBuffer, ysBuffer, xs.length);
        } finally {
            graphics.dispose();
        }

        //noinspection SuspiciousNameCombination
        bufferedImage.getRGB(0, 0, width, height, rgbsBuffer, 0, width);

        byte[] maskBytes = new byte[width * height];
        // The low byte is the blue channel, which for white drawn on black is the coverage; values
        // above 127 read as negative bytes but keep their bits.
        for (int i = 0; i < maskBytes.length; i++) maskBytes[i] = (byte) (rgbsBuffer[i] & 0xFF);

        int[] zPoints = new int[xs.length];
        for (int i = 0; i < zPoints.length; i++) zPoints[i] = (xsBuffer[i] << 16) | ysBuffer[i];

        return new BitmapMask(maskBytes, xDelta, yDelta, width, height, null, extentMask);
    }
}
