/*
 * Creates, copies, resizes and filters primitive long arrays, and wraps them in
 * LongUnmodifiableList instances. Zero-length results are the single shared EMPTY_ARRAY, so
 * callers may compare empty results by reference. Growing methods start from EMPTY_ARRAY, enlarge
 * through ensureCapacity and newCapacity, then trim to the filled count with resizeArray. newArray
 * is the one allocation point, so every path adds the requested length to an OutOfMemoryError. The
 * mapping and filtering overloads take functions that declare their own checked exceptions, and
 * those exceptions pass straight through to the caller.
 */
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.function.LongPredicate;
import nl.ixvodex.util.function.LongSupplier;
import nl.ixvodex.util.function.ToLongBiFunction;
import nl.ixvodex.util.function.ToLongFunction;

@Immutable
public final class LongClasz {
  /**
   * Shared by every zero-length result; its length is zero, so sharing it cannot expose written
   * data.
   */
  private static final long[] EMPTY_ARRAY = new long[0];

  LongClasz() { }

  public long getShallowMemorySize() {
    return 8;
  }

  public long[] emptyArray() {
    return EMPTY_ARRAY;
  }

  /**
   * A negative length is not checked here, so the allocation throws NegativeArraySizeException.
   */
  public long[] newArray(final int length) {
    if (length == 0) return emptyArray();
    try {
      return new long[length];
    } catch (final OutOfMemoryError e) {
      // Rethrows with the requested length added to the message, so the failing size appears in
      // the error.
      throw new OutOfMemoryError("not enough memory to create array of " + length + " " + e.getMessage());
    }
  }

  public LongArrayBuilder newArrayBuilder(final Object dummy) {
    return new LongArrayBuilder();
  }

  public LongArrayBuilder newArrayBuilder() {
    return new LongArrayBuilder();
  }

  public LongListBuilder newListBuilder() {
    return new LongListBuilder();
  }

  /**
   * Zero and one elements get dedicated list types, and the array type receives a copy made by
   * copyOfArray.
   */
  public LongUnmodifiableList list(final long... elements) {
    if (elements.length == 0) return LongUnmodifiableEmpty.INSTANCE;
    if (elements.length == 1) return new LongUnmodifiableSingle(elements[0]);
    return new LongUnmodifiableArray(copyOfArray(elements));
  }

  /**
   * Unlike list, this passes the caller's own array to LongUnmodifiableArray when there are two or
   * more elements.
   */
  public LongUnmodifiableList listUnsafe(final long[] elements) {
    if (elements.length == 0) return LongUnmodifiableEmpty.INSTANCE;
    if (elements.length == 1) return new LongUnmodifiableSingle(elements[0]);
    return new LongUnmodifiableArray(elements);
  }

  public LongUnmodifiableList emptyList() {
    return LongUnmodifiableEmpty.INSTANCE;
  }

  public long[] withInitial(final int length, final long initialValue) {
    if (length == 0) return emptyArray();
    final long[] array = newArray(length);
    Arrays.fill(array, initialValue);
    return array;
  }

  /**
   * The supplier is called once per slot, in index order, so each slot can receive a different
   * value.
   */
  public <E extends Throwable> long[] withInitial(final int length, final LongSupplier<E> initialValueSupplier) throws E {
    if (length == 0) return emptyArray();
    final long[] array = newArray(length);
    for (int i = 0; i < array.length; i++) array[i] = initialValueSupplier.getAsLong();
    return array;
  }

  /**
   * Returns the input itself when the length is unchanged, so the result may alias values. Growing
   * keeps the old elements and leaves zeros after them, and shrinking keeps the leading newLength
   * elements.
   */
  public long[] resizeArray(final long[] values, final int newLength) {
    Arguments.require.notNull(values).notNegative(newLength);
    if (newLength == 0) return emptyArray();
    final int currentLength = values.length;
    if (currentLength == newLength) return values;
    final long[] result = newArray(newLength);
    final int minLength = Math.min(newLength, currentLength);
    if (minLength > 0) LongArrayUtils.arraycopy(values, 0, result, 0, minLength);
    return result;
  }

  /**
   * Treats the whole array as filled, so every existing element is copied when the array grows.
   */
  public long[] ensureCapacity(final long[] values, final int minCapacity) {
    return ensureCapacity(values, values.length, minCapacity);
  }

  public long[] ensureCapacity(final long[] values, final int size, final int minCapacity) {
    return ensureCapacity(values, size, minCapacity, 0);
  }

  /**
   * Returns values unchanged when it already holds minCapacity, so callers must use the returned
   * array. Otherwise the first size elements move into an array of newCapacity(minCapacity) slots.
   */
  public long[] ensureCapacity(final long[] values, final int size, final int minCapacity, final int defaultValues) {
    Arguments.require.notNull(values);
    if (values.length >= minCapacity) return values;
    final int newCapacity = newCapacity(minCapacity);
    final long[] array = newArray(newCapacity);
    LongArrayUtils.arraycopy(values, 0, array, 0, size);
    // New long arrays already hold zeros, so the tail is filled only for a non-zero default.
    if (defaultValues != 0) LongArrayUtils.fill(array, size, array.length - size, defaultValues);
    return array;
  }

  public long[] copyOfArray(final long[] values) {
    return copyOfArrayRange(values, 0, values.length);
  }

  public long[] copyOfArrayRange(final long[] values, final int fromIndex, final int length) {
    return copyOfArrayRange(values, fromIndex, length, length);
  }

  /**
   * capacity may exceed length; the extra slots stay zero.
   */
  public long[] copyOfArrayRange(final long[] values, final int fromIndex, final int length, final int capacity) {
    if (capacity == 0) return emptyArray();
    final long[] array = newArray(capacity);
    LongArrayUtils.arraycopy(values, fromIndex, array, 0, length);
    return array;
  }

  public <I, E1 extends Throwable, E2 extends Throwable> long[] newArrayFromMappedWhere(
      final I[] iterable,
      final ToLongFunction<I, E1> mapping,
      final LongPredicate<E2> filter) throws E1, E2 {
    // Growth from empty: the first kept element gives capacity 1 and the second gives
    // newCapacity(2) = 4. With three kept elements the final resizeArray trims 4 down to 3.
    long[] result = EMPTY_ARRAY;
    int index = 0;
    for (final I element : iterable) {
      final long mappedElement = mapping.applyAsLong(element);
      if (filter.test(mappedElement)) {
        // Capping the requested minimum at the input length keeps the argument within the input
        // size, although newCapacity can still allocate more, e.g. newCapacity(5) = 8.
        result = ensureCapacity(result, Math.min(index + 1, iterable.length));
        result[index++] = mappedElement;
      }
    }
    return resizeArray(result, index);
  }

  public <I, E extends Throwable> long[] newArrayFromMapped(final I[] iterable,
                                                            final ToLongFunction<I, E> mapping) throws E {
    // Every element is mapped and stored, so index ends equal to the length and resizeArray
    // returns this same array.
    final long[] result = newArray(iterable.length);
    int index = 0;
    for (final I element : iterable) {
      final long mappedElement = mapping.applyAsLong(element);
      result[index++] = mappedElement;
    }
    return resizeArray(result, index);
  }

  /**
   * Gathers values[fromIndexes[i]] into slot i; indexes may repeat or appear in any order.
   */
  public long[] newArrayFrom(final long[] values, final int[] fromIndexes) {
    final long[] array = newArray(fromIndexes.length);
    for (int i = 0; i < array.length; i++) array[i] = values[fromIndexes[i]];
    return array;
  }

  /**
   * A null list yields the shared empty array rather than an exception.
   */
  public long[] newArrayFrom(@Nullable final LongUnmodifiableList list) {
    if (list == null) return emptyArray();
    final long[] values = newArray(list.size());
    for (int i = 0, size = list.size(); i < size; i++) values[i] = list.get(i);
    return values;
  }

  public <E extends Throwable> long[] newArrayFromWhere(final long[] values,
                                                        final LongPredicate<E> filter) throws E {
    long[] result = EMPTY_ARRAY;
    int index = 0;
    for (final long element : values) {
      if (filter.test(element)) {
        result = ensureCapacity(result, Math.min(index + 1, values.length));
        result[index++] = element;
      }
    }
    return resizeArray(result, index);
  }

  public <I, E1 extends Throwable, E2 extends Throwable> long[] newArrayFromMappedWhere(
      final UnmodifiableList<I> iterable,
      final ToLongFunction<I, E1> mapping,
      final LongPredicate<E2> filter) throws E1, E2 {
    long[] result = EMPTY_ARRAY;
    int index = 0;
    final int size = iterable.size();
    for (int i = 0; i < size; i++) {
      final I element = iterable.get(i);
      final long mappedElement = mapping.applyAsLong(element);
      if (filter.test(mappedElement)) {
        result = ensureCapacity(result, Math.min(index + 1, size));
        result[index++] = mappedElement;
      }
    }
    return resizeArray(result, index);
  }

  public <I, E extends Throwable> long[] newArrayFromMapped(final UnmodifiableList<I> iterable,
                                                            final ToLongFunction<I, E> mapping) throws E {
    final long[] result = newArray(iterable.size());
    int index = 0;
    for (int i = 0; i < result.length; i++) {
      final I element = iterable.get(i);
      final long mappedElement = mapping.applyAsLong(element);
      result[index++] = mappedElement;
    }
    return resizeArray(result, index);
  }

  public <I, E extends Throwable> long[] newArrayFromMapped(final Iterable<I> iterable,
                                                            final ToLongFunction<I, E> mapping) throws E {
    int index = 0;
    long[] result;
    // An ArrayList is read by index with its size known up front, so the result is allocated once.
    if (iterable instanceof ArrayList<?>) {
      result = newArray(((ArrayList<?>) iterable).size());
      for (int i = 0, size = ((ArrayList<?>) iterable).size(); i < size; i++) {
        @SuppressWarnings("unchecked") final I element = (I) ((ArrayList<?>) iterable).get(i);
        final long mappedElement = mapping.applyAsLong(element);
        result[index++] = mappedElement;
      }
      return resizeArray(result, index);
    }

    result = EMPTY_ARRAY;
    for (final I element : iterable) {
      final long mappedElement = mapping.applyAsLong(element);
      // Other iterables have no known size, so the request is not capped and the array grows by
      // newCapacity steps before the final trim.
      result = ensureCapacity(result, index + 1);
      result[index++] = mappedElement;
    }
    return resizeArray(result, index);
  }

  public <K, V, E extends Throwable> long[] newArrayFromKeyValues(final Map<K, V> iterable,
                                                                  final ToLongBiFunction<K, V, E> supplier) throws E {
    int index = 0;
    long[] result = EMPTY_ARRAY;
    final int size = iterable.size();
    for (final Map.Entry<K, V> entry : iterable.entrySet()) {
      final long mappedElement = supplier.applyAsLong(entry.getKey(), entry.getValue());
      // Entries are stored in the map's entrySet iteration order, and the request is capped at the
      // map size.
      result = ensureCapacity(result, Math.min(index + 1, size));
      result[index++] = mappedElement;
    }
    return resizeArray(result, index);
  }

  /**
   * Grows by about half plus one, e.g. 4 becomes 4*3/2+1 = 7, while 0 and 1 are returned as is.
   * Math.max keeps the result at least currentCapacity when currentCapacity * 3 overflows int.
   */
  private static int newCapacity(final int currentCapacity) {
    if (currentCapacity <= 1) return currentCapacity;
    return Math.max(currentCapacity * 3 / 2 + 1, currentCapacity);
  }

  public <I, E1 extends Throwable, E2 extends Throwable> long[] newArrayFromWhere(
      final Iterable<? extends I> iterable,
      final ToLongFunction<I, E1> mapping,
      final LongPredicate<E2> filter) throws E1, E2 {
    long[] result = EMPTY_ARRAY;
    int index = 0;
    if (iterable instanceof ArrayList<?>) {
      final int size = ((ArrayList<?>) iterable).size();
      for (int i = 0; i < size; i++) {
        @SuppressWarnings("unchecked") final I element = (I) ((ArrayList<?>) iterable).get(i);
        final long mappedElement = mapping.applyAsLong(element);
        if (filter.test(mappedElement)) {
          result = ensureCapacity(result, Math.min(index + 1, size));
          result[index++] = mappedElement;
        }
      }
      return resizeArray(result, index);
    }

    for (final I element : iterable) {
      final long mappedElement = mapping.applyAsLong(element);
      // Rejected values skip the growth step, so the array only grows for kept elements.
      if (!filter.test(mappedElement)) continue;
      result = ensureCapacity(result, index + 1);
      result[index++] = mappedElement;
    }
    return resizeArray(result, index);
  }

  public <E extends Throwable> long[] remain(final long[] values, final LongPredicate<E> filter) throws E {
    // Counting first lets the result be allocated at its exact size. When every element passes,
    // the input array itself is returned. The filter runs twice per element, so it must answer the
    // same way both times.
    final int count = LongArrayUtils.count(values, filter);
    if (count == values.length) return values;

    final long[] result = newArray(count);
    int index = 0;
    for (final long value : values) {
      if (filter.test(value)) result[index++] = value;
    }
    assert result.length == index;
    return result;
  }
}
