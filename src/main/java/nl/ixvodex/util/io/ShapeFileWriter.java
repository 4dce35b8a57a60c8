/*
 * Writes shapefile geometry in one pass: either the main .shp stream or, with the shx flag, the
 * .shx index of record offsets and lengths. write first sizes reusable buffers from the largest
 * shape, then computes the total file length and bounding box, and only then emits the header,
 * because the header carries both; records follow in order. Big-endian and little-endian writers
 * wrap the same stream, so the interleaving of their calls is the byte layout. In compressed mode,
 * part offsets and coordinates come pre-compressed from CompressedGeoMultiPoint, are
 * length-prefixed and padded to even size, and the header version and record type ids are shifted.
 */
package nl.ixvodex.util.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.zip.DataFormatException;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CompressUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.geodatum.CompressedGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

/**
 * recordIndex and the bounds carry over between write calls, as nothing resets them.
 */
public final class ShapeFileWriter implements Closeable {

  private final OutputStream outputStream;
  private final boolean compressed;
  /**
   * beOutput and leOutput both write to the stream held in outputStream: beOutput for the
   * big-endian header and record-header ints, leOutput for the little-endian fields.
   */
  private final FastBufferedOutputStream beOutput;
  private final LittleEndianDataOutputStream leOutput;

  private final ShapeFileType type;
  private final byte[] extendedHeaderBytes;

  //BUFFERS
  private byte[] byteBuffer = null;
  /**
   * Scratch arrays sized by allocateBuffers; packPartOffsetsBytes and packXYBytes fill
   * partOffsetBytes and xyBytes, and write copies out the prepared prefix.
   */
  private byte[] partOffsetBytes = null;
  private byte[] xyBytes = null;

  private double[] xsBuffer = null;
  private double[] ysBuffer = null;
  private double[] xysBuffer = null;

  /**
   * Record numbers start at 1.
   */
  private int recordIndex = 1;
  private double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
  private double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
  /**
   * Total file size in bytes, computed before the header is written; the header stores it halved,
   * as 16-bit words.
   */
  private int fileLength = -1;

  private final boolean shxFile;
  /**
   * Byte offset where the next record starts, written halved into .shx entries; close compares it
   * with fileLength.
   */
  private int offSet = -1;

  /**
   * Set only by the File constructor; close uses it to check the written size.
   */
  private File file = null;

  public ShapeFileWriter(final File file, final ShapeFileType type, final boolean shxFile, final boolean compressed, final byte[] extendedHeader) throws IOException {
    this(FileUtils.newBufferedOutputStream(file), type, shxFile, compressed, extendedHeader);
    this.file = file;
  }

  public ShapeFileWriter(final FastBufferedOutputStream os, final ShapeFileType type, final boolean shxFile, final boolean compressed, final byte[] extendedHeaderBytes) {

    Arguments.require.notNull(os);
    // If a check below throws, AutoCloseOnFailure closes the caller's stream; markSuccessful
    // leaves it open.
    try (AutoCloseOnFailure onFailure = new AutoCloseOnFailure<>(os)) {
      if (type == null) throw new IllegalArgumentException("type == null");
      if (extendedHeaderBytes == null) throw new IllegalArgumentException("secondHeaderBytes == null");
      this.outputStream = os;
      // In compressed mode the type is reduced to its 2D variant, so records carry no Z or M data.
      this.type = compressed ? getCompressedType(type) : type;
      this.shxFile = shxFile;
      this.compressed = compressed;
      this.beOutput = os;
      this.leOutput = new LittleEndianDataOutputStream(os);
      this.extendedHeaderBytes = ObjectUtils.unsafe(extendedHeaderBytes);
      onFailure.markSuccessful();
    }
  }

  /**
   * Maps each Z and M variant to its plain 2D type and returns plain types unchanged; null shapes
   * and multipatches are refused. The final throw is reached only if the enum has a constant not
   * listed here.
   */
  static ShapeFileType getCompressedType(final ShapeFileType type) {
    switch (type) {
      case NULL_SHAPE:
        throw new IllegalArgumentException("NULL_SHAPE");
      case POINT:
      case POINT_Z:
      case POINT_M:
        return ShapeFileType.POINT;
      case POLYLINE:
      case POLYLINE_Z:
      case POLYLINE_M:
        return ShapeFileType.POLYLINE;
      case POLYGON:
      case POLYGON_Z:
      case POLYGON_M:
        return ShapeFileType.POLYGON;
      case MULTIPOINT:
      case MULTIPOINT_Z:
      case MULTIPOINT_M:
        return ShapeFileType.MULTIPOINT;
      case MULTIPATCH:
        throw new IllegalArgumentException("MULTIPATCH");
    }
    throw new IncompatibleClassChangeError();
  }

  public void close() throws IOException {
    outputStream.close();
    //ALLOW GARBAGE COLLECTION
    partOffsetBytes = Clasz.bytes.emptyArray();
    xyBytes = Clasz.bytes.emptyArray();
    // For a main file, the offset after the last record must equal the precomputed fileLength
    // unless nothing was written, and a file on disk must have exactly that length.
    assert shxFile || fileLength == offSet || offSet == -1;
    assert shxFile || file == null || file.length() == fileLength || file.length() == 0;
  }

  public void write(final GeoMultiPoints points) throws IOException {
    // The order matters: the pack methods used by updateFileLength need the buffers, and the
    // header needs the final length and bounds.
    allocateBuffers(points);
    updateFileLength(points);
    updateMinMax(points);
    writeHeader();
    // The first record starts after the 100-byte fixed header plus the extended header padded to
    // even length; e.g. a 9-byte extended header puts it at 110.
    offSet = 100 + extendedHeaderBytes.length;
    if (extendedHeaderBytes.length % 2 != 0) offSet++;
    for (int i = 0, n = points.size(); i < n; i++)
      write(points.get(i));
  }

  private void writeHeader() throws IOException {
    // The fixed part is 100 bytes: seven big-endian ints (28), two little-endian ints (8) and
    // eight little-endian doubles (64); the sixth int holds the extended header length.
    beOutput.writeInt(9994); //NUMBER
    beOutput.writeInt(0); //UNUSED
    beOutput.writeInt(0); //UNUSED
    beOutput.writeInt(0); //UNUSED
    beOutput.writeInt(0); //UNUSED
    beOutput.writeInt(extendedHeaderBytes.length);
    beOutput.writeInt(fileLength / 2);
    // Version 2000 marks a compressed file, 1000 a plain one.
    leOutput.writeInt(compressed ? 2000 : 1000);
    leOutput.writeInt(type.getIntId());
    leOutput.writeDouble(minX);
    leOutput.writeDouble(minY);
    leOutput.writeDouble(maxX);
    leOutput.writeDouble(maxY);
    leOutput.writeDouble(0); //MIN Z
    leOutput.writeDouble(0); //MAX Z
    leOutput.writeDouble(0); //MIN M
    leOutput.writeDouble(0); //MAX M
    if (extendedHeaderBytes.length > 0) leOutput.write(extendedHeaderBytes);
    // The pad byte keeps records at even offsets, since lengths are stored in 16-bit words.
    if (extendedHeaderBytes.length % 2 != 0) leOutput.writeByte(0);
  }

  /**
   * Bounds grow from their current values; from the initial infinities, an empty collection leaves
   * them infinite.
   */
  private void updateMinMax(final GeoMultiPoints points) {
    for (int i = 0, n = points.size(); i < n; i++) {
      final GeoMultiPoint multiPoint = points.get(i);
      minX = Math.min(minX, multiPoint.getMinX());
      minY = Math.min(minY, multiPoint.getMinY());
      maxX = Math.max(maxX, multiPoint.getMaxX());
      maxY = Math.max(maxY, multiPoint.getMaxY());
    }
  }

  private void updateFileLength(final GeoMultiPoints points) {
    fileLength = 100 + extendedHeaderBytes.length;
    if (extendedHeaderBytes.length % 2 != 0) fileLength++;

    // An index holds one 8-byte entry per shape: offset and content length, both in words.
    if (shxFile) {
      fileLength += points.size() * 4 * 2;
      return;
    }

    // Each record adds an 8-byte header (number and length) plus its content; empty shapes count
    // as null shapes.
    for (int i = 0, n = points.size(); i < n; i++) {
      final GeoMultiPoint multiPoint = points.get(i);
      fileLength += 8;
      final ShapeFileType type = multiPoint.isEmpty() ? ShapeFileType.NULL_SHAPE : this.type;
      final int recordSize;
      // Compressed sizes depend on the packed byte counts, so packing runs here just to measure
      // and again in write.
      if (compressed) {
        final int packPartOffsetsBytes = packPartOffsetsBytes(multiPoint);
        final int packXYBytes = packXYBytes(multiPoint);
        recordSize = type.getRecordSize(multiPoint.size(), multiPoint.getPartCount(), false, packPartOffsetsBytes, packXYBytes);
      } else {
        recordSize = type.getRecordSize(multiPoint.size(), multiPoint.getPartCount(), false);
      }
      assert recordSize % 2 == 0;
      fileLength += recordSize;
    }
  }

  /**
   * Packs the shape into the buffers and emits either its .shx entry or its full .shp record; the
   * record size is computed the same way in both modes so the two files agree.
   */
  private void write(final GeoMultiPoint multiPoint) throws IOException {
    final int packPartOffsetsBytes = packPartOffsetsBytes(multiPoint);
    final int packXYBytes = packXYBytes(multiPoint);
    final ShapeFileType type = multiPoint.isEmpty() ? ShapeFileType.NULL_SHAPE : this.type;
    final int recordSize = type.getRecordSize(multiPoint.size(), multiPoint.getPartCount(), false, packPartOffsetsBytes, packXYBytes);
    assert recordSize % 2 == 0;
    if (shxFile) {
      beOutput.writeInt(offSet / 2);
      beOutput.writeInt(recordSize / 2);
      // offSet counts the record as it appears in the main file, including its 8-byte header; e.g.
      // at 100 with 48 content bytes the entry is (50, 24) and the next offset is 156.
      offSet += 8 + recordSize;
      return;
    }
    beOutput.writeInt(recordIndex++);
    beOutput.writeInt(recordSize / 2);
    offSet += 8 + recordSize;

    // Compressed records are flagged by adding 100 to the type id; null shapes and uncompressed
    // shapes keep the plain id.
    final int compressedOffset = compressed && type != ShapeFileType.NULL_SHAPE && multiPoint instanceof CompressedGeoMultiPoint ? 100 : 0;
    leOutput.writeInt(type.getIntId() + compressedOffset);
    // Field order: type id, then bounding box, part count and point count where the type has them,
    // then part offsets, then coordinates.
    if (type.isContainingMultiplePoints()) {
      leOutput.writeDouble(multiPoint.getMinX());
      leOutput.writeDouble(multiPoint.getMinY());
      leOutput.writeDouble(multiPoint.getMaxX());
      leOutput.writeDouble(multiPoint.getMaxY());
    }
    if (type.isContainingMultipleParts()) leOutput.writeInt(multiPoint.getPartCount());
    if (type.isContainingMultiplePoints()) leOutput.writeInt(multiPoint.size());
    if (type.isContainingMultipleParts()) outputStream.write(partOffsetBytes, 0, packPartOffsetsBytes);
    if (type.isContainingPoint()) outputStream.write(xyBytes, 0, packXYBytes);
  }

  private void allocateBuffers(final GeoMultiPoints points) {
    // Each buffer is sized for the largest shape, so one allocation serves every record.
    int maxPointsPerGeoMultiPoint = 0;
    int maxPartsPerGeoMultiPoint = 0;
    int maxMinByteBufferSize = 0;
    int maxXySize = 0;
    int maxPartOffsetSize = 0;
    for (int i = 0, n = points.size(); i < n; i++) {
      final GeoMultiPoint multiPoint = points.get(i);
      maxPointsPerGeoMultiPoint = Math.max(maxPointsPerGeoMultiPoint, multiPoint.size());
      maxPartsPerGeoMultiPoint = Math.max(maxPartsPerGeoMultiPoint, multiPoint.getPartCount());
      maxMinByteBufferSize = Math.max(maxMinByteBufferSize, multiPoint.getMinByteBufferSize());
      if (!(multiPoint instanceof CompressedGeoMultiPoint)) continue;
      final CompressedGeoMultiPoint compressedGeoMultiPoint = (CompressedGeoMultiPoint) multiPoint;
      maxPartOffsetSize = Math.max(maxPartOffsetSize, compressedGeoMultiPoint.getMaxCompressedPartOffSetSize());
      maxXySize = Math.max(maxXySize, compressedGeoMultiPoint.getMaxCompressedXSize() + compressedGeoMultiPoint.getMaxCompressedYSize());
    }

    // Rounded up to even to match the padding the pack methods add.
    if (maxPartOffsetSize % 2 != 0) maxPartOffsetSize++;
    if (maxXySize % 2 != 0) maxXySize++;

    this.byteBuffer = new byte[maxMinByteBufferSize];
    this.xsBuffer = new double[maxPointsPerGeoMultiPoint];
    this.ysBuffer = new double[maxPointsPerGeoMultiPoint];
    this.xysBuffer = new double[2 * maxPointsPerGeoMultiPoint];
    // Room for the 4-byte length prefix plus compressed offsets, or 4 bytes per part uncompressed;
    // e.g. a largest shape of 10 points and 2 parts, uncompressed, gives 8 bytes here and 160 for
    // xyBytes.
    this.partOffsetBytes = new byte[Math.max(maxPartOffsetSize + 4, 4 * maxPartsPerGeoMultiPoint)];
    // 8 bytes for the two size ints plus compressed coordinates, or two 8-byte doubles per point.
    this.xyBytes = new byte[Math.max(maxXySize + 8, 8 * maxPointsPerGeoMultiPoint * 2)];
  }

  /**
   * Fills partOffsetBytes and returns how many of its bytes form the record's part section; 0 for
   * empty shapes and types without parts.
   */
  private int packPartOffsetsBytes(final GeoMultiPoint multiPoint) {
    final ShapeFileType type = multiPoint.isEmpty() ? ShapeFileType.NULL_SHAPE : this.type;
    if (!type.isContainingMultipleParts()) return 0;
    if (compressed && multiPoint instanceof CompressedGeoMultiPoint) {
      // A compressed shape with at most one part gets no part section.
      if (multiPoint.getPartCount() <= 1) return 0;
      final CompressedGeoMultiPoint compressedGeoMultiPoint = (CompressedGeoMultiPoint) multiPoint;
      final int offSet = 4;
      // Compressed data starts at byte 4; the little-endian prefix written afterwards holds its
      // length, and the total is padded to even, e.g. 7 data bytes give 11, padded to 12.
      final int size = compressedGeoMultiPoint.readCompressedPartOffSets(
        this.partOffsetBytes, offSet, compressedGeoMultiPoint.getMaxCompressedPartOffSetSize());
      int length = offSet + size;
      BinaryUtils.copy(new int[] {size}, 0, 1, this.partOffsetBytes, 0, 4, ByteOrder.LITTLE_ENDIAN);
      if ((length) % 2 != 0) length++;
      return length;
    }

    // Uncompressed: one little-endian int per part, 4 bytes each.
    final int size = 4 * multiPoint.getPartCount();
    final int[] partOffsets = new int[multiPoint.getPartCount()];
    multiPoint.readPartOffSets(partOffsets, byteBuffer);
    BinaryUtils.copy(partOffsets, 0, multiPoint.getPartCount(), this.partOffsetBytes, 0, size, ByteOrder.LITTLE_ENDIAN);
    return size;
  }

  /**
   * Fills xyBytes and returns the byte count of the coordinate section; empty shapes have none.
   */
  private int packXYBytes(final GeoMultiPoint multiPoint) {
    if (multiPoint.isEmpty()) return 0;
    if (compressed && multiPoint instanceof CompressedGeoMultiPoint) {
      // Layout: xSize and ySize as little-endian ints in the first 8 bytes, then the compressed
      // xs, then the compressed ys, padded to even.
      int offSet = 8;
      final CompressedGeoMultiPoint compressedGeoMultiPoint = (CompressedGeoMultiPoint) multiPoint;
      final int xSize = compressedGeoMultiPoint.readCompressedXs(this.xyBytes, offSet, compressedGeoMultiPoint.getMaxCompressedXSize());
      try {
        // Each block is checked right after it is read; a DataFormatException becomes an unchecked
        // exception, so a bad block aborts the write.
        CompressUtils.validateReals(this.xyBytes, offSet, xSize);
      } catch (DataFormatException e) {
        throw new RuntimeException(e);
      }
      offSet += xSize;
      final int ySize = compressedGeoMultiPoint.readCompressedYs(this.xyBytes, offSet, compressedGeoMultiPoint.getMaxCompressedYSize());
      try {
        CompressUtils.validateReals(this.xyBytes, offSet, ySize);
      } catch (DataFormatException e) {
        throw new RuntimeException(e);
      }
      offSet += ySize;
      BinaryUtils.copy(new int[] {xSize, ySize}, 0, 2, this.xyBytes, 0, 8, ByteOrder.LITTLE_ENDIAN);
      if (offSet % 2 != 0) offSet++;
      return offSet;
    }

    // Uncompressed: coordinates are interleaved as x0, y0, x1, y1 and stored as little-endian
    // doubles, 16 bytes per point; 3 points give 48 bytes.
    final int xysSize = multiPoint.size() * 2 * 8;
    multiPoint.readXYs(xsBuffer, ysBuffer, byteBuffer);
    int xyIndex = 0;
    for (int i = 0, n = multiPoint.size(); i < n; i++) {
      this.xysBuffer[xyIndex++] = xsBuffer[i];
      this.xysBuffer[xyIndex++] = ysBuffer[i];
    }
    BinaryUtils.copy(xysBuffer, 0, multiPoint.size() * 2, this.xyBytes, 0, xysSize, ByteOrder.LITTLE_ENDIAN);
    return xysSize;
  }

  /**
   * Writes .shp and .shx next to shapeFile, uncompressed and without extended header, then the
   * .prj.
   */
  public static void write(final File shapeFile, final ShapeFileType pointType, final GeoMultiPoints features) throws IOException {
    final File shpFile = FileUtils.getFileWithOtherExtension(shapeFile, "shp");
    try (final ShapeFileWriter writer = new ShapeFileWriter(shpFile, pointType, false, false, Clasz.bytes.emptyArray())) {
      writer.write(features);
    }
    final File shxFile = FileUtils.getFileWithOtherExtension(shapeFile, "shx");
    try (final ShapeFileWriter writer = new ShapeFileWriter(shxFile, pointType, true, false, Clasz.bytes.emptyArray())) {
      writer.write(features);
    }
    final File prjFile = FileUtils.getFileWithOtherExtension(shapeFile, "prj");
    final String wkt = features.getGeoDatum().getEsriWktString();
    // A datum without a WKT string gets no .prj, and any existing one is deleted so it cannot
    // describe the new geometry.
    if (wkt == null) {
      FileUtils.deleteIfExists(prjFile);
      return;
    }
    FileUtils.writeText(prjFile, wkt);
  }
}
