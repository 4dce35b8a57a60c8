/*
 * Creates, resizes and fills int arrays, and wraps them as unmodifiable int lists; it holds no
 * per-instance state, and its constructor is package-private. Every zero-length result is one
 * shared empty array. The mapping and filtering builders start from that empty array when they
 * cannot know how many values they will keep. They grow it through ensureCapacity as each value is
 * accepted, then trim it to the exact count with resizeArray. Builders that know the count up
 * front allocate that length once and fill it by index.
 */
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.function.IntPredicate;
import nl.ixvodex.util.function.IntSupplier;
import nl.ixvodex.util.function.ToIntBiFunction;
import nl.ixvodex.util.function.ToIntFunction;

@Immutable
public final class IntegerClasz {
    /**
     * Shared by every zero-length result, so a caller asking for size 0 gets this same instance
     * each time, never a distinct array.
     */
    private static final int[] EMPTY_ARRAY = new int[0];

    IntegerClasz() { // package internal
    }

    public long getShallowMemorySize() {
        return 4;
    }

    @Nonnull
    public int[] emptyArray() {
        return EMPTY_ARRAY;
    }

    @Nonnull
    public int[] newArray(int size) {
        // Size 0 returns the shared empty array. A negative size reaches new int[] and throws
        // NegativeArraySizeException there.
        if (size == 0) return emptyArray();
        try {
            return new int[size];
        } catch (OutOfMemoryError e) {
            // The new error's message carries the requested size and the original message, but the
            // original error is not attached as its cause.
            throw new OutOfMemoryError("not enough memory to create array of " + size + " " + e.getMessage());
        }
    }

    public IntArrayBuilder newArrayBuilder() {
        return new IntArrayBuilder();
    }

    public IntListBuilder newListBuilder() {
        return new IntListBuilder();
    }

    public IntUnmodifiableList emptyList() {
        return IntUnmodifiableEmpty.INSTANCE;
    }

    public IntUnmodifiableList list(final int... values) {
        if (values.length == 0) return IntUnmodifiableEmpty.INSTANCE;
        if (values.length == 1) return new IntUnmodifiableSingle(values[0]);
        // list copies values first, so later writes to the caller's array are not passed in;
        // listUnsafe below hands over the array itself.
        return new IntUnmodifiableArray(copyOfArray(values));
    }

    public IntUnmodifiableList listUnsafe(final int[] array) {
        if (array.length == 0) return IntUnmodifiableEmpty.INSTANCE;
        if (array.length == 1) return new IntUnmodifiableSingle(array[0]);
        return new IntUnmodifiableArray(array);
    }

    public SparseIntArray newSparseArray(int size) {
        return new SparseIntArray(size);
    }

    @Nonnull
    public <E extends Throwable> int[] withInitial(final int size, final IntSupplier<E> supplier) throws E {
        if (size == 0) return emptyArray();
        final int[] array = newArray(size);
        // The supplier is called once per index, from 0 upward. If it throws, the partly filled
        // array is dropped and the exception propagates to the caller.
        for (int i = 0; i < size; i++) array[i] = supplier.getAsInt();
        return array;
    }

    @Nonnull
    public int[] resizeArray(final int[] oldArray, final int newSize) {
        Arguments.require.notNull(oldArray).notNegative(newSize);
        if (newSize == 0) return emptyArray();

        final int oldSize = oldArray.length;
        // An unchanged length returns the input array itself, not a copy.
        if (oldSize == newSize) return oldArray;

        final int[] newArray = newArray(newSize);
        // Shrinking keeps the first newSize values; growing copies all old values and leaves the
        // rest zero, e.g. [1,2,3] resized to 5 gives [1,2,3,0,0].
        final int copySize = (newSize < oldSize) ? newSize : oldSize;
        if (copySize > 0) IntArrayUtils.arraycopy(oldArray, 0, newArray, 0, copySize);
        return newArray;
    }

    @Nonnull
    public int[] ensureCapacity(final int[] data, final int size) {
        // dataSize is taken as data.length, so the whole array is copied when it has to grow.
        return ensureCapacity(data, data.length, size);
    }

    @Nonnull
    public int[] ensureCapacity(final int[] data, final int dataSize, final int requiredCapacity) {
        return ensureCapacity(data, dataSize, requiredCapacity, 0);
    }

    @Nonnull
    public int[] ensureCapacity(final int[] data, final int dataSize, final int requiredCapacity, final int fill) {
        Arguments.require.notNull(data);
        // An array that is already large enough comes back untouched, so fill is not applied to
        // it.
        if (data.length >= requiredCapacity) return data;

        // Resize.
        int newCapacity = requiredCapacity * 3 / 2 + 1; // bump up by half.
        // If requiredCapacity*3 overflows int the result turns negative, and the capacity falls
        // back to exactly requiredCapacity.
        if (newCapacity < requiredCapacity) newCapacity = requiredCapacity;
        final int[] array2 = newArray(newCapacity);
        IntArrayUtils.arraycopy(data, 0, array2, 0, dataSize);
        // Only the slots after the copied data receive fill; with fill 0 they keep the zeros a new
        // int array already holds.
        if (fill != 0) IntArrayUtils.fill(array2, dataSize, newCapacity - dataSize, fill);
        return array2;
    }

    @Nonnull
    public int[] copyOfArray(final int[] array) {
        return copyOfArrayRange(array, 0, array.length);
    }

    @Nonnull
    public int[] copyOfArrayRange(final int[] array, final int startIndex, final int endIndex) {
        return copyOfArrayRange(array, startIndex, endIndex, endIndex);
    }

    @Nonnull
    public int[] copyOfArrayRange(final int[] array, final int startIndex, final int endIndex, final int endIndex2) {
        // A result length of 0 returns the shared empty array without reading the source.
        if (endIndex2 == 0) return emptyArray();
        final int[] newArray = newArray(endIndex2);
        // Copies endIndex elements, beginning at startIndex, into a result of length endIndex2;
        // any slots after them stay zero.
        IntArrayUtils.arraycopy(array, startIndex, newArray, 0, endIndex);
        return newArray;
    }

    @Nonnull
    public <I, E1 extends Throwable, E2 extends Throwable> int[] newArrayFromMappedWhere(final I[] items, final ToIntFunction<I, E1> mapper, final IntPredicate<E2> filter) throws E1, E2 {
        int[] values = EMPTY_ARRAY;
        int size = 0;
        for (I item : items) {
            int value = mapper.applyAsInt(item);
            if (filter.test(value)) {
                // Traced capacity: the first accepted value grows it 0→2, the third grows 2→5, and
                // the sixth grows 5→10. resizeArray then trims it, so 4 kept values in capacity 5
                // give an array of length 4.
                values = ensureCapacity(values, Math.min(size + 1, items.length));
                values[size++] = value;
            }
        }
        return resizeArray(values, size);
    }

    @Nonnull
    public <I, E extends Throwable> int[] newArrayFromMapped(final I[] items, final ToIntFunction<I, E> mapper) throws E {
        // The result length is known up front; size ends equal to items.length, so resizeArray
        // returns the same array.
        final int[] values = newArray(items.length);
        int size = 0;
        for (I item : items) {
            int value = mapper.applyAsInt(item);
            values[size++] = value;
        }
        return resizeArray(values, size);
    }

    @Nonnull
    public <I, E1 extends Throwable, E2 extends Throwable> int[] newArrayFromMappedWhere(final UnmodifiableList<I> list, final ToIntFunction<I, E1> mapper, final IntPredicate<E2> filter) throws E1, E2 {
        int[] values = EMPTY_ARRAY;
        int size = 0;
        // The size is read once, so the list must not change while the method runs.
        final int nSize = list.size();
        for (int i = 0; i < nSize; i++) {
            int value = mapper.applyAsInt(list.get(i));
            if (filter.test(value)) {
                values = ensureCapacity(values, Math.min(size + 1, nSize));
                values[size++] = value;
            }
        }
        return resizeArray(values, size);
    }

    @Nonnull
    public <I, E extends Throwable> int[] newArrayFromMapped(final UnmodifiableList<I> list, final ToIntFunction<I, E> mapper) throws E {
        final int[] values = newArray(list.size());
        int size = 0;
        for (int i = 0; i < values.length; i++) {
            int value = mapper.applyAsInt(list.get(i));
            values[size++] = value;
        }
        return resizeArray(values, size);
    }

    @Nonnull
    public <I, E extends Throwable> int[] newArrayFromMapped(final Iterable<I> iterable, final ToIntFunction<I, E> mapper) throws E {
        int[] values;
        int size = 0;

        // ArrayList fast path: its size is known, so the array is allocated once and read with
        // indexed get.
        if (iterable instanceof ArrayList) {
            final ArrayList<I> list = (ArrayList<I>) iterable;
            values = newArray(list.size());
            for (int i = 0, n = list.size(); i < n; i++) {
                int value = mapper.applyAsInt(list.get(i));
                values[size++] = value;
            }
            return resizeArray(values, size);
        }

        values = EMPTY_ARRAY;
        for (I value0 : iterable) {
            int value = mapper.applyAsInt(value0);
            // A general Iterable gives no size up front, so the requested capacity is not capped.
            // The array grows by half whenever it runs out of room.
            values = ensureCapacity(values, size + 1);
            values[size++] = value;
        }
        return resizeArray(values, size);
    }

    @Nonnull
    public <K, V, E extends Throwable> int[] newArrayFromKeyValues(final Map<K, V> map, final ToIntBiFunction<K, V, E> mapper) throws E {
        int[] values = EMPTY_ARRAY;
        int size = 0;
        final int nSize = map.size();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            int value = mapper.applyAsInt(entry.getKey(), entry.getValue());
            values = ensureCapacity(values, Math.min(size + 1, nSize));
            values[size++] = value;
        }
        return resizeArray(values, size);
    }

    private static int newCapacity(final int size) {
        // Sizes 0 and 1 come back unchanged; otherwise, e.g., 10 becomes 10*3/2+1 = 16. On
        // overflow the result falls back to size.
        if (size <= 1) return size;
        int newSize = size * 3 / 2 + 1; // bump up by half.
        if (newSize < size) newSize = size; // handle overflow
        return newSize;
    }

    @Nonnull
    public <I, E1 extends Throwable, E2 extends Throwable> int[] newArrayFromWhere(final Iterable<? extends I> iterable, final ToIntFunction<I, E1> mapper, final IntPredicate<E2> filter) throws E1, E2 {
        int[] values = EMPTY_ARRAY;
        int size = 0;

        if (iterable instanceof ArrayList) {
            final ArrayList<I> list = (ArrayList<I>) iterable;
            final int nSize = list.size();
            for (int i = 0; i < nSize; i++) {
                int value = mapper.applyAsInt(list.get(i));
                if (filter.test(value)) {
                    values = ensureCapacity(values, Math.min(size + 1, nSize));
                    values[size++] = value;
                }
            }
            return resizeArray(values, size);
        }

        for (I value0 : iterable) {
            int value = mapper.applyAsInt(value0);
            // A rejected value skips the growth step, so rejections allocate nothing.
            if (!filter.test(value)) continue;
            values = ensureCapacity(values, size + 1);
            values[size++] = value;
        }
        return resizeArray(values, size);
    }

    @Nonnull
    public int[] newArrayFrom(IntUnmodifiableList list) {
        // A null list yields the empty array instead of an exception.
        if (list == null)
            return emptyArray();
        int[] values = newArray(list.size());
        final int nSize = list.size();
        for (int i = 0; i < nSize; i++) {
            values[i] = list.get(i);
        }
        return values;
    }

    @Nonnull
    public int[] newArrayFrom(int[] array, int[] indices) {
        int[] values = newArray(indices.length);
        for (int i = 0; i < values.length; i++) {
            // Gathers values: result[i] = array[indices[i]]. Indices may repeat or come in any
            // order; an index out of range throws ArrayIndexOutOfBoundsException.
            values[i] = array[indices[i]];
        }
        return values;
    }

    @Nonnull
    public <E extends Throwable> int[] newArrayFromWhere(final int[] iterable, final IntPredicate<E> filter) throws E {
        int[] values = EMPTY_ARRAY;
        int size = 0;

        for (int value : iterable) {
            if (!filter.test(value)) continue;
            values = ensureCapacity(values, Math.min(size + 1, iterable.length));
            values[size++] = value;
        }
        return resizeArray(values, size);
    }

    @Nonnull
    public int[] join(final int[] array1, final int[] array2) {
        // array1's values come first, then array2's, e.g. [1,2] and [3] give [1,2,3].
        final int[] array3 = newArray(array1.length + array2.length);
        IntArrayUtils.arraycopy(array1, 0, array3, 0, array1.length);
        IntArrayUtils.arraycopy(array2, 0, array3, array1.length, array2.length);
        return array3;
    }

    @Nonnull
    public int[] join(final int[]... arrays) {
        Arguments.require.notNull(arrays);
        // The result is allocated once from IntArrayUtils.countElements over all the arrays, then
        // filled by IntArrayUtils.arraycopy.
        int[] joined = newArray(IntArrayUtils.countElements(arrays));
        IntArrayUtils.arraycopy(arrays, joined);
        return joined;
    }
}
