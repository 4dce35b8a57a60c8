/*
 * Closed set of three parameter kinds, each a shared instance holding an int code (0 to 2) and its
 * exact XML text. valueOf maps text to the shared instance through a table filled once at class
 * load, and readResolve keeps that identity across Java deserialization.
 */
package nl.ixvodex.fews.castor.pi.types;

import java.util.Hashtable;

public class ParameterTypeEnum implements java.io.Serializable {

	public static final int INSTANTANEOUS_TYPE = 0;

	public static final ParameterTypeEnum INSTANTANEOUS = new ParameterTypeEnum(
			INSTANTANEOUS_TYPE, "instantaneous");

	public static final int ACCUMULATIVE_TYPE = 1;

	public static final ParameterTypeEnum ACCUMULATIVE = new ParameterTypeEnum(
			ACCUMULATIVE_TYPE, "accumulative");

	public static final int MEAN_TYPE = 2;

	public static final ParameterTypeEnum MEAN = new ParameterTypeEnum(MEAN_TYPE, "mean");

	/**
	 * Must stay after the three constants: static initializers run in textual order, so moving
	 * this line above them would make init pass null values to Hashtable.put, which throws
	 * NullPointerException.
	 */
	private static java.util.Hashtable _memberTable = init();

	private int type = -1;

	private java.lang.String stringValue = null;

	private ParameterTypeEnum(int type, java.lang.String value) {
		super();
		this.type = type;
		this.stringValue = value;
	}

	public static java.util.Enumeration enumerate() {
		return ParameterTypeEnum._memberTable.elements();
	}

	public int getType() {
		return this.type;
	}

	private static java.util.Hashtable init() {
		Hashtable members = new java.util.Hashtable();
		members.put("instantaneous", INSTANTANEOUS);
		members.put("accumulative", ACCUMULATIVE);
		members.put("mean", MEAN);
		return members;
	}

	public String toString() {
		return this.stringValue;
	}

	private java.lang.Object readResolve() {
		return valueOf(this.stringValue);
	}

	public static ParameterTypeEnum valueOf(java.lang.String string) {
		java.lang.Object obj = null;
		// Lookup is case-sensitive, and null and unknown strings both end in
		// IllegalArgumentException; for example, valueOf("Mean") fails while valueOf("mean")
		// returns MEAN.
		if (string != null)
			obj = _memberTable.get(string);
		if (obj == null) {
			String err = "'" + string + "' is not a valid ParameterTypeEnum";
			throw new IllegalArgumentException(err);
		}
		return (ParameterTypeEnum) obj;
	}
}
