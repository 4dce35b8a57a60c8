/*
 * Writes point, line and polygon geometry as shapefile output and reads matching dBase attribute
 * columns. The lat/long path converts points to WGS 1984 and rejects coordinates outside
 * geographic ranges. It then reduces Z and M types to their 2D type, compresses geometry whose
 * type holds multiple points, and passes everything to ShapeFileWriter with the source datum name
 * as extended header. Attribute reading resolves each requested name to a column once, registers
 * the result arrays in the caller's maps and then fills them record by record. writeShapeFile
 * produces .shp, .shx and a single-column .dbf whose width is derived from the values.
 */
package nl.ixvodex.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ShapeFileUtils {
  private static final Logger log = LogManager.getLogger(ShapeFileUtils.class);

  private ShapeFileUtils() {}

  public static void createLatLongFile(final File shapeFile, final GeoMultiPoints points, final ShapeFileType shapeFileType, final File modTimeFile) throws IOException {
    try (AsynchronousOutputStream os = FileUtils.newBufferedOutputStream(shapeFile)) {
      createLatLongFile(points, shapeFileType, os);
    }
    // The timestamp is copied only after the try block has closed the stream, so the final flush
    // cannot overwrite it.
    FileUtils.setLastModified(shapeFile, modTimeFile.lastModified());
  }

  public static void createLatLongFile(GeoMultiPoints points, ShapeFileType shapeFileType, final FastBufferedOutputStream os) throws IOException {
    final GeoDatum geoDatum = points.getGeoDatum();
    try {
      // points is reassigned so every later check and the writer see WGS 1984 coordinates, while
      // geoDatum keeps the source datum for messages and the extended header.
      points = points.convert(GeoDatum.WGS_1984);
    } catch (Exception e) {
      throw new IOException("Converting shape file from " + geoDatum + " to WGS 1984 failed: " + os.getVirtualFileName(), e);
    }
    // Accepts x from -181 to 361 and y from -91 to 91, just beyond geographic ranges; anything
    // outside means the coordinates were not in the stated datum. NaN passes these tests because
    // every comparison with NaN is false, hence the separate check below.
    if (points.getMinX() < -181 || points.getMaxX() > 361 || points.getMinY() < -91 || points.getMaxY() > 91) throw new IOException("According to coordinates the specified geo datum is wrong " + geoDatum + ":" + os.getVirtualFileName());
    // The size guard keeps an empty set from being rejected by this test.
    if (points.size() != 0 && Double.isNaN(points.getMinX())) throw new IOException("According to coordinates the specified geo datum is wrong " + geoDatum + ":" + os.getVirtualFileName());
    // For a metric source datum, a converted latitude at or beyond a pole is also taken as a wrong
    // datum.
    if (geoDatum.isUsingMeters() && (points.getMinY() <= -90.0 || points.getMaxY() >= 90.0))
      throw new IOException("According to coordinates the specified geo datum is wrong " + geoDatum + ":" + os.getVirtualFileName());
    // Only types holding multiple points per record are compressed.
    final boolean compressed = shapeFileType.isContainingMultiplePoints();
    if (shapeFileType.isContainingZ() || shapeFileType.isContainingM()) shapeFileType = ShapeFileWriter.getCompressedType(shapeFileType);
    if (compressed) points = points.compress(9.009009009009008e-06);
    // The source datum's name, UTF-8 encoded, becomes the writer's extended header; only a WGS
    // 1984 source gets the " 2.0" suffix.
    final byte[] prjBytes = (geoDatum == GeoDatum.WGS_1984 ? geoDatum.getName() + " 2.0" : geoDatum.getName()).getBytes(StandardCharsets.UTF_8);
    try (ShapeFileWriter writer = new ShapeFileWriter(os, shapeFileType, false, compressed, prjBytes)) {
      writer.write(points);
    }
  }

  public static void readAttributes(final Set<String> stringAttributes,
                                    Set<String> doubleAttributes,
                                    final DBaseFileReader dbfReader,
                                    final int numRecords,
                                    final Map<String, String[]> stringAttributesResult,
                                    final Map<String, double[]> doubleAttributesResult,
                                    Object context) throws IOException {
    // Attribute rows are matched to shapes by position, so a different row count is fatal.
    if (dbfReader.getRows() != numRecords) throw new IOException("Number of records (" + dbfReader.getRows() + ") in dbf file differs from number of records (" + numRecords + ") in shape file\n" + dbfReader);

    // Column slots follow the set's iteration order; putValues walks the same unchanged set, so
    // index i means the same name in both.
    final DBaseColumn[] stringColumns = getAttributeColumns(stringAttributes, dbfReader, context);
    final String[][] stringAttributeValuesFound = new String[stringAttributes.size()][];
    for (int i = 0; i < stringAttributeValuesFound.length; i++)
      if (stringColumns[i] != null) stringAttributeValuesFound[i] = new String[numRecords];
    // The arrays enter the result map while still empty and are filled in place by the loop below;
    // names whose column was not found get no entry.
    putValues(stringAttributes, stringAttributeValuesFound, stringAttributesResult);

    final DBaseColumn[] doubleColumns = getAttributeColumns(doubleAttributes, dbfReader, context);
    final double[][] doubleAttributeValuesFound = new double[doubleAttributes.size()][];
    for (int i = 0; i < doubleAttributeValuesFound.length; i++)
      if (doubleColumns[i] != null) doubleAttributeValuesFound[i] = new double[numRecords];
    putValues(doubleAttributes, doubleAttributeValuesFound, doubleAttributesResult);


    // For uncompressed dBase files, equal string values are mapped to one shared instance, so a
    // value repeated over many records costs one object; compressed readers' values are kept as
    // returned.
    final UniqueList<String> interner = dbfReader.isCompressed() ? null : Clasz.strings.newUniqueList(numRecords);
    for (int r = 0; r < numRecords; r++) {
      // Moves to record r before the column reads, which read the current row.
      dbfReader.next();
      for (int i = 0; i < stringColumns.length; i++)
        if (stringColumns[i] != null) {
          final String value = dbfReader.getString(stringColumns[i]);
          stringAttributeValuesFound[i][r] = interner == null?value: interner.intern(value);
        }
      for (int i = 0; i < doubleColumns.length; i++) {
        final DBaseColumn column = doubleColumns[i];
        if (column == null) continue;
        doubleAttributeValuesFound[i][r] = dbfReader.getDouble(column);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static void putValues(final Set<String> names, final Object[] foundValues, final Map targetMap) {
    int c = 0;
    for (final String name : names) {
      final Object values = foundValues[c++];
      if (values == null) continue;
      targetMap.put(name, values);
    }
  }

  /**
   * Returns one slot per name; a missing column is logged and left null instead of failing, so
   * reading continues without that attribute.
   */
  private static DBaseColumn[] getAttributeColumns(final Set<String> names, final DBaseFileReader dbfReader, Object context) {
    final DBaseColumn[] columns = new DBaseColumn[names.size()];
    int c = 0;
    for (final String name : names) {
      assert name != null;
      final DBaseColumn column = dbfReader.getColumn(name);
      if (column == null)
        log.error("Can not find column %s in %s%nspecify another attribute name %s", name, dbfReader, toString(context));
      columns[c++] = column;
    }
    return columns;
  }

  /**
   * Renders the caller's context for the log message: empty for null, collection elements one per
   * line, otherwise its toString.
   */
  private static String toString(final Object context) {
    if(context == null)
      return "";
    else if (context instanceof Collection)
      return TextUtils.join(((Collection<?>)context).toArray(), '\n', '\0');
    else
      return context.toString();
  }

  public static void writeShapeFile(final File outputFile, final ShapeFileType shapeFileType, final GeoMultiPoints points, final float[] values, final boolean skipEmpty) throws IOException {
    // Stale .shp, .dbf and .shx files are removed first; a failed delete aborts before anything is
    // written.
    if (outputFile.exists() && !outputFile.delete()) throw new IOException("Can not delete " + outputFile);
    final File dbfFile = FileUtils.getFileWithOtherExtension(outputFile, "dbf");
    if (dbfFile.exists() && !dbfFile.delete()) throw new IOException("Can not delete " + dbfFile);
    final File shxFile = FileUtils.getFileWithOtherExtension(outputFile, "shx");
    if (shxFile.exists() && !shxFile.delete()) throw new IOException("Can not delete " + shxFile);
    final GeoMultiPoints pointsWithoutEmpty = skipEmpty ? points.removeEmpty() : points;
    // The same geometry goes through two writers: one producing the main file and one, with the
    // shx flag, the index of record offsets.
    try (ShapeFileWriter writer = new ShapeFileWriter(outputFile, shapeFileType, false, false, Clasz.bytes.emptyArray())) {
      writer.write(pointsWithoutEmpty);
    }
    try (ShapeFileWriter writer = new ShapeFileWriter(shxFile, shapeFileType, true, false, Clasz.bytes.emptyArray())) {
      writer.write(pointsWithoutEmpty);
    }
    // Starting at 1 gives an empty value array a one-character column.
    int maxIntegers = 1;
    int maxDecimals = 0;
    final char[] buffer = new char[30];
    for (final float value : values) {
      final String formattedValue = TextUtils.format(value, '.', 0, 18, buffer);
      final int decimals = TextUtils.getNumberOfDecimals(formattedValue, '.');
      final int dotPos = formattedValue.indexOf('.');
      final int integers = dotPos == -1 ? formattedValue.length() : dotPos;
      if (decimals > maxDecimals) maxDecimals = decimals;
      if (integers > maxIntegers) maxIntegers = integers;
    }
    // Characters before the dot, sign included, and digits after it are maximised separately; e.g.
    // formatted values 12.5 and -3.25 give maxIntegers 2 and maxDecimals 2, so width 2 + 1 + 2 =
    // 5.
    final int width = maxDecimals == 0 ? maxIntegers : maxIntegers + 1 /*decimal point*/ + maxDecimals;
    try (DBaseFileWriter writer = new DBaseFileWriter(dbfFile, StandardCharsets.ISO_8859_1, TimeZoneUtils.GMT)) {
      // The row count follows the shapes actually written, not values.length.
      writer.setRows(pointsWithoutEmpty.size());
      final DBaseColumn valueColumn = writer.addNumericColumn("VALUE", width, maxDecimals);
      writer.writeHeader();
      // values must hold one entry per point, indexed like points, since the loop runs over the
      // unfiltered points and reads values[i].
      for(int i = 0, n = points.size(); i < n; i++) {
        if (!skipEmpty || !points.get(i).isEmpty()) {
          writer.setDouble(valueColumn, values[i]);
          writer.writeRow();
        }
      }
      writer.writeEndOfFileMark();
    }
  }
}
