package nl.ixvodex.util;

/**
 * Utility methods for boolean arrays.
 */
public final class BooleanArrayUtils {
    public static final boolean[] EMPTY_ARRAY = new boolean[0];

    /**
     * Class for arrays of {@code Boolean}s.
     */
    public static final Class<Boolean[]> BOXED_ARRAY_CLASS = Boolean[].class;

    /**
     * Constructor.
     */
    private BooleanArrayUtils() {
    }

    /**
     * Returns number of given value in {@code values}.
     *
     * @param values the boolean array.
     * @param value  value to count.
     * @return number of given value.
     */
    public static int count(final boolean[] values, final boolean value) {
        return count(values, 0, values.length, value);
    }

    /**
     * Returns number of given value in {@code values}.
     *
     * @param values the boolean array.
     * @param pos    index of first value to check.
     * @param len    number of values to check.
     * @param value  value to count.
     * @return number of given value.
     */
    public static int count(final boolean[] values, final int pos, final int len, final boolean value) {
        Arguments.require.notNullArrayWithValidPosLength(values, pos, len);
        int result = 0;
        for (int i = pos, end = pos + len; i < end; i++)
            if (values[i] == value) result++;
        return result;
    }

    /**
     * Returns index of given value in the valid section of {@code values}. Only values between {@code pos} and {@code pos}+{@code len} are considered.
     *
     * @param values the boolean array to search.
     * @param pos    index of first value to check.
     * @param len    number of values to check.
     * @param value  the value to search for.
     * @return The index of the specified value in the specified array or -1 if not found
     */
    public static int indexOf(final boolean[] values, final int pos, final int len, final boolean value) {
        Arguments.require.notNullArrayWithValidPosLength(values, pos, len);
        for (int i = pos, last = pos + len; i < last; i++)
            if (values[i] == value) return i;
        return -1;
    }

    /**
     * Returns the number of elements in {@code values} equal to {@code value}.
     *
     * @param values values to check.
     * @param value  the value to count.
     * @return Number of elements in {@code values} equal to {@code value}.
     */
    public static int countValue(final boolean[] values, final boolean value) {
        // Unlike count, this does no argument check, so a null array throws NullPointerException
        // from the loop.
        int nrEquals = 0;
        for (final boolean val : values) if (val == value) nrEquals++;
        return nrEquals;
    }

    /**
     * Copies elements from {@code array} to {@code target}.
     *
     * @param array  values to copy.
     * @param target array with equal length as {@code array}.
     */
    public static void copy(final boolean[] array, final boolean[] target) {
        // The target must be non-null and exactly as long as the source.
        Arguments.require.notNull(array).notNullAndLengthOf(array.length, target);
        arraycopy(array, 0, target, 0, array.length);
    }

    /**
     * Creates a new array with all the elements from {@code array1} plus all elements from {@code array2}.
     *
     * @param array1 the first array.
     * @param array2 the second array.
     * @return the concatenated array.
     */
    public static boolean[] join(final boolean[] array1, final boolean[] array2) {
        // Both null gives null. If only one is null, the result is a copy of the other.
        if (array1 == null && array2 == null) return null;
        if (array1 == null) return Clasz.booleans.copyOfArray(array2);
        if (array2 == null) return Clasz.booleans.copyOfArray(array1);
        final boolean[] result = new boolean[array1.length + array2.length];
        arraycopy(array1, 0, result, 0, array1.length);
        arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }

    /**
     * Joins given arrays. Null arrays are ignored. Returns only a copy of the non-null arrays.
     *
     * @param arrays the arrays.
     * @return the result array.
     */
    public static boolean[] join(final boolean[][] arrays) {
        Arguments.require.notNull(arrays);
        // The result is sized by countElements, which skips null arrays the same way the loop
        // below does.
        final boolean[] result = new boolean[countElements(arrays)];
        int offset = 0;
        for (final boolean[] array : arrays) {
            if (array == null) continue;
            arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Splits {@code array} in parts with maximum length. If {@code array.length} is less or equal to {@code maxPartLength} a
     * single-element array with the source array is returned.
     *
     * @param array         the source array
     * @param maxPartLength the maximum part length
     * @return split parts of the source array
     */
    public static boolean[][] split(final boolean[] array, final int maxPartLength) {
        Arguments.require.notNull(array);
        // A short enough array is returned as the single part itself, not as a copy.
        if (array.length <= maxPartLength) return new boolean[][]{array};
        // Example: length 10 with maxPartLength 4 gives parts 2 and remainder 2, so the result
        // holds parts of length 4, 4 and 2.
        final int parts = array.length / maxPartLength;
        final int remainder = array.length % maxPartLength;
        final boolean[][] result = new boolean[remainder == 0 ? parts : parts + 1][];
        for (int p = 0; p < parts; p++) {
            final boolean[] part = new boolean[maxPartLength];
            arraycopy(array, p * maxPartLength, part, 0, maxPartLength);
            result[p] = part;
        }
        if (remainder != 0) {
            final boolean[] part = new boolean[remainder];
            // The last part starts at parts * maxPartLength, which is (result.length - 1) *
            // maxPartLength here.
            arraycopy(array, (result.length - 1) * maxPartLength, part, 0, remainder);
            result[result.length - 1] = part;
        }
        return result;
    }

    /**
     * Returns the total number of elements in the non-null arrays.
     *
     * @param arrays the arrays.
     * @return the total number of elements in the arrays.
     */
    public static int countElements(final boolean[][] arrays) {
        Arguments.require.notNull(arrays);
        int result = 0;
        for (final boolean[] array : arrays) {
            if (array != null) result += array.length;
        }
        return result;
    }

    /**
     * Copy elements from <code>src</code> to <code>dest</code>.
     *
     * @param src     the source array.
     * @param srcPos  starting position in the source array.
     * @param dest    the destination array.
     * @param destPos starting position in the destination data.
     * @param length  the number of array elements to be copied.
     * @throws IndexOutOfBoundsException if copying would cause access of data outside array bounds.
     */
    public static void arraycopy(final boolean[] src, final int srcPos, final boolean[] dest, final int destPos, final int length) {
        // Runs longer than 20 go through System.arraycopy, which handles overlap itself. Shorter
        // runs are copied by hand.
        if (length > 20)
            System.arraycopy(src, srcPos, dest, destPos, length);
        else if (src == dest && destPos > srcPos) {
            // When src and dest are the same array and the destination lies after the source,
            // copying starts from the end. Forward copying would overwrite overlapping source
            // elements before reading them.
            int s = srcPos + length - 1;
            int d = destPos + length - 1;
            while (s >= srcPos) dest[d--] = src[s--];
        } else {
            int s = srcPos;
            int d = destPos;
            for (int e = srcPos + length; s < e; s++, d++)
                dest[d] = src[s];
        }
    }

    /**
     * Reverses the order of the given array.
     *
     * @param array the array to be reversed
     */
    public static void reverse(final boolean[] array) {
        // Swaps pairs from both ends toward the middle. For length 5, mid is 2 and (0,4) and (1,3)
        // are swapped, while index 2 stays.
        for (int i = 0, mid = array.length / 2, j = array.length - 1; i < mid; i++, j--) {
            final boolean tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
        }
    }

    /**
     * Returns true if the specified array contains the specified element.
     *
     * @param array the array to search the key for, may not be {@code null}.
     * @param value the value to search for.
     * @return true if the specified array contains the specified element, false if it does not.
     */
    @SuppressWarnings("BooleanParameter")
    public static boolean contains(final boolean[] array, final boolean value) {
        return indexOf(array, 0, array.length, value) != -1;
    }

    /**
     * Fills the specified array with the specified value in the specified range.
     *
     * @param array the array to fill.
     * @param pos   first element to alter.
     * @param len   number of elements to fill, must be positive.
     * @param value the value to put in the elements.
     */
    @SuppressWarnings("BooleanParameter")
    public static void fill(final boolean[] array, final int pos, final int len, final boolean value) {
        // The only bounds check is the array's own. A len of zero or less writes nothing.
        for (int i = pos, end = pos + len; i < end; i++) {
            array[i] = value;
        }
    }

    /**
     * Removes elements at given indices from array.
     *
     * @param values  values to remove elements from
     * @param indices indices of elements to remove
     * @return values with elements removed
     */
    public static boolean[] remove(final boolean[] values, final int[] indices) {
        Arguments.require
            .notNull(values)
            .notNull(indices);

        if (values.length == 0) return Clasz.booleans.emptyArray();
        // With nothing to remove, the input array itself is returned rather than a copy.
        if (indices.length == 0) return values;
        // Entries set to -1 mark positions to drop, and all other entries stay 0.
        final int[] markedIndices = new int[values.length];
        final int totalMarked = createMarkedIndices(indices, values.length, markedIndices);
        if (values.length - totalMarked < 1)
            // Result is an empty array, because every position is marked
            return Clasz.booleans.emptyArray();
        final boolean[] result = new boolean[values.length - totalMarked];

        int resultIndex = 0;
        for (int i = 0, len = markedIndices.length; i < len; i++) {
            final int markedIndex = markedIndices[i];
            final boolean keep = markedIndex != -1;
            if (keep) result[resultIndex++] = values[i];
        }

        return result;
    }

    /**
     * Marks each index within 0..valuesLength-1 with -1 in result and counts it. Negative or too
     * large indices are ignored.
     */
    private static int createMarkedIndices(final int[] indices, final int valuesLength, final int[] result) {
        int totalMarked = 0;
        for (final int index : indices) {
            final boolean inRange = index >= 0 && index <= valuesLength - 1;
            if (inRange && result[index] != -1) {
                result[index] = -1;
                totalMarked++;
            }
        }
        return totalMarked;
    }
}
