/*
 * Wraps one line (a GeoMultiPoint) with an optional centroid and an optional label as a Geometry
 * of exactly one cell. Every accessor that checks its index accepts only 0 and throws
 * IllegalArgumentException for anything else. Point coordinates come from the centroid and are NaN
 * when there is none. Grid, polygon, chainage, area and marshalling operations throw
 * UnsupportedOperationException. Each instance draws its own identity key at construction, so
 * toKey differs between instances even when equals holds. forCentroid derives a copy with another
 * centroid.
 */
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;
import nl.ixvodex.util.io.FastBufferedOutputStream;

public final class LineGeometry implements Geometry {
    public static final Clasz<LineGeometry> clasz = Clasz.get(LineGeometry.class);
    /**
     * Drawn once per instance from IdentityKey.next() and wrapped by toKey, so anything keyed on
     * this geometry belongs to this exact object and not to equal ones.
     */
    private final long identityKey = IdentityKey.next();

    private final GeoMultiPoint line;
    private final GeoPoint centroid;
    private final String label;

    public LineGeometry(final GeoMultiPoint line, final GeoPoint centroid) {
        this(line, centroid, null);
    }

    public LineGeometry(final GeoMultiPoint line, final GeoPoint centroid, final String label) {
        // The centroid may be null. If present, it must share the line's datum, unless the line is
        // in WGS 1984, in which case a centroid of any datum is accepted. The label is not checked
        // and may be null.
        Arguments.require.notNull(line).isTrue(centroid == null || line.getGeoDatum() == GeoDatum.WGS_1984 || centroid.getGeoDatum() == line.getGeoDatum());
        this.line = line;
        this.centroid = centroid;
        this.label = label;

    }

    @Override
    public GeometryType getType() {
        return GeometryType.LINE;
    }

    @Override
    public int size() {
        // One line is one cell, so 0 is the only valid index for the accessors below.
        return 1;
    }

    @Override
    public IndexMap getMask() {
        return null;
    }

    @Override
    public GeoDatum getGeoDatum() {
        // Without a centroid the reported datum is WGS 1984, whatever datum the line itself has.
        return centroid != null ? centroid.getGeoDatum() : GeoDatum.WGS_1984;
    }

    @Override
    public GeoPoint getPoint(final int index) {
        if (index != 0) throw new IllegalArgumentException("index != 0");
        // Returns null when the geometry was built without a centroid.
        return centroid;
    }

    @Override
    public double getX(final int index) {
        if (index != 0) throw new IllegalArgumentException("index != 0");
        // This checks the centroid's own datum. A WGS 1984 centroid gives its longitude, and any
        // other datum gives its plain X.
        if (centroid == null) return Double.NaN;
        else if (centroid.getGeoDatum() == GeoDatum.WGS_1984) return centroid.getLongitude();
        else return centroid.getX();
    }

    @Override
    public double getY(final int index) {
        if (index != 0) throw new IllegalArgumentException("index != 0");
        // Like getX, this checks the centroid's own datum. A WGS 1984 centroid gives its
        // latitude, and any other datum gives its plain Y.
        if (centroid == null) return Double.NaN;
        else if (centroid.getGeoDatum() == GeoDatum.WGS_1984) return centroid.getLatitude();
        else return centroid.getY();
    }

    @Override
    public double getZ(final int index) {
        if (index != 0) throw new IllegalArgumentException("index != 0");
        // Height comes from the centroid's Z, or NaN when there is no centroid.
        return centroid != null ? centroid.getZ() : Double.NaN;
    }

    @Override
    public double getBottomZ(final int index) {
        // Returns NaN for any index; the index is not checked here, nor in getTopZ.
        return Double.NaN;
    }

    @Override
    public double getTopZ(final int index) {
        return Double.NaN;
    }

    @Override public GeoMultiPoint getLine(final int index) {
        if (index != 0) throw new IllegalArgumentException("index != 0");
        return line;
    }

    @Override public String getLabel(final int index) {
        if (index != 0) throw new IllegalArgumentException("index != 0");
        return label;
    }

    @Override public int indexOfLabel(final String label) {
        // Only 0 or -1 can come back, since a single label is held.
        if (label == null) throw new IllegalArgumentException("label == null");
        return TextUtils.equals(this.label, label) ? 0 : -1;
    }

    @Override
    public double getArea(final int index) {
        throw new UnsupportedOperationException("Not supported for single line geometry");
    }

    @Override
    public double getChainage(final int index) {
        throw new UnsupportedOperationException("Not supported for single line geometry");
    }

    @Override
    public int indexOfClosestPoint(final GeoPoint point) {
        throw new UnsupportedOperationException("Not supported for single line geometry");
    }

    @Override
    public GeoMultiPoint getPolygon(final int index, final EditableGeoMultiPoint dest) {
        throw new UnsupportedOperationException("Not supported for single line geometry");
    }

    @Override
    public GeoMultiPoint getRowSeparator(final int col, final EditableGeoMultiPoint dest) {
        throw new UnsupportedOperationException("Not supported for single line geometry");
    }

    @Override
    public GeoMultiPoint getColumnSeparator(final int row, final EditableGeoMultiPoint dest) {
        throw new UnsupportedOperationException("Not supported for single line geometry");
    }

    @Override
    public GeoPoint getNorthWest() {
        // Pairs the line's largest Y with its smallest X, the top-left corner of its bounding box,
        // and always builds a WGS 1984 point from them.
        return new Wgs1984Point(line.getMaxY(), line.getMinX());
    }

    @Override
    public GeoPoint getSouthEast() {
        // The opposite corner: the line's smallest Y and largest X.
        return new Wgs1984Point(line.getMinY(), line.getMaxX());
    }

    @Override
    public double getCellWidth() {
        throw new UnsupportedOperationException("Not supported for single line geometry");
    }

    @Override
    public double getCellHeight() {
        throw new UnsupportedOperationException("Not supported for single line geometry");
    }

    @Override
    public double getColumnWidth(final int col) {
        throw new UnsupportedOperationException("Not supported for single line geometry");
    }

    @Override
    public double getRowHeight(final int row) {
        throw new UnsupportedOperationException("Not supported for single line geometry");
    }

    @Override
    public int getRows() {
        throw new UnsupportedOperationException("Not supported for single line geometry");
    }

    @Override
    public int getCols() {
        throw new UnsupportedOperationException("Not supported for single line geometry");
    }

    @Override
    public int indexOfColRow(final int col, final int row) {
        throw new UnsupportedOperationException("Not supported for single line geometry");
    }

    @Override
    public double getRow(final double y) {
        throw new UnsupportedOperationException("Not supported for single line geometry");
    }

    @Override
    public double getCol(final double x) {
        throw new UnsupportedOperationException("Not supported for single line geometry");
    }

    @Override
    public void marshal(final FastBufferedOutputStream out) {
        throw new UnsupportedOperationException("Not supported for single line geometry");
    }

    @Override
    public long getMemorySize() {
        // Returns 0 when MemorySizeUtils reports this instance as already counted. Otherwise it
        // returns the shallow object size plus the sizes of the line, centroid and label.
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
        return clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(line)+MemorySizeUtils.sizeOf(centroid)+MemorySizeUtils.sizeOf(label);
    }

    @Override public boolean equals(final Object o) {
        if(this == o) return true;
        if(o == null) return false;
        // hashCode is the line's hash alone, so this cheap check rejects geometries with different
        // lines before any field comparison.
        if(hashCode() != o.hashCode()) return false;
        if(o.getClass() != LineGeometry.class) return false;
        final LineGeometry that = (LineGeometry)o;
        if(!this.line.equals(that.line)) return false;
        // Centroids are compared null-safely, and two null centroids count as equal.
        if(this.centroid != null ? !this.centroid.equals(that.centroid) : that.centroid != null) return false;
        return TextUtils.equals(this.label, that.label);
    }

    @Override public int hashCode() {
        // Only the line contributes, so geometries that differ only in centroid or label share a
        // hash; equals then tells them apart.
        return line.hashCode();
    }

    public LineGeometry forCentroid(final GeoPoint centroid) {
        // Compares by reference. Passing the same centroid object returns this instance with its
        // identity key. Any other point, even an equal one, builds a new instance with a fresh key
        // and runs the constructor's datum check again.
        return this.centroid == centroid ? this : new LineGeometry(line, centroid, label);
    }

    @Override public Key toKey() {
        // Keys on identity, not on equals, so two equal instances yield different keys.
        return new IdentityKey(identityKey);
    }
}
