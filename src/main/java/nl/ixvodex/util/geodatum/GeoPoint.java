package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.coverage.Geometry;

/**
 * Point offering X/Y, latitude/longitude and an optional Z with its own availability flag.
 */
public interface GeoPoint extends Geometry {
  Clasz<GeoPoint> clasz = Clasz.get(GeoPoint.class);

  double getX();

  double getY();

  double getLatitude();

  double getLongitude();

  boolean isXYAvailable();

  boolean isZAvailable();

  double getZ();

  /** Returns the distance to the given point in meters. */
  double metersTo(GeoPoint thatPoint);
}
