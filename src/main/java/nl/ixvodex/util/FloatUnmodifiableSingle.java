package nl.ixvodex.util;

/**
 * Unmodifiable float list of exactly one element, without a backing array. Equality and contains
 * use ==, so 0.0f matches -0.0f and a NaN element matches nothing, not even itself.
 */
final class FloatUnmodifiableSingle implements FloatUnmodifiableList {

	private static final Clasz<FloatUnmodifiableSingle> clasz = Clasz.get(FloatUnmodifiableSingle.class);

	private final float element;

	FloatUnmodifiableSingle(final float element) {
		this.element = element;
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public float get(final int index) {
		if (index != 0) throw new IndexOutOfBoundsException("index != 0");
		return element;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null) return false;
		// Exact class match means a single-element list never equals any other list type.
		if (getClass() != o.getClass()) return false;
		FloatUnmodifiableSingle single = (FloatUnmodifiableSingle) o;
		return this.element == single.element;
	}

	@Override
	public int hashCode() {
		// Maps -0.0f to 0.0f so that the two values, equal under ==, also hash alike.
		return Float.hashCode(element == 0.0f ? 0.0f : element);
	}

	@Override
	public boolean contains(final float element) {
		return this.element == element;
	}

	@Override
	public String toString() {
		return Float.toString(element);
	}

	@Override
	public long getMemorySize() {
		if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
		return clasz.getShallowMemorySize();
	}
}
