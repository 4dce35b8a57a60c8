package nl.ixvodex.fews.pi;

import nl.ixvodex.util.geodatum.GeoPoint;

/**
 * One location of a PI locations document: id, short name (the name shown), description and
 * position.
 */
public class PiLocation {
    private final String id;
    private final String name;
    private final String description;
    private final GeoPoint geoPoint;

    public PiLocation(String id, String name, String description, GeoPoint geoPoint) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.geoPoint = geoPoint;
    }

    public String getId() {
        return id;
    }

    /**
     * The short name of the location; null when the document gives none.
     */
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    @Override
    public String toString() {
        return id;
    }
}
