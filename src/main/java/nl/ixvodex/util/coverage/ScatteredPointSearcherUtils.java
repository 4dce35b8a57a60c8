/*
 * Prepares the data behind a grid-accelerated nearest-point search. It converts a geometry's
 * points into one datum, lays a regular grid of square cells over their bounding box, and buckets
 * each point's index into the cell that holds it. It also supplies the per-datum equality
 * tolerance, the radius that reaches every cell, WGS 84 distances in meters and an exact-match
 * scan over one cell's indices. Points with a NaN x or y are skipped throughout, so they never
 * land in any cell.
 */
package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IntSet;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;

final class ScatteredPointSearcherUtils {

    private ScatteredPointSearcherUtils() {
    }

    /**
     * Returns the input geometry itself when its datum already matches; otherwise it builds a new
     * point geometry with each point converted to the requested datum.
     */
    static Geometry toScatteredPoints(final Geometry geometry, final GeoDatum requestedGeoDatum) {
        final GeoDatum fromGeoDatum = geometry.getGeoDatum();
        if (fromGeoDatum == requestedGeoDatum) {
            return geometry;
        }

        final double[] x = new double[geometry.size()];
        final double[] y = new double[geometry.size()];
        final double[] z = new double[geometry.size()];

        // The two editable points are reused for every point: each point's coordinates are set on
        // the source point, and copyFrom performs the datum conversion into the target point.
        final EditableGeoPoint fromPoint = fromGeoDatum.createEditablePoint();
        final EditableGeoPoint toPoint = requestedGeoDatum.createEditablePoint();
        for (int i = 0; i < x.length; ++i) {
            fromPoint.setXYZ(geometry.getX(i), geometry.getY(i), geometry.getZ(i));
            toPoint.copyFrom(fromPoint);
            x[i] = toPoint.getX();
            y[i] = toPoint.getY();
            z[i] = toPoint.getZ();
        }

        return new PointsGeometry(requestedGeoDatum, x, y, z);
    }

    /**
     * Returns null when there are fewer than two points, when every point has a NaN coordinate, or
     * when all valid points coincide, because no cell size can be derived in those cases.
     */
    static RegularGridGeometry getCoveringSquareCells(final Geometry scatteredPoints, final int minCellCount) {
        if (scatteredPoints.size() <= 1) return null;

        double minx = Double.POSITIVE_INFINITY;
        double maxx = Double.NEGATIVE_INFINITY;
        double miny = Double.POSITIVE_INFINITY;
        double maxy = Double.NEGATIVE_INFINITY;
        double minWgs84Radians = Double.POSITIVE_INFINITY;
        double maxWgs84Radians = Double.NEGATIVE_INFINITY;

        final GeoDatum geoDatum = scatteredPoints.getGeoDatum();
        // Only for the WGS_1984 datum, longitudes are also tracked shifted into 0..360, so that a
        // set crossing the 180 meridian can get a narrower span.
        final boolean wgs84Radians = geoDatum == GeoDatum.WGS_1984;
        for (int i = 0, pointCount = scatteredPoints.size(); i < pointCount; ++i) {
            final double x = scatteredPoints.getX(i);
            final double y = scatteredPoints.getY(i);
            if (x != x || y != y) continue;
            if (x > maxx) maxx = x;
            if (x < minx) minx = x;
            if (y > maxy) maxy = y;
            if (y < miny) miny = y;
            if (wgs84Radians) {
                final double xWgs84Radians = x >= 0 ? x : x + 360D;
                if (xWgs84Radians > maxWgs84Radians) maxWgs84Radians = xWgs84Radians;
                if (xWgs84Radians < minWgs84Radians) minWgs84Radians = xWgs84Radians;
            }
        }
        if (minx == Double.POSITIVE_INFINITY) return null;

        if (minx == maxx && miny == maxy) return null;

        double deltay = maxy - miny;
        double deltax = maxx - minx;

        assert deltay >= 0.0;
        assert deltax >= 0.0;

        // Example: longitudes 179 and -179 give deltax 358. Shifted, they become 179 and 181, so
        // deltaRadians is 2, which is below 179; the grid then starts at 179 and is 2 wide.
        if (wgs84Radians) {
            final double deltaRadians = maxWgs84Radians - minWgs84Radians;
            if (deltaRadians != 0.0 && deltaRadians < deltax / 2) {
                deltax = deltaRadians;
                minx = minWgs84Radians;
            }
        }

        final int rows;
        final int cols;
        final double deltaCell;
        // A degenerate box, such as a vertical or horizontal line of points, gets a single column
        // or row of minCellCount cells along its only extent.
        if (deltax == 0D) {
            cols = 1;
            rows = minCellCount;
            deltaCell = deltay / rows;
        } else if (deltay == 0D) {
            cols = minCellCount;
            rows = 1;
            deltaCell = deltax / cols;
        } else {
            // Square cells sized so that about minCellCount cells cover the bounding box
            deltaCell = Math.sqrt(deltax * deltay / minCellCount);
            // Example: deltax 100, deltay 25 and minCellCount 100 give cells 5 wide, so 20 columns
            // by 5 rows, 100 cells in all. Ceil can add one more row or column when the box is not
            // an exact multiple of the cell size.
            cols = MathUtils.ceil(deltax / deltaCell);
            rows = MathUtils.ceil(deltay / deltaCell);
        }
        // The grid origin is the centre of the north-west cell, half a cell in from the box's
        // minimum x and maximum y.
        return RegularGridGeometry.create(
                geoDatum,
                geoDatum.createXYZ(
                        minx + deltaCell / 2,
                        maxy - deltaCell / 2,
                        0.0
                ),
                deltaCell,
                deltaCell,
                rows, cols
        );
    }

    /**
     * Get tolerance when points are considered equal
     *
     * @return tolerance when points shall be considered equal w.r.t given geo datum
     */
    static double getTolerance(GeoDatum geoDatum) {
        // Datums in meters treat points within 1.0 of each other as equal; any datum not listed
        // here gets 0.
        if (geoDatum.isUsingMeters()) {
            return 1.0;
        } else if (geoDatum == GeoDatum.WGS_1984) {
            return 9e-6;
        } else if (geoDatum == GeoDatum.WGS_1984_RADIANS) {
            return 1.5707963267948966e-07;
        } else {
            return 0.0;
        }
    }

    /**
     * Works as a two-pass counting sort. The first pass counts the points in each cell, each
     * cell's array is then allocated to its exact size, and the second pass fills it. Within a
     * cell, indices keep ascending point order.
     */
    static int[][]/*[CELL]*/ getIndicesPerRegularCell(
            final RegularGridGeometry regularCells,
            final Geometry scatteredPoints) {
        final int cellCount = regularCells.size();
        final int[] cellPointCounts = new int[cellCount];

        for (int j = 0, pointCount = scatteredPoints.size(); j < pointCount; ++j) {
            final double x = scatteredPoints.getX(j);
            final double y = scatteredPoints.getY(j);
            // Points with NaN coordinates can not be included
            if (Double.isNaN(x) || Double.isNaN(y)) continue;
            final int regularCell = regularCells.indexOf(x, y);
            assert regularCell != -1;
            cellPointCounts[regularCell]++;
        }

        final int[][] scatteredPointIndexesPerRegularCell = new int[regularCells.size()][];
        for (int ii = 0; ii < scatteredPointIndexesPerRegularCell.length; ++ii) {
            scatteredPointIndexesPerRegularCell[ii] = Clasz.ints.newArray(cellPointCounts[ii]);
        }

        // The counts are reset so that the array can be reused as the fill position for each cell
        // in the second pass.
        Arrays.fill(cellPointCounts, 0);

        for (int ii = 0, pointCount = scatteredPoints.size(); ii < pointCount; ++ii) {
            final double x = scatteredPoints.getX(ii);
            final double y = scatteredPoints.getY(ii);
            if (Double.isNaN(x) || Double.isNaN(y)) continue;
            final int regularCell = regularCells.indexOf(x, y);
            assert regularCell != -1;
            final int[]/*[SCATTERED INDEX]*/ scatteredIndicesPerPointCell = scatteredPointIndexesPerRegularCell[regularCell];
            final int fill = cellPointCounts[regularCell];
            final int lastIndex = ii;
            scatteredIndicesPerPointCell[fill] = lastIndex;
            cellPointCounts[regularCell] = fill + 1;
        }

        assert containsAllCell(scatteredPointIndexesPerRegularCell, scatteredPoints);
        return scatteredPointIndexesPerRegularCell;
    }

    static double getSearchRadiusToReachAll(
            double x0, double y0,
            RegularGridGeometry squareCells) {
        // Gives the distance from (x0, y0) to the farthest of the four corners of the rectangle
        // that spans rows by columns cells from the north-west point, plus a 1 m margin, so that a
        // circle of this radius covers the whole grid.
        assert squareCells.getGeoDatum().isUsingMeters();

        final int rows = squareCells.getRows();
        final int columns = squareCells.getCols();
        final double cellWidth = squareCells.getCellWidth();
        final GeoPoint nw = squareCells.getNorthWest();
        final double x1 = nw.getX();
        final double y1 = nw.getY();
        final double x2 = x1 + columns * cellWidth;
        final double y2 = y1 - rows * cellWidth;

        // Distance to the farthest corner of the cell grid, plus 1 m margin
        return MathUtils.max(
                distanceMeters(x0, y0, x1, y1),
                distanceMeters(x0, y0, x2, y1),
                distanceMeters(x0, y0, x2, y2),
                distanceMeters(x0, y0, x1, y2)
        ) + 1;
    }

    private static double distanceMeters(double x1, double y1, double x2, double y2) {
        return MathUtils.hypot(x2 - x1, y2 - y1);
    }

    /**
     * @return distanceMeters in meters between given points. Assuming coordinates in geoDatum
     */
    static double distanceMetersWgs84(final GeoDatum geoDatum, double lat1, double lon1, double lat2, double lon2) {
        if (geoDatum == GeoDatum.WGS_1984) {
            return GeoPointUtils.distanceMeters(lat1, lon1, lat2, lon2);
        }
        if (geoDatum == GeoDatum.WGS_1984_RADIANS) {
            return GeoPointUtils.distanceMeters(Math.toDegrees(lat1), Math.toDegrees(lon1), Math.toDegrees(lat2), Math.toDegrees(lon2));
        }
        throw new RuntimeException();
    }

    /**
     * Used only in an assertion. It returns false if any point with both coordinates valid is
     * missing from every cell's index array.
     */
    private static boolean containsAllCell(final int[][] cellIndices, Geometry geometry) {
        IntSet allIndices = new IntSet(Clasz.ints.join(cellIndices));
        for (int cellIdx = 0, sz = geometry.size(); cellIdx < sz; ++cellIdx) {
            final double x = geometry.getX(cellIdx);
            final double y = geometry.getY(cellIdx);
            if (x != x || y != y) continue;
            if (!allIndices.contains(cellIdx)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans one cell's indices in order and returns the first point whose x and y both lie within
     * tolerance of (x0, y0), or -1 if none does.
     */
    static int exactMatch(final Geometry scatteredPoints, final int[]/*[SCATTERED INDEX]*/ scatteredPointIndices, final double x0, final double y0, double tolerance) {
        for (int scatteredPointIdx : scatteredPointIndices) {
            final double xi = scatteredPoints.getX(scatteredPointIdx);
            final double yi = scatteredPoints.getY(scatteredPointIdx);
            if (MathUtils.almostEquals(x0, xi, tolerance)) {
                if (MathUtils.almostEquals(y0, yi, tolerance)) {
                    return scatteredPointIdx;
                }
            }
        }
        return -1;
    }
}
