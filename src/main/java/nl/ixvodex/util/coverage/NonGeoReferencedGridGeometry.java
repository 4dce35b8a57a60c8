/*
 * Models a rows-by-cols grid of cells with optional per-cell labels and no coordinates. Size,
 * dimensions, row-major cell indexing and label lookup work, while every spatial query throws
 * UnsupportedOperationException. Instances come from create, which checks the arguments and
 * interns the result in a shared weak map, so creating a grid equal to one still reachable returns
 * that same object. unmarshal reads the "NGRGG" version 1.0 header and also goes through create.
 * marshal writes only the tag, version, cell count, rows and cols, so labels do not survive a
 * marshal/unmarshal round trip.
 */
package nl.ixvodex.util.coverage;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

public final class NonGeoReferencedGridGeometry implements Geometry
{
    /**
     * Type descriptor that getMemorySize uses for the shallow instance size.
     */
    public static final Clasz<NonGeoReferencedGridGeometry> clasz = Clasz.get(NonGeoReferencedGridGeometry.class);

    /**
     * Intern table keyed by equality. Keys are held weakly, and the value is a WeakReference to
     * the same instance, so the entry does not keep its key alive. create also synchronizes on the
     * map so that its lookup and insert happen as one step.
     */
    private static final Map<NonGeoReferencedGridGeometry, WeakReference<NonGeoReferencedGridGeometry>> referencedInstances =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Drawn per object, so two distinct objects have different keys even if equal. A candidate
     * discarded by create has drawn a value that is never used.
     */
    private final long identityKey = IdentityKey.next();
    private final int size;
    private final UniqueList<String> labels;
    private final int rows;
    private final int cols;
    /**
     * Zero means "not yet computed". A grid whose real hash is 0 recomputes the same value on
     * every call.
     */
    private  int cachedHashCode;//immutable so we can safely use a cached hashcode

    public static NonGeoReferencedGridGeometry create(final int rows, final int cols)
    {
        // Creates a grid with no labels, so getLabel returns null and indexOfLabel returns -1.
        return create(rows, cols, null);
    }

    public static NonGeoReferencedGridGeometry create(final int rows, final int cols, @Nullable final String[] labels)
    {
        // Requires at least one row and one column. Given labels must hold no null entries and
        // have exactly rows*cols of them; for example, 2 rows and 3 cols require 6 labels.
        Arguments.require.min(1, rows).min(1, cols).notContainsNull(labels).lengthOf(rows * cols, labels);
        // A candidate is built first because the map is looked up by equality. If an equal live
        // instance already exists, the candidate is dropped.
        final NonGeoReferencedGridGeometry instance = new NonGeoReferencedGridGeometry(rows, cols, labels);
        synchronized (referencedInstances)
        {
            final WeakReference<NonGeoReferencedGridGeometry> existingInstance = referencedInstances.get(instance);
            // The map can still hold an entry whose referent has been cleared. That case is
            // treated as absent, and the put below replaces the entry.
            final NonGeoReferencedGridGeometry existing = existingInstance == null ? null : existingInstance.get();
            if (existing != null)
                return existing;
            else
                referencedInstances.put(instance, new WeakReference<>(instance));
        }
        return instance;
    }

    //region constructor
    private NonGeoReferencedGridGeometry(int rows, int cols, final String[] labels)
    {
        // The same rows*cols product that the label-length check in create uses.
        this.size = cols * rows;
        this.rows = rows;
        this.cols = cols;
        this.labels = (labels == null ? null : Clasz.strings.newUniqueList(labels));
    }
    //endregion

    //region unmarshalling
    public static NonGeoReferencedGridGeometry unmarshal(final FastBufferedInputStream in) throws IOException
    {
        // Get and check tag
        final String tag = in.readUTF();
        // The tag and version must match exactly what marshal writes, or an IOException is thrown.
        if (!tag.equals("NGRGG"))
            throw new IOException("Illegal format; NGRGG tag missing;" + tag);

        // Get and check version
        final String version = in.readUTF();
        if (!version.equals("1.0"))
            throw new IOException("Illegal format; Unknown version format;" + version);

        final int cellCount = in.readInt();
        final int rows = in.readInt();
        final int cols = in.readInt();
        // The cell count is redundant and only serves as a consistency check. For example, 12, 3,
        // 4 passes but 12, 3, 5 fails.
        if (cellCount != rows * cols)
            throw new IOException("cellCount != rows * cols");

        // Going through create validates the dimensions and returns the interned instance. A
        // stream with rows or cols below 1 fails in the argument check rather than with an
        // IOException.
        return NonGeoReferencedGridGeometry.create(rows, cols);
    }
    //endregion

    //region interface Geometry
    //region implemented Geometry methods
    @Override
    public GeometryType getType()
    {
        return GeometryType.NON_GEO_REFERENCED_GRID_GEOMETRY;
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
    public GeoMultiPoint getPolygon(final int index, final EditableGeoMultiPoint polygon)
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public GeoMultiPoint getRowSeparator(final int row, final EditableGeoMultiPoint p)
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public GeoMultiPoint getColumnSeparator(final int col, final EditableGeoMultiPoint p)
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public GeoMultiPoint getLine(final int index)
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public double getArea(final int index)
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public String getLabel(final int index)
    {
        // Without labels no cell has a label. The index is passed straight to the list without a
        // range check here.
        if(labels == null)
            return null;
        else
            return this.labels.get(index);
    }

    @Override
    public int indexOfLabel(final String label)
    {
        // -1 covers both a grid without labels and a label that is not in the list.
        if(labels == null)
            return -1; // not found
        else
            return this.labels.indexOf(label);
    }

    @Override
    public GeoPoint getPoint(final int index)
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public double getX(final int index)
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public double getY(final int index)
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public double getZ(final int index)
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public double getBottomZ(final int index)
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public double getTopZ(final int index)
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public int indexOfClosestPoint(final GeoPoint p)
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public double getCol(final double x)
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public double getRow(final double y)
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public GeoDatum getGeoDatum()
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public GeoPoint getNorthWest()
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public GeoPoint getSouthEast()
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public double getCellWidth()
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public double getCellHeight()
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public double getColumnWidth(final int col)
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public double getRowHeight(final int row)
    {
        throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
    }

    @Override
    public int getRows()
    {
        return rows;
    }

    @Override
    public int getCols()
    {
        return cols;
    }

    @Override
    public int indexOfColRow(final int col, final int row)
    {
        // Row-major index. For example, with 4 cols, col 1 and row 2 give 1 + 2*4 = 9. Nothing is
        // bounds-checked, so a col of cols or more spills into the next row.
        return col + (row * cols);
    }

    @Override
    public void marshal(final FastBufferedOutputStream out) throws IOException
    {
        // Write order must stay in step with unmarshal: tag, version, cell count, rows, cols.
        out.writeUTF("NGRGG");
        out.writeUTF("1.0");
        out.writeInt(size);
        out.writeInt(rows);
        out.writeInt(cols);
    }
    //endregion

    @Override public String toString()
    {
        // Prints columns before rows with a leading space; 4 columns and 3 rows give " 4*3".
        return " " + cols + "*" + rows;
    }

    @Override
    public double getChainage(final int index)
    {
        throw new UnsupportedOperationException("Not supported for grids");
    }

    @Override public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Compares the cached hash codes first, which rejects most unequal grids before the field
        // comparisons.
        if (o.hashCode() != this.hashCode())
            return false;
        final NonGeoReferencedGridGeometry that = (NonGeoReferencedGridGeometry)o;
        if (cols != that.cols) return false;
        if (rows != that.rows) return false;
        // Labels are compared last through the static helper, which may receive null lists when
        // either grid has no labels.
        return UniqueList.equals(labels, that.labels);
    }

    @Override public int hashCode()
    {
        if (cachedHashCode != 0)
            return cachedHashCode;
        // For example, 3 rows, 4 cols and no labels give 31*3 + 4 = 97.
        int result = rows;
        result = 31 * result + cols;
        result = 31 * result + (labels != null ? labels.hashCode() : 0);
        // Concurrent callers may each compute the hash, but all of them store the same value,
        // since the fields never change after construction.
        cachedHashCode = result;
        return result;
    }

    @Override
    public long getMemorySize()
    {
        // Returns 0 when MemorySizeUtils reports this instance as already counted; otherwise
        // returns the shallow size plus the labels.
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
        return clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(labels);
    }

    @Override
    public Key toKey()
    {
        return new IdentityKey(identityKey);
    }
    //endregion
}
