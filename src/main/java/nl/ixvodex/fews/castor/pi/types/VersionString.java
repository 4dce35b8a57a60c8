package nl.ixvodex.fews.castor.pi.types;

import java.util.Hashtable;

/**
 * Closed set of the PI version strings "1.2" to "1.28", with type codes 0 to 26 in version order.
 * "1.2" to "1.9" have constants; the later versions are only reached through valueOf.
 */
public class VersionString implements java.io.Serializable {

	public static final int VALUE_0_TYPE = 0;

	public static final VersionString VALUE_0 = new VersionString(VALUE_0_TYPE, "1.2");

	public static final int VALUE_1_TYPE = 1;

	public static final VersionString VALUE_1 = new VersionString(VALUE_1_TYPE, "1.3");

	public static final int VALUE_2_TYPE = 2;

	public static final VersionString VALUE_2 = new VersionString(VALUE_2_TYPE, "1.4");

	public static final int VALUE_3_TYPE = 3;

	public static final VersionString VALUE_3 = new VersionString(VALUE_3_TYPE, "1.5");

	public static final int VALUE_4_TYPE = 4;

	public static final VersionString VALUE_4 = new VersionString(VALUE_4_TYPE, "1.6");

	public static final int VALUE_5_TYPE = 5;

	public static final VersionString VALUE_5 = new VersionString(VALUE_5_TYPE, "1.7");

	public static final int VALUE_6_TYPE = 6;

	public static final VersionString VALUE_6 = new VersionString(VALUE_6_TYPE, "1.8");

	public static final int VALUE_7_TYPE = 7;

	public static final VersionString VALUE_7 = new VersionString(VALUE_7_TYPE, "1.9");

	/**
	 * Must stay below the constants for the same reason as in the other enum classes: a null value
	 * makes Hashtable.put throw during class initialisation.
	 */
	private static java.util.Hashtable _memberTable = init();

	private int type = -1;

	private java.lang.String stringValue = null;

	private VersionString(int type, java.lang.String value) {
		super();
		this.type = type;
		this.stringValue = value;
	}

	/**
	 * The enumeration order is unspecified, so the last element is not necessarily the highest
	 * version. The highest is "1.28".
	 */
	public static java.util.Enumeration enumerate() {
		return VersionString._memberTable.elements();
	}

	public int getType() {
		return this.type;
	}

	private static java.util.Hashtable init() {
		Hashtable members = new java.util.Hashtable();
		members.put("1.2", VALUE_0);
		members.put("1.3", VALUE_1);
		members.put("1.4", VALUE_2);
		members.put("1.5", VALUE_3);
		members.put("1.6", VALUE_4);
		members.put("1.7", VALUE_5);
		members.put("1.8", VALUE_6);
		members.put("1.9", VALUE_7);
		for (int minor = 10; minor <= 28; minor++)
			members.put("1." + minor, new VersionString(minor - 2, "1." + minor));
		return members;
	}

	public String toString() {
		return this.stringValue;
	}

	private java.lang.Object readResolve() {
		return valueOf(this.stringValue);
	}

	/**
	 * Returns the shared member, so valueOf("1.9") == VALUE_7 holds every time. Strings such as
	 * "1.29", "1.1" or null throw IllegalArgumentException.
	 */
	public static VersionString valueOf(java.lang.String string) {
		java.lang.Object obj = null;
		if (string != null)
			obj = _memberTable.get(string);
		if (obj == null) {
			String err = "'" + string + "' is not a valid VersionString";
			throw new IllegalArgumentException(err);
		}
		return (VersionString) obj;
	}
}
