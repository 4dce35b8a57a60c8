/*
 * Stores a set of points compactly. Distinct X and Y values are kept once in uniqueXs and
 * uniqueYs, and each point holds an unsigned 16-bit index into each table. That index can be
 * widened with an extra high byte only when a table has more than 65536 entries. getIndex rebuilds
 * the index, and getX, getY and getPoint look up the coordinate through it; heights are kept per
 * point or collapsed to one constant. Polygon, grid, line and area queries throw
 * UnsupportedOperationException, and indexOfClosestPoint matches only points at, or within 1.0e-6
 * of, the given coordinates. Equality and hash code go by array contents, but toKey gives a key
 * unique to each instance.
 */
package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.function.BiConsumer;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.io.FastBufferedOutputStream;

public final class SmallPointsGeometry implements Geometry {
    public static final Clasz<SmallPointsGeometry> clasz = Clasz.get(SmallPointsGeometry.class);
    /**
     * Drawn from IdentityKey.next() once per instance, so toKey differs between two instances even
     * when equals holds for them.
     */
    private final long identityKey;
    /**
     * Number of points, taken from the length of the X low-bits array; -1 when that array is null.
     */
    private final int cellCount;
    private final GeoDatum geoDatum;
    /**
     * Tables of distinct coordinate values; each point stores indices into these rather than its
     * own doubles.
     */
    private final double[] uniqueXs;
    private final double[] uniqueYs;
    /**
     * Optional top byte of each point's X index. The constructor allows it only when uniqueXs has
     * more than 65536 entries; when null, the low short alone is the index.
     */
    private final byte[] centerXHiBits;
    private final short[] centerXLoBits;
    private final byte[] centerYHiBits;
    private final short[] centerYLoBits;
    /**
     * Per-point heights, or null when every point uses constantCenterHeight.
     */
    private final double[] centerHeights;
    private final double constantCenterHeight;
    /**
     * Filled lazily by hashCode; 0 means not yet computed.
     */
    private int cachedHashCode = 0;

    SmallPointsGeometry(GeoDatum geoDatum,
                        double[] uniqueXs, double[] uniqueYs,
                        byte[] centerXHiBits, short[] centerXLoBits,
                        byte[] centerYHiBits, short[] centerYLoBits,
                        double[] centerHeights, double constantCenterHeight) {


        identityKey = IdentityKey.next();
        cellCount = centerXLoBits == null ? -1 : centerXLoBits.length;
        // High-bits arrays must be null unless the matching unique table holds more than 65536
        // values, since 16 low bits already address indices 0 to 65535.
        Arguments.require
                .notNullAndNotEmpty(uniqueXs)
                .notNullAndNotEmpty(uniqueYs)
                .lengthOf(cellCount, centerXHiBits)
                .lengthOf(cellCount, centerXLoBits)
                .lengthOf(cellCount, centerYHiBits)
                .lengthOf(cellCount, centerYLoBits)
                .isTrue(centerXHiBits == null || uniqueXs.length > 65536)
                .isTrue(centerYHiBits == null || uniqueYs.length > 65536);

        // all heights are equal: keep a single constant height instead of the heights array
        if (centerHeights != null) {
            // Counts entries equal to the first. For heights {2.0, 2.0, 2.0} the count is 3, equal
            // to the length, so the parameters become constantCenterHeight 2.0 and centerHeights
            // null; the field assignments below then store those updated parameter values.
            final int count = DoubleArrayUtils.count(centerHeights, centerHeights[0]);
            if (count == centerHeights.length) {
                constantCenterHeight = centerHeights[0];
                centerHeights = null;
            }
        }

        this.geoDatum = geoDatum;

        this.uniqueXs = ObjectUtils.unsafe(uniqueXs);
        this.uniqueYs = ObjectUtils.unsafe(uniqueYs);

        this.centerXHiBits = ObjectUtils.unsafe(centerXHiBits);
        this.centerXLoBits = ObjectUtils.unsafe(centerXLoBits);
        this.centerYHiBits = ObjectUtils.unsafe(centerYHiBits);
        this.centerYLoBits = ObjectUtils.unsafe(centerYLoBits);

        this.centerHeights = ObjectUtils.unsafe(centerHeights);
        this.constantCenterHeight = constantCenterHeight;
    }

    @Override
    public GeometryType getType() {
        return GeometryType.SMALL_POINTS;
    }

    @Override
    public int size() {
        return cellCount;
    }

    @Override
    public IndexMap getMask() {
        return null;
    }

    @Override
    public GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint dest) {
        throw new UnsupportedOperationException("Not supported for points geometry");
    }

    @Override
    public void forEachPolygon(BiConsumer<int[], GeoMultiPoint[], Error> action) {
        throw new UnsupportedOperationException("Not supported for points geometry");
    }

    @Override
    public String getLabel(int index) {
        return null;
    }

    @Override
    public int indexOfLabel(String label) {
        return -1;
    }

    @Override
    public GeoPoint getPoint(int index) {
        // Returns null when no X indices are stored; otherwise builds a new point in this
        // geometry's datum from the decoded coordinates.
        return centerXLoBits == null ? null : geoDatum.createXYZ(getX(index), getY(index), getZ(index));
    }

    @Override
    public double getX(int index) {
        // NaN when no indices are stored; otherwise the decoded index selects a value from the
        // unique table.
        return centerXLoBits == null ? Double.NaN : uniqueXs[getIndex(centerXHiBits, centerXLoBits, index)];
    }

    @Override
    public double getY(int index) {
        return centerYLoBits == null ? Double.NaN : uniqueYs[getIndex(centerYHiBits, centerYLoBits, index)];
    }

    @Override
    public double getZ(int index) {
        // Falls back to the constant height when per-point heights were collapsed or never given.
        return centerHeights == null ? constantCenterHeight : centerHeights[index];
    }

    @Override
    public double getBottomZ(final int index) {
        return Double.NaN;
    }

    @Override
    public double getTopZ(final int index) {
        return Double.NaN;
    }

    @Override
    public double getArea(int index) {
        throw new UnsupportedOperationException("Not supported for points geometry");
    }

    @Override
    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override
    public int indexOfClosestPoint(GeoPoint point) {
        final double[] uniqueXs = this.uniqueXs;
        final double[] uniqueYs = this.uniqueYs;
        final byte[] centerXHiBits = this.centerXHiBits;
        final short[] centerXLoBits = this.centerXLoBits;
        final byte[] centerYHiBits = this.centerYHiBits;
        final short[] centerYLoBits = this.centerYLoBits;

        // The query point is brought into this geometry's datum first, so its X and Y compare with
        // stored coordinates in the same system.
        point = GeoPointUtils.ensureGeoDatum(point, geoDatum);
        final double x = point.getX();
        final double y = point.getY();

        // find exact match on coordinates: O(size)
        for (int i = 0; i < centerYLoBits.length; i++) {
            final int ix = getIndex(centerXHiBits, centerXLoBits, i);
            final int iy = getIndex(centerYHiBits, centerYLoBits, i);
            if (uniqueXs[ix] == x && uniqueYs[iy] == y)
                return i;
        }

        // find approximate match on coordinates: O(size)
        for (int i = 0; i < centerYLoBits.length; i++) {
            final int ix = getIndex(centerXHiBits, centerXLoBits, i);
            final int iy = getIndex(centerYHiBits, centerYLoBits, i);
            if (MathUtils.equals(uniqueXs[ix], x, 1.0e-6) && MathUtils.equals(uniqueYs[iy], y, 1.0e-6))
                return i;
        }

        return -1;
    }

    @Override
    public void marshal(final FastBufferedOutputStream stream) {
        throw new UnsupportedOperationException("Not supported for small polygons geometry");
    }

    @Override
    public GeoMultiPoint getLine(int index) {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    @Override
    public double getChainage(int index) {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    @Override
    public GeoMultiPoint getRowSeparator(int row, EditableGeoMultiPoint dest) {
        throw new UnsupportedOperationException("Not supported for polygons geometry");
    }

    @Override
    public GeoMultiPoint getColumnSeparator(int column, EditableGeoMultiPoint dest) {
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
    public int indexOfColRow(int column, int row) {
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SmallPointsGeometry that = (SmallPointsGeometry) o;

        // Compares contents rather than identity; Double.compare treats two NaN constant heights
        // as equal.
        if (Double.compare(that.constantCenterHeight, constantCenterHeight) != 0) return false;
        if (!geoDatum.equals(that.geoDatum)) return false;
        if (!Arrays.equals(uniqueXs, that.uniqueXs)) return false;
        if (!Arrays.equals(uniqueYs, that.uniqueYs)) return false;
        if (!Arrays.equals(centerXHiBits, that.centerXHiBits)) return false;
        if (!Arrays.equals(centerXLoBits, that.centerXLoBits)) return false;
        if (!Arrays.equals(centerYHiBits, that.centerYHiBits)) return false;
        if (!Arrays.equals(centerYLoBits, that.centerYLoBits)) return false;
        return Arrays.equals(centerHeights, that.centerHeights);

    }

    @Override
    public int hashCode() {
        int result = cachedHashCode;
        // A cached 0 means not yet computed.
        if (result != 0) return result;
        // Combines the same fields that equals compares, multiplying by 31 at each step.
        result = 31 * (31 * (31 * (31 * (31 * (31 * (31 * geoDatum.hashCode() + Arrays.hashCode(uniqueXs)) + Arrays.hashCode(uniqueYs)) + Arrays.hashCode(centerXHiBits)) + Arrays.hashCode(centerXLoBits)) + Arrays.hashCode(centerYHiBits)) + Arrays.hashCode(centerYLoBits)) + Arrays.hashCode(centerHeights);
        long temp = Double.doubleToLongBits(constantCenterHeight);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        // A computed 0 is stored as 1; otherwise it would look uncomputed and be recomputed on
        // every call.
        if (result == 0) result = 1;
        cachedHashCode = result;
        return result;
    }

    @Override
    public long getMemorySize() {
        // Returns 0 for an instance MemorySizeUtils has already counted, so a shared geometry is
        // counted once.
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0L;
        // geoDatum is left out; only the shallow size and the arrays are added.
        return clasz.getShallowMemorySize()
                + MemorySizeUtils.sizeOf(uniqueXs)
                + MemorySizeUtils.sizeOf(uniqueYs)
                + MemorySizeUtils.sizeOf(centerXHiBits)
                + MemorySizeUtils.sizeOf(centerXLoBits)
                + MemorySizeUtils.sizeOf(centerYHiBits)
                + MemorySizeUtils.sizeOf(centerYLoBits)
                + MemorySizeUtils.sizeOf(centerHeights);
    }

    @Override
    public String toString() {
        return "Small polygons " + cellCount;
    }


    /**
     * Rebuilds an unsigned index of up to 24 bits: the low short is masked to 0..65535 and the
     * high byte, when present, adds a multiple of 65536. For example, hi 2 and lo (short) 0x8001
     * give (2 << 16) + 32769 = 163841.
     */
    private static int getIndex(final byte[] hi, final short[] lo, final int index) {
        if (hi == null) return lo[index] & 0xFFFF;
        return ((hi[index] & 0xFF) << 16) + (lo[index] & 0xFFFF);
    }

    @Override
    public Key toKey() {
        // Wraps the per-instance number, so caches keyed on it keep each geometry object separate.
        return new IdentityKey(identityKey);
    }
}
