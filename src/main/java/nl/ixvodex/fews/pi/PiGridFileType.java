/*
 * Lists the supported grid file types, each tied to a lowercase name, and looks them up by that
 * exact name.
 */
package nl.ixvodex.fews.pi;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.CollectionUtils;

public enum PiGridFileType {
    ASCII("ascii"),
    PCRGRID("pcrgrid"),
    USGS("usgs"),;

    private final String name;

    private PiGridFileType(String name) {
        this.name = name;
    }

    private static final Map<String, PiGridFileType> MAP;

    static {
        PiGridFileType[] enumConstants = PiGridFileType.class.getEnumConstants();
        MAP = new HashMap<String, PiGridFileType>(enumConstants.length);
        for (PiGridFileType enumConstant : enumConstants)
            CollectionUtils.extend(MAP, enumConstant.name, enumConstant);
    }

    public static PiGridFileType get(String name) {
        Arguments.require.notNull(name);
        return MAP.get(name);
    }
}
