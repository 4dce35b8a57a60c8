/*
 * Static helpers for double[] cover searching, NaN-aware counting and statistics, binary search
 * with a hint, linear interpolation, segmenting by a value range, boxing, copying, joining,
 * splitting and clearing. Most range methods take a (pos, length) window and validate it through
 * Arguments.require before looping, while the single-array overloads delegate with 0 and
 * array.length. Searches report a miss as -1, or as -(insertionPoint + 1) for the binary searches,
 * with indices absolute in the array rather than relative to pos. replace, reverse,
 * removeDuplicates, clear and fill write into the caller's array, and the binary searches expect
 * the window sorted ascending.
 */
package nl.ixvodex.util;

import java.util.Arrays;

import nl.ixvodex.util.function.ToDoubleFunction;

import sun.misc.Unsafe;

public final class DoubleArrayUtils {
    /**
     * Zero-length array kept as a constant so callers can reuse it instead of allocating.
     */
    public static final double[] EMPTY_ARRAY = new double[0];

    /**
     * Obtained reflectively from the static theUnsafe field, with checked exceptions rethrown
     * through ExceptionUtils.uncheck; only clear uses it, for very large ranges.
     */
    private static final Unsafe UNSAFE = ExceptionUtils.uncheck(
            () -> (Unsafe) ReflectionUtils.getStatic(Unsafe.class.getDeclaredField("theUnsafe")));

    public static final Class<double[]> ARRAY_CLASS = double[].class;

    private DoubleArrayUtils() {
        // utility class
    }

    /**
     * Two null arrays count as equal and one null array as unequal, and both checks run before
     * validation so nulls never reach Arguments.require.
     */
    public static boolean equals(double[] array1, int pos1, int length1, double[] array2, int pos2, int length2) {
        if (array1 == null && array2 == null) {
            return true;
        } else if (array1 == null || array2 == null) {
            return false;
        }
        Arguments.require
                .notNullArrayWithValidPosLength(array1, pos1, length1)
                .notNullArrayWithValidPosLength(array2, pos2, length2);
        if (length1 != length2) {
            return false;
        }
        // The same array at the same start with equal lengths covers identical elements, so the
        // element loop is skipped.
        if (array1 == array2 && pos1 == pos2) {
            return true;
        }
        // i walks the first window and j the second in lockstep; end1 alone bounds both because
        // the lengths were just found equal.
        int i = pos1;
        int j = pos2;
        final int end1 = pos1 + length1;
        while (i < end1) {
            // Elements are compared through MathUtils.equals rather than ==.
            if (!MathUtils.equals(array1[i], array2[j])) {
                return false;
            }
            i++;
            j++;
        }
        return true;
    }

    public static boolean contains(double[] array, double value) {
        return indexOf(array, value) != -1;
    }

    public static boolean containsNaN(double[] array) {
        return indexOfNaN(array) != -1;
    }

    public static boolean containsNonNaN(double[] array) {
        return indexOfNonNaN(array) != -1;
    }

    /**
     * Unlike its neighbours this scans the whole array with no window and no explicit null check.
     */
    public static boolean containsInfinite(double[] array) {
        for (double a : array) {
            if (Double.isInfinite(a)) {
                return true;
            }
        }
        return false;
    }

    public static int indexOf(double[] array, double value) {
        return indexOf(array, 0, array.length, value);
    }

    /**
     * Returns the absolute index of the first match in the window, or -1.
     */
    public static int indexOf(double[] array, int pos, int length, double value) {
        Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
        // NaN needs its own branch because NaN == NaN is false, so the == loop below could never
        // find it; == also treats 0.0 and -0.0 as equal.
        if (Double.isNaN(value)) {
            int end = pos + length;
            for (int i = pos; i < end; i++) {
                if (Double.isNaN(array[i])) {
                    return i;
                }
            }
        } else {
            int end = pos + length;
            for (int i = pos; i < end; i++) {
                if (array[i] == value) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int indexOfNaN(double[] array) {
        return indexOfNaN(array, 0, array.length);
    }

    public static int indexOfNaN(double[] array, int pos, int length) {
        Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
        int end = pos + length;
        for (int i = pos; i < end; i++) {
            if (Double.isNaN(array[i])) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfNonNaN(double[] array) {
        return indexOfNonNaN(array, 0, array.length);
    }

    public static int indexOfNonNaN(double[] array, int pos, int length) {
        Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
        int end = pos + length;
        for (int i = pos; i < end; i++) {
            if (!Double.isNaN(array[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans backward from the last element, so it returns the highest index that is not NaN, or -1
     * for an empty or all-NaN array.
     */
    public static int lastIndexOfNonNaN(double[] array) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }
        for (int i = array.length - 1; i >= 0; i--) {
            if (!Double.isNaN(array[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tries the caller's previous result first, so repeated lookups of nearby keys often cost one
     * or two reads. A negative lastFound is read as an earlier miss and decoded to its insertion
     * point, then clamped into [pos, end - 1]. For {1, 3, 5, 7} with lastFound 1 and key 4,
     * array[1] = 3 is below the key, array[2] = 5 is above it, and -3 (insertion point 2) is
     * returned without a full search.
     */
    public static int binarySearch(double[] array, int pos, int length, double key, int lastFound) {
        if (lastFound < 0) {
            lastFound = -(lastFound + 1);
        }
        final int end = pos + length;
        if (lastFound < pos) {
            lastFound = pos;
        }
        if (lastFound >= end) {
            lastFound = end - 1;
        }
        // The window is not validated before this read; the full search below validates only if it
        // is reached.
        final double keyAtLastFound = array[lastFound];
        if (keyAtLastFound == key) {
            return lastFound;
        }
        if (key < keyAtLastFound) {
            // The hint is already the first slot and the key is below it, so pos is the insertion
            // point.
            if (lastFound == pos) {
                return -lastFound - 1;
            }
            final int prev = lastFound - 1;
            final double keyAtPrev = array[prev];
            if (keyAtPrev == key) {
                return prev;
            } else if (key > keyAtPrev) {
                return -lastFound - 1;
            }
        } else if (key > keyAtLastFound) {
            final int next = lastFound + 1;
            // The key exceeds the window's last element, so end is the insertion point.
            if (next == end) {
                return -next - 1;
            }
            final double keyAtNext = array[next];
            if (keyAtNext == key) {
                return next;
            } else if (key < keyAtNext) {
                return -next - 1;
            }
        }
        // Neither the hint nor its neighbour brackets the key, so a normal search over the window
        // decides.
        return binarySearch(array, pos, length, key);
    }

    /**
     * Same return encoding as Arrays.binarySearch but relative to the whole array. Both ends are
     * checked first so keys outside the window return without looping, e.g. a key above
     * array[high] gives -(high + 2), which is -(pos + length + 1).
     */
    public static int binarySearch(double[] array, int pos, int length, double key) {
        Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
        int low = pos;
        int high = pos + length - 1;
        double atLow = array[low];
        if (atLow == key) {
            return low;
        } else if (key < atLow) {
            return -(low + 1);
        }
        double atHigh = array[high];
        if (atHigh == key) {
            return high;
        } else if (key > atHigh) {
            return -(high + 2);
        }
        while (low <= high) {
            // The unsigned shift halves the sum correctly even if low + high overflows int.
            int mid = (low + high) >>> 1;
            double midVal = array[mid];
            if (midVal < key) {
                low = mid + 1;
            } else if (midVal > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }

    public static int binarySearchClosest(double[] array, double key) {
        return binarySearchClosest(array, 0, array.length, key);
    }

    /**
     * Returns the index of the nearest element, or -1 only for an empty window. With one element
     * its index is returned without comparing.
     */
    public static int binarySearchClosest(double[] array, int pos, int length, double key, int lastFound) {
        if (length == 0) {
            return -1;
        } else if (length == 1) {
            return pos;
        }
        final int i = binarySearch(array, pos, length, key, lastFound);
        if (i >= 0) {
            return i;
        }
        // Decodes the miss back into the index where the key would be inserted.
        final int insertionPoint = -(i + 1);
        // Keys past either end snap to the nearest endpoint.
        if (insertionPoint == pos + length) {
            return pos + length - 1;
        } else if (insertionPoint == pos) {
            return pos;
        }
        // Ties go to the upper neighbour: for {1, 3} and key 2 both gaps are 1, the test is false,
        // and index 1 is returned.
        if (key - array[insertionPoint - 1] < array[insertionPoint] - key) {
            return insertionPoint - 1;
        } else {
            return insertionPoint;
        }
    }

    /**
     * Same as the hinted overload above but without a hint, always running the full binary search.
     */
    public static int binarySearchClosest(double[] array, int pos, int length, double key) {
        if (length == 0) {
            return -1;
        } else if (length == 1) {
            return pos;
        }
        final int i = binarySearch(array, pos, length, key);
        if (i >= 0) {
            return i;
        }
        final int insertionPoint = -(i + 1);
        if (insertionPoint == pos + length) {
            return pos + length - 1;
        } else if (insertionPoint == pos) {
            return pos;
        }
        if (key - array[insertionPoint - 1] < array[insertionPoint] - key) {
            return insertionPoint - 1;
        } else {
            return insertionPoint;
        }
    }

    public static int count(double[] array, double value) {
        return count(array, 0, array.length, value);
    }

    /**
     * Counts matches with the same NaN rule as indexOf, so NaN counts NaNs and 0.0 also counts
     * -0.0.
     */
    public static int count(double[] array, int pos, int length, double value) {
        Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
        int c = 0;
        if (Double.isNaN(value)) {
            int end = pos + length;
            for (int i = pos; i < end; i++) {
                if (Double.isNaN(array[i])) {
                    c++;
                }
            }
        } else {
            int end = pos + length;
            for (int i = pos; i < end; i++) {
                if (array[i] == value) {
                    c++;
                }
            }
        }
        return c;
    }

    /**
     * A NaN oldValue is routed to replaceNaN because == never matches NaN; equal old and new
     * values return early since the loop would change nothing.
     */
    public static void replace(double[] array, double oldValue, double newValue) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }
        if (Double.isNaN(oldValue)) {
            replaceNaN(array, newValue);
            return;
        }
        if (oldValue == newValue) {
            return;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] == oldValue) {
                array[i] = newValue;
            }
        }
    }

    public static void replaceNaN(double[] array, double newValue) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }
        // Replacing NaN with NaN would change nothing, so the scan is skipped.
        if (Double.isNaN(newValue)) {
            return;
        }
        for (int i = 0; i < array.length; i++) {
            if (Double.isNaN(array[i])) {
                array[i] = newValue;
            }
        }
    }

    /**
     * For each item in the array between threshold1 and threshold2 (both inclusive), replace the item with the new value.
     */
    public static void replace(double[] array, double threshold1, double threshold2, double newValue) {
        // NaN items fail both comparisons and are never replaced; there is no null check, so a
        // null array fails at array.length.
        for (int i = 0; i < array.length; i++) {
            if (threshold1 <= array[i] && array[i] <= threshold2) {
                array[i] = newValue;
            }
        }
    }

    public static double minSkipNaN(double[] array) {
        return minSkipNaN(array, 0, array.length);
    }

    /**
     * NaN items fail item < min and are skipped. min starts at +Infinity, and if it is still
     * +Infinity at the end, NaN is returned, which also covers an empty window.
     */
    public static double minSkipNaN(double[] array, int pos, int length) {
        Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
        double min = Double.POSITIVE_INFINITY;
        int end = pos + length;
        for (int i = pos; i < end; i++) {
            double item = array[i];
            if (item < min) {
                min = item;
            }
        }
        if (min == Double.POSITIVE_INFINITY) {
            return Double.NaN;
        } else {
            return min;
        }
    }

    public static int indexOfMin(double[] array) {
        return indexOfMin(array, 0, array.length);
    }

    /**
     * Returns the index of the first smallest item; ties keep the earlier index because the test
     * is strict, and -1 is returned when no item passes item < min, as for an empty or all-NaN
     * window.
     */
    public static int indexOfMin(double[] array, int pos, int length) {
        Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
        double min = Double.POSITIVE_INFINITY;
        int index = -1;
        int end = pos + length;
        for (int i = pos; i < end; i++) {
            double item = array[i];
            if (item < min) {
                min = item;
                index = i;
            }
        }
        return index;
    }

    public static double maxSkipNaN(double[] array) {
        return maxSkipNaN(array, 0, array.length);
    }

    /**
     * Mirror of minSkipNaN: NaN items fail item > max, and a result still at -Infinity is reported
     * as NaN.
     */
    public static double maxSkipNaN(double[] array, int pos, int length) {
        Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
        double max = Double.NEGATIVE_INFINITY;
        int end = pos + length;
        for (int i = pos; i < end; i++) {
            double item = array[i];
            if (item > max) {
                max = item;
            }
        }
        if (max == Double.NEGATIVE_INFINITY) {
            return Double.NaN;
        } else {
            return max;
        }
    }

    public static int indexOfMax(double[] array) {
        return indexOfMax(array, 0, array.length);
    }

    /**
     * Returns the first index holding the largest item, or -1 when nothing passes item > max.
     */
    public static int indexOfMax(double[] array, int pos, int length) {
        Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
        double max = Double.NEGATIVE_INFINITY;
        int index = -1;
        int end = pos + length;
        for (int i = pos; i < end; i++) {
            double item = array[i];
            if (item > max) {
                max = item;
                index = i;
            }
        }
        return index;
    }

    public static double sum(double[] array) {
        return sum(array, 0, array.length);
    }

    /**
     * Starting from the first item rather than 0 keeps the sign when every item is -0.0; any NaN
     * item makes the result NaN.
     */
    public static double sum(double[] array, int pos, int length) {
        Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
        if (length == 0) {
            return 0;
        }
        double sum = array[pos];
        int end = pos + length;
        for (int i = pos + 1; i < end; i++) {
            sum += array[i];
        }
        return sum;
    }

    /**
     * Return the sum of valid items. If no valid item found (on a total length of 0) 0 is returned.
     */
    public static double sumSkipNaN(double[] array) {
        return sumSkipNaN(array, 0, array.length);
    }

    /**
     * Return the sum of valid items. If no valid item found (on a total length of 0) 0 is returned.
     */
    public static double sumSkipNaN(double[] array, int pos, int length) {
        // Items are added only when not NaN, so an all-NaN window also sums to 0.
        Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
        if (length == 0) {
            return 0;
        }
        double sum = 0;
        int end = pos + length;
        for (int i = pos; i < end; i++) {
            if (!Double.isNaN(array[i])) {
                sum += array[i];
            }
        }
        return sum;
    }

    /**
     * Return the mean of the items. For a total length of 0 Double.NaN is returned.
     */
    public static double mean(double[] array) {
        return mean(array, 0, array.length);
    }

    /**
     * Return the mean of the items. For a total length of 0 Double.NaN is returned.
     */
    public static double mean(double[] array, int pos, int length) {
        // Length 0 returns before sum is called, so no validation runs then; any NaN item makes
        // the mean NaN.
        if (length == 0) {
            return Double.NaN;
        }
        return sum(array, pos, length) / length;
    }

    /**
     * Return the mean of valid items. If no valid item found (on a total length of 0) Double.NaN is returned.
     */
    public static double meanSkipNaN(double[] array) {
        return meanSkipNaN(array, 0, array.length);
    }

    /**
     * Return the mean of valid items. If no valid item found (on a total length of 0) Double.NaN is returned.
     */
    public static double meanSkipNaN(double[] array, int pos, int length) {
        // Divides by the count of non-NaN items only, e.g. {1, NaN, 3} gives 4 / 2 = 2.
        Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
        double sum = 0;
        int count = 0;
        int end = pos + length;
        for (int i = pos; i < end; i++) {
            double a = array[i];
            if (!Double.isNaN(a)) {
                sum += a;
                count++;
            }
        }
        if (count == 0) {
            return Double.NaN;
        } else {
            return sum / count;
        }
    }

    /**
     * Strictly increasing: equal neighbours return false.
     */
    public static boolean isAscending(double[] array) {
        if (array.length <= 1) {
            return true;
        }
        double prev = array[0];
        for (int i = 1; i < array.length; i++) {
            double value = array[i];
            if (value <= prev) {
                return false;
            }
            prev = value;
        }
        return true;
    }

    /**
     * Non-decreasing, unlike isAscending: equal neighbours are allowed.
     */
    public static boolean isSortedAscending(double[] array) {
        if (array.length <= 1) {
            return true;
        }
        double prev = array[0];
        for (int i = 1; i < array.length; i++) {
            double value = array[i];
            if (value < prev) {
                return false;
            }
            prev = value;
        }
        return true;
    }

    /**
     * Gathers array[indexes[i]] into a new array in the order of indexes; an index may repeat, and
     * an empty index list returns Clasz.doubles.emptyArray().
     */
    public static double[] select(double[] array, int[] indexes) {
        if (indexes.length == 0) {
            return Clasz.doubles.emptyArray();
        }
        double[] dest = new double[indexes.length];
        for (int i = 0; i < dest.length; i++) {
            dest[i] = array[indexes[i]];
        }
        return dest;
    }

    /**
     * Linear interpolation that returns long: the interpolated double is cast, which truncates
     * toward zero. xArray must be strictly ascending, but the assert only runs with assertions
     * enabled.
     */
    public static long getInterpolatedValueY(double[] xArray, long[] yArray, double xValue) {
        if (xArray == null) {
            throw new IllegalArgumentException("xs == null");
        }
        if (yArray == null) {
            throw new IllegalArgumentException("ys == null");
        }
        if (xArray.length != yArray.length) {
            throw new IllegalArgumentException("xs.length != ys.length");
        }
        assert isAscending(xArray);
        // A negative result encodes the insertion point, which is decoded two lines below.
        int index = Arrays.binarySearch(xArray, xValue);
        if (index >= 0) {
            return yArray[index];
        }
        index = -(index + 1);
        // Values outside the x range clamp to the first or last y instead of extrapolating.
        if (index == 0) {
            return yArray[0];
        } else if (index == xArray.length) {
            return yArray[yArray.length - 1];
        }
        double x1 = xArray[index - 1];
        double x2 = xArray[index];
        double y1 = yArray[index - 1];
        // For x {0, 10}, y {0, 100} and xValue 2.5, the insertion point is 1, the fraction is
        // 0.25, and 0 + 0.25 * 100 = 25 is returned.
        return (long) (y1 + ((xValue - x1) / (x2 - x1) * (yArray[index] - y1)));
    }

    /**
     * Same lookup and clamping as the long variant, returning the interpolated double without
     * truncation.
     */
    public static double getInterpolatedValueY(double[] xArray, double[] yArray, double xValue) {
        if (xArray == null) {
            throw new IllegalArgumentException("xs == null");
        }
        if (yArray == null) {
            throw new IllegalArgumentException("ys == null");
        }
        if (xArray.length != yArray.length) {
            throw new IllegalArgumentException("xs.length != ys.length");
        }
        assert isAscending(xArray);
        int index = Arrays.binarySearch(xArray, xValue);
        if (index >= 0) {
            return yArray[index];
        }
        index = -(index + 1);
        if (index == 0) {
            return yArray[0];
        } else if (index == xArray.length) {
            return yArray[yArray.length - 1];
        }
        double x1 = xArray[index - 1];
        double x2 = xArray[index];
        double y1 = yArray[index - 1];
        return y1 + ((xValue - x1) / (x2 - x1) * (yArray[index] - y1));
    }

    /**
     * The iterator yields the start of each run of consecutive items the range accepts, within the
     * window, and length() gives the size of the last run returned. If no item is in range, the
     * shared EMPTY iterator is returned.
     */
    public static ArraySegmentIterator createRangeSegmentIterator(final double[] array, int pos, int length, final DoubleRange range) {
        Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
        final int startPos = range.indexOfInRange(array, pos, length);
        if (startPos == -1) {
            return ArraySegmentIterator.EMPTY;
        }
        return new ArraySegmentIterator() {

            // Zero until the first call, so the first next() returns startPos without searching
            // again.
            private int currentLength;
            private int currentPos = startPos;

            @Override
            public int next() {
                // currentPos is set to -1 once a run reaches the window end or no further in-range
                // item exists, so every later call returns -1.
                if (currentPos == -1) {
                    return -1;
                }
                if (currentLength != 0) {
                    // Resumes the search just past the previous run and limits it to the remainder
                    // of the window.
                    currentPos = range.indexOfInRange(array, currentPos + currentLength, pos + length - currentPos - currentLength);
                    if (currentPos == -1) {
                        return -1;
                    }
                }
                // No out-of-range item means this run extends to the window end; it is the last
                // run.
                int indexOfOutOfRange = range.indexOfOutOfRange(array, currentPos, pos + length - currentPos);
                if (indexOfOutOfRange == -1) {
                    currentLength = (pos + length) - currentPos;
                    int startPos = currentPos;
                    currentPos = -1;
                    return startPos;
                } else {
                    currentLength = indexOfOutOfRange - currentPos;
                    return currentPos;
                }
            }

            @Override
            public int length() {
                return currentLength;
            }
        };
    }

    /**
     * Returns a new Double array of the same length, autoboxing each value.
     */
    public static Double[] box(double[] array) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }
        Double[] dest = new Double[array.length];
        for (int i = 0; i < array.length; i++) {
            dest[i] = array[i];
        }
        return dest;
    }

    /**
     * Unboxes the array. Every value is unboxed, so the array must be completely filled with (valid) values, otherwise an NPE is thrown.
     */
    public static double[] unbox(Double[] array) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }
        double[] dest = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            dest[i] = array[i];
        }
        return dest;
    }

    /**
     * Unboxes the array. Every value is unboxed, and any null will be replaced by nullValue.
     */
    public static double[] unbox(Double[] array, double nullValue) {
        // Unlike the one-argument unbox, a null element does not throw; it becomes nullValue.
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }
        double[] dest = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            final Double a = array[i];
            dest[i] = a == null ? nullValue : a;
        }
        return dest;
    }

    /**
     * Both arrays must be non-null and the same length; the copy goes through arraycopy below.
     */
    public static void copy(double[] src, double[] dst) {
        if (src == null) {
            throw new IllegalArgumentException("src == null");
        }
        if (dst == null) {
            throw new IllegalArgumentException("dest == null");
        }
        final int length = src.length;
        if (length != dst.length) {
            throw new IllegalArgumentException("src.length != dst.length");
        }
        arraycopy(src, 0, dst, 0, length);
    }

    /**
     * Either argument may be null: both null returns null, one null returns a copy of the other,
     * so the result is never the caller's array.
     */
    public static double[] join(double[] array1, double[] array2) {
        if (array1 == null && array2 == null) {
            return null;
        }
        if (array1 == null) {
            return Clasz.doubles.copyOfArray(array2);
        }
        if (array2 == null) {
            return Clasz.doubles.copyOfArray(array1);
        }
        double[] dest = new double[array1.length + array2.length];
        arraycopy(array1, 0, dest, 0, array1.length);
        arraycopy(array2, 0, dest, array1.length, array2.length);
        return dest;
    }

    /**
     * Null entries are skipped and leave no gap; countElements sizes the result with the same
     * rule, so pos ends exactly at the result's length.
     */
    public static double[] join(double[][] arrays) {
        if (arrays == null) {
            throw new IllegalArgumentException("arrays == null");
        }
        double[] dest = new double[countElements(arrays)];
        for (int i = 0, pos = 0; i < arrays.length; i++) {
            double[] a = arrays[i];
            if (a != null) {
                arraycopy(a, 0, dest, pos, a.length);
                pos += a.length;
            }
        }
        return dest;
    }

    /**
     * Splits into chunks of chunkSize with a shorter last chunk. For length 10 and chunkSize 4,
     * there are 3 chunks of lengths 4, 4 and 2, the last copied from index 8. When the array fits
     * in one chunk, the array itself is wrapped rather than copied. chunkSize must be positive
     * once the array is longer, otherwise the division throws.
     */
    public static double[][] split(double[] array, int chunkSize) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }
        if (array.length <= chunkSize) {
            return new double[][] {array};
        }
        int chunks = array.length / chunkSize;
        int lastChunkLength = array.length % chunkSize;
        if (lastChunkLength != 0) {
            chunks++;
        }
        double[][] dest = new double[chunks][];
        for (int i = 0; i < array.length / chunkSize; i++) {
            double[] copy = new double[chunkSize];
            arraycopy(array, i * chunkSize, copy, 0, chunkSize);
            dest[i] = copy;
        }
        if (lastChunkLength != 0) {
            double[] copy = new double[lastChunkLength];
            arraycopy(array, (chunks - 1) * chunkSize, copy, 0, lastChunkLength);
            dest[chunks - 1] = copy;
        }
        return dest;
    }

    /**
     * Sums the lengths of non-null entries only.
     */
    public static int countElements(double[][] arrays) {
        if (arrays == null) {
            throw new IllegalArgumentException("arrays == null");
        }
        int count = 0;
        for (double[] array : arrays) {
            if (array != null) {
                count += array.length;
            }
        }
        return count;
    }

    /**
     * Copy the source array of doubles into the destination array of doubles.
     */
    public static void arraycopy(double[] src, int srcPos, double[] dest, int destPos, int length) {
        // Copies of more than 10 elements go to System.arraycopy; shorter ones use a plain loop.
        if (length > 10) {
            System.arraycopy(src, srcPos, dest, destPos, length);
        } else {
            // When copying forward inside the same array, the loop runs back to front so
            // overlapping source items are read before they are overwritten.
            if (src == dest && destPos > srcPos) {
                for (int i = srcPos + length - 1, j = destPos + length - 1; i >= srcPos; i--, j--) {
                    dest[j] = src[i];
                }
            } else {
                for (int i = srcPos, j = destPos, end = srcPos + length; i < end; i++, j++) {
                    dest[j] = src[i];
                }
            }
        }
    }

    /**
     * Set all values of the array to zero.
     */
    public static void clear(double[] dest) {
        clear(dest, 0, dest.length);
    }

    /**
     * Set all values of the range to zero. Ranges longer than 1,000,000 elements are cleared with Unsafe.setMemory().
     */
    public static void clear(double[] dest, int destPos, int length) {
        // Up to 1,000,000 elements a plain loop clears the range, and ordinary array bounds checks
        // apply.
        if (length <= 1000000) {
            for (int i = destPos, end = destPos + length; i < end; i++) {
                dest[i] = 0;
            }
        } else {
            // setMemory does no bounds checking, so the range is checked by hand before raw memory
            // is written.
            if (destPos < 0) {
                throw new IllegalArgumentException();
            } else if (destPos + length > dest.length) {
                throw new IllegalArgumentException();
            }
            // Offsets are computed in long because destPos * 8 in int would overflow past about
            // 268 million elements.
            UNSAFE.setMemory(dest, Unsafe.ARRAY_DOUBLE_BASE_OFFSET + destPos * 8L, length * 8L, (byte) 0);
        }
    }

    /**
     * Returns the original array instance when it has at most one element or contains no NaN;
     * otherwise the non-NaN values, kept in order, are trimmed to their count.
     */
    public static double[] removeNaN(double[] array) {
        Arguments.require.notNull(array);
        if (array.length <= 1) {
            return array;
        }
        int i = 0;
        double[] temp = new double[array.length];
        for (double a : array) {
            if (!Double.isNaN(a)) {
                temp[i] = a;
                i++;
            }
        }
        if (array.length == i) {
            return array;
        } else {
            return Clasz.doubles.resizeArray(temp, i);
        }
    }

    /**
     * Collapses runs of equal neighbours in an array sorted in either direction. The first unequal
     * pair fixes the direction, and a later step the other way throws with both offending pairs in
     * the message. Survivors are compacted into the front of the caller's array before any resize,
     * so the input is modified even when a different array is returned.
     */
    public static double[] removeDuplicates(double[] array) {
        if (array == null) {
            throw new IllegalArgumentException("sortedArray == null");
        }
        if (array.length <= 1) {
            return array;
        }
        double current = array[0];
        int last = 1;
        boolean direction = true;
        int directionChange = -1;
        for (int i = 1; i < array.length; i++) {
            double item = array[i];
            // Equal to the last kept value, so it is a duplicate and gets dropped.
            if (item == current) {
            } else {
                if (directionChange == -1) {
                    direction = item > current;
                    directionChange = i;
                } else if (direction && item < current || !direction && item > current) {
                    throw new IllegalArgumentException(
                            "array is not sorted, " +
                            "array[" + (directionChange - 1) + "] = " + array[directionChange - 1] + " " +
                            "array[" + directionChange + "] = " + array[directionChange] + " " +
                            "array[" + (i - 1) + "] = " + array[i - 1] + " " +
                            "array[" + i + "] = " + array[i]);
                }
                // No write is needed while nothing has been dropped yet, because item is already
                // in place.
                if (i != last) {
                    array[last] = item;
                }
                last++;
                current = item;
            }
        }

        // With no duplicates, last equals the length and the same array is returned.
        if (array.length == last) {
            return array;
        } else {
            return Clasz.doubles.resizeArray(array, last);
        }
    }

    public static void reverse(double[] array) {
        reverse(array, 0, array.length);
    }

    public static void reverse(double[] array, int pos, int length) {
        Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
        int i = pos;
        // Swaps pairs from both ends toward the middle; for pos 2 and length 5 it swaps 2 with 6
        // and 3 with 5, leaving index 4 in place.
        int median = pos + length / 2;
        for (int j = pos + length - 1; i < median; i++, j--) {
            double temp = array[j];
            array[j] = array[i];
            array[i] = temp;
        }
    }

    /**
     * Interpolated percentile over the window as it stands, with no sorting here. The position is
     * percentile / 100 * (length + 1), so for length 4 and percentile 50 it is 2.5: rank 2,
     * fraction 0.5, and the result lies halfway between array[pos + 1] and array[pos + 2]. Ranks
     * below 1 or at least length clamp to the window's first or last item.
     */
    public static double percentile(double[] array, int pos, int length, int percentile) {
        if (length == 0) {
            return Double.NaN;
        }
        // rank relative to pos
        double position = percentile / 100.0 * (length + 1);
        int rank = (int)position;
        double fraction = position - rank;
        if (rank < 1) {
            return array[pos];
        }
        if (rank >= length) {
            return array[pos + length - 1];
        }
        double prev = array[pos + rank - 1];
        return prev + fraction * (array[pos + rank] - prev);
    }

    public static double median(double[] array, int pos, int length) {
        if (length == 0) {
            return Double.NaN;
        }
        // end is the upper middle index; for odd length it is the middle itself, e.g. length 5 at
        // pos 0 gives array[2], and length 4 averages array[1] and array[2].
        int end = pos + length/2;
        if (length % 2 != 0) {
            return array[end];
        } else {
            return (array[end - 1] + array[end])/2.0;
        }
    }

    /**
     * Sample standard deviation around a caller-supplied mean mu, dividing by length - 1; fewer
     * than two items return NaN because that divisor would be zero.
     */
    public static double stdev(double[] array, int pos, int length, double mu) {
        if (length < 2) {
            return Double.NaN;
        }
        double sigma = 0;
        int end = pos + length;
        for (int i = pos; i < end; i++) {
            double temp = array[i] - mu;
            sigma += temp * temp;
        }
        return Math.sqrt(sigma/(length-1));
    }

    /**
     * Applies method to each object in order; if it throws, the exception propagates and the
     * partly filled result is discarded.
     */
    public static <T, E extends Throwable> double[] toDoubleArray(T[] objects, ToDoubleFunction<T, E> method) throws E {
        double[] result = new double[objects.length];
        for (int i = 0; i < objects.length; i++) {
            result[i] = method.applyAsDouble(objects[i]);
        }
        return result;
    }

    /**
     * Has no validation; a length of zero or less writes nothing.
     */
    public static void fill(double[] dest, int pos, int length, double value) {
        int end = pos + length;
        for (int i = pos; i < end; i++) {
            dest[i] = value;
        }
    }
}
