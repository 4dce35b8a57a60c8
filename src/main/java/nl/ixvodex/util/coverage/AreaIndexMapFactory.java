/*
 * Builds and caches index maps that carry values from a source geometry onto the polygons or cells
 * of a destination geometry, by summing or averaging them. create checks the inputs and caches the
 * result per source key, destination key and type, and compute then picks one of three paths.
 * Scattered source points going to a rectangular grid are each put into the destination cell that
 * holds them. A rectangular source grid is handled one destination polygon at a time: the polygon
 * is drawn over the source cells it covers, and the painted pixels in each cell give that cell's
 * weight. Any other source is matched with a point-in-polygon test per destination polygon, and
 * the per-polygon maps are joined.
 */
package nl.ixvodex.util.coverage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import javax.annotation.Nullable;

import nl.ixvodex.util.Cache;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.ImageUtils;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.IntRange;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.TripleKey;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factory for index maps between polygons and rectangular grids or scattered points.
 */
public final class AreaIndexMapFactory {
    private static final Logger log = LogManager.getLogger();
    /**
     * Keyed by source key, destination key and type, so one geometry pair can have up to three
     * cached maps, one per Type.
     */
    public static final Cache<TripleKey<Key, Key, Type>, IndexMap> CACHE = new Cache<>();

    /**
     * Interpolation type.
     */
    public enum Type {
        /**
         * Calculate the src weighted sum over the dst area.
         */
        SUM,
        /**
         * Calculate a dst weighted average over the dst area.
         */
        AVERAGE,
        /**
         * Calculate the average data value of src multiplied by the dst area.
         */
        AVERAGE_TIMES_OUTPUT_AREA
    }

    private AreaIndexMapFactory() {
    }

    /**
     * Create a polygon based IndexMap.
     */
    public static IndexMap create(
            final Geometry src,
            final Geometry dst,
            final Type type) {
        // Both geometries are required, and the destination must have polygons because every path
        // maps values into destination polygons or cells.
        if (src == null) throw new IllegalArgumentException("src == null");
        if (dst == null) throw new IllegalArgumentException("dst == null");
        if (!dst.getType().hasPolygons()) throw new IllegalArgumentException("!dst.getType().hasPolygons()");
        // This only warns: when the summed source cell width and height exceed the destination's,
        // for example 10 + 10 against 5 + 5, the polygon map is still built.
        if (src.getType().isRegularGrid() && dst.getType().isRegularGrid() &&
                src.getCellWidth() + src.getCellHeight() > dst.getCellWidth() + dst.getCellHeight())
            log.warn("Use the bilinear interpolation instead of a polygon transformation to resample a rectangular grid to a rectangular grid with a higher resolution (smaller cells)");
        // That mode multiplies weights by each destination area, so every destination polygon must
        // have an area before anything is computed or cached.
        if (type == Type.AVERAGE_TIMES_OUTPUT_AREA)
            for (int dstIndex = 0, size = dst.size(); dstIndex < size; dstIndex++)
                if (Double.isNaN(dst.getArea(dstIndex)))
                    throw new IllegalArgumentException("Area missing for dst polygon");
        // compute runs only when no map is cached for this key; the two memory size functions are
        // given for the key and for the map.
        return CACHE.computeIfAbsent(new TripleKey<>(src.toKey(), dst.toKey(), type),
                () -> compute(src, dst, type),
                TripleKey::getMemorySize,
                IndexMap::getMemorySize);
    }

    /**
     * The order of the checks matters: a non-polygon source onto a rectangular destination is
     * caught first, so it never reaches the point-in-polygon path even though its source is not a
     * grid.
     */
    private static IndexMap compute(Geometry src, Geometry dst, Type type) {
        if (!src.getType().hasPolygons() && dst.getType().isRectangularGrid()) {
            return createIndexMapFromScatteredToRectangularGrid(src, dst, type);
        }
        if (src.getType().isRectangularGrid())
            return createIndexMapFromRectangularGrid(src, dst, type);
        else
            return getIndexMapFromScatteredPoints(src, dst, type);
    }

    /**
     * Puts each source point into the destination grid cell that holds it, after moving the point
     * into the destination datum, and drops points that fall outside the grid. indices and
     * polygonIndices are filled together at indexCount, so entry k pairs a source point with its
     * cell, and polygonCounts keeps how many points each cell received for the weights.
     */
    private static IndexMap createIndexMapFromScatteredToRectangularGrid(Geometry src, Geometry dst, final Type type) {

        assert dst.getType().isRectangularGrid();

        // Get the geo datums
        final GeoDatum srcGeoDatum = src.getGeoDatum();
        final GeoDatum dstGeoDatum = dst.getGeoDatum();
        // Datums are compared by identity, so only a different instance triggers the per-point
        // conversion.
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
        int[] indices = new int[src.size()];
        int[] polygonIndices = new int[src.size()];
        int indexCount = 0;
        int[] polygonCounts = new int[dst.size()];
        for (int srcIndex = 0, size = src.size(); srcIndex < size; srcIndex++) {

            // Get x and y in the destination geo datum
            double x = src.getX(srcIndex);
            double y = src.getY(srcIndex);

            // Transform the point if needed
            if (transform) {
                // The conversion goes through latitude and longitude: the point is read in the
                // source datum and written into the destination datum to get destination x and y.
                srcPoint.setXYZ(x, y, 0);
                dstPoint.setLatLongZ(srcPoint.getLatitude(), srcPoint.getLongitude(), 0);
                x = dstPoint.getX();
                y = dstPoint.getY();
            }

            // Check if the source point is within the destination
            final int dstIndex = getCellIndex(dst, x, y);
            // getCellIndex returns -1 for points more than a tenth of a cell outside the grid;
            // those source points get no entry.
            if (dstIndex != -1) {
                indices[indexCount] = srcIndex;
                polygonIndices[indexCount] = dstIndex;
                polygonCounts[dstIndex]++;
                indexCount++;
            }
        }

        // Resize the arrays if needed
        if (indexCount != indices.length) {
            // The arrays are trimmed to the matched points, because getWeights sizes its result
            // from polygonIndices.
            indices = Clasz.ints.resizeArray(indices, indexCount);
            polygonIndices = Clasz.ints.resizeArray(polygonIndices, indexCount);
        }

        // Calculate the weights
        final double[] weights = getWeights(dst, type, polygonIndices, polygonCounts);

        return new IndexMap(indices, polygonIndices, weights);
    }

    /**
     * Weights are per entry, not per source point. SUM needs none and returns null. AVERAGE gives
     * each entry 1 over the point count of its cell, so a cell with 4 points gives each 0.25.
     * AVERAGE_TIMES_OUTPUT_AREA multiplies that by the cell area, so 4 points in a cell of area
     * 100 get 25 each. Cells with no points have no entries, so their zero count is never divided
     * by.
     */
    @Nullable
    private static double[] getWeights(Geometry dst, Type type, int[] polygonIndices, int[] polygonCounts) {
        if (type == Type.SUM)
            return null;
        final double[] weights = new double[polygonIndices.length];
        if (type == Type.AVERAGE) {
            for (int srcIndex = 0; srcIndex < weights.length; srcIndex++)
                weights[srcIndex] = 1.0 / polygonCounts[polygonIndices[srcIndex]];
            return weights;
        }
        for (int srcIndex = 0; srcIndex < weights.length; srcIndex++) {
            final int dstIndex = polygonIndices[srcIndex];
            weights[srcIndex] = 1.0 / polygonCounts[dstIndex] * dst.getArea(dstIndex);
        }
        return weights;
    }

    /**
     * Does not use the destination area (if available).
     * Is only valid for rectangular grids.
     */
    public static int getCellIndex(final Geometry dst, final double x, final double y) {
        // Row and column are fractional. Values up to 0.1 cell beyond any edge are still accepted
        // and clamped to the edge cell: with 10 rows, row 10.05 floors to 10 and clamps to 9, row
        // -0.05 floors to -1 and clamps to 0, and row 10.2 returns -1. The index is row-major, c +
        // r * cols.
        final double row = dst.getRow(y);
        final double col = dst.getCol(x);
        int rows = dst.getRows();
        int cols = dst.getCols();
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

    /**
     * Each destination polygon is drawn on its own against the source grid, and the per-polygon
     * maps are joined in destination order. The single EditableGeoMultiPoint is passed to every
     * call as reusable storage.
     */
    private static IndexMap createIndexMapFromRectangularGrid(Geometry src, Geometry dst, Type type) {

        // Determine whether the grid is a around the world grid
        final boolean aroundTheWorld = GeometryUtils.aroundTheWorld(src);

        // Transform each destination polygon
        final EditableGeoMultiPoint editableGeoMultiPoint = new EditableGeoMultiPoint(4);
        final IndexMap[] indexMaps = new IndexMap[dst.size()];
        for (int dstIndex = 0; dstIndex < indexMaps.length; dstIndex++)
            indexMaps[dstIndex] = getIndexMapFromRectangularGrid(src, dst, aroundTheWorld, editableGeoMultiPoint, dstIndex, type);

        // Join the index maps
        return IndexMap.join(indexMaps);
    }

    /**
     * Narrows the source grid to the rows and columns under one destination polygon's bounds. If
     * the polygon misses the grid it returns a -1 entry; otherwise it passes the clipped range,
     * and flags saying which sides were clipped, to the drawing overload.
     */
    private static IndexMap getIndexMapFromRectangularGrid(Geometry src, Geometry dst, final boolean aroundTheWorld, EditableGeoMultiPoint editableGeoMultiPoint, int dstIndex, Type type) {
        assert src.getType().isRectangularGrid();

        // Transform the dst polygon to the src geo datum
        final GeoMultiPoint dstPolygon = dst.getPolygon(dstIndex, editableGeoMultiPoint).convert(src.getGeoDatum());
        final int rows = src.getRows();
        final int cols = src.getCols();

        // Get the min and max source row
        final double tolerance = src.getGeoDatum().isUsingMeters() ? 20 : 0.00017999999999999998;
        // Rows grow as Y falls, so the maximum Y gives minRow and the minimum Y gives maxRow; the
        // assert below relies on that.
        int minRow = MathUtils.floor(src.getRow(dstPolygon.getMaxY() + tolerance));
        int maxRow = MathUtils.floor(src.getRow(dstPolygon.getMinY() - tolerance));
        assert minRow <= maxRow;
        // A polygon wholly above or below the grid maps to a single entry with source index -1 for
        // this destination.
        if (!IntRange.overlaps(minRow, maxRow, 0, rows - 1))
            return new IndexMap(new int[]{-1}, new int[]{dstIndex}, null, null, type != Type.SUM, false, IndexMap.CopyMethod.WEIGHTED_SUM);
        // The truncation flags record clipping, so drawPolygon can tell clipped sides, whose
        // vertices may lie outside the range, from sides whose vertices must lie inside.
        final boolean minRowTruncated = minRow < 0;
        if (minRowTruncated)
            minRow = 0;
        final boolean maxRowTruncated = maxRow >= rows;
        if (maxRowTruncated)
            maxRow = rows - 1;

        // Get the min and max col to search through
        int minCol = MathUtils.floor(src.getCol(dstPolygon.getMinX() - tolerance));
        int maxCol = MathUtils.floor(src.getCol(dstPolygon.getMaxX() + tolerance));
        final boolean minColTruncated, maxColTruncated;
        if (aroundTheWorld) {
            // On a world grid, a polygon crossing the seam gets maxCol below minCol, and adding
            // cols makes the range continuous. With 360 cols, minCol 358 and maxCol 1 become 358
            // to 361, which getIndices folds back to columns 358, 359, 0 and 1.
            if (maxCol < minCol)
                maxCol += cols;
            assert minCol <= maxCol;
            minColTruncated = maxColTruncated = false;
        } else {
            assert minCol <= maxCol;
            if (!IntRange.overlaps(minCol, maxCol, 0, cols - 1))
                return new IndexMap(new int[]{-1}, new int[]{dstIndex}, null, null, type != Type.SUM, false, IndexMap.CopyMethod.WEIGHTED_SUM);
            minColTruncated = minCol < 0;
            if (minColTruncated)
                minCol = 0;
            maxColTruncated = maxCol >= cols;
            if (maxColTruncated)
                maxCol = cols - 1;
        }

        // Avoid expensive polygon rasterization if possible
        if (minCol == maxCol && minRow == maxRow && type == Type.AVERAGE)
            return new IndexMap(new int[]{minRow * cols + minCol}, new int[]{dstIndex}, null, null, true, false, IndexMap.CopyMethod.WEIGHTED_SUM);

        // Delegate
        return createIndexMapFromRectangularGrid( src, aroundTheWorld, dst, dstIndex, editableGeoMultiPoint, minRow, minRowTruncated, maxRow, maxRowTruncated, minCol, minColTruncated, maxCol, maxColTruncated, type);
    }

    /**
     * Draws the destination polygon over the clipped cell range, pairs every cell in the range
     * with this destination, and then turns pixel counts into weights. Cells that no pixel reached
     * keep source index -1.
     */
    private static IndexMap createIndexMapFromRectangularGrid(
            final Geometry src,
            final boolean aroundTheWorld,
            final Geometry dst,
            final int dstIndex,
            final EditableGeoMultiPoint editableGeoMultiPoint,
            int minRow,
            final boolean minRowTruncated,
            int maxRow,
            final boolean maxRowTruncated,
            int minCol,
            final boolean minColTruncated,
            int maxCol,
            final boolean maxColTruncated,
            final Type type) {

        // Calculate image dimensions
        final int width = maxCol - minCol + 1;
        final int height = maxRow - minRow + 1;
        // Each cell becomes a scale by scale block of pixels, so a small range still gets enough
        // pixels to measure partial coverage.
        final int scale = getScale(width * height);
        final int scaledWidth = width * scale;
        final int scaledHeight = height * scale;

        // Transform the destination polygon into the source geo datum and draw on image
        final int[] rgbs = getRgbs(
                src,
                aroundTheWorld,
                dst.getPolygon(dstIndex, editableGeoMultiPoint).convert(src.getGeoDatum()),
                minRow,
                minRowTruncated,
                maxRow,
                maxRowTruncated,
                minCol,
                minColTruncated,
                maxCol,
                maxColTruncated,
                scale,
                scaledWidth,
                scaledHeight);

        // Get the source indices
        final int[] indices = getIndices(minCol, maxCol, minRow, maxRow, src);
        // indices and the pixel blocks share row-major order over the range, so entry i of indices
        // is the cell whose pixels are counted into valueWeights[i].
        assert IntArrayUtils.max(indices) < src.size();

        // Calculate the weights using the rgbs
        final double[] valueWeights = calculateWeightsAndClearWeightlessSrcIndices(
                src,
                dst,
                dstIndex,
                type,
                width,
                height,
                scale,
                scaledWidth,
                scaledHeight,
                rgbs,
                indices);

        // Return the final index map
        final int[] dstIndices = new int[indices.length];
        Arrays.fill(dstIndices, dstIndex);
        return new IndexMap(indices, dstIndices, valueWeights, null, type != Type.SUM, false, IndexMap.CopyMethod.WEIGHTED_SUM);
    }

    /**
     * Counts the painted pixels in each cell, sets indices[i] to -1 for cells with none, and turns
     * the counts in place into weights for the given type.
     */
    private static double[] calculateWeightsAndClearWeightlessSrcIndices(
            final Geometry src,
            final Geometry dst,
            final int dstIndex,
            final Type type,
            final int width,
            final int height,
            final int scale,
            final int scaledWidth,
            final int scaledHeight,
            final int[] rgbs,
            final int[] indices) {

        // Count active pixels in each cell
        final double[] valueWeights = new double[width * height];
        // rgbIndex walks the image row by row, and dividing the scaled row and column by scale
        // gives the cell. With scale 3 and width 2, pixel row 4, column 5 falls in cell row 1,
        // column 1, which is index 3.
        for (int scaledRow = 0, rgbIndex = 0; scaledRow < scaledHeight; scaledRow++) {
            final int row = scaledRow / scale;
            for (int scaledCol = 0; scaledCol < scaledWidth; scaledCol++) {
                // The background and the holes are painted white, which reads back as -1, so any
                // other value is a pixel inside the polygon.
                final boolean active = rgbs[rgbIndex++] != -1;
                if (active)
                    valueWeights[row * width + scaledCol / scale]++;
            }
        }

        // Calculate data value weights per source cell center
        final double scaleSquared = (double) scale * scale;
        for (int valueWeightIndex = 0; valueWeightIndex < valueWeights.length; valueWeightIndex++) {
            final double valueWeight = valueWeights[valueWeightIndex];
            if (valueWeight == 0) {
                indices[valueWeightIndex] = -1;
                continue;
            }
            // SUM uses the covered fraction of the cell: 6 of 9 pixels at scale 3 gives 0.667. The
            // other types multiply the pixel count by the source cell area and then rescale it
            // below.
            valueWeights[valueWeightIndex] = type == Type.SUM ? valueWeight / scaleSquared : valueWeight * src.getArea(indices[valueWeightIndex]);
        }

        // Normalize weights if type == AVERAGE
        if (type == Type.AVERAGE) {
            final double sum = DoubleArrayUtils.sum(valueWeights);
            for (int srcIndex = 0; srcIndex < indices.length; srcIndex++)
                valueWeights[srcIndex] /= sum;
        } else if (type == Type.AVERAGE_TIMES_OUTPUT_AREA) {
            final double factor = dst.getArea(dstIndex) / DoubleArrayUtils.sum(valueWeights);
            for (int srcIndex = 0; srcIndex < indices.length; srcIndex++)
                valueWeights[srcIndex] *= factor;
        }
        return valueWeights;
    }

    /**
     * Draws the polygon onto a new white image of the scaled size and returns its pixels as ints.
     */
    private static int[] getRgbs(
            final Geometry src,
            final boolean aroundTheWorld,
            final GeoMultiPoint dstPolygon,
            final int minRow,
            final boolean minRowTruncated,
            final int maxRow,
            final boolean maxRowTruncated,
            final int minCol,
            final boolean minColTruncated,
            final int maxCol,
            final boolean maxColTruncated,
            final int scale,
            final int scaledWidth,
            final int scaledHeight) {

        // Create a bitmap image
        BufferedImage image = ImageUtils.createBufferedImage(scaledWidth, scaledHeight, 2);
        try {
            image.setAccelerationPriority(0);

            // Add the polygon to the image
            final Graphics2D gfx = image.createGraphics();
            try {

                // Initialize white background image
                gfx.setColor(Color.WHITE);
                gfx.fillRect(0, 0, scaledWidth, scaledHeight);

                drawPolygon(
                        gfx,
                        dstPolygon,
                        minRow,
                        minRowTruncated,
                        maxRow,
                        maxRowTruncated,
                        minCol,
                        minColTruncated,
                        maxCol,
                        maxColTruncated,
                        scale,
                        src,
                        aroundTheWorld);
            } finally {
                gfx.dispose();
            }
            // The int pixels come back in row-major order, one entry per pixel, which is the
            // layout the weight counting walks.
            return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        } finally {
            image.flush();
        }
    }

    /**
     * Picks the pixels per cell side so the image gets roughly 100 by 100 pixels or more. From
     * 10000 cells up the scale is 1; below that it is the integer root of 10000 over the cell
     * count plus one, and at least 2. One cell gets 101, 25 cells get 21, and 5000 cells get 2.
     */
    private static int getScale(final int numberCells) {
        if (numberCells >= 10000) // 100^2
            return 1;
        return Math.max((int) Math.sqrt(10000 / numberCells) + 1, 2);
    }

    /**
     * Reads the polygon's vertices and part offsets once, fills the outer parts black, then paints
     * the holes white over them. The order matters: if the holes were painted first, the outer
     * fill would cover them again.
     */
    private static void drawPolygon(
            final Graphics2D gfx,
            final GeoMultiPoint dst,
            final int minRow,
            final boolean minRowTruncated,
            final int maxRow,
            final boolean maxRowTruncated,
            final int minCol,
            final boolean minColTruncated,
            final int maxCol,
            final boolean maxColTruncated,
            final int scale,
            final Geometry src,
            final boolean aroundTheWorld) {

        // Create polygon coordinate arrays
        final double[] xs = new double[dst.size()];
        final double[] ys = new double[dst.size()];
        final int[] xPixels = new int[xs.length];
        final int[] yPixels = new int[ys.length];
        final byte[] bytes = new byte[dst.getMinByteBufferSize()];

        // Read holes information
        final int[] partOffSets = new int[dst.getPartCount()];
        dst.validateHoles(bytes, xs, ys, partOffSets);

        // Read the destination points
        dst.readPartOffSets(partOffSets, bytes);
        dst.readXYs(xs, ys, bytes);
        final double tolerance = dst.getGeoDatum().isUsingMeters() ? 20 : 0.00017999999999999998;
        assert aroundTheWorld || DoubleArrayUtils.minSkipNaN(xs) >= dst.getMinX() - tolerance;
        assert aroundTheWorld || DoubleArrayUtils.maxSkipNaN(xs) <= dst.getMaxX() + tolerance;
        assert DoubleArrayUtils.minSkipNaN(ys) >= dst.getMinY() - tolerance;
        assert DoubleArrayUtils.maxSkipNaN(ys) <= dst.getMaxY() + tolerance;

        // Draw each polygon
        gfx.setColor(Color.BLACK);
        drawPolygon(gfx, dst, minRow, minRowTruncated, maxRow, maxRowTruncated, minCol, minColTruncated, maxCol, maxColTruncated, scale, false, xs, ys, partOffSets, xPixels, yPixels, src,
                aroundTheWorld);
        gfx.setColor(Color.WHITE);
        drawPolygon(gfx, dst, minRow, minRowTruncated, maxRow, maxRowTruncated, minCol, minColTruncated, maxCol, maxColTruncated, scale, true, xs, ys, partOffSets, xPixels, yPixels, src,
                aroundTheWorld);
    }

    /**
     * Turns each part of the selected kind, holes or outer rings, into pixel coordinates measured
     * from the top-left cell of the range, and fills it. A vertex outside the range throws unless
     * that side was clipped; clipped vertices land outside the image, and Graphics2D cuts the fill
     * at the image edge.
     */
    private static void drawPolygon(
            final Graphics2D gfx,
            final GeoMultiPoint dst,
            final int minRow,
            final boolean minRowTruncated,
            final int maxRow,
            final boolean maxRowTruncated,
            final int minCol,
            final boolean minColTruncated,
            final int maxCol,
            final boolean maxColTruncated,
            final int scale,
            final boolean holes,
            final double[] xs,
            final double[] ys,
            final int[] partOffSets,
            final int[] xPixels,
            final int[] yPixels,
            final Geometry src,
            final boolean aroundTheWorld) {
        final int cols = src.getCols();
        for (int partIndex = 0; partIndex < partOffSets.length; partIndex++) {

            // Filter
            if (dst.isHole(partIndex) != holes)
                continue;

            // Transform the source coordinates to pixel coordinates
            final int partBegin = partOffSets[partIndex];
            // A part runs from its offset to the next part's offset, and the last part runs to the
            // end of the vertex list. xPixels and yPixels are reused, so only the first partSize
            // entries are passed to fillPolygon.
            final int partEnd = partIndex == partOffSets.length - 1 ? dst.size() : partOffSets[partIndex + 1];
            final int partSize = partEnd - partBegin;
            for (int dstVertexIndex = 0; dstVertexIndex < partSize; dstVertexIndex++) {
                final double sourceRow = src.getRow(ys[partBegin + dstVertexIndex]);
                if (!minRowTruncated && sourceRow < minRow)
                    throw new IllegalStateException("!minRowTruncated && row < minRow");
                if (!maxRowTruncated && MathUtils.floor(sourceRow) > maxRow)
                    throw new IllegalStateException("!maxRowTruncated && MathUtils.floor(row) > maxRow");

                double sourceCol = src.getCol(xs[partBegin + dstVertexIndex]);
                // On a world grid, a vertex west of the seam is shifted one full width to join the
                // continuous column range, matching the maxCol shift in
                // getIndexMapFromRectangularGrid.
                if (aroundTheWorld && sourceCol < minCol)
                    sourceCol += cols;
                if (!minColTruncated && sourceCol < minCol)
                    throw new IllegalStateException("!minColTruncated && col < minCol");
                if (!maxColTruncated && MathUtils.floor(sourceCol) > maxCol)
                    throw new IllegalStateException("!maxColTruncated && MathUtils.floor(col) > maxCol");
                // The pixel is the offset from the range corner times scale, floored: with minCol
                // 358, scale 3 and column 359.5, x is 4.
                xPixels[dstVertexIndex] = MathUtils.floor((sourceCol - minCol) * scale);
                yPixels[dstVertexIndex] = MathUtils.floor((sourceRow - minRow) * scale);
            }

            // Draw the polygon
            gfx.fillPolygon(xPixels, yPixels, partSize);
        }
    }

    /**
     * Lists every cell in the range, row by row. floorMod brings shifted columns back into the
     * grid, so column -1 maps to cols - 1 and column cols maps to 0.
     */
    private static int[] getIndices(
            final int minCol,
            final int maxCol,
            final int minRow,
            final int maxRow,
            final Geometry src) {

        // Create the indices
        final int indexCount = (maxCol - minCol + 1) * (maxRow - minRow + 1);
        final int[] indices = new int[indexCount];
        final int srcCols = src.getCols();
        for (int index = 0, row = minRow; row <= maxRow; row++)
            for (int col = minCol; col <= maxCol; col++)
                indices[index++] = row * srcCols + Math.floorMod(col, srcCols);
        return indices;
    }

    /**
     * Tests every source point against one destination polygon, converted to the source datum, and
     * gives all points inside it equal weight. The public overload calls this once per polygon, so
     * the work grows with source size times destination size.
     */
    private static IndexMap getIndexMapFromScatteredPoints(
            final Geometry src,
            final Geometry dst,
            int dstIndex,
            final EditableGeoMultiPoint editableGeoMultiPoint,
            final Type type) {

        LargeGeoMultiPoint dstPolygon = LargeGeoMultiPoint.create(dst.getPolygon(dstIndex, editableGeoMultiPoint).convert(src.getGeoDatum()));
        dstPolygon.validateHoles(new byte[dstPolygon.getMinByteBufferSize()], new double[dstPolygon.size()], new double[dstPolygon.size()], new int[dstPolygon.size()]);

        // Create arrays
        final int[] indices = new int[src.size()];

        // Find all source cells that are within the polygon
        int indexCount = 0;
        for (int i = 0; i < indices.length; i++)
            if (dstPolygon.contains(src.getX(i), src.getY(i)))
                indices[indexCount++] = i;

        // Check if there are source points within the polygon
        if (indexCount == 0)
            return new IndexMap(new int[]{-1}, new int[]{dstIndex}, null, null, type != Type.SUM, false, IndexMap.CopyMethod.WEIGHTED_SUM);

        // Resize arrays
        final int[] srcIndices = Clasz.ints.resizeArray(indices, indexCount);
        final int[] dstIndices = new int[indexCount];
        Arrays.fill(dstIndices, dstIndex);

        if (type == Type.SUM)
            return new IndexMap(srcIndices, dstIndices, null);

        // Create the weights
        final double weight = type == Type.AVERAGE ? 1.0 / indexCount : dst.getArea(dstIndex) / indexCount;
        final double[] weights = new double[indexCount];
        Arrays.fill(weights, weight);
        return new IndexMap(srcIndices, dstIndices, weights, null, true, false, IndexMap.CopyMethod.WEIGHTED_SUM);
    }

    /**
     * Create a IndexMap from a scattered src to a scattered dst.
     */
    public static IndexMap getIndexMapFromScatteredPoints(
            final Geometry src,
            final Geometry dst,
            final Type type) {

        // Create an individual index map for each destination polygon
        final IndexMap[] indexMaps = new IndexMap[dst.size()];
        final EditableGeoMultiPoint editableGeoMultiPoint = new EditableGeoMultiPoint(4);
        for (int dstIndex = 0; dstIndex < indexMaps.length; dstIndex++)
            indexMaps[dstIndex] = getIndexMapFromScatteredPoints(src, dst, dstIndex, editableGeoMultiPoint, type);

        // Join those index maps
        return IndexMap.join(indexMaps);
    }
}
