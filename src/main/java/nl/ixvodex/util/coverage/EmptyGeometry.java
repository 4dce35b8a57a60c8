/*
 * A shared, stateless Geometry with no points. Only size() and getMemorySize() give usable
 * numbers, both zero, while getType(), getMask() and getGeoDatum() return null. Every point,
 * polygon, grid, bounds, lookup and serialization method throws IndexOutOfBoundsException whatever
 * its arguments. Callers must test size() first, or compare against INSTANCE, before calling
 * anything else, and must keep this geometry away from marshalling and key building.
 */
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.FastBufferedOutputStream;

public final class EmptyGeometry implements Geometry {

    /**
     * The only instance. The private constructor blocks any other, so a reference comparison with
     * INSTANCE reliably detects the empty case.
     */
    public static final EmptyGeometry INSTANCE = new EmptyGeometry();

    private EmptyGeometry() {
    }

    @Override
    public GeometryType getType() {
        // Returns no GeometryType at all. Code that switches on or dereferences the type must
        // check for null first.
        return null;
    }

    @Override
    public int size() {
        // A zero count means a loop such as for i from 0 to size() runs no iterations, so
        // well-behaved iteration never reaches the throwing accessors below.
        return 0;
    }

    @Override
    public IndexMap getMask() {
        // Returns null, not an empty IndexMap. Mask users need their own null check.
        return null;
    }

    @Override
    public GeoPoint getPoint(final int index) {
        // No index is valid when the size is zero, so this and the other per-index accessors throw
        // for every argument, including 0. For example, getPoint(0) and getX(0) both fail the same
        // way.
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public double getX(final int index) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public double getY(final int index) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public double getZ(final int index) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public double getBottomZ(final int index) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public double getTopZ(final int index) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public GeoMultiPoint getPolygon(final int index, final EditableGeoMultiPoint polygon) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public GeoMultiPoint getRowSeparator(final int rowIndex, final EditableGeoMultiPoint separator) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public GeoMultiPoint getColumnSeparator(final int columnIndex, final EditableGeoMultiPoint separator) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public GeoMultiPoint getLine(final int index) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public double getArea(final int polygonIndex) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public double getChainage(final int index) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public String getLabel(final int pointIndex) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public int indexOfLabel(final String label) {
        // Lookups throw instead of returning a not-found index. Callers that expect a sentinel
        // such as -1 must avoid calling them on this instance.
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public int indexOfClosestPoint(final GeoPoint point) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public GeoDatum getGeoDatum() {
        // Returns null, not a default datum, so coordinate conversions cannot assume one is
        // present.
        return null;
    }

    @Override
    public GeoPoint getNorthWest() {
        // Bounding corners throw because an empty set of points has no extent.
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public GeoPoint getSouthEast() {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public double getCellWidth() {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public double getCellHeight() {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public double getColumnWidth(final int columnIndex) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public double getRowHeight(final int rowIndex) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public int getRows() {
        // Grid dimensions throw rather than reporting 0 rows or 0 columns. Code that sizes arrays
        // from getRows() or getCols() must branch on the empty case first.
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public int getCols() {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public int indexOfColRow(final int col, final int row) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public double getRow(final double y) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public double getCol(final double x) {
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public void marshal(final FastBufferedOutputStream config) {
        // Marshalling always throws, so an empty geometry cannot be written to a stream. Writers
        // must skip it before calling this method.
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public Key toKey() {
        // Also throws, so this instance cannot serve where a Key is required, such as in caches
        // keyed by geometry.
        throw new IndexOutOfBoundsException("Programming error no points in empty points geometry");
    }

    @Override
    public long getMemorySize() {
        // Reports a zero footprint, since it holds no data and the single instance is shared.
        return 0;
    }

}
