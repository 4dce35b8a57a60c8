/*
 * Pairs a geometry of cells with a Floats store holding one float per cell, and hands most value
 * operations to that store. Constructors size the store from the geometry; when the geometry has a
 * mask, the mask is applied so the store reports the full geometry size while holding only the
 * masked entries. Operations that combine two coverages first build a closest-cell index map from
 * the other geometry onto this one, or pass null when both geometries are equal. marshall writes a
 * coverage, and the static unmarshal methods read one back: a leading type tag picks the reader,
 * and a source byte says where the geometry comes from.
 */
package nl.ixvodex.util.coverage;

import java.io.IOException;
import java.util.zip.DataFormatException;

import javax.annotation.Nullable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.BytesSegmentResource;
import nl.ixvodex.util.BytesSegmentsOutput;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CompressUtils;
import nl.ixvodex.util.Cursor;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.FastEquals;
import nl.ixvodex.util.Floats;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.Missings;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.OneArgFloatMathFunction;
import nl.ixvodex.util.StatisticFunction;
import nl.ixvodex.util.TwoArgFloatMathFunction;
import nl.ixvodex.util.geodatum.ParameterizedGeoPointFactory;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

public final class Coverage implements Duplicable<Coverage>, MemorySizeProvider, FastEquals<Coverage> {
  public static final Clasz<Coverage> clasz = Clasz.get(Coverage.class);

  /**
   * Values of the geometry-source byte that follows the header in the stream; unmarshalGeometry
   * switches on them.
   */
  private static final int DEFAULT_GEOMETRY = 0;
  private static final int PREVIOUS_GEOMETRY = 1;
  private static final int MARSHALLED_GEOMETRY = 2;

  private final Geometry geometry;
  private final Floats values;
  /**
   * Stays -1 until a package caller sets it through setObsoleteProfileSize; nothing else in this
   * class reads it.
   */
  private int obsoleteProfileSize = -1;

  /**
   * Every cell starts as NaN.
   */
  public Coverage(final Geometry geometry) {
    this(geometry, Float.NaN);
  }

  /**
   * Fills all cells with the given value; a null geometry is rejected before anything is
   * allocated.
   */
  public Coverage(final Geometry geometry, final float value) {
    Arguments.require.notNull(geometry);
    this.geometry = geometry;
    this.values = createValues(geometry, value);
  }

  /**
   * values must have exactly geometry.size() entries; the store is first created filled with
   * missingValue and then overwritten by putValues.
   */
  public Coverage(final Geometry geometry, final float[] values, final float missingValue) {
    Arguments.require.notNull(geometry).notNullAndLengthOf(geometry.size(), values);
    this.geometry = geometry;
    this.values = createValues(geometry, missingValue);
    this.values.putValues(values);
  }

  /**
   * Reuses another coverage's values under a different geometry of equal size; the store is
   * duplicated rather than shared between the two coverages.
   */
  public Coverage(final Geometry geometry, final Coverage coverage) {
    Arguments.require.notNull(geometry).notNull(coverage).equals(coverage.geometry.size(), geometry.size());
    this.geometry = geometry;
    this.values = coverage.values.duplicate();
    assert !values.isResizable();
  }

  public Floats getValues() {
    return values;
  }

  public void compress(final float accuracy) {
    values.compress(accuracy);
  }

  /**
   * Wraps an existing store without copying it. A store of geometry.size() entries has its size
   * frozen. Otherwise it must match the size of the geometry's mask, and the mask is set on it
   * unless it already carries a mask of that size. Example: a geometry of 100 cells masked down to
   * 60 accepts a 60-entry store, which then reports 100. Any other size throws
   * IllegalArgumentException.
   */
  public Coverage(final Geometry geometry, final Floats values) {
    Arguments.require.notNull(geometry).notNull(values);
    this.geometry = geometry;
    this.values = values;

    if (this.values.size() == geometry.size()) {
      this.values.freezeSize();
    } else {
      IndexMap mask = geometry.getMask();
      if (mask != null && this.values.size() == mask.size()) {
        if (values.getMask() == null || values.getMask().size() != mask.size()) {
          values.setMask(mask);
          assert values.size() == geometry.size();
          assert !values.isResizable();
        }
      } else {
        throw new IllegalArgumentException("Number of value does not match number size of geometry");
      }
    }
  }

  /**
   * Writes the GridCoverage tag, version 1.0, a geometry byte and then the values. An empty
   * coverage is refused, so values must be put first. On reading, this tag is routed to
   * ObsoleteCoverageFormats.unmarshalGridCoverage.
   */
  public void marshall(final FastBufferedOutputStream fbos, final BytesSegmentsOutput bso, final Coverage common, boolean marshallGeometry) throws IOException {
    if (isEmpty()) {
      throw new IllegalStateException("first call putValues()");
    }

    fbos.writeUTF("GridCoverage");
    fbos.writeUTF("1.0");

    Geometry geometry = this.geometry;
    // A mismatch geometry that carries a marshalled geometry has that geometry written, whatever
    // the marshallGeometry argument says.
    if (geometry instanceof MismatchGeometry && ((MismatchGeometry)geometry).getMarshalledGeometry()!=null) {
      marshallGeometry = true;
      geometry = ((MismatchGeometry)geometry).getMarshalledGeometry();
    }
    // The default-geometry byte is written in three cases: geometry writing is off, the geometry
    // is still a mismatch geometry, or common holds the very same geometry instance (identity, not
    // equals). The reader must then supply the geometry itself.
    if (!marshallGeometry || geometry instanceof MismatchGeometry || common != null && common.geometry == this.geometry) {
      fbos.writeByte(DEFAULT_GEOMETRY);
    } else {
      assert geometry.getType()==GeometryType.REGULAR_GRID || geometry.getType()==GeometryType.POLYGONS || geometry.getType()==GeometryType.QUADRILATERAL_GRID;
      assert !geometry.getGeoDatum().hasParameters() || geometry.getGeoDatum().getGeoPointFactory() instanceof ParameterizedGeoPointFactory;
      // Written as the literal 1, then the geometry type name, then the geometry's own encoding.
      fbos.writeByte(1);
      fbos.writeUTF(geometry.getType().getName());
      assert geometry.size() == values.size();
      // Checked again outside the assert so that a size mismatch still fails when assertions are
      // disabled.
      if (geometry.size() != values.size()) {
        throw new IllegalStateException("geometry.size() != values.size()");
      }
      geometry.marshal(fbos);
    }
    // Values always come last, after any geometry bytes.
    values.marshall(fbos, bso, false);
  }

  public float getMinValue() {
    return values.getMinValue();
  }

  public float getMaxValue() {
    return values.getMaxValue();
  }

  public boolean containsNaN() {
    return values.containsNaN();
  }

  public void read(final float[] values) throws IOException {
    read(values, false);
  }

  /**
   * Copies the stored values into the caller's array; flushLastValues and the boolean result are
   * passed straight through to and from the store.
   */
  public boolean read(final float[] values, boolean flushLastValues) throws IOException {
    return this.values.read(values, flushLastValues);
  }

  /**
   * Reads through the srcToClosest mapping, using count, sum and weight-sum buffers supplied by
   * the caller.
   */
  public void read(final float[] values,
                   final IndexMap srcToClosest, final int[] countsBuffer,
                   final double[] sumsBuffer, final double[] weightSumsBuffer) throws IOException {
    this.values.read(values, srcToClosest, countsBuffer, sumsBuffer, weightSumsBuffer);
  }

  public void read(final float[] values, final IndexMap srcToClosest) throws IOException {
    this.values.read(values, srcToClosest);
  }

  public void putValues(final float[] values) {
    this.values.putValues(values);
  }

  public void putValues(final float[] values, final float min, final float max, final Missings missings) {
    this.values.putValues(values, min, max, missings);
  }

  public float getCellValue(final int index) {
    return values.getValue(index);
  }

  public void setCellValue(final int index, final float value) {
    values.setValue(index, value);
  }

  public Geometry getGeometry() {
    return geometry;
  }

  boolean isInstantCompressionEnabled() {
    return values.isInstantCompressionEnabled();
  }

  public void setInstantCompressionEnabled(boolean instantCompressionEnabled) {
    values.setInstantCompressionEnabled(instantCompressionEnabled);
  }

  @Override
  public String toString() {
    // Formatted as min .. max, then number type, value resolution and geometry, separated by
    // colons.
    return getMinValue() + " .. " + getMaxValue() + ':' + values.getNumberType() + ':' + values.getValueResolution() + ':' + geometry;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    return o instanceof Coverage && fastEquals((Coverage) o);
  }

  @Override
  public boolean fastEquals(@Nullable Coverage that) {
    if (this == that) return true;
    if (that == null) return false;
    if (!geometry.equals(that.geometry)) return false;
    return values.fastEquals(that.values);
  }

  @Override
  public int hashCode() {
    return geometry.hashCode();
  }

  @Override
  public Coverage duplicate() {
    assert values.size() == geometry.size();
    return new Coverage(geometry, values.duplicate());
  }

  public long getMarshalledSize() {
    return values.getMarshalledSize();
  }

  public void put(final float value) {
    values.put(value);
  }

  /**
   * Copies another coverage's values into this one, remapped onto this geometry's cells when the
   * geometries differ.
   */
  public void put(final Coverage that) {
    this.values.put(that.values, getClosest(that));
  }

  public void put(final Coverage that, final IndexMap mapping) {
    this.values.put(that.values, mapping);
  }

  public void put(final OneArgFloatMathFunction function, final Coverage that) {
    this.values.put(function, that.values, getClosest(that));
  }

  public void put(final TwoArgFloatMathFunction function, final Coverage that,
                  final float scalar) {
    this.values.put(function, that.values, getClosest(that), scalar);
  }

  public void put(final TwoArgFloatMathFunction function,
                  final float scalar, final Coverage that) {
    this.values.put(function, scalar, that.values, getClosest(that));
  }

  public void put(final TwoArgFloatMathFunction function,
                  final Coverage another, final Coverage that) {
    this.values.put(function, another.values, getClosest(another), that.values, getClosest(that));
  }

  /**
   * Passes a and b together with both coverages to the store, each source with its own remapping
   * onto this geometry.
   */
  public void put(final double a, final Coverage another, final double b, final Coverage that) {
    this.values.put(a, another.values, getClosest(another), b, that.values, getClosest(that));
  }

  /**
   * Unlike the put methods, nothing is remapped here: both coverages must have equal geometries or
   * the argument check fails.
   */
  public void applyModifier(final Coverage that) throws IOException {
    Arguments.require.notNull(that).equals(geometry, that.geometry);
    this.values.applyModifier(that.values);
  }

  public void readAndIncrementBuffer(double[] buffer) {
    values.readAndIncrementBuffer(buffer);
  }

  public void readAndDecrementBuffer(double[] buffer) {
    values.readAndDecrementBuffer(buffer);
  }

  public void readAndIncrementBuffers(double[] buffer0, int[] buffer1) {
    values.readAndIncrementBuffers(buffer0, buffer1);
  }

  public void readAndDecrementBuffers(double[] buffer0, int[] buffer1) {
    values.readAndDecrementBuffers(buffer0, buffer1);
  }

  /**
   * Builds a new coverage on this geometry, starting as all NaN, from the function applied to that
   * coverage and the scalar; this coverage's own values are not touched.
   */
  @Deprecated
  public Coverage create(final TwoArgFloatMathFunction function,
                         final Coverage that, final float scalar) {
    final Floats vs = createValues(geometry, Float.NaN);
    vs.put(function, that.values, getClosest(that), scalar);
    return new Coverage(geometry, vs);
  }

  /**
   * The increment methods mirror the put methods and remap each source coverage in the same way.
   */
  public void increment(final OneArgFloatMathFunction function, final Coverage that) {
    this.values.increment(function, that.values, getClosest(that));
  }

  public void increment(final TwoArgFloatMathFunction function,
                        final Coverage that, final float scalar) {
    this.values.increment(function, that.values, getClosest(that), scalar);
  }

  public void increment(final TwoArgFloatMathFunction function,
                        final float scalar, final Coverage that) {
    this.values.increment(function, scalar, that.values, getClosest(that));
  }

  public void increment(final TwoArgFloatMathFunction function,
                        final Coverage another, final Coverage that) {
    this.values.increment(function, another.values, getClosest(another), that.values, getClosest(that));
  }

  public float getStatisticValue(StatisticFunction function) {
    return values.getStatisticValue(function);
  }

  float getValueOffset() {
    return values.getValueOffset();
  }

  public int getMissingValue() {
    return values.getMissingValue();
  }

  public float getValueResolution() {
    return values.getValueResolution();
  }

  float getCompressionRatio() {
    return values.getCompressionRatio();
  }

  public NumberType getNumberType() {
    return values.getNumberType();
  }

  public boolean isCompletelyMissing() {
    return values.isCompletelyMissing();
  }

  public boolean isEmpty() {
    return values.isEmpty();
  }

  public void fill(float value) {
    values.fill(value);
  }

  public BytesSegmentResource getResource() {
    return values.getResource();
  }

  /**
   * Returns null when the geometries are equal, so no remapping is passed on. Otherwise it builds
   * a closest-distance map between that geometry (the source) and this one, with no distance limit
   * (positive infinity) and the source's geo datum.
   */
  private IndexMap getClosest(Coverage that) {
    return geometry.equals(that.geometry) ? null : ClosestDistanceIndexMapFactory.create(that.geometry, geometry, Double.POSITIVE_INFINITY, that.geometry.getGeoDatum());
  }

  /**
   * Reads without a byte-segment resource or cursor; only the GridCoverage reader receives those.
   */
  public static Coverage unmarshal(final FastBufferedInputStream fbis,
                                   final Coverage previous, final Geometry defaultGeometry) throws IOException {
    return unmarshal(fbis, null, null, previous, defaultGeometry);
  }

  public static Coverage unmarshal(final FastBufferedInputStream fbis,
                                   final BytesSegmentResource resource,
                                   final Cursor cursor,
                                   final Coverage previous, final @Nullable Geometry defaultGeometry) throws IOException {
    /* Read and verify stream format */
    final String type = fbis.readUTF();
    final String version = fbis.readUTF();
    // The type tag picks the reader: Coverage is handled here, older tags go to
    // ObsoleteCoverageFormats, and Polygon or an unknown tag raises IOException.
    switch (type) {
      case "Coverage":
        return unmarshal(version, fbis, previous, defaultGeometry);
      case "GridCoverage":
        return ObsoleteCoverageFormats.unmarshalGridCoverage(version, fbis, resource, cursor, previous, defaultGeometry);
      case "FloatGrid":
        return ObsoleteCoverageFormats.unmarshalFloatGrid(version, fbis, previous, defaultGeometry);
      case "ShortGrid":
        return ObsoleteCoverageFormats.unmarshalShortGrid(version, fbis, previous, defaultGeometry);
      case "LongitudinalProfile":
        return ObsoleteCoverageFormats.unmarshalLongitudinalProfile(version, fbis, previous, defaultGeometry);
      case "Polygon":
        throw new IOException("Obsolete Format:" + type);
      default:
        throw new IOException("Illegal format; Coverage / GridCoverage / FloatGrid / ShortGrid / LongitudinalProfile tag missing;" + type);
    }
  }

  /**
   * Reads format 1.0 in this order: geometry source, value count, min, max, missing id and number
   * type id. Integer types then carry the missing value, offset and resolution. The compressed
   * bytes come last.
   */
  private static Coverage unmarshal(final String version, final FastBufferedInputStream fbis, final Coverage common, final @Nullable Geometry marshalledGeometry) throws IOException {
    if (!version.equals("1.0"))
      throw new IOException("Illegal format; Unknown version format;" + version);

    /* Read geometry using factory */
    final Geometry geometry = unmarshalGeometry(fbis, marshalledGeometry, common);

    /* Read coverage header */
    final int numValues = fbis.readInt();
    final float minValue = fbis.readFloat();
    final float maxValue = fbis.readFloat();
    final byte missingIntId = fbis.readByte();
    final Missings missings = Missings.getByIntId(missingIntId);
    if (missings == null) {
      throw new IOException("Invalid missing int id " + missingIntId);
    }
    // min and max must be both NaN or both numbers; a header with exactly one NaN is rejected.
    if (Float.isNaN(minValue) ^ Float.isNaN(maxValue)) {
      throw new IOException("Float.isNaN(minValue) ^ Float.isNaN(maxValue)");
    }
    final byte numberTypeId = fbis.readByte();
    final NumberType numberType = NumberType.getByIntId(numberTypeId);
    if (numberType == null) throw new IOException("Unknown number type " + numberTypeId);
    final int missingValue;
    final float valueOffset;
    final float valueResolution;
    // Only integer number types carry missing value, offset and resolution in the stream; float
    // types use Integer.MIN_VALUE and NaN instead.
    if (numberType.isInteger()) {
      missingValue = fbis.readInt();
      valueOffset = fbis.readFloat();
      valueResolution = fbis.readFloat();
    } else {
      missingValue = Integer.MIN_VALUE;
      valueOffset = Float.NaN;
      valueResolution = Float.NaN;
    }

    /* Read compressed data bytes */
    final byte[] bytes = unmarshalCompressedBytes(fbis, numValues, numberType);

    final Floats values = new Floats(bytes, minValue, maxValue,
        missings, numberType, valueOffset, valueResolution, missingValue);

    /*
     * At this point a geometry can have length different from values, for example if there
     * were an important geometry and values were unmarshalled with null geometry and after
     * we want to pass those values into the geometry. Another example is temporary geometry
     * (all geometries in a simulation) and values of current timestep.
     */
    return new Coverage(GeometryUtils.fixGeometry(geometry, marshalledGeometry, values.size()), values);
  }

  /**
   * Resolves the geometry-source byte: 0 takes the geometry handed to the unmarshaller, 1 takes
   * the previous coverage's geometry, and 2 reads a type name and unmarshals with that type's
   * unmarshaller. A missing default or previous geometry, an unknown type name or an unknown
   * source byte raises IOException.
   */
  private static Geometry unmarshalGeometry(final FastBufferedInputStream fbis, final @Nullable Geometry geometryProvidedToUnmarshaller, final Coverage previous) throws IOException {
    // The geometry is usually marshalled only for the first coverage.
    // For other coverages we specify the source of the geometry: default or previous one.
    final byte geometrySource = fbis.readByte();
    switch (geometrySource) {
      case DEFAULT_GEOMETRY:
        if (geometryProvidedToUnmarshaller == null) throw new IOException("Default geometry should be specified");
        return geometryProvidedToUnmarshaller;
      case PREVIOUS_GEOMETRY:
        if (previous == null) throw new IOException("Previous coverage should be specified");
        return previous.geometry;
      case MARSHALLED_GEOMETRY:
        String typeStr = fbis.readUTF();
        GeometryType type = GeometryType.get(typeStr);
        if (type == null) throw new IOException("Unknown geometry type " + typeStr);
        assert type==GeometryType.REGULAR_GRID;
        return type.getUnmarshaller().unmarshal(fbis);
      default:
        throw new IOException("Unknown geometry source " + geometrySource);
    }
  }

  /**
   * Reads a length-prefixed compressed block and checks that its uncompressed size equals
   * numValues times the number type's byte size. For example, 1000 values of a 2-byte type must
   * inflate to 2000 bytes. The bytes are returned still compressed, and a DataFormatException
   * while sizing them becomes an IOException.
   */
  private static byte[] unmarshalCompressedBytes(final FastBufferedInputStream fbis, final int numValues, final NumberType numberType) throws IOException {
    final int byteSize = fbis.readInt();
    final byte[] bytes = fbis.readBytes(byteSize);
    try {
      if (CompressUtils.getUncompressedSize(bytes, 0, bytes.length) != numValues * numberType.getSize()) {
        throw new IOException("byteSize != cellCount * numberType.getSize()");
      }
    } catch (DataFormatException e) {
      throw new IOException(e.getMessage(), e);
    }
    return bytes;
  }

  int getObsoleteProfileSize() {
    return obsoleteProfileSize;
  }

  void setObsoleteProfileSize(int obsoleteProfileSize) {
    this.obsoleteProfileSize = obsoleteProfileSize;
  }

  @Override
  public long getMemorySize() {
    // Returns 0 when MemorySizeUtils reports this instance as already counted, so a repeated visit
    // adds nothing. Otherwise it returns the shallow size plus the store's size; the geometry is
    // not included.
    return MemorySizeUtils.isAlreadyCounted(this) ? 0
        : clasz.getShallowMemorySize() +
        values.getMemorySize();
  }

  /**
   * Load state and loading are delegated entirely to the store.
   */
  public boolean isLoadRequired() {
    return values.isLoadRequired();
  }

  public boolean loadInBackground() {
    return values.loadInBackground();
  }

  public void load() throws IOException {
    values.load();
  }

  /**
   * Without a mask, the store holds geometry.size() values and its size is frozen. With a mask, it
   * holds mask.size() values and is given the mask; after that it reports the full geometry size
   * and cannot be resized, which the asserts check.
   */
  private static Floats createValues(final Geometry geometry, final float missingValue) {
    IndexMap mask = geometry.getMask();
    if (mask == null) {
      final Floats values = new Floats(geometry.size(), missingValue);
      values.freezeSize();
      return values;
    }

    Floats values = new Floats(mask.size(), missingValue);
    values.setMask(mask);
    assert values.size() == geometry.size();
    assert !values.isResizable();
    return values;
  }
}
