/*
 * Value key made of a GeoDatum and x, y and z coordinates. Coordinates are compared with
 * Double.compare and hashed with doubleToLongBits, so equal keys always hash alike, NaN matches
 * NaN, and 0.0 differs from -0.0. Two points at the same location in different datums are
 * different keys.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastEquals;
import nl.ixvodex.util.Key;

public final class GeoPointKey implements Key, FastEquals<GeoPointKey> {

    public static final Clasz<GeoPointKey> clasz = Clasz.get(GeoPointKey.class);

    private final GeoDatum geoDatum;
    private final double x;
    private final double y;
    private final double z;

    GeoPointKey(final GeoDatum geoDatum, final double x, final double y, final double z) {
        this.geoDatum = geoDatum;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(final Object that){
        // Rejects null and other types before fastEquals, which reads that's fields with no null
        // check.
        return that instanceof GeoPointKey && fastEquals((GeoPointKey) that);
    }

    @Override
    public boolean fastEquals(final GeoPointKey that){
        // Double.compare differs from ==: it treats NaN as equal to NaN and tells 0.0 from -0.0.
        if (Double.compare(that.x, x) != 0) return false;
        if (Double.compare(that.y, y) != 0) return false;
        if (Double.compare(that.z, z) != 0) return false;
        return geoDatum.equals(that.geoDatum); // Points with the same location but a different geoDatum are not equal.
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = geoDatum.hashCode();
        // Folds each 64-bit pattern into an int by XORing its upper and lower halves.
        temp = Double.doubleToLongBits(x);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(y);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(z);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public long getMemorySize() {
        return clasz.getShallowMemorySize();
    }
}
