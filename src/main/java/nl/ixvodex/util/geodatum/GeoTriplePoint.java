/*
 * Holds three two-dimensional coordinates and a geo datum as an immutable, single-part multi point
 * without heights. Reads, bounds and visibility all come straight from the six coordinate fields,
 * ignoring the byte buffers the interface supplies. Datum conversion reuses one source and one
 * target editable point for the three coordinates and falls back to the target datum's empty multi
 * point when any result is NaN.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.MathUtils;

// A multi point of exactly three points without heights, in a single part.
public final class GeoTriplePoint
    implements GeoMultiPoint
{
    public static final Clasz<GeoTriplePoint> clasz = Clasz.get(GeoTriplePoint.class);
    private final GeoDatum geoDatum;
    private final double x0, y0, x1, y1, x2, y2;

    /**
     * Package-private; the non-NaN asserts run only with assertions enabled, and the field
     * assignment order has no effect.
     */
    GeoTriplePoint(GeoDatum geoDatum, final double x0, final double y0, final double x1, final double y1, final double x2, final double y2) {
        Arguments.require.notNull(geoDatum);
        this.geoDatum = geoDatum;
        assert !Double.isNaN(x0);
        assert !Double.isNaN(x1);
        assert !Double.isNaN(x2);
        assert !Double.isNaN(y0);
        assert !Double.isNaN(y1);
        assert !Double.isNaN(y2);

        this.x0 = x0;
        this.x2 = x2;
        this.x1 = x1;
        this.y0 = y0;
        this.y1 = y1;
        this.y2 = y2;
    }

    @Override
    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override
    public int size() {
        return 3;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Valid indexes are 0, 1 and 2; index 3 or a negative one throws IllegalArgumentException.
     */
    @Override
    public double getX(int index) {
        switch (index) {
            case 0:
                return x0;
            case 1:
                return x1;
            case 2:
                return x2;
            default:
                throw new IllegalArgumentException("Invalid index " + index);
        }
    }

    @Override
    public double getY(int index) {
        switch (index) {
            case 0:
                return y0;
            case 1:
                return y1;
            case 2:
                return y2;
            default:
                throw new IllegalArgumentException("Invalid index " + index);
        }
    }

    @Override
    public double getHeight(int index) {
        return Double.NaN;
    }

    @Override
    public int getMinByteBufferSize() {
        return 0;
    }

    /**
     * xs must have at least three elements; the byte buffer is not used, matching a minimum buffer
     * size of 0.
     */
    @Override
    public int readXs(double[] xs, byte[] byteBuffer) {
        xs[0] = x0;
        xs[1] = x1;
        xs[2] = x2;
        return 3;
    }

    @Override
    public int readYs(double[] ys, byte[] byteBuffer) {
        ys[0] = y0;
        ys[1] = y1;
        ys[2] = y2;
        return 3;
    }

    /**
     * Three NaN entries, one per point, since no heights exist.
     */
    @Override
    public int readHeights(double[] destination, byte[] byteBuffer) {
        destination[0] = Double.NaN;
        destination[1] = Double.NaN;
        destination[2] = Double.NaN;
        return 3;
    }

    @Override
    public int readXYs(double[] xs, double[] ys, byte[] byteBuffer) {
        xs[0] = x0;
        xs[1] = x1;
        xs[2] = x2;
        ys[0] = y0;
        ys[1] = y1;
        ys[2] = y2;
        return 3;
    }

    @Override
    public int getPartCount() {
        return 1;
    }

    @Override
    public double getMinX() {
        return MathUtils.min(x0, x1, x2);
    }

    @Override
    public double getMinY() {
        return MathUtils.min(y0, y1, y2);
    }

    @Override
    public double getMaxX() {
        return MathUtils.max(x0, x1, x2);
    }

    @Override
    public double getMaxY() {
        return MathUtils.max(y0, y1, y2);
    }

    /**
     * A single part starting at offset 0, hence the count 1.
     */
    @Override
    public int readPartOffSets(int[] destination, byte[] byteBuffer) {
        destination[0] = 0;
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

    /**
     * All state is a datum reference and six primitive doubles, so clasz's shallow size for the
     * class is reported.
     */
    @Override
    public long getMemorySize() {
        return clasz.getShallowMemorySize();
    }

    /**
     * Returns this only when the target is the very same datum object.
     */
    @Override
    public GeoMultiPoint convert(GeoDatum toGeodatum) {
        if (geoDatum == toGeodatum)
            return this;
        EditableGeoPoint point1 = geoDatum.createEditablePoint();
        EditableGeoPoint point2 = toGeodatum.createEditablePoint();

        // point1 is set in the source datum with height 0, point2 from the target datum copies it,
        // and the new X and Y are read back; setXYZ must come before copyFrom each time.
        point1.setXYZ(x0, y0, 0f);
        point2.copyFrom(point1);
        final double newX0 = point2.getX();
        final double newY0 = point2.getY();

        point1.setXYZ(x1, y1, 0f);
        point2.copyFrom(point1);
        final double newX1 = point2.getX();
        final double newY1 = point2.getY();

        point1.setXYZ(x2, y2, 0f);
        point2.copyFrom(point1);
        final double newX2 = point2.getX();
        final double newY2 = point2.getY();

        // Self-comparison is false only for NaN, so a single failed point, for example one outside
        // the target's range, gives the empty multi point rather than a triple holding NaN.
        final boolean allConverted = newX0 == newX0 && newX1 == newX1 && newX2 == newX2
            && newY0 == newY0 && newY1 == newY1 && newY2 == newY2;
        return allConverted ? new GeoTriplePoint(toGeodatum, newX0, newY0, newX1, newY1, newX2, newY2) : EmptyGeoMultiPoint.getInstance(toGeodatum);
    }

    @Override
    public boolean isHole(int partIndex) {
        return false;
    }

    @Override
    public boolean containsHoles() {
        return false;
    }

    @Override
    public void validateHoles(byte[] byteBuffer, double[] xBuffer, double[] yBuffer, int[] offSetBuffer) {

    }

    /**
     * Bounds are taken from the three points on each call; the final flag is true only for the
     * WGS_1984 instance by reference.
     */
    @Override
    public boolean isVisible(double minX, double maxX, double minY, double maxY) {
        return GeoPointUtils.intersects(minX, maxX, minY, maxY,
            MathUtils.min(x0, x1, x2), MathUtils.max(x0, x1, x2),
            MathUtils.min(y0, y1, y2), MathUtils.max(y0, y1, y2),
            geoDatum == GeoDatum.WGS_1984);
    }

    /**
     * Coordinates are compared with Double.compare, so NaN equals NaN and 0.0 differs from -0.0;
     * the datum is checked last.
     */
    @Override
    public boolean equals(Object another) {
        if (this == another)
            return true;
        if (another == null || getClass() != another.getClass())
            return false;
        final GeoTriplePoint that = (GeoTriplePoint) another;
        if (Double.compare(that.x0, x0) != 0)
            return false;
        if (Double.compare(that.x1, x1) != 0)
            return false;
        if (Double.compare(that.x2, x2) != 0)
            return false;
        if (Double.compare(that.y0, y0) != 0)
            return false;
        if (Double.compare(that.y1, y1) != 0)
            return false;
        if (Double.compare(that.y2, y2) != 0)
            return false;
        return geoDatum.equals(that.geoDatum);
    }

    /**
     * Terms are mixed in the order x0, y0, x1, y1, x2, y2, each 0.0 or -0.0 mapped to 0 and
     * otherwise folded as high xor low bits; for y0 = 2.0 the bits 0x4000000000000000 give
     * 0x40000000, i.e. 1073741824.
     */
    @Override
    public int hashCode() {
        int result = geoDatum.hashCode();
        long temp;
        temp = x0 != 0.0d ? Double.doubleToLongBits(x0) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = y0 != 0.0d ? Double.doubleToLongBits(y0) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = x1 != 0.0d ? Double.doubleToLongBits(x1) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = y1 != 0.0d ? Double.doubleToLongBits(y1) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = x2 != 0.0d ? Double.doubleToLongBits(x2) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = y2 != 0.0d ? Double.doubleToLongBits(y2) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
