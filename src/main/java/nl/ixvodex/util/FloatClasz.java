/*
 * Float-specific helpers that create, resize, grow and copy float arrays and build unmodifiable
 * float lists from varargs. The conversion methods map each source element to a float, optionally
 * keep only values a predicate accepts, append them while growing the buffer through
 * ensureCapacity, and finally trim the buffer to the kept count with resizeArray. EMPTY_ARRAY is
 * the one zero-length result shared by newArray, resizeArray and copyOfArrayRange, so empty
 * results from these methods are the same instance.
 */
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.function.FloatPredicate;
import nl.ixvodex.util.function.ToFloatBiFunction;
import nl.ixvodex.util.function.ToFloatFunction;

@Immutable
public final class FloatClasz {

	/**
	 * Sharing one instance is harmless because a zero-length array has no elements to write.
	 */
	private static final float[] EMPTY_ARRAY = new float[0];

	FloatClasz() {
	}

	/**
	 * Float.BYTES is 4, the size of one float value.
	 */
	public long getShallowMemorySize() {
		return Float.BYTES;
	}

	public float[] emptyArray() {
		return EMPTY_ARRAY;
	}

	/**
	 * A size of 0 returns the shared empty array; a negative size makes new float[] throw
	 * NegativeArraySizeException.
	 */
	public float[] newArray(final int size) {
		if (size == 0) return emptyArray();
		try {
			return new float[size];
		} catch (OutOfMemoryError error) {
			// Rethrows with the requested size added to the message so the failing allocation can
			// be identified.
			throw new OutOfMemoryError("not enough memory to create array of " + size + " " + error.getMessage());
		}
	}

	public FloatArrayBuilder newArrayBuilder() {
		return new FloatArrayBuilder();
	}

	public FloatListBuilder newListBuilder() {
		return new FloatListBuilder();
	}

	/**
	 * Picks the representation by length: 0 gives the shared empty list, 1 a single-element list,
	 * and 2 or more a copy of values, so later writes to the caller's array do not change the
	 * list.
	 */
	public FloatUnmodifiableList list(final float... values) {
		if (values.length == 0) return FloatUnmodifiableEmpty.INSTANCE;
		if (values.length == 1) return new FloatUnmodifiableSingle(values[0]);

		final float[] array = newArray(values.length);
		System.arraycopy(values, 0, array, 0, values.length);
		return new FloatUnmodifiableArray(array);
	}

	public FloatUnmodifiableList emptyList() {
		return FloatUnmodifiableEmpty.INSTANCE;
	}

	/**
	 * Returns the same array when the size is unchanged, so the caller cannot count on a fresh
	 * copy; otherwise it keeps the first min(newSize, oldLength) values and leaves any extra slots
	 * at 0, e.g. length 5 resized to 3 keeps elements 0..2.
	 */
	public float[] resizeArray(final float[] array, final int newSize) {
		Arguments.require.notNull(array).notNegative(newSize);

		if (newSize == 0) return emptyArray();

		final int oldLength = array.length;
		if (oldLength == newSize) return array;

		final float[] newArray = newArray(newSize);
		final int length = Math.min(newSize, oldLength);
		if (length > 0) FloatArrayUtils.arraycopy(array, 0, newArray, 0, length);
		return newArray;
	}

	/**
	 * Treats the whole array as filled, so every existing element is copied when growing.
	 */
	public float[] ensureCapacity(final float[] array, final int minCapacity) {
		return ensureCapacity(array, array.length, minCapacity);
	}

	public float[] ensureCapacity(final float[] array, final int size, final int minCapacity) {
		return ensureCapacity(array, size, minCapacity, 0);
	}

	/**
	 * Returns the array itself when it already holds minCapacity; otherwise it copies only the
	 * first size elements into a larger array.
	 */
	public float[] ensureCapacity(final float[] array, final int size, final int minCapacity, final int value) {
		Arguments.require.notNull(array);
		if (array.length >= minCapacity) return array;

		// Grows by about half again, e.g. minCapacity 10 gives 16, leaving room for later appends
		// without reallocating each time.
		int newCapacity = (minCapacity * 3) / 2 + 1;
		// Falls back to exactly minCapacity when the growth formula comes out smaller, as it does
		// when minCapacity * 3 overflows int.
		if (newCapacity < minCapacity) newCapacity = minCapacity;

		final float[] copy = newArray(newCapacity);
		FloatArrayUtils.arraycopy(array, 0, copy, 0, size);
		// A new float array already holds zeros, so only a nonzero value needs an explicit fill of
		// the slots after size.
		if (value != 0) FloatArrayUtils.fill(copy, size, newCapacity - size, value);
		return copy;
	}

	public float[] copyOfArray(final float[] source) {
		return copyOfArrayRange(source, 0, source.length);
	}

	public float[] copyOfArrayRange(final float[] source, final int index, final int length) {
		return copyOfArrayRange(source, index, length, length);
	}

	/**
	 * A capacity of 0 returns the shared empty array without reading source; otherwise length must
	 * not exceed capacity.
	 */
	public float[] copyOfArrayRange(final float[] source, final int index, final int length, final int capacity) {
		if (capacity == 0) return emptyArray();

		final float[] array = newArray(capacity);
		FloatArrayUtils.arraycopy(source, index, array, 0, length);
		return array;
	}

	/**
	 * Calls mapping once per element before the predicate, and any exception of type E1 or E2
	 * propagates unchanged; the minimum requested from ensureCapacity is capped at the source
	 * length.
	 */
	public <I, E1 extends Throwable, E2 extends Throwable> float[] newArrayFromMappedWhere(final I[] array, final ToFloatFunction<I, E1> mapping, final FloatPredicate<E2> predicate) throws E1, E2 {
		float[] elements = EMPTY_ARRAY;
		int size = 0;

		for (final I element : array) {
			final float value = mapping.applyAsFloat(element);
			if (predicate.test(value)) {
				elements = ensureCapacity(elements, Math.min(size + 1, array.length));
				elements[size++] = value;
			}
		}
		return resizeArray(elements, size);
	}

	public <I, E extends Throwable> float[] newArrayFromMapped(final I[] array, final ToFloatFunction<I, E> mapping) throws E {
		// Every mapped value is kept, so the buffer is presized exactly and the closing
		// resizeArray returns it as is.
		float[] elements = newArray(array.length);
		int size = 0;

		for (final I element : array) {
			final float value = mapping.applyAsFloat(element);
			elements[size++] = value;
		}
		return resizeArray(elements, size);
	}

	public <E extends Throwable> float[] newArrayFromWhere(final float[] array, final FloatPredicate<E> predicate) throws E {
		float[] elements = EMPTY_ARRAY;
		int size = 0;

		for (final float value : array) {
			if (predicate.test(value)) {
				elements = ensureCapacity(elements, Math.min(size + 1, array.length));
				elements[size++] = value;
			}
		}
		return resizeArray(elements, size);
	}

	public <I, E1 extends Throwable, E2 extends Throwable> float[] newArrayFromMappedWhere(final UnmodifiableList<I> list, final ToFloatFunction<I, E1> mapping, final FloatPredicate<E2> predicate) throws E1, E2 {
		float[] elements = EMPTY_ARRAY;
		int size = 0;

		final int listSize = list.size();
		for (int i = 0; i < listSize; i++) {
			final float value = mapping.applyAsFloat(list.get(i));
			if (predicate.test(value)) {
				elements = ensureCapacity(elements, Math.min(size + 1, listSize));
				elements[size++] = value;
			}
		}
		return resizeArray(elements, size);
	}

	/**
	 * The loop runs to the presized length, so list.size() is read only once.
	 */
	public <I, E extends Throwable> float[] newArrayFromMapped(final UnmodifiableList<I> list, final ToFloatFunction<I, E> mapping) throws E {
		float[] elements = newArray(list.size());
		int size = 0;

		for (int i = 0; i < elements.length; i++) {
			final float value = mapping.applyAsFloat(list.get(i));
			elements[size++] = value;
		}
		return resizeArray(elements, size);
	}

	public <I, E extends Throwable> float[] newArrayFromMapped(final Iterable<I> iterable, final ToFloatFunction<I, E> mapping) throws E {
		int size = 0;
		float[] elements;

		// An ArrayList has a known size and indexed access, so the buffer is presized; any other
		// Iterable grows it per element because its size is unknown.
		if (iterable instanceof ArrayList) {
			final ArrayList<I> list = (ArrayList<I>) iterable;
			elements = newArray(list.size());
			for (int i = 0, listSize = list.size(); i < listSize; i++) {
				final float value = mapping.applyAsFloat(list.get(i));
				elements[size++] = value;
			}
		} else {
			elements = EMPTY_ARRAY;
			for (final I element : iterable) {
				final float value = mapping.applyAsFloat(element);
				elements = ensureCapacity(elements, size + 1);
				elements[size++] = value;
			}
		}
		return resizeArray(elements, size);
	}

	/**
	 * The map size bounds the request passed to ensureCapacity; each entry passes its key and
	 * value to mapping together.
	 */
	public <K, V, E extends Throwable> float[] newArrayFromKeyValues(final Map<K, V> map, final ToFloatBiFunction<K, V, E> mapping) throws E {
		float[] array = EMPTY_ARRAY;
		int size = 0;

		for (final Map.Entry<K, V> entry : map.entrySet()) {
			final float value = mapping.applyAsFloat(entry.getKey(), entry.getValue());
			array = ensureCapacity(array, Math.min(size + 1, map.size()));
			array[size++] = value;
		}
		//trim array
		return resizeArray(array, size);
	}

	/**
	 * As with the array variant, mapping runs before the predicate, and rejected values never
	 * enlarge the buffer.
	 */
	public <I, E1 extends Throwable, E2 extends Throwable> float[] newArrayFromWhere(final Iterable<? extends I> iterable, final ToFloatFunction<I, E1> mapping, final FloatPredicate<E2> predicate) throws E1, E2 {
		float[] array = EMPTY_ARRAY;
		int size = 0;

		if (iterable instanceof ArrayList) {
			final ArrayList<? extends I> list = (ArrayList<? extends I>) iterable;
			final int listSize = list.size();
			for (int i = 0; i < listSize; i++) {
				final float value = mapping.applyAsFloat(list.get(i));
				if (predicate.test(value)) {
					array = ensureCapacity(array, Math.min(size + 1, listSize));
					array[size++] = value;
				}
			}
		} else {
			for (final I element : iterable) {
				final float value = mapping.applyAsFloat(element);
				if (!predicate.test(value)) continue;

				array = ensureCapacity(array, size + 1);
				array[size++] = value;
			}
		}
		return resizeArray(array, size);
	}
}
