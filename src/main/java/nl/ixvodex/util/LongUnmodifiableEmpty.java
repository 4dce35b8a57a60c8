/*
 * Provides one shared empty long list: the private constructor leaves INSTANCE as the only object,
 * and every query answers as for zero elements.
 */
package nl.ixvodex.util;

import java.util.stream.LongStream;

final class LongUnmodifiableEmpty implements LongUnmodifiableList {

    static final LongUnmodifiableEmpty INSTANCE = new LongUnmodifiableEmpty();

    private LongUnmodifiableEmpty() {
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public long get(final int index) {
        // Every index fails, 0 included, because size is 0.
        throw new IndexOutOfBoundsException("empty list");
    }

    @Override
    public boolean contains(final long value) {
        return false;
    }

    @Override
    public LongStream stream() {
        return LongStream.empty();
    }

    @Override
    public long getMemorySize() {
        return 0;
    }

    @Override
    public String toString() {
        return "empty of long";
    }
}
