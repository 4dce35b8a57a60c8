/*
 * Holds one double as a read-only list: the size is fixed at 1, get accepts only index 0, and
 * equality, hashing, streaming and text all come from the single stored element.
 */
package nl.ixvodex.util;

import java.util.stream.DoubleStream;

/**
 * Read-only list of exactly one double.
 */
final class DoubleUnmodifiableSingle implements DoubleUnmodifiableList {
    private static final Clasz<DoubleUnmodifiableSingle> clasz = Clasz.get(DoubleUnmodifiableSingle.class);
    private final double element;

    DoubleUnmodifiableSingle(double element) {
        this.element = element;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public double get(int index) {
        // Only index 0 is valid.
        if (index != 0) throw new IndexOutOfBoundsException("index != 0");
        return element;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Bitwise, as Arrays.equals(double[], double[]) compares the elements of longer lists.
        return Double.doubleToLongBits(element) == Double.doubleToLongBits(((DoubleUnmodifiableSingle) o).element);
    }

    /**
     * Double.hashCode uses the same bit pattern that equals compares, so equal lists share a hash;
     * 0.0 and -0.0 differ in both, even though contains treats them as equal.
     */
    @Override
    public int hashCode() {
        return Double.hashCode(element);
    }

    @Override
    public boolean contains(double value) {
        // The == comparison means NaN is never contained.
        return element == value;
    }

    @Override
    public DoubleStream stream() {
        return DoubleStream.of(element);
    }

    @Override
    public String toString() {
        return Double.toString(element);
    }

    @Override
    public long getMemorySize() {
        // Yields 0 when MemorySizeUtils reports this instance as already counted, otherwise the
        // shallow size taken from clasz.
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
        return clasz.getShallowMemorySize();
    }
}
