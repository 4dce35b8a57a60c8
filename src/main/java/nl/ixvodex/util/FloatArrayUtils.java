package nl.ixvodex.util;

import java.util.Arrays;

import nl.ixvodex.util.function.FloatFunction;
import nl.ixvodex.util.function.FloatPredicate;

import sun.misc.Unsafe;

/** Provides utility methods for single precision floating point arrays.*/
public final class FloatArrayUtils
{
	public static final float[] EMPTY_ARRAY = new float[0];

	public static float[] copyOf(float[] array) {
		return Clasz.floats.copyOfArray(array);
	}

	private FloatArrayUtils()
	{
	}

	/**
	 * Returns true if the specified 2 dimensional floating point arrays have equal length dimensions,
	 * and the corresponding 1 dimensional <code>float</code> arrays have floating point elements
	 * that represent the same numerical value.
	 */
	public static boolean equals( final float[][] arrays, final float[][] others )
	{
		if ( arrays == null && others == null ) return true;
		if ( arrays == null || others == null ) return false;
		if ( arrays.length != others.length ) return false;
		for ( int index = 0; index < arrays.length; index++ )
			if ( !Arrays.equals( arrays[index], others[index] ) ) return false;
		return true;
	}

	/**
	 * Returns true if the specified <code>float</code> arrays represent the same numerical values
	 * at the provided length and offset.
	 */
	public static boolean equals( final float[] array, final int start, final int length,
								   final float[] other, final int otherStart, final int otherLength )
	{
		if ( array == null && other == null ) return true;
		if ( array == null || other == null ) return false;

		Arguments.require.notNullArrayWithValidPosLength( array, start, length )
				.notNullArrayWithValidPosLength( other, otherStart, otherLength );

		if ( length != otherLength ) return false;
		// The same array at the same start is equal to itself without comparing any elements.
		if ( array == other && start == otherStart ) return true;

		int index = start;
		int otherIndex = otherStart;
		for ( final int end = start + length; index < end; index++, otherIndex++ )
			if ( !MathUtils.equals( array[index], other[otherIndex] ) ) return false;

		return true;
	}

	/**
	 * Returns <code>true</code> if the specified <code>float</code> arrays represent the same numerical values
	 * at the provided length and offset, where values that lie within the <code>tolerance</code> are
	 * also regarded as equal.
	 */
	public static boolean equals( final float[] array, final int start, final int length,
								   final float[] other, final int otherStart, final int otherLength,
								   final float tolerance )
	{
		if ( array == null && other == null ) return true;
		if ( array == null || other == null ) return false;

		Arguments.require.notNullArrayWithValidPosLength( array, start, length )
				.notNullArrayWithValidPosLength( other, otherStart, otherLength );

		if ( length != otherLength ) return false;
		if ( array == other && start == otherStart ) return true;

		int index = start;
		int otherIndex = otherStart;
		for ( final int end = start + length; index < end; index++, otherIndex++ )
			if ( !MathUtils.equals( array[index], other[otherIndex], tolerance ) ) return false;

		return true;
	}

	/**
	 * Returns <code>true</code> iff the specified <code>array</code> contains the specified <code>value</code>.
	 */
	public static boolean contains( final float[] array, final float value )
	{
		return indexOf( array, value ) != -1; // not optimized for sorted arrays
	}

	public static boolean containsNaN( final float[] array )
	{
		return indexOfNaN( array ) != -1;
	}

	public static boolean containsNonNaN( final float[] array )
	{
		return indexOfNonNaN( array ) != -1;
	}

	public static boolean containsNonNaN( final float[] array, final int start, final int length )
	{
		return indexOfNonNaN( array, start, length ) != -1;
	}

	public static boolean containsInfinite( final float[] array )
	{
		// A null array returns false here, while the other search methods dereference the array.
		if ( array == null ) return false;
		for ( final float element : array ) if ( Float.isInfinite( element ) ) return true;
		return false;
	}

	public static int indexOf( final float[] array, final float value )
	{
		return indexOf( array, 0, array.length, value );
	}

	public static int indexOf( final float[] array, final int start, final int length, final float value )
	{
		Arguments.require.notNullArrayWithValidPosLength( array, start, length );

		// NaN is matched with isNaN because == is never true for NaN. A value of 0.0f also matches
		// -0.0f.
		if ( Float.isNaN( value ) )
		{
			for ( int index = start, end = start + length; index < end; index++ )
				if ( Float.isNaN( array[index] ) ) return index;
		}
		else
		{
			for ( int index = start, end = start + length; index < end; index++ )
				if ( array[index] == value ) return index;
		}

		return -1;
	}

	public static int indexOfNaN( final float[] array )
	{
		return indexOfNaN( array, 0, array.length );
	}

	public static int indexOfNaN( final float[] array, final int start, final int length )
	{
		Arguments.require.notNullArrayWithValidPosLength( array, start, length );

		for ( int index = start, end = start + length; index < end; index++ )
			if ( Float.isNaN( array[index] ) ) return index;

		return -1;
	}

	public static boolean containsNaN( final float[] array, final int start, final int length )
	{
		return indexOfNaN( array, start, length ) != -1;
	}

	/** Counts NaN values in range (index>=start, index< start+length). */
	public static int countNaN( final float[] array, final int start, final int length )
	{
		Arguments.require.notNullArrayWithValidPosLength( array, start, length );

		int count = 0;
		for ( int index = start, end = start + length; index < end; index++ )
			if ( Float.isNaN( array[index] ) ) count++;

		return count;
	}

	/** Counts floating point values in range (index>=start, index< start+length). */
	public static int countNonNaN( final float[] array, final int start, final int length )
	{
		Arguments.require.notNullArrayWithValidPosLength( array, start, length );

		int count = 0;
		for ( int index = start, end = start + length; index < end; index++ )
			if ( !Float.isNaN( array[index] ) ) count++;

		return count;
	}

	public static int indexOfNonNaN( final float[] array )
	{
		return indexOfNonNaN( array, 0, array.length );
	}

	public static int indexOfNonNaN( final float[] array, final int start, final int length )
	{
		Arguments.require.notNullArrayWithValidPosLength( array, start, length );

		for ( int index = start, end = start + length; index < end; index++ )
			if ( !Float.isNaN( array[index] ) ) return index;

		return -1;
	}

	public static int countOfNonNaN( final float[] array, final int start, final int length )
	{
		Arguments.require.notNullArrayWithValidPosLength( array, start, length );

		int count = 0;
		for ( int index = start, end = start + length; index < end; index++ )
			if ( !Float.isNaN( array[index] ) ) count++;

		return count;
	}

	public static int binarySearchClosest( final float[] array, final float value )
	{
		if ( array.length == 0 ) return -1;
		if ( array.length == 1 ) return 0;

		final int binarySearch = Arrays.binarySearch( array, value );
		if ( binarySearch >= 0 ) return binarySearch;

		// Arrays.binarySearch encodes a miss as -(insertionPoint) - 1, which is decoded here.
		final int insertionPoint = -( binarySearch + 1 );
		if ( insertionPoint == array.length ) return array.length - 1;  // after last element
		if ( insertionPoint == 0 ) return 0; // before first element

		// Values exactly halfway between two elements resolve to the higher index. With {1, 3} and
		// 2, the result is index 1.
		if ( value - array[insertionPoint - 1] < array[insertionPoint] - value ) return insertionPoint - 1;
		else return insertionPoint;
	}

	public static int binarySearch( final float[] array, final int start, final int length, final float value, int hint )
	{
		// A negative hint is read as the result of an earlier miss and decoded to its insertion
		// point, so -4 becomes 3. The hint is then clamped into [start, start + length).
		if ( hint < 0 ) hint = -hint - 1;

		final int end = start + length;
		if ( hint < start ) hint = start;
		if ( hint >= end ) hint = end - 1;

		final float hintValue = array[hint];
		if ( hintValue == value ) return hint;

		// Only the hint and its direct neighbour are probed. If the value lies further away, the
		// full binary search over the range decides.
		if ( value < hintValue )
		{
			if ( hint == start ) return -hint - 1; // at first element

			final float previousValue = array[hint - 1];
			if ( previousValue == value ) return hint - 1;

			if ( value > previousValue ) return -hint - 1; // insertion point
		}
		else if ( value > hintValue )
		{
			final int next = hint + 1;
			if ( next == end ) return -next - 1; // after last element

			final float nextValue = array[next];
			if ( nextValue == value ) return next;

			if ( value < nextValue ) return -next - 1; // insertion point
		}

		// This point is reached when the value is NaN or lies beyond the probed neighbour.
		return binarySearch( array, start, length, value );
	}

	/**
	 * Searches array between start (inclusive) and start+length (non-inclusive).
	 * The array should be in ascending order.
	 *
	 * @param array  the array to search
	 * @param start  index of element with lowest value to include in search
	 * @param length number of elements to search
	 * @param value  value to search
	 * @return index of the search key, if it is contained in the array within the specified range;
	 *         otherwise, <code><i>(-(<i>insertion point</i>) - 1)</i></code>. The
	 *         <i>insertion point</i> is defined as the point at which the key would be inserted into the
	 *         array: the index of the first element in the range greater than the key,
	 *         or <code>start + length</code> if all elements in the range are less than the specified key.
	 *         Note that this guarantees that the return value will be &gt;= 0 if
	 *         and only if the key is found.
	 */
	public static int binarySearch( final float[] array, final int start, final int length, final float value )
	{
		Arguments.require.notNullArrayWithValidPosLength( array, start, length );

		int low = start;
		int high = start + length - 1;

		while ( low <= high )
		{
			int mid = ( low + high ) >>> 1;
			float midVal = array[mid];

			if ( midVal < value )
				low = mid + 1;
			else if ( midVal > value )
				high = mid - 1;
			else
				return mid; // value found
		}
		return -( low + 1 ); // value not found
	}

	// Stats

	public static int count( final float[] array, final float value )
	{
		int count = 0;
		if ( Float.isNaN( value ) )
		{
			for ( final float element : array ) if ( Float.isNaN( element ) ) count++;
		}
		else
		{
			for ( final float element : array ) if ( element == value ) count++;
		}

		return count;
	}

	public static int count( final float[] array, final int start, final int length, final double value )
	{
		Arguments.require.notNullArrayWithValidPosLength( array, start, length );

		int count = 0;
		// The float elements are widened exactly to double. A double value that no float can
		// represent, such as 0.1, therefore never matches.
		if ( Double.isNaN( value ) )
		{
			for ( int index = start, end = start + length; index < end; index++ )
				if ( Double.isNaN( array[index] ) ) count++;
		}
		else
		{
			for ( int index = start, end = start + length; index < end; index++ )
				if ( array[index] == value ) count++;
		}

		return count;
	}

	/**
	 * Returns array of indices of all occurrences of argument <code>value</code> in <code>array</code>.
	 * In case <code>value</code> is <code>NaN</code>, all indices of NaNs present in <code>array</code>
	 * will be returned.
	 *
	 * @param array array of values to be searched for <code>value</code>
	 * @param value value whose occurrences in <code>array</code> are to be found
	 * @return indices of occurrences
	 */
	public static int[] findAllIndices( final float[] array, final float value )
	{
		int[] indices = Clasz.ints.emptyArray();
		int count = 0;

		if ( Float.isNaN( value ) )
		{
			for ( int index = 0; index < array.length; index++ )
			{
				if ( Float.isNaN( array[index] ) )
				{
					// Capacity is ensured before each write, and the result is cut back to count
					// at the end.
					indices = Clasz.ints.ensureCapacity( indices, count, count + 1, -1 );
					indices[count++] = index;
				}
			}
		}
		else
		{
			for ( int index = 0; index < array.length; index++ )
			{
				if ( array[index] == value )
				{
					indices = Clasz.ints.ensureCapacity( indices, count, count + 1, -1 );
					indices[count++] = index;
				}
			}
		}

		return Clasz.ints.resizeArray( indices, count );
	}

	// Mutation

	/** Reverses the order of <code>array</code> elements in place. */
	public static void reverseOrder( final float[] array )
	{
		Arguments.require.notNull( array );
		if ( array.length == 1 ) return;

		// For odd lengths, the middle element stays in place. An empty array runs no swaps.
		final int half = array.length / 2;
		final int last = array.length - 1;

		float temp;
		for ( int index = 0; index < half; index++ )
		{
			temp = array[index];
			array[index] = array[last - index];
			array[last - index] = temp;
		}
	}

	/** Replaces all occurrences of <code>oldValue</code> in <code>array</code> by <code>newValue</code>. */
	public static void replace( final float[] array, final float oldValue, final float newValue )
	{
		Arguments.require.notNull( array );
		// NaN never compares equal with ==, so NaN is matched through replaceNaN instead.
		if ( Float.isNaN( oldValue ) )
		{
			replaceNaN( array, newValue );
			return;
		}
		// Because 0.0f == -0.0f, asking to swap one zero sign for the other changes nothing.
		if ( oldValue == newValue ) return;

		for ( int index = 0; index < array.length; index++ )
			if ( array[index] == oldValue )
				array[index] = newValue;
	}

	/** Replaces all NaNs in arguments <code>array</code> by argument <code>value</code>. */
	public static void replaceNaN( final float[] array, final float value )
	{
		Arguments.require.notNull( array );

		// Returns early only when value has exactly the canonical NaN bit pattern. NaNs with other
		// bit patterns are still written.
		if ( Float.floatToRawIntBits( value ) == Float.floatToRawIntBits( Float.NaN ) ) return;
		for ( int index = 0; index < array.length; index++ )
			if ( Float.isNaN( array[index] ) )
				array[index] = value;
	}

	/**
	 * end is an absolute exclusive index into array, not a length. other is read at the same
	 * offset, moved by otherStart - start.
	 */
	public static void replaceNaN( final float[] array, int start, final float[] other, int otherStart, final int end )
	{
		while ( start < end )
		{
			// Only NaN positions in array take the value from other; every other element is kept.
			if ( Float.isNaN( array[start] ) ) array[start] = other[otherStart];
			start++;
			otherStart++;
		}
	}

	/** Replaces all infinite values in arguments <code>array</code> by argument <code>value</code>. */
	public static void replaceInfinity( final float[] array, final float value )
	{
		Arguments.require.notNull( array );
		for ( int index = 0; index < array.length; index++ )
			if ( Float.isInfinite( array[index] ) )
				array[index] = value;
	}

	/**
	 * Replaces every element in the range defined by <code>start</code> and <code>length</code>
	 * that is contained in <code>gridValues</code> by <code>replacement</code>.
	 */
	public static void replace( final float[] array, final int start, final int length, final float[] gridValues, final float replacement )
	{
		Arguments.require.notNull( array ).notNull( gridValues );
		int end = start+length;
		for ( int index = start; index < end; index++ )
		{
			// Each element is looked up by a linear scan of gridValues. A NaN in gridValues
			// matches NaN elements.
			if ( contains( gridValues, array[index] ) )
			{
				array[index] = replacement;
			}
		}
	}

	public static void replace( final float[] array, final float valueMin, final float valueMax, final float replacement )
	{
		for ( int i = 0; i < array.length; i++ )
		{
			// Both bounds are inclusive. NaN elements fail both comparisons and are never
			// replaced.
			if ( valueMin <= array[i] && array[i] <= valueMax )
			{
				array[i] = replacement;
			}
		}
	}

	/** Returns the smallest value in <code>array</code>, ignoring NaNs. */
	public static float minSkipNaN( final float[] array )
	{
		return minSkipNaN( array, 0, array.length );
	}

	/** Returns the smallest value in the <code>array</code> range defined by <code>start</code> and <code>length</code>,
	 * ignoring NaN values.
	 */
	public static float minSkipNaN( final float[] array, final int start, final int length )
	{
		// NaN elements fail every comparison and are skipped by that alone. An empty range, an
		// all-NaN range, or a range holding only +infinity returns NaN.
		float min = Float.POSITIVE_INFINITY;
		for ( int index = start, end = start + length; index < end; index++ )
		{
			final float element = array[index];
			if ( element < min )
				min = element;
		}

		if ( min == Float.POSITIVE_INFINITY ) return Float.NaN;
		return min;
	}

	public static FloatRange getMinMax( final float[] array, final int start, final int length )
	{
		float min = Float.POSITIVE_INFINITY;
		float max = Float.NEGATIVE_INFINITY;
		for ( int index = start, end = start + length; index < end; index++ )
		{
			final float element = array[index];
			if ( element < min )
				min = element;
			if ( element > max )
				max = element;
		}

		// An empty range, an all-NaN range, or a range holding only +infinity yields NaN for both
		// bounds.
		if ( min == Float.POSITIVE_INFINITY )
		{
			min = Float.NaN;
			max = Float.NaN;
		}

		return new FloatRange( min, max );
	}

	/** Returns the largest value in <code>array</code>, ignoring NaNs. */
	public static float maxSkipNaN( final float[] array )
	{
		return maxSkipNaN( array, 0, array.length );
	}

	/** Returns the largest value in the <code>array</code> range defined by <code>start</code> and <code>length</code>,
	 * ignoring NaN values.
	 */
	public static float maxSkipNaN( final float[] array, final int start, final int length )
	{
		Arguments.require.notNullArrayWithValidPosLength( array, start, length );

		float max = Float.NEGATIVE_INFINITY;
		for ( int index = start, end = start + length; index < end; index++ )
		{
			final float element = array[index];
			if ( element > max )
				max = element;
		}

		// An empty range, an all-NaN range, or a range holding only -infinity returns NaN.
		if ( max == Float.NEGATIVE_INFINITY ) return Float.NaN;
		return max;
	}

	/** Returns the sum of all values in <code>array</code>. */
	public static float sum( final float[] array )
	{
		return sum( array, 0, array.length );
	}

	/** Returns the sum of all values in the <code>array</code> range defined by <code>start</code> and <code>length</code>.
	 */
	public static float sum( final float[] array, final int start, final int length )
	{
		Arguments.require.notNullArrayWithValidPosLength( array, start, length );
		if ( length == 0 ) return 0;
		// The sum starts from the first element rather than 0, so a range of only -0.0 sums to
		// -0.0. Any NaN in the range makes the sum NaN.
		float sum = array[start];
		for ( int index = start + 1, end = start + length; index < end; index++ )
			sum += array[index];

		return sum;
	}

	public static float sumSkipNaN( final float[] array )
	{
		return sumSkipNaN( array, 0, array.length );
	}

	public static float sumSkipNaN( final float[] array, final int start, final int length )
	{
		Arguments.require.notNullArrayWithValidPosLength( array, start, length );

		// An empty or all-NaN range sums to 0.
		if ( length == 0 ) return 0;
		float sum = 0;
		for ( int index = start, end = start + length; index < end; index++ )
			if ( !Float.isNaN( array[index] ) )
				sum += array[index];

		return sum;
	}

	/** Returns the mean (normally called average) value of all numbers in <code>array</code>. */
	public static float mean( final float[] array )
	{
		return mean( array, 0, array.length );
	}

	/** Returns the mean (normally called average) value of all numbers in defined range within <code>array</code>. */
	public static float mean( final float[] array, final int start, final int length )
	{
		// An empty range gives NaN instead of dividing by zero.
		if ( length == 0 ) return Float.NaN;
		return sum( array, start, length ) / length;
	}

	/** Returns the mean value of all values in <code>array</code>, ignoring NaNs. */
	public static float meanSkipNaN( final float[] array )
	{
		return meanSkipNaN( array, 0, array.length );
	}

	/** Returns the mean value of all values in the <code>array</code> range defined by <code>start</code> and <code>length</code>,
	 * ignoring NaN values.
	 */
	public static float meanSkipNaN( final float[] array, final int start, final int length )
	{
		Arguments.require.notNullArrayWithValidPosLength( array, start, length );

		float sum = 0;
		int count = 0;
		for ( int i = start, end = start + length; i < end; i++ )
		{
			final float element = array[i];
			if ( !Float.isNaN( element ) )
			{
				sum += element;
				count++;
			}
		}

		// An empty or all-NaN range gives NaN.
		if ( count == 0 ) return Float.NaN;
		return sum / count;
	}


	/**
	 * Each element must be greater than its preceding element (element[i] > element[i-1]).
 	 */
	public static boolean isAscending( final float[] array )
	{
		if ( array.length <= 1 ) return true;
		float previous = array[0];
		for ( int index = 1; index < array.length; index++ )
		{
			final float element = array[index];
			if ( element <= previous )
				return false;
			previous = element;
		}
		return true;
	}

	/**
	 * Each element must be greater than or equal to its preceding element (element[i] >= element[i-1]).
	 */
	public static boolean isSortedAscending( final float[] array )
	{
		if ( array.length <= 1 ) return true;
		float previous = array[0];
		for ( int index = 1; index < array.length; index++ )
		{
			final float element = array[index];
			if ( element < previous )
				return false;
			previous = element;
		}
		return true;
	}

	/**
	 * Each element must be smaller than or equal to its preceding element (element[i] <= element[i-1])
	 */
	public static boolean isSortedDescending( final float[] array )
	{
		if ( array.length <= 1 ) return true;
		float previous = array[0];
		for ( int index = 1; index < array.length; index++ )
		{
			final float element = array[index];
			if ( element > previous )
				return false;
			previous = element;
		}
		return true;
	}

	/**
	 * Indices may repeat and their order is kept in the result.
	 */
	public static float[] select( final float[] array, final int[] indices )
	{
		if ( indices.length == 0 )
			return Clasz.floats.emptyArray();
		final float[] selected = new float[indices.length];
		for ( int j = 0; j < selected.length; j++ )
			selected[j] = array[indices[j]];
		return selected;
	}

	public static float[] remove( final float[] array, final int[] indices )
	{
		Arguments.require.notNull( array ).notNull( indices );
		if ( array.length == 0 ) return Clasz.floats.emptyArray();
		if ( indices.length == 0 ) return array;

		// Kept elements hold 0 in marks and removed ones hold -1.
		final int[] marks = new int[array.length];

		final int count = createMarkedIndices( indices, array.length, marks );
		// check if all elements are to be removed
		if ( count == array.length ) return Clasz.floats.emptyArray();
		final float[] result = new float[array.length - count];

		// copy the elements of array that are not marked for removal to result array
		int index = 0;
		for ( int i = 0; i < marks.length; i++ )
		{
			if ( marks[i] != -1 ) result[index++] = array[i];
		}

		return result;
	}

	private static int createMarkedIndices( final int[] indices, final int arrayLength, final int[] marks )
	{
		int count = 0;
		for ( final int index : indices )
		{
			// Indices outside the array are ignored and do not add to the removal count.
			if ( index >= 0 && index <= arrayLength - 1 && marks[index] != -1 )
			{
				marks[index] = -1; // indices are to be removed, rest are kept
				++count;
			}
		}
		return count;
	}

	public static long getInterpolatedValueY( final float[] xs, final long[] ys, final float x )
	{
		Arguments.require.notNull( xs )
				.notNullAndLengthOf( xs.length, ys );

		assert isAscending( xs );
		final int binarySearch = Arrays.binarySearch( xs, x );
		if ( binarySearch >= 0 ) return ys[binarySearch];

		final int insertionPoint = -( binarySearch + 1 );
		if ( insertionPoint == 0 )
		{
			return ys[0];
		}
		else if ( insertionPoint == xs.length )
		{
			return ys[ys.length - 1];
		}

		final float x1 = xs[insertionPoint - 1];
		final float x2 = xs[insertionPoint];

		final float y1 = ys[insertionPoint - 1];

		// The interpolation is done in float and then truncated toward zero by the cast to long.
		return (long)( y1 + ( x - x1 ) / ( x2 - x1 ) * ( ys[insertionPoint] - y1 ) );
	}

	public static float getInterpolatedValueY( final float[] xs, final float[] ys, final float x )
	{
		return getInterpolatedValueY( xs, ys, x, true );
	}

	public static float getInterpolatedValueYWithNoCheck( final float[] xs, final float[] ys, final float x )
	{
		return getInterpolatedValueY( xs, ys, x, true, true, true );
	}

	public static float getInterpolatedValueY( final float[] xs, final float[] ys, final float x, final boolean returnEdgeValuesOutsideRange )
	{
		return getInterpolatedValueY( xs, ys, x, false, returnEdgeValuesOutsideRange, returnEdgeValuesOutsideRange );
	}

	public static float getInterpolatedValueY( final float[] xs, final float[] ys, final float x,
	                                            final boolean skipAscendcingCheck,
	                                            final boolean returnFirstWhenbelowRange,
	                                            final boolean returnLastXWhenAboveRange )
	{
		Arguments.require.notNull( xs )
				.notNullAndLengthOf( xs.length, ys );

		// The ascending check runs only when assertions are enabled.
		assert skipAscendcingCheck || isAscending( xs );
		final int binarySearch = Arrays.binarySearch( xs, x );
		if ( binarySearch >= 0 ) return ys[binarySearch];

		final int insertionPoint = -( binarySearch + 1 );
		// Below the first x, the result is ys[0] or NaN, and above the last x it is the last y or
		// NaN, depending on the flags.
		if ( insertionPoint == 0 )
		{
			if ( returnFirstWhenbelowRange )
				return ys[0];
			else
				return Float.NaN;
		}
		else if ( insertionPoint == xs.length )
		{
			if ( returnLastXWhenAboveRange )
				return ys[ys.length - 1];
			else
				return Float.NaN;
		}

		// Linear interpolation between the bracketing points. With xs {0, 10}, ys {0, 100} and x
		// 2.5, the result is 25.
		final float x1 = xs[insertionPoint - 1];
		final float x2 = xs[insertionPoint];

		final float y1 = ys[insertionPoint - 1];

		return y1 + ( x - x1 ) / ( x2 - x1 ) * ( ys[insertionPoint] - y1 );
	}

	public static float getInterpolatedValue( final float[] array, final double position, final int length )
	{
		Arguments.require.notNull( array );

		if ( length == 0 ) return Float.NaN;
		// The position is a fractional index bounded by length, not by array.length. Position 2.25
		// with array[2] = 4 and array[3] = 8 gives 5.0.
		final int floor = MathUtils.floor( position );
		if ( floor < 0 ) return array[0];
		// Positions whose upper neighbour would reach length or beyond return the last element.
		if ( position + 1 >= length ) return array[length - 1];

		final float value = array[floor];
		return (float)( value + ( position - floor ) * ( array[floor + 1] - value ) );
	}

	public static ArraySegmentIterator createRangeSegmentIterator( final float[] array, final int pos, final int length, final FloatRange range )
	{

		Arguments.require.notNullArrayWithValidPosLength( array, pos, length );

		final int startPos = range.indexOfInRange( array, pos, length );
		if ( startPos == -1 )
		{
			return ArraySegmentIterator.EMPTY;
		}

		// next() returns the start of the next run of consecutive in-range elements, and length()
		// returns that run's length. next() returns -1 once no run is left, and length() is 0
		// before the first call. With range [0,10] and elements {5,20,6,7}, the calls return 0
		// (length 1), then 2 (length 2), then -1.
		return new ArraySegmentIterator()
		{
			private int currentPos = startPos;
			private int currentLength = 0;

			@Override
			public int next()
			{
				if ( currentPos == -1 ) return -1;

				// After the first run, the search resumes just past the run that was last
				// returned.
				if ( currentLength != 0 )
				{
					currentPos = range.indexOfInRange( array, currentPos + currentLength, pos + length - currentPos - currentLength );
					if ( currentPos == -1 ) return -1;
				}

				final int indexOfOutOfRange = range.indexOfOutOfRange( array, currentPos, pos + length - currentPos );
				// The run reaches the end of the range, so currentPos is set to -1 and the
				// following call ends the iteration.
				if ( indexOfOutOfRange == -1 )
				{
					currentLength = pos + length - currentPos;
					final int currentPos = this.currentPos;
					this.currentPos = -1;
					return currentPos;
				}
				else
				{
					currentLength = indexOfOutOfRange - currentPos;
					return currentPos;
				}
			}

			@Override
			public int length()
			{
				return currentLength;
			}
		};
	}


	/** Returns the {@link Float} object corresponding to the argument float <code>array</code> */
	public static Float[] box( final float[] array )
	{
		Arguments.require.notNull( array );
		final Float[] boxed = new Float[array.length];
		for ( int i = 0; i < array.length; i++ ) boxed[i] = array[i];
		return boxed;
	}

	/** Returns the <code>float</code> values corresponding to the argument {@link Float} <code>array</code> */
	public static float[] unbox( final Float[] array )
	{
		Arguments.require.notNull( array );
		final float[] unboxed = new float[array.length];
		// A null element throws NullPointerException on unboxing; the nullValue overload avoids
		// this.
		for ( int i = 0; i < array.length; i++ ) unboxed[i] = array[i];
		return unboxed;
	}

	/**
	 * Returns the <code>float</code> values corresponding to the argument {@link Float} <code>array</code>.
	 * Unboxes <code>null</code> values to the specified <code>nullValue</code>
	 */
	public static float[] unbox( final Float[] array, final float nullValue )
	{
		Arguments.require.notNull( array );
		final float[] unboxed = new float[array.length];
		for ( int i = 0; i < array.length; i++ )
		{
			final Float f = array[i];
			unboxed[i] = f == null ? nullValue : f;
		}
		return unboxed;
	}

	/**
	 * Returns a String array with the string representations of argument elements.
	 */
	public static String[] toStringArray( final float[] array )
	{
		Arguments.require.notNull( array );
		final String[] strings = new String[array.length];
		for ( int i = 0; i < strings.length; i++ )
			strings[i] = Float.toString( array[i] );
		return strings;
	}

	/**
	 * Returns <code>array</code> resized to the specified <code>newLength</code>.
	 */
	public static float[] resize( final float[] array, final int newLength )
	{
		return Clasz.floats.resizeArray( array, newLength );
	}

	/** Copies the specified source array to specified target array. */
	public static void copy( final float[] array, final float[] target )
	{
		Arguments.require.notNull( array ).notNullAndLengthOf( array.length, target );
		arraycopy( array, 0, target, 0, array.length );
	}

	public static void copySkipNaN( final float[] array, final float[] target )
	{
		Arguments.require.notNull( array ).notNullAndLengthOf( array.length, target );
		arraycopySkipNaN( array, 0, target, 0, array.length );
	}

	/** Copies the specified source <code>array</code> to specified <code>target</code> array in such a way, that
	 * each element x in <code>array</code> is transformed by <code>function</code> and the
	 * value x' = function(x) is copied into <code>target</code> array.
	 *
	 * @throws E if thrown by <code>function.apply(x)</code> call while processing an element of the source
	 *           <code>array</code>
	 */
	public static <E extends Throwable> void copy( final float[] array, final float[] target, final FloatFunction<E> function ) throws E
	{
		Arguments.require.notNull( array ).notNullAndLengthOf( array.length, target );
		for ( int i = 0; i < array.length; i++ ) target[i] = function.apply( array[i] );
	}

	/** Returns a new <code>float</code> array which is a concatenation of elements from
	 * argument <code>array</code> and <code>other</code> array. A <code>null</code> argument is treated as empty.
	 * If both of arguments are <code>null</code> method returns <code>null</code>.
	 */
	public static float[] join( final float[] array, final float[] other )
	{
		// Two null arguments give null, not an empty array.
		if ( array == null && other == null ) return null;
		if ( array == null ) return Clasz.floats.copyOfArray( other );
		if ( other == null ) return Clasz.floats.copyOfArray( array );

		final float[] joined = new float[array.length + other.length];
		arraycopy( array, 0, joined, 0, array.length );
		arraycopy( other, 0, joined, array.length, other.length );
		return joined;
	}

	/**
	 * Returns a new array with elements of specified <code>arrays</code>. <code>null</code> members
	 * of <code>arrays</code> are skipped.
	 */
	public static float[] join( final float[][] arrays )
	{
		Arguments.require.notNull( arrays );

		// countElements skips nulls the same way as the loop below, so the offsets fill the result
		// exactly.
		final float[] joined = new float[countElements( arrays )];

		int offset = 0;
		for ( final float[] part : arrays )
		{
			if ( part == null ) continue;
			arraycopy( part, 0, joined, offset, part.length );
			offset += part.length;
		}

		return joined;
	}

	/**
	 * Splits <code>array</code> into equal size arrays. The last array has the
	 * remaining elements in <code>array</code>.
	 *
	 * @param array array to be split
	 * @param size  length of each split chunk
	 * @return array of arrays
	 */
	public static float[][] split( final float[] array, final int size )
	{
		Arguments.require.notNull( array );
		// When the array fits in one chunk, the array itself is returned as the only group.
		if ( array.length <= size )
		{
			return new float[][] { array };
		}

		// For length 10 and size 4, this gives groups of 4, 4 and 2.
		final int quotien = array.length / size;
		final int remainder = array.length % size;
		int groupcount = quotien;
		if ( remainder != 0 ) groupcount++;

		final float[][] groups = new float[groupcount][];
		final int fullGroupCount = array.length / size;
		for ( int iG = 0; iG < fullGroupCount; iG++ )
		{
			final float[] group = new float[size];
			arraycopy( array, iG * size, group, 0, size );
			groups[iG] = group;
		}
		if ( remainder != 0 )
		{
			final float[] group = new float[remainder];
			arraycopy( array, ( groupcount - 1 ) * size, group, 0, remainder );
			groups[groupcount - 1] = group;
		}

		return groups;
	}

	/** Returns sum of lengths of non-null members of specified array. */
	public static int countElements( final float[][] arrays )
	{
		Arguments.require.notNull( arrays );

		int count = 0;
		for ( final float[] array : arrays )
			if ( array != null )
				count += array.length;

		return count;
	}

	public static void arraycopy( final float[] src, final int srcPos, final float[] dest, final int destPos,
								   final int length )
	{
		if ( length > 10 )
		{
			System.arraycopy( src, srcPos, dest, destPos, length );
			return;
		}

		// When copying forward inside the same array, the elements are copied from the back.
		// Otherwise source elements would be overwritten before they are read. This matches the
		// System.arraycopy semantics used for copies longer than 10 elements.
		if ( src == dest && destPos > srcPos )
		{
			for ( int i = srcPos + length - 1, j = destPos + length - 1; i >= srcPos; i--, j-- )
				dest[j] = src[i];
		}
		else
		{
			for ( int i = srcPos, j = destPos, end = srcPos + length; i < end; i++, j++ )
				dest[j] = src[i];
		}
	}

	public static void arraycopySkipNaN( final float[] src, final int srcPos, final float[] dest, final int destPos,
										  final int length )
	{
		// NaN source elements leave the matching target element unchanged.
		for ( int i = srcPos, j = destPos, end = srcPos + length; i < end; i++, j++ )
			if ( !Float.isNaN( src[i] ) ) dest[j] = src[i];
	}

	/**
	 * The Unsafe instance is read reflectively from its private static field theUnsafe. It is used
	 * only by clear for large ranges.
	 */
	private static final sun.misc.Unsafe UNSAFE = ExceptionUtils.uncheck( () ->
			(Unsafe)ReflectionUtils.getStatic( sun.misc.Unsafe.class.getDeclaredField( "theUnsafe" ) ) );

	public static void clear( final float[] array )
	{
		clear( array, 0, array.length );
	}

	public static void clear( final float[] array, final int start, final int length )
	{
		// Up to a million elements are zeroed in a loop, where ordinary array indexing rejects bad
		// bounds. Larger ranges are zeroed as raw memory through UNSAFE.
		if ( length <= 1_000_000 ) // small ranges are cleared in a loop, large ones through Unsafe
		{
			for ( int i = start, end = start + length; i < end; i++ )
				array[i] = 0;
			return;
		}
		if ( start < 0 ) throw new IllegalArgumentException();
		if ( start + length > array.length ) throw new IllegalArgumentException();
		// Unsafe.setMemory does no bounds checking, so the two checks above are what keep this
		// write inside the array. The offsets are computed in long at 4 bytes per element, so a
		// start of 600,000,000 gives 2,400,000,000 without int overflow.
		UNSAFE.setMemory( array, sun.misc.Unsafe.ARRAY_FLOAT_BASE_OFFSET + start * 4L, length * 4L, (byte)0 );
	}

	public static void reverse( final float[] array )
	{
		reverse( array, 0, array.length );
	}

	public static void reverse( final float[] array, final int start, final int length )
	{
		Arguments.require.notNullArrayWithValidPosLength( array, start, length );

		int i = start;
		// Swaps stop at the middle, so for odd lengths the centre element stays in place.
		int middle = start + length / 2;
		int j = start + length - 1;
		while ( i < middle )
		{
			float temp = array[j];
			array[j] = array[i];
			array[i] = temp;
			i++;
			j--;
		}
	}

	// NedStat

	public static float percentile( final float[] array, final int start, final int length, final int level )
	{
		if ( length == 0 ) return Float.NaN;

		// The position is a 1-based rank over length + 1 slots. For length 10 and level 25, pos is
		// 2.75, so the result is element 2 plus 0.75 of the step to element 3. The range is read
		// as already sorted and is not sorted here.
		final double pos = (double)level / 100d * ( length + 1 );
		final int intPos = (int)pos;

		// Ranks below 1 clamp to the first element, and ranks of length or more clamp to the last.
		if ( intPos < 1 ) return array[start];
		if ( intPos >= length ) return array[start + length - 1];
		final float value = array[start + intPos - 1];
		return (float)( value + ( pos - intPos ) * ( array[start + intPos] - value ) );
	}

	public static float median( final float[] a, final int i, final int n )
	{
		if ( n == 0 ) return Float.NaN;

		// For n = 5, this returns a[i + 2]. For n = 4, it averages a[i + 1] and a[i + 2]. The
		// range must already be sorted.
		final int j = i + n / 2;
		if ( n % 2 != 0 )
			return a[j];
		else
			return ( a[j - 1] + a[j] ) / 2.0f;
	}

	public static float stdevSkipNaN( final float[] array, final float mean )
	{
		return stdevSkipNaN( array, 0, array.length, mean );
	}

	/**
	 * Sample standard deviation ignoring NaNs; the divisor is samplesize-1.
	 */
	public static float stdevSkipNaN( final float[] arr, final int i, final int n, final float mean )
	{
		if ( n == 0 ) return Float.NaN;

		double deviationsum = 0;
		int samplesize = 0;
		for ( int j = i, end = i + n; j < end; j++ )
		{
			final float a = arr[j];
			if ( Float.isNaN( a ) ) continue;
			// The mean is supplied by the caller and is not computed here. Squared deviations are
			// summed in double.
			final double dev = ( a - mean );
			deviationsum += ( dev * dev );
			samplesize++;
		}

		// At least two non-NaN samples are needed for the n - 1 divisor.
		if ( samplesize < 2 )
		{
			return Float.NaN;
		}
		else
		{
			return (float)Math.sqrt( deviationsum / (float)( samplesize - 1 ) );
		}
	}

	public static float stdev( final float[] array, final float mean )
	{
		return stdev( array, 0, array.length, mean );
	}

	/**
	 * Sample standard deviation; the divisor is samplesize-1.
	 */
	public static float stdev( final float[] arr, final int i, final int n,final  float mean )
	{
		// Fewer than two samples give NaN, because the divisor is n - 1.
		if ( n < 2 ) return Float.NaN;

		double deviationsum = 0;
		for ( int j = i, end = i + n; j < end; j++ )
		{
			final float a = arr[j];
			final double dev = ( a - mean );
			deviationsum += ( dev * dev );
		}

		return (float)Math.sqrt( deviationsum / (float)( n - 1 ) );
	}

	public static void applyUnitConversion( final float[] array, final int start, final int length, final float factor, final float offset )
	{
		// The identity conversion leaves the array untouched. For example, factor 1.8 with offset
		// 32 maps 100 to 212.
		if ( offset == 0f && factor == 1f )
		{
		}
		else if ( offset == 0f )
		{
			for ( int i = start, end = start + length; i < end; i++ )
				array[i] *= factor;
		}
		else
		{
			for ( int i = start, end = start + length; i < end; i++ )
				array[i] = array[i] * factor + offset;
		}
	}

	public static <E extends Throwable> float[] toArray( final float[] array, final FloatFunction<E> function ) throws E
	{
		final float[] result = new float[array.length];
		for ( int i = 0; i < result.length; i++ ) result[i] = function.apply( array[i] );
		return result;
	}

	public static void fill( final float[] array, final int start, final int length, final float value )
	{
		for ( int i = start, end = start + length; i < end; i++ )
			array[i] = value;
	}

	public static int argMaxSkipNaN( final float[] array )
	{
		return argMaxSkipNaN( array, 0, array.length );
	}

	public static int argMaxSkipNaN( final float[] array, final int start, final int length )
	{
		Arguments.require.notNullArrayWithValidPosLength( array, start, length );

		// Returns -1 when no element exceeds -infinity, which covers empty, all-NaN and all
		// -infinity ranges. On ties, the first index wins.
		float max = Float.NEGATIVE_INFINITY;
		int argMax = -1;
		for ( int index = start, end = start + length; index < end; index++ )
		{
			final float element = array[index];
			if ( element > max )
			{
				argMax = index;
				max = element;
			}
		}

		return argMax;
	}

	public static boolean equals( final float[] array, final float[] other, final float absoluteTolerance )
	{
		if ( array.length != other.length ) return false;
		for ( int i = 0; i < array.length; i++ )
			if ( !MathUtils.equals( array[i], other[i], absoluteTolerance ) )
				return false;
		return true;
	}

	public static <T, E extends Throwable> boolean allMatch( final float[] array, final FloatPredicate<E> predicate ) throws E	{
		Arguments.require.notNull( array );
		for ( final float each : array ) if ( !predicate.test( each ) ) return false;
		return true;
	}
}
