/*
 * A mutable set of ints stored as a bitmap: each value maps to a block key and a bit, and each
 * block is one 64-bit word in an IntLongMap. Every add and remove goes through getKey and
 * getBitIndex, and a word that becomes zero is removed, so the map never keeps empty words. The
 * element count, a one-entry lookup cache with its negative counterpart, and a lazily recomputed
 * min and max all live beside the map and are kept in step by each mutator. Negative values use a
 * mirrored layout: block -1 holds -1..-63 in bits 1..63, and -64 lands in block -2 at bit 0.
 */
package nl.ixvodex.util;

import javax.annotation.Nullable;

import nl.ixvodex.util.IntLongMap.Entry;
import nl.ixvodex.util.function.IntConsumer;

/**
 * Two sets are equal when their word maps are equal, which works because zero words are never
 * kept.
 */
public final class IntSet implements Duplicable<IntSet>, FastEquals<IntSet>, MemorySizeProvider {
	public static final Clasz<IntSet> clasz = Clasz.get(IntSet.class);

	/**
	 * Maps a block key to a 64-bit word, in which bit b marks one value of that block.
	 */
	private final IntLongMap map;
	/**
	 * Kept in step with the number of set bits across all words, so size() does not have to scan.
	 */
	private int size = 0;

	/**
	 * The entry found by the most recent lookup. It is cleared whenever an entry is removed, so
	 * that it never points at an entry no longer in the map.
	 */
	private Entry lastEntry = null;
	/**
	 * A key last found absent, with Integer.MIN_VALUE meaning nothing is cached. Any operation
	 * that may add entries resets it.
	 */
	private int lastMissingKey = Integer.MIN_VALUE;

	/**
	 * Valid only while cachedMinMaxDirty is false. For an empty set it holds Integer.MAX_VALUE,
	 * and cachedMax holds Integer.MIN_VALUE.
	 */
	private int cachedMin = Integer.MAX_VALUE;
	private int cachedMax = Integer.MIN_VALUE;
	/**
	 * Set by every mutator. getMin and getMax recompute the cache only when this is true.
	 */
	private boolean cachedMinMaxDirty = false;

	/**
	 * Used by duplicate to carry the count and the min/max cache over without recounting.
	 */
	private IntSet(IntLongMap map, int size , int cachedMin, int cachedMax, boolean cachedMinMaxDirty) {
		this.map = map;
		this.size = size;
		this.cachedMin = cachedMin;
		this.cachedMax = cachedMax;
		this.cachedMinMaxDirty = cachedMinMaxDirty;
	}

	public IntSet() {
		this.map = new IntLongMap();
	}

	/**
	 * Sizes the map before inserting. The key is counted each time it differs from the previous
	 * value's key, so sorted input gives the number of distinct blocks.
	 */
	public IntSet(int[] values) {
		int newMapSize = 0;
		int last = Integer.MIN_VALUE;
		for (int i = 0; i < values.length; i += 1) {
			final int key = getKey(values[i]);
			if (key != last) {
				last = key;
				newMapSize += 1;
			}
		}

		// For example, 0..127 sorted gives 2 blocks, and 2/64/0.75 truncates to 0, plus 1, so the
		// floor of 16 applies.
		this.map = new IntLongMap(Math.max((int) (newMapSize / 64 / 0.75F) + 1, 16));
		addAll(values);
	}

	public void addAll(int[] values) {
		for (int value : values) {
			add(value);
		}
	}

	/**
	 * ORs in each word of the other set and grows size only by the newly set bits. lastEntry stays
	 * valid because no entry is removed here.
	 */
	public void addAll(IntSet set) {
		for (IntLongMap.Entry key : set.map.entrySet()) {
			final int i = key.key;

			final Entry entry = map.addEntryIfAbsent(i, 0);

			final long longAfter = key.value;
			final long longBefore = entry.value;
			// Before 0b0101 and incoming 0b0011 leave 0b0010 as new, so size grows by 1.
			final long longAdd = longAfter & ~longBefore;
			final int bitCountAdd = Long.bitCount(longAdd);
			size += bitCountAdd;
			entry.value |= longAfter;
		}
		// New entries may now exist, so a cached missing key could be stale.
		lastMissingKey = Integer.MIN_VALUE;
		cachedMinMaxDirty = true;
	}

	/**
	 * Clears the other set's bits word by word. Keys that this set does not hold are skipped.
	 */
	public void removeAll(IntSet set) {
		// Removing this set from itself empties it. Clearing also avoids iterating over the map
		// that is being changed.
		if (set == this) {
			clear();
			return;
		}
		for (IntLongMap.Entry key : set.map.entrySet()) {
			final int i = key.key;
			final Entry entry = map.getEntry(i);
			if (entry == null) continue;

			final long longAfter = key.value;
			final long longBefore = entry.value;
			final long longRemove = longAfter;
			// Size is adjusted by subtracting the old bit count, then adding the new one. Before
			// 0b0111 and removing 0b0101 give -3 + 1, a net change of -2.
			final int bitCountRemove = -Long.bitCount(longBefore);
			size += bitCountRemove;
			entry.value &= ~longRemove;
			size += Long.bitCount(entry.value);
			// A word that reaches zero is deleted to keep the no-empty-word rule, and lastEntry is
			// dropped in case it pointed there.
			if (entry.value == 0) {
				map.remove(i, Integer.MIN_VALUE);
				lastEntry = null;
			}
		}
		lastMissingKey = Integer.MIN_VALUE;
		cachedMinMaxDirty = true;
	}

	public IntSet(int initialCapacity, float loadFactor) {
		this.map =  new IntLongMap(initialCapacity, loadFactor);
	}

	public IntSet(int initialCapacity) {
		this.map = new IntLongMap(initialCapacity);
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Uses the cached lookup, so repeated queries in the same block skip the map.
	 */
	public boolean contains(int value) {
		Entry entry = getEntry(getKey(value));
		if (entry == null) return false;
		int bitIndex = getBitIndex(value);
		return (entry.value & (1L << bitIndex)) != 0;
	}

	/**
	 * Block number. Non-negative values use value / 64. Negative ones mirror that, so -1..-63 give
	 * -1, and -64..-127 give -2.
	 */
	private static int getKey(final int value) {
		if (value >= 0) return value >> 6;
		return -(-value >> 6) - 1;
	}

	/** Index within key block, counting for both positive and negative block numbers.*/
	private static int getBitIndex(final int value) {
		// Bit within the block, taken from the absolute value for negatives. So -1 is bit 1 of
		// block -1, and -64 is bit 0 of block -2.
		if (value >= 0) return value % 64;
		return -value  % 64;
	}

	/**
	 * The value that bit 0 of the block stands for. Values in negative blocks are offset minus bit
	 * index.
	 */
	private static int getOffset(final int key) {
		if (key >= 0) {
			return key << 6;
		} else {
			// Key -1 gives 0 and key -2 gives -64, matching getKey and getBitIndex.
			return -((-key - 1) << 6);
		}
	}

	/**
	 * Returns true only if the value was absent. The set then grows by one and the min/max cache
	 * is marked stale.
	 */
	public boolean add(int value) {
		final int key = getKey(value);
		final int bitIndex = getBitIndex(value);

		// May create a zero word, but the bit set just below keeps it from staying empty.
		Entry entry = addEntryIfAbsent(key);

		long longBefore = entry.value;
		boolean alreadyContained = (longBefore & (1L << bitIndex)) != 0;
		if (alreadyContained) return false;

		entry.value = longBefore | (1L << bitIndex);
		size += 1;
		cachedMinMaxDirty = true;
		return true;
	}

	/**
	 * Like add, but it treats an existing value as an error and throws DuplicateException.
	 */
	public void extend(int i) throws DuplicateException {
		if (add(i)) return;
		throw new DuplicateException(null, i, i);
	}

	/**
	 * Lookup order: the cached entry, then the cached missing key, then the map. A map lookup
	 * refreshes whichever cache applies.
	 */
	private Entry getEntry(final int key) {
		Entry cachedEntry = this.lastEntry;
		if (cachedEntry != null) {
			if (cachedEntry.key == key) return cachedEntry;
		}

		int lastMissingKey = this.lastMissingKey;
		if (lastMissingKey != Integer.MIN_VALUE) {
			if (lastMissingKey == key) return null;
		}

		Entry entry = map.getEntry(key);
		if (entry == null) {
			this.lastMissingKey = key;
			return null;
		}

		this.lastEntry = entry;
		return entry;
	}

	/**
	 * Returns the word for key, creating a zero word if it is absent, and caches it as lastEntry.
	 */
	private Entry addEntryIfAbsent(final int key) {
		Entry cachedEntry = this.lastEntry;
		if (cachedEntry != null) {
			if (cachedEntry.key == key) return cachedEntry;
		}

		Entry entry = map.addEntryIfAbsent(key, 0);
		// The key may have been cached as missing, and it now exists.
		lastMissingKey = Integer.MIN_VALUE;
		this.lastEntry = entry;
		return entry;
	}


	/**
	 * Returns false when the value is absent. Otherwise it clears its bit and deletes the word if
	 * nothing is left in it.
	 */
	public boolean remove(int value) {
		final int key = getKey(value);
		Entry entry = getEntry(key);
		if (entry == null) return false;
		int bitIndex = getBitIndex(value);
		long longMask = 1L << bitIndex;
		long longBefore = entry.value;
		if ((longBefore & longMask) == 0) return false;

		size -= 1;
		cachedMinMaxDirty = true;
		final long longAfter = longBefore & ~longMask;
		// Deleting the emptied word keeps equality and the min/max scan free of zero words.
		// lastEntry is dropped because it referred to that word.
		if (longAfter == 0) {
			map.remove(key, Integer.MIN_VALUE);
			lastEntry = null;
		} else {
			entry.value = longAfter;
		}
		return true;
	}

	/**
	 * Resets the count and both lookup caches along with the map. Min and max are marked stale, so
	 * they become the empty-set bounds again.
	 */
	public void clear() {
		map.clear();
		size = 0;
		cachedMinMaxDirty = true;
		lastEntry = null;
		lastMissingKey = Integer.MIN_VALUE;
	}

	/**
	 * The lookup caches are not carried over, since they would point into this set's map.
	 */
	@Override
	public IntSet duplicate() {
		return new IntSet(map.duplicate(), size, cachedMin, cachedMax, cachedMinMaxDirty);
	}

	/**
	 * Emits values in the map's entry order. Within a word, positive blocks come out ascending and
	 * negative blocks descending, so the array is not sorted overall.
	 */
	public int[] toArray() {
		if (size == 0) return Clasz.ints.emptyArray();
		final int[] result = new int[size];
		int resultIndex = 0;
		for (Entry entry : map.entrySet()) {
			final int key = entry.key;
			int offset = getOffset(key);
			long value = entry.value;

			// Negative blocks count downward from their offset, so their bits are subtracted below
			// instead of added.
			if (key >= 0) {
				for (int bitIndex = 0; bitIndex < 64; ) {
					// Skips whole bytes that have no set bits, then tests bits one by one inside a
					// byte that does.
					if ((value & (0xFFL << bitIndex)) == 0) {
						bitIndex += 8;
						continue;
					}

					for (int baseIndex = bitIndex, endPositionIndex = baseIndex + 8; bitIndex < endPositionIndex; bitIndex += 1) {
						final long mask = 1L << bitIndex;

						if ((value & mask) != 0) {
							final int i = offset + bitIndex;
							result[resultIndex++] = i;
						}
					}
				}
			} else {
				for (int bitIndex = 0; bitIndex < 64; ) {
					if ((value & (0xFFL << bitIndex)) == 0) {
						bitIndex += 8;
						continue;
					}

					for (int baseIndex = bitIndex, endPositionIndex = baseIndex + 8; bitIndex < endPositionIndex; bitIndex += 1) {
						final long mask = 1L << bitIndex;

						if ((value & mask) != 0) {
							// In block -1, offset 0 minus bit 5 gives -5.
							final int i = offset - bitIndex;
							result[resultIndex++] = i;
						}
					}
				}
			}
		}
		// Every set bit is counted in size, so the array fills exactly.
		assert resultIndex == result.length;
		return result;
	}

	/**
	 * Walks the words the same way as toArray, passing each value to the consumer in the same
	 * order.
	 */
	public <E extends Throwable> void forEach(final IntConsumer<E> consumer) throws E {
		if (size == 0) return;

		for (Entry entry : map.entrySet()) {
			final int key = entry.key;
			int offset = getOffset(key);
			long value = entry.value;

			if (key >= 0) {
				for (int bitIndex = 0; bitIndex < 64; ) {
					if ((value & (0xFFL << bitIndex)) == 0) {
						bitIndex += 8;
						continue;
					}

					for (int baseIndex = bitIndex, endPositionIndex = baseIndex + 8; bitIndex < endPositionIndex; bitIndex += 1) {
						final long mask = 1L << bitIndex;

						if ((value & mask) != 0) {
							consumer.accept(offset + bitIndex);
						}
					}
				}
			} else {
				for (int bitIndex = 0; bitIndex < 64; ) {
					if ((value & (0xFFL << bitIndex)) == 0) {
						bitIndex += 8;
						continue;
					}

					for (int baseIndex = bitIndex, endPositionIndex = baseIndex + 8; bitIndex < endPositionIndex; bitIndex += 1) {
						final long mask = 1L << bitIndex;

						if ((value & mask) != 0) {
							consumer.accept(offset - bitIndex);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns Integer.MAX_VALUE for an empty set. It recomputes only after a change.
	 */
	public int getMin() {
		if (cachedMinMaxDirty) {
			calculateMinMax();
		}

		return cachedMin;
	}

	public int getMax() {
		if (cachedMinMaxDirty) {
			calculateMinMax();
		}

		return cachedMax;
	}

	/**
	 * Scans the raw hash table buckets and their chains to find the smallest and largest block
	 * keys. Then it reads the extreme bit inside each of those two words.
	 */
	private void calculateMinMax() {
		cachedMinMaxDirty = false;
		if (map.isEmpty()) {
			cachedMin = Integer.MAX_VALUE;
			cachedMax = Integer.MIN_VALUE;
			return;
		}

		// Reads the map's backing table directly instead of its entry set.
		final Entry[] table = map.table;

		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;

		Entry minEntry = null;
		Entry maxEntry = null;

		for (Entry entry : table) {
			for (; entry != null; entry = entry.next) {
				final int key = entry.key;
				if (key > max) {
					max = key;
					maxEntry = entry;
				}
				if (key < min) {
					min = key;
					minEntry = entry;
				}
			}
		}

		assert minEntry != null;
		final long value = minEntry.value;
		assert value != 0L;
		final int offset = getOffset(min);

		// In a negative block the smallest value is at the highest set bit. With bit 63 set in
		// block -1, that gives 0 - 63 = -63.
		if (min < 0) {
			int numberOfLeadingZeros = Long.numberOfLeadingZeros(value);// 0..64
			cachedMin = offset - (63 - numberOfLeadingZeros);
		} else {
			int numberOfTrailingZeros = Long.numberOfTrailingZeros(value);// 0..64
			cachedMin = offset + numberOfTrailingZeros;
		}

		assert maxEntry != null;
		final long value1 = maxEntry.value;
		assert value1 != 0L;
		final int offset1 = getOffset(max);

		// In a negative block the largest value is at the lowest set bit. In a positive block it
		// is at the highest, so block 1 with only bit 5 set gives 64 + 63 - 58 = 69.
		if (max < 0) {
			int numberOfTrailingZeros = Long.numberOfTrailingZeros(value1);// 0..64
			cachedMax = offset1 - numberOfTrailingZeros;
		} else {
			int numberOfLeadingZeros = Long.numberOfLeadingZeros(value1);// 0..64
			cachedMax = offset1 + 63 - numberOfLeadingZeros;
		}
	}

	/**
	 * Returns 0 when this object was already counted, so a set reached twice adds its size once.
	 */
	@Override
	public long getMemorySize() {
		if (MemorySizeUtils.isAlreadyCounted(this)) return 0;

		return clasz.getShallowMemorySize() +
				map.getMemorySize();
	}

	/**
	 * Removes and returns the lowest set bit of whichever word the map gives first, not the set's
	 * minimum. An empty set returns defaultValue.
	 */
	public int poll(int defaultValue) {
		final Entry entry = map.getAnyEntry();
		if (entry == null) return defaultValue;

		final int key = entry.key;
		int offset = getOffset(key);
		long value = entry.value;

		// Each stored word is non-zero, so one of these scans finds a bit and returns it.
		if (key >= 0) {
			for (int bitIndex = 0; bitIndex < 64; ) {
				if ((value & (0b1111_1111L << bitIndex)) == 0) {
					bitIndex += 8;
					continue;
				}

				for (int baseIndex = bitIndex, endPositionIndex = baseIndex + 8; bitIndex < endPositionIndex; bitIndex += 1) {
					final long mask = 1L << bitIndex;

					if ((value & mask) != 0) {
						final int i = offset + bitIndex;
						remove(i);
						return i;
					}
				}
			}
		} else {
			for (int bitIndex = 0; bitIndex < 64; ) {
				if ((value & (0b1111_1111L << bitIndex)) == 0) {
					bitIndex += 8;
					continue;
				}

				for (int baseIndex = bitIndex, endPositionIndex = baseIndex + 8; bitIndex < endPositionIndex; bitIndex += 1) {
					final long mask = 1L << bitIndex;

					if ((value & mask) != 0) {
						final int i = offset - bitIndex;
						remove(i);
						return i;
					}
				}
			}
		}
		return defaultValue;
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		return obj instanceof IntSet && fastEquals((IntSet) obj);
	}

	/**
	 * Size alone is consistent with equals, because equal sets have equal counts.
	 */
	@Override
	public int hashCode() {
		return size;
	}

	/**
	 * Compares the underlying word maps. This is exact because the mutators never leave empty
	 * words behind.
	 */
	@Override
	public boolean fastEquals(@Nullable IntSet a) {
		if (this == a) return true;
		if (a == null) return false;
		return map.fastEquals(a.map);
	}

	/**
	 * Lists up to five elements, in toArray's order. Larger sets print only their size.
	 */
	@Override
	public String toString() {
		if (size == 0) return "empty";
		if (size > 5) return "size=" + size;
		return TextUtils.join(IntArrayUtils.box(toArray()), ' ');
	}
}
