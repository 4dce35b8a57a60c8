/*
 * Holds an array of locations together with a format version and a geodetic datum, and gives
 * indexed access to the locations.
 */
package nl.ixvodex.fews.pi;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.geodatum.GeoDatum;

public class PiLocations {
    private final String version;
    private final PiLocation[] locations;
    private final GeoDatum geoDatum;

    /**
     * This uses version "1.9" and the WGS 1984 datum.
     */
    public PiLocations(final PiLocation[] locations) {
        this("1.9", GeoDatum.WGS_1984, locations);
    }

    public PiLocations(String version, final GeoDatum geoDatum, PiLocation[] locations) {
        Arguments.require.notNull(locations);
        // A null datum falls back to WGS 1984. The version is stored without a null check.
        if (geoDatum == null)
            this.geoDatum = GeoDatum.WGS_1984;
        else
            this.geoDatum = geoDatum;
        this.version = version;
        // The array is stored and returned as given, so changes made by the caller show through.
        this.locations = locations;
    }

    public PiLocation[] getLocations() {
        return locations;
    }

    public String getVersion() {
        return version;
    }

    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    public int getLocationCount() {
        return locations.length;
    }

    public PiLocation getItem(int index) {
        // The index is checked here so the error message names both the index and the length.
        if (index < 0 || index >= locations.length)
            throw new IndexOutOfBoundsException("index=" + index + " length=" + locations.length);
        return locations[index];
    }
}
