/*
 * Models the four corners of a rectangle, each carrying an int id and a lowercase display name.
 * The static block fills two lookups, one keyed by display name and one indexed by id, so either
 * form maps back to a constant. The isTop, isBottom, isLeft and isRight checks give each corner's
 * side.
 */
package nl.ixvodex.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum Corner {

    TOP_LEFT       (0),
    BOTTOM_LEFT    (1),
    TOP_RIGHT      (2),
    BOTTOM_RIGHT   (3);

    private static final Map<String,Corner> MAP;
    private static final Corner[] TYPES;

    private final int intId;
    private final String name;

    static {
        final Corner[] corners = Corner.class.getEnumConstants();
        MAP = new HashMap<String, Corner>(corners.length);
        TYPES = new Corner[corners.length];
        for (Corner corner : corners) {
            CollectionUtils.extend(MAP, corner.name, corner);
            // TYPES is indexed by intId, so ids must be distinct and run from 0 to count minus
            // one; an id beyond that range would throw during class initialisation.
            TYPES[corner.intId] = corner;
        }
    }

    Corner(int intId) {
        this.intId = intId;
        // TOP_LEFT becomes "top left"; Locale.ROOT keeps lowercasing independent of the default
        // locale.
        name = super.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    public static Corner get(String name) {
        if (name == null) throw new NullPointerException("argument name");
        // Matches display names only, so "top left" finds TOP_LEFT while "TOP_LEFT" returns null.
        return MAP.get(name);
    }

    public static Corner getByIntId(int n) {
        // Out-of-range ids return null instead of throwing.
        if(n < 0) return null;
        if (n>= TYPES.length) return null;
        return TYPES[n];
    }

    @Override
    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    public int getIntId() {
        return intId;
    }

    public boolean isTop() {
        return this == TOP_LEFT || this == TOP_RIGHT;
    }

    public boolean isBottom() {
        return this == BOTTOM_LEFT || this == BOTTOM_RIGHT;
    }

    public boolean isLeft() {
        return this == TOP_LEFT || this == BOTTOM_LEFT;
    }

    public boolean isRight() {
        return this == TOP_RIGHT || this == BOTTOM_RIGHT;
    }
}
