package nl.ixvodex.util.coverage;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.Quadrant;
import nl.ixvodex.util.SortUtils;
import nl.ixvodex.util.geodatum.GeoDatum;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Nearest-point search over scattered points. For meter datums, point indices are bucketed in a
 * grid of square cells so only cells near the origin are scanned. WGS84 datums are scanned point
 * by point.
 */
public final class ScatteredPointSearcher {

    private static final Logger log = LogManager.getLogger();

    private final Geometry scatteredPoints;
    private final RegularGridGeometry squareCells;
    private final GeoDatum geoDatum;

    /**
     * One array per grid cell, in row-major order (r * cols + c), holding indices into
     * scatteredPoints. Points with a NaN coordinate are in no cell. This is null exactly when
     * squareCells is null.
     */
    private final int[][]/*[REGULAR CELL]*/ scatteredIndicesPerRegularCell;
    /**
     * Stays 0 when there is no grid, so the single-point scan then skips only points at exactly
     * zero distance.
     */
    private final double tolerance;

    public ScatteredPointSearcher(final Geometry geometry, final GeoDatum requestedGeoDatum, final boolean acceptRegularGridGeometry) {
        // Distances are computed either planar in meters or on WGS84 in degrees or radians. Any
        // other datum is rejected here.
        Arguments.require.notNull(geometry).notNull(requestedGeoDatum).isTrue(requestedGeoDatum == GeoDatum.WGS_1984 || requestedGeoDatum == GeoDatum.WGS_1984_RADIANS || requestedGeoDatum.isUsingMeters());
        if (!acceptRegularGridGeometry && geometry.getType().isRectangularGrid()) {
            log.warn("The ScatteredPointSearcher is not designed for rectangular grids. Use bilinear instead)");
        }

        // Convert input points to required geo datum
        this.geoDatum = requestedGeoDatum;
        // All later coordinates, tolerances and distance formulas use this geometry's datum, not
        // that of the input geometry.
        this.scatteredPoints = ScatteredPointSearcherUtils.toScatteredPoints(geometry, this.geoDatum);
        assert geometry.size() == this.scatteredPoints.size();

        // Build regular cell grid for faster search
        this.squareCells = ScatteredPointSearcherUtils.getCoveringSquareCells(this.scatteredPoints, Math.min(geometry.size(), Math.min(geometry.size(), 10000)));
        // There is no grid for zero or one point, all-NaN coordinates or all points coincident.
        // Searches then fall back to findSinglePoint.
        if (this.squareCells == null) {
            this.scatteredIndicesPerRegularCell = null;
            this.tolerance = 0;
        } else {
            this.scatteredIndicesPerRegularCell = ScatteredPointSearcherUtils.getIndicesPerRegularCell(this.squareCells, this.scatteredPoints);
            this.tolerance = ScatteredPointSearcherUtils.getTolerance(this.scatteredPoints.getGeoDatum());
        }
    }

    /**
     * Find the points closest to (x0, y0) and their distances.
     * When no points are found, 0 is returned.
     * When less than the requested count of points are found, the count of points actually found is returned, which can be zero.
     * If the returned value is larger than the array length, parameters indices and distances can be resized and the method called again.
     * In this case, the content of indices and distances is not sorted.
     *
     * @param x0                 X coordinate of origin point for distance calculation
     * @param y0                 Y coordinate of origin point for distance calculation
     * @param z0                 z coordinate of origin point for distance calculation
     * @param scalex             scale parameter to transform distances in given x direction to meters
     * @param scaley             scale parameter to transform distances in given y direction to meters
     * @param scalez             scale parameter to transform distances in given z direction to meters
     * @param maxDistanceMeters  maximum distance in meters to consider
     * @param maxCount           maximum number of nearest points to look for
     * @param quadrant           quadrant to search for nearest points in, or null for all directions
     * @param previousIndexMatch only used for identical point search (might be -1). DO NOT ASSUME THIS TO BE CORRECT
     * @param indices            Data container that will be filled with the indices of the found points (might contain old data)
     * @param distances          Data container that will be filled with the found nearest distances (might contain old data)
     * @param ignoreZerodistance ignore points at distance zero of origin point
     * @return number of points found, sorted by distance in the (distances and indices) return arrays.
     */
    public int findClosestPoints(
            final double x0, final double y0,
            final double z0,
            final double scalex, final double scaley, final double scalez,
            final double maxDistanceMeters,
            final int maxCount,
            final Quadrant quadrant,
            final int previousIndexMatch,
            final int[]/*[POINT]*/ indices,
            final double[]/*[POINT]*/ distances,
            final boolean ignoreZerodistance
    ) {

        // Scale factors are accepted only for meter datums. For degrees or radians, x and y must
        // be unscaled and depth is ignored (scalez 0).
        Arguments.require.notNullAndNotEmpty(indices).notNullAndLengthOf(indices.length, distances).notNegative(maxCount).notNegative(maxDistanceMeters).isTrue(scalex == 1 || this.geoDatum.isUsingMeters()).isTrue(scaley == 1 || this.geoDatum.isUsingMeters()).isTrue(scalez == 0 || this.geoDatum.isUsingMeters());

        // A NaN origin finds nothing, and indices and distances are left untouched.
        if (Double.isNaN(x0)) return 0;
        if (Double.isNaN(y0)) return 0;
        if (maxCount == 0) return 0;

        if (this.squareCells == null) {
            // This path returns at most one point and does not apply maxCount or quadrant.
            return findSinglePoint(x0, y0, maxDistanceMeters, indices, distances, ignoreZerodistance, this.tolerance);
        }

        // The exact-match shortcut is only valid when just the single nearest point is wanted in
        // all directions. Under those conditions a point within tolerance is the answer, reported
        // at distance 0.
        if (maxCount == 1 && quadrant == null && !ignoreZerodistance) {
            final int matchIndex = exactMatch(x0, y0, previousIndexMatch);
            if (matchIndex != -1) {
                assert !(Double.isNaN(this.scatteredPoints.getX(matchIndex)) || Double.isNaN(this.scatteredPoints.getY(matchIndex)));
                indices[0] = matchIndex;
                distances[0] = 0.0D;
                return 1;
            }
        }

        final int foundPointCount;
        if (this.scatteredPoints.getGeoDatum().isUsingMeters()) {
            foundPointCount = searchPointsInMeters(x0, y0, z0, scalex, scaley, scalez, maxDistanceMeters, maxCount, quadrant, indices, distances, ignoreZerodistance, this.tolerance);
        } else {
            // WGS84 does not use the cell grid. Note the latitude-first argument order. When more
            // than one point is wanted, every point within maxDistanceMeters is collected and
            // trimmed to maxCount after sorting.
            foundPointCount = searchPointsInWgs84(y0, x0, maxDistanceMeters, maxCount == 1, quadrant, indices, distances, ignoreZerodistance, this.tolerance);
        }

        // The arrays are too small to hold every candidate, so the unsorted count is returned for
        // the caller to resize and retry.
        if (foundPointCount > indices.length) return foundPointCount;
        SortUtils.sort(distances, indices, 0, foundPointCount);
        // More points than maxCount may have been collected. After sorting, only the closest
        // maxCount are reported.
        return Math.min(foundPointCount, maxCount);
    }

    /**
     * Precondition: .squareCells == null
     */
    private int findSinglePoint(
            final double x0,
            final double y0,
            final double maxDistanceMeters,
            final int[]/*[POINT]*/ indices,
            final double[]/*[POINT]*/ distances,
            final boolean ignoreZerodistance,
            final double tolerance) {

        final Geometry scatteredPoints = this.scatteredPoints;
        final GeoDatum geoDatum = this.geoDatum;
        final boolean usingMeters = scatteredPoints.getGeoDatum().isUsingMeters();

        for (int index = 0, pointCount = scatteredPoints.size(); index < pointCount; ++index) {
            final double x = scatteredPoints.getX(index);
            final double y = scatteredPoints.getY(index);
            if (Double.isNaN(x) || Double.isNaN(y)) continue;

            final double distanceMeters;
            if (usingMeters) {
                distanceMeters = MathUtils.hypot(x0 - x, y0 - y);
            } else {
                distanceMeters = ScatteredPointSearcherUtils.distanceMetersWgs84(geoDatum, y0, x0, y, x);
            }
            if (ignoreZerodistance && Math.abs(distanceMeters) <= tolerance) continue;

            if (distanceMeters > maxDistanceMeters) return 0;
            indices[0] = index;
            distances[0] = distanceMeters;
            return 1;
        }

        return 0;
    }

    private int searchPointsInMeters(
            final double x0, final double y0,
            final double z0, final double scalex, final double scaley, final double scalez,
            final double maxDistanceMeters, final int maxCount, final Quadrant quadrant,
            final int[]/*[POINT]*/ indices, final double[]/*[POINT]*/ distances,
            final boolean ignoreZerodistance,
            final double tolerance) {

        // This is a fractional cell position. It may lie outside the grid when the origin is
        // outside the covered box.
        final double row = this.squareCells.getRow(y0);
        final double col = this.squareCells.getCol(x0);
        final int rows = this.squareCells.getRows();
        final int cols = this.squareCells.getCols();
        final double cellWidth = this.squareCells.getCellWidth();
        final Geometry scatteredPoints = this.scatteredPoints;
        final int[][] scatteredIndicesPerRegularCell = this.scatteredIndicesPerRegularCell;

        // The search region is grown step by step; it never needs to go beyond the radius that reaches all cells.
        final double maxDistanceMeters2 = Math.min(maxDistanceMeters, ScatteredPointSearcherUtils.getSearchRadiusToReachAll(x0, y0, this.squareCells));

        final boolean nearestOnly = maxCount == 1; // Optimization

        // Start with half a cell width and grow the search radius one cell width at a time
        for (double maxSearchRadius = Math.min(maxDistanceMeters2, cellWidth / 2); ; maxSearchRadius = Math.min(maxDistanceMeters2, maxSearchRadius + cellWidth)) {

            final int pointCount = findPointsInMeters(
                    scatteredPoints, scatteredIndicesPerRegularCell, rows, cols,
                    row, col, x0, y0, z0, scalex, scaley, scalez,
                    cellWidth, maxSearchRadius, nearestOnly, quadrant,
                    indices, distances,
                    ignoreZerodistance, tolerance
            );
            // Each pass refills the arrays from index 0. The first pass that finds enough points,
            // or that uses the full radius, wins.
            if (pointCount >= maxCount || maxSearchRadius == maxDistanceMeters2) {
                // findPointsInMeters stores squared distances. Only entries that fit in the array
                // are converted to meters.
                final int minPointCount = Math.min(pointCount, distances.length);
                for (int i = 0; i < minPointCount; ++i) {
                    final double dij2 = distances[i];
                    distances[i] = Math.sqrt(dij2);
                }
                assert pointCount >= 0 || maxDistanceMeters == Double.POSITIVE_INFINITY;
                return pointCount;
            }
        }
    }

    private int exactMatch(final double x0, final double y0, final int previousIndexMatch) {
        final Geometry scatteredPoints = this.scatteredPoints;
        // The caller's hint is checked first. It is only a hint and is verified against the
        // tolerance.
        if (0 <= previousIndexMatch && previousIndexMatch < scatteredPoints.size()) {
            if (MathUtils.almostEquals(scatteredPoints.getX(previousIndexMatch), x0, this.tolerance)) {
                if (MathUtils.almostEquals(scatteredPoints.getY(previousIndexMatch), y0, this.tolerance)) {
                    return previousIndexMatch;
                }
            }
        }
        // Only the cell containing the origin is searched. A miss returns -1, and the caller then
        // falls through to the regular search.
        final int cellIndex = this.squareCells.indexOf(x0, y0);
        if (cellIndex == -1) return -1;
        final int[] indices = this.scatteredIndicesPerRegularCell[cellIndex];
        return ScatteredPointSearcherUtils.exactMatch(scatteredPoints, indices, x0, y0, this.tolerance);
    }

    private static int findPointsInMeters(
            final Geometry scatteredPoints,
            final int[][]/*[CELL]*/ scatteredIndicesPerRegularCell,
            final int rows, final int cols, final double row, final double col,
            final double x0, final double y0,
            final double z0, final double scalex, final double scaley, final double scalez,
            final double cellWidth, final double maxSearchRadius, final boolean nearestOnly, final Quadrant quadrant,
            final int[]/*[FOUND POINT]*/ fIndices, final double[]/*[FOUND POINT]*/ fDistances,
            final boolean ignoreZerodistance,
            final double tolerance) {

        assert scatteredPoints.getGeoDatum().isUsingMeters();

        // Determine rectangular range of cells to search given maxSearchRadius and quadrant
        final int scaledRange = MathUtils.ceil(maxSearchRadius / cellWidth);
        final boolean hasLeft = quadrant == null || quadrant.isWest();
        final boolean hasRight = quadrant == null || quadrant.isEast();
        // Row 0 is the northern edge, because the grid is built from maxy downwards. A northern
        // quadrant therefore extends toward lower row indices.
        final boolean hasDown = quadrant == null || quadrant.isNorth();
        final boolean hasUp = quadrant == null || quadrant.isSouth();
        // The range is clamped to the grid, so an origin outside the grid still searches the
        // nearest edge cells.
        final int firstRow = Math.max(0, Math.min(rows - 1, MathUtils.floor(row - (hasDown ? scaledRange : 0))));
        final int lastRow = Math.max(0, Math.min(rows - 1, MathUtils.floor(row + (hasUp ? scaledRange : 0))));
        final int firstCol = Math.max(0, Math.min(cols - 1, MathUtils.floor(col - (hasLeft ? scaledRange : 0))));
        final int lastCol = Math.max(0, Math.min(cols - 1, MathUtils.floor(col + (hasRight ? scaledRange : 0))));

        int nextFree = 0;
        final double maxCellDistanceSqr = (double) scaledRange * scaledRange;
        final double maxDistanceMetersSqr = maxSearchRadius * maxSearchRadius;
        for (int r = firstRow; r <= lastRow; ++r) {
            for (int c = firstCol; c <= lastCol; ++c) {
                // Only search in cells within scaledCircularRange
                if (MathUtils.sqr(r + 0.5 - row) + MathUtils.sqr(c + 0.5 - col) > maxCellDistanceSqr) {
                    continue;
                }
                final int cellIndex = r * cols + c;
                final int[]/*[POINT]*/ indices = scatteredIndicesPerRegularCell[cellIndex];
                if (indices.length == 0) {
                    continue;
                }
                // nextFree accumulates over cells and may exceed the array length. The overflow is
                // how the caller learns the needed size.
                nextFree = findMorePointsInMeters(
                        scatteredPoints,
                        indices,
                        x0, y0, z0,
                        scalex, scaley, scalez,
                        maxDistanceMetersSqr,
                        nearestOnly, quadrant,
                        fIndices, fDistances,
                        nextFree,
                        ignoreZerodistance,
                        tolerance
                );
            }
        }
        return nextFree;
    }

    /**
     * Scan the input array of indices of one cell and add the points within range (or only the nearest point)
     * to the found points, with their squared distances.
     *
     * @return next free position in the found point arrays
     */
    private static int findMorePointsInMeters(
            final Geometry scatteredPoints,
            final int[] cellIndices,
            final double x0, final double y0,
            final double z0,
            final double scalex, final double scaley, final double scalez,
            final double maxDistanceMetersSqr,
            final boolean nearestOnly,
            final Quadrant quadrant,
            // Out
            final int[]/*[FOUND POINT]*/ fIndices, final double[]/*[FOUND POINT]*/ fDistances,
            // In/out
            int nextFree,
            // Zero distance
            final boolean ignoreZerodistance,
            final double tolerance) {

        assert scatteredPoints.getGeoDatum().isUsingMeters();
        assert !nearestOnly || nextFree <= 1;

        // In nearest-only mode, slot 0 already holds the best squared distance from earlier cells,
        // so a point must beat it to replace it.
        double farthestFoundSqDistance = nearestOnly && nextFree == 1 ? fDistances[0] : Double.POSITIVE_INFINITY;

        final boolean calculateDepthDistance = scalez != 0;
        final boolean unscaledxy = (scalex == 1D) && (scaley == 1D);

        // Search points in current cell
        for (final int cellIndex : cellIndices) {
            final double x2 = scatteredPoints.getX(cellIndex);
            final double y2 = scatteredPoints.getY(cellIndex);
            // x != x is true only for NaN.
            if (x2 != x2 || y2 != y2) continue;


            final double dX = x2 - x0;
            final double dY = y2 - y0;
            final double dis = Math.sqrt(dX * dX + dY * dY);
            // The zero-distance test uses the unscaled planar distance, regardless of scalex,
            // scaley or depth.
            if (ignoreZerodistance && dis <= tolerance) continue;

            // The quadrant is tested on unscaled offsets from the origin.
            if (quadrant != null && !quadrant.contains(dX, dY)) continue;

            double sqDistance = dX * dX + dY * dY;
            // The radius filter uses unscaled x and y. Scaling and depth are added afterwards, so
            // a stored distance can exceed the search radius.
            if (sqDistance > maxDistanceMetersSqr) continue;

            if (!unscaledxy) {
                final double xx = dX * scalex;
                final double xy = dY * scaley;
                sqDistance = xx * xx + xy * xy;
            }

            if (calculateDepthDistance) {
                final double dZ = (scatteredPoints.getZ(cellIndex) - z0) * scalez;
                // A NaN depth on either side leaves only the horizontal distance.
                if (!Double.isNaN(dZ)) sqDistance += dZ * dZ;
            }

            if (nearestOnly) {
                // Ties keep the earlier point.
                if (sqDistance >= farthestFoundSqDistance) continue;
                farthestFoundSqDistance = sqDistance;
                nextFree = 0;
            }
            // Counting continues past the array capacity even when a point cannot be stored.
            if (nextFree < fIndices.length) {
                fIndices[nextFree] = cellIndex;
                fDistances[nextFree] = sqDistance;
            }
            nextFree++;
        }

        return nextFree;
    }

    /**
     * Brute force over all points, with distances already in meters. No square root is taken
     * afterwards.
     */
    private int searchPointsInWgs84(
            final double y0Deg, final double x0Deg,
            final double maxDistanceMeters, final boolean nearestOnly,
            final Quadrant quadrant,
            final int[]/*[POINT]*/ indices, final double[]/*[POINT]*/ distances,
            final boolean ignoreZerodistance,
            final double tolerance) {

        final GeoDatum geoDatum = this.geoDatum;
        assert geoDatum == GeoDatum.WGS_1984 || geoDatum == GeoDatum.WGS_1984_RADIANS;

        int nextFree = 0;

        final Geometry scatteredPoints = this.scatteredPoints;
        double farthestSqDistance = Double.POSITIVE_INFINITY;

        for (int ii = 0, sz = scatteredPoints.size(); ii < sz; ++ii) {
            final double xDeg = scatteredPoints.getX(ii);
            final double yDeg = scatteredPoints.getY(ii);
            if (xDeg != xDeg || yDeg != yDeg) continue;

            if (quadrant != null) {
                // The quadrant is tested on raw coordinate differences, with no wrap at ±180
                // degrees.
                if (!quadrant.contains(xDeg - x0Deg, yDeg - y0Deg)) continue;
            }

            final double distanceMeters = ScatteredPointSearcherUtils.distanceMetersWgs84(geoDatum, y0Deg, x0Deg, yDeg, xDeg);

            if (ignoreZerodistance && Math.abs(distanceMeters) <= tolerance) continue;
            if (distanceMeters > maxDistanceMeters) continue;

            if (nearestOnly) {
                if (distanceMeters >= farthestSqDistance) continue;
                farthestSqDistance = distanceMeters;
                nextFree = 0;
            }
            if (nextFree < indices.length) {
                indices[nextFree] = ii;
                distances[nextFree] = distanceMeters;
            }
            nextFree++;
        }

        return nextFree;
    }


    public boolean isEmpty() {
        return this.scatteredPoints.size() == 0;
    }

    public GeoDatum getGeoDatum() {
        return this.geoDatum;
    }

    public double getTolerance() {
        return tolerance;
    }

}
