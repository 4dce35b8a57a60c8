/*
 * Static helpers for char arrays: searching, comparing, order checks, compaction, resizing,
 * splitting and joining. Most range methods check the array and an offset/length pair through
 * Arguments before touching elements. They then scan the half-open range [offset, offset + len).
 * The compaction methods (removeDuplicates, removeAll) rewrite the input in place and hand the
 * result to resize. The copy-based methods route through the local arraycopy.
 */
package nl.ixvodex.util;

import java.util.Arrays;

@SuppressWarnings({"ZeroLengthArrayAllocation", "SuspiciousSystemArraycopy"})
public final class CharArrayUtils
{
  private CharArrayUtils()
  {
  }

  // Compares the ranges a[aPos..aPos+aLen) and b[bPos..bPos+bLen) element by element; two null
  // arrays count as equal and a single null as unequal.
  public static boolean equals(final char[] a, final int aPos, final int aLen, final char[] b, final int bPos, final int bLen)
  {
    if (a == null && b == null)
      return true;

    if (a == null || b == null)
      return false;

    // Whole-array comparison returns before the range checks, so those checks only run for partial
    // ranges.
    if (aPos == 0 && bPos == 0 && aLen == a.length && bLen == b.length)
      return Arrays.equals(a, b);

    Arguments.require
        .notNullArrayWithValidPosLength(a, aPos, aLen)
        .notNullArrayWithValidPosLength(b, bPos, bLen);

    if (aLen != bLen)
      return false;

    // The same array at the same start must hold equal ranges, so the loop is skipped.
    if ((a == b) && (aPos == bPos))
      return true;

    for (int i = aPos, j = bPos, c = aPos + aLen; i < c; i++, j++)
      if (a[i] != b[j])
        return false;

    return true;
  }

  public static int indexOf(final char[] array, final char value)
  {
    return indexOf(array, 0, array.length, value);
  }

  public static int indexOf(final char[] array, final int offset, final int len, final char value)
  {
    Arguments.require.notNullArrayWithValidPosLength(array, offset, len);
    for (int i = offset, c = offset + len; i < c; i++)
      if (array[i] == value)
        return i;

    return -1;
  }

  public static int indexOfWhitespace(final char[] array, final int offset, final int len)
  {
    Arguments.require.notNullArrayWithValidPosLength(array, offset, len);
    for (int i = offset, c = offset + len; i < c; i++)
      if (Character.isWhitespace(array[i]))
        return i;

    return -1;
  }

  public static int indexOfNonWhitespace(final char[] array, final int offset, final int len)
  {
    Arguments.require.notNullArrayWithValidPosLength(array, offset, len);
    for (int i = offset, c = offset + len; i < c; i++)
      if (!Character.isWhitespace(array[i]))
        return i;

    return -1;
  }

  public static int lastIndexOf(final char[] array, final char value)
  {
    return lastIndexOf(array, 0, array.length, value);
  }

  public static int lastIndexOf(final char[] array, final int offset, final int len, final char value)
  {
    Arguments.require.notNullArrayWithValidPosLength(array, offset, len);
    for (int i = offset + len - 1; i >= offset; i--)
      if (array[i] == value)
        return i;

    return -1;
  }

  // For each value, finds its index searching forward from just past the previous match, falling
  // back to a search of the whole array when the forward search fails. For array "ab" and values
  // "ba": 'b' is found at 1, so the next search starts at 2 and finds nothing; the fallback then
  // finds 'a' at 0, giving {1, 0}.
  public static int[] indicesOf(final char[] array, final char[] values)
  {
    Arguments.require.notNull(array).notNull(values);
    final int[] indices = new int[values.length];
    int i = 0;
    for (int q = 0; q < indices.length; q++)
    {
      if (i != -1)
        i = indexOf(array, i, array.length - i, values[q]);

      // Also reached directly once i is -1, because a failed fallback leaves i at -1 and skips the
      // forward search next time.
      if (i == -1)
        i = indexOf(array, values[q]);

      indices[q] = i;
      if (i != -1)
        i++;
    }

    return indices;
  }

  // Requires the range to be sorted ascending. On a miss it returns -(insertionPoint + 1), where
  // the insertion point is an absolute array index, not one relative to offset. Searching for 4 in
  // {1, 3, 5} at offset 0 ends with low 2 and returns -3.
  public static int binarySearch(final char[] array, final int offset, final int len, final char key)
  {
    Arguments.require.notNullArrayWithValidPosLength(array, offset, len);
    int low = offset;
    int high = offset + len - 1;

    while (low <= high)
    {
      final int mid = (low + high) >>> 1;
      final char midVal = array[mid];

      if (midVal < key)
        low = mid + 1;
      else if (midVal > key)
        high = mid - 1;
      else
        return mid;
    }
    return -(low + 1);
  }

  public static char sum(final char[] array)
  {
    return sum(array, 0, array.length);
  }

  // Adds in char arithmetic, so the total wraps modulo 65536; an empty range yields '\0'.
  public static char sum(final char[] array, final int offset, final int len)
  {
    Arguments.require.notNullArrayWithValidPosLength(array, offset, len);
    if (len == 0)
      return '\0';

    char r = array[offset];
    for (int i = offset + 1, c = offset + len; i < c; i++)
      r += array[i];
    return r;
  }

  public static boolean isAscending(final char[] array)
  {
    return isAscending(array, 0, array.length);
  }

  // Strictly increasing: any equal neighbours give false, unlike isSorted, which accepts them.
  public static boolean isAscending(final char[] array, final int offset, final int len)
  {
    Arguments.require.notNullArrayWithValidPosLength(array, offset, len);
    if (len <= 1)
      return true;

    char previous = array[offset];
    for (int i = offset + 1, c = offset + len; i < c; i++)
    {
      final char current = array[i];
      if (current <= previous)
        return false;

      previous = current;
    }

    return true;
  }

  public static boolean isSorted(final char[] array)
  {
    return isSorted(array, 0, array.length);
  }

  public static boolean isSorted(final char[] array, final int offset, final int len)
  {
    Arguments.require.notNullArrayWithValidPosLength(array, offset, len);
    if (len <= 1)
      return true;

    char previous = array[offset];
    for (int i = offset + 1, c = offset + len; i < c; i++)
    {
      final char current = array[i];
      if (current < previous)
        return false;

      previous = current;
    }

    return true;
  }

  // Builds a new array whose element i is array[indices[i]]; indices may repeat or come in any
  // order.
  public static char[] select(final char[] array, final int[] indices) {
    Arguments.require.notNull(array).notNull(indices);
    if (indices.length==0) return Clasz.chars.emptyArray();
    final char[] newArray = new char[indices.length];
    for (int i = 0; i < newArray.length; i++)
      newArray[i] = array[indices[i]];
    return newArray;
  }

  // Each element wraps modulo 65536 when the sum passes the char range.
  public static void increment(final char[] array, final char increment) {
    Arguments.require.notNull(array);
    if (increment == 0) return;
    for (int i = 0; i < array.length; i++)
      array[i] += increment;
  }

  /** Removes adjacent duplicates of a sorted array. */
  public static char[] removeDuplicates(final char[] array)
  {
    // Accepts ascending or descending input, and the direction is fixed by the first pair of
    // differing neighbours. The array itself is compacted in place, so the caller's array is
    // changed even when a shorter copy is returned. {1, 1, 2} becomes {1, 2, 2} in place and {1,
    // 2} is returned.
    Arguments.require.notNull(array);
    if (array.length <= 1)
      return array;

    int sorted = -1; // index where the sort direction was determined, -1 while undecided
    boolean inc = false;
    char last = array[0];
    int writePos = 1;
    for (int readPos = 1; readPos < array.length; readPos++)
    {
      final char x = array[readPos];
      if (x != last)
      {
        if (sorted == -1)
        {
          inc = x > last;
          sorted = readPos;
        }
        else if ((inc && x < last) || (!inc && x > last))
          throw new IllegalArgumentException("array is not sorted, array[" + (sorted - 1) + "] = " + array[sorted - 1] + " array[" + sorted + "] = " + array[sorted] + " array[" + (readPos - 1) + "] = " + array[readPos - 1] + " array[" + readPos + "] = " + array[readPos]);

        if (readPos != writePos)
          array[writePos] = x;

        writePos++;
        last = x;
      }
    }

    return (array.length == writePos) ? array : resize(array, writePos);
  }

  /** Removes all occurrences of the specified value. */
  public static char[] removeAll(final char[] array, final char value)
  {
    // Compacts in place by shifting kept elements left; for {1, 2, 1} and value 1 the array
    // becomes {2, 2, 1} and {2} is returned.
    Arguments.require.notNull(array);
    if (array.length == 0)
      return array;

    int writePos = 0;
    for (int readPos = 0; readPos < array.length; readPos++)
    {
      final char x = array[readPos];
      if (x != value)
      {
        if (readPos != writePos)
          array[writePos] = x;

        writePos++;
      }
    }

    return (array.length == writePos) ? array : resize(array, writePos);
  }

  /** Detects adjacent duplicates in a sorted array. */
  public static boolean containsDuplicates(final char[] array)
  {
    Arguments.require.notNull(array);
    if (array.length <= 1)
      return false;

    int sorted = -1; // index where the sort direction was determined, -1 while undecided
    boolean inc = false;
    char last = array[0];
    for (int i = 1; i < array.length; i++)
    {
      final char x = array[i];
      // Returns at the first equal neighbours, before any later elements are checked for ordering.
      if (x == last)
        return true;

      if (sorted == -1)
      {
        inc = x > last;
        sorted = i;
      }
      else if ((inc && x < last) || (!inc && x > last))
        throw new IllegalArgumentException("array is not sorted, array[" + (sorted - 1) + "] = " + array[sorted - 1] + " array[" + sorted + "] = " + array[sorted] + " array[" + (i - 1) + "] = " + array[i - 1] + " array[" + i + "] = " + array[i]);

      last = x;
    }

    return false;
  }

  public static boolean contains(final char[] array, char value) {
    return indexOf(array, value) != -1;
  }

  /**
   * Returns the index of nearest element.
   *
   * @return -1 if source has length 0.
   */
  public static int binarySearchClosest(char[] source, char key)
  {
    // Requires source sorted ascending, which is checked only when assertions are enabled.
    if (source.length == 0)
      return -1;

    if (source.length == 1)
      return 0;

    assert isSorted(source);

    final int index = java.util.Arrays.binarySearch(source, key);
    if (index >= 0)
      return index;

    // Converts the library's negative miss result back to the insertion point.
    final int insertion = -(index + 1);
    if (insertion == source.length) //largest value is closest
      return source.length - 1;

    if (insertion == 0)
      return 0;

    //lower or upper element
    return ((key - source[insertion - 1]) < (source[insertion] - key)) ? insertion - 1 : insertion;
  }

  public static int count(final char[] array, final char value) {
    int result = 0;
    for (char e : array)
      if (e == value)
        result++;
    return result;
  }  public static char[] create(char min, char max) { return create(min,max,1); }

  public static char[] create(final char min, final char max, final int step)
  {
    // Length is (max - min) / step + 1 and values run min, min + step, min + 2*step and so on;
    // min 3, max 9, step 2 gives {3, 5, 7, 9}.
    final char[] array = new char[(max - min) / step + 1];
    if (step == 1)
      for (int i = 0; i < array.length; i++)
        array[i] = (char) (min + i);
    else
    {
      int i = 0;
      // The value is kept as an int and narrowed only on store.
      int value = min;
      while (i < array.length)
      {
        array[i] = (char) value;
        i++;
        value += step;
      }
    }

    return array;
  }

  public static Character[] box(final char[] array) {
    final Character[] objectArray = new Character[array.length];
    for (int i = 0; i < array.length; i++)
      objectArray[i] = array[i];
    return objectArray;
  }

  // A null element fails on auto-unboxing with a NullPointerException; the overload below
  // substitutes nullValue instead.
  public static char[] unbox(final Character[] array) {
    final char[] charArray = new char[array.length];
    for (int i = 0; i < array.length; i++)
      charArray[i] = array[i];
    return charArray;
  }

  public static char[] unbox(final Character[] array, final char nullValue) {
    final char[] charArray = new char[array.length];
    for (int i = 0; i < array.length; i++) {
      final Character x = array[i];
      charArray[i] = x == null ? nullValue : x;
    }
    return charArray;
  }

  // Returns the input itself when the length is unchanged and the empty array from Clasz.chars for
  // zero. Otherwise it makes a new array that is truncated or padded with '\0'.
  public static char[] resize(final char[] array, final int length) {
    Arguments.require.notNull(array).notNegative(length);
    if (length == 0)
      return Clasz.chars.emptyArray();
    final int oldLen = array.length;
    if (oldLen == length)
      return array;
    final char[] result = new char[length];
    final int copyLen = Math.min(length, oldLen);
    if (copyLen > 0)
      arraycopy(array, 0, result, 0, copyLen);
    return result;
  }

  public static void copy(char[] original, char[] copy) {
    // Requires copy to be exactly as long as original.
    Arguments.require.notNull(original).notNullAndLengthOf(original.length,copy);
    arraycopy(original,0,copy,0, original.length);
  }

  // When exactly one side is null, the result is still a fresh copy of the other, never the
  // argument itself.
  public static char[] join(final char[] a, final char[] b) {
    if (a==null && b==null)
      return null;
    if (a==null)
      return Clasz.chars.copyOfArray(b);
    if (b==null)
      return Clasz.chars.copyOfArray(a);
    final char[] result = new char[a.length + b.length];
    arraycopy(a, 0, result, 0, a.length);
    arraycopy(b, 0, result, a.length, b.length);
    return result;
  }

  public static char[] join(char[][] chunks) {
    Arguments.require.notNull(chunks);
    // The result is sized by countElements, which skips null chunks just as the copy loop does.
    final char[] result = new char[countElements(chunks)];
    int pos = 0;
    for (char[] chunk : chunks)
      if (chunk !=null) {
        arraycopy(chunk, 0, result, pos, chunk.length);
        pos += chunk.length;
      }
    return result;
  }

  public static char[][] split(char[] chunk, final int chunkSize) {
    Arguments.require.notNull(chunk);
    // A short enough input is returned as the single chunk itself, not a copy.
    if (chunk.length<=chunkSize)
      return new char[][]{chunk};
    // Length 10 with chunkSize 4 gives 3 chunks: two of 4 and a last one of rest 2, copied from
    // offset 3 * 4 - 4 = 8.
    final int numChunks = chunk.length / chunkSize + (chunk.length % chunkSize == 0 ? 0 : 1);
    final int rest = chunk.length % chunkSize;
    char[][] chunks = new char[numChunks][];
    for (int i = 0, position = 0; i < chunk.length / chunkSize; i++, position += chunkSize) {
      char[] newChunk = new char[chunkSize];
      arraycopy(chunk, position, newChunk, 0, chunkSize);
      chunks[i] = newChunk;
    }
    if (rest != 0) {
      char[] newChunk = new char[rest];
      arraycopy(chunk, chunks.length*chunkSize-chunkSize, newChunk, 0, rest);
      chunks[chunks.length-1] = newChunk;
    }
    return chunks;
  }

  public static int countElements(char[][] chunks) {
    Arguments.require.notNull(chunks);
    int result = 0;
    for(char[] chunk : chunks)
      if (chunk !=null)
        result += chunk.length;
    return result;
  }

  public static void arraycopy(final char[] src, final int srcPos, final char[] dst, final int dstPos, final int length)
  {
    // Ranges longer than 10 go to System.arraycopy; shorter ones use a plain loop.
    if (length > 10) {
      System.arraycopy(src, srcPos, dst, dstPos, length);
    }
    else if ((src == dst) && (dstPos > srcPos))
      for (int i = srcPos + length - 1, j = dstPos + length - 1; i >= srcPos; i--, j--)
        dst[j] = src[i];
    else
      for (int i = srcPos, j = dstPos, c = srcPos + length; i < c; i++, j++)
        dst[j] = src[i];
  }

  // Swaps mirrored pairs up to the middle; the middle element of an odd-length array stays put.
  public static void reverse(char[] array) {
    for (int i = 0, j = array.length / 2, k = array.length - 1; i < j; i++, k--)
    {
      final char tmp = array[k];
      array[k] = array[i];
      array[i] = tmp;
    }
  }

  // Does no argument checks, so a range outside the array throws ArrayIndexOutOfBoundsException.
  public static void fill(final char[] array, final int offset, final int count, final char value)
  {
    for (int i = offset, c = offset + count; i < c; i++)
      array[i] = value;
  }

}
