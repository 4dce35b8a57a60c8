/*
 * Lists the geometry kinds, each with the name used in streams, a set of capability bits and, for
 * some kinds, a reader for the marshalled form. Coverage writes getName() and reads it back
 * through get(), which looks the name up by its hash; getUnmarshaller then returns the reader or
 * throws. Each capability test checks a single flag bit.
 */
package nl.ixvodex.util.coverage;

import javax.annotation.Nullable;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.UnmodifiableSet;

public enum GeometryType {
  /**
   * Flags nest: a regular grid is also rectangular, quadrilateral and a grid, so isRectangularGrid
   * is true for REGULAR_GRID as well. Only NON_GEO_REFERENCED_GRID_GEOMETRY, REGULAR_GRID,
   * QUADRILATERAL_GRID and POLYGONS have an unmarshaller.
   */
  NON_GEO_REFERENCED_GRID_GEOMETRY("nonGeoReferencedGrid", Flags.GRID, NonGeoReferencedGridGeometry::unmarshal),
  REGULAR_GRID("regular", Flags.REGULAR_GRID | Flags.RECTANGULAR_GRID | Flags.QUADRILATERAL_GRID | Flags.POINT | Flags.POLYGON | Flags.GRID,
      RegularGridGeometry::unmarshal),
  RECTANGULAR_GRID("rectangular", Flags.RECTANGULAR_GRID | Flags.QUADRILATERAL_GRID | Flags.POINT | Flags.POLYGON | Flags.GRID, null),
  QUADRILATERAL_GRID("quadrilateral", Flags.QUADRILATERAL_GRID | Flags.POINT | Flags.POLYGON | Flags.GRID,
      QuadrilateralGridGeometry::unmarshal),
  PROFILE("profile", Flags.CHAINAGE, null),
  POLYGONS("polygons", Flags.POLYGON, PolygonsGeometry::new),
  /**
   * The only kind with the neighbour-matrix flag.
   */
  SMALL_POLYGONS("small_polygons", Flags.POLYGON | Flags.NEIGHBOUR_MATRIX, null),
  LINES("lines", Flags.LINE, null),
  POINTS("points", Flags.POINT, null),
  SMALL_POINTS("small_points", Flags.POINT, null),
  POLYGON("polygon", Flags.POLYGON, null),
  LINE("line", Flags.LINE, null),
  POINT("point", Flags.POINT, null);

  private interface Flags {
    int REGULAR_GRID = 0x00000001;
    int RECTANGULAR_GRID = 0x00000002;
    int QUADRILATERAL_GRID = 0x00000004;
    int GRID = 0x00000008;
    int POINT = 0x00000010;
    int POLYGON = 0x00000020;
    int LINE = 0x00000040;
    int CHAINAGE = 0x00000080;
    int NEIGHBOUR_MATRIX = 0x00000100;
  }

  /**
   * All constants keyed by the hash of their stream name; get passes nameEquals to confirm the
   * match.
   */
  private static final UnmodifiableSet<GeometryType> SET = new UnmodifiableSet<>(values(), t -> t.name.hashCode());
  private final String name;
  private final @Nullable GeometryUnmarshaller unmarshaller;
  private final int mask;

  /**
   * Returns null for an unknown name; a null name throws NullPointerException from hashCode.
   */
  public static @Nullable GeometryType get(final String name) {
    return SET.get(name.hashCode(), name, GeometryType::nameEquals);
  }

  private boolean nameEquals(final String name) {
    return TextUtils.equals(this.name, name);
  }

  GeometryType(final String name, final int mask, final GeometryUnmarshaller unmarshaller) {
    this.name = name;
    this.mask = mask;
    this.unmarshaller = unmarshaller;
  }

  public String getName() {
    return name;
  }

  public boolean isGrid() {
    return (mask & Flags.GRID) != 0;
  }

  public boolean isRegularGrid() {
    return (mask & Flags.REGULAR_GRID)!=0;
  }

  public boolean isRectangularGrid() {
    return (mask & Flags.RECTANGULAR_GRID) != 0;
  }

  public boolean isQuadrilateral() {
    return (mask & Flags.QUADRILATERAL_GRID) != 0;
  }

  public boolean hasPolygons() {
    return (mask & Flags.POLYGON) != 0;
  }

  public boolean hasLines() {
    return (mask & Flags.LINE) != 0;
  }

  public boolean hasPoints() {
    return (mask & Flags.POINT) != 0;
  }

  public boolean hasChainage() {
    return (mask & Flags.CHAINAGE) != 0;
  }

  public boolean isNeighbourMatrixSupported() {
    return (mask & Flags.NEIGHBOUR_MATRIX) != 0;
  }

  /**
   * For kinds created with a null unmarshaller, throws UnsupportedOperationException instead of
   * returning null.
   */
  public GeometryUnmarshaller getUnmarshaller() {
    if (unmarshaller != null) return unmarshaller;
    throw new UnsupportedOperationException("unmarshalling not supported for " + name);
  }

  @Override
  public String toString() {
    return name;
  }
}
