/*
 * Helpers for row-major grids, where cell (col, row) sits at index col + row * colCount. They flip
 * or mirror rows and columns in place, turn a line between two cells into cell indices, and find
 * the grid cells that overlap a polygon through a SUM area index map. createProfileGeometry runs
 * three gatherers over one index array, so the centers, bottoms and tops line up by position.
 * bridgeSmallGaps fills short runs of zeros in an int grid.
 */
package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.IntListBuilder;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPoint;

public final class GridUtils {

    private GridUtils() {
    }

    /**
     * Swaps row top with row rowCount - 1 - top for each top below rowCount / 2, so with an odd
     * row count the middle row stays put. For example, 3 rows of 2, [a,b,c,d,e,f], becomes
     * [e,f,c,d,a,b]. The array length must be exactly rowCount * colCount. Note the parameter
     * order: colCount comes before rowCount here.
     */
    static void flipRows(int[] values, int colCount, int rowCount) {
        Arguments.require.notNullAndLengthOf(rowCount * colCount, values);
        for (int top = 0, bot = rowCount - 1; top < rowCount / 2; top++, bot--) {
            int i = top * colCount;
            int j = bot * colCount;
            final int iMax = (top + 1) * colCount;
            while (i < iMax) {
                int tmp = values[i];
                values[i] = values[j];
                values[j] = tmp;
                i++;
                j++;
            }
        }
    }

    /**
     * Passes rows before cols, which is the order the three-argument overload expects.
     */
    public static void reverseOrderRows(float[] data, Geometry geometry) {
        Arguments.require.notNull(data);
        reverseOrderRows(data, geometry.getRows(), geometry.getCols());
    }

    /**
     * Does the same as flipRows, but for floats and with rowCount before colCount. It needs only a
     * minimum length, so entries past rowCount * colCount are left untouched.
     */
    public static void reverseOrderRows(float[] data, int rowCount, int colCount) {
        Arguments.require.notNullAndMinLengthOf(rowCount * colCount, data);
        for (int top = 0, bot = rowCount - 1; top < rowCount / 2; top++, bot--) {
            int i = top * colCount;
            int j = bot * colCount;
            final int iMax = (top + 1) * colCount;
            while (i < iMax) {
                float tmp = data[i];
                data[i] = data[j];
                data[j] = tmp;
                i++;
                j++;
            }
        }
    }

    /**
     * Mirrors the columns by reversing each row's range, which starts at row * colCount and is
     * colCount long.
     */
    public static void reverseOrderCols(float[] data, int rowCount, int colCount) {
        Arguments.require.notNullAndMinLengthOf(rowCount * colCount, data);
        for (int row = 0; row < rowCount; row++) {
            FloatArrayUtils.reverse(data, row * colCount, colCount);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Line indices
    //----------------------------------------------------------------------------------------------

    /**
     * Adds the index of every grid cell along the line between two cells to the given builder,
     * skipping cells that lie outside the grid.
     */
    public static void getLineIndices(
        int ix0, int iy0,
        int ix1, int iy1,
        int width, int height,
        IntListBuilder indices
    ) {
        final int dy = iy1 - iy0;
        final int dx = ix1 - ix0;
        addPoint(ix0, iy0, width, height, indices);
        // f tracks the coordinate on the minor axis, offset by 0.5 so that the (int) cast rounds
        // to the nearest cell for non-negative values.
        float f = 0.5f;

        // Steps along the axis with the larger extent, so each step moves that coordinate by
        // exactly one and the other by at most one, which leaves no gaps. For example, (0,0) to
        // (4,2) gives delta 0.5 and f values 1.0, 1.5, 2.0 and 2.5, which yield cells (1,1),
        // (2,1), (3,2) and (4,2).
        if (Math.abs(dx) > Math.abs(dy)) {
            f += iy0;
            float delta = (float) dy / dx;
            final int dir = dx < 0 ? -1 : 1;
            // Flips the sign of the slope when stepping backwards, so f moves in the direction of
            // the end point.
            delta *= dir;
            while (ix0 != ix1) {
                ix0 += dir;
                f += delta;
                addPoint(ix0, (int) f, width, height, indices);
            }
        } else {
            f += ix0;
            float delta = (float) dx / dy;
            final int dir = dy < 0 ? -1 : 1;
            delta *= dir;
            while (iy0 != iy1) {
                iy0 += dir;
                f += delta;
                addPoint((int) f, iy0, width, height, indices);
            }
        }
    }

    /**
     * Drops cells outside the grid instead of clamping them, so a line that leaves the grid yields
     * only its in-grid cells.
     */
    private static void addPoint(int ix, int iy, int width, int height, IntListBuilder indices) {
        if (ix < 0)
            return;
        if (iy < 0)
            return;
        if (ix >= width)
            return;
        if (iy >= height)
            return;
        indices.add(ix + iy * width);
    }

    /**
     * Creates new profile geometry object from given base geometry and indices of selected cells.
     */
    public static ProfileGeometry createProfileGeometry(Geometry baseGeometry, int[] indices, double[] levels) {
        // Null indices give null. Otherwise the three arrays run parallel to indices.
        if (indices == null) return null;
        final GeoPoint[] centers = getCellCenters(baseGeometry, indices);
        // bottoms and tops can be null when no selected cell has a defined value.
        final double[] bottoms = getCellCenterBottoms(baseGeometry, indices);
        final double[] tops = getCellCenterTops(baseGeometry, indices);
        return new ProfileGeometry(levels, bottoms, tops, centers, null);
    }

    /**
     * Retrieves indices of all cells of the given grid that overlap with the polygon shape represented by
     * the specified GeoMultiPoints object.
     * Returns null if the polygon is null or empty or the grid geometry is null.
     */
    public static int[] getIndicesInsidePolygon(GeoMultiPoints polygon, Geometry gridGeometry) {
        if (polygon == null || polygon.isEmpty() || gridGeometry == null) return null;
        // note: use sum polygon to get all indices that overlap with the polygon
        final IndexMap polyGridIndexMap = AreaIndexMapFactory.create(gridGeometry, new PolygonsGeometry(polygon), AreaIndexMapFactory.Type.SUM);
        // Collects each distinct source index the map reports, in the order the map gives them.
        final int[] indices = new int[polyGridIndexMap.getUniqueSrcIndicesCount()];
        for (int i = 0; i < indices.length; i++) indices[i] = polyGridIndexMap.getUniqueSrcIndex(i);

        return indices;
    }

    /**
     * Unlike getIndicesInsidePolygon, null arguments throw here. The method returns true as soon
     * as the SUM map has any entry, so a partial overlap counts.
     */
    public static boolean isPolygonInsideGrid(GeoMultiPoints polygon, Geometry gridGeometry) {
        if (polygon == null) throw new IllegalArgumentException("geoMultiPoints == null");
        if (gridGeometry == null) throw new IllegalArgumentException("gridGeometry == null");

        final IndexMap polyGridIndexMap = AreaIndexMapFactory.create(gridGeometry, new PolygonsGeometry(polygon), AreaIndexMapFactory.Type.SUM);

        return polyGridIndexMap != null && polyGridIndexMap.size() >= 1;
    }

    private static GeoPoint[] getCellCenters(Geometry baseGeometry, int[] indices) {
        final GeoPoint[] centers = new GeoPoint[indices.length];
        for (int i = 0; i < indices.length; i++)
            centers[i] = baseGeometry.getPoint(indices[i]);
        return centers;
    }

    /**
     * Allocates lazily. The result is null when indices is empty or every bottom is NaN. Otherwise
     * positions without a value hold NaN.
     */
    private static double[] getCellCenterBottoms(Geometry baseGeometry, int[] indices) {
        double[] bottoms = null;
        for (int i1 = 0; i1 < indices.length; i1++) {
            final double bottomZ = baseGeometry.getBottomZ(indices[i1]);
            if (!Double.isNaN(bottomZ)) {
                if (bottoms == null) {
                    bottoms = new double[indices.length];
                    Arrays.fill(bottoms, Double.NaN);
                }
                bottoms[i1] = bottomZ;
            }
        }
        return bottoms;
    }

    /**
     * Follows the same lazy, NaN-filled pattern as getCellCenterBottoms, using getTopZ.
     */
    private static double[] getCellCenterTops(Geometry baseGeometry, int[] indices) {
        double[] tops = null;
        for (int i1 = 0; i1 < indices.length; i1++) {
            final double topZ = baseGeometry.getTopZ(indices[i1]);
            if (!Double.isNaN(topZ)) {
                if (tops == null) {
                    tops = new double[indices.length];
                    Arrays.fill(tops, Double.NaN);
                }
                tops[i1] = topZ;
            }
        }
        return tops;
    }

    /**
     * Fills short sequences of 0 that follow a non-zero value with that value.
     * The value 5 is used as a limit on the number of cells (in the x and y directions)
     * that can be bridged.
     */
    public static void bridgeSmallGaps(int cols, int rows, int[] values) {
        // Scan for short sequences of 0 in the x direction
        for (int iy = 0, i = 0; iy < rows; iy++) {
            // -1 in startZerosAt means no gap is open. -1 in lastNonZeroValue means no non-zero
            // value has been seen in this row yet, so leading zeros are never filled. Zeros at the
            // end of a row with nothing non-zero after them also stay.
            int startZerosAt = -1;
            int lastNonZeroValue = -1;
            // i keeps running across rows, but both markers reset for each row, so a gap never
            // spans two rows.
            for (int ix = 0; ix < cols; ix++, i++) {
                int lineValue = values[i];
                if (lineValue == 0) {
                    if (startZerosAt == -1 && lastNonZeroValue != -1) {
                        startZerosAt = i;
                    }
                } else {
                    // A gap of at most 4 zeros is filled with the value before it. For example,
                    // [3,0,0,0,7] becomes [3,3,3,3,7], while five zeros between 3 and 7 stay as
                    // they are.
                    if (startZerosAt != -1 && i - startZerosAt < 5) {
                        Arrays.fill(values, startZerosAt, i, lastNonZeroValue);
                    }
                    lastNonZeroValue = lineValue;
                    startZerosAt = -1;
                }
            }
        }

        // Repeat in y-direction: scan for short sequences of 0 in the y direction
        for (int ix = 0; ix < cols; ix++) {
            int startZerosAt = -1;
            int lastNonZeroValue = -1;
            for (int iy = 0; iy < rows; iy++) {
                final int i = iy * cols + ix;
                final int lineValue = values[i];
                if (lineValue == 0) {
                    if (startZerosAt == -1 && lastNonZeroValue != -1) {
                        startZerosAt = i;
                    }
                } else {
                    // Cells in a column are cols apart, so this tests for fewer than 5 zero rows.
                    // The fill loop steps by cols as well.
                    if (startZerosAt != -1 && i - startZerosAt < 5 * cols) {
                        for (int k = startZerosAt; k < i; k += cols) {
                            values[k] = lastNonZeroValue;
                        }
                    }
                    lastNonZeroValue = lineValue;
                    startZerosAt = -1;
                }
            }
        }
    }

}
