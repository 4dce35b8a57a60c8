/*
 * Holds one int and answers every list call from it: size is fixed at 1, get accepts only index 0,
 * contains and equals compare that value, and stream and toString yield just it.
 */
package nl.ixvodex.util;

import java.util.stream.IntStream;

/**
 * Read-only list of exactly one int.
 */
final class IntUnmodifiableSingle implements IntUnmodifiableList {
    private static final Clasz<IntUnmodifiableSingle> clasz = Clasz.get(IntUnmodifiableSingle.class);
    private final int element;

    IntUnmodifiableSingle(int element) {
        this.element = element;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public int get(int index) {
        // Only index 0 is valid.
        if (index != 0) throw new IndexOutOfBoundsException("index != 0");
        return element;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality needs the exact same class, so another list type holding the same single value
        // is not equal; hashCode agrees because both use only element.
        if (o == null || getClass() != o.getClass()) return false;
        return element == ((IntUnmodifiableSingle) o).element;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(element);
    }

    @Override
    public boolean contains(int value) {
        return element == value;
    }

    @Override
    public IntStream stream() {
        return IntStream.of(element);
    }

    @Override
    public String toString() {
        return Integer.toString(element);
    }

    @Override
    public long getMemorySize() {
        // Returns 0 when MemorySizeUtils reports this instance as already counted, so repeated
        // references add its size only once.
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
        return clasz.getShallowMemorySize();
    }
}
