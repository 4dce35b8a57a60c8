/*
 * Singleton empty int list: size and memory size are zero, lookups find nothing, indexing throws,
 * and streams yield no elements.
 */
package nl.ixvodex.util;

import java.util.stream.IntStream;

/**
 * Unmodifiable empty list of <code>int</code>
 */
final class IntUnmodifiableEmpty implements IntUnmodifiableList {
    /**
     * Sole instance, since the constructor is private.
     */
    static final IntUnmodifiableEmpty INSTANCE = new IntUnmodifiableEmpty();

    private IntUnmodifiableEmpty() {
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public int get(int index) {
        // Every index, even 0, is out of range because size is 0.
        throw new IndexOutOfBoundsException("empty list");
    }

    @Override
    public boolean contains(int value) {
        return false;
    }

    @Override
    public long getMemorySize() {
        return 0;
    }

    @Override
    public String toString() {
        return "empty of int";
    }

    @Override
    public IntStream stream() {
        return IntStream.empty();
    }
}
