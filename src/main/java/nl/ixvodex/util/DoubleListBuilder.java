/*
 * Builder whose build step returns the unmodifiable list produced by the inherited buildList.
 */
package nl.ixvodex.util;

/**
 * Builder for {@link DoubleUnmodifiableList}.
 */
public final class DoubleListBuilder extends DoubleArrayOrListBuilder {
    DoubleListBuilder() {
        super();
    }

    public DoubleUnmodifiableList build() {
        return super.buildList();
    }
}
