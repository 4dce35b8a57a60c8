package nl.ixvodex.util;

/**
 * Assists in efficiently building int arrays using chunks and array copy operations.
 *
 * Adding an element costs amortized O(1).
 *
 * Call {@link #build} to get the finished int array.
 */
public final class IntArrayBuilder extends IntArrayOrListBuilder {

    //---------------------------------------------------------------------
    // Construction
    //---------------------------------------------------------------------

    IntArrayBuilder() {
    }

    //---------------------------------------------------------------------
    // Public
    //---------------------------------------------------------------------

    public int[] build() {
        // After a build that merged chunks, every call except toString() throws until clear() is
        // called.
        return buildArray();
    }
}
