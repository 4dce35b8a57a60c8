/*
 * Unmodifiable float list backed by an array of two or more elements, which FloatClasz.list copies
 * before handing it over. The hash code comes from calculateHashCode through CachedHashCode, and
 * fastEquals compares it before comparing contents.
 */
package nl.ixvodex.util;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

final class FloatUnmodifiableArray extends CachedHashCode<FloatUnmodifiableArray> implements FloatUnmodifiableList {

	private static final Clasz<FloatUnmodifiableArray> clasz = Clasz.get(FloatUnmodifiableArray.class);

	private final float[] array;

	FloatUnmodifiableArray(final float[] array) {
		// Lengths 0 and 1 are served by the empty and single-element lists instead.
		assert array.length > 1;
		this.array = ObjectUtils.unsafe(array);
	}

	@Override
	public int size() {
		return array.length;
	}

	@Override
	public float get(final int index) {
		return array[index];
	}

	@Override
	public boolean contains(final float element) {
		return FloatArrayUtils.contains(array, element);
	}

	@Override
	public boolean fastEquals(@Nullable final FloatUnmodifiableArray other) {
		if (this == other) return true;
		if (other == null) return false;

		if (hashCode() != other.hashCode()) return false;
		// Arrays.equals compares float bit patterns, so NaN equals NaN while 0.0f and -0.0f
		// differ, matching Arrays.hashCode.
		return Arrays.equals(array, other.array);
	}

	@Override
	protected int calculateHashCode() {
		return Arrays.hashCode(array);
	}

	@Override
	public String toString() {
		// Up to three elements are printed; longer lists show only their length, e.g. float[5].
		if (array.length <= 3) return String.format("float{%s}", TextUtils.join(FloatArrayUtils.box(array), ", "));
		return String.format("float[%d]", array.length);
	}

	@Override
	public long getMemorySize() {
		// Returns 0 when MemorySizeUtils reports this object as already counted, so a shared list
		// is counted once.
		if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
		return clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(array);
	}
}
