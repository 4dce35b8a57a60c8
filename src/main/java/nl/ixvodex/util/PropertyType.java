/*
 * Lists the value kinds a Properties entry can hold, each with a display name, a numeric id and a
 * class. The id is the type byte PropertyUtils writes before each value and turns back into a
 * constant through getByIntId.
 */
package nl.ixvodex.util;

import java.sql.Date;

import javax.annotation.Nullable;

public enum PropertyType {
	STRING("string", 0, String.class),
	INT("int"   , 1, Integer.class),
	FLOAT("float" , 2, Float.class),
	DOUBLE("double", 3, Double.class),
	BOOLEAN("boolean", 4, Boolean.class),
	DATE_TIME("dateTime",   5, java.sql.Date.class);

	/**
	 * Built once from all constants and keyed by getIntId; an id with no constant gives null.
	 */
	private static final CompactIntMap<PropertyType> INT_MAP = new CompactIntMap<>(values(),PropertyType::getIntId);

	@Nullable
	public static PropertyType getByIntId(int intId) {
		return INT_MAP.get(intId);
	}

	private final String name;
	private final int intId;
	private final Class<?> valueClass;

	PropertyType(String name, int intId, Class<?> valueClass) {
		this.name = name;
		this.intId = intId;
		this.valueClass = valueClass;
	}

	public String getName() {
		return name;
	}

	public int getIntId() {
		return intId;
	}

	public Class<?> getValueClass() {
		return valueClass;
	}

	@Override
	public String toString() {
		return name;
	}
}
