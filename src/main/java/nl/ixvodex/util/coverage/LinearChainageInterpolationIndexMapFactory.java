/*
 * Builds and caches an IndexMap that expresses each point of the right profile as a linearly
 * weighted mix of left profile points, matched by chainage. create keys the shared cache on the
 * pair of both geometries' keys and only computes on a miss. compute walks the right points in
 * order and binary searches each chainage among the left points.
 */
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.Cache;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.Key;

public final class LinearChainageInterpolationIndexMapFactory {
    public final static Cache<CompoundKey<Key, Key>, IndexMap> CACHE = new Cache<>();


    private LinearChainageInterpolationIndexMapFactory() {
    }

    public static IndexMap create(final ProfileGeometry left, final ProfileGeometry right) {
        // The cache also receives functions that size the key and the map, so it can account for
        // their memory.
        return CACHE.computeIfAbsent(
                new CompoundKey<Key, Key>(left.toKey(), right.toKey()),
                () -> compute(left, right),
                CompoundKey::getMemorySize, IndexMap::getMemorySize);
    }

    private static IndexMap compute(final ProfileGeometry left, final ProfileGeometry right) {
        int[] leftIndex = new int[right.size() * 2];
        int[] rightIndex = new int[right.size() * 2];
        double[] leftWeight = new double[right.size() * 2];

        // at most two left entries per right point

        int index = 0;
        int matchCount = 0;
        final int rs = right.size();
        for (int i = 0; i < rs; i++) {
            final double midChainage = right.getChainage(i);
            // The result of the previous search is passed back as the second argument of the next
            // one.
            index = left.binarySearchChainage(midChainage, index);
            if (index >= 0) {
                leftIndex[matchCount] = index;
                rightIndex[matchCount] = i;
                leftWeight[matchCount++] = 1.0;
            } else {
                // A negative result is decoded as -(insertionPoint + 1). An insertion point of 0
                // or left.size() means the chainage lies before the first or after the last left
                // point.
                int insertPoint = -(index + 1);
                if (insertPoint <= 0 || insertPoint == left.size()) {
                    // An out-of-range point gets a single entry with left index -1, and its weight
                    // stays at the array default of 0.
                    leftIndex[matchCount] = -1;
                    rightIndex[matchCount] = i;
                    matchCount++;
                } else {
                    final double chainage0 = left.getChainage(insertPoint - 1);
                    final double chainage1 = left.getChainage(insertPoint);
                    leftIndex[matchCount] = insertPoint - 1;
                    rightIndex[matchCount] = i;
                    double totalDistance = chainage1 - chainage0;
                    // Each weight falls as distance grows. With left chainages 10 and 30 and a
                    // right chainage of 15, totalDistance is 20, so the lower point gets
                    // (30-15)/20 = 0.75 and the upper one (15-10)/20 = 0.25.
                    leftWeight[matchCount++] = (chainage1 - midChainage) / totalDistance;

                    leftIndex[matchCount] = insertPoint;
                    rightIndex[matchCount] = i;
                    leftWeight[matchCount] = (midChainage - chainage0) / totalDistance;
                    assert Math.abs(leftWeight[matchCount] + leftWeight[matchCount - 1] - 1) < 1e-4;
                    matchCount++;
                }
            }
        }
        // All three arrays are cut to matchCount, so the map holds one entry per match and none of
        // the spare capacity.
        return new IndexMap(Clasz.ints.resizeArray(leftIndex, matchCount), Clasz.ints.resizeArray(rightIndex, matchCount), Clasz.doubles.resizeArray(leftWeight, matchCount));
    }
}
