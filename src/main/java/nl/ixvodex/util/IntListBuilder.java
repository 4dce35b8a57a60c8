package nl.ixvodex.util;

/**
 * The constructor is package-private. Instances come from IntegerClasz.newListBuilder().
 */
public final class IntListBuilder extends IntArrayOrListBuilder {
    IntListBuilder() { }

    public IntUnmodifiableList build() {
        return super.buildList();
    }
}
