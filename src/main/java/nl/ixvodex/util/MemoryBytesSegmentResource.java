/*
 * Joins several byte arrays into one position space, each array starting at the sum of the lengths
 * before it, and serves segments from memory. getSegment finds the array by binary search on those
 * start offsets.
 */
package nl.ixvodex.util;

import java.util.Arrays;

public final class MemoryBytesSegmentResource implements BytesSegmentResource {
    public static final Clasz<MemoryBytesSegmentResource> clasz = Clasz.get(MemoryBytesSegmentResource.class);

    private final int[] offsets;
    private final byte[][] arrays;

    public MemoryBytesSegmentResource(byte[][] arrays) {
        Arguments.require.notNullAndNotEmpty(arrays);
        this.arrays = ObjectUtils.unsafe(arrays);
        // offsets[i] is where arrays[i] starts; each array must be non-empty, as asserted, so the
        // offsets rise strictly. Example: lengths 10 and 5 give offsets [0, 10].
        offsets = new int[arrays.length];
        int offset = 0;
        for (int i = 0; i < arrays.length; i++) {
            offsets[i] = offset;
            assert arrays[i].length > 0;
            offset += arrays[i].length;
        }
    }

    @Override
    public boolean isInlined() {
        return false;
    }

    @Override
    public BytesSegment getSegment(int pos, int len) {
        // A non-zero len must start exactly at an array and span it whole. With len 0 pos may fall
        // inside an array: binarySearch returns -(insertion point) - 1, so -i - 2 is the array
        // containing pos. Example: offsets [0, 10] and pos 12 give -3, i = 1, 2 bytes into
        // arrays[1].
        int i = Arrays.binarySearch(offsets, pos);
        if (i < 0) {
            if (len != 0) {
                throw new IllegalArgumentException(String.format("pos %d not found", pos));
            }
            i = -i - 2;
        }

        byte[] bb = arrays[i];
        if (len != 0 && bb.length != len) {
            throw new IllegalArgumentException(String.format("length should equal %d instead of %d ", bb.length, len));
        }

        return new BytesSegment(bb, pos - offsets[i], len);
    }

    @Override
    public BytesSegment getSegmentNonBlocking(int pos, int len) {
        // The data is already in memory, so this just delegates to getSegment.
        return getSegment(pos, len);
    }

    public byte[][] getArrays() {
        return ObjectUtils.unsafe(arrays);
    }

    @Override
    public long getMemorySize() {
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
        return clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(offsets) + MemorySizeUtils.sizeOf(arrays);
    }
}
