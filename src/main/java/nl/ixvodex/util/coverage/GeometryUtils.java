/*
 * Static helpers that read a Geometry's cells, grid lines, polygons and lines, convert them to a
 * requested datum, and compute extents as WGS 1984 longitude and latitude. Cells whose X or Y is
 * NaN are treated as absent throughout: they are skipped, written as empty CSV fields, or reported
 * as non-existent neighbours. Grid and polygon accessors fill a reusable EditableGeoMultiPoint
 * scratch buffer. Each caller must copy that buffer before the next call overwrites it. The file
 * also sorts profile points by chainage and reconciles a marshaled geometry with a configured one
 * against the number of values.
 */
package nl.ixvodex.util.coverage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.annotation.Nullable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.Transaction;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.EditableGeoRectangle;
import nl.ixvodex.util.geodatum.EmptyGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoDualPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;
import nl.ixvodex.util.geodatum.RotatedPolePointFactory;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.output.DoubleOutput;
import nl.ixvodex.util.output.Output;

public final class GeometryUtils
{
	/**
	 * Only static members exist, so instances cannot be created.
	 */
	private GeometryUtils()
	{
	}

	public static GeoPoint getPoint(Geometry geometry, int i)
	{
		return geometry.getPoint(i);
	}

	/**
	 * Collects each cell centre that has both coordinates defined. For example, 5 cells with 2 NaN
	 * centres give a multipoint of 3 points.
	 */
	public static GeoMultiPoint getCellCenterMultiPoint(Geometry geometry)
	{
		GeoDatum geoDatum = geometry.getGeoDatum();
		double[] xs = new double[geometry.size()];
		double[] ys = new double[geometry.size()];
		int count = 0;
		for(int i = 0; i < xs.length; i++)
		{
			double x = geometry.getX(i);
			double y = geometry.getY(i);
			if(Double.isNaN(x) || Double.isNaN(y)) continue;
			xs[count] = x;
			ys[count] = y;
			count++;
		}
		// If every centre is NaN, or the geometry has no cells, the datum's shared empty
		// multipoint is returned instead of zero-length arrays.
		if(count == 0) return EmptyGeoMultiPoint.getInstance(geoDatum);
		// The arrays were sized for every cell, so they are trimmed to the filled prefix.
		xs = Clasz.doubles.resizeArray(xs, count);
		ys = Clasz.doubles.resizeArray(ys, count);
		return new LargeGeoMultiPoint(geoDatum, xs, ys, 0.0);
	}

	public static GeoMultiPoints getGridLines(Geometry geometry, GeoDatum geoDatum)
	{
		// Only grid geometries have column and row separators.
		Arguments.require.notNullAnd(GeometryType::isGrid, geometry.getType());
		EditableGeoMultiPoint tempPoint = new EditableGeoMultiPoint(4);
		// There are one more separator than columns and one more than rows, because both loops run
		// to the outer edge inclusive. For example, 3 columns and 2 rows give 4 + 3 = 7 lines.
		GeoMultiPoint[] lines = new GeoMultiPoint[geometry.getCols() + geometry.getRows() + 2];
		int count = 0;
		for(int col = 0, cols = geometry.getCols(); col <= cols; col++)
		{
			GeoMultiPoint nodesInColumn = geometry.getColumnSeparator(col, tempPoint);
			// When the separator was written into the shared scratch buffer, it is frozen into an
			// immutable copy. Otherwise the next iteration's call would overwrite a line already
			// stored.
			if(nodesInColumn == tempPoint) nodesInColumn = tempPoint.toImmutable();
			lines[count++] = nodesInColumn.convert(geoDatum);
		}
		for(int row = 0, rows = geometry.getRows(); row <= rows; row++)
		{
			GeoMultiPoint nodesInRow = geometry.getRowSeparator(row, tempPoint);
			if(nodesInRow == tempPoint) nodesInRow = tempPoint.toImmutable();
			lines[count++] = nodesInRow.convert(geoDatum);
		}
		return new GeoMultiPoints(geoDatum, lines);
	}

	public static GeoDualPoint getRectangularGridExtent(Geometry geometry, EditableGeoMultiPoint tempMultiPoint)
	{
		assert geometry.getType().isRectangularGrid();
		// A south-east longitude that is not at least about 9e-5 degrees east of the north-west
		// longitude is taken to mean the columns wrap all the way round. In that case the full
		// globe is returned.
		if(geometry.getSouthEast().getLongitude() < geometry.getNorthWest().getLongitude() + 8.999999999999999e-05)
			// grid covers the world
			return new GeoDualPoint(GeoDatum.WGS_1984, -180, -90, 180, 90);
		// For WGS 1984 the corners already hold longitude as X and latitude as Y. North-west
		// supplies the minimum longitude and maximum latitude, and south-east supplies the
		// opposite values.
		if(geometry.getGeoDatum() == GeoDatum.WGS_1984)
		{
			GeoPoint topLeft = geometry.getNorthWest();
			GeoPoint bottomRight = geometry.getSouthEast();
			return new GeoDualPoint(GeoDatum.WGS_1984, topLeft.getX(), topLeft.getY(), bottomRight.getX(), bottomRight.getY());
		}
		// For other datums only the border nodes are projected to latitude and longitude. Those
		// are the first and last row separator and the first and last column separator. Starting
		// at infinity lets the first projected value replace each bound.
		DoubleOutput minLat = Output.of(Double.POSITIVE_INFINITY);
		DoubleOutput maxLat = Output.of(Double.NEGATIVE_INFINITY);
		DoubleOutput minLong = Output.of(Double.POSITIVE_INFINITY);
		DoubleOutput maxLong = Output.of(Double.NEGATIVE_INFINITY);
		EditableGeoPoint tempPoint = geometry.getGeoDatum().createEditablePoint();
		// Each separator call fills tempMultiPoint, which updateMinMax then reads, so each fill
		// must directly precede its update.
		geometry.getRowSeparator(0, tempMultiPoint);
		updateMinMax(tempMultiPoint, minLat, maxLat, minLong, maxLong, tempPoint);
		geometry.getRowSeparator(geometry.getRows(), tempMultiPoint);
		updateMinMax(tempMultiPoint, minLat, maxLat, minLong, maxLong, tempPoint);
		geometry.getColumnSeparator(0, tempMultiPoint);
		updateMinMax(tempMultiPoint, minLat, maxLat, minLong, maxLong, tempPoint);
		geometry.getColumnSeparator(geometry.getCols(), tempMultiPoint);
		updateMinMax(tempMultiPoint, minLat, maxLat, minLong, maxLong, tempPoint);
		return new GeoDualPoint(GeoDatum.WGS_1984, minLong.get(), minLat.get(), maxLong.get(), maxLat.get());
	}

	/**
	 * Widens the four running bounds with every node of multiPoint. Each node's raw X and Y are
	 * loaded into tempPoint, whose datum matches the grid, and read back as latitude and
	 * longitude. The minSkipNaN and maxSkipNaN helpers combine each value into the bounds.
	 */
	private static void updateMinMax(EditableGeoMultiPoint multiPoint, DoubleOutput minLat, DoubleOutput maxLat, DoubleOutput minLong,
			DoubleOutput maxLong, EditableGeoPoint tempPoint)
	{
		assert multiPoint.getGeoDatum() != GeoDatum.WGS_1984;
		for(int index = 0, mpSize = multiPoint.size(); index < mpSize; index++)
		{
			tempPoint.setXYZ(multiPoint.getX(index), multiPoint.getY(index), 0.0);
			double lat = tempPoint.getLatitude();
			double lon = tempPoint.getLongitude();
			minLat.set(MathUtils.minSkipNaN(minLat.get(), lat));
			maxLat.set(MathUtils.maxSkipNaN(maxLat.get(), lat));
			minLong.set(MathUtils.minSkipNaN(minLong.get(), lon));
			maxLong.set(MathUtils.maxSkipNaN(maxLong.get(), lon));
		}
	}

	public static GeoMultiPoints getPolygons(Geometry geometry, GeoDatum geoDatum)
	{
		// Rejects geometries whose type carries no polygons.
		Arguments.require.notNull(geometry).isTrue(geometry.getType().hasPolygons());
		EditableGeoMultiPoint tempPoint = new EditableGeoMultiPoint(4);
		GeoMultiPoint[] polygons = new GeoMultiPoint[geometry.size()];
		int count = 0;
		for(int i = 0, size = geometry.size(); i < size; i++)
		{
			GeoMultiPoint polygonPoints = geometry.getPolygon(i, tempPoint);
			// Empty polygons are dropped, so the result can hold fewer entries than
			// geometry.size().
			if(polygonPoints.isEmpty()) continue;
			if(polygonPoints == tempPoint)
			{
				// A polygon returned in the scratch buffer is closed and stripped of heights
				// before it is copied. Polygons returned as separate objects are converted as they
				// are.
				tempPoint.closePolygon();
				tempPoint.clearHeights();
				polygonPoints = tempPoint.toImmutable();
			}
			polygons[count++] = polygonPoints.convert(geoDatum);
		}
		polygons = GeoMultiPoint.clasz.resizeArray(polygons, count);
		return new GeoMultiPoints(geoDatum, polygons);
	}

	public static GeoMultiPoints getLines(Geometry geometry, GeoDatum geoDatum)
	{
		// Same filtering and trimming as getPolygons, but getLine returns its own multipoint, so
		// no scratch buffer is involved.
		Arguments.require.notNullAnd(GeometryType::hasLines, geometry.getType());
		GeoMultiPoint[] lines = new GeoMultiPoint[geometry.size()];
		int count = 0;
		for(int i = 0, size = geometry.size(); i < size; i++)
		{
			GeoMultiPoint linePoints = geometry.getLine(i);
			if(linePoints.isEmpty()) continue;
			lines[count++] = linePoints.convert(geoDatum);
		}
		lines = GeoMultiPoint.clasz.resizeArray(lines, count);
		return new GeoMultiPoints(geoDatum, lines);
	}

	/**
	 * Returns true if the total width of the rectangular grid exceeds 359 degrees longitude.
	 */
	public static boolean aroundTheWorld(Geometry geometry)
	{
		GeoDatum geoDatum;
		if(!geometry.getType().isRectangularGrid()) return false;
		geoDatum = geometry.getGeoDatum();
		// Only rotated-pole datums and WGS 1984 in degrees or radians can be tested. Any other
		// datum yields false, even for a wide grid.
		if(!(geoDatum.getGeoPointFactory() instanceof RotatedPolePointFactory) && geoDatum != GeoDatum.WGS_1984
				&& geoDatum != GeoDatum.WGS_1984_RADIANS) return false;
		double gridWidth = getGridWidth(geometry);
		// Radian grids are compared against 359 degrees converted to radians, about 6.2657.
		if(geoDatum == GeoDatum.WGS_1984_RADIANS) return gridWidth > Math.toRadians(359.0);
		return gridWidth > 359.0;
	}

	/**
	 * Sums the widths of all columns in the grid's own units; a grid with no columns has width 0.
	 */
	public static double getGridWidth(Geometry geometry)
	{
		double width = 0;
		for(int col = 0, cols = geometry.getCols(); col < cols; col++)
			width += geometry.getColumnWidth(col);
		return width;
	}

	public static void writeCellCentersToCsvFile(Geometry geometry, File file) throws IOException
	{
		// Datums measured in meters are written as rounded integers, and all others as full
		// doubles.
		boolean integerCoordinates = geometry.getGeoDatum().isUsingMeters();
		try(Transaction transaction = new Transaction(); LineWriter writer = new LineWriter(file, Charset.defaultCharset(), transaction))
		{
			String[] values = new String[] { "X", "Y" };
			// The header uses '"' as its quote character, and the data rows below pass (char) 0.
			writer.writeLine(values, ',', '"');
			for(int i = 0, size = geometry.size(); i < size; i++)
			{
				double x = geometry.getX(i);
				double y = geometry.getY(i);
				// A cell with a NaN coordinate still produces a row, with both fields empty. Row n
				// after the header therefore always belongs to cell n.
				if(!Double.isNaN(x) && !Double.isNaN(y))
				{
					if(integerCoordinates)
					{
						values[0] = Integer.toString(MathUtils.round(x));
						values[1] = Integer.toString(MathUtils.round(y));
					}
					else
					{
						values[0] = Double.toString(x);
						values[1] = Double.toString(y);
					}
				}
				else values[0] = values[1] = "";
				writer.writeLine(values, ',', (char) 0);
			}
			// The commit runs only after every row was written. An exception skips it, and the
			// try-with-resources block then closes the writer and transaction uncommitted.
			transaction.commit();
		}
	}

	public static void findLatLongExtent(Geometry geometry, EditableGeoRectangle pointOutput)
	{
		GeoDatum geoDatum = geometry.getGeoDatum();
		double minLong = Double.POSITIVE_INFINITY;
		double maxLong = Double.NEGATIVE_INFINITY;
		double minLat = Double.POSITIVE_INFINITY;
		double maxLat = Double.NEGATIVE_INFINITY;
		// A second longitude range is tracked with negative longitudes shifted into 0 to 360. This
		// lets extents that cross the 180-degree meridian be measured as one narrow span.
		double minLongGreaterThanZero = Double.POSITIVE_INFINITY;
		double maxLongGreaterThanZero = Double.NEGATIVE_INFINITY;
		if(geoDatum == GeoDatum.WGS_1984)
		{
			for(int i = 0, size = geometry.size(); i < size; i++)
			{
				// NaN values fail every comparison, so they never change a bound. If all points
				// are NaN, or there are none, the bounds stay infinite.
				double lat = geometry.getY(i);
				double lon = geometry.getX(i);
				if(lat < minLat) minLat = lat;
				if(lat > maxLat) maxLat = lat;
				if(lon < minLong) minLong = lon;
				if(lon > maxLong) maxLong = lon;
				double lonGreaterThanZero = lon >= .0 ? lon : lon + 360.0;
				if(lonGreaterThanZero < minLongGreaterThanZero) minLongGreaterThanZero = lonGreaterThanZero;
				if(lonGreaterThanZero > maxLongGreaterThanZero) maxLongGreaterThanZero = lonGreaterThanZero;
			}
		}
		else
		{
			EditableGeoPoint modelPoint = geoDatum.createEditablePoint();
			for(int i = 0, size = geometry.size(); i < size; i++)
			{
				// Non-WGS coordinates are loaded as raw X and Y and read back as latitude and
				// longitude through the datum's editable point.
				modelPoint.setXYZ(geometry.getX(i), geometry.getY(i), 0);
				double lat = modelPoint.getLatitude();
				double lon = modelPoint.getLongitude();
				if(lat < minLat) minLat = lat;
				if(lat > maxLat) maxLat = lat;
				if(lon < minLong) minLong = lon;
				if(lon > maxLong) maxLong = lon;
				double lonGreaterThanZero = lon >= .0 ? lon : lon + 360.0;
				if(lonGreaterThanZero < minLongGreaterThanZero) minLongGreaterThanZero = lonGreaterThanZero;
				if(lonGreaterThanZero > maxLongGreaterThanZero) maxLongGreaterThanZero = lonGreaterThanZero;
			}
		}
		// The shifted range is used when it is narrower and still starts west of 180. For example,
		// longitudes 170 and -170 span 340 degrees, but shifted to 170 and 190 they span 20, so
		// the extent becomes 170 to 190.
		if(maxLong - minLong > maxLongGreaterThanZero - minLongGreaterThanZero && minLongGreaterThanZero < 180)
		{
			minLong = minLongGreaterThanZero;
			maxLong = maxLongGreaterThanZero;
		}
		// The output is ordered as minimum longitude, maximum longitude, minimum latitude, maximum
		// latitude.
		pointOutput.set(GeoDatum.WGS_1984, minLong, maxLong, minLat, maxLat);
	}

	/**
	 * Upper means row + 1 and lower means row - 1. Left and right likewise step the column.
	 */
	public static boolean upperCellExists(Geometry geometry, int row, int column)
	{
		return cellExists(geometry, row + 1, column);
	}

	public static boolean lowerCellExists(Geometry geometry, int row, int column)
	{
		return cellExists(geometry, row - 1, column);
	}

	public static boolean leftCellExists(Geometry geometry, int row, int column)
	{
		return cellExists(geometry, row, column - 1);
	}

	public static boolean rightCellExists(Geometry geometry, int row, int column)
	{
		return cellExists(geometry, row, column + 1);
	}

	public static boolean cellExists(Geometry geometry, int row, int column)
	{
		Arguments.require.notNullAnd(GeometryType::isGrid, geometry.getType());
		// Indices outside the grid count as missing, so neighbour checks at the border return
		// false instead of failing.
		if(row < 0 || column < 0 || row >= geometry.getRows() || column >= geometry.getCols()) return false;
		int index = geometry.indexOfColRow(column, row);
		// A cell inside the grid still counts as missing when either centre coordinate is NaN.
		return !Double.isNaN(geometry.getX(index)) && !Double.isNaN(geometry.getY(index));
	}

	public static GeoPoint getStaggeredVPoint(Geometry geometry, GeoPoint sourcePoint, int row, int column)
	{
		// The target cell must exist and have at least one vertical neighbour.
		Arguments.require.notNullAnd(GeometryType::isQuadrilateral, geometry.getType())
				.isTrue(cellExists(geometry, row, column))
				.isTrue(upperCellExists(geometry, row, column) || lowerCellExists(geometry, row, column));
		// The upper neighbour is preferred, giving the point halfway towards it. Without it, the
		// halfway point towards the lower neighbour is passed through GeoPointUtils.mirror with
		// sourcePoint.
		if(upperCellExists(geometry, row, column)) return getMidPoint(geometry, sourcePoint, row + 1, column);
		assert lowerCellExists(geometry, row, column);
		return GeoPointUtils.mirror(sourcePoint, getMidPoint(geometry, sourcePoint, row - 1, column));
	}

	public static GeoPoint getStaggeredUPoint(Geometry geometry, GeoPoint sourcePoint, int row, int column)
	{
		// The horizontal counterpart of getStaggeredVPoint: the right neighbour is preferred, and
		// otherwise the left one is mirrored.
		Arguments.require.notNullAnd(GeometryType::isQuadrilateral, geometry.getType())
				.isTrue(cellExists(geometry, row, column))
				.isTrue(rightCellExists(geometry, row, column) || leftCellExists(geometry, row, column));
		if(rightCellExists(geometry, row, column)) return getMidPoint(geometry, sourcePoint, row, column + 1);
		assert leftCellExists(geometry, row, column);
		return GeoPointUtils.mirror(sourcePoint, getMidPoint(geometry, sourcePoint, row, column - 1));
	}

	private static GeoPoint getMidPoint(Geometry geometry, GeoPoint sourcePoint, int row, int column)
	{
		assert geometry.getType() != null && geometry.getType().isQuadrilateral();
		assert cellExists(geometry, row, column);
		int index = geometry.indexOfColRow(column, row);
		double x = geometry.getX(index);
		double y = geometry.getY(index);
		// The neighbour's raw X and Y are placed in sourcePoint's datum, so the geometry's
		// coordinates must be in that same datum for the centre to be meaningful.
		return GeoPointUtils.center(sourcePoint, sourcePoint.getGeoDatum().createXYZ(x, y, 0.0));
	}


	/**
	 * The inputs are parallel arrays indexed by the same i. Labels and, when present, geoPoints
	 * must be at least as long as chainages. Every label must be non-null.
	 */
	public static Geometry getAscendingGeometry(double[] chainages, @Nullable GeoPoint[] geoPoints, String[] labels)
	{
		ComparableProfilePoint[] points = new ComparableProfilePoint[chainages.length];
		for(int i = 0; i < chainages.length; i++)
		{
			GeoPoint geoPoint = geoPoints != null ? geoPoints[i] : null;
			points[i] = new ComparableProfilePoint(chainages[i], labels[i], geoPoint);
		}

		// Points sort by chainage and then by label. For example, chainages [5, 2, 2] with labels
		// [a, c, b] become [2 b, 2 c, 5 a].
		Arrays.sort(points);
		double[] sortedChainages = Clasz.doubles.newArrayFromMapped(points, ComparableProfilePoint::getChainage);
		String[] sortedLables = Clasz.strings.newArrayFromMapped(points, ComparableProfilePoint::getLabel);
		// Without geoPoints, the profile is built from chainages and labels alone.
		if(geoPoints == null) return new ProfileGeometry(sortedChainages, sortedLables);
		GeoPoint[] sorteGeoPoints = GeoPoint.clasz.newArrayFromMapped(points, ComparableProfilePoint::getGeoPoint);
		return new ProfileGeometry(sortedChainages, sorteGeoPoints, sortedLables);
	}

	/**
	 * Pairs a chainage with its label and optional point so the three stay together while sorting.
	 */
	private static final class ComparableProfilePoint implements Comparable<ComparableProfilePoint>
	{
		private final double chainage;
		private final String label;
		private final GeoPoint geoPoint;

		private ComparableProfilePoint(double chainage, String label, GeoPoint geoPoint)
		{
			Arguments.require.notNull(label);
			this.chainage = chainage;
			this.label = label;
			this.geoPoint = geoPoint;
		}

		@Override
		public int compareTo(ComparableProfilePoint o)
		{
			int result;
			// Double.compare places NaN after every number and -0.0 before 0.0.
			result = Double.compare(chainage, o.chainage);
			if(result != 0) return result;
			return label.compareTo(o.label);
		}

		public String getLabel()
		{
			return label;
		}

		public double getChainage()
		{
			return chainage;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(!(obj instanceof ComparableProfilePoint)) return false;
			ComparableProfilePoint other = (ComparableProfilePoint) obj;
			// Equality matches compareTo and ignores geoPoint, so two entries with the same
			// chainage and label are equal even with different points.
			return compareTo(other) == 0;
		}

		@Override
		public int hashCode()
		{
			// Truncating the chainage gives equal objects equal hashes. For example, 2.7 and 2.7
			// both hash to 2.
			return (int) chainage;
		}

		public GeoPoint getGeoPoint()
		{
			return geoPoint;
		}
	}

	static Geometry fixGeometry(Geometry marshaledGeometry, @Nullable Geometry configuredGeometry, int numberOfValues)
	{
		// Picks one geometry, then accepts it only if the value count matches its size or the size
		// of its mask.
		Geometry requiredGeometry = applyRequiredGeometry(marshaledGeometry, configuredGeometry, numberOfValues);
		if(requiredGeometry.size() == numberOfValues) return requiredGeometry;
		IndexMap mask = requiredGeometry.getMask();
		// A mask that holds exactly numberOfValues entries is accepted even when the full geometry
		// is larger. For example, a 10 by 10 grid with an 80-entry mask accepts 80 values.
		if(mask != null && mask.size() == numberOfValues) return requiredGeometry;
		// The two mismatch messages differ only in whether a mask was also compared.
		if(mask != null)
			return new MismatchGeometry(numberOfValues, marshaledGeometry, configuredGeometry,
					"Number of values does not match the size of the geometry or the size of the geometry mask");
		return new MismatchGeometry(numberOfValues, marshaledGeometry, configuredGeometry,
				"Number of values does not match the size of the geometry");
	}

	private static Geometry applyRequiredGeometry(@Nullable Geometry marshaledGeometry, @Nullable Geometry configuredGeometry, int numberOfValues)
	{
		// When only one geometry is present it is used as is. When both are present the configured
		// one wins, provided it agrees with the marshaled one.
		if(marshaledGeometry == null && configuredGeometry == null)
		{
			return new MismatchGeometry(numberOfValues, null, null, "Geometry not in configuration");
		}
		if(configuredGeometry == null) return marshaledGeometry;
		if(marshaledGeometry == null) return configuredGeometry;
		// Two grids must agree on rows and columns separately. Any other pairing is compared by
		// total size only.
		if(configuredGeometry.getType().isGrid() && marshaledGeometry.getType().isGrid())
		{
			if(configuredGeometry.getRows() != marshaledGeometry.getRows())
				return new MismatchGeometry(numberOfValues, marshaledGeometry, configuredGeometry,
						"Configured geometry has different number of rows as marshaled geometry");
			if(configuredGeometry.getCols() != marshaledGeometry.getCols())
				return new MismatchGeometry(numberOfValues, marshaledGeometry, configuredGeometry,
						"Configured geometry has different number of columns as marshaled geometry");
			return configuredGeometry;
		}
		if(configuredGeometry.size() != marshaledGeometry.size())
			return new MismatchGeometry(numberOfValues, marshaledGeometry, configuredGeometry,
					"Configured geometry has different size as marshaled geometry");
		return configuredGeometry;
	}

}
