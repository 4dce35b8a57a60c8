/*
 * Describes the cells a coverage lives on: their count, optional mask, coordinates, polygons,
 * lines and labels, plus grid row and column queries and the geometry's own serialization. The
 * default forEachPolygon hands polygons to a consumer in batches of ten, built with reusable
 * editable multipoints. The default marshalled size is a fixed estimate, and neighbour matrices
 * throw unless an implementation overrides them.
 */
package nl.ixvodex.util.coverage;

import java.io.IOException;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Keyable;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.function.BiConsumer;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.output.Output;

public interface Geometry extends MemorySizeProvider, Keyable {
  Clasz<Geometry> clasz = Clasz.get(Geometry.class);

  GeometryType getType();
  int size();

  IndexMap getMask();

  /** Use getX, getY, getZ instead. */
  @Deprecated
  GeoPoint getPoint(int index);
  double getX(int index);
  double getY(int index);
  double getZ(int index);
  double getBottomZ(int index);
  double getTopZ(int index);

  /** To prevent heap fragmentation use reusable object as edit. */
  GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint edit);

  /**
   * Calls the consumer once per full batch of ten and once more for any remainder, passing polygon
   * indices and shapes side by side. Full batches reuse the same arrays and editable points, so a
   * consumer must copy anything it keeps before the next call. Example: 23 polygons give batches
   * 0..9 and 10..19, then a final call with polygons 20..22 in arrays of length 3. With zero
   * polygons the consumer is never called.
   */
  default void forEachPolygon(BiConsumer<int[], GeoMultiPoint[], Error> polygonsConsumer) {
    int bufferSize = 10;
    EditableGeoMultiPoint[] mpEdits = new EditableGeoMultiPoint[bufferSize];
    for(int i=0; i< mpEdits.length; i++) mpEdits[i] = new EditableGeoMultiPoint(10);
    int[] indices = new int[bufferSize];
    GeoMultiPoint[] buffer = new GeoMultiPoint[bufferSize];
    int iPolygon = 0;
    // The largest multiple of the batch size that is not above size().
    int sizeOfLoopsPolygon = size()-size()%bufferSize;
    int boundary = sizeOfLoopsPolygon;
    for(; iPolygon<boundary; ) {
      for(int i=0; i<bufferSize; i++,iPolygon++) {
        indices[i] = iPolygon;
        buffer[i] = getPolygon(iPolygon, mpEdits[i]);
      }
      polygonsConsumer.accept(indices, buffer);
    }
    if (iPolygon == size()) {
      return;
    }
    // The remainder uses fresh arrays sized to exactly the leftover count, but still reuses the
    // first editable points.
    buffer = new GeoMultiPoint[size()-iPolygon];
    indices = IntArrayUtils.create(iPolygon, iPolygon+buffer.length-1);
    for(int i=0,rest=size()%bufferSize; i<rest; i++,iPolygon++) {
      buffer[i] = getPolygon(iPolygon, mpEdits[i]);
    }
    assert iPolygon == size();
    polygonsConsumer.accept(indices, buffer);
  }

  /** To prevent heap fragmentation use reusable object as edit. */
  GeoMultiPoint getRowSeparator(int rowIndex, EditableGeoMultiPoint edit);

  /** To prevent heap fragmentation use reusable object as edit. */
  GeoMultiPoint getColumnSeparator(int colIndex, EditableGeoMultiPoint edit);

  GeoMultiPoint getLine(int index);
  double getArea(int index);
  double getChainage(int index);
  String getLabel(int index);
  int indexOfLabel(String label);
  int indexOfClosestPoint(GeoPoint point);
  GeoDatum getGeoDatum();

  GeoPoint getNorthWest();
  GeoPoint getSouthEast();
  double getCellWidth();
  double getCellHeight();
  double getColumnWidth(int colIndex);
  double getRowHeight(int rowIndex);
  int getRows();
  int getCols();
  int indexOfColRow(int row, int col);
  double getRow(double y);
  double getCol(double x);

  void marshal(FastBufferedOutputStream fbos) throws IOException;

  /**
   * A fixed estimate, not measured from the geometry.
   */
  default long getMarshalledSize() {
    return 10 ;// approximate marshalled size
  }

  /**
   * Creates a neighbour matrix with one short per cell.
   * Not supported by default.
   */
  default short[] createNeighbourMatrix(Output<int[][]> logger) {
    throw new UnsupportedOperationException();
  }
}
