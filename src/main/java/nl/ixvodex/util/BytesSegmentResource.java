package nl.ixvodex.util;

import java.io.IOException;

import javax.annotation.Nullable;

public interface BytesSegmentResource extends MemorySizeProvider {
  @SuppressWarnings("unchecked")
  public final static Clasz<BytesSegmentResource> clasz = Clasz.get(BytesSegmentResource.class);

  /**
   * Returns the content of the resource, starting at the specific 'pos' and having 'length'.
   */
  @Nullable BytesSegment getSegment(int pos, int length) throws IOException;

  /**
   * Returns the content of the segment if available without blocking; {@link BytesSegment#NONE}
   * means the segment still has to be loaded.
   */
  @Nullable BytesSegment getSegmentNonBlocking(int pos, int length);

  /**
   * Default returns {@link Float#POSITIVE_INFINITY}.
   */
  default float getCellValue(final int nodeAddress, int length, int cellIndex, boolean inverse)
      throws IOException {
    return Float.POSITIVE_INFINITY;
  }

  /**
   * Returns true if the segment is not available without blocking.
   */
  default boolean isLoadRequired(int pos, int length) {
    // Depends on implementations returning the NONE instance itself; a null result counts as not
    // needing a load.
    return getSegmentNonBlocking(pos, length) == BytesSegment.NONE;
  }

  default long getDiskspace(int pos, int length) {
    return 0;
  }

  default boolean isInlined() {
    return false;
  }

  /**
   * Differing lengths return false before either segment is fetched, so no I/O happens. The same
   * instance, including two nulls, counts as equal, while a null against a segment does not.
   */
  default boolean contentEquals(
      int thisPos,
      int thisLength,
      BytesSegmentResource that,
      int thatPos,
      int thatLength) throws IOException {
    if (thisLength != thatLength) {
      return false;
    }

    BytesSegment thisSegment = this.getSegment(thisPos, thisLength);
    BytesSegment thatSegment = that.getSegment(thatPos, thatLength);
    if (thisSegment == thatSegment) {
      return true;
    }

    if (thisSegment == null) {
      return false;
    }

    if (thatSegment == null) {
      return false;
    }

    return ByteArrayUtils.equals(
        thisSegment.bytes, thisSegment.pos, thisSegment.length,
        thatSegment.bytes, thatSegment.pos, thatSegment.length);
  }

  /**
   * Result of {@link #compareStorage}.
   */
  enum CompareStorage {
    SAME_SEGMENT, SAME_FILE, DIFFERENT_FILE, DIFFERENT
  }

  /**
   * The default reports no shared storage.
   */
  default CompareStorage compareStorage(
      int thisPos,
      int thisLength,
      BytesSegmentResource that,
      int thatPos,
      int thatLength) throws IOException {
    return CompareStorage.DIFFERENT;
  }

  /**
   * Returns false without writing anything when no segment is available.
   */
  default boolean writeSegment(
      final int segmentPos, final int segmentLength, final BytesSegmentsOutput out)
      throws IOException {
    final BytesSegment segment = getSegment(segmentPos, segmentLength);
    if (segment == null) {
      return false;
    }
    out.write(segment.bytes, segment.pos, segment.length);
    return true;
  }

  /**
   * Returns if resource is float resource.
   */
  default boolean isFloatResource() {
    return false;
  }

  default boolean readFloats(float[] grid, boolean inverse) throws IOException {
    return false;
  }

  /**
   * The default starts nothing and returns 0.
   */
  default long loadInBackground(int pos, int length, int timeoutMs) {
    return 0;
  }

  default void openFileInBackground(int pos, int length) throws IOException {
    // Default does nothing.
  }

  /**
   * The default loads by fetching the segment and discarding the result.
   */
  default void load(int pos, int length) throws IOException {
    this.getSegment(pos, length);
  }
}
