/*
 * Read-only long list over an array of at least two elements, as asserted. The hash is computed by
 * Arrays.hashCode through CachedHashCode, and fastEquals rejects on differing hashes before
 * comparing contents.
 */
package nl.ixvodex.util;

import java.util.Arrays;
import java.util.stream.LongStream;

import org.jetbrains.annotations.Nullable;

final class LongUnmodifiableArray extends CachedHashCode<LongUnmodifiableArray> implements LongUnmodifiableList {
    private static final Clasz<LongUnmodifiableArray> clasz = Clasz.get(LongUnmodifiableArray.class);
    private final long[] array; // unsafe

    LongUnmodifiableArray(long[] array) {
        assert array.length > 1;
        this.array = ObjectUtils.unsafe(array);
    }

    @Override
    public int size() {
        return array.length;
    }

    @Override
    public long get(int index) {
        return array[index];
    }

    @Override
    public boolean contains(long value) {
        return LongArrayUtils.contains(array, value);
    }

    @Override
    public LongStream stream() {
        return Arrays.stream(array);
    }

    @Override
    public boolean fastEquals(@Nullable LongUnmodifiableArray other) {
        if (this == other) return true;
        if (other == null) return false;
        // Unequal hashes prove inequality cheaply; equal hashes still need the full element
        // comparison.
        if (hashCode() != other.hashCode()) return false;
        return Arrays.equals(array, other.array);
    }

    @Override
    protected int calculateHashCode() {
        return Arrays.hashCode(array);
    }

    @Override
    public String toString() {
        // Up to three elements are printed, as long{1, 2, 3}; longer arrays show only their
        // length, as long[4].
        if (array.length <= 3) return String.format("long{%s}", TextUtils.join(LongArrayUtils.box(this.array), ", "));
        return String.format("long[%d]", array.length);
    }

    @Override
    public long getMemorySize() {
        // Contributes nothing when MemorySizeUtils reports this instance as already counted,
        // otherwise the object plus its array.
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
        return clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(array);
    }
}
