/*
 * Stores a per-pixel alpha mask in two compact encodings and draws it into, or tests it against,
 * an int pixel buffer at a given position. The constructor splits the mask: runs of fully opaque
 * (0xFF) and other pixels go into compressedMask, and pixels with partial alpha go into
 * compressedAlphas as skip/alpha pairs. draw fills the opaque runs with a colour and blends the
 * partial pixels. containsColor and containsOnlyColor sample either the polygon points, when
 * present, or the opaque runs. Positions are taken relative to originX/originY, which are
 * subtracted from the caller's x/y.
 */
package nl.ixvodex.util;

import static nl.ixvodex.util.Arguments.require;
import static nl.ixvodex.util.ByteArrayUtils.resize;
import static nl.ixvodex.util.ColorUtils.blendColor;
import static nl.ixvodex.util.ObjectUtils.unsafe;

public final class BitmapMask {
    private final int originX;
    private final int originY;
    private final int width;
    private final int height;
    /**
     * Signed run lengths over the row-major mask: a positive byte is a run of opaque pixels, a
     * negative one a run of other pixels to skip. Each run is at most 127 long, and opaque runs
     * never cross a row end.
     */
    private final byte[] compressedMask;
    /**
     * Pairs of (pixels skipped since the previous pair, alpha) for pixels whose alpha is neither 0
     * nor 0xFF.
     */
    private final byte[] compressedAlphas;
    /**
     * Points packed as x in the high 16 bits and y in the low 16 bits. When this is non-null, the
     * contains methods test only these points.
     */
    private final int[] polygon;
    private final BitmapMask extent;

    private static final byte OPAQUE = (byte) 0xFF;

    BitmapMask(final byte[] mask, final int originX, final int originY, final int width, final int height) {
        this(mask, originX, originY, width, height, null, null);
    }

    BitmapMask(final byte[] mask, final int originX, final int originY, final int width, final int height,
               final int[] polygon, final BitmapMask extent) {
        // The mask must hold exactly width*height bytes, one alpha per pixel in row-major order.
        require.notNullAndLengthOf(width * height, mask);
        this.compressedMask = compressOpaque(mask, width);
        this.compressedAlphas = compressAlphas(mask);
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.extent = extent;
        this.polygon = unsafe(polygon);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public BitmapMask getExtent() {
        return extent;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    public boolean draw(final int[] pixels, final int width, final int height, final int x, final int y, final int color) {
        require.notNullAndLengthOf(width * height, pixels);
        // dx and dy place the mask's top-left corner in the pixel buffer. A mask lying wholly
        // outside returns false before any work.
        final int dx = x - originX;
        final int dy = y - originY;
        if (dx > width) return false;
        if (dx + width < 0) return false;
        if (dy > height) return false;
        if (dy + height < 0) return false;
        // The non-short-circuit | makes the alpha pass run even when the opaque pass already drew.
        // The result is true if either pass changed a pixel.
        return fillMask(pixels, width, height, dx, dy, color) | fillAlphas(pixels, width, height, dx, dy, color);
    }

    private boolean fillMask(final int[] pixels, final int w, final int h, final int dx, final int dy, final int c) {
        final int elemsPerLine = this.width;
        final byte[] mask = this.compressedMask;
        int p = 0;
        boolean drawn = false;
        for (int i = 0; i < mask.length; i++) {
            final byte b = mask[i];
            if (b < 0) p -= b;
            else {
                // Runs stay within one row, so the row is computed once from the run's start
                // position p.
                final int y = dy + p / elemsPerLine;
                if (y < 0 || y >= h) {
                    p += b;
                    continue;
                }
                // Clipped to the buffer width; e.g. a run of 5 starting at x1 = -2 fills x 0..2.
                int x1 = dx + p % elemsPerLine;
                int x2 = x1 + b - 1;
                if (x1 < 0) x1 = 0; // TODO boundary for rectangle bitmapMasks
                if (x2 >= w) x2 = w - 1;
                p += b;
                if (x1 > x2) continue;
                fill(pixels, y * w + x1, x2 - x1 + 1, c);
                drawn = true;
            }
        }
        return drawn;
    }

    private boolean fillAlphas(final int[] pixels, final int w, final int h, final int dx, final int dy, final int c) {
        final int elemsPerLine = this.width;
        final byte[] mask = this.compressedAlphas;
        int p = 0;
        boolean drawn = false;
        for (int i = 0; i < mask.length; i += 2) {
            // The skip count moves p to this pair's pixel, and the trailing p++ steps past it.
            // Example: pairs (2, 0x80), (0, 0x40) address pixels 2 and 3.
            p += mask[i] & 0xff;
            final int x = dx + p % elemsPerLine;
            if (x >= 0 && x < w) {
                final int y = dy + p / elemsPerLine;
                if (y >= 0 && y < h) {
                    final int alpha = mask[i + 1] & 0xff;
                    final int j = y * w + x;
                    // Partial pixels are blended with the existing pixel through blendColor using
                    // the stored alpha, not overwritten.
                    pixels[j] = blendColor(alpha, c, pixels[j]);
                    drawn = true;
                }
            }
            p++;
        }
        return drawn;
    }

    /**
     * Any part of the mask that falls outside the buffer counts as containing the colour, so a
     * mask partly off the buffer answers true.
     */
    public boolean containsColor(final int[] pixels, final int w, final int h, final int x, final int y, final int c) {
        require.notNullAndLengthOf(w * h, pixels);
        final int dx = x - originX;
        final int dy = y - originY;
        if (dx > w) return true;
        if (dx + w < 0) return true;
        if (dy > h) return true;
        if (dy + h < 0) return true;
        if (polygon != null) {
            for (final int xy : polygon) {
                // Example: xy = (5 << 16) | 7 tests buffer pixel (dx + 5, dy + 7).
                final int px = dx + (xy >>> 16);
                if (px < 0) return true;
                if (px >= w) return true;
                final int py = dy + (xy & 0xFFFF);
                if (py < 0) return true;
                if (py >= h) return true;
                if (pixels[py * w + px] == c) return true;
            }
            return false;
        }
        final int elemsPerLine = this.width;
        final int numberOfLines = this.height;
        final byte[] mask = this.compressedMask;
        int p = 0;
        for (int i = 0; i < mask.length; i++) {
            final byte b = mask[i];
            if (b < 0) p += -b;
            else {
                final int line = p / elemsPerLine;
                final int py = dy + line;
                if (py < 0) return true;
                if (py >= h) return true;
                final int x1 = dx + p % elemsPerLine;
                if (x1 < 0) return true;
                if (x1 + b - 1 >= w) return true;
                // For masks taller than 30 rows, only every third row (0, 3, 6, ...) is checked,
                // and contains thins long runs further. The answer therefore rests on sampled
                // pixels only.
                if (!(numberOfLines > 30 && line % 3 != 0) && contains(pixels, py * w + x1, b, c)) return true;
                p += b;
            }
        }
        return false;
    }

    /**
     * Mirror of containsColor with the opposite answers: anything outside the buffer, or any
     * sampled pixel of another colour, gives false.
     */
    public boolean containsOnlyColor(final int[] pixels, final int w, final int h, final int x, final int y, final int c) {
        require.notNullAndLengthOf(w * h, pixels);
        final int dx = x - originX;
        final int dy = y - originY;
        if (dx > w) return false;
        if (dx + w < 0) return false;
        if (dy > h) return false;
        if (dy + h < 0) return false;
        if (polygon != null) {
            for (final int xy : polygon) {
                final int px = dx + (xy >>> 16);
                if (px < 0) return false;
                if (px >= w) return false;
                final int py = dy + (xy & 0xFFFF);
                if (py < 0) return false;
                if (py >= h) return false;
                if (pixels[py * w + px] != c) return false;
            }
            return true;
        }
        final int elemsPerLine = this.width;
        final int numberOfLines = this.height;
        final byte[] mask = this.compressedMask;
        int p = 0;
        for (int i = 0; i < mask.length; i++) {
            final byte b = mask[i];
            if (b < 0) p -= b;
            else {
                final int line = p / elemsPerLine;
                final int py = dy + line;
                if (py < 0) return false;
                if (py >= h) return false;
                final int x1 = dx + p % elemsPerLine;
                if (x1 < 0) return false;
                if (x1 + b - 1 >= w) return false;
                if (!(numberOfLines > 30 && line % 3 != 0) && !containsOnly(pixels, py * w + x1, b, c)) return false;
                p += b;
            }
        }
        return true;
    }

    /**
     * Example with wrap 2 and mask FF FF / FF 00: the runs are 2, 1, -1. The opaque pixel at index
     * 2 starts a new run even though index 1 was also opaque, so opaque runs never span rows.
     */
    private static byte[] compressOpaque(final byte[] mask, final int wrap) {
        if (mask.length == 0) return Clasz.bytes.emptyArray();
        byte[] compressed = new byte[mask.length];
        // removal is true while the current run is opaque; such runs are written as positive
        // lengths.
        boolean removal = mask[0] == OPAQUE;
        byte len = 1;
        int j = 0;
        for (int i = 1; i < mask.length; i++) {
            final boolean opaque = mask[i] == OPAQUE;
            final boolean wrapped = opaque && (i % wrap == 0);
            if (opaque == removal && len < Byte.MAX_VALUE && !wrapped) ++len;
            else {
                compressed[j++] = removal ? len : (byte) -len;
                len = 1;
                removal = opaque;
            }
        }
        compressed[j++] = removal ? len : (byte) -len;
        compressed = resize(compressed, j);
        return compressed;
    }

    private static byte[] compressAlphas(final byte[] mask) {
        if (mask.length == 0) return Clasz.bytes.emptyArray();
        byte[] compressed = new byte[mask.length];
        int p = 0;
        int j = 0;
        for (final byte b : mask) {
            // After 255 skipped pixels, the current pixel is written as a pair even if its alpha
            // is 0 or 0xFF, which keeps every skip count within one unsigned byte.
            if ((b == 0 || b == OPAQUE) && p < 0xFF) {
                ++p;
                continue;
            }
            // Two bytes per partial pixel can exceed the initial mask-length capacity, so the
            // array may need to grow.
            compressed = Clasz.bytes.ensureCapacity(compressed, j + 2);
            compressed[j++] = (byte) (p & 0x0FF);
            compressed[j++] = b;
            p = 0;
        }
        compressed = resize(compressed, j);
        return compressed;
    }

    /**
     * Runs over 30 pixels check every third pixel, and runs over 15 check every second; e.g. a run
     * of 40 checks 14 pixels.
     */
    private static boolean contains(final int[] pixels, final int i, final int length, final int color) {
        if (length > 30) {
            for (int j = i + length, k = i; k < j; k += 3) if (pixels[k] == color) return true;
            return false;
        }
        if (length > 15) {
            for (int j = i + length, k = i; k < j; k += 2) if (pixels[k] == color) return true;
            return false;
        }
        for (int j = i + length, k = i; k < j; k++) if (pixels[k] == color) return true;
        return false;
    }

    private static boolean containsOnly(final int[] pixels, final int i, final int length, final int color) {
        if (length > 30) {
            for (int j = i + length, k = i; k < j; k += 3) if (pixels[k] != color) return false;
            return true;
        }
        if (length > 15) {
            for (int j = i + length, k = i; k < j; k += 2) if (pixels[k] != color) return false;
            return true;
        }
        for (int j = i + length, k = i; k < j; k++) if (pixels[k] != color) return false;
        return true;
    }

    private static void fill(final int[] pixels, final int i, final int p2, final int pixel) {
        for (int j = i + p2, k = i; k < j; k++) pixels[k] = pixel;
    }
}
