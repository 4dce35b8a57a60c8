/*
 * Builds and caches an IndexMap that maps source geometry points to target points by inverse
 * distance weighting. create checks the arguments and builds an InverseDistanceKey from both
 * geometry keys and every parameter. CACHE runs compute only when that key is missing. compute
 * uses a ScatteredPointSearcher to find the nearest source points for each target point,
 * optionally per quadrant. It turns each distance into the weight 1/d^power, links backup entries
 * when backups are requested, and normalizes the result. A target with no neighbours gets a -1
 * entry.
 */
package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Cache;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastEquals;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.Quadrant;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.EditableGeoRectangle;
import nl.ixvodex.util.geodatum.GeoDatum;

public final class InverseDistanceIndexMapFactory {

    /**
     * The shared cache for every create call. It sizes its entries with the key and map memory
     * functions passed to computeIfAbsent.
     */
    public static final Cache<InverseDistanceKey, IndexMap> CACHE = new Cache<>();

    private InverseDistanceIndexMapFactory() {
    }

    /**
     * Two keys are equal only when all twelve parameters match. The geometries are compared
     * through their keys, not as geometries.
     */
    private static final class InverseDistanceKey implements Key, FastEquals<InverseDistanceKey> {
        static final Clasz<InverseDistanceKey> clasz = Clasz.get(InverseDistanceKey.class);

        private final Key srcKey;
        private final Key dstKey;
        private final int supportPointCount;
        private final int backupPointCount;
        private final boolean perQuadrant;
        private final double searchRadiusInMeters;
        private final GeoDatum distanceGeoDatum;
        private final double distancePower;
        private final double xMultiplier;
        private final double yMultiplier;
        private final double zMultiplier;
        private final boolean isPolygon;

        private InverseDistanceKey(
            Key srcKey, Key dstKey,
            int supportPointCount, int backupPointCount, boolean perQuadrant,
            double searchRadiusInMeters, GeoDatum distanceGeoDatum,
            double distancePower,
            double xMultiplier, double yMultiplier, double zMultiplier,
            boolean isPolygon
        ) {
            this.srcKey = srcKey;
            this.dstKey = dstKey;
            this.supportPointCount = supportPointCount;
            this.backupPointCount = backupPointCount;
            this.perQuadrant = perQuadrant;
            this.searchRadiusInMeters = searchRadiusInMeters;
            this.distanceGeoDatum = distanceGeoDatum;
            this.distancePower = distancePower;
            this.xMultiplier = xMultiplier;
            this.yMultiplier = yMultiplier;
            this.zMultiplier = zMultiplier;
            this.isPolygon = isPolygon;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof InverseDistanceKey && fastEquals((InverseDistanceKey) o);
        }

        @Override
        public boolean fastEquals(InverseDistanceKey o) {
            // Checks the cheap primitive fields first, before the object equals calls.
            if (supportPointCount != o.supportPointCount) return false;
            if (backupPointCount != o.backupPointCount) return false;
            if (perQuadrant != o.perQuadrant) return false;
            if (isPolygon != o.isPolygon) return false;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which
            // matches doubleToLongBits in hashCode.
            if (Double.compare(o.searchRadiusInMeters, searchRadiusInMeters) != 0) return false;
            if (Double.compare(o.distancePower, distancePower) != 0) return false;
            if (Double.compare(o.xMultiplier, xMultiplier) != 0) return false;
            if (Double.compare(o.yMultiplier, yMultiplier) != 0) return false;
            if (Double.compare(o.zMultiplier, zMultiplier) != 0) return false;

            if (!srcKey.equals(o.srcKey)) return false;
            if (!dstKey.equals(o.dstKey)) return false;
            return distanceGeoDatum.equals(o.distanceGeoDatum);
        }

        @Override
        public int hashCode() {
            int result = srcKey.hashCode();
            result = 31 * result + dstKey.hashCode();
            result = 31 * result + supportPointCount;
            result = 31 * result + backupPointCount;
            result = 31 * result + (perQuadrant ? 1 : 0);
            result = 31 * result + (isPolygon ? 1 : 0);
            long temp;
            temp = Double.doubleToLongBits(searchRadiusInMeters);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            result = 31 * result + distanceGeoDatum.hashCode();
            temp = Double.doubleToLongBits(distancePower);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(xMultiplier);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(yMultiplier);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(zMultiplier);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        @Override
        public long getMemorySize() {
            // Returns 0 when this key was already counted, so a shared key adds to the total once.
            // Otherwise the size is the key's own shallow size plus both nested keys.
            return MemorySizeUtils.isAlreadyCounted(this) ? 0
                : clasz.getShallowMemorySize() + srcKey.getMemorySize() + dstKey.getMemorySize();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Inverse Distance Mapping
    //----------------------------------------------------------------------------------------------

    public static IndexMap create(
        Geometry sourceGeometry, Geometry targetGeometry,
        int supportPointCount, int backupPointCount, boolean perQuadrant,
        double searchRadiusInMeters, GeoDatum distanceGeoDatum,
        double distancePower,
        double xMultiplier, double yMultiplier, double zMultiplier,
        boolean isPolygon
    ) {

        // supportPointCount must lie in the range 1 to the source size, and the radius and power
        // must be positive. backupPointCount, the multipliers and distanceGeoDatum are not checked
        // here.
        Arguments.require
            .notNull(sourceGeometry)
            .notNull(targetGeometry)
            .inRange(1, sourceGeometry.size(), supportPointCount)
            .positive(searchRadiusInMeters)
            .positive(distancePower);
        // Equal parameter sets on geometries with equal keys get the cached map back. The supplier
        // builds the map when the key is absent.
        return CACHE.computeIfAbsent(
            new InverseDistanceKey(
                sourceGeometry.toKey(),
                targetGeometry.toKey(),
                supportPointCount,
                backupPointCount,
                perQuadrant,
                searchRadiusInMeters,
                distanceGeoDatum,
                distancePower,
                xMultiplier,
                yMultiplier,
                zMultiplier,
                isPolygon
            ),
            () -> compute(
                sourceGeometry, targetGeometry,
                supportPointCount,
                backupPointCount,
                perQuadrant,
                searchRadiusInMeters,
                distanceGeoDatum,
                distancePower,
                xMultiplier, yMultiplier, zMultiplier,
                isPolygon
            ),
            InverseDistanceKey::getMemorySize,
            IndexMap::getMemorySize
        );
    }

    private static IndexMap compute(
        Geometry sourceGeometry, Geometry targetGeometry,
        int supportPointCount,
        int backupPointCount,
        boolean perQuadrant,
        double searchRadiusInMeters,
        GeoDatum distanceGeoDatum,
        double distancePower,
        double xMultiplier, double yMultiplier, double zMultiplier,
        boolean isPolygon
    ) {
        // Build index of source scattered points
        final ScatteredPointSearcher pointSearcher = new ScatteredPointSearcher(sourceGeometry, distanceGeoDatum, backupPointCount > 0);
        // With no source points, each target gets one -1 entry, in target order.
        if (pointSearcher.isEmpty()) {
            // return -1 indices, so that the results of this interpolation get NaN
            int[] missingIndices = new int[targetGeometry.size()];
            Arrays.fill(missingIndices, -1);
            return new IndexMap(missingIndices);
        }

        // Create index map by inverse distance weighing
        EditableGeoPoint distancePoint, dstPoint;
        final GeoDatum targetGeoDatumENU = targetGeometry.getGeoDatum();
        // Compares the datums by reference. Only when they are different objects is each target
        // converted into the distance datum, reusing these two editable points so the loop does
        // not allocate.
        if (distanceGeoDatum == targetGeoDatumENU) distancePoint = dstPoint = null;
        else {
            distancePoint = distanceGeoDatum.createEditablePoint();
            dstPoint = targetGeoDatumENU.createEditablePoint();
        }
        final int searchCapacity = supportPointCount + backupPointCount;
        // Sized for the worst case: searchCapacity entries per quadrant for each target. For
        // example, 4 support points, 2 backups, 100 targets and per-quadrant search give 6 * 100 *
        // 4 = 2400.
        final int capacity = searchCapacity * targetGeometry.size() * (perQuadrant ? 4 : 1);
        int[] indices = new int[capacity];
        int[] targetIndices = new int[capacity];
        double[] distances = new double[capacity];
        int[] backupIndices = backupPointCount == 0 ? null : new int[capacity];
        int[] localIndices = new int[searchCapacity];
        double[] localDistances = new double[searchCapacity];
        // tolerance is the smallest distance used for a weight, so a target that sits on a source
        // point gets a finite weight.
        final double tolerance = pointSearcher.getTolerance();
        // A single null quadrant means one search with no quadrant limit.
        Quadrant[] quadrants = perQuadrant ? Quadrant.values() : new Quadrant[]{null};
        // Target z is read only when zMultiplier is non-zero. Otherwise 0 is used.
        boolean hasZ = zMultiplier != 0;

        // This is null when no conversion happens. It is used only inside the conversion branch.
        final EditableGeoRectangle dstGeoExtent = getWgs84Extent(
            sourceGeometry, searchRadiusInMeters, distanceGeoDatum, targetGeoDatumENU);

        int count = 0;
        for (int i = 0, n = targetGeometry.size(); i < n; i++) {
            // Checks for interruption every 100 targets so that long runs can be cancelled.
            if (i % 100 == 0) ThreadUtils.checkInterrupted();

            double x = targetGeometry.getX(i);
            double y = targetGeometry.getY(i);
            double z = hasZ ? targetGeometry.getZ(i) : 0;

            if (distanceGeoDatum != targetGeoDatumENU) {
                dstPoint.setXYZ(x, y, z);
                assert dstGeoExtent != null;
                // A target outside the source extent plus the margin is skipped completely. It
                // gets no entry at all, not even -1.
                if (!dstGeoExtent.contains(dstPoint.getLongitude(), dstPoint.getLatitude())) continue;
                distancePoint.copyFrom(dstPoint);
                x = distancePoint.getX();
                y = distancePoint.getY();
                z = distancePoint.getZ();
            }

            final int iCountBefore = count;
            for (Quadrant quadrant : quadrants) {
                int localCount = pointSearcher.findClosestPoints(
                    x, y, z,
                    xMultiplier, yMultiplier, zMultiplier,
                    searchRadiusInMeters,
                    searchCapacity, quadrant, -1,
                    localIndices, localDistances,
                    isPolygon
                );
                // A count larger than the buffer tells how much room the search needs. The buffers
                // grow and the search repeats, and the larger buffers stay in use for later
                // targets.
                if (localCount > localIndices.length) {
                    localIndices = new int[localCount];
                    localDistances = new double[localCount];
                    localCount = pointSearcher.findClosestPoints(
                        x, y, z,
                        xMultiplier, yMultiplier, zMultiplier,
                        searchRadiusInMeters,
                        searchCapacity, quadrant, -1,
                        localIndices, localDistances,
                        isPolygon
                    );
                }
                // Entries are written from count onwards. count is advanced here because the
                // helper only changes its own copy.
                addEntriesForQuadrant(supportPointCount, backupPointCount, distancePower, tolerance, localIndices, localDistances, localCount, indices, targetIndices, distances, backupIndices, count, i);
                count += localCount;
            }

            // Add negative (NaN) result if there are no result points
            if (count <= iCountBefore) {
                indices[count] = -1;
                targetIndices[count] = i;
                if (backupIndices != null) backupIndices[count] = -1;
                count++;
            }
        }
        // Shrinks the arrays to the entries actually written.
        if (count != capacity) { // trim arrays
            indices = Clasz.ints.resizeArray(indices, count);
            targetIndices = Clasz.ints.resizeArray(targetIndices, count);
            distances = Clasz.doubles.resizeArray(distances, count);
            if (backupIndices != null) backupIndices = Clasz.ints.resizeArray(backupIndices, count);
        }
        return new IndexMap(indices, targetIndices, distances, backupIndices).getNormalized();
    }

    private static EditableGeoRectangle getWgs84Extent(
        Geometry sourceGeometry, double searchRadiusInMeters, GeoDatum distanceGeoDatum, GeoDatum targetGeoDatum) {
        if (distanceGeoDatum == targetGeoDatum) return null;
        final EditableGeoRectangle dstGeoExtent = new EditableGeoRectangle();
        GeometryUtils.findLatLongExtent(sourceGeometry, dstGeoExtent);
        // search radius in degrees, assuming 1E7 meters per 90 degrees
        final double margin = searchRadiusInMeters / 1E07 * 90;
        dstGeoExtent.set(GeoDatum.WGS_1984,
            dstGeoExtent.getMinX() - margin,
            dstGeoExtent.getMaxX() + margin,
            dstGeoExtent.getMinY() - margin,
            dstGeoExtent.getMaxY() + margin
        );
        return dstGeoExtent;
    }

    private static void addEntriesForQuadrant(
        int supportPointCount, int backupPointCount, double distancePower, double tolerance,
        int[] localIndices, double[] localDistances, int localCount,
        int[] indices, int[] targetIndices, double[] distances, int[] backupIndices,
        int count, int i) {
        // Each call writes one block of localCount entries for one quadrant. count - j is the
        // block's first entry, so every quadrant gets its own backup chain.
        for (int j = 0; j < localCount; j++, count++) {
            indices[count] = localIndices[j];
            targetIndices[count] = i;
            // The weight is 1/|max(d, tolerance)^power|. For example, d = 2 and power = 2 give
            // 0.25.
            distances[count] = 1 / Math.abs(MathUtils.pow(Math.max(localDistances[j], tolerance), distancePower));
            if (backupPointCount != 0) backupIndices[count] = getBackupEntryIndex(localCount, supportPointCount, count - j, count);
        }
    }

    /**
     * Links the entries of one block. The first supportPointCount entries point to the first
     * backup entry, each backup entry points to the next one, and the last entry gets -1. For
     * example, with support 2, localCount 4 and first 10, entries 10 and 11 point to 12, 12 points
     * to 13, and 13 gets -1.
     */
    private static int getBackupEntryIndex(
        int localCount,
        int supportPointCount, int firstLocalIndex, int index) {
        // No backup point was found, so there is nothing to link.
        if (localCount <= supportPointCount) return -1;
        if (index < firstLocalIndex + supportPointCount) return firstLocalIndex + supportPointCount;
        if (index == firstLocalIndex + localCount - 1) return -1; // no backup entry for last actual weight
        return index + 1;
    }

}
