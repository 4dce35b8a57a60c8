/*
 * Merges several iterators, each yielding values in ascending order, into one ascending stream of
 * the values the filter accepts. Callers add iterators, call prepare, then read with hasNext and
 * next, and call reset before reuse. Parallel arrays share one index space and grow together: the
 * added iterators, their first values and those values' identity hash codes, plus the sorted views
 * that next keeps ordered. prepare pairs each sorted first value with its iterator; next hands out
 * the smallest value and advances its iterator.
 */
package nl.ixvodex.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

import nl.ixvodex.util.function.Predicate;

/**
 * Class to iterate over several sorted iterators at once.
 */
@SuppressWarnings("unchecked")
public final class CompoundSortedIterator<T extends Comparable<T>> implements Iterator<T> {

    private final Predicate<T, Error> filter;

    private Iterator<T>[] iterators = (Iterator<T>[]) Clasz.iterators.clasz().emptyArray();

    /**
     * Identity hash codes of values, stored as longs, which prepare searches to find each sorted
     * value's iterator.
     */
    private long[] hashCodes = Clasz.longs.emptyArray();

    /**
     * The iterators in ascending order of their next values. Valid in the range [0,count>.
     * The elements in [0,count> always correspond with the elements with the same index in {@code sortedValues}.
     */
    private Iterator<T>[] sortedIterators = (Iterator<T>[]) Clasz.iterators.clasz().emptyArray();

    private Comparable<?>[] values = (Comparable<?>[]) Clasz.comparables.emptyArray();

    /**
     * The next values in ascending order. Valid in the range [0,count>.
     */
    private T[] sortedValues = (T[]) Clasz.comparables.emptyArray();

    /**
     * Buffer that is used when sorting the sortedValues array.
     */
    private T[] sortBuffer = (T[]) Clasz.comparables.emptyArray();

    /**
     * size counts added iterators; count counts those that still have values after prepare, and
     * shrinks as they run out.
     */
    private int size = 0;
    private int count = 0;

    public CompoundSortedIterator(Predicate<T, Error> filter) {
        this.filter = filter;
    }

    /**
     * An iterator with no value passing the filter is not stored. Otherwise its first accepted
     * value is consumed here and held in values until prepare.
     */
    public @Nullable T add(Iterator<T> iterator) {
        @Nullable T nextValue = next(iterator);
        if (nextValue == null) {
            return null;
        }
        ensureCapacity(size + 1);
        iterators[size] = iterator;
        values[size] = nextValue;
        hashCodes[size] = System.identityHashCode(nextValue);
        ++size;
        return null;
    }
    
    public void removeLast() {
        --size;
        iterators[size] = null;
        values[size] = null;
    }

    public void ensureCapacity(int minimumCapacity) {
        int capacity = iterators.length;
        if (minimumCapacity <= capacity) {
            return;
        }

        // All six arrays grow to the same capacity, so an index stays valid in each of them.
        int newCapacity = ObjectArrayUtils.newCapacity(minimumCapacity);
        iterators = Clasz.iterators.resizeArray(iterators, newCapacity);
        hashCodes = Clasz.longs.resizeArray(hashCodes, newCapacity);
        sortedIterators = Clasz.iterators.resizeArray(sortedIterators, newCapacity);
        values = Clasz.comparables.resizeArray(values, newCapacity);
        sortedValues = Clasz.comparables.resizeArray(sortedValues, newCapacity);
        sortBuffer = Clasz.comparables.resizeArray(sortBuffer, newCapacity);
    }

    public void reset() {
        Arrays.fill(iterators, 0, size, null);
        Arrays.fill(sortedIterators, 0, size, null);
        Arrays.fill(values, 0, size, null);
        Arrays.fill(sortedValues, 0, size, null);
        Arrays.fill(sortBuffer, 0, size, null);
        size = 0;
        count = 0;
    }

    public void prepare() {
        Comparable<?>[] values = this.values;
        long[] hashCodes = this.hashCodes;
        T[] sortedValues = this.sortedValues;
        Iterator<T>[] iterators = this.iterators;
        Iterator<T>[] sortedIterators = this.sortedIterators;
        int count = this.size;

        // create sorted copy of values
        ObjectArrayUtils.arraycopy(values, 0, sortedValues,  0, count);
        SortUtils.sort(sortedValues, sortBuffer, 0, count);

        // create sorted copy of iterators
        ObjectArrayUtils.arraycopy(iterators, 0, sortedIterators, 0, count);
        // Sorting the hash codes carries values and iterators along, so the search below finds the
        // iterator that produced each sorted value.
        SortUtils.sort(hashCodes, 0, count, new Object[][]{values, iterators});

        // iterators correspond with sorted values
        for (int i = 0; i < count; i++) {
            T sortedValue = sortedValues[i];
            int index = binarySearch(hashCodes, values, count, sortedValue);
            sortedIterators[i] = iterators[index];
        }

        this.count = count;
    }

    private static int binarySearch(long[] hashCodes, Comparable<?>[] values, int count, Object sortedValue) {
        int identityHashCode = System.identityHashCode(sortedValue);
        int index = LongArrayUtils.binarySearch(hashCodes, 0, count, identityHashCode);
        assert(index >= 0);
        // Identity hash codes can collide, so the scan walks back and then forward over neighbours
        // with the same hash, comparing by reference.
        int i = index - 1;
        while (i >= 0 && hashCodes[i] == identityHashCode) {
            if (values[i] == sortedValue) {
                return i;
            }
            i--;
        }
        for (int j = index; j < hashCodes.length; j++) {
            if (hashCodes[j] == identityHashCode) {
                if (values[j] == sortedValue) {
                    return j;
                }
            } else {
                // Reaching a different hash before a match throws IllegalArgumentException.
                throw new IllegalArgumentException();
            }
        }
        return index;
    }

    /**
     * Skips values the filter rejects; null means the iterator has no accepted value left.
     */
    private @Nullable T next(Iterator<T> iterator) {
        while (iterator.hasNext()) {
            T t = iterator.next();
            if (filter.test(t)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        return count > 0;
    }

    @Override
    public T next() {
        int count = this.count;
        T[] sortedValues = this.sortedValues;
        Iterator<T>[] sortedIterators = this.sortedIterators;
        if (count == 0) {
            throw new NoSuchElementException();
        }

        // Slot 0 holds the smallest pending value and its iterator; that value is returned
        // whatever happens to the slot.
        T value = sortedValues[0];
        Iterator<T> iterator = sortedIterators[0];
        T nextValue = next(iterator);
        // An exhausted iterator drops out, and the remaining slots shift down by one.
        if (nextValue == null) {
            count--;
            if (count > 0) {
                // calling ObjectArrayUtils.arraycopy instead of Arrays.copyOf to avoid memory allocation
                ObjectArrayUtils.arraycopy(sortedValues, 1, sortedValues, 0, count);
                ObjectArrayUtils.arraycopy(sortedIterators, 1, sortedIterators, 0, count);
            }
        } else {
            // A new value that still sorts before the second smallest stays in slot 0 without
            // moving anything.
            if (count == 1 || nextValue.compareTo(sortedValues[1]) < 0) {
                // new smallest value
                sortedValues[0] = nextValue;
            } else {
                // Otherwise slot 0 is removed and the iterator is reinserted where a binary search
                // puts its new value, with larger entries shifted right. Example: pending 3, 5, 8,
                // and the iterator of 3 now yields 6; after removal 5, 8 remain, 6 goes to index
                // 1, giving 5, 6, 8.
                count--;
                if (count > 0) {
                    // calling ObjectArrayUtils.arraycopy instead of Arrays.copyOf to
                    // avoid memory allocation
                    ObjectArrayUtils.arraycopy(sortedValues, 1, sortedValues, 0, count);
                    ObjectArrayUtils.arraycopy(sortedIterators, 1, sortedIterators, 0, count);
                }

                // binary search to determine index
                int indexNewValue = ObjectArrayUtils.binarySearch(sortedValues, 1, count - 1, nextValue);
                if (indexNewValue < 0) {
                    // if no exact match, get new index (- 1 for negation)
                    indexNewValue = -indexNewValue - 1;
                }

                int indexLeft = indexNewValue;
                int length = count - indexLeft;

                if (length > 0) {
                    // calling ObjectArrayUtils.arraycopy instead of Arrays.copyOf to
                    // avoid memory allocation
                    ObjectArrayUtils.arraycopy(sortedValues, indexLeft, sortedValues, indexLeft + 1, length);
                    ObjectArrayUtils.arraycopy(sortedIterators, indexLeft, sortedIterators, indexLeft + 1, length);
                }
                count++;

                sortedValues[indexLeft] = nextValue;
                sortedIterators[indexLeft] = iterator;
            }
        }
        // Writes the local count back; hasNext reports false once it reaches zero.
        this.count = count;
        return value;
    }
}
