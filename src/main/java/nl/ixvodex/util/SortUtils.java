package nl.ixvodex.util;

/**
 * Sorts an array of keys ascending and moves the elements of one or more parallel arrays along,
 * so element i of every array still belongs together. Ranges are from (inclusive) to
 * (exclusive). The key sorts are not stable.
 */
public final class SortUtils {
    private SortUtils() {
    }

    private interface Swapper {
        /**
         * Compares the keys at i and j.
         */
        int compare(int i, int j);

        void swap(int i, int j);
    }

    public static void sort(final int[] keys, final int[] values) {
        sort(0, keys.length, new Swapper() {
            @Override
            public int compare(int i, int j) {
                return Integer.compare(keys[i], keys[j]);
            }

            @Override
            public void swap(int i, int j) {
                swapInts(keys, i, j);
                swapInts(values, i, j);
            }
        });
    }

    public static <V> void sort(final int[] keys, final V[] values) {
        sort(0, keys.length, new Swapper() {
            @Override
            public int compare(int i, int j) {
                return Integer.compare(keys[i], keys[j]);
            }

            @Override
            public void swap(int i, int j) {
                swapInts(keys, i, j);
                swapObjects(values, i, j);
            }
        });
    }

    public static void sort(final double[] keys, final int[] values) {
        sort(keys, values, 0, keys.length);
    }

    public static void sort(final double[] keys, final int[] values, int from, int to) {
        sort(from, to, new Swapper() {
            @Override
            public int compare(int i, int j) {
                return Double.compare(keys[i], keys[j]);
            }

            @Override
            public void swap(int i, int j) {
                double key = keys[i];
                keys[i] = keys[j];
                keys[j] = key;
                swapInts(values, i, j);
            }
        });
    }

    /**
     * Sorts the keys in [from, to) and moves the elements of every array in arrays along.
     */
    public static void sort(final long[] keys, int from, int to, final Object[][] arrays) {
        sort(from, to, new Swapper() {
            @Override
            public int compare(int i, int j) {
                return Long.compare(keys[i], keys[j]);
            }

            @Override
            public void swap(int i, int j) {
                long key = keys[i];
                keys[i] = keys[j];
                keys[j] = key;
                for (Object[] array : arrays) swapObjects(array, i, j);
            }
        });
    }

    /**
     * Stable merge sort of values[from, to) by natural order; buffer is the work space and must be
     * at least as long as values.
     */
    public static <T extends Comparable<T>> void sort(T[] values, T[] buffer, int from, int to) {
        if (to - from < 2) return;
        int middle = (from + to) >>> 1;
        sort(values, buffer, from, middle);
        sort(values, buffer, middle, to);
        if (values[middle - 1].compareTo(values[middle]) <= 0) return;
        System.arraycopy(values, from, buffer, from, to - from);
        int i = from;
        int j = middle;
        for (int k = from; k < to; k++) {
            if (j >= to || i < middle && buffer[i].compareTo(buffer[j]) <= 0) values[k] = buffer[i++];
            else values[k] = buffer[j++];
        }
    }

    /**
     * Quick sort with insertion sort for short ranges.
     */
    private static void sort(int from, int to, Swapper swapper) {
        while (to - from > 7) {
            // Median of three as pivot, moved to from.
            int middle = (from + to) >>> 1;
            int last = to - 1;
            if (swapper.compare(middle, from) < 0) swapper.swap(middle, from);
            if (swapper.compare(last, from) < 0) swapper.swap(last, from);
            if (swapper.compare(last, middle) < 0) swapper.swap(last, middle);
            swapper.swap(from, middle);
            // Partition: [from + 1, i) <= pivot, (j, last] >= pivot.
            int i = from + 1;
            int j = last;
            while (true) {
                while (i <= j && swapper.compare(i, from) < 0) i++;
                while (i <= j && swapper.compare(j, from) > 0) j--;
                if (i >= j) break;
                swapper.swap(i++, j--);
            }
            swapper.swap(from, j);
            // Recurse into the smaller part, loop on the larger one.
            if (j - from < to - j - 1) {
                sort(from, j, swapper);
                from = j + 1;
            } else {
                sort(j + 1, to, swapper);
                to = j;
            }
        }
        for (int i = from + 1; i < to; i++) {
            for (int j = i; j > from && swapper.compare(j - 1, j) > 0; j--) {
                swapper.swap(j - 1, j);
            }
        }
    }

    private static void swapInts(int[] array, int i, int j) {
        int value = array[i];
        array[i] = array[j];
        array[j] = value;
    }

    private static void swapObjects(Object[] array, int i, int j) {
        Object value = array[i];
        array[i] = array[j];
        array[j] = value;
    }
}
