package nl.ixvodex.util.geodatum;

/**
 * Creates new points of one datum, with no coordinates set.
 */
public interface GeoPointFactory {
    EditableGeoPoint create();
}
