/*
 * Holds exactly two x/y points of one datum as a multi-point with one part, no holes and no
 * heights. The indexed getters and the read methods serve the same four fixed coordinates; the
 * read methods ignore their byte buffer and fill slots 0 and 1 of the caller's arrays. convert
 * reprojects both points through a pair of editable points and falls back to an empty multi-point
 * if either result is NaN.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.MemorySizeUtils;

public final class GeoDualPoint implements GeoMultiPoint {

    public static final Clasz<GeoDualPoint> clasz = Clasz.get(GeoDualPoint.class);

    private final GeoDatum geoDatum;
    private final double x0;    // 1st point
    private final double x1;    // 2nd point
    private final double y0;
    private final double y1;

    /**
     * The NaN checks run only with assertions enabled, and equals and hashCode depend on the
     * stored values being actual numbers.
     */
    public GeoDualPoint(GeoDatum geoDatum, double x0, double y0, double x1, double y1) {
        this.geoDatum = geoDatum;
        assert !Double.isNaN(x0);
        assert !Double.isNaN(x1);
        assert !Double.isNaN(y0);
        assert !Double.isNaN(y1);
        this.x0 = x0;
        this.x1 = x1;
        this.y0 = y0;
        this.y1 = y1;
    }

    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    public int size() {
        return 2;
    }

    public boolean isEmpty() {
        return false;
    }

    /**
     * Only indices 0 and 1 are valid; any other index raises IllegalArgumentException.
     */
    public double getX(int i) {
        switch (i) {
            case 0: return x0;
            case 1: return x1;
            default: throw new IllegalArgumentException("Invalid index "+i);
        }
    }

    public double getY(int i) {
        switch (i) {
            case 0: return y0;
            case 1: return y1;
            default: throw new IllegalArgumentException("Invalid index "+i);
        }
    }

    /**
     * Returns NaN for any index, even out of range, unlike getX and getY.
     */
    public double getHeight(int i) {
        return Double.NaN;
    }

    /**
     * None of the read methods use the buffer, so no minimum size is needed.
     */
    public int getMinByteBufferSize() {
        return 0;
    }

    /**
     * The caller's array must hold at least two slots; it returns the count written, always 2.
     */
    public int readXs(double[] xs, byte[] buffer) {
        xs[0] = x0;
        xs[1] = x1;
        return 2;
    }

    public int readYs(double[] ys, byte[] buffer) {
        ys[0] = y0;
        ys[1] = y1;
        return 2;
    }

    public int readHeights(double[] heights, byte[] buffer) {
        heights[0] = Double.NaN;
        heights[1] = Double.NaN;
        return 2;
    }

    public int readXYs(double[] xs, double[] ys, byte[] buffer) {
        xs[0] = x0;
        xs[1] = x1;
        ys[0] = y0;
        ys[1] = y1;
        return 2;
    }

    public int getPartCount() {
        return 1;
    }

    public double getMinX() {
        return Math.min(x0, x1);
    }

    public double getMinY() {
        return Math.min(y0, y1);
    }

    public double getMaxX() {
        return Math.max(x0, x1);
    }

    public double getMaxY() {
        return Math.max(y0, y1);
    }

    /**
     * The single part starts at point 0, so one offset is written.
     */
    public int readPartOffSets(int[] partOffsets, byte[] buffer) {
        partOffsets[0] = 0;
        return 1;
    }

    public boolean isAnyHeightAvailable() {
        return false;
    }

    public boolean isAnyHeightMissing() {
        return false;
    }

    public double getConstantHeight() {
        return Double.NaN;
    }

    public long getMemorySize() {
        if (MemorySizeUtils.isAlreadyCounted(this))
            return 0;
        return clasz.getShallowMemorySize();
    }

    /**
     * Returns this when the target is the same datum instance; an equal but distinct datum still
     * goes through conversion.
     */
    public GeoMultiPoint convert(GeoDatum targetGeoDatum) {
        if (this.geoDatum == targetGeoDatum) return this;

        // The two editable points are reused for both coordinates, and only plain doubles are read
        // back between the copies.
        final EditableGeoPoint sourcePoint = this.geoDatum.createEditablePoint();
        final EditableGeoPoint convertedPoint = targetGeoDatum.createEditablePoint();

        // z is fixed at 0 because this type carries no heights.
        sourcePoint.setXYZ(x0, y0, 0);
        convertedPoint.copyFrom(sourcePoint);
        final double convertedX0 = convertedPoint.getX();
        final double convertedY0 = convertedPoint.getY();

        sourcePoint.setXYZ(x1, y1, 0);
        convertedPoint.copyFrom(sourcePoint);
        final double convertedX1 = convertedPoint.getX();
        final double convertedY1 = convertedPoint.getY();

        // x != x is true only for NaN
        if (convertedX0 != convertedX0 || convertedX1 != convertedX1 || convertedY0 != convertedY0 || convertedY1 != convertedY1) {
            // A single unconvertible point empties the whole result rather than keeping one point.
            return EmptyGeoMultiPoint.getInstance(targetGeoDatum);
        } else {
            return new GeoDualPoint(targetGeoDatum, convertedX0, convertedY0, convertedX1, convertedY1);
        }
    }

    public boolean isHole(int partIndex) {
        return false;
    }

    public boolean containsHoles() {
        return false;
    }

    @SuppressWarnings("EmptyMethod")
    public void validateHoles(byte[] buffer, double[] polygonXCoordinates, double[] polygonYCoordinates, int[] polygonPartOffsets) {
        // No holes -> no action needed
    }

    /**
     * The bounding box is passed as minX, maxX, minY, maxY, an order that differs from the query
     * rectangle's minX, minY, maxX, maxY. The final flag is true only when the datum is the
     * WGS_1984 instance itself.
     */
    public boolean isVisible(double minX, double minY, double maxX, double maxY) {
        return GeoPointUtils.intersects(minX, minY, maxX, maxY, Math.min(x0, x1), Math.max(x0, x1), Math.min(y0, y1), Math.max(y0, y1), geoDatum == GeoDatum.WGS_1984);
    }

    /**
     * Double.compare treats 0.0 and -0.0 as different, so two pairs that differ only in the sign
     * of a zero are not equal.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final GeoDualPoint that = (GeoDualPoint) o;

        if (Double.compare(that.x0, x0) != 0) return false;
        if (Double.compare(that.x1, x1) != 0) return false;
        if (Double.compare(that.y0, y0) != 0) return false;
        if (Double.compare(that.y1, y1) != 0) return false;
        if (!geoDatum.equals(that.geoDatum)) return false;

        return true;
    }

    /**
     * Both zeros hash to 0, so any pair that equals considers equal also gets the same hash.
     */
    public int hashCode() {
        int result;
        long temp;
        result = geoDatum.hashCode();
        temp = (x0 != 0.0d) ? Double.doubleToLongBits(x0) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = (y0 != 0.0d) ? Double.doubleToLongBits(y0) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = (x1 != 0.0d) ? Double.doubleToLongBits(x1) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = (y1 != 0.0d) ? Double.doubleToLongBits(y1) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public String toString() {
        return "2 points";
    }
}
