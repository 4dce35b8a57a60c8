/*
 * Reads a shape file stream record by record and turns each record into a GeoMultiPoint. The
 * constructor checks and consumes the 100-byte file header and any additional header bytes, which
 * leaves the stream at the first record. Each read or skip call first reads an 8-byte big-endian
 * record header into recordIndex and recordLength, so calls must follow the stream's order. The
 * record body is then decoded either as compressed data (type id of 100 or more) or as plain
 * interleaved coordinates. Byte and coordinate buffers grow as needed and are reused across
 * records. Records that are null shapes, or that fall outside the caller's bounding box, come back
 * as the shared nullShape.
 */
package nl.ixvodex.util.io;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.zip.DataFormatException;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CompressUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.geodatum.CompressedGeoMultiPoint;
import nl.ixvodex.util.geodatum.EmptyGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A file reader for shape files.
 *
 */
public final class ShapeFileReader implements Closeable {

    private static final Logger log = LogManager.getLogger();

    // ==================================================================================================================================
    // Static variables
    private static final int HEADER_SIZE = 100;

    // ==================================================================================================================================
    // Fields that are initialized at construction time
    private final String url;
    /**
     * Record bodies are read through this wrapper, while the file header and record headers are
     * decoded from byte arrays with BinaryUtils.
     */
    private final LittleEndianDataInputStream inputStream;
    /**
     * When true, compressed part offsets and coordinate blocks are not checked with CompressUtils
     * before use.
     */
    private final boolean skipValidation;
    private final GeoDatum geoDatum;
    /**
     * The single empty shape this reader returns for null-shape records and for records rejected
     * by the bounding-box filter, so callers can compare against it by identity.
     */
    private final GeoMultiPoint nullShape;
    /**
     * Holds the bytes that directly follow the 100-byte header when the caller declared an
     * additional header; otherwise it is empty.
     */
    private final byte[] additionalHeaderBytes;

    // ==================================================================================================================================
    // Reusable buffers
    private byte[] bytesBuffer = Clasz.bytes.emptyArray();
    /**
     * Compressed part offsets of the current record; it only grows, and only its first
     * correctPartOffsetByteCount bytes are valid.
     */
    private byte[] tempPartOffsetBytes = Clasz.bytes.emptyArray();
    /**
     * Compressed x values of the current record; like tempYBytes, it grows to the largest block
     * seen, and only the leading xsBytesCount bytes are meaningful.
     */
    private byte[] tempXBytes = Clasz.bytes.emptyArray();
    private byte[] tempYBytes = Clasz.bytes.emptyArray();
    /**
     * Interleaved x,y doubles of the current uncompressed record, two per point, sized by
     * validateBufferSize.
     */
    private double[] xysBuffer = Clasz.doubles.emptyArray();

    // ==================================================================================================================================
    // Header variables
    private final ShapeFileType type;
    /**
     * Bounding box from the file header; it is only exposed through the getters and is not used
     * for record filtering.
     */
    private final double minX;
    private final double minY;
    private final double maxX;
    private final double maxY;

    // ==================================================================================================================================
    // Record header variables
    private final byte[] recordHeaderBytes = new byte[8];
    /**
     * Stays -1 until the first record header is read, then holds that record's index for error
     * messages.
     */
    private int recordIndex = -1;
    /**
     * Body length in bytes of the current record, excluding its 8-byte header: the stored word
     * count doubled.
     */
    private int recordLength = -1;

    // ==================================================================================================================================
    // Constructors

    public ShapeFileReader(File file, GeoDatum geoDatum, boolean hasAdditionalHeader) throws IOException {
        this(FileUtils.newBufferedInputStream(file), geoDatum, hasAdditionalHeader);
    }

    /**
     * Validation of compressed data is on by default.
     */
    public ShapeFileReader(FastBufferedInputStream inputStream, GeoDatum geoDatum, boolean hasAdditionalHeader) throws IOException {
        this(inputStream, geoDatum, hasAdditionalHeader, false);
    }

    public ShapeFileReader(FastBufferedInputStream inputStream, GeoDatum geoDatum, boolean hasAdditionalHeader, boolean skipValidation) throws IOException {
        Arguments.require.notNull(inputStream);

        // markSuccessful at the end of this block is reached only when every header check below
        // has passed.
        try (AutoCloseOnFailure autoClose = new AutoCloseOnFailure(inputStream)) {

            // Init some final fields
            this.inputStream = new LittleEndianDataInputStream(inputStream);
            // Used only in error messages and toString.
            this.url = inputStream.getVirtualFileName();
            this.geoDatum = geoDatum;
            this.nullShape = EmptyGeoMultiPoint.getInstance(geoDatum);
            this.skipValidation = skipValidation;

            // Read the file header
            byte[] headerBytes = inputStream.readBytes(HEADER_SIZE);

            // Big endian
            int fileCode = BinaryUtils.getInt(headerBytes, 0);
            //noinspection MagicNumber
            if (fileCode != 9994) {
                throw new IOException(url + " is not a esri shape file");
            }

            // The length at offset 20 is read only when the caller declares an additional header;
            // otherwise those bytes are ignored and the length stays zero.
            int additionalHeaderLength = 0;
            if (hasAdditionalHeader) {
                // Big endian
                additionalHeaderLength = BinaryUtils.getInt(headerBytes, 20);
                if (additionalHeaderLength < 0) {
                    throw new IOException("negative length for additional header bytes " + additionalHeaderLength + " " + url);
                }
            }

            // File length is stored in 16-bit words
            long length = (BinaryUtils.getInt(headerBytes, 24) & 0xffffffffL) << 1;
            // The header word count is masked to unsigned before doubling, so 0x80000000 words
            // becomes 4294967296 bytes rather than a negative value; for example, 50 words means a
            // 100-byte file that holds only the header. A size of -1 means the stream's length is
            // unknown, and the comparison is skipped.
            long realLength = inputStream.size();
            if (realLength != -1 && length != realLength) {
                throw new IOException("file length specified in header differs from real file length " + length + " " + realLength + " " + url);
            }

            // Keep the shape type
            int[] intBuffer = new int[1];
            // Unlike the file code and length, the shape type at offset 32 is little-endian.
            BinaryUtils.copy(headerBytes, 32, 4, intBuffer, 0, 1, NumberType.INT32, ByteOrder.LITTLE_ENDIAN);
            type = ShapeFileType.getByIntId(intBuffer[0]);
            if (type == null) {
                throw new IOException("File is corrupted, unknown shape type " + intBuffer[0] + " in file header " + url);
            }

            // Keep the bounding box
            double[] doubles = new double[8];
            // Decodes eight little-endian doubles from offset 36 through byte 99; only the first
            // four, the x/y bounding box, are kept.
            BinaryUtils.copy(headerBytes, 36, 64, doubles, 0, 8, ByteOrder.LITTLE_ENDIAN);
            this.minX = doubles[0];
            this.minY = doubles[1];
            this.maxX = doubles[2];
            this.maxY = doubles[3];

            // Read the additional header bytes
            if (additionalHeaderLength == 0) {
                this.additionalHeaderBytes = Clasz.bytes.emptyArray();
            } else {
                // These bytes follow the 100-byte header, and an odd length is padded by one byte
                // so records start on a 16-bit word boundary; for example, 7 bytes means one byte
                // is skipped and the first record starts at offset 108.
                this.additionalHeaderBytes = inputStream.readBytes(additionalHeaderLength);
                if ((this.additionalHeaderBytes.length % 2) != 0) {
                    inputStream.skipNBytes(1);
                }
            }

            autoClose.markSuccessful();
        }
    }

    public byte[] getAdditionalHeaderBytes() {
        return ObjectUtils.unsafe(additionalHeaderBytes);
    }

    @Override
    public void close() {
        // The grown buffers are swapped for empty arrays, so the closed reader no longer holds on
        // to large arrays.
        inputStream.close();
        bytesBuffer = Clasz.bytes.emptyArray();
        tempPartOffsetBytes = Clasz.bytes.emptyArray();
        tempXBytes = Clasz.bytes.emptyArray();
        tempYBytes = Clasz.bytes.emptyArray();
        xysBuffer = Clasz.doubles.emptyArray();
    }

    // ==================================================================================================================================
    // Getters

    public ShapeFileType getType() {
        return type;
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    // ==================================================================================================================================
    // Read MultiGeoPoint

    public GeoMultiPoints readAll() throws IOException {
        // Loops until read returns null at the end of the stream; null-shape and filtered records
        // are kept as nullShape entries, so the result has one element per record.
        ArrayBuilder<GeoMultiPoint> multiPoints = GeoMultiPoint.clasz.newArrayBuilder();
        GeoMultiPoint multiPoint;
        while ((multiPoint = read()) != null) {
            multiPoints.add(multiPoint);
        }
        return new GeoMultiPoints(geoDatum, multiPoints.build());
    }

    public GeoMultiPoint read() throws IOException {
        // Infinite bounds make every shape intersect, so nothing is filtered.
        return read(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    /**
     * The bounds are passed as the x range followed by the y range. Returns null only at a clean
     * end of file, and nullShape for a null-shape record or one outside the bounds.
     */
    public GeoMultiPoint read(double minX, double maxX, double minY, double maxY) throws IOException {
        // Read header
        if (!readRecordHeader()) {
            return null;
        }

        // Read the real type of the shape
        int typeInt = inputStream.readInt();
        // A type id offset by 100 marks a compressed record; for example, id 105 is read as a
        // compressed POLYGON (5).
        boolean compressedShape = (typeInt >= 100);
        if (compressedShape) {
            //noinspection MagicNumber
            typeInt -= 100;
        }

        // Most shaped have
        // - min max coordinates
        // - number of parts
        // - number of points
        ShapeFileType shapeType = getShapeType(typeInt);

        // Null shape
        if (shapeType == ShapeFileType.NULL_SHAPE) {
            // Returns right after the 4-byte type id, without skipping any further bytes of this
            // record.
            return nullShape;
        }

        // Filter (but not for null shapes)
        double shapeMinX;
        double shapeMinY;
        double shapeMaxX;
        double shapeMaxY;
        // Only multi-point types store a record bounding box; single-point types are filtered
        // later on their coordinate in readUncompressed.
        if (shapeType.isContainingMultiplePoints()) {
            shapeMinX = inputStream.readDouble();
            shapeMinY = inputStream.readDouble();
            shapeMaxX = inputStream.readDouble();
            shapeMaxY = inputStream.readDouble();

            // Sometimes geographical shapes are wrapped round the wrong way.
            // Try to correct this unrealistic situation.
            double width = (shapeMaxX - shapeMinX);
            //noinspection MagicNumber
            if ((geoDatum == GeoDatum.WGS_1984) && (180 <= width) && (width <= 358) && (shapeMaxX < 180)) {
                // A WGS 1984 box that is 180 to 358 wide with a maximum below 180 is taken to
                // cross the antimeridian. For example, min -170 and max 170 (width 340) become min
                // 170 and max 190.
                double x = shapeMaxX;
                shapeMaxX = shapeMinX + 360;
                shapeMinX = x;
            }

            // Check point intersection
            boolean intersects = GeoPointUtils.intersects(
                    minX, maxX, minY, maxY,
                    shapeMinX, shapeMaxX, shapeMinY, shapeMaxY,
                    (geoDatum == GeoDatum.WGS_1984));
            if (!intersects) {
                // The type id (4 bytes) and the bounding box (32 bytes) have already been
                // consumed, so only the rest of the body is skipped.
                return skipAndReturnNullShape();
            }
        } else {
            shapeMinX = Double.NaN;
            shapeMinY = Double.NaN;
            shapeMaxX = Double.NaN;
            shapeMaxY = Double.NaN;
        }

        // Read the header half
        int numParts = shapeType.isContainingMultipleParts() ? inputStream.readInt() : 1;
        int numPoints = shapeType.isContainingMultiplePoints() ? inputStream.readInt() : 1;
        if (numParts < 0) {
            throw new IOException("Negative number of parts " + numParts + " in record " + recordIndex + " " + url);
        }
        if (numPoints < 0) {
            throw new IOException("Negative number of points " + numPoints + " in record " + recordIndex + " " + url);
        }
        // With both counts at most Integer.MAX_VALUE / 16 = 134217727, the byte sizes 2 *
        // numPoints * 8 and numParts << 2 computed later still fit in an int.
        if ((numPoints > Integer.MAX_VALUE / 16) || (numParts > Integer.MAX_VALUE / 16)) {
            throw new IOException("Too many points or parts " + numPoints + " " + numParts + " in record " + recordIndex + " " + url);
        }
        // A record with zero points may declare any number of parts; the compressed path then
        // resets the part count to zero.
        if ((numPoints != 0) && (numParts > numPoints)) {
            throw new IOException("numParts > numPoints in record " + recordIndex + " " + url);
        }
        // Both decoding paths need bytesBuffer to hold 16 bytes per point, and the uncompressed
        // path also needs xysBuffer to hold 2 doubles per point.
        validateBufferSize(numPoints);

        // Read an compressed shape
        if (compressedShape) {
            return readCompressed(shapeType, numParts, numPoints, shapeMinX, shapeMinY, shapeMaxX, shapeMaxY);
        }

        // Read uncompressed shape
        return readUncompressed(minX, maxX, minY, maxY, shapeType, numParts, numPoints);
    }

    private ShapeFileType getShapeType(int typeInt) throws IOException {
        // Unknown ids are rejected immediately, because the record length cannot be trusted for a
        // type whose layout is not known.
        ShapeFileType shapeType = ShapeFileType.getByIntId(typeInt);
        if (shapeType != null) {
            return shapeType;
        }

        // Files with unknown types can be scrambled ==> Fail fast
        throw new IOException("File is corrupted, unknown shape type " + typeInt + " in record " + recordIndex + " " + url);
    }

    private GeoMultiPoint skipAndReturnNullShape() throws IOException {
        // The cast to long is applied before subtracting, so the skip amount is computed in long
        // arithmetic.
        inputStream.skipNBytes((long) recordLength - 4 - 32);
        return nullShape;
    }

    private void validateBufferSize(int numPoints) {
        // The two buffers are replaced together, based on the size of bytesBuffer alone, and are
        // never shrunk here.
        if (bytesBuffer.length < 2 * numPoints * 8) {
            bytesBuffer = new byte[2 * numPoints * 8];
            xysBuffer = new double[2 * numPoints];
        }
    }

    // ==================================================================================================================================
    // Read compressed

    private GeoMultiPoint readCompressed(ShapeFileType shapeType,
                                         int numParts, int numPoints,
                                         double shapeMinX, double shapeMinY, double shapeMaxX, double shapeMaxY)
            throws IOException {
        // Compressed shapes should have multiple points
        if (!shapeType.isContainingMultiplePoints()) {
            // Single-point types carry no counts or box, so their compressed form is rejected.
            throw new IOException("compression not allowed for " + shapeType + " " + url);
        }

        // Read correct part offsets
        int correctPartOffsetByteCount = (numParts > 1) ? inputStream.readInt() : 0;
        if (correctPartOffsetByteCount < 0) {
            throw new IOException("correctPartOffsetByteCount < 0");
        }

        // Read the correct offsets
        if (tempPartOffsetBytes.length < correctPartOffsetByteCount) {
            tempPartOffsetBytes = new byte[correctPartOffsetByteCount];
        }
        if (correctPartOffsetByteCount > 0) {
            inputStream.readFully(tempPartOffsetBytes, 0, correctPartOffsetByteCount);
            validateCompressedInts(correctPartOffsetByteCount);
        }

        // The part bytes are padded to a 2 byte boundary
        int partsBytes = 4 * ((numParts > 1) ? 1 : 0) + correctPartOffsetByteCount;
        if ((partsBytes % 2) != 0) {
            partsBytes += 1;
            inputStream.skipNBytes(1);
        }

        // Read xs and ys
        int xsBytesCount = inputStream.readInt();
        int ysBytesCount = inputStream.readInt();
        validateBytesCount(xsBytesCount, ysBytesCount);
        if (tempXBytes.length < xsBytesCount) {
            tempXBytes = new byte[xsBytesCount];
        }
        inputStream.readFully(tempXBytes, 0, xsBytesCount);
        if (tempYBytes.length < ysBytesCount) {
            tempYBytes = new byte[ysBytesCount];
        }
        inputStream.readFully(tempYBytes, 0, ysBytesCount);
        // Adds 8 for the two count ints; for example, 13 x bytes and 10 y bytes gives 31, which
        // one padding byte raises to 32.
        int pointsBytes = 8 + xsBytesCount + ysBytesCount;
        if ((pointsBytes % 2) != 0) {
            pointsBytes += 1;
            inputStream.skipNBytes(1);
        }

        // Validate file format and position
        int expectedRecordSize = shapeType.getRecordSize(numPoints, numParts, false, partsBytes, pointsBytes);
        assert ((expectedRecordSize % 2) == 0);

        // Validate file position.
        if (recordLength != expectedRecordSize) {
            throw new IOException("incorrect record length " + recordLength + " " + expectedRecordSize);
        }

        // Small single-part shapes are expanded into plain coordinate arrays; this path does not
        // run validateCompressedReals, but a malformed block still fails through the
        // DataFormatException from expand.
        if ((numPoints <= 4) && (numParts <= 1)) {
            return readCompressedSmallShape(numPoints, xsBytesCount, ysBytesCount);
        }

        validateCompressedReals(xsBytesCount, ysBytesCount);

        // A shape with no points is given no parts, even if the record declared some.
        if (numPoints == 0) {
            numParts = 0;
        }
        // Passes the reused temp arrays with explicit offsets and lengths, because only their
        // leading bytes belong to this record.
        return new CompressedGeoMultiPoint(geoDatum, numPoints,
                shapeMinX, shapeMinY, shapeMaxX, shapeMaxY,
                tempXBytes, 0, xsBytesCount, tempYBytes, 0, ysBytesCount,
                numParts, tempPartOffsetBytes, 0, correctPartOffsetByteCount);
    }

    private static void validateBytesCount(int xsBytesCount, int ysBytesCount) throws IOException {
        if (xsBytesCount < 0) {
            throw new IOException("xsBytesCount < 0");
        }
        if (ysBytesCount < 0) {
            throw new IOException("ysBytesCount < 0");
        }
    }

    /**
     * Only the leading correctPartOffsetByteCount bytes of tempPartOffsetBytes are checked, and
     * the format error is rethrown as an IOException.
     */
    private void validateCompressedInts(int correctPartOffsetByteCount) throws IOException {
        if (skipValidation) {
            return;
        }
        try {
            CompressUtils.validateInts(tempPartOffsetBytes, 0, correctPartOffsetByteCount);
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Checks the x block, then the y block, so an error in the x block is reported first.
     */
    private void validateCompressedReals(int xsBytesCount, int ysBytesCount) throws IOException {
        if (skipValidation) {
            return;
        }
        try {
            CompressUtils.validateReals(tempXBytes, 0, xsBytesCount);
            CompressUtils.validateReals(tempYBytes, 0, ysBytesCount);
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private GeoMultiPoint readCompressedSmallShape(int numPoints, int xsBytesCount, int ysBytesCount) throws IOException {
        try {
            // bytesBuffer is passed as scratch space and has already been sized by
            // validateBufferSize.
            double[] xs = new double[numPoints];
            CompressUtils.expand(tempXBytes, 0, xsBytesCount, xs, 0, numPoints, bytesBuffer);
            double[] ys = new double[numPoints];
            CompressUtils.expand(tempYBytes, 0, ysBytesCount, ys, 0, numPoints, bytesBuffer);
            GeoMultiPoint geoMultiPoint = GeoPointUtils.createGeoMultiPoint(geoDatum, xs, ys);
            assert (!(geoMultiPoint instanceof LargeGeoMultiPoint));
            return geoMultiPoint;

        } catch (DataFormatException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    // ==================================================================================================================================
    // Read uncompressed

    private GeoMultiPoint readUncompressed(double filterMinX, double filterMaxX,
                                           double filterMinY, double filterMaxY,
                                           ShapeFileType shapeType, int numParts, int numPoints)
            throws IOException {
        int[] parts;
        if (shapeType.isContainingMultipleParts()) {
            // Read parts
            int numBytes = numParts << 2;
            if (bytesBuffer.length < numBytes) {
                bytesBuffer = new byte[numBytes];
            }
            inputStream.readFully(bytesBuffer, 0, numBytes);
            parts = new int[numParts];
            BinaryUtils.copy(bytesBuffer, 0, numBytes, parts, 0, numParts, NumberType.INT32, ByteOrder.LITTLE_ENDIAN);

        } else {
            parts = new int[]{0};
        }

        // Read xys
        int xysBytesCount = (numPoints << 1) * 8;
        inputStream.readFully(bytesBuffer, 0, xysBytesCount);
        BinaryUtils.copy(bytesBuffer, 0, xysBytesCount, xysBuffer, 0, numPoints << 1, ByteOrder.LITTLE_ENDIAN);

        // Validate file format and position
        int expectedRecordSizeNoM = shapeType.getRecordSize(numPoints, numParts, false);
        // M data is optional in the record, so the length may match either the size without M or
        // the size with M. A mismatch with both only produces a debug log line.
        int expectedRecordSize = shapeType.isContainingM() ? shapeType.getRecordSize(numPoints, numParts, true) : expectedRecordSizeNoM;
        assert ((expectedRecordSizeNoM % 2) == 0);
        assert ((expectedRecordSize % 2) == 0);

        // Validate file position, only logged
        if ((recordLength != expectedRecordSizeNoM) && (recordLength != expectedRecordSize)) {
            log.debug("incorrect record length %d %d", recordLength, expectedRecordSizeNoM);
        }

        // Skip Z data if present
        if (shapeType.isContainingZ()) {
            if (shapeType.isContainingMultiplePoints()) {
                inputStream.skipNBytes(16);
            }
            inputStream.skipNBytes(numPoints * 8L);
        }

        // Skip M data if present in the record
        //noinspection ConstantConditions
        if (shapeType.isContainingM() && (recordLength == expectedRecordSize)) {
            if (shapeType.isContainingMultiplePoints()) {
                inputStream.skipNBytes(16);
            }
            inputStream.skipNBytes(numPoints * 8L);
        }

        // Filter the point data
        if ((numPoints == 1) && !GeoPointUtils.intersects(filterMinX, filterMaxX, filterMinY, filterMaxY,
                xysBuffer[0], xysBuffer[0], xysBuffer[1], xysBuffer[1], (geoDatum == GeoDatum.WGS_1984))) {
            return nullShape;
        }

        // Create the new shape
        return GeoPointUtils.createGeoMultiPoint(geoDatum, numPoints, xysBuffer, 0, numPoints << 1, parts);
    }

    // ==================================================================================================================================
    // Skip

    public boolean skip() throws IOException {
        // Read header
        if (!readRecordHeader()) {
            // Without a header this is the end of the file; otherwise the whole body of
            // recordLength bytes is passed over without being decoded.
            return false;
        }

        // Skip body
        inputStream.skipNBytes(recordLength);
        return true;
    }

    // ==================================================================================================================================
    // Helpers

    private boolean readRecordHeader() throws IOException {
        // Read packet header: Big endian, 2 ints only
        int nbytes = inputStream.readNBytes(recordHeaderBytes, 0, recordHeaderBytes.length);

        // EOF
        if (nbytes == 0) {
            // Reading zero bytes is a clean end of file. A partial header is completed by the loop
            // below, and the stream ending partway through it raises EOFException.
            return false;
        }
        // Incomplete header, keep reading until it is complete
        while (nbytes < recordHeaderBytes.length) {
            int read = inputStream.read(recordHeaderBytes, nbytes, recordHeaderBytes.length - nbytes);
            if (read < 0) {
                throw new EOFException();
            }
            nbytes += read;
        }

        // Read record index
        recordIndex = BinaryUtils.getInt(recordHeaderBytes, 0);
        // The record index is big-endian and is checked only for sign, not for sequence.
        if (recordIndex < 0) {
            throw new IOException("Negative record index " + recordIndex + " found " + url);
        }

        // Read record length, stored in 16-bit words
        recordLength = BinaryUtils.getInt(recordHeaderBytes, 4) << 1;
        // Word counts from 0x40000000 to 0x7FFFFFFF double to a negative int and are rejected
        // here.
        if (recordLength < 0) {
            throw new IOException("Negative record length " + recordLength + " found " + url);
        }

        return true;
    }

    @Override
    public String toString() {
        // The virtual file name taken from the input stream.
        return url;
    }
}
