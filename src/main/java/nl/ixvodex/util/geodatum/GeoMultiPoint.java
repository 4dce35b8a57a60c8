/*
 * Declares a multi-point geometry bound to a GeoDatum. Points can be read one at a time by index,
 * or in bulk into arrays the caller supplies along with a byte buffer. Points are grouped into
 * parts, some of which may be holes. The interface also exposes a bounding box, optional heights,
 * and conversion to another datum.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.MemorySizeProvider;

public interface GeoMultiPoint extends MemorySizeProvider {
  Clasz<GeoMultiPoint> clasz = Clasz.get(GeoMultiPoint.class);

  GeoDatum getGeoDatum();
  int size();
  boolean isEmpty();
  double getX(int i);
  double getY(int i);
  double getHeight(int i);

  /** Retrieves the minimum byte buffer size that is required to call the different read methods in this interface. */
  int getMinByteBufferSize();
  /**
   * Each bulk read needs a byte buffer of at least getMinByteBufferSize bytes.
   */
  int readXs(double[] xs, byte[] buffer);
  int readYs(double[] ys, byte[] buffer);
  int readHeights(double[] heights, byte[] buffer);
  int readXYs(double[] xs, double[] ys, byte[] buffer);

  int getPartCount();
  double getMinX();
  double getMinY();
  double getMaxX();
  double getMaxY();
  int readPartOffSets(int[] partOffsets, byte[] buffer);

  boolean isAnyHeightAvailable();
  boolean isAnyHeightMissing();
  double getConstantHeight();

  GeoMultiPoint convert(GeoDatum geoDatum);

  boolean isHole(int part);
  boolean containsHoles();
  void validateHoles(byte[] buffer, double[] xs, double[] ys, int[] partOffsets);

  boolean isVisible(double xMin, double yMin, double xMax, double yMax);
}
