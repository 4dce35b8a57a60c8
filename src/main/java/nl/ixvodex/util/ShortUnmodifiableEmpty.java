/*
 * Shared empty ShortUnmodifiableList: size and memory size are 0, contains is always false and any
 * get throws.
 */
package nl.ixvodex.util;

final class ShortUnmodifiableEmpty implements ShortUnmodifiableList {

	static final ShortUnmodifiableEmpty INSTANCE = new ShortUnmodifiableEmpty();


	/**
	 * Private so INSTANCE is the only instance.
	 */
	private ShortUnmodifiableEmpty() {
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public short get(int index) {
		throw new IndexOutOfBoundsException("empty list");
	}

	@Override
	public boolean contains(short s) {
		return false;
	}

	@Override
	public long getMemorySize() {
		return 0;
	}

	@Override
	public String toString() {
		return "empty of short";
	}
}
