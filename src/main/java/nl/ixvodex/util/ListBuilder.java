/*
 * Builds an UnmodifiableList through the inherited buildList of the builder base.
 */
package nl.ixvodex.util;

public final class ListBuilder<T> extends ArrayOrListBuilder<T> {

    ListBuilder(Clasz<T> clasz) {
        super(clasz);
    }

    public UnmodifiableList<T> build() {
        return super.buildList();
    }
}
