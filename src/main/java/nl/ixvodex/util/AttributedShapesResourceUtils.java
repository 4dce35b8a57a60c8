/*
 * Loads every shape of a resource that has exactly one tile, over unbounded extents, retrying when
 * a load gives nothing.
 */
package nl.ixvodex.util;

import java.io.IOException;

public final class AttributedShapesResourceUtils {
    private AttributedShapesResourceUtils() {}

    public static AttributedShapes getSingleTiledResourceShapes(AttributedShapesResource resource) throws Exception {
        // Fails before any loading unless the resource reports exactly one tile.
        Arguments.require.equals(1, resource.getTileCount());
        resource.updateCache(0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        AttributedShapes attributedShapes = resource.load(0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        if (attributedShapes != null) return attributedShapes;

        // A null load counts as a failed attempt; the cache update and load are repeated, three
        // attempts in all.
        resource.updateCache(0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        attributedShapes = resource.load(0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        if (attributedShapes != null) return attributedShapes;

        resource.updateCache(0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        attributedShapes = resource.load(0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        // After three null results, the IOException names the resource through its toString.
        if (attributedShapes == null) throw new IOException("Failed to load " + resource);

        return attributedShapes;
    }
}
