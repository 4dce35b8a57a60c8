/*
 * Represents a single projected point as raw x, y and z values tied to a geo datum, exposed
 * through the GeoPoint interface as a one-vertex geometry. Callers are expected to obtain
 * instances through create, which sends the WGS 1984 datum to Wgs1984Point instead. Index-based
 * accessors accept only index 0. Grid, label, polygon, latitude/longitude and distance operations
 * throw UnsupportedOperationException. Latitude/longitude is available only by converting through
 * calculateLatLong.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.coverage.GeometryType;
import nl.ixvodex.util.io.FastBufferedOutputStream;

/** This class is used as return point value and shall never be explicitly created by external classes. */
public final class XYZOnlyPoint implements GeoPoint {
	public static final Clasz<XYZOnlyPoint> clasz = Clasz.get(XYZOnlyPoint.class);

	private final GeoDatum geoDatum;
	private final double x;
	private final double y;
	private final double z;

	public static GeoPoint create(GeoDatum geoDatum, double x, double y, double z) {
		// For WGS 1984 the arguments are passed to Wgs1984Point with y first and x second; every
		// other datum keeps x, y, z order in this class.
		return geoDatum == GeoDatum.WGS_1984 ? new Wgs1984Point(y, x, z) : new XYZOnlyPoint(geoDatum, x, y, z);
	}

	private XYZOnlyPoint(GeoDatum geoDatum, double x, double y, double z) {
		this.geoDatum = geoDatum;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override public double getX() { return x; }

	@Override public double getY() { return y; }

	@Override public double getLatitude() { throw new UnsupportedOperationException(); }

	@Override public double getLongitude() { throw new UnsupportedOperationException(); }

	/**
	 * NaN marks a missing coordinate, so a point with x = 5 and y = NaN reports no XY.
	 */
	@Override public boolean isXYAvailable() { return !(Double.isNaN(x) || Double.isNaN(y)); }

	@Override public boolean isZAvailable() { return !Double.isNaN(z); }

	@Override public double getZ() { return z; }

	@Override public double metersTo(GeoPoint point) { throw new UnsupportedOperationException(); }

	@Override public String toString() {
		return "XYH(" + x + ", " + y + ", " + z + ')';
	}

	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		XYZOnlyPoint that = (XYZOnlyPoint) o;
		// The datum is compared by identity, so equal coordinates under different datums are
		// unequal.
		return MathUtils.equals(this.x, that.x)
				&& MathUtils.equals(this.y, that.y)
				&& MathUtils.equals(this.z, that.z)
				&& this.geoDatum == that.geoDatum;
	}

	/**
	 * The datum is left out of the hash; this is consistent with equals because equal points share
	 * a datum, and points that differ only in datum simply collide.
	 */
	@Override public int hashCode() {
		long temp;
		int result;
		// Since -0.0 != 0.0 is false, both zeros hash as 0L, so 0.0 and -0.0 give the same
		// contribution.
		temp = x != 0.0d ? Double.doubleToLongBits(x) : 0L;
		result = (int) (temp ^ (temp >>> 32));
		temp = y != 0.0d ? Double.doubleToLongBits(y) : 0L;
		result = 29 * result + (int) (temp ^ (temp >>> 32));
		temp = z != 0.0d ? Double.doubleToLongBits(z) : 0L;
		result = 29 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * Only the shallow size is reported; the shared datum is not counted.
	 */
	@Override public long getMemorySize() { return clasz.getShallowMemorySize(); }

	@Override public GeometryType getType() { return GeometryType.POINT; }

	@Override public int size() { return 1; }

	@Override public IndexMap getMask() { return null; }

	@Deprecated
	@Override public GeoPoint getPoint(int i) {
		// A point is a geometry of size 1, so 0 is the only valid vertex index.
		Arguments.require.equals(0, i);
		return this;
	}

	@Override public double getX(int i) {
		Arguments.require.equals(0, i);
		return x;
	}

	@Override public double getY(int i) {
		Arguments.require.equals(0, i);
		return y;
	}

	@Override public double getZ(int i) {
		Arguments.require.equals(0, i);
		return z;
	}

	/**
	 * The point has no vertical extent, so both bottom and top are NaN for any index.
	 */
	@Override public double getBottomZ(int i) { return Double.NaN; }

	@Override public double getTopZ(int i) { return Double.NaN; }

	@Override public String getLabel(int i) { throw new UnsupportedOperationException(); }

	@Override public int indexOfLabel(String label) { throw new UnsupportedOperationException(); }

	@Override public GeoMultiPoint getPolygon(int i, EditableGeoMultiPoint gmp2) { throw new UnsupportedOperationException(); }

	@Override public GeoMultiPoint getRowSeparator(int i, EditableGeoMultiPoint gmp2) { throw new UnsupportedOperationException(); }

	@Override public GeoMultiPoint getColumnSeparator(int i, EditableGeoMultiPoint gmp2) { throw new UnsupportedOperationException(); }

	@Override public GeoMultiPoint getLine(int i) { throw new UnsupportedOperationException(); }

	@Override public double getArea(int i) { throw new UnsupportedOperationException(); }

	@Override public double getChainage(int i) { throw new UnsupportedOperationException(); }

	/**
	 * With one vertex the closest index is always 0, whatever point is passed.
	 */
	@Override public int indexOfClosestPoint(GeoPoint p) { return 0; }

	@Override public GeoDatum getGeoDatum() { return geoDatum; }

	@Override public GeoPoint getNorthWest() { throw new UnsupportedOperationException(); }

	@Override public GeoPoint getSouthEast() { throw new UnsupportedOperationException(); }

	@Override public double getCellWidth() { throw new UnsupportedOperationException(); }

	@Override public double getCellHeight() { throw new UnsupportedOperationException(); }

	@Override public double getColumnWidth(int i) { throw new UnsupportedOperationException(); }

	@Override public double getRowHeight(int i) { throw new UnsupportedOperationException(); }

	@Override public int getRows() { throw new UnsupportedOperationException(); }

	@Override public int getCols() { throw new UnsupportedOperationException(); }

	@Override public int indexOfColRow(int col, int row) { throw new UnsupportedOperationException(); }

	@Override public double getRow(double y) { throw new UnsupportedOperationException(); }

	@Override public double getCol(double x) { throw new UnsupportedOperationException(); }

	@Override public void marshal(FastBufferedOutputStream fastBufferedOutputStream) { throw new UnsupportedOperationException(); }

	/** @return a GeoPoint with calculated latitude/longitude coordinates */
	public GeoPoint calculateLatLong() {
		// The datum supplies a fresh editable point, which is filled with the stored projected
		// coordinates; any latitude/longitude comes from that point's own type.
		EditableGeoPoint point = geoDatum.getGeoPointFactory().get();
		point.setXYZ(x, y, z);
		return point;
	}

	@Override
	public Key toKey() {
		// Unlike hashCode, the key includes the datum as well as the three coordinates.
		return new GeoPointKey(geoDatum, x, y, z);
	}
}
