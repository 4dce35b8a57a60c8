package nl.ixvodex.util;

import java.util.Arrays;

import sun.misc.Unsafe;

import static nl.ixvodex.util.ArrayConversionUtils.toByteArray;
import static nl.ixvodex.util.Arguments.require;
import static nl.ixvodex.util.Clasz.bytes;
import static nl.ixvodex.util.ExceptionUtils.uncheck;
import static nl.ixvodex.util.ReflectionUtils.getStatic;
import static sun.misc.Unsafe.ARRAY_BYTE_BASE_OFFSET;

/**
 * Some utility methods that operate on byte arrays.
 */
public final class ByteArrayUtils {
    public static final byte[] EMPTY_ARRAY = new byte[0];

    /**
     * New array of newLength holding the length elements of array from index from.
     */
    public static byte[] copyOfRange(byte[] array, int from, int length, int newLength) {
        return Clasz.bytes.copyOfArrayRange(array, from, length, newLength);
    }

    /**
     * Unsafe cannot be obtained through Unsafe.getUnsafe from application classes, so its static
     * instance field is read reflectively.
     */
    private static final Unsafe UNSAFE = uncheck(() -> (Unsafe) getStatic(Unsafe.class.getDeclaredField("theUnsafe")));
    /**
     * Only the top bit of each of the eight bytes of a long is set, so AND-ing it with eight
     * packed bytes is non-zero exactly when one of them is negative.
     */
    private static final long NEGATIVE_MASK = 0x8080808080808080L;

    /**
     * Only static methods; instances are never created.
     */
    private ByteArrayUtils() {
    }

    /**
     * Returns true if both specified arrays are null or contain the same values. Returns false otherwise.
     *
     * @param array1 The first array to compare.
     * @param array2 The second array to compare.
     * @return Returns true if both specified arrays are null or contain the same values. Returns false otherwise.
     */
    public static boolean equals(final byte[] array1, final int pos1, final int length1, final byte[] array2, final int pos2, final int length2) {
        if (array1 == null && array2 == null) return true;
        if (array1 == null || array2 == null) return false;

        // Whole-array comparison is handed to Arrays.equals before any range validation.
        if (pos1 == 0 && pos2 == 0 && length1 == array1.length && length2 == array2.length) return Arrays.equals(array1, array2);

        require.notNullArrayWithValidPosLength(array1, pos1, length1).notNullArrayWithValidPosLength(array2, pos2, length2);
        if (length1 != length2) return false;
        // The same array at the same position is trivially equal over equal lengths, so the
        // element loop is skipped.
        if (array1 == array2 && pos1 == pos2) return true;

        for (int i = pos1, j = pos2, i_end = pos1 + length1; i < i_end; i++, j++)
            if (array1[i] != array2[j]) return false;

        return true;
    }

    /**
     * Returns true if both specified arrays are null or contain the same values. Returns false otherwise.
     *
     * @param array1 The first array to compare.
     * @param array2 The second array to compare.
     * @return Returns true if both specified arrays are null or contain the same values. Returns false otherwise.
     */
    public static boolean equals(final byte[][] array1, final byte[][] array2) {
        if (array1 == null && array2 == null) return true;
        if (array1 == null || array2 == null) return false;
        if (array1.length != array2.length) return false;

        for (int i = 0; i < array1.length; i++)
            if (!Arrays.equals(array1[i], array2[i])) return false;

        return true;
    }

    /**
     * Returns the index of the first occurrence of the specified value in the specified array, or -1 if this array does not contain this value.
     *
     * @param array The array to search.
     * @param value The value to search for.
     * @return Returns the index of the first occurrence of the specified value in the specified array, or -1 if this array does not contain this value.
     */
    public static int indexOf(byte[] array, byte value) {
        return indexOf(array, 0, array.length, value);
    }

    /**
     * Returns the index of the first occurrence of the specified value in the specified array, or -1 if this array does not contain this value.
     *
     * @param array  The array to search.
     * @param pos    The position to start searching at in the specified array.
     * @param length The number of positions that will be searched, starting at {@code pos}.
     * @param value  The value to search for.
     * @return Returns the index of the first occurrence of the specified value in the specified array, or -1 if this array does not contain this value.
     */
    public static int indexOf(final byte[] array, final int pos, final int length, final byte value) {
        require.notNullArrayWithValidPosLength(array, pos, length);

        // The returned index is absolute in the array, not an offset from pos.
        for (int i = pos, i_end = pos + length; i < i_end; i++)
            if (array[i] == value) return i;
        return -1;
    }

    /**
     * Returns the index of the first item that is not equal to the specified value in the specified array, or -1 if all items in the array are equal to the value.
     *
     * @param array  The array to search.
     * @param pos    The position to start searching at in the specified array.
     * @param length The number of positions that will be searched, starting at {@code pos}.
     * @param value  The value to search for.
     * @return Returns the index of the first item that is not equal to the specified value in the specified array, or -1 if all items in the array are equal to the value.
     */
    public static int indexOfNotEquals(final byte[] array, final int pos, final int length, final byte value) {
        require.notNullArrayWithValidPosLength(array, pos, length);

        for (int i = pos, i_end = pos + length; i < i_end; i++)
            if (array[i] != value) return i;
        return -1;
    }

    /**
     * Returns the index of the last occurrence of the specified value in the specified array, or -1 if this array does not contain this value.
     *
     * @param array  The array to search.
     * @param pos    The position to start searching at in the specified array.
     * @param length The number of positions that will be searched, starting at {@code pos}.
     * @param value  The value to search for.
     * @return Returns the index of the last occurrence of the specified value in the specified array, or -1 if this array does not contain this value.
     */
    public static int lastIndexOf(final byte[] array, final int pos, final int length, final byte value) {
        require.notNullArrayWithValidPosLength(array, pos, length);

        // Scans backwards, so the highest matching index within the range is found first.
        for (int i = pos + length - 1; i >= pos; i--)
            if (array[i] == value) return i;
        return -1;
    }

    /**
     * Searches the specified array for the specified value using the binary search algorithm.
     *
     * @param array  The array to be searched.
     * @param pos    The position to start searching at in the specified array.
     * @param length The number of positions that will be searched, starting at {@code pos}.
     * @param value  The value to be searched for.
     * @return Returns index of the search value, if it is contained in the list; otherwise, (-(insertion point) - 1). The insertion point is defined as the point
     * at which the value would be inserted into the array: the index of the first element greater than the value, or array.length if all elements in the array are
     * less than the specified value.
     */
    public static int binarySearch(final byte[] array, final int pos, final int length, final byte value) {
        require.notNullArrayWithValidPosLength(array, pos, length);

        int low = pos, high = pos + length - 1;
        while (low <= high) {
            // The unsigned shift halves low + high correctly even when the int sum passes
            // Integer.MAX_VALUE and turns negative.
            final int mid = (low + high) >>> 1;
            final byte midValue = array[mid];

            if (midValue < value) low = mid + 1;
            else if (midValue > value) high = mid - 1;
            else return mid;
        }
        // The insertion point is an absolute index into array, not relative to pos. Searching
        // [10,20,30] for 25 ends with low = 2 and returns -3.
        return -(low + 1);
    }

    /**
     * Returns the sum of all values in the specified array.
     *
     * @param array The array to process.
     * @return Returns the sum of all values in the specified array.
     */
    public static byte sum(byte[] array) {
        return sum(array, 0, array.length);
    }

    /**
     * Returns the sum of all values in the specified array.
     *
     * @param array  The array to process.
     * @param pos    The position to start searching at in the specified array.
     * @param length The number of positions that will be searched, starting at {@code pos}.
     * @return Returns the sum of all values in the specified array.
     */
    public static byte sum(byte[] array, int pos, int length) {
        require.notNullArrayWithValidPosLength(array, pos, length);

        if (length == 0) return 0;
        byte sum = array[pos];
        // Compound assignment narrows back to byte, so the total wraps modulo 256: 100 + 100 gives
        // -56.
        for (int i = pos + 1, i_end = pos + length; i < i_end; i++) sum += array[i];
        return sum;
    }

    /**
     * Returns true if the values of each item in the array are larger than the value of the previous item. Returns false otherwise.
     *
     * @param array The array to process.
     * @return Returns true if the values of each item in the array are larger than the value of the previous item. Returns false otherwise.
     */
    public static boolean isAscending(byte[] array) {
        return isAscending(array, 0, array.length);
    }

    /**
     * Returns true if the values of each item in the array are larger than the value of the previous item. Returns false otherwise.
     *
     * @param array  The array to process.
     * @param pos    The position to start searching at in the specified array.
     * @param length The number of positions that will be searched, starting at {@code pos}.
     * @return Returns true if the values of each item in the array are larger than the value of the previous item. Returns false otherwise.
     */
    public static boolean isAscending(byte[] array, int pos, int length) {
        require.notNullArrayWithValidPosLength(array, pos, length);

        if (length <= 1) return true;

        byte prev = array[pos];
        for (int i = pos + 1, i_end = pos + length; i < i_end; i++) {
            byte curr = array[i];
            // Equal neighbours fail here, unlike isSorted, which accepts them.
            if (curr <= prev) return false;
            prev = curr;
        }
        return true;
    }

    /**
     * Returns true if the values of each item in the array are larger or equal than the value of the previous item. Returns false otherwise.
     *
     * @param array The array to process.
     * @return Returns true if the values of each item in the array are larger or equal than the value of the previous item. Returns false otherwise.
     */
    public static boolean isSorted(byte[] array) {
        return isSorted(array, 0, array.length);
    }

    /**
     * Returns true if the values of each item in the array are larger or equal than the value of the previous item. Returns false otherwise.
     *
     * @param array  The array to process.
     * @param pos    The position to start searching at in the specified array.
     * @param length The number of positions that will be searched, starting at {@code pos}.
     * @return Returns true if the values of each item in the array are larger or equal than the value of the previous item. Returns false otherwise.
     */
    public static boolean isSorted(byte[] array, int pos, int length) {
        require.notNullArrayWithValidPosLength(array, pos, length);

        if (length <= 1) return true;

        byte prev = array[pos];
        for (int i = pos + 1, i_end = pos + length; i < i_end; i++) {
            byte curr = array[i];
            if (curr < prev) return false;
            prev = curr;
        }
        return true;
    }

    /**
     * Returns the values that are encountered at the specified indices in the specified array.
     *
     * @param array   The values array.
     * @param indices The array with the indices of the values that have to be selected.
     * @return Returns the values that are encountered at the specified indices in the specified array.
     */
    public static byte[] select(final byte[] array, final int[] indices) {
        require.notNull(array).notNull(indices);

        if (indices.length == 0) return bytes.emptyArray();

        final byte[] result = new byte[indices.length];
        // Indices may repeat or come in any order. An index outside the array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < result.length; i++) result[i] = array[indices[i]];
        return result;
    }

    /**
     * Removes the values that are encountered at the specified indices in the specified array and returns the new array.
     *
     * @param array   The values array.
     * @param indices The (range of) indices of the values that have to be removed. Indices that are outside the range of the array are ignored.
     * @return Removes the values that are encountered at the specified indices in the specified array and returns the new array.
     */
    public static byte[] remove(final byte[] array, final int[] indices) {
        require.notNull(array).notNull(indices);

        if (array.length == 0) return bytes.emptyArray();
        if (indices.length == 0) return array;

        // Positions set to -1 are dropped, and all others are copied over in their original order.
        int[] marked = new int[array.length];  // all values are initialized to "0"
        final int entriesRemoved = createMarkedIndices(indices, array.length, marked);
        if (entriesRemoved == array.length) return bytes.emptyArray();

        byte[] result = new byte[array.length - entriesRemoved];
        int i = 0;
        for (int oi = 0, length = marked.length; oi < length; oi++) {
            if (marked[oi] != -1) {
                result[i] = array[oi];
                i++;
            }
        }
        return result;
    }

    /**
     * Marks each in-range index with -1 in marked and returns how many positions were marked.
     * Negative indices and indices past the end are ignored.
     */
    private static int createMarkedIndices(int[] indices, int arrayLength, int[] marked) {
        int entriesRemoved = 0;
        for (int index : indices) {
            if (index >= 0 && index <= arrayLength - 1 && marked[index] != -1) {
                marked[index] = -1;
                entriesRemoved++;
            }
        }
        return entriesRemoved;
    }

    /**
     * Increments all values in the specified array with the specified value.
     *
     * @param array  The array to increments.
     * @param amount The amount to increment to all values.
     */
    public static void increment(final byte[] array, final byte amount) {
        require.notNull(array).notNull(amount);

        increment(array, 0, array.length, amount);
    }

    /**
     * Increments all values in the specified array with the specified value.
     *
     * @param array  The array to increments.
     * @param pos    The position to start incrementing at in the specified array.
     * @param length The number of positions that will be incremented, starting at {@code pos}.
     * @param amount The amount to increment to all values.
     */
    public static void increment(final byte[] array, final int pos, final int length, final byte amount) {
        require.notNullArrayWithValidPosLength(array, pos, length);

        if (amount == 0) return;
        // Each element wraps on overflow: 120 incremented by 10 becomes -126.
        for (int i = pos, i_end = pos + length; i < i_end; i++) array[i] += amount;
    }

    /**
     * Removes all duplicates in the specified array.
     *
     * @param array The array to process.
     * @return Returns the resulting array, which may be the modified input array or a shorter array with less values.
     */
    public static byte[] removeDuplicates(byte[] array) {
        require.notNull(array);
        if (array.length <= 1) return array;

        // Compacts the array in place. toPos is the next free slot, and prev is the last value
        // kept. For [1,1,2,3,3] the first three slots become 1,2,3 and toPos ends at 3. The input
        // is modified even when a shorter copy is returned.
        byte prev = array[0];
        int toPos = 1;
        boolean assumeAscending = true;
        int firstOutOfOrderIndex = -1;
        for (int i = 1; i < array.length; i++) {
            final byte value = array[i];
            if (value == prev) continue;
            if (firstOutOfOrderIndex == -1) {
                // The first change of value fixes the sort direction. Any later step in the
                // opposite direction throws, and the message quotes both that first step and the
                // offending step.
                assumeAscending = value > prev;
                firstOutOfOrderIndex = i;
            } else if (assumeAscending && value < prev || !assumeAscending && value > prev)
                throw new IllegalArgumentException("array is not sorted, array[" + (firstOutOfOrderIndex - 1) + "] = " + array[firstOutOfOrderIndex - 1] + " array[" +
                        firstOutOfOrderIndex + "] = " + array[firstOutOfOrderIndex] + " array[" + (i - 1) + "] = " + array[i - 1] + " array[" + i + "] = " + array[i]);
            // Until the first duplicate is skipped, i equals toPos and every value is already in
            // its slot, so the write is skipped.
            if (i != toPos) array[toPos] = value;
            toPos++;
            prev = value;
        }
        // When nothing was removed, the same array is returned; otherwise resize copies the kept
        // prefix.
        if (array.length == toPos) return array;

        // Shorten the array
        return resize(array, toPos);
    }

    /**
     * Removes all occurrences of the specified value in the specified array.
     *
     * @param array The array to process.
     * @param value The value to remove.
     * @return Returns the resulting array, which may be the modified input array or a shorter array with less values.
     */
    public static byte[] removeAll(byte[] array, byte value) {
        require.notNull(array);
        if (array.length == 0) return array;

        int toPos = 0;
        // Shifts each kept value down over the removed ones, in place, and keeps the original
        // order of the rest.
        for (int i = 0; i < array.length; i++) {
            final byte v = array[i];
            if (v == value) continue;
            if (i != toPos) array[toPos] = v;
            toPos++;
        }
        if (array.length == toPos) return array;
        // Shorten the array
        return resize(array, toPos);
    }

    /**
     * Returns true if the specified array contains the same value more than once. Returns false otherwise. Throws an exception if the array is not sorted in ascending
     * or descending order.
     *
     * @param array The array to process.
     * @return Returns true if the specified array contains the same value more than once. Returns false otherwise. Throws an exception if the array is not sorted in
     * ascending or descending order.
     */
    public static boolean containsDuplicates(byte[] array) {
        require.notNull(array);
        if (array.length <= 1) return false;

        byte prev = array[0];
        int firstOutOfOrderIndex = -1;
        boolean assumeAscending = true;
        for (int i = 1; i < array.length; i++) {
            byte curr = array[i];
            // Equal neighbours are reported immediately, before the rest of the array is checked
            // for sort order.
            if (curr == prev) return true;
            else if (firstOutOfOrderIndex == -1) {
                // Direction is fixed by the first pair of different values, as in
                // removeDuplicates.
                assumeAscending = curr > prev;
                firstOutOfOrderIndex = i;
            } else if (assumeAscending && curr < prev || !assumeAscending && curr > prev)
                throw new IllegalArgumentException("array is not sorted, array[" + (firstOutOfOrderIndex - 1) + "] = " + array[firstOutOfOrderIndex - 1] + " array[" +
                        firstOutOfOrderIndex + "] = " + array[firstOutOfOrderIndex] + " array[" + (i - 1) + "] = " + array[i - 1] + " array[" + i + "] = " + array[i]);
            prev = curr;
        }
        return false;
    }

    /**
     * Returns true if the specified array contains the specified value. Returns false otherwise.
     *
     * @param array The array to search.
     * @param value The value to search for.
     * @return Returns true if the specified array contains the specified value. Returns false otherwise.
     */
    public static boolean contains(byte[] array, byte value) {
        return indexOf(array, value) != -1;
    }

    /**
     * Searches the specified array for the specified value using the binary search algorithm. If an exact match is not available, the index of the nearest entry in
     * the list is returned.
     *
     * @param array The array to be searched.
     * @param value The value to be searched for.
     * @return Returns the index in the array that was nearest to or matched the value we were looking for.
     */
    public static int binarySearchClosest(byte[] array, byte value) {
        return binarySearchClosest(array, 0, array.length, value);
    }

    /**
     * Searches the specified array for the specified value using the binary search algorithm. If an exact match is not available, the index of the nearest entry in
     * the list is returned.
     *
     * @param array  The array to be searched.
     * @param pos    The position to start searching at in the specified array.
     * @param length The number of positions that will be searched, starting at {@code pos}.
     * @param value  The value to be searched for.
     * @return Returns the index in the array that was nearest to or matched the value we were looking for.
     */
    public static int binarySearchClosest(byte[] array, final int pos, final int length, byte value) {
        if (length == 0) return -1;
        if (length == 1) return pos;
        // Only evaluated when assertions are enabled. Without them, an unsorted range gives an
        // arbitrary index.
        assert isSorted(array, pos, length);

        int index = binarySearch(array, pos, length, value);
        if (index >= 0) return index;
        // Decodes the insertion point: the first element greater than value.
        index = -(index + 1);
        if (index == pos + length) return pos + length - 1;
        if (index == pos) return pos;
        // The byte operands are promoted to int, so the differences cannot wrap. On a tie the
        // higher index wins: in [10,20], 15 gives index 1.
        return value - array[index - 1] < array[index] - value ? index - 1 : index;
    }

    /**
     * Returns the smallest value in the array or Byte.MAX_VALUE if the array is empty.
     *
     * @return Returns the smallest value in the array or Byte.MAX_VALUE if the array is empty.
     */
    public static byte min(final byte[] array) {
        require.notNull(array);
        // An empty array yields Byte.MAX_VALUE, the neutral start for a minimum.
        if (array.length == 0) return 127;

        byte result = array[0];
        for (int i = 1; i < array.length; i++) {
            byte value = array[i];
            if (value < result) result = value;
        }
        return result;
    }

    /**
     * Returns the smallest value in the array or the specified missing value if no smaller value can be found.
     *
     * @param missingValue The missing value
     * @return Returns the smallest value in the array or the specified missing value if no smaller value can be found.
     */
    public static byte min(final byte[] array, byte missingValue) {
        require.notNull(array);

        byte min = 127;
        for (byte e : array) if (e != missingValue && e < min) min = e;
        // When no value other than missingValue lowered min below 127, missingValue is returned
        // instead.
        if (min == 127) min = missingValue;
        return min;
    }

    /**
     * Returns the largest value in the array.
     *
     * @return Returns the largest value in the array.
     */
    public static byte max(final byte[] array) {
        return max(array, 0, array.length);
    }

    /**
     * Returns the largest value in the array, or Byte.MIN_VALUE if the range is empty.
     *
     * @param array  The array to process.
     * @param pos    The position to start searching at in the specified array.
     * @param length The number of positions that will be searched, starting at {@code pos}.
     * @return Returns the largest value in the array.
     */
    public static byte max(final byte[] array, final int pos, final int length) {
        require.notNullArrayWithValidPosLength(array, pos, length);

        // An empty range yields Byte.MIN_VALUE, the neutral start for a maximum.
        if (length == 0) return -128;

        byte result = array[pos];
        for (int i = pos + 1, i_end = pos + length; i < i_end; i++) {
            byte value = array[i];
            if (value > result) result = value;
        }
        return result;
    }

    /**
     * Counts the number of occurrences of the specified value in the specified array.
     *
     * @param array The values to search.
     * @param value The value to search for.
     * @return Returns the number of occurrences of the value in the array.
     */
    public static int count(final byte[] array, final byte value) {
        return count(array, 0, array.length, value);
    }

    /**
     * Counts the number of occurrences of the specified value in the specified array in the specified range.
     *
     * @param array  The values to search.
     * @param pos    The position to start searching at in the specified array.
     * @param length The number of positions that will be searched, starting at {@code pos}.
     * @param value  The value to search for.
     * @return Returns the number of occurrences of the value in the array.
     */
    public static int count(final byte[] array, final int pos, final int length, final byte value) {
        int count = 0;
        for (int i = pos, i_end = pos + length; i < i_end; i++) if (array[i] == value) count++;
        return count;
    }

    /**
     * Creates a new array with the values from {@code from} up to and including {@code to}.
     *
     * @param from The first value of the array.
     * @param to   The last value of the array
     * @return Returns a new array with the values from {@code from} up to and including {@code to}.
     */
    public static byte[] create(byte from, byte to) {
        return create(from, to, (byte) 1);
    }

    /**
     * Creates a new array with the values from {@code from} up to {@code to}, stepping by {@code incr}.
     *
     * @param from The first value of the array.
     * @param to   The last value of the array
     * @param incr The difference between two successive values.
     * @return Returns a new array with the values from {@code from} up to {@code to}, stepping by {@code incr}.
     */
    public static byte[] create(byte from, byte to, byte incr) {
        // Element count is (to - from) / incr + 1, so from 0 to 10 by 3 gives 4 elements: 0, 3, 6,
        // 9. An incr of 0 throws ArithmeticException. A to below from with positive incr gives a
        // negative size and throws.
        byte[] result = new byte[(to - from) / incr + 1];
        // Shortcut for the common 0..to case; it produces the same values as the general loop.
        if (incr == 1 && from == 0) for (int i = 0; i < result.length; i++) result[i] = (byte) i;
        else for (int i = 0, value = from; i < result.length; i++, value += incr) result[i] = (byte) value;
        return result;
    }

    /**
     * Merges two sorted arrays into a new sorted array; values present in both arrays are included once.
     *
     * @param array      The first array.
     * @param otherArray The other array.
     * @return Returns the merged sorted array.
     */
    public static byte[] merge(byte[] array, byte[] otherArray) {
        return merge(array, 0, array.length, otherArray, 0, otherArray.length);
    }

    /**
     * Merges the specified ranges of two sorted arrays into a new sorted array; values present in both ranges are included once.
     *
     * @param array        The first array.
     * @param pos          The position to start at in the first array.
     * @param length       The number of positions that will be merged, starting at {@code pos}.
     * @param otherArray   The other array.
     * @param otherPos     The position to start at in the other array.
     * @param otherLength  The number of positions that will be merged, starting at {@code otherPos}.
     * @return Returns the merged sorted array.
     */
    public static byte[] merge(byte[] array, final int pos, final int length, byte[] otherArray, final int otherPos, final int otherLength) {
        require.notNullArrayWithValidPosLength(array, pos, length).notNullArrayWithValidPosLength(otherArray, otherPos, otherLength);

        if (length == 0 && otherLength == 0) return bytes.emptyArray();

        if (length == 0) {
            // When the non-empty range covers the whole array, that array itself is returned, not
            // a copy, so the caller shares it.
            if (otherPos == 0 && otherLength == otherArray.length) return otherArray;
            byte[] result = new byte[otherLength];
            arraycopy(otherArray, otherPos, result, 0, otherLength);
            return result;
        }

        if (otherLength == 0) {
            // Same sharing as above: the first array is returned as is when the second range is
            // empty.
            if (pos == 0 && length == array.length) return array;
            byte[] result = new byte[length];
            arraycopy(array, pos, result, 0, length);
            return result;
        }

        // The result is sized exactly by a dry run of the same merge. tgtIndex must follow the
        // same steps, or the writes below will miss or overrun the array.
        final int uniqueCount = countUniqueValues(array, pos, length, otherArray, otherPos, otherLength);
        final byte[] result = new byte[uniqueCount];
        int i_end = pos + length, j_end = otherPos + otherLength;
        byte value = array[pos];
        byte otherValue = otherArray[otherPos];
        int tgtIndex = 0;
        // Standard two-way merge. Equal heads advance both sides and are emitted once. An
        // exhausted side is parked at 127 so that the other side keeps winning comparisons.
        // Merging [1,3] with [2,3] emits 1 and 2 here and leaves 3 pending on both sides.
        for (int i = pos + 1, j = otherPos + 1; i < i_end || j < j_end; ) {
            boolean moveI = value <= otherValue, moveJ = otherValue <= value;
            result[tgtIndex] = moveI ? value : otherValue;
            if (moveI) value = i < i_end ? array[i++] : (byte) 127;
            if (moveJ) otherValue = j < j_end ? otherArray[j++] : (byte) 127;
            tgtIndex++;
        }
        // The remaining one or two values are not yet added to the result array
        if (tgtIndex != uniqueCount) result[tgtIndex++] = value < otherValue ? value : otherValue;
        if (tgtIndex != uniqueCount) result[tgtIndex] = value > otherValue ? value : otherValue;
        return result;
    }

    public static int countUniqueValues(byte[] array, final int pos, final int length, byte[] otherArray, final int otherPos, final int otherLength) {
        int i_end = pos + length, j_end = otherPos + otherLength;
        byte value = array[pos];
        byte otherValue = otherArray[otherPos];
        int count = 1;
        boolean valueLeft = true, otherValueLeft = true;
        // Must stay step-for-step identical to the loop in merge. Each pass stands for one value
        // that merge writes, and the initial 1 accounts for the pending head that merge writes
        // after its loop.
        for (int i = pos + 1, j = otherPos + 1; i < i_end || j < j_end; ) {
            boolean moveI = value <= otherValue, moveJ = otherValue <= value;
            if (moveI) { valueLeft = i < i_end; value = valueLeft ? array[i++] : (byte) 127; }
            if (moveJ) { otherValueLeft = j < j_end; otherValue = otherValueLeft ? otherArray[j++] : (byte) 127; }
            count++;
        }
        // A head parked at 127 by an exhausted side is only a placeholder, so only the other head
        // remains to be written. For [1,3] and [2,3] the loop counts 3, the heads are equal, and
        // the total stays 3.
        if (value != otherValue && valueLeft && otherValueLeft) count++;
        assert count >= length;
        assert count >= otherLength;
        return count;
    }

    /**
     * Returns an array of boxed bytes.
     *
     * @param array The array to process.
     * @return Returns an array of boxed bytes.
     */
    public static Byte[] box(byte[] array) {
        final Byte[] result = new Byte[array.length];
        for (int i = 0; i < array.length; i++) result[i] = array[i];
        return result;
    }

    /**
     * Returns an array of unboxed bytes.
     *
     * @param array The array to process.
     * @return Returns an array of unboxed bytes.
     */
    public static byte[] unbox(Byte[] array) {
        byte[] result = new byte[array.length];
        // A null element throws NullPointerException during auto-unboxing; use the overload with a
        // default value to avoid that.
        for (int i = 0; i < array.length; i++) result[i] = array[i];
        return result;
    }

    /**
     * Returns an array of unboxed bytes.
     *
     * @param array          The array to process.
     * @param defaultValue The default value to return if the element in the specified array is null.
     * @return Returns an array of unboxed bytes.
     */
    public static byte[] unbox(Byte[] array, byte defaultValue) {
        byte[] result = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            Byte v = array[i];
            result[i] = v == null ? defaultValue : v;
        }
        return result;
    }

    /**
     * Returns an array of newLength length containing all values of the specified array.
     *
     * @param array     The array to process.
     * @param newLength The new length of the result array.
     * @return Returns an array of newLength length containing all values of the specified array.
     */
    public static byte[] resize(byte[] array, int newLength) {
        require.notNull(array).notNegative(newLength);

        // A zero length returns the shared empty array, not a fresh one.
        if (newLength == 0) return bytes.emptyArray();

        int oldLength = array.length;
        // When the length is unchanged, the same array is returned, not a copy.
        if (oldLength == newLength) return array;

        // A larger length leaves the extra tail as zeros; a smaller one keeps only the prefix.
        byte[] result = new byte[newLength];
        int min = Math.min(newLength, oldLength);
        if (min > 0) arraycopy(array, 0, result, 0, min);
        return result;
    }

    /**
     * Copies the all content from array to dest
     *
     * @param array The source of the copy.
     * @param dest  The target of the copy.
     */
    public static void copy(byte[] array, byte[] dest) {
        require.notNull(array).notNullAndLengthOf(array.length, dest);

        arraycopy(array, 0, dest, 0, array.length);
    }

    /**
     * Counts the total number of elements in all the arrays.
     * <p>
     * Note: it is often necessary to cast the result to an int if it is known that
     * it can not overflow the int limit..
     *
     * @param arrays The array of arrays to process.
     * @return Returns the total number of elements in all the arrays.
     */
    public static long countElements(byte[][] arrays) {
        require.notNull(arrays);
        long result = 0;
        // Null entries count as zero. A long total cannot overflow even when the lengths together
        // exceed Integer.MAX_VALUE.
        for (byte[] value2 : arrays) if (value2 != null) result += value2.length;
        return result;
    }

    /**
     * Implementation of System.arraycopy for bytes with decent performance: for short arrays, it uses a straightforward implementation.
     *
     * @param array     The source of the copy.
     * @param pos       The position to start copying from in the source array.
     * @param dest      The target of the copy.
     * @param destPos   The position to start copying at in the destination array.
     * @param length    The number of elements to copy.
     */
    public static void arraycopy(byte[] array, int pos, byte[] dest, int destPos, int length) {
        // Ranges longer than five go to System.arraycopy, which handles overlap on its own. Only
        // the short hand-written path below needs the direction check.
        if (length > 5) System.arraycopy(array, pos, dest, destPos, length);
        else {
            if (array == dest && destPos > pos) {
                // Source and target overlap with the target further on, so copying runs backwards.
                // Copying forward with pos 0, destPos 1 and length 3 would write array[1] before
                // it is read as a source.
                for (int i = pos + length - 1, j = destPos + length - 1; i >= pos; i--, j--) dest[j] = array[i];
            } else {
                for (int i = pos, j = destPos, i_end = pos + length; i < i_end; i++, j++) dest[j] = array[i];
            }
        }
    }

    /**
     * Copies the all content from array to dest
     *
     * @param array The source of the copy.
     * @param dest  The target of the copy.
     */
    public static void arraycopy(byte[][] array, byte[] dest) {
        int pos = 0;
        // Rows are packed back to back with no gaps, and null rows are skipped. dest must hold at
        // least the total of all row lengths.
        for (byte[] value2 : array) {
            if (value2 != null) {
                arraycopy(value2, 0, dest, pos, value2.length);
                pos += value2.length;
            }
        }
    }

    /**
     * Returns a new array containing a sorted sequence of all values in the specified array that are different to each other.
     *
     * @param array  The values to process.
     * @param pos    The position to start searching at in the specified array.
     * @param length The number of positions that will be searched, starting at {@code pos}.
     * @return Returns a new array containing a sorted sequence of all values in the specified array that are different to each other.
     */
    public static byte[] getUniqueValues(final byte[] array, final int pos, final int length) {
        require.notNullArrayWithValidPosLength(array, pos, length);

        if (length == 0) return bytes.emptyArray();
        // The set is only created once a second distinct value appears. A range holding a single
        // repeated value returns a one-element array without using the set.
        IntSet unique = null;
        final byte first = array[pos];
        for (int i = pos + 1, i_end = pos + length; i < i_end; i++) {
            final byte value = array[i];
            if (first != value) {
                if (unique == null) {
                    unique = new IntSet();
                    unique.add(first);
                }
                unique.add(value);
            }
        }
        // The set holds ints that all came from bytes, so narrowing them back to bytes loses
        // nothing.
        return unique == null ? new byte[]{first} : toByteArray(unique.toArray());
    }

    /**
     * Reverses the values in the specified array.
     *
     * @param array The array to change.
     */
    public static void reverse(final byte[] array) {
        // For an odd length the middle element stays in place.
        for (int i = 0, half = array.length / 2, j = array.length - 1; i < half; i++, j--) {
            byte h = array[j];
            array[j] = array[i];
            array[i] = h;
        }
    }

    /**
     * Fills the array with zeros.
     *
     * @param array  The array to clear.
     * @param pos    The position to start clearing in the specified array.
     * @param length The number of positions that will be cleared, starting at {@code pos}.
     */
    public static void clear(final byte[] array, final int pos, final int length) {
        fill(array, pos, length, (byte) 0);
    }

    /**
     * Fills the array with the specified value
     *
     * @param array  The array to fill.
     * @param pos    The position to start filling in the specified array.
     * @param length The number of positions that will be filled, starting at {@code pos}.
     * @param value  The value to set in every position of the array.
     */
    public static void fill(final byte[] array, final int pos, final int length, final byte value) {
        // Up to one million bytes a plain loop is used, which relies on normal array bounds
        // checks. Beyond that, a single native memory fill is used.
        if (length <= 1_000_000) {
            for (int i = pos, i_end = pos + length; i < i_end; i++) array[i] = value;
        } else {
            if (pos < 0) throw new IllegalArgumentException();
            if (pos + length > array.length) throw new IllegalArgumentException();
            // Unsafe writes raw memory without bounds checks, so both range checks above must run
            // first. A write past the array end would overwrite unrelated heap memory instead of
            // throwing.
            UNSAFE.setMemory(array, (long) ARRAY_BYTE_BASE_OFFSET + pos, length, value);
        }
    }

    /**
     * Returns true if any byte in the range is below zero, testing eight bytes per step where it
     * can. The range is not validated up front.
     */
    public static boolean containsNegatives(final byte[] array, final int pos, final int length) {
        int i = pos;
        final int i_end = pos + length;

        // First align to long boundary
        while ((i & 7) != 0 && i < i_end) {
            if (array[i++] < 0) return true;
        }
        // Then check 8 bytes at a time
        final int firstInvalid = i_end - 7;
        while (i < firstInvalid) {
            // Reads eight array bytes as one long. The mask tests the sign bit of every byte in
            // it, so byte order does not matter: any byte from 0x80 to 0xFF makes the result
            // non-zero.
            long value = UNSAFE.getLong(array, (long) ARRAY_BYTE_BASE_OFFSET + i);
            if ((value & NEGATIVE_MASK) != 0) return true;
            i += 8;
        }
        // Finally check last 0..7 bytes
        while (i < i_end) {
            if (array[i++] < 0) return true;
        }
        return false;
    }

    public static int hashCode(byte[] array, int pos, final int length) {
        int hash = 1;
        // Uses the same formula and seed as Arrays.hashCode, so over a whole array the result
        // equals Arrays.hashCode(array).
        for (int i = pos, i_end = pos + length; i < i_end; i++) hash = 31 * hash + array[i];
        return hash;
    }
}
