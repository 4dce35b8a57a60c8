/*
 * Holds a fixed set of values in parallel arrays ordered by hash code, finding them by binary
 * search over the hash array and then scanning neighbouring slots that share the hash. Values
 * either get hashes from a caller-chosen function or arrive pre-sorted with a number per value
 * that getIndex returns. Every lookup relies on hashCodes being ascending and on slot i of each
 * array describing one value; the static sort merges several sets into new ones whose hash ranges
 * follow each other.
 */
package nl.ixvodex.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.BiPredicate;
import java.util.function.ToIntFunction;

import javax.annotation.concurrent.Immutable;

@Immutable
public class ReadOnlyHashSet<V> implements MemorySizeProvider, UnmodifiableList<V> {
    public static final Clasz<ReadOnlyHashSet> clasz = Clasz.get(ReadOnlyHashSet.class);

    private final int[] hashCodes;
    /**
     * Per-value numbers parallel to values, or null when the set was built from values alone; the
     * getIndex methods need it non-null.
     */
    private final int[] indices;
    private final V[] values;

    public ReadOnlyHashSet(V[] values) {
        this(values, Object::hashCode);
    }

    public ReadOnlyHashSet(V[] values, ToIntFunction<V> hashCodeFunction) {
        Arguments.require.notNull(values)
                .notContainsNull(values)
                .notNull(hashCodeFunction);
        this.hashCodes = new int[values.length];
        for (int i = 0; i < hashCodes.length; i++) {
            this.hashCodes[i] = hashCodeFunction.applyAsInt(values[i]);
        }
        // Hashes were computed in the values' original order, so slot i pairs up before sorting;
        // lookups read values at the slot where a hash is found, so this sort must keep each value
        // with its hash.
        SortUtils.sort(hashCodes, values);
        this.values = ObjectUtils.unsafe(values);
        this.indices = null;
    }

    /**
     * The three arrays must be the same length and aligned slot by slot; only non-null arrays,
     * null-free values and ascending hashes are checked here.
     */
    public ReadOnlyHashSet(int[] sortedHashCodes, int[] sortedKeyNumbers, V[] sortedValues) {
        Arguments.require.notNull(sortedValues)
                .notContainsNull(sortedValues)
                .notNull(sortedHashCodes)
                .isTrue(IntArrayUtils.isSorted(sortedHashCodes))
                .notNull(sortedKeyNumbers);
        this.hashCodes = ObjectUtils.unsafe(sortedHashCodes);
        this.indices = ObjectUtils.unsafe(sortedKeyNumbers);
        this.values = ObjectUtils.unsafe(sortedValues);
    }

    /**
     * No checks: sort passes arrays it has just filled in merged order. The parameter order keeps
     * this signature apart from the public three-array one.
     */
    private ReadOnlyHashSet(int[] hashCodes, V[] values, int[] indices) {
        this.hashCodes = hashCodes;
        this.values = values;
        this.indices = indices;
    }

    //********************************************************************************************************************
    // Lookup
    //********************************************************************************************************************

    @Override
    public boolean contains(V value) {
        // Finds only values hashed with Object::hashCode, since value.hashCode() is the search
        // key; a null argument throws before any search.
        return get(value.hashCode(), value, Object::equals) != null;
    }

    /**
     * Lets the caller search with a probe of another type: key is the probe's hash under the set's
     * hash function and equals decides a match. Arrays.binarySearch may land on any slot of a run
     * of equal hashes, so the hit is tested, then the run is scanned downwards and upwards; with
     * hashes [3, 5, 5, 5, 9] and key 5 it lands on 2 and tests 2, 1, 3.
     */
    public <K> V get(int key, K value, BiPredicate<V, K> equals) {
        final int[] hashCodes = this.hashCodes;
        int index = Arrays.binarySearch(hashCodes, key);
        if (index < 0) return null;
        final Object[] values = this.values;
        final Object value0 = values[index];
        if (equals.test((V)value0, value)) return (V)value0;
        for (int i = index - 1; i >= 0 && hashCodes[i] == key; --i) {
            Object elm = values[i];
            if (equals.test((V)elm, value)) return (V)elm;
        }
        for (int i = index + 1; i < hashCodes.length; ++i) {
            if (hashCodes[i] != key) break;
            Object elm = values[i];
            if (equals.test((V)elm, value)) return (V)elm;
        }
        return null;
    }

    /**
     * A match needs both predicates, each taking its probe first and the stored value second, the
     * reverse of the single-probe get; equals2 is skipped when equals1 fails.
     */
    public <K1, K2> V get(int key, K1 value1, K2 value2, BiPredicate<K1, V> equals1, BiPredicate<K2, V> equals2) {
        final int[] hashCodes = this.hashCodes;
        int index = Arrays.binarySearch(hashCodes, key);
        if (index < 0) return null;
        final Object[] values = this.values;
        final Object value0 = values[index];
        if (equals1.test(value1, (V)value0) && equals2.test(value2, (V)value0)) return (V)value0;
        for (int i = index - 1; i >= 0 && hashCodes[i] == key; --i) {
            Object elm = values[i];
            if (equals1.test(value1, (V)elm) && equals2.test(value2, (V)elm)) return (V)elm;
        }
        for (int i = index + 1; i < hashCodes.length; ++i) {
            if (hashCodes[i] != key) break;
            Object elm = values[i];
            if (equals1.test(value1, (V)elm) && equals2.test(value2, (V)elm)) return (V)elm;
        }
        return null;
    }

    /**
     * Returns the stored instance equal to value1, not value1 itself, so a caller can swap an
     * equal object for the one held here; the stored value's equals decides.
     */
    public V getEqualValue(int key, V value1) {
        final int[] hashCodes = this.hashCodes;
        int index = Arrays.binarySearch(hashCodes, key);
        if (index < 0) return null;
        final Object[] values = this.values;
        final Object value0 = values[index];
        if (value0.equals(value1)) return (V) value0;
        for (int i = index - 1; i >= 0 && hashCodes[i] == key; --i) {
            Object elm = values[i];
            if (elm.equals(value1)) return (V) elm;
        }
        for (int i = index + 1; i < hashCodes.length; ++i) {
            if (hashCodes[i] != key) break;
            Object elm = values[i];
            if (elm.equals(value1)) return (V) elm;
        }
        return null;
    }

    public int getIndex(int key, V value1) {
        final int[] hashCodes = this.hashCodes;
        int index = Arrays.binarySearch(hashCodes, key);
        if (index < 0) return -1;
        final Object[] values = this.values;
        final Object value0 = values[index];
        if (value0.equals(value1)) return indices[index];
        for (int i = index - 1; i >= 0 && hashCodes[i] == key; --i) {
            Object elm = values[i];
            if (elm.equals(value1)) return indices[i];
        }
        for (int i = index + 1; i < hashCodes.length; ++i) {
            if (hashCodes[i] != key) break;
            Object elm = values[i];
            if (elm.equals(value1)) return indices[i];
        }
        return -1;
    }

    /**
     * Takes only the shallow size of values and leaves out indices, whereas getMemorySize uses
     * sizeOf on values and adds indices when present.
     */
    public long getShallowMemUsage() {
        long memSize = clasz.getShallowMemorySize();
        memSize += MemorySizeUtils.sizeOf(hashCodes);
        memSize += MemorySizeUtils.getShallowSizeOf(values);
        return memSize;
    }

    @Override
    public long getMemorySize() {
        long memSize = clasz.getShallowMemorySize();
        memSize += MemorySizeUtils.sizeOf(hashCodes);
        memSize += MemorySizeUtils.sizeOf(values);
        if (indices != null) memSize += MemorySizeUtils.sizeOf(indices);
        return memSize;
    }

    //********************************************************************************************************************
    // UnmodifiableList
    //********************************************************************************************************************

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public V get(int index) {
        return values[index];
    }

    public int getIndex(int index) {
        return indices[index];
    }

    //********************************************************************************************************************
    // Sort
    //********************************************************************************************************************

    public static <V> ReadOnlyHashSet<V>[] sort(ReadOnlyHashSet<V>[] sortables) {
        // Merges all entries of the given sets in ascending hash order and deals them out into new
        // sets of the input sizes: the first result takes the smallest sortables[0].length
        // entries, and so on. Every set must hold a value, since hashCodes[0] of each is read, and
        // all must carry indices or none.
        Arguments.require.notNull(sortables).notContainsNull(sortables);

        // Zero or one set is already in merged order, so the same array is returned.
        if (sortables.length <= 1) return sortables;
        ReadOnlyHashSet<V>[] sorted = new ReadOnlyHashSet[sortables.length];
        int[] positions = new int[sortables.length];
        // Head hash of each set's unread part, held as long so that Long.MAX_VALUE marks an
        // exhausted set without matching any int hash; positions holds each set's next unread
        // slot.
        long[] startHashCodes = new long[sortables.length];

        // Component type of the result arrays and the first hash code of each set
        Class<?> componentType = sortables[0].values.getClass().getComponentType();
        for (int i = 0; i < sortables.length; i++)
            startHashCodes[i] = sortables[i].hashCodes[0];

        // Find minimum hash code
        long minHashCode = LongArrayUtils.min(startHashCodes);
        // The smallest head among the other sets, or minHashCode again when two heads tie; the
        // current set is drained until its next hash exceeds it.
        long nextHashCode = secondMin(startHashCodes, minHashCode);
        int setIndex = LongArrayUtils.indexOf(startHashCodes, minHashCode);
        int setPosition = positions[setIndex];
        ReadOnlyHashSet<V> set = sortables[setIndex];
        V[] currentArray = set.values;
        int[] currentHashCodes = set.hashCodes;
        int[] currentKeyNumbers = set.indices;

        // Cycle through sorted array copying values into result arrays
        for (int i = 0; i < sortables.length; i++) {
            // Example: sets hashed [1, 4] and [2, 3] give results [1, 2] and [3, 4]: 1 comes from
            // the first set, whose next hash 4 exceeds the second minimum 2, so the second set
            // takes over, supplies 2 and 3, and the first set then supplies 4.
            final int resultArrayLength = sortables[i].values.length;
            // Every result array uses the first set's component type, so values of the other sets
            // must be storable in it.
            final V[] resultArray = (V[])Array.newInstance(componentType, resultArrayLength);
            final int[] resultHashCodes = Clasz.ints.newArray(resultArrayLength);
            final int[] resultKeyNumbers = currentKeyNumbers == null ? null : Clasz.ints.newArray(resultArrayLength);
            for (int j = 0; j < resultArray.length; j++) {
                assert (minHashCode!=Long.MAX_VALUE);
                resultHashCodes[j] = (int)minHashCode;
                resultArray[j] = currentArray[setPosition];
                if (resultKeyNumbers != null) resultKeyNumbers[j] = currentKeyNumbers[setPosition];
                setPosition++;
                /** When the current array is exhausted it is marked as done. Otherwise, as long as the next hash code
                 * of the current array does not exceed the next minimum, copying continues from the current array;
                 * else its new start hash code and position are stored and another array is selected. */
                if (setPosition == currentArray.length) {
                    startHashCodes[setIndex]=Long.MAX_VALUE;
                } else if ((minHashCode=currentHashCodes[setPosition])>nextHashCode){
                    startHashCodes[setIndex]=minHashCode;
                    positions[setIndex]=setPosition;
                }
                else {
                    continue;
                }
                // Advance to the next smallest start hash code
                if (nextHashCode!=Long.MAX_VALUE) {
                    assert(LongArrayUtils.min(startHashCodes)==nextHashCode);
                    minHashCode=nextHashCode;
                    nextHashCode=secondMin(startHashCodes,minHashCode);
                }
                // If nextHashCode was already Long.MAX_VALUE, minHashCode still holds the
                // exhausted set's last int hash, which no head matches, so indexOf gives -1.
                setIndex = LongArrayUtils.indexOf(startHashCodes, minHashCode);
                // If setIndex is -1 all arrays are exhausted
                if (setIndex==-1) {
                    assert(i==sortables.length-1);
                    assert(j==resultArray.length-1);
                    assert(LongArrayUtils.count(startHashCodes, Long.MAX_VALUE)==startHashCodes.length);
                } else {
                    setPosition = positions[setIndex];
                    set = sortables[setIndex];
                    currentArray = set.values;
                    currentHashCodes= set.hashCodes;
                    if (currentKeyNumbers!= null) currentKeyNumbers = set.indices;

                    /** There should always be remaining values in a newly selected array. An exhausted array here
                     * indicates a state that should not occur. Therefore the assertion false is put into the code. */
                    if (setPosition==currentArray.length) {
                        assert(false);
                        startHashCodes[setIndex]=Long.MAX_VALUE;
                        minHashCode = LongArrayUtils.min(startHashCodes);
                        if (minHashCode == Long.MAX_VALUE) break;
                        nextHashCode = secondMin(startHashCodes, minHashCode);
                        setIndex = LongArrayUtils.indexOf(startHashCodes, minHashCode);
                        setPosition = positions[setIndex];
                        set = sortables[setIndex];
                        currentArray = set.values;
                        currentHashCodes= set.hashCodes;
                        if (currentKeyNumbers!= null) currentKeyNumbers = set.indices;
                    }
                }
            }
            sorted[i] = new ReadOnlyHashSet(resultHashCodes, resultArray, resultKeyNumbers);
        }
        assert(nextHashCode==Long.MAX_VALUE);
        return sorted;
    }


    /**
     * Returns the smallest value other than firstMin, firstMin itself when it occurs twice or
     * more, or Long.MAX_VALUE when nothing else is left: [4, 7, 9] gives 7 and [4, 7, 4] gives 4.
     */
    private static long secondMin(long[] values, long firstMin) {
        long minNext = Long.MAX_VALUE;
        boolean firstMinEncountered = false;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == firstMin) {
                if (firstMinEncountered){
                    return firstMin;
                } else {
                    firstMinEncountered = true;
                }
            } else if (values[i] <= minNext) {
                minNext = values[i];
            }
        }
        return minNext;
    }

    //********************************************************************************************************************

    public int getMinHashCode() { return hashCodes[0]; }

    /**
     * Last slot of the ascending hash array; like getMinHashCode it throws on an empty set.
     */
    public int getMaxHashCode() { return hashCodes[hashCodes.length-1]; }

    /**
     * keys must be ascending. Returns -1 when key is below keys[0]; otherwise it starts at the
     * found slot or the last slot below key, and steps back while the previous lastKeys entry is
     * still at least key: keys [0, 10, 20], lastKeys [15, 25, 30] and key 12 start at 1 and end at
     * 0.
     */
    public static int getFirstIndex(int[] keys, int[] lastKeys, int key) {
        int firstIndex = Arrays.binarySearch(keys, key);
        if (firstIndex < 0) {
            if ((firstIndex = -(firstIndex + 1)) == 0) return -1;
            firstIndex -= 1;
        }
        while (firstIndex > 0 && key <= lastKeys[firstIndex - 1]) firstIndex--;
        return firstIndex;
    }

}
