/*
 * An immutable int list over an array of at least two elements, with its hash computed once
 * through CachedHashCode.
 */
package nl.ixvodex.util;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.jetbrains.annotations.Nullable;

final class IntUnmodifiableArray extends CachedHashCode<IntUnmodifiableArray> implements IntUnmodifiableList {
	private static final Clasz<IntUnmodifiableArray> clasz = Clasz.get(IntUnmodifiableArray.class);

	private final int[] array;

	/**
	 * The array must hold more than one element, which is checked only when assertions are
	 * enabled.
	 */
	IntUnmodifiableArray(int[] array) {
		assert array.length > 1;
		this.array = ObjectUtils.unsafe(array);
	}

	@Override
	public int size() {
		return array.length;
	}

	@Override
	public int get(int index) {
		return array[index];
	}

	@Override
	public boolean contains(int o) {
		return IntArrayUtils.contains(array, o);
	}

	@Override
	public IntStream stream() {
		return Arrays.stream(array);
	}

	/**
	 * Unequal cached hashes give a quick rejection before the full element comparison.
	 */
	@Override
	public boolean fastEquals(@Nullable IntUnmodifiableArray a) {
		if (this == a) return true;
		if (a == null) return false;
		if (this.hashCode() != a.hashCode()) return false;
		return Arrays.equals(array, a.array);
	}

	@Override
	protected int calculateHashCode() {
		return Arrays.hashCode(array);
	}

	/**
	 * Up to three elements are listed. Longer arrays print only their length.
	 */
	@Override
	public String toString() {
		if (array.length <= 3) {
			return String.format("int{%s}", TextUtils.join(IntArrayUtils.box(array), ", "));
		} else {
			return String.format("int[%d]", array.length);
		}
	}

	@Override
	public long getMemorySize() {
		if (MemorySizeUtils.isAlreadyCounted(this)) return 0;

		return clasz.getShallowMemorySize() +
				MemorySizeUtils.sizeOf(array);
	}
}
