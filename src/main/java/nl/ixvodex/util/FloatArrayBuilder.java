package nl.ixvodex.util;

/**
 * A replacement for {@link java.util.List} of floats which can be transformed to a float[].
 *
 */
public final class FloatArrayBuilder extends FloatArrayOrListBuilder {
    /**
     * Once build has returned a result made from several chunks, call clear before using this
     * builder again.
     */
    public float[] build() {
        return super.buildArray();
    }
}
