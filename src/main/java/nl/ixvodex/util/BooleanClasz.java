package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.function.BiPredicate;
import nl.ixvodex.util.function.Predicate;

/**
 * Operations on boolean.
 */
@Immutable
public final class BooleanClasz {

    /**
     * A zero-length array has no elements to change, so one instance is handed out for every empty
     * result.
     */
    private static final boolean[] EMPTY_ARRAY = new boolean[0];

    /**
     * Constructor. See {@link nl.ixvodex.util.Clasz#booleans Clasz.booleans} for instantiation.
     */
    BooleanClasz() {
    }

    /**
     * Get the shallow memory size.
     *
     * @return shallow memory size
     */
    public long getShallowMemorySize() {
        return 1L;
    }

    /**
     * Returns shared zero length array.
     *
     * @return shared zero length array
     */
    public boolean[] emptyArray() {
        return EMPTY_ARRAY;
    }

    /**
     * Returns new array with given length or shared empty array if {@code length} is 0.
     *
     * @param length length of the array
     * @return new array
     * @throws OutOfMemoryError if array memory allocation failed.
     */
    public boolean[] newArray(final int length) {
        // A length of 0 returns the shared instance, so empty results from different calls are the
        // same object.
        if (length == 0) return emptyArray();
        try {
            return new boolean[length];
        } catch (final OutOfMemoryError e) {
            // Rethrows with the requested length added to the message, so the failing allocation
            // size is visible.
            throw new OutOfMemoryError("not enough memory to create array of " + length + " " + e.getMessage());
        }
    }

    /**
     * Returns new array builder.
     *
     * @return new array builder
     */
    public BooleanArrayBuilder newArrayBuilder() {
        return new BooleanArrayBuilder();
    }

    /**
     * Changes the length of given array and copies all elements in the resized array.
     *
     * @param array     source array
     * @param newLength the new length
     * @return new array of given length
     */
    public boolean[] resizeArray(final boolean[] array, final int newLength) {
        Arguments.require
            .notNull(array)
            .notNegative(newLength);

        // Any array resized to 0 comes back as the shared empty array.
        if (newLength == 0) return emptyArray();
        final int oldLength = array.length;
        // For an equal length the input array itself is returned, so writing to the result also
        // writes to the input.
        if (oldLength == newLength) return array;
        final boolean[] result = newArray(newLength);
        // Shrinking keeps the first newLength elements. Growing leaves the extra tail false.
        final int len = Math.min(newLength, oldLength);
        if (len > 0) BooleanArrayUtils.arraycopy(array, 0, result, 0, len);
        return result;
    }

    /**
     * Grows array if needed to given minimum capacity.
     *
     * @param array       source array
     * @param requiredCap minimum required capacity
     * @return grown array or the original if {@code array.length >= requiredCap}
     */
    public boolean[] ensureCapacity(final boolean[] array, final int requiredCap) {
        return ensureCapacity(array, array.length, requiredCap);
    }

    /**
     * Grows array if needed to given minimum capacity.
     *
     * @param array       source array
     * @param used        number of used values in the array. (0..used) will be copied to result array
     * @param requiredCap minimum required capacity
     * @return grown array or the original if {@code array.length >= requiredCap}
     */
    public boolean[] ensureCapacity(final boolean[] array, final int used, final int requiredCap) {
        return ensureCapacity(array, used, requiredCap, false);
    }

    /**
     * Grows array if needed to given minimum capacity.
     *
     * @param array       source array
     * @param used        number of used values in the array. (0..used) will be copied to result array
     * @param requiredCap minimum required capacity
     * @param emptyFill   fill empty values with TRUE if set, otherwise leave them FALSE
     * @return grown array or the original if {@code array.length >= requiredCap}
     */
    public boolean[] ensureCapacity(final boolean[] array, final int used, final int requiredCap, final boolean emptyFill) {
        // Already large enough: the same array is returned, and the used and emptyFill arguments
        // have no effect.
        if (array.length >= requiredCap) return array;
        final int newCap = newCapacity(requiredCap);
        final boolean[] result = newArray(newCap);
        // Only the first used elements are carried over. Slots from used up to the old length
        // start as false, or true with emptyFill.
        BooleanArrayUtils.arraycopy(array, 0, result, 0, used);
        // With emptyFill, every slot from used to the end of the new array is set to true.
        if (emptyFill) BooleanArrayUtils.fill(result, used, newCap - used, true);
        return result;
    }

    /**
     * Returns copy of given array with same length or shared empty array.
     *
     * @param array the array to copy
     * @return copy of given array with same length or shared empty array.
     */
    public boolean[] copyOfArray(final boolean[] array) {
        return copyOfArrayRange(array, 0, array.length);
    }

    /**
     * Returns copy of given array within given range or shared empty array.
     *
     * @param array    the array to copy
     * @param fromIncl start of range
     * @param toExcl   end of range.
     * @return copy of given array within given range or shared empty array.
     */
    public boolean[] copyOfArrayRange(final boolean[] array, final int fromIncl, final int toExcl) {
        return copyOfArrayRange(array, fromIncl, toExcl, toExcl);
    }

    /**
     * Returns copy of given array within given range or shared empty array.
     * The new array length may be larger. The rest of the array will be zero filled.
     *
     * @param array    the array to copy
     * @param fromIncl start of range
     * @param toExcl   end of range, also the number of elements copied
     * @param newSize  the size of the new array
     * @return copy of given array within given range or shared empty array.
     */
    public boolean[] copyOfArrayRange(final boolean[] array, final int fromIncl, final int toExcl, final int newSize) {
        // A newSize of 0 always yields the shared empty array, without reading the source.
        if (newSize == 0) return emptyArray();
        final boolean[] result = newArray(newSize);
        BooleanArrayUtils.arraycopy(array, fromIncl, result, 0, toExcl);
        return result;
    }

    /**
     * Creates new array from values in {@code source} that pass the {@code filter} after applying the {@code mapper}.
     *
     * @param source the source array
     * @param mapper the value mapping
     * @param filter the filter
     * @param <I>    the type to map
     * @param <E1>   the error to throw
     * @param <E2>   the error to throw
     * @return the filtered array grown to the last value that passed the filter
     * @throws E1 propagated from the {@code mapper}
     * @throws E2 propagated from the {@code filter}
     */
    public <I, E1 extends Throwable, E2 extends Throwable> boolean[] newArrayFromMappedWhere(final I[] source,
                                                                                             final Predicate<I, E1> mapper,
                                                                                             final Predicate<Boolean, E2> filter) throws E1, E2 {
        boolean[] result = Clasz.booleans.emptyArray();
        int count = 0;
        for (final I value : source) {
            final boolean mappedValue = mapper.test(value);
            final boolean include = filter.test(mappedValue);
            if (include) {
                // The requested capacity never exceeds source.length, but newCapacity may still
                // allocate a bit more. The resize after the loop trims the result to count.
                result = Clasz.booleans.ensureCapacity(result, Math.min(count + 1, source.length));
                result[count++] = mappedValue;
            }
        }
        // Trims to the number of accepted values. If nothing passed the filter, the shared empty
        // array is returned.
        result = Clasz.booleans.resizeArray(result, count);
        return result;
    }

    /**
     * Creates new array from values in {@code source} after applying the {@code mapper}.
     *
     * @param source the source array
     * @param mapper the value mapping
     * @param <I>    the type to map
     * @param <E>    the error to throw
     * @return never {@code null} array with size of ({@code source.length})
     * @throws E propagated from the {@code mapper}
     */
    public <I, E extends Throwable> boolean[] newArrayFromMapped(final I[] source,
                                                                 final Predicate<I, E> mapper) throws E {
        boolean[] result = Clasz.booleans.newArray(source.length);
        int count = 0;
        for (final I value : source) {
            final boolean mappedValue = mapper.test(value);
            result[count++] = mappedValue;
        }
        // Every element is mapped, so count equals source.length and resizeArray returns the same
        // array.
        result = Clasz.booleans.resizeArray(result, count);
        return result;
    }

    /**
     * Creates new array from values in {@code source} that pass the {@code filter}.
     *
     * @param source the source array
     * @param filter the filter
     * @param <E>    exception that the filter may throw
     * @return the filtered array grown to the last value that passed the filter
     * @throws E propagated from the {@code filter}
     */
    public <E extends Throwable> boolean[] newArrayFromWhere(final boolean[] source,
                                                             final Predicate<Boolean, E> filter) throws E {
        boolean[] result = Clasz.booleans.emptyArray();
        int count = 0;
        for (final boolean value : source) {
            final boolean include = filter.test(value);
            if (include) {
                result = Clasz.booleans.ensureCapacity(result, Math.min(count + 1, source.length));
                result[count++] = value;
            }
        }
        result = Clasz.booleans.resizeArray(result, count);
        return result;
    }

    /**
     * Creates new array from values in {@code source} that pass the {@code filter} after applying the {@code mapper}.
     *
     * @param source the source array
     * @param mapper the value mapping
     * @param filter the filter
     * @param <I>    the type to map
     * @param <E1>   the error to throw
     * @param <E2>   the error to throw
     * @return the filtered array grown to the last value that passed the filter
     * @throws E1 propagated from the {@code mapper}
     * @throws E2 propagated from the {@code filter}
     */
    public <I, E1 extends Throwable, E2 extends Throwable> boolean[] newArrayFromMappedWhere(final UnmodifiableList<I> source,
                                                                                             final Predicate<I, E1> mapper,
                                                                                             final Predicate<Boolean, E2> filter) throws E1, E2 {
        boolean[] result = Clasz.booleans.emptyArray();
        int count = 0;
        for (int i = 0, size = source.size(); i < size; i++) {
            final I value = source.get(i);
            final boolean mappedValue = mapper.test(value);
            final boolean include = filter.test(mappedValue);
            if (include) {
                result = Clasz.booleans.ensureCapacity(result, Math.min(count + 1, size));
                result[count++] = mappedValue;
            }
        }
        result = Clasz.booleans.resizeArray(result, count);
        return result;
    }

    /**
     * Creates new array from values in {@code source} after applying the {@code mapper}.
     *
     * @param source the source array
     * @param mapper the value mapping
     * @param <I>    the type to map
     * @param <E>    the error to throw
     * @return never {@code null} array with size of ({@code source.length})
     * @throws E propagated from the {@code mapper}
     */
    public <I, E extends Throwable> boolean[] newArrayFromMapped(final UnmodifiableList<I> source,
                                                                 final Predicate<I, E> mapper) throws E {
        boolean[] result = Clasz.booleans.newArray(source.size());
        int count = 0;
        // Iterates up to the size read before the loop, which is result.length.
        for (int i = 0; i < result.length; i++) {
            final I value = source.get(i);
            final boolean mappedValue = mapper.test(value);
            result[count++] = mappedValue;
        }
        result = Clasz.booleans.resizeArray(result, count);
        return result;
    }

    /**
     * Creates new array from values in {@code source} after applying the {@code mapper}.
     *
     * @param source the source array
     * @param mapper the value mapping
     * @param <I>    the type to map
     * @param <E>    the error to throw
     * @return never {@code null} array with size of ({@code source.length})
     * @throws E propagated from the {@code mapper}
     */
    public <I, E extends Throwable> boolean[] newArrayFromMapped(final Iterable<I> source,
                                                                 final Predicate<I, E> mapper) throws E {
        int count = 0;
        boolean[] result;
        // For an ArrayList the size is known, so the array is allocated once and filled by index.
        // Other Iterables grow one value at a time.
        if (source instanceof ArrayList) {
            final ArrayList<I> arrayList = (ArrayList<I>) source;
            result = Clasz.booleans.newArray(arrayList.size());
            for (int i = 0, size = arrayList.size(); i < size; i++) {
                final I value = arrayList.get(i);
                final boolean mappedValue = mapper.test(value);
                result[count++] = mappedValue;
            }
            result = Clasz.booleans.resizeArray(result, count);
        } else {
            result = Clasz.booleans.emptyArray();
            for (final I value : source) {
                final boolean mappedValue = mapper.test(value);
                // The size is unknown here, so the requested capacity is not capped. growth
                // follows newCapacity.
                result = Clasz.booleans.ensureCapacity(result, count + 1);
                result[count++] = mappedValue;
            }
            result = Clasz.booleans.resizeArray(result, count);
        }
        return result;
    }

    /**
     * Creates new array from values in {@code source} that pass the {@code filter} after applying the {@code mapper}.
     *
     * @param source the source array
     * @param mapper the value mapping
     * @param filter the filter
     * @param <I>    the type to map
     * @param <E1>   the error to throw
     * @param <E2>   the error to throw
     * @return the filtered array grown to the last value that passed the filter
     * @throws E1 propagated from the {@code mapper}
     * @throws E2 propagated from the {@code filter}
     */
    public <I, E1 extends Throwable, E2 extends Throwable> boolean[] newArrayFromWhere(final Iterable<? extends I> source,
                                                                                       final Predicate<I, E1> mapper,
                                                                                       final Predicate<Boolean, E2> filter) throws E1, E2 {
        boolean[] result = Clasz.booleans.emptyArray();
        int count = 0;
        if (source instanceof ArrayList) {
            final ArrayList<? extends I> arrayList = (ArrayList<? extends I>) source;
            for (int i = 0, size = arrayList.size(); i < size; i++) {
                final I value = arrayList.get(i);
                final boolean mappedValue = mapper.test(value);
                final boolean include = filter.test(mappedValue);
                if (include) {
                    // The requested capacity is capped by the list size, as in the array-based
                    // variants.
                    result = Clasz.booleans.ensureCapacity(result, Math.min(count + 1, size));
                    result[count++] = mappedValue;
                }
            }
            result = Clasz.booleans.resizeArray(result, count);
        } else {
            for (final I value : source) {
                final boolean mappedValue = mapper.test(value);
                final boolean include = filter.test(mappedValue);
                if (include) {
                    result = Clasz.booleans.ensureCapacity(result, count + 1);
                    result[count++] = mappedValue;
                }
            }
            result = Clasz.booleans.resizeArray(result, count);
        }
        return result;
    }

    /**
     * Creates new array from the entries in {@code source} after applying the {@code mapper}.
     *
     * @param source the source map
     * @param mapper the value mapping
     * @param <K>    the type of keys maintained by the map
     * @param <V>    the type of mapped values
     * @param <E>    the error to throw
     * @return array with the mapped value of every entry
     * @throws E propagated from the {@code mapper}
     */
    public <K, V, E extends Throwable> boolean[] newArrayFromKeyValues(final Map<K, V> source,
                                                                       final BiPredicate<K, V, E> mapper) throws E {
        boolean[] result = Clasz.booleans.emptyArray();
        int count = 0;
        for (final Map.Entry<K, V> entry : source.entrySet()) {
            final boolean mappedValue = mapper.test(entry.getKey(), entry.getValue());
            // The requested capacity is capped by the map size, so growth steps stay within the
            // number of entries.
            result = Clasz.booleans.ensureCapacity(result, Math.min(count + 1, source.size()));
            result[count++] = mappedValue;
        }
        result = Clasz.booleans.resizeArray(result, count);
        return result;
    }

    /**
     * Returns next desired capacity for growing some array.
     *
     * @param minCapacity the minimum required capacity
     * @return desired capacity
     */
    private static int newCapacity(final int minCapacity) {
        // A capacity of 0 or 1 is returned unchanged. Otherwise about 1.5 times plus one: 4 gives
        // 7, and 10 gives 16. If minCapacity * 3 overflows to a smaller value, max falls back to
        // minCapacity.
        return minCapacity <= 1 ? minCapacity : Math.max(minCapacity * 3 / 2 + 1, minCapacity);
    }
}
