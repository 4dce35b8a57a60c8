/*
 * Stands in for a geometry where a size check failed. It holds a message, an actual cell count and
 * two related geometries, and toString reports the message with the expected and actual counts.
 * Almost every spatial query returns a neutral value (NaN, null, -1, the NONE point or the WGS
 * 1984 datum) instead of throwing. Only getRows, getCols and marshal throw
 * UnsupportedOperationException. Equality and hashing look at the size alone, so two instances
 * with different messages or geometries but the same size are equal.
 */
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.function.BiConsumer;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;
import nl.ixvodex.util.io.FastBufferedOutputStream;

public final class MismatchGeometry implements Geometry
{
    /**
     * Each instance draws its own identity value when it is built, so toKey tells instances apart
     * even when equals says they match.
     */
    private final long identityKey = IdentityKey.next();
    private final Geometry marshalledGeometry;
    private final Geometry expectedGeometry;
    /**
     * Served as this geometry's size and printed as the "actual" count in toString.
     */
    private final int size;
    private final String message;

    /**
     * The parameter order differs from the field order: size comes first and the message last. No
     * argument is checked, and a null expected geometry makes toString fall back to the bare
     * message.
     */
    MismatchGeometry(final int size, final Geometry marshalledGeometry, final Geometry expectedGeometry, final String message)
    {
        this.marshalledGeometry = marshalledGeometry;
        this.expectedGeometry = expectedGeometry;
        this.size = size;
        this.message = message;
    }

    Geometry getMarshalledGeometry()
    {
        return marshalledGeometry;
    }

    public Geometry getExpectedGeometry()
    {
        return expectedGeometry;
    }

    @Override
    public String toString()
    {
        // Without an expected geometry there is no count to compare, so only the message is
        // returned.
        if (expectedGeometry == null)
            return message;
        final IndexMap mask = expectedGeometry.getMask();
        // A masked expected geometry counts only its mask entries. For example, a mask of 80 over
        // 100 cells, message "m" and size 90 give "m expected=80, actual=90".
        final int expectedSize = mask == null ? expectedGeometry.size() : mask.size();
        return String.format("%s expected=%d, actual=%d", message, expectedSize, size);
    }

    //region not implemented Geometry methods
    @Override
    public GeometryType getType()
    {
        // Reports the POINT type whatever the wrapped geometries are.
        return GeometryType.POINT;
    }

    @Override
    public int size()
    {
        return size;
    }

    @Override
    public IndexMap getMask()
    {
        return null;
    }

    @Override
    public GeoPoint getPoint(final int index)
    {
        // The index is never checked, so any value, including an out-of-range one, yields the NONE
        // point.
        return Wgs1984Point.NONE;
    }

    @Override
    public double getX(final int index)
    {
        return Double.NaN;
    }

    @Override
    public double getY(final int index)
    {
        return Double.NaN;
    }

    @Override
    public double getZ(final int index)
    {
        return Double.NaN;
    }

    @Override
    public double getBottomZ(int index)
    {
        return Double.NaN;
    }

    @Override
    public double getTopZ(int index)
    {
        return Double.NaN;
    }

    @Override
    public GeoMultiPoint getPolygon(final int index, final EditableGeoMultiPoint p)
    {
        return null;
    }

    @Override
    public void forEachPolygon(final BiConsumer<int[], GeoMultiPoint[], Error> consumer)
    {
    }

    @Override
    public GeoMultiPoint getRowSeparator(final int row, final EditableGeoMultiPoint p)
    {
        return null;
    }

    @Override
    public GeoMultiPoint getColumnSeparator(final int col, final EditableGeoMultiPoint p)
    {
        return null;
    }

    @Override
    public GeoMultiPoint getLine(final int index)
    {
        return null;
    }

    @Override
    public double getArea(final int index)
    {
        return Double.NaN;
    }

    @Override
    public double getChainage(final int index)
    {
        return Double.NaN;
    }

    @Override
    public String getLabel(final int index)
    {
        return null;
    }

    @Override
    public int indexOfLabel(final String label)
    {
        return -1;
    }

    @Override
    public int indexOfClosestPoint(final GeoPoint p)
    {
        return -1;
    }

    @Override
    public GeoDatum getGeoDatum()
    {
        return GeoDatum.WGS_1984;
    }

    @Override
    public GeoPoint getNorthWest()
    {
        return Wgs1984Point.NONE;
    }

    @Override
    public GeoPoint getSouthEast()
    {
        return Wgs1984Point.NONE;
    }

    @Override
    public double getCellWidth()
    {
        return Double.NaN;
    }

    @Override
    public double getCellHeight()
    {
        return Double.NaN;
    }

    @Override
    public double getColumnWidth(int col)
    {
        return Double.NaN;
    }

    @Override
    public double getRowHeight(int row)
    {
        return Double.NaN;
    }

    @Override
    public int getRows()
    {
        // Unlike the other queries, the grid dimensions throw instead of returning a sentinel
        // value.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getCols()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int indexOfColRow(final int col, final int row)
    {
        return -1;
    }

    @Override
    public double getRow(final double y)
    {
        return -1;
    }

    @Override
    public double getCol(final double x)
    {
        return -1;
    }

    @Override
    public void marshal(final FastBufferedOutputStream out)
    {
        // This geometry cannot be written to a stream, and getMarshalledSize below reports 0.
        throw new UnsupportedOperationException();
    }

    @Override
    public long getMarshalledSize()
    {
        return 0;
    }

    @Override
    public Key toKey()
    {
        // Builds a new key object on each call from the identity value fixed at construction.
        return new IdentityKey(identityKey);
    }

    @Override
    public long getMemorySize()
    {
        // Reports no memory of its own and does not count the geometries it references.
        return 0;
    }
    //endregion

    @Override public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final MismatchGeometry that = (MismatchGeometry)o;

        // Message and geometries are ignored, so any two mismatches with the same size compare
        // equal.
        return this.size == that.size;
    }

    @Override public int hashCode()
    {
        // Matches equals, which also uses the size alone.
        return size;
    }

}
