/*
 * Wraps an array of two or more shorts as a read-only list, comparing by content through
 * fastEquals with a hash computed by calculateHashCode.
 */
package nl.ixvodex.util;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

final class ShortUnmodifiableArray extends CachedHashCode<ShortUnmodifiableArray> implements ShortUnmodifiableList
{
    private static final Clasz<ShortUnmodifiableArray> clasz = Clasz.get(ShortUnmodifiableArray.class);
    private final short[] array;

    ShortUnmodifiableArray(short[] array)
    {
        // list and listUnsafe send zero and one element to the empty and single forms, so this
        // class receives only two or more.
        assert array.length > 1;
        this.array = ObjectUtils.unsafe(array);
    }

    @Override
    public int size() { return array.length; }

    @Override
    public short get(int i) { return array[i]; }

    @Override
    public boolean contains(short value) { return ShortArrayUtils.contains(array, value); }

    @Override
    public boolean fastEquals(@Nullable ShortUnmodifiableArray arrayList)
    {
        if (this == arrayList)
            return true;

        if (arrayList == null)
            return false;

        // Unequal hashes rule out equality before the element-by-element comparison.
        if (this.hashCode() != arrayList.hashCode())
            return false;

        return Arrays.equals(this.array, arrayList.array);
    }

    @Override
    protected int calculateHashCode()
    {
        return Arrays.hashCode(array);
    }

    @Override
    public String toString()
    {
        // Up to three values are listed, as in short{1, 2, 3}; longer arrays show only their
        // length, as in short[4].
        if (array.length <= 3)
            return String.format("short{%s}", TextUtils.join(ShortArrayUtils.box(array), ", "));
        else
            return String.format("short[%d]", array.length);
    }

    @Override
    public long getMemorySize()
    {
        return MemorySizeUtils.isAlreadyCounted(this) ? 0 :
                clasz.getShallowMemorySize() +
                        MemorySizeUtils.sizeOf(array);
    }
}
