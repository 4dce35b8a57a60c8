/*
 * Maps integer text handles to strings: 0 means no text, handles at or below a fixed negative
 * threshold index an in-memory list of unsaved strings, and positive handles fall into one of
 * several registered byte resources. Each byte resource owns a contiguous handle range that begins
 * at its base offset. A resource text is read at the resource's start plus the handle's local
 * offset, in either a one-or-five byte prefixed Latin-1/UTF-8 format or, when start is -1, a
 * two-byte-length UTF-8 format. Handles may also be kept as raw float bits, with NaN meaning no
 * text. Copy methods translate handles between instances by registering the source's byte
 * resources here and shifting by the base difference, and freeUnusedResources drops resources no
 * handle array uses and rewrites the handles to the compacted ranges.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.BytesSegment;
import nl.ixvodex.util.BytesSegmentResource;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.IntSet;
import nl.ixvodex.util.LongSet;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.UniqueList;

public final class TimeSeriesTextResource implements Duplicable<TimeSeriesTextResource>, MemorySizeProvider {
  public static final Clasz<TimeSeriesTextResource> clasz = Clasz.get(TimeSeriesTextResource.class);

  /**
   * Handles at or below this value are unsaved strings; handle UNSAVED_OFFSET - i names list index
   * i, so -10,000,000 is index 0 and -10,000,003 is index 3.
   */
  private static final int UNSAVED_OFFSET = -10_000_000;

  /**
   * Created lazily by addUnsavedIfAbsent; null until the first non-blank string is added, and
   * again after clear.
   */
  private UniqueList<String> unsaved;
  /**
   * Sum of the sizes of strings newly added to unsaved; the copy methods and isEmpty take zero to
   * mean there are no unsaved strings.
   */
  private long unsavedMemorySize = 0;

  /**
   * Parallel arrays valid up to resourceCount: offsets holds each resource's first handle in
   * ascending order, the first being 1, and lengths its span, so resource i owns handles
   * offsets[i] to offsets[i] + lengths[i] - 1. Capacity may exceed resourceCount.
   */
  private int[] offsets;
  private BytesSegmentResource[] resources;
  /**
   * Byte position of each resource's text area; -1 selects the two-byte-length UTF-8 format, in
   * which the local offset alone is the read position.
   */
  private int[] starts;
  private int[] lengths;
  private int resourceCount = 0;

  public TimeSeriesTextResource() {
    unsaved = null;

    offsets = Clasz.ints.emptyArray();
    resources = BytesSegmentResource.clasz.emptyArray();
    starts = Clasz.ints.emptyArray();
    lengths = Clasz.ints.emptyArray();
    resourceCount = 0;
  }

  /**
   * Wraps a single resource whose handles start at 1.
   */
  public TimeSeriesTextResource(BytesSegmentResource resource, int start, int length) {
    unsaved = null;

    offsets = new int[]{1};
    resources = new BytesSegmentResource[]{resource};
    starts = new int[]{start};
    lengths = new int[]{length};
    resourceCount = 1;
  }

  /**
   * Takes the given arrays as they are; used by duplicate.
   */
  private TimeSeriesTextResource(UniqueList<String> unsaved, long unsavedMemorySize, int[] offsets, BytesSegmentResource[] resources, int[] starts, int[] lengths, int resourceCount) {
    this.unsaved = unsaved;
    this.unsavedMemorySize = unsavedMemorySize;
    this.offsets = offsets;
    this.resources = resources;
    this.starts = starts;
    this.lengths = lengths;
    this.resourceCount = resourceCount;
  }

  public TimeSeriesTextResource(UniqueList<String> unsaved) {
    this.unsaved = unsaved;

    offsets = Clasz.ints.emptyArray();
    resources = BytesSegmentResource.clasz.emptyArray();
    starts = Clasz.ints.emptyArray();
    lengths = Clasz.ints.emptyArray();
    resourceCount = 0;
  }

  public String getText(float f) {
    if (Float.isNaN(f))
      return null;
    return getText(Float.floatToRawIntBits(f));
  }

  /**
   * Returns null for handle 0; a positive handle is resolved to its resource and decoded there at
   * the local offset handle minus base.
   */
  public String getText(int offset) {
    if (offset == 0)
      return null;
    if (offset <= UNSAVED_OFFSET)
      return unsaved.get(-offset + UNSAVED_OFFSET);

    int iResource = getResourceIndex(offset);
    return createString(resources[iResource], starts[iResource], offset - offsets[iResource]);
  }

  /**
   * Measures the text in the prefixed format that toBytes produces, so unsaved strings and both
   * resource formats are sized alike.
   */
  int getByteCount(int offset) {
    if (offset == 0)
      return 0;
    if (offset <= UNSAVED_OFFSET)
      return getByteCount(unsaved.get(-offset + UNSAVED_OFFSET));

    int iResource = getResourceIndex(offset);
    return getByteCount(resources[iResource], starts[iResource], offset - offsets[iResource]);
  }

  /**
   * Disk bytes used by the text's range in its resource; zero for no text, for unsaved strings and
   * for texts inside an EmbeddedTextBytesSegment.
   */
  long getBytesSegmentDiskspace(int offset) {
    if (offset == 0)
      return 0;
    if (offset <= UNSAVED_OFFSET)
      return 0;

    int iResource = getResourceIndex(offset);
    BytesSegmentResource res = resources[iResource];
    if (res.getClass() == EmbeddedTextBytesSegment.class)
      return 0;

    int start = starts[iResource];
    assert start != -1;
    offset = offset - offsets[iResource];

    return res.getDiskspace(start + offset, getByteCount(res, start, offset));
  }

  /**
   * 64-bit hash of the text, 0 for no text; equals uses it to compare texts held in different
   * places.
   */
  long getLongHash(int offset) {
    if (offset == 0)
      return 0;
    if (offset <= UNSAVED_OFFSET)
      return getLongHash(unsaved.get(-offset + UNSAVED_OFFSET));

    int iResource = getResourceIndex(offset);
    return getLongHash(resources[iResource], starts[iResource], offset - offsets[iResource]);
  }

  /**
   * Encoded text as from toBytes; unsaved strings are encoded anew, while prefixed-format resource
   * texts come back as a view over the resource's bytes.
   */
  public BytesSegment getBytes(int offset) {
    if (offset == 0)
      return null;
    if (offset <= UNSAVED_OFFSET)
      return new BytesSegment(toBytes(unsaved.get(-offset - 10_000_000)));

    int iResource = getResourceIndex(offset);
    return getBytes(resources[iResource], starts[iResource], offset - offsets[iResource]);
  }

  /**
   * An exact base match returns that resource, otherwise the one before the insertion point: with
   * bases {1, 101}, handle 50 gives insertion point 1 and so resource 0. Handles below the first
   * base throw.
   */
  private int getResourceIndex(int offset) {
    int iResource = IntArrayUtils.binarySearch(offsets, 0, resourceCount, offset);
    if (iResource >= 0)
      return iResource;
    iResource = -(iResource + 1);
    if (iResource == 0)
      throw new RuntimeException(String.format("%d not found", offset));
    return iResource - 1;
  }

  float addUnsavedIfAbsentAsFloat(String s) {
    return toFloat(addUnsavedIfAbsent(s));
  }

  /**
   * Trims the string and returns 0 when nothing is left; otherwise returns the handle of the
   * existing or newly added entry, so index 2 gives -10,000,002.
   */
  int addUnsavedIfAbsent(String s) {
    s = TextUtils.trimToNull(s);
    if (s == null)
      return 0;
    UniqueList<String> unsavedStrings = this.unsaved;
    if (unsavedStrings == null)
      this.unsaved = unsavedStrings = Clasz.strings.newUniqueList();

    // A newly added string lands at the former size as index, so its size is counted only then.
    final int last = unsavedStrings.size();
    final int indexOf = unsavedStrings.internIndexOf(s);
    if (indexOf == last)
      unsavedMemorySize += MemorySizeUtils.sizeOf(s);

    return UNSAVED_OFFSET - indexOf;
  }

  /**
   * Translates a handle of referencedResource into one of this instance. Unsaved texts are copied
   * by value; resource texts register the same BytesSegmentResource here and keep their local
   * offset, so with source base 1, local base 201 and handle 40 the result is 201 + 40 - 1 = 240.
   */
  public int addIfAbsent(TimeSeriesTextResource referencedResource, final int iOffset) {
    if (iOffset == 0)
      return 0;
    if (iOffset <= UNSAVED_OFFSET)
      return addUnsavedIfAbsent(referencedResource.getText(iOffset));

    int iReferencedResource = referencedResource.getResourceIndex(iOffset);
    BytesSegmentResource resource = referencedResource.resources[iReferencedResource];
    int resourceOffset = referencedResource.offsets[iReferencedResource];
    int resourceStart = referencedResource.starts[iReferencedResource];
    int resourceLen = referencedResource.lengths[iReferencedResource];

    int offsetOfResource = addResourceAddIfAbsent(resource, resourceStart, resourceLen);

    return offsetOfResource + iOffset - resourceOffset;
  }

  /**
   * Returns the base of a resource already present by reference, even if start or len differ;
   * otherwise appends it after the last range, so after base 1 with length 100 the new base is
   * 101.
   */
  private int addResourceAddIfAbsent(BytesSegmentResource resource, int start, int len) {
    int iResource = ObjectArrayUtils.indexOfReference(resources, 0, resourceCount, resource);
    if (iResource != -1)
      return offsets[iResource];

    // Grows every parallel array so slot resourceCount exists in each before it is written.
    offsets = Clasz.ints.ensureCapacity(offsets, resourceCount + 1);
    resources = BytesSegmentResource.clasz.ensureCapacity(resources, resourceCount + 1);
    starts = Clasz.ints.ensureCapacity(starts, resourceCount + 1);
    lengths = Clasz.ints.ensureCapacity(lengths, resourceCount + 1);

    int offset = resourceCount == 0 ? 1 : offsets[resourceCount - 1] + lengths[resourceCount - 1];

    offsets[resourceCount] = offset;
    starts[resourceCount] = start;
    lengths[resourceCount] = len;
    resources[resourceCount] = resource;
    resourceCount++;

    return offset;
  }

  @Override
  public TimeSeriesTextResource duplicate() {
    return new TimeSeriesTextResource(
      unsaved == null ? null : unsaved.duplicate(),
      unsavedMemorySize,
      Clasz.ints.copyOfArrayRange(offsets, 0, resourceCount),
      BytesSegmentResource.clasz.copyOfArrayRange(resources, 0, resourceCount),
      Clasz.ints.copyOfArrayRange(starts, 0, resourceCount),
      Clasz.ints.copyOfArrayRange(lengths, 0, resourceCount),
      resourceCount
    );
  }

  /**
   * Resource references are nulled so they can be released, while the handle arrays keep their
   * capacity.
   */
  public void clear() {
    unsaved = null;
    unsavedMemorySize = 0;
    for (int i = 0, resourcesLength = resourceCount; i < resourcesLength; i++) {
      resources[i] = null;
    }
    resourceCount = 0;
  }

  /**
   * Turns float bits back into a handle; NaN gives 0, and the bits of +0.0 are rejected because 0
   * already means no text.
   */
  static int toInt(float f) {
    if (Float.isNaN(f))
      return 0;
    int i = Float.floatToRawIntBits(f);
    if (i == 0)
      throw new IllegalStateException("0 not allowed");
    return i;
  }

  static float toFloat(int i) {
    return i == 0 ? Float.NaN : Float.intBitsToFloat(i);
  }

  /**
   * Compares two texts given as float-encoded handles; a null array counts as no text.
   */
  public static boolean equals(TimeSeriesTextResource tr1, float[] text1, int offset1, TimeSeriesTextResource tr2, float[] text2, int offset2) {
    int iText1 = text1 == null ? 0 : toInt(text1[offset1]);
    int iText2 = text2 == null ? 0 : toInt(text2[offset2]);
    return equals(tr1, iText1, tr2, iText2);
  }

  public static boolean equals(TimeSeriesTextResource tr1, int[] text1, int offset1, TimeSeriesTextResource tr2, int[] text2, int offset2) {
    int iText1 = text1 == null ? 0 : text1[offset1];
    int iText2 = text2 == null ? 0 : text2[offset2];
    return equals(tr1, iText1, tr2, iText2);
  }

  /**
   * Two missing texts are equal and one missing is not; the same instance and handle is equal
   * without reading bytes. Otherwise two unsaved texts are compared as strings, and all other
   * pairs by 64-bit hash, so equal hashes count as equal texts.
   */
  public static boolean equals(TimeSeriesTextResource tr1, int iText1, TimeSeriesTextResource tr2, int iText2) {
    if (iText1 == 0 && iText2 == 0) return true;
    if (iText1 == 0 || iText2 == 0) return false;
    if (tr1 == tr2 && iText1 == iText2) return true;

    if (iText1 <= UNSAVED_OFFSET && iText2 <= UNSAVED_OFFSET) {
      String st1 = tr1.getText(iText1);
      String st2 = tr2.getText(iText2);
      return TextUtils.equals(st1, st2);
    } else if (iText1 > UNSAVED_OFFSET && iText2 > UNSAVED_OFFSET) {
      int iResource1 = tr1.getResourceIndex(iText1);
      int iResource2 = tr2.getResourceIndex(iText2);
      BytesSegmentResource r1 = tr1.resources[iResource1];
      BytesSegmentResource r2 = tr2.resources[iResource2];
      int s1 = tr1.starts[iResource1];
      int s2 = tr2.starts[iResource2];
      iText1 -= tr1.offsets[iResource1];
      iText2 -= tr2.offsets[iResource2];

      // This is an identity check on the byte resources. The same
      // resource with the same start and local offset is the same text.
      if (r1 == r2 && s1 == s2 && iText1 == iText2)
        return true;

      // Different resources or positions fall back to hashing the text bytes on both sides.
      long hash1 = getLongHash(r1, s1, iText1);
      long hash2 = getLongHash(r2, s2, iText2);

      return hash1 == hash2;
    } else {
      long hash1 = tr1.getLongHash(iText1);
      long hash2 = tr2.getLongHash(iText2);
      return hash1 == hash2;
    }
  }

  /**
   * Returns texts for the distinct non-zero handles found at positions iStart to iStart + iCount -
   * 1 of either array; either array may be null.
   */
  public String[] getUniqueStrings(int[] offsets1, float[] offsets2, int iStart, int iCount) {
    return getStrings(getUniqueValues(offsets1, offsets2, iStart, iCount));
  }

  /**
   * With several resources, one text can sit behind different handles, so a slot whose text hash
   * was already seen stays null; the array keeps one slot per handle.
   */
  private String[] getStrings(int[] iValues) {
    if (iValues.length == 0)
      return Clasz.strings.emptyArray();

    String[] result = new String[iValues.length];
    boolean useUniqueValues = resourceCount > 1 && iValues.length > 1;
    LongSet uniqueValues = useUniqueValues ? new LongSet() : null;
    for (int i = 0; i < result.length; i++) {
      int val = iValues[i];

      if (uniqueValues != null) {
        long hash = getLongHash(val);
        if (!uniqueValues.add(hash))
          continue;
      }

      String s = getText(val);
      result[i] = s;
    }

    return result;
  }

  /**
   * Gathers handles from both arrays into one set; an empty array comes back when neither holds a
   * non-zero handle.
   */
  private static int[] getUniqueValues(int[] v1, float[] v2, int iStart, int iCount) {
    IntSet uniqueValues = scan(v2, iStart, iCount, scan(v1, iStart, iCount, null));
    if (uniqueValues == null)
      return Clasz.ints.emptyArray();

    return uniqueValues.toArray();
  }

  /**
   * Adds the non-zero values, creating the set only when the first one appears, so the incoming
   * set, possibly null, is returned when there are none.
   */
  private static IntSet scan(int[] v, int iStart, int iCount, IntSet uniqueValues) {
    if (v == null)
      return uniqueValues;

    int iEnd = iStart + iCount;
    for (int i = iStart; i < iEnd; i++) {
      int val = v[i];
      if (val == 0)
        continue;
      if (uniqueValues == null)
        uniqueValues = new IntSet(10);
      uniqueValues.add(val);
    }
    return uniqueValues;
  }

  private static IntSet scan(float[] v, int iStart, int iCount, IntSet uniqueValues) {
    if (v == null)
      return uniqueValues;

    int iEnd = iStart + iCount;
    for (int i = iStart; i < iEnd; i++) {
      int val = toInt(v[i]);
      if (val == 0)
        continue;
      if (uniqueValues == null)
        uniqueValues = new IntSet(10);
      uniqueValues.add(val);
    }
    return uniqueValues;
  }

  /**
   * With start -1, an unsigned two-byte length precedes UTF-8 bytes. Otherwise a first byte below
   * 0xff is the Latin-1 length, and 0xff means a four-byte int follows that gives a Latin-1 length
   * when non-negative or a negated UTF-8 length.
   */
  private static String createString(BytesSegmentResource resource, int start, int offset) {
    try {
      if (start == -1) {
        BytesSegment bytes = resource.getSegment(offset, 0);
        int len = BinaryUtils.getUnsignedShort(bytes.bytes, bytes.pos);
        return IOUtils.toString(bytes.bytes, bytes.pos + 2, len, StandardCharsets.UTF_8);
      } else {
        BytesSegment bytes = resource.getSegment(start + offset, 0);

        int len = bytes.bytes[bytes.pos] & 0xff;
        if (len < 0xff)
          return IOUtils.toStringFromLatinBytes(bytes.bytes, bytes.pos + 1, len);
        len = BinaryUtils.getInt(bytes.bytes, bytes.pos + 1);
        if (len >= 0)
          return IOUtils.toStringFromLatinBytes(bytes.bytes, bytes.pos + 5, len);
        return IOUtils.toString(bytes.bytes, bytes.pos + 5, Math.abs(len), StandardCharsets.UTF_8);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * For the two-byte format, ASCII text shorter than 0xff maps to 1 + len, so 3 bytes give 4;
   * longer or non-ASCII text is decoded and re-encoded to measure it. The prefixed format reports
   * its own size, 1 + len or 5 + |len|.
   */
  private static int getByteCount(BytesSegmentResource resource, int start, int offset) {
    try {
      if (start == -1) {
        BytesSegment bytes = resource.getSegment(offset, 0);
        int len = BinaryUtils.getUnsignedShort(bytes.bytes, bytes.pos);
        if (len >= 0xff || !TextUtils.isAscii(bytes.bytes, bytes.pos + 2, len)) {
          String s = IOUtils.toString(bytes.bytes, bytes.pos + 2, len, StandardCharsets.UTF_8);
          return toBytes(s).length;
        } else {
          return 1 + len;
        }
      } else {
        BytesSegment bytes = resource.getSegment(start + offset, 0);

        int len = bytes.bytes[bytes.pos] & 0xff;
        if (len < 0xff)
          return 1 + len;

        len = BinaryUtils.getInt(bytes.bytes, bytes.pos + 1);
        return 5 + Math.abs(len);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Hashes the text bytes without their length prefix; non-ASCII text in the two-byte format is
   * decoded and hashed as a string, so it follows getLongHash(String).
   */
  private static long getLongHash(BytesSegmentResource resource, int start, int offset) {
    try {
      if (start == -1) {
        BytesSegment bytes = resource.getSegment(offset, 0);
        int len = BinaryUtils.getUnsignedShort(bytes.bytes, bytes.pos);
        if (TextUtils.isAscii(bytes.bytes, bytes.pos + 2, len)) {
          return getLongHash(bytes.bytes, bytes.pos + 2, len);
        } else {
          String text = IOUtils.toString(bytes.bytes, bytes.pos + 2, len, StandardCharsets.UTF_8);
          return getLongHash(text);
        }
      } else {
        BytesSegment bytes = resource.getSegment(start + offset, 0);

        int len = bytes.bytes[bytes.pos] & 0xff;
        if (len < 0xff)
          return getLongHash(bytes.bytes, bytes.pos + 1, len);

        len = BinaryUtils.getInt(bytes.bytes, bytes.pos + 1);
        return getLongHash(bytes.bytes, bytes.pos + 5, Math.abs(len));
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The prefixed format returns a view over the resource's bytes including the prefix; the
   * two-byte format is converted, copying short ASCII text behind a one-byte length.
   */
  private static BytesSegment getBytes(BytesSegmentResource resource, int start, int offset) {
    try {
      if (start == -1) {
        BytesSegment bytes = resource.getSegment(offset, 0);
        int len = BinaryUtils.getUnsignedShort(bytes.bytes, bytes.pos);
        if (len >= 0xff || !TextUtils.isAscii(bytes.bytes, bytes.pos + 2, len)) {
          String s = IOUtils.toString(bytes.bytes, bytes.pos + 2, len, StandardCharsets.UTF_8);
          return new BytesSegment(toBytes(s));
        } else {
          byte[] result = new byte[1 + len];
          result[0] = (byte) len;
          ByteArrayUtils.arraycopy(bytes.bytes, bytes.pos + 2, result, 1, len);
          return new BytesSegment(result);
        }
      } else {
        BytesSegment bytes = resource.getSegment(start + offset, 0);

        int len = bytes.bytes[bytes.pos] & 0xff;
        if (len < 0xff)
          return new BytesSegment(bytes.bytes, bytes.pos, 1 + len);

        len = BinaryUtils.getInt(bytes.bytes, bytes.pos + 1);
        return new BytesSegment(bytes.bytes, bytes.pos, 5 + Math.abs(len));
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Same size rule as toBytes: 1 + length for Latin text under 254 chars, 5 + length for longer
   * Latin text, and 5 + the UTF-8 byte count otherwise.
   */
  private static int getByteCount(String text) {
    boolean latin = TextUtils.isLatin(text);
    if (latin && text.length() < 254)
      return 1 + text.length();
    else if (latin)
      return 5 + text.length();
    else
      return 5 + text.getBytes(StandardCharsets.UTF_8).length;
  }

  // similar to String.hashCode, but with LongHash
  private static long getLongHash(byte[] bytes, int pos, int len) {
    // Multiply-by-31 polynomial over unsigned bytes from a fixed seed; a result of 0 is turned
    // into 1.
    long hash = 1125899906842597L;
    for (int i = pos, l = pos + len; i < l; i++) {
      hash = 31L * hash + (bytes[i] & 0xff);
    }
    if (hash == 0)
      hash = 1;

    return hash;
  }

  /**
   * Latin strings use TextUtils.hash64, others the byte hash over their UTF-8 encoding.
   */
  private static long getLongHash(String value) {
    if (TextUtils.isLatin(value)) {
      return TextUtils.hash64(value);
    } else {
      byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
      return getLongHash(bytes, 0, bytes.length);
    }
  }

  /**
   * Encodes in the prefixed format that createString reads: "abc" gives 4 bytes, 3 then the chars;
   * 300 Latin chars give 0xff, the int 300 and 300 bytes; non-Latin text stores the negated UTF-8
   * byte count.
   */
  public static byte[] toBytes(String value) {
    boolean latin = TextUtils.isLatin(value);
    if (latin && value.length() < 254) {
      byte[] result = new byte[1 + value.length()];
      result[0] = (byte) value.length();
      TextUtils.copyLatinBytes(value, 0, value.length(), result, 1);
      return result;
    } else if (latin) {
      byte[] result = new byte[5 + value.length()];
      result[0] = (byte) 0xff;
      BinaryUtils.putInt(result, 1, value.length());
      TextUtils.copyLatinBytes(value, 0, value.length(), result, 5);
      return result;
    } else {
      byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
      byte[] result = new byte[5 + bytes.length];
      result[0] = (byte) 0xff;
      BinaryUtils.putInt(result, 1, -bytes.length);
      ByteArrayUtils.arraycopy(bytes, 0, result, 5, bytes.length);
      return result;
    }
  }

  @Override
  public long getMemorySize() {
    // Returns 0 for an instance already counted, so an instance shared in one graph is summed
    // once.
    if (MemorySizeUtils.isAlreadyCounted(this))
      return 0;

    return clasz.getShallowMemorySize()
      + MemorySizeUtils.sizeOf(unsaved)
      + MemorySizeUtils.sizeOf(resources)
      + MemorySizeUtils.sizeOf(offsets)
      + MemorySizeUtils.sizeOf(starts)
      + MemorySizeUtils.sizeOf(lengths);
  }

  /**
   * Fills len handles of destinationOffsets from sourceOffset, starting at index destinationPos of
   * the source array. An absent or empty source clears the range to 0, and the same resource
   * copies handles unchanged. A source with one resource and an unsaved size of 0 registers that
   * resource once and shifts every non-zero handle by one amount; otherwise each handle is
   * translated on its own.
   */
  static void copyTextResource(final TimeSeriesTextResource sourceResource, int[] sourceOffset, TimeSeriesTextResource destinationResource, int destinationPos, final int[] destinationOffsets, int destinationOffset, int len) {
    if (sourceOffset == null || sourceResource == null || sourceResource.isEmpty()) {
      IntArrayUtils.clear(destinationOffsets, destinationOffset, len);
    } else if (sourceResource == destinationResource) {
      IntArrayUtils.arraycopy(sourceOffset, destinationPos, destinationOffsets, destinationOffset, len);
    } else if (sourceResource.resourceCount == 1 && sourceResource.unsavedMemorySize == 0) {
      int resourceOffset = sourceResource.offsets[0];
      int destinationResourceOffset = destinationResource.addResourceAddIfAbsent(sourceResource.resources[0], sourceResource.starts[0], sourceResource.lengths[0]);
      for (int i = 0; i < len; i++) {
        int iText = sourceOffset[destinationPos + i];
        destinationOffsets[destinationOffset + i] = iText == 0 ? 0 : destinationResourceOffset + iText - resourceOffset;
      }
    } else {
      for (int i = 0; i < len; i++) {
        copyTextResource(sourceResource, sourceOffset, destinationResource, destinationOffsets, destinationPos + i, destinationOffset + i);
      }
    }
  }

  /**
   * When both arrays are the same, the value stays as is; otherwise a non-zero handle is
   * translated into destinationResource through addIfAbsent.
   */
  static void copyTextResource(TimeSeriesTextResource sourceResource, int[] sourceOffsets, TimeSeriesTextResource destinationResource, final int[] destinationOffsets, int sourcePos, int destinationPos) {
    assert destinationResource != null;
    assert destinationOffsets != null;

    if (sourceOffsets == destinationOffsets) {
      destinationOffsets[destinationPos] = sourceOffsets[sourcePos];
    } else {
      int iText = sourceOffsets == null ? 0 : sourceOffsets[sourcePos];
      if (iText == 0)
        destinationOffsets[destinationPos] = 0;
      else
        destinationOffsets[destinationPos] = destinationResource.addIfAbsent(sourceResource, iText);
    }
  }

  /**
   * Float-bits variant of the range copy: NaN marks no text and is kept, and an empty source fills
   * the range with NaN.
   */
  static void copyTextResource(final TimeSeriesTextResource sourceResource, final float[] sourceValues, int sourcePos, TimeSeriesTextResource destinationResource, float[] destinationValues, int destinationPos, int len) {
    if (sourceValues == null || sourceResource == null || sourceResource.isEmpty()) {
      FloatArrayUtils.fill(destinationValues, destinationPos, len, Float.NaN);
    } else if (sourceResource == destinationResource) {
      FloatArrayUtils.arraycopy(sourceValues, sourcePos, destinationValues, destinationPos, len);
    } else if (sourceResource.resourceCount == 1 && sourceResource.unsavedMemorySize == 0) {
      int resourceOffset = sourceResource.offsets[0];
      int destinationResourceOffset = destinationResource.addResourceAddIfAbsent(sourceResource.resources[0], sourceResource.starts[0], sourceResource.lengths[0]);
      for (int i = 0; i < len; i++) {
        float textVal = sourceValues[sourcePos + i];
        destinationValues[destinationPos + i] = Float.isNaN(textVal) ? Float.NaN : toFloat(destinationResourceOffset + toInt(textVal) - resourceOffset);
      }
    } else {
      for (int i = 0; i < len; i++) {
        copyTextResource(sourceResource, sourceValues, destinationResource, sourcePos + i, destinationValues, destinationPos + i);
      }
    }
  }

  static void copyTextResource(TimeSeriesTextResource sourceResource, float[] sourceValues, TimeSeriesTextResource destinationResource, int sourcePos, final float[] destinationValues, int destinationPos) {
    assert destinationResource != null;
    assert destinationValues != null;

    if (sourceValues == destinationValues) {
      destinationValues[destinationPos] = sourceValues[sourcePos];
    } else {
      float textVal = sourceValues[sourcePos];
      if (Float.isNaN(textVal))
        destinationValues[destinationPos] = Float.NaN;
      else
        destinationValues[destinationPos] = toFloat(destinationResource.addIfAbsent(sourceResource, toInt(textVal)));
    }
  }

  long getUnsavedMemorySize() {
    return unsavedMemorySize;
  }

  /**
   * True when no resource is registered and no unsaved string size has been counted.
   */
  private boolean isEmpty() {
    return resourceCount == 0 && unsavedMemorySize == 0;
  }

  /**
   * Drops resources that no handle in values (only for TEXT arrays) or in offsets points to, gives
   * the kept ones contiguous ranges from 1 and rewrites both arrays. With bases {1, 101, 201},
   * lengths {100, 100, 50} and resource 1 unused, the kept bases become {1, 101} and handle 230
   * becomes 130.
   */
  void freeUnusedResources(TimeSeriesArray.Type type, float[] values, int[] offsets, int len) {
    if (resourceCount == 0) // nothing to do
      return;

    boolean[] usedResourceMask = new boolean[resourceCount];
    scanUsed(type, values, len, usedResourceMask);
    scanUsed(offsets, len, usedResourceMask);

    // compact keeps the old bases in the kept slots, so the shift steps can still look handles up
    // by their old values; the new bases are installed only after both arrays are rewritten.
    int[] newOffsets = compact(usedResourceMask);

    shiftOffsets(type, values, len, newOffsets);
    shiftOffsets(offsets, len, newOffsets);

    this.offsets = newOffsets;
  }

  /**
   * Marks each resource that a positive handle falls in, skipping zero and unsaved handles. The
   * last range found is remembered, so runs of handles in one resource avoid repeated binary
   * searches.
   */
  private void scanUsed(TimeSeriesArray.Type type, float[] values, int len, boolean[] used) {
    if (type != TimeSeriesArray.Type.TEXT)
      return;

    int resourceStart = -1;
    int resourceEndEx = -1;
    int iResource = -1;
    int[] resourceOffsets = this.offsets;
    int[] resourceLengths = this.lengths;

    for (int i = 0; i < len; i++) {
      int val = toInt(values[i]);
      if (val <= 0)
        continue;

      if (resourceStart > val || val >= resourceEndEx) {
        iResource = getResourceIndex(val);
        resourceStart = resourceOffsets[iResource];
        resourceEndEx = resourceStart + resourceLengths[iResource];

        used[iResource] = true;
      }
    }
  }

  /**
   * Same marking for plain int handles.
   */
  private void scanUsed(int[] offsets, int len, boolean[] used) {
    if (offsets == null)
      return;

    int resourceStart = -1;
    int resourceEndEx = -1;
    int iResource = -1;
    int[] resourceOffsets = this.offsets;
    int[] resourceLengths = this.lengths;

    for (int i = 0; i < len; i++) {
      int val = offsets[i];
      if (val <= 0)
        continue;

      if (resourceStart > val || val >= resourceEndEx) {
        iResource = getResourceIndex(val);
        resourceStart = resourceOffsets[iResource];
        resourceEndEx = resourceStart + resourceLengths[iResource];

        used[iResource] = true;
      }
    }
  }

  /**
   * Moves used entries to the front in their old order with their old bases, and returns their new
   * bases, each the previous one plus its length. Slots past the new count are nulled.
   */
  private int[] compact(boolean[] used) {
    BytesSegmentResource[] resources = this.resources;
    int[] offsets = this.offsets;
    int[] starts = this.starts;
    int[] lengths = this.lengths;

    int[] newOffsets = new int[offsets.length];
    int offset = 1;
    int iCompacted = 0;
    for (int iResource = 0, l = this.resourceCount; iResource < l; iResource++) {
      if (!used[iResource])
        continue;

      int elementLength = lengths[iResource];

      resources[iCompacted] = resources[iResource];
      starts[iCompacted] = starts[iResource];
      offsets[iCompacted] = offsets[iResource];
      lengths[iCompacted] = elementLength;
      newOffsets[iCompacted] = offset;

      offset += elementLength;
      iCompacted++;
    }
    Arrays.fill(resources, iCompacted, this.resourceCount, null);
    this.resourceCount = iCompacted;
    return newOffsets;
  }

  /**
   * Adds to each positive handle the difference between its resource's new and old base, found by
   * searching the old bases; the cached range spares searches for consecutive handles in one
   * resource.
   */
  private void shiftOffsets(TimeSeriesArray.Type type, float[] values, int len, int[] newOffsets) {
    if (type != TimeSeriesArray.Type.TEXT)
      return;

    int resourceStart = -1;
    int resourceEndEx = -1;
    int iResourceShift = 0;
    int[] resourceOffsets = this.offsets;
    int[] resourceLengths = this.lengths;

    for (int i = 0; i < len; i++) {
      int val = toInt(values[i]);
      if (val <= 0)
        continue;

      if (val < resourceStart || val >= resourceEndEx) {
        int iResource = getResourceIndex(val);
        resourceStart = resourceOffsets[iResource];
        resourceEndEx = resourceStart + resourceLengths[iResource];
        iResourceShift = newOffsets[iResource] - resourceOffsets[iResource];
      }

      val += iResourceShift;
      values[i] = toFloat(val);
    }
  }

  /**
   * Int-array counterpart of the float shift.
   */
  private void shiftOffsets(int[] offsets, int len, int[] newOffsets) {
    if (offsets == null)
      return;

    int resourceStart = -1;
    int resourceEndEx = -1;
    int iResourceShift = 0;
    int[] resourceOffsets = this.offsets;
    int[] resourceLengths = this.lengths;

    for (int i = 0; i < len; i++) {
      int val = offsets[i];
      if (val <= 0)
        continue;

      if (val < resourceStart || val >= resourceEndEx) {
        int iResource = getResourceIndex(val);
        resourceStart = resourceOffsets[iResource];
        resourceEndEx = resourceStart + resourceLengths[iResource];
        iResourceShift = newOffsets[iResource] - resourceOffsets[iResource];
      }

      val += iResourceShift;
      offsets[i] = val;
    }
  }
}
