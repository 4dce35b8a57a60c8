/*
 * Makes Entry subclasses comparable: the final compareTo always delegates to compareToEntry, which
 * each subclass implements.
 */
package nl.ixvodex.util;

public abstract class ComparableEntry<T extends Entry<T>> extends Entry<T> implements Comparable<T> {
    public ComparableEntry(int capacity) {
        super(capacity);
    }

    @Override
    public final int compareTo(T entry) {
        return compareToEntry(entry);
    }

    public abstract int compareToEntry(T entry);
}
