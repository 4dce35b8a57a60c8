package nl.ixvodex.fews.castor.pi.types;

import java.util.Hashtable;

/**
 * Value type of a table column. The type codes are the data type codes of PiTable: boolean 0, int
 * 1, float 2, double 3, string 4.
 * Instances exist only as these constants, so == and getType() are both valid comparisons.
 */
public class ValueTypeEnumStringType implements java.io.Serializable {

    public static final int BOOLEAN_TYPE = 0;

    public static final ValueTypeEnumStringType BOOLEAN = new ValueTypeEnumStringType(BOOLEAN_TYPE, "boolean");

    public static final int INT_TYPE = 1;

    public static final ValueTypeEnumStringType INT = new ValueTypeEnumStringType(INT_TYPE, "int");

    public static final int FLOAT_TYPE = 2;

    public static final ValueTypeEnumStringType FLOAT = new ValueTypeEnumStringType(FLOAT_TYPE, "float");

    public static final int DOUBLE_TYPE = 3;

    public static final ValueTypeEnumStringType DOUBLE = new ValueTypeEnumStringType(DOUBLE_TYPE, "double");

    public static final int STRING_TYPE = 4;

    public static final ValueTypeEnumStringType STRING = new ValueTypeEnumStringType(STRING_TYPE, "string");

    /**
     * Must stay below the constants, because static fields initialise in textual order.
     */
    private static Hashtable<String, ValueTypeEnumStringType> _memberTable = init();

    private final int type;

    private final String stringValue;

    private ValueTypeEnumStringType(int type, String value) {
        super();
        this.type = type;
        this.stringValue = value;
    }

    public int getType() {
        return this.type;
    }

    private static Hashtable<String, ValueTypeEnumStringType> init() {
        Hashtable<String, ValueTypeEnumStringType> members = new Hashtable<>();
        members.put("boolean", BOOLEAN);
        members.put("int", INT);
        members.put("float", FLOAT);
        members.put("double", DOUBLE);
        members.put("string", STRING);
        return members;
    }

    public String toString() {
        return this.stringValue;
    }

    private Object readResolve() {
        return valueOf(this.stringValue);
    }

    /**
     * Exact, case-sensitive match. Null or an unknown value throws IllegalArgumentException.
     */
    public static ValueTypeEnumStringType valueOf(String string) {
        ValueTypeEnumStringType obj = null;
        if (string != null)
            obj = _memberTable.get(string);
        if (obj == null)
            throw new IllegalArgumentException("'" + string + "' is not a valid ValueTypeEnumStringType");
        return obj;
    }
}
