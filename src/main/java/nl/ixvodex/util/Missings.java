/*
 * Four states with fixed byte ids 0 to 3. A lookup table indexed by id is built once from the
 * constants, and getByIntId returns null for any id outside that range.
 */
package nl.ixvodex.util;

public enum Missings {
    UNKNOWN((byte) 0),
    NONE((byte) 1),
    SOME((byte) 2),
    ALL((byte) 3);

    private final byte intId;

    private static final Missings[] TYPES;
    static {
        Missings[] values = Missings.class.getEnumConstants();
        TYPES = new Missings[values.length];
        for (final Missings type : values) {
            TYPES[type.getIntId()] = type;
        }
    }

    public static Missings getByIntId(byte id) {
        if (id < 0) return null;
        if (id >= TYPES.length) return null;
        return TYPES[id];
    }

    Missings(byte intId) {
        this.intId = intId;
    }

    public byte getIntId() {
        return intId;
    }

}
