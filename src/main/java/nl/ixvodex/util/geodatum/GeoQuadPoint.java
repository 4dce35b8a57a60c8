/*
 * Holds exactly three plus one, i.e. four, two-dimensional coordinates and a geo datum as an
 * immutable, single-part multi point without heights. Every read, bounds and visibility call works
 * straight from the eight coordinate fields, so the byte buffers passed in are ignored. Converting
 * to another datum sends each point through a pair of editable points and yields a new quad or the
 * target datum's empty multi point. Equality and hashing use the datum plus all eight coordinates.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.MathUtils;

/**
    A multi point of exactly four points without heights, in a single part.
*/
public final class GeoQuadPoint
    implements GeoMultiPoint
{
    public static final Clasz<GeoQuadPoint> clasz = Clasz.get(GeoQuadPoint.class);
    private final GeoDatum geoDatum;
    private final double x0, x1, x2, x3;
    private final double y0, y1, y2, y3;

    /**
     * Package-private; callers must pass non-NaN coordinates, which the asserts check only when
     * assertions are enabled.
     */
    GeoQuadPoint(GeoDatum geoDatum, double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3) {
        Arguments.require.notNull(geoDatum);
        assert !Double.isNaN(x0);
        assert !Double.isNaN(x1);
        assert !Double.isNaN(x2);
        assert !Double.isNaN(x3);
        assert !Double.isNaN(y0);
        assert !Double.isNaN(y1);
        assert !Double.isNaN(y2);
        assert !Double.isNaN(y3);

        this.geoDatum = geoDatum;
        this.x0 = x0;
        this.x1 = x1;
        this.x2 = x2;
        this.x3 = x3;
        this.y0 = y0;
        this.y1 = y1;
        this.y2 = y2;
        this.y3 = y3;
    }

    @Override
    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override
    public int size() {
        return 4;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public double getX(int index) {
        // Only 0 to 3 are valid; any other index, such as 4 or -1, throws
        // IllegalArgumentException.
        switch (index) {
            case 0:
                return x0;
            case 1:
                return x1;
            case 2:
                return x2;
            case 3:
                return x3;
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
            case 3:
                return y3;
            default:
                throw new IllegalArgumentException("Invalid index " + index);
        }
    }

    /**
     * No heights are stored, so any index, even an out-of-range one, gives NaN.
     */
    @Override
    public double getHeight(int index) {
        return Double.NaN;
    }

    /**
     * Zero because no read method uses the byte buffer.
     */
    @Override
    public int getMinByteBufferSize() {
        return 0;
    }

    /**
     * xs needs at least four slots; with only two, xs[0] and xs[1] are written before xs[2] throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public int readXs(double[] xs, byte[] byteBuffer) {
        xs[0] = x0;
        xs[1] = x1;
        xs[2] = x2;
        xs[3] = x3;
        return 4;
    }

    @Override
    public int readYs(double[] ys, byte[] byteBuffer) {
        ys[0] = y0;
        ys[1] = y1;
        ys[2] = y2;
        ys[3] = y3;
        return 4;
    }

    /**
     * Four NaN heights keep the height array aligned with size() and the x and y arrays.
     */
    @Override
    public int readHeights(double[] destination, byte[] byteBuffer) {
        destination[0] = Double.NaN;
        destination[1] = Double.NaN;
        destination[2] = Double.NaN;
        destination[3] = Double.NaN;
        return 4;
    }

    @Override
    public int readXYs(double[] xs, double[] ys, byte[] byteBuffer) {
        xs[0] = x0;
        xs[1] = x1;
        xs[2] = x2;
        xs[3] = x3;
        ys[0] = y0;
        ys[1] = y1;
        ys[2] = y2;
        ys[3] = y3;
        return 4;
    }

    @Override
    public int getPartCount() {
        return 1;
    }

    @Override
    public double getMinX() {
        return MathUtils.min(x0, x1, x2, x3);
    }

    @Override
    public double getMinY() {
        return MathUtils.min(y0, y1, y2, y3);
    }

    @Override
    public double getMaxX() {
        return MathUtils.max(x0, x1, x2, x3);
    }

    @Override
    public double getMaxY() {
        return MathUtils.max(y0, y1, y2, y3);
    }

    /**
     * One part starting at offset 0, so destination needs one slot.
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

    @Override
    public long getMemorySize() {
        return clasz.getShallowMemorySize();
    }

    /**
     * The identity check skips work only for the same datum object; an equal but distinct datum is
     * still converted.
     */
    @Override
    public GeoMultiPoint convert(GeoDatum toGeodatum) {
        if (geoDatum == toGeodatum)
            return this;
        // Both points are reused for all four coordinates: point1 is set in the source datum with
        // height 0, point2 from the target datum copies it, and its X and Y are read back. Each
        // setXYZ must precede its copyFrom, or point2 would copy the previous coordinate.
        EditableGeoPoint point1 = geoDatum.createEditablePoint();
        EditableGeoPoint point2 = toGeodatum.createEditablePoint();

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

        point1.setXYZ(x3, y3, 0f);
        point2.copyFrom(point1);
        final double newX3 = point2.getX();
        final double newY3 = point2.getY();

        // v == v is false only for NaN, so one unconvertible point, say the third, turns the whole
        // result into the empty multi point instead of a partial quad, which also keeps the
        // constructor's no-NaN asserts satisfied.
        final boolean allConverted = newX0 == newX0 && newX1 == newX1 && newX2 == newX2 && newX3 == newX3
            && newY0 == newY0 && newY1 == newY1 && newY2 == newY2 && newY3 == newY3;

        return allConverted ? new GeoQuadPoint(toGeodatum, newX0, newY0, newX1, newY1, newX2, newY2, newX3, newY3) : EmptyGeoMultiPoint.getInstance(toGeodatum);
    }

    @Override
    public boolean isHole(int partIndex) {
        return false;
    }

    @Override
    public boolean containsHoles() {
        return false;
    }

    /**
     * A single part with no holes leaves nothing to validate.
     */
    @Override
    public void validateHoles(byte[] byteBuffer, double[] xBuffer, double[] yBuffer, int[] offSetBuffer) {

    }

    /**
     * The bounding box is recomputed from the coordinates on each call; the last argument is true
     * only when the datum is the WGS_1984 instance by reference.
     */
    @Override
    public boolean isVisible(double minX, double maxX, double minY, double maxY) {
        return GeoPointUtils.intersects(minX, maxX, minY, maxY,
            MathUtils.min(x0, x1, x2, x3), MathUtils.max(x0, x1, x2, x3),
            MathUtils.min(y0, y1, y2, y3), MathUtils.max(y0, y1, y2, y3),
            geoDatum == GeoDatum.WGS_1984);
    }

    /**
     * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
     */
    @Override
    public boolean equals(Object another) {
        if (this == another)
            return true;
        if (another == null || getClass() != another.getClass())
            return false;
        final GeoQuadPoint that = (GeoQuadPoint) another;
        if (Double.compare(that.x0, x0) != 0)
            return false;
        if (Double.compare(that.x1, x1) != 0)
            return false;
        if (Double.compare(that.x2, x2) != 0)
            return false;
        if (Double.compare(that.x3, x3) != 0)
            return false;
        if (Double.compare(that.y0, y0) != 0)
            return false;
        if (Double.compare(that.y1, y1) != 0)
            return false;
        if (Double.compare(that.y2, y2) != 0)
            return false;
        if (Double.compare(that.y3, y3) != 0)
            return false;
        return geoDatum.equals(that.geoDatum);
    }

    /**
     * Each coordinate is folded like Double.hashCode after mapping 0.0 and -0.0 to 0. For x0 = 1.0
     * the bits 0x3FF0000000000000 give high xor low = 0x3FF00000, i.e. 1072693248, added to 31
     * times the running result.
     */
    @Override
    public int hashCode() {
        int result = geoDatum.hashCode();
        long temp;
        temp = x0 != 0.0d ? Double.doubleToLongBits(x0) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = x1 != 0.0d ? Double.doubleToLongBits(x1) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = x2 != 0.0d ? Double.doubleToLongBits(x2) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = x3 != 0.0d ? Double.doubleToLongBits(x3) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = y0 != 0.0d ? Double.doubleToLongBits(y0) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = y1 != 0.0d ? Double.doubleToLongBits(y1) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = y2 != 0.0d ? Double.doubleToLongBits(y2) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = y3 != 0.0d ? Double.doubleToLongBits(y3) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * Reports only the count, not the coordinates.
     */
    @Override
    public String toString() {
        return "4 points";
    }
}
