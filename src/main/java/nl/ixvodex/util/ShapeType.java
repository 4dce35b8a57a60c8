/*
 * Resolves lowercase text labels to shape constants through a map filled once when the class
 * loads, and prints each constant as its label.
 */
package nl.ixvodex.util;

import java.util.HashMap;
import java.util.Map;

public enum ShapeType {
    POINT("point"),
    LINE("line"),
    POLYGON("polygon");

    private final String name;

    private static final Map<String,ShapeType> MAP;

    static {
        ShapeType[] values = ShapeType.class.getEnumConstants();
        MAP = new HashMap<>(values.length);
        for (ShapeType value : values) CollectionUtils.extend(MAP, value.name, value);
    }

    private ShapeType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static ShapeType get(String value) {
        Arguments.require.notNull(value);

        // HashMap lookup is case-sensitive, so "point" yields POINT but "Point" yields null.
        return MAP.get(value);
    }
}
