/*
 * Read-only long list holding exactly one value, answering size, get, contains and stream from
 * that single field.
 */
package nl.ixvodex.util;

import java.util.stream.LongStream;

final class LongUnmodifiableSingle implements LongUnmodifiableList {
    private static final Clasz<LongUnmodifiableSingle> clasz = Clasz.get(LongUnmodifiableSingle.class);
    private final long element;

    LongUnmodifiableSingle(long element) {
        this.element = element;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public long get(int index) {
        // Only index 0 exists; any other index throws, as in a one-element list.
        if (index != 0) throw new IndexOutOfBoundsException("index != 0");
        return element;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equal only to another instance of this exact class with the same value; another list
        // type holding the same single value compares unequal.
        if (o == null || getClass() != o.getClass()) return false;
        return element == ((LongUnmodifiableSingle) o).element;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(element);
    }

    @Override
    public boolean contains(long value) {
        return element == value;
    }

    @Override
    public LongStream stream() {
        return LongStream.of(element);
    }

    @Override
    public String toString() {
        return Long.toString(element);
    }

    @Override
    public long getMemorySize() {
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
        return clasz.getShallowMemorySize();
    }
}
