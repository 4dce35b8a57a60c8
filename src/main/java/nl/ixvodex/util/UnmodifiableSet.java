/*
 * Read-only set stored as parallel arrays: hash codes sorted ascending, the values in the same
 * order, and an optional array of external indices, one per slot. Each lookup binary-searches the
 * hash and then scans the neighbours sharing that hash in both directions, testing values with
 * equals or caller-supplied predicates. The static sort merges several sets by hash and refills
 * new sets of the original sizes, and getFirstIndex locates a hash among ranges described by
 * minimum and maximum hashes.
 */
package nl.ixvodex.util;

import java.lang.reflect.Array;
import java.util.Arrays;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.function.BiPredicate;
import nl.ixvodex.util.function.ToIntFunction;

@Immutable public final class UnmodifiableSet<V> implements MemorySizeProvider, UnmodifiableList<V> {
    public static final Clasz<UnmodifiableSet> clasz = Clasz.get(UnmodifiableSet.class);
    /**
     * Invariant: ascending, and hashCodes[i] is the hash of values[i]; equal hashes sit next to
     * each other.
     */
    private final int[] hashCodes;
    /**
     * Null when built from unsorted values; getIndex(int, V) and getIndex(int) then cannot be
     * used.
     */
    @Nullable private final int[] indices;
    private final V[] values;

    public UnmodifiableSet(V[] values) {
        this(values, Object::hashCode);
    }
    public UnmodifiableSet(V[] unsortedUnique, ToIntFunction<V,Error> hashCoder) {
        // Values and hashCoder must be non-null; uniqueness of the values is not checked.
        Arguments.require.notNull(unsortedUnique).notContainsNull(unsortedUnique).notNull(hashCoder);
        int[] hashCodes = this.hashCodes = new int[unsortedUnique.length];
        for (int i = 0; i < hashCodes.length; i++) {
            hashCodes[i] = hashCoder.applyAsInt(unsortedUnique[i]);
        }
        // Both arrays go to SortUtils.sort; the lookups require that afterwards hashCodes is
        // ascending and each value still sits beside its own hash.
        SortUtils.sort(hashCodes, unsortedUnique);
        this.values = ObjectUtils.unsafe(unsortedUnique);
        this.indices = null;
    }
    public UnmodifiableSet(int[] sortedHashCodes, @Nullable int[] indices, V[] sortedValues) {
        // Only the order of the hash codes is checked; the arrays are expected to have the same
        // length.
        Arguments.require.notNull(sortedValues).notContainsNull(sortedValues)
                .notNull(sortedHashCodes).isTrue(IntArrayUtils.isSorted(sortedHashCodes));
        this.hashCodes = ObjectUtils.unsafe(sortedHashCodes);
        this.indices = ObjectUtils.unsafeNullable(indices);
        this.values = ObjectUtils.unsafe(sortedValues);
    }

    /**
     * Used by sort, which has already built consistent arrays, so no checks are made.
     */
    private UnmodifiableSet(int[] hashCodes, V[] values, int[] indices) {
        this.hashCodes = hashCodes;
        this.values = values;
        this.indices = indices;
    }

    /**
     * Uses value.hashCode(), so a set built with a different hashCoder may not find its own
     * members here.
     */
    @Override public boolean contains(V value) {return get(value.hashCode(), value, Object::equals) != null;}

    @Nullable public <K> V get(int hashCode, K key, BiPredicate<V,K,Error> equalsCheck) {
        final int[] hashCodes = this.hashCodes;
        // With duplicate hashes binarySearch may land on any of them; e.g. in [3, 5, 5, 5, 9] a
        // search for 5 can hit index 2, so indices 1 and 3 are scanned too.
        int i = Arrays.binarySearch(hashCodes, hashCode);
        if (i < 0) return null;
        final V[] values = this.values;
        final V firstFound = values[i];
        if (equalsCheck.test(firstFound, key)) return firstFound;
        // Scanning stops at the first neighbour with a different hash, since sorting keeps equal
        // hashes together.
        for (int b = i - 1; b >= 0 && hashCodes[b] == hashCode; b--) {
            final V value = values[b];
            if (equalsCheck.test(value, key)) return value;
        }
        for (int a = i + 1; a < hashCodes.length && hashCodes[a] == hashCode; a++) {
            final V value = values[a];
            if (equalsCheck.test(value, key)) return value;
        }
        return null;
    }
    /**
     * Returns the slot position in this set's own arrays, not the entry of indices, or -1 when
     * nothing matches.
     */
    public <K> int indexOf(int hashCode, K key, BiPredicate<V,K,Error> equalsCheck) {
        final int[] hashCodes = this.hashCodes;
        int i = Arrays.binarySearch(hashCodes, hashCode);
        if (i < 0) return -1;
        final V[] values = this.values;
        if (equalsCheck.test(values[i], key)) return i;
        for (int j = i - 1; j >= 0 && hashCodes[j] == hashCode; j--) {
            if (equalsCheck.test(values[j], key)) return j;
        }
        for (int j = i + 1; j < hashCodes.length && hashCodes[j] == hashCode; j++) {
            if (equalsCheck.test(values[j], key)) return j;
        }
        return -1;
    }

    /**
     * Both predicates must hold for one value; they take the key first and the value second.
     */
    @Nullable public <K1, K2> V get(int hashCode, K1 key1, K2 key2,
            BiPredicate<K1,V,Error> key1Predicate, BiPredicate<K2,V,Error> key2Predicate) {
        int[] hashCodes = this.hashCodes;
        int i = Arrays.binarySearch(hashCodes, hashCode);
        if (i < 0) return null;
        final V[] values = this.values;
        final V firstFound = values[i];
        if (key1Predicate.test(key1, firstFound) && key2Predicate.test(key2, firstFound)) return firstFound;
        for (int b = i - 1; b >= 0 && hashCodes[b] == hashCode; b--) {
            final V value = values[b];
            if (key1Predicate.test(key1, value) && key2Predicate.test(key2, value)) return value;
        }
        for (int a = i + 1; a < hashCodes.length && hashCodes[a] == hashCode; a++) {
            final V value = values[a];
            if (key1Predicate.test(key1, value) && key2Predicate.test(key2, value)) return value;
        }
        return null;
    }
    /**
     * Same search, matching with equals on the stored value; returns null when absent.
     */
    public V getEqualValue(int hashCode, V key) {
        final int[] hashCodes = this.hashCodes;
        int i = Arrays.binarySearch(hashCodes, hashCode);
        if (i < 0) return null;
        final V[] values = this.values;
        final V firstFound = values[i];
        if (firstFound.equals(key)) return firstFound;
        for (int b = i - 1; b >= 0 && hashCodes[b] == hashCode; b--) {
            final V value = values[b];
            if (value.equals(key)) return value;
        }
        for (int a = i + 1; a < hashCodes.length && hashCodes[a] == hashCode; a++) {
            final V value = values[a];
            if (value.equals(key)) return value;
        }
        return null;
    }
    /**
     * Returns the external index stored for the matching slot, so indices must be non-null; -1
     * when absent.
     */
    public int getIndex(int hashCode, V key) {
        final int[] hashCodes = this.hashCodes;
        int i = Arrays.binarySearch(hashCodes, hashCode);
        if (i < 0) return -1;
        final V[] values = this.values;
        if (values[i].equals(key)) return indices[i];
        for (int b = i - 1; b >= 0 && hashCodes[b] == hashCode; b--)
            if (values[b].equals(key)) return indices[b];
        for (int a = i + 1; a < hashCodes.length; a++) {
            if (hashCodes[a] != hashCode) return -1;
            if (values[a].equals(key)) return indices[a];
        }
        return -1;
    }

    /**
     * Counts hashCodes fully but values only as an array shell, and leaves indices out.
     */
    public long getShallowMemUsage() {
        return clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(hashCodes) + MemorySizeUtils.getShallowSizeOf(values);
    }
    @Override public long getMemorySize() {
        // Returns 0 once MemorySizeUtils reports this instance as counted, so a shared set is
        // added only once.
        if (MemorySizeUtils.isAlreadyCounted(this))
            return 0;
        return clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(hashCodes) + MemorySizeUtils.sizeOf(values);
    }
    public int size() {return values.length;}
    public V get(int i) {return values[i];}
    public int getIndex(int i) {return indices[i];}

    // Merges the sets by hash code and redistributes the values over new sets with the original sizes
    @SuppressWarnings("ConstantConditions")
    public static <V> UnmodifiableSet<V>[] sort(UnmodifiableSet<V>[] sets) {
        Arguments.require.notNull(sets);
        // Fewer than two sets are returned as they are. Example of the merge: sets with hashes [1,
        // 4] and [2, 3] become new sets [1, 2] and [3, 4].
        if (sets.length <= 1)
            return sets;
        UnmodifiableSet<V>[] result = (UnmodifiableSet<V>[]) clasz.clasz().newArray(sets.length);
        int[] indices = new int[sets.length];
        // Current head hash of each set, widened to long so Long.MAX_VALUE can mark an exhausted
        // set without clashing with any int hash; indices holds each set's read position.
        long[] hashCodes = new long[sets.length];
        // The new value arrays use the component type of the first set's array.
        Class valueClass = sets[0].values.getClass().getComponentType();

        for (int i = 0; i < sets.length; i++) {
            // Every set must be non-empty, since its first hash is read.
            hashCodes[i] = sets[i].hashCodes[0];
        }
        long minimum1 = LongArrayUtils.min(hashCodes);
        // minimum2 is the next head to take over; secondMin returns minimum1 again when two sets
        // tie on it.
        long minimum2 = secondMin(hashCodes, minimum1);
        int index = LongArrayUtils.indexOf(hashCodes, minimum1);
        int indice = indices[index];
        UnmodifiableSet<V> set = sets[index];
        V[] values = set.values;
        int[] hashCodes1 = set.hashCodes;
        // Whether the new sets get index arrays is decided from this first chosen set.
        int[] indices1 = set.indices;

        for (int s = 0; s < sets.length; s++) {
            int setSize = sets[s].values.length;
            V[] newValues = (V[]) Array.newInstance(valueClass, setSize);
            int[] newHashCodes = Clasz.ints.newArray(setSize);
            int[] newIndices = indices1 == null ? null : Clasz.ints.newArray(setSize);

            // Each output slot takes the value with the lowest remaining hash over all sets,
            // advancing that set's cursor.
            for (int e = 0; e < newValues.length; e++) {
                assert minimum1 != Long.MAX_VALUE;
                newHashCodes[e] = (int) minimum1;
                newValues[e] = values[indice];
                if (newIndices != null) newIndices[e] = indices1[indice];
                indice++;
                if (indice == values.length) {
                    // This set is exhausted; its head becomes Long.MAX_VALUE so min never picks it
                    // again.
                    hashCodes[index] = Long.MAX_VALUE;
                } else {
                    minimum1 = hashCodes1[indice];
                    // still the lowest, keep taking from the same set
                    if (minimum1 <= minimum2) continue;
                    // Save this set's new head and position before switching, because the local
                    // cursor is reused for the next set.
                    hashCodes[index] = minimum1;
                    indices[index] = indice;
                }
                // When minimum2 is Long.MAX_VALUE every set is exhausted and the lookup below
                // returns -1, which may only happen on the very last slot.
                if (minimum2 != Long.MAX_VALUE) {
                    assert LongArrayUtils.min(hashCodes) == minimum2;
                    minimum1 = minimum2;
                    minimum2 = secondMin(hashCodes, minimum1);
                }
                index = LongArrayUtils.indexOf(hashCodes, minimum1);
                if (index == - 1) {
                    assert s == sets.length - 1;
                    assert e == newValues.length - 1;
                    assert LongArrayUtils.count(hashCodes, Long.MAX_VALUE) == hashCodes.length;
                } else {
                    indice = indices[index];
                    set = sets[index];
                    values = set.values;
                    hashCodes1 = set.hashCodes;
                    if (indices1 != null) indices1 = set.indices;
                    if (indice == values.length) {
                        assert false;
                        hashCodes[index] = Long.MAX_VALUE;
                        minimum1 = LongArrayUtils.min(hashCodes);
                        if (minimum1 == Long.MAX_VALUE) break;
                        minimum2 = secondMin(hashCodes, minimum1);
                        index = LongArrayUtils.indexOf(hashCodes, minimum1);
                        indice = indices[index];
                        set = sets[index];
                        values = set.values;
                        hashCodes1 = set.hashCodes;
                        if (indices1 != null) indices1 = set.indices;
                    }
                }
            }
            result[s] = new UnmodifiableSet<V>(newHashCodes, newValues, newIndices);
        }

        assert minimum2 == Long.MAX_VALUE;
        return result;
    }
    /**
     * Returns min itself when it occurs at least twice, else the smallest other value, or
     * Long.MAX_VALUE if none; e.g. [4, 2, 4] with min 2 gives 4, and [2, 2, 7] gives 2.
     */
    private static long secondMin(long[] values, long min) {
        long result = Long.MAX_VALUE;
        boolean found = false;
        for (long value : values) {
            if (value == min) {
                if (found) return min;
                found = true;
            } else if (value <= result)
                result = value;
        }
        return result;
    }

    /**
     * Both read the ends of the sorted hashes and so need a non-empty set.
     */
    public int getMinHashCode() {return hashCodes[0];}
    public int getMaxHashCode() {return hashCodes[hashCodes.length - 1];}
    /**
     * hashCodes holds ascending minimum hashes of consecutive ranges and maxHashCodes their
     * maxima; returns the first range that may hold hashCode, or -1 when it is below every
     * minimum.
     */
    public static int getFirstIndex(int[] hashCodes, int[] maxHashCodes, int hashCode) {
        int index = Arrays.binarySearch(hashCodes, hashCode);
        if (index >= 0) {
                                       // Just in case this is not the first one
        } else {
            index = - (index + 1);     // This is the next higher one, insertion point
            if (index == 0) return -1; // hashCode lower than minimum
            // Example: minimums [10, 20, 30] and hash 25 give insertion point 2, stepped back to
            // 1.
            index--;                   // Go one lower
        }
        // Steps back while the previous range's maximum still reaches hashCode, since equal hashes
        // can span a boundary; with maxima [15, 28, 40] and hash 25 it stops at 1.
        for (; index > 0; index--)     // Go back until we have a lower
            if (hashCode > maxHashCodes[index - 1]) break;
        return index;
    }
}
