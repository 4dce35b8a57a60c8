/*
 * Builds, and caches, a sparse bilinear resampling map from a rectangular source grid onto the
 * points of a destination geometry. `create` checks its arguments and looks the map up in a shared
 * cache by the two geometries' keys, running `compute` only on a miss. For each destination point,
 * `compute` finds the surrounding source cell centres and emits up to four entries, each holding a
 * source index, the destination point index and a weight. Destination points that fall outside the
 * grid get a single entry with index -1.
 */
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Cache;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.geodatum.EditableGeoPoint;

public final class BilinearIndexMapFactory {

    /**
     * Shared across callers; the key and size functions passed to `computeIfAbsent` supply memory
     * sizes for the key and the cached map.
     */
    public static final Cache<CompoundKey<Key, Key>, IndexMap> CACHE = new Cache<>();

    private BilinearIndexMapFactory() {
    }

    public static IndexMap create(final Geometry src, final Geometry dst) {
        // The source must be a rectangular grid, because `compute` addresses cells as `row * cols
        // + col`.
        Arguments.require.notNullAnd(GeometryType::isRectangularGrid, src.getType()).notNull(dst);
        // Get index map
        return CACHE.computeIfAbsent(new CompoundKey<>(src.toKey(), dst.toKey()), () -> BilinearIndexMapFactory.compute(src, dst), CompoundKey::getMemorySize, IndexMap::getMemorySize);
    }

    private static IndexMap compute(final Geometry src, final Geometry dst) {
        final EditableGeoPoint srcPoint;
        final EditableGeoPoint dstPoint;
        // Datums are compared by reference; only distinct datum objects trigger conversion through
        // latitude and longitude.
        if (src.getGeoDatum() == dst.getGeoDatum()) {
            srcPoint = null;
            dstPoint = null;
        } else {
            srcPoint = src.getGeoDatum().createEditablePoint();
            dstPoint = dst.getGeoDatum().createEditablePoint();
        }
        // Each destination point yields at most four entries, so `4 * size` bounds `n`.
        final int[] indices = new int[dst.size() * 4];
        final int[] srcIndices = new int[dst.size() * 4];
        final double[] weights = new double[dst.size() * 4];
        final int rows = src.getRows();
        final int cols = src.getCols();
        int n = 0;
        final int size = dst.size();
        for (int k = 0; k < size; k++) {
            final double x;
            final double y;
            if (srcPoint == null) {
                x = dst.getX(k);
                y = dst.getY(k);
            } else {
                dstPoint.setXYZ(dst.getX(k), dst.getY(k), 0);
                srcPoint.setLatLongZ(dstPoint.getLatitude(), dstPoint.getLongitude(), 0);
                x = srcPoint.getX();
                y = srcPoint.getY();
            }

            double col = src.getCol(x);
            double row = src.getRow(y);
            // A 0.1-cell margin still accepts points just past the edge. Others get index -1, and
            // their weight stays 0 from array initialisation.
            if (!(-0.1 < col && col < cols + 0.1 && -0.1 < row && row < rows + 0.1)) {
                indices[n] = -1;
                srcIndices[n] = k;
                n++;
                continue;
            }

            // Subtracting 0.5 finds the cell centre at or left of the point. For example, col 2.3
            // gives floor(1.8) = 1, so x is interpolated between columns 1 and 2. Points before
            // the first centre or past the last clamp to that column with weight 0, so only one
            // column contributes.
            int colIndex = MathUtils.floor(col - 0.5);
            double colWeight;
            if (colIndex < 0) {
                colIndex = 0;
                colWeight = 0;
            } else if (colIndex >= cols - 1) {
                colIndex = cols - 1;
                colWeight = 0;
            } else {
                final double x1 = src.getX(colIndex);
                colWeight = (x - x1) / (src.getX(colIndex + 1) - x1);
            }
            int rowIndex = MathUtils.floor(row - 0.5);
            double rowWeight;
            if (rowIndex < 0) {
                rowIndex = 0;
                rowWeight = 0;
            } else if (rowIndex >= rows - 1) {
                rowIndex = rows - 1;
                rowWeight = 0;
            } else {
                // The y value is read from the first point of each row; the weight is measured
                // from row `rowIndex` toward the next row.
                final double y1 = src.getY(rowIndex * cols);
                rowWeight = (y1 - y) / (y1 - src.getY(rowIndex * cols + cols));
            }
            // The `max` call keeps a complement slightly above 1 from rounding from becoming
            // negative.
            double colWeight1 = Math.max(0, 1 - colWeight);
            double rowWeight1 = Math.max(0, 1 - rowWeight);

            assert rowWeight >= 0;
            assert rowWeight <= 1;
            assert colWeight >= 0;
            assert colWeight <= 1;
            assert colWeight1 >= 0;
            assert colWeight1 <= 1;
            assert rowWeight1 >= 0;
            assert rowWeight1 <= 1;

            // Corners with zero weight are skipped, so clamped points produce one or two entries
            // instead of four.
            double sum = 0;
            final double w00 = rowWeight1 * colWeight1;
            if (w00 > 0) {
                sum += w00;
                indices[n] = rowIndex * cols + colIndex;
                srcIndices[n] = k;
                weights[n] = w00;
                n++;
            }
            final double w01 = rowWeight1 * colWeight;
            if (w01 > 0) {
                sum += w01;
                indices[n] = rowIndex * cols + colIndex + 1;
                srcIndices[n] = k;
                weights[n] = w01;
                n++;
            }
            final double w11 = rowWeight * colWeight;
            if (w11 > 0) {
                sum += w11;
                indices[n] = (rowIndex + 1) * cols + colIndex + 1;
                srcIndices[n] = k;
                weights[n] = w11;
                n++;
            }
            final double w10 = rowWeight * colWeight1;
            if (w10 > 0) {
                sum += w10;
                indices[n] = (rowIndex + 1) * cols + colIndex;
                srcIndices[n] = k;
                weights[n] = w10;
                n++;
            }
            assert 0.99999 < sum && sum < 1.00001;
        }

        // The arrays are trimmed to the `n` entries actually written.
        return new IndexMap(
                Clasz.ints.resizeArray(indices, n),
                Clasz.ints.resizeArray(srcIndices, n),
                Clasz.doubles.resizeArray(weights, n));
    }
}
