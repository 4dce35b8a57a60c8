/*
 * Holds one location as a bean: the id and names as strings, and five optional coordinates lat,
 * lon, x, y and z. Each coordinate is a primitive double paired with a has flag, because an unset
 * double reads 0.0, which is also a valid coordinate; each setter stores the value and raises its
 * flag. No setter checks ranges, and no method lowers a flag once raised.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * A location: id, names and optional coordinates.
 */
public class LocationComplexType implements java.io.Serializable {

    private String _locationId;
    private String _shortName;
    private String _description;
    /**
     * Reads 0.0 until setLat is called; check hasLat first, since a location on the equator also
     * has lat 0.0.
     */
    private double _lat;
    private boolean _has_lat;
    private double _lon;
    private boolean _has_lon;
    private double _x;
    private boolean _has_x;
    private double _y;
    private boolean _has_y;
    /**
     * Same pattern as the other coordinates: getZ returns 0.0 both when z was never set and when
     * it was set to 0.0, and only hasZ tells them apart.
     */
    private double _z;
    private boolean _has_z;

    public LocationComplexType() {
        super();
    }

    public String getLocationId() {
        return this._locationId;
    }

    public void setLocationId(String vLocationId) {
        this._locationId = vLocationId;
    }

    public String getShortName() {
        return this._shortName;
    }

    public void setShortName(String vShortName) {
        this._shortName = vShortName;
    }

    public String getDescription() {
        return this._description;
    }

    public void setDescription(String vDescription) {
        this._description = vDescription;
    }

    public double getLat() {
        return this._lat;
    }

    public boolean hasLat() {
        return this._has_lat;
    }

    public void setLat(double vLat) {
        this._lat = vLat;
        this._has_lat = true;
    }

    public double getLon() {
        return this._lon;
    }

    public boolean hasLon() {
        return this._has_lon;
    }

    public void setLon(double vLon) {
        this._lon = vLon;
        this._has_lon = true;
    }

    public double getX() {
        return this._x;
    }

    public boolean hasX() {
        return this._has_x;
    }

    public void setX(double vX) {
        this._x = vX;
        this._has_x = true;
    }

    public double getY() {
        return this._y;
    }

    public boolean hasY() {
        return this._has_y;
    }

    public void setY(double vY) {
        this._y = vY;
        this._has_y = true;
    }

    public double getZ() {
        return this._z;
    }

    public boolean hasZ() {
        return this._has_z;
    }

    public void setZ(double vZ) {
        this._z = vZ;
        this._has_z = true;
    }
}
