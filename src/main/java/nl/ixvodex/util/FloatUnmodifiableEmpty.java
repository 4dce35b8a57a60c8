/*
 * Shared singleton for an empty float list: it has no elements, contains nothing, and every get
 * throws.
 */
package nl.ixvodex.util;

final class FloatUnmodifiableEmpty implements FloatUnmodifiableList {

	static final FloatUnmodifiableEmpty INSTANCE = new FloatUnmodifiableEmpty();

	private FloatUnmodifiableEmpty() {
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public float get(final int i) {
		throw new IndexOutOfBoundsException("empty list");
	}

	@Override
	public boolean contains(final float element) {
		return false;
	}

	@Override
	public long getMemorySize() {
		return 0L;
	}

	@Override
	public String toString() {
		return "empty of float";
	}
}
