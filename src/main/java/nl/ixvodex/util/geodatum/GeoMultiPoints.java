/*
 * Holds an ordered list of GeoMultiPoint items, all converted to one GeoDatum, and works out their
 * combined bounding box, largest point count and largest part count once, in the constructor.
 * Callers read items directly or through the resolution-aware get, which falls back to lazily
 * built reduced copies once calculateQuarterSizeResolutions has run. Before that call the
 * reduced-copy path is off and get always returns the full item. Compress, convert and removeEmpty
 * each build a new instance, and equality compares the cached hash, then the summary fields, then
 * the items.
 */
package nl.ixvodex.util.geodatum;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.CachedHashCode;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.None;
import nl.ixvodex.util.NoneConstructor;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.ReferencesOtherNones;

/**
 * Container for several GeoMultiPoint instances.
 */
@Immutable
public final class GeoMultiPoints extends CachedHashCode<GeoMultiPoints> implements MemorySizeProvider, None {

    /**
     * Shared class descriptor, used for empty arrays and the shallow memory size in getMemorySize.
     */
    public static final Clasz<GeoMultiPoints> clasz = Clasz.get(GeoMultiPoints.class);

    /**
     * Shared empty instance; isNone tests for it by identity, not by content.
     */
    public static final GeoMultiPoints NONE = new GeoMultiPoints();
    private final GeoDatum geoDatum;
    private final int size;
    private final GeoMultiPoint[] items;
    /**
     * Stays null until calculateQuarterSizeResolutions fills it with one entry per item.
     */
    private double[] quarterSizeResolutions = null;
    /**
     * Lazily allocated cache of reduced items, filled slot by slot in get.
     */
    private GeoMultiPoint[] quarterSizeItems = null;

    private final int maxSize;
    private final int maxPartCount;
    private final double minX;
    private final double minY;
    private final double maxX;
    private final double maxY;

    private int cachedHashCode = Integer.MIN_VALUE;

    @NoneConstructor(ReferencesOtherNones.NO)
    private GeoMultiPoints() {
        geoDatum = GeoDatum.WGS_1984;
        size = 0;
        items = Clasz.get(GeoMultiPoint.class).emptyArray();
        maxSize = 0;
        maxPartCount = 0;
        // With no points there is no box, so all four bounds are NaN, as the public constructor
        // also sets them for an empty input.
        minX = Double.NaN;
        minY = Double.NaN;
        maxX = Double.NaN;
        maxY = Double.NaN;
    }

    public GeoMultiPoints(final GeoDatum geoDatum, final GeoMultiPoint[] items) {
        Arguments.require
                .notNull(geoDatum)
                .notNull(items);

        this.geoDatum = geoDatum;
        size = items.length;
        this.items = ObjectUtils.unsafe(items);

        // Convert to given geoDatum
        for (int i = 0; i < this.items.length; i++) {
            // Every item is stored in the target datum, so the bounds below and the items all use
            // one coordinate system.
            this.items[i] = items[i].convert(geoDatum);
        }

        // Calculate minX, maxX, minY, maxY, maxSize and maxPartCount
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        int maxSize = 0;
        int maxPartCount = 0;
        for (int i = 0; i < size; i++) {
            final GeoMultiPoint geoMultiPoint = this.items[i];
            // Empty items are skipped so they neither widen the box nor count toward maxSize or
            // maxPartCount.
            if (!geoMultiPoint.isEmpty()) {
                final double localMinX = geoMultiPoint.getMinX();
                if (localMinX < minX) minX = localMinX;
                final double localMinY = geoMultiPoint.getMinY();
                if (localMinY < minY) minY = localMinY;
                final double localMaxX = geoMultiPoint.getMaxX();
                if (localMaxX > maxX) maxX = localMaxX;
                final double localMaxY = geoMultiPoint.getMaxY();
                if (localMaxY > maxY) maxY = localMaxY;
                final int localSize = geoMultiPoint.size();
                if (localSize > maxSize) maxSize = localSize;
                final int localPartCount = geoMultiPoint.getPartCount();
                if (localPartCount > maxPartCount) maxPartCount = localPartCount;
            }
        }
        this.maxSize = maxSize;
        this.maxPartCount = maxPartCount;
        // minX still at +infinity means no non-empty item was seen, so the infinity sentinels
        // become NaN bounds.
        if (minX == Double.POSITIVE_INFINITY) {
            minX = minY = maxX = maxY = Double.NaN;
        }
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        // True when there are no items or every item is empty, since maxSize only grows from
        // non-empty items.
        return maxSize == 0;
    }

    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    public GeoMultiPoint get(final int index) {
        return items[index];
    }

    /**
     * The scratch arrays are passed through to reduceSize, which lets callers reuse them across
     * calls.
     */
    public GeoMultiPoint get(
            final int index,
            final double minResolution,
            final double[] doubles1, final double[] doubles2, final int[] parts,
            final byte[] buffer1, final byte[] buffer2) {
        if (quarterSizeResolutions == null) return items[index];

        final double resolution = quarterSizeResolutions[index];
        // Where the caller needs finer detail than the quarter-size resolution, the full item is
        // returned. Items marked +infinity are therefore never reduced for a finite minResolution.
        if (minResolution < resolution) return items[index];
        if (quarterSizeItems == null) quarterSizeItems = new GeoMultiPoint[size];
        GeoMultiPoint result = quarterSizeItems[index];
        if (result == null) {
            result = items[index];
            // Only compressed items can be reduced. Any other item is cached as itself, so later
            // calls skip this check.
            if (result instanceof CompressedGeoMultiPoint) {
                result = ((CompressedGeoMultiPoint) result).reduceSize(resolution, doubles1, doubles2, parts, buffer1, buffer2);
            }
            quarterSizeItems[index] = result;
        }
        return result;
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getMaxPartCount() {
        return maxPartCount;
    }

    public GeoMultiPoints compress(final double resolution) {
        final GeoMultiPoint[] geoMultiPoints = new GeoMultiPoint[size];
        for (int i = 0; i < items.length; i++) {
            final GeoMultiPoint geoMultiPoint = items[i];
            // Only LargeGeoMultiPoint items are swapped for their compressed form; all others are
            // shared unchanged.
            geoMultiPoints[i] = geoMultiPoint instanceof LargeGeoMultiPoint ? ((LargeGeoMultiPoint) geoMultiPoint).getCompressed(resolution) : geoMultiPoint;
        }
        return new GeoMultiPoints(geoDatum, geoMultiPoints);
    }

    public GeoMultiPoints convert(final GeoDatum newGeoDatum) {
        // Reference comparison: the same datum returns this instance without copying.
        if (geoDatum == newGeoDatum) return this;
        final GeoMultiPoint[] geoMultiPoints = new GeoMultiPoint[size];
        for (int i = 0; i < size; i++) {
            geoMultiPoints[i] = items[i].convert(newGeoDatum);
        }
        return new GeoMultiPoints(newGeoDatum, geoMultiPoints);
    }

    public boolean isVisible(final double viewMinX, final double viewMinY, final double viewMaxX, final double viewMaxY) {
        return GeoPointUtils.intersects(viewMinX, viewMinY, viewMaxX, viewMaxY, minX, maxX, minY, maxY, geoDatum == GeoDatum.WGS_1984);
    }

    public GeoMultiPoints removeEmpty() {
        final GeoMultiPoint[] geoMultiPoints = new GeoMultiPoint[size];
        int i = 0;
        for (int j = 0; j < size; j++) {
            final GeoMultiPoint geoMultiPoint = items[j];
            if (!geoMultiPoint.isEmpty()) geoMultiPoints[i++] = geoMultiPoint;
        }
        // Trims the scratch array to the i items kept. For example, 5 items with 2 empty give a
        // new instance of length 3.
        final GeoMultiPoint[] newGeoMultiPoints = GeoMultiPoint.clasz.resizeArray(geoMultiPoints, i);
        return new GeoMultiPoints(geoDatum, newGeoMultiPoints);
    }

    public GeoMultiPoint[] toArray() {
        return GeoMultiPoint.clasz.copyOfArray(items);
    }

    @Override
    public long getMemorySize() {
        // Returns 0 for an instance already counted, so a shared object is not added twice in one
        // total.
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
        long size = clasz.getShallowMemorySize();
        for (final GeoMultiPoint geoMultiPoint : items) if (!geoMultiPoint.isEmpty()) size += geoMultiPoint.getMemorySize();
        if (quarterSizeItems != null) for (final GeoMultiPoint geoMultiPoint : quarterSizeItems)
            if (geoMultiPoint != null) size += geoMultiPoint.getMemorySize();
        return size + MemorySizeUtils.getShallowSizeOf(items)
                + MemorySizeUtils.getShallowSizeOf(quarterSizeItems)
                + MemorySizeUtils.sizeOf(quarterSizeResolutions);
    }

    /**
     * Runs at most once per instance; a second call returns at once because the array is already
     * set.
     */
    public void calculateQuarterSizeResolutions() {
        if (quarterSizeResolutions != null) return;
        final double[] resolutions = new double[size];
        int maxSize = 0;
        int maxPartCount = 0;
        int maxByteBufferSize = 0;
        // First pass finds the largest point count, part count and byte buffer need, so that one
        // set of scratch buffers can serve every item in the second pass.
        for (int i = 0, n = size(); i < n; i++) {
            final GeoMultiPoint geoMultiPoint = get(i);
            maxSize = Math.max(maxSize, geoMultiPoint.size());
            maxPartCount = Math.max(maxPartCount, geoMultiPoint.getPartCount());
            maxByteBufferSize = Math.max(maxByteBufferSize, geoMultiPoint.getMinByteBufferSize());
        }
        final double[] buffer1 = new double[maxSize];
        final double[] buffer2 = new double[maxSize];
        final int[] parts = new int[maxPartCount];
        final byte[] byteBuffer = new byte[maxByteBufferSize];
        for (int i = 0, n = size(); i < n; i++) {
            final GeoMultiPoint geoMultiPoint = get(i);
            // Items smaller than twice the compressed minimum, or not compressed at all, get
            // +infinity, which makes get keep them at full size.
            if (geoMultiPoint.getMemorySize() >= 2 * CompressedGeoMultiPoint.MINIMUM_SIZE
                    && geoMultiPoint instanceof CompressedGeoMultiPoint) {
                resolutions[i] = ((CompressedGeoMultiPoint) geoMultiPoint).getQuarterSizeResolution(buffer1, buffer2, parts, byteBuffer);
            } else {
                resolutions[i] = Double.POSITIVE_INFINITY;
            }
        }
        quarterSizeResolutions = resolutions;
    }

    @Override
    protected int calculateHashCode() {
        // Starts from the datum hash and folds in each item in order with the factor 31, so the
        // same items in another order usually hash differently.
        int hc = geoDatum.hashCode();
        for (final GeoMultiPoint geoMultiPoint : items)
            hc = 31 * hc + geoMultiPoint.hashCode();
        return hc;
    }

    @Override
    public boolean fastEquals(@Nullable final GeoMultiPoints that) {
        if (this == that) return true;
        if (that == null) return false;
        // Compares the cached hashes first, then the cheap scalar fields, and only then the
        // item-by-item comparison.
        if (hashCode() != that.hashCode()) return false;

        if (size != that.size) return false;
        if (maxSize != that.maxSize) return false;
        if (maxPartCount != that.maxPartCount) return false;
        if (!sameBound(minX, that.minX)) return false;
        if (!sameBound(minY, that.minY)) return false;
        if (!sameBound(maxX, that.maxX)) return false;
        if (!sameBound(maxY, that.maxY)) return false;
        return ObjectArrayUtils.equals(items, 0, size, that.items, 0, that.size);
    }

    private static boolean sameBound(final double a, final double b) {
        // NaN == NaN is false, so two empty instances with NaN bounds would never match without
        // the isNaN check.
        return a == b || (Double.isNaN(a) && Double.isNaN(b));
    }

    @Override
    public boolean isNone() {
        return this == NONE;
    }

}
