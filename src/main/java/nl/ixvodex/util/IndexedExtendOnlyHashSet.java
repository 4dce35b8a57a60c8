/*
 * Grow-only set that interns values and gives each one a dense index equal to its insertion order,
 * starting at 0. New values first go into a pending map from value to index. Once that map holds
 * 16368 entries, compact sorts them by hash code into an immutable UnmodifiableSet and adds it to
 * sets, which stays ordered with parallel arrays of each set's minimum and maximum hash. Lookups
 * check pending first, then scan only the sets whose hash range can hold the value. Values are
 * never removed, so indexes stay valid for the life of the set.
 */
package nl.ixvodex.util;

import java.util.concurrent.atomic.AtomicLong;

import nl.ixvodex.util.function.Consumer;

/**
 * Big flat memory efficient HashSet which is optimized for growing big sets.
 */
public class IndexedExtendOnlyHashSet<V> implements MemorySizeProvider {
    public static final Clasz<IndexedExtendOnlyHashSet<?>> clasz = Clasz.get(IndexedExtendOnlyHashSet.class);
    /**
     * Immutable chunks from earlier compactions; minHashCodes[i] and maxHashCodes[i] hold the hash
     * range of sets[i], in ascending order.
     */
    private UnmodifiableSet<V> sets[] = UnmodifiableSet.clasz.emptyArray();
    private int[] minHashCodes = Clasz.ints.emptyArray();
    private int[] maxHashCodes = Clasz.ints.emptyArray();
    /**
     * Values added since the last compaction, each mapped to its index.
     */
    private final IntValueMap<V> pending = new IntValueMap<>();
    /**
     * Total count of stored values, pending plus compacted; it is also the index the next new
     * value receives.
     */
    private int size = 0;
    private final Clasz<V> elementClasz;

    public IndexedExtendOnlyHashSet(Clasz<V> elementClasz) {
        this.elementClasz = elementClasz;
    }

    public IndexedExtendOnlyHashSet(V[] array) {
        // The element type comes from the array's runtime component type; an array with two equal
        // entries makes extend throw.
        this.elementClasz = (Clasz<V>) Clasz.get(array.getClass().getComponentType());
        for (final V v : array)
            extend(v);
    }

    public V intern(V value) {
        if (value == null)
            return null;
        V equalValue = getEqualValue(value);
        if (equalValue != null)
            return equalValue;
        // No equal value exists, so the given instance becomes the canonical one and is returned.
        return privateIntern(value);
    }

    public int internIndexOf(V value) {
        int index = indexOf(value);
        if (index != -1)
            return index;
        privateIntern(value);
        // privateIntern assigned the old size as the index, so after its increment that index is
        // size - 1.
        return size - 1;
    }

    public boolean contains(V value) {
        return getEqualValue(value) != null;
    }

    public void extend(V value) throws DuplicateException {
        // Rejects a value equal to one already stored, where intern would instead return the
        // stored instance.
        if (getEqualValue(value) != null)
            throw new DuplicateException(value, value, value);
        privateIntern(value);
    }

    public V getEqualValue(V value) {
        IntValueMap.Entry<V> pendingValue = pending.getEntry(value);
        if (pendingValue != null)
            return pendingValue.key;
        UnmodifiableSet<V>[] sets = this.sets;
        int[] minHashCodes = this.minHashCodes;
        int[] maxHashCodes = this.maxHashCodes;
        int equalHashCode = value.hashCode();
        // getFirstIndex returns -1 when no set's hash range can contain the hash, which ends the
        // lookup early.
        int firstPossibleSetIndex = UnmodifiableSet.getFirstIndex(minHashCodes, maxHashCodes, equalHashCode);
        if (firstPossibleSetIndex == -1)
            return null;
        // Iterate over the possible sets to see if they contain the value
        for (int i = firstPossibleSetIndex; i < sets.length; i++) {
            // Sets are ordered by minimum hash, so once the hash is below a set's minimum, no
            // later set can hold it.
            if (equalHashCode < minHashCodes[i])
                return null;
            V v = sets[i].getEqualValue(equalHashCode, value);
            if (v != null)
                return v;
        }
        return null;
    }

    public int existingIndexOf(V value) throws IllegalStateException {
        int index = indexOf(value);
        if (index != -1)
            return index;
        throw new IllegalStateException(String.format("%s not found", value));
    }

    public int indexOf(V value) {
        IntValueMap.Entry<V> pendingValue = pending.getEntry(value);
        if (pendingValue != null)
            return pendingValue.value;
        UnmodifiableSet<V>[] sets = this.sets;
        int[] minHashCodes = this.minHashCodes;
        int[] maxHashCodes = this.maxHashCodes;
        int equalHashCode = value.hashCode();
        int firstPossibleSetIndex = UnmodifiableSet.getFirstIndex(minHashCodes, maxHashCodes, equalHashCode);
        if (firstPossibleSetIndex == -1)
            return -1;
        // Iterate over the possible sets to see if they contain the value
        for (int i = firstPossibleSetIndex; i < sets.length; i++) {
            if (equalHashCode < minHashCodes[i])
                return -1;
            // Returns the insertion index stored with the value in that set, not its position
            // inside the set.
            int index = sets[i].getIndex(equalHashCode, value);
            if (index != -1)
                return index;
        }
        return -1;
    }

    private V privateIntern(V value) {
        // The index is taken from size before the increment; -1 is the result put gives for an
        // absent key, which callers guarantee by checking first.
        int existingIndex = pending.put(value, size++, -1);
        assert existingIndex == -1;
        // Flushes pending at 64 * 256 - 16 = 16368 entries, which bounds the hash map while most
        // values live in compact sorted arrays.
        if (pending.size() >= (64 * 256) - 16) {
            compact();
        }
        return value;
    }

    private void compact() {
        // First create a list to sort by hashcode
        final V[] values = elementClasz.newArray(pending.size());
        final int[] valueIndexes = Clasz.ints.newArray(pending.size());
        final int[] hashCodes = Clasz.ints.newArray(pending.size());
        final int[] originalToSortedIndex = Clasz.ints.newArray(pending.size());
        int sortedIndex = 0;
        for (IntValueMap.Entry<V> p : pending.entrySet()) {
            values[sortedIndex] = p.key;
            valueIndexes[sortedIndex] = p.value;
            V v = p.key;
            hashCodes[sortedIndex] = v.hashCode();
            // originalToSortedIndex starts as the identity 0, 1, 2 and is permuted together with
            // hashCodes by the sort, so entry i then names the pending slot whose hash sits at
            // hashCodes[i].
            originalToSortedIndex[sortedIndex] = sortedIndex;
            sortedIndex++;
        }
        // Sort according the hash codes
        SortUtils.sort(hashCodes, originalToSortedIndex);
        // Use original keys in hash code order to fill set
        final V[] sortedValues = elementClasz.newArray(pending.size());
        final int[] sortedValueIndexes = Clasz.ints.newArray(pending.size());
        for (int i = 0; i < sortedValueIndexes.length; i++) {
            // Gathers values and indexes into hash order; e.g. hashes 9, 3, 5 sort to 3, 5, 9 with
            // mapping 1, 2, 0, so sortedValues becomes values[1], values[2], values[0].
            int fromIndex = originalToSortedIndex[i];
            sortedValues[i] = values[fromIndex];
            sortedValueIndexes[i] = valueIndexes[fromIndex];
        }
        // Pending is emptied only after its contents have been copied into the sorted arrays.
        pending.clear();
        UnmodifiableSet<V> newSet = new UnmodifiableSet<>(hashCodes, sortedValueIndexes, sortedValues);
        UnmodifiableSet<V>[] newSets = (UnmodifiableSet<V>[]) UnmodifiableSet.clasz.join(sets, new UnmodifiableSet[]{newSet});
        // The new chunk's hash range can fall anywhere, so the joined array is re-sorted and the
        // min and max arrays are rebuilt from it; the asserts check that both come out ascending.
        newSets = UnmodifiableSet.sort(newSets);
        int[] newMinHashCodes = Clasz.ints.newArrayFromMapped(newSets, UnmodifiableSet::getMinHashCode);
        int[] newMaxHashCodes = Clasz.ints.newArrayFromMapped(newSets, UnmodifiableSet::getMaxHashCode);
        assert IntArrayUtils.isSorted(newMinHashCodes);
        assert IntArrayUtils.isSorted(newMaxHashCodes);
        // The fields are replaced with new arrays rather than changed in place, and the lookup
        // methods read each field once into a local.
        this.sets = newSets;
        this.minHashCodes = newMinHashCodes;
        this.maxHashCodes = newMaxHashCodes;
    }

    public final long getShallowMemorySize() {
        long sum = clasz.getShallowMemorySize() +
                TripleBox.clasz.getShallowMemorySize() +
                MemorySizeUtils.getShallowSizeOf(sets);
        for (UnmodifiableSet<V> set : sets) {
            sum += set.getShallowMemUsage();
        }
        // two int arrays (min and max hash codes) with 4 bytes per element
        return sum + 2 * MemorySizeUtils.getSizeOfPrimitiveArray(4L, sets.length) + pending.getShallowMemUsage();
    }

    @Override
    public final long getMemorySize() {
        // Returns 0 when MemorySizeUtils reports this instance as already counted.
        if (MemorySizeUtils.isAlreadyCounted(this))
            return 0;
        AtomicLong shallowSum = new AtomicLong(getShallowMemorySize());
        AtomicLong sum = new AtomicLong();
        // Adds the deep size of every element to the shallow size of the structure.
        forEach(v -> sum.addAndGet(MemorySizeUtils.sizeOf(v)));
        return shallowSum.get() + sum.get();
    }

    public final int size() {
        return size;
    }

    public <E extends Throwable> void forEach(Consumer<V, E> action) throws E {
        // Visits pending values first, then each compacted set in hash order, so the order is not
        // insertion order.
        for (V v : pending.keySet()) {
            action.accept(v);
        }
        for (UnmodifiableSet<V> set : sets) {
            set.forEach(action);
        }
    }

    public V[] toArray() {
        final V[] result = elementClasz.newArray(size);
        for (IntValueMap.Entry<V> p : pending.entrySet()) {
            // Each value is written at its stored index, which restores insertion order; the
            // indexes are dense from 0 to size - 1, so every slot gets filled.
            result[p.value] = p.key;
        }
        for (UnmodifiableSet<V> set : sets) {
            final int size = set.size();
            for (int i = 0; i < size; i++) {
                V v = set.get(i);
                result[set.getIndex(i)] = v;
            }
        }
        return result;
    }
}
