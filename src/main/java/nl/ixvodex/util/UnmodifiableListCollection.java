/*
 * Adapts an UnmodifiableList to AbstractCollection by giving it an iterator and a size, so the
 * inherited methods such as contains, toArray and stream read the list through index access. The
 * view holds the list itself, not a copy.
 */
package nl.ixvodex.util;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Read-only java.util.Collection view of an {@link UnmodifiableList}, e.g. for streams.
 */
public final class UnmodifiableListCollection<T> extends AbstractCollection<T> {
    private final UnmodifiableList<T> list;

    public UnmodifiableListCollection(UnmodifiableList<T> list) {
        this.list = list;
    }

    @Override
    public Iterator<T> iterator() {
        // The iterator has no remove, so the inherited removal methods fail.
        return new Iterator<T>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                return index < list.size();
            }

            @Override
            public T next() {
                if (index >= list.size()) throw new NoSuchElementException();
                return list.get(index++);
            }
        };
    }

    @Override
    public int size() {
        return list.size();
    }
}
