/*
 * Holds a set of lines, each one cell of the geometry, with optional per-line centroids and
 * labels. The constructor checks nulls and lengths, and checks that the lines share one datum and
 * the centroids share one datum. The geometry's datum comes from the centroids when given,
 * otherwise from the lines. Centroid accessors return null or NaN without centroids, and bounding
 * corners are computed lazily from the lines and cached. Grid, polygon, chainage and public
 * marshal calls throw UnsupportedOperationException. Private helpers write and read a
 * GeoMultiPoint in a big-endian binary layout whose field order must match on both sides.
 */
package nl.ixvodex.util.coverage;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

public final class LinesGeometry implements Geometry {
    public static final Clasz<LinesGeometry> clasz = Clasz.get(LinesGeometry.class);
    /**
     * Per-instance key used by toKey, so equal geometries still get different keys.
     */
    private final long identityKey = IdentityKey.next();

    private final GeoDatum geoDatum;
    private final GeoMultiPoint[] lines;
    private final GeoPoint[] centroids;
    private final UniqueList<String> labels;
    /**
     * Equals lines.length, one cell per line.
     */
    private final int cellCount;

    // Cached values.
    private double minX = Double.NaN;
    /**
     * Like minX, each bound stays NaN until its corner method first computes it: getNorthWest
     * fills minX and maxY, and getSouthEast fills maxX and minY.
     */
    private double maxX = Double.NaN;
    private double minY = Double.NaN;
    private double maxY = Double.NaN;
    /**
     * 0 means not yet computed, so a hash that really is 0 is recomputed on every call.
     */
    private int cachedHashCode = 0;

    /**
     * @param lines lines to create LinesGeometry with
     */
    public LinesGeometry(final GeoMultiPoint[] lines) {
        this(lines, null, null, null);
    }

    /**
     * @param lines     to create LinesGeometry with
     * @param centroids centroids, in the same order as the lines
     */
    public LinesGeometry(final GeoMultiPoint[] lines, final GeoPoint[] centroids) {
        this(lines, centroids, null, null);
    }

    public LinesGeometry(final GeoMultiPoint[] lines, final double[] values) {
        this(lines, null, values, null);
    }

    public LinesGeometry(final GeoMultiPoint[] lines, final GeoPoint[] centroids, final String[] labels) {
        this(lines, centroids, null, labels);
    }

    public LinesGeometry(final GeoMultiPoint[] lines, final GeoPoint[] centroids, final double[] values) {
        this(lines, centroids, values, null);
    }

    public LinesGeometry(final GeoMultiPoint[] lines, final GeoPoint[] centroids, final double[] values, final String[] labels) {
        // Checks that lines is non-empty with no null entries, that centroids and labels hold no
        // nulls, and that values and labels have one entry per line.
        Arguments.require.notNullAndNotEmpty(lines).notContainsNull(lines).notContainsNull(centroids).notContainsNull(labels)
                .lengthOf(lines.length, values).lengthOf(lines.length, labels);

        // Every line must share the first line's datum.
        for (int i = 1; i < lines.length; i++)
            if (lines[i].getGeoDatum() != lines[0].getGeoDatum())
                throw new IllegalArgumentException("All lines should have the same geo datum");
        // Centroids must likewise share one datum, which may differ from the lines' datum.
        if (centroids != null)
            for (final GeoPoint point : centroids)
                if (point.getGeoDatum() != centroids[0].getGeoDatum())
                    throw new IllegalArgumentException("All centroids should have the same geo datum");

        this.lines = ObjectUtils.unsafe(lines);
        this.cellCount = lines.length;
        // The centroid datum takes precedence, so getGeoDatum reports it even when the lines use
        // another.
        this.geoDatum = centroids != null ? centroids[0].getGeoDatum() : lines[0].getGeoDatum();
        this.centroids = ObjectUtils.unsafe(centroids);
        // Labels go into a UniqueList, which backs getLabel and indexOfLabel.
        this.labels = labels == null ? null : Clasz.strings.newUniqueList(labels);
    }

    private static void marshallMultiPoint(final FastBufferedOutputStream out, final GeoMultiPoint value) throws IOException {
        // format: #parts (offset(#parts-1)) #size xs ys zOption
        final int size = value.size();
        final int sizeInBytesDouble = size * Double.BYTES;
        // One scratch buffer serves every step. The point set's own reads may need
        // getMinByteBufferSize bytes, and each coordinate array needs size * 8 bytes (24 for three
        // points), so the larger of the two is taken.
        final byte[] buffer = new byte[Math.max(value.getMinByteBufferSize(), sizeInBytesDouble)];
        marshallPartOffsets(value, out, buffer);
        out.writeInt(size);
        final double[] doubles = new double[size];
        // x
        value.readXs(doubles, buffer);
        // Xs are written as size big-endian doubles, then ys the same way, in the order
        // unmarshalMultiPoint reads them back.
        BinaryUtils.copy(doubles, 0, size, buffer, 0, sizeInBytesDouble, ByteOrder.BIG_ENDIAN);
        out.write(buffer, 0, sizeInBytesDouble);
        // y
        value.readYs(doubles, buffer);
        BinaryUtils.copy(doubles, 0, size, buffer, 0, sizeInBytesDouble, ByteOrder.BIG_ENDIAN);
        out.write(buffer, 0, sizeInBytesDouble);
        // z
        if (!value.isAnyHeightAvailable())
            out.writeByte(0);
        else if (!Double.isNaN(value.getConstantHeight())) {
            // The z option byte: 0 means no heights and nothing follows, 1 means one constant
            // height double follows, and 2 means a full array of size heights follows.
            out.writeByte(1);
            out.writeDouble(value.getConstantHeight());
        }
        else {
            out.writeByte(2);
            value.readHeights(doubles, buffer);
            BinaryUtils.copy(doubles, 0, size, buffer, 0, sizeInBytesDouble, ByteOrder.BIG_ENDIAN);
            out.write(buffer, 0, sizeInBytesDouble);
        }
    }

    private static GeoMultiPoint unmarshalMultiPoint(final FastBufferedInputStream in, final GeoDatum geoDatum) throws IOException {
        // format: #parts (offset(#parts-1)) #size xs ys zOption heights
        final int[] partOffsets = unmarshalPartOffsets(in);
        // The point count sizes one byte buffer that is reused for the x, y and, with option 2, z
        // arrays. readFully fills it completely each time.
        final int size = in.readInt();
        byte[] buffer = new byte[size * Double.BYTES];
        // x
        in.readFully(buffer);
        double[] xs = new double[size];
        BinaryUtils.copy(buffer, 0, buffer.length, xs, 0, xs.length, ByteOrder.BIG_ENDIAN);
        // y
        in.readFully(buffer);
        double[] ys = new double[size];
        BinaryUtils.copy(buffer, 0, buffer.length, ys, 0, ys.length, ByteOrder.BIG_ENDIAN);
        // z
        final byte zOption = in.readByte();
        // Option 0 builds a point set with a NaN constant height, option 1 reads the constant
        // height, and option 2 reads a full height array. Any other byte fails with IOException.
        switch (zOption) {
            case 0:
                return new LargeGeoMultiPoint(geoDatum, xs, ys, Double.NaN, partOffsets);
            case 1:
                return new LargeGeoMultiPoint(geoDatum, xs, ys, in.readDouble(), partOffsets);
            case 2:
                in.readFully(buffer);
                double[] zs = new double[size];
                BinaryUtils.copy(buffer, 0, buffer.length, zs, 0, zs.length, ByteOrder.BIG_ENDIAN);
                return new LargeGeoMultiPoint(geoDatum, xs, ys, zs, partOffsets);
            default:
                throw new IOException("unknown z type " + zOption);
        }
    }

    private static void marshallPartOffsets(final GeoMultiPoint value, final FastBufferedOutputStream out, final byte[] byteBuffer) throws IOException {
        // Writes the part count, then only offsets 1 to count-1. For parts starting at 0, 4 and 9,
        // the stream gets 3, 4, 9.
        final int partSize = value.getPartCount();
        out.writeInt(partSize); // size >= 1
        // A single part, or a count below that, writes no offsets at all.
        if (partSize <= 1) return;
        int[] partOffset = new int[partSize];
        value.readPartOffSets(partOffset, byteBuffer);
        //skip offset[0]; it is always 0
        for (int i = 1; i < partSize; i++)
            out.writeInt(partOffset[i]);
    }

    /**
     * Shared result for every single-part read, holding the one offset 0. Callers must not modify
     * it, since every decoded single-part line uses this same array.
     */
    private static final int[] SINGLE_PART_OFFSET = new int[1];

    private static int[] unmarshalPartOffsets(final FastBufferedInputStream in) throws IOException {
        final int partSize = in.readInt(); // size >= 1
        // A count below 1 is rejected as invalid input.
        if (partSize < 1) throw new IOException("partSize < 1");
        if (partSize == 1) return SINGLE_PART_OFFSET;
        int[] partOffset = new int[partSize];
        // offset[0] is not stored; it is always 0
        for (int i = 1; i < partSize; i++)
            partOffset[i] = in.readInt();
        return partOffset;
    }

    @Override
    public GeometryType getType() {
        return GeometryType.LINES;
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
    public GeoMultiPoint getLine(final int index) {
        // No range check here: an index outside 0 to size()-1 raises
        // ArrayIndexOutOfBoundsException, as in the centroid accessors below.
        return lines[index];
    }

    @Override
    public String getLabel(final int index) {
        // Without labels, every index maps to null.
        return labels == null ? null : labels.get(index);
    }

    @Override public int indexOfLabel(final String label) {
        // Returns -1 when no labels were given, otherwise the label's position in the UniqueList.
        return labels == null ? -1 : labels.indexOf(label);
    }

    @Override
    public GeoPoint getPoint(final int index) {
        return centroids == null ? null : centroids[index];
    }

    @Override
    public double getX(final int index) {
        // Uses the centroid's plain X regardless of datum, or NaN without centroids; getY and getZ
        // follow the same pattern.
        return centroids == null ? Double.NaN : centroids[index].getX();
    }

    @Override
    public double getY(final int index) {
        return centroids == null ? Double.NaN : centroids[index].getY();
    }

    @Override
    public double getZ(final int index) {
        return centroids == null ? Double.NaN : centroids[index].getZ();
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
    public double getArea(final int index) {
        // Area is not defined for lines, so NaN is returned instead of an exception.
        return Double.NaN;
    }

    @Override
    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override
    public int indexOfClosestPoint(final GeoPoint p) {
        // Searches among the centroids, so the chosen line index comes from its centroid and not
        // from the line's own points.
        return GeoPointUtils.findClosest(centroids, p);
    }

    @Override
    public GeoMultiPoint getPolygon(final int index, final EditableGeoMultiPoint dest) {
        throw new UnsupportedOperationException("Not supported for lines geometry");
    }

    @Override
    public GeoMultiPoint getRowSeparator(final int col, final EditableGeoMultiPoint dest) {
        throw new UnsupportedOperationException("Not supported for lines geometry");
    }

    @Override
    public GeoMultiPoint getColumnSeparator(final int row, final EditableGeoMultiPoint dest) {
        throw new UnsupportedOperationException("Not supported for lines geometry");
    }

    @Override
    public void marshal(final FastBufferedOutputStream out) {
        throw new UnsupportedOperationException("Not supported for lines geometry");
    }

    @Override
    public double getChainage(final int index) {
        throw new UnsupportedOperationException("Not supported for lines geometry");
    }

    @Override
    public GeoPoint getNorthWest() {
        double x = minX;
        double y = maxY;
        // Computed once. The bounds start at opposite infinities and take the smallest minX and
        // largest maxY over all lines: lines with minX 2 and 5 and maxY 7 and 3 give (2, 7). The
        // results are cached for later calls.
        if (Double.isNaN(x) || Double.isNaN(y)) {
            x = Double.POSITIVE_INFINITY;
            y = Double.NEGATIVE_INFINITY;
            for (final GeoMultiPoint aLine : lines) {
                if (aLine.getMinX() < x)
                    x = aLine.getMinX();
                if (aLine.getMaxY() > y)
                    y = aLine.getMaxY();
            }
            minX = x;
            maxY = y;
        }
        // Built in the first line's datum, with no height.
        return lines[0].getGeoDatum().createXYZ(x, y, Double.NaN);
    }

    @Override
    public GeoPoint getSouthEast() {
        double x = maxX;
        double y = minY;
        // Same lazy scheme as getNorthWest, taking the largest maxX and the smallest minY.
        if (Double.isNaN(x) || Double.isNaN(y)) {
            x = Double.NEGATIVE_INFINITY;
            y = Double.POSITIVE_INFINITY;
            for (final GeoMultiPoint aLine : lines) {
                if (aLine.getMaxX() > x)
                    x = aLine.getMaxX();
                if (aLine.getMinY() < y)
                    y = aLine.getMinY();
            }
            maxX = x;
            minY = y;
        }
        return lines[0].getGeoDatum().createXYZ(x, y, Double.NaN);
    }

    @Override
    public double getCellWidth() {
        throw new UnsupportedOperationException("Not supported for lines geometry");
    }

    @Override
    public double getCellHeight() {
        throw new UnsupportedOperationException("Not supported for lines geometry");
    }

    @Override
    public double getColumnWidth(final int col) {
        throw new UnsupportedOperationException("Not supported for lines geometry");
    }

    @Override
    public double getRowHeight(final int row) {
        throw new UnsupportedOperationException("Not supported for lines geometry");
    }

    @Override
    public int getRows() {
        throw new UnsupportedOperationException("Not supported for lines geometry");
    }

    @Override
    public int getCols() {
        throw new UnsupportedOperationException("Not supported for lines geometry");
    }

    @Override
    public int indexOfColRow(final int col, final int row) {
        throw new UnsupportedOperationException("Not supported for lines geometry");
    }

    @Override
    public double getRow(final double y) {
        throw new UnsupportedOperationException("Not supported for lines geometry");
    }

    @Override
    public double getCol(final double x) {
        throw new UnsupportedOperationException("Not supported for lines geometry");
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Compares cached hashes first. They cover lines and labels, so mismatches there usually
        // fail here cheaply.
        if (hashCode() != o.hashCode()) return false;

        LinesGeometry that = (LinesGeometry) o;

        if (!Arrays.equals(this.lines, that.lines)) return false;
        // Centroids are compared here even though hashCode leaves them out.
        if (!Arrays.equals(this.centroids, that.centroids)) return false;
        return UniqueList.equals(this.labels, that.labels);
    }

    @Override
    public int hashCode() {
        if (cachedHashCode != 0) return cachedHashCode;
        // Combines the lines' array hash with the labels' hash; centroids do not contribute.
        int hashCode = 31 * Arrays.hashCode(lines) + (labels != null ? labels.hashCode() : 0);
        this.cachedHashCode = hashCode;
        return cachedHashCode;
    }

    @Override
    public long getMemorySize() {
        // Returns 0 when MemorySizeUtils reports this instance as already counted. Otherwise it
        // returns the shallow size plus the sizes of the lines, centroids and labels.
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
        return clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(lines)+MemorySizeUtils.sizeOf(centroids)+MemorySizeUtils.sizeOf(labels);
    }

    @Override public Key toKey() {
        // Identity-based key that does not follow equals.
        return new IdentityKey(identityKey);
    }
}
