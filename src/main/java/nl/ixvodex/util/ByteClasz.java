/*
 * Creates, grows, trims, copies, joins and splits byte arrays, and builds byte arrays by mapping
 * and filtering arrays, lists, iterables and map entries. newArray and resizeArray return one
 * shared empty array for every zero-length request. The builder methods start from that empty
 * array, grow it through ensureCapacity as values are accepted, and finish with resizeArray. That
 * trim makes the returned length equal the number of elements written.
 */
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.function.BytePredicate;
import nl.ixvodex.util.function.ToByteBiFunction;
import nl.ixvodex.util.function.ToByteFunction;

/**
 * {@link Clasz} companion specialized for {@code byte} elements.
 */
@Immutable
public final class ByteClasz {

  ByteClasz() {
  }

  public long getShallowMemorySize() {
    return 1L;
  }

  /**
   * Shared by every zero-length result; having no elements, it holds no state a caller could
   * change.
   */
  private static final byte[] EMPTY_ARRAY = new byte[0];

  public byte[] emptyArray() {
    return EMPTY_ARRAY;
  }

  /**
   * A negative length still fails with the language's NegativeArraySizeException, since only
   * OutOfMemoryError is caught and rethrown with the requested length added to the message.
   */
  public byte[] newArray(final int length) {
    if (length == 0) {
      return emptyArray();
    }
    try {
      return new byte[length];
    } catch (final OutOfMemoryError oome) {
      throw new OutOfMemoryError("not enough memory to create array of " + length + ' ' + oome.getMessage());
    }
  }

  /**
   * Returns the same instance, not a copy, when the length already matches, so callers must not
   * assume a fresh array; otherwise the first min(old, new) elements are copied and any extra tail
   * stays zero.
   */
  public byte[] resizeArray(final byte[] array, final int length) {
    Arguments.require.notNull(array).notNegative(length);
    if (length == 0) {
      return emptyArray();
    }
    final int oldLength = array.length;
    if (oldLength == length) {
      return array;
    }
    final byte[] result = newArray(length);
    final int min = Math.min(length, oldLength);
    if (min > 0) {
      ByteArrayUtils.arraycopy(array, 0, result, 0, min);
    }
    return result;
  }

  /**
   * Treats the whole current array as used and grows it to hold at least the given length.
   */
  public byte[] ensureCapacity(final byte[] array, final int usedLength) {
    return ensureCapacity(array, array.length, usedLength);
  }

  public byte[] ensureCapacity(final byte[] array, final int usedLength, final int minCapacity) {
    return ensureCapacity(array, usedLength, minCapacity, (byte) 0);
  }

  /**
   * Grows by about half again: minCapacity 3 gives 3*3/2+1 = 5. Only the first usedLength elements
   * are carried over, and the array comes back unchanged when it is already large enough.
   */
  public byte[] ensureCapacity(final byte[] array, final int usedLength, final int minCapacity, final byte fill) {
    Arguments.require.notNull(array);
    if (array.length >= minCapacity) {
      return array;
    }

    int newCapacity = (minCapacity * 3) / 2 + 1;
    // If minCapacity*3 overflows int, the result drops below minCapacity, so growth falls back to
    // exactly minCapacity.
    if (newCapacity < minCapacity) {
      newCapacity = minCapacity;
    }
    final byte[] result = newArray(newCapacity);
    ByteArrayUtils.arraycopy(array, 0, result, 0, usedLength);
    // Fresh arrays are already zero, so the fill over the unused tail only runs for a nonzero fill
    // value.
    if (fill != 0) {
      ByteArrayUtils.fill(result, usedLength, newCapacity - usedLength, fill);
    }
    return result;
  }

  public byte[] copyOfArray(final byte[] array) {
    return copyOfArrayRange(array, 0, array.length);
  }

  public byte[] copyOfArrayRange(final byte[] array, final int from, final int to) {
    return copyOfArrayRange(array, from, to, to);
  }

  public byte[] copyOfArrayRange(final byte[] array, final int from, final int to, final int newLength) {
    if (newLength == 0) {
      return emptyArray();
    }
    final byte[] result = newArray(newLength);
    ByteArrayUtils.arraycopy(array, from, result, 0, to);
    return result;
  }

  /**
   * Trace with 4 inputs all accepted: capacity goes 0, 2 (request 1), 5 (request 3, capped by min
   * to at most 4), and the final resizeArray trims 5 down to 4.
   */
  public <I, E1 extends Throwable, E2 extends Throwable> byte[] newArrayFromMappedWhere(
      final I[] elements, final ToByteFunction<I, E1> function, final BytePredicate<E2> filter)
      throws E1, E2 {
    byte[] array = EMPTY_ARRAY;
    int i = 0;
    for (final I x : elements) {
      final byte element = function.applyAsByte(x);
      if (filter.test(element)) {
        // Capping the request at the input count keeps a single request from exceeding the input
        // size, though the growth step can still overshoot it.
        array = ensureCapacity(array, Math.min(i + 1, elements.length));
        array[i++] = element;
      }
    }
    return resizeArray(array, i);
  }

  public <I, E extends Throwable> byte[] newArrayFromMapped(
      final I[] elements, final ToByteFunction<I, E> function)
      throws E {
    // Every input yields one output, so the array is sized once and the closing resizeArray
    // returns it unchanged.
    final byte[] array = newArray(elements.length);
    int i = 0;
    for (final I element : elements) {
      array[i++] = function.applyAsByte(element);
    }
    return resizeArray(array, i);
  }

  public <E extends Throwable> byte[] newArrayFromWhere(
      final byte[] elements, final BytePredicate<E> filter)
      throws E {
    byte[] array = EMPTY_ARRAY;
    int i = 0;
    for (final byte element : elements) {
      if (filter.test(element)) {
        array = ensureCapacity(array, Math.min(i + 1, elements.length));
        array[i++] = element;
      }
    }
    return resizeArray(array, i);
  }

  public <I, E1 extends Throwable, E2 extends Throwable> byte[] newArrayFromMappedWhere(
      final UnmodifiableList<I> elements, final ToByteFunction<I, E1> function, final BytePredicate<E2> filter)
      throws E1, E2 {
    byte[] array = EMPTY_ARRAY;
    int i = 0;
    final int size = elements.size();
    for (int j = 0; j < size; j++) {
      final byte element = function.applyAsByte(elements.get(j));
      if (filter.test(element)) {
        array = ensureCapacity(array, Math.min(i + 1, size));
        array[i++] = element;
      }
    }
    return resizeArray(array, i);
  }

  public <I, E extends Throwable> byte[] newArrayFromMapped(
      final UnmodifiableList<I> elements, final ToByteFunction<I, E> function)
      throws E {
    final byte[] array = newArray(elements.size());
    for (int i = 0, j = 0; i < array.length; i++) {
      final byte element = function.applyAsByte(elements.get(i));
      array[j++] = element;
    }
    return resizeArray(array, array.length);
  }

  /**
   * An ArrayList is read by index into an exactly sized array; any other Iterable has no known
   * size, so the array grows per element and is trimmed at the end.
   */
  public <I, E extends Throwable> byte[] newArrayFromMapped(
      final Iterable<I> elements, final ToByteFunction<I, E> function)
      throws E {
    if (elements instanceof ArrayList) {
      final ArrayList<I> list = (ArrayList<I>) elements;
      final byte[] array = newArray(list.size());
      for (int i = 0, j = 0, n = list.size(); i < n; i++) {
        final byte element = function.applyAsByte(list.get(i));
        array[j++] = element;
      }
      return resizeArray(array, array.length);
    }

    byte[] array = EMPTY_ARRAY;
    int i = 0;
    for (final I element : elements) {
      final byte value = function.applyAsByte(element);
      array = ensureCapacity(array, i + 1);
      array[i++] = value;
    }
    return resizeArray(array, i);
  }

  /**
   * The element order follows the map's entrySet iteration order; the capacity request is capped
   * by map.size() as in the array builders.
   */
  public <K, V, E extends Throwable> byte[] newArrayFromKeyValues(
      final Map<K, V> map, final ToByteBiFunction<K, V, E> function)
      throws E {
    byte[] array = EMPTY_ARRAY;
    int i = 0;
    final int size = map.size();
    for (final Map.Entry<K, V> entry : map.entrySet()) {
      final byte element = function.applyAsByte(entry.getKey(), entry.getValue());
      array = ensureCapacity(array, Math.min(i + 1, size));
      array[i++] = element;
    }
    return resizeArray(array, i);
  }

  public <I, E1 extends Throwable, E2 extends Throwable> byte[] newArrayFromWhere(
      final Iterable<? extends I> elements, final ToByteFunction<I, E1> function, final BytePredicate<E2> filter)
      throws E1, E2 {
    byte[] array = EMPTY_ARRAY;
    int i = 0;
    // The ArrayList branch caps growth requests by the list size; the general branch cannot, since
    // an Iterable has no size.
    if (elements instanceof ArrayList) {
      final ArrayList<? extends I> list = (ArrayList<? extends I>) elements;
      for (int j = 0, n = list.size(); j < n; j++) {
        final byte byt = function.applyAsByte(list.get(j));
        if (filter.test(byt)) {
          array = ensureCapacity(array, Math.min(i + 1, n));
          array[i++] = byt;
        }
      }
    } else {
      for (final I element : elements) {
        final byte value = function.applyAsByte(element);
        if (filter.test(value)) {
          array = ensureCapacity(array, i + 1);
          array[i++] = value;
        }
      }
    }
    return resizeArray(array, i);
  }

  public byte[] join(final byte[] array1, final byte[] array2) {
    final byte[] result = newArray(array1.length + array2.length);
    ByteArrayUtils.arraycopy(array1, 0, result, 0, array1.length);
    ByteArrayUtils.arraycopy(array2, 0, result, array1.length, array2.length);
    return result;
  }

  public byte[] join(final byte[]... arrays) {
    Arguments.require.notNull(arrays);
    final byte[] result = newArray((int) ByteArrayUtils.countElements(arrays));
    ByteArrayUtils.arraycopy(arrays, result);
    return result;
  }

  /**
   * Example: length 10 with size 4 gives splits 3, two full chunks of 4 from offsets 0 and 4, and
   * a last chunk of 2 from offset 8. The size is used as a divisor once the array is longer than
   * it, so it must be positive there.
   */
  public byte[][] split(final byte[] array, final int size) {
    Arguments.require.notNull(array);
    if (array.length == 0) {
      return Clasz.byteArrays.emptyArray();
    } else if (array.length <= size) {
      // The input array itself becomes the single chunk, so later writes to it show through the
      // result.
      return new byte[][]{array};
    } else {
      int splits = array.length / size;
      final int r = array.length % size;
      if (r != 0) {
        splits++;
      }
      final byte[][] p = Clasz.byteArrays.newArray(splits);
      final int n = array.length / size;
      for (int i = 0; i < n; i++) {
        final byte[] a = new byte[size];
        ByteArrayUtils.arraycopy(array, i * size, a, 0, size);
        p[i] = a;
      }
      if (r != 0) {
        final byte[] a = new byte[r];
        ByteArrayUtils.arraycopy(array, (splits - 1) * size, a, 0, r);
        p[splits - 1] = a;
      }
      return p;
    }
  }
}
