/*
 * Models a structured grid of rows×cols cells whose centers are given as x/y coordinates, where a
 * NaN x or y marks a dry (masked) cell, and derives cell outlines, row and column separator lines
 * and nearest-cell lookups from those centers. The constructor compacts the wet cells into dense
 * arrays through an IndexMap, records the dry lattice corners that wet cells still need, and
 * builds a mirrored ring of points around the grid edge. Corner and center coordinates are filled
 * lazily by calculateCellBorders on the first getPolygon, getRowSeparator or getColumnSeparator
 * call and are then read from the caches. Public accessors mostly take full-grid indices and
 * translate them to compact indices through the mask, and many lookups reuse instance buffers and
 * search hints, so calls share mutable state.
 */
package nl.ixvodex.util.coverage;

import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.IntArrayBuilder;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.function.BiConsumer;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

/**
 * Indices come in two forms: grid indices row*cols+col over the full grid, and compact indices
 * into xs/ys that count only wet cells; the two coincide when mask is null.
 */
public final class QuadrilateralGridGeometry implements Geometry {
    /**
     * Class handle whose shallow size is the base of getMemorySize.
     */
    public static final Clasz<QuadrilateralGridGeometry> clasz = Clasz.get(QuadrilateralGridGeometry.class);
    /**
     * Value wrapped by toKey, taken once at construction so the key follows this instance rather
     * than equals.
     */
    private final long identityKey = IdentityKey.next();

    /**
     * Counts masked cells too; size() reports this value, not the compact count.
     */
    private final int cellCount;
    private final GeoDatum geoDatum;
    /**
     * Zero-point outline that getPolygon returns for every masked cell.
     */
    private final LargeGeoMultiPoint emptyBorder;
    /**
     * Compact arrays with one entry per wet cell in grid order; zs, bottoms and tops stay null
     * when not supplied.
     */
    private final double[] xs;
    private final double[] ys;
    private final double[] zs;
    /**
     * Slot i holds the upper-left corner of wet cell i (compact index); slot xs.length+k holds the
     * dry lattice corner borderDryCelIndices[k]. Values are longitude and latitude written by
     * calculateCellBorders.
     */
    private final double[] cachedCellCornersLon;
    private final double[] cachedCellCornersLat;
    /**
     * Longitude and latitude of each wet cell center, by compact index.
     */
    private final double[] cachedCellCentersLon;
    private final double[] cachedCellCentersLat;
    /**
     * Lattice corner numbers y*(cols+1)+x over the (rows+1)×(cols+1) corner lattice, for corners
     * whose own cell is dry or off the grid but that touch a wet cell. They are produced in
     * ascending order, which is what lets the binary searches elsewhere find them.
     */
    private final int[] borderDryCelIndices;
    private final double[] bottoms;
    private final double[] tops;
    /**
     * Maps grid indices to compact ones; null when no input point is NaN.
     */
    private final IndexMap mask;
    private final int rows;
    private final int cols;
    /**
     * Ring of 2*rows+2*cols+4 points around the grid edge: a corner, the top side, a corner, the
     * right side, a corner, the bottom side right to left, a corner, the left side bottom to top.
     * The get*BorderIndex helpers depend on this layout.
     */
    private final GeoPoint[] gridBorder;
    private final UniqueList<String> labels;
    /**
     * Scratch points filled by getPoint(int, EditableGeoPoint); calculateCellBorder needs nine at
     * once for a cell and its eight neighbours, and getGridBorder, isOutsideBorder and the center
     * cache also write pointBuffer1.
     */
    private final EditableGeoPoint pointBuffer1;
    private final EditableGeoPoint pointBuffer2;
    private final EditableGeoPoint pointBuffer3;
    private final EditableGeoPoint pointBuffer4;
    private final EditableGeoPoint pointBuffer5;
    private final EditableGeoPoint pointBuffer6;
    private final EditableGeoPoint pointBuffer7;
    private final EditableGeoPoint pointBuffer8;
    private final EditableGeoPoint pointBuffer9;

    /**
     * Zero means the hash has not been computed yet.
     */
    private int cachedHashCode = 0;

    /**
     * Set once the corner and center caches are full; volatile, so a thread that reads true also
     * sees the cache writes made before the flag was set.
     */
    private volatile boolean cellBordersCalculated = false;

    /**
     * Search hints handed to mask.toSrcIndex in getPolygon, one each for the cell's own row, the
     * row above and the row below; each lookup stores its search result back into the hint for its
     * row.
     */
    private int lastBinarySearchResultCenter = -1;
    private int lastBinarySearchResultTop = -1;
    private int lastBinarySearchResultBottom = -1;

    /**
     * Start cell for the neighbour walk in findClosestCell; changed only through setLastFoundCell.
     */
    private int lastFoundCell = 0;

    /**
     * Convenience form with no z, bottom, top or label arrays.
     */
    public QuadrilateralGridGeometry(int rows, int cols, GeoDatum geoDatum, double[] xs, double[] ys) {
        this(rows, cols, geoDatum, xs, ys, null, null, null, null);
    }

    public QuadrilateralGridGeometry(
        int rows, int cols, GeoDatum geoDatum, double[] xs, double[] ys, double[] zs, double[] bottoms, double[] tops, String[] labels) {

        // rows and cols must be at least 2 and xs, ys non-null with rows*cols entries; the
        // optional arrays may be null but otherwise need the same length, and labels may not hold
        // null entries.
        Arguments.require.
            notNull(geoDatum).
            min(2, rows).
            min(2, cols).
            notNullAndLengthOf(rows * cols, xs).
            notNullAndLengthOf(rows * cols, ys).
            lengthOf(rows * cols, zs).
            lengthOf(rows * cols, bottoms).
            lengthOf(rows * cols, tops).
            lengthOf(rows * cols, labels).
            notContainsNull(labels);

        cellCount = rows * cols;

        this.geoDatum = geoDatum;
        emptyBorder = new LargeGeoMultiPoint(geoDatum, GeoPoint.clasz.emptyArray());
        this.rows = rows;
        this.cols = cols;
        // Labels are not compacted: getLabel and indexOfLabel use grid indices.
        this.labels = labels == null ? null : Clasz.strings.newUniqueList(labels);
        pointBuffer1 = geoDatum.createEditablePoint();
        pointBuffer2 = geoDatum.createEditablePoint();
        pointBuffer3 = geoDatum.createEditablePoint();
        pointBuffer4 = geoDatum.createEditablePoint();
        pointBuffer5 = geoDatum.createEditablePoint();
        pointBuffer6 = geoDatum.createEditablePoint();
        pointBuffer7 = geoDatum.createEditablePoint();
        pointBuffer8 = geoDatum.createEditablePoint();
        pointBuffer9 = geoDatum.createEditablePoint();

        // Runs on the uncompacted input arrays, since it addresses cells by grid position.
        borderDryCelIndices = createBorderDryCellIndices(xs, ys, rows, cols);

        IndexMap mask = createMask(xs, ys);
        this.mask = mask;
        // Without any NaN point the input arrays are used through ObjectUtils.unsafe instead of
        // being compacted.
        if (mask == null) {
            this.xs = ObjectUtils.unsafe(xs);
            this.ys = ObjectUtils.unsafe(ys);
            this.zs = ObjectUtils.unsafe(zs);
            this.bottoms = ObjectUtils.unsafe(bottoms);
            this.tops = ObjectUtils.unsafe(tops);
        } else {
            // Otherwise every array is rebuilt with one slot per wet cell. A cell is wet when both
            // x and y are numbers, the same test createMask applies, so compact positions line up
            // with the mask.
            int requiredLength = mask.size();
            double[] compactXs = new double[requiredLength];
            double[] compactYs = new double[requiredLength];
            double[] compactZs = zs == null ? null : new double[requiredLength];
            double[] compactBottoms = bottoms == null ? null : new double[requiredLength];
            double[] compactTops = tops == null ? null : new double[requiredLength];

            int dstIndex = 0;
            // Example: xs = {1, NaN, 3} with numeric ys puts grid entries 0 and 2 into compact
            // slots 0 and 1.
            for (int srcIndex = 0; srcIndex < xs.length; srcIndex++) {
                double x = xs[srcIndex];
                double y = ys[srcIndex];
                if (!Double.isNaN(x) && !Double.isNaN(y)) {
                    compactXs[dstIndex] = x;
                    compactYs[dstIndex] = y;
                    if (zs != null) {
                        compactZs[dstIndex] = zs[srcIndex];
                    }
                    if (bottoms != null) {
                        compactBottoms[dstIndex] = bottoms[srcIndex];
                    }
                    if (tops != null) {
                        compactTops[dstIndex] = tops[srcIndex];
                    }
                    dstIndex++;
                }
            }
            // The copy count must equal the mask's compact size or the two index forms would
            // disagree.
            assert dstIndex == mask.size();
            this.xs = compactXs;
            this.ys = compactYs;
            this.zs = compactZs;
            this.bottoms = compactBottoms;
            this.tops = compactTops;
        }
        // Must run after the coordinate arrays and mask are assigned, because mirror reads points
        // through getPoint.
        gridBorder = getGridBorder();

        // One slot per wet cell plus one per recorded dry corner. For a fully wet 2×2 grid that is
        // 4 + 5 = 9, exactly the 3×3 corner lattice.
        cachedCellCornersLon = new double[this.xs.length + borderDryCelIndices.length];
        cachedCellCornersLat = new double[this.xs.length + borderDryCelIndices.length];
        cachedCellCentersLon = new double[this.xs.length];
        cachedCellCentersLat = new double[this.xs.length];
    }

    /**
     * Scans the corner lattice row by row. Corner (y, x) is the upper-left corner of cell (y, x),
     * so it is already stored with that cell when the cell is wet; otherwise it is recorded if the
     * cell to its west, north or north-west is wet. For a fully wet 2×2 grid the recorded numbers
     * are 2, 5, 6, 7 and 8, the right column and bottom row of the lattice.
     */
    private static int[] createBorderDryCellIndices(final double[] xs, final double[] ys, final int rows, final int cols) {
        IntArrayBuilder result = Clasz.ints.newArrayBuilder();
        for (int y = 0; y <= rows; y++) {
            for (int x = 0; x <= cols; x++) {
                if (!isWet(xs, ys, rows, cols, y, x)) {
                    boolean west = isWet(xs, ys, rows, cols, y, x - 1);
                    boolean north = isWet(xs, ys, rows, cols, y - 1, x);
                    boolean northwest = isWet(xs, ys, rows, cols, y - 1, x - 1);
                    if (west || north || northwest) {
                        result.add(y * (cols + 1) + x);
                    }
                }
            }
        }
        return result.build();
    }

    /**
     * Positions outside the grid count as dry, which is how the lattice's extra last row and
     * column become recordable corners.
     */
    private static boolean isWet(final double[] xs, final double[] ys, final int rows, final int cols, final int y, final int x) {
        if (y >= rows) return false;
        if (x >= cols) return false;
        if (y < 0) return false;
        if (x < 0) return false;

        int index = y * cols + x;
        if (Double.isNaN(xs[index])) return false;
        if (Double.isNaN(ys[index])) return false;
        return true;
    }

    /**
     * Each ring entry is GeoPointUtils.mirror of an edge cell center and the neighbour at the
     * given offset; every offset points back into the grid (up means +cols, the next row), and
     * corner entries use the diagonal neighbour. Masked cells read as NaN points.
     */
    private GeoPoint[] getGridBorder() {
        if (rows == 1 || cols == 1) {
            return null;
        }
        // Example: rows 3 and cols 4 give 4 corners + 2*3 + 2*4 = 18 entries.
        GeoPoint[] result = new GeoPoint[2 * rows + 2 * cols + 4];

        int index = 0;
        int p00 = 0;
        int p0m = cols - 1;
        int pm0 = (rows - 1) * cols;
        int pmm = cellCount - 1;

        int right = 1;
        int left = -1;
        int up = cols;
        int down = -cols;

        result[index++] = mirror(p00, up + right);

        for (int x = 0; x < cols; x++) {
            result[index++] = mirror(p00 + x, up);
        }
        result[index++] = mirror(p0m, up + left);
        for (int y = 0; y < rows; y++) {
            result[index++] = mirror(p0m + y * cols, left);
        }

        result[index++] = mirror(pmm, down + left);
        for (int x = cols - 1; x >= 0; x--) {
            result[index++] = mirror(pm0 + x, down);
        }

        result[index++] = mirror(pm0, down + right);
        for (int y = rows - 1; y >= 0; y--) {
            result[index++] = mirror(p00 + y * cols, right);
        }
        assert index == result.length;
        return result;
    }

    /**
     * Reads both points into pointBuffer1 and pointBuffer2 before handing them to
     * GeoPointUtils.mirror.
     */
    private GeoPoint mirror(int index, int offset) {
        return GeoPointUtils.mirror(getPoint(index, pointBuffer1), getPoint(index + offset, pointBuffer2));
    }

    @Override public GeometryType getType() {
        return GeometryType.QUADRILATERAL_GRID;
    }

    @Override public int size() {
        return cellCount;
    }

    @Override public IndexMap getMask() {
        return mask;
    }

    /**
     * Takes a grid index. It resolves the compact indices of the cell and its west, north, east,
     * south-east and south neighbours (-1 when off the grid or masked), replaces a missing east,
     * south-east or south by the matching dry-corner slot, makes sure the caches are filled, and
     * builds the outline from them.
     */
    @Override public GeoMultiPoint getPolygon(final int dstIndex, final EditableGeoMultiPoint result) {
        int col = dstIndex % cols;
        int row = dstIndex / cols;
        int srcIndex;

        int east = -1;
        int southEast = -1;
        int south = -1;
        int north = -1;
        int west = -1;

        if (mask == null) {
            srcIndex = dstIndex;
            if (col > 0) west = dstIndex - 1;
            if (row > 0) north = dstIndex - cols;
            if (col < (cols - 1)) east = dstIndex + 1;
            if (col < (cols - 1) && row < (rows - 1)) southEast = dstIndex + 1 + cols;
            if (row < (rows - 1)) south = dstIndex + cols;
        } else {
            // Each lookup passes the hint for its row and stores the new search result back into
            // that same hint.
            srcIndex = mask.toSrcIndex(dstIndex, lastBinarySearchResultCenter);
            lastBinarySearchResultCenter = mask.getLastBinarySearchResult();
            // A masked cell has no outline, so the shared empty border is returned before any
            // cache is touched.
            if (srcIndex == -1) {
                return emptyBorder;
            }
            if (col > 0) west = mask.toSrcIndex(dstIndex - 1, lastBinarySearchResultCenter);
            lastBinarySearchResultCenter = mask.getLastBinarySearchResult();

            if (row > 0) north = mask.toSrcIndex(dstIndex - cols, lastBinarySearchResultTop);
            lastBinarySearchResultTop = mask.getLastBinarySearchResult();

            if (col < (cols - 1)) east = mask.toSrcIndex(dstIndex + 1, lastBinarySearchResultCenter);
            lastBinarySearchResultCenter = mask.getLastBinarySearchResult();

            if (col < (cols - 1) && row < (rows - 1)) southEast = mask.toSrcIndex(dstIndex + 1 + cols, lastBinarySearchResultBottom);
            lastBinarySearchResultBottom = mask.getLastBinarySearchResult();

            if (row < (rows - 1)) south = mask.toSrcIndex(dstIndex + cols, lastBinarySearchResultBottom);
            lastBinarySearchResultBottom = mask.getLastBinarySearchResult();
        }


        // The east cell being absent means lattice corner (row, col+1) has this wet cell to its
        // west, so it was recorded and the search returns a position of zero or more.
        if (east == -1) {
            // corner of a dry border cell, looked up by binary search in the sorted border indices
            east = xs.length + IntArrayUtils.binarySearch(borderDryCelIndices, 0, borderDryCelIndices.length, row * (cols + 1) + (col + 1));
        }
        // Corner (row+1, col+1) has this wet cell to its north-west, so it was recorded as well.
        if (southEast == -1) {
            southEast = xs.length + IntArrayUtils.binarySearch(borderDryCelIndices, 0, borderDryCelIndices.length, (row + 1) * (cols + 1) + (col + 1));
        }
        // Corner (row+1, col) has this wet cell to its north.
        if (south == -1) {
            south = xs.length + IntArrayUtils.binarySearch(borderDryCelIndices, 0, borderDryCelIndices.length, (row + 1) * (cols + 1) + col);
        }
        // Caches are filled lazily on the first outline or separator request.
        if (!cellBordersCalculated) {
            calculateCellBorders();
        }
        return getPolygon(srcIndex, east, southEast, south, north, west, result);
    }

    /**
     * Visits each unmasked grid index, in getUniqueDstIndex order or 0..size()-1 without a mask,
     * in batches of ten. Full batches reuse the same index and outline arrays and the same ten
     * editable outlines, so the consumer sees them overwritten by the next batch. Example: 23
     * cells give batches of 10, 10 and a final batch of 3; with no cells the consumer is never
     * called.
     */
    @Override public void forEachPolygon(BiConsumer<int[], GeoMultiPoint[], Error> consumer) {
        int polygonCount = 10;
        EditableGeoMultiPoint[] reusablePolygons = new EditableGeoMultiPoint[polygonCount];
        for (int i = 0; i < reusablePolygons.length; i++) {
            reusablePolygons[i] = new EditableGeoMultiPoint(10);
        }

        GeoMultiPoint[] polygons = new GeoMultiPoint[polygonCount];
        int[] indices = new int[polygonCount];


        int uniqueCount = mask == null ? size() : mask.getUniqueDstIndicesCount();
        int i = 0;
        {
            // Largest multiple of ten not above uniqueCount; the while loop handles exactly these
            // cells.
            int maxUniqueCount = uniqueCount - (uniqueCount % polygonCount);
            while (i < maxUniqueCount) {
                for (int i1 = 0; i1 < polygonCount; i1++) {
                    int index = mask == null ? i : mask.getUniqueDstIndex(i);
                    indices[i1] = index;
                    polygons[i1] = getPolygon(index, reusablePolygons[i1]);
                    i++;
                }
                consumer.accept(indices, polygons);
            }
        }
        // No remainder: every batch was full.
        if (i == uniqueCount) {
            return;
        }
        // Fresh arrays sized to the remainder so the last batch has no stale trailing entries; the
        // outlines still come from the reusable pool.
        polygons = new GeoMultiPoint[uniqueCount - i];
        indices = new int[uniqueCount - i];

        for (int i1 = 0; i1 < (uniqueCount % polygonCount); i1++) {
            int index = mask == null ? i : mask.getUniqueDstIndex(i);
            indices[i1] = index;
            polygons[i1] = getPolygon(index, reusablePolygons[i1]);
            i++;
        }
        assert i == uniqueCount;
        consumer.accept(indices, polygons);
    }

    /**
     * index is the cell's compact index; east, southEast and south are compact indices or
     * dry-corner slots at or above xs.length, while north and west are compact indices or -1. The
     * four corners are the upper-left corners stored at this cell and at its east, south-east and
     * south positions.
     */
    private GeoMultiPoint getPolygon(final int index, final int east, final int southEast, final int south, final int north, final int west, final EditableGeoMultiPoint result) {
        double m11x = cachedCellCornersLon[index];
        double m11y = cachedCellCornersLat[index];
        double mm1x = cachedCellCornersLon[east];
        double mm1y = cachedCellCornersLat[east];
        double mmmx = cachedCellCornersLon[southEast];
        double mmmy = cachedCellCornersLat[southEast];
        double m1my = cachedCellCornersLon[south];
        double m1my1 = cachedCellCornersLat[south];
        double mx = cachedCellCentersLon[index];
        double my = cachedCellCentersLat[index];

        // Squared distances, in longitude/latitude units, from the center to each corner.
        double mx1my1d = squaredDistance(mx, my, m11x, m11y);
        double mm1d = squaredDistance(mx, my, mm1x, mm1y);
        double mmmd = squaredDistance(mx, my, mmmx, mmmy);
        double m1md = squaredDistance(mx, my, m1my, m1my1);

        // Any corner whose squared distance exceeds ten times the smallest one, about 3.16 times
        // in plain distance, collapses onto the center. Example: squared distances 1, 1, 2 and 15
        // give a limit of 10, so only the fourth corner is replaced.
        double largestDistance = 10 * MathUtils.min(mx1my1d, mm1d, mmmd, m1md);
        if (mx1my1d > largestDistance) {
            m11x = mx;
            m11y = my;
        }
        if (mm1d > largestDistance) {
            mm1x = mx;
            mm1y = my;
        }
        if (mmmd > largestDistance) {
            mmmx = mx;
            mmmy = my;
        }
        if (m1md > largestDistance) {
            m1my = mx;
            m1my1 = my;
        }

        int size = cachedCellCentersLon.length;
        // when larger than a million grid cells don't create the best representing quad
        boolean createImprovedQuadrilateral = size <= 1_000_000;
        // Eight-point outline in the order upper-left corner, north edge point, upper-right, east
        // edge point, lower-right, south edge point, lower-left, west edge point. An edge point
        // lies halfway from the center toward the neighbour center across that edge; if that
        // neighbour is missing it is mirrored from the opposite neighbour, and with neither it is
        // left out. Example: center (4, 2) and east center (6, 2) give the east edge point (5, 2).
        if (createImprovedQuadrilateral) {
            result.clear();
            result.setGeoDatum(GeoDatum.WGS_1984);
            result.addPoint(m11x, m11y, 0);
            if (north != -1 && north < size) {
                result.addPoint(mx + (cachedCellCentersLon[north] - mx) / 2, (my + cachedCellCentersLat[north]) / 2, 0);
            } else if (south < size) {
                // Reflection through the center: the center minus half the step toward the south
                // neighbour.
                result.addPoint(mx - (cachedCellCentersLon[south] - mx) / 2, my - (cachedCellCentersLat[south] - my) / 2, 0);
            }
            result.addPoint(mm1x, mm1y, 0);
            // Values at or above size are dry-corner slots, which hold corners rather than
            // centers, so they cannot supply an edge midpoint.
            if (east < size) {
                result.addPoint((mx + cachedCellCentersLon[east]) / 2, (my + cachedCellCentersLat[east]) / 2, 0);
            } else if (west != -1 && west < size) {
                result.addPoint(mx - (cachedCellCentersLon[west] - mx) / 2, my - (cachedCellCentersLat[west] - my) / 2, 0);
            }
            result.addPoint(mmmx, mmmy, 0);
            if (south < size) {
                result.addPoint((mx + cachedCellCentersLon[south]) / 2, (my + cachedCellCentersLat[south]) / 2, 0);
            } else if (north != -1 && north < size) {
                result.addPoint(mx - (cachedCellCentersLon[north] - mx) / 2, my - (cachedCellCentersLat[north] - my) / 2, 0);
            }
            result.addPoint(m1my, m1my1, 0);
            if (west != -1 && west < size) {
                result.addPoint((mx + cachedCellCentersLon[west]) / 2, (my + cachedCellCentersLat[west]) / 2, 0);
            } else if (east < size) {
                result.addPoint(mx - (cachedCellCentersLon[east] - mx) / 2, my - (cachedCellCentersLat[east] - my) / 2, 0);
            }
        } else {
            // Above a million cells only the four corners form the outline.
            result.setQuadrilateral(GeoDatum.WGS_1984, m11x, m11y, mm1x, mm1y, mmmx, mmmy, m1my, m1my1, 0);
        }

        return result;
    }

    /**
     * No square root, since callers only compare the values against each other.
     */
    private static double squaredDistance(double p1x, double p1y, double p2x, double p2y) {
        double dx = p2x - p1x;
        double dy = p2y - p1y;
        return dx * dx + dy * dy;
    }

    /**
     * Traces the horizontal line along the top of grid row row (row == rows gives the bottom edge)
     * across all cols+1 lattice corners. Each run of stored corners becomes one part and a gap
     * starts a new part. After each corner it adds the point halfway between the centers of the
     * cells above and below the line, or at the top edge a point extrapolated from the cell below.
     */
    @Override public GeoMultiPoint getRowSeparator(int row, EditableGeoMultiPoint result) {
        if (!cellBordersCalculated) {
            calculateCellBorders();
        }

        result.clear();
        result.setGeoDatum(GeoDatum.WGS_1984);


        final double[] lons = this.cachedCellCornersLon;
        final double[] lats = this.cachedCellCornersLat;
        final int[] cornerDryIndices = borderDryCelIndices;
        final IndexMap mask = this.mask;

        boolean skipComma = true;

        int cols = this.cols;
        int rows = this.rows;
        for (int col = 0; col <= cols; col++) {

            // The last column and the row after the grid have no cell of their own, so those
            // corners go straight to the dry-corner search.
            int index = col == cols || row == rows ? -1 : mask == null ? row * cols + col : mask.toSrcIndex(row * cols + col);
            if (index == -1) {
                // A corner is stored either with the wet cell it belongs to or, when that cell is
                // dry or off the grid, in the dry-corner slots.
                int binarySearch = IntArrayUtils.binarySearch(cornerDryIndices, 0, cornerDryIndices.length, row * (cols + 1) + col);
                if (binarySearch >= 0) {
                    index = xs.length + binarySearch;
                }
            }

            // Corner not stored at all: end the current part and skip it.
            if (index == -1) {
                skipComma = true;
                continue;
            } else if (skipComma) {
                if (!result.isEmpty()) {
                    result.startNewPart();
                }
                skipComma = false;
            }


            result.addPoint(lons[index], lats[index], 0);

            int indexAbove = row > 0 && col < cols ? (row - 1) * cols + col : -1;
            if (indexAbove != -1 && mask != null) {
                indexAbove = mask.toSrcIndex(indexAbove);
            }

            // Cells exist on both sides of the line, so it passes halfway between their centers.
            if (indexAbove != -1 && index < xs.length) {
                result.addPoint((cachedCellCentersLon[indexAbove] + cachedCellCentersLon[index]) / 2.0,
                                (cachedCellCentersLat[indexAbove] + cachedCellCentersLat[index]) / 2.0, 0);
            } else if (index < xs.length) {

                // No cell above: mirror the cell below through this center. Example: a center at
                // latitude 10 with the cell below at 8 gives 10 - (8 - 10) / 2 = 11.
                int indexBelow = row < (rows - 1) && col < cols ? (row + 1) * cols + col : -1;

                if (indexBelow != -1 && mask != null) {
                    indexBelow = mask.toSrcIndex(indexBelow);
                }
                if (indexBelow != -1) {
                    result.addPoint(cachedCellCentersLon[index] - (cachedCellCentersLon[indexBelow] - cachedCellCentersLon[index]) / 2.0,
                                    cachedCellCentersLat[index] - (cachedCellCentersLat[indexBelow] - cachedCellCentersLat[index]) / 2.0, 0);
                }
            }

            // A dry corner with no wet cell above closes the run, so the next stored corner starts
            // a new part.
            if (indexAbove == -1 && index >= xs.length) {
                skipComma = true;
            }
        }

        return result;
    }

    /**
     * Same walk as getRowSeparator, down the vertical line along the left side of column col, with
     * col == cols giving the right edge; the in-between points come from the cells left and right
     * of the line.
     */
    @Override public GeoMultiPoint getColumnSeparator(int col, EditableGeoMultiPoint result) {
        if (!cellBordersCalculated) {
            calculateCellBorders();
        }

        result.clear();
        result.setGeoDatum(GeoDatum.WGS_1984);


        final double[] lons = this.cachedCellCornersLon;
        final double[] lats = this.cachedCellCornersLat;
        final int[] cornerDryIndices = borderDryCelIndices;
        final IndexMap mask = this.mask;

        boolean skipComma = true;

        int cols = this.cols;
        int rows = this.rows;
        for (int row = 0; row <= rows; row++) {
            // The last row and the column after the grid have no cell of their own, so those
            // corners go straight to the dry-corner search.
            int index = row == rows || col == cols ? -1 : mask == null ? row * cols + col : mask.toSrcIndex(row * cols + col);

            if (index == -1) {

                int binarySearch = IntArrayUtils.binarySearch(cornerDryIndices, 0, cornerDryIndices.length, row * (cols + 1) + col);

                if (binarySearch >= 0) {
                    index = xs.length + binarySearch;
                }
            }

            if (index == -1) {
                skipComma = true;
                continue;
            } else if (skipComma) {
                if (!result.isEmpty()) {
                    result.startNewPart();
                }
                skipComma = false;
            }

            result.addPoint(lons[index], lats[index], 0);

            int indexLeft = col > 0 && row < rows ? row * cols + col - 1 : -1;
            if (indexLeft != -1 && mask != null) {
                indexLeft = mask.toSrcIndex(indexLeft);
            }
            // Cells exist on both sides of the line, so it passes halfway between their centers.
            if (indexLeft != -1 && index < xs.length) {
                result.addPoint((cachedCellCentersLon[indexLeft] + cachedCellCentersLon[index]) / 2.0,
                                (cachedCellCentersLat[indexLeft] + cachedCellCentersLat[index]) / 2.0, 0);
            } else if (index < xs.length) {

                // Despite its name, indexBelow here holds the cell to the right, which is mirrored
                // through this center when no cell lies to the left.
                int indexBelow = col < (cols - 1) && row < rows ? row * cols + col + 1 : -1;
                if (indexBelow != -1 && mask != null) {
                    indexBelow = mask.toSrcIndex(indexBelow);
                }
                if (indexBelow != -1) {
                    result.addPoint(cachedCellCentersLon[index] - (cachedCellCentersLon[indexBelow] - cachedCellCentersLon[index]) / 2.0,
                                    cachedCellCentersLat[index] - (cachedCellCentersLat[indexBelow] - cachedCellCentersLat[index]) / 2.0, 0);
                }
            }

            // A dry corner with no wet cell to the left closes the run.
            if (indexLeft == -1 && index >= xs.length) {
                skipComma = true;
            }
        }

        return result;
    }

    @Override public double getArea(int index) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * index is a grid index, since labels are kept at full length.
     */
    @Override public String getLabel(int index) {
        if (labels == null) {
            return null;
        } else {
            return labels.get(index);
        }
    }

    @Override public int indexOfLabel(String label) {
        if (labels == null) {
            return -1;
        } else {
            return labels.indexOf(label);
        }
    }


    /**
     * Neighbour parameters are named p, then the row offset, then the column offset, with m for
     * -1, 0 for none and p for +1: pmm is the cell up-left, p0p the cell to the right and p00 the
     * cell itself. Each helper returns the real neighbour when present, otherwise the first
     * fallback whose inputs exist, and finally p00.
     */
    private static GeoPoint getUpperLeft(GeoPoint pmm, GeoPoint pm0, GeoPoint pmp, GeoPoint p0p, GeoPoint ppp, GeoPoint pp0, GeoPoint ppm, GeoPoint p0m, GeoPoint p00) {
        // regular
        if (pmm != null) {
            return pmm;
        }
        // mirror along y on prev center
        if (pmp != null && pm0 != null) {
            return GeoPointUtils.mirror(pm0, pmp);
        }
        // mirror along x on next center
        if (ppm != null && p0m != null) {
            return GeoPointUtils.mirror(p0m, ppm);
        }
        // mirror along diagonal on center
        if (ppp != null && p00 != null) {
            return GeoPointUtils.mirror(p00, ppp);
        }
        // center
        return p00;
    }

    /**
     * Same fallback order as getUpperLeft, mirrored to the upper-right side.
     */
    private static GeoPoint getUpperRight(GeoPoint pmm, GeoPoint pm0, GeoPoint pmp, GeoPoint p0p, GeoPoint ppp, GeoPoint pp0, GeoPoint ppm, GeoPoint p0m, GeoPoint p00) {
        // regular
        if (pmp != null) {
            return pmp;
        }
        // mirror along y on prev center
        if (pmm != null && pm0 != null) {
            return GeoPointUtils.mirror(pm0, pmm);
        }
        // mirror along x on next center
        if (ppp != null && p0p != null) {
            return GeoPointUtils.mirror(p0p, ppp);
        }
        // mirror along diagonal on center
        if (ppm != null && p00 != null) {
            return GeoPointUtils.mirror(p00, ppm);
        }
        // center
        return p00;
    }


    /**
     * Same fallback order, for the lower-left side.
     */
    private static GeoPoint getLowerLeft(GeoPoint pmm, GeoPoint pm0, GeoPoint pmp, GeoPoint p0p, GeoPoint ppp, GeoPoint pp0, GeoPoint ppm, GeoPoint p0m, GeoPoint p00) {
        // regular
        if (ppm != null) {
            return ppm;
        }
        // mirror along y on prev center
        if (ppp != null && pp0 != null) {
            return GeoPointUtils.mirror(pp0, ppp);
        }
        // mirror along x on next center
        if (pmm != null && p0m != null) {
            return GeoPointUtils.mirror(p0m, pmm);
        }
        // mirror along diagonal on center
        if (pmp != null && p00 != null) {
            return GeoPointUtils.mirror(p00, pmp);
        }
        // center
        return p00;
    }

    /**
     * Same fallback order, for the lower-right side.
     */
    private static GeoPoint getLowerRight(GeoPoint pmm, GeoPoint pm0, GeoPoint pmp, GeoPoint p0p, GeoPoint ppp, GeoPoint pp0, GeoPoint ppm, GeoPoint p0m, GeoPoint p00) {
        // regular
        if (ppp != null) {
            return ppp;
        }
        // mirror along y on prev center
        if (ppm != null && pp0 != null) {
            return GeoPointUtils.mirror(pp0, ppm);
        }
        // mirror along x on next center
        if (pmp != null && p0p != null) {
            return GeoPointUtils.mirror(p0p, pmp);
        }
        // mirror along diagonal on center
        if (pmm != null && p00 != null) {
            return GeoPointUtils.mirror(p00, pmm);
        }
        // center
        return p00;
    }

    /**
     * Edge helpers fall back to reflection through the center and then to the midpoint of the two
     * diagonal points on that side.
     */
    private static GeoPoint getUpper(GeoPoint pmm, GeoPoint pm0, GeoPoint pmp, GeoPoint p0p, GeoPoint ppp, GeoPoint pp0, GeoPoint ppm, GeoPoint p0m, GeoPoint p00) {
        // regular;
        if (pm0 != null) {
            return pm0;
        }
        // mirror on center
        if (pp0 != null && p00 != null) {
            return GeoPointUtils.mirror(p00, pp0);
        }
        // average of diagonals of center
        if (pmm != null && pmp != null) {
            return GeoPointUtils.center(pmm, pmp);
        }
        // center
        return p00;
    }

    /**
     * Mirror of getUpper for the row below.
     */
    private static GeoPoint getLower(GeoPoint pmm, GeoPoint pm0, GeoPoint pmp, GeoPoint p0p, GeoPoint ppp, GeoPoint pp0, GeoPoint ppm, GeoPoint p0m, GeoPoint p00) {
        // regular;
        if (pp0 != null) {
            return pp0;
        }
        // mirror on center
        if (pm0 != null && p00 != null) {
            return GeoPointUtils.mirror(p00, pm0);
        }
        // average of diagonals of center
        if (ppm != null && ppp != null) {
            return GeoPointUtils.center(ppm, ppp);
        }
        // center
        return p00;
    }

    /**
     * Same scheme for the column to the left.
     */
    private static GeoPoint getLeft(GeoPoint pmm, GeoPoint pm0, GeoPoint pmp, GeoPoint p0p, GeoPoint ppp, GeoPoint pp0, GeoPoint ppm, GeoPoint p0m, GeoPoint p00) {
        // regular
        if (p0m != null) {
            return p0m;
        }
        // else : mirror over center
        if (p0p != null && p00 != null) {
            return GeoPointUtils.mirror(p00, p0p);
        }
        // else : average
        if (pmm != null && ppm != null) {
            return GeoPointUtils.center(pmm, ppm);
        }
        // else: default center
        return p00;
    }

    /**
     * Same scheme for the column to the right.
     */
    private static GeoPoint getRight(GeoPoint pmm, GeoPoint pm0, GeoPoint pmp, GeoPoint p0p, GeoPoint ppp, GeoPoint pp0, GeoPoint ppm, GeoPoint p0m, GeoPoint p00) {
        // regular
        if (p0p != null) {
            return p0p;
        }

        // else : mirror over center
        if (p0m != null && p00 != null) {
            return GeoPointUtils.mirror(p00, p0m);
        }
        // else : average
        if (pmp != null && ppp != null) {
            return GeoPointUtils.center(pmp, ppp);
        }
        // else: default center
        return p00;
    }

    /**
     * Allocates a new point; a masked grid index gives an all-NaN point and a missing z array
     * gives z 0.
     */
    @Override public GeoPoint getPoint(int index) {
        IndexMap mask = this.mask;
        if (mask == null) {
            return geoDatum.createXYZ(xs[index], ys[index], zs == null ? 0.0 : zs[index]);
        } else {
            int oldIndex = mask.toSrcIndex(index);
            if (oldIndex == -1) {
                return geoDatum.createXYZ(Double.NaN, Double.NaN, Double.NaN);
            } else {
                return geoDatum.createXYZ(xs[oldIndex], ys[oldIndex], zs == null ? 0.0 : zs[oldIndex]);
            }
        }
    }

    /**
     * Same lookup written into the caller's buffer, which is also the return value, so a later
     * call with the same buffer overwrites earlier results.
     */
    private GeoPoint getPoint(int index, EditableGeoPoint result) {
        IndexMap mask = this.mask;
        if (mask == null) {
            result.setXYZ(xs[index], ys[index], zs == null ? 0.0 : zs[index]);
            return result;
        } else {
            int oldIndex = mask.toSrcIndex(index);
            if (oldIndex == -1) {
                result.setXYZ(Double.NaN, Double.NaN, Double.NaN);
                return result;
            } else {
                result.setXYZ(xs[oldIndex], ys[oldIndex], zs == null ? 0.0 : zs[oldIndex]);
                return result;
            }
        }
    }


    /**
     * Takes a grid index; masked cells give NaN.
     */
    @Override public double getX(int index) {
        IndexMap mask = this.mask;
        if (mask == null) {
            return xs[index];
        } else {
            int oldIndex = mask.toSrcIndex(index);
            return oldIndex == -1 ? Double.NaN : xs[oldIndex];
        }
    }

    @Override public double getY(int index) {
        IndexMap mask = this.mask;
        if (mask == null) {
            return ys[index];
        } else {
            int oldIndex = mask.toSrcIndex(index);
            return oldIndex == -1 ? Double.NaN : ys[oldIndex];
        }
    }

    /**
     * Returns 0 when no z values were given, but NaN for a masked cell when they were.
     */
    @Override public double getZ(final int index) {
        double[] zs = this.zs;
        if (zs == null) {
            return 0;
        }
        IndexMap mask = this.mask;
        if (mask == null) {
            return zs[index];
        } else {
            int oldIndex = mask.toSrcIndex(index);
            return oldIndex == -1 ? Double.NaN : zs[oldIndex];
        }
    }

    /**
     * NaN both when no bottoms were given and for masked cells.
     */
    @Override public double getBottomZ(int index) {
        final double[] bottoms = this.bottoms;
        if (bottoms == null) {
            return Double.NaN;
        }
        IndexMap mask = this.mask;
        if (mask == null) {
            return bottoms[index];
        } else {
            int oldIndex = mask.toSrcIndex(index);
            return oldIndex == -1 ? Double.NaN : bottoms[oldIndex];
        }
    }

    @Override public double getTopZ(int index) {
        double[] tops = this.tops;
        if (tops == null) {
            return Double.NaN;
        }
        IndexMap mask = this.mask;
        if (mask == null) {
            return tops[index];
        } else {
            int oldIndex = mask.toSrcIndex(index);
            return oldIndex == -1 ? Double.NaN : tops[oldIndex];
        }
    }

    /**
     * Finds a nearby cell through findClosestCell and accepts it only if containsPoint agrees, so
     * points beyond the grid edge give -1.
     */
    @Override public int indexOfClosestPoint(GeoPoint point) {
        int maybeIndex = findClosestCell(point);
        return containsPoint(point, maybeIndex) ? maybeIndex : -1;
    }

    @Override public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override public int getRows() {
        return rows;
    }

    @Override public int getCols() {
        return cols;
    }

    /**
     * No bounds check: x is the column and y the row.
     */
    @Override public int indexOfColRow(final int x, final int y) {
        return x + y * cols;
    }

    /**
     * Returns a grid index. With a mask the whole compact array is searched; without one it walks
     * from lastFoundCell to whichever of the up to eight neighbours is nearest, stopping at the
     * first step that does not get strictly closer, which yields a local minimum.
     */
    private int findClosestCell(GeoPoint point) {
        GeoPoint p = GeoPointUtils.ensureGeoDatum(point, geoDatum);
        double cx = p.getX();
        double cy = p.getY();

        if (mask != null) {
            int index = GeoPointUtils.findClosest(geoDatum, xs, ys, cx, cy, Double.POSITIVE_INFINITY);
            return mask.toDstIndex(index);
        }

        // Example: starting at cell 0, a nearer neighbour 1 becomes best; if the nearest neighbour
        // of 1 is not nearer than 1, cell 1 is returned.
        int best = lastFoundCell;
        double minD = GeoPointUtils.distanceMeters(geoDatum, xs[lastFoundCell], ys[lastFoundCell], cx, cy);
        while (true) {
            int maybeBest = findClosestNeighbour(best, cx, cy);
            if (maybeBest <= -1) {
                return best;
            }
            double d = GeoPointUtils.distanceMeters(geoDatum, xs[maybeBest], ys[maybeBest], cx, cy);
            if (d < minD) {
                best = maybeBest;
                minD = d;
            } else {
                return best;
            }
        }
    }

    /**
     * Scans the 3×3 window around the cell clipped to the grid, skipping the cell itself, and
     * returns the nearest. With at least two rows and two columns the window always holds another
     * cell, so -1 does not come back.
     */
    private int findClosestNeighbour(int index, double cx, double cy) {
        int iy = index / cols;
        int ix = index % cols;

        int minY = iy - 1;
        int minX = ix - 1;
        int maxY = iy + 1;
        int maxX = ix + 1;

        if (minY < 0) minY = 0;
        if (minX < 0) minX = 0;
        if (maxY >= rows) maxY = rows - 1;
        if (maxX >= cols) maxX = cols - 1;

        double minD = Double.MAX_VALUE;
        int minDIndex = -1;

        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                if (y == iy && x == ix) {
                    continue;
                }
                index = y * cols + x;
                double d = GeoPointUtils.distanceMeters(xs[index], ys[index], cx, cy);
                if (d < minD) {
                    minD = d;
                    minDIndex = index;
                }
            }
        }
        return minDIndex;
    }

    /**
     * Only cells on the outer rows or columns are tested and interior cells always pass. An edge
     * cell rejects the point when it is nearer to the matching ring point than to the cell's
     * center, checked for its corner and for each side it lies on.
     */
    private boolean containsPoint(GeoPoint point, int index) {
        assert rows >= 2 && cols >= 2;
        int y = index / cols;
        int x = index % cols;
        int border;

        // border points
        border = getCornerBorderIndex(y, x);
        if (isOutsideBorder(border, index, point)) {
            return false;
        }

        // border line segments
        border = getLeftBorderIndex(y, x);
        if (isOutsideBorder(border, index, point)) {
            return false;
        }
        border = getRightBorderIndex(y, x);
        if (isOutsideBorder(border, index, point)) {
            return false;
        }
        border = getUpperBorderIndex(y, x);
        if (isOutsideBorder(border, index, point)) {
            return false;
        }
        border = getLowerBorderIndex(y, x);
        if (isOutsideBorder(border, index, point)) {
            return false;
        }

        return true;
    }

    /**
     * border -1 means the cell is not on that side, so nothing is rejected.
     */
    private boolean isOutsideBorder(int border, int index, GeoPoint p) {
        assert index != -1;
        if (border == -1) {
            return false;
        }

        GeoPoint borderPoint = gridBorder[border];
        GeoPoint centerPoint = getPoint(index, pointBuffer1);
        return borderPoint.metersTo(p) < centerPoint.metersTo(p);
    }

    /**
     * Example: rows 3, cols 4 and y 0 give 17, the last ring entry, because the left side is
     * stored bottom to top.
     */
    private int getLeftBorderIndex(int y, int x) {
        if (x != 0) {
            return -1;
        }
        // 1 p00
        // cols p0m
        // 1 pm0
        // rows pmm
        // cols pmp
        // 1 ppp
        // cols ppm
        // rows reverse p0m - 1
        return 1 + cols + 1 + rows + 1 + cols + 1 + rows - 1 - y;
    }

    /**
     * The right side starts after the first corner, the cols top points and the top-right corner,
     * at 2 + cols.
     */
    private int getRightBorderIndex(int y, int x) {
        if (x != (cols - 1)) {
            return -1;
        }
        return 1 + cols + 1 + y;
    }

    /**
     * The top side follows the first corner, at entries 1..cols.
     */
    private static int getUpperBorderIndex(int y, int x) {
        if (y != 0) {
            return -1;
        }
        return 1 + x;
    }

    /**
     * The bottom side is stored right to left, so x = cols-1 is the first entry after the
     * bottom-right corner.
     */
    private int getLowerBorderIndex(int y, int x) {
        if (y != (rows - 1)) {
            return -1;
        }
        return 1 + cols + 1 + rows + 1 + cols - 1 - x;
    }

    /**
     * Corner entries sit at 0, 1+cols, 2+cols+rows and 3+2*cols+rows; for rows 3 and cols 4 that
     * is 0, 5, 9 and 14.
     */
    private int getCornerBorderIndex(int y, int x) {
        if (y == 0 && x == 0) {
            return 0;
        } else if (y == 0 && x == (cols - 1)) {
            return 1 + cols;
        } else if (y == (rows - 1) && x == (cols - 1)) {
            return 1 + cols + 1 + rows;
        } else if (y == (rows - 1) && x == 0) {
            return 1 + cols + 1 + rows + 1 + cols;
        }
        return -1;
    }

    /**
     * These line and regular-grid accessors always throw for this geometry.
     */
    @Override public GeoMultiPoint getLine(final int cellIndex) {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    @Override public double getChainage(final int index) {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    @Override public GeoPoint getNorthWest() {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    @Override public GeoPoint getSouthEast() {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    @Override public double getCellWidth() {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    @Override public double getCellHeight() {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    @Override public double getColumnWidth(final int colIndex) {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    @Override public double getRowHeight(final int rowIndex) {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    @Override public double getRow(final double gridPointY) {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    @Override public double getCol(final double gridPointX) {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    public boolean hasZValues() {
        return zs != null || bottoms != null || tops != null;
    }

    /**
     * Writes tag, version, cell count, rows, cols, datum and then x, y per grid index. getX and
     * getY put NaN at masked cells, so unmarshal rebuilds the same mask. Labels are not written,
     * and geometries with z, bottom or top arrays are refused.
     */
    @Override public void marshal(FastBufferedOutputStream stream) throws IOException {
        if (hasZValues()) {
            throw new UnsupportedOperationException("Not supported for quadrilateral grids with z-values.");
        }
        stream.writeUTF("QuadrilateralGridDefinition");
        stream.writeUTF("1.0");
        stream.writeInt(cellCount);
        stream.writeInt(rows);
        stream.writeInt(cols);
        geoDatum.marshall(stream);
        for (int i = 0; i < cellCount; i++) {
            stream.writeDouble(getX(i));
            stream.writeDouble(getY(i));
        }
    }

    /**
     * Reads the layout written by marshal, rejecting a wrong tag, an unknown version or a cell
     * count other than rows*cols.
     */
    public static Geometry unmarshal(FastBufferedInputStream stream) throws IOException {
        String tag = stream.readUTF();
        if (!tag.equals("QuadrilateralGridDefinition")) {
            throw new IOException("Illegal format; QuadrilateralGridDefinition tag missing;" + tag);
        }

        String version = stream.readUTF();
        if (!version.equals("1.0")) {
            throw new IOException("Illegal format; Unknown version format;" + version);
        }

        int cellCount = stream.readInt();
        int rows = stream.readInt();
        int cols = stream.readInt();
        if (cellCount != rows * cols) {
            throw new IOException("cellcount != rows * cols, " + cellCount + " != " + rows + " * " + cols);
        }
        GeoDatum geoDatum = GeoDatum.unmarshall(stream);

        double[] xs = new double[cellCount];
        double[] ys = new double[cellCount];
        for (int i = 0; i < cellCount; i++) {
            xs[i] =stream.readDouble();
            ys[i] =stream.readDouble();
        }

        // The constructor rechecks rows, cols and lengths and recreates the mask from the NaN
        // entries.
        return new QuadrilateralGridGeometry(rows, cols, geoDatum, xs, ys);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // The cached hash gives a cheap early reject before the array comparisons.
        if (o.hashCode() != hashCode()) {
            return false;
        }
        QuadrilateralGridGeometry that = (QuadrilateralGridGeometry) o;

        if (cellCount != that.cellCount) return false;
        if (cols != that.cols) return false;
        if (rows != that.rows) return false;
        if (!Arrays.equals(xs, that.xs)) return false;
        if (!Arrays.equals(ys, that.ys)) return false;
        if (zs != null && !Arrays.equals(zs, that.zs)) return false;
        if (!UniqueList.equals(labels, that.labels)) return false;
        if (!Arrays.equals(bottoms, that.bottoms)) return false;
        if (!Arrays.equals(tops, that.tops)) return false;

        return true;
    }

    /**
     * Cached after the first call; a hash that works out to 0 is recomputed each time.
     */
    @Override public int hashCode() {
        int result = cachedHashCode;
        if (result != 0) {
            return result;
        }
        result = Arrays.hashCode(xs);
        result = 31 * result + Arrays.hashCode(ys);
        result = 31 * result + Arrays.hashCode(zs);
        result = 31 * result + Arrays.hashCode(bottoms);
        result = 31 * result + Arrays.hashCode(tops);
        result = 31 * result + (labels != null ? labels.hashCode() : 0);
        result = 31 * result + rows;
        result = 31 * result + cols;
        return cachedHashCode = result;
    }

    /**
     * Fills the cache slots for every wet cell, then publishes the flag. Callers test the flag
     * before calling, and the method is synchronized, so concurrent first callers run it one after
     * another rather than interleaved.
     */
    private synchronized void calculateCellBorders() {
        for (int i = 0; i < xs.length; i++) {
            calculateCellBorder(i);
        }
        cellBordersCalculated = true;
    }

    /**
     * Works on compact index i: converts it to a grid index, reads the center and its eight
     * neighbours into the nine buffers, derives the surrounding outer points and averages them
     * into corners.
     */
    private void calculateCellBorder(int i) {

        final double[] lons = cachedCellCornersLon;
        final double[] lats = cachedCellCornersLat;

        // Grid position is needed because neighbours are found by row and column offsets.
        int index = mask == null ? i : mask.toDstIndex(i);

        int y = index / cols;
        int x = index % cols;
        GeoPoint p00 = getPoint(index, pointBuffer1);
        GeoPoint pmm = y > 0 && x > 0 ? getPoint(index - cols - 1, pointBuffer2) : null;
        GeoPoint pmp = y > 0 && x < (cols - 1) ? getPoint(index - cols + 1, pointBuffer3) : null;
        GeoPoint ppp = y < (rows - 1) && x < (cols - 1) ? getPoint(index + cols + 1, pointBuffer4) : null;
        GeoPoint ppm = y < (rows - 1) && x > 0 ? getPoint(index + cols - 1, pointBuffer5) : null;
        GeoPoint pm0 = y > 0 ? getPoint(index - cols, pointBuffer6) : null;
        GeoPoint pp0 = y < (rows - 1) ? getPoint(index + cols, pointBuffer7) : null;
        GeoPoint p0m = x > 0 ? getPoint(index - 1, pointBuffer8) : null;
        GeoPoint p0p = x < (cols - 1) ? getPoint(index + 1, pointBuffer9) : null;
        // Masked neighbours come back as NaN points; treating them as absent sends the helpers to
        // their fallbacks.
        if (pmm != null && !pmm.isXYAvailable()) {
            pmm = null;
        }
        if (pm0 != null && !pm0.isXYAvailable()) {
            pm0 = null;
        }
        if (pmp != null && !pmp.isXYAvailable()) {
            pmp = null;
        }
        if (p0p != null && !p0p.isXYAvailable()) {
            p0p = null;
        }
        if (ppp != null && !ppp.isXYAvailable()) {
            ppp = null;
        }
        if (pp0 != null && !pp0.isXYAvailable()) {
            pp0 = null;
        }
        if (ppm != null && !ppm.isXYAvailable()) {
            ppm = null;
        }
        if (p0m != null && !p0m.isXYAvailable()) {
            p0m = null;
        }

        // Order matters: each later call receives the points already derived in place of the
        // matching raw neighbours. upperLeft is never null because its last fallback is p00, and
        // from it every later point is non-null too, so the later fallbacks always find inputs.
        GeoPoint upperLeft = getUpperLeft(pmm, pm0, pmp, p0p, ppp, pp0, ppm, p0m, p00);
        GeoPoint upper = getUpper(upperLeft, pm0, pmp, p0p, ppp, pp0, ppm, p0m, p00);
        GeoPoint upperRight = getUpperRight(upperLeft, upper, pmp, p0p, ppp, pp0, ppm, p0m, p00);
        GeoPoint right = getRight(upperLeft, upper, upperRight, p0p, ppp, pp0, ppm, p0m, p00);
        GeoPoint lowerRight = getLowerRight(upperLeft, upper, upperRight, right, ppp, pp0, ppm, p0m, p00);
        GeoPoint lower = getLower(upperLeft, upper, upperRight, right, lowerRight, pp0, ppm, p0m, p00);
        GeoPoint lowerLeft = getLowerLeft(upperLeft, upper, upperRight, right, lowerRight, lower, ppm, p0m, p00);
        GeoPoint left = getLeft(upperLeft, upper, upperRight, right, lowerRight, lower, lowerLeft, p0m, p00);

        // A corner is the center of the four points around it: the diagonal point, this cell, and
        // the two edge points. Slot i holds this cell's upper-left corner.
        GeoPoint ul = GeoPointUtils.center(upperLeft, p00, left, upper);
        lats[i] = ul.getLatitude();
        lons[i] = ul.getLongitude();
        // The other three corners are stored only when they are recorded dry corners; a dry corner
        // touching several wet cells keeps the value from the one with the highest compact index,
        // which writes last.
        int indexOf = IntArrayUtils.binarySearch(borderDryCelIndices, 0, borderDryCelIndices.length, y * (cols + 1) + (x + 1));
        if (indexOf >= 0) {
            GeoPoint ur = GeoPointUtils.center(upperRight, p00, right, upper);
            lats[xs.length + indexOf] = ur.getLatitude();
            lons[xs.length + indexOf] = ur.getLongitude();
        }
        indexOf = IntArrayUtils.binarySearch(borderDryCelIndices, 0, borderDryCelIndices.length, (y + 1) * (cols + 1) + x);
        if (indexOf >= 0) {
            GeoPoint ll = GeoPointUtils.center(lowerLeft, p00, left, lower);
            lats[xs.length + indexOf] = ll.getLatitude();
            lons[xs.length + indexOf] = ll.getLongitude();
        }
        indexOf = IntArrayUtils.binarySearch(borderDryCelIndices, 0, borderDryCelIndices.length, (y + 1) * (cols + 1) + x + 1);
        if (indexOf >= 0) {
            GeoPoint lr = GeoPointUtils.center(lowerRight, p00, right, lower);
            lats[xs.length + indexOf] = lr.getLatitude();
            lons[xs.length + indexOf] = lr.getLongitude();
        }
        // pointBuffer1 still backs p00 until here, so the center must be written last.
        pointBuffer1.setXYZ(xs[i], ys[i], 0);
        cachedCellCentersLat[i] = pointBuffer1.getLatitude();
        cachedCellCentersLon[i] = pointBuffer1.getLongitude();
    }

    /**
     * Skips instances MemorySizeUtils has already counted.
     */
    @Override public long getMemorySize() {
        if (MemorySizeUtils.isAlreadyCounted(this)) {
            return 0;
        }
        return clasz.getShallowMemorySize() +
               MemorySizeUtils.sizeOf(bottoms) +
               MemorySizeUtils.sizeOf(tops) +
               MemorySizeUtils.sizeOf(cachedCellCornersLon) +
               MemorySizeUtils.sizeOf(cachedCellCornersLat) +
               MemorySizeUtils.sizeOf(xs) +
               MemorySizeUtils.sizeOf(ys) +
               MemorySizeUtils.sizeOf(zs)
               + MemorySizeUtils.sizeOf(gridBorder)
               + MemorySizeUtils.sizeOf(labels)
               + MemorySizeUtils.sizeOf(mask);
    }

    /**
     * Returns null when every point has both coordinates. Otherwise builds a per-grid-index array
     * holding the compact index, or -1 for a NaN point; it is allocated at the first NaN and the
     * earlier points are mapped to themselves. Example: xs {1, NaN, 3, 4} gives {0, -1, 1, 2} and
     * a compact size of 3.
     */
    private static IndexMap createMask(final double[] xs, final double[] ys) {
        assert xs.length == ys.length;

        int newLength = 0;
        int[] dstIndices = null;

        for (int srcIndex = 0; srcIndex < xs.length; srcIndex++) {
            double x = xs[srcIndex];
            double y = ys[srcIndex];
            if (Double.isNaN(x) || Double.isNaN(y)) {
                // masked point
                if (dstIndices == null) {
                    // map all previous points to themselves
                    dstIndices = new int[xs.length];
                    for (int j = 0; j < srcIndex; j++) {
                        dstIndices[j] = j;
                    }
                }
                // mask this point
                dstIndices[srcIndex] = -1;
            } else {
                // unmasked point
                if (dstIndices != null) {
                    // map src to dst
                    dstIndices[srcIndex] = newLength;
                }
                newLength++;
            }
        }

        // no masking needed
        if (dstIndices == null) return null;

        // The asserts state that the map spans grid indices 0..xs.length-1, holds no duplicates,
        // and that its size is the compact count.
        IndexMap mask = new IndexMap(dstIndices, IntArrayUtils.create(0, xs.length - 1));
        assert mask.size() == newLength;
        assert mask.getMinDstIndex() == 0;
        assert mask.getMaxDstIndex() == xs.length - 1;
        assert mask.containsOnlyUniqueDstIndices();
        return mask;
    }


    @Override public String toString() {
        return "rxc=" + rows + "x" + cols + " " + geoDatum;
    }

    /**
     * The key is built from identityKey, so it follows the instance rather than equals.
     */
    @Override public Key toKey() {
        return new IdentityKey(identityKey);
    }

    /**
     * Must be a grid index below size(); it is read only by the walk used when there is no mask.
     */
    public void setLastFoundCell(int lastFoundCell) {
        this.lastFoundCell = lastFoundCell;
    }
}
