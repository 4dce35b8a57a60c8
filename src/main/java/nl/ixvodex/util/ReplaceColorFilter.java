/*
 * Image filter that swaps one exact pixel value for another: a pixel whose whole ARGB int, alpha
 * included, equals oldRgb becomes newRgb. All other pixels pass through unchanged.
 */
package nl.ixvodex.util;

import java.awt.image.RGBImageFilter;

public final class ReplaceColorFilter extends RGBImageFilter {

    private final int oldRgb;
    private final int newRgb;

    public ReplaceColorFilter(int oldRgb, int newRgb) {
        this.oldRgb = oldRgb;
        this.newRgb = newRgb;
    }

    @Override
    public int filterRGB(int x, int y, int rgb) {
        if (rgb != oldRgb) {
            return rgb;
        }

        return newRgb;
    }
}
