package nl.ixvodex.util;

/**
 * A class that implements an interface <code>Duplicable&lt;T&gt;</code> can create a duplicate of itself. A duplicate
 * has the same state as the original, but is a different instance.
 *
 * @param <T> type of the duplicate
 */
public interface Duplicable<T> {

    /**
     * Returns a duplicate of this instance.
     *
     * @return a duplicate instance
     */
    T duplicate();
}
