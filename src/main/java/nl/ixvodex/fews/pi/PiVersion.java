/*
 * Maps each PI version string, such as "1.2", to an enum constant and to a dense integer id, using
 * two lookup tables filled once in the static block. get() finds a constant by its text,
 * getByIntId() finds it by id, and toString() gives the text back, so get(v.toString()) returns v
 * for every constant. Ids rise by one in declaration order, so "1.10" gets 8 and comes after "1.9"
 * at 7, an order that comparing the texts as strings would get wrong.
 */
package nl.ixvodex.fews.pi;

import java.util.HashMap;
import java.util.Map;

public enum PiVersion {

    VERSION_1_2("1.2", 0),
    VERSION_1_3("1.3", 1),
    VERSION_1_4("1.4", 2),
    VERSION_1_5("1.5", 3),
    VERSION_1_6("1.6", 4),
    VERSION_1_7("1.7", 5),
    VERSION_1_8("1.8", 6),
    VERSION_1_9("1.9", 7),
    VERSION_1_10("1.10", 8),
    VERSION_1_11("1.11", 9),
    VERSION_1_12("1.12", 10),
    VERSION_1_13("1.13", 11),
    VERSION_1_14("1.14", 12),
    VERSION_1_15("1.15", 13),
    VERSION_1_16("1.16", 14),
    VERSION_1_17("1.17", 15),
    VERSION_1_18("1.18", 16),
    VERSION_1_19("1.19", 17),
    VERSION_1_20("1.20", 18),
    VERSION_1_21("1.21", 19),
    VERSION_1_22("1.22", 20),
    VERSION_1_23("1.23", 21),
    VERSION_1_24("1.24", 22),
    VERSION_1_25("1.25", 23),
    VERSION_1_26("1.26", 24),
    VERSION_1_27("1.27", 25),
    VERSION_1_28("1.28", 26);

    private static final PiVersion[] TYPES;
    private static final Map<String, PiVersion> map;

    static {
        // getEnumConstants yields the constants in declaration order, and both tables are sized to
        // their number.
        final PiVersion[] constants = PiVersion.class.getEnumConstants();
        map = new HashMap<String, PiVersion>(constants.length);
        TYPES = new PiVersion[constants.length];
        for (PiVersion constant : constants) {
            // Texts must be unique, or the constant declared later replaces the earlier one in the
            // map.
            map.put(constant.text, constant);
            // Every intId must stay below the number of constants, or class initialisation fails
            // with an index error.
            TYPES[constant.intId] = constant;
        }
    }

    public static PiVersion get(final String text) {
        // The match is exact, so "1.2.0" or " 1.2" gives null, as does any version that is not
        // declared.
        return map.get(text);
    }

    /**
     * Returns null for negative or too large ids, and for any slot no constant filled.
     */
    public static PiVersion getByIntId(final int intId){
        if(intId<0)return null;
        if(intId>=TYPES.length)return null;
        return TYPES[intId];
    }

    private final String text;

    private final int intId;

    PiVersion(final String text, final int intId) {
        this.text = text;
        this.intId = intId;
    }

    @Override
    public String toString() {
        return text;
    }

    public int getIntId() {
        return intId;
    }
}
