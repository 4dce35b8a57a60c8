/*
 * Holds the root of a locations file: version, geo datum and the locations in the order they were
 * added. The list starts empty and addLocation appends, accepting null and duplicates. getLocation
 * returns a new array on each call, so callers cannot change the list through it.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

import nl.ixvodex.fews.castor.pi.types.VersionString;

/**
 * Root of a PI locations file: the geo datum of the coordinates and the locations.
 */
public class LocationsComplexType implements java.io.Serializable {

    private VersionString _version;
    private String _geoDatum;
    private ArrayList<LocationComplexType> _locationList = new ArrayList<>();

    public LocationsComplexType() {
        super();
    }

    public VersionString getVersion() {
        return this._version;
    }

    public void setVersion(VersionString vVersion) {
        this._version = vVersion;
    }

    public String getGeoDatum() {
        return this._geoDatum;
    }

    public void setGeoDatum(String vGeoDatum) {
        this._geoDatum = vGeoDatum;
    }

    public LocationComplexType[] getLocation() {
        return _locationList.toArray(new LocationComplexType[_locationList.size()]);
    }

    public void addLocation(LocationComplexType vLocation) {
        _locationList.add(vLocation);
    }
}
