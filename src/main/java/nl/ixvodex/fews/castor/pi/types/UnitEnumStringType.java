/*
 * Closed set of 25 unit strings, from "m" (code 0) to "pH" (code 24), each a shared instance
 * pairing the int code of its VALUE_n_TYPE constant with its exact text. valueOf turns text into
 * the shared instance through a Hashtable built once during class initialization, toString gives
 * the text back, and readResolve swaps a deserialized copy for that same instance, so members can
 * be compared with ==. Codes follow declaration order, so VALUE_n_TYPE equals n.
 */
package nl.ixvodex.fews.castor.pi.types;

import java.util.Hashtable;

public class UnitEnumStringType implements java.io.Serializable {

	/**
	 * Each code is paired with its instance's string in the constructor call just below it, and
	 * getType returns that code; for example, VALUE_4.getType() is 4 for "m/s".
	 */
	public static final int VALUE_0_TYPE = 0;

	public static final UnitEnumStringType VALUE_0 = new UnitEnumStringType(VALUE_0_TYPE, "m");

	public static final int VALUE_1_TYPE = 1;

	public static final UnitEnumStringType VALUE_1 = new UnitEnumStringType(VALUE_1_TYPE, "m2");

	public static final int VALUE_2_TYPE = 2;

	public static final UnitEnumStringType VALUE_2 = new UnitEnumStringType(VALUE_2_TYPE, "m3");

	public static final int VALUE_3_TYPE = 3;

	public static final UnitEnumStringType VALUE_3 = new UnitEnumStringType(VALUE_3_TYPE, "mm");

	public static final int VALUE_4_TYPE = 4;

	public static final UnitEnumStringType VALUE_4 = new UnitEnumStringType(VALUE_4_TYPE, "m/s");

	public static final int VALUE_5_TYPE = 5;

	public static final UnitEnumStringType VALUE_5 = new UnitEnumStringType(VALUE_5_TYPE, "m2/s");

	public static final int VALUE_6_TYPE = 6;

	public static final UnitEnumStringType VALUE_6 = new UnitEnumStringType(VALUE_6_TYPE, "m3/s");

	public static final int VALUE_7_TYPE = 7;

	public static final UnitEnumStringType VALUE_7 = new UnitEnumStringType(VALUE_7_TYPE, "mm/hr");

	public static final int VALUE_8_TYPE = 8;

	public static final UnitEnumStringType VALUE_8 = new UnitEnumStringType(VALUE_8_TYPE, "K");

	public static final int VALUE_9_TYPE = 9;

	public static final UnitEnumStringType VALUE_9 = new UnitEnumStringType(VALUE_9_TYPE, "oC");

	public static final int VALUE_10_TYPE = 10;

	public static final UnitEnumStringType VALUE_10 = new UnitEnumStringType(VALUE_10_TYPE, "%");

	public static final int VALUE_11_TYPE = 11;

	public static final UnitEnumStringType VALUE_11 = new UnitEnumStringType(VALUE_11_TYPE, "g");

	public static final int VALUE_12_TYPE = 12;

	public static final UnitEnumStringType VALUE_12 = new UnitEnumStringType(VALUE_12_TYPE, "s");

	public static final int VALUE_13_TYPE = 13;

	public static final UnitEnumStringType VALUE_13 = new UnitEnumStringType(VALUE_13_TYPE,
			"degrees");

	public static final int VALUE_14_TYPE = 14;

	public static final UnitEnumStringType VALUE_14 = new UnitEnumStringType(VALUE_14_TYPE, "Bft");

	public static final int VALUE_15_TYPE = 15;

	/**
	 * "-" is a member like any other, so valueOf("-") returns VALUE_15 rather than failing.
	 */
	public static final UnitEnumStringType VALUE_15 = new UnitEnumStringType(VALUE_15_TYPE, "-");

	public static final int VALUE_16_TYPE = 16;

	public static final UnitEnumStringType VALUE_16 = new UnitEnumStringType(VALUE_16_TYPE, "W/m2");

	public static final int VALUE_17_TYPE = 17;

	public static final UnitEnumStringType VALUE_17 = new UnitEnumStringType(VALUE_17_TYPE, "Pa");

	public static final int VALUE_18_TYPE = 18;

	public static final UnitEnumStringType VALUE_18 = new UnitEnumStringType(VALUE_18_TYPE, "N");

	public static final int VALUE_19_TYPE = 19;

	public static final UnitEnumStringType VALUE_19 = new UnitEnumStringType(VALUE_19_TYPE, "Hz");

	public static final int VALUE_20_TYPE = 20;

	public static final UnitEnumStringType VALUE_20 = new UnitEnumStringType(VALUE_20_TYPE,
			"kg/m3");

	public static final int VALUE_21_TYPE = 21;

	public static final UnitEnumStringType VALUE_21 = new UnitEnumStringType(VALUE_21_TYPE,
			"m3/kg");

	public static final int VALUE_22_TYPE = 22;

	public static final UnitEnumStringType VALUE_22 = new UnitEnumStringType(VALUE_22_TYPE, "1/m");

	public static final int VALUE_23_TYPE = 23;

	public static final UnitEnumStringType VALUE_23 = new UnitEnumStringType(VALUE_23_TYPE, "rad");

	public static final int VALUE_24_TYPE = 24;

	public static final UnitEnumStringType VALUE_24 = new UnitEnumStringType(VALUE_24_TYPE, "pH");

	/**
	 * Declared after all 25 constants because static fields initialize in textual order; if placed
	 * earlier, init would pass null values to Hashtable.put, which throws NullPointerException
	 * during class initialization.
	 */
	private static java.util.Hashtable _memberTable = init();

	/**
	 * The -1 is always overwritten by the private constructor, so every member has a code from 0
	 * to 24.
	 */
	private int type = -1;

	private java.lang.String stringValue = null;

	private UnitEnumStringType(int type, java.lang.String value) {
		super();
		this.type = type;
		this.stringValue = value;
	}

	/**
	 * Hashtable enumeration order is unspecified, so callers cannot rely on receiving members in
	 * code order.
	 */
	public static java.util.Enumeration enumerate() {
		return UnitEnumStringType._memberTable.elements();
	}

	public int getType() {
		return this.type;
	}

	/**
	 * Each key must match its constant's own string exactly; otherwise valueOf(x.toString()) would
	 * not return x and readResolve would throw for that member.
	 */
	private static java.util.Hashtable init() {
		Hashtable members = new java.util.Hashtable();
		members.put("m", VALUE_0);
		members.put("m2", VALUE_1);
		members.put("m3", VALUE_2);
		members.put("mm", VALUE_3);
		members.put("m/s", VALUE_4);
		members.put("m2/s", VALUE_5);
		members.put("m3/s", VALUE_6);
		members.put("mm/hr", VALUE_7);
		members.put("K", VALUE_8);
		members.put("oC", VALUE_9);
		members.put("%", VALUE_10);
		members.put("g", VALUE_11);
		members.put("s", VALUE_12);
		members.put("degrees", VALUE_13);
		members.put("Bft", VALUE_14);
		members.put("-", VALUE_15);
		members.put("W/m2", VALUE_16);
		members.put("Pa", VALUE_17);
		members.put("N", VALUE_18);
		members.put("Hz", VALUE_19);
		members.put("kg/m3", VALUE_20);
		members.put("m3/kg", VALUE_21);
		members.put("1/m", VALUE_22);
		members.put("rad", VALUE_23);
		members.put("pH", VALUE_24);
		return members;
	}

	public String toString() {
		return this.stringValue;
	}

	/**
	 * Java serialization calls this after reading an instance; returning the table's member
	 * replaces the copy so == comparisons keep working, and an unknown stored string throws
	 * IllegalArgumentException from valueOf.
	 */
	private java.lang.Object readResolve() {
		return valueOf(this.stringValue);
	}

	public static UnitEnumStringType valueOf(java.lang.String string) {
		java.lang.Object obj = null;
		if (string != null)
			obj = _memberTable.get(string);
		// Also reached for null input, which gives the message "'null' is not a valid
		// UnitEnumStringType".
		if (obj == null) {
			String err = "'" + string + "' is not a valid UnitEnumStringType";
			throw new IllegalArgumentException(err);
		}
		return (UnitEnumStringType) obj;
	}
}
