/*
 * Keeps a grow-only set of values whose lookups run without locking and return the stored instance
 * equal to a given value. New values go into a small open-addressed pending table. Once that table
 * is a quarter full, compact moves its values into a new ReadOnlyHashSet, adds it to a list kept
 * sorted by hash range, and installs a larger empty pending table. Readers check pending first and
 * then the sets, each read from a volatile field, while writers hold the object's lock.
 */
package nl.ixvodex.util;

import java.util.Arrays;
import java.util.function.BiPredicate;

import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Function;

public class ConcurrentExtendOnlyHashSet<V> implements MemorySizeProvider
{
	public static final Clasz<ConcurrentExtendOnlyHashSet<?>> clasz = Clasz.get(ConcurrentExtendOnlyHashSet.class);
	/**
	 * Builds typed arrays for the pending table and for each compacted set.
	 */
	private final Clasz<V> elementClasz;
	/**
	 * Holds the compacted sets sorted by hash, plus each set's minimum and maximum hash code at
	 * the same index; it is only ever replaced as a whole, so a reader gets arrays that match each
	 * other.
	 */
	private volatile TripleBox<ReadOnlyHashSet<V>[], int[], int[]> boxes = new TripleBox<>(ReadOnlyHashSet.clasz.emptyArray(), Clasz.ints.emptyArray(), Clasz.ints.emptyArray());
	/**
	 * Parallel hash-code and value arrays of equal length, probed linearly with wrap-around; a
	 * slot is empty while its value is null.
	 */
	private volatile Box<int[], V[]> pending;
	/**
	 * Number of occupied pending slots, reset to zero by compact and clear.
	 */
	private int pendingCount = 0;
	/**
	 * Incremented by each compaction, so intern can tell whether values moved between its unlocked
	 * lookup and taking the lock.
	 */
	private int compactCount = 0;

	public ConcurrentExtendOnlyHashSet(Clasz<V> elementClasz)
	{
		this.elementClasz = elementClasz;
		// Starting capacity is 13, the first step of the growth sequence in compact.
		pending = new Box<>(Clasz.ints.newArray(13), elementClasz.newArray(13));
	}

	public void clear()
	{
		synchronized (this)
		{
			if (size() == 0)
				return; // not fool proof, but something
			boxes = new TripleBox<>(ReadOnlyHashSet.clasz.emptyArray(), Clasz.ints.emptyArray(), Clasz.ints.emptyArray());
			// The pending arrays are cleared in place, so the table keeps its current length.
			IntArrayUtils.clear(pending.getObject0());
			Arrays.fill(pending.getObject1(), null);
			pendingCount = 0;
			compactCount = 0;
		}
	}

	public V intern(V v)
	{
		if (v == null)
			return null;
		// Read before the unlocked lookup so the locked insert can tell whether a compaction
		// happened in between.
		int compactCount = this.compactCount;
		V equal = getEqualValue(v);
		return equal != null ? equal : intern(v, compactCount);
	}

	public V intern(V v, Function<V, V, Error> singleton)
	{
		if (v == null)
			return null;
		int compactCount = this.compactCount;
		V equal = getEqualValue(v);
		// The singleton function is applied only when no equal value is stored yet.
		return equal != null ? equal : intern(v, compactCount, singleton);
	}

	public boolean contains(V value)
	{
		return getEqualValue(value) != null;
	}

	public void extend(V value) throws DuplicateException
	{
		int compactCount = this.compactCount;
		if (getEqualValue(value) != null)
			throw new DuplicateException(value, value, value);
		intern(value, compactCount);
	}

	public V getEqualValue(V value)
	{
		V pendingValue = getPendingValue(value, false);
		if (pendingValue != null)
			return pendingValue;
		TripleBox<ReadOnlyHashSet<V>[], int[], int[]> boxes = this.boxes;

		ReadOnlyHashSet<V>[] sets = boxes.getValue0();
		int[] minHashCodes = boxes.getValue1();
		int[] maxHashCodes = boxes.getValue2();

		int hashCode = value.hashCode();
		int index = ReadOnlyHashSet.getFirstIndex(minHashCodes, maxHashCodes, hashCode);
		if (index == -1)
			return null;

		while (index < sets.length)
		{
			// Sets are ordered by minimum hash, so once the hash is below one set's minimum no
			// later set can hold it.
			if (hashCode < minHashCodes[index]) // early exit
				return null;
			else
			{
				V result = sets[index].getEqualValue(hashCode, value);
				if (result != null)
					return result;
			}
			index++;
		}
		return null;
	}

	/**
	 * Looks up with a key of another type; hashCode must equal the hashCode of the stored value to
	 * be found, because both the pending slot and the set range are chosen by it.
	 */
	public <K> V getEqualValue(int hashCode, K value, BiPredicate<V, K> comparator)
	{
		V pendingValue = getPendingValue(hashCode, value, comparator);
		if (pendingValue != null)
			return pendingValue;
		TripleBox<ReadOnlyHashSet<V>[], int[], int[]> boxes = this.boxes;

		ReadOnlyHashSet<V>[] sets = boxes.getValue0();
		int[] minHashCodes = boxes.getValue1();
		int[] maxHashCodes = boxes.getValue2();

		int index = ReadOnlyHashSet.getFirstIndex(minHashCodes, maxHashCodes, hashCode);
		if (index == -1)
			return null;

		while (index < sets.length)
		{
			if (hashCode < minHashCodes[index]) // early exit
				return null;
			else
			{
				V result = sets[index].get(hashCode, value, comparator);
				if (result != null)
					return result;
			}
			index++;
		}
		return null;
	}

	private <K> V getPendingValue(int hashCode, K value, BiPredicate<V, K> comparator)
	{
		Box<int[], V[]> pending = this.pending;
		int[] hashCodes = pending.getObject0();
		V[] values = pending.getObject1();
		// Probes from the home slot to the end of the table, then from the start back up to the
		// home slot.
		int startIdx = pendingIndex(hashCode, values.length);
		int endIdx = hashCodes.length;
		int index = indexOf(hashCode, value, comparator, startIdx, endIdx);
		if (index == -1)
		{
			startIdx = 0;
			endIdx = pendingIndex(hashCode, values.length);
			index = indexOf(hashCode, value, comparator, startIdx, endIdx);
		}
		return index == -1 ? null : values[index];
	}

	/**
	 * With addIfAbsent, the first empty slot on the probe path receives the value, so one call
	 * both looks up and inserts.
	 */
	private V getPendingValue(V value, boolean addIfAbsent)
	{
		int hashCode = value.hashCode();
		Box<int[], V[]> pending = this.pending;
		int[] hashCodes = pending.getObject0();
		V[] values = pending.getObject1();
		int startIdx = pendingIndex(hashCode, values.length);
		int endIdx = hashCodes.length;
		int index = indexOf(value, hashCode, startIdx, endIdx);
		if (index == -1)
		{
			startIdx = 0;
			endIdx = pendingIndex(hashCode, values.length);
			index = indexOf(value, hashCode, startIdx, endIdx);
		}
		// Only reached if neither range holds an equal value or an empty slot.
		if (index == -1)
			throw new RuntimeException();

		V existingValue = values[index];
		if (existingValue != null)
			return existingValue;
		if (!addIfAbsent)
			return null;
		values[index] = value;
		hashCodes[index] = hashCode;
		pendingCount++;
		return value;
	}

	/**
	 * Returns the slot holding an equal value, or else the first empty slot on the probe path,
	 * which is where the value would be inserted.
	 */
	private int indexOf(V value, int hashCode, int startIdx, int endIdx)
	{
		Box<int[], V[]> pending = this.pending;
		int[] hashCodes = pending.getObject0();
		V[] values = pending.getObject1();

		for (int i = startIdx; i < endIdx; i++)
		{
			// With assertions on, a probe run of 100 or more slots fails.
			assert i - startIdx < 100;
			int existingHash = hashCodes[i];
			if (existingHash != hashCode && existingHash != 0) // not equal; could have zero if conflict; but none here if same values have same hashcode
				continue;
			V existingValue = values[i];
			if (value.equals(existingValue))
				return i;
			if (existingValue == null)
				return i;
		}

		return -1;
	}

	/**
	 * Unlike the other indexOf, an empty slot ends the search with -1, since this overload never
	 * inserts.
	 */
	private <K> int indexOf(int hashCode, K value, BiPredicate<V, K> comparator, int startIdx, int endIdx)
	{
		Box<int[], V[]> pending = this.pending;
		int[] hashCodes = pending.getObject0();
		V[] values = pending.getObject1();

		for (int i = startIdx; i < endIdx; i++)
		{
			assert i - startIdx < 100;
			int existingHash = hashCodes[i];
			if (existingHash != hashCode && existingHash != 0) // not equal; could have zero if conflict; but none here if same values have same hashcode
				continue;
			V existingValue = values[i];
			if (existingValue == null)
				return -1;
			if (comparator.test(existingValue, value))
				return i;
		}

		return -1;
	}

	/**
	 * Shifts, adds and xors mix high and low bits before reducing to a slot; for example a mixed
	 * value of -20 with length 13 gives -20 % 13 = -7, and abs gives slot 7.
	 */
	private static int pendingIndex(int objectHashCode, int arrayLength)
	{
		int hashCode = objectHashCode;
		hashCode += (hashCode << 15 ^ 0xffffcd7d);
		hashCode ^= (hashCode >>> 10);
		hashCode += (hashCode << 3);
		hashCode ^= (hashCode >>> 6);
		hashCode += (hashCode << 2) + (hashCode << 14);
		// abs after the modulo so Integer.MIN_VALUE cannot give a negative index
		return Math.abs(hashCode % arrayLength);
	}

	private V intern(V v, int compactCount)
	{
		synchronized (this)
		{
			// A compaction since the unlocked lookup may have moved an equal value from pending
			// into a set, so the lookup is repeated under the lock.
			if (compactCount != this.compactCount)
			{
				V equal = getEqualValue(v);
				if (equal != null)
					return equal;
			}
			V add = getPendingValue(v, true);
			// With 13 slots, 13 / 4 is 3, so the third value added triggers compaction; with 29
			// slots it is the seventh.
			if (pendingCount >= pending.getObject0().length / 4)
				compact();
			return add;
		}
	}

	private V intern(V v, int compactCount, Function<V, V, Error> singleton)
	{
		synchronized (this)
		{
			if (compactCount != this.compactCount)
			{
				V equal = getEqualValue(v);
				if (equal != null)
					return equal;
			}
			// The mapped value is the one stored and returned.
			v = singleton.apply(v);
			V add = getPendingValue(v, true);
			if (pendingCount >= pending.getObject0().length / 4)
				compact();
			return add;
		}
	}

	private void compact()
	{
		// pendingCount sizes the array exactly, since each non-null slot was counted when filled.
		V[] array = elementClasz.newArray(pendingCount);
		int ai = 0;
		Box<int[], V[]> pending = this.pending;
		int[] pendingHashCodes = pending.getObject0();
		V[] pendingValues = pending.getObject1();
		for (int i = 0; i < pendingValues.length; i++)
		{
			V o = pendingValues[i];
			if (o == null)
				continue;
			array[ai++] = o;
		}
		// resize
		int newLength = pendingValues.length;
		if (pendingValues.length < 65533)
		{
			// Lengths go 13, 29, 61, 125 … 65533. Once the length reaches 65533 it stops growing
			// and fresh arrays of that length are used.
			newLength = (pendingValues.length + 3) * 2 - 3;
		}

// reset
		assert ai == pendingCount;
		pendingCount = 0;

// add to read only sets which are sorted by hash code
		ReadOnlyHashSet<V> newSet = new ReadOnlyHashSet<>(array);
		// Joined with the existing sets and re-sorted so the min and max hash arrays stay
		// ascending, as the early exit in getEqualValue needs.
		ReadOnlyHashSet<V>[] sets = ReadOnlyHashSet.sort(ReadOnlyHashSet.clasz.join(boxes.getValue0(), new ReadOnlyHashSet[]{newSet}));

// create arrays
		int[] minHashCodes = Clasz.ints.newArrayFromMapped(sets, ReadOnlyHashSet::getMinHashCode);
		int[] maxHashCodes = Clasz.ints.newArrayFromMapped(sets, ReadOnlyHashSet::getMaxHashCode);

// set final result
		assert IntArrayUtils.isSorted(minHashCodes);
		assert IntArrayUtils.isSorted(maxHashCodes);
		// boxes is published before pending is replaced, so a reader that sees the new empty
		// pending table also sees the set holding the moved values.
		boxes = new TripleBox<>(sets, minHashCodes, maxHashCodes);
		this.pending = new Box<>(Clasz.ints.newArray(newLength), elementClasz.newArray(newLength));
		compactCount++;
	}

	public long getShallowMemorySize()
	{
		// Counts the sets by their shallow usage, the two hash-code arrays, and the pending box
		// with its arrays.
		long memSize = clasz.getShallowMemorySize() + TripleBox.clasz.getShallowMemorySize();
		// calculate mem for generating final set
		ReadOnlyHashSet<V>[] sets = boxes.getValue0();
		memSize += MemorySizeUtils.getShallowSizeOf(sets);
		for (ReadOnlyHashSet<V> set : sets)
		{
			memSize += set.getShallowMemUsage();
		}
		memSize += 2 * MemorySizeUtils.getSizeOfPrimitiveArray(Integer.BYTES, sets.length);
		Box<int[], V[]> pending = this.pending;
		return memSize + Box.clasz.getShallowMemorySize() +
			+ MemorySizeUtils.getShallowSizeOf(pending.getObject1()) + MemorySizeUtils.sizeOf(pending.getObject0());
	}

	@Override
	public long getMemorySize()
	{
		// Same parts as getShallowMemorySize, but sizes the set array through
		// MemorySizeUtils.sizeOf instead of summing each set's shallow usage.
		return clasz.getShallowMemorySize() + TripleBox.clasz.getShallowMemorySize() +
			MemorySizeUtils.sizeOf(boxes.getValue0())
			+ 2 * MemorySizeUtils.getSizeOfPrimitiveArray(Integer.BYTES, boxes.getValue0().length)
			+ Box.clasz.getShallowMemorySize()
			+ MemorySizeUtils.getShallowSizeOf(pending.getObject1()) + MemorySizeUtils.sizeOf(pending.getObject0())
			;
	}

	public int size()
	{
		int size = 0;
		for (ReadOnlyHashSet<V> set : boxes.getValue0())
			size += set.size();
		// Pending values are not yet in any set, so they are added separately.
		return size + pendingCount;
	}

	public void forEach(Consumer<V, Error> consumer)
	{
		// Pending values are visited first, then each compacted set.
		V[] values = pending.getObject1();
		for (V value : values)
			if (value != null)
				consumer.accept(value);
		ReadOnlyHashSet<V>[] sets = boxes.getValue0();
		for (ReadOnlyHashSet<V> set : sets)
			set.forEach(consumer);
	}
}
