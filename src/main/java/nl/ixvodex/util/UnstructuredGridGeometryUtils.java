/*
 * Static helpers for UGRID unstructured grid NetCDF files. They check that a grid definition file
 * holds a readable mesh topology and no time-dependent data, derive variable and dimension names
 * from a cf_role and a mesh name, and read cell contours and flow-link points into geometries. The
 * stream-based validation overload reads all bytes into an in-memory file and passes it to the
 * overload that takes an open NetcdfFile. Each geometry reader opens its file, reads fixed
 * variable names and closes the file in a finally block. getCornerCount is used by the contour
 * reader to trim the fill-value padding from each polygon row.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.PointsGeometry;
import nl.ixvodex.util.coverage.PolygonsGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;

import org.apache.log4j.Logger;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;

public final class UnstructuredGridGeometryUtils {

    private static final Logger log = Logger.getLogger(UnstructuredGridGeometryUtils.class);

    private UnstructuredGridGeometryUtils() {
        // Intentionally empty.
    }

    /**
     * The file is closed even when validation fails. A failure to close is only logged, so it
     * cannot replace the validation exception that is already propagating.
     */
    public static void validateUGridTopologyDefinitionNetcdfFile(InputStreamFactory netcdfFileBytes, String netcdfFileName) throws Exception {
        NetcdfFile netcdfFile = null;
        try {
            netcdfFile = NetcdfFile.openInMemory(netcdfFileName, IOUtils.readBytes(netcdfFileBytes));
            validateUGridTopologyDefinitionNetcdfFile(netcdfFile);
        } finally {
            if (netcdfFile != null) {
                try {
                    netcdfFile.close();
                } catch (Exception e) {
                    log.error("Exception while trying to close in-memory UGRID NetCDF file " + netcdfFileName + ". Message was " + e.getMessage(), e);
                }
            }
        }
    }

    public static void validateUGridTopologyDefinitionNetcdfFile(NetcdfFile netcdfFile) throws Exception {
        new UGridDataset(netcdfFile); // Will throw exception if invalid.

        // Every time-dependent variable is collected before throwing, so a single error message
        // names all of them rather than only the first one found.
        final List<String> namesOfVariablesThatDependOnTime = new ArrayList<>();
        for (Variable variable : netcdfFile.getVariables()) {
            if (NetcdfUtils.getTimeVariableForVariable(variable, netcdfFile) != null) {
                namesOfVariablesThatDependOnTime.add(variable.getFullName());
            }
        }
        if (!namesOfVariablesThatDependOnTime.isEmpty()) {
            throw new Exception("Config.Error: grid definition NetCDF file " + netcdfFile.getLocation() + " contains the following variables that depend on time " +
                    "(i.e. data variables that are not part of a UGRID mesh topology definition or UGRID location index set): " + namesOfVariablesThatDependOnTime + ". " +
                    "Please remove these variables from the grid definition NetCDF file.");
        }
    }

    /**
     * Returns the index of the first missing value, which is the number of real corners before the
     * padding, or the full array length when there is no padding. For example, xs = {1, 2, 3, MV,
     * MV} gives 3. The x and y counts must agree and be positive, but this is only checked when
     * assertions are enabled.
     */
    public static int getCornerCount(double[] polygonXCoordinates, double[] polygonYCoordinates, double xMissingValue, double yMissingValue) {

        int xCornerCount = DoubleArrayUtils.indexOf(polygonXCoordinates, xMissingValue);
        if (xCornerCount == -1) {
            xCornerCount = polygonXCoordinates.length;
        }

        int yCornerCount = DoubleArrayUtils.indexOf(polygonYCoordinates, yMissingValue);
        if (yCornerCount == -1) {
            yCornerCount = polygonYCoordinates.length;
        }
        assert xCornerCount == yCornerCount : "xCornerCount != yCornerCount";
        assert xCornerCount > 0 : "xCornerCount <= 0";

        return xCornerCount;
    }

    /**
     * Matching is case-insensitive, so "Face" gives "face_coordinates". Any other value, including
     * null, ends in the IllegalArgumentException.
     */
    public static String getCoordinatesAttributeName(String staggerLocation) {
        if ("node".equalsIgnoreCase(staggerLocation)) {
            return "node_coordinates";
        } else if ("edge".equalsIgnoreCase(staggerLocation)) {
            return "edge_coordinates";
        } else if ("face".equalsIgnoreCase(staggerLocation)) {
            return "face_coordinates";
        } else if ("volume".equalsIgnoreCase(staggerLocation)) {
            return "volume_coordinates";
        }
        throw new IllegalArgumentException("Unknown stagger location " + staggerLocation);
    }



    /**
     * The suffix checks are case-sensitive. For mesh "mesh2d", "node_coordinates" gives
     * "mesh2d_node" and "face_node_connectivity" gives "mesh2d_face_nodes". Only the "type" branch
     * skips the part-count check: the whole role plus "s" is appended, so "edge_type" gives
     * "mesh2d_edge_types".
     */
    public static String getNameForVariable(String cfRole, String meshVariableName) {
        String[] parts = TextUtils.split(cfRole, '_');
        if (cfRole.endsWith("coordinates")) {
            if (parts.length != 2) {
                throw new IllegalStateException("parts.length != 2");
            }
            return  meshVariableName + "_" + parts[0];
        } else if (cfRole.endsWith("connectivity")) {
            if (parts.length != 3) {
                throw new IllegalStateException("parts.length != 3");
            }
            return meshVariableName + "_" + parts[0] + "_" + parts[1] + "s";
        } else if (cfRole.endsWith("type")) {
            return  meshVariableName + "_" + cfRole + "s";
        }
        throw new IllegalArgumentException("Unknown cf_role " + cfRole);
    }

    /**
     * Dimension names are "n" plus the mesh name plus the first part of the role. For mesh
     * "mesh2d", "node_coordinates" gives {"nmesh2d_node"}.
     */
    public static String[] getDimensionNamesForVariable(String cfRole, String meshVariableName) {
        String[] parts = TextUtils.split(cfRole, '_');
        if (cfRole.endsWith("coordinates")) {
            if (parts.length != 2) {
                throw new IllegalStateException("parts.length != 2");
            }
            String dimensionName = "n" + meshVariableName + "_" + parts[0];
            return new String[] {dimensionName};
        } else if (cfRole.endsWith("connectivity")) {
            if (parts.length != 3) {
                throw new IllegalStateException("parts.length != 3");
            }
            String firstDimensionName = "n" + meshVariableName + "_" + parts[0];
            String secondDimensionName;
            if (parts[1].equalsIgnoreCase(parts[0])) {
                // E.g. for face_face_connectivity, the second dimension is called "nMax<mesh>_face_links".
                secondDimensionName = "nMax" + meshVariableName + "_" + parts[0] + "_links";
            } else {
                // For example, "face_node_connectivity" on "mesh2d" gives {"nmesh2d_face",
                // "nMaxmesh2d_face_nodes"}.
                secondDimensionName = "nMax" + meshVariableName + "_" + parts[0] + "_" + parts[1] + "s";
            }

            return new String[] {firstDimensionName, secondDimensionName};
        } else if (cfRole.endsWith("type")) {
            if (parts.length != 3) {
                throw new IllegalStateException("parts.length != 3");
            }
            String dimensionName = "n" + meshVariableName + "_" + parts[0];
            return new String[] {dimensionName};
        }
        throw new IllegalArgumentException("Unknown cf_role " + cfRole);
    }

    /**
     * Reads FlowElemContour_x and FlowElemContour_y as 2D arrays. Each row holds one polygon, and
     * rows with fewer corners are padded with the fill value.
     */
    public static Geometry toContourGeometry(File file, GeoDatum geoDatum) throws IOException {
        NetcdfFile dataFile = NetcdfDataset.openFile(file.getAbsolutePath(), null);
        try {
            Variable xVariable = dataFile.findVariable("FlowElemContour_x");
            Variable yVariable = dataFile.findVariable("FlowElemContour_y");

            // Assumes both variables exist and are two-dimensional doubles; the casts fail on any
            // other shape.
            double[][] xCoordinates = (double[][]) xVariable.read().copyToNDJavaArray();
            double[][] yCoordinates = (double[][]) yVariable.read().copyToNDJavaArray();
            assert xCoordinates.length == yCoordinates.length : "xCoordinates.length != yCoordinates.length";
            assert xCoordinates.length > 0 : "xCoordinates.length <= 0";
            assert xCoordinates[0].length == yCoordinates[0].length : "xCoordinates[0].length != yCoordinates[0].length";
            assert xCoordinates[0].length > 0 : "xCoordinates[0].length <= 0";

            final int polygonCount = xCoordinates.length;
            // NetCDF default fill value for doubles.
            double missingValue = 9.969209968386869E36;
            GeoMultiPoint[] polygons = new GeoMultiPoint[polygonCount];
            double[] centerXs = new double[polygonCount];
            double[] centerYs = new double[polygonCount];
            for (int polygonIndex = 0; polygonIndex < polygonCount; polygonIndex++) {
                double[] xs = xCoordinates[polygonIndex];
                double[] ys = yCoordinates[polygonIndex];
                // The same fill value is used for x and y, so one corner count covers both arrays
                // of the row.
                int cornerCount = getCornerCount(xs, ys, missingValue, missingValue);
                // Only the first cornerCount entries are used, so padding values never become
                // polygon vertices.
                polygons[polygonIndex] = GeoPointUtils.createGeoMultiPoint(geoDatum, xs, ys, cornerCount);
                // The centroid is likewise taken over the real corners only. Including the very
                // large fill values would pull it far off the cell.
                GeoPoint centroid = GeoPointUtils.getCentroid(xs, ys, 0, cornerCount, 0.0, geoDatum);
                centerXs[polygonIndex] = centroid.getX();
                centerYs[polygonIndex] = centroid.getY();
            }

            // The polygon array and the centroid arrays share one index per cell. The result is
            // passed through tryConvertToSmallPolygonsGeometry before it is returned.
            return new PolygonsGeometry(polygons, geoDatum, centerXs, centerYs, null, 0.0, null, null).tryConvertToSmallPolygonsGeometry();
        } finally {
            // Closing happens after every array has been read into Java arrays, which is why the
            // geometry can still be built from them.
            dataFile.close();
        }
    }

    /**
     * Reads one point per flow link from the one-dimensional FlowLink_xu and FlowLink_yu
     * variables. Unlike the contour reader, no fill-value trimming is applied.
     */
    public static PointsGeometry toFlowLinkPointsGeometry(File file, GeoDatum geoDatum) throws IOException {
        NetcdfFile ncFile = NetcdfDataset.openFile(file.getAbsolutePath(), null);
        try {
            Variable x = ncFile.findVariable("FlowLink_xu");
            Variable y = ncFile.findVariable("FlowLink_yu");

            // The casts assume one-dimensional double variables. The two arrays must have equal,
            // non-zero length, which is only checked when assertions are enabled.
            double[] xs = (double[])x.read().copyToNDJavaArray();
            double[] ys = (double[])y.read().copyToNDJavaArray();
            assert xs.length == ys.length : "xs.length != ys.length";
            assert xs.length > 0 : "xs.length <= 0";

            return new PointsGeometry(geoDatum, xs, ys, 0.0);
        } finally {
            ncFile.close();
        }
    }

}
