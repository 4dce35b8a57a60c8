/*
 * Holds a set of polygon cells that share one geo datum, with optional per-cell points (x, y and
 * either per-cell or constant z), areas and unique labels. It answers the polygon queries of
 * Geometry and throws UnsupportedOperationException for line and grid queries. Index i of
 * polygons, xs, ys, zs, areas and labels always describes the same cell. marshal writes a tagged,
 * versioned binary layout, and the stream constructor reads it back in the same field order; both
 * use the private multi-point and part-offset helpers for polygons and points alike. Bounds and
 * the hash code are computed lazily and cached in mutable fields, and
 * tryConvertToSmallPolygonsGeometry can repack small polygons as indices into sorted unique
 * rounded coordinates.
 */
package nl.ixvodex.util.coverage;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.ShortArrayUtils;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

public final class PolygonsGeometry implements Geometry {
	public static final Clasz<PolygonsGeometry> clasz = Clasz.get(PolygonsGeometry.class);

	/**
	 * Drawn once per instance and used only by toKey, so each instance gets its own key even when
	 * equals reports two instances as equal.
	 */
	private final long identityKey = IdentityKey.next();
	private final int cellCount;
	private final GeoDatum geoDatum;
	private final GeoMultiPoint[] polygons;
	private final double[] xs;
	private final double[] ys;
	private final double[] zs;
	/**
	 * Z shared by all cells when zs is null, and NaN when no height is known; getZ and getPoint
	 * read it only when zs is null.
	 */
	private final double constantZ;
	private final double[] areas;

	/**
	 * Null when no labels were given; getLabel then returns null and indexOfLabel returns -1.
	 */
	private final UniqueList<String> labels;
	/**
	 * Zero means not yet computed, so a geometry whose hash really is zero recomputes it on every
	 * call.
	 */
	private int cachedHashCode = 0;

	private static final double METER_DEGREES = 8.999999999999999e-06;

	public PolygonsGeometry(final GeoMultiPoints polygons) {
		this(polygons.toArray(), polygons.getGeoDatum(), null, null, null, Double.NaN, null, null);
	}

	public PolygonsGeometry(final GeoMultiPoint[] polygons) {
		this(polygons, GeoDatum.WGS_1984, null, null, null, Double.NaN, null, null);
	}

	public PolygonsGeometry(final GeoMultiPoint[] polygons,
							final GeoDatum geoDatum,
							final double[] xs,
							final double[] ys,
							final double[] zs,
							final double constantZ,
							final double[] areas,
							final String[] labels) {
		// Taken before the argument checks so the optional arrays can be length-checked against
		// it.
		cellCount = polygons.length;
		// Each optional array must have one entry per polygon when given; the convenience
		// constructors pass null for all of them.
		Arguments.require.notNull(polygons).notContainsNull(polygons)
				.lengthOf(cellCount, xs)
				.lengthOf(cellCount, ys)
				.lengthOf(cellCount, zs)
				.lengthOf(cellCount, areas)
				.lengthOf(cellCount, labels);

		// Only the polygons are compared with each other; the geoDatum argument, used for the
		// points, may differ from theirs, which is why the bounds use polygonsGeoDatum.
		for (int i = 1; i < polygons.length; i++) {
			if (polygons[i].getGeoDatum() != polygons[0].getGeoDatum())
				throw new IllegalArgumentException("All polygons should have the same geo datum");
		}

		// A z array whose values all equal the first is collapsed into constantZ, e.g. zs = {2.0,
		// 2.0, 2.0} gives constantZ 2.0 and zs null, so getZ, hashCode and marshal treat it like
		// the constant case; the constantZ argument is then ignored.
		if (zs != null && DoubleArrayUtils.count(zs, zs[0]) == zs.length) {
			this.constantZ = zs[0];
			this.zs = null;
		} else {
			this.constantZ = constantZ;
			this.zs = ObjectUtils.unsafe(zs);
		}

		this.polygons = ObjectUtils.unsafe(polygons);
		this.geoDatum = geoDatum;
		this.xs = ObjectUtils.unsafe(xs);
		this.ys = ObjectUtils.unsafe(ys);
		this.areas = ObjectUtils.unsafe(areas);
		// Labels go into a unique list so indexOfLabel can look a name up; null keeps the geometry
		// label-less.
		this.labels = labels == null ? null : Clasz.strings.newUniqueList(labels);
	}


	/**
	 * Writes one multi-point as part offsets, then point count, big-endian x and y blocks, then a
	 * z-type byte (0 none, 1 constant, 2 per point) followed by the matching heights;
	 * unmarshalMultiPoint reads exactly this order. buf serves both as the scratch the multi-point
	 * needs for reading and as the encode buffer, hence the larger of the two sizes.
	 */
	private static void marshallMultiPoint(final FastBufferedOutputStream stream, final GeoMultiPoint gmp) throws IOException {
		final int size = gmp.size();
		byte[] buf = new byte[Math.max(gmp.getMinByteBufferSize(), size * 8)];

		marshallPartOffsets(gmp, stream, buf);
		stream.writeInt(size);
		// One values array is refilled for xs, ys and heights in turn; each block is fully written
		// before the next read overwrites it.
		final double[] values = new double[size];
		gmp.readXs(values, buf);
		BinaryUtils.copy(values, 0, size, buf, 0, size * 8, ByteOrder.BIG_ENDIAN);
		stream.write(buf, 0, size * 8);
		gmp.readYs(values, buf);
		BinaryUtils.copy(values, 0, size, buf, 0, size * 8, ByteOrder.BIG_ENDIAN);
		stream.write(buf, 0, size * 8);

		// Write height info
		if (!gmp.isAnyHeightAvailable()) {
			stream.writeByte(0);
		} else if (!Double.isNaN(gmp.getConstantHeight())) {
			stream.writeByte(1);
			stream.writeDouble(gmp.getConstantHeight());
		} else {
			stream.writeByte(2);
			gmp.readHeights(values, buf);
			BinaryUtils.copy(values, 0, size, buf, 0, size * 8, ByteOrder.BIG_ENDIAN);
			stream.write(buf, 0, size * 8);
		}
	}

	/**
	 * Reverses marshallMultiPoint and always yields a LargeGeoMultiPoint in the given datum,
	 * whatever type was written.
	 */
	private static GeoMultiPoint unmarshalMultiPoint(final FastBufferedInputStream stream, final GeoDatum geoDatum) throws IOException {
		final int[] parts = unmarshalPartOffsets(stream);
		final int size = stream.readInt();
		// The upper bound keeps size * 8 within int range, e.g. a count of 300000000 is rejected
		// instead of overflowing the buffer length.
		if (size < 0 || size > Integer.MAX_VALUE / 8) throw new IOException("Illegal point count " + size);
		byte[] buf = new byte[size * 8];
		// The same buffer is reused for the y block and any per-point z block because all three
		// are size * 8 bytes.
		stream.readFully(buf);
		double[] xs = new double[size];
		BinaryUtils.copy(buf, 0, buf.length, xs, 0, xs.length, ByteOrder.BIG_ENDIAN);
		stream.readFully(buf);
		double[] ys = new double[size];
		BinaryUtils.copy(buf, 0, buf.length, ys, 0, ys.length, ByteOrder.BIG_ENDIAN);

		// Read height info
		final byte zType = stream.readByte();
		switch (zType) {
			case 0:
				return new LargeGeoMultiPoint(geoDatum, xs, ys, Double.NaN, parts);

			case 1:
				double constantZ = stream.readDouble();
				return new LargeGeoMultiPoint(geoDatum, xs, ys, constantZ, parts);

			case 2:
				stream.readFully(buf);
				double[] zs = new double[size];
				BinaryUtils.copy(buf, 0, buf.length, zs, 0, zs.length, ByteOrder.BIG_ENDIAN);
				return new LargeGeoMultiPoint(geoDatum, xs, ys, zs, parts);

			default:
				throw new IOException("unknown z type " + zType);
		}
	}

	/**
	 * Writes the part count and then only the offsets of parts 1 and up, since the first part
	 * always starts at 0; a one-part polygon therefore costs just the count.
	 */
	private static void marshallPartOffsets(final GeoMultiPoint gmp, final FastBufferedOutputStream stream, final byte[] buf) throws IOException {
		final int size = gmp.getPartCount();
		stream.writeInt(size);

		// The simple case
		if (size <= 1) return;

		// The multi part case
		final int[] offsets = new int[size];
		gmp.readPartOffSets(offsets, buf);
		for (int i = 1; i < size; i++) {
			stream.writeInt(offsets[i]);
		}
	}

	/**
	 * Shared by every single-part multi-point read from a stream, so its one zero entry must never
	 * be written to.
	 */
	private static final int[] SINGLE_PART_OFFSET = new int[1]; // Always zero


	/**
	 * Rejects counts below one; for a count of three it reads two ints into parts[1] and parts[2]
	 * and leaves parts[0] at 0, mirroring what marshallPartOffsets skipped.
	 */
	private static int[] unmarshalPartOffsets(final FastBufferedInputStream stream) throws IOException {
		final int size = stream.readInt();
		if (size < 1) throw new IOException("partSize < 1");
		if (size == 1) return SINGLE_PART_OFFSET;

		final int[] parts = new int[size];
		for (int i = 1; i < size; i++) {
			parts[i] = stream.readInt();
		}
		return parts;
	}

	@Override public GeometryType getType() {
		return GeometryType.POLYGONS;
	}

	@Override public int size() {
		return cellCount;
	}

	@Override public IndexMap getMask() {
		return null;
	}

	/**
	 * The buffer argument is not used because the polygons are already held as objects.
	 */
	@Override public GeoMultiPoint getPolygon(final int index, final EditableGeoMultiPoint buffer) {
		return polygons[index];
	}

	@Override public String getLabel(final int index) {
		if (labels == null) return null;
		return labels.get(index);
	}

	@Override public int indexOfLabel(final String name) {
		if (labels == null) return -1;
		return labels.indexOf(name);
	}

	/**
	 * Returns null when the geometry has no points; z comes from the per-cell array or, when that
	 * was collapsed or absent, from constantZ.
	 */
	@Override public GeoPoint getPoint(final int index) {
		if (xs == null) return null;
		if (zs == null) {
			return geoDatum.createXYZ(xs[index], ys[index], constantZ);
		} else {
			return geoDatum.createXYZ(xs[index], ys[index], zs[index]);
		}
	}

	@Override public double getX(final int index) {
		if (xs == null) return Double.NaN;
		return xs[index];
	}

	@Override public double getY(final int index) {
		if (ys == null) return Double.NaN;
		return ys[index];

	}

	@Override public double getZ(final int index) {
		if (zs == null) {
			return constantZ;

		} else {
			return zs[index];

		}
	}

	@Override public double getBottomZ(final int index) {
		return Double.NaN;
	}

	@Override public double getTopZ(final int index) {
		return Double.NaN;

	}

	@Override public double getArea(final int index) {
		if (areas == null) {
			return Double.NaN;
		} else {
			return areas[index];
		}
	}

	@Override public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	/**
	 * Converts the query point to this geometry's datum first so it is compared in the same
	 * coordinates as xs and ys.
	 */
	@Override public int indexOfClosestPoint(GeoPoint point) {
		point = GeoPointUtils.ensureGeoDatum(point, geoDatum);
		return GeoPointUtils.findClosest(geoDatum, xs, ys, point.getX(), point.getY(), Double.POSITIVE_INFINITY);
	}

	/**
	 * Adds 16 bytes per polygon vertex for its x and y doubles and 8 bytes per cell for stored z
	 * values and for areas; headers, part offsets, point coordinates and labels are not counted.
	 */
	@Override public long getMarshalledSize() {
		long size = 0;

		// Polygons
		for (int i = 0; i < cellCount; i++) {
			size += 16L * polygons[i].size();
		}

		// Z values
		if (zs != null) size += 8L * cellCount;

		// Area values
		if (areas != null) size += 8L * cellCount;

		return size;
	}

	/**
	 * Layout: tag and version strings, datum, cell count, each polygon, then three presence bytes,
	 * each followed by the points, areas or labels when present; the stream constructor reads them
	 * in this same order.
	 */
	@Override public void marshal(final FastBufferedOutputStream stream) throws IOException {
		stream.writeUTF("Polygons");
		stream.writeUTF("1.0");
		geoDatum.marshall(stream);

		// Polygons
		stream.writeInt(cellCount);
		for (int i = 0; i < cellCount; i++) {
			marshallMultiPoint(stream, polygons[i]);
		}

		// X and Y points are coded as polygons,
		// Z points are coded as polygon Z values

		if (xs == null) {
			stream.writeByte(0);
		} else {
			stream.writeByte(1);
			// The per-cell points are packed into one multi-point so they reuse the polygon
			// encoding, including its constant-height shortcut.
			GeoMultiPoint points = zs == null
					? new LargeGeoMultiPoint(geoDatum, xs, ys, constantZ)
					: new LargeGeoMultiPoint(geoDatum, xs, ys, zs);

			marshallMultiPoint(stream, points);
		}

		// Area values
		if (areas == null) {
			stream.writeByte(0);
		} else {
			stream.writeByte(1);
			for (int i = 0; i < cellCount; i++) {
				stream.writeDouble(areas[i]);
			}
		}

		// Label values
		if (labels == null) {
			stream.writeByte(0);
		} else {
			stream.writeByte(1);
			// Labels are written in cell order so the reader's unique list gets the same indices.
			for (int i = 0; i < cellCount; i++) {
				stream.writeUTF(labels.get(i));
			}
		}
	}

	/**
	 * Reads the layout written by marshal and fails with IOException on a wrong tag or version, a
	 * cell count below one, or bad point data.
	 */
	public PolygonsGeometry(final FastBufferedInputStream stream) throws IOException {
		// Check header
		final String head = stream.readUTF();
		if (!head.equals("Polygons")) throw new IOException("Illegal format; Polygons tag missing;" + head);
		final String version = stream.readUTF();
		if (!version.equals("1.0")) throw new IOException("Illegal format; Unknown version format;" + version);
		this.geoDatum = GeoDatum.unmarshall(stream);

		// Polygons
		cellCount = stream.readInt();
		if (cellCount < 1) throw new IOException("cellCount < 1");
		polygons = new GeoMultiPoint[cellCount];
		for (int i = 0; i < cellCount; i++) {
			polygons[i] = unmarshalMultiPoint(stream, geoDatum);
		}

		// X and Y points
		final boolean hasCoordinates = stream.readByte() != 0;
		if (hasCoordinates) {
			final GeoMultiPoint points = unmarshalMultiPoint(stream, geoDatum);
			xs = new double[points.size()];
			points.readXs(xs, Clasz.bytes.emptyArray());
			ys = new double[points.size()];
			points.readYs(ys, Clasz.bytes.emptyArray());

			// Points with no heights or a constant height leave zs null and keep the constant,
			// matching the collapse done by the main constructor; the reader creates them with NaN
			// when no heights were written.
			if (!points.isAnyHeightAvailable() || !Double.isNaN(points.getConstantHeight())) {
				zs = null;
				constantZ = points.getConstantHeight();

			} else {
				zs = new double[points.size()];
				points.readHeights(zs, Clasz.bytes.emptyArray());
				constantZ = Double.NaN;
			}

		} else {
			xs = null;
			ys = null;
			zs = null;
			constantZ = Double.NaN;
		}

		// Area values
		final boolean hasAreas = stream.readByte() != 0;
		if (hasAreas) {
			areas = new double[cellCount];
			for (int i = 0; i < areas.length; i++) {
				areas[i] = stream.readDouble();
			}

		} else {
			areas = null;
		}

		// Labels
		final boolean hasLabels = stream.readByte() != 0;
		if (hasLabels) {
			String[] labels = new String[cellCount];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = stream.readUTF();
			}
			this.labels = Clasz.strings.newUniqueList(labels);
		} else {
			// This assigns the field, as the local labels array exists only in the other branch.
			labels = null;
		}
	}

	@Override public GeoMultiPoint getLine(final int index) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override public double getChainage(final int index) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override public GeoMultiPoint getRowSeparator(final int row, final EditableGeoMultiPoint buffer) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override public GeoMultiPoint getColumnSeparator(final int col, final EditableGeoMultiPoint buffer) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	/**
	 * minX and maxY start as NaN and are filled on the first call from the polygons' own bounds,
	 * so later calls skip the scan; with no polygons the result is (+infinity, -infinity), and
	 * that result is cached too.
	 */
	@Override public GeoPoint getNorthWest() {
		double x = minX;
		double y = maxY;
		if (Double.isNaN(x) || Double.isNaN(y)) {
			x = Double.POSITIVE_INFINITY;
			y = Double.NEGATIVE_INFINITY;
			for (GeoMultiPoint polygon : polygons) {
				if (polygon.getMinX() < x) x = polygon.getMinX();
				if (polygon.getMaxY() > y) y = polygon.getMaxY();
			}
			minX = x;
			maxY = y;
		}

		// createXYZ takes x before y, so this is (minX, maxY).
		return polygonsGeoDatum().createXYZ(x, y, Double.NaN);
	}

	/**
	 * Bounds are built in the polygons' datum, which can differ from geoDatum used for the points;
	 * WGS 1984 is the fallback for an empty geometry.
	 */
	private GeoDatum polygonsGeoDatum() {
		return polygons.length == 0 ? GeoDatum.WGS_1984 : polygons[0].getGeoDatum();
	}

	/**
	 * Same lazy pattern as getNorthWest, for maxX and minY; an empty geometry gives (-infinity,
	 * +infinity).
	 */
	@Override public GeoPoint getSouthEast() {
		double x = maxX;
		double y = minY;
		if (Double.isNaN(x) || Double.isNaN(y)) {
			x = Double.NEGATIVE_INFINITY;
			y = Double.POSITIVE_INFINITY;
			for (GeoMultiPoint polygon : polygons) {
				if (polygon.getMaxX() > x) x = polygon.getMaxX();
				if (polygon.getMinY() < y) y = polygon.getMinY();
			}
			maxX = x;
			minY = y;
		}

		return polygonsGeoDatum().createXYZ(x, y, Double.NaN);
	}

	/**
	 * NaN marks an unset bound; each pair is written together by getNorthWest or getSouthEast.
	 */
	private double minX = Double.NaN;
	private double maxX = Double.NaN;
	private double minY = Double.NaN;
	private double maxY = Double.NaN;

	@Override public double getCellWidth() {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override public double getCellHeight() {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override public double getColumnWidth(final int col) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override public double getRowHeight(final int row) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override public int getRows() {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override public int getCols() {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override public int indexOfColRow(final int col, final int row) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override public double getRow(final double y) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override public double getCol(final double x) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	/**
	 * The hash codes, cached after the first call, are compared first as a quick reject before the
	 * arrays are compared element by element.
	 */
	@Override public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (hashCode() != o.hashCode()) return false;

		final PolygonsGeometry that = (PolygonsGeometry) o;
		if (!Arrays.equals(xs, that.xs)) return false;
		if (!Arrays.equals(ys, that.ys)) return false;
		if (!Arrays.equals(zs, that.zs)) return false;
		if (!MathUtils.equals(constantZ, that.constantZ)) return false;
		if (!UniqueList.equals(labels, that.labels)) return false;
		return Arrays.equals(polygons, that.polygons);
	}

	/**
	 * Computed once and cached. constantZ is hashed from its bits except that both 0.0 and -0.0
	 * give 0, so either zero adds nothing beyond the multiply by 31, while NaN differs from 0.0
	 * and is hashed from its bits.
	 */
	@Override public int hashCode() {
		int result = cachedHashCode;
		if (result != 0) return result;

		result = Arrays.hashCode(polygons);
		result = 31 * result + Arrays.hashCode(xs);
		result = 31 * result + Arrays.hashCode(ys);
		result = 31 * result + Arrays.hashCode(zs);
		result = 31 * result + (labels != null ? labels.hashCode() : 0);
		long temp = constantZ != 0.0d ? Double.doubleToLongBits(constantZ) : 0L;
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		cachedHashCode = result;
		return result;
	}

	/**
	 * Returns 0 when this instance was already counted in the current measurement, so shared
	 * geometries are not counted twice; otherwise adds the shallow size to the size of each held
	 * array and list.
	 */
	@Override public long getMemorySize() {
		if (MemorySizeUtils.isAlreadyCounted(this)) return 0;

		return clasz.getShallowMemorySize() +
				MemorySizeUtils.sizeOf(areas) +
				MemorySizeUtils.sizeOf(polygons) +
				MemorySizeUtils.sizeOf(xs) +
				MemorySizeUtils.sizeOf(ys) +
				MemorySizeUtils.sizeOf(zs) +
				MemorySizeUtils.sizeOf(labels);
	}

	/**
	 * Returns this unchanged when there are no cells, when any polygon has more than 20 points,
	 * when labels are present, when the polygons mix datums, or when either axis has more than
	 * 16777216 distinct rounded values, the most a high byte plus a 16-bit short can index.
	 * Otherwise every vertex and point coordinate becomes an index into sorted unique x and y
	 * tables, and polygons that form rectangles shrink to two entries.
	 */
	public Geometry tryConvertToSmallPolygonsGeometry() {
		if (cellCount == 0) return this;
		if (GeoPointUtils.getMaxSize(polygons) > 20) return this;
		if (labels != null) return this;
		if (!geoDatumPolygonsEquals()) return this;

		// WGS 1984 coordinates are rounded to about a meter, other coordinates to a unit
		final double polygonResolution = polygons[0].getGeoDatum() == GeoDatum.WGS_1984 ? 111111.11111111112 : 1.0;
		final double pointResolution = geoDatum == GeoDatum.WGS_1984 ? 111111.11111111112 : 1.0;
		final double[] uniqueXs = getAllUniqueXOrYs(false, polygonResolution, pointResolution);
		if (uniqueXs.length > 16777216) return this;
		final double[] uniqueYs = getAllUniqueXOrYs(true, polygonResolution, pointResolution);
		if (uniqueYs.length > 16777216) return this;

		// Indices are stored as shorts, with an extra high byte when they do not fit in 16 bits
		final int totalSize = GeoPointUtils.getTotalSize(polygons);
		// High bytes are allocated only when an index can exceed 65535; putIndex then splits index
		// 70000 into high byte 1 and low short 4464 (70000 - 65536).
		byte[] xIndicesHigh = uniqueXs.length <= 65536 ? null : new byte[totalSize];
		final short[] xIndicesLow = new short[totalSize];
		final byte[] pointXIndicesHigh = xs != null && uniqueXs.length > 65536 ? new byte[cellCount] : null;
		final short[] pointXIndicesLow = xs == null ? null : new short[cellCount];
		byte[] yIndicesHigh = uniqueYs.length <= 65536 ? null : new byte[totalSize];
		final short[] yIndicesLow = new short[totalSize];
		final byte[] pointYIndicesHigh = xs != null && uniqueYs.length > 65536 ? new byte[cellCount] : null;
		final short[] pointYIndicesLow = xs == null ? null : new short[cellCount];
		// offsetsLow holds each polygon's start position in the index arrays; a high byte is
		// needed only when positions may pass 65536.
		byte[] offsetsHigh = totalSize <= 65536 ? null : new byte[cellCount];
		final short[] offsetsLow = new short[cellCount];
		final double[] polygonXs = new double[GeoPointUtils.getMaxSize(polygons)];
		final double[] polygonYs = new double[GeoPointUtils.getMaxSize(polygons)];
		byte[] buf = Clasz.bytes.emptyArray();
		int offset = 0;
		for (int i = 0; i < polygons.length; i++) {
			final GeoMultiPoint polygon = polygons[i];
			// Records the current write position as this cell's start before its entries are
			// added.
			putIndex(offsetsHigh, offsetsLow, i, offset);
			// The scratch buffer grows to the largest size any polygon asks for and is reused
			// across polygons.
			if (polygon.getMinByteBufferSize() > buf.length) buf = new byte[polygon.getMinByteBufferSize()];
			polygon.readXs(polygonXs, buf);
			polygon.readYs(polygonYs, buf);
			int size = polygon.size();

			// Skip the closing point
			if (size > 1 && eq(polygonXs[0], polygonXs[size - 1], pointResolution) && eq(polygonYs[0], polygonYs[size - 1], pointResolution)) size--;

			// Rectangles are stored as two entries (min and max) instead of four, e.g. corners
			// (0,0),(0,1),(1,1),(1,0) become the indices of x 0 and 1 and of y 0 and 1 in the
			// unique tables.
			if (isRectangle(polygonXs, polygonYs, size, polygonResolution)) {
				// A rectangle is stored as its min and max x and y
				putRectangle(polygonXs, polygonYs, offset, uniqueXs, uniqueYs, xIndicesHigh, xIndicesLow, yIndicesHigh, yIndicesLow, polygonResolution);
				offset += 2;
			} else {
				putIndices(polygonXs, polygonYs, offset, size, uniqueXs, uniqueYs, xIndicesHigh, xIndicesLow, yIndicesHigh, yIndicesLow, polygonResolution);
				offset += size;
			}
		}
		assert offset <= totalSize;

		// The index arrays were sized for every vertex, so they are trimmed to the entries
		// actually written after closing points were dropped and rectangles shortened.
		if (xIndicesHigh != null) xIndicesHigh = ByteArrayUtils.resize(xIndicesHigh, offset);
		final short[] resizedXIndicesLow = ShortArrayUtils.resize(xIndicesLow, offset);
		if (yIndicesHigh != null) yIndicesHigh = ByteArrayUtils.resize(yIndicesHigh, offset);
		final short[] resizedYIndicesLow = ShortArrayUtils.resize(yIndicesLow, offset);

		// Points use indices into the same unique tables, filled from position 0 of their own
		// arrays.
		if (xs != null) {
			putIndices(xs, ys, 0, cellCount, uniqueXs, uniqueYs, pointXIndicesHigh, pointXIndicesLow, pointYIndicesHigh, pointYIndicesLow, pointResolution);
		}

		// The high offset bytes are dropped when the final total fits, even if the upfront
		// totalSize did not.
		if (offset <= 65536) offsetsHigh = null;

		return new SmallPolygonsGeometry(geoDatum, polygons[0].getGeoDatum(), uniqueXs, uniqueYs, xIndicesHigh, resizedXIndicesLow,
				pointXIndicesHigh, pointXIndicesLow, yIndicesHigh, resizedYIndicesLow, pointYIndicesHigh, pointYIndicesLow,
				offsetsHigh, offsetsLow, zs, constantZ, areas);
	}

	/**
	 * Compares datums by identity, as the main constructor does.
	 */
	private boolean geoDatumPolygonsEquals() {
		final GeoDatum firstGeoDatum = polygons[0].getGeoDatum();
		for (GeoMultiPoint polygon : polygons) {
			if (polygon.getGeoDatum() != firstGeoDatum) return false;
		}
		return true;
	}

	private static void putIndices(final double[] xs, final double[] ys, final int offset, final int count,
								   final double[] uniqueXs, final double[] uniqueYs,
								   final byte[] xIndicesHigh, final short[] xIndicesLow,
								   final byte[] yIndicesHigh, final short[] yIndicesLow,
								   final double reciprocalResolution) {
		putIndices(xs, offset, count, uniqueXs, xIndicesHigh, xIndicesLow, reciprocalResolution);
		putIndices(ys, offset, count, uniqueYs, yIndicesHigh, yIndicesLow, reciprocalResolution);
	}

	/**
	 * Takes the min and max over the first four values of each axis, so it relies on isRectangle
	 * having accepted exactly four corners.
	 */
	private static void putRectangle(final double[] xs, final double[] ys, final int offset,
									 final double[] uniqueXs, final double[] uniqueYs,
									 final byte[] xIndicesHigh, final short[] xIndicesLow,
									 final byte[] yIndicesHigh, final short[] yIndicesLow,
									 final double reciprocalResolution) {
		putIndex(xIndicesHigh, xIndicesLow, uniqueXs, offset, DoubleArrayUtils.minSkipNaN(xs, 0, 4), reciprocalResolution);
		putIndex(xIndicesHigh, xIndicesLow, uniqueXs, offset + 1, DoubleArrayUtils.maxSkipNaN(xs, 0, 4), reciprocalResolution);
		putIndex(yIndicesHigh, yIndicesLow, uniqueYs, offset, DoubleArrayUtils.minSkipNaN(ys, 0, 4), reciprocalResolution);
		putIndex(yIndicesHigh, yIndicesLow, uniqueYs, offset + 1, DoubleArrayUtils.maxSkipNaN(ys, 0, 4), reciprocalResolution);
	}

	/**
	 * Needs exactly four corners after the closing point is removed, and accepts three patterns of
	 * equal rounded coordinates between neighbouring corners.
	 */
	private static boolean isRectangle(final double[] xs, final double[] ys, final int size, final double reciprocalResolution) {
		if (size != 4) return false;
		if (eq(xs[0], xs[3], reciprocalResolution) && eq(xs[1], xs[2], reciprocalResolution)
				&& eq(ys[1], ys[2], reciprocalResolution) && eq(ys[2], ys[3], reciprocalResolution)) return true;
		if (eq(xs[0], xs[1], reciprocalResolution) && eq(xs[2], xs[3], reciprocalResolution)
				&& eq(ys[1], ys[2], reciprocalResolution) && eq(ys[0], ys[3], reciprocalResolution)) return true;
		return eq(ys[0], ys[1], reciprocalResolution) && eq(ys[2], ys[3], reciprocalResolution)
				&& eq(xs[1], xs[2], reciprocalResolution) && eq(xs[0], xs[3], reciprocalResolution);
	}

	/**
	 * Compares after rounding, so values that differ by less than the resolution can still match;
	 * the same rounding is applied when the unique tables are built.
	 */
	private static boolean eq(final double a, final double b, final double reciprocalResolution) {
		return MathUtils.roundToReciprocalResolution(a, reciprocalResolution) == MathUtils.roundToReciprocalResolution(b, reciprocalResolution);
	}

	private static void putIndices(final double[] values, final int offset, final int count, final double[] uniqueValues,
								   final byte[] indicesHigh, final short[] indicesLow, final double reciprocalResolution) {
		for (int i = 0; i < count; i++) {
			putIndex(indicesHigh, indicesLow, uniqueValues, offset + i, values[i], reciprocalResolution);
		}
	}

	/**
	 * binarySearch finds the value only because it is rounded here with the same resolution used
	 * when the table was built; a value missing from the table would give a negative index, which
	 * the assertions reject.
	 */
	private static void putIndex(final byte[] indicesHigh, final short[] indicesLow, final double[] uniqueValues,
								 final int position, final double value, final double reciprocalResolution) {
		putIndex(indicesHigh, indicesLow, position, Arrays.binarySearch(uniqueValues, MathUtils.roundToReciprocalResolution(value, reciprocalResolution)));
	}

	/**
	 * Keeps the low 16 bits in indicesLow and, when a high array exists, bits 16 to 23 in
	 * indicesHigh; without a high array the index must fit in 16 bits.
	 */
	private static void putIndex(final byte[] indicesHigh, final short[] indicesLow, final int position, final int index) {
		assert index <= 16777215;
		assert index >= 0;
		if (indicesHigh != null) indicesHigh[position] = (byte) (index >>> 16);
		indicesLow[position] = (short) index;
	}

	/**
	 * Collects every polygon vertex and point coordinate on one axis, rounded, then sorts and
	 * removes duplicates so putIndex can binary search the result.
	 */
	private double[] getAllUniqueXOrYs(final boolean useYs, final double polygonResolution, final double pointResolution) {
		int totalSize = GeoPointUtils.getTotalSize(polygons);
		if (xs != null) totalSize += xs.length;

		final double[] values = new double[totalSize];
		final double[] polygonValues = new double[GeoPointUtils.getMaxSize(polygons)];
		byte[] buf = Clasz.bytes.emptyArray();
		int count = 0;
		for (GeoMultiPoint polygon : polygons) {
			if (polygon.getMinByteBufferSize() > buf.length) buf = new byte[polygon.getMinByteBufferSize()];
			if (useYs) {
				polygon.readYs(polygonValues, buf);
			} else {
				polygon.readXs(polygonValues, buf);
			}
			final int size = polygon.size();
			for (int i = 0; i < size; i++) {
				values[count++] = MathUtils.roundToReciprocalResolution(polygonValues[i], polygonResolution);
			}
		}

		if (xs != null) {
			for (double value : useYs ? ys : xs) {
				values[count++] = MathUtils.roundToReciprocalResolution(value, pointResolution);
			}
		}

		Arrays.sort(values);
		return DoubleArrayUtils.removeDuplicates(values);
	}

	/**
	 * The key is tied to this instance, not its content.
	 */
	@Override public Key toKey() {
		return new IdentityKey(identityKey);
	}
}
