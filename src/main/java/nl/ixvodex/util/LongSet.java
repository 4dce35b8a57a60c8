/*
 * Keeps a set of long values as 64-bit bitmaps in a LongLongMap. getKey maps a value to a bucket
 * key: its absolute value divided by 64, with the sign bit marking negative values. getBitIndex
 * picks the bit, and getOffset plus getMultiplier turn a key and bit back into the value.
 * Long.MIN_VALUE has no absolute value, so it lives in the containsMinValue flag instead of the
 * map. Every mutator keeps size equal to the set bits plus that flag, drops entries whose bitmap
 * reaches zero, and invalidates caches it may have made stale; min, max and the probe grids of
 * containsAnyInRange are rebuilt lazily on the next read.
 */
package nl.ixvodex.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nullable;

import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.LongConsumer;
import nl.ixvodex.util.function.LongPredicate;

/**
 * getKey, getOffset, getMultiplier and getShift are protected, so the bucket layout is
 * overridable; methods that combine two sets' bitmaps word by word need both sets to use the same
 * layout, which removeAll and remainAll check by requiring the same class.
 */
public class LongSet implements Duplicable<LongSet>, MemorySizeProvider {
    public static final Clasz<LongSet> clasz = Clasz.get(LongSet.class);

    /**
     * Maps a bucket key to its bitmap: bit i of a non-negative key k stands for k*64 + i, and of a
     * negative key for -(k*64 + i). No entry is left holding an all-zero bitmap, which poll relies
     * on.
     */
    protected final LongLongMap map;
    /**
     * Number of values, counting Long.MIN_VALUE once when containsMinValue is set; updated
     * incrementally by every mutator.
     */
    private int size = 0;
    private boolean containsMinValue = false;

    /**
     * One-entry cache shared by getEntry and addEntryIfAbsent; it must be cleared whenever its
     * entry may leave the map, or a later add would write into a detached entry.
     */
    private LongLongMap.Entry lastEntry = null;
    /**
     * A key known to be absent from the map, or Long.MIN_VALUE for none; every path that may add
     * an entry resets it. Its starting value 0 is correct only because a new map is empty.
     */
    private long lastMissingKey = 0;

    /**
     * Valid only while cachedMinMaxDirty is false; an empty set leaves min at Long.MAX_VALUE and
     * max at Long.MIN_VALUE.
     */
    private long cachedMin = Long.MAX_VALUE;
    private long cachedMax = Long.MIN_VALUE;
    private boolean cachedMinMaxDirty = false;

    /**
     * -1 marks the grids as stale; otherwise only the first cachedShiftsAndStepsCount slots of
     * cachedShifts and cachedSteps are meaningful, because the arrays only grow and are never
     * cleared.
     */
    private int cachedShiftsAndStepsCount = -1;
    private long[] cachedShifts = Clasz.longs.emptyArray();
    private long[] cachedSteps = Clasz.longs.emptyArray();

    /**
     * Wraps an existing map without setting size or caches; duplicate fills those in.
     */
    private LongSet(LongLongMap map) {
        this.map = map;
    }

    public LongSet() {
        this.map = new LongLongMap();
    }

    public LongSet(long... values) {
        // Counts runs of equal consecutive keys to size the map, so sorted input counts each
        // bucket once while unsorted input may count a bucket several times.
        int bucketCount = 0;

        long previousKey = Long.MIN_VALUE;
        for (long value : values) {
            long key = getKey(value);
            if (key == previousKey) continue;
            previousKey = key;
            bucketCount++;
        }
        // Example: 1000 runs give 1000 / 64 = 15 in integer division, 15 / 0.75 = 20, plus 1 is
        // 21; the result is never below 16.
        int mapCapacity = Math.max((int) (bucketCount / 64 / 0.75f) + 1, 16);
        this.map = new LongLongMap(mapCapacity);
        addAll(values);
    }

    public final void addAll(long[] values) {
        for (long value : values) {
            add(value);
        }
    }

    public final void removeAll(long[] values) {
        for (long value : values) {
            remove(value);
        }
    }

    /**
     * Adds values[from] through values[from + len - 1]; bounds are checked only by the array
     * access.
     */
    public final void addAll(long[] values, int from, int len) {
        int end = from + len;
        for (int i = from; i < end; i++) add(values[i]);
    }

    public final void removeAll(long[] values, int from, int len) {
        int end = from + len;
        for (int i = from; i < end; i++) remove(values[i]);
    }

    public final void addAll(LongSet[] sets) {
        for (LongSet s : sets) addAll(s);
    }

    @SuppressWarnings("NumberEquality")
    public final void addAll(LongSet other) {
        // Merges whole bitmaps: each bucket of other is ORed into the matching bucket here,
        // created at 0 if absent, and only bits not already set add to size. Example: here 0b0110,
        // other 0b0011 gives one new bit, result 0b0111.
        int expectedSize = size;

        for (LongLongMap.Entry e : other.map.entrySet()) {
            long key = e.key;
            LongLongMap.Entry thisEntry = map.addEntryIfAbsent(key, 0);
            long value = e.value;
            expectedSize += Long.bitCount(value & ~thisEntry.value);
            thisEntry.value |= value;
        }

        if (!containsMinValue && other.containsMinValue) {
            containsMinValue = true;
            expectedSize++;
        }
        size = expectedSize;
        // Entries may have been created for the key cached as missing, so that cache is dropped.
        lastMissingKey = Long.MIN_VALUE;
        cachedMinMaxDirty = true;
        cachedShiftsAndStepsCount = -1;
    }

    public final void removeAll(LongSet other) {
        Arguments.require.same(getClass(), other.getClass());

        int expectedSize = size;
        // Walks whichever side is expected to be smaller: this map when other holds more values,
        // dropping emptied entries through the iterator, otherwise other's map, removing emptied
        // entries by key.
        if (other.size > expectedSize) {
            Iterator<LongLongMap.Entry> it = map.entrySet().iterator();
            while (it.hasNext()) {
                LongLongMap.Entry e = it.next();
                LongLongMap.Entry otherEntry = other.map.getEntry(e.key);
                if (otherEntry == null) continue;
                long otherValue = otherEntry.value;
                // size loses the bucket's old bit count and regains what survives the clearing; an
                // emptied bitmap is removed to keep the no-empty-entry rule.
                expectedSize -= Long.bitCount(e.value);
                e.value &= ~otherValue;
                int bitCount = Long.bitCount(e.value);
                if (bitCount == 0) it.remove();
                expectedSize += bitCount;
            }
        } else {
            for (LongLongMap.Entry e : other.map.entrySet()) {
                long key = e.key;
                LongLongMap.Entry thisEntry = map.getEntry(key);
                if (thisEntry == null) continue;
                long otherValue = e.value;
                expectedSize -= Long.bitCount(thisEntry.value);
                thisEntry.value &= ~otherValue;
                int bitCount = Long.bitCount(thisEntry.value);
                if (bitCount == 0) map.remove(key, Long.MIN_VALUE);
                expectedSize += bitCount;
            }
        }

        if (containsMinValue && other.containsMinValue) {
            containsMinValue = false;
            expectedSize--;
        }
        size = expectedSize;
        // Entries may have been removed, so the cached entry could be detached and is discarded.
        lastEntry = null;
        lastMissingKey = Long.MIN_VALUE;
        cachedMinMaxDirty = true;
        cachedShiftsAndStepsCount = -1;
    }

    public final void remainAll(LongSet other) {
        Arguments.require.same(getClass(), other.getClass());

        // Keeps only the values that other also holds.
        int expectedSize = size;
        Iterator<LongLongMap.Entry> it = map.entrySet().iterator();
        while (it.hasNext()) {
            LongLongMap.Entry e = it.next();
            long key = e.key;
            LongLongMap.Entry otherEntry = other.map.getEntry(key);
            expectedSize -= Long.bitCount(e.value);
            // A bucket absent from other loses all its bits, whose count was already subtracted
            // above.
            if (otherEntry == null) {
                it.remove();
            } else {
                long otherValue = otherEntry.value;
                e.value &= otherValue;
                int bitCount = Long.bitCount(e.value);
                if (bitCount == 0) it.remove();
                else expectedSize += bitCount;
            }
        }

        // Long.MIN_VALUE survives only if other holds it too.
        if (containsMinValue && !other.containsMinValue) {
            containsMinValue = false;
            expectedSize--;
        }
        size = expectedSize;
        lastEntry = null;
        lastMissingKey = Long.MIN_VALUE;
        cachedMinMaxDirty = true;
        cachedShiftsAndStepsCount = -1;
    }

    public final <E extends Throwable> boolean removeAll(LongPredicate<E> filter) throws E {
        // Calls filter once per value, Long.MIN_VALUE first, then bucket by bucket in map order,
        // clearing accepted bits; caches are invalidated only when something was removed, which is
        // also the return value.
        if (size == 0) return false;

        boolean removed = false;
        int expectedSize = size;
        if (containsMinValue && filter.test(Long.MIN_VALUE)) {
            containsMinValue = false;
            expectedSize--;
            removed = true;
        }
        Iterator<LongLongMap.Entry> it = map.entrySet().iterator();
        while (it.hasNext()) {
            LongLongMap.Entry entry = it.next();
            long key = entry.key;
            long offset = getOffset(key);
            long multiplier = getMultiplier(key);
            long value = entry.value;
            for (int i = 0; i < 64; ) {
                // A byte of the bitmap with no set bit is skipped whole, then the 8 bits of a
                // non-zero byte are tested one by one; toArray, forEach, forEachChunk,
                // calculateMinMax and poll use the same walk.
                if ((value & (0xFFL << i)) == 0) {
                    i += 8;
                    continue;
                }
                int ii = i + 8;
                while (i < ii) {
                    if ((value & (1L << i)) != 0) {
                        // Rebuilds the value: for key 2 and bit 3 that is 128 + 3 = 131; for the
                        // negative key with bucket 2 it is -128 - 3 = -131.
                        long time = offset + i * multiplier;
                        if (filter.test(time)) {
                            removed = true;
                            value &= ~(1L << i);
                            expectedSize--;
                        }
                    }
                    i++;
                }
            }
            // The bitmap is written back once per bucket and the entry dropped if emptied.
            entry.value = value;
            if (value == 0) it.remove();
        }
        if (!removed) return false;
        size = expectedSize;
        lastEntry = null;
        lastMissingKey = Long.MIN_VALUE;
        cachedMinMaxDirty = true;
        cachedShiftsAndStepsCount = -1;
        return true;
    }

    public LongSet(int expectedSize, float loadFactor) {
        this.map = new LongLongMap(expectedSize, loadFactor);
    }

    public LongSet(int expectedSize) {
        this.map = new LongLongMap(expectedSize);
    }

    public final int size() {
        return size;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    public final boolean contains(long value) {
        // Long.MIN_VALUE is answered from the flag; other values go through the cached getEntry
        // and test a single bit.
        if (value == Long.MIN_VALUE && containsMinValue) return true;
        long key = getKey(value);
        LongLongMap.Entry entry = getEntry(key);
        if (entry == null) return false;
        long shiftedValue = value / getMultiplier(key);
        long bitPos = getBitIndex(shiftedValue);
        return (entry.value & (1L << bitPos)) != 0;
    }

    protected long getKey(long value) {
        // Example: 130 gives key 2 and -130 gives Long.MIN_VALUE | 2, so a value and its negation
        // share a bit index in different buckets. add and remove handle Long.MIN_VALUE before
        // reaching here, since Math.abs cannot make it positive.
        if (value >= 0) return value >> 6;
        return Long.MIN_VALUE | (Math.abs(value) >> 6);
    }

    private static long getBitIndex(long value) {
        // Position within the bucket from the absolute value: 130 and -130 both use bit 2.
        return Math.abs(value) % 64;
    }

    protected long getOffset(long key) {
        // Value of bit 0 of a bucket: bucket * 64 for non-negative keys, -(bucket * 64) for
        // negative ones, since the unary minus applies before the shift.
        return (key & Long.MIN_VALUE) == 0 ?
                (key & Long.MAX_VALUE) << 6 :
                -(key & Long.MAX_VALUE) << 6;
    }

    protected long getMultiplier(long key) {
        // +1 for non-negative buckets, -1 for negative ones, so offset + bit * multiplier rebuilds
        // a value and value / multiplier gives its absolute value.
        return (key & Long.MIN_VALUE) == 0 ? 1 : -1;
    }

    protected long getShift(long key) {
        // In this class every bucket yields the single grid with shift 0 and step 1 in
        // calculateShiftsAndSteps.
        return 0;
    }

    public final boolean add(long value) {
        // Long.MIN_VALUE only sets the flag; the probe grids stay valid because containsAnyInRange
        // tests that flag on its own.
        if (value == Long.MIN_VALUE) {
            if (containsMinValue) return false;
            containsMinValue = true;
            cachedMinMaxDirty = true;
            size++;
            return true;
        }

        long key = getKey(value);
        long multiplier = getMultiplier(key);
        long shiftedValue = value / multiplier;
        long bitPos = getBitIndex(shiftedValue);

        // Going through the cache lets repeated adds to one bucket skip the map lookup; a newly
        // created entry starts at 0 and gets its bit just below, so no empty entry remains.
        LongLongMap.Entry entry = addEntryIfAbsent(key);
        long bitmask = entry.value;
        if ((bitmask & (1L << bitPos)) != 0) return false;
        entry.value = bitmask | (1L << bitPos);

        size++;
        cachedMinMaxDirty = true;
        cachedShiftsAndStepsCount = -1;
        return true;
    }

    public final void extend(long value) throws DuplicateException {
        // Like add, but a value already present raises DuplicateException.
        if (add(value)) return;
        throw new DuplicateException(null, value, value);
    }

    private LongLongMap.Entry getEntry(long key) {
        // Answers from lastEntry when its key matches, returns null when the key was last found
        // absent, and otherwise looks up the map and records the outcome in one of the two caches.
        // Since Long.MIN_VALUE means no missing key, that key, the bucket of -1 to -63, always
        // reaches the map.
        LongLongMap.Entry lastEntry = this.lastEntry;
        if (lastEntry != null && lastEntry.key == key) return lastEntry;

        if (lastMissingKey != Long.MIN_VALUE && lastMissingKey == key) return null;

        LongLongMap.Entry entry = map.getEntry(key);
        if (entry == null) {
            lastMissingKey = key;
            return null;
        }

        this.lastEntry = entry;
        return entry;
    }

    private LongLongMap.Entry addEntryIfAbsent(long key) {
        // Returns the cached entry when its key matches, otherwise fetches or creates one; the
        // missing-key cache is cleared because the key it names may now exist.
        LongLongMap.Entry lastEntry = this.lastEntry;
        if (lastEntry != null && lastEntry.key == key) return lastEntry;

        LongLongMap.Entry entry = map.addEntryIfAbsent(key, 0);
        lastMissingKey = Long.MIN_VALUE;
        this.lastEntry = entry;
        return entry;
    }

    public final boolean remove(long value) {
        if (value == Long.MIN_VALUE) {
            if (!containsMinValue) return false;
            containsMinValue = false;
            cachedMinMaxDirty = true;
            size--;
            return true;
        }

        long key = getKey(value);
        LongLongMap.Entry entry = getEntry(key);
        if (entry == null) return false;

        long multiplier = getMultiplier(key);
        long shiftedValue = value / multiplier;
        long bitPos = getBitIndex(shiftedValue);
        long bitmask = entry.value;
        if ((bitmask & (1L << bitPos)) == 0) return false;

        size--;
        cachedMinMaxDirty = true;
        cachedShiftsAndStepsCount = -1;
        bitmask &= ~(1L << bitPos);
        // An emptied bitmap is removed rather than stored, and lastEntry, which getEntry just
        // pointed at this entry, is cleared so the detached entry is not reused.
        if (bitmask == 0) {
            map.remove(key, Long.MIN_VALUE);
            lastEntry = null;
            return true;
        }
        entry.value = bitmask;
        return true;
    }

    public final void clear() {
        map.clear();
        size = 0;
        containsMinValue = false;
        cachedMinMaxDirty = true;
        cachedShiftsAndStepsCount = -1;
        lastEntry = null;
        lastMissingKey = Long.MIN_VALUE;
    }

    @SuppressWarnings("MethodDoesntCallSuperMethod")
    @Override
    public LongSet duplicate() {
        // The map is copied with its count and the caches rebuild lazily; lastMissingKey must be
        // reset because its default 0 is not known to be absent from the copied map, and lastEntry
        // stays null so no entry of the original is shared.
        LongSet result = new LongSet(map.duplicate());
        result.size = size;
        result.containsMinValue = containsMinValue;
        result.cachedMinMaxDirty = true;
        result.lastMissingKey = Long.MIN_VALUE;
        return result;
    }

    public final long[] toArray() {
        // Long.MIN_VALUE comes first, then each bucket in map iteration order by rising bit, so
        // the array is unsorted; the assertion checks that size matches the set bits.
        if (size == 0) {
            return Clasz.longs.emptyArray();
        }
        long[] result = new long[size];
        int k = 0;

        if (containsMinValue) {
            result[k++] = Long.MIN_VALUE;
        }

        for (LongLongMap.Entry entry : map.entrySet()) {
            long key = entry.key;
            long offset = getOffset(key);
            long multiplier = getMultiplier(key);
            long value = entry.value;
            for (int i = 0; i < 64; ) {
                if ((value & (0xFFL << i)) == 0) {
                    i += 8;
                    continue;
                }
                int ii = i + 8;
                while (i < ii) {
                    if ((value & (1L << i)) != 0) {
                        result[k++] = offset + i * multiplier;
                    }
                    i++;
                }
            }
        }
        assert k == result.length;
        return result;
    }

    public final <E extends Throwable> void forEach(LongConsumer<E> consumer) throws E {
        // Visits values in the same order as toArray without building an array.
        if (size == 0) return;

        if (containsMinValue) {
            consumer.accept(Long.MIN_VALUE);
        }

        for (LongLongMap.Entry entry : map.entrySet()) {
            long key = entry.key;
            long offset = getOffset(key);
            long multiplier = getMultiplier(key);
            long value = entry.value;
            for (int i = 0; i < 64; ) {
                if ((value & (0xFFL << i)) == 0) {
                    i += 8;
                    continue;
                }
                int ii = i + 8;
                while (i < ii) {
                    if ((value & (1L << i)) != 0) {
                        consumer.accept(offset + i * multiplier);
                    }
                    i++;
                }
            }
        }
    }

    public final <E extends Throwable> void forEachChunk(int chunkSize, Consumer<long[], E> consumer) throws E {
        // Hands over values in batches of chunkSize in toArray order. Full batches reuse one array
        // that is overwritten after the consumer returns, so a consumer keeping a batch must copy
        // it; the last partial batch is trimmed to its length by resizeArray. chunkSize must be at
        // least 1.
        if (size == 0) return;
        long[] chunk = new long[chunkSize];
        int k = 0;
        if (containsMinValue) {
            chunk[k++] = Long.MIN_VALUE;
        }
        for (LongLongMap.Entry entry : map.entrySet()) {
            long key = entry.key;
            long offset = getOffset(key);
            long multiplier = getMultiplier(key);
            long value = entry.value;
            for (int i = 0; i < 64; ) {
                if ((value & (0xFFL << i)) == 0) {
                    i += 8;
                    continue;
                }
                int ii = i + 8;
                while (i < ii) {
                    if ((value & (1L << i)) != 0) {
                        chunk[k++] = offset + i * multiplier;
                        if (k >= chunk.length) {
                            consumer.accept(chunk);
                            k = 0;
                        }
                    }
                    i++;
                }
            }
        }
        if (k == 0) return;
        consumer.accept(Clasz.longs.resizeArray(chunk, k));
    }

    public final LongRange getRange() {
        // min and max are recomputed only when a change marked them dirty.
        if (cachedMinMaxDirty) calculateMinMax();
        return LongRange.create(cachedMin, cachedMax);
    }

    public final long getMin() {
        if (cachedMinMaxDirty) calculateMinMax();
        return cachedMin;
    }

    public final long getMax() {
        if (cachedMinMaxDirty) calculateMinMax();
        return cachedMax;
    }

    private void calculateMinMax() {
        // Scans every set bit, since bucket order says nothing about value order. Example: a set
        // holding only Long.MIN_VALUE gives min = max = Long.MIN_VALUE; an empty set gives min
        // Long.MAX_VALUE and max Long.MIN_VALUE.
        cachedMinMaxDirty = false;
        if (map.isEmpty()) {
            cachedMin = containsMinValue ? Long.MIN_VALUE : Long.MAX_VALUE;
            cachedMax = Long.MIN_VALUE;
            return;
        }

        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (LongLongMap.Entry entry : map.entrySet()) {
            long key = entry.key;
            long offset = getOffset(key);
            long multiplier = getMultiplier(key);
            long value = entry.value;
            for (int i = 0; i < 64; ) {
                if ((value & (0xFFL << i)) == 0) {
                    i += 8;
                    continue;
                }
                int ii = i + 8;
                while (i < ii) {
                    if ((value & (1L << i)) != 0) {
                        long time = offset + i * multiplier;
                        if (time < min) min = time;
                        if (time > max) max = time;
                    }
                    i++;
                }
            }
        }
        cachedMin = containsMinValue ? Long.MIN_VALUE : min;
        cachedMax = max;
    }

    private void calculateShiftsAndSteps() {
        // Collects the distinct (shift, step) grids over all buckets: step is the absolute
        // multiplier, and a negative bucket with step above 1 and non-zero shift mirrors its
        // shift, so step 10 and shift 3 become 7. The count is set last, after the arrays hold
        // every grid.
        if (map.isEmpty()) {
            cachedShiftsAndStepsCount = 0;
            return;
        }

        Set<Object> confirmed = new HashSet<>();
        int count = 0;
        for (LongLongMap.Entry entry : map.entrySet()) {
            long key = entry.key;
            long multiplier = getMultiplier(key);
            long step = Math.abs(multiplier);
            long offset = getShift(key);
            if (multiplier < 0 && step != 1 && offset != 0) offset = step - offset;

            if (!confirmed.add(new Box<>(offset, step))) continue;
            cachedShifts = Clasz.longs.ensureCapacity(cachedShifts, count + 1);
            cachedSteps = Clasz.longs.ensureCapacity(cachedSteps, count + 1);
            cachedShifts[count] = offset;
            cachedSteps[count] = step;
            count++;
        }
        cachedShiftsAndStepsCount = count;
    }

    @Override
    public final long getMemorySize() {
        // Counts this object and the map; the cached grid arrays are not included.
        return clasz.getShallowMemorySize() + map.getMemorySize();
    }

    public final long poll(long defaultValue) {
        // Removes and returns one value: Long.MIN_VALUE first if present, otherwise the lowest set
        // bit of the entry getAnyEntry gives, which for a negative bucket is the value nearest
        // zero. Removal goes through remove so size and caches stay consistent.
        if (containsMinValue) {
            containsMinValue = false;
            cachedMinMaxDirty = true;
            size--;
            return Long.MIN_VALUE;
        }
        LongLongMap.Entry entry = map.getAnyEntry();
        if (entry == null) return defaultValue;
        long key = entry.key;
        long offset = getOffset(key);
        long multiplier = getMultiplier(key);
        long value = entry.value;
        for (int i = 0; i < 64; ) {
            if ((value & (0xFFL << i)) == 0) {
                i += 8;
                continue;
            }
            int ii = i + 8;
            while (i < ii) {
                if ((value & (1L << i)) != 0) {
                    long time = offset + i * multiplier;
                    remove(time);
                    return time;
                }
                i++;
            }
        }
        // Reached when the set is empty or an entry has no bits, and the no-empty-entry rule
        // excludes the latter.
        return defaultValue;
    }

    public final long[] toSortedArray() {
        long[] array = toArray();
        Arrays.sort(array);
        assert LongArrayUtils.isAscending(array);
        return array;
    }

    public final long[] toReverseSortedArray() {
        // Descending order, made by reversing the ascending array.
        long[] array = toSortedArray();
        LongArrayUtils.reverse(array);
        return array;
    }

    @Override
    @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass", "unchecked"})
    public final boolean equals(@Nullable Object obj) {
        // Compares the Long.MIN_VALUE flag and the maps through fastEquals; hashCode is the size,
        // which equal sets share.
        return obj instanceof LongSet && fastEquals((LongSet) obj);
    }

    @Override
    public final int hashCode() {
        return size;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public final boolean fastEquals(@Nullable LongSet other) {
        if (this == other) return true;
        if (other == null) return false;
        if (containsMinValue != other.containsMinValue) return false;
        return map.fastEquals(other.map);
    }

    /**
     * True if any stored value lies in [from, to], both ends inclusive. Each grid is probed value
     * by value within the set's own min to max, so the cost grows with the width of that part of
     * the range divided by step.
     */
    public final boolean containsAnyInRange(long from, long to) {
        // Long.MIN_VALUE is kept outside the map and the grids, so it is tested here.
        if (from == Long.MIN_VALUE && containsMinValue) return true;
        // No stored value lies outside min to max, so an open bound is not probed to its end.
        to = Math.min(to, getMax());
        from = Math.max(from, getMin());

        // Grids are rebuilt only after a change; an empty map has none, so the loop is skipped and
        // the result is false.
        if (cachedShiftsAndStepsCount == -1) calculateShiftsAndSteps();
        long previousKey = 0;
        long multiplier = Long.MIN_VALUE;
        LongLongMap.Entry entry = null;

        for (int i = 0, len = cachedShiftsAndStepsCount; i < len; i++) {
            long offset = cachedShifts[i];
            long step = cachedSteps[i];
            // Probes advance by step from the point DateUtils.ceilTime returns for from; entries
            // are read straight from the map, leaving lastEntry and lastMissingKey untouched.
            long time = DateUtils.ceilTime(from, offset, step);
            while (time <= to) {
                long key = getKey(time);
                if (i == 0 || key != previousKey) {
                    entry = map.getEntry(key);
                    previousKey = key;
                    multiplier = getMultiplier(key);
                }
                if (entry != null) {
                    long shiftedValue = time / multiplier;
                    long bitPos = getBitIndex(shiftedValue);
                    long value = entry.value;
                    if ((value & (1L << bitPos)) != 0) return true;
                }
                // Stops before time + step would pass Long.MAX_VALUE, which would wrap to a
                // negative time and keep the loop running.
                if (time > Long.MAX_VALUE - step) break;
                time += step;
            }
        }
        return false;
    }

    public final int getBucketCount() {
        // Number of map entries, each covering up to 64 values; the Long.MIN_VALUE flag is not
        // counted.
        return map.size();
    }

    @Override
    public final String toString() {
        // Values are listed only for sets of at most five, in toArray order.
        if (size == 0) return "empty";
        if (size > 5) return "size=" + size;
        return TextUtils.join(LongArrayUtils.box(toArray()), ' ');
    }
}
