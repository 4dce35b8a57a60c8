/*
 * Creates, copies, resizes and fills double arrays, and wraps them in unmodifiable lists. The
 * builder methods map or filter their inputs into a growing array through ensureCapacity, which
 * allocates through newArray, and then trim the result to the element count with resizeArray.
 * Every zero-length request returns one shared array, so callers must never write into a
 * zero-length result. Lists are chosen by size: the empty singleton, a single-value list, or an
 * array-backed list.
 */
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Map;

import nl.ixvodex.util.function.DoublePredicate;
import nl.ixvodex.util.function.ToDoubleBiFunction;
import nl.ixvodex.util.function.ToDoubleFunction;

@SuppressWarnings({"MethodMayBeStatic"})
public final class DoubleClasz {

    // Shared by every zero-length result so that empty arrays cost no allocation.
    private static final double[] EMPTY_ARRAY = {};

    DoubleClasz() {
    }

    public long getShallowMemorySize() {
        return 8L;
    }

    /** Do not change the contents: this array is shared */
    public double[] emptyArray() {
        return EMPTY_ARRAY;
    }

    public double[] newArray(final int length) {
        // A zero length gives back the shared empty array rather than a new instance.
        if (length == 0) return emptyArray();
        try {
            return new double[length];
        } catch (final OutOfMemoryError e) {
            // Rethrows with the requested length added, keeping the original error text in the
            // message.
            throw new OutOfMemoryError("not enough memory to create array of " + length + " " + e.getMessage());
        }
    }

    /**
     * Array builder.
     */
    public DoubleArrayBuilder newArrayBuilder() {
        return new DoubleArrayBuilder();
    }

    /**
     * List builder.
     */
    public DoubleListBuilder newListBuilder() {
        return new DoubleListBuilder();
    }

    /**
     * Create an list from a given set of items.
     */
    public DoubleUnmodifiableList list(final double... values) {
        // Only the array-backed case copies the input; sizes 0 and 1 keep no reference to the
        // array.
        return values.length == 0
                ? DoubleUnmodifiableEmpty.INSTANCE
                : values.length == 1
                ? new DoubleUnmodifiableSingle(values[0])
                : new DoubleUnmodifiableArray(copyOfArray(values));
    }

    /**
     * Create an list from a given set of items. UNSAFE! The caller should never change the contents
     * of the underlying array
     */
    public DoubleUnmodifiableList listUnsafe(final double[] values) {
        // The array is wrapped without copying, so later writes to it show through the list.
        return values.length == 0
                ? DoubleUnmodifiableEmpty.INSTANCE
                : values.length == 1
                ? new DoubleUnmodifiableSingle(values[0])
                : new DoubleUnmodifiableArray(values);
    }

    /**
     * Convenience method to return a DoubleUnmodifiableEmpty. Does not allocate new memory since empty lists are singletons
     */
    public DoubleUnmodifiableList emptyList() {
        return DoubleUnmodifiableEmpty.INSTANCE;
    }

    /**
     * Resize array. No new array is created if the length is identical
     */
    public double[] resizeArray(final double[] array, final int length) {
        Arguments.require.notNull(array)
                .notNegative(length);
        if (length == 0) return emptyArray();
        final int oldLength = array.length;
        // An unchanged length returns the same instance, so callers cannot rely on getting a fresh
        // copy.
        if (oldLength == length) return array;
        final double[] copy = newArray(length);
        // Shrinking keeps the first length values; growing leaves the new tail at zero.
        final int copyLength = Math.min(length, oldLength);
        if (copyLength > 0) DoubleArrayUtils.arraycopy(array, 0, copy, 0, copyLength);
        return copy;
    }

    /**
     * Ensure that an array has a certain length. If needed grow by half.
     */
    public double[] ensureCapacity(final double[] array, final int capacity) {
        // Passing the full length as the old capacity carries every element over.
        return ensureCapacity(array, array.length, capacity);
    }

    /**
     * Ensure that an array has a certain length. If needed grow by half.
     * The rest of the array is not copied and must be considered invalid.
     */
    public double[] ensureCapacity(final double[] array, final int oldCapacity, final int newCapacity) {
        return ensureCapacity(array, oldCapacity, newCapacity, 0);
    }

    /**
     * Ensure that an array has a certain length. If needed grow by half.
     * The rest of the array is not copied and must be considered invalid.
     */
    public double[] ensureCapacity(final double[] array, final int oldCapacity, final int newCapacity,
                                  final int oldValue) {
        Arguments.require.notNull(array);
        // Nothing is allocated when the array is already long enough, and the same array is
        // returned.
        if (array.length >= newCapacity) return array;
        // Grows by half plus one, e.g. a request for 10 allocates 10 * 3 / 2 + 1 = 16.
        int capacity = newCapacity * 3 / 2 + 1;
        // If the multiplication overflows int and the result drops below the request, exactly the
        // requested size is used instead.
        if (capacity < newCapacity) capacity = newCapacity;
        final double[] copy = newArray(capacity);
        // Only the first oldCapacity elements are carried over; anything beyond them in the old
        // array is dropped.
        DoubleArrayUtils.arraycopy(array, 0, copy, 0, oldCapacity);
        // The new tail from oldCapacity to the end is filled only for a non-zero value, because a
        // new array already starts at zero.
        if (oldValue != 0.0) {
            final int fillCount = capacity - oldCapacity;
            DoubleArrayUtils.fill(copy, oldCapacity, fillCount, oldValue);
        }
        return copy;
    }

    /**
     * Copy an complete array, or part of an array.
     */
    public double[] copyOfArray(final double[] array) {
        return copyOfArrayRange(array, 0, array.length);
    }

    public double[] copyOfArrayRange(final double[] array, final int position, final int length) {
        return copyOfArrayRange(array, position, length, length);
    }

    public double[] copyOfArrayRange(final double[] array, final int position, final int length,
                                    final int capacity) {
        if (capacity == 0) return emptyArray();
        // When capacity exceeds length, the extra slots stay zero.
        final double[] copy = newArray(capacity);
        DoubleArrayUtils.arraycopy(array, position, copy, 0, length);
        return copy;
    }

    public <I, E1 extends Throwable, E2 extends Throwable> double[] newArrayFromMappedWhere(
            final I[] inputs, final ToDoubleFunction<I, E1> function, final DoublePredicate<E2> predicated) throws E1, E2 {
        double[] list = EMPTY_ARRAY;
        int n = 0;
        for (final I input : inputs) {
            final double value = function.applyAsDouble(input);
            if (predicated.test(value)) {
                // The request is capped at the input count, but the allocation can still
                // overshoot. With 4 inputs that all pass, the capacity goes 0 to 2 (request 1),
                // then 2 to 5 (request 3), and the final resize trims 5 to 4.
                list = ensureCapacity(list, Math.min(n + 1, inputs.length));
                list[n++] = value;
            }
        }
        // Trims to the number of kept values; if none pass, the shared empty array is returned.
        return resizeArray(list, n);
    }

    public <I, E extends Throwable> double[] newArrayFromMapped(
            final I[] inputs, final ToDoubleFunction<I, E> function) throws E {
        // Presized to the input count, so n ends equal to the length and resizeArray returns this
        // same array.
        final double[] list = newArray(inputs.length);
        int n = 0;
        for (final I input : inputs) {
            final double output = function.applyAsDouble(input);
            list[n++] = output;
        }
        return resizeArray(list, n);
    }

    public double[] newArrayFrom(final double[] src, final int[] indices) {
        final double[] dst = newArray(indices.length);
        for (int i = 0; i < dst.length; ++i) {
            final int index = indices[i];
            // Each output slot i takes src[indices[i]], so indices may repeat or come in any
            // order.
            dst[i] = src[index];
        }
        return dst;
    }

    public <E extends Throwable> double[] newArrayFromWhere(
            final double[] inputs, final DoublePredicate<E> predicated) throws E {
        double[] list = EMPTY_ARRAY;
        int n = 0;
        for (final double v : inputs) {
            if (predicated.test(v)) {
                // Same capped growth as the mapped variant, bounded by the input length.
                list = ensureCapacity(list, Math.min(n + 1, inputs.length));
                list[n++] = v;
            }
        }
        return resizeArray(list, n);
    }

    public <I, E1 extends Throwable, E2 extends Throwable> double[] newArrayFromMappedWhere(
            final UnmodifiableList<I> inputs, final ToDoubleFunction<I, E1> function, final DoublePredicate<E2> predicated) throws E1, E2 {
        double[] list = EMPTY_ARRAY;
        int n = 0;
        final int size = inputs.size();
        for (int i = 0; i < size; i++) {
            final double v = function.applyAsDouble(inputs.get(i));
            if (predicated.test(v)) {
                // The cap is the list size read once before the loop.
                list = ensureCapacity(list, Math.min(n + 1, size));
                list[n++] = v;
            }
        }
        return resizeArray(list, n);
    }

    public <I, E extends Throwable> double[] newArrayFromMapped(
            final UnmodifiableList<I> inputs, final ToDoubleFunction<I, E> function) throws E {
        final double[] list = newArray(inputs.size());
        int n = 0;
        // The loop is bounded by the presized array length, which equals inputs.size().
        for (int i = 0; i < list.length; i++) {
            final double output = function.applyAsDouble(inputs.get(i));
            list[n++] = output;
        }
        return resizeArray(list, n);
    }

    public <I, E extends Throwable> double[] newArrayFromMapped(
            final Iterable<I> inputs, final ToDoubleFunction<I, E> function) throws E {
        int n = 0;
        // An ArrayList has a known size, so the result is presized and filled by index instead of
        // grown.
        if (inputs instanceof ArrayList) {
            final ArrayList<I> arrayList = (ArrayList<I>) inputs;
            final double[] list = newArray(arrayList.size());
            for (int i = 0, size = arrayList.size(); i < size; i++) {
                final double output = function.applyAsDouble(arrayList.get(i));
                list[n++] = output;
            }
            return resizeArray(list, n);
        } else {
            double[] list = EMPTY_ARRAY;
            for (final I input : inputs) {
                final double output = function.applyAsDouble(input);
                // The size is unknown here, so growth is uncapped and the final resize removes any
                // overshoot.
                list = ensureCapacity(list, n + 1);
                list[n++] = output;
            }
            return resizeArray(list, n);
        }
    }

    public <K, V, E extends Throwable> double[] newArrayFromKeyValues(
            final Map<K, V> inputs, final ToDoubleBiFunction<K, V, E> function) throws E {
        double[] list = EMPTY_ARRAY;
        int n = 0;
        final int size = inputs.size();
        for (final Map.Entry<K, V> entry : inputs.entrySet()) {
            final double output = function.applyAsDouble(entry.getKey(), entry.getValue());
            // Every entry is kept, so the map size caps each growth request.
            list = ensureCapacity(list, Math.min(n + 1, size));
            list[n++] = output;
        }
        return resizeArray(list, n);
    }

    public <I, E1 extends Throwable, E2 extends Throwable> double[] newArrayFromWhere(
            final Iterable<? extends I> inputs, final ToDoubleFunction<I, E1> function, final DoublePredicate<E2> predicated) throws E1, E2 {
        double[] list = EMPTY_ARRAY;
        int n = 0;
        // The ArrayList path caps growth at its size; the generic path below grows without a cap.
        if (inputs instanceof ArrayList) {
            final ArrayList<? extends I> arrayList = (ArrayList<? extends I>) inputs;
            final int size = arrayList.size();
            for (int i = 0; i < size; i++) {
                final double v = function.applyAsDouble(arrayList.get(i));
                if (predicated.test(v)) {
                    list = ensureCapacity(list, Math.min(n + 1, size));
                    list[n++] = v;
                }
            }
            return resizeArray(list, n);
        } else {
            for (final I input : inputs) {
                final double v = function.applyAsDouble(input);
                if (predicated.test(v)) {
                    list = ensureCapacity(list, n + 1);
                    list[n++] = v;
                }
            }
            return resizeArray(list, n);
        }
    }
}
