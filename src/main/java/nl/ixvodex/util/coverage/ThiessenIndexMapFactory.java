/*
 * Builds an IndexMap that spreads each polygon of one geometry over the points of another by
 * nearest-point sampling. For every polygon, grid-cell centers inside it are taken as samples, and
 * each sample is assigned to its nearest source point through ScatteredPointSearcher. The share of
 * samples per point becomes that point's weight for the polygon. Finished maps are cached per
 * point-geometry key, polygon-geometry key and target datum, and sample clouds per polygon key and
 * datum when the polygon is Keyable.
 */
package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Cache;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.Keyable;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.TripleKey;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;

public final class ThiessenIndexMapFactory {
    /**
     * Both caches are static and shared by every caller of this factory.
     */
    private static final Cache<TripleKey<Key, Key, GeoDatum>, IndexMap> CACHE = new Cache<>();
    private static final Cache<CompoundKey<Key, GeoDatum>, Box<double[], double[]>> POINT_CLOUD_CACHE = new Cache<>();

    private ThiessenIndexMapFactory() {
    }

    public static IndexMap create(final Geometry src, final Geometry srcPolygons, final GeoDatum dstGeoDatum) {
        Arguments.require
                .notNull(src)
                .notNull(srcPolygons)
                .notNull(dstGeoDatum)
                .isTrue(GeometryType::hasPolygons, srcPolygons.getType());

        if (src.getType().isRegularGrid()) {
            throw new IllegalArgumentException("src.getType().isRegularGrid(), use the AreaIndexMapFactory instead");
        }

        // Reuse depends on the toKey values of both geometries; the two size functions let the
        // cache measure each key and value.
        return CACHE.computeIfAbsent(new TripleKey<>(src.toKey(), srcPolygons.toKey(), dstGeoDatum),
                () -> compute(src, srcPolygons, dstGeoDatum),
                TripleKey::getMemorySize,
                IndexMap::getMemorySize
        );
    }

    private static IndexMap compute(final Geometry src, final Geometry srcPolygons, final GeoDatum dstGeoDatum) {
        final ScatteredPointSearcher searcher = new ScatteredPointSearcher(src, dstGeoDatum, false);
        final EditableGeoMultiPoint tmpPoly = new EditableGeoMultiPoint(10);
        // Tally of samples nearest each source point, cleared before each polygon.
        final int[] srcCellCount = new int[src.size()];
        // One-element output holders the searcher fills for the single nearest hit, reused across
        // all samples.
        final int[] nearestIndex = new int[1];
        final double[] nearestSqrDistance = new double[1];
        // Sized for the case where every polygon touches every source point, then trimmed to n
        // entries when the map is built.
        final int[] dstIndices = new int[src.size() * srcPolygons.size()];
        final int[] srcIndices = new int[src.size() * srcPolygons.size()];
        final double[] srcWeights = new double[src.size() * srcPolygons.size()];
        int n = 0;


        final int size = srcPolygons.size();
        for (int i = 0; i < size; i++) {
            // Checks for interruption once every 100 polygons, so a long run can be cancelled.
            if (i % 100 == 0) ThreadUtils.checkInterrupted();

            final GeoMultiPoint polygon = srcPolygons.getPolygon(i, tmpPoly);
            final Box<double[], double[]> points = getPointCloud(polygon, dstGeoDatum);

            final double[] xs = points.getObject0();
            final double[] ys = points.getObject1();

            assert xs.length <= 2000;
            assert xs.length == ys.length;

            Arrays.fill(srcCellCount, 0);

            for (int j = 0; j < xs.length; j++) {
                // Each sample is credited to the one nearest source point; the assertion expects
                // exactly one hit.
                final int actual = searcher.findClosestPoints(xs[j], ys[j], 0.0, 1.0, 1.0, 0.0, Double.POSITIVE_INFINITY, 1, null, -1, nearestIndex, nearestSqrDistance, false);
                assert actual == 1;
                srcCellCount[nearestIndex[0]]++;
            }

            // Weights are counts over total samples, so one polygon's entries sum to 1. For
            // example, 60 of 80 samples nearest point 3 and 20 nearest point 7 give 0.75 and 0.25.
            // An empty polygon has no samples, so no entry is added and no division happens.
            final double divisor = IntArrayUtils.sum(srcCellCount);
            final int nn = srcCellCount.length;

            for (int j = 0; j < nn; j++) {
                final int count = srcCellCount[j];
                if (count != 0) {
                    // The destination index is the polygon and the source index is the point.
                    dstIndices[n] = i;
                    srcIndices[n] = j;
                    srcWeights[n] = count / divisor;
                    n++;
                }
            }
        }
        return new IndexMap(
                Clasz.ints.resizeArray(srcIndices, n),
                Clasz.ints.resizeArray(dstIndices, n),
                Clasz.doubles.resizeArray(srcWeights, n)
        );
    }

    private static Box<double[], double[]> getPointCloud(final GeoMultiPoint polygon, final GeoDatum geoDatum) {
        // Empty polygons get empty arrays and are not cached.
        if (polygon.isEmpty()) return new Box<>(Clasz.doubles.emptyArray(), Clasz.doubles.emptyArray());
        // Polygons that are not Keyable are sampled again on every call.
        if (!(polygon instanceof Keyable)) return createPointCloud(polygon, geoDatum);
        return POINT_CLOUD_CACHE.computeIfAbsent(new CompoundKey<>(((Keyable) polygon).toKey(), geoDatum), () -> createPointCloud(polygon, geoDatum), MemorySizeUtils::sizeOf, MemorySizeUtils::sizeOf);
    }

    private static Box<double[], double[]> createPointCloud(final GeoMultiPoint polygon, final GeoDatum geoDatum) {
        final GeoMultiPoint converted = polygon.convert(geoDatum);
        final RegularGridGeometry grid = toCoveringRegularGrid(converted);
        // Sums the covering grid onto the polygon. Its unique source indices are the grid cells
        // that overlap the polygon, and their centers become the samples.
        final IndexMap map =
                AreaIndexMapFactory.create(grid, new PolygonGeometry(converted), AreaIndexMapFactory.Type.SUM);

        final int size = map.getUniqueSrcIndicesCount();
        final double[] uniqueXs = new double[size];
        final double[] uniqueYs = new double[size];

        for (int i = 0; i < size; i++) {
            final int src = map.getUniqueSrcIndex(i);
            uniqueXs[i] = grid.getX(src);
            uniqueYs[i] = grid.getY(src);
        }
        return new Box<>(uniqueXs, uniqueYs);
    }

    private static RegularGridGeometry toCoveringRegularGrid(final GeoMultiPoint poly) {
        final double area = GeoPointUtils.getArea(poly);
        // Cell side is chosen so the polygon's area holds about 1000 cells. An area of 4,000,000
        // gives about 63.25, so a 2000 by 2000 box needs ceil(31.62) = 32 columns and 32 rows,
        // 1024 cells.
        double sampleSize = Math.sqrt(area / 1000.0);
        double x2 = poly.getMaxX();
        double y1 = poly.getMinY();
        double y2 = poly.getMaxY();
        double x1 = poly.getMinX();
        long columnCount = MathUtils.ceilToLong((x2 - x1) / sampleSize);
        long rowCount = MathUtils.ceilToLong((y2 - y1) / sampleSize);
        // A thin polygon can have a bounding box far larger than its area; the side is then reset
        // so the box holds about one million cells.
        if (columnCount * rowCount > 10_000_000) { // Limit to 10M cells
            sampleSize = Math.sqrt((x2 - x1) * (y2 - y1) / 1_000_000.0);
            columnCount = MathUtils.ceilToLong((x2 - x1) / sampleSize);
            rowCount = MathUtils.ceilToLong((y2 - y1) / sampleSize);
        }

        final GeoDatum geoDatum = poly.getGeoDatum();
        // Center of the top-left cell, half a cell in from min X and max Y.
        GeoPoint cellCenter = geoDatum.createXYZ(x1 + sampleSize / 2, y2 - sampleSize / 2, 0.00);
        return RegularGridGeometry.create(
                geoDatum,
                cellCenter,
                sampleSize, sampleSize,
                (int) rowCount, (int) columnCount
        );
    }
}
