package nl.ixvodex.util.coverage;

import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.IntRange;

/**
 * Sigma layer specific helper methods for coverages
 */
public final class SigmaLayerUtils {

    private SigmaLayerUtils() {
    }

    /**
     * Get the indices of the layers enclosing a specified range
     *
     * @param top    top of required range
     * @param bottom bottom of required range
     * @return range of indices of the layers enclosing
     */
    public static IntRange getLayers(final double top, final double bottom, final double[] layerSigmas) {
        int topIndex = Arrays.binarySearch(layerSigmas, top);
        if (topIndex < 0) topIndex = -(topIndex + 1) - 1;
        int botIndex = Arrays.binarySearch(layerSigmas, bottom);
        if (botIndex < 0) botIndex = -(botIndex + 1);
        // When both ends hit the same index, the range is widened by one layer so it always spans
        // two layers.
        if (topIndex == botIndex) {
            if (topIndex == 0) botIndex++;
            else topIndex--;
        }
        return IntRange.create(Math.max(0, topIndex), Math.min(botIndex, layerSigmas.length - 1));
    }

    /**
     * Calculate the relative sigmas, given a depth value and an array of sigmas,
     * and bound the relative sigmas using a min value and a max value.
     *
     * @param sigmas      sigmas of the layers
     * @param depth       depth value
     * @param lowerSigma  lowest acceptable sigma -> lower values are set to NaN
     * @param sigma0Value upper bound of the returned sigmas
     * @param layerCount  number of layers to calculate
     * @param outsigmas   allocated returned sigma's array
     */
    public static void calculateOutputSigmas(final float[] sigmas, final float depth, final double lowerSigma, final double sigma0Value, final int layerCount, final double[] outsigmas) {
        for (int z = 0; z < layerCount; z++) {
            // For example, depth 2 with sigma 8 gives 1 - 0.25 = 0.75. A sigma of 0 gives
            // -Infinity, which becomes NaN below. A NaN result passes both bounds unchanged.
            double relSigma = 1 - Math.abs(depth / sigmas[z]);
            if (relSigma < lowerSigma) relSigma = Double.NaN;
            if (relSigma > sigma0Value) relSigma = sigma0Value;
            outsigmas[z] = relSigma;
        }
    }


    /**
     * Read and interpolate coverages to specified depths
     *
     * @param coverages   the coverages
     * @param sigmaDepths ordered sigmaDepths
     * @param depths      depth layers to interpolate to
     * @param z1          workarray
     * @param z2          workarray
     * @param read        read flag passed to each coverage read
     * @param layerCount  number of layers to interpolate to
     * @param values      where to store interpolated layers
     * @return true if all coverages were read successfully, otherwise false
     * @throws IOException
     */
    public static boolean interpolate(final Coverage[] coverages, final double[] sigmaDepths, final double[] depths, float[] z1, float[] z2, final boolean read,
                                      final int layerCount, final float[] values) throws IOException {
        Arguments.require.notNullAndNotEmpty(sigmaDepths).ascending(sigmaDepths)
                .notNullAndNotEmpty(coverages).equals(sigmaDepths.length, coverages.length)
                .notNullAndNotEmpty(depths)
                .notNullAndNotEmpty(z1)
                .notNullAndNotEmpty(z2)
                .notNullAndNotEmpty(values);

        // Depths outside every pair of read layers stay NaN. If a read fails, values may be only
        // partly filled.
        Arrays.fill(values, Float.NaN);

        boolean last = false;
        int prev = 0;
        for (int l = 0; l < coverages.length; l++) {
            final Coverage coverage = coverages[l];
            // Null coverages are skipped. The first non-null coverage is read into z1, and every
            // later one is interpolated against the previous one.
            if (coverage == null) continue;
            if (!last) {
                last = true;
                if (!coverage.read(z1, read)) return false;
            } else {
                if (!coverage.read(z2, read)) return false;
                interpolateBetweenTwoLayers(
                        z1, z2,
                        sigmaDepths[prev], sigmaDepths[l],
                        depths, layerCount,
                        values);
                // The arrays are swapped so the layer just read becomes the lower layer for the
                // next pair without copying.
                final float[] temp = z1;
                z1 = z2;
                z2 = temp;
            }
            prev = l;
        }
        return true;
    }

    private static void interpolateBetweenTwoLayers(
            float[] r1, float[] r2,
            double d1, double d2,
            double[] depths, int layerCount,
            float[] out
    ) {
        for (int idepth = 0; idepth < layerCount; ++idepth) {
            final double depth = depths[idepth];
            // Only depths within [d1, d2] are written. A depth on a shared boundary is written by
            // both pairs with the same value.
            if (Double.isNaN(depth) || depth < d1 || depth > d2) continue;
            final float z1 = r1[idepth];
            final float z2 = r2[idepth];
            if (Float.isNaN(z1) || Float.isNaN(z2)) continue;

            // Linear interpolation. For example, d1 2, d2 6, depth 3, z1 10 and z2 30 give 10 +
            // 0.25 * 20 = 15.
            out[idepth] = (float) (z1 + (depth - d1) / (d2 - d1) * (z2 - z1));
        }
    }
}
