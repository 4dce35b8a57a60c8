/*
 * Represents one coordinate as a one-element point collection, so callers that walk indexed
 * points, parts and bulk-read arrays can treat it like any other GeoMultiPoint. It keeps a datum
 * plus x, y and z and answers index queries only for index 0. It reports one part starting at
 * offset 0 with no holes, and uses its own coordinates as both the minimum and the maximum of its
 * bounds. Conversion to another datum goes through the source datum's XYZ form and yields an empty
 * collection when the target cannot place the point.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;

public final class GeoSinglePoint implements GeoMultiPoint {

    public static final Clasz<GeoSinglePoint> clasz = Clasz.get(GeoSinglePoint.class);

    private final GeoDatum geoDatum;
    private final double x;
    private final double y;
    private final double z;

    /**
     * Copies the datum and coordinates from an existing point; the assertions run only when
     * assertions are enabled and check only x and y, so a point may arrive without a height.
     */
    public GeoSinglePoint(final GeoPoint geoPoint) {
        Arguments.require.notNull(geoPoint);
        this.geoDatum = geoPoint.getGeoDatum();
        this.x = geoPoint.getX();
        this.y = geoPoint.getY();
        this.z = geoPoint.getZ();
        assert !Double.isNaN(x);
        assert !Double.isNaN(y);
    }

    /**
     * Leaves out the height by storing NaN as z.
     */
    public GeoSinglePoint(final GeoDatum geoDatum, final double x, final double y) {
        this(geoDatum, x, y, Double.NaN);
    }

    public GeoSinglePoint(final GeoDatum geoDatum, final double x, final double y, final double z) {
        Arguments.require.notNull(geoDatum);
        this.geoDatum = geoDatum;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public double getX(final int i) {
        // Any index other than 0, negative ones included, throws instead of returning the stored
        // value.
        if (i != 0) {
            throw new IllegalArgumentException("Only index 0 allowed and not " + i);
        }
        return x;
    }

    @Override
    public double getY(final int i) {
        if (i != 0) {
            throw new IllegalArgumentException("Only index 0 allowed and not " + i);
        }
        return y;
    }

    @Override
    public double getHeight(final int i) {
        if (i != 0) {
            throw new IllegalArgumentException("Only index 0 allowed and not " + i);
        }
        return z;
    }

    @Override
    public int getMinByteBufferSize() {
        // Returns 0 because the read methods below write fields straight into the target arrays
        // and never touch byteBuffer.
        return 0;
    }

    @Override
    public int readXs(final double[] xs, final byte[] byteBuffer) {
        // Writes only slot 0, so the array needs at least one element; the returned 1 is the
        // number of slots filled.
        xs[0] = x;
        return 1;
    }

    @Override
    public int readYs(final double[] ys, final byte[] byteBuffer) {
        ys[0] = y;
        return 1;
    }

    @Override
    public int readHeights(final double[] heights, final byte[] byteBuffer) {
        heights[0] = Double.NaN;
        return 1;
    }

    @Override
    public int readXYs(final double[] xs, final double[] ys, final byte[] byteBuffer) {
        xs[0] = x;
        ys[0] = y;
        return 1;
    }

    @Override
    public int getPartCount() {
        return 1;
    }

    @Override
    public int readPartOffSets(final int[] offsets, final byte[] byteBuffer) {
        // The single part starts at offset 0 and holds the one point.
        offsets[0] = 0;
        return 1;
    }

    @Override
    public boolean isAnyHeightAvailable() {
        return false;
    }

    @Override
    public boolean isAnyHeightMissing() {
        return false;
    }

    @Override
    public double getConstantHeight() {
        return Double.NaN;
    }

    @Override
    public long getMemorySize() {
        // Only the shallow size is counted, so the referenced datum adds nothing to the total.
        return clasz.getShallowMemorySize();
    }

    @Override
    public double getMinX() {
        return x;
    }

    @Override
    public double getMinY() {
        return y;
    }

    @Override
    public double getMaxX() {
        return x;
    }

    @Override
    public double getMaxY() {
        return y;
    }

    @Override
    public GeoMultiPoint convert(final GeoDatum targetGeoDatum) {
        // Identity comparison: the same datum instance gets this object back unchanged, with no
        // conversion.
        if (this.geoDatum == targetGeoDatum) {
            return this;
        }

        // Height is passed as 0 rather than z, so the converted point is built from x and y alone.
        final GeoPoint targetGeoPoint = targetGeoDatum.create(this.geoDatum.createXYZ(x, y, 0D));
        // If the target datum cannot produce x and y for this location, isXYAvailable is false and
        // an empty collection for that datum is returned instead of a point.
        if (!targetGeoPoint.isXYAvailable()) {
            return EmptyGeoMultiPoint.getInstance(targetGeoDatum);
        }

        return new GeoSinglePoint(targetGeoPoint);
    }

    @Override
    public boolean isHole(final int partIndex) {
        return false;
    }

    @Override
    public boolean containsHoles() {
        return false;
    }

    @Override
    public void validateHoles(final byte[] byteBuffer, final double[] outerRingXs, final double[] outerRingYs, final int[] partOffsets) {
        // nothing to do
    }

    @Override
    public boolean isVisible(final double minX, final double minY, final double maxX, final double maxY) {
        // The point is passed as a zero-size box whose minimum and maximum both equal x and y; the
        // last flag tells the intersection test whether the datum is WGS 1984.
        return GeoPointUtils.intersects(minX, minY, maxX, maxY, x, x, y, y, this.geoDatum == GeoDatum.WGS_1984);
    }

    @Override
    public String toString() {
        return geoDatum + " " + x + ", " + y;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final GeoSinglePoint that = (GeoSinglePoint) o;

        // Double.compare treats NaN as equal to NaN, so two points without height compare equal,
        // while 0.0 and -0.0 compare unequal.
        if (Double.compare(that.x, x) != 0) {
            return false;
        }
        if (Double.compare(that.y, y) != 0) {
            return false;
        }
        if (Double.compare(that.z, z) != 0) {
            return false;
        }
        return geoDatum.equals(that.geoDatum);
    }

    @Override
    public int hashCode() {
        // Hashes the same bit patterns that equals compares, so points that are equal, including
        // two with NaN heights, get the same hash.
        int result = geoDatum.hashCode();
        long temp;
        temp = Double.doubleToLongBits(x);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(y);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(z);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

}
