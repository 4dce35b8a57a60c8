/*
 * Lists the shape types by their numeric id in the file format, each with a display name, an
 * optional geometric ShapeType and a set of layout flags. The constructor decodes the flag bits
 * into four booleans that the reader uses to decide which fields a record carries. getByIntId
 * finds a constant through a map built from values(). getRecordSize computes the body size a
 * record should have, which the reader compares with the size given in the record header.
 */
package nl.ixvodex.util.io;

import javax.annotation.Nullable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.CompactIntMap;
import nl.ixvodex.util.ShapeType;

public enum ShapeFileType {

    NULL_SHAPE(0, "Null Shape", null, 0),

    POINT(1, "Point", ShapeType.POINT, 0),

    /**
     * Flag bits 3 mark multiple points plus parts; 15 adds Z and M, as in POLYLINE_Z.
     */
    POLYLINE(3, "Polyline", ShapeType.LINE, 3),

    POLYGON(5, "Polygon", ShapeType.POLYGON, 3),

    MULTIPOINT(8, "Multipoint", ShapeType.POINT, 1),

    /**
     * 12 sets HAS_Z and HAS_M without MULTIPLE_POINTS, so such a record has no box or counts, only
     * x, y, z and an optional m.
     */
    POINT_Z(11, "PointZ", ShapeType.POINT, 12),

    POLYLINE_Z(13, "PolylineZ", ShapeType.LINE, 15),

    POLYGON_Z(15, "PolygonZ", ShapeType.POLYGON, 15),

    MULTIPOINT_Z(18, "MultiPointZ", ShapeType.POINT, 13),

    POINT_M(21, "PointM", ShapeType.POINT, 8),

    POLYLINE_M(23, "PolylineM", ShapeType.LINE, 11),

    POLYGON_M(25, "PolygonM", ShapeType.POLYGON, 11),

    MULTIPOINT_M(28, "MultipointM", ShapeType.POINT, 9),

    /**
     * Like NULL_SHAPE, this has no ShapeType and no flag bits.
     */
    MULTIPATCH(31, "Multipatch", null, 0);


    // ==================================================================================================================================
    // Static variables

    private static final CompactIntMap<ShapeFileType> INT_MAP = new CompactIntMap<>(ShapeFileType.values(), ShapeFileType::getIntId);

    // ==================================================================================================================================
    // Fields that are initialized at construction time

    private final int intId;
    private final String name;

    /**
     * Null for NULL_SHAPE and MULTIPATCH, so isPoint, isLine and isPolygon are all false for them.
     */
    private final ShapeType shapeType;

    // implementation specific
    private final boolean containingMultiplePoints;
    private final boolean containingMultipleParts;
    private final boolean containingZ;
    private final boolean containingM;

    // ==================================================================================================================================
    // Constructors

    ShapeFileType(int intId, String name, ShapeType shapeType, int flagBits) {
        this.intId = intId;
        this.name = name;
        this.shapeType = shapeType;
        // Each flag becomes one independent boolean; for example, 9 gives multiple points and M
        // only.
        this.containingMultiplePoints = ((flagBits & Flags.MULTIPLE_POINTS) != 0);
        this.containingMultipleParts = ((flagBits & Flags.MULTIPLE_PARTS) != 0);
        this.containingZ = ((flagBits & Flags.HAS_Z) != 0);
        this.containingM = ((flagBits & Flags.HAS_M) != 0);
    }

    // ==================================================================================================================================
    // Getters

    @Nullable
    public static ShapeFileType getByIntId(int intId) {
        // Returns null for ids that are not listed; the reader turns that into an IOException.
        return INT_MAP.get(intId);
    }

    public int getIntId() {
        return intId;
    }

    public String getName() {
        return name;
    }

    public boolean isPoint() {
        return shapeType == ShapeType.POINT;
    }

    public boolean isLine() {
        return shapeType == ShapeType.LINE;
    }

    public boolean isPolygon() {
        return shapeType == ShapeType.POLYGON;
    }

    public ShapeType getShapeType() {
        return shapeType;
    }

    boolean isContainingPoint() {
        // True for every constant except NULL_SHAPE, including MULTIPATCH.
        return (this != NULL_SHAPE);
    }

    boolean isContainingMultiplePoints() {
        return containingMultiplePoints;
    }

    boolean isContainingMultipleParts() {
        return containingMultipleParts;
    }

    boolean isContainingZ() {
        return containingZ;
    }

    boolean isContainingM() {
        return containingM;
    }

    /**
     * Derives the uncompressed part and point byte counts. For example, a POLYGON with 2 parts and
     * 10 points gives 8 part bytes and 160 point bytes, for a total of 4 + 4 + 4 + 8 + 32 + 160 =
     * 212.
     */
    int getRecordSize(int numPoints, int numParts, boolean hasMValues) {
        int partBytes = containingMultipleParts ? numParts * 4 : 0;
        int coordinatesPerPoint = getCoordinateCount();
        if (hasMValues && containingM) {
            coordinatesPerPoint++;
        }
        return getRecordSize(numPoints, numParts, hasMValues, partBytes, numPoints * coordinatesPerPoint * 8);
    }

    int getRecordSize(int numPoints, int numParts, boolean hasMValues, int partBytes, int pointBytes) {
        // Requires non-negative counts, at most one part for types without parts, and even byte
        // counts.
        Arguments.require.notNegative(numPoints).notNegative(numParts)
                .isTrue(containingMultipleParts || (numParts <= 1))
                .multiple(2, partBytes).multiple(2, pointBytes);

        int partHeaderBytes = containingMultipleParts ? 4 : 0;
        int pointHeaderBytes = containingMultiplePoints ? 4 : 0;
        int coordinatesPerPoint = getCoordinateCount();
        if (hasMValues && containingM) {
            coordinatesPerPoint++;
        }
        // A min and a max per coordinate: the x/y box plus the z and m ranges when those are
        // counted; for example, 48 bytes for POLYLINE_M with M.
        int partCoordinatesBytes = containingMultiplePoints ? 2 * coordinatesPerPoint * 8 : 0;
        // The leading 4 bytes are the type id.
        return 4 + partHeaderBytes + pointHeaderBytes + partBytes + partCoordinatesBytes + pointBytes;
    }

    private int getCoordinateCount() {
        return containingZ ? 3 : 2;
    }

    @Override
    public String toString() {
        return name;
    }

    // ==================================================================================================================================
    // Helper interfaces

    interface Flags {
        /**
         * Bit values combined in the constructor's flagBits argument.
         */
        int MULTIPLE_POINTS = 0x01;
        int MULTIPLE_PARTS = 0x02;
        int HAS_Z = 0x04;
        int HAS_M = 0x08;
    }
}
