/*
 * Stores a set of polygon cells compactly: every vertex and cell-center coordinate is kept as an
 * index into the shared value tables uniqueXs and uniqueYs, split into a 16-bit low short and an
 * optional high byte that getIndex recombines. Per-cell start offsets divide the vertex arrays
 * into consecutive runs, and a run of exactly two vertices stands for an axis-aligned rectangle
 * given by two opposite corners. getPolygon and forEachPolygon rebuild outlines into
 * caller-supplied or reused buffers, while the point accessors decode centers, heights and areas
 * per cell. createNeighbourMatrix links cells that share a vertex index pair and stores neighbours
 * as 16-bit offsets, renumbering cells by center y when an offset does not fit. The grid, line and
 * marshalling methods of the interface throw UnsupportedOperationException.
 */
package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.LongArrayBuilder;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.ShortArrayUtils;
import nl.ixvodex.util.SortUtils;
import nl.ixvodex.util.function.BiConsumer;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.EditableGeoRectangle;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.output.Output;

/**
 * Fields are final apart from the lazily filled hash cache, so a geometry does not change after
 * construction.
 */
public final class SmallPolygonsGeometry implements Geometry {
    /**
     * Supplies the shallow object size that getMemorySize adds to the sizes of the arrays.
     */
    public static final Clasz<SmallPolygonsGeometry> clasz = Clasz.get(SmallPolygonsGeometry.class);

    /**
     * Width of one vertex's block in the vertex-to-cells matrix: up to 10 cells can be recorded
     * per distinct vertex, and a further cell finds no free slot and is not recorded.
     */
    private static final int MAX_CELLS_PER_VERTEX = 10;
    /**
     * Width of one cell's row in the neighbour matrix; a zero slot means free, because an offset
     * of zero (the cell itself) is never stored.
     */
    private static final int MAX_NEIGHBOUR_COUNT = 15;

    /**
     * Drawn once per instance and returned through toKey, so two geometries that compare equal
     * still produce different keys.
     */
    private final long identityKey = IdentityKey.next();

    /**
     * Number of cells, taken from the length of polygonStartLoBits; the constructor's checks
     * require that array to be present and non-empty.
     */
    private final int cellCount;
    private final GeoDatum geoDatum;
    private final GeoDatum polygonsGeoDatum;
    /**
     * Coordinate value tables; every vertex and center index, once decoded by getIndex, points
     * into one of these two arrays.
     */
    private final double[] uniqueXs;
    private final double[] uniqueYs;
    /**
     * Per-vertex x index as a high byte plus low short; the high array must be null unless
     * uniqueXs has more than 65536 entries.
     */
    private final byte[] vertexXHiBits;
    private final short[] vertexXLoBits;
    /**
     * Per-cell center x index; when the low array is null, getX returns NaN and getPoint returns
     * null.
     */
    private final byte[] centerXHiBits;
    private final short[] centerXLoBits;
    private final byte[] vertexYHiBits;
    private final short[] vertexYLoBits;
    private final byte[] centerYHiBits;
    private final short[] centerYLoBits;
    /**
     * Per-cell offset of the cell's first vertex; a cell's vertices run up to the next cell's
     * offset, and the last cell's run ends at the total vertex count.
     */
    private final byte[] polygonStartHiBits;
    private final short[] polygonStartLoBits;
    /**
     * Per-cell heights, or null when the constructor found them all equal or none were given; getZ
     * then returns constantCenterHeight.
     */
    private final double[] centerHeights;
    private final double constantCenterHeight;
    /**
     * Per-cell areas, or null, in which case getArea returns NaN.
     */
    private final double[] areas;

    /**
     * Zero means not yet computed; hashCode maps a computed zero to 1 so the cache is not
     * recomputed forever.
     */
    private int cachedHashCode = 0;

    /**
     * Checks that the vertex arrays share one length and the per-cell arrays share the cell count,
     * and that a high-byte array is present only when the indices it extends can exceed 16 bits.
     */
    SmallPolygonsGeometry(GeoDatum geoDatum,
                          GeoDatum polygonsGeoDatum,
                          double[] uniqueXs,
                          double[] uniqueYs,
                          byte[] vertexXHiBits,
                          short[] vertexXLoBits,
                          byte[] centerXHiBits,
                          short[] centerXLoBits,
                          byte[] vertexYHiBits,
                          short[] vertexYLoBits,
                          byte[] centerYHiBits,
                          short[] centerYLoBits,
                          byte[] polygonStartHiBits,
                          short[] polygonStartLoBits,
                          double[] centerHeights,
                          double constantCenterHeight,
                          double[] areas) {
        // Validate sizes
        cellCount = polygonStartLoBits == null ? -1 : polygonStartLoBits.length;
        // The vertex count comes from the x low array; all other vertex arrays are checked against
        // it.
        final int vertexCount = vertexXLoBits == null ? -1 : vertexXLoBits.length;
        // The 65536 limit is the number of indices a low short can address alone once masked with
        // 0xFFFF; beyond that a high byte extends indices to 24 bits.
        Arguments.require.notNullAndNotEmpty(uniqueXs)
                .notNullAndNotEmpty(uniqueYs)
                .notNullAndNotEmpty(polygonStartLoBits)

                .lengthOf(vertexCount, vertexXHiBits)
                .lengthOf(vertexCount, vertexXLoBits)

                .lengthOf(cellCount, centerXHiBits)
                .lengthOf(cellCount, centerXLoBits)

                .lengthOf(vertexCount, vertexYHiBits)
                .lengthOf(vertexCount, vertexYLoBits)

                .lengthOf(cellCount, centerYHiBits)
                .lengthOf(cellCount, centerYLoBits)

                .lengthOf(cellCount, polygonStartHiBits)
                .lengthOf(cellCount, polygonStartLoBits)

                .lengthOf(cellCount, areas)

                // Verify hi present only if necessary
                .isTrue(centerXHiBits == null || uniqueXs.length > 65536)
                .isTrue(centerYHiBits == null || uniqueYs.length > 65536)
                .isTrue(vertexXHiBits == null || uniqueXs.length > 65536)
                .isTrue(vertexYHiBits == null || uniqueYs.length > 65536)
                .isTrue(polygonStartHiBits == null || vertexCount > 65536)
        ;

        // Detect constant center height
        if (centerHeights != null && DoubleArrayUtils.count(centerHeights, centerHeights[0]) == centerHeights.length) {
            constantCenterHeight = centerHeights[0];
            centerHeights = null;
        }

        // Assign
        this.geoDatum = geoDatum;
        this.polygonsGeoDatum = polygonsGeoDatum;
        this.uniqueXs = ObjectUtils.unsafe(uniqueXs);
        this.uniqueYs = ObjectUtils.unsafe(uniqueYs);
        this.vertexXHiBits = ObjectUtils.unsafe(vertexXHiBits);
        this.vertexXLoBits = ObjectUtils.unsafe(vertexXLoBits);
        this.centerXHiBits = ObjectUtils.unsafe(centerXHiBits);
        this.centerXLoBits = ObjectUtils.unsafe(centerXLoBits);
        this.vertexYHiBits = ObjectUtils.unsafe(vertexYHiBits);
        this.vertexYLoBits = ObjectUtils.unsafe(vertexYLoBits);
        this.centerYHiBits = ObjectUtils.unsafe(centerYHiBits);
        this.centerYLoBits = ObjectUtils.unsafe(centerYLoBits);
        this.polygonStartHiBits = ObjectUtils.unsafe(polygonStartHiBits);
        this.polygonStartLoBits = ObjectUtils.unsafe(polygonStartLoBits);
        this.centerHeights = ObjectUtils.unsafe(centerHeights);
        this.constantCenterHeight = constantCenterHeight;
        this.areas = ObjectUtils.unsafe(areas);
    }

    @Override
    public GeometryType getType() {
        return GeometryType.SMALL_POLYGONS;
    }

    @Override
    public int size() {
        return cellCount;
    }

    @Override
    public IndexMap getMask() {
        return null;
    }

    /**
     * Decodes the cell's vertex run and writes it into the given buffer with the cell's center
     * height as z, unlike forEachPolygon, which writes z 0.0.
     */
    @Override
    public GeoMultiPoint getPolygon(int cell, EditableGeoMultiPoint buffer) {
        final byte[] polygonsStartHiBits = this.polygonStartHiBits;
        final short[] polygonsStartLoBits = this.polygonStartLoBits;
        final byte[] vertexXHiBits = this.vertexXHiBits;
        final short[] vertexXLoBits = this.vertexXLoBits;
        final byte[] vertexYHiBits = this.vertexYHiBits;
        final short[] vertexYLoBits = this.vertexYLoBits;
        final double[] uniqueXs = this.uniqueXs;
        final double[] uniqueYs = this.uniqueYs;
        final int begin = getIndex(polygonsStartHiBits, polygonsStartLoBits, cell);
        // The last cell has no following start offset, so its run ends at the total vertex count.
        final int end = cell == cellCount - 1 ? vertexXLoBits.length : getIndex(polygonsStartHiBits, polygonsStartLoBits, cell + 1);
        final double z = getZ(cell);

        // A two-vertex run is a rectangle stored by opposite corners; for (1,5) and (3,8) the
        // buffer receives (1,8), (3,8), (3,5), (1,5).
        if (end - begin == 2) {
            final double x0 = uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, begin)];
            final double y0 = uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, begin)];
            final double x1 = uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, begin + 1)];
            final double y1 = uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, begin + 1)];
            buffer.setQuadrilateral(polygonsGeoDatum, x0, y1, x1, y1, x1, y0, x0, y0, z);
        } else {
            // The buffer may still hold a previous polygon, so it is emptied and its datum set
            // before the points are appended.
            buffer.clear();
            buffer.setGeoDatum(polygonsGeoDatum);
            for (int vertex = begin; vertex < end; vertex++) {
                final double x = uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertex)];
                final double y = uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertex)];
                buffer.addPoint(x, y, z);
            }
        }

        return buffer;
    }

    /**
     * Delivers polygons to the consumer in batches of 100 consecutive cells; the cells array, the
     * polygons array and every buffer are reused between batches, so the consumer must copy
     * anything it keeps after accept returns.
     */
    @Override
    public void forEachPolygon(BiConsumer<int[], GeoMultiPoint[], Error> consumer) {
        final int polygonsPerBuffer = 100;

        // Batch slot i always uses pointBuffers[i] or rectangleBuffers[i], so no two polygons of
        // one batch share a buffer.
        final EditableGeoMultiPoint[] pointBuffers = new EditableGeoMultiPoint[polygonsPerBuffer];
        final EditableGeoRectangle[] rectangleBuffers = new EditableGeoRectangle[polygonsPerBuffer];
        for (int i = 0; i < pointBuffers.length; i++) {
            final EditableGeoMultiPoint buffer = new EditableGeoMultiPoint(5);
            buffer.setGeoDatum(polygonsGeoDatum);
            pointBuffers[i] = buffer;
            rectangleBuffers[i] = new EditableGeoRectangle();
        }

        int begin = 0;
        final int[] cells = new int[polygonsPerBuffer];
        final GeoMultiPoint[] polygons = new GeoMultiPoint[polygonsPerBuffer];
        // Largest multiple of 100 not above cellCount; for 250 cells the loop handles cells 0 to
        // 199 in two batches and a tail of 50 cells remains.
        final int end = cellCount - cellCount % polygonsPerBuffer;
        while (begin < end) {
            // Buffers are filled before the cell numbers are written and before begin advances,
            // because fillPolygonBuffers reads begin as the batch's first cell.
            fillPolygonBuffers(polygons, pointBuffers, rectangleBuffers, begin);
            for (int i = 0; i < cells.length; i++) {
                cells[i] = begin + i;
            }
            begin = begin + polygonsPerBuffer;

            consumer.accept(cells, polygons);
        }

        // An exact multiple of 100, such as 300 cells, leaves no tail.
        if (begin == cellCount) {
            return;
        }

        // The tail gets its own array sized to the remainder, so fillPolygonBuffers fills exactly
        // that many cells; the buffers are still the shared ones.
        final GeoMultiPoint[] lastPolygons = new GeoMultiPoint[cellCount % polygonsPerBuffer];
        fillPolygonBuffers(lastPolygons, pointBuffers, rectangleBuffers, begin);

        // Cell numbers for the tail, begin up to begin + length - 1, using the same range
        // convention as createSpatialIndexMap.
        consumer.accept(IntArrayUtils.create(begin, begin + lastPolygons.length - 1), lastPolygons);
    }

    /**
     * Fills polygons.length consecutive cells starting at begin, carrying the vertex offset
     * forward so each cell's start is the previous cell's end. Two-vertex runs go to a rectangle
     * buffer, runs of three to six vertices to the fixed-size setters, and any other size to the
     * generic loop; all receive z 0.0.
     */
    private void fillPolygonBuffers(final GeoMultiPoint[] polygons,
                                    final EditableGeoMultiPoint[] pointBuffers,
                                    final EditableGeoRectangle[] rectangleBuffers,
                                    final int begin) {
        final byte[] polygonsStartHiBits = this.polygonStartHiBits;
        final short[] polygonsStartLoBits = this.polygonStartLoBits;
        final byte[] vertexXHiBits = this.vertexXHiBits;
        final short[] vertexXLoBits = this.vertexXLoBits;
        final byte[] vertexYHiBits = this.vertexYHiBits;
        final short[] vertexYLoBits = this.vertexYLoBits;
        final double[] uniqueXs = this.uniqueXs;
        final double[] uniqueYs = this.uniqueYs;

        int vertexBegin = getIndex(polygonsStartHiBits, polygonsStartLoBits, begin);
        final int cellCount = this.cellCount;

        for (int i = 0; i < polygons.length; i++) {
            // Same end rule as getPolygon: the last cell's run ends at the total vertex count.
            final int polygonEnd = begin + i == cellCount - 1 ? vertexXLoBits.length : getIndex(polygonsStartHiBits, polygonsStartLoBits, begin + i + 1);
            final int polygonSize = polygonEnd - vertexBegin;
            if (polygonSize == 2) {
                final EditableGeoRectangle rectangleBuffer = rectangleBuffers[i];
                fillRectangle(polygonsGeoDatum, vertexXHiBits, vertexXLoBits, vertexYHiBits, vertexYLoBits, uniqueXs, uniqueYs, vertexBegin, rectangleBuffer);
                polygons[i] = rectangleBuffer;
            } else if (polygonSize == 3) {
                final EditableGeoMultiPoint buffer = pointBuffers[i];
                fillTriangle(polygonsGeoDatum, vertexXHiBits, vertexXLoBits, vertexYHiBits, vertexYLoBits, uniqueXs, uniqueYs, vertexBegin, buffer);
                polygons[i] = buffer;
            } else if (polygonSize == 4) {
                final EditableGeoMultiPoint buffer = pointBuffers[i];
                fillQuadrilateral(polygonsGeoDatum, vertexXHiBits, vertexXLoBits, vertexYHiBits, vertexYLoBits, uniqueXs, uniqueYs, vertexBegin, buffer);
                polygons[i] = buffer;
            } else if (polygonSize == 5) {
                final EditableGeoMultiPoint buffer = pointBuffers[i];
                fillPentagon(polygonsGeoDatum, vertexXHiBits, vertexXLoBits, vertexYHiBits, vertexYLoBits, uniqueXs, uniqueYs, vertexBegin, buffer);
                polygons[i] = buffer;
            } else if (polygonSize == 6) {
                final EditableGeoMultiPoint buffer = pointBuffers[i];
                fillHexagon(polygonsGeoDatum, vertexXHiBits, vertexXLoBits, vertexYHiBits, vertexYLoBits, uniqueXs, uniqueYs, vertexBegin, buffer);
                polygons[i] = buffer;
            } else {
                final EditableGeoMultiPoint buffer = pointBuffers[i];
                fillPolygon(vertexXHiBits, vertexXLoBits, vertexYHiBits, vertexYLoBits, uniqueXs, uniqueYs, vertexBegin, polygonEnd, buffer);
                polygons[i] = buffer;
            }

            // Relies on cell runs lying back to back in cell order in the vertex arrays.
            vertexBegin = polygonEnd;
        }
    }

    /**
     * Passes the two stored corners as their two x values followed by their two y values.
     */
    private static void fillRectangle(GeoDatum polygonsGeoDatum, byte[] vertexXHiBits, short[] vertexXLoBits, byte[] vertexYHiBits, short[] vertexYLoBits, double[] uniqueXs, double[] uniqueYs, int vertexBegin, EditableGeoRectangle buffer) {
        buffer.set(
                polygonsGeoDatum,
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin)],
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin + 1)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin + 1)]
        );
    }

    /**
     * The three vertices are passed in stored order with z 0.0; fillQuadrilateral, fillPentagon
     * and fillHexagon follow the same pattern for four, five and six vertices.
     */
    private static void fillTriangle(GeoDatum polygonsGeoDatum, byte[] vertexXHiBits, short[] vertexXLoBits, byte[] vertexYHiBits, short[] vertexYLoBits, double[] uniqueXs, double[] uniqueYs, int vertexBegin, EditableGeoMultiPoint buffer) {
        buffer.setTriangle(
                polygonsGeoDatum,
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin)],
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin + 1)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin + 1)],
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin + 2)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin + 2)],
                0.0
        );
    }

    private static void fillQuadrilateral(GeoDatum polygonsGeoDatum, byte[] vertexXHiBits, short[] vertexXLoBits, byte[] vertexYHiBits, short[] vertexYLoBits, double[] uniqueXs, double[] uniqueYs, int vertexBegin, EditableGeoMultiPoint buffer) {
        buffer.setQuadrilateral(
                polygonsGeoDatum,
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin)],
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin + 1)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin + 1)],
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin + 2)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin + 2)],
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin + 3)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin + 3)],
                0.0
        );
    }

    private static void fillPentagon(GeoDatum polygonsGeoDatum, byte[] vertexXHiBits, short[] vertexXLoBits, byte[] vertexYHiBits, short[] vertexYLoBits, double[] uniqueXs, double[] uniqueYs, int vertexBegin, EditableGeoMultiPoint buffer) {
        buffer.setPentagon(
                polygonsGeoDatum,
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin)],
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin + 1)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin + 1)],
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin + 2)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin + 2)],
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin + 3)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin + 3)],
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin + 4)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin + 4)],
                0.0
        );
    }

    private static void fillHexagon(GeoDatum polygonsGeoDatum, byte[] vertexXHiBits, short[] vertexXLoBits, byte[] vertexYHiBits, short[] vertexYLoBits, double[] uniqueXs, double[] uniqueYs, int vertexBegin, EditableGeoMultiPoint buffer) {
        buffer.setHexagon(
                polygonsGeoDatum,
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin)],
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin + 1)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin + 1)],
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin + 2)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin + 2)],
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin + 3)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin + 3)],
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin + 4)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin + 4)],
                uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertexBegin + 5)],
                uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertexBegin + 5)],
                0.0
        );
    }

    /**
     * Appends every vertex of the run with z 0.0; it sets no datum itself, relying on the
     * polygonsGeoDatum given to each point buffer when forEachPolygon created it.
     */
    private static void fillPolygon(byte[] vertexXHiBits, short[] vertexXLoBits, byte[] vertexYHiBits, short[] vertexYLoBits, double[] uniqueXs, double[] uniqueYs, int vertexBegin, int polygonEnd, EditableGeoMultiPoint buffer) {
        buffer.clear();

        for (int vertex = vertexBegin; vertex < polygonEnd; vertex++) {
            buffer.addPoint(
                    uniqueXs[getIndex(vertexXHiBits, vertexXLoBits, vertex)],
                    uniqueYs[getIndex(vertexYHiBits, vertexYLoBits, vertex)],
                    0.0
            );
        }
    }

    @Override
    public String getLabel(int cell) {
        return null;
    }

    @Override
    public int indexOfLabel(String label) {
        return -1;
    }

    /**
     * Builds the center in geoDatum, while polygon outlines use polygonsGeoDatum, so the two may
     * be in different datums.
     */
    @Override
    public GeoPoint getPoint(int cell) {
        if (centerXLoBits == null) {
            return null;
        }
        return geoDatum.createXYZ(getX(cell), getY(cell), getZ(cell));
    }

    @Override
    public double getX(int cell) {
        final short[] centerXLoBits = this.centerXLoBits;
        if (centerXLoBits == null) {
            return Double.NaN;
        }

        // Decodes the cell's center index and looks up the value; getY does the same with the y
        // arrays.
        return uniqueXs[getIndex(centerXHiBits, centerXLoBits, cell)];
    }

    @Override
    public double getY(int cell) {
        final short[] centerYLoBits = this.centerYLoBits;
        if (centerYLoBits == null) {
            return Double.NaN;
        }
        return uniqueYs[getIndex(centerYHiBits, centerYLoBits, cell)];
    }

    /**
     * Reads the per-cell heights when present, otherwise the shared constant chosen in the
     * constructor.
     */
    @Override
    public double getZ(int cell) {
        final double[] centerHeights = this.centerHeights;
        if (centerHeights == null) {
            return constantCenterHeight;
        }
        return centerHeights[cell];
    }

    /**
     * No vertical extent is stored, so bottom and top are NaN; getTopZ behaves the same.
     */
    @Override
    public double getBottomZ(int cell) {
        return Double.NaN;
    }

    @Override
    public double getTopZ(int cell) {
        return Double.NaN;
    }

    @Override
    public double getArea(int cell) {
        final double[] areas = this.areas;
        if (areas == null) {
            return Double.NaN;
        }
        return areas[cell];
    }

    @Override
    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    /**
     * Despite its name this does no nearest search: a first linear pass returns the first cell
     * whose decoded center equals the point exactly, a second returns the first within 1e-6 on
     * both coordinates by MathUtils.equals, and otherwise the result is -1. Both passes cost time
     * in proportion to the cell count.
     */
    @Override
    public int indexOfClosestPoint(GeoPoint geoPoint) {
        final double[] uniqueXs = this.uniqueXs;
        final double[] uniqueYs = this.uniqueYs;
        final byte[] centerXHiBits = this.centerXHiBits;
        final short[] centerXLoBits = this.centerXLoBits;
        final byte[] centerYHiBits = this.centerYHiBits;
        final short[] centerYLoBits = this.centerYLoBits;
        if (centerXLoBits == null || centerYLoBits == null) {
            return -1;
        }

        // Brings the point into geoDatum so it is compared in the same datum as the stored
        // centers.
        geoPoint = GeoPointUtils.ensureGeoDatum(geoPoint, geoDatum);
        double x = geoPoint.getX();
        double y = geoPoint.getY();

        for (int cell = 0; cell < centerYLoBits.length; cell++) {
            int xIndex = getIndex(centerXHiBits, centerXLoBits, cell);
            int yIndex = getIndex(centerYHiBits, centerYLoBits, cell);
            if (uniqueXs[xIndex] == x && uniqueYs[yIndex] == y) {
                return cell;
            }
        }

        for (int cell = 0; cell < centerYLoBits.length; cell++) {
            int xIndex = getIndex(centerXHiBits, centerXLoBits, cell);
            int yIndex = getIndex(centerYHiBits, centerYLoBits, cell);
            if (MathUtils.equals(uniqueXs[xIndex], x, 1e-6) && MathUtils.equals(uniqueYs[yIndex], y, 1e-6)) {
                return cell;
            }
        }

        return -1;
    }

    /**
     * This geometry cannot be written to a stream; the grid, line and separator accessors below
     * throw in the same way.
     */
    @Override
    public void marshal(FastBufferedOutputStream stream) {
        throw new UnsupportedOperationException("Not supported for small polygons geometry");
    }

    @Override
    public GeoMultiPoint getLine(int cell) {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    @Override
    public double getChainage(int cell) {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    @Override
    public GeoMultiPoint getRowSeparator(int cell, EditableGeoMultiPoint buffer) {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    @Override
    public GeoMultiPoint getColumnSeparator(int cell, EditableGeoMultiPoint buffer) {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    @Override
    public GeoPoint getNorthWest() {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    @Override
    public GeoPoint getSouthEast() {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    @Override
    public double getCellWidth() {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    @Override
    public double getCellHeight() {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    @Override
    public double getColumnWidth(int column) {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    @Override
    public double getRowHeight(int row) {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    @Override
    public int getRows() {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    @Override
    public int getCols() {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    @Override
    public int indexOfColRow(int col, int row) {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    @Override
    public double getRow(double y) {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    @Override
    public double getCol(double x) {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    /**
     * Compares every stored array by content plus both datums and the constant height; identityKey
     * and the hash cache are left out, so equal geometries can still differ in toKey.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SmallPolygonsGeometry that = (SmallPolygonsGeometry) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching the
        // bit-based hash below.
        if (Double.compare(that.constantCenterHeight, constantCenterHeight) != 0) return false;
        if (!geoDatum.equals(that.geoDatum)) return false;
        if (!polygonsGeoDatum.equals(that.polygonsGeoDatum)) return false;
        if (!Arrays.equals(uniqueXs, that.uniqueXs)) return false;
        if (!Arrays.equals(uniqueYs, that.uniqueYs)) return false;
        if (!Arrays.equals(vertexXHiBits, that.vertexXHiBits)) return false;
        if (!Arrays.equals(vertexXLoBits, that.vertexXLoBits)) return false;
        if (!Arrays.equals(centerXHiBits, that.centerXHiBits)) return false;
        if (!Arrays.equals(centerXLoBits, that.centerXLoBits)) return false;
        if (!Arrays.equals(vertexYHiBits, that.vertexYHiBits)) return false;
        if (!Arrays.equals(vertexYLoBits, that.vertexYLoBits)) return false;
        if (!Arrays.equals(centerYHiBits, that.centerYHiBits)) return false;
        if (!Arrays.equals(centerYLoBits, that.centerYLoBits)) return false;
        if (!Arrays.equals(polygonStartHiBits, that.polygonStartHiBits)) return false;
        if (!Arrays.equals(polygonStartLoBits, that.polygonStartLoBits)) return false;
        if (!Arrays.equals(centerHeights, that.centerHeights)) return false;
        return Arrays.equals(areas, that.areas);
    }

    /**
     * Computes the hash from the same fields as equals once and caches it; remapping a zero result
     * to 1 keeps zero free to mean not yet computed.
     */
    @Override
    public int hashCode() {
        int result = cachedHashCode;
        if (result != 0) {
            return result;
        }
        result = geoDatum.hashCode();
        result = 31 * result + polygonsGeoDatum.hashCode();
        result = 31 * result + Arrays.hashCode(uniqueXs);
        result = 31 * result + Arrays.hashCode(uniqueYs);
        result = 31 * result + Arrays.hashCode(vertexXHiBits);
        result = 31 * result + Arrays.hashCode(vertexXLoBits);
        result = 31 * result + Arrays.hashCode(centerXHiBits);
        result = 31 * result + Arrays.hashCode(centerXLoBits);
        result = 31 * result + Arrays.hashCode(vertexYHiBits);
        result = 31 * result + Arrays.hashCode(vertexYLoBits);
        result = 31 * result + Arrays.hashCode(centerYHiBits);
        result = 31 * result + Arrays.hashCode(centerYLoBits);
        result = 31 * result + Arrays.hashCode(polygonStartHiBits);
        result = 31 * result + Arrays.hashCode(polygonStartLoBits);
        result = 31 * result + Arrays.hashCode(centerHeights);
        // Folds the 64-bit pattern into 32 bits the same way Double.hashCode does.
        long temp = Double.doubleToLongBits(constantCenterHeight);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + Arrays.hashCode(areas);
        if (result == 0) {
            result = 1;
        }
        cachedHashCode = result;
        return result;
    }

    /**
     * Returns 0 when MemorySizeUtils reports this object as already counted, so a geometry shared
     * in several places is sized once.
     */
    @Override
    public long getMemorySize() {
        if (MemorySizeUtils.isAlreadyCounted(this)) {
            return 0;
        }

        return clasz.getShallowMemorySize()
                + MemorySizeUtils.sizeOf(uniqueXs)
                + MemorySizeUtils.sizeOf(uniqueYs)
                + MemorySizeUtils.sizeOf(vertexXHiBits)
                + MemorySizeUtils.sizeOf(vertexXLoBits)
                + MemorySizeUtils.sizeOf(centerXHiBits)
                + MemorySizeUtils.sizeOf(centerXLoBits)
                + MemorySizeUtils.sizeOf(vertexYHiBits)
                + MemorySizeUtils.sizeOf(vertexYLoBits)
                + MemorySizeUtils.sizeOf(centerYHiBits)
                + MemorySizeUtils.sizeOf(centerYLoBits)
                + MemorySizeUtils.sizeOf(polygonStartHiBits)
                + MemorySizeUtils.sizeOf(polygonStartLoBits)
                + MemorySizeUtils.sizeOf(centerHeights)
                + MemorySizeUtils.sizeOf(areas)
                ;
    }

    @Override
    public String toString() {
        return "Small polygons "
                + cellCount;
    }

    /**
     * Rebuilds an index from its parts; masking stops sign extension, so hi 0x01 with lo (short)
     * 0x8000, which reads as -32768, gives (1 << 16) + 32768 = 98304. Without a high array the
     * range is 0 to 65535.
     */
    private static int getIndex(byte[] hiBits, short[] loBits, int index) {
        return hiBits == null ? loBits[index] & 0xFFFF : ((hiBits[index] & 0xFF) << 16) + (loBits[index] & 0xFFFF);
    }

    @Override
    public Key toKey() {
        return new IdentityKey(identityKey);
    }

    /**
     * Returns a flat array of cellCount rows of 15 shorts, each row listing offsets to the cells
     * that share at least one vertex index pair with that cell, ending at the first zero. If any
     * offset fails to fit in a short, the matrix is rebuilt with cells renumbered by ascending
     * center y, and the maps from original to spatial numbering and back are returned through
     * spatialAssignedMap; rows and offsets then use spatial numbers. The output is not set when
     * the first pass succeeds.
     */
    @Override
    public short[] createNeighbourMatrix(Output<int[][]> spatialAssignedMap) {
        final byte[] polygonStartHiBits = this.polygonStartHiBits;
        final short[] polygonStartLoBits = this.polygonStartLoBits;
        final byte[] vertexXHiBits = this.vertexXHiBits;
        final short[] vertexXLoBits = this.vertexXLoBits;
        final byte[] vertexYHiBits = this.vertexYHiBits;
        final short[] vertexYLoBits = this.vertexYLoBits;

        // Sorted distinct vertex keys; a key's position in this array serves as the vertex number
        // in the cells matrix.
        final long[] vertexKeys = getVertexKeys(polygonStartHiBits, polygonStartLoBits, vertexXHiBits, vertexXLoBits, vertexYHiBits, vertexYLoBits);
        // For each distinct vertex, up to 10 cells that use it, in ascending cell order with -1 in
        // free slots.
        final int[] vertexCellsMatrix = getVertexCellsMatrix(vertexKeys, polygonStartHiBits, polygonStartLoBits, vertexXLoBits, vertexXHiBits, vertexYLoBits, vertexYHiBits);

        // Try to build matrix with unordered indexing
        final short[] neighbourMatrix = new short[cellCount * MAX_NEIGHBOUR_COUNT];
        if (fillNeighbourMatrix(vertexKeys, vertexCellsMatrix, null, neighbourMatrix)) {
            return neighbourMatrix;
        }

        // Invalid matrix, build again with spatial assigned indexing
        ShortArrayUtils.clear(neighbourMatrix);
        int[][] spatialIndexMap = createSpatialIndexMap();
        fillNeighbourMatrix(vertexKeys, vertexCellsMatrix, spatialIndexMap, neighbourMatrix);
        spatialAssignedMap.set(spatialIndexMap);
        return neighbourMatrix;
    }

    /**
     * For each vertex, every ordered pair of cells in its block adds the second as neighbour of
     * the first, translated through the original-to-spatial map when one is given. A row whose
     * offset overflowed carries Short.MIN_VALUE in its first slot; the final scan resets that slot
     * to 0 and reports the matrix invalid.
     */
    private static boolean fillNeighbourMatrix(long[] vertexKeys, int[] vertexCellsMatrix, int[][] spatialIndexMap, short[] neighbourMatrix) {
        final int[] origToSpatialIndexMap = spatialIndexMap == null ? null : spatialIndexMap[0];

        for (int vertex = 0; vertex < vertexKeys.length; vertex++) {
            final int begin = vertex * MAX_CELLS_PER_VERTEX;
            // Finds the first free slot of the vertex's block to bound its cells; for a block
            // starting [4, 7, -1, ...] the bound is begin + 2.
            int end = IntArrayUtils.indexOf(vertexCellsMatrix, begin, MAX_CELLS_PER_VERTEX, -1); // Last occurrence beyond the maximum will not be found but this should not happen anyway
            // No free slot means the block is full, so all 10 slots are used.
            if (end == -1) {
                end = begin + MAX_CELLS_PER_VERTEX;
            }

            for (int i = begin; i < end; i++) {
                int vertexCell = vertexCellsMatrix[i];
                if (spatialIndexMap == null) {
                    for (int j = begin; j < end; j++) {
                        addNeighbour(neighbourMatrix, MAX_NEIGHBOUR_COUNT, vertexCell, vertexCellsMatrix[j]);
                    }
                } else {
                    for (int j = begin; j < end; j++) {
                        addNeighbour(neighbourMatrix, MAX_NEIGHBOUR_COUNT, origToSpatialIndexMap[vertexCell], origToSpatialIndexMap[vertexCellsMatrix[j]]);
                    }
                }
            }
        }

        // Only the first slot of each row is checked, because addNeighbour writes the overflow
        // marker there.
        boolean valid = true;
        for (int i = 0; i < neighbourMatrix.length; i += MAX_NEIGHBOUR_COUNT) {
            if (neighbourMatrix[i] == Short.MIN_VALUE) {
                neighbourMatrix[i] = 0;
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Collects a key for every vertex of every cell, expanding a two-vertex rectangle into its
     * four corners (x0,y0), (x1,y0), (x1,y1), (x0,y1) so those corners can match vertices of
     * neighbouring polygons. The keys are sorted and de-duplicated so addVertexKey can find a
     * vertex's number by binary search.
     */
    private static long[] getVertexKeys(byte[] polygonStartHiBits, short[] polygonStartLoBits, byte[] vertexXHiBits, short[] vertexXLoBits, byte[] vertexYHiBits, short[] vertexYLoBits) {
        final LongArrayBuilder vertexKeyBuilder = Clasz.longs.newArrayBuilder();

        int begin = getIndex(polygonStartHiBits, polygonStartLoBits, 0);
        for (int cell = 0; cell < polygonStartLoBits.length; cell++) {
            // Same end rule as elsewhere: the last cell's run ends at the total vertex count.
            final int end = cell == polygonStartLoBits.length - 1 ? vertexXLoBits.length : getIndex(polygonStartHiBits, polygonStartLoBits, cell + 1);

            if (end - begin == 2) {
                final int x0 = getIndex(vertexXHiBits, vertexXLoBits, begin);
                final int y0 = getIndex(vertexYHiBits, vertexYLoBits, begin);
                final int x1 = getIndex(vertexXHiBits, vertexXLoBits, begin + 1);
                final int y1 = getIndex(vertexYHiBits, vertexYLoBits, begin + 1);
                vertexKeyBuilder.add(getVertexKey(x0, y0));
                vertexKeyBuilder.add(getVertexKey(x1, y0));
                vertexKeyBuilder.add(getVertexKey(x1, y1));
                vertexKeyBuilder.add(getVertexKey(x0, y1));
                begin = end;
            } else {
                for (int vertex = begin; vertex < end; vertex++) {
                    vertexKeyBuilder.add(getVertexKey(vertexXLoBits, vertexXHiBits, vertexYHiBits, vertexYLoBits, vertex));
                }
                begin = end;
            }
        }

        long[] vertexKeys = vertexKeyBuilder.build();
        Arrays.sort(vertexKeys);
        return LongArrayUtils.removeDuplicates(vertexKeys);
    }

    /**
     * Walks the cells in order and records each cell against every vertex key it produces; the
     * keys must be generated exactly as in getVertexKeys, or the binary search in addVertexKey
     * misses. A cell that lists one vertex twice is recorded twice, which addNeighbour absorbs by
     * skipping self pairs and offsets already present.
     */
    private int[] getVertexCellsMatrix(long[] vertexKeys, byte[] polygonStartHiBits, short[] polygonStartLoBits, short[] vertexXLoBits, byte[] vertexXHiBits, short[] vertexYLoBits, byte[] vertexYHiBits) {
        final int[] vertexCellsMatrix = new int[vertexKeys.length * MAX_CELLS_PER_VERTEX];
        // -1 marks a free slot, since cell numbers start at 0.
        Arrays.fill(vertexCellsMatrix, -1);

        for (int cell = 0; cell < cellCount; cell++) {
            final int begin = getIndex(polygonStartHiBits, polygonStartLoBits, cell);
            final int end = cell == cellCount - 1 ? vertexXLoBits.length : getIndex(polygonStartHiBits, polygonStartLoBits, cell + 1);

            if (end - begin == 2) {
                final int x0 = getIndex(vertexXHiBits, vertexXLoBits, begin);
                final int y0 = getIndex(vertexYHiBits, vertexYLoBits, begin);
                final int x1 = getIndex(vertexXHiBits, vertexXLoBits, begin + 1);
                final int y1 = getIndex(vertexYHiBits, vertexYLoBits, begin + 1);
                addVertexKey(vertexKeys, getVertexKey(x0, y0), vertexCellsMatrix, cell);
                addVertexKey(vertexKeys, getVertexKey(x1, y0), vertexCellsMatrix, cell);
                addVertexKey(vertexKeys, getVertexKey(x1, y1), vertexCellsMatrix, cell);
                addVertexKey(vertexKeys, getVertexKey(x0, y1), vertexCellsMatrix, cell);
            } else {
                for (int vertex = begin; vertex < end; vertex++) {
                    long vertexKey = getVertexKey(vertexXLoBits, vertexXHiBits, vertexYHiBits, vertexYLoBits, vertex);
                    addVertexKey(vertexKeys, vertexKey, vertexCellsMatrix, cell);
                }
            }
        }

        return vertexCellsMatrix;
    }

    private static void addVertexKey(long[] vertexKeys, long vertexKey, int[] vertexCellsMatrix, int cell) {
        // Every key generated here was also put into vertexKeys, so the search is expected to hit;
        // the assert checks that when assertions are enabled.
        final int vertex = Arrays.binarySearch(vertexKeys, vertexKey);
        assert vertex >= 0;
        addVertexCellIndex(vertexCellsMatrix, vertex, cell);
    }

    private static long getVertexKey(short[] vertexXLoBits, byte[] vertexXHiBits, byte[] vertexYHiBits, short[] vertexYLoBits, int vertex) {
        return getVertexKey(getIndex(vertexXHiBits, vertexXLoBits, vertex), getIndex(vertexYHiBits, vertexYLoBits, vertex));
    }

    /**
     * Packs the x index into the high 32 bits and the y index into the low 32; x 3 and y 5 give 3
     * * 2^32 + 5 = 12884901893. As decoded indices are non-negative, sorted keys order by x index,
     * then y index.
     */
    private static long getVertexKey(int vertexXIndex, int vertexYIndex) {
        return ((vertexXIndex & 0xFFFF_FFFFL) << 32) + (vertexYIndex & 0xFFFF_FFFFL);
    }

    /**
     * Writes the cell into the first free slot of the vertex's block; if all 10 slots are taken
     * the cell is not recorded.
     */
    private static void addVertexCellIndex(int[] cellIndexMatrix, int vertex, int cell) {
        int i = vertex * MAX_CELLS_PER_VERTEX;
        int to = i + MAX_CELLS_PER_VERTEX;
        while (i < to) {
            if (cellIndexMatrix[i] == -1) { //add as last
                cellIndexMatrix[i] = cell;
                return;
            }
            i++;
        }
    }

    /**
     * Stores the neighbour as its offset from the cell: for cell 10 and neighbour 7 the row of
     * cell 10 receives -3. For cell 0 and neighbour 40000 the offset exceeds 32767, so the row is
     * marked invalid instead. An offset already in the row is not added again, and when all 15
     * slots are taken a further neighbour is not recorded.
     */
    private static void addNeighbour(short[] neighbourMatrix, int maxNeighbourCount, int origCellIndex, int neighbourIndex) {
        assert origCellIndex >= 0;

        // Skip identity relations
        int indexDiff = neighbourIndex - origCellIndex;
        if (indexDiff == 0) {
            return;
        }

        // Invalid matrix if int16 overflows
        if (indexDiff < Short.MIN_VALUE || indexDiff > Short.MAX_VALUE) {
            neighbourMatrix[origCellIndex * maxNeighbourCount] = Short.MIN_VALUE; // Mark invalid
            return;
        }

        short neighbour = (short) indexDiff;

        // Add in first free slot
        int i = origCellIndex * maxNeighbourCount;
        int to = i + maxNeighbourCount;
        while (i < to) {
            short existingNeighbour = neighbourMatrix[i];
            if (neighbourMatrix[i] == neighbour) { //already added
                break;
            } else if (existingNeighbour != 0) {
                i++;
                continue;
            }

            neighbourMatrix[i] = neighbour;
            break;
        }
    }

    /**
     * Orders cells by center y so cells near each other get nearby numbers, which shrinks the
     * offsets addNeighbour must store. Element 0 of the result maps original to spatial numbers,
     * element 1 spatial to original; for center ys [5, 1, 3] these are [2, 0, 1] and [1, 2, 0].
     */
    private int[][] createSpatialIndexMap() {
        // Collect center y per cell
        final double[] ys = new double[cellCount];
        for (int cell = 0; cell < ys.length; cell++) {
            ys[cell] = getY(cell);
        }

        // Sort cell indices by y
        final int[] spatialToOrigIndexMap = IntArrayUtils.create(0, cellCount - 1);
        // Sorts the y values and applies the same reordering to the cell numbers, leaving the
        // cells listed in ascending y order.
        SortUtils.sort(ys, spatialToOrigIndexMap);

        final int[] origToSpatialIndexMap = new int[cellCount];
        // Inverts the permutation so a cell's original number looks up its spatial number.
        for (int i = 0; i < spatialToOrigIndexMap.length; i++) {
            origToSpatialIndexMap[spatialToOrigIndexMap[i]] = i;
        }

        return new int[][]{origToSpatialIndexMap, spatialToOrigIndexMap};
    }
}
