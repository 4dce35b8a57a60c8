package nl.ixvodex.util;

import java.util.Arrays;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import nl.ixvodex.util.function.IntConsumer;
import nl.ixvodex.util.function.IntSupplier;
import nl.ixvodex.util.function.ToIntFunction;

import sun.misc.Unsafe;

/**
 * Utilities that operate on elements in the arrays.
 */
@ParametersAreNonnullByDefault
public final class IntArrayUtils {
    public static final int[] EMPTY_ARRAY = new int[0];

    /**
     * The array with the given length: truncated, or extended with zeros.
     */
    public static int[] resize(int[] array, int newLength) {
        return Clasz.ints.resizeArray(array, newLength);
    }

    /**
     * The array itself when it holds at least capacity elements, otherwise a larger copy.
     */
    public static int[] ensureCapacity(int[] array, int capacity) {
        return Clasz.ints.ensureCapacity(array, capacity);
    }

    /**
     * Obtained reflectively from the static "theUnsafe" field; it is used only by clear for large
     * ranges.
     */
    private static final Unsafe UNSAFE = ExceptionUtils.uncheck(() ->
            (Unsafe) ReflectionUtils.getStatic(Unsafe.class.getDeclaredField("theUnsafe")));

    /**
     * Only static utilities, so no instances are created.
     */
    private IntArrayUtils() {
    }

    /**
     * Returns true when the two arrays are both {@code null} or exact the same.
     *
     * @param array      the first array to test against equality, may be {@code null}.
     * @param otherArray the second array to test against equality, may be {@code null}.
     * @return {@code true} when both arrays are {@code null} or exact the same,
     * otherwise, {@code false}.
     */
    public static boolean equals(@Nullable int[] array, int fromIndex, int length,
                                 @Nullable int[] otherArray, int otherFromIndex, int otherLength) {
        // Two nulls are equal and one null is not; the range arguments are not checked in those
        // cases.
        if (array == null && otherArray == null)
            return true;
        else if (array == null || otherArray == null)
            return false;
        Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length)
                .notNullArrayWithValidPosLength(otherArray, otherFromIndex, otherLength);

        // Ranges of different lengths are never equal, while the same array at the same offset is
        // always equal; both shortcuts run only after the ranges are validated.
        if (length != otherLength)
            return false;
        else if (array == otherArray && fromIndex == otherFromIndex)
            return true;
        for (int i = fromIndex, j = otherFromIndex, end = fromIndex + length; i < end; i++, j++)
            if (array[i] != otherArray[j])
                return false;
        return true;
    }

    /**
     * Determines the index of the first occurrence of the spacified value in the specified array.
     *
     * @param array The array to be searched for value.
     * @param value The value to search for.
     * @return The index of the first occurrence of value, or -1 if value is not found.
     */

    public static int indexOf(int[] array, int value) {
        return indexOf(array, 0, array.length, value);
    }


    public static int indexOf(int[] array, int fromIndex, int length, int value) {
        Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length);
        for (int i = fromIndex, end = fromIndex + length; i < end; i++)
            if (array[i] == value)
                return i;
        return -1;
    }

    /**
     * Returns true when one of the elements in the specified array is not equal to
     * zero.
     *
     * @param array The array to be searched for a non-zero value.
     * @return true when a non-zero value is found in the provided array, otherwise false.
     */

    public static boolean containsNonZero(int[] array, int fromIndex, int length) {
        Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length);
        for (int i = fromIndex, end = fromIndex + length; i < end; i++)
            if (array[i] != 0)
                return true;
        return false;
    }

    /**
     * Returns true when one of the elements in the specified array is less than
     * zero.
     *
     * @param array The array to be searched for a negative value.
     * @return true when a negative value is found in the provided array, otherwise false.
     */

    public static boolean containsNegative(int[] array, int fromIndex, int length) {
        Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length);
        for (int i = fromIndex, end = fromIndex + length; i < end; i++)
            if (array[i] < 0)
                return true;
        return false;
    }

    /**
     * From back to front.
     *
     * @param array     The array to be searched for value.
     * @param fromIndex The index of the first element in the array to search.
     * @param length    The number of elements to search in the array.
     * @param value     The value to search for.
     * @return The index of the last occurrence of value, or -1 if value is not found.
     */

    public static int lastIndexOf(int[] array, int fromIndex, int length, int value) {
        Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length);
        // The scan runs back to front, so the first hit is the last occurrence in the range.
        for (int i = fromIndex + length - 1; i >= fromIndex; i--)
            if (array[i] == value)
                return i;
        return -1;
    }

    /**
     * Determines the index of the first element which is not euqal to zero.
     *
     * @param array The array to be searched for a non-zero value.
     * @return The index of the first occurrence of non-zero value, or -1 of all
     * values are zero.
     */

    public static int indexOfNonZero(int[] array) {
        return indexOfNonZero(array, 0, array.length);
    }

    /**
     * Determines the index of the first element which is not euqal to zero.
     *
     * @param array     The array to be searched for a non-zero value.
     * @param fromIndex The index of the first element in the array to search.
     * @param length    The number of elements to search in the array.
     * @return The index of the first occurrence of non-zero value, or -1 of all
     * values are zero.
     */

    public static int indexOfNonZero(int[] array, int fromIndex, int length) {
        Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length);
        for (int i = fromIndex, end = fromIndex + length; i < end; i++)
            if (array[i] != 0)
                return i;
        return -1;
    }

    /**
     * From back to front.
     *
     * @param array     The array to be searched for a non-zero value.
     * @param fromIndex The index of the first element in the array to search.
     * @param length    The number of elements to search in the array.
     * @return The index of the last occurrence of non-zero value, or -1 of all
     * values are zero.
     */

    public static int lastIndexOfNonZero(int[] array, int fromIndex, int length) {
        Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length);
        for (int i = fromIndex + length - 1; i >= fromIndex; i--)
            if (array[i] != 0)
                return i;
        return -1;
    }

    /**
     * Performs lookup values in the array and returns it indices.
     * For performance reason it is important that values are sorted in same order as they appear in the array.
     *
     * @param array  the array to search values in (must not be null)
     * @param values the array values to locate (must not be null)
     * @return indices of values in the array
     */

    public static int[] indicesOf(int[] array, int[] values) {
        Arguments.require.notNull(array).notNull(values);
        int[] indices = new int[values.length];
        // Each lookup starts one past the previous hit, so values listed in array order are found
        // in a single forward pass. If the forward search misses, the whole array is searched from
        // 0. After a complete miss (-1), later values skip the forward search until a hit is
        // found. For example, array {5,6,7} with values {6,7,5} gives {1,2,0}. A value that is not
        // present yields -1.
        for (int i = 0, index = 0; i < indices.length; i++) {
            if (index != -1)
                index = indexOf(array, index, array.length - index, values[i]);
            if (index == -1)
                index = indexOf(array, values[i]);
            indices[i] = index;
            if (index != -1) index++;
        }
        return indices;
    }

    /**
     * Searches the entire sorted array for a specific value using the binary
     * search algorithm. When
     * it is sure that the index is close to the start element in the array,
     * version can be used which
     * starts from startElement.
     *
     * @param array The array to be searched.
     * @param value The value to be searched for.
     * @return index of the search value if it is contained in the array; otherwise,
     * (-(insertion point) - 1).
     * The insertion point is the point at which the key would be
     * inserted into the array:
     * the index of the first
     * element greater than the key, or a.length if all
     * elements in the array are less than the specified value. Note
     * that this guarantees that the return value will be >= 0
     * if and only if the
     * key is found.
     */
    public static int binarySearch(int[] array, int fromIndex, int length, int value) {
        Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length);
        int low = fromIndex;
        int high = fromIndex + length - 1;

        while (low <= high) {
            // An unsigned shift keeps the midpoint correct even when low + high exceeds
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            int midValue = array[mid];

            if (midValue < value)
                low = mid + 1;
            else if (midValue > value)
                high = mid - 1;
            else
                return mid; // key found
        }
        // Encodes the insertion point as in Arrays.binarySearch. For example, searching 4 in
        // {1,3,5} ends with low = 2 and returns -3.
        return -(low + 1); // key not found.
    }


    /**
     * Binary search that first tries the element at hint and its two neighbours, for callers that
     * search values in increasing order and pass the previous result back as the hint. A negative
     * hint, meaning an earlier "not found", is turned back into its insertion point; for example,
     * -3 becomes 2. The range is read without argument checks before the fallback, so it must be
     * valid and non-empty.
     */
    public static int binarySearch(int[] array, int fromIndex, int length, int value, int hint) {
        if (hint < 0) // convert "not found" result
            hint = -(hint + 1);
        int end = fromIndex + length;
        if (hint < fromIndex) // ensure hint contained in range
            hint = fromIndex;
        if (hint >= end) // ensure hint contained in range
            hint = end - 1;

        // Widened to long; every comparison against the int value gives the same result as an int
        // comparison.
        long current = array[hint];
        if (current == value)
            return hint;
        else if (value < current) {
            // value is below the first element of the range, so hint itself is the insertion
            // point.
            if (hint == fromIndex)
                return -hint - 1;
            int previous = hint - 1;
            long previousValue = array[previous];
            if (previousValue == value)
                return previous;
            else if (value > previousValue)
                return -hint - 1;
        } else if (value > current) {
            int next = hint + 1;
            // value is above the last element of the range, so end is the insertion point.
            if (next == end)
                return -next - 1;
            long nextValue = array[next];
            if (nextValue == value)
                return next;
            else if (value < nextValue)
                return -next - 1;
        }
        // The answer is not at hint or next to it, so the whole range is searched.
        return binarySearch(array, fromIndex, length, value);
    }

    /**
     * The range must be ascending by absolute value, as isAscendingIgnoreSign checks. Elements are
     * compared as Math.abs, so a negative value is never matched by a non-negative absolute value.
     */
    public static int binarySearchIgnoreSign(int[] array, int fromIndex, int length, int value) {
        Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length);
        int low = fromIndex;
        int high = fromIndex + length - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            int abs = Math.abs(array[mid]);

            if (abs < value)
                low = mid + 1;
            else if (abs > value)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1); // key not found.
    }

    /**
     * Same hint strategy as binarySearch, but the range must be sorted by absolute value and value
     * is compared with Math.abs of each element.
     */
    public static int binarySearchIgnoreSign(int[] array, int fromIndex, int length, int value, int hint) {
        if (hint < 0) // convert "not found" result
            hint = -(hint + 1);
        int end = fromIndex + length;
        if (hint < fromIndex) // ensure hint contained in range
            hint = fromIndex;
        if (hint >= end) // ensure hint contained in range
            hint = end - 1;

        int abs = Math.abs(array[hint]);
        if (abs == value)
            return hint;
        else if (value < abs) {
            if (hint == fromIndex)
                return -hint - 1;
            int previous = hint - 1;
            long previousAbs = Math.abs(array[previous]);
            if (previousAbs == value)
                return previous;
            else if (value > previousAbs)
                return -hint - 1;
        } else if (value > abs) {
            int next = hint + 1;
            if (next == end)
                return -next - 1;
            long nextAbs = Math.abs(array[next]);
            if (nextAbs == value)
                return next;
            else if (value < nextAbs)
                return -next - 1;
        }
        return binarySearchIgnoreSign(array, fromIndex, length, value);
    }

    /**
     * Compute the sum of elements in the array.
     *
     * @param array one dimensional array of ints
     * @return the sum of the elements
     */

    public static int sum(int[] array) {
        return sum(array, 0, array.length);
    }

    /**
     * Compute the sum of elements in the array from the specified offset and of
     * the specified length.
     *
     * @param array     one dimensional array of ints
     * @param fromIndex the offset into the array
     * @param length    length of the sum
     * @return the sum of the elements
     */

    public static int sum(int[] array, int fromIndex, int length) {
        Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length);
        // The sum is int and wraps silently on overflow.
        if (length == 0) return 0;
        int sum = array[fromIndex];
        for (int i = fromIndex + 1, end = fromIndex + length; i < end; i++)
            sum += array[i];
        return sum;
    }

    /**
     * Returns true when array is sorted in ascending order (first element is
     * smallest).
     *
     * @param array the list of values (x-coordinates).
     * @return true when array is sorted in ascending order (first element is
     * smallest), otherwise false.
     */

    public static boolean isAscending(int[] array) {
        return isAscending(array, 0, array.length);
    }

    /**
     * Returns true when array is sorted in ascending order (first element is smallest).
     *
     * @return true when array is sorted in ascending order (first element is smallest), otherwise false.
     */
    public static boolean isAscending(int[] array, int fromIndex, int length) {
        Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length);
        if (length <= 1)
            return true;
        int last = array[fromIndex];
        for (int i = fromIndex + 1, end = fromIndex + length; i < end; i++) {
            int current = array[i];
            // Strictly increasing: equal neighbours fail here, unlike in isSorted.
            if (current <= last) return false;
            last = current;
        }
        return true;
    }

    public static boolean isAscendingIgnoreSign(int[] array) {
        return isAscendingIgnoreSign(array, 0, array.length);
    }

    public static boolean isAscendingIgnoreSign(int[] array, int fromIndex, int length) {
        Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length);
        if (length <= 1)
            return true;
        int last = Math.abs(array[fromIndex]);
        for (int i = fromIndex + 1, end = fromIndex + length; i < end; i++) {
            int abs = Math.abs(array[i]);
            // Compared by absolute value, so {1,-2,3} passes and {-2,2} does not.
            if (abs <= last) return false;
            last = abs;
        }
        return true;
    }

    /**
     * Returns true when array is sorted in ascending order (first element is
     * smallest). A sorted array allows duplicates.
     *
     * @param array the list of values (x-coordinates).
     * @return true when array is sorted in ascending order (first element is
     * smallest), otherwise false.
     */

    public static boolean isSorted(int[] array) {
        return isSorted(array, 0, array.length);
    }

    public static boolean isSorted(int[] array, int fromIndex, int length) {
        Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length);
        if (length <= 1) return true;
        int last = array[fromIndex];
        for (int i = fromIndex + 1, end = fromIndex + length; i < end; i++) {
            int current = array[i];
            // Non-decreasing: equal neighbours are allowed.
            if (current < last) return false;
            last = current;
        }
        return true;
    }

    /**
     * Selects elements in the <code>array</code> specified by the given
     * <code>indices</code>.
     *
     * @param array the array to select the elements from
     * @param indices the indices of the elements to select
     * @return selected elements from the original array
     */

    public static int[] select(int[] array, int[] indices) {
        Arguments.require.notNull(array);
        Arguments.require.notNull(indices);
        if (indices.length == 0) return Clasz.ints.emptyArray();
        final int[] selected = new int[indices.length];
        for (int i = 0; i < selected.length; i++)
            selected[i] = array[indices[i]];
        return selected;
    }

    /**
     * Increment each element in the input array with the given increment.
     *
     * @param array the input array, which elements are to be incremented
     * @param increment the increment by which the elements are to be incremented.
     */

    public static void increment(int[] array, int increment) {
        Arguments.require.notNull(array);
        increment(array, 0, array.length, increment);
    }

    public static void increment(int[] array, int fromIndex, int length, int increment) {
        Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length);
        // Additions wrap silently on int overflow.
        if (increment == 0) return;
        for (int i = fromIndex, end = fromIndex + length; i < end; i++)
            array[i] += increment;
    }

    /**
     * Removes duplicated elements from the (sorted) array if the array is sorted.
     *
     * @param array the sorted array, which duplicated elements are to be removed.
     * @return the provided array with duplicated elements removed or a new array
     * with duplicated elements removed.
     * @throws IllegalArgumentException when the array is not sorted.
     */

    public static int[] removeDuplicates(int[] array) {
        Arguments.require.notNull(array);
        if (array.length <= 1) return array;

        int sortMark = -1;
        boolean ascendingOrder = true;
        int lastValue = array[0];
        int uniqueValueCount = 1;

        // The direction, ascending or descending, is fixed by the first pair of unequal values; a
        // later step in the other direction throws. Unique values are compacted to the front of
        // the input array in place. The input is therefore modified even when a shorter copy is
        // returned, and the same array is returned when nothing was removed.
        for (int i = 1; i < array.length; i++) {
            int currentValue = array[i];
            if (currentValue == lastValue)
                continue;
            if (sortMark == -1) {
                ascendingOrder = currentValue > lastValue;
                sortMark = i;
            } else if (ascendingOrder && currentValue < lastValue
                    || !ascendingOrder && currentValue > lastValue)
                throw new IllegalArgumentException("array is not sorted,  array[" + (sortMark - 1) + "] = "
                        + array[sortMark - 1] + " array[" + sortMark + "] = " + array[sortMark] +
                        " array[" + (i - 1) + "] = " + array[i - 1] + " array[" + i + "] = " + array[i]);
            if (i != uniqueValueCount)
                array[uniqueValueCount] = currentValue;
            lastValue = currentValue;
            uniqueValueCount++;
        }
        if (array.length == uniqueValueCount)
            return array;
        return Clasz.ints.resizeArray(array, uniqueValueCount);
    }

    public static int[] removeAll(int[] array, int value) {
        Arguments.require.notNull(array);
        if (array.length == 0) return array;

        // The count of kept elements; kept values move to the front in their original order,
        // overwriting the input array.
        int uniqueValueCount = 0;
        for (int i = 0; i < array.length; i++) {
            int currentValue = array[i];
            if (currentValue == value)
                continue;
            if (i != uniqueValueCount)
                array[uniqueValueCount] = currentValue;
            uniqueValueCount++;
        }
        if (array.length == uniqueValueCount)
            return array;
        return Clasz.ints.resizeArray(array, uniqueValueCount);
    }

    /**
     * Returns {@code true} when array contains duplicates.
     * The array must be sorted when it contains a duplicate.
     *
     * @param array the sorted array, which is checked for duplicates.
     * @return {@code true} when the array contains duplicates, otherwise {@code false}.
     *
     * @throws IllegalArgumentException when the array is not sorted.
     */

    public static boolean containsDuplicates(int[] array) {
        return containsDuplicates(array, 0, array.length);
    }

    public static boolean containsDuplicates(int[] array, int fromIndex, int length) {
        Arguments.require.notNull(array);
        if (array.length <= 1) return false;

        int sortMark = -1;
        boolean ascendingOrder = true;
        int lastValue = array[fromIndex];

        // Only adjacent equal values are detected, so the range must be sorted in one direction.
        // The direction comes from the first unequal pair, and a reversal throws, as in
        // removeDuplicates.
        for (int i = fromIndex + 1, end = fromIndex + length; i < end; i++) {
            int currentValue = array[i];
            if (currentValue == lastValue)
                return true;

            if (sortMark == -1) {
                ascendingOrder = currentValue > lastValue;
                sortMark = i;
            } else if (ascendingOrder && currentValue < lastValue
                    || !ascendingOrder && currentValue > lastValue)
                throw new IllegalArgumentException("array is not sorted, array[" + (sortMark - 1) + "] = "
                        + array[sortMark - 1] + " array[" + sortMark + "] = " + array[sortMark] +
                        " array[" + (i - 1) + "] = " + array[i - 1] + " array[" + i + "] = " + array[i]);
            lastValue = currentValue;
        }
        return false;
    }

    public static boolean contains(int[] array, int value) {
        return indexOf(array, value) != -1;
    }

    public static int binarySearchClosest(int[] array, int value) {
        if (array.length == 0) return -1;
        if (array.length == 1) return 0;
        assert isSorted(array);
        final int binarySearch = Arrays.binarySearch(array, value);
        if (binarySearch >= 0) return binarySearch;
        final int insertionPoint = -(binarySearch + 1);
        if (insertionPoint == array.length) return array.length - 1;
        if (insertionPoint == 0) return 0;
        // Ties go to the higher index. For example, 15 in {10,20} gives index 1. Values outside
        // the array map to the nearest end. Empty arrays give -1, and with duplicates any matching
        // index may be returned.
        if (value - array[insertionPoint - 1] < array[insertionPoint] - value)
            return insertionPoint - 1;
        return insertionPoint;
    }


    /**
     * Returns the minimum value in the provided array.
     *
     * @param array the array with values.
     * @return minimum value in the provided array.
     */
    public static int min(int[] array) {
        Arguments.require.notNull(array);

        // An empty array gives Integer.MAX_VALUE, not an exception.
        if (array.length == 0)
            return Integer.MAX_VALUE;
        int min = array[0];
        for (int i = 1; i < array.length; i++) {
            int value = array[i];
            if (value < min)
                min = value;
        }
        return min;
    }

    /**
     * Returns the minimum value in the provided array and it returns {@code ignoredValue} when all
     * of the values in the array are the ignored value.
     *
     * @param array the array with values.
     * @param ignoredValue the value to ignore when finding the minimum.
     * @return minimum value in the provided array ignoring {@code ignoredValue}, or {@code ignoredValue}
     * when no other value is found.
     */

    public static int min(int[] array, int ignoredValue) {
        return min(array, 0, array.length, ignoredValue);
    }

    /**
     * Returns the minimum and maximum value in the provided array, ignoring {@code ignoredValue}.
     *
     * @param array the array with values.
     * @param ignoredValue the value to ignore when finding the min and max.
     * @return the minimum and maximum value in the provided array ignoring {@code ignoredValue}.
     */

    public static IntRange getMinMax(int[] array, int ignoredValue) {
        return getMinMax(array, 0, array.length, ignoredValue);
    }

    public static IntRange getMinMax(int[] array, int fromIndex, int length, int ignoredValue) {
        Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length);
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int i = fromIndex, end = fromIndex + length; i < end; i++) {
            int value = array[i];
            if (value != ignoredValue) {
                if (value < min) min = value;
                if (value > max) max = value;
            }
        }
        // When the range is empty or every value is ignored, min is Integer.MAX_VALUE and max is
        // Integer.MIN_VALUE.
        return IntRange.create(min, max);
    }

    public static int min(int[] array, int fromIndex, int length, int ignoredValue) {
        Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length);
        int min = Integer.MAX_VALUE;
        for (int i = fromIndex, end = fromIndex + length; i < end; i++) {
            int value = array[i];
            if (value != ignoredValue && value < min)
                min = value;
        }
        // A range whose only non-ignored values equal Integer.MAX_VALUE also yields ignoredValue,
        // as does an empty range.
        if (min == Integer.MAX_VALUE)
            return ignoredValue;
        return min;
    }

    /**
     * Return maximum value of the elements in the array.
     *
     * @param array the array with from which the maximum value is to be extracted
     * @return the maximum value
     */

    public static int max(int[] array) {
        int max = Integer.MIN_VALUE;
        for (final int value : array)
            max = Math.max(max, value);
        return max;
    }

    public static int max(int[] array, int fromIndex, int length) {
        // An empty range gives Integer.MIN_VALUE, as does an empty array in max(int[]). This
        // overload does no argument checks.
        if (length == 0) return Integer.MIN_VALUE;
        int max = array[fromIndex];
        for (int i = fromIndex + 1, end = fromIndex + length; i < end; i++) {
            int value = array[i];
            if (value > max) max = value;
        }
        return max;
    }

    /**
     * Provide the number of occurences of a specified value in a given array,
     *
     * @param array The array to find the occurrence of the value
     * @param value The value that should be contained in the array
     * @return The number of occurrences
     */
    public static int count(int[] array, int value) {
        int count = 0;
        for (int current : array) {
            if (current == value)
                count++;
        }
        return count;
    }

    /**
     * Provide the number of occurences of a specified value in a given array,
     *
     * @param array The array to find the occurrence of the value
     * @param value The value that should be contained in the array
     * @return The number of occurrences
     */
    public static int count(int[] array, int fromIndex, int length, int value) {
        int count = 0;
        // No range validation is done here.
        for (int i = fromIndex, end = fromIndex + length; i < end; i++)
            if (array[i] == value)
                count++;
        return count;
    }

    /**
     * Creates an array of ints.
     *
     * @param from [inclusive] minimum value in the array
     * @param to   [inclusive] maximum value in the array
     * @return array of the ints from the specified start to end.
     */

    public static int[] create(int from, int to) {
        return create(from, to, 1);
    }

    /**
     * Creates an array of ints.
     *
     * @param from [inclusive] minimum value in the array
     * @param to   [inclusive] maximum value in the array
     * @return array of the ints from the specified start to end with provided increment.
     */

    public static int[] create(int from, int to, int step) {
        // Length is (to - from) / step + 1, so to is included only when it lies on the step. For
        // example, create(2, 9, 3) gives {2,5,8}. step 0 throws ArithmeticException. from > to
        // with a positive step gives an empty array when to == from - 1, and a
        // NegativeArraySizeException for a larger gap.
        int[] ints = new int[(to - from) / step + 1];

        if (step == 1 && from == 0)
            for (int i = 0; i < ints.length; i++)
                ints[i] = i;
        else for (int i = 0, value = from; i < ints.length; i++, value += step)
            ints[i] = value;
        return ints;
    }

    /**
     * Returns a list sorted in ascending order with all values from array and otherArray,
     * but eleminated duplicates.
     *
     * @param array      the sorted first array with values to merge, may not be {@code null}.
     * @param otherArray the sorted second array with values to merge, may not be {@code null}.
     * @return an array with values from array and otherArray.
     */

    public static int[] merge(int[] array, int[] otherArray) {
        return merge(array, 0, array.length, otherArray, 0, otherArray.length);
    }

    /**
     * Merges values from two different arrays. Values from the arrays are merged in
     * ascending order with eleminated duplicates.
     *
     * @param array the first array with values.
     * @param otherArray the second array with values
     * @return an array with merged values from array and otherArray.
     */

    public static int[] merge(final int[] array,
                              int fromIndex, int length,
                              final int[] otherArray,
                              int otherFromIndex, int otherLength) {
        Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length).notNullArrayWithValidPosLength(otherArray, otherFromIndex, otherLength);
        final int[] merged;
        if (length == 0 && otherLength == 0)
            return Clasz.ints.emptyArray();
        else if (length == 0) {
            // When the range covers the whole array, the input array itself is returned, not a
            // copy, so the caller shares it.
            if (otherFromIndex == 0 && otherLength == otherArray.length)
                return otherArray;
            merged = new int[otherLength];
            arraycopy(otherArray, otherFromIndex, merged, 0, otherLength);
            return merged;
        } else if (otherLength == 0) {
            if (fromIndex == 0 && length == array.length)
                return array;
            merged = new int[length];
            arraycopy(array, fromIndex, merged, 0, length);
            return merged;
        }
        int countCommonValues = countCommonValues(array, fromIndex, length, otherArray, otherFromIndex, otherLength);
        merged = new int[countCommonValues];

        // a and b hold the current heads of the two ranges. The smaller head is emitted, and every
        // side whose head equals it advances, so a value present in both inputs is written once. A
        // value repeated within one input is kept. An exhausted side is given Integer.MAX_VALUE so
        // that the other side keeps being emitted. For example, {1,3} and {2,3} give {1,2,3}.
        int k = 0;
        int a = array[fromIndex];
        int b = otherArray[otherFromIndex];
        for (int i = fromIndex + 1, j = otherFromIndex + 1, end = fromIndex + length, otherEnd = otherFromIndex + otherLength;
             i < end || j < otherEnd; k++) {
            boolean largerA = a <= b;
            boolean smallerB = b <= a;

            merged[k] = largerA ? a : b;
            if (largerA)
                a = i < end ? array[i++] : Integer.MAX_VALUE;
            if (smallerB)
                b = j < otherEnd ? otherArray[j++] : Integer.MAX_VALUE;
        }
        // When the loop ends, the last heads are still pending: one value is written if they are
        // equal, two in ascending order if not.
        if (k != countCommonValues)
            merged[k++] = a < b ? a : b;
        if (k != countCommonValues)
            merged[k] = a > b ? a : b;
        return merged;
    }

    /**
     * Returns the length of the merged output, not the number of shared values. It uses the same
     * stepping as merge, so the two must stay in step. Equal heads advance both sides together and
     * count once.
     */
    private static int countCommonValues(int[] array, int fromIndex, int length, int[] otherArray, int otherFromIndex, int otherLength) {
        int count = 1;
        boolean aLeft = true, bLeft = true;
        int a = array[fromIndex];
        int b = otherArray[otherFromIndex];
        for (int i = fromIndex + 1, j = otherFromIndex + 1, end = fromIndex + length, otherEnd = otherFromIndex + otherLength;
             i < end || j < otherEnd; count++) {
            boolean largerA = a <= b;
            boolean smallerB = b <= a;

            if (largerA) {
                aLeft = i < end;
                a = aLeft ? array[i++] : Integer.MAX_VALUE;
            }
            if (smallerB) {
                bLeft = j < otherEnd;
                b = bLeft ? otherArray[j++] : Integer.MAX_VALUE;
            }
        }
        if (a != b && aLeft && bLeft)
            count++;
        return count;
    }

    /**
     * @param array the inner value of the returned objects
     * @return the array of objects that box Integer primitive types from the specified inner array
     */

    public static Integer[] box(int[] array) {
        final Integer[] integers = new Integer[array.length];
        for (int i = 0; i < array.length; i++)
            integers[i] = array[i];
        return integers;
    }

    /**
     * Unboxes all Integer instances in the provided array.
     *
     * @param integers the array with Integer instances to unbox.
     * @return array with primitive values of all Integer instances in the provided one.
     */

    public static int[] unbox(Integer[] integers) {
        final int[] array = new int[integers.length];
        for (int i = 0; i < integers.length; i++)
            array[i] = integers[i];
        return array;
    }

    /**
     * Unboxes all Integer instances in the provided array.
     *
     * @param integers  the array with Integer instances to unbox.
     * @param nullValue the value to return in case of a null.
     * @return array with primitive values of all Integer instances in the provided one.
     */

    public static int[] unbox(Integer[] integers, int nullValue) {
        final int[] array = new int[integers.length];
        for (int i = 0; i < integers.length; i++) {
            Integer integer = integers[i];
            array[i] = integer == null ? nullValue : integer;
        }
        return array;
    }

    /**
     * Retrieves a string representation of each element in the specified array.
     *
     * @param array The array to retrieve the string representation of each element.
     * @return Array of {@link String} describing each element in the array.
     */

    public static String[] toStringArray(int[] array) {
        Arguments.require.notNull(array);
        String[] strings = new String[array.length];
        for (int i = 0; i < array.length; i++)
            strings[i] = TextUtils.toString(array[i]);
        return strings;
    }

    /**
     * Copies contents of source array into target array.
     *
     * @param array  array with elements which will be copied to target
     * @param target target array
     */

    public static void copy(int[] array, int[] target) {
        Arguments.require.notNull(array).notNullAndLengthOf(array.length, target);
        arraycopy(array, 0, target, 0, array.length);
    }

    /**
     * Splits an input array into chunkSize elements. Last element in the result array
     * can have less elements than chunkSize.
     *
     * @param array     The array to split in chunks with chunkSize elements.
     * @param chunkSize The number of elements in each chunk.
     * @return The input array split into chunks with chunkSize elements.
     */

    public static int[][] split(final int[] array, final int chunkSize) {
        Arguments.require.notNull(array);
        // The input array itself is returned as the only chunk, not a copy; in all other cases
        // every chunk is a new array. For example, length 10 with chunkSize 4 gives chunks of 4, 4
        // and 2. A chunkSize of 0 with a non-empty array throws ArithmeticException.
        if (array.length <= chunkSize) return new int[][]{array};
        int chunks = array.length / chunkSize;
        final int remainder = array.length % chunkSize;
        if (remainder != 0) chunks++;
        final int[][] result = new int[chunks][];
        for (int i = 0, nrEntireChunks = array.length / chunkSize; i < nrEntireChunks; i++) {
            int[] chunk = new int[chunkSize];
            arraycopy(array, i * chunkSize, chunk, 0, chunkSize);
            result[i] = chunk;
        }
        if (remainder != 0) {
            int[] chunk = new int[remainder];
            arraycopy(array, (chunks - 1) * chunkSize, chunk, 0, remainder);
            result[chunks - 1] = chunk;
        }
        return result;
    }

    public static int countElements(int[][] arrays) {
        Arguments.require.notNull(arrays);
        int count = 0;
        for (int[] array : arrays) {
            // Null entries are skipped, matching arraycopy(int[][], int[]).
            if (array != null) count += array.length;
        }
        return count;
    }

    /**
     * Copy an array from the specified source array, beginning at the specified
     * position with
     * a specified length, to the specified position of the destination array.
     * A subsequence of array components are copied from the source array referenced
     * by src to the destination array referenced by dest.
     * The number of components copied is equal to the length argument.The components
     * at positions srcPos through srcPos+length-1 in the source array are copied
     * into positions destPos through destPos+length-1, respectively, of the destination
     * array. If the src and dest arguments refer to the same array object, then
     * the copying is performed as if the components at positions srcPos through
     * srcPos+length-1 were first copied to a temporary array with length components
     * and then the contents of the temporary array were copied into positions destPos
     * through destPos+length-1 of the destination array.
     *
     * @param src     The source array.
     * @param srcPos  The start position in the source array.
     * @param dest    The destination array.
     * @param destPos The start position in the destination data.
     * @param length  The number of array elements to be copied.
     */

    public static void arraycopy(int[] src, int srcPos, int[] dest, int destPos, int length) {
        // Copies longer than 20 elements go to System.arraycopy; shorter ones use an inline loop
        // that keeps the same overlap semantics.
        if (length > 20) {
            System.arraycopy(src, srcPos, dest, destPos, length);
            return;
        }
        // When copying within the same array to a higher position, the copy runs back to front so
        // elements are read before they are overwritten. For example, shifting {1,2,3,_} right by
        // one copies 3, then 2, then 1, giving {1,1,2,3}.
        if (src == dest && destPos > srcPos) {
            for (int i = srcPos + length - 1, j = destPos + length - 1; i >= srcPos; i--, j--)
                dest[j] = src[i];
        } else {
            for (int i = srcPos, j = destPos, end = srcPos + length; i < end; i++, j++)
                dest[j] = src[i];
        }
    }

    /**
     * dest must have room for countElements(arrays) values. The arrays are placed end to end in
     * order, and null entries are skipped.
     */
    public static void arraycopy(int[][] arrays, int[] dest) {
        int destPos = 0;
        for (final int[] array : arrays) {
            if (array == null) continue;
            arraycopy(array, 0, dest, destPos, array.length);
            destPos += array.length;
        }
    }

    /**
     * Reverses the order of the elements in the provided array.
     *
     * @param array the array which order is to be reversed.
     */

    public static void reverse(int[] array) {
        // For an odd length, the middle element stays in place.
        for (int i = 0, half = array.length / 2, j = array.length - 1; i < half; i++, j--) {
            int temp = array[j];
            array[j] = array[i];
            array[i] = temp;
        }
    }

    /**
     * Fill the array with zeroes.
     *
     * @param array array to be filled with zeroes.
     */

    public static void clear(int[] array) {
        clear(array, 0, array.length);
    }

    /**
     * Fill subsequence of elements in an array with zeroes.
     *
     * @param array      the array that need to be filled with zeroes.
     * @param from start index (inclusive) to fill
     * @param length     length of elements to be filled with zeroes.
     */

    public static void clear(final int[] array, final int from, final int length) {
        // Ranges up to the 0xf4240 threshold are zeroed with a plain loop; larger ranges are
        // handed to Unsafe.setMemory.
        if (length <= 0xf4240)
            for (int i = from, to = from + length; i < to; i++)
                array[i] = 0;
        else {
            // setMemory does no array bounds checking, so the range is checked explicitly before
            // it runs; the loop branch gets its bounds checks from normal array indexing.
            if (from < 0)
                throw new IllegalArgumentException();
            if (from + length > array.length)
                throw new IllegalArgumentException();
            // Array.fill cannot be used here because the range is above the threshold; setMemory
            // writes raw bytes, so the offset and length are converted from int elements to bytes,
            // four per element. For example, from = 3 and length = 5 zero 20 bytes starting 12
            // bytes past ARRAY_INT_BASE_OFFSET. The 4L literals keep the arithmetic in long, so
            // large ranges do not overflow int.
            UNSAFE.setMemory(array, Unsafe.ARRAY_INT_BASE_OFFSET + from * 4L, length * 4L, (byte) 0);
        }
    }

    /**
     * Converts an array of elements to their integer representation.
     *
     * @param objects  The array holding the elements that need conversion to integer.
     * @param function Function that converts a single element to its integer
     *                 representation.
     * @param <T>      The type of elements in the provided array.
     * @param <E>      The type of exception that may be thrown by the provided conversion
     *                 function.
     * @return New int array with the integer representations of the elements in the
     * provided array.
     * @throws E the type of exception as specified at the provided conversion
     *           function.
     */
    public static <T, E extends Throwable> int[] toIntArray(T[] objects, ToIntFunction<T, E> function) throws E {
        final int[] array = new int[objects.length];
        for (int i = 0; i < objects.length; i++)
            array[i] = function.applyAsInt(objects[i]);
        return array;
    }

    /**
     * Fills the provided array with the values provided by the supplier.
     *
     * @param array    Array that needs to be filled with values.
     * @param supplier Supplier providing the values.
     * @param <E>      The type of exception that can be thrown while filling.
     * @return A reference to the provided array.
     * @throws E The type of the throwable that can be thrown while filling.
     */
    public static <E extends Throwable> int[] fill(int[] array, IntSupplier<E> supplier) throws E {
        // The supplier is called once per element, in index order; if it throws, earlier elements
        // have already been overwritten.
        for (int i = 0; i < array.length; i++)
            array[i] = supplier.getAsInt();
        return array;
    }

    /**
     * The range is not validated; an out-of-bounds range throws ArrayIndexOutOfBoundsException
     * after the earlier elements have been written.
     */
    public static void fill(int[] values, int fromIndex, int length, int value) {
        for (int i = fromIndex, end = fromIndex + length; i < end; i++)
            values[i] = value;
    }

    public static <E extends Throwable> void forRange(int[] array, int fromIndex, int length, IntConsumer<E> consumer) throws E {
        // No range validation is done here; elements are passed to the consumer in index order.
        for (int i = fromIndex, end = fromIndex + length; i < end; i++)
            consumer.accept(array[i]);
    }
}
