package nl.ixvodex.fews.pi;

/**
 * Value of the xsi:schemaLocation attribute written on PI root elements: the PI namespace followed
 * by the location of the named schema file.
 */
public final class PiSchemaLocations {
    public static final String NAMESPACE = "http://www.ixvodex.nl/fews/PI";
    private static final String SCHEMAS_URL = "http://www.ixvodex.nl/schemas/pi-schemas/";

    private PiSchemaLocations() {
    }

    /**
     * Example: get("pi_diag.xsd") gives "http://www.ixvodex.nl/fews/PI http://www.ixvodex.nl/schemas/pi-schemas/pi_diag.xsd".
     */
    public static String get(String schemaFileName) {
        return NAMESPACE + ' ' + SCHEMAS_URL + schemaFileName;
    }
}
