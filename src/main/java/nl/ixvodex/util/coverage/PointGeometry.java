/*
 * Represents a geometry of exactly one point with an optional single label, and builds IndexMaps
 * that map a destination geometry's points back to this one point. Closest-distance,
 * inverse-distance and label-equals maps are cached in maps created on first use, keyed weakly by
 * destination geometry, with the first two also keyed by their parameters. The grid, polygon,
 * line, area and marshalling queries throw UnsupportedOperationException, and there is no vertical
 * extent or mask. Keys are per instance, so two points at the same location never share a key.
 */
package nl.ixvodex.util.coverage;

import java.io.IOException;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentMap;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.TripleKey;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.FastBufferedOutputStream;

public class PointGeometry implements Geometry {
    public static final Clasz<PointGeometry> clasz = Clasz.get(PointGeometry.class);

    /**
     * Static, so every PointGeometry returns this same instance from getThreadLocalTempBuffers.
     */
    private static final ThreadLocalTempBuffers threadLocalTempBuffers = new ThreadLocalTempBuffers(1);

    private final GeoPoint point;
    private final UniqueList<String> labels;
    /**
     * Taken from IdentityKey.next() when the object is constructed and used by toKey, so equal
     * coordinates still give distinct keys.
     */
    private final long identityKey = IdentityKey.next();

    /**
     * The three caches stay null until the matching index map method is first called; each outer
     * map is keyed by destination geometry.
     */
    private ConcurrentMap<Geometry, ConcurrentMap<Double, IndexMap>> cachedClosestDistanceIndexMaps = null;
    private ConcurrentMap<Geometry, ConcurrentMap<TripleKey<Integer, Double, Double>, IndexMap>> cachedInverseDistanceIndexMaps = null;
    private ConcurrentMap<Geometry, IndexMap> cachedLabelEqualsIndexMaps = null;

    public PointGeometry(GeoPoint point) {
        this(point, null);
    }

    public PointGeometry(GeoPoint point, String label) {
        this.point = point;
        // With no label, labels stays null, so getLabel returns null and indexOfLabel returns -1;
        // with a label, index 0 holds it.
        labels = label == null ? null : Clasz.strings.newUniqueList(new String[] {label});
    }

    @Override
    public GeometryType getType() {
        return GeometryType.POINT;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public GeoDatum getGeoDatum() {
        return point.getGeoDatum();
    }

    @Override
    public GeoPoint getPoint(int index) {
        // Size is always 1, so 0 is the only valid index; the same check guards getX, getY and
        // getZ.
        if (index != 0) throw new IllegalArgumentException("index != 0");
        return point;
    }

    @Override
    public double getX(int index) {
        if (index != 0) throw new IllegalArgumentException("index != 0");
        return point.getX();
    }

    @Override
    public double getY(int index) {
        if (index != 0) throw new IllegalArgumentException("index != 0");
        return point.getY();
    }

    @Override
    public double getZ(int index) {
        if (index != 0) throw new IllegalArgumentException("index != 0");
        return point.getZ();
    }

    @Override
    public double getBottomZ(int index) {
        // A point has no vertical extent, so both bottom and top are NaN for any index, with no
        // index check.
        return Double.NaN;
    }

    @Override
    public double getTopZ(int index) {
        return Double.NaN;
    }

    /**
     * Maps each destination point to source index 0 when it lies within searchRadius meters of
     * this point, else to -1. Example: radius 100 and destination distances 50, 100 and 150 give
     * [0, 0, -1], since only a distance strictly greater than the radius is excluded.
     */
    public IndexMap getClosestDistanceIndexMap(Geometry dstGeometry, double searchRadius) {
        ConcurrentMap<Double, IndexMap> cachedClosestDistanceIndexMaps = getCachedClosestDistanceIndexMaps(dstGeometry);
        // The inner cache is keyed by the boxed radius, so only a repeat call with the same radius
        // and destination reuses a map.
        IndexMap res = cachedClosestDistanceIndexMaps.get(searchRadius);
        if (res != null) return res;

        int[] srcIndices = new int[dstGeometry.size()];
        for (int i = 0; i < srcIndices.length; i++) {
            double distance = point.metersTo(dstGeometry.getPoint(i));
            srcIndices[i] = distance > searchRadius ? -1 : 0;
        }
        res = new IndexMap(srcIndices);

        // This is a plain get followed by put, so two threads that miss at the same moment both
        // build a map from the same distances, and the later put replaces the earlier one.
        cachedClosestDistanceIndexMaps.put(searchRadius, res);
        return res;
    }

    private ConcurrentMap<Double, IndexMap> getCachedClosestDistanceIndexMaps(Geometry dstGeometry) {
        // Read into a local so that the rest of the method works on one map even if the field is
        // assigned meanwhile.
        ConcurrentMap<Geometry, ConcurrentMap<Double, IndexMap>> cachedClosestDistanceIndexMaps = this.cachedClosestDistanceIndexMaps;
        if (cachedClosestDistanceIndexMaps == null) {
            // A WeakHashMap lets an entry be dropped once its destination geometry is no longer
            // strongly reachable elsewhere.
            cachedClosestDistanceIndexMaps = CollectionUtils.concurrentMap(new WeakHashMap<Geometry, ConcurrentMap<Double, IndexMap>>(1));
            this.cachedClosestDistanceIndexMaps = cachedClosestDistanceIndexMaps;
        }

        ConcurrentMap<Double, IndexMap> res = cachedClosestDistanceIndexMaps.get(dstGeometry);
        if (res != null) return res;

        // Per-destination map from search radius to IndexMap.
        res = CollectionUtils.concurrentMap(new HashMap<Double, IndexMap>(1));
        cachedClosestDistanceIndexMaps.put(dstGeometry, res);
        return res;
    }

    /**
     * Same caching pattern as getClosestDistanceIndexMap, but the per-destination cache is keyed
     * by all three parameters together.
     */
    public IndexMap getInverseDistanceIndexMap(Geometry dstGeometry, int supportPointCount, double maxSearchRadius, double distancePower) {
        if (dstGeometry == null) throw new IllegalArgumentException("dstGeometry == null");

        ConcurrentMap<TripleKey<Integer, Double, Double>, IndexMap> cachedInverseDistanceIndexMaps = getCachedInverseDistanceIndexMaps(dstGeometry);
        // Calls with the same support point count, maximum search radius and distance power, in
        // that order, share one cached map.
        TripleKey<Integer, Double, Double> key = new TripleKey<Integer, Double, Double>(supportPointCount, maxSearchRadius, distancePower);
        IndexMap res = cachedInverseDistanceIndexMaps.get(key);
        if (res != null) return res;

        // Distances in meters, measured in this datum when it is metric and on WGS 1984 otherwise;
        // no backups, no quadrants and no z.
        GeoDatum distanceGeoDatum = getGeoDatum().isUsingMeters() ? getGeoDatum() : GeoDatum.WGS_1984;
        // This geometry is passed as the source, so every destination point can only refer to
        // index 0.
        res = InverseDistanceIndexMapFactory.create(this, dstGeometry, supportPointCount, 0, false, maxSearchRadius, distanceGeoDatum, distancePower, 1, 1, 0, false);
        cachedInverseDistanceIndexMaps.put(key, res);
        return res;
    }

    /**
     * Creates the outer weak map on first use and then one inner map per destination geometry, as
     * in getCachedClosestDistanceIndexMaps.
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

    @Override
    public String getLabel(int index) {
        if (labels == null) return null;
        // Indexes the one-element label list, so index 0 returns the label.
        return labels.get(index);
    }

    @Override
    public int indexOfLabel(String label) {
        if (labels == null) return -1;
        // Position in the one-element list, so 0 when the label matches the stored one.
        return labels.indexOf(label);
    }

    public ThreadLocalTempBuffers getThreadLocalTempBuffers() {
        return threadLocalTempBuffers;
    }

    @Override
    public GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint edit) {
        // Polygon, area, chainage and closest-point queries have no meaning for a single point and
        // throw.
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public double getArea(int index) {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public double getChainage(int index) {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public int indexOfClosestPoint(GeoPoint geoPoint) {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    public IndexMap getAreaSumIndexMap(Geometry dstGeometry) {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    public IndexMap getAreaAverageIndexMap(Geometry dstGeometry) {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    public IndexMap getBilinearIndexMap(Geometry dstGeometry) {
        // Bilinear mapping throws for this geometry.
        throw new UnsupportedOperationException("Not implemented");
    }

    public IndexMap getLabelEqualsIndexMap(Geometry dstGeometry) {
        if (dstGeometry == null) throw new IllegalArgumentException("dstGeometry == null");

        // Created lazily, and unlike the other two caches without an initial capacity and without
        // a parameter level, because this map depends only on the destination.
        if (cachedLabelEqualsIndexMaps == null) {
            cachedLabelEqualsIndexMaps = CollectionUtils.concurrentMap(new WeakHashMap<Geometry, IndexMap>());
        }
        // The lookup is left to LabelEqualsIndexMapFactory, which receives this geometry, the
        // destination and the cache map.
        return LabelEqualsIndexMapFactory.get(this, dstGeometry, cachedLabelEqualsIndexMaps);
    }

    /**
     * Bounding corners, cell sizes and row and column lookups all belong to grids and throw here.
     */
    @Override
    public GeoPoint getNorthWest() {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public GeoPoint getSouthEast() {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public double getCellWidth() {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public double getCellHeight() {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public double getColumnWidth(int columnIndex) {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public double getRowHeight(int rowIndex) {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public int getRows() {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public int getCols() {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public int indexOfColRow(int col, int row) {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public double getRow(double y) {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public double getCol(double x) {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public void marshal(FastBufferedOutputStream out) throws IOException {
        // A point geometry cannot be written to a stream.
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public IndexMap getMask() {
        // Null signals that no mask applies.
        return null;
    }

    @Override
    public GeoMultiPoint getRowSeparator(int rowIndex, EditableGeoMultiPoint edit) {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public GeoMultiPoint getColumnSeparator(int colIndex, EditableGeoMultiPoint edit) {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public GeoMultiPoint getLine(int index) {
        throw new UnsupportedOperationException("Not supported for single point geometry");
    }

    @Override
    public long getMemorySize() {
        // Returns 0 when MemorySizeUtils reports this instance as already counted, so a geometry
        // reached from several places is summed once; the cached IndexMaps are not added.
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
        return clasz.getShallowMemorySize() + point.getMemorySize() + MemorySizeUtils.sizeOf(labels);
    }

    /**
     * Identity-based: built from the number assigned at construction, not from the point or label.
     */
    @Override
    public Key toKey() {
        // Per instance, as for the other geometries.
        return new IdentityKey(identityKey);
    }
}
