/*
 * Describes a regular grid of rows by cols equally sized cells in one geodatum, numbered row by
 * row from the north-west cell, with index = col + row * cols. Cell centers, edges and separator
 * lines are all derived from the first cell center and the fixed cell width and height. The
 * reverse lookup goes through getRow and getCol, which shift longitudes by a full turn when the
 * grid spans the 180 meridian. Every instance comes from create, which interns equal grids through
 * a weak map so that live equal grids share one object. Marshalling writes only the corner, cell
 * sizes and counts, so per-cell elevations, bottoms, tops and labels are not part of the stream.
 */
package nl.ixvodex.util.coverage;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.RotatedPolePointFactory;
import nl.ixvodex.util.geodatum.Wgs1984Point;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

/**
 * Encodes the x and y coordinate data for a regular grid.
 */
public final class RegularGridGeometry implements Geometry
{
    /**
     * Supplies the shallow instance size that getMemorySize starts from.
     */
    public static final Clasz<RegularGridGeometry> clasz = Clasz.get(RegularGridGeometry.class);

    /**
     * Interning table for create: keys are compared by equals and hashCode, and each value is a
     * weak reference to its own key, because a strong value would keep the weakly held key
     * reachable forever.
     */
    private static final Map<RegularGridGeometry, WeakReference<RegularGridGeometry>> referencedInstances =
        Collections.synchronizedMap(new WeakHashMap<RegularGridGeometry, WeakReference<RegularGridGeometry>>());

    /**
     * Per-instance key returned by toKey; because create interns, equal grids built while one is
     * still reachable share it.
     */
    private final long identityKey = IdentityKey.next();

    /**
     * rows * cols, or -1 when that product does not fit in an int.
     */
    private final int size;
    private final GeoDatum geoDatum;
    private final GeoPoint firstCellCenter;
    /**
     * Outer corner of the first cell, half a cell west and north of its center; southEast is the
     * opposite outer corner of the last cell.
     */
    private final GeoPoint northWest;
    private final GeoPoint southEast;
    /**
     * True when longitudes can wrap in this datum and the grid's east edge lies beyond 179
     * degrees; getCol then shifts x by a full turn.
     */
    private final boolean containsLon180;
    private final double cellWidth;
    private final double cellHeight;
    private final double[] cellElevations;
    private final double[] bottoms;
    private final double[] tops;
    private final UniqueList<String> labels;
    private final int rows;
    private final int cols;
    /**
     * Lazily allocated with size slots and filled one index at a time by getPoint.
     */
    private GeoPoint[] cachedCellCenters = null;
    /**
     * Zero means not computed yet; hashCode never stores zero as a result.
     */
    private int cachedHashCode = 0;

    public static RegularGridGeometry create(GeoDatum geoDatum, GeoPoint nw, double dx, double dy, int rows, int cols)
    {
        return create(geoDatum, nw, dx, dy, rows, cols, null, null);
    }

    public static RegularGridGeometry create(GeoDatum geoDatum, GeoPoint nw, double dx, double dy, int rows, int cols, double[] cellElevations)
    {
        return create(geoDatum, nw, dx, dy, rows, cols, cellElevations, null);
    }

    public static RegularGridGeometry create(GeoDatum geoDatum, GeoPoint nw, double dx, double dy, int rows, int cols, double[] cellElevations, String[] labels)
    {
        return create(geoDatum, nw, dx, dy, rows, cols, cellElevations, null, null, labels);
    }

    /**
     * The point passed as nw is used as the center of the first cell, not its corner. A candidate
     * is built first; under the map's own lock the lookup and the put form one step, so an equal
     * instance that is still reachable is returned instead, and a cleared reference falls through
     * to registering the candidate.
     */
    public static RegularGridGeometry create(GeoDatum geoDatum, GeoPoint nw, double dx, double dy, int rows, int cols, double[] cellElevations, double[] bottoms, double[] tops, String[] locationNames)
    {
        RegularGridGeometry mc = new RegularGridGeometry(geoDatum, nw, dx, dy, rows, cols, cellElevations, bottoms, tops, locationNames);
        synchronized ( referencedInstances )
        {
            final WeakReference<RegularGridGeometry> wr = referencedInstances.get(mc);
            if ( wr != null )
            {
                final RegularGridGeometry existing = wr.get();
                if ( existing != null )
                    return existing;
            }
            referencedInstances.put(mc, new WeakReference<RegularGridGeometry>(mc));
        }
        return mc;
    }

    private RegularGridGeometry(GeoDatum geoDatum, GeoPoint firstCellCenter, double xInterval, double yInterval, int rows, int cols, double[] cellElevations, double[] bottoms, double[] tops, String[] locationNames)
    {
        Arguments.require.notNull(geoDatum)
            .notNull(firstCellCenter)
            .notNaN(xInterval).notNaN(yInterval)
            .notInfinity(xInterval).notInfinity(yInterval)
            .positive(xInterval).positive(yInterval)
            .min(1, rows).min(1, cols)
            .notContainsNaN(cellElevations).lengthOf(rows * cols, cellElevations)
            .lengthOf(rows * cols, bottoms)
            .lengthOf(rows * cols, tops)
            .notContainsNull(locationNames).lengthOf(rows * cols, locationNames);
        // Multiplied in long so that, for example, 50000 x 50000 = 2.5e9 becomes -1 instead of
        // wrapping to a negative int.
        long size = (long)rows * (long)cols;
        this.size = size > Integer.MAX_VALUE ? -1 : (int)size;

        this.geoDatum = geoDatum;
        this.cellWidth = xInterval;
        this.cellHeight = yInterval;
        this.rows = rows;
        this.cols = cols;
        this.cellElevations = cellElevations;
        this.bottoms = bottoms;
        this.tops = tops;
        this.labels = locationNames == null ? null : Clasz.strings.newUniqueList(locationNames);
        this.firstCellCenter = firstCellCenter;
        // Example: center (5.5, 52.25) with intervals 1 and 0.5 gives corner (5.0, 52.5); z is
        // taken from the center.
        this.northWest = geoDatum.createXYZ(firstCellCenter.getX() - xInterval / 2, firstCellCenter.getY() + yInterval / 2, firstCellCenter.getZ());
        double nwX = this.northWest.getX();
        double nwY = this.northWest.getY();
        double nwZ = this.northWest.getZ();
        // Continuing the example with 10 cols and 4 rows: south-east = (5.0 + 10, 52.5 - 2) =
        // (15.0, 50.5).
        double seX = nwX + this.cols * this.cellWidth;
        double seY = nwY - this.rows * this.cellHeight;
        this.southEast = geoDatum.createXYZ(seX, seY, nwZ);
        
        // Only rotated-pole datums and the two WGS 1984 datums are treated as having longitudes
        // that can wrap.
        boolean wrapAroundsPossible =
            geoDatum.getGeoPointFactory() instanceof RotatedPolePointFactory ||
            geoDatum == GeoDatum.WGS_1984 ||
            geoDatum == GeoDatum.WGS_1984_RADIANS;

        // East edge in degrees, with radian grids converted first; for example nw x 0, width 1 and
        // 180 cols gives 180 > 179, so true.
        this.containsLon180 = wrapAroundsPossible && (geoDatum == GeoDatum.WGS_1984_RADIANS ? Math.toDegrees(cellWidth * cols) : cellWidth * cols) + (geoDatum == GeoDatum.WGS_1984_RADIANS ? Math.toDegrees(northWest.getX()) : northWest.getX()) > 179;
    }

    //
    // Marshalling
    //

    public static Geometry unmarshal(FastBufferedInputStream in) throws IOException
    {
        // Tag and version must match exactly what marshal writes, or the stream is rejected.
        final String formatName = in.readUTF();
        if ( !formatName.equals("RegularGridDefinition") )
            throw new IOException("Illegal format; RegularGridDefinition tag missing;" + formatName);

        final String formatVersion = in.readUTF();
        if ( !formatVersion.equals("1.0") )
            throw new IOException("Illegal format; Unknown version format;" + formatVersion);

        // marshal always writes 0 here.
        in.readInt(); // not used
        final int cellCount = in.readInt();
        final GeoDatum geoDatum = GeoDatum.unmarshall(in);

        // The stream carries the north-west corner; it is turned back into the first cell center
        // by adding half a cell in x and subtracting half a cell in y.
        final double nwX = in.readDouble();
        final double nwY = in.readDouble();
        final double nwZ = in.readDouble();
        final double dx = in.readDouble();
        final double dy = in.readDouble();
        final int rows = in.readInt();
        final int cols = in.readInt();
        if (cellCount != rows * cols)
            throw new IOException("cellCount != rows * cols " + cellCount + " != " + rows + " * " + cols);

        GeoPoint firstCellCenter = geoDatum.createXYZ(nwX + dx / 2, nwY - dy / 2, nwZ);
        // Goes through create, so a live equal grid is returned instead of a new one; the result
        // has no elevations, bottoms, tops or labels.
        return create(geoDatum, firstCellCenter, dx, dy, rows, cols);
    }

    //
    // Methods
    //

    public GeometryType getType()
    {
        return GeometryType.REGULAR_GRID;
    }

    public int size()
    {
        return size;
    }
    public IndexMap getMask()
    {
        return null;
    }

    /**
     * Fills the caller's polygon with the axis-aligned cell rectangle, corners in order
     * north-west, north-east, south-east, south-west, z 0; getPoint may allocate the center cache.
     */
    public GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint polygon)
    {
        final GeoPoint gp = getPoint(index);
        final double x = gp.getX();
        final double y = gp.getY();
        final double dx = cellWidth / 2;
        final double dy = cellHeight / 2;
        polygon.setQuadrilateral(geoDatum, x - dx, y + dy, x + dx, y + dy, x + dx, y - dy, x - dx, y - dy, 0);
        return polygon;
    }

    @Override
    public GeoMultiPoint getRowSeparator(int row, final EditableGeoMultiPoint line)
    {
        line.clear();
        line.setGeoDatum(geoDatum);
        // Top edge of the given row; row = rows yields the bottom edge of the grid.
        final double y = northWest.getY() - row * cellHeight;
        // A WGS 1984 grid covering at least 359 degrees starts its line at -180, but the end point
        // below is still the grid's east edge.
        double x = geoDatum == GeoDatum.WGS_1984 && cellWidth * cols >= 359 ? -180 : northWest.getX();

        // Thins long lines: with 250 cols the step is 2, giving points at columns 0, 2, ..., 248
        // plus the final end point.
        int step = Math.max(1, cols / 100);
        for (int c=0; c < cols; c+=step)
        {
            line.addPoint(x, y, 0);
            x += step * cellWidth;
        }
        line.addPoint(northWest.getX() + (cols * cellWidth), y, 0);
        return line;
    }

    @Override
    public GeoMultiPoint getColumnSeparator(int col, final EditableGeoMultiPoint line)
    {
        line.clear();
        line.setGeoDatum(geoDatum);
        double y = northWest.getY();
        // West edge of the given column, normalized for WGS 1984 so a line past the meridian is
        // drawn at its wrapped longitude.
        double x = northWest.getX() + (col * cellWidth);
        if ( geoDatum == GeoDatum.WGS_1984 )
            x = Wgs1984Point.normalizeLong(x);
        int step = Math.max(1, rows / 100);
        for (int r=0; r < rows; r+=step)
        {
            line.addPoint(x, y, 0);
            y -= step * cellHeight;
        }
        // Closes the line at the grid's bottom edge, even when the step skipped the last rows.
        line.addPoint(x, northWest.getY() - rows * cellHeight, 0);
        return line;
    }

    /**
     * Every cell has the same area in datum units; the index is ignored.
     */
    public double getArea(int index)
    {
        return cellWidth * cellHeight;
    }

    public String getLabel(int index)
    {
        return labels == null ? null : labels.get(index);
    }

    public int indexOfLabel(String label)
    {
        return labels == null ? -1 : labels.indexOf(label);
    }

    @Override
    public GeoPoint getPoint(int index)
    {
        // Without elevations, index 0 is served without allocating the cache.
        if ( index == 0 && cellElevations == null )
            return firstCellCenter;
        GeoPoint[] cache = cachedCellCenters;
        if ( cache == null )
        {
            cache = new GeoPoint[size];
            cachedCellCenters = cache;
        }
        final GeoPoint cached = cache[index];
        if ( cached != null )
            return cached;

        // Example with 10 cols: index 23 gives col 3, row 2, so x = x0 + 3 * width and y = y0 - 2
        // * height.
        final int col = index % cols;
        final int row = index / cols;
        final double x = firstCellCenter.getX() + col * cellWidth;
        final double y = firstCellCenter.getY() - row * cellHeight;
        final double z = cellElevations == null ? firstCellCenter.getZ() :  cellElevations[index];
        final GeoPoint created = geoDatum.createXYZ(x, y, z);
        cache[index] = created;
        return created;
    }

    @Override
    public double getX(int index)
    {
        // Computed directly, without touching the center cache.
        final int col = index % cols;
        return firstCellCenter.getX() + col * cellWidth;
    }

    @Override
    public double getY(int index)
    {
        final int row = index / cols;
        return firstCellCenter.getY() - row * cellHeight;
    }

    @Override
    public double getZ(int index)
    {
        return cellElevations == null ? firstCellCenter.getZ() : cellElevations[index];
    }

    public double getBottomZ(int index)
    {
        // NaN stands for no bottom data; getTopZ follows the same rule.
        return bottoms == null ? Double.NaN : bottoms[index];
    }

    public double getTopZ(int index)
    {
        return tops == null ? Double.NaN : tops[index];
    }

    public int indexOfClosestPoint(GeoPoint geoPoint)
    {
        // A point in another datum is re-created in this grid's datum via latitude and longitude
        // before its x and y are read.
        if ( geoPoint.getGeoDatum() != geoDatum )
            geoPoint = geoDatum.createLatLongZ(geoPoint.getLatitude(), geoPoint.getLongitude(), geoPoint.getZ());
        return indexOf(geoPoint.getX(), geoPoint.getY());
    }

    public int indexOf(final double x, final double y)
    {
        final double row = getRow(y);
        final double col = getCol(x);
        // Positions up to 0.1 cell outside the grid are accepted and clamped to the edge cell; for
        // example with 4 rows, row 4.05 floors to 4 and clamps to 3, while row 4.2 gives -1.
        if( row < -0.1 || row > rows + 0.1 )
            return -1;
        if( col < -0.1 || col > cols + 0.1 )
            return -1;

        int icol = MathUtils.floor(col);
        if (icol < 0)
            icol = 0;
        if (icol >= cols)
            icol = cols-1;

        int irow = MathUtils.floor(row);
        if (irow < 0)
            irow = 0;
        if (irow >= rows)
            irow = rows-1;

        return icol + irow*cols;
    }

    @Override
    public double getCol(double x)
    {
        // Picks whichever of x, x plus a full turn and x minus a full turn lies nearest the grid's
        // middle; for example nw x 100, 200 cols of width 1 gives middle 200, and x -170 becomes
        // 190, column 90.
        if ( containsLon180 )
        {
            final double middleX = northWest.getX() + ((cols * cellWidth) / 2);
            final double mX1 = geoDatum == GeoDatum.WGS_1984_RADIANS ? x + Math.PI * 2 : x + 360;
            final double mX2 = geoDatum == GeoDatum.WGS_1984_RADIANS ? x - Math.PI * 2 : x - 360;
            x = Math.abs(mX1 - middleX) < Math.abs(x - middleX) ? mX1  : Math.abs(mX2 - middleX) <= Math.abs(x - middleX) ? mX2 : x;
        }
        // Fractional column counted from the west edge, so a cell center falls at n + 0.5.
        return (x - northWest.getX()) / cellWidth;
    }

    public double getRow(final double y)
    {
        // Rows grow southward from the north edge; no wrapping is applied in y.
        return (northWest.getY() - y) / cellHeight;
    }

    public GeoDatum getGeoDatum()
    {
        return geoDatum;
    }

    public GeoPoint getNorthWest()
    {
        return northWest;
    }

    public GeoPoint getSouthEast()
    {
        return southEast;
    }

    public double getCellWidth()
    {
        return cellWidth;
    }

    public double getCellHeight()
    {
        return cellHeight;
    }

    public double getColumnWidth(int col)
    {
        return cellWidth;
    }

    public double getRowHeight(int row)
    {
        return cellHeight;
    }

    public int getRows()
    {
        return rows;
    }

    public int getCols()
    {
        return cols;
    }

    public int indexOfColRow(int col, int row)
    {
        // Same row-major numbering that getX and getY decode.
        return col + row * cols;
    }

    public long getMarshalledSize()
    {
        // Mirrors marshal field by field: each tag as a two-byte length plus its ASCII characters,
        // two ints, the datum, five doubles (20 + 20 bytes) and two ints.
        return 2 + "RegularGridDefinition".length()
            + 2 + "1.0".length()
            + 4L + 4L
            + geoDatum.getMarshalledSize()
            + 20 + 20
            + 4L + 4L;
    }

    /**
     * Field order must match unmarshal exactly.
     */
    public void marshal(FastBufferedOutputStream out) throws IOException
    {
        out.writeUTF("RegularGridDefinition");
        out.writeUTF("1.0");
        out.writeInt(0); // not used
        out.writeInt(size);
        geoDatum.marshall(out);
        out.writeDouble(northWest.getX()); // the upper left corner is marshalled
        out.writeDouble(northWest.getY());
        out.writeDouble(northWest.getZ());
        out.writeDouble(cellWidth);
        out.writeDouble(cellHeight);
        out.writeInt(rows);
        out.writeInt(cols);
    }

    public String toString()
    {
        return "rxc=" + rows + "x" + cols + " " + geoDatum + " nw corner=" + northWest + " nw center=" + firstCellCenter + " w=" + cellWidth + " h=" + cellHeight;
    }

    public GeoMultiPoint getLine(int index)
    {
        throw new UnsupportedOperationException("Not supported for grids");
    }

    public double getChainage(int index)
    {
        throw new UnsupportedOperationException("Not supported for grids");
    }

    @Override
    public boolean equals(Object o)
    {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        // Compares the cached hashes first as a cheap reject before the field comparisons.
        if (o.hashCode() != this.hashCode())
            return false;

        RegularGridGeometry that = (RegularGridGeometry) o;

        if (that.cellHeight != cellHeight) return false;
        if (that.cellWidth != cellWidth) return false;
        if (cols != that.cols) return false;
        if (rows != that.rows) return false;
        // Datums are compared by identity, as in indexOfClosestPoint.
        if (geoDatum != that.geoDatum) return false;
        if (!firstCellCenter.equals(that.firstCellCenter)) return false;
        if (!Arrays.equals(cellElevations, that.cellElevations)) return false;
        if (!Arrays.equals(bottoms, that.bottoms)) return false;
        if (!Arrays.equals(tops, that.tops)) return false;
        return UniqueList.equals(labels, that.labels);
    }

    @Override
    public int hashCode()
    {
        int result = cachedHashCode;
        if (result != 0)
            return result;

        long resultl;
        result = firstCellCenter.hashCode();
        // The zero check makes 0.0 and -0.0 hash alike.
        resultl = cellWidth != 0.0d ? Double.doubleToLongBits(cellWidth) : 0L;
        result = result * 31 + (int)(resultl ^ (resultl >>> 32));
        resultl = cellHeight != 0.0d ? Double.doubleToLongBits(cellHeight) : 0L;
        result = result * 31 + (int)(resultl ^ (resultl >>> 32));
        result = result * 31 + rows;
        result = result * 31 + cols;
        result = result * 31 + geoDatum.hashCode();
        result = result * 31 + (cellElevations != null ? Arrays.hashCode(cellElevations) : 0);
        result = result * 31 + (bottoms != null ? Arrays.hashCode(bottoms) : 0);
        result = result * 31 + (tops != null ? Arrays.hashCode(tops) : 0);
        result = result * 31 + (labels != null ? labels.hashCode() : 0);
        // Keeps a real zero hash from looking like the not-yet-computed marker.
        if (result == 0) {
            result = 1;
        }
        cachedHashCode = result;
        return result;
    }

    @Override
    public long getMemorySize()
    {
        // Returns 0 for an instance already counted in the current pass, so a grid shared by many
        // coverages is counted once; the datum, points and center cache are not added.
        if (MemorySizeUtils.isAlreadyCounted(this))
            return 0;

        long result = clasz.getShallowMemorySize();
        result += MemorySizeUtils.sizeOf(bottoms);
        result += MemorySizeUtils.sizeOf(tops);
        result += MemorySizeUtils.sizeOf(cellElevations);
        result += MemorySizeUtils.sizeOf(labels);
        return result;
    }

    @Override
    public Key toKey()
    {
        // Built from the per-instance counter, not from the grid's contents.
        return new IdentityKey(identityKey);
    }
}
