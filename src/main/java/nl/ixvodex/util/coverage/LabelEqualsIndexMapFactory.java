package nl.ixvodex.util.coverage;

import java.util.concurrent.ConcurrentMap;

import nl.ixvodex.util.IndexMap;

/**
 * Index maps that join the cells of two geometries by equal labels.
 */
public final class LabelEqualsIndexMapFactory {

    private LabelEqualsIndexMapFactory() {
    }

    /**
     * Maps every dst cell to the src cell that carries the same label. A dst cell without a label,
     * or with a label src does not have, gets src index -1. The map is kept in cache under dst, so
     * the caller's cache decides how long it lives.
     */
    public static IndexMap get(Geometry src, Geometry dst, ConcurrentMap<Geometry, IndexMap> cache) {
        IndexMap res = cache.get(dst);
        if (res != null) return res;

        int[] srcIndices = new int[dst.size()];
        for (int i = 0; i < srcIndices.length; i++) {
            String label = dst.getLabel(i);
            srcIndices[i] = label == null ? -1 : src.indexOfLabel(label);
        }
        res = new IndexMap(srcIndices);
        cache.put(dst, res);
        return res;
    }
}
