/*
 * Static helpers for short arrays: searching, checks of sorted order, removing duplicates,
 * merging, building ranges, boxing, resizing, joining, splitting, copying, filling and clearing.
 * Many range methods check (array, pos, length) with Arguments.require and then loop over pos to
 * pos+length-1, and the whole-array overloads pass pos 0. Several helpers build on others:
 * indicesOf calls indexOf, binarySearchClosest calls binarySearch, and merge sizes its output with
 * countUniqueValues. removeDuplicates, removeAll, resize, join, split and merge move data through
 * the local arraycopy. The only shared state is the Unsafe handle that clear uses for large
 * ranges.
 */
package nl.ixvodex.util;

import nl.ixvodex.util.function.ShortPredicate;

import sun.misc.Unsafe;

public final class ShortArrayUtils
{
	/**
	 * The private constructor stops instances; only the static members are used.
	 */
	private ShortArrayUtils() {}

	/**
	 * Two nulls count as equal and one null as unequal, and both checks run before range checking,
	 * so null arrays never reach Arguments.require.
	 */
	public static boolean equals(short[] array, int pos, int length, short[] array2, int pos2, int length2)
	{
		if (array == null && array2 == null) return true;
		if (array == null || array2 == null) return false;
		Arguments.require.notNullArrayWithValidPosLength(array, pos, length)
				.notNullArrayWithValidPosLength(array2, pos2, length2);
		// The requested lengths are compared, not the array lengths, so ranges of different size
		// are unequal whatever they hold.
		if (length != length2) return false;
		// The same array at the same start is the same range, so the element loop is skipped.
		if (array == array2 && pos == pos2) return true;
		for (int i = pos, j = pos2, until = pos + length; i < until; i++, j++)
			if (array[i] != array2[j])
				return false;
		return true;
	}

	public static int indexOf(short[] array, short value)
	{
		return indexOf(array, 0, array.length, value);
	}

	/**
	 * Returns an absolute index into the array, not one relative to pos, and -1 when the value is
	 * absent or length is 0.
	 */
	public static int indexOf(short[] array, int pos, int length, short value)
	{
		Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
		for (int i = pos, until = pos + length; i < until; i++)
			if (array[i]==value) return i;
		return -1;
	}

	public static int lastIndexOf(short[] array, int pos, int length, short value)
	{
		Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
		// Scans backward from pos+length-1, so the highest match wins; {5,7,5} with value 5 gives
		// 2.
		for (int i = pos + length - 1; i >= pos; i--)
			if (array[i]==value) return i;
		return -1;
	}

	/**
	 * Each value is searched forward from just after the previous hit, so repeated values map to
	 * successive occurrences, and the search falls back to the start when the forward search
	 * fails.
	 */
	public static int[] indicesOf(short[] array, short[] values)
	{
		Arguments.require.notNull(array).notNull(values);
		int[] indices = new int[values.length];
		int index = 0;
		for (int i = 0; i < indices.length; i++)
		{
			// Example with array {4,4,9} and values {4,4,4}: the hits are 0 and then 1, the third
			// forward search from 2 fails, and the restart from 0 gives 0, so the result is
			// {0,1,0}. When the previous value was not found, index is -1 and only the search from
			// the start runs.
			if (index != -1) index = indexOf(array, index, array.length - index, values[i]);
			if (index == -1) index = indexOf(array, values[i]); // search again this time from start
			indices[i] = index;
			if (index != -1) index++;
		}
		return indices;
	}

	/**
	 * The range must be sorted ascending. The result is an absolute index, or -(insertion point +
	 * 1); {1,3,5} with key 4 narrows to low=2 and returns -3.
	 */
	public static int binarySearch(short[] array, int fromIndex, int length, short key)
	{
		Arguments.require.notNullArrayWithValidPosLength(array, fromIndex, length);
		int low = fromIndex;
		int high = fromIndex + length - 1;
		while (low <= high)
		{
			// The unsigned shift halves the sum as if it were unsigned, so mid stays correct even
			// when low+high passes Integer.MAX_VALUE.
			int mid = (low + high) >>> 1;
			short midVal = array[mid];
			if (midVal < key) low = mid + 1;
			else if (midVal > key) high = mid - 1;
			else
				return mid; // key found
		}
		// The +1 keeps insertion point 0 negative (-1), so any negative result means not found.
		return -(low + 1); // key not found.
	}

	public static int sum(short[] array)
	{
		return sum(array, 0, array.length);
	}

	public static int sum(short[]array, int pos, int length)
	{
		Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
		if (length==0) return 0;
		// Adding into an int keeps each short at full width; an empty range returns 0 before
		// array[pos] is read.
		int result = array[pos];
		for (int i = pos + 1, until = pos + length; i < until; i++)
			result += array[i];
		return result;
	}

	public static boolean isAscending(short[] array)
	{
		return isAscending(array, 0, array.length);
	}

	public static boolean isAscending(short[] array, int pos, int length)
	{
		Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
		if (length<=1) return true;
		short a = array[pos];
		for (int i = pos + 1, until = pos + length; i < until; i++)
		{
			short b = array[i];
			// The order is strict, so equal neighbours fail: {1,2,2} is false here but true for
			// isSorted.
			if (b <= a) return false;
			a = b;
		}
		return true;
	}

	public static boolean isSorted(short[] array)
	{
		return isSorted(array, 0, array.length);
	}

	public static boolean isSorted(short[] array, int pos, int length)
	{
		Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
		if (length<=1) return true;
		short a = array[pos];
		for (int i = pos + 1, until = pos + length; i < until; i++)
		{
			short b = array[i];
			// Non-decreasing order is allowed, so only a strict drop returns false.
			if (b < a) return false;
			a = b;
		}
		return true;
	}

	public static short[] select(short[] values, int[] indices)
	{
		Arguments.require.notNull(values).notNull(indices);
		if (indices.length==0) return Clasz.shorts.emptyArray();
		short[] result = new short[indices.length];
		// Indices may repeat or come in any order; an index outside values throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < result.length; i++)
			result[i] = values[indices[i]];
		return result;
	}

	public static void increment(short[]values, short offset)
	{
		Arguments.require.notNull(values);
		increment(values, 0, values.length, offset);
	}

	public static void increment(short[]values, int pos, int length, short offset)
	{
		Arguments.require.notNull(values);
		if (offset==0) return;
		// Adds in place; the short compound assignment wraps, so 32767 plus 1 becomes -32768.
		for (int i = pos, until = pos + length; i < until; i++)
			values[i] += offset;
	}

	/** Returns an array with duplicate values removed, the values must be sorted! */
	public static short[] removeDuplicates(short[] sortedArray)
	{
		// Compacts in place and changes the caller's array even when a shorter copy is returned.
		// Example: {1,1,2,3,3} becomes {1,2,3,3,3} with write=3, and resize gives {1,2,3}.
		Arguments.require.notNull(sortedArray);
		if (sortedArray.length <= 1) return sortedArray;

		// -1 means no direction is known yet. After that it holds the index of the first element
		// that differed from the one before it, which the exception message uses to show the pair
		// that set the direction.
		int directionDeterminer = -1;
		boolean ascending = true;

		short v0 = sortedArray[0];
		int write = 1;
		for (int i = 1; i < sortedArray.length; i++)
		{
			short v = sortedArray[i];
			if (v == v0)
			{
				// duplicate, don't copy
			}
			else
			{
				if (directionDeterminer==-1)
				{
					ascending = v > v0;
					directionDeterminer=i;
				}
				else
				{
					// v is compared with v0, the last kept value, so any step against the
					// direction set earlier is rejected, whether the array is ascending or
					// descending.
					if ((ascending && v < v0) || (!ascending && v > v0))
						throw new IllegalArgumentException("array is not sorted, array["+(directionDeterminer-1)+"] = " +
								sortedArray[directionDeterminer-1] + " array["+directionDeterminer+"] = " +
								sortedArray[directionDeterminer]+" " +
								"array["+(i-1)+"] = " + sortedArray[i-1] +
								" array["+i+"] = " + sortedArray[i]);
				}

				if (i!=write) sortedArray[write] = v;
				write++;
				v0 = v;
			}
		}
		// When nothing was removed the same array is returned; otherwise resize copies the first
		// write elements.
		if (sortedArray.length==write) return sortedArray;
		else return resize(sortedArray, write);
	}

	public static short[] removeAll(short[] sortedArray, short value)
	{
		Arguments.require.notNull(sortedArray);
		if (sortedArray.length == 0) return sortedArray;
		// The same in-place compaction drops every element equal to value, and order is not
		// checked; {3,5,3,7} without 3 gives {5,7}, and removing all elements gives an empty array
		// through resize.
		int write = 0;
		for (int i = 0; i < sortedArray.length; i++)
		{
			short v = sortedArray[i];
			if (v != value)
			{
				if (i != write) sortedArray[write] = v;
				write++;
			}
		}
		if (sortedArray.length == write) return sortedArray;
		else return resize(sortedArray, write);
	}

	/** The values must be sorted! */
	public static boolean containsDuplicates(short[] sortedArray)
	{
		Arguments.require.notNull(sortedArray);
		if (sortedArray.length<=1) return false;
		int directionDeterminer=-1;
		boolean ascending=true;
		short v0 = sortedArray[0];
		for (int i = 1; i < sortedArray.length; i++)
		{
			short v = sortedArray[i];
			// In sorted input duplicates sit next to each other, and the equality test runs before
			// the direction check, so {3,1,1,2} returns true without an exception.
			if (v == v0) return true;
			if (directionDeterminer==-1)
			{
				ascending = v > v0;
				directionDeterminer=i;
			}
			else
			{
				if ((ascending && v < v0) || (!ascending && v > v0))
					throw new IllegalArgumentException("array is not sorted, array["+(directionDeterminer-1)+"] = " +
							sortedArray[directionDeterminer-1] + " array["+directionDeterminer+"] = " +
							sortedArray[directionDeterminer]+" " +
							"array["+(i-1)+"] = " + sortedArray[i-1] +
							" array["+i+"] = " + sortedArray[i]);
			}
			v0 = v;
		}
		return false;
	}

	public static boolean contains(short[]values, short value)
	{
		return indexOf(values, value) != -1;
	}

	public static boolean contains(short[]values, int pos, int length, short value)
	{
		return indexOf(values, pos, length, value) != -1;
	}

	/** Returns -1 when length==0 */
	public static int binarySearchClosest(short[] values, short value)
	{
		return binarySearchClosest(values, 0, values.length,value);
	}

	/** Returns -1 when length==0 */
	public static int binarySearchClosest(short[] values, int offset, int length, short value)
	{
		// The index of the element nearest to value is returned, with ties going to the right. A
		// range of one element returns offset without comparing, and the assert checks order only
		// when assertions are on.
		if (length==0) return -1;
		if (length==1) return offset;
		assert isSorted(values, offset, length);
		int ix = binarySearch(values, offset, length, value);
		if (ix>=0) return ix;
		// Decodes the insertion point from binarySearch's negative result.
		ix = -(ix+1); // value would be inserted at this index
		// A value beyond either end of the range snaps to the last or first element.
		if (ix==offset + length) return offset + length - 1;
		if (ix==offset) return offset;
		// The distances are ints, so differences between shorts cannot wrap. For {10,20} and value
		// 15, ix=1 and both distances are 5, so 1 is returned.
		int leftDist = value - values[(ix - 1)];
		int rightDist = values[ix] - value;
		if (leftDist < rightDist) return ix-1;
		return ix;
	}

	public static short min(short[] array)
	{
		Arguments.require.notNull(array);
		// An empty array gives Short.MAX_VALUE.
		if (array.length==0) return Short.MAX_VALUE;
		short min = array[0];
		for (int i = 1; i < array.length; i++)
		{
			short v = array[i];
			if (v<min) min = v;
		}
		return min;
	}

	public static short min(short[] array, short value)
	{
		Arguments.require.notNull(array);
		short min = Short.MAX_VALUE;
		for (short v : array)
		{
			// Elements equal to value are skipped, so {0,4,2} with value 0 gives 2.
			if (v!=value && v< min) min = v;
		}
		// Short.MAX_VALUE marks that nothing qualified, and value is returned then, including when
		// the only elements left equal Short.MAX_VALUE.
		if (min==Short.MAX_VALUE) return value;
		return min;
	}

	public static short max(short[] array)
	{
		return max(array,0,array.length);
	}

	public static short max(short[] array, int pos, int length)
	{
		Arguments.require.notNullArrayWithValidPosLength(array, pos, length);
		// An empty range gives Short.MIN_VALUE.
		if (length==0) return Short.MIN_VALUE;
		short max = array[pos];
		for (int i = pos + 1, until = pos + length; i < until; i++)
		{
			short v = array[i];
			if (v>max) max = v;
		}
		return max;
	}

	public static int count(short[]array, short value)
	{
		int result = 0;
		for (short v : array)
		{
			if (v==value) result++;
		}
		return result;
	}

	public static int count(short[]array, int pos, int length, short value)
	{
		int result = 0;
		for (int i = pos, until = pos + length; i < until; i++)
		{
			short v = array[i];
			if (v==value) result++;
		}
		return result;
	}

	public static short[] create(short startValueInclusive, short endValueExclusive)
	{
		return create(startValueInclusive, endValueExclusive, (short)1);
	}

	/**
	 * Creates a new array with values from startValueInclusive to endValueExclusive. If step==1 and
	 * startValueInclusive==0 each index of array correspondents to it's value like {0,1,2,3,etc}. E.g: [0,1,2] with
	 * startValueInclusive==3, endValueExclusive==6 and step==2 the resulting array will be [3,5]. [1,2,3] with
	 * startValueInclusive==2, endValueExclusive==23 and step==10 the resulting array will be [2,12,22].
	 */
	public static short[] create(short startValueInclusive, short endValueExclusive, short step)
	{
		// Adding step - signum(step) before the division rounds the count away from zero for
		// either sign. start 3, end 6, step 2 gives (3+1)/2 = 2, which is {3,5}; start 6, end 3,
		// step -2 gives -4/-2 = 2, which is {6,4}. A step of 0 throws ArithmeticException.
		short[] ixs = new short[(endValueExclusive - startValueInclusive + step - Integer.signum(step)) / step];
		// With step 1 and start 0 each value equals its index, so the index is written directly.
		if (step == 1 && startValueInclusive==0)
		{
			for(int i =0; i < ixs.length; i++)
				ixs[i] = (short) i;
		}
		else
		{
			for(int i=0, v=startValueInclusive; i < ixs.length; i++, v+=step)
				ixs[i] =(short) v;
		}
		return ixs;
	}

	/** Returns a sorted array of unique values */
	public static short[]merge(short[] as, short[] bs)
	{
		return merge(as, 0, as.length, bs, 0, bs.length);
	}

	/** Returns a sorted array of unique values */
	public static short[]merge(short[] as, int aPos, int aLength, short[] bs, int bPos, int bLength)
	{
		Arguments.require.notNullArrayWithValidPosLength(as, aPos, aLength).notNullArrayWithValidPosLength(bs, bPos, bLength);
		if (aLength == 0 && bLength == 0) return Clasz.shorts.emptyArray();
		if (aLength == 0)
		{
			if (bPos == 0 && bLength==bs.length) return bs;
			short[] bss = new short[bLength];
			arraycopy(bs, bPos, bss, 0, bLength);
			return bss;
		}
		if (bLength == 0)
		{
			if (aPos == 0 && aLength==as.length) return as;
			short[] ass = new short[aLength];
			arraycopy(as, aPos, ass, 0, aLength);
			return ass;
		}

		// countUniqueValues runs the same walk without writing, so result has the exact size.
		int resultLength = countUniqueValues(as, aPos, aLength, bs, bPos, bLength);
		short[] result = new short[resultLength];

		short a = as[aPos];
		short b = bs[bPos];
		int ri = 0;
		int ai = aPos + 1;
		int bi = bPos + 1;
		int aEnd = aPos + aLength;
		int bEnd = bPos + bLength;
		while (ai < aEnd || bi < bEnd)
		{
			// a and b are the current fronts. An exhausted side gets Short.MAX_VALUE so the other
			// side wins. {1,3} and {2,3} write 1 and then 2 in the loop.
			boolean pa = a <= b;
			boolean pb = b <= a;
			result[ri] = pa ? a : b;
			if (pa) a = ai < aEnd ? as[ai++] : Short.MAX_VALUE;
			if (pb) b = bi < bEnd ? bs[bi++] : Short.MAX_VALUE;
			ri++;
		}
		// The two fronts left after the loop are written smaller first and only while room is
		// left, so equal fronts give one value; the example ends with 3, giving {1,2,3}.
		if (ri!=resultLength) result[ri++] = a < b ? a : b;
		if (ri!=resultLength) result[ri] = a > b ? a : b;

		return result;
	}

	public static int countUniqueValues(short[] as, int aPos, int aLength, short[] bs, int bPos, int bLength)
	{
		// Starts at 1 for the first value written and reads as[aPos] and bs[bPos] directly, so
		// both lengths must be at least 1. aLeft and bLeft record whether the last advance took a
		// real element, and the final two fronts add one more only when they differ and both are
		// real.
		int result = 1;
		boolean aLeft = true, bLeft = true;
		short a = as[aPos];
		short b = bs[bPos];
		int ai = aPos + 1;
		int bi = bPos + 1;
		int aEnd = aPos + aLength;
		int bEnd = bPos + bLength;
		while (ai < aEnd || bi < bEnd)
		{
			boolean pa = a <= b;
			boolean pb = b <= a;
			if (pa) { aLeft = ai < aEnd; a = aLeft ? as[ai++] : Short.MAX_VALUE; }
			if (pb) { bLeft = bi < bEnd; b = bLeft ? bs[bi++] : Short.MAX_VALUE; }
			result++;
		}
		if (a!=b && aLeft && bLeft) result++;
		assert result>=aLength;
		assert result>=bLength;
		return result;
	}

	public static Short[] box(short[] values)
	{
		Short[] boxed = new Short[values.length];
		for(int i=0;i<values.length;i++)
			boxed[i] = values[i];
		return boxed;
	}

	public static short[] unbox(Short[] values)
	{
		short[] unboxed = new short[values.length];
		for(int i=0;i<values.length;i++)
			unboxed[i] = values[i];
		return unboxed;
	}

	public static short[] unbox(Short[] values, short nullValue)
	{
		short[] unboxed = new short[values.length];
		for(int i=0;i<values.length;i++)
			unboxed[i] = values[i]==null ? nullValue : values[i];
		return unboxed;
	}

	public static short[] resize(short[] array, int newLength)
	{
		Arguments.require.notNull(array).notNegative(newLength);
		// Length 0 gives Clasz.shorts.emptyArray() and the same length gives the same array;
		// otherwise a new array gets the common prefix and any extra slots stay zero.
		if (newLength == 0) return Clasz.shorts.emptyArray();
		int currentLength = array.length;
		if (currentLength == newLength) return array;
		short[] newArray = new short[newLength];
		int copyLength = newLength < currentLength ? newLength : currentLength;
		if (copyLength > 0) arraycopy(array, 0, newArray, 0, copyLength);
		return newArray;
	}

	public static void copy(short[] from, short[] to)
	{
		Arguments.require.notNull(from).notNullAndLengthOf(from.length, to);
		arraycopy(from, 0, to, 0, from.length);
	}

	public static short[] join(short[] ss1, short[] ss2)
	{
		// A null array counts as absent, and both null returns null.
		if (ss1==null&&ss2==null) return null;
		if (ss1==null) return Clasz.shorts.copyOfArray(ss2);
		if (ss2==null) return Clasz.shorts.copyOfArray(ss1);
		short[] result = new short[ss1.length+ss2.length];
		arraycopy(ss1, 0, result, 0, ss1.length);
		arraycopy(ss2, 0, result, ss1.length, ss2.length);
		return result;
	}

	public static short[] join(short[][]arrays)
	{
		Arguments.require.notNull(arrays);
		// countElements also skips nulls, so the copies fill result exactly.
		short[] result = new short[countElements(arrays)];
		int index = 0;
		for (short[] array : arrays)
		{
			if (array==null) continue;
			arraycopy(array, 0, result, index, array.length);
			index += array.length;
		}
		return result;
	}

	public static short[][] split(short[] array, int partSize)
	{
		Arguments.require.notNull(array);
		// An array that fits in one part is returned itself as the only part. Otherwise 7 elements
		// with partSize 3 give parts of 3, 3 and 1, and the last one starts at index 6.
		if (array.length <= partSize) return new short[][] { array };
		int partCount = array.length / partSize;
		int rest = array.length % partSize;
		if (rest != 0) partCount++;
		short[][] parts = new short[partCount][];
		for (int i = 0, until = array.length / partSize; i < until; i++)
		{
			short[] part = new short[partSize];
			arraycopy(array, i * partSize, part, 0, partSize);
			parts[i] = part;
		}
		if (rest != 0)
		{
			short[] part = new short[rest];
			arraycopy(array, (partCount - 1) * partSize, part, 0, rest);
			parts[(partCount - 1)] = part;
		}
		return parts;
	}

	public static int countElements(short[][] arrays)
	{
		Arguments.require.notNull(arrays);
		int result = 0;
		for (short[] array : arrays)
		{
			if (array==null) continue;
			result += array.length;
		}
		return result;
	}

	public static void arraycopy(short[] source, int sourcePos, short[] target, int targetPos, int length)
	{
		// More than 10 elements go to System.arraycopy; shorter copies are done by hand.
		if (length > 10)
		{
			System.arraycopy(source, sourcePos, target, targetPos, length);
			return;
		}
		// When the target starts after the source in the same array, copying back to front reads
		// each overlapping element before it is overwritten.
		if (source == target && targetPos > sourcePos)
		{
			int from = sourcePos + length - 1;
			int to = targetPos + length - 1;
			while (from >= sourcePos)
				target[to--] = source[from--];
		}
		else
		{
			int from = sourcePos;
			int to = targetPos;
			int end = sourcePos + length;
			while (from < end)
				target[to++] = source[from++];
		}
	}

	public static void reverse(short[] array)
	{
		// Swaps from both ends toward the middle, and the middle element of an odd length stays
		// where it is.
		for (int i = 0, half = array.length / 2, until = array.length - 1; i < half; i++, until--)
		{
			short temp = array[until];
			array[until] = array[i];
			array[i] = temp;
		}
	}

	public static <E extends Throwable> int count(short[]values, ShortPredicate<E> predicate) throws E
	{
		int count = 0;
		for (short value : values)
		{
			// An exception of type E thrown by the predicate stops the count and reaches the
			// caller.
			if (predicate.test(value)) count++;
		}
		return count;
	}

	/**
	 * Fills <code>length</code> elements starting at <code>fromIndex</code> with <code>value</code>
	 */
	public static void fill(short[] array, int fromIndex, final int length, short value)
	{
		for (int i = fromIndex, limit = fromIndex + length; i < limit; ++ i)
			array[i] = value;
	}

	/**
	 * The Unsafe instance is read reflectively from a static field of Unsafe and is used only by
	 * clear.
	 */
	private static final Unsafe UNSAFE = ExceptionUtils.uncheck(() -> (Unsafe) ReflectionUtils.getStatic(Unsafe.class.getDeclaredField("theUnsafe")));
	/**
	 * The width of a short in bytes, used to turn element offsets into byte offsets.
	 */
	private static final int BYTES_IN_SHORT = 2;

	public static void clear(short[] array)
	{
		clear(array, 0, array.length);
	}

	public static void clear(short[] array, int offset, int length)
	{
		// Up to 1,000,000 elements are zeroed with a plain loop.
		if (length<=1000000)
		{
			for (int i = offset, toIndex = offset + length; i < toIndex; ++ i)
				array[i] = 0;
		}
		else // large ranges are zeroed directly in memory
		{
			// setMemory writes raw memory with no array bounds check, so the range is checked
			// first.
			if(offset < 0) throw new IllegalArgumentException();
			if(offset+length > array.length) throw new IllegalArgumentException();
			// Casting to long before multiplying keeps the byte offset from overflowing int;
			// offset 5 starts at ARRAY_SHORT_BASE_OFFSET + 10.
			UNSAFE.setMemory(array, Unsafe.ARRAY_SHORT_BASE_OFFSET + offset * (long) BYTES_IN_SHORT, length * (long) BYTES_IN_SHORT, (byte)0);
		}
	}


}
