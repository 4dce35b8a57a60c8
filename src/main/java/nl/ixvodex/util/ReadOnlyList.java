/*
 * Declares a list contract that offers only queries and no mutating methods.
 */
package nl.ixvodex.util;

public interface ReadOnlyList<E> {

    int size();

    boolean isEmpty();

    boolean contains(E element);

    E get(int i);

}
