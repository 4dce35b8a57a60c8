package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.function.CharPredicate;
import nl.ixvodex.util.function.IntSupplier;
import nl.ixvodex.util.function.ToCharBiFunction;
import nl.ixvodex.util.function.ToCharFunction;

/**
 * Utilities class for char related queries. Primitive array instances of this class are available in {@link Clasz#chars}.
 */
@Immutable
public final class CharClasz
{
  private static final char[] EMPTY_ARRAY = new char[0];

  CharClasz() {
    // package-local constructor
  }

  public long getShallowMemorySize()
  {
    return 2L;
  }

  public char[] emptyArray() {
    // One shared instance is returned; a zero-length array has no elements to modify.
    return EMPTY_ARRAY;
  }

  public char[] newArray(final int size) {
    if (size == 0)
      return emptyArray();
    try
    {
      return new char[size];
    }
    catch (OutOfMemoryError e)
    {
      // Rethrown with the requested size added to the message; a negative size throws
      // NegativeArraySizeException instead.
      throw new OutOfMemoryError("not enough memory to create array of " + size + " " + e.getMessage());
    }
  }

  /** Creates a new collector to build arrays containing chars. */
  public CharArrayBuilder newArrayBuilder() {
    return new CharArrayBuilder();
  }

  /**
   * Initializes all array members with values obtained from the specified supplier.
   *
   * @param size the size of the new array
   * @param initialValue supplies the value of each element of the array
   * @return the new array
   */
  public <E extends Throwable> char[] withInitial(final int size, final IntSupplier<E> initialValue) throws E
  {
    if (size == 0)
      return emptyArray();

    final char[] array = newArray(size);
    for (int i = 0; i < size; i++)
      array[i] = (char) initialValue.getAsInt();
    return array;
  }

  /**
   * Returns a new array of specified length.
   * If the specified size does not differ from the array's current size nothing happens.<br>
   * If the specified size is smaller than the array's size the array is truncated and a new array is allocated.<br>
   * If the specified size is greater than the array's size a new array is allocated filled with default value.
   *
   * @param array the array to resize
   * @param newLength the number of elements the new array will contain
   * @return the array with the specified length
   */
  public char[] resizeArray(final char[] array, final int newLength) {
    Arguments.require.notNull(array).notNegative(newLength);
    if (newLength == 0)
      return emptyArray();

    final int oldLen = array.length;
    // Same length returns the same instance, not a copy.
    if (oldLen == newLength)
      return array;

    final char[] result = newArray(newLength);
    final int copyLen = Math.min(newLength, oldLen);
    if (copyLen > 0)
      CharArrayUtils.arraycopy(array, 0, result, 0, copyLen);
    return result;
  }

  /**
   * Increases the capacity of an array if necessary, to ensure that it can hold at least the number of elements
   * specified by the minimum capacity argument.
   * If the specified capacity does not exceed the array's current capacity nothing happens.<br>
   * If the specified capacity does exceed the array's current capacity a new array is allocated.
   *
   * @param array the array to ensure capacity for
   * @param minCapacity the desired minimum capacity
   * @return the array with at least the specified capacity
   */
  public char[] ensureCapacity(final char[] array, final int minCapacity)
  {
    return ensureCapacity(array, array.length, minCapacity);
  }

  /**
   * Ensures that the array capacity is large enough to contain a given minimum number of elements.
   * The array contents is considered to be empty after the used length elements.
   *
   * @param minCapacity the desired number of elements that must fit in the array
   * @param used the number of elements in the array considered being used.
   */
  public char[] ensureCapacity(final char[] array, final int used, final int minCapacity)
  {
    return ensureCapacity(array, used, minCapacity, '\0');
  }

  /**
   * Ensures that the array capacity is large enough to contain a given minimum number of elements.
   * The array contents is considered to be empty after the used length elements.
   * If the minimum capacity is larger than the current array length a new array is allocated. The new capacity will be
   * at least the minCapacity argument but might be considerably larger to prevent the need of repeatedly reallocating small sized arrays.
   * A specified filler value is applied to the elements of the new array after the used elements.
   *
   * @param minCapacity the desired number of elements that must fit in the array
   * @param used the number of elements in the array considered being used.
   * @param filler an optional filler value to be applied to the new array starting from used index that gets extended.
   * @return the array that contains at least minCapacity elements.
   */
  public char[] ensureCapacity(final char[] array, final int used, final int minCapacity, final char filler)
  {
    Arguments.require.notNull(array);
    if (array.length >= minCapacity)
      return array;

    // increase array size by 50%
    int newCapacity = (minCapacity * 3) / 2 + 1;
    if (newCapacity < minCapacity)
      newCapacity = minCapacity;

    final char[] result = newArray(newCapacity);
    // Only the first used elements are copied; used must not exceed array.length.
    CharArrayUtils.arraycopy(array, 0, result, 0, used);
    // A new char array is already all '\0', so filling is only needed for other fillers.
    if (filler != '\0')
      CharArrayUtils.fill(result, used, newCapacity - used, filler);
    return result;
  }

  /** Constructs a copy of original and returns it. */
  public char[] copyOfArray(final char[] array) {
    return copyOfArrayRange(array, 0, array.length);
  }

  /** Constructs a copy of count elements of original starting at from. */
  public char[] copyOfArrayRange(final char[] array, final int from, final int count) {
    return copyOfArrayRange(array, from, count, count);
  }

  /** Constructs a copy of count elements of original starting at from but places it in an array of the specified target length. */
  public char[] copyOfArrayRange(final char[] array, final int from, final int count, final int target)
  {
    // Zero target gives the shared empty array; otherwise count must not exceed target and
    // positions after count stay '\0'.
    if (target == 0)
      return emptyArray();

    final char[] copy = newArray(target);
    CharArrayUtils.arraycopy(array, from, copy, 0, count);
    return copy;
  }

  /** Returns a new array containing the results of applying the provided {@code mapper} to all items that match the given condition. */
  public <I, E1 extends Throwable, E2 extends Throwable> char[] newArrayFromMappedWhere(final I[] items, final ToCharFunction<I, E1> mapper, final CharPredicate<E2> condition) throws E1, E2
  {
    char[] array = EMPTY_ARRAY;
    int count = 0;
    for (final I item : items)
    {
      final char i = mapper.applyAsChar(item);
      if (condition.test(i))
      {
        // The request is capped at the item count, but growth adds about half, so the array may be
        // longer than items.length; the final resize trims it to count.
        array = ensureCapacity(array, Math.min(count + 1, items.length));
        array[count++] = i;
      }
    }

    // An empty result gives the shared empty array.
    return resizeArray(array, count);
  }

  /** Returns a new array containing the results of applying the provided {@code mapper} to all items. */
  public <I, E extends Throwable> char[] newArrayFromMapped(final I[] items, final ToCharFunction<I, E> mapper) throws E
  {
    final char[] array = newArray(items.length);
    int count = 0;
    for (final I item : items)
    {
      final char i = mapper.applyAsChar(item);
      array[count++] = i;
    }

    // count always equals the array length here, so this returns the same array.
    return resizeArray(array, count);
  }

  /** Returns a new array containing the elements extracted from all source elements that match the given condition. */
  public <E extends Throwable> char[] newArrayFromWhere(final char[] list, final CharPredicate<E> condition) throws E
  {
    char[] array = EMPTY_ARRAY;
    int count = 0;
    for (final char element : list)
    {
      if (condition.test(element))
      {
        array = ensureCapacity(array, Math.min(count + 1, list.length));
        array[count++] = element;
      }
    }

    return resizeArray(array, count);
  }

  /** Returns a new array containing the results of applying the provided {@code mapper} to all items that match the given condition. */
  public <I, E1 extends Throwable, E2 extends Throwable> char[] newArrayFromMappedWhere(final UnmodifiableList<I> list, final ToCharFunction<I, E1> mapper, final CharPredicate<E2> condition) throws E1, E2
  {
    char[] array = EMPTY_ARRAY;
    int count = 0;
    for (int index = 0, size = list.size(); index < size; index++)
    {
      final char i = mapper.applyAsChar(list.get(index));
      if (condition.test(i))
      {
        array = ensureCapacity(array, Math.min(count + 1, size));
        array[count++] = i;
      }
    }

    return resizeArray(array, count);
  }

  /** Returns a new array containing the results of applying the provided {@code mapper} to all items. */
  public <I, E extends Throwable> char[] newArrayFromMapped(final UnmodifiableList<I> list, final ToCharFunction<I, E> mapper) throws E
  {
    final char[] array = newArray(list.size());
    int count = 0;
    for (int index = 0; index < array.length; index++)
    {
      final char i = mapper.applyAsChar(list.get(index));
      array[count++] = i;
    }

    return resizeArray(array, count);
  }

  /** Returns a new array containing the results of applying the provided {@code mapper} to all items. */
  public <I, E extends Throwable> char[] newArrayFromMapped(final Iterable<I> items, final ToCharFunction<I, E> mapper) throws E
  {
    int count = 0;
    // ArrayList is read by index with its size known, so it is allocated once; other iterables
    // grow as they go.
    if (items instanceof ArrayList)
    {
      final ArrayList<I> list = (ArrayList<I>) items;
      char[] array = newArray(list.size());
      for (int index = 0, size = list.size(); index < size; index++)
      {
        final char i = mapper.applyAsChar(list.get(index));
        array[count++] = i;
      }

      return resizeArray(array, count);
    }

    char[] array = EMPTY_ARRAY;
    for (final I item : items)
    {
      final char i = mapper.applyAsChar(item);
      array = ensureCapacity(array, count + 1);
      array[count++] = i;
    }

    return resizeArray(array, count);
  }

  /** Returns a new array containing the results of applying the provided {@code mapper} to all key value pairs. */
  public <K, V, E extends Throwable> char[] newArrayFromKeyValues(final Map<K, V> map, final ToCharBiFunction<K, V, E> mapper) throws E
  {
    char[] array = EMPTY_ARRAY;
    int count = 0;
    // Result order follows the map's entry iteration order.
    for (final Map.Entry<K, V> entry : map.entrySet())
    {
      final char i = mapper.applyAsChar(entry.getKey(), entry.getValue());
      array = ensureCapacity(array, Math.min(count + 1, map.size()));
      array[count++] = i;
    }

    return resizeArray(array, count);
  }

  /** Returns a new array containing the elements extracted from all source elements that match the given condition. */
  public <I, E1 extends Throwable, E2 extends Throwable> char[] newArrayFromWhere(final Iterable<? extends I> items, final ToCharFunction<I, E1> mapper, final CharPredicate<E2> condition) throws E1, E2
  {
    char[] array = EMPTY_ARRAY;
    int count = 0;
    if (items instanceof ArrayList)
    {
      final ArrayList<I> list = (ArrayList<I>) items;
      for (int index = 0, size = list.size(); index < size; index++)
      {
        final char i = mapper.applyAsChar(list.get(index));
        if (condition.test(i))
        {
          array = ensureCapacity(array, Math.min(count + 1, size));
          array[count++] = i;
        }
      }

      return resizeArray(array, count);
    }

    for (final I item : items)
    {
      final char i = mapper.applyAsChar(item);
      if (condition.test(i))
      {
        array = ensureCapacity(array, count + 1);
        array[count++] = i;
      }
    }

    return resizeArray(array, count);
  }
}
