/*
 * Builds a long[] through the inherited buildArray of the builder base.
 */
package nl.ixvodex.util;

public final class LongArrayBuilder extends LongArrayOrListBuilder {

    public long[] build() {
        return super.buildArray();
    }
}
