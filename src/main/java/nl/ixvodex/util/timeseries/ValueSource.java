/*
 * Maps each value source kind to a one-byte code and back, using an array indexed by that code
 * that is filled once when the class loads.
 */
package nl.ixvodex.util.timeseries;

public enum ValueSource {
    AUTOMATIC(0), MANUAL(1), MODIFIER(2), CYCLIC(3), PERSISTENT(4), FLAG_SOURCE_COLUMN_NOT_SET(5);

    private final byte byteFlag;

    public interface Bytes {
        /**
         * 99 lies outside the codes 0 to 5 given to the constants, so it matches none of them.
         */
        static final byte CONSTANT_UNKNOWN = 99;

        static final byte AUTOMATIC = ValueSource.AUTOMATIC.toByte();
        static final byte MANUAL = ValueSource.MANUAL.toByte();
        static final byte MODIFIER = ValueSource.MODIFIER.toByte();
        static final byte CYCLIC = ValueSource.CYCLIC.toByte();
        static final byte PERSISTENT = ValueSource.PERSISTENT.toByte();
        static final byte FLAG_SOURCE_COLUMN_NOT_SET = ValueSource.FLAG_SOURCE_COLUMN_NOT_SET.toByte();
    }

    ValueSource(final int byteFlag) {
        this.byteFlag = (byte) byteFlag;
    }

    public byte toByte() {
        return byteFlag;
    }


    /**
     * The array is sized to the number of constants, so each code must fall between zero and that
     * count minus one.
     */
    private static final ValueSource[] TYPES = new ValueSource[ValueSource.class.getEnumConstants().length];

    static {
        for (final ValueSource type : ValueSource.class.getEnumConstants()) {
            TYPES[type.byteFlag] = type;
        }
    }

    /**
     * The byte is used directly as an index: 3 returns CYCLIC, while a negative value or 6 and
     * above throws ArrayIndexOutOfBoundsException.
     */
    public static ValueSource get(final byte flag) {
        return TYPES[flag];
    }
}
