package nl.ixvodex.waterml.util;

/**
 * Settings of the WaterML service, read from the PI client configuration file named by the
 * context parameter clientConfigFileId (key=value lines). toString() is the key in that file.
 */
public enum WaterMlProperties
{
    TIME_ZONE("timeZone"),
    DATE_FORMAT("dateFormat"),
    CONVERT_DATUM("convertDatum"),
    DISPLAY_UNITS("useDisplayUnits"),
    OWNDER("owner"),
    REGION_NAME("regionName"),
    WEBSITE("website"),
    ADDRESS("address"),
    CITY("city"),
    CONTACT("contact"),
    COUNTRY("country"),
    EMAIL("email"),
    POSTALCODE("postalCode"),
    FILTER_ID("filterId"),
    PI_VERSION("piVersion"),
    EXPORT_IDMAP_ID("exportIdMapId"),
    IMPORT_IDMAP_ID("importIdMapId"),
    EXPORT_FLAGCONVERSION_ID("exportFlagConversionsId"),
    EXPORT_UNITCONVERSION_ID("exportUnitConversionsId"),
    MISSING_VALUE("missingValue"),
    OMIT_MISSING_VALUES("omitMissingValues"),
    URL("url");

    private final String key;

    WaterMlProperties(final String key)
    {
        this.key = key;
    }

    @Override
    public String toString()
    {
        return key;
    }
}
