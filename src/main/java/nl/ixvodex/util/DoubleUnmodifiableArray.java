package nl.ixvodex.util;

import java.util.Arrays;
import java.util.stream.DoubleStream;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable implementation of {@link DoubleUnmodifiableList} based on an array of items. This
 * class is used from {@link DoubleUnmodifiableList},
 * which is used externally. Therefore, this class is uninteresting to the outside world except
 * for its {@link #equals(Object)} and {@link #hashCode} behavior.
 * Notice that the items of the array should never be exposed externally.
 */
final class DoubleUnmodifiableArray
        extends CachedHashCode<DoubleUnmodifiableArray>
        implements DoubleUnmodifiableList {
    private static final Clasz<DoubleUnmodifiableArray> clasz = Clasz.get(DoubleUnmodifiableArray.class);
    private final double[] array;

    DoubleUnmodifiableArray(final double[] array) {
        // Empty and single-value lists use other types, so at least two values are held here. This
        // is checked only when assertions are enabled.
        assert array.length > 1;
        // Held without copying; whoever passed the array must not modify it afterwards.
        this.array = ObjectUtils.unsafe(array);
    }

    @Override
    public int size() {
        return array.length;
    }

    @Override
    public double get(final int index) {
        return array[index];
    }

    @Override
    public boolean contains(final double value) {
        return DoubleArrayUtils.contains(array, value);
    }

    @Override
    public DoubleStream stream() {
        return Arrays.stream(array);
    }

    @Override
    public boolean fastEquals(final @Nullable DoubleUnmodifiableArray other) {
        if (this == other) return true;
        if (other == null) return false;
        // The cached hash rejects most unequal arrays before the element comparison.
        if (this.hashCode() != other.hashCode()) return false;
        return Arrays.equals(this.array, other.array);
    }

    @Override
    protected int calculateHashCode() {
        return Arrays.hashCode(array);
    }

    @Override
    public String toString() {
        // Up to three values are listed. Longer arrays show only their length, e.g. "double[5]".
        return array.length <= 3
                ? String.format("double{%s}", TextUtils.join(DoubleArrayUtils.box(array), ", "))
                : String.format("double[%d]", array.length);
    }

    @Override
    public long getMemorySize() {
        // An instance that was already counted adds nothing, so shared instances are not counted
        // twice.
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
        return clasz.getShallowMemorySize() +
                MemorySizeUtils.sizeOf(array);
    }
}
