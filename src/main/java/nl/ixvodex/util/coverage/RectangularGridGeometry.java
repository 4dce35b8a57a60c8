/*
 * Models a projected grid of rows × cols rectangular cells with a height per row and a width per
 * column, indexed row-major as col + row * cols, with row 0 at the top (largest y) and column 0 at
 * the west. The constructor validates the inputs and precomputes the row tops, column left edges
 * and centers. getCol and getRow turn a coordinate into a fractional column or row by binary
 * search. They feed indexOfClosestPoint and the area mappings, which rasterise each destination
 * polygon onto a small bitmap to weight the grid cells it covers. Index maps and cell centers are
 * built lazily on first use and then cached, with the index maps keyed on the destination
 * geometry.
 */
package nl.ixvodex.util.coverage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentMap;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.TripleKey;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;
import nl.ixvodex.util.io.FastBufferedOutputStream;

/**
 * Geometry defining projected rectangular cells, with a height per row and a width per column
 */
public class RectangularGridGeometry implements Geometry {

    /**
     * Base per-instance size that getMemorySize adds the array sizes to.
     */
    public final static long SHALLOW_MEMORY_SIZE = Clasz.get(RectangularGridGeometry.class).getShallowMemorySize();

    // Unmodifieable
    private final int cellCount;
    private final GeoDatum geoDatum;
    private final GeoPoint firstCellCenter;
    private final GeoPoint northWest;
    private final GeoPoint southEast;
    /**
     * Set when the computed east edge is not east of the west edge and there is more than one
     * column; getCol then tries x + 360 so that points past the wrap still land in the grid.
     */
    private final boolean containsLon180;
    /**
     * Stored as passed, with no copy, so the caller must not change these arrays afterwards.
     */
    private final double[] rowHeights;
    private final double[] columnWidths;
    private final double[] cellElevations;
    private final double[] bottoms;
    private final double[] tops;
    private final UniqueList<String> labels;
    /**
     * Drawn once per instance; toKey wraps it.
     */
    private final long identityKey = IdentityKey.next();

    // Helper fields
    private final int rows;
    private final int cols;
    /**
     * Row tops run downward, so they are negated to give the ascending order Arrays.binarySearch
     * needs in getRow.
     */
    private final double[] invertedRowTopYs;
    /**
     * Ascending west edge of each column, searched by getCol.
     */
    private final double[] columnLeftXs;
    private final double[] rowCenterYs;
    private final double[] columnCenterXs;
    /**
     * Sized for one slot per cell.
     */
    private final ThreadLocalTempBuffers threadLocalTempBuffers;

    // Cached fields
    private ConcurrentMap<Geometry, IndexMap> cachedClosestDistanceIndexMaps = null;
    /**
     * Two levels: the outer map is keyed on the destination geometry and the inner map on
     * (supportPointCount, maxSearchRadiusMeters, distancePower).
     */
    private ConcurrentMap<Geometry, ConcurrentMap<TripleKey<Integer, Double, Double>, IndexMap>> cachedInverseDistanceIndexMaps = null;
    private ConcurrentMap<Geometry, IndexMap> cachedAreaSumIndexMaps = null;
    private ConcurrentMap<Geometry, IndexMap> cachedAreaAverageIndexMaps = null;
    private ConcurrentMap<Geometry, IndexMap> cachedAreaAverageTimeAreaIndexMaps = null;
    private ConcurrentMap<Geometry, IndexMap> cachedLabelEqualsIndexMaps = null;
    /**
     * Allocated on the first getPoint call that misses, and filled one cell at a time.
     */
    private GeoPoint[] cachedCellCenters = null;
    /**
     * Zero means not yet computed.
     */
    private int cachedHashCode = 0;

    /**
     * firstCellCenter is the center of the top-left cell (row 0, col 0). elevations, bottoms, tops
     * and labels may each be null; when given, they hold one entry per cell in row-major order.
     */
    public RectangularGridGeometry(GeoDatum geoDatum, GeoPoint firstCellCenter, double[] rowHeights, double[] columnWidths, double[] elevations,
                                   double[] bottoms, double[] tops, String[] labels) {

        if (geoDatum == null) throw new IllegalArgumentException("geoDatum == null");
        if (firstCellCenter == null) throw new IllegalArgumentException("firstCellCenter == null");
        if (rowHeights == null) throw new IllegalArgumentException("rowHeights == null");
        if (columnWidths == null) throw new IllegalArgumentException("columnWidths == null");
        if (rowHeights.length == 0) throw new IllegalArgumentException("rowHeights.length == 0");
        if (columnWidths.length == 0) throw new IllegalArgumentException("columnWidths.length == 0");
        if (DoubleArrayUtils.containsNaN(rowHeights))
            throw new IllegalArgumentException("DoubleArrayUtils.containsNaN(rowHeights)");
        if (DoubleArrayUtils.containsNaN(columnWidths))
            throw new IllegalArgumentException("DoubleArrayUtils.containsNaN(columnWidths)");
        // Written as !(v > 0), so zero and negative sizes are rejected.
        for (int i = 0; i < rowHeights.length; i++)
            if (!(rowHeights[i] > 0)) throw new IllegalArgumentException("rowHeights[" + i + "] <= 0; " + rowHeights[i] + " <= 0 ");
        for (int i = 0; i < columnWidths.length; i++)
            if (!(columnWidths[i] > 0)) throw new IllegalArgumentException("columnWidths[" + i + "] <= 0; " + columnWidths[i] + " <= 0 ");
        if (elevations != null && DoubleArrayUtils.containsNaN(elevations))
            throw new IllegalArgumentException("elevations != null && DoubleArrayUtils.containsNaN(elevations)");
        if (elevations != null && elevations.length != rowHeights.length * columnWidths.length)
            throw new IllegalArgumentException("elevations.length != rowHeights.length * columnWidths.length");
        if (bottoms != null && bottoms.length != rowHeights.length * columnWidths.length)
            throw new IllegalArgumentException("bottoms.length != rowHeights.length * columnWidths.length");
        if (tops != null && tops.length != rowHeights.length * columnWidths.length)
            throw new IllegalArgumentException("tops.length != rowHeights.length * columnWidths.length");
        if (labels != null && ObjectArrayUtils.containsNull(labels))
            throw new IllegalArgumentException("labels != null && ObjectArrayUtils.containsNull(labels)");
        if (labels != null && labels.length != rowHeights.length * columnWidths.length)
            throw new IllegalArgumentException("labels.length != rowHeights.length * columnWidths.length");


        this.rows = rowHeights.length;
        this.cols = columnWidths.length;
        this.cellCount = rows * cols;
        this.geoDatum = geoDatum;
        this.rowHeights = rowHeights;
        this.columnWidths = columnWidths;
        // Example: center y 100 with heights {10, 20} gives tops {105, 95}, so invertedRowTopYs is
        // {-105, -95}.
        double[] rowTopYs = createRowTopYs(firstCellCenter, rowHeights);
        this.invertedRowTopYs = invert(rowTopYs);
        this.columnLeftXs = createColumnsLeftXs(firstCellCenter, columnWidths);
        this.rowCenterYs = createRowCenterYs(rowTopYs, rowHeights);
        this.columnCenterXs = createColumnCenterXs(columnLeftXs, columnWidths);
        this.cellElevations = elevations;
        this.bottoms = bottoms;
        this.tops = tops;
        this.labels = labels == null ? null : Clasz.strings.newUniqueList(labels);
        this.firstCellCenter = firstCellCenter;
        // Top-left corner of the grid, half a cell up and left of the first center.
        this.northWest =
                geoDatum.createXYZ(
                        firstCellCenter.getX() - (columnWidths[0] / 2),
                        firstCellCenter.getY() + (rowHeights[0] / 2),
                        firstCellCenter.getZ());
        double x = northWest.getX(), y = northWest.getY(), z = northWest.getZ();
        // Example: NW (0, 100) with widths {10, 20} and heights {10, 20} gives SE (30, 70).
        this.southEast = geoDatum.createXYZ(x + DoubleArrayUtils.sum(columnWidths), y - DoubleArrayUtils.sum(rowHeights), z);
        containsLon180 = southEast.getX() <= northWest.getX() && cols > 1;

        // Needs rows and cols already assigned.
        this.threadLocalTempBuffers = new ThreadLocalTempBuffers(rows * cols);
    }

    public GeometryType getType() {
        return GeometryType.RECTANGULAR_GRID;
    }

    public int size() {
        return cellCount;
    }

    /**
     * This method just always returns <code>NULL</code>.
     */
    public IndexMap getMask() {
        return null;
    }

    /**
     * Corners are returned in the order NW, NE, SE, SW, using the cached cell center; z is not
     * carried into the result.
     */
    public GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint edit) {
        if (index >= cellCount) throw new IllegalArgumentException("cellIndex >= cellCount");
        int col = index % cols;
        int row = index / cols;
        double cellWidth = columnWidths[col];
        double cellHeight = rowHeights[row];
        GeoPoint cellCenter = getPoint(index);
        double x = cellCenter.getX();
        double y = cellCenter.getY();
        double[] xs = new double[]{
                x - (cellWidth / 2),
                x + (cellWidth / 2),
                x + (cellWidth / 2),
                x - (cellWidth / 2)};
        double[] ys = new double[]{
                y + (cellHeight / 2),
                y + (cellHeight / 2),
                y - (cellHeight / 2),
                y - (cellHeight / 2)};
        return new LargeGeoMultiPoint(geoDatum, xs, ys, 0 /* Z is not stored */);
    }

    /**
     * Area in the grid's own units. Example: with 3 columns, index 5 is col 2 of row 1, so the
     * area is columnWidths[2] * rowHeights[1].
     */
    public double getArea(int index) {
        if (index >= cellCount) throw new IllegalArgumentException("cellIndex >= cellCount");
        int col = index % cols;
        int row = index / cols;
        return columnWidths[col] * rowHeights[row];
    }

    public String getLabel(int cellIndex) {
        if (labels == null) return null;
        return labels.get(cellIndex);
    }

    public int indexOfLabel(String label) {
        return labels == null ? -1 : labels.indexOf(label);
    }

    /**
     * Centers are built from the precomputed column and row centers; z comes from the cell
     * elevation, or from firstCellCenter when there are no elevations.
     */
    public GeoPoint getPoint(int cellIndex) {
        // Without elevations, index 0 returns the given first cell center with its own z.
        if (cellIndex == 0 && cellElevations == null) return firstCellCenter;

        GeoPoint[] cachedCellCenters = this.cachedCellCenters;
        if (cachedCellCenters == null) {
            cachedCellCenters = new GeoPoint[cellCount];
            this.cachedCellCenters = cachedCellCenters;
        }

        GeoPoint res = cachedCellCenters[cellIndex];
        if (res != null) return res;

        // Create new cell center and cache it
        double z = cellElevations == null ? firstCellCenter.getZ() : cellElevations[cellIndex];
        res = geoDatum.createXYZ(columnCenterXs[cellIndex % cols], rowCenterYs[cellIndex / cols], z);
        cachedCellCenters[cellIndex] = res;
        return res;
    }

    /**
     * Example: with 3 columns, index 7 is column 1, so the result is columnCenterXs[1].
     */
    public double getX(int index) {
        if (index >= cellCount) throw new IllegalArgumentException("index >= cellCount");
        return columnCenterXs[index % cols];
    }

    public double getY(int index) {
        if (index >= cellCount) throw new IllegalArgumentException("index >= cellCount");
        return rowCenterYs[index / cols];
    }

    public double getZ(int index) {
        // NaN when no elevations were given, even though getPoint then uses the first center's z.
        return cellElevations == null ? Double.NaN : cellElevations[index];
    }

    public double getBottomZ(int index) {
        return bottoms == null ? Double.NaN : bottoms[index];
    }

    public double getTopZ(int index) {
        return tops == null ? Double.NaN : tops[index];
    }

    /**
     * A point in another datum is first rebuilt in this datum through its latitude, longitude and
     * z. Points up to 0.1 cell beyond an edge are still accepted and clamped into the edge cell;
     * anything farther out gives -1.
     */
    public int indexOfClosestPoint(GeoPoint geoPoint) {
        if (geoPoint.getGeoDatum() != geoDatum) {
            geoPoint = geoDatum.createLatLongZ(geoPoint.getLatitude(), geoPoint.getLongitude(), geoPoint.getZ());
        }
        double row = getRow(geoPoint.getY());
        double col = getCol(geoPoint.getX());

        // If coordinates are not within grid, return -1
        if (row < -0.1 || row > rows + 0.1) return -1;
        if (col < -0.1 || col > cols + 0.1) return -1;

        // round to cells within the bounds of the grid
        int intCol = MathUtils.floor(col);
        if (intCol < 0) intCol = 0;
        if (intCol >= cols) intCol = cols - 1;
        int intRow = MathUtils.floor(row);
        if (intRow < 0) intRow = 0;
        if (intRow >= rows) intRow = rows - 1;

        // Return calculated index
        return intCol + intRow * cols;
    }

    /**
     * Maps each destination cell to the single source cell containing its center, with -1 for
     * centers outside the grid, and caches the result per destination geometry.
     */
    public IndexMap getClosestDistanceIndexMap(Geometry dstGeometry, double searchRadiusMeters) {
        ConcurrentMap<Geometry, IndexMap> cachedIndexMaps = getCachedClosestDistanceIndexMaps();

        // Check cache
        IndexMap res = cachedIndexMaps.get(dstGeometry);
        if (res != null) return res;

        // Must calculate index map
        int[] srcIndices = new int[dstGeometry.size()];

        // Datums are compared by identity; the other branch reuses one editable point for every
        // conversion.
        if (dstGeometry.getGeoDatum() == geoDatum) {
            // Both geometries are in same geodatum
            for (int i = 0; i < srcIndices.length; i++) {
                GeoPoint dstPoint = dstGeometry.getPoint(i);
                srcIndices[i] = indexOfClosestPoint(dstPoint);
            }
        } else {
            // Geometries are in different geoDatum, so the destination points are converted to the current geodatum
            EditableGeoPoint editablePoint = geoDatum.createEditablePoint();
            for (int i = 0; i < srcIndices.length; i++) {
                GeoPoint center = dstGeometry.getPoint(i);
                editablePoint.setLatLongZ(center.getLatitude(), center.getLongitude(), center.getZ());
                srcIndices[i] = indexOfClosestPoint(editablePoint);
            }
        }
        res = new IndexMap(srcIndices);
        cachedIndexMaps.put(dstGeometry, res);
        return res;
    }

    private ConcurrentMap<Geometry, IndexMap> getCachedClosestDistanceIndexMaps() {
        ConcurrentMap<Geometry, IndexMap> res = cachedClosestDistanceIndexMaps;
        if (res != null) return res;

        res = CollectionUtils.concurrentMap(new WeakHashMap<Geometry, IndexMap>());
        cachedClosestDistanceIndexMaps = res;
        return res;
    }

    /**
     * Results are cached per destination geometry and per (supportPointCount,
     * maxSearchRadiusMeters, distancePower), so each different parameter set builds and keeps its
     * own map.
     */
    public IndexMap getInverseDistanceIndexMap(Geometry dstGeometry, int supportPointCount, double maxSearchRadiusMeters, double distancePower) {
        if (dstGeometry == null) throw new IllegalArgumentException("dstGeometry == null");

        ConcurrentMap<TripleKey<Integer, Double, Double>, IndexMap> cachedInverseDistanceIndexMaps = getCachedInverseDistanceIndexMaps(dstGeometry);
        TripleKey<Integer, Double, Double> key = new TripleKey<>(supportPointCount, maxSearchRadiusMeters, distancePower);

        // Check cache
        IndexMap res = cachedInverseDistanceIndexMaps.get(key);
        if (res != null) return res;

        // Create and cache index map
        // Distances in meters, measured in this datum when it is metric and on WGS 1984 otherwise;
        // no backups, no quadrants and no z.
        GeoDatum distanceGeoDatum = geoDatum.isUsingMeters() ? geoDatum : GeoDatum.WGS_1984;
        res = InverseDistanceIndexMapFactory.create(this, dstGeometry, supportPointCount, 0, false, maxSearchRadiusMeters, distanceGeoDatum, distancePower, 1, 1, 0, false);
        cachedInverseDistanceIndexMaps.put(key, res);
        return res;
    }

    /**
     * Creates the outer map on first use, then an inner map for each new destination geometry, so
     * later calls with other parameters for that geometry share it.
     */
    private ConcurrentMap<TripleKey<Integer, Double, Double>, IndexMap> getCachedInverseDistanceIndexMaps(Geometry dstGeometry) {
        ConcurrentMap<Geometry, ConcurrentMap<TripleKey<Integer, Double, Double>, IndexMap>> cachedInverseDistanceIndexMaps = this.cachedInverseDistanceIndexMaps;
        if (cachedInverseDistanceIndexMaps == null) {
            cachedInverseDistanceIndexMaps = CollectionUtils.concurrentMap(new WeakHashMap<Geometry, ConcurrentMap<TripleKey<Integer, Double, Double>, IndexMap>>(1));
            this.cachedInverseDistanceIndexMaps = cachedInverseDistanceIndexMaps;
        }

        ConcurrentMap<TripleKey<Integer, Double, Double>, IndexMap> res = cachedInverseDistanceIndexMaps.get(dstGeometry);
        if (res != null) return res;

        res = CollectionUtils.concurrentMap(new HashMap<TripleKey<Integer, Double, Double>, IndexMap>(1));
        cachedInverseDistanceIndexMaps.put(dstGeometry, res);
        return res;
    }

    /**
     * Sum and average differ only in the average flag and in the cache they use.
     */
    public IndexMap getAreaSumIndexMap(Geometry dstGeometry) {
        return getAreaIndexMap(dstGeometry, false, getCachedAreaSumIndexMaps());
    }

    public IndexMap getAreaAverageIndexMap(Geometry dstGeometry) {
        return getAreaIndexMap(dstGeometry, true, getCachedAreaAverageIndexMaps());
    }

    /**
     * Builds on the area-average map, multiplying each weight by the area of its destination cell.
     * Example: weight 0.25 on a destination cell of area 8 becomes 2.
     */
    public IndexMap getAreaAverageTimesAreaIndexMap(Geometry dstGeometry) {
        ConcurrentMap<Geometry, IndexMap> cachedIndexMaps = getCachedAreaAverageTimesAreaIndexMaps();
        IndexMap res = cachedIndexMaps.get(dstGeometry);
        if (res != null) return res;

        IndexMap average = getAreaAverageIndexMap(dstGeometry);
        double[] newWeights = new double[average.size()];
        for (int i = 0; i < newWeights.length; i++) {
            newWeights[i] = average.getWeight(i) * dstGeometry.getArea(average.getDstIndex(i));
        }
        res = average.newWeights(newWeights);
        cachedIndexMaps.put(dstGeometry, res);
        return res;
    }

    /**
     * The cache is created here and passed in, so LabelEqualsIndexMapFactory does both the lookup
     * and the storing.
     */
    public IndexMap getLabelEqualsIndexMap(Geometry dstGeometry) {
        if (dstGeometry == null) throw new IllegalArgumentException("dstGeometry == null");
        if (cachedLabelEqualsIndexMaps == null)
            cachedLabelEqualsIndexMaps = CollectionUtils.concurrentMap(new WeakHashMap<Geometry, IndexMap>());
        return LabelEqualsIndexMapFactory.get(this, dstGeometry, cachedLabelEqualsIndexMaps);
    }

    /**
     * Builds one index map per destination polygon and joins them, so every destination index
     * appears at least once, with -1 sources for polygons outside the grid.
     */
    private IndexMap getAreaIndexMap(Geometry dstGeometry, boolean average, ConcurrentMap<Geometry, IndexMap> cachedIndexMaps) {

        // Check cache
        IndexMap res = cachedIndexMaps.get(dstGeometry);
        if (res != null) return res;

        // Collect index maps for all destination polygons
        IndexMap[] indexMaps = new IndexMap[dstGeometry.size()];
        // One four-point edit buffer is passed for every polygon, so each polygon is turned into
        // its index map before the next one is fetched.
        EditableGeoMultiPoint edit = new EditableGeoMultiPoint(4);
        for (int i = 0; i < indexMaps.length; i++) {
            GeoMultiPoint polygon = dstGeometry.getPolygon(i, edit);
            indexMaps[i] = getIndexMap(polygon, i, average);
        }

        // Join all polygon index maps
        res = IndexMap.join(indexMaps);
        assert res.getMaxSrcIndex() < cellCount;

        // Cache it
        cachedIndexMaps.put(dstGeometry, res);
        return res;
    }

    private ConcurrentMap<Geometry, IndexMap> getCachedAreaSumIndexMaps() {
        ConcurrentMap<Geometry, IndexMap> res = cachedAreaSumIndexMaps;
        if (res != null) return res;

        res = CollectionUtils.concurrentMap(new WeakHashMap<Geometry, IndexMap>(1));
        cachedAreaSumIndexMaps = res;
        return res;
    }

    private ConcurrentMap<Geometry, IndexMap> getCachedAreaAverageIndexMaps() {
        ConcurrentMap<Geometry, IndexMap> res = cachedAreaAverageIndexMaps;
        if (res != null) return res;

        res = CollectionUtils.concurrentMap(new WeakHashMap<Geometry, IndexMap>(1));
        cachedAreaAverageIndexMaps = res;
        return res;
    }

    private ConcurrentMap<Geometry, IndexMap> getCachedAreaAverageTimesAreaIndexMaps() {
        ConcurrentMap<Geometry, IndexMap> res = cachedAreaAverageTimeAreaIndexMaps;
        if (res != null) return res;

        res = CollectionUtils.concurrentMap(new WeakHashMap<Geometry, IndexMap>(1));
        cachedAreaAverageTimeAreaIndexMaps = res;
        return res;
    }

    /**
     * Creates a source indexmap for a single destination polygon in the target geometry. Generated mapping is applied as follows:
     * <ul>
     * <li>Intersection areas between current polygon and source grid cells are calculated</li>
     * <li>Those intersection values are used as weights</li>
     * </ul>
     * Datavalues are thus weighted with the size of the intersection area when aggregating them.
     *
     * @param dstPolygon destination polygon in target geometry
     */
    private IndexMap getIndexMap(GeoMultiPoint dstPolygon, int dstPolygonIndex, boolean average) {
        if (dstPolygon == null) throw new IllegalArgumentException("polygon == null");

        // Convert polygon coordinates to grid coordinates
        GeoMultiPoint gridPolygon = convertPolygonToGridCoors(dstPolygon);
        if (gridPolygon == null) {
            // Trivial case: polygon not completely inside grid
            return new IndexMap(new int[]{-1}, new int[]{dstPolygonIndex}, null);
        }
        // Get bounds of polygon in grid cells, clipped to the grid
        int minCol = MathUtils.floor(gridPolygon.getMinX());
        int maxCol = (int) Math.ceil(gridPolygon.getMaxX());
        int minRow = MathUtils.floor(gridPolygon.getMinY());
        int maxRow = (int) Math.ceil(gridPolygon.getMaxY());

        if (minCol < 0) minCol = 0;
        if (minRow < 0) minRow = 0;
        if (maxCol >= cols) maxCol = cols - 1;
        if (maxRow >= rows) maxRow = rows - 1;

        // If range of affected cells is 1x1, just return direct mapping
        int maxCols = maxCol - minCol + 1;
        int maxRows = maxRow - minRow + 1;
        // Because of the ceiling above, this mostly happens after clipping at the last row or
        // column. Example: 4 columns and x from 3.2 to 3.8 gives 3 and 4, and 4 is clipped to 3.
        // The single mapping then has null weights.
        if (maxCols == 1 && maxRows == 1) {
            return new IndexMap(new int[]{minRow * cols + minCol}, new int[]{dstPolygonIndex}, null);
        }

        // Create vector of source index values
        int[] srcIndices = getIndices(minCol, maxCol, minRow, maxRow);
        assert IntArrayUtils.max(srcIndices) < cellCount;

        // Create a bitmap of pixels for every grid cell.
        // Define scale in pixels of bitmap for later drawing the polygon onto.
        int scale = 1;
        if (maxCols * maxRows < 10000) {
            int scaleSquared = 10000 / (maxCols * maxRows);
            scale = (int) Math.sqrt(scaleSquared) + 1;
            if (scale < 2) scale = 2;
        }
        int bitmapWidth = maxCols * scale;
        int bitmapHeight = maxRows * scale;

        BufferedImage bufferedImage = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_ARGB);
        int[] rgbs;
        try {
            Graphics2D g = bufferedImage.createGraphics();
            try {
                // Color one layer blank and set color for filling
                g.setBackground(new Color(0xffffff)); // White
                g.clearRect(0, 0, bitmapWidth, bitmapHeight);
                g.setColor(new Color(0x000001)); // Barely black
                // Offsets by minCol and minRow so that pixel (0, 0) is the top-left corner of the
                // cell range.
                drawPolygon(g, gridPolygon, minCol, minRow, scale, scale);
            } finally {
                g.dispose();
            }
            rgbs = new int[bitmapWidth * bitmapHeight];
            // Pixels are read row by row with stride bitmapWidth, the same order the loop below
            // walks with m.
            bufferedImage.getRGB(0, 0, bitmapWidth, bitmapHeight, rgbs, 0, bitmapWidth);
        } finally {
            bufferedImage.flush();
        }

        // Collect all colored pixels and assign to nearest grid cell number
        double[] weights = new double[maxCols * maxRows];
        double scaleSquared = scale * scale;
        double totalWeight = 0;
        int m = 0;
        for (int i = 0; i < bitmapHeight; i++) {
            int row = i / scale;
            for (int j = 0; j < bitmapWidth; j++) {
                boolean inPolygon = rgbs[m++] != 0xffffffff;
                if (!inPolygon) continue;
                int col = j / scale;
                int cellIndex = row * maxCols + col;
                double weight;
                // Average mode weights a pixel by its share of the cell's real area. Sum mode
                // counts 1/scale² per pixel, so a fully covered cell adds up to 1.
                if (average) {
                    weight = (columnWidths[minCol + col] * rowHeights[minRow + row]) / scaleSquared;
                } else {
                    weight = 1.0 / scaleSquared;
                }
                totalWeight += weight;
                weights[cellIndex] += weight;
            }
        }

        // Calculate and replace weights with fractions. Replace cells with 0% with index -1
        for (int i = 0; i < weights.length; i++) {
            double oldWeight = weights[i];
            if (oldWeight == 0) {
                srcIndices[i] = -1;
            } else if (average) {
                weights[i] = oldWeight / totalWeight;
            }
        }

        // Finally, create destination indices vector
        int[] dstIndices = new int[maxCols * maxRows];
        Arrays.fill(dstIndices, dstPolygonIndex);

        return new IndexMap(srcIndices, dstIndices, weights);
    }

    /**
     * Returns null as soon as any vertex lies more than 0.01 cell outside the grid, so partly
     * outside polygons are dropped whole.
     */
    private GeoMultiPoint convertPolygonToGridCoors(GeoMultiPoint polygon) {
        // Grid coordinates are in grid geoDatum coordinates, so convert polygon
        polygon = polygon.convert(geoDatum);

        // Read coordinates and partOffset values
        byte[] buffer = new byte[polygon.getMinByteBufferSize()];
        double[] xs = new double[polygon.size()];
        double[] ys = new double[polygon.size()];
        polygon.readXYs(xs, ys, buffer);
        int[] partOffsets = new int[polygon.getPartCount()];
        polygon.readPartOffSets(partOffsets, buffer);

        // Fractional column and row positions of the polygon points are stored here
        double[] cols = new double[polygon.size()];
        double[] rows = new double[polygon.size()];
        // Check whether all coordinates lie within grid boundary
        // If one outside, the whole polygon can be discarded
        for (int i = 0, n = polygon.size(); i < n; i++) {
            double col = getCol(xs[i]);
            if (col < -0.01) return null;
            if (col >= this.cols + 0.01) return null;
            double row = getRow(ys[i]);
            if (row < -0.01) return null;
            if (row >= this.rows + 0.01) return null;
            cols[i] = col;
            rows[i] = row;
        }
        return new LargeGeoMultiPoint(geoDatum, cols, rows, 0 /* Z is not used in this grid geometry */);
    }

    /**
     * Fills each part separately with the current color. Scaled coordinates are rounded by adding
     * 0.5 before the int cast. Example: col 1.3 with offset 1 and scale 23 gives 6.9 + 0.5, which
     * becomes pixel 7.
     */
    private static void drawPolygon(Graphics2D g, GeoMultiPoint polygon, double xOffset, double yOffset, double xScale, double yScale) {

        // Read polygon xs ys, parts and offset information
        double[] xs = new double[polygon.size()];
        double[] ys = new double[polygon.size()];
        byte[] buffer = new byte[polygon.getMinByteBufferSize()];
        polygon.readXYs(xs, ys, buffer);
        int[] partOffSets = new int[polygon.getPartCount()];
        polygon.readPartOffSets(partOffSets, buffer);
        int[] xsBuffer = new int[polygon.size()];
        int[] ysBuffer = new int[polygon.size()];

        // The int buffers are shared across parts; fillPolygon reads only the first size entries.
        for (int i = 0; i < partOffSets.length; i++) {
            int partOffSet = partOffSets[i];
            int nextPartOffset = i == partOffSets.length - 1 ? polygon.size() : partOffSets[i + 1];
            int size = nextPartOffset - partOffSet;
            for (int j = 0; j < size; j++) {
                xsBuffer[j] = (int) ((xs[partOffSet + j] - xOffset) * xScale + 0.5);
                ysBuffer[j] = (int) ((ys[partOffSet + j] - yOffset) * yScale + 0.5);
            }
            g.fillPolygon(xsBuffer, ysBuffer, size);
        }
    }

    /**
     * Calculate the array indexes (1 dimension) that represent the same cells in a 2 dimensional matrix
     * described by the minCol, maxCol, minRow and maxRow values.
     *
     * @param minCol minimum column
     * @param maxCol maximum column
     * @param minRow minimum row
     * @param maxRow maximum row
     * @return One dimensional array coordinates of the area.
     */
    private int[] getIndices(int minCol, int maxCol, int minRow, int maxRow) {
        int maxCols = maxCol - minCol + 1;
        int maxRows = maxRow - minRow + 1;
        int[] srcIndices = new int[maxCols * maxRows];
        int k = 0;
        int m = minRow * cols;
        for (int row = 0; row < maxRows; row++) {
            // Moves from the start of the row to minCol.
            m += minCol;
            for (int col = 0; col < maxCols; col++) {
                srcIndices[k++] = m++;
            }
            // Skips the columns after maxCol, so that m sits at the start of the next row.
            m += (cols - 1) - maxCol;
        }
        return srcIndices;
    }

    /**
     * Returns a fractional column whose integer part is the column and whose fraction is the
     * offset within it; values below 0 or at cols and above lie outside. Example: left edges {0,
     * 10, 30} with widths {10, 20, 5} and x 20 gives 1 + 10/20 = 1.5. Beyond the last edge the
     * last width is used, so x 40 gives 4.
     */
    public final double getCol(double x) {
        // Correction if grid spans -180/180
        if (containsLon180) {
            // Uses x + 360 only when that lies closer to the middle column center than x does.
            double centerX = columnCenterXs[cols / 2];
            double newX = x + 360;
            if (Math.abs(newX - centerX) < Math.abs(x - centerX)) x = newX;
        }

        // Binary search gives either the exact match or the insertion point of x
        int i = Arrays.binarySearch(columnLeftXs, x);
        if (i >= 0) return i; // Exact match
        else {
            int insertionIndex = -i - 1;
            // An x left of the first edge still measures from column 0, so it yields a negative
            // result rather than an index of -1.
            int index = insertionIndex > 0 ? insertionIndex - 1 : insertionIndex;
            return index + (x - columnLeftXs[index]) / columnWidths[index];
        }
    }

    /**
     * Same scheme on the negated tops. Example: inverted tops {-105, -95} with heights {10, 20}
     * and y 90 give 1 + (-90 + 95)/20 = 1.25.
     */
    public final double getRow(double y) {
        // Binary search gives either the exact match or the insertion point of -y
        int i = Arrays.binarySearch(invertedRowTopYs, -y);
        if (i >= 0) return i;
        else {
            int insertionIndex = -i - 1;
            int index = insertionIndex > 0 ? insertionIndex - 1 : insertionIndex;
            return index + (-y - invertedRowTopYs[index]) / rowHeights[index];
        }
    }

    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    public GeoPoint getNorthWest() {
        return northWest;
    }

    public GeoPoint getSouthEast() {
        return southEast;
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    /**
     * No bounds check; out-of-range columns or rows wrap into other rows.
     */
    public int indexOfColRow(int col, int row) {
        return col + row * cols;
    }

    public String toString() {
        return "rxc=" + rows + 'x' + cols + ' ' + geoDatum + " nw corner=" + northWest + " nw center=" + firstCellCenter;
    }

    public ThreadLocalTempBuffers getThreadLocalTempBuffers() {
        return threadLocalTempBuffers;
    }

    public GeoMultiPoint getLine(int index) {
        throw new UnsupportedOperationException("Not supported for rectangular grid geometry");
    }

    /**
     * Widths vary per column here; callers use getColumnWidth and getRowHeight instead.
     */
    public double getCellWidth() {
        throw new UnsupportedOperationException("Not supported for rectangular grid geometry");
    }

    public double getCellHeight() {
        throw new UnsupportedOperationException("Not supported for rectangular grid geometry");
    }

    public double getColumnWidth(int columnIndex) {
        return columnWidths[columnIndex];
    }

    public double getRowHeight(int rowIndex) {
        return rowHeights[rowIndex];
    }

    public double getChainage(int index) {
        throw new UnsupportedOperationException("Not supported for grids");
    }

    public IndexMap getBilinearIndexMap(Geometry dstGeometry) {
        throw new UnsupportedOperationException("Not supported for rectangular grid geometry");
    }

    public IndexMap getLinearChainageInterpolationIndexMap(Geometry dstGeometry) {
        throw new UnsupportedOperationException("Not supported for grids");
    }

    public void marshal(FastBufferedOutputStream out) throws IOException {
        throw new UnsupportedOperationException("Not supported for rectangular grid geometry");
    }

    public GeoMultiPoint getRowSeparator(int rowIndex, EditableGeoMultiPoint edit) {
        throw new UnsupportedOperationException("Not supported for rectangular grid geometry");
    }

    public GeoMultiPoint getColumnSeparator(int colIndex, EditableGeoMultiPoint edit) {
        throw new UnsupportedOperationException("Not supported for rectangular grid geometry");
    }

    /**
     * Two instances that are equal under equals still get different keys.
     */
    public Key toKey() {
        // Per instance, as for the other geometries.
        return new IdentityKey(identityKey);
    }

    /**
     * The hash is compared first as a cheap reject. Cell sizes and the first center are compared
     * through the derived row tops and column left edges.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (o.hashCode() != hashCode()) return false;

        RectangularGridGeometry that = (RectangularGridGeometry) o;

        // Compare minimal required fields
        if (!Arrays.equals(that.invertedRowTopYs, invertedRowTopYs)) return false;
        if (!Arrays.equals(that.columnLeftXs, columnLeftXs)) return false;
        if (!Arrays.equals(cellElevations, that.cellElevations)) return false;
        if (labels == null ? that.labels != null : !labels.equals(that.labels)) return false;
        if (!Arrays.equals(bottoms, that.bottoms)) return false;
        if (!Arrays.equals(tops, that.tops)) return false;

        return true;
    }

    /**
     * A hash that happens to be 0 is not cached, so it is recomputed on each call, with the same
     * result.
     */
    public int hashCode() {
        int h = cachedHashCode;
        if (h != 0) return h;

        h = bottoms != null ? Arrays.hashCode(bottoms) : 0;
        h = 31 * h + (tops != null ? Arrays.hashCode(tops) : 0);
        h = 31 * h + (labels != null ? labels.hashCode() : 0);
        h = 31 * h + Arrays.hashCode(invertedRowTopYs);
        h = 31 * h + Arrays.hashCode(columnLeftXs);
        cachedHashCode = h;
        return h;
    }

    /**
     * Example: center x 5 with widths {10, 20} gives left edges {0, 10}.
     */
    private static double[] createColumnsLeftXs(GeoPoint firstCellCenter, double[] columnWidths) {
        double[] res = new double[columnWidths.length];
        double x = firstCellCenter.getX() - (columnWidths[0] / 2);
        for (int i = 0; i < columnWidths.length; i++) {
            res[i] = x;
            x += columnWidths[i];
        }
        return res;
    }

    /**
     * Tops decrease with each row. Example: center y 100 with heights {10, 20} gives {105, 95}.
     */
    private static double[] createRowTopYs(GeoPoint firstCellCenter, double[] rowHeights) {
        double[] res = new double[rowHeights.length];
        double y = firstCellCenter.getY() + (rowHeights[0] / 2);
        for (int i = 0; i < rowHeights.length; i++) {
            res[i] = y;
            y -= rowHeights[i];
        }
        return res;
    }

    /**
     * Example: left edges {0, 10} with widths {10, 20} give centers {5, 20}.
     */
    private static double[] createColumnCenterXs(double[] columnLeftXs, double[] columnWidths) {
        assert columnLeftXs.length == columnWidths.length;

        double[] res = new double[columnLeftXs.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = columnLeftXs[i] + (columnWidths[i] / 2);
        }
        return res;
    }

    /**
     * Example: tops {105, 95} with heights {10, 20} give centers {100, 85}.
     */
    private static double[] createRowCenterYs(double[] rowTopYs, double[] rowHeights) {
        assert rowTopYs.length == rowHeights.length;

        double[] res = new double[rowTopYs.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = rowTopYs[i] - (rowHeights[i] / 2);
        }
        return res;
    }

    private static double[] invert(double[] a) {
        double[] res = new double[a.length];
        for (int i = 0; i < res.length; i++) res[i] = -a[i];
        return res;
    }

    /**
     * Counts the grid arrays, the cell center cache and the labels; the index map caches are not
     * included.
     */
    public long getMemorySize() {
        long res = SHALLOW_MEMORY_SIZE;

        res += MemorySizeUtils.sizeOf(rowHeights);
        res += MemorySizeUtils.sizeOf(columnWidths);
        res += MemorySizeUtils.sizeOf(cellElevations);
        res += MemorySizeUtils.sizeOf(bottoms);
        res += MemorySizeUtils.sizeOf(tops);

        res += MemorySizeUtils.sizeOf(invertedRowTopYs);
        res += MemorySizeUtils.sizeOf(columnLeftXs);
        res += MemorySizeUtils.sizeOf(rowCenterYs);
        res += MemorySizeUtils.sizeOf(columnCenterXs);

        res += MemorySizeUtils.sizeOf(cachedCellCenters);

        res += MemorySizeUtils.sizeOf(labels);

        return res;
    }
}
