/*
 * Maps each destination point to one source index, and caches the result per source key,
 * destination key, radius and radius datum. For a rectangular source, the result is the cell
 * holding the point after it is moved into the source datum, with no distance limit. Any other
 * source is searched with a ScatteredPointSearcher, built in the radius datum, for the closest
 * point within radius. Points outside the grid, or with nothing within radius, get -1.
 */
package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Cache;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.QuadKey;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;

public final class ClosestDistanceIndexMapFactory {

    /**
     * The radius is part of the key even for rectangular sources, where compute does not use it,
     * so each radius gets its own entry.
     */
    private static final Cache<QuadKey<Key, Key, Double, GeoDatum>, IndexMap> CACHE = new Cache<>();

    private ClosestDistanceIndexMapFactory() {
    }

    public static IndexMap create(
            final Geometry src,
            final Geometry dst,
            final double radius,
            final GeoDatum radiusGeoDatum) {

        // Assertions
        Arguments.require.notNull(src).notNull(dst).notNull(radiusGeoDatum);

        // Calculate or retrieve index map from cache and return
        return CACHE.computeIfAbsent(
                new QuadKey<>(src.toKey(), dst.toKey(), radius, radiusGeoDatum),
                () -> compute(src, dst, radius, radiusGeoDatum),
                QuadKey::getMemorySize,
                IndexMap::getMemorySize);
    }

    private static IndexMap compute(
            final Geometry src,
            final Geometry dst,
            final double radius,
            final GeoDatum radiusGeoDatum) {
        return src.getType().isRectangularGrid() ?
               createFromRectangular(src, dst) :
               createFromScattered(src, dst, radius, radiusGeoDatum);
    }

    private static IndexMap createFromRectangular(Geometry src, Geometry dst) {
        assert src.getType().isRectangularGrid();

        // Get the geo datums
        final GeoDatum srcGeoDatum = src.getGeoDatum();
        final GeoDatum dstGeoDatum = dst.getGeoDatum();
        // Datums are compared by identity. A different instance makes each point be read in the
        // destination datum and written, through latitude and longitude, into the source datum.
        final boolean transform = srcGeoDatum != dstGeoDatum;

        // Create editable points
        final EditableGeoPoint srcPoint, dstPoint;
        if (!transform)
            srcPoint = dstPoint = null;
        else {
            srcPoint = srcGeoDatum.createEditablePoint();
            dstPoint = dstGeoDatum.createEditablePoint();
        }

        // Create index map
        final int[] indices = new int[dst.size()];
        final int rows = src.getRows();
        final int cols = src.getCols();
        for (int dstIndex = 0; dstIndex < indices.length; dstIndex++) {

            // Get x and y in the source geo datum
            double srcX = dst.getX(dstIndex);
            double srcY = dst.getY(dstIndex);

            // Transform the point if needed
            if (transform) {
                dstPoint.setXYZ(srcX, srcY, 0);
                srcPoint.setLatLongZ(dstPoint.getLatitude(), dstPoint.getLongitude(), 0);
                srcX = srcPoint.getX();
                srcY = srcPoint.getY();
            }

            // Find the source cell containing the destination point
            indices[dstIndex] = indexOf(src.getRow(srcY), src.getCol(srcX), rows, cols);
        }

        return new IndexMap(indices);
    }

    /**
     * Is only valid for rectangular grids.
     */
    private static int indexOf(final double row, final double col, final int rows, final int cols) {
        // A tenth of a cell beyond any edge is still accepted and clamped to the edge cell: with
        // 20 cols, col 20.05 maps to column 19 and col 20.2 gives -1. The index is row-major.
        if (row < -0.1 || row > rows + 0.1 || col < -0.1 || col > cols + 0.1)
            return -1;
        int c = MathUtils.floor(col);
        if (c < 0)
            c = 0;
        if (c >= cols)
            c = cols - 1;
        int r = MathUtils.floor(row);
        if (r < 0)
            r = 0;
        if (r >= rows)
            r = rows - 1;
        return c + r * cols;
    }

    private static IndexMap createFromScattered(Geometry src, Geometry dst, double radius, GeoDatum radiusGeoDatum) {
        assert !src.getType().isRectangularGrid();

        // Create the quad tree
        final ScatteredPointSearcher searcher = new ScatteredPointSearcher(src, radiusGeoDatum, false);

        // Check for empty source
        if (searcher.isEmpty()) {
            final int[] indices = new int[dst.size()];
            Arrays.fill(indices, -1);
            return new IndexMap(indices);
        }

        // Get the geo datums
        final GeoDatum dstGeoDatum = dst.getGeoDatum();
        final boolean transform = radiusGeoDatum != dstGeoDatum;

        // Create editable points
        final EditableGeoPoint srcPoint, dstPoint;
        if (!transform)
            srcPoint = dstPoint = null;
        else {
            srcPoint = radiusGeoDatum.createEditablePoint();
            dstPoint = dstGeoDatum.createEditablePoint();
        }

        // Calculate closest point
        int searchStartIndex = -1;
        final int[] indices = new int[1];
        final double[] radii = new double[1];
        final int[] indexMap = new int[dst.size()];
        for (int dstIndex = 0, size = dst.size(); dstIndex < size; dstIndex++) {

            // Check for interruptions
            if (dstIndex % 100 == 0)
                ThreadUtils.checkInterrupted();

            // Get x and y in the radius geo datum
            double srcX = dst.getX(dstIndex);
            double srcY = dst.getY(dstIndex);

            // Transform the point if needed
            if (transform) {
                dstPoint.setXYZ(srcX, srcY, 0);
                srcPoint.setLatLongZ(dstPoint.getLatitude(), dstPoint.getLongitude(), 0);
                srcX = srcPoint.getX();
                srcY = srcPoint.getY();
            }

            // Find the closest source point within the radius
            final int count = searcher.findClosestPoints(srcX, srcY, 0, 1, 1, 0, radius, 1, null, searchStartIndex, indices, radii, false);
            assert count <= 1;
            final int srcIndex = count == 0 ? -1 : indices[0];
            if (srcIndex != -1)
                searchStartIndex = srcIndex + 1;
            indexMap[dstIndex] = srcIndex;
        }
        return new IndexMap(indexMap);
    }
}
