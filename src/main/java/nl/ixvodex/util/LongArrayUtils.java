/*
 * Static helpers over primitive long arrays: linear and binary searches (one binary search takes a
 * position hint), nearest-value lookup, aggregates such as sum, min, max and count, order checks,
 * and in-place or copying transforms such as duplicate removal, merge, join, split, clear and
 * fill. Many methods take a (from, length) range, pass it to the require chain first, and have
 * whole-array overloads that delegate with 0 and array.length. The sorted-array routines depend on
 * ordered input. The merge routines use Long.MAX_VALUE to mark an exhausted input, which is why
 * that value is reserved. Allocation and resizing partly go through the longs helper, while short
 * copies and large clears are done here.
 */
package nl.ixvodex.util;

import java.util.Arrays;

import nl.ixvodex.util.function.LongConsumer;
import nl.ixvodex.util.function.LongPredicate;
import nl.ixvodex.util.function.ToLongFunction;

import sun.misc.Unsafe;

import static nl.ixvodex.util.Arguments.require;
import static nl.ixvodex.util.Clasz.longs;
import static nl.ixvodex.util.ExceptionUtils.uncheck;
import static nl.ixvodex.util.ReflectionUtils.getStatic;
import static sun.misc.Unsafe.ARRAY_LONG_BASE_OFFSET;

/**
 * Arrays are assumed to be in the range minus infinite through plus infinite.
 * Not-a-number values are not supported. Values that are equal or greater than {@link Long#MAX_VALUE} are reserved for internal
 * use of the methods of this class.
 */
@SuppressWarnings("WeakerAccess")
public final class LongArrayUtils {
    /**
     * A zero-length array has no elements to change, so one instance can be shared by callers.
     */
    public static final long[] EMPTY_ARRAY = new long[0];

    public static final Class ARRAY_CLASS = long[].class;
    /**
     * Obtained reflectively from the static field theUnsafe, with the lookup passed through
     * uncheck; clear uses it only for ranges longer than one million elements.
     */
    private static final Unsafe UNSAFE = uncheck(() -> (Unsafe) getStatic(Unsafe.class.getDeclaredField("theUnsafe")));

    /**
     * Only static members, so the class is never instantiated.
     */
    private LongArrayUtils() {
    }

    /**
     * Two null arrays count as equal whatever the ranges, and one null is never equal; ranges are
     * checked only when both arrays exist. Example: a={1,2,3}, aFrom=1, aLength=2, b={2,3},
     * bFrom=0, bLength=2 compares 2 with 2 and 3 with 3, so the result is true.
     */
    public static boolean equals(final long[] a, final int aFrom, final int aLength, final long[] b, final int bFrom, final int bLength) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        require.notNullArrayWithValidPosLength(a, aFrom, aLength)
                .notNullArrayWithValidPosLength(b, bFrom, bLength);

        if (aLength != bLength) return false;
        // The same backing array and start with equal lengths must hold the same elements, so the
        // loop is skipped.
        if (a == b && aFrom == bFrom) return true;

        for (int ai = aFrom, bi = bFrom, aEnd = aFrom + aLength; ai < aEnd; ai++, bi++)
            if (a[ai] != b[bi])
                return false;

        return true;
    }

    public static int indexOf(final long[] array, final long value) {
        return indexOf(array, 0, array.length, value);
    }

    public static int indexOfNonZero(final long[] array) {
        return indexOfNonZero(array, 0, array.length);
    }

    /**
     * Returns the absolute index into array, not an offset from from, or -1 when the range is
     * empty or all zero.
     */
    public static int indexOfNonZero(final long[] array, final int from, final int length) {
        require.notNullArrayWithValidPosLength(array, from, length);

        for (int i = from, end = from + length; i < end; i++)
            if (array[i] != 0)
                return i;
        return -1;
    }

    /**
     * Scans from from+length-1 down to from, so the highest non-zero index in the range wins.
     */
    public static int lastIndexOfNonZero(final long[] array, final int from, final int length) {
        require.notNullArrayWithValidPosLength(array, from, length);

        for (int i = from + length - 1; i >= from; i--)
            if (array[i] != 0)
                return i;
        return -1;
    }

    /**
     * Returns the first absolute index holding value, or -1; lastIndexOf below does the same scan
     * from the other end.
     */
    public static int indexOf(final long[] array, final int from, final int length, final long value) {
        require.notNullArrayWithValidPosLength(array, from, length);

        for (int i = from, end = from + length; i < end; i++)
            if (array[i] == value)
                return i;
        return -1;
    }

    public static int lastIndexOf(final long[] array, final int from, final int length, final long value) {
        require.notNullArrayWithValidPosLength(array, from, length);

        for (int i = from + length - 1; i >= from; i--)
            if (array[i] == value)
                return i;
        return -1;
    }

    /**
     * Values are matched in order: each search starts just after the previous hit, and a miss
     * falls back to a full scan from 0. Example: array {5,7,9}, values {7,5,9}. 7 is found at 1. 5
     * is not found from 2, so the full scan gives 0. 9 is found from 1 at 2. The result is
     * {1,0,2}. A value repeated in values maps to successive occurrences, so array {4,4}, values
     * {4,4} gives {0,1}.
     */
    public static int[] indicesOf(final long[] array, final long[] values) {
        require.notNull(array)
                .notNull(values);

        // todo find better implementation
        final int[] indices = new int[values.length];
        int index = 0;
        for (int k = 0; k < indices.length; k++) {
            if (index != -1)
                index = indexOf(array, index, array.length - index, values[k]);
            if (index == -1) index = indexOf(array, values[k]);
            indices[k] = index;
            if (index != -1) index++;
        }
        return indices;
    }

    /**
     * A negative hint is decoded as an insertion point from an earlier call and then clamped into
     * [from, end-1]. When the key equals the hint or its one neighbour, or falls between them, the
     * answer comes without a full search. Example: array {10,20,30}, key 25, hint 1: 20 < 25 and
     * neighbour 30 > 25, so -3 (insertion point 2) is returned.
     */
    public static int binarySearch(final long[] array, final int from, final int length, final long key, int hint) {
        if (hint < 0) hint = -(hint + 1); // allow input from binary search
        final int end = from + length;
        if (hint < from) hint = from;    // sanitize input
        if (hint >= end) hint = end - 1; // sanitize input
        {
            // try hint and neighbours
            final long hintValue = array[hint];
            if (hintValue == key) return hint;
            else if (key < hintValue) {
                // Key is below the first element of the range, so the insertion point is from.
                if (hint == from) return -hint - 1;
                else {
                    final int neighbour = hint - 1;
                    final long neighbourValue = array[neighbour];
                    if (neighbourValue == key) return neighbour;
                    else if (key > neighbourValue) return -hint - 1;
                }
            } else if (key > hintValue) {
                final int neighbour = hint + 1;
                // Hint is the last element and key is larger, so the insertion point is end.
                if (neighbour == end) return -neighbour - 1;
                else {
                    final long neighbourValue = array[neighbour];
                    if (neighbourValue == key) return neighbour;
                    else if (key < neighbourValue) return -neighbour - 1;
                }
            }
        }
        // Key lies more than one step from the hint, so the full search decides.
        return binarySearch(array, from, length, key);
    }

    /**
     * Returns the index of key, or -(insertion point + 1) when absent, so a non-negative result
     * always means found. The range must be ascending. Both ends are checked first, so keys
     * outside the range return at once.
     */
    public static int binarySearch(final long[] array, final int from, final int length, final long key) {
        require.notNullArrayWithValidPosLength(array, from, length);

        if (length == 0) return -(from + 1); // key not found.
        int low = from;
        int high = from + length - 1;

        final long lowValue = array[low];
        if (lowValue == key) return low;
        if (key < lowValue) return -(low + 1); // key not found.
        final long highValue = array[high];
        if (highValue == key) return high;
        // A key above the last element belongs at high+1, encoded as -(high+1+1).
        if (key > highValue) return -(high + 2); // key not found.

        while (low <= high) {
            // The unsigned shift keeps mid correct even if low+high overflows int.
            final int mid = (low + high) >>> 1;
            final long midValue = array[mid];

            if (midValue < key)
                low = mid + 1;
            else if (midValue > key)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1);  // key not found.
    }

    public static int binarySearchClosest(final long[] array, final long key) {
        return binarySearchClosest(array, 0, array.length, key);
    }

    /**
     * Returns the index of the element nearest to key, clamping to the first or last index when
     * key is outside the range; ties go to the higher index because the comparison is strict.
     * Example: {10,20}, key 15 gives 5 < 5 false, so index 1; key 14 gives 4 < 6, so index 0. A
     * one-element range returns from without looking at the value.
     */
    public static int binarySearchClosest(final long[] array, final int from, final int length, final long key, final int hint) {
        if (length == 0) return -1;
        if (length == 1) return from;
        final int binarySearch = binarySearch(array, from, length, key, hint);
        if (binarySearch >= 0) return binarySearch;
        final int insertion = -(binarySearch + 1);
        if (insertion == from + length) return from + length - 1;
        if (insertion == from) return from;
        return key - array[insertion - 1] < array[insertion] - key ? insertion - 1 : insertion;
    }

    /**
     * Same as the hinted overload, but the full binary search is run directly.
     */
    public static int binarySearchClosest(final long[] array, final int from, final int length, final long key) {
        if (length == 0) return -1;
        if (length == 1) return from;
        final int binarySearch = binarySearch(array, from, length, key);
        if (binarySearch >= 0) return binarySearch;
        final int insertion = -(binarySearch + 1);
        if (insertion == from + length) return from + length - 1;
        if (insertion == from) return from;
        return key - array[insertion - 1] < array[insertion] - key ? insertion - 1 : insertion;
    }

    public static long sum(final long[] array) {
        return sum(array, 0, array.length);
    }

    /**
     * Starts from the first element and adds the rest; additions follow Java long arithmetic, so
     * they wrap on overflow.
     */
    public static long sum(final long[] array, final int from, final int length) {
        require.notNullArrayWithValidPosLength(array, from, length);

        if (length == 0) return 0;
        long sum = array[from];
        for (int i = from + 1, end = from + length; i < end; i++) sum += array[i];
        return sum;
    }

    public static boolean isAscending(final long[] array) {
        return isAscending(array, 0, array.length);
    }

    /**
     * Strictly ascending: any equal neighbours fail, so {1,1,2} is false here but true for
     * isSorted.
     */
    public static boolean isAscending(final long[] array, final int from, final int length) {
        require.notNullArrayWithValidPosLength(array, from, length);

        if (length <= 1) return true;
        long previous = array[from];
        for (int i = from + 1, end = from + length; i < end; i++) {
            final long current = array[i];
            if (current <= previous) return false;
            previous = current;
        }
        return true;
    }

    public static boolean isSorted(final long array[]) {
        return isSorted(array, 0, array.length);
    }

    /**
     * Non-decreasing: equal neighbours pass, only a drop fails.
     */
    public static boolean isSorted(final long array[], final int from, final int length) {
        require.notNullArrayWithValidPosLength(array, from, length);

        if (length <= 1) return true;
        long previous = array[from];
        for (int i = from + 1, end = from + length; i < end; i++) {
            final long current = array[i];
            if (current < previous) return false;
            previous = current;
        }
        return true;
    }

    /**
     * Indices may repeat or come in any order; each one is read from array as given, so an
     * out-of-range index throws from the array access.
     */
    public static long[] select(final long[] array, final int[] indices) {
        require.notNull(array)
                .notNull(indices);

        if (indices.length == 0) return longs.emptyArray();
        final long[] result = new long[indices.length];
        for (int i = 0; i < result.length; i++)
            result[i] = array[indices[i]];
        return result;
    }

    public static void increment(final long[] array, final long delta) {
        require.notNull(array);

        increment(array, 0, array.length, delta);
    }

    /**
     * Adds delta to every element of the range in place; a delta of 0 returns before any write.
     */
    public static void increment(final long[] array, final int from, final int length, final long delta) {
        require.notNull(array);

        if (delta == 0) return;
        for (int i = from, end = from + length; i < end; i++)
            array[i] += delta;
    }

    /**
     * Remove duplicates from an array.
     * This method modifies the argument array.
     *
     * @param array should be sorted ascending
     * @return array without duplicates. May or may not be the parameter.
     */
    public static long[] removeDuplicates(final long[] array) {   // TODO from, length
        // Accepts ascending or descending order, with the direction taken from the first pair of
        // differing neighbours. Kept values are compacted toward the front with writeIndex.
        // Example: {1,1,2,3,3} writes 1,2,3 into slots 0..2, writeIndex ends at 3, and resize
        // trims to length 3. When nothing was removed, the same array is returned.
        require.notNull(array);

        if (array.length <= 1) return array;
        int firstDiff = -1;
        boolean ascending = true;
        long previous = array[0];
        int writeIndex = 1;
        for (int readIndex = 1; readIndex < array.length; readIndex++) {
            final long current = array[readIndex];
            // Only the first value of each run of equal values is written; sorted input puts every
            // duplicate in such a run.
            if (current != previous) {
                if (firstDiff == -1) {
                    ascending = current > previous;
                    firstDiff = readIndex;
                } else if (ascending && current < previous
                        || !ascending && current > previous) {
                    // The message shows the pair that fixed the direction and the pair that
                    // contradicts it.
                    throw new IllegalArgumentException(
                            "array is not sorted, array[" + (firstDiff - 1) + "] = " + array[firstDiff - 1] +
                            " array[" + firstDiff + "] = " + array[firstDiff] +
                            " array[" + (readIndex - 1) + "] = " + array[readIndex - 1] +
                            " array[" + readIndex + "] = " + array[readIndex]);
                }
                if (readIndex != writeIndex) // skip this in case there are no duplicates
                    array[writeIndex] = current;
                writeIndex++;
                previous = current;
            }
        }
        if (array.length == writeIndex) return array; // no duplicates
        return resize(array, writeIndex);
    }

    /**
     * Stable compaction in place: kept elements stay in their order. Example: {3,5,3,7} with value
     * 3 writes 5 and 7 into slots 0 and 1, then resizes to 2. When no element matches, the same
     * array is returned unchanged.
     */
    public static long[] removeAll(final long[] array, final long value) {
        require.notNull(array);

        if (array.length == 0) return array;
        int writeIndex = 0;
        for (int readIndex = 0; readIndex < array.length; readIndex++) {
            final long current = array[readIndex];
            if (current != value) {
                if (readIndex != writeIndex) // skip this in case there is nothing to remove
                    array[writeIndex] = current;
                writeIndex++;
            }
        }
        if (array.length == writeIndex) return array;
        return resize(array, writeIndex);
    }

    public static boolean containsDuplicates(final long[] array) {
        return containsDuplicates(array, 0, array.length);
    }

    /**
     * Sorted input, in either direction, puts equal values next to each other, so the first equal
     * neighbours return true. The equality test runs before the order check, so {3,1,1} returns
     * true and {1,3,2} throws because 2 breaks the ascending direction set by 1,3.
     */
    public static boolean containsDuplicates(final long[] array, final int from, final int length) {
        require.notNull(array);

        if (length <= 1) return false;
        int firstDiff = -1;
        boolean ascending = true;
        long previous = array[from];
        for (int i = from + 1, end = from + length; i < end; i++) {
            final long current = array[i];
            if (current == previous) return true;
            else if (firstDiff == -1) {
                ascending = current > previous;
                firstDiff = i;
            } else if (ascending && current < previous
                    || !ascending && current > previous) {
                throw new IllegalArgumentException(
                        "array is not sorted, array[" + (firstDiff - 1) + "] = " + array[firstDiff - 1] +
                        " array[" + firstDiff + "] = " + array[firstDiff] +
                        " array[" + (i - 1) + "] = " + array[i - 1] +
                        " array[" + i + "] = " + array[i]);
            }
            previous = current;
        }
        return false;
    }

    public static boolean contains(final long[] array, final long value) {
        return indexOf(array, value) != -1;
    }

    public static long min(final long[] array) {
        return min(array, 0, array.length);
    }

    /**
     * An empty range returns Long.MAX_VALUE, the neutral value for a minimum.
     */
    public static long min(final long[] array, final int from, final int length) {
        require.notNull(array);

        if (length == 0) return Long.MAX_VALUE;
        long min = array[from];
        for (int i = from + 1, end = from + length; i < end; i++) {
            final long current = array[i];
            if (current < min) min = current;
        }
        return min;
    }

    /**
     * Ignores every element equal to value. When nothing else is left, value itself is returned.
     * Example: {4,9,4} with 4 gives 9, and {4,4} with 4 gives 4. A remaining minimum of
     * Long.MAX_VALUE is also reported as value.
     */
    public static long min(final long[] array, final long value) {
        require.notNull(array);

        long min = Long.MAX_VALUE;
        for (final long element : array)
            if (element == value) // skip all values equal to provided value
                continue;
            else if (element < min) min = element;
        return min == Long.MAX_VALUE ? value : min;
    }

    public static long max(final long[] array) {
        return max(array, 0, array.length);
    }

    /**
     * An empty range returns Long.MIN_VALUE, the neutral value for a maximum.
     */
    public static long max(final long[] array, final int from, final int length) {
        require.notNullArrayWithValidPosLength(array, from, length);

        if (length == 0) return Long.MIN_VALUE;
        long max = array[from];
        for (int i = from + 1, end = from + length; i < end; i++) {
            final long current = array[i];
            if (current > max) max = current;
        }
        return max;
    }

    /**
     * Counts over the whole array with ==.
     */
    public static int count(final long[] array, final long value) {
        int count = 0;
        for (final long element : array)
            if (element == value)
                count++;
        return count;
    }

    /**
     * An exception thrown by the predicate stops the count and propagates as E.
     */
    public static <E extends Throwable> int count(final long[] array, final LongPredicate<E> predicate)
            throws
            E {
        int count = 0;
        for (final long element : array)
            if (predicate.test(element))
                count++;
        return count;
    }

    public static long[] create(final long from, final long to) {
        return create(from, to, 1);
    }

    /**
     * Builds from, from+inc, ... up to to inclusive when to lands on a step; integer division
     * drops a partial step. Example: create(2, 9, 3) has (7/3)+1 = 3 elements, {2,5,8}. The branch
     * for from 0 and step 1 writes i directly.
     */
    public static long[] create(final long from, final long to, final long inc) {
        final long[] result = new long[(int) ((to - from) / inc + 1)];
        if (inc == 1 && from == 0)
            for (int i = 0; i < result.length; i++)
                result[i] = i;
        else
            for (int i = 0; i < result.length; i++)
                result[i] = from + i * inc;
        return result;
    }

    /**
     * Merges two sorted arrays, similar to one step of merge-sort algorithm.
     * the result is a sorted array, which contains all unique values from the two parameter arrays.
     *
     * @param a a sorted array
     * @param b a sorted array
     * @return merged array
     */
    public static long[] merge(final long[] a, final long[] b) {
        return merge(a, 0, a.length, b, 0, b.length);
    }

    /**
     * Merges two sorted arrays, similar to one step of merge-sort algorithm.
     * the result is a sorted array, which contains all unique values from the two parameter arrays.
     *
     * @param a a sorted array
     * @param b a sorted array
     * @return merged array
     */
    public static long[] merge(final long[] a, final int aFrom, final int aLength, final long[] b, final int bFrom, final int bLength) {
        // When one range is empty, the other is returned as the same array if it covers its whole
        // array; otherwise a copy is returned. The result can therefore be one of the inputs.
        // Otherwise countUniqueValues sizes the result and a two-pointer walk fills it. Example:
        // a={1,3}, b={2,3}: the loop writes 1 and 2 and ends with both pending values equal to 3,
        // so one 3 is appended, giving {1,2,3}.
        require.notNullArrayWithValidPosLength(a, aFrom, aLength)
                .notNullArrayWithValidPosLength(b, bFrom, bLength);

        if (aLength == 0 && bLength == 0)
            return longs.emptyArray();
        if (aLength == 0) {
            if (bFrom == 0 && bLength == b.length) return b; // same values as b
            final long[] result = new long[bLength];
            arraycopy(b, bFrom, result, 0, bLength);
            return result;
        } else if (bLength == 0) {
            if (aFrom == 0 && aLength == a.length) return a; // same values as a
            final long[] result = new long[aLength];
            arraycopy(a, aFrom, result, 0, aLength);
            return result;
        }

        final int countUniqueValues = countUniqueValues(a, aFrom, aLength, b, bFrom, bLength);
        final long[] result = new long[countUniqueValues];

        long aValue = a[aFrom];
        long bValue = b[bFrom];
        int k = 0, ai = aFrom + 1, bi = bFrom + 1;
        for (int aEnd = aFrom + aLength, bEnd = bFrom + bLength; ai < aEnd
                                                                  || bi < bEnd; ) {
            // Equal values set both flags, so both sides advance and the value is written once.
            final boolean aTakes = aValue <= bValue;
            final boolean bTakes = bValue <= aValue;
            result[k] = aTakes ? aValue : bValue;
            // An exhausted side becomes Long.MAX_VALUE so that real values from the other side
            // always take precedence.
            if (aTakes) aValue = ai < aEnd ? a[ai++] : Long.MAX_VALUE;
            if (bTakes) bValue = bi < bEnd ? b[bi++] : Long.MAX_VALUE;
            k++;
        }
        // When the loop ends, the pending aValue and bValue are still unwritten: one slot remains
        // if they are equal, two if they differ, filled smaller first.
        if (k != countUniqueValues) // aValue != bValue   : last value of a and b not same, we have unused value
            result[k++] = aValue < bValue ? aValue : bValue;
        if (k != countUniqueValues) // aValue != bValue   : last value of a and b not same, we have unused value
            result[k] = aValue > bValue ? aValue : bValue;
        return result;
    }

    /**
     * Merges two or more sorted arrays, similar to one step of merge-sort algorithm.
     * the result is a sorted array, which contains all unique values from the two parameter arrays.
     *
     * @return merged array
     */
    public static long[] merge(final long[][] arrays) {
        // Folds the arrays left to right with the pairwise merge. Empty arrays and arrays equal to
        // the running result are skipped, so the result may be arrays[0] itself.
        if (arrays.length == 0) return longs.emptyArray();
        long[] merged = arrays[0];
        for (int i = 1; i < arrays.length; i++) {
            final long[] next = arrays[i];
            if (next.length == 0) continue;
            if (Arrays.equals(merged, next)) continue;
            merged = merge(merged, 0, merged.length, next, 0, next.length);
        }
        return merged;
    }

    /**
     * Repeats the merge walk without writing, counting one value per step plus the first. Both
     * ranges must be non-empty because their first elements are read directly. The asserts,
     * checked only when assertions are enabled, state that the union is at least as long as either
     * range.
     */
    public static int countUniqueValues(final long[] a, final int aFrom, final int aLength, final long[] b, final int bFrom, final int bLength) {
        int count = 1;
        long aValue = a[aFrom];
        long bValue = b[bFrom];
        int ai = aFrom + 1, bi = bFrom + 1;
        for (int aEnd = aFrom + aLength, bEnd = bFrom + bLength; ai < aEnd
                                                                  || bi < bEnd; ) {
            final boolean aTakes = aValue <= bValue;
            final boolean bTakes = bValue <= aValue;
            if (aTakes) aValue = ai < aEnd ? a[ai++] : Long.MAX_VALUE;
            if (bTakes) bValue = bi < bEnd ? b[bi++] : Long.MAX_VALUE;
            count++;
        }
        // Pending values that differ and are both real mean two values are still unwritten, not
        // one.
        if (aValue != bValue && aValue != Long.MAX_VALUE && bValue != Long.MAX_VALUE)
            count++; // last value of a and b not same, we have unused value
        assert count >= aLength;
        assert count >= bLength;
        return count;
    }

    public static Long[] box(final long[] array) { // todo move to modifiers
        final Long[] boxed = new Long[array.length];
        for (int i = 0; i < array.length; i++)
            boxed[i] = array[i];
        return boxed;
    }

    /**
     * A null element throws NullPointerException on auto-unboxing; the overload below substitutes
     * nullValue instead.
     */
    public static long[] unbox(final Long[] array) {
        final long[] result = new long[array.length];
        for (int i = 0; i < array.length; i++)
            result[i] = array[i];
        return result;
    }

    public static long[] unbox(final Long[] array, final long nullValue) {
        final long[] result = new long[array.length];
        for (int i = 0; i < array.length; i++) {
            final Long element = array[i];
            result[i] = element == null ? nullValue : element;
        }
        return result;
    }

    /**
     * Each element becomes its decimal form from Long.toString; null input is rejected explicitly.
     */
    public static String[] toStringArray(final long[] array) {
        if (array == null) throw new IllegalArgumentException("array == null");
        final String[] strings = new String[array.length];
        for (int i = 0; i < array.length; i++)
            strings[i] = Long.toString(array[i]);
        return strings;
    }

    public static long[] resize(final long[] array, final int newLength) {
        return longs.resizeArray(array, newLength);
    }

    /**
     * Lengths must match exactly; a mismatch throws before anything is copied.
     */
    public static void copy(final long[] src, final long[] dst) {
        require.notNull(src)
                .notNull(dst);

        final int length = src.length;
        if (length != dst.length) throw new IllegalArgumentException("src.length != dst.length");
        arraycopy(src, 0, dst, 0, length);
    }

    /**
     * A null argument is treated as absent: both null gives null, and one null gives
     * longs.copyOfArray of the other.
     */
    public static long[] join(final long[] a, final long[] b) {
        if (a == null && b == null) return null;
        if (a == null) return longs.copyOfArray(b);
        if (b == null) return longs.copyOfArray(a);

        final long[] result = new long[a.length + b.length];
        arraycopy(a, 0, result, 0, a.length);
        arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * The total size comes from countElements first; null parts are skipped and the others are
     * appended in order.
     */
    public static long[] join(final long[][] arrays) {
        require.notNull(arrays);

        final long[] result = new long[countElements(arrays)];
        int index = 0;
        for (final long[] part : arrays)
            if (part != null) {
                arraycopy(part, 0, result, index, part.length);
                index += part.length;
            }
        return result;
    }

    /**
     * Cuts the array into chunks of size elements, with the remainder as a shorter last chunk.
     * Example: length 10, size 4 gives 3 chunks covering 0..3, 4..7 and 8..9. An array no longer
     * than size is returned inside a one-element outer array, not copied.
     */
    public static long[][] split(final long[] array, final int size) {
        require.notNull(array);

        if (array.length <= size) return new long[][]{array};

        int count = array.length / size;
        final int remainder = array.length % size;
        if (remainder != 0) count++;

        final long[][] result = new long[count][];

        final int fullChunks = array.length / size;
        for (int chunk = 0; chunk < fullChunks; chunk++) {
            final long[] part = new long[size];
            arraycopy(array, chunk * size, part, 0, size);
            result[chunk] = part;
        }
        if (remainder != 0) {
            final long[] part = new long[remainder];
            arraycopy(array, (count - 1) * size, part, 0, remainder);
            result[count - 1] = part;
        }
        return result;
    }

    public static long[] ensureCapacity(final long[] array, final int minCapacity) {
        return longs.ensureCapacity(array, minCapacity);
    }

    /**
     * Sums the lengths as int, skipping null parts.
     */
    public static int countElements(final long[][] arrays) {
        require.notNull(arrays);

        int count = 0;
        for (final long[] part : arrays)
            if (part != null)
                count += part.length;

        return count;
    }

    /**
     * System.arraycopy handles overlap itself. In the manual loop, copying forward within one
     * array must run backwards: with {a,b,c,d}, srcPos 0, dstPos 1, length 3, a forward loop would
     * give {a,a,a,a} instead of {a,a,b,c}.
     */
    public static void arraycopy(final long[] src, final int srcPos, final long[] dst, final int dstPos, final int length) {
        // short ranges are copied element by element, backwards when copying forward within the same array
        if (length > 5) System.arraycopy(src, srcPos, dst, dstPos, length);
        else if (src == dst && dstPos > srcPos) {
            for (int i = srcPos + length - 1, j = dstPos + length - 1; i >= srcPos; i--, j--)
                dst[j] = src[i];
        } else for (int i = srcPos, j = dstPos, end = srcPos + length; i < end; i++, j++)
            dst[j] = src[i];
    }

    /**
     * Swaps each slot lo with its mirror j; stopping at length/2 leaves the middle element of an
     * odd length in place. Example: {1,2,3,4,5} swaps (0,4) and (1,3).
     */
    public static void reverse(final long[] array) {
        for (int lo = 0, hi = array.length / 2, j = array.length - 1; lo < hi; lo++, j--) {
            long save = array[j];
            array[j] = array[lo];
            array[lo] = save;
        }

    }

    public static void clear(final long[] data) {
        clear(data, 0, data.length);
    }

    /**
     * Up to one million elements are zeroed by a loop, where the JVM checks each index. Larger
     * ranges are zeroed with Unsafe.setMemory, which checks no bounds, so from and from+length are
     * checked explicitly before it. Byte offsets use 8L so that from*8 and length*8 are computed
     * in long and do not overflow int.
     */
    public static void clear(final long[] data, final int from, final int length) {
        if (length <= 1000000) {
            for (int i = from, end = from + length; i < end; i++)
                data[i] = 0;
        } else {
            if (from < 0)
                throw new IllegalArgumentException();
            if (from + length > data.length)
                throw new IllegalArgumentException();
            UNSAFE.setMemory(data, ARRAY_LONG_BASE_OFFSET + from * 8L, length * 8L, (byte) 0);
        }
    }

    public static <T, E extends Throwable> long[] toLongArray(final T[] objects, final ToLongFunction<T, E> function) throws E {
        return longs.newArrayFromMapped(objects, function);
    }

    /**
     * Elements are passed in index order; an exception from the consumer stops the loop and
     * propagates as E.
     */
    public static <E extends Throwable> void forEach(final long[] array, final LongConsumer<E> consumer) throws E {
        for (final long element : array)
            consumer.accept(element);
    }

    /**
     * The range is not validated beforehand, so an index outside the array throws from the array
     * access.
     */
    public static void fill(final long[] array, final int from, final int length, final long value) {
        for (int i = from, end = from + length; i < end; i++)
            array[i] = value;
    }

    /**
     * Replaces every occurrence of oldValue in place.
     */
    public static void replace(final long[] array, final long oldValue, final long newValue) {
        for (int i = 0; i < array.length; i++)
            if (array[i] == oldValue)
                array[i] = newValue;
    }
}
