/*
 * Stores a multi-part point set as parallel x and y arrays, with either one height per point or a
 * single constant height, and an int array giving the index where each part starts. Each
 * constructor fills these fields, then calls calculateMinMax, which reads geoDatum, so geoDatum is
 * always assigned first. Hole flags are not computed at construction: validateHoles must run once
 * before isHole, containsHoles or contains on a geometry with two or more parts. convert
 * reprojects to another datum, dropping points that come out as NaN and parts left with no points.
 */
package nl.ixvodex.util.geodatum;

import java.util.Arrays;

import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.CachedHashCode;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectUtils;

import org.jetbrains.annotations.Nullable;

@Immutable
public final class LargeGeoMultiPoint extends CachedHashCode<LargeGeoMultiPoint> implements GeoMultiPoint {

    public static final Clasz<LargeGeoMultiPoint> clasz = Clasz.get(LargeGeoMultiPoint.class);

    /**
     * Shared one-element array holding only 0, meaning one part starting at index 0. Every
     * single-part instance points to this same array, so it must never be written to.
     */
    private final static int[] ONE_PART_OFFSETS = new int[1];

    private final GeoDatum geoDatum;
    private final boolean anyHeightAvailable;
    private final boolean anyHeightMissing;
    private final double[] xs;
    private final double[] ys;
    /**
     * Null when all points share constantHeight; otherwise one height per point, with NaN marking
     * a missing height in the array constructors.
     */
    private final double[] heights;
    /**
     * NaN whenever the heights array is in use, both in the GeoPoint constructor and in the array
     * constructors.
     */
    private final double constantHeight;
    private final int[] partOffsets;
    /**
     * The bounds are not final because calculateMinMax assigns them from within the constructors.
     * All four are NaN for an empty geometry.
     */
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    /**
     * Hole flags set by validateHoles. holeBits64 stays null until then, and that null is the
     * marker the hole methods test.
     */
    private int holeBits0 = 0;
    private int holeBits32 = 0;
    private int[] holeBits64 = null;

    /**
     * Points whose datum differs from geoDatum are converted through latitude, longitude and z
     * into this datum. Heights are kept as one constant until a z differs from the first z by more
     * than the 0.0001 tolerance.
     */
    public LargeGeoMultiPoint( //
            final GeoDatum geoDatum, //
            final GeoPoint[] geoPoints //
    ) {
        if (geoDatum == null) throw new IllegalArgumentException("geoDatum == null");
        if (geoPoints == null) throw new IllegalArgumentException("geoPoints == null");

        this.geoDatum = geoDatum;

        int size = geoPoints.length;
        double[] xs = new double[size];
        double[] ys = new double[size];
        this.xs = xs;
        this.ys = ys;

        boolean anyHeightAvailable = false;
        boolean anyHeightMissing = false;
        // Zero points means zero parts; otherwise the whole input is one part.
        int[] partOffsets = size == 0 ? Clasz.ints.emptyArray() : ONE_PART_OFFSETS;
        double[] heights = null;
        double constantHeight = Double.NaN;
        boolean constantHeightAvailable = true;
        // One editable point is reused for every foreign point. Its x and y are read right after
        // it is set, so overwriting it on the next iteration loses nothing.
        EditableGeoPoint xy = geoDatum.createEditablePoint();
        for (int i = 0; i < size; i++) {
            GeoPoint point = geoPoints[i];
            if (point.getGeoDatum() != geoDatum) {
                xy.setLatLongZ(point.getLatitude(), point.getLongitude(), point.getZ());
                point = xy;
            }
            xs[i] = point.getX();
            ys[i] = point.getY();

            final double z = point.getZ();
            anyHeightAvailable |= point.isZAvailable();
            anyHeightMissing |= !point.isZAvailable();
            if (i == 0)
                constantHeight = z;
            else if (!constantHeightAvailable) {
                heights[i] = z;
            } else if (constantHeightAvailable && !MathUtils.equals(constantHeight, z, 0.0001)) {
                constantHeightAvailable = false;
                heights = new double[size];
                Arrays.fill(heights, 0, i, constantHeight);
                constantHeight = Double.NaN;
                heights[i] = z;
            }
        }
        calculateMinMax(xs, ys);
        this.anyHeightAvailable = anyHeightAvailable;
        this.anyHeightMissing = anyHeightMissing;
        this.partOffsets = partOffsets;
        this.heights = heights;
        this.constantHeight = constantHeight;
    }

    public LargeGeoMultiPoint(final GeoDatum geoDatum, final double[] xs, final double[] ys, final double[] heights) {
        this(geoDatum, xs, ys, heights, null);
    }

    /**
     * heights is required here and stays a per-point array even if all values are equal.
     * anyHeightAvailable and anyHeightMissing can both be true when some entries are NaN.
     */
    public LargeGeoMultiPoint( //
            final GeoDatum geoDatum, //
            final double[] xs, //
            final double[] ys, //
            final double[] heights, //
            final int[] partOffsets //
    ) {
        if (xs == null)
            throw new IllegalArgumentException("xs == null");
        if (ys == null)
            throw new IllegalArgumentException("ys == null");
        if (heights == null)
            throw new IllegalArgumentException("heights == null");
        if (xs.length != ys.length)
            throw new IllegalArgumentException("xs.length != ys.length");
        if (heights.length != xs.length)
            throw new IllegalArgumentException("heights.length != xs.length");

        // These asserts only run when assertions are enabled.
        assert !DoubleArrayUtils.containsNaN(xs);
        assert !DoubleArrayUtils.containsNaN(ys);

        this.geoDatum = geoDatum;
        this.xs = ObjectUtils.unsafe(xs);
        this.ys = ObjectUtils.unsafe(ys);
        this.heights = ObjectUtils.unsafe(heights);
        this.constantHeight = Double.NaN;
        this.partOffsets = getPartOffsets(partOffsets, xs.length);
        this.anyHeightAvailable = DoubleArrayUtils.containsNonNaN(heights);
        this.anyHeightMissing = DoubleArrayUtils.containsNaN(heights);

        calculateMinMax(xs, ys);
    }

    public LargeGeoMultiPoint( //
            final GeoDatum geoDatum, //
            final double[] xs, //
            final double[] ys, //
            final double constantHeight //
    ) {
        this(geoDatum, xs, ys, constantHeight, null);
    }

    /**
     * Reads interleaved pairs x0, y0, x1, y1 from xys starting at xysOffset. Example: size 3 with
     * offset 4 reads xys[4] to xys[9].
     */
    public LargeGeoMultiPoint( //
            final GeoDatum geoDatum, //
            final int size, //
            final double[] xys, //
            final int xysOffset, //
            final int xysLength, //
            final double constantHeight, //
            final int[] partOffsets //
    ) {
        if (xys == null) throw new IllegalArgumentException("xys == null");
        if (partOffsets == null) throw new IllegalArgumentException("partOffsets == null");
        if (size < 0) throw new IllegalArgumentException("size < 0");
        if (xysOffset + xysLength > xys.length)
            throw new IllegalArgumentException("xysPos + xysLength > xys.length");
        if (xysLength != 2 * size)
            throw new IllegalArgumentException("xysLength != 2 * size");

        this.geoDatum = geoDatum;
        final double[] xs = new double[size];
        final double[] ys = new double[size];
        int xysIndex = xysOffset;
        for (int i = 0; i < size; i++) {
            xs[i] = xys[xysIndex++];
            ys[i] = xys[xysIndex++];
        }
        this.xs = xs;
        this.ys = ys;
        this.heights = null;
        this.constantHeight = constantHeight;
        this.partOffsets = ObjectUtils.unsafe(partOffsets);
        this.anyHeightAvailable = !Double.isNaN(constantHeight);
        this.anyHeightMissing = Double.isNaN(constantHeight);
        calculateMinMax(xs, ys);
    }

    /**
     * heights stays null, so getHeight returns constantHeight for every index. A NaN constant
     * marks every height as missing.
     */
    public LargeGeoMultiPoint( //
            final GeoDatum geoDatum, //
            final double[] xs, //
            final double[] ys, //
            final double constantHeight, //
            final int[] partOffsets //
    ) {
        if (xs == null) throw new IllegalArgumentException("xs == null");
        if (ys == null) throw new IllegalArgumentException("ys == null");
        if (xs.length != ys.length) throw new IllegalArgumentException("xs.length != ys.length");

        this.geoDatum = geoDatum;
        this.xs = ObjectUtils.unsafe(xs);
        this.ys = ObjectUtils.unsafe(ys);
        this.heights = null;
        this.constantHeight = constantHeight;
        this.partOffsets = getPartOffsets(partOffsets, this.xs.length);
        this.anyHeightAvailable = !Double.isNaN(constantHeight);
        this.anyHeightMissing = Double.isNaN(constantHeight);

        calculateMinMax(xs, ys);
    }

    /**
     * Normalises and checks part offsets. Null gives the default of zero or one part. Longer
     * arrays must start at 0 and be strictly increasing, with every entry below size, so every
     * part holds at least one point. Example: [0, 3, 5] with size 7 gives parts 0-2, 3-4 and 5-6.
     */
    private static int[] getPartOffsets(@Nullable final int[] partOffsets, final int size) {
        if (partOffsets == null) return size == 0 ? Clasz.ints.emptyArray() : ONE_PART_OFFSETS;
        if (partOffsets.length == 0) {
            if (size > 0) throw new IllegalArgumentException("partOffsets.length == 0 && size > 0");
            return Clasz.ints.emptyArray();
        }
        if (partOffsets.length == 1) {
            // For a single-entry array, the shared ONE_PART_OFFSETS is returned whatever value the
            // caller's single entry holds.
            if (size == 0) throw new IllegalArgumentException("partOffsets.length == 1 && size == 0");
            return ONE_PART_OFFSETS;
        }
        // Two or more non-empty parts need at least two points.
        if (size < 2) throw new IllegalArgumentException("partOffsets.length > 1 && size < 2");
        int i = 0;
        int previousOffset = partOffsets[i++];
        if (previousOffset != 0) throw new IllegalArgumentException("partOffsets[0] != 0");
        while (i < partOffsets.length) {
            int offset = partOffsets[i++];
            if (offset <= previousOffset) throw new IllegalArgumentException("partOffsets[i] < offset");
            if (offset >= size) throw new IllegalArgumentException("partOffsets[i] >= size");
            previousOffset = offset;
        }
        return partOffsets;
    }

    /**
     * Computes the bounding box. For WGS 1984 it also tracks longitudes shifted into 0..360,
     * called westX, so a cluster that straddles the antimeridian gets a narrow extent.
     */
    private void calculateMinMax(final double[] xs, final double[] ys) {
        if (xs.length == 0) {
            this.minX = Double.NaN;
            this.minY = Double.NaN;
            this.maxX = Double.NaN;
            this.maxY = Double.NaN;
            return;
        }

        double minX = xs[0];
        // Negative longitudes get 360 added, so -170 becomes 190. The loop below applies the same
        // rule.
        double minWestX = minX >= 0 ? minX : minX + 360;
        double minY = ys[0];
        double maxX = minX;

        double maxEastX = minWestX;
        double maxY = minY;
        double x, y;
        boolean isWGS84 = geoDatum == GeoDatum.WGS_1984;
        for (int i = 1; i < xs.length; i++) {
            x = xs[i];
            y = ys[i];

            if (isWGS84) {
                final double westX = x < 0 ? x + 360 : x;
                if (westX < minWestX) minWestX = westX;
                if (westX > maxEastX) maxEastX = westX;
            }
            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
        }

        // For WGS84 datum return minimal, not necessarily positive extent
        if (isWGS84) {
            // Points reaching past both -179.9 and 179.9 take the full -180..180 width, and this
            // check wins over the shifted extent.
            if (minX < -179.9 && maxX > 179.9) {
                minX = -180;
                maxX = 180;
            } else if (maxEastX - minWestX < maxX - minX && minWestX < 180) {
                minX = minWestX;
                maxX = maxEastX;
            }
        }

        assert Double.isNaN(maxX) || maxX >= minX;
        assert Double.isNaN(maxY) || maxY >= minY;

        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    @Override
    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override
    public int size() {
        return xs.length;
    }

    @Override
    public boolean isEmpty() {
        return xs.length == 0;
    }

    @Override
    public double getX(final int index) {
        return xs[index];
    }

    @Override
    public double getY(final int index) {
        return ys[index];
    }

    /**
     * With no heights array the index is not checked, so any index returns constantHeight.
     */
    @Override
    public double getHeight(final int index) {
        return heights == null ? constantHeight : heights[index];
    }

    /**
     * The in-memory arrays need no scratch bytes. The read methods ignore their byte argument;
     * only readPartOffSets requires it to be non-null.
     */
    @Override
    public int getMinByteBufferSize() {
        return 0;
    }

    @Override
    public int readXs(final double[] buffer, @SuppressWarnings("UnusedParameters") final byte[] bytes) {
        if (buffer.length < xs.length)
            throw new IllegalArgumentException("buffer.length < size");

        DoubleArrayUtils.arraycopy(xs, 0, buffer, 0, xs.length);
        return xs.length;
    }

    @Override
    public int readYs(final double[] buffer, @SuppressWarnings("UnusedParameters") final byte[] bytes) {
        if (buffer.length < xs.length)
            throw new IllegalArgumentException("buffer.length < size");

        DoubleArrayUtils.arraycopy(ys, 0, buffer, 0, ys.length);
        return ys.length;
    }

    /**
     * For a constant height the whole buffer is filled, including entries beyond size, but the
     * return value is still size.
     */
    @Override
    public int readHeights(final double[] buffer, @SuppressWarnings("UnusedParameters") final byte[] bytes) {
        if (buffer.length < xs.length)
            throw new IllegalArgumentException("buffer.length < size");

        if (heights == null) {
            Arrays.fill(buffer, constantHeight);
            return xs.length;
        }

        DoubleArrayUtils.arraycopy(heights, 0, buffer, 0, heights.length);
        return xs.length;
    }

    @Override
    public int readXYs(
            final double[] bufferXs, //
            final double[] bufferYs, //
            @SuppressWarnings("UnusedParameters") final byte[] bytes
    ) {
        if (bufferXs.length < xs.length)
            throw new IllegalArgumentException("bufferXs.length < size");
        if (bufferYs.length < xs.length)
            throw new IllegalArgumentException("bufferYs.length < size");
        for (int i = 0; i < xs.length; i++) {
            bufferXs[i] = xs[i];
            bufferYs[i] = ys[i];
        }
        return xs.length;
    }

    /**
     * Passes the stored coordinates, part offsets and already computed bounds. Heights are not
     * passed.
     */
    CompressedGeoMultiPoint getCompressed(final double tolerance) {
        return CompressedGeoMultiPoint.getCompressed(tolerance, geoDatum, xs, ys, partOffsets, minX, maxX, minY, maxY);
    }

    @Override
    public int getPartCount() {
        return partOffsets.length;
    }

    @Override
    public double getMinX() {
        return minX;
    }

    @Override
    public double getMinY() {
        return minY;
    }

    @Override
    public double getMaxX() {
        return maxX;
    }

    @Override
    public double getMaxY() {
        return maxY;
    }

    /**
     * bytes must be non-null even though it is unused. create passes a zero-length array from
     * getMinByteBufferSize, which meets that rule.
     */
    @Override
    public int readPartOffSets(final int[] bufferPartOffSets, @SuppressWarnings("UnusedParameters") final byte[] bytes) {
        if (bufferPartOffSets == null) throw new IllegalArgumentException("bufferPartOffSets == null");
        if (bufferPartOffSets.length < partOffsets.length)
            throw new IllegalArgumentException("bufferPartOffSets.length < partCount");
        if (bytes == null) throw new IllegalArgumentException("byteBuffer == null");

        if (partOffsets.length == 0) return 0;
        // The single part always starts at 0, so the value is written directly instead of copied.
        if (partOffsets.length == 1) {
            bufferPartOffSets[0] = 0;
            return 1;
        }

        IntArrayUtils.arraycopy(partOffsets, 0, bufferPartOffSets, 0, partOffsets.length);
        return partOffsets.length;
    }

    @Override
    public boolean isAnyHeightAvailable() {
        return anyHeightAvailable;
    }

    @Override
    public boolean isAnyHeightMissing() {
        return anyHeightMissing;
    }

    @Override
    public double getConstantHeight() {
        return constantHeight;
    }

    /**
     * The cached hash is compared first as a cheap reject. Double.compare treats NaN as equal to
     * NaN but 0.0 as different from -0.0. The hole flags are not compared.
     */
    @Override
    public boolean fastEquals(@Nullable final LargeGeoMultiPoint other) {
        if (this == other) return true;
        if (other == null) return false;

        if (this.hashCode() != other.hashCode()) return false;
        if (Double.compare(other.constantHeight, constantHeight) != 0) return false;
        if (Double.compare(other.maxX, maxX) != 0) return false;
        if (Double.compare(other.maxY, maxY) != 0) return false;
        if (Double.compare(other.minX, minX) != 0) return false;
        if (Double.compare(other.minY, minY) != 0) return false;
        if (!geoDatum.equals(other.geoDatum)) return false;
        if (!Arrays.equals(heights, other.heights)) return false;
        if (!Arrays.equals(partOffsets, other.partOffsets)) return false;
        if (!Arrays.equals(xs, other.xs)) return false;

        return Arrays.equals(ys, other.ys);
    }

    @Override
    protected int calculateHashCode() {
        int result = geoDatum.hashCode();
        result = 31 * result + (xs != null ? Arrays.hashCode(xs) : 0);
        result = 31 * result + (ys != null ? Arrays.hashCode(ys) : 0);
        result = 31 * result + (heights != null ? Arrays.hashCode(heights) : 0);
        // The != 0.0 test is false for both 0.0 and -0.0, so both hash as 0, while a NaN constant
        // hashes by its bit pattern. The same pattern is used for the four bounds.
        long temp = constantHeight != 0.0d ? Double.doubleToLongBits(constantHeight) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (partOffsets != null ? Arrays.hashCode(partOffsets) : 0);
        temp = minX != 0.0d ? Double.doubleToLongBits(minX) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = minY != 0.0d ? Double.doubleToLongBits(minY) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = maxX != 0.0d ? Double.doubleToLongBits(maxX) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = maxY != 0.0d ? Double.doubleToLongBits(maxY) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public long getMemorySize() {
        // An instance already counted by the current memory walk adds nothing, so one object is
        // never counted twice. geoDatum is not included in the total.
        if (MemorySizeUtils.isAlreadyCounted(this))
            return 0L;

        long heapSize = clasz.getShallowMemorySize();

        heapSize += MemorySizeUtils.sizeOf(partOffsets);
        heapSize += MemorySizeUtils.sizeOf(xs);
        heapSize += MemorySizeUtils.sizeOf(ys);
        heapSize += MemorySizeUtils.sizeOf(heights);
        heapSize += MemorySizeUtils.sizeOf(holeBits64);

        return heapSize;
    }

    /**
     * After the bounding-box reject, holes are tested before solid parts, so a point inside any
     * hole returns false even when a solid part also contains it. Each part runs from its offset
     * to the next offset, or to the end of the arrays for the last part. With two or more parts,
     * isHole throws unless validateHoles ran first.
     */
    @SuppressWarnings("ConstantConditions")
    public boolean contains(final double x, final double y) {
        if (x < minX || x > maxX || y < minY || y > maxY) return false;

        final double[] xs = this.xs;
        final double[] ys = this.ys;
        final int[] partOffsets = this.partOffsets;
        for (int i = 0; i < partOffsets.length; i++) {
            if (isHole(i)) {
                final int partOffset = partOffsets[i];
                if (GeoPointUtils.contains(x, y, xs, ys, partOffset, ((i + 1) < partOffsets.length ? partOffsets[i + 1] : xs.length) - partOffset))
                    return false;
            }
        }
        for (int i = 0; i < partOffsets.length; i++) {
            if (!isHole(i)) {
                final int partOffset = partOffsets[i];
                if (GeoPointUtils.contains(x, y, xs, ys, partOffset, ((i + 1) < partOffsets.length ? partOffsets[i + 1] : xs.length) - partOffset))
                    return true;
            }
        }
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public GeoMultiPoint convert(GeoDatum geoDatum) {
        // Identity comparison with the target datum returns this unchanged, with no copy.
        if (this.geoDatum == geoDatum) return this;

        double constantHeight = this.constantHeight;
        double[] heights = this.heights;
        int[] partOffsets = this.partOffsets;
        double[] xs = new double[this.xs.length];
        double[] ys = new double[this.xs.length];
        final double[] thisXs = this.xs;
        final double[] thisYs = this.ys;

        // Each point goes through the source datum's point to latitude and longitude, then through
        // the target datum's point back to x and y.
        final EditableGeoPoint xy = this.geoDatum.createEditablePoint();
        final EditableGeoPoint xy2 = geoDatum.createEditablePoint();
        int writeIndex = 0;
        int writePartOffsetIndex = 0;
        int startPartWriteIndex;
        double height;
        double x, y;
        for (int partOffsetIndex = 0; partOffsetIndex < partOffsets.length; partOffsetIndex++) {
            final int endIndex = (partOffsetIndex + 1) < partOffsets.length ? partOffsets[partOffsetIndex + 1] : xs.length;
            startPartWriteIndex = writeIndex;
            for (int readIndex = partOffsets[partOffsetIndex]; readIndex < endIndex; readIndex++) {
                height = heights == null ? constantHeight : heights[readIndex];
                x = thisXs[readIndex];
                y = thisYs[readIndex];
                assert !Double.isNaN(x);
                assert !Double.isNaN(y);
                xy.setXYZ(x, y, height);
                xy2.setLatLongZ(xy.getLatitude(), xy.getLongitude(), height);
                x = xy2.getX();
                y = xy2.getY();
                // skip points that cannot be converted (NaN)
                if (x != x || y != y) continue;
                xs[writeIndex] = x;
                ys[writeIndex] = y;
                // writeIndex never exceeds readIndex, so compacting in place never overwrites a
                // height that is still to be read. The shared source array is copied on the first
                // such write, so this instance is never changed.
                if (heights != null && readIndex != writeIndex) {
                    if (heights == this.heights) heights = Clasz.doubles.copyOfArray(heights);
                    heights[writeIndex] = heights[readIndex];
                }
                writeIndex++;
            }

            // A part that lost all its points does not advance writePartOffsetIndex, so it
            // disappears. Example: offsets [0, 3, 5] over 7 points, where points 1 and 2 fail,
            // become [0, 1, 3] over 5 points.
            if (startPartWriteIndex != writeIndex) {
                if (partOffsets[writePartOffsetIndex] != startPartWriteIndex) {
                    // Copy-on-write as with heights. Since writePartOffsetIndex is never greater
                    // than partOffsetIndex, the entry rewritten here has already been read.
                    if (partOffsets == this.partOffsets) partOffsets = Clasz.ints.copyOfArray(partOffsets);
                    partOffsets[writePartOffsetIndex] = startPartWriteIndex;
                }
                writePartOffsetIndex++;
            }
        }
        // When no point converts, the empty geometry for the target datum is returned.
        if (writeIndex == 0)
            return EmptyGeoMultiPoint.getInstance(geoDatum);
        if (writeIndex != xs.length) {
            xs = Clasz.doubles.resizeArray(xs, writeIndex);
            ys = Clasz.doubles.resizeArray(ys, writeIndex);
            if (heights != null) heights = Clasz.doubles.resizeArray(heights, writeIndex);
        }
        if (writePartOffsetIndex != partOffsets.length) {
            partOffsets = Clasz.ints.resizeArray(partOffsets, writePartOffsetIndex);
        }
        // The result goes through a checking constructor, which validates the compacted part
        // offsets again.
        if (heights == null)
            return new LargeGeoMultiPoint(geoDatum, xs, ys, constantHeight, partOffsets);
        else
            return new LargeGeoMultiPoint(geoDatum, xs, ys, heights, partOffsets);
    }

    @Override
    public boolean isHole(final int partIndex) {
        // Empty or single-part geometries never have holes and do not need validateHoles.
        if (partOffsets.length <= 1) return false;
        if (holeBits64 == null) throw new IllegalStateException("First call validateHoles once");
        return GeoPointUtils.isHole(partIndex, holeBits0, holeBits32, holeBits64);
    }

    @Override
    public boolean containsHoles() {
        if (partOffsets.length <= 1) return false;
        if (holeBits64 == null) throw new IllegalStateException("First call validateHoles once");
        return GeoPointUtils.containsHoles(holeBits0, holeBits32, holeBits64);
    }

    /**
     * Computes the hole flags only once; after that, the non-null holeBits64 makes every later
     * call return at once. The three bit fields come from holeFlags[0][0], holeFlags[0][1] and
     * holeFlags[1].
     */
    @Override
    public void validateHoles(
            final byte[] bytes, //
            final double[] extendedXBuffer, //
            final double[] extendedYBuffer, //
            final int[] extendedPartOffsetBuffer
    ) {
        if (partOffsets.length <= 1) return;
        if (holeBits64 != null) return;
        final int[][] holeFlags = GeoPointUtils.calculateHoleFlags(this, bytes, extendedXBuffer, extendedYBuffer, extendedPartOffsetBuffer);
        holeBits0 = holeFlags[0][0];
        holeBits32 = holeFlags[0][1];
        holeBits64 = holeFlags[1];
    }

    /**
     * The bounds are passed in minX, maxX, minY, maxY order, which differs from the order of this
     * method's own parameters. The flag marks the WGS 1984 case, where calculateMinMax may shift
     * or widen the x extent.
     */
    @Override
    public boolean isVisible(double minX, double minY, double maxX, double maxY) {
        return GeoPointUtils.intersects(minX, minY, maxX, maxY, this.minX, this.maxX, this.minY, this.maxY, this.geoDatum == GeoDatum.WGS_1984);
    }

    @Override
    public String toString() {
        return partOffsets.length + " parts, " + xs.length + " points";
    }

    /**
     * Copies x, y and part offsets from any GeoMultiPoint, using a byte buffer of the size it asks
     * for. Heights are not read, so the result has a constant height of 0. The part offsets go
     * through getPartOffsets validation.
     */
    public static LargeGeoMultiPoint create(GeoMultiPoint multiPoint) {
        int[] partOffsets = new int[multiPoint.getPartCount()];
        double[] xs = new double[multiPoint.size()];
        double[] ys = new double[multiPoint.size()];
        byte[] dummy_buffer = new byte[multiPoint.getMinByteBufferSize()];
        multiPoint.readXs(xs, dummy_buffer);
        multiPoint.readYs(ys, dummy_buffer);
        multiPoint.readPartOffSets(partOffsets, dummy_buffer);
        return new LargeGeoMultiPoint(multiPoint.getGeoDatum(), xs, ys, 0, partOffsets);
    }

}
