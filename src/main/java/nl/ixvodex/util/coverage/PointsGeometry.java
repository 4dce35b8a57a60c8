/*
 * Holds a fixed set of points in one geo datum as parallel x and y arrays, with either a per-point
 * z array or one shared z value and optional labels, and answers Geometry queries by index. The
 * GeoPoint constructor collapses equal heights into a single constant, while the array
 * constructors take the arrays as given. create always takes the per-point z path. Grid, line,
 * polygon, area and serialization queries throw, because a loose point set has none of those.
 * tryConvertToSmallPointsGeometry can re-encode the coordinates as indices into the sorted
 * distinct x and y values when that saves space.
 */
package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.io.FastBufferedOutputStream;

public final class PointsGeometry implements Geometry {

	// Static

	public static final Clasz<PointsGeometry> clasz = Clasz.get(PointsGeometry.class);

	// Fields

	private final long identityKey = IdentityKey.next();
	/**
	 * Number of points; it equals the length of xs and ys, and of zs and labels when those are
	 * present.
	 */
	private final int size;
	private final GeoDatum geoDatum;
	private final double[] xs;
	private final double[] ys;
	private final double[] zs; // null if constant z
	private final double constantZ; // NaN if zs != null
	private final UniqueList<String> labels;
	/**
	 * Zero means the hash has not been computed yet, so a real hash of zero is simply recomputed
	 * on every call.
	 */
	private int cachedHashCode = 0;

	// Constructor

	public PointsGeometry(final GeoPoint[] points) {
		this(points, null);
	}

	/**
	 * points must be non-empty and free of nulls; labelNames is optional but, when given, must
	 * have the same length as points and hold no nulls.
	 */
	public PointsGeometry(final GeoPoint[] points, final String[] labelNames) {
		Arguments.require.notNullAndNotEmpty(points)
				.notContainsNull(points)
				.notContainsNull(labelNames)
				.lengthOf(points.length, labelNames);

		size = points.length;

		// Reading element 0 is allowed because the array was checked to be non-empty; every later
		// point must carry this same datum instance, since the loop compares by reference.
		geoDatum = points[0].getGeoDatum();
		final double[] xs = new double[points.length];
		final double[] ys = new double[points.length];
		double z = points[0].getZ();
		double[] zs = null;
		for (int i = 0; i < points.length; i++) {
			final GeoPoint point = points[i];
			if (point.getGeoDatum() != geoDatum)
				throw new IllegalArgumentException("Geometry should not contain more than one geo datum, expected " + geoDatum + ", was " + point.getGeoDatum());
			xs[i] = point.getX();
			ys[i] = point.getY();
			final double pointZ = point.getZ();
			// For z values 5, 5, 7, 5: at i=2 the 7 differs, so zs is allocated and indices 0 and
			// 1 are backfilled with 5; after that the zs != null test short-circuits and every z
			// is stored, giving zs=[5,5,7,5] and constantZ NaN.
			if (zs != null || !MathUtils.equals(z, pointZ)) {
				if (zs == null) {
					zs = new double[points.length];
					Arrays.fill(zs, 0, i, z);
					// Once the per-point array exists, the shared value is unused and is marked
					// NaN.
					z = Double.NaN;
				}
				zs[i] = pointZ;
			}
		}

		this.xs = xs;
		this.ys = ys;
		this.zs = zs;
		constantZ = z;
		this.labels = labelNames == null ? null : Clasz.strings.newUniqueList(labelNames);

	}

	public PointsGeometry(final GeoDatum geoDatum, final double[] xs, final double[] ys, final double z) {
		this(geoDatum, xs, ys, z, null);
	}

	/**
	 * Always produces the per-point z form, even when every height is equal, because the heights
	 * are copied into a full array.
	 */
	public static PointsGeometry create(final GeoMultiPoint geoMultiPoint) {
		final double[] xs = new double[geoMultiPoint.size()];
		final double[] ys = new double[geoMultiPoint.size()];
		final double[] zs = new double[geoMultiPoint.size()];

		for (int i = 0; i < xs.length; i++) {
			xs[i] = geoMultiPoint.getX(i);
			ys[i] = geoMultiPoint.getY(i);
			zs[i] = geoMultiPoint.getHeight(i);
		}

		return new PointsGeometry(geoMultiPoint.getGeoDatum(), xs, ys, zs);
	}

	public PointsGeometry(final GeoDatum geoDatum, final double[] xs, final double[] ys, final double[] zs) {
		this(geoDatum, xs, ys, zs, null);
	}

	/**
	 * zs is required here, so constantZ is fixed to NaN and getZ always reads the array.
	 */
	public PointsGeometry(final GeoDatum geoDatum, final double[] xs, final double[] ys, final double[] zs, final String[] labels) {
		Arguments.require.notNull(geoDatum)
				.notNull(xs)
				.notNullAndLengthOf(xs.length, ys)
				.notNullAndLengthOf(xs.length, zs)
				.notContainsNull(labels)
				.lengthOf(xs.length, labels);

		size = xs.length;
		this.labels = labels == null ? null : Clasz.strings.newUniqueList(labels);
		this.geoDatum = geoDatum;
		this.xs = ObjectUtils.unsafe(xs);
		this.ys = ObjectUtils.unsafe(ys);
		this.zs = ObjectUtils.unsafe(zs);
		constantZ = Double.NaN;
	}

	/**
	 * Constant-z form: zs stays null, and getZ and getPoint return z for every index.
	 */
	public PointsGeometry(final GeoDatum geoDatum, final double[] xs, final double[] ys, final double z, final String[] labels) {
		Arguments.require.notNull(geoDatum)
				.notNull(xs)
				.notNullAndLengthOf(xs.length, ys)
				.notContainsNull(labels)
				.lengthOf(xs.length, labels);

		size = xs.length;
		this.labels = labels == null ? null : Clasz.strings.newUniqueList(labels);
		this.geoDatum = geoDatum;
		this.xs = ObjectUtils.unsafe(xs);
		this.ys = ObjectUtils.unsafe(ys);
		this.zs = null;
		constantZ = z;
	}

	// Interface implementations

	public GeometryType getType() {
		return GeometryType.POINTS;
	}

	public int size() {
		return size;
	}

	public IndexMap getMask() {
		return null;
	}

	/**
	 * Converts the query point into this geometry's datum first, then searches on x and y only, so
	 * heights never affect which index is returned.
	 */
	public int indexOfClosestPoint(final GeoPoint point) {
		final GeoPoint point1 = GeoPointUtils.ensureGeoDatum(point, geoDatum);
		return GeoPointUtils.findClosest(geoDatum, xs, ys, point1.getX(), point1.getY(), Double.POSITIVE_INFINITY);
	}

	public String getLabel(final int index) {
		if (labels == null)
			return null;
		return labels.get(index);
	}

	public int indexOfLabel(final String label) {
		if (labels == null)
			return -1;
		return labels.indexOf(label);
	}

	public GeoPoint getPoint(final int index) {
		return geoDatum.createXYZ(xs[index], ys[index], zs == null ? constantZ : zs[index]);
	}

	public double getX(final int index) {
		return xs[index];
	}

	public double getY(final int index) {
		return ys[index];
	}

	public double getZ(final int index) {
		return zs == null ? constantZ : zs[index];
	}

	public double getBottomZ(final int index) {
		return Double.NaN;
	}

	public double getTopZ(final int index) {
		return Double.NaN;
	}

	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	public GeoPoint getNorthWest() {
		throw new UnsupportedOperationException("Not supported for point geometry");
	}

	public GeoPoint getSouthEast() {
		throw new UnsupportedOperationException("Not supported for point geometry");
	}

	public GeoMultiPoint getPolygon(final int col, final EditableGeoMultiPoint recycle) {
		throw new UnsupportedOperationException("Not supported for point geometry");
	}

	public GeoMultiPoint getRowSeparator(final int row, final EditableGeoMultiPoint recycle) {
		throw new UnsupportedOperationException("Not supported for point geometry");
	}

	public GeoMultiPoint getColumnSeparator(final int col, final EditableGeoMultiPoint recycle) {
		throw new UnsupportedOperationException("Not supported for point geometry");
	}

	public GeoMultiPoint getLine(final int index) {
		throw new UnsupportedOperationException("Not supported for point geometry");
	}

	public double getArea(final int index) {
		throw new UnsupportedOperationException("Not supported for point geometry");
	}

	public double getChainage(final int index) {
		throw new UnsupportedOperationException("Not supported for point geometry");
	}

	public double getCellWidth() {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	public double getCellHeight() {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	public double getColumnWidth(final int col) {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	public double getRowHeight(final int row) {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	public int getRows() {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	public int getCols() {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	public int indexOfColRow(final int col, final int row) {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	public double getRow(final double y) {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	public double getCol(final double x) {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	public void marshal(final FastBufferedOutputStream out) {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	// Equals and hashcode

	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final PointsGeometry that = (PointsGeometry) o;
		if (!geoDatum.equals(that.geoDatum)) return false;
		if (!Arrays.equals(xs, that.xs)) return false;
		if (!Arrays.equals(ys, that.ys)) return false;
		// A constant-z geometry and one holding a zs array with the same values compare unequal,
		// because one zs is null and the other is not.
		if (!Arrays.equals(zs, that.zs)) return false;
		if (!MathUtils.equals(constantZ, that.constantZ)) return false;
		if (!UniqueList.equals(labels, that.labels)) return false;

		return true;
	}

	public int hashCode() {
		int result = cachedHashCode;
		if (result != 0)
			return result;
		result = Arrays.hashCode(xs);
		result = 31 * result + Arrays.hashCode(ys);
		result = 31 * result + Arrays.hashCode(zs);
		result = 31 * result + (labels != null ? labels.hashCode() : 0);
		// Both 0.0 and -0.0 fold to 0 here, since -0.0 != 0.0 is false; NaN, the value whenever zs
		// is used, contributes its bit pattern. geoDatum is left out of the hash, which only adds
		// collisions.
		final long temp = constantZ != 0.0d ? Double.doubleToLongBits(constantZ) : 0L;
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		cachedHashCode = result;
		return result;
	}

	// Memory size

	public long getMemorySize() {
		// Returns 0 when MemorySizeUtils reports this instance as already counted, so a shared
		// geometry adds its size only once.
		if (MemorySizeUtils.isAlreadyCounted(this))
			return 0;

		return clasz.getShallowMemorySize()
				+ MemorySizeUtils.sizeOf(xs)
				+ MemorySizeUtils.sizeOf(ys)
				+ MemorySizeUtils.sizeOf(zs)
				+ MemorySizeUtils.sizeOf(labels);
	}

	// Other methods

	public Geometry tryConvertToSmallPointsGeometry() {

		// Labels have no slot in the compact form, so a labelled geometry is returned as it is.
		if (labels != null)
			return this; // Not supported

		// Get all unique xs, and check for cancellation
		final double[] xsUnique = getAllUniqueXOrYs(xs);
		// Indices are stored in 24 bits (a byte plus a short), so more than 0x1000000 distinct
		// values cannot be encoded.
		if (xsUnique.length > 0x1000000)
			return this;

		// Get all unique ys and check for cancellation
		final double[] ysUnique = getAllUniqueXOrYs(ys);
		if (ysUnique.length > 0x1000000)
			return this;

		// Check for profits
		if (xsUnique.length > xs.length / 2)
			return this;
		if (ysUnique.length > ys.length / 2)
			return this;

		// Up to 0x10000 distinct values fit in the 16-bit lsbs alone, so the msbs array is
		// allocated only above that.
		final byte[] xMsbs = xsUnique.length <= 0x10000 ? null : new byte[xs.length];
		final short[] xLsbs = new short[xs.length];
		final byte[] yMsbs = ysUnique.length <= 0x10000 ? null : new byte[ys.length];
		final short[] yLsbs = new short[xs.length];
		putIndices(xs, 0, xs.length, xsUnique, xMsbs, xLsbs);
		putIndices(ys, 0, ys.length, ysUnique, yMsbs, yLsbs);
		return new SmallPointsGeometry(geoDatum, xsUnique, ysUnique, xMsbs, xLsbs, yMsbs, yLsbs, zs, constantZ);
	}

	private static void putIndices(final double[] values, final int offset, final int length, final double[] uniqueValues, final byte[] msbs, final short[] lsbs) {
		for (int i = 0; i < length; i++) {
			// uniqueValues is the sorted set of these same values, so the search lands on the
			// value's own position and not on a negative insertion point.
			final int index = Arrays.binarySearch(uniqueValues, values[i]);
			putIndex(msbs, lsbs, offset + i, index);
		}
	}

	private static void putIndex(final byte[] msbs, final short[] lsbs, final int index, final int value) {
		assert value <= 0xFFFFFF;
		assert value >= 0;
		// Splits the 24-bit index so that bits 16 to 23 go to msbs and the low 16 bits to lsbs.
		// For example, 70000 (0x11170) stores 0x01 and 0x1170. The short cast keeps the low bits
		// even when they read as negative.
		if (msbs != null)
			msbs[index] = (byte) (value >>> 16);
		lsbs[index] = (short) value;
	}

	private static double[] getAllUniqueXOrYs(final double[] positions) {
		// Sorts a copy so the geometry's own arrays keep their point order, which the indices
		// written by putIndices must follow; the result must stay sorted for the binary search.
		final double[] sorted = new double[positions.length];
		DoubleArrayUtils.arraycopy(positions, 0, sorted, 0, positions.length);
		Arrays.sort(sorted);
		return DoubleArrayUtils.removeDuplicates(sorted);
	}

	// Key methods

	public Key toKey() {
		// Each instance takes its own key from IdentityKey.next(), so two equal geometries still
		// produce different keys.
		return new IdentityKey(identityKey);
	}
}
