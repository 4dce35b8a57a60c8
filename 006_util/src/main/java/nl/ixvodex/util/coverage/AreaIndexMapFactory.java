/*
 * Builds an IndexMap that sends source cells or points to destination polygons, with per-pair
 * weights chosen by Type, and caches each result under the source key, destination key and type.
 * create validates the inputs and consults CACHE, and on a miss compute picks one of three paths.
 * Scattered source points can be binned into the cells of a destination grid. A rectangular source
 * grid can be rasterised, per destination polygon part, into an offscreen image whose covered
 * pixels give each cell's coverage. Any other source is handled by point-in-polygon tests.
 * Per-polygon and per-part maps are combined with IndexMap.join.
 */
package nl.ixvodex.util.coverage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.Cache;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DoubleArrayUtils;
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
import nl.ixvodex.util.output.DoubleOutput;
import nl.ixvodex.util.output.Output;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factory to compute an area-area IndexMap.
 */
public final class AreaIndexMapFactory {
    private static final Logger log = LogManager.getLogger();

    /**
     * SUM adds source values, weighted only by the covered fraction of a source grid cell when one
     * applies. AVERAGE uses weights that add to one per destination. AVERAGE_TIMES_OUTPUT_AREA
     * scales those weights so they add to the destination's area.
     */
    public enum Type {
        SUM,
        AVERAGE,
        AVERAGE_TIMES_OUTPUT_AREA;
    }

    /**
     * Shared by all calls. computeIfAbsent receives memory-size functions for both the key and the
     * map.
     */
    public static final Cache<TripleKey<Key, Key, Type>, IndexMap> CACHE = new Cache<>();

    private AreaIndexMapFactory() {
    }

    /**
     * The destination must have polygons because every path maps into destination cells or
     * polygons. The area type requires every destination area to be present, since its weights are
     * multiplied by it.
     */
    public static IndexMap create(Geometry src, Geometry dst, Type type) {
        if (src == null) {
            throw new IllegalArgumentException("src == null");
        } else if (dst == null) {
            throw new IllegalArgumentException("dst == null");
        } else if (!dst.getType().hasPolygons()) {
            throw new IllegalArgumentException("!dst.getType().hasPolygons()");
        } else {
            // Only a warning, and computation continues. For example, a source with cell size 2x2
            // (sum 4) and a destination with cell size 1x1 (sum 2) triggers it.
            if (src.getType().isRectangularGrid() && dst.getType().isRectangularGrid() && src.getCellWidth() + src.getCellHeight() > dst.getCellWidth() + dst.getCellHeight()) {
                log.warn("Use the bilinear interpolation instead of a polygon transformation to resample a rectangular grid to a rectangular grid with a higher resolution (smaller cells)");
            }

            if (type == Type.AVERAGE_TIMES_OUTPUT_AREA) {
                int size = dst.size();

                for (int i = 0; i < size; ++i) {
                    if (Double.isNaN(dst.getArea(i))) {
                        throw new IllegalArgumentException("Area missing for dst polygon");
                    }
                }
            }

            return CACHE.computeIfAbsent(new TripleKey(src.toKey(), dst.toKey(), type), () -> {
                return compute(src, dst, type);
            }, TripleKey::getMemorySize, IndexMap::getMemorySize);
        }
    }

    /**
     * Point sources going to a grid are binned per cell. Grid sources are rasterised per polygon.
     * Everything else falls back to point-in-polygon tests against each destination polygon.
     */
    private static IndexMap compute(Geometry src, Geometry dst, Type type) {
        if (!src.getType().hasPolygons() && dst.getType().isRectangularGrid()) {
            return createIndexMapFromScatteredToRectangularGrid(src, dst, type);
        } else {
            return src.getType().isRectangularGrid() ? createIndexMapFromRectangularGrid(src, dst, type) : getIndexMapFromScatteredPoints(src, dst, type);
        }
    }

    /**
     * Each source point goes to the grid cell that contains it. The weights then depend on how
     * many points share that cell.
     */
    private static IndexMap createIndexMapFromScatteredToRectangularGrid(Geometry src, Geometry dst, Type type) {
        assert dst.getType().isRectangularGrid();

        GeoDatum srcDatum = src.getGeoDatum();
        GeoDatum dstDatum = dst.getGeoDatum();
        EditableGeoPoint srcPoint;
        EditableGeoPoint dstPoint;
        // With a shared datum the coordinates are used as they are, so the helper points stay null
        // and are only used in the reprojection branch below.
        if (srcDatum == dstDatum) {
            srcPoint = null;
            dstPoint = null;
        } else {
            srcPoint = srcDatum.createEditablePoint();
            dstPoint = dstDatum.createEditablePoint();
        }

        // Sized for the case where every point hits a cell. j counts the actual hits, and the
        // arrays are trimmed to j afterwards.
        int[] srcIndices = new int[src.size()];
        int[] dstIndices = new int[src.size()];
        int j = 0;
        // Number of source points per destination cell, used by getWeights as the divisor.
        int[] dstWeights = new int[dst.size()];
        int size = src.size();

        for(int i = 0; i < size; ++i) {
            double x = src.getX(i);
            double y = src.getY(i);
            if (srcDatum != dstDatum) {
                srcPoint.setXYZ(x, y, 0.0);
                // Reprojects through latitude and longitude. The source x/y is read as a point in
                // the source datum and then written out as x/y of the destination datum.
                dstPoint.setLatLongZ(srcPoint.getLatitude(), srcPoint.getLongitude(), 0.0);
                x = dstPoint.getX();
                y = dstPoint.getY();
            }

            int dstI = getCellIndex(dst, x, y);
            // getCellIndex returns -1 for points beyond the grid's tolerance, and such points are
            // dropped from the map.
            if (dstI != -1) {
                srcIndices[j] = i;
                dstIndices[j] = dstI;
                ++dstWeights[dstI];
                ++j;
            }
        }

        if (j != srcIndices.length) {
            srcIndices = Clasz.ints.resizeArray(srcIndices, j);
            dstIndices = Clasz.ints.resizeArray(dstIndices, j);
        }

        double[] weights = getWeights(dst, type, dstIndices, dstWeights);
        return new IndexMap(srcIndices, dstIndices, weights);
    }

    /**
     * Every index in dstIndices was counted at least once, so the divisor is never zero. For
     * example, three points in cell 5 get 1/3 each under AVERAGE, or area(5)/3 each under the area
     * type. SUM returns null weights.
     */
    private static double[] getWeights(Geometry dst, Type type, int[] dstIndices, int[] dstWeights) {
        if (type == Type.SUM) {
            return null;
        } else {
            double[] weights = new double[dstIndices.length];
            int i;
            if (type == Type.AVERAGE) {
                for(i = 0; i < weights.length; ++i) {
                    weights[i] = 1.0 / (double)dstWeights[dstIndices[i]];
                }

                return weights;
            } else {
                for(i = 0; i < weights.length; ++i) {
                    int dstI = dstIndices[i];
                    weights[i] = 1.0 / (double)dstWeights[dstI] * dst.getArea(dstI);
                }

                return weights;
            }
        }
    }

    /**
     * Allows a tenth of a cell of slack outside the grid, clamps into range, and returns a
     * row-major index. For example, with rows=10 and cols=20, row=-0.05 floors to -1 and clamps to
     * 0, and col=20.05 floors to 20 and clamps to 19, giving 19. A row of -0.2 returns -1.
     */
    public static int getCellIndex(Geometry grid, double x, double y) {
        double row = grid.getRow(y);
        double col = grid.getCol(x);
        int rows = grid.getRows();
        int cols = grid.getCols();
        if (!(row < -0.1) && !(row > (double)rows + 0.1)) {
            if (!(col < -0.1) && !(col > (double)cols + 0.1)) {
                int intCol = MathUtils.floor(col);
                if (intCol < 0) {
                    intCol = 0;
                }

                if (intCol >= cols) {
                    intCol = cols - 1;
                }

                int intRow = MathUtils.floor(row);
                if (intRow < 0) {
                    intRow = 0;
                }

                if (intRow >= rows) {
                    intRow = rows - 1;
                }

                return intCol + intRow * cols;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Converts each destination polygon to the source datum and reads its coordinates and part
     * offsets once. Each non-hole part then gets its own map, and all maps are joined. srcPolygon
     * is scratch storage that getPolygon reuses.
     */
    private static IndexMap createIndexMapFromRectangularGrid(Geometry src, Geometry dst, Type type) {
        boolean aroundTheWorld = GeometryUtils.aroundTheWorld(src);
        ArrayBuilder builder = IndexMap.clasz.newArrayBuilder();
        EditableGeoMultiPoint srcPolygon = new EditableGeoMultiPoint(4);

        for(int dstIndex = 0; dstIndex < dst.size(); ++dstIndex) {
            GeoMultiPoint dstPolygon = dst.getPolygon(dstIndex, srcPolygon).convert(src.getGeoDatum());
            double[] xs = new double[dstPolygon.size()];
            double[] ys = new double[dstPolygon.size()];
            // The pixel buffers are sized to the whole polygon, so they fit any single part, whose
            // vertices are refilled from index 0 when drawn.
            int[] pixelXs = new int[dstPolygon.size()];
            int[] pixelYs = new int[dstPolygon.size()];
            byte[] byteBuffer = new byte[dstPolygon.getMinByteBufferSize()];
            int[] partOffSets = new int[dstPolygon.getPartCount()];
            dstPolygon.validateHoles(byteBuffer, xs, ys, partOffSets);
            dstPolygon.readPartOffSets(partOffSets, byteBuffer);
            dstPolygon.readXYs(xs, ys, byteBuffer);

            for(int part = 0; part < dstPolygon.getPartCount(); ++part) {
                if (!dstPolygon.isHole(part)) {
                    builder.add(getIndexMapFromRectangularGrid(src, dst, dstPolygon, aroundTheWorld, srcPolygon, xs, ys, partOffSets, pixelXs, pixelYs, dstIndex, part, type));
                }
            }
        }

        return IndexMap.join((IndexMap[])builder.build());
    }

    /**
     * Finds the grid window (rows and columns) covering this part's bounding box. It returns a
     * placeholder map with source -1 when the part misses the grid, and otherwise rasterises the
     * part over that window.
     */
    private static IndexMap getIndexMapFromRectangularGrid(Geometry src, Geometry dst, GeoMultiPoint dstPolygon, boolean aroundTheWorld, EditableGeoMultiPoint srcPolygon, double[] xs, double[] ys, int[] partOffSets, int[] pixelXs, int[] pixelYs, int dstIndex, int part, Type type) {
        assert src.getType().isRectangularGrid();

        DoubleOutput minX = Output.of(Double.POSITIVE_INFINITY);
        DoubleOutput maxX = Output.of(Double.NEGATIVE_INFINITY);
        DoubleOutput minY = Output.of(Double.POSITIVE_INFINITY);
        DoubleOutput maxY = Output.of(Double.NEGATIVE_INFINITY);
        findMinMax(dstPolygon, xs, ys, partOffSets, part, minX, maxX, minY, maxY);
        int ncolOfGrid = src.getRows();
        int mcolOfGrid = src.getCols();
        // The margin is in the source datum's units. It widens the box so that edge cells are
        // included.
        double dmargin = src.getGeoDatum().isUsingMeters() ? 20.0 : 0.00017999999999999998;
        // Row numbers grow as y shrinks, so maxY yields the smaller row. That is why jmax <= jmin
        // here despite the names.
        int jmax = MathUtils.floor(src.getRow(maxY.get() + dmargin));
        int jmin = MathUtils.floor(src.getRow(minY.get() - dmargin));
        assert jmax <= jmin;

        // No row overlap, so the destination is mapped to source -1, meaning no source cell
        // contributes.
        if (!IntRange.overlaps(jmax, jmin, 0, ncolOfGrid - 1)) {
            return new IndexMap(new int[]{ -1 }, new int[]{ dstIndex }, null, null, type != Type.SUM, false, IndexMap.CopyMethod.WEIGHTED_SUM);
        } else {
            // The truncation flags tell drawPolygon that vertices may legitimately lie outside the
            // clamped window on that side.
            boolean rowsMinTruncated = jmax < 0;
            if (rowsMinTruncated) {
                jmax = 0;
            }

            boolean rowsMaxTruncated = jmin >= ncolOfGrid;
            if (rowsMaxTruncated) {
                jmin = ncolOfGrid - 1;
            }

            int imin = MathUtils.floor(src.getCol(minX.get() - dmargin));
            int imax = MathUtils.floor(src.getCol(maxX.get() + dmargin));
            boolean colsMinTruncated;
            boolean colsMaxTruncated;
            // On a grid that wraps around the world, the window may cross the seam. For example,
            // with cols=360, imin=358 and imax=1, imax becomes 361, and getIndices wraps 360 and
            // 361 back to columns 0 and 1.
            if (aroundTheWorld) {
                if (imax < imin) {
                    imax += mcolOfGrid;
                }

                assert imin <= imax;

                colsMinTruncated = false;
                colsMaxTruncated = false;
            } else {
                assert imin <= imax;

                if (!IntRange.overlaps(imin, imax, 0, mcolOfGrid - 1)) {
                    return new IndexMap(new int[]{ -1 }, new int[]{ dstIndex }, null, null, type != Type.SUM, false, IndexMap.CopyMethod.WEIGHTED_SUM);
                }

                colsMinTruncated = imin < 0;
                if (colsMinTruncated) {
                    imin = 0;
                }

                colsMaxTruncated = imax >= mcolOfGrid;
                if (colsMaxTruncated) {
                    imax = mcolOfGrid - 1;
                }
            }

            // A part that falls in one cell under AVERAGE simply takes that cell's value, with
            // null weights. Note that the smaller row (jmax here) is passed in the callee's jmin
            // position.
            return imin == imax && jmax == jmin && type == Type.AVERAGE ? new IndexMap(new int[]{ jmax * mcolOfGrid + imin }, new int[]{ dstIndex }, null, null, true, false, IndexMap.CopyMethod.WEIGHTED_SUM) : createIndexMapFromRectangularGrid(src, aroundTheWorld, dst, dstPolygon, xs, ys, partOffSets, pixelXs, pixelYs, dstIndex, part, jmax, rowsMinTruncated, jmin, rowsMaxTruncated, imin, colsMinTruncated, imax, colsMaxTruncated, type);
        }
    }

    private static IndexMap createIndexMapFromRectangularGrid(Geometry src, boolean aroundTheWorld, Geometry dst, GeoMultiPoint dstPolygon, double[] xs, double[] ys, int[] partOffSets, int[] pixelXs, int[] pixelYs, int dstIndex, int part, int jmin, boolean rowsMinTruncated, int jmax, boolean rowsMaxTruncated, int imin, boolean colsMinTruncated, int imax, boolean colsMaxTruncated, Type type) {
        // The window has xcount by ycount cells, each drawn as a scale-by-scale block of pixels.
        // srcIndices and weights share the window's row-major order.
        int xcount = imax - imin + 1;
        int ycount = jmax - jmin + 1;
        int scale = getScale(xcount * ycount);
        int width = xcount * scale;
        int height = ycount * scale;
        int[] indices = getRgbs(src, aroundTheWorld, dstPolygon, xs, ys, partOffSets, pixelXs, pixelYs, part, jmin, rowsMinTruncated, jmax, rowsMaxTruncated, imin, colsMinTruncated, imax, colsMaxTruncated, scale, width, height);
        int[] srcIndices = getIndices(imin, imax, jmin, jmax, src);

        assert IntArrayUtils.max(srcIndices) < src.size();

        double[] weights = calculateWeightsAndClearWeightlessSrcIndices(src, dst, dstIndex, type, xcount, ycount, scale, width, height, indices, srcIndices);
        int[] dstIndices = new int[srcIndices.length];
        Arrays.fill(dstIndices, dstIndex);
        return new IndexMap(srcIndices, dstIndices, weights, null, type != Type.SUM, false, IndexMap.CopyMethod.WEIGHTED_SUM);
    }

    /**
     * Counts covered pixels per window cell, then turns the counts into weights by type. Cells
     * with no covered pixel get source index -1.
     */
    private static double[] calculateWeightsAndClearWeightlessSrcIndices(Geometry src, Geometry dst, int dstIndex, Type type, int xcount, int ycount, int scale, int width, int height, int[] indices, int[] srcIndices) {
        double[] weights = new double[xcount * ycount];
        int i = 0;

        int x;
        for(int y = 0; y < height; ++y) {
            int srcY = y / scale;

            for(x = 0; x < width; ++x) {
                // the background is white (-1), pixels covered by the polygon are not
                boolean covered = indices[i++] != -1;
                if (covered) {
                    // Pixel (x, y) belongs to window cell (x/scale, y/scale). This is the same
                    // row-major order that getIndices uses.
                    int yWeight = srcY * xcount;
                    int xWeight = x / scale;
                    int iWeight = yWeight + xWeight;
                    ++weights[iWeight];
                }
            }
        }

        double jwi = (double)scale * (double)scale;

        for(i = 0; i < weights.length; ++i) {
            double weight = weights[i];
            if (weight == 0.0) {
                srcIndices[i] = -1;
            } else if (type == Type.SUM) {
                // The result is the covered fraction of the cell. For example, with scale 3, 3 of
                // 9 pixels gives 0.333.
                weights[i] = weight / jwi;
            } else {
                // Pixel count times the source cell's area, so larger cells count more after
                // normalisation.
                weights[i] = weight * src.getArea(srcIndices[i]);
            }
        }

        double sum;
        // For example, counts of 9 and 3 on cells of equal area A become 9A and 3A, then 0.75 and
        // 0.25 after dividing by the sum.
        if (type == Type.AVERAGE) {
            sum = DoubleArrayUtils.sum(weights);

            for(x = 0; x < srcIndices.length; ++x) {
                weights[x] /= sum;
            }
        } else if (type == Type.AVERAGE_TIMES_OUTPUT_AREA) {
            // The same normalisation, scaled so that the weights add up to the destination area.
            sum = dst.getArea(dstIndex) / DoubleArrayUtils.sum(weights);

            for(x = 0; x < srcIndices.length; ++x) {
                weights[x] *= sum;
            }
        }

        return weights;
    }

    private static int[] getRgbs(Geometry src, boolean aroundTheWorld, GeoMultiPoint dstPolygon, double[] xs, double[] ys, int[] partOffSets, int[] pixelXs, int[] pixelYs, int part, int jmin, boolean rowsMinTruncated, int jmax, boolean rowsMaxTruncated, int imin, boolean colsMinTruncated, int imax, boolean colsMaxTruncated, int scale, int width, int height) {
        // Type 2 is TYPE_INT_ARGB. The raster is therefore backed by a DataBufferInt holding one
        // int per pixel in row-major order, which the cast below relies on.
        BufferedImage image = new BufferedImage(width, height, 2);

        int[] rgbs;
        try {
            image.setAccelerationPriority(0.0F);
            Graphics2D g = image.createGraphics();

            try {
                g.setColor(Color.WHITE);
                // Opaque white reads as the int -1, which is how
                // calculateWeightsAndClearWeightlessSrcIndices recognises uncovered pixels.
                g.fillRect(0, 0, width, height);
                drawPolygon(g, dstPolygon, xs, ys, partOffSets, pixelXs, pixelYs, part, jmin, rowsMinTruncated, jmax, rowsMaxTruncated, imin, colsMinTruncated, imax, colsMaxTruncated, scale, src, aroundTheWorld);
            } finally {
                g.dispose();
            }

            DataBufferInt db = (DataBufferInt)image.getRaster().getDataBuffer();
            rgbs = db.getData();
        } finally {
            image.flush();
        }

        return rgbs;
    }

    /**
     * Picks the pixels per cell so that the window has roughly 10000 pixels or more, with at least
     * 2 per cell for small windows. For example, 100 cells gives sqrt(100)+1 = 11, so 12100
     * pixels. 3000 cells gives floor(sqrt(3))+1 = 2. 10000 or more cells gives 1.
     */
    private static int getScale(int count) {
        if (count >= 10000) {
            return 1;
        } else {
            int scale = (int)Math.sqrt(10000 / count) + 1;
            return scale < 2 ? 2 : scale;
        }
    }

    /**
     * Fills the selected part in black, then paints every hole of the polygon in white, so pixels
     * inside holes count as uncovered.
     */
    private static void drawPolygon(Graphics2D g, GeoMultiPoint dstPolygon, double[] xs, double[] ys, int[] partOffSets, int[] pixelXs, int[] pixelYs, int part, int jmin, boolean rowsMinTruncated, int jmax, boolean rowsMaxTruncated, int imin, boolean colsMinTruncated, int imax, boolean colsMaxTruncated, int scale, Geometry src, boolean aroundTheWorld) {
        double dmargin = dstPolygon.getGeoDatum().isUsingMeters() ? 20.0 : 0.00017999999999999998;

        assert aroundTheWorld || DoubleArrayUtils.minSkipNaN(xs) >= dstPolygon.getMinX() - dmargin;

        assert aroundTheWorld || DoubleArrayUtils.maxSkipNaN(xs) <= dstPolygon.getMaxX() + dmargin;

        assert DoubleArrayUtils.minSkipNaN(ys) >= dstPolygon.getMinY() - dmargin;

        assert DoubleArrayUtils.maxSkipNaN(ys) <= dstPolygon.getMaxY() + dmargin;

        g.setColor(Color.BLACK);
        drawPolygon(g, dstPolygon, part, jmin, rowsMinTruncated, jmax, rowsMaxTruncated, imin, colsMinTruncated, imax, colsMaxTruncated, scale, false, xs, ys, partOffSets, pixelXs, pixelYs, src, aroundTheWorld);
        g.setColor(Color.WHITE);
        drawPolygon(g, dstPolygon, part, jmin, rowsMinTruncated, jmax, rowsMaxTruncated, imin, colsMinTruncated, imax, colsMaxTruncated, scale, true, xs, ys, partOffSets, pixelXs, pixelYs, src, aroundTheWorld);
    }

    /**
     * Returns the polygon's bounds when there is one part, and otherwise scans the vertices of the
     * given part.
     */
    private static void findMinMax(GeoMultiPoint dstPolygon, double[] xs, double[] ys, int[] partOffSets, int part, DoubleOutput minX, DoubleOutput maxX, DoubleOutput minY, DoubleOutput maxY) {
        if (dstPolygon.getPartCount() == 1) {
            assert part == 0;

            minX.set(dstPolygon.getMinX());
            maxX.set(dstPolygon.getMaxX());
            minY.set(dstPolygon.getMinY());
            maxY.set(dstPolygon.getMaxY());
        } else {
            assert !dstPolygon.isHole(part);

            int startIndex = partOffSets[part];
            int endIndex = part == partOffSets.length - 1 ? dstPolygon.size() : partOffSets[part + 1];
            int count = endIndex - startIndex;
            double xMin = xs[startIndex];
            // Longitudes shifted into 0 to 360 give a second candidate range, one that does not
            // split at the antimeridian.
            double xMinPositive = xMin >= 0.0 ? xMin : xMin + 360.0;
            double yMin = ys[startIndex];
            double xMax = xMin;
            double xMaxPositive = xMinPositive;
            double yMax = yMin;
            boolean isWgs1984 = dstPolygon.getGeoDatum() == GeoDatum.WGS_1984;

            for(int i = startIndex + 1; i < endIndex; ++i) {
                double x = xs[i];
                double y = ys[i];
                if (isWgs1984) {
                    double xPositive = x < 0.0 ? x + 360.0 : x;
                    if (xPositive < xMinPositive) {
                        xMinPositive = xPositive;
                    }

                    if (xPositive > xMaxPositive) {
                        xMaxPositive = xPositive;
                    }
                }

                if (x < xMin) {
                    xMin = x;
                }

                if (y < yMin) {
                    yMin = y;
                }

                if (x > xMax) {
                    xMax = x;
                }

                if (y > yMax) {
                    yMax = y;
                }
            }

            if (isWgs1984) {
                // A part that reaches both edges is treated as spanning all longitudes. Otherwise,
                // the shifted range is used when it is narrower. For example, vertices at 179 and
                // -179 span 358 normally but 179 to 181 shifted, so 179..181 is kept.
                if (xMin < -179.9 && xMax > 179.9) {
                    xMin = -180.0;
                    xMax = 180.0;
                } else if (xMaxPositive - xMinPositive < xMax - xMin && xMinPositive < 180.0) {
                    xMin = xMinPositive;
                    xMax = xMaxPositive;
                }
            }

            assert Double.isNaN(xMax) || xMax >= xMin;

            assert Double.isNaN(yMax) || yMax >= yMin;

            minX.set(xMin);
            maxX.set(xMax);
            minY.set(yMin);
            maxY.set(yMax);
        }
    }

    /**
     * Converts vertices to fractional grid rows and columns relative to the window, scales them to
     * pixels, and fills each selected part with the current colour.
     */
    private static void drawPolygon(Graphics2D g, GeoMultiPoint dstPolygon, int part, int jmin, boolean rowsMinTruncated, int jmax, boolean rowsMaxTruncated, int imin, boolean colsMinTruncated, int imax, boolean colsMaxTruncated, int scale, boolean holes, double[] xs, double[] ys, int[] partOffSets, int[] pixelXs, int[] pixelYs, Geometry src, boolean aroundTheWorld) {
        int mcolOfGrid = src.getCols();

        for(int i = 0; i < partOffSets.length; ++i) {
            // In hole mode every hole is drawn. Otherwise only the requested outer part is drawn.
            if (dstPolygon.isHole(i) == holes && (dstPolygon.isHole(i) || i == part)) {
                int startIndex = partOffSets[i];
                int endIndex = i == partOffSets.length - 1 ? dstPolygon.size() : partOffSets[i + 1];
                int count = endIndex - startIndex;

                for(int j = 0; j < count; ++j) {
                    double row = src.getRow(ys[startIndex + j]);
                    double col = src.getCol(xs[startIndex + j]);
                    // Moves columns from before the seam to after it, matching the imax that
                    // getRegionFromRectangularGrid shifted by the grid width.
                    if (aroundTheWorld && col < (double)imin) {
                        col += (double)mcolOfGrid;
                    }

                    // Only outer-part vertices must stay inside the window unless a side was
                    // truncated. Hole vertices may extend past it.
                    if (!dstPolygon.isHole(i)) {
                        if (!rowsMinTruncated && row < (double)jmin) {
                            throw new IllegalStateException("!minRowTruncated && row < minRow");
                        }

                        if (!rowsMaxTruncated && MathUtils.floor(row) > jmax) {
                            throw new IllegalStateException("!maxRowTruncated && row > maxRow");
                        }

                        if (!colsMinTruncated && col < (double)imin) {
                            throw new IllegalStateException("!minColTruncated && col < minCol");
                        }

                        if (!colsMaxTruncated && MathUtils.floor(col) > imax) {
                            throw new IllegalStateException("!maxColTruncated && MathUtils.floor(col) > maxCol");
                        }
                    }

                    // For example, with imin=10 and scale=4, col=12.3 gives floor(9.2) = pixel 9.
                    pixelXs[j] = MathUtils.floor((col - (double)imin) * (double)scale);
                    pixelYs[j] = MathUtils.floor((row - (double)jmin) * (double)scale);
                }

                g.fillPolygon(pixelXs, pixelYs, count);
            }
        }

    }

    /**
     * Lists the source cell indices of the window in row-major order, wrapping columns with
     * floorMod. For example, with 360 columns, column 361 maps to column 1.
     */
    private static int[] getIndices(int imin, int imax, int jmin, int jmax, Geometry src) {
        int[] indices = new int[(imax - imin + 1) * (jmax - jmin + 1)];
        int mcolOfGrid = src.getCols();
        int i = 0;

        for(int j = jmin; j <= jmax; ++j) {
            for(int y = imin; y <= imax; ++y) {
                indices[i++] = j * mcolOfGrid + Math.floorMod(y, mcolOfGrid);
            }
        }

        return indices;
    }

    /**
     * Collects the source points that lie inside this destination polygon. If there are none, it
     * returns a map from source -1.
     */
    private static IndexMap getIndexMapFromScatteredPoints(Geometry src, Geometry dst, int dstIndex, EditableGeoMultiPoint srcPolygon, Type type) {
        LargeGeoMultiPoint dstPolygon = LargeGeoMultiPoint.create(dst.getPolygon(dstIndex, srcPolygon).convert(src.getGeoDatum()));
        dstPolygon.validateHoles(new byte[dstPolygon.getMinByteBufferSize()], new double[dstPolygon.size()], new double[dstPolygon.size()], new int[dstPolygon.size()]);
        int[] srcIndicesCandidate = new int[src.size()];
        int actualIndexCount = 0;

        for(int i = 0; i < srcIndicesCandidate.length; ++i) {
            if (dstPolygon.contains(src.getX(i), src.getY(i))) {
                srcIndicesCandidate[actualIndexCount++] = i;
            }
        }

        if (actualIndexCount == 0) {
            return new IndexMap(new int[]{ -1 }, new int[]{ dstIndex }, null, null, type != Type.SUM, false, IndexMap.CopyMethod.WEIGHTED_SUM);
        } else {
            int[] srcIndices = Clasz.ints.resizeArray(srcIndicesCandidate, actualIndexCount);
            int[] dstIndices = new int[actualIndexCount];
            Arrays.fill(dstIndices, dstIndex);
            if (type == Type.SUM) {
                return new IndexMap(srcIndices, dstIndices, null);
            } else {
                // For example, 4 points inside a polygon of area 20 get 5 each under the area
                // type, or 0.25 each under AVERAGE.
                double weight = type == Type.AVERAGE ? 1.0 / (double)actualIndexCount : dst.getArea(dstIndex) / (double)actualIndexCount;
                double[] weights = new double[actualIndexCount];
                Arrays.fill(weights, weight);
                return new IndexMap(srcIndices, dstIndices, weights, null, true, false, IndexMap.CopyMethod.WEIGHTED_SUM);
            }
        }
    }

    /**
     * Builds one map per destination polygon, reusing srcPolygon as scratch, and joins them in
     * destination order.
     */
    private static IndexMap getIndexMapFromScatteredPoints(Geometry src, Geometry dst, Type type) {
        IndexMap[] indexMaps = new IndexMap[dst.size()];
        EditableGeoMultiPoint srcPolygon = new EditableGeoMultiPoint(4);

        for(int dstI = 0; dstI < indexMaps.length; ++dstI) {
            indexMaps[dstI] = getIndexMapFromScatteredPoints(src, dst, dstI, srcPolygon, type);
        }

        return IndexMap.join(indexMaps);
    }
}
