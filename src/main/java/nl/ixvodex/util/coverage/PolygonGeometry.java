/*
 * Wraps one polygon as a single-element geometry, with an optional centroid, area and label that
 * callers supply and that are never computed here. Most index-based accessors reject any index
 * other than 0 and take the point and its coordinates from the centroid, returning NaN or null
 * when it is absent. Grid, line and serialization queries throw, and the bounding corners come
 * from the polygon's extremes. Equality and hashing rest mainly on the polygon, and forCentroid
 * derives a copy with another centroid.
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

public final class PolygonGeometry implements Geometry {

	// Static

	public static final Clasz<PolygonGeometry> clasz = Clasz.get(PolygonGeometry.class);

	// Fields

	private final long identityKey = IdentityKey.next();
	private final GeoMultiPoint polygon;
	private final double area; // NaN if not available
	private final GeoPoint centroid; // null if not available
	private final String label; // may be null

	// Constructor

	public PolygonGeometry(final GeoMultiPoint polygon) {
		this(polygon, null, Double.NaN, null);
	}

	public PolygonGeometry(final GeoMultiPoint polygon, final String label) {
		this(polygon, null, Double.NaN, label);
	}

	public PolygonGeometry(final GeoMultiPoint polygon, final GeoPoint centroid) {
		this(polygon, centroid, Double.NaN, null);
	}

	public PolygonGeometry(final GeoMultiPoint polygon, final GeoPoint centroid, final double area, final String label) {
		// A centroid must share the polygon's datum instance, except that any centroid is accepted
		// when the polygon is WGS 1984, in which case the x and y getters read it as longitude and
		// latitude.
		Arguments.require.notNull(polygon)
				.isTrue(centroid == null ||
						polygon.getGeoDatum() == GeoDatum.WGS_1984 || centroid.getGeoDatum() == polygon.getGeoDatum());

		this.polygon = polygon;
		this.area = area;
		this.centroid = centroid;
		this.label = label;
	}

	// From Geometry

	public GeometryType getType() {
		return GeometryType.POLYGON;
	}

	public int size() {
		return 1;
	}

	public IndexMap getMask() {
		return null;
	}

	public GeoDatum getGeoDatum() {
		return polygon.getGeoDatum();
	}

	public GeoPoint getPoint(final int index) {
		if (index != 0)
			throw new IllegalArgumentException("index != 0");
		return centroid;
	}

	public double getX(final int index) {
		if (index != 0)
			throw new IllegalArgumentException("index != 0");
		if (centroid == null)
			return Double.NaN;
		// For a WGS 1984 polygon the centroid is read as longitude, otherwise as its own x;
		// outside WGS 1984 the constructor check ensures the centroid has the polygon's datum.
		return polygon.getGeoDatum() == GeoDatum.WGS_1984 ? centroid.getLongitude() : centroid.getX();
	}

	public double getY(final int index) {
		if (index != 0)
			throw new IllegalArgumentException("index != 0");
		if (centroid == null)
			return Double.NaN;
		return polygon.getGeoDatum() == GeoDatum.WGS_1984 ? centroid.getLatitude() : centroid.getY();
	}

	public double getZ(final int index) {
		if (index != 0)
			throw new IllegalArgumentException("index != 0");
		if (centroid == null)
			return Double.NaN;
		return centroid.getZ();
	}

	public double getBottomZ(final int index) {
		return Double.NaN;
	}

	public double getTopZ(final int index) {
		return Double.NaN;
	}

	public GeoMultiPoint getPolygon(final int index, final EditableGeoMultiPoint recycle) {
		if (index != 0)
			throw new IllegalArgumentException("index != 0");
		return polygon;
	}

	public double getArea(final int index) {
		// Does not check the index; returns the stored area, which is NaN when none was supplied.
		return area;
	}

	public String getLabel(final int index) {
		if (index != 0)
			throw new IllegalArgumentException("index != 0");
		return label;
	}

	public int indexOfLabel(final String label) {
		// A null query is rejected even though the stored label may be null; TextUtils.equals
		// decides the match.
		if (label == null)
			throw new IllegalArgumentException("label == null");
		if (TextUtils.equals(this.label, label))
			return 0;
		else
			return -1;
	}

	public GeoMultiPoint getLine(final int index) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	public double getChainage(final int index) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	public int indexOfClosestPoint(final GeoPoint point) {
		// Only one element exists, so index 0 is returned whatever the query point.
		return 0;
	}

	public GeoPoint getNorthWest() {
		// Built from the polygon's largest y and smallest x as a Wgs1984Point, whatever the
		// polygon's own datum.
		return new Wgs1984Point(polygon.getMaxY(), polygon.getMinX());
	}

	public GeoPoint getSouthEast() {
		return new Wgs1984Point(polygon.getMinY(), polygon.getMaxX());
	}

	public double getCellWidth() {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	public double getCellHeight() {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	public double getColumnWidth(final int col) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	public double getRowHeight(final int row) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	public int getRows() {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	public int getCols() {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	public GeoMultiPoint getRowSeparator(final int row, final EditableGeoMultiPoint recycle) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	public GeoMultiPoint getColumnSeparator(final int col, final EditableGeoMultiPoint recycle) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	public int indexOfColRow(final int col, final int row) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	public double getRow(final double y) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	public double getCol(final double x) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	public void marshal(final FastBufferedOutputStream out) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	// Memory size

	public long getMemorySize() {
		if (MemorySizeUtils.isAlreadyCounted(this))
			return 0;

		// Area is a primitive inside the shallow size; the polygon, centroid and label are sized
		// on top of it.
		return clasz.getShallowMemorySize()
				+ MemorySizeUtils.sizeOf(polygon)
				+ MemorySizeUtils.sizeOf(centroid)
				+ MemorySizeUtils.sizeOf(label);
	}

	// Equals and hashcode

	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// The hash is the polygon's, so differing hashes mean differing polygons and the full
		// comparison can be skipped; area takes no part in equality.
		if (hashCode() != obj.hashCode()) return false;
		if (obj.getClass() != PolygonGeometry.class) return false;

		final PolygonGeometry that = (PolygonGeometry) obj;
		if (!polygon.equals(that.polygon)) return false;
		if (centroid != null ? !centroid.equals(that.centroid) : that.centroid != null) return false;
		if (!TextUtils.equals(label, that.label)) return false;
		return true;
	}

	public int hashCode() {
		// Centroid, label and area are left out, so geometries over the same polygon share a hash
		// and equals tells them apart.
		return polygon.hashCode();
	}

	// Other methods

	public PolygonGeometry forCentroid(final GeoPoint centroid) {
		// The same centroid instance returns this unchanged; otherwise a new instance, with its
		// own identity key, passes the constructor's datum check again.
		if (this.centroid == centroid)
			return this;
		return new PolygonGeometry(polygon, centroid, area, label);
	}

	// Key methods

	public Key toKey() {
		return new IdentityKey(identityKey);
	}

}
