package nl.ixvodex.util;

import javax.annotation.Nonnull;

/**
 * The short array builder collects short values and builds a short array from them.
 */
public final class ShortArrayBuilder extends ShortArrayOrListBuilder {
    /**
     * Constructs a short array containing the added shorts. Call clear() before reusing the builder.
     */
    @Nonnull
    public final short[] build() {
        // Only a builder that stored at least one full chunk must be cleared before reuse.
        return buildArray();
    }
}
