/*
 * Holds a byte array, a start position and a length as one value, with equality and hash taken
 * only from the bytes in that range. The array is stored without copying, so changes to it are
 * visible through the segment.
 */
package nl.ixvodex.util;

/**
 * BytesSegment is immutable and refers to a segment of a byte array.
 */
public final class BytesSegment implements None {
  public final static Clasz<BytesSegment> clasz = Clasz.get(BytesSegment.class);
  /**
   * isNone checks identity with this instance, so another zero-length segment equals NONE through
   * equals but still reports isNone false.
   */
  public static final BytesSegment NONE = new BytesSegment();

  public final byte[] bytes;
  public final int pos;
  public final int length;

  @NoneConstructor(ReferencesOtherNones.NO)
  private BytesSegment() {
    bytes = Clasz.bytes.emptyArray();
    pos = 0;
    length = 0;
  }

  public BytesSegment(final byte[] bytes) {
    Arguments.require.notNull(bytes);
    this.bytes = bytes;
    pos = 0;
    length = bytes.length;
  }

  public BytesSegment(final byte[] bytes, final int pos, final int length) {
    Arguments.require.notNullArrayWithValidPosLength(bytes, pos, length);
    this.bytes = bytes;
    this.pos = pos;
    this.length = length;
  }

  public int getPos() {
    return pos;
  }

  public int getLength() {
    return length;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return contentEquals((BytesSegment) o);
  }

  public boolean contentEquals(BytesSegment segment) {
    // Two segments over different arrays or offsets are equal when their ranges hold the same
    // bytes.
    return ByteArrayUtils.equals(bytes, pos, length, segment.bytes, segment.pos, segment.length);
  }

  @Override
  public int hashCode() {
    return ByteArrayUtils.hashCode(bytes, pos, length);
  }

  @Override
  public boolean isNone() {
    return this == NONE;
  }
}
