/*
 * Provides an iterator that yields nothing, through one shared instance cast to any element type.
 */
package nl.ixvodex.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over nothing; one shared instance serves every element type.
 */
public final class EmptyIterator<T> implements Iterator<T> {
    private static final EmptyIterator<?> INSTANCE = new EmptyIterator<>();

    private EmptyIterator() {
    }

    /**
     * The cast cannot produce a wrong-typed element, since next only throws.
     */
    @SuppressWarnings("unchecked")
    public static <T> EmptyIterator<T> getInstance() {
        return (EmptyIterator<T>) INSTANCE;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public T next() {
        throw new NoSuchElementException();
    }
}
