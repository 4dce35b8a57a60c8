/*
 * Provides one shared, point-free GeoMultiPoint for each GeoDatum, obtained through getInstance,
 * which reuses a cached instance keyed by datum. Every query answers as an empty geometry: counts
 * and read methods return 0, bounds and constant height are NaN, and coordinate getters throw.
 */
package nl.ixvodex.util.geodatum;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class EmptyGeoMultiPoint implements GeoMultiPoint {
  /**
   * Holds the canonical instance for each datum; it is declared before WGS_1984 because that
   * field's initializer already calls getInstance.
   */
  private static final ConcurrentMap<GeoDatum, EmptyGeoMultiPoint> INSTANCES =
      new ConcurrentHashMap<GeoDatum, EmptyGeoMultiPoint>();
  public static final EmptyGeoMultiPoint WGS_1984 = getInstance(GeoDatum.WGS_1984);
  /**
   * Remembers the most recently returned instance so repeated requests for the same datum can skip
   * the map lookup.
   */
  private static EmptyGeoMultiPoint last = null;
  private final GeoDatum geoDatum;

  public static EmptyGeoMultiPoint getInstance(GeoDatum geoDatum) {
    // On the fast path, a hit on last compares datums by reference. On a miss the map is
    // consulted, and if it has no entry a new instance is offered with putIfAbsent, so when two
    // threads race the loser adopts the winner's object and each datum keeps a single instance.
    EmptyGeoMultiPoint emptyGeoMultiPoint = last;
    if (emptyGeoMultiPoint == null || emptyGeoMultiPoint.geoDatum != geoDatum) {
      emptyGeoMultiPoint = INSTANCES.get(geoDatum);
      last = emptyGeoMultiPoint;
      if (emptyGeoMultiPoint == null) {
        emptyGeoMultiPoint = new EmptyGeoMultiPoint(geoDatum);
        EmptyGeoMultiPoint prevGeoDatum = INSTANCES.putIfAbsent(geoDatum, emptyGeoMultiPoint);
        if (prevGeoDatum != null) emptyGeoMultiPoint = prevGeoDatum;
        last = emptyGeoMultiPoint;
      }
    }
    return emptyGeoMultiPoint;
  }

  private EmptyGeoMultiPoint(GeoDatum geoDatum) {
    this.geoDatum = geoDatum;
  }

  public boolean isHole(int partIndex) {
    return false;
  }

  public boolean containsHoles() {
    return false;
  }

  public GeoDatum getGeoDatum() {
    return geoDatum;
  }

  public int size() {
    return 0;
  }

  public boolean isEmpty() {
    return true;
  }

  /**
   * No index is valid because size is 0, so coordinate access is refused rather than answered with
   * a value.
   */
  public double getX(int index) {
    throw new UnsupportedOperationException("Not supported for empty geo multi point");
  }

  public double getY(int index) {
    throw new UnsupportedOperationException("Not supported for empty geo multi point");
  }

  public double getHeight(int index) {
    throw new UnsupportedOperationException("Not supported for empty geo multi point");
  }

  public void validateHoles(byte[] byteBuffer, double[] xBuffer, double[] yBuffer, int[] partOffSetBuffer) {
  }

  public boolean isVisible(double minX, double minY, double maxX, double maxY) {
    return false;
  }

  public int getMinByteBufferSize() {
    return 0;
  }

  public int readXs(double[] buffer, byte[] byteBuffer) {
    return 0;
  }

  public int readYs(double[] buffer, byte[] byteBuffer) {
    return 0;
  }

  public int readHeights(double[] buffer, byte[] byteBuffer) {
    return 0;
  }

  public int readXYs(double[] xBuffer, double[] yBuffer, byte[] byteBuffer) {
    return 0;
  }

  public int getPartCount() {
    return 0;
  }

  /**
   * NaN bounds make every comparison against them false, so an empty geometry offers no usable
   * extent.
   */
  public double getMinX() {
    return Double.NaN;
  }

  public double getMinY() {
    return Double.NaN;
  }

  public double getMaxX() {
    return Double.NaN;
  }

  public double getMaxY() {
    return Double.NaN;
  }

  public int readPartOffSets(int[] buffer, byte[] byteBuffer) {
    return 0;
  }

  public boolean isAnyHeightAvailable() {
    return false;
  }

  public boolean isAnyHeightMissing() {
    return false;
  }

  public double getConstantHeight() {
    return Double.NaN;
  }

  public long getMemorySize() {
    return 0;
  }

  /**
   * The same datum yields this; otherwise the shared empty instance for targetRd is returned,
   * since an empty point set has nothing to transform.
   */
  public GeoMultiPoint convert(GeoDatum targetRd) {
    if (geoDatum == targetRd) return this;
    return getInstance(targetRd);
  }
}
