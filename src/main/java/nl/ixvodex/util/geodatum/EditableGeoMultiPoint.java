/*
 * A growable point set in one geo datum, stored as parallel x and y arrays plus either one
 * constant height or a per-point height array, and split into parts by start offsets. The mutators
 * (addPoint, the shape setters, setPoints, the part and last-point edits) keep the bounding box,
 * height flags and part offsets in step, and most of them also drop the cached hash and the hole
 * flags. On multi-part data, validateHoles must run before isHole, containsHoles or contains, or
 * they throw. toImmutable copies the used ranges into an immutable GeoMultiPoint, and convert goes
 * through that copy when the datum differs.
 */
package nl.ixvodex.util.geodatum;

import java.util.Arrays;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectArrayUtils;

@SuppressWarnings({"AssignmentToCollectionOrArrayFieldFromParameter"})
public final class EditableGeoMultiPoint implements GeoMultiPoint {

    public static final Clasz<EditableGeoMultiPoint> clasz = Clasz.get(EditableGeoMultiPoint.class);

    //==================================================================================================================

    private GeoDatum geoDatum = null;
    // True when at least one point has a non-NaN height; anyHeightMissing is true when at least
    // one point has a NaN height, so both can hold at once.
    private boolean anyHeightAvailable = false;
    private boolean anyHeightMissing = false;
    // Selects where heights live: when true, heights[0..size) holds them and constantHeight is
    // NaN; when false, constantHeight applies to every point.
    private boolean varyingHeight = false;
    // Number of used slots; capacity is the length of xs and ys, and of heights once that array is
    // allocated.
    private int size = 0;
    private int capacity = 0;
    private double[] xs;
    private double[] ys;
    // Allocated lazily when a second distinct height appears, and read only while varyingHeight is
    // true, so it may hold old values otherwise.
    private double[] heights = null;
    private double constantHeight = Double.NaN;
    // Shared one-element array holding the single offset 0, used while there is only one part.
    private final static int[] ONE_PART_OFFSETS = new int[1];
    // partOffsets[i] is the index of the first point of part i; only the first partCount entries
    // count, and partCount stays at least 1 even when empty.
    private int[] partOffsets = ONE_PART_OFFSETS;
    private int partCount = 1;
    // Bounding box of the used points, NaN after clear.
    private double minX = Double.NaN;
    private double minY = Double.NaN;
    private double maxX = Double.NaN;
    private double maxY = Double.NaN;

    // Hole flags filled by validateHoles; a null holeBits64 means they are not computed and
    // holeBits0 and holeBits32 must not be read.
    private int holeBits0 = 0;
    private int holeBits32 = 0;
    private int[] holeBits64 = null;
    // Zero means not computed, so each mutator that resets it forces the next hashCode to rescan.
    private int cachedHashCode = 0;
    // Scratch buffer handed to the source's read methods in setPoints, grown to the size the
    // source asks for.
    private byte[] byteBuffer = Clasz.bytes.emptyArray();

    // The datum may be null here; it must be set before hashCode or equals are used, since both
    // call methods on it.
    public EditableGeoMultiPoint(int capacity, final GeoDatum geoDatum) {
        this(capacity);
        this.geoDatum = geoDatum;
    }

    // The initial capacity sets the array lengths; heights stays null until points with different
    // heights are added.
    public EditableGeoMultiPoint(int capacity) {
        xs = new double[capacity];
        ys = new double[capacity];
        heights = null;
        constantHeight = Double.NaN;
        this.capacity = capacity;
    }

    // Grows to ObjectArrayUtils.newCapacity(minCapacity) and copies only the first size entries,
    // so existing points survive but the arrays are replaced; callers holding local references to
    // xs or ys must re-read them, as closePolygon does.
    public void ensureCapacity(int minCapacity) {
        if (minCapacity <= capacity) return;
        capacity = ObjectArrayUtils.newCapacity(minCapacity);
        xs = Clasz.doubles.copyOfArrayRange(xs, 0, size, capacity);
        ys = Clasz.doubles.copyOfArrayRange(ys, 0, size, capacity);
        if (heights != null) heights = Clasz.doubles.copyOfArrayRange(heights, 0, size, capacity);
    }

    // Replaces all content with one part of four points at a constant height. A NaN height gives
    // anyHeightMissing true and anyHeightAvailable false; for example, a height of 12.5 gives the
    // reverse. Part offsets are not rewritten, because with partCount 1 only offset 0 is read.
    public void setQuadrilateral(GeoDatum geoDatum,
                                 double x0, double y0, double x1, double y1,
                                 double x2, double y2, double x3, double y3,
                                 double constantHeight) {
        if (geoDatum == null) throw new IllegalStateException("First call set geo datum");
        if (capacity < 4) ensureCapacity(4);
        this.geoDatum = geoDatum;
        size = 4;
        partCount = 1;
        setValues(xs, x0, x1, x2, x3);
        setValues(ys, y0, y1, y2, y3);
        this.constantHeight = constantHeight;
        varyingHeight = false;
        anyHeightMissing = Double.isNaN(constantHeight);
        anyHeightAvailable = !Double.isNaN(constantHeight);
        minX = MathUtils.min(x0, x1, x2, x3);
        maxX = MathUtils.max(x0, x1, x2, x3);
        minY = MathUtils.min(y0, y1, y2, y3);
        maxY = MathUtils.max(y0, y1, y2, y3);
        holeBits64 = null;
        cachedHashCode = 0;
    }

    // Same replacement as setQuadrilateral, with three points.
    public void setTriangle(GeoDatum geoDatum,
                            double x0, double y0, double x1, double y1,
                            double x2, double y2,
                            double constantHeight) {
        if (geoDatum == null) throw new IllegalStateException("First call set geo datum");
        if (capacity < 3) ensureCapacity(4);
        this.geoDatum = geoDatum;
        size = 3;
        partCount = 1;
        setValues(xs, x0, x1, x2);
        setValues(ys, y0, y1, y2);
        this.constantHeight = constantHeight;
        varyingHeight = false;
        anyHeightMissing = Double.isNaN(constantHeight);
        anyHeightAvailable = !Double.isNaN(constantHeight);
        minX = MathUtils.min(x0, x1, x2);
        maxX = MathUtils.max(x0, x1, x2);
        minY = MathUtils.min(y0, y1, y2);
        maxY = MathUtils.max(y0, y1, y2);
        holeBits64 = null;
        cachedHashCode = 0;
    }

    // Same replacement as setQuadrilateral, with five points.
    public void setPentagon(GeoDatum geoDatum,
                            double x0, double y0, double x1, double y1,
                            double x2, double y2, double x3, double y3,
                            double x4, double y4,
                            double constantHeight) {
        if (geoDatum == null) throw new IllegalStateException("First call set geo datum");
        if (capacity < 5) ensureCapacity(5);
        this.geoDatum = geoDatum;
        size = 5;
        partCount = 1;
        setValues(xs, x0, x1, x2, x3, x4);
        setValues(ys, y0, y1, y2, y3, y4);
        this.constantHeight = constantHeight;
        varyingHeight = false;
        anyHeightMissing = Double.isNaN(constantHeight);
        anyHeightAvailable = !Double.isNaN(constantHeight);
        minX = MathUtils.min(x0, x1, x2, x3, x4);
        maxX = MathUtils.max(x0, x1, x2, x3, x4);
        minY = MathUtils.min(y0, y1, y2, y3, y4);
        maxY = MathUtils.max(y0, y1, y2, y3, y4);
        holeBits64 = null;
        cachedHashCode = 0;
    }

    // Same replacement as setQuadrilateral, with six points.
    public void setHexagon(GeoDatum geoDatum,
                           double x0, double y0, double x1, double y1,
                           double x2, double y2, double x3, double y3,
                           double x4, double y4, double x5, double y5,
                           double constantHeight) {
        if (geoDatum == null) throw new IllegalStateException("First call set geo datum");
        if (capacity < 6) ensureCapacity(6);
        this.geoDatum = geoDatum;
        size = 6;
        partCount = 1;
        setValues(xs, x0, x1, x2, x3, x4, x5);
        setValues(ys, y0, y1, y2, y3, y4, y5);
        this.constantHeight = constantHeight;
        varyingHeight = false;
        anyHeightMissing = Double.isNaN(constantHeight);
        anyHeightAvailable = !Double.isNaN(constantHeight);
        minX = MathUtils.min(x0, x1, x2, x3, x4, x5);
        maxX = MathUtils.max(x0, x1, x2, x3, x4, x5);
        minY = MathUtils.min(y0, y1, y2, y3, y4, y5);
        maxY = MathUtils.max(y0, y1, y2, y3, y4, y5);
        holeBits64 = null;
        cachedHashCode = 0;
    }

    // Copies every point, height, statistic and part offset from another GeoMultiPoint. Capacity
    // and the byte buffer are grown before any read, so the source can write straight into xs and
    // ys. Copying from itself returns at once, because it would read into its own arrays.
    public void setPoints(GeoMultiPoint p) {
        if (p == this) return;
        ensureCapacity(p.size());
        int byteBufferSize = p.getMinByteBufferSize();
        if (byteBufferSize > byteBuffer.length) byteBuffer = new byte[byteBufferSize];
        p.readXs(xs, byteBuffer);
        p.readYs(ys, byteBuffer);
        size = p.size();

        constantHeight = p.getConstantHeight();
        anyHeightAvailable = p.isAnyHeightAvailable();
        anyHeightMissing = p.isAnyHeightMissing();
        // Varying mode is inferred from the source. Heights 5,5,5 report constant 5, so this is
        // false; heights 5,NaN report constant NaN with some height available, so this is true.
        varyingHeight = anyHeightAvailable && Double.isNaN(constantHeight);
        minX = p.getMinX();
        minY = p.getMinY();
        maxX = p.getMaxX();
        maxY = p.getMaxY();
        if (anyHeightAvailable && Double.isNaN(constantHeight)) {
            if (heights == null) heights = new double[capacity];
            p.readHeights(heights, byteBuffer);
        }
        // With no heights at all, any leftover per-point heights in the used range are overwritten
        // with NaN.
        if (Double.isNaN(constantHeight) && !anyHeightAvailable && heights != null)
            Arrays.fill(heights, 0, size, Double.NaN);

        // The offsets array is only grown, never shrunk; partCount is clamped to 1 because an
        // empty source reports 0 parts.
        if (p.getPartCount() > partOffsets.length) partOffsets = new int[p.getPartCount()];
        p.readPartOffSets(partOffsets, byteBuffer);
        partCount = Math.max(1, p.getPartCount());
        holeBits64 = null;
        cachedHashCode = 0;
    }

    // Appends one point, growing capacity when full. The first point sets the box and the constant
    // height. Later points stay in constant mode while MathUtils.equals holds; the first differing
    // height switches to the per-point array and back-fills the earlier points with the old
    // constant. Heights 10,10,12 end as [10,10,12] with varyingHeight true and constantHeight NaN.
    public void addPoint(double x, double y, double height) {
        int i = size;
        if (i == capacity) ensureCapacity(i + 1);
        xs[i] = x;
        ys[i] = y;
        if (size == 0) {
            minX = maxX = x;
            minY = maxY = y;
            constantHeight = height;
            anyHeightAvailable = !Double.isNaN(height);
            anyHeightMissing = Double.isNaN(height);
            varyingHeight = false;
        } else {
            if (varyingHeight) {
                heights[i] = height;
            } else if (!MathUtils.equals(constantHeight, height)) {
                // Allocated after ensureCapacity, so index i fits.
                if (heights == null) heights = new double[capacity];
                Arrays.fill(heights, 0, i, constantHeight);
                heights[i] = height;
                varyingHeight = true;
                constantHeight = Double.NaN;
            }
            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
            if (Double.isNaN(height)) anyHeightMissing = true;
            else anyHeightAvailable = true;
        }
        size++;
        holeBits64 = null;
        cachedHashCode = 0;
    }

    // Requires size > 0, because it writes index size - 1. The height is handled as in addPoint,
    // but varying mode is never folded back to a constant here. The box is rescanned in full,
    // because the replaced point may have been the only one at an extreme.
    public void replaceLastPoint(double x, double y, double height) {
        xs[size - 1] = x;
        ys[size - 1] = y;
        if (varyingHeight) {
            heights[size - 1] = height;
        } else if (!MathUtils.equals(constantHeight, height)) {
            if (heights == null) heights = new double[capacity];
            Arrays.fill(heights, 0, size - 1, constantHeight);
            heights[size - 1] = height;
            varyingHeight = true;
            constantHeight = Double.NaN;
        }
        updateHeightFlags();
        cachedHashCode = 0;
        minX = Double.POSITIVE_INFINITY;
        maxX = Double.NEGATIVE_INFINITY;
        minY = Double.POSITIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0, n = size; i < n; i++) {
            minX = Math.min(minX, xs[i]);
            minY = Math.min(minY, ys[i]);
            maxX = Math.max(maxX, xs[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        holeBits64 = null;
    }

    // Throws when empty. The dropped point's values stay in the arrays; the height flags and box
    // are recomputed over the remaining points, and varying mode is kept.
    public void removeLastPoint() {
        ExceptionUtils.illegalStateWhen(size == 0, "size == 0");
        size--;
        updateHeightFlags();
        cachedHashCode = 0;
        minX = Double.POSITIVE_INFINITY;
        maxX = Double.NEGATIVE_INFINITY;
        minY = Double.POSITIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0, n = size; i < n; i++) {
            minX = Math.min(minX, xs[i]);
            minY = Math.min(minY, ys[i]);
            maxX = Math.max(maxX, xs[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        holeBits64 = null;
    }

    // Records the current size as the first index of a new part, and refuses while the current
    // last part has no points. With 5 points and offsets [0], the offsets become [0,5] and
    // partCount becomes 2.
    public void startNewPart() {
        if (partOffsets[partCount - 1] == size)
            throw new IllegalStateException("partOffsets[partCount] == size, empty part");
        partOffsets = Clasz.ints.ensureCapacity(partOffsets, partCount + 1);
        partOffsets[partCount] = size;
        partCount++;
        cachedHashCode = 0;
    }

    // Removes one part's points and its offset, shifting later parts down. With offsets [0,4,9],
    // size 12 and partIndex 1: points 9..11 move to 4..6, size becomes 7, offset 9 is shifted by
    // -5 to 4 and moved into slot 1, giving [0,4] with partCount 2. An empty list is left
    // untouched.
    public void deletePart(int partIndex) {
        Arguments.require.isTrue(partIndex < partCount).isTrue(partIndex >= 0);
        if (size == 0) return;
        cachedHashCode = 0;
        if (partIndex == partCount - 1) {
            // An empty trailing part holds no points, so only the count changes; otherwise
            // dropping the last part just truncates size to its offset.
            if (partOffsets[partIndex] == size) {
                partCount = Math.max(1, partCount - 1); // Don't change partOffsets
                return;
            } else size = partOffsets[partIndex];
        } else {
            // copy points
            int fromIndex = partOffsets[partIndex + 1];
            int nextFromIndex = size;
            int toIndex = partOffsets[partIndex];
            int delta = nextFromIndex - fromIndex;

            DoubleArrayUtils.arraycopy(xs, fromIndex, xs, toIndex, delta);
            DoubleArrayUtils.arraycopy(ys, fromIndex, ys, toIndex, delta);
            // In constant mode no per-point heights exist, so only x and y need moving.
            if (varyingHeight) DoubleArrayUtils.arraycopy(heights, fromIndex, heights, toIndex, delta);
            size = toIndex + delta;

            // update partOffsets
            IntArrayUtils.increment(partOffsets, partIndex + 1, partCount - partIndex - 1, toIndex - fromIndex);
            IntArrayUtils.arraycopy(partOffsets, partIndex + 1, partOffsets, partIndex, partCount - partIndex - 1);
        }
        partCount = Math.max(1, partCount - 1);
        holeBits64 = null;
        // Points were removed, so the box and height flags are recomputed and varying heights may
        // fold back to a constant.
        updateStatistics();
    }

    // Rescans the box over the used points. In varying mode it also recomputes both height flags
    // and returns to constant mode when every height equals the first. NaN != NaN, so heights
    // [NaN,NaN] stay in varying mode. In constant mode the flags are left as they are.
    private void updateStatistics() {
        if (size == 0) {
            clearStatistics();
        } else {
            minX = Double.POSITIVE_INFINITY;
            maxX = Double.NEGATIVE_INFINITY;
            minY = Double.POSITIVE_INFINITY;
            maxY = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < size; i++) {
                double x = xs[i];
                double y = ys[i];
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
            }
            if (!varyingHeight)
                return;
            anyHeightAvailable = DoubleArrayUtils.indexOfNonNaN(heights, 0, size) != -1;
            anyHeightMissing = DoubleArrayUtils.indexOfNaN(heights, 0, size) != -1;
            double height = heights[0];
            for (int i = 0; i < size; ++i) {
                if (heights[i] != height)
                    return;
            }
            constantHeight = height;
            varyingHeight = false;
        }
    }

    private void updateHeightFlags() {
        // Both flags are false when empty; otherwise they are read from the height array or the
        // constant, depending on the mode.
        anyHeightAvailable = size > 0 && (varyingHeight ? DoubleArrayUtils.indexOfNonNaN(heights, 0, size) != -1 : !Double.isNaN(constantHeight));
        anyHeightMissing = size > 0 && (varyingHeight ? DoubleArrayUtils.indexOfNaN(heights, 0, size) != -1 : Double.isNaN(constantHeight));
    }

    // Keeps the arrays, capacity and datum for reuse; the next addPoint resets the height mode,
    // because it sees size 0.
    public void clear() {
        size = 0;
        partCount = 1;
        clearStatistics();
        cachedHashCode = 0;
    }

    // Restores the empty-state values: NaN box, no height flags and a NaN constant height.
    private void clearStatistics() {
        minX = Double.NaN;
        maxX = Double.NaN;
        minY = Double.NaN;
        maxY = Double.NaN;
        anyHeightAvailable = false;
        anyHeightMissing = false;
        constantHeight = Double.NaN;
    }

    // An empty set returns the shared empty instance for the datum. Up to four single-part points
    // without heights go to GeoPointUtils.createGeoMultiPoint. Anything else becomes a
    // LargeGeoMultiPoint built from copies trimmed to size and partCount, carrying either the
    // constant height or the per-point heights.
    public GeoMultiPoint toImmutable() {
        if (size == 0) return EmptyGeoMultiPoint.getInstance(geoDatum);
        else if (size <= 4 && partCount == 1 && !anyHeightAvailable)
            return GeoPointUtils.createGeoMultiPoint(geoDatum, xs, ys, 0, size);

        double[] xs = Clasz.doubles.copyOfArrayRange(this.xs, 0, size);
        double[] ys = Clasz.doubles.copyOfArrayRange(this.ys, 0, size);
        // A one-element offsets array can only be the single 0 offset, so the shared array is
        // reused.
        int[] offSets = partOffsets.length == 1 ? ONE_PART_OFFSETS : Clasz.ints.copyOfArrayRange(partOffsets, 0, partCount);
        if (!varyingHeight) return new LargeGeoMultiPoint(this.geoDatum, xs, ys, constantHeight, offSets);

        double[] heights = Clasz.doubles.copyOfArrayRange(this.heights, 0, size);
        return new LargeGeoMultiPoint(geoDatum, xs, ys, heights, offSets);
    }

    // Allowed only while empty, so existing coordinates are never reinterpreted in another datum;
    // clear() makes it callable again.
    public void setGeoDatum(GeoDatum geoDatum) {
        if (size > 0) throw new IllegalStateException("Call setGeoDatum before adding points");
        this.geoDatum = geoDatum;
        cachedHashCode = 0;
    }

    @Override public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override public int size() {
        return size;
    }

    @Override public boolean isEmpty() {
        return size == 0;
    }

    @Override public double getX(int i) {
        return xs[i];
    }

    @Override public double getY(int i) {
        return ys[i];
    }

    // The index is checked only by the array itself, not against size.
    @Override public double getHeight(int i) {
        return varyingHeight ? heights[i] : constantHeight;
    }

    // Zero because the read methods copy doubles directly and ignore the byte buffer.
    @Override public int getMinByteBufferSize() {
        return 0;
    }

    // Copies the first size x values into the caller's array, which must hold at least size slots;
    // returns the count.
    @Override public int readXs(double[] xs, byte[] byteBuffer) {
        int n = size;
        if (xs.length < n) throw new IllegalArgumentException("buffer.length < size");
        DoubleArrayUtils.arraycopy(this.xs, 0, xs, 0, n);
        return n;
    }

    @Override public int readYs(double[] ys, byte[] byteBuffer) {
        int n = size;
        if (ys.length < n) throw new IllegalArgumentException("buffer.length < size");
        DoubleArrayUtils.arraycopy(this.ys, 0, ys, 0, n);
        return n;
    }

    // In constant mode it fills the whole destination array, including slots past size; otherwise
    // it copies the first size per-point heights.
    @Override public int readHeights(double[] heights, byte[] byteBuffer) {
        int n = size;
        if (heights.length < n) throw new IllegalArgumentException("buffer.length < size");
        if (!Double.isNaN(constantHeight)) {
            Arrays.fill(heights, constantHeight);
            return n;
        }
        DoubleArrayUtils.arraycopy(this.heights, 0, heights, 0, n);
        return n;
    }

    // Copies x and y together in one loop, with the same size rule as readXs.
    @Override public int readXYs(double[] xs, double[] ys, byte[] byteBuffer) {
        int n = size;
        if (xs.length < n) throw new IllegalArgumentException("bufferXs.length < size");
        if (ys.length < n) throw new IllegalArgumentException("bufferYs.length < size");
        double[] ownXs = this.xs;
        double[] ownYs = this.ys;
        for (int i = 0; i < n; i++) {
            xs[i] = ownXs[i];
            ys[i] = ownYs[i];
        }
        return n;
    }

    // Reports 0 parts when empty, even though partCount stays 1 internally.
    @Override public int getPartCount() {
        return size == 0 ? 0 : partCount;
    }

    @Override public double getMinX() {
        return minX;
    }

    @Override public double getMinY() {
        return minY;
    }

    @Override public double getMaxX() {
        return maxX;
    }

    @Override public double getMaxY() {
        return maxY;
    }

    // With a single part it writes 0 instead of copying, so the shared one-element array is never
    // read. It uses the internal partCount, so an empty set writes one offset.
    @Override public int readPartOffSets(int[] partOffSets, byte[] byteBuffer) {
        if (partOffSets == null) throw new IllegalArgumentException("bufferPartOffSets == null");
        int n = partCount;
        if (partOffSets.length < n) throw new IllegalArgumentException("bufferPartOffSets.length < partCount");
        if (n == 0) return 0;
        else if (n == 1) {
            partOffSets[0] = 0;
            return 1;
        } else {
            IntArrayUtils.arraycopy(partOffsets, 0, partOffSets, 0, n);
            return n;
        }
    }

    @Override public boolean isAnyHeightAvailable() {
        return anyHeightAvailable;
    }

    @Override public boolean isAnyHeightMissing() {
        return anyHeightMissing;
    }

    @Override public double getConstantHeight() {
        return constantHeight;
    }

    // Rejects early on a class mismatch or a hash mismatch, then compares the scalar statistics,
    // the datum and the used ranges of heights, part offsets, xs and ys.
    @Override @SuppressWarnings({"ObjectEquality", "FloatingPointEquality", "RedundantIfStatement"})
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (hashCode() != o.hashCode()) return false;

        EditableGeoMultiPoint that = (EditableGeoMultiPoint) o;

        if (Double.compare(that.constantHeight, constantHeight) != 0) return false;
        if (Double.compare(that.maxX, maxX) != 0) return false;
        if (Double.compare(that.maxY, maxY) != 0) return false;
        if (Double.compare(that.minX, minX) != 0) return false;
        if (Double.compare(that.minY, minY) != 0) return false;
        if (!geoDatum.equals(that.geoDatum)) return false;
        if (!DoubleArrayUtils.equals(heights, 0, size, that.heights, 0, that.size)) return false;
        if (!IntArrayUtils.equals(partOffsets, 0, partCount, that.partOffsets, 0, that.partCount)) return false;
        if (!DoubleArrayUtils.equals(xs, 0, size, that.xs, 0, that.size)) return false;
        if (!DoubleArrayUtils.equals(ys, 0, size, that.ys, 0, that.size)) return false;

        return true;
    }

    // Cached until a mutator resets it to 0; a real hash of 0 is recomputed on every call. Only
    // the datum, constant height, part offsets and bounding box feed in, so sets with the same box
    // but different inner points collide and equals decides. The != 0.0 tests map both 0.0 and
    // -0.0 to 0.
    @Override public int hashCode() {
        if (cachedHashCode != 0) return cachedHashCode;
        int result;
        long temp;
        result = geoDatum.hashCode();
        temp = constantHeight != 0.0d ? Double.doubleToLongBits(constantHeight) : 0;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        // Hashes the partOffsets up to partCount.
        result = 31 * result + (partOffsets != null ? Arrays.hashCode(Arrays.copyOf(partOffsets, partCount)) : 0);
        temp = minX != 0.0d ? Double.doubleToLongBits(minX) : 0;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = minY != 0.0d ? Double.doubleToLongBits(minY) : 0;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = maxX != 0.0d ? Double.doubleToLongBits(maxX) : 0;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = maxY != 0.0d ? Double.doubleToLongBits(maxY) : 0;
        result = 31 * result + (int) (temp ^ (temp >>> 32));

        return cachedHashCode = result;
    }

    // Returns 0 when this instance was already counted by MemorySizeUtils; otherwise it adds the
    // shallow size to the full-capacity arrays.
    @Override public long getMemorySize() {
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
        return clasz.getShallowMemorySize() +
                MemorySizeUtils.sizeOf(partOffsets) +
                MemorySizeUtils.sizeOf(xs) +
                MemorySizeUtils.sizeOf(ys) +
                MemorySizeUtils.sizeOf(heights) +
                MemorySizeUtils.sizeOf(holeBits64);
    }

    // Rejects points outside the box first. Holes are tested before the outer parts, because a
    // point inside a hole must be rejected even when an outer ring also contains it. On multi-part
    // data this needs validateHoles first, since isHole throws otherwise.
    public boolean contains(double x, double y) {
        if (x < minX || x > maxX || y < minY || y > maxY) return false;

        double[] xs = this.xs;
        double[] ys = this.ys;
        int[] partOffsets = this.partOffsets;

        // A point inside a hole is not contained
        for (int i = 0; i < partCount; i++) {
            if (!isHole(i)) continue;
            int from = partOffsets[i];
            // A part ends where the next part starts, or at size for the last part. Offsets [0,5]
            // with size 9 give part 1 the range 5..8, so 4 points.
            int n = i + 1 < partCount ? partOffsets[i + 1] : size;
            if (GeoPointUtils.contains(x, y, xs, ys, from, n - from)) return false;
        }

        // Test the parts that are not holes
        for (int i = 0; i < partCount; i++) {
            if (isHole(i)) continue;
            int from = partOffsets[i];
            int n = i + 1 < partCount ? partOffsets[i + 1] : size;
            if (GeoPointUtils.contains(x, y, xs, ys, from, n - from)) return true;
        }
        return false;
    }

    // The same datum, compared by reference, returns this mutable instance, so later edits stay
    // visible to the caller; any other datum converts an immutable snapshot.
    @Override public GeoMultiPoint convert(GeoDatum geoDatum) {
        if (this.geoDatum == geoDatum) return this;
        return toImmutable().convert(geoDatum);
    }

    @Override
    public boolean isHole(int partIndex) {
        // A single part is never a hole, so no validation is needed.
        if (partCount <= 1)
            return false;
        if (holeBits64 == null)
            throw new IllegalStateException("First call validateHoles once");
        return GeoPointUtils.isHole(partIndex, holeBits0, holeBits32, holeBits64);
    }

    @Override
    public boolean containsHoles() {
        if (partCount <= 1)
            return false;
        if (holeBits64 == null)
            throw new IllegalStateException("First call validateHoles once");
        return GeoPointUtils.containsHoles(holeBits0, holeBits32, holeBits64);
    }

    // Computes the hole flags once, doing nothing for single-part data or when they already exist.
    // The mutators that set holeBits64 to null make the next call recompute them. The first row of
    // the result gives the two scalar words and the second row gives the array.
    @Override
    public void validateHoles(final byte[] byteBuffer, final double[] bufferXs, final double[] bufferYs, final int[] bufferPartOffsets) {
        if (partCount <= 1)
            return;
        if (holeBits64 != null)
            return;

        int[][] bits = GeoPointUtils.calculateHoleFlags(this, byteBuffer, bufferXs, bufferYs, bufferPartOffsets);
        holeBits0 = bits[0][0];
        holeBits32 = bits[0][1];
        holeBits64 = bits[1];

    }

    @Override
    public boolean isVisible(double x0, double y0, double x1, double y1) {
        // Intersects the query rectangle with the bounding box only; the last argument is true
        // when the datum is the GeoDatum.WGS_1984 instance.
        return GeoPointUtils.intersects(x0, y0, x1, y1, minX, maxX, minY, maxY, geoDatum == GeoDatum.WGS_1984);
    }

    @Override
    public String toString() {
        // Uses the internal part count, so an empty set prints 1 part and 0 points.
        return partCount + " parts, " + size + " points";
    }

    // Writes into the first slots only; the callers grow capacity beforehand.
    private static void setValues(double[] xs, double x1, double x2, double x3, double x4) {
        xs[0] = x1;
        xs[1] = x2;
        xs[2] = x3;
        xs[3] = x4;
    }

    private static void setValues(double[] xs, double x1, double x2, double x3, double x4, double x5) {
        xs[0] = x1;
        xs[1] = x2;
        xs[2] = x3;
        xs[3] = x4;
        xs[4] = x5;
    }

    private static void setValues(double[] xs, double x1, double x2, double x3, double x4, double x5, double x6) {
        xs[0] = x1;
        xs[1] = x2;
        xs[2] = x3;
        xs[3] = x4;
        xs[4] = x5;
        xs[5] = x6;
    }

    private static void setValues(double[] xs, double x1, double x2, double x3) {
        xs[0] = x1;
        xs[1] = x2;
        xs[2] = x3;
    }

    // Appends a copy of the first point of the last part unless the last point already equals it.
    // For a last part starting at index 3 with points (0,0),(1,0),(1,1), it appends (0,0) and size
    // grows from 6 to 7. The box is unchanged, because the copy lies within it.
    public void closePolygon() {
        int n = this.size;
        if (n == 0) return;

        int index = partOffsets[partCount - 1];

        double[] xs = this.xs;
        double[] ys = this.ys;
        if (xs[index] == xs[n - 1] && ys[index] == ys[n - 1]) return; // close polygon not needed

        if (n + 1 > capacity) {
            // ensureCapacity replaces the arrays, so the local references are refreshed.
            ensureCapacity(n + 1);
            xs = this.xs;
            ys = this.ys;
        }

        // append the first point of the last part
        xs[n] = xs[index];
        ys[n] = ys[index];
        double[] heights = this.heights;
        // The height is copied whenever the array exists, whatever the mode, so a later switch to
        // varying mode finds a matching value.
        if (heights != null) heights[n] = heights[index];
        this.size++;
    }

    // Switches to constant NaN heights, so every point counts as missing a height; the per-point
    // array is kept but ignored, and anyHeightMissing is true only when points exist.
    public void clearHeights() {
        anyHeightAvailable = false;
        anyHeightMissing = size > 0;
        cachedHashCode = 0;
        varyingHeight = false;
        constantHeight = Double.NaN;
    }

}
