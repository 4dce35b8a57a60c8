/*
 * Forwards each overridden BytesSegmentResource call to one inner resource, which setResource can
 * replace at any time. The constructor and setter reject another wrapper, so forwarding never goes
 * more than one level deep. Methods not overridden keep the interface defaults: getCellValue gives
 * positive infinity, and load reaches the inner resource through getSegment.
 */
package nl.ixvodex.util;

import java.io.IOException;

public final class BytesSegmentResourceWrapper implements BytesSegmentResource {
  public final static Clasz<BytesSegmentResourceWrapper> clasz =
      Clasz.get(BytesSegmentResourceWrapper.class);
  private BytesSegmentResource resource;

  public BytesSegmentResourceWrapper(final BytesSegmentResource resource) {
    // Rejecting a wrapper here stops wrappers from being nested, so each call passes through
    // exactly one hop.
    Arguments.require.notNull(resource).not((resource instanceof BytesSegmentResourceWrapper));
    this.resource = resource;
  }

  public void setResource(final BytesSegmentResource resource) {
    Arguments.require.notNull(resource).not((resource instanceof BytesSegmentResourceWrapper));
    this.resource = resource;
  }

  public BytesSegmentResource getResource() {
    return resource;
  }

  @Override
  public BytesSegment getSegment(final int pos, final int length) throws IOException {
    return resource.getSegment(pos, length);
  }

  @Override
  public BytesSegment getSegmentNonBlocking(final int pos, final int length) {
    return resource.getSegmentNonBlocking(pos, length);
  }

  @Override
  public boolean isLoadRequired(final int pos, final int length) {
    return resource.isLoadRequired(pos, length);
  }

  @Override
  public long getDiskspace(final int pos, final int length) {
    return resource.getDiskspace(pos, length);
  }

  @Override
  public boolean contentEquals(
      final int thisPos,
      final int thisLength,
      final BytesSegmentResource that,
      final int thatPos,
      final int thatLength) throws IOException {
    // The inner resource, not this wrapper, acts as the left-hand side of the comparison.
    return resource.contentEquals(thisPos, thisLength, that, thatPos, thatLength);
  }

  @Override
  public CompareStorage compareStorage(
      final int thisPos,
      final int thisLength,
      final BytesSegmentResource that,
      final int thatPos,
      final int thatLength) throws IOException {
    return resource.compareStorage(thisPos, thisLength, that, thatPos, thatLength);
  }

  @Override
  public boolean writeSegment(
      final int segmentPos, final int segmentLength, final BytesSegmentsOutput out)
      throws IOException {
    return resource.writeSegment(segmentPos, segmentLength, out);
  }

  @Override
  public long loadInBackground(int pos, int length, int timeoutMs) {
    return resource.loadInBackground(pos, length, timeoutMs);
  }

  @Override
  public boolean isInlined() {
    return resource.isInlined();
  }

  @Override
  public long getMemorySize() {
    // Returns 0 when MemorySizeUtils reports this wrapper as already counted; otherwise adds this
    // object's shallow size to the size the inner resource reports.
    if (MemorySizeUtils.isAlreadyCounted(this)) {
      return 0;
    }
    return clasz.getShallowMemorySize() + resource.getMemorySize();
  }
}
