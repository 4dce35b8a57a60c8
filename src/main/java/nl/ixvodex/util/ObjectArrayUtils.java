/*
 * Static helpers for reference-type arrays cover linear and binary search, counting, sortedness
 * and duplicate checks, equality and hashing over ranges, copying, resizing, splitting, merging
 * and predicate-driven iteration. Most range methods take an array, a fromIndex and a length,
 * validate them through Arguments.require, and then scan from fromIndex to fromIndex + length - 1.
 * Whole-array overloads pass 0 and array.length. Sorting-related methods cast elements to
 * Comparable, so the elements must be comparable with each other. New arrays take the runtime
 * component type of an input array, so results keep their element type, and the only shared state
 * is EMPTY_ARRAY.
 */
package nl.ixvodex.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import nl.ixvodex.util.function.BiPredicate;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Function;
import nl.ixvodex.util.function.IntFunction;
import nl.ixvodex.util.function.ObjIntConsumer;
import nl.ixvodex.util.function.Predicate;
import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.function.ToIntFunction;
import nl.ixvodex.util.function.ToLongFunction;

import static nl.ixvodex.util.Arguments.require;

/**
 * Unchecked warnings are suppressed for the whole class because elements are cast to
 * Comparable<Object> and reflectively created arrays are cast to T[].
 */
@SuppressWarnings("unchecked")
public final class ObjectArrayUtils {
	/**
	 * A zero-length array shared by every caller; it has no slots, so sharing it cannot leak
	 * writes between callers.
	 */
	public static final Object[] EMPTY_ARRAY = new Object[0];

	/**
	 * The class has only static members, and this private constructor prevents instances.
	 */
	private ObjectArrayUtils() {
	}

	public static <T, V extends T> int indexOf(T[] array, V value) {
		return indexOf(array, 0, array.length, value);
	}

	/**
	 * Returns the first index in the range whose element matches value, or -1. A null value
	 * matches only null elements. Otherwise an element must report the same hashCode and also pass
	 * equals.
	 */
	public static <T, V extends T> int indexOf(T[] array, int fromIndex, int length, V value) {
        require.notNullArrayWithValidPosLength(array, fromIndex, length);
		if (value == null)
			for (int i = fromIndex, end = fromIndex + length; i < end; i++) {
				if (array[i] == null)
					return i;
			}
		else
			for (int i = fromIndex, end = fromIndex + length; i < end; i++) {
				Object element = array[i];
				// The hashCode test runs before equals, so an element that equals value but
				// reports a different hash code is passed over.
				if (element != null && element.hashCode() == value.hashCode() && element.equals(value))
					return i;
			}
		return -1;
	}

    /**
     * Exceptions thrown by the predicate propagate unchanged and stop the scan.
     */
    public static <T, E extends Throwable> int indexOf(T[] array, Predicate<T, E> predicate) throws E {
        require.notNull(array);
        for (int i = 0; i < array.length; i++)
            if (predicate.test(array[i]))
                return i;
        return -1;
    }

	public static <T, V extends T> int lastIndexOf(T[] array, V value) {
		return lastIndexOf(array, 0, array.length, value);
	}

	/**
	 * Uses the same matching rules as indexOf but walks from the last index of the range down to
	 * fromIndex, so the highest matching index wins.
	 */
	public static <T, V extends T> int lastIndexOf(T[] array, int fromIndex, int length, V value) {
        require.notNullArrayWithValidPosLength(array, fromIndex, length);
		if (value == null)
			for (int i = fromIndex + length - 1; i >= fromIndex; i--) {
				if (array[i] == null)
					return i;
			}
		else
			for (int i = fromIndex + length - 1; i >= fromIndex; i--) {
				Object element = array[i];
				if (element != null && element.hashCode() == value.hashCode() && element.equals(value))
					return i;
			}
		return -1;
	}

    /**
     * Scans backwards; with fromIndex 2 and length 3 it checks indices 4, 3 and 2 in that order.
     */
    public static <T> int lastIndexOfNonNull(T[] array, int fromIndex, int length) {
        require.notNullArrayWithValidPosLength(array, fromIndex, length);
        for (int i = fromIndex + length - 1; i >= fromIndex; i--)
            if (array[i] != null)
                return i;
        return -1;
    }

    public static <T, V extends T> int indexOfReference(T[] array, V value) {
		return indexOfReference(array, 0, array.length, value);
	}

	/**
	 * Matches by ==, so an equal but distinct object is not found, and a null value finds the
	 * first null element.
	 */
	public static <T, V extends T> int indexOfReference(T[] array, int fromIndex, int length, V value) {
        require.notNullArrayWithValidPosLength(array, fromIndex, length);
		int end = fromIndex + length;
		for (int i = fromIndex; i < end; i++)
			if (array[i] == value)
				return i;
		return -1;
	}

	public static int indexOfNonNull(Object[] array, int fromIndex, int length) {
        require.notNullArrayWithValidPosLength(array, fromIndex, length);
		int end = fromIndex + length;
		for (int i = fromIndex; i < end; i++)
			if (array[i] != null)
				return i;
		return -1;
	}

	public static int countNonNull(Object[] array) {
     require.notNull(array);
		return countNonNull(array, 0, array.length);
	}

	/**
	 * Counts the non-null elements in the half-open range [fromIndex, fromIndex + length); a zero
	 * length gives 0.
	 */
	public static int countNonNull(Object[] array, int fromIndex, int length) {
        require.notNullArrayWithValidPosLength(array, fromIndex, length);
		int count = 0;
		int end = fromIndex + length;
		for (int i = fromIndex; i < end; i++)
			if (array[i] != null)
				count++;
		return count;
	}

	public static int countNull(Object[] array, int fromIndex, int length) {
        require.notNullArrayWithValidPosLength(array, fromIndex, length);
		int count = 0;
		int end = fromIndex + length;
		for (int i = fromIndex; i < end; i++)
			if (array[i] == null)
				count++;
		return count;
	}

	public static boolean containsNull(Object[] array, int fromIndex, int length) {
        require.notNullArrayWithValidPosLength(array, fromIndex, length);
		int end = fromIndex + length;
		for (int i = fromIndex; i < end; i++)
			if (array[i] == null)
				return true;
		return false;
	}

	/**
	 * For each value, returns the index of an equal element, preferring the first match after the
	 * previous value's match and falling back to a search from the start. For array [a, b, a] and
	 * values [a, a], the first search gives 0 and the second starts at 1 and gives 2, so the
	 * result is [0, 2]. A value that is absent everywhere yields -1.
	 */
	public static <T> int[] indicesOf(T[] array, T[] values) {
		require.notNull(array).notNull(values);

		int[] indices = new int[values.length];
		int index = 0;
		for (int i = 0; i < indices.length; i++) {
			// After a -1, the cursor holds no position, so the next value is searched only from
			// the start.
			if (index != -1)
				index = indexOf(array, index, array.length - index, values[i]);
			if (index == -1)
				index = indexOf(array, values[i]);
			indices[i] = index;
			// Stepping one past the match lets a repeated value find its next occurrence rather
			// than the same index again.
			if (index != -1)
				index += 1;
		}
		return indices;
	}

	public static boolean containsNonNull(Object[] array) {
		return indexOfNonNull(array, 0, array.length) != -1;
	}

	public static boolean containsNonNull(Object[] array, int fromIndex, int length) {
		return indexOfNonNull(array, fromIndex, length) != -1;
	}

	public static <T, V extends T> boolean contains(T[] array, V value) {
		return indexOf(array, value) != -1;
	}

	public static <T, V extends T> boolean containsReference(T[] array, V value) {
		return indexOfReference(array, value) != -1;
	}

	// move all non null objects to the beginning of the array
	public static int pack(Object[] array) {
      require.notNull(array);
		// index is the write position and ends as the count of non-null elements. Slots from index
		// onward keep their old contents, so [null, x, null, y] becomes [x, y, null, y] and 2 is
		// returned.
		int index = 0;
		for (int i = 0; i < array.length; i++) {
			Object element = array[i];
			if (element != null) {
				// While no null has been seen yet, i equals index and the self-assignment is
				// skipped.
				if (i != index)
					array[index] = element;
				index++;
			}
		}
		return index;
	}

	/**
	 * Keeps the first element of each run of equal adjacent elements and throws
	 * IllegalArgumentException on any null element. Because previous starts as null and
	 * equals(null) is false under the Object contract, the first element is always kept. The
	 * result has the input's component type and exact size.
	 */
	public static <T> T[] removeDuplicates(T[] array) {
      require.notNull(array);
		// The assertion runs only when assertions are enabled; otherwise unsorted input is
		// processed as is, and only adjacent repeats are removed.
		assert isSorted(array);
		final ArrayList<T> list = new ArrayList<T>();
		T previous = null;
		for (T element : array) {
			if (element == null)
				throw new IllegalArgumentException("array contains null");
			if (!element.equals(previous))
				list.add(previous = element);
		}

		return list.toArray(newInstance(array, list.size()));
	}

	public static boolean isSorted(Object[] array) {
		return isSorted(array, 0, array.length);
	}

	/**
	 * Checks non-decreasing order with compareTo, so equal neighbours pass, and a length of 0 or 1
	 * counts as sorted. An element that is not Comparable makes the cast throw ClassCastException.
	 */
	public static boolean isSorted(Object[] array, int fromIndex, int length) {
      require.notNull(array);
		if (length <= 1)
			return true;
		Comparable<Object> previous = (Comparable<Object>)array[fromIndex];
		int end = fromIndex +length;
		for (int i = fromIndex + 1; i < end; i++) {
			Comparable<Object> current = (Comparable<Object>)array[i];
			if (current.compareTo(previous) < 0)
				return false;
			previous = current;
		}
		return true;
	}

   /**
    * Strict variant in which equal neighbours fail, so [1, 1, 2] is sorted but not ascending.
    */
   public static boolean isAscending(Object[] array) {
      require.notNull(array);
      if (array.length <= 1)
         return true;
      Comparable<Object> previous = (Comparable<Object>)array[0];
      for (int i = 1; i < array.length; i++) {
         final Comparable<Object> current = (Comparable<Object>)array[i];
         if (current.compareTo(previous) <= 0)
            return false;
         previous = current;
      }
      return true;
   }

   /**
    * Compares only neighbours, so it detects duplicates only in sorted input; [a, b, a] reports
    * none.
    */
   public static <T> boolean containsDuplicates(T[] array) {
		require.notNull(array);
		assert isSorted(array);
		if (array.length <= 1)
			return false;
		T previous = array[0];
		for (int i = 1; i < array.length; i++) {
			final T current = array[i];
			if (current.equals(previous))
				return true;
			previous = current;
		}
		return false;
	}

	/**
	 * Two null arrays are equal, and exactly one null is unequal. Ranges of different lengths
	 * differ at once, and the same array at the same offset is equal without a scan. Otherwise
	 * elements are compared with equals, and a null element matches only null.
	 */
	public static <T> boolean equals(T[] array, int fromIndex, int length, T[] other, int otherFromIndex, int otherLength) {
		if (array == null && other == null)
			return true;
		if (array == null || other == null)
			return false;
		require.notNullArrayWithValidPosLength(array, fromIndex, length).notNullArrayWithValidPosLength(other, otherFromIndex, otherLength);
		if (length != otherLength)
			return false;
		if (array == other && fromIndex == otherFromIndex)
			return true;
		for (int i = fromIndex, j = otherFromIndex, end = fromIndex + length; i < end; i++, j++) {
			T element = array[i];
			T otherElement = other[j];
			if (element == null ? otherElement != null : !element.equals(otherElement))
				return false;
		}
		return true;
	}

	public static <T> boolean referencesEquals(T[] array, T[] other) {
		if (array == null && other == null)
			return true;
		if (array == null || other == null)
			return false;
		return referencesEquals(array, 0, array.length, other, 0, other.length);
	}

	/**
	 * Compares the two ranges element by element by identity, with the same length check and
	 * same-offset shortcut as equals.
	 */
	public static <T> boolean referencesEquals(T[] array, int fromIndex, int length, T[] other, int otherFromIndex, int otherLength) {
		require.notNullArrayWithValidPosLength(array, fromIndex, length).notNullArrayWithValidPosLength(other, otherFromIndex, otherLength);
		if (array == null && other == null)
			return true;
		if (array == null || other == null)
			return false;
		if (length != otherLength)
			return false;
		if (array == other && fromIndex == otherFromIndex)
			return true;
		for (int i = fromIndex, j = otherFromIndex, end = fromIndex + length; i < end; i++, j++) {
			if (array[i] != other[j])
				return false;
		}
		return true;
	}

	/**
	 * Applies the 31 * hash + element hash recurrence of Arrays.hashCode, starting at 1, to the
	 * range only. Elements with hashes 2 and 3 give 31 * (31 * 1 + 2) + 3 = 1026, and an empty
	 * range gives 1. A null array gives 0, and the range is not validated.
	 */
	public static <T> int hashCode(T[] array, int fromIndex, int length) {
		if (array == null)
			return 0;
		int hash = 1;
		for (int i = fromIndex, end = fromIndex + length; i < end; i++) {
			T element = array[i];
			hash = 31 * hash + (element == null ? 0 : element.hashCode());
		}
		return hash;
	}

	public static boolean containsNull(Object[] array) {
      require.notNull(array);
		for (Object element: array)
			if (element == null)
				return true;
		return false;
	}

	/**
	 * Returns an array which is a copy of the array resized to newLength.
	 *
	 * @param array    the array to be resized
	 * @param newLength the length of the new array
	 * @param <T>        the type of the objects in the array
	 * @return a new array or the original array if the array already has a length of newLength.
	 */
	@Deprecated
	public static <T> T[] resize(T[] array, int newLength) {
		int length = array.length;
		if (length == newLength)
			return array;
		else
			return copyOfRange(array, 0, newLength < length ? newLength : length, newLength);
	}

	@Deprecated
	public static <T> T[] resize(T[] array, T[] target) {
		int length = array.length;
		int targetLength = target.length;
		// Copies only as many leading elements as both arrays can hold; target keeps its own
		// length and any trailing contents.
		int count = targetLength < length ? targetLength : length;
		if (count > 0)
			arraycopy(array, 0, target, 0, count);
		return target;
	}

	/**
	 * Copies the elements of the source array into the target array. See also <tt>Arrays.copyOf(T[] array)</tt>
	 *
	 * @param source the array to copy
	 * @param target the array to copy into, must have the length of source
	 * @return the target array with the copied elements
	 */
	public static <T> T[] copy(T[] source, T[] target) {
      // source must be non-null, and target must be non-null and exactly source.length long; both
      // are checked before any copying.
      Arguments.require
            .notNull(source)
            .notNullAndLengthOf(source.length, target);
		arraycopy(source, 0, target, 0, source.length);
		return target;
	}

	@Deprecated
	public static <T> T[] join(T[] a, T[] b) {
		// With one null argument, a fresh copy of the other is returned rather than the argument
		// itself; with both null, the result is null.
		if (a == null && b == null)
			return null;
		if (a == null)
			return copyOfRange(b, 0, b.length);
		if (b == null)
			return copyOfRange(a, 0, a.length);
		return copy(a, b, newInstance(a, a.length + b.length));

	}

	/**
	 * result must hold at least a.length + b.length elements; a fills the front and b follows at
	 * offset a.length.
	 */
	public static <T> T[] copy(T[] a, T[] b, T[] result) {
		arraycopy(a, 0, result, 0, a.length);
		arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * Copies array of arrays into a single array.
	 *
	 * @param source the array of arrays to be copied into 1 array
	 * @param target receives the elements, must be large enough to hold them all
	 * @param <T>    the type of the objects in the array
	 */

	public static <T> void arraycopy(T[][] source, T[] target) {
		// k is the write offset in target and grows by each copied inner length, so null inner
		// arrays are skipped without leaving gaps.
		for (int i = 0, k = 0, length = source.length; i < length; i++) {
			if (source[i] != null) {
				arraycopy(source[i], 0, target, k, source[i].length);
				k += source[i].length;
			}
		}
	}

	/**
	 * Divide the array into arrays of the given maximum size.
	 *
	 * @param array the array to split
	 * @param size  the maximum size of the array
	 * @return an array of array of the given T types divided in the requested size
	 */

	public static <T> T[][] split(T[] array, int size) {
      require.notNull(array);
		// When the whole array fits in one chunk, the original array itself becomes the single
		// element, not a copy.
		if (array.length <= size) {
			// Using the array's own class as the component type builds an array of arrays with the
			// same element type.
			T[][] result = (T[][])Array.newInstance(array.getClass(), 1);
			result[0] = array;
			return result;
		} else {
			int expectedCount, remainder;
			// The chunk count is length / size rounded up; for length 10 and size 4, that is 2
			// full chunks plus 1, with a remainder of 2.
			T[][] result = (T[][])Array.newInstance(array.getClass(), expectedCount = array.length / size + ((remainder = (array.length % size)) != 0 ? 1 : 0));
			for (int i = 0, count = array.length / size; i < count; i++) {
				arraycopy(array, i * size, result[i] = newInstance(array, size), 0, size);
			}
			if (remainder != 0) {
				// The last chunk holds the remainder and starts after the full chunks; in the
				// example it takes indices 8 and 9.
				arraycopy(array, (expectedCount - 1) * size, result[expectedCount - 1] = newInstance(array, remainder), 0, remainder);
			}
			return result;
		}
	}

	@Deprecated
	public static <T> T[] ensureCapacity(T[] array, int minCapacity) {
		int length = array.length;
		if (length >= minCapacity)
			return array;
		else {
			// Grows to newCapacity(minCapacity) rather than exactly minCapacity, so repeated
			// one-element growth copies less often.
			Object[] result = newInstance(array, newCapacity(minCapacity));
			arraycopy(array, 0, result, 0, length);
			return (T[])result;
		}
	}

	/**
	 * Growth is one and a half times plus one: 4 gives 7, and 10 gives 16. Values of 1 or less are
	 * returned unchanged.
	 */
	public static int newCapacity(int minCapacity) {
		if (minCapacity <= 1)
			return minCapacity;
		else {
			int newCapacity = (minCapacity * 3) / 2 + 1;
			// For large inputs, minCapacity * 3 overflows int and the computed value lands below
			// minCapacity, so minCapacity itself is returned.
			return newCapacity < minCapacity ? minCapacity : newCapacity;
		}
	}

	public static <T, E extends Throwable> int count(T[] array, Predicate<T, E> predicate) throws E {
		require.notNull(array);
		int count = 0;
		for (T element: array)
			if (predicate.test(element))
				count++;
		return count;
	}

	/**
	 * Sums the lengths of the non-null inner arrays, which is the target size that
	 * arraycopy(T[][], T[]) needs.
	 */
	public static int countElements(Object[][] array) {
		require.notNull(array);
		int count = 0;
		for (Object[] a: array)
			if (a != null)
				count += a.length;
		return count;
	}

   /**
    * Uses the runtime component type, so a String[] held in an Object[] variable still yields a
    * String[].
    */
   public static <T> T[] newInstance(T[] array, int length) {
		return (T[])Array.newInstance(array.getClass().getComponentType(), length);
	}

	public static <T> T[] newInstance(Class<T> type, int length) {
		// Object.class takes a direct allocation instead of reflection; both paths give an
		// Object[].
		return type == Object.class ? (T[])new Object[length] : (T[])Array.newInstance(type, length);
	}

	/**
	 * Null elements stay null in the result instead of becoming a string.
	 */
	public static String[] toStringArray(Object[] array) {
		require.notNull(array);
		String[] strings = new String[array.length];
		for (int i = 0; i < array.length; i++) {
			Object element = array[i];
			if (element != null)
				strings[i] = element.toString();
		}
		return strings;
	}

	public static <T, V extends T> int countReference(T[] array, V value) {
		return countReference(array, 0, array.length, value);
	}

	/**
	 * Counts elements that are the very same reference as value, so equal but distinct objects are
	 * not counted.
	 */
	public static <T, V extends T> int countReference(T[] array, int fromIndex, int length, V value) {
		require.notNullArrayWithValidPosLength(array, fromIndex, length);
		int count = 0;
		int end = fromIndex + length;
		for (int i = fromIndex; i < end; i++)
			if (array[i] == value)
				count++;
		return count;
	}

	@Deprecated
	public static <T> T[] copyOfRange(T[] array, int from, int length) {
		return copyOfRange(array, from, length, length);
	}

	@Deprecated
	private static <T> T[] copyOfRange(T[] array, int from, int length, int newLength) {
		// A newLength of 0 returns a fresh empty array without copying. Otherwise, length elements
		// starting at from go to the front, and any extra slots stay null.
		if (newLength == 0)
			return newInstance(array, 0);
		else {
			T[] result = newInstance(array, newLength);
			arraycopy(array, from, result, 0, length);
			return result;
		}
	}

	/**
	 * Copies of up to 10 elements use a plain loop, and longer ones use System.arraycopy. When src
	 * and dest are the same array and the destination lies after the source, the loop runs
	 * backwards so each element is read before an overlapping write replaces it: shifting [a, b,
	 * c, _] right by one gives [a, a, b, c].
	 */
	public static <T> void arraycopy(T[] src, int srcPos, T[] dest, int destPos, int length) {
		if (length > 10)
			System.arraycopy(src, srcPos, dest, destPos, length);
		else {
			if (src == dest && destPos > srcPos) {
				for (int i = srcPos + length - 1, j = destPos + length - 1; i >= srcPos; i--, j--)
					dest[j] = src[i];
			}
			else
				for (int i = srcPos, j = destPos, end = srcPos + length; i < end; i++, j++)
					dest[j] = src[i];
		}
	}

	/**
	 * Binary search within a range sorted ascending by compareTo. A miss returns -(insertion point
	 * + 1), where the insertion point is an absolute index; searching 4 in [1, 3, 5] moves low to
	 * 2 and returns -3.
	 */
	public static <T, V extends T> int binarySearch(T[] array, int fromIndex, int length, V value) {
      require.notNullArrayWithValidPosLength(array, fromIndex, length);
		int low = fromIndex;
		int high = fromIndex + length - 1;
		while (low <= high) {
			// The unsigned shift halves the sum correctly even when low + high overflows int.
			int mid = (low + high) >>> 1;
			int result = (((Comparable<Object>)array[mid]).compareTo(value));
			if (result < 0)
				low = mid + 1;
			else if (result > 0)
				high = mid - 1;
			else
				return mid; // key found
		}
		return -(low + 1);  // key not found.
	}

	public static <T> void reverse(T[] array) {

		// Swaps pairs working inward from both ends; with an odd length, the middle element stays
		// in place.
		for (int i = 0, half = array.length / 2, j = array.length - 1; i < half; i++, j--) {
			final T previous = array[j];
			array[j] = array[i];
			array[i] = previous;
		}
	}

	public static <T, E extends Throwable> boolean isTrueForAny(T[] array, int fromIndex, int length, Predicate<T, E> predicated) throws E {
		require.notNullArrayWithValidPosLength(array, fromIndex, length);
		for (int i = fromIndex, end = fromIndex + length; i < end; i++) {
			if (predicated.test(array[i]))
				return true;
		}
		return false;
	}

	/*
	Compares two arrays element by element; the elements must implement java.lang.Comparable.
	Null elements sort before non null elements. When all compared elements are equal,
	the shorter array sorts first.
	*/

	public static int compare(Object[] a, Object[] b) {
		// The common prefix is compared first; [1, 2] against [1, 2, 3] ties there, and the
		// shorter array then returns -1.
		final int length = Math.min(a.length, b.length);
		for (int i = 0; i < length; i++) {
			final Comparable<Object> left = (Comparable<Object>)a[i];
			final Object right = b[i];
			if (!ObjectUtils.same(left, right))
				if (left == null)
					return -1;
				else if (right == null)
					return +1;
				else {
					int result = left.compareTo(right);
					if (result != 0)
						return result;
				}
		}
		if (a.length < b.length)
			return -1;
		else if (a.length > b.length)
			return +1;
		else
			return 0;
	}

	public static <T, E extends Throwable> void forEach(T[] array, Consumer<T, E> consumer) throws E {
		for (int i = 0; i < array.length; i++)
			consumer.accept(array[i]);
	}

	/**
	 * Calls function for indices 0 to count - 1 and passes each result to consumer in order; a
	 * count of zero or less does nothing.
	 */
	public static <T, E extends Throwable> void forEach(IntFunction<T, E> function, int count, Consumer<T, E> consumer) throws E {
		for (int i = 0; i < count; i++)
			consumer.accept(function.apply(i));
	}

	public static <T, E extends Throwable> void forEachReverse(T[] array, Consumer<T, E> consumer) throws E {
		for (int i = array.length - 1; i >= 0; i--)
			consumer.accept(array[i]);
	}

	public static <T, E extends Throwable> void forEachWithIndex(T[] array, ObjIntConsumer<T, E> consumer) throws E {
		for (int i = 0; i < array.length; i++)
			consumer.accept(array[i], i);
	}

	/**
	 * Passes only the elements that satisfy the predicate to consumer, in index order.
	 */
	public static <T, E1 extends Throwable, E2 extends Throwable> void forEachWhere(T[] array, Predicate<T, E1> predicate, Consumer<T, E2> consumer) throws E1, E2 {
		for (T element: array)
			if (predicate.test(element))
				consumer.accept(element);
	}

	public static <T, E1 extends Throwable, E2 extends Throwable> void forEachReverseWhere(T[] array, Predicate<T, E1> predicate, Consumer<T, E2> consumer) throws E1, E2 {
		for (int i = array.length - 1; i >= 0; i--) {
			T element = array[i];
			if (predicate.test(element))
				consumer.accept(element);
		}
	}

	/**
	 * Stops at the first matching element by throwing the exception that messageTransform builds
	 * from messageFunction's text for that element; if nothing matches, it returns normally.
	 */
	public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> void forEachWhereThrow(T[] array, Predicate<T, E1> predicate, Function<String, E2, E2> messageTransform, Function<T, String, E3> messageFunction) throws E1, E2, E3 {
		for (T element: array)
			if (predicate.test(element))
				throw messageTransform.apply(messageFunction.apply(element));
	}

	/**
	 * This overload passes each match to consumer instead of throwing itself, so any throwing is
	 * left to consumer.
	 */
	public static <T, E extends Throwable> void forEachWhereThrow(T[] array, Predicate<T, E> predicate, Consumer<T, E> consumer) throws E {
		for (T element: array)
			if (predicate.test(element))
				consumer.accept(element);
	}

   public static <T> void fillWithNull(T[] array) {
      for (int i = 0; i < array.length; i++)
         array[i] = null;
   }

   /**
    * Calls supplier once per slot in index order and returns the same array it filled.
    */
   public static <T, E extends Throwable> T[] fill(T[] array, Supplier<T, E> supplier) throws E {
      for (int i = 0; i < array.length; i++)
         array[i] = supplier.get();
      return array;
   }

	/**
	 * When predicate(best, current) returns true, current becomes the new best, so the earlier
	 * element stays unless the predicate prefers the later one. An empty array gives null.
	 */
	public static <T, E extends Throwable> T getBest(T[] array, BiPredicate<T, T, E> predicate) throws E {
		if (array.length == 0)
			return null;
		T best = array[0];
		for (int i = 1; i < array.length; i++) {
			T current = array[i];
			if (predicate.test(best, current))
				best = current;
		}
		return best;
	}

	/**
	 * A null return cannot tell "no match" apart from a matching null element.
	 */
	public static <T, E extends Throwable> T getFirst(T[] array, Predicate<T, E> predicate) throws E {
		require.notNull(array);
		for (T element: array)
			if (predicate.test(element))
				return element;
		return null;
	}

	public static <T, E extends Throwable> int indexOfFirstMatch(T[] array, Predicate<T, E> predicate) throws E {
		require.notNull(array);
		for (int i = 0; i < array.length; i++)
			if (predicate.test(array[i]))
				return i;
		return -1;
	}

	public static <T, E extends Throwable> boolean anyMatch(T[] array, Predicate<T, E> predicate) throws E {
		require.notNull(array);
		for (T element: array)
			if (predicate.test(element))
				return true;
		return false;
	}

	/**
	 * The extra argument is passed unchanged as the first predicate input for every element.
	 */
	public static <T, P, E extends Throwable> boolean anyMatch(T[] array, P type, BiPredicate<P, T, E> predicate) throws E {
		for (T element: array)
			if (predicate.test(type, element))
				return true;
		return false;
	}

	/**
	 * An empty array gives true because no element can fail.
	 */
	public static <T, E extends Throwable> boolean allMatch(T[] array, Predicate<T, E> predicate) throws E {
		require.notNull(array);
		for (T element: array)
			if (!predicate.test(element))
				return false;
		return true;
	}

	public static <T> T getFirst(T[] array) {
		if (array.length == 0)
			return null;
		else
			return array[0];
	}

	/**
	 * Get first element of array or defaultValue iff the array is empty or the element is null
	 */
	public static <T> T first(T[] array, T defaultValue) {
		if (array.length == 0)
			return defaultValue;
		else {
			T element = array[0];
			return element == null ? defaultValue : element;
		}
	}

	/**
	 * Merges ascending arrays into one ascending array by repeated calls to moveCursors; the
	 * buffer starts with the first array's type and length, grows as needed and is trimmed to the
	 * count. For [1, 3] and [1, 2], the calls yield 1, 2, 3 and then null, giving [1, 2, 3], with
	 * the shared 1 emitted once. Passing no arrays gives null.
	 */
	public static <T extends Comparable<T>> T[] mergeSortedArrays(T[]... arrays) {
		if(arrays.length == 0)
			return null;

		T[] result = ObjectArrayUtils.newInstance(arrays[0], arrays[0].length);
		int[] cursors = new int[arrays.length];
		// A cursor of -1 marks an array not yet started, and a cursor equal to the array length
		// marks one that is exhausted.
		Arrays.fill(cursors, -1);
		int length = 0;
		T t = null;
		// A null from moveCursors means no array has an element left, which ends the merge.
		while ((t = moveCursors(cursors, arrays, t)) != null) {
			if (result.length == length)
				result = ensureCapacity(result, length + 1);
			result[length++] = t;
		}
		return resize(result, length);

	}

	/**
	 * Advances, in place, every cursor whose current element equals the last emitted value t, then
	 * returns the smallest current element among the arrays that are not exhausted. On the first
	 * call, t is null and each not-yet-started cursor moves from -1 to 0.
	 */
	private static <T extends Comparable<T>> T  moveCursors(int[] cursors, T[][] x, T t) {
		T m = null;
		for (int i = 0; i < x.length; i++) {
			T[] array = x[i];
			int cursor = cursors[i];
			T v;
			if (cursor == array.length)
				continue;
			v = cursor == -1 ? null : array[cursor];
			if (Objects.equals(v, t)) {
				cursors[i] = ++cursor;
				if (cursor == array.length)
					continue;
				v = array[cursor];
			}
			if (m == null || (ObjectUtils.compare(v, m) < 0))
				m = v;
		}
		return m;
	}

	/**
	 * Null elements are skipped and never passed to function, and the int sum wraps silently on
	 * overflow.
	 */
	public static <T, E extends Throwable> int sumInts(T[] array, ToIntFunction<T, E> function) throws E {
		int result = 0;
		for (T element: array)
			if (element != null)
				result += function.applyAsInt(element);
		return result;
	}


	/**
	 * An empty array returns Long.MAX_VALUE, the starting value.
	 */
	public static <T, E extends Throwable> long getMinLong(T[] array, ToLongFunction<T, E> function) throws E {
		long min = Long.MAX_VALUE;
		for (T element: array)
			min = Math.min(min, function.applyAsLong(element));
		return min;
	}

	/**
	 * An empty array returns Long.MIN_VALUE, the starting value.
	 */
	public static <T, E extends Throwable> long getMaxLong(T[] array, ToLongFunction<T, E> function) throws E {
		long max = Long.MIN_VALUE;
		for (T element: array)
			max = Math.max(max, function.applyAsLong(element));
		return max;
	}

	/**
	 * Unlike sumInts, this passes null elements to function.
	 */
	public static <T, E extends Throwable> long sumLongs(T[] array, ToLongFunction<T, E> function) throws E {
		long result = 0;
		for (T element: array)
			result += function.applyAsLong(element);
		return result;
	}

	/**
	 * A null array or an index past the end gives null; a negative index reaches the array access
	 * and throws ArrayIndexOutOfBoundsException.
	 */
	public static <T> T get(T[] array, int index) {
		if (array == null)
			return null;
		if (index >= array.length)
			return null;
		return array[index];
	}
}
