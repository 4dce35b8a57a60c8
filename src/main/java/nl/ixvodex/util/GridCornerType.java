/*
 * Enumerates the four grid corners, each with a short id and a long name; get finds a corner by id
 * through a hashed set and returns null when no id matches, while toString gives the long name.
 */
package nl.ixvodex.util;

import javax.annotation.Nullable;

public enum GridCornerType {

	NW("NW", "NorthWest"),
	SW("SW", "SouthWest"),
	NE("NE", "NorthEast"),
	SE("SE", "SouthEast");

	private final String id;
	private final String name;

	GridCornerType(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Nullable
	public static GridCornerType get(final String id) {
		Arguments.require.notNull(id);

		return SET.get(id.hashCode(), id, GridCornerType::idEquals);
	}

	/**
	 * Enum constants are created before this static field, so values() is complete when the set is
	 * built.
	 */
	private static final UnmodifiableSet<GridCornerType> SET = new UnmodifiableSet<>(values(), t -> t.id.hashCode());

	public String getId() {
		return id;
	}

	private boolean idEquals(final String id) {
		return TextUtils.equals(this.id, id);
	}

	@Override
	public String toString() {
		return name;
	}
}
