/*
 * Parses a UGRID NetCDF file held as bytes and exposes it as a Geometry: at construction it builds
 * a points or polygons geometry from the coordinates of either a mesh at a stagger location or a
 * location index set, and every Geometry query is then forwarded to that wrapped geometry. Which
 * constructor ran decides the source: afterwards exactly one of meshTopologyVariableName and
 * locationIndexSetVariableName is non-null, and every file-reading method branches on the mesh
 * name. The bytes are reopened from the InputStreamFactory for each use: once in loadGeometry, and
 * again in addCopyToNetcdfFile and writeValuesToNetcdfFile, which copy the definitions and then
 * the values into a writable destination. writeValuesToNetcdfFile looks up the destination
 * variables by their new names, so the definitions must be copied first or it fails with an
 * IllegalStateException.
 */
package nl.ixvodex.util.coverage;

import java.io.DataOutput;
import java.io.IOException;
import java.util.function.Consumer;

import nl.ixvodex.util.Coordinate2DVariableSet;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.InputStreamFactory;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.UGridDataset;
import nl.ixvodex.util.UGridLocationIndexSet;
import nl.ixvodex.util.UGridMesh;
import nl.ixvodex.util.UnstructuredGridGeometryUtils;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;

import org.apache.log4j.Logger;

import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriteable;

/**
 * equals and hashCode read fields that are not final; these fields are assigned only in the
 * constructors.
 */
@SuppressWarnings({"NonFinalFieldInEquals", "NonFinalFieldReferenceInEquals"})
public final class NetcdfUnstructuredGridGeometry implements Geometry {

    private static final Logger log = Logger.getLogger(NetcdfUnstructuredGridGeometry.class);

    // Fixed per-instance size; getMemorySize adds the sizes of the referenced strings, datum and
    // wrapped geometry to it.
    public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(NetcdfUnstructuredGridGeometry.class);

    // Source of the whole file's bytes; it is read in full each time the file is opened.
    private final InputStreamFactory netcdfFileBytes;
    // Passed to NetcdfFile.openInMemory and used in every error message.
    private final String netcdfFileName;
    // Set only by the mesh constructor; when non-null, the methods that read the file take the
    // mesh branch.
    private String meshTopologyVariableName = null;
    // Non-null only together with meshTopologyVariableName; stays null for location index set
    // instances.
    private String staggerLocation = null;
    // Set only by the location index set constructor.
    private String locationIndexSetVariableName = null;
    // May be null; it is used only when the coordinates are not latitude/longitude, with WGS_1984
    // as the fallback.
    private final GeoDatum configuredGeoDatum;
    // Built eagerly by loadGeometry; all Geometry queries delegate to it.
    private final Geometry wrappedGeometry;
    // Zero means not yet computed, so a hash that really is 0 is recomputed on every call.
    private int cachedHashCode = 0;

    // Builds the geometry from a mesh's coordinates at the given stagger location. All arguments
    // except configuredGeoDatum must be non-null. Parsing failures surface as a RuntimeException
    // from loadGeometry.
    public NetcdfUnstructuredGridGeometry(InputStreamFactory netcdfFileBytes, String meshTopologyVariableName, String staggerLocation, GeoDatum configuredGeoDatum, String netcdfFileName) {
        if (netcdfFileBytes == null) throw new IllegalArgumentException("netcdfFileBytes == null");
        if (meshTopologyVariableName == null) throw new IllegalArgumentException("meshTopologyVariableName == null");
        if (staggerLocation == null) throw new IllegalArgumentException("staggerLocation == null");
        if (netcdfFileName == null) throw new IllegalArgumentException("netcdfFileName == null");
        this.netcdfFileBytes = netcdfFileBytes;
        this.meshTopologyVariableName = meshTopologyVariableName;
        this.staggerLocation = staggerLocation;
        this.configuredGeoDatum = configuredGeoDatum;
        this.netcdfFileName = netcdfFileName;
        // Must come after the assignments above, because loadGeometry reads these fields to pick
        // the source.
        this.wrappedGeometry = loadGeometry();
    }

    // Builds the geometry from a location index set's coordinates. meshTopologyVariableName and
    // staggerLocation stay null, which steers loadGeometry and the copy methods into their index
    // set branches.
    public NetcdfUnstructuredGridGeometry(InputStreamFactory netcdfFileBytes, String locationIndexSetVariableName, GeoDatum configuredGeoDatum, String netcdfFileName) {
        if (netcdfFileBytes == null) throw new IllegalArgumentException("netcdfFileBytes == null");
        if (locationIndexSetVariableName == null) throw new IllegalArgumentException("locationIndexSetVariableName == null");
        if (netcdfFileName == null) throw new IllegalArgumentException("netcdfFileName == null");
        this.netcdfFileBytes = netcdfFileBytes;
        this.locationIndexSetVariableName = locationIndexSetVariableName;
        this.configuredGeoDatum = configuredGeoDatum;
        this.netcdfFileName = netcdfFileName;
        this.wrappedGeometry = loadGeometry();
    }

    // True only for instances made by the location index set constructor.
    public boolean hasLocationIndexSet() {
        return locationIndexSetVariableName != null;
    }

    // Null for location index set instances.
    public String getStaggerLocation() {
        return staggerLocation;
    }

    /**
     * @param meshTopologyVariableName  Must be not null
     * @param staggerLocation  Must be not null
     * @param configuredGeoDatum  Potentially null
     * @param netcdfFileName  Must be not null
     */
    private static Geometry createGeometry(UGridDataset dataset, String meshTopologyVariableName, String staggerLocation, GeoDatum configuredGeoDatum, String netcdfFileName) throws Exception {
        // A missing mesh is reported as a checked Exception prefixed "Config.Error"; loadGeometry
        // wraps it in a RuntimeException.
        UGridMesh mesh = dataset.getMesh(meshTopologyVariableName);
        if (mesh == null) {
            throw new Exception("Config.Error: NetCDF file " + netcdfFileName + " does not contain valid mesh with name " + meshTopologyVariableName);
        }
        // The stagger location selects which coordinate variables of the mesh are used; an unknown
        // location yields null and an error.
        Coordinate2DVariableSet coordinate2DVariableSet = mesh.getCoordinateVariableSet(staggerLocation);
        if (coordinate2DVariableSet == null) {
            throw new Exception("Config.Error: Mesh with name " + meshTopologyVariableName + " does not contain valid coordinates for stagger location " + staggerLocation + " in NetCDF file " + netcdfFileName);
        }
        return createGeometry(coordinate2DVariableSet, configuredGeoDatum);
    }

    // Chooses the datum and the geometry kind from the coordinates and their bounds. Two or fewer
    // bounds per coordinate give points; more give polygons.
    private static Geometry createGeometry(Coordinate2DVariableSet coordinate2DVariableSet, GeoDatum configuredGeoDatum) throws IOException {
        // Latitude/longitude coordinates force WGS_1984 even when a datum is configured; otherwise
        // the configured datum is used, or WGS_1984 if none is configured.
        GeoDatum geoDatum = coordinate2DVariableSet.isLatitudeLongitude() ? GeoDatum.WGS_1984 :
                configuredGeoDatum != null ? configuredGeoDatum : GeoDatum.WGS_1984;
        double[] xCoordinates = coordinate2DVariableSet.getXCoordinates();
        double[] yCoordinates = coordinate2DVariableSet.getYCoordinates();
        // Checked only when assertions are enabled; the code below relies on equal, non-empty
        // coordinate arrays.
        assert xCoordinates.length == yCoordinates.length && xCoordinates.length > 0;
        double[][] boundsXCoordinates = coordinate2DVariableSet.getBoundsXCoordinates();
        double[][] boundsYCoordinates = coordinate2DVariableSet.getBoundsYCoordinates();
        // Either bounds array may be null. When both are present, each coordinate has one bounds
        // row, and the row width is taken from row 0.
        assert boundsXCoordinates == null || boundsYCoordinates == null || ( boundsXCoordinates.length == xCoordinates.length && boundsYCoordinates.length == yCoordinates.length && boundsXCoordinates[0].length == boundsYCoordinates[0].length && boundsXCoordinates[0].length > 0);
        // The width of the first bounds row stands for all rows; it is 0 when either bounds array
        // is absent.
        int maxBoundsPerCoordinate = (boundsXCoordinates != null && boundsYCoordinates != null) ? boundsXCoordinates[0].length : 0;
        // Example: no bounds (0) or two bounds per coordinate (2) give a PointsGeometry at the
        // coordinates, while four bounds per coordinate continue below and give quadrilaterals.
        if (maxBoundsPerCoordinate <= 2) {
            return new PointsGeometry(geoDatum, xCoordinates, yCoordinates, 0.0);
        }
        // These values mark unused slots in the padded bounds rows, so cells with fewer corners
        // than the row width can share one array.
        double boundsXMissingValue = coordinate2DVariableSet.getBoundsXMissingValue();
        double boundsYMissingValue = coordinate2DVariableSet.getBoundsYMissingValue();
        int polygonCount = xCoordinates.length;
        GeoMultiPoint[] polygons = new GeoMultiPoint[polygonCount];
        for (int polygonIndex = 0; polygonIndex < polygonCount; polygonIndex++) {
            double[] xs = boundsXCoordinates[polygonIndex];
            double[] ys = boundsYCoordinates[polygonIndex];
            // The corner count for this cell is derived from its padded row and the missing
            // values.
            int cornerCount = UnstructuredGridGeometryUtils.getCornerCount(xs, ys, boundsXMissingValue, boundsYMissingValue);
            // Only the first cornerCount entries of xs and ys go into the polygon, so padding
            // slots are excluded.
            polygons[polygonIndex] = GeoPointUtils.createGeoMultiPoint(geoDatum, xs, ys, cornerCount);
        }
        // The cell coordinates are passed along with the polygons.
        // tryConvertToSmallPolygonsGeometry may return a different Geometry implementation, which
        // is then wrapped.
        return new PolygonsGeometry(polygons, geoDatum, xCoordinates, yCoordinates, null, 0.0, null, null).tryConvertToSmallPolygonsGeometry();
    }

    // Looks up the named location index set and builds the geometry from its own coordinate
    // variables.
    private static Geometry createGeometry(UGridDataset dataset, String locationIndexSetVariableName, GeoDatum configuredGeoDatum, String netcdfFileName) throws Exception {
        UGridLocationIndexSet locationIndexSet = dataset.getLocationIndexSet(locationIndexSetVariableName);
        if (locationIndexSet == null) {
            throw new Exception("Config.Error: NetCDF file " + netcdfFileName + " does not contain valid location index set with name " + locationIndexSetVariableName);
        }
        Coordinate2DVariableSet coordinate2DVariableSet = locationIndexSet.getCoordinateVariableSet();
        // An index set without coordinates raises UnsupportedOperationException, which
        // loadGeometry wraps like any other failure.
        if (coordinate2DVariableSet != null) {
            return createGeometry(coordinate2DVariableSet, configuredGeoDatum);
        }
        else {
            throw new UnsupportedOperationException("Creating a grid geometry from a location index set variable without coordinates in a UGRID NetCDF file not supported.");
        }
    }

    /**
     * !!! This method must always succeed, and therefore either return a valid Geometry
     *     or throw a RuntimeException. !!!
     */
    private Geometry loadGeometry() {
        // The entire file is read into memory and parsed from there; nothing on disk is involved.
        try {
            NetcdfFile netcdfFile = NetcdfFile.openInMemory(netcdfFileName, IOUtils.readBytes(netcdfFileBytes));
            try {
                // Validation runs before the dataset is built, so malformed topology definitions
                // fail here with their own message.
                UnstructuredGridGeometryUtils.validateUGridTopologyDefinitionNetcdfFile(netcdfFile);
                UGridDataset dataset = new UGridDataset(netcdfFile);
                // The mesh name is non-null only for instances made by the first constructor, so
                // this picks the source the constructor chose.
                if (meshTopologyVariableName != null) {
                    assert staggerLocation != null;
                    return createGeometry(dataset, meshTopologyVariableName, staggerLocation, configuredGeoDatum, netcdfFileName);
                }
                else {
                    assert locationIndexSetVariableName != null;
                    return createGeometry(dataset, locationIndexSetVariableName, configuredGeoDatum, netcdfFileName);
                }
            }
            finally {
                // Runs after both success and failure. A close error is only logged, so it neither
                // replaces the returned geometry nor masks the original exception.
                try {
                    netcdfFile.close();
                }
                catch (Exception exception) {
                    log.error("Exception while trying to close in-memory UGRID NetCDF file " + netcdfFileName + ". Message was " + exception.getMessage(), exception);
                }
            }
        }
        catch (Exception exception) {
            // Any Exception, checked or not, becomes a RuntimeException naming the file. An
            // AssertionError is an Error, not an Exception, so it passes through unwrapped.
            throw new RuntimeException("Exception while parsing in-memory UGRID NetCDF file " + netcdfFileName + ". Message was " + exception.getMessage(), exception);
        }
    }

    // Copies the definition variables of the source mesh, and for index set instances also of the
    // index set, into destNetcdfFile under the new names. For mesh instances
    // newLocationIndexSetVariableName is not used. Unlike loadGeometry, it does not run topology
    // validation.
    public void addCopyToNetcdfFile(NetcdfFileWriteable destNetcdfFile, String newMeshTopologyVariableName, String newLocationIndexSetVariableName) throws Exception {
        try {
            NetcdfFile srcNetcdfFile = null;
            try {
                // Reopens the bytes on each call; the file opened during construction was already
                // closed.
                srcNetcdfFile = NetcdfFile.openInMemory(netcdfFileName, IOUtils.readBytes(netcdfFileBytes));
                UGridDataset dataset = new UGridDataset(srcNetcdfFile);
                if (meshTopologyVariableName != null) {
                    UGridMesh mesh = dataset.getMesh(meshTopologyVariableName);
                    if (mesh == null) {
                        throw new Exception("Config.Error: NetCDF file " + netcdfFileName + " does not contain valid mesh with name " + meshTopologyVariableName);
                    }
                    mesh.addCopyToNetcdfFile(destNetcdfFile, newMeshTopologyVariableName);
                }
                else {
                    assert locationIndexSetVariableName != null;
                    UGridLocationIndexSet locationIndexSet = dataset.getLocationIndexSet(locationIndexSetVariableName);
                    if (locationIndexSet == null) {
                        throw new Exception("Config.Error: NetCDF file " + netcdfFileName + " does not contain valid location index set with name " + locationIndexSetVariableName);
                    }
                    // The mesh is the one the index set references, not one chosen at
                    // construction, because an index set instance stores no mesh name.
                    UGridMesh mesh = dataset.getMesh(locationIndexSet.getMeshTopologyVariableName());
                    if (mesh == null) {
                        throw new Exception("Config.Error: NetCDF file " + netcdfFileName + " does not contain valid mesh with name " + locationIndexSet.getMeshTopologyVariableName());
                    }
                    mesh.addCopyToNetcdfFile(destNetcdfFile, newMeshTopologyVariableName);
                    // Copied after its mesh and given newMeshTopologyVariableName, so the copied
                    // index set refers to the copied mesh.
                    locationIndexSet.addCopyToNetcdfFile(destNetcdfFile, newLocationIndexSetVariableName, newMeshTopologyVariableName);
                }
            }
            finally {
                // The null check covers a failure inside openInMemory, which happens before
                // srcNetcdfFile is assigned.
                if (srcNetcdfFile != null) {
                    try {
                        srcNetcdfFile.close();
                    }
                    catch (Exception exception) {
                        log.error("Exception while trying to close in-memory UGRID NetCDF file " + netcdfFileName + ". Message was " + exception.getMessage(), exception);
                    }
                }
            }
        }
        catch (Exception exception) {
            // Every failure, including the Config.Error cases above, is rethrown as one checked
            // Exception that names both files.
            throw new Exception("Exception while copying UGRID mesh definition variables from NetCDF file " + netcdfFileName + " to NetCDF file " + destNetcdfFile.getLocation() + ". Message was " + exception.getMessage(), exception);
        }
    }

    // Fills in the values of variables that addCopyToNetcdfFile defined. The destination variables
    // are found by the new names, and a missing one raises IllegalStateException, which is then
    // wrapped at the end.
    public void writeValuesToNetcdfFile(NetcdfFileWriteable destNetcdfFile, String newMeshTopologyVariableName, String newLocationIndexSetVariableName) throws Exception {
        try {
            NetcdfFile srcNetcdfFile = null;
            try {
                srcNetcdfFile = NetcdfFile.openInMemory(netcdfFileName, IOUtils.readBytes(netcdfFileBytes));
                UGridDataset srcDataset = new UGridDataset(srcNetcdfFile);
                // The destination dataset is read from the writable file itself, so it sees the
                // variables added to it earlier.
                UGridDataset destDataset = new UGridDataset(destNetcdfFile);
                if (meshTopologyVariableName != null) {
                    UGridMesh srcMesh = srcDataset.getMesh(meshTopologyVariableName);
                    if (srcMesh == null) {
                        throw new Exception("Config.Error: NetCDF file " + netcdfFileName + " does not contain valid mesh with name " + meshTopologyVariableName);
                    }
                    UGridMesh destMesh = destDataset.getMesh(newMeshTopologyVariableName);
                    if (destMesh == null) {
                        throw new IllegalStateException("NetCDF file " + destNetcdfFile.getLocation() + " does not contain valid mesh with name " + newMeshTopologyVariableName);
                    }
                    srcMesh.copyValues(destNetcdfFile, destMesh);
                }
                else {
                    assert locationIndexSetVariableName != null;
                    UGridLocationIndexSet srcLocationIndexSet = srcDataset.getLocationIndexSet(locationIndexSetVariableName);
                    if (srcLocationIndexSet == null) {
                        throw new Exception("Config.Error: NetCDF file " + netcdfFileName + " does not contain valid location index set with name " + locationIndexSetVariableName);
                    }
                    UGridLocationIndexSet destLocationIndexSet = destDataset.getLocationIndexSet(newLocationIndexSetVariableName);
                    if (destLocationIndexSet == null) {
                        throw new IllegalStateException("NetCDF file " + destNetcdfFile.getLocation() + " does not contain valid location index set with name " + newLocationIndexSetVariableName);
                    }
                    // The index set values are copied before the mesh values; the mesh lookups
                    // below depend on each set's recorded mesh name.
                    srcLocationIndexSet.copyValues(destNetcdfFile, destLocationIndexSet);
                    UGridMesh srcMesh = srcDataset.getMesh(srcLocationIndexSet.getMeshTopologyVariableName());
                    if (srcMesh == null) {
                        throw new Exception("Config.Error: NetCDF file " + netcdfFileName + " does not contain valid mesh with name " + srcLocationIndexSet.getMeshTopologyVariableName());
                    }
                    // The destination mesh is the one the destination index set references, not a
                    // lookup by newMeshTopologyVariableName.
                    UGridMesh destMesh = destDataset.getMesh(destLocationIndexSet.getMeshTopologyVariableName());
                    if (destMesh == null) {
                        throw new IllegalStateException("NetCDF file " + destNetcdfFile.getLocation() + " does not contain valid mesh with name " + destLocationIndexSet.getMeshTopologyVariableName());
                    }
                    srcMesh.copyValues(destNetcdfFile, destMesh);
                }
            }
            finally {
                if (srcNetcdfFile != null) {
                    try {
                        srcNetcdfFile.close();
                    }
                    catch (Exception exception) {
                        log.error("Exception while trying to close in-memory UGRID NetCDF file " + netcdfFileName + ". Message was " + exception.getMessage(), exception);
                    }
                }
            }
        }
        catch (Exception exception) {
            throw new Exception("Exception while copying UGRID mesh definition values from NetCDF file " + netcdfFileName + " to NetCDF file " + destNetcdfFile.getLocation() + ". Message was " + exception.getMessage(), exception);
        }
    }

    // This and every accessor below, down to marshal, simply forward to the wrapped geometry, so
    // their results reflect the points or polygons built at construction.
    @Override
    public GeometryType getType() {
        return wrappedGeometry.getType();
    }

    @Override
    public int size() {
        return wrappedGeometry.size();
    }

    @Override
    public IndexMap getMask() {
        return wrappedGeometry.getMask();
    }

    @Override
    public GeoPoint getPoint(int index) {
        return wrappedGeometry.getPoint(index);
    }

    @Override
    public double getX(int index) {
        return wrappedGeometry.getX(index);
    }

    @Override
    public double getY(int index) {
        return wrappedGeometry.getY(index);
    }

    @Override
    public double getZ(int index) {
        return wrappedGeometry.getZ(index);
    }

    @Override
    public double getBottomZ(int index) {
        return wrappedGeometry.getBottomZ(index);
    }

    @Override
    public double getTopZ(int index) {
        return wrappedGeometry.getTopZ(index);
    }

    // The caller's buffer is passed through unchanged; whether it is filled depends on the wrapped
    // geometry.
    @Override
    public GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint buffer) {
        return wrappedGeometry.getPolygon(index, buffer);
    }

    @Override
    public void forEachPolygon(Consumer<GeoMultiPoint[]> consumer) {
        wrappedGeometry.forEachPolygon(consumer);
    }

    @Override
    public GeoMultiPoint getRowSeparator(int row, EditableGeoMultiPoint buffer) {
        return wrappedGeometry.getRowSeparator(row, buffer);
    }

    @Override
    public GeoMultiPoint getColumnSeparator(int column, EditableGeoMultiPoint buffer) {
        return wrappedGeometry.getColumnSeparator(column, buffer);
    }

    @Override
    public GeoMultiPoint getLine(int index) {
        return wrappedGeometry.getLine(index);
    }

    @Override
    public double getArea(int index) {
        return wrappedGeometry.getArea(index);
    }

    @Override
    public double getChainage(int index) {
        return wrappedGeometry.getChainage(index);
    }

    @Override
    public String getLabel(int index) {
        return wrappedGeometry.getLabel(index);
    }

    @Override
    public int indexOfLabel(String label) {
        return wrappedGeometry.indexOfLabel(label);
    }

    @Override
    public int indexOfClosestPoint(GeoPoint geoPoint) {
        return wrappedGeometry.indexOfClosestPoint(geoPoint);
    }

    @Override
    public GeoDatum getGeoDatum() {
        return wrappedGeometry.getGeoDatum();
    }

    @Override
    public GeoPoint getNorthWest() {
        return wrappedGeometry.getNorthWest();
    }

    @Override
    public GeoPoint getSouthEast() {
        return wrappedGeometry.getSouthEast();
    }

    @Override
    public double getCellWidth() {
        return wrappedGeometry.getCellWidth();
    }

    @Override
    public double getCellHeight() {
        return wrappedGeometry.getCellHeight();
    }

    @Override
    public double getColumnWidth(int columnIndex) {
        return wrappedGeometry.getColumnWidth(columnIndex);
    }

    @Override
    public double getRowHeight(int rowIndex) {
        return wrappedGeometry.getRowHeight(rowIndex);
    }

    @Override
    public int getRows() {
        return wrappedGeometry.getRows();
    }

    @Override
    public int getCols() {
        return wrappedGeometry.getCols();
    }

    @Override
    public int indexOfColRow(int col, int row) {
        return wrappedGeometry.indexOfColRow(col, row);
    }

    @Override
    public double getRow(double y) {
        return wrappedGeometry.getRow(y);
    }

    @Override
    public double getCol(double x) {
        return wrappedGeometry.getCol(x);
    }

    @Override
    public void marshal(DataOutput out) throws IOException {
        // Writes the wrapped geometry's serialized form; no NetCDF bytes or variable names are
        // written.
        wrappedGeometry.marshal(out);
    }

    // Compares the byte source, the variable names and the datum actually in effect rather than
    // the configured one. For example, two instances over latitude/longitude coordinates are equal
    // even if one was configured with a different datum, since both resolve to WGS_1984.
    // netcdfFileName is not compared.
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final NetcdfUnstructuredGridGeometry that = (NetcdfUnstructuredGridGeometry) o;
        if (!ObjectUtils.equals(netcdfFileBytes, that.netcdfFileBytes)) return false;
        if (!ObjectUtils.equals(meshTopologyVariableName, that.meshTopologyVariableName)) return false;
        if (!ObjectUtils.equals(staggerLocation, that.staggerLocation)) return false;
        if (!ObjectUtils.equals(wrappedGeometry.getGeoDatum(), that.wrappedGeometry.getGeoDatum())) return false;
        return ObjectUtils.equals(locationIndexSetVariableName, that.locationIndexSetVariableName);
    }

    @Override
    public int hashCode() {
        int h = cachedHashCode;
        if (h != 0) {
            return h;
        }
        h = 0;
        // Hashes only the names, which equal instances share, so this stays consistent with
        // equals. For an index set instance the first two terms are 0, so h ends up equal to
        // locationIndexSetVariableName.hashCode().
        h = 31 * h + (meshTopologyVariableName != null ? meshTopologyVariableName.hashCode() : 0);
        h = 31 * h + (staggerLocation != null ? staggerLocation.hashCode() : 0);
        h = 31 * h + (locationIndexSetVariableName != null ? locationIndexSetVariableName.hashCode() : 0);
        cachedHashCode = h;
        return h;
    }

    // Estimated footprint: the fixed instance size plus the sizes of the names, the configured
    // datum and the wrapped geometry.
    @Override
    public long getMemorySize() {
        long res = SHALLOW_MEMORY_SIZE;
        res += MemorySizeUtils.sizeOf(netcdfFileName);
        res += MemorySizeUtils.sizeOf(meshTopologyVariableName);
        res += MemorySizeUtils.sizeOf(staggerLocation);
        res += MemorySizeUtils.sizeOf(locationIndexSetVariableName);
        res += MemorySizeUtils.sizeOf(configuredGeoDatum);
        res += MemorySizeUtils.sizeOf(wrappedGeometry);
        return res;
    }
}
