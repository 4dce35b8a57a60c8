/*
 * Builds RotatedPolePoint instances from a back center and writes or reads its own definition as a
 * small binary record. The record holds a tag, a version, a flag saying whether the north pole was
 * given, and that pole's latitude and longitude. unmarshall rebuilds the back center from that
 * pole alone. type stays null until setType is called, and get passes it on as it is, so setType
 * has to come first if the points should report a datum. Equality and hashing look only at the two
 * poles.
 */
package nl.ixvodex.util.geodatum;

import java.io.IOException;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

public final class RotatedPolePointFactory implements ParameterizedGeoPointFactory {

    private GeoDatum type = null;
    private final GeoPoint backCenter;
    private final GeoPoint rotatedNorthPole;
    private final GeoPoint rotatedSouthPole;

    public RotatedPolePointFactory(
        final GeoPoint backCenter,
        final GeoPoint rotatedNorthPole,
        final GeoPoint rotatedSouthPole) {

        this.backCenter = backCenter;
        this.rotatedNorthPole = rotatedNorthPole;
        this.rotatedSouthPole = rotatedSouthPole;
    }

    public void setType(GeoDatum type) {this.type = type;}

    public EditableGeoPoint get() {
        return new RotatedPolePoint(
            type,
            backCenter
        );
    }

    public GeoPoint getBackCenter() {return backCenter;}

    public GeoDatum getType() {return type;}

    public GeoPoint getRotatedNorthPole() {return rotatedNorthPole;}

    public GeoPoint getRotatedSouthPole() {return rotatedSouthPole;}

    public void marshall(FastBufferedOutputStream out) throws IOException {
        out.writeUTF("RPPF");
        out.writeUTF("1.0");

        out.writeBoolean(rotatedNorthPole != null);
        // When the north pole is null the south pole is written instead; if both are null,
        // pole.getLatitude throws a NullPointerException.
        GeoPoint pole = rotatedNorthPole != null ? rotatedNorthPole : rotatedSouthPole;
        out.writeDouble(pole.getLatitude());
        out.writeDouble(pole.getLongitude());
    }

    /**
     * The sum is 28 bytes. It matches marshall only while the tag and version stay ASCII, at one
     * byte per character, and while the written fields stay the same.
     */
    @Override
    public long getMarshalledSize() {
        // writeUTF puts a 2-byte length before the tag and the version
        return 2 + "RPPF".length() + 2 + "1.0".length() + 1 + 8 + 8;
    }

    public static RotatedPolePointFactory unmarshall(FastBufferedInputStream in) throws IOException {
        String tag = in.readUTF();
        if (!TextUtils.equals(tag, "RPPF")) throw new IOException("Tag RPPF missing " + tag);
        String version = in.readUTF();
        if (!TextUtils.equals(version, "1.0")) throw new IOException("Unsupported version " + version);

        boolean northPole = in.readBoolean();
        double pole1Latitude = in.readDouble();
        double pole1Longitude = in.readDouble();
        // Example: a north pole at latitude 40, longitude -170 gives a back center at latitude 40,
        // longitude 10, and a south pole gets its latitude negated. The longitude is not wrapped,
        // so a pole longitude of 30 gives 210.
        double backCenterLatitude = northPole ? pole1Latitude : -pole1Latitude;
        double backCenterLongitude = pole1Longitude + 180.0;
        Wgs1984Point rotatedNorthPole = northPole ?new Wgs1984Point(pole1Latitude, pole1Longitude) : null;
        Wgs1984Point rotatedSouthPole = northPole ? null : new Wgs1984Point(pole1Latitude, pole1Longitude);
        return new RotatedPolePointFactory(
            new Wgs1984Point(backCenterLatitude, backCenterLongitude),
            rotatedNorthPole,
            rotatedSouthPole
        );
    }

    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final RotatedPolePointFactory that = (RotatedPolePointFactory) o;
        if (rotatedNorthPole != null ? !rotatedNorthPole.equals(that.rotatedNorthPole) : that.rotatedNorthPole != null) return false;
        return rotatedSouthPole != null ? rotatedSouthPole.equals(that.rotatedSouthPole) : that.rotatedSouthPole == null;
    }

    public int hashCode() {
        int result = rotatedNorthPole != null ? rotatedNorthPole.hashCode() : 0;
        result = 31 * result + (rotatedSouthPole != null ? rotatedSouthPole.hashCode() : 0);
        return result;
    }
}
