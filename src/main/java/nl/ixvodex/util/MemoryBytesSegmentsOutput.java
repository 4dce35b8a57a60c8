/*
 * Collects written byte arrays as consecutive in-memory chunks and records where each chunk
 * starts, so a global offset can later be mapped back to its chunk. Writes append to two parallel
 * arrays that grow as needed. Close trims the chunk array to the chunks written and hands it to
 * the wrapper that getResource returns; if nothing was written, it sets the wrapper to null
 * instead.
 */
package nl.ixvodex.util;

import java.io.IOException;

public class MemoryBytesSegmentsOutput implements BytesSegmentsOutput, BytesSegmentResource {
    private static final Clasz<MemoryBytesSegmentsOutput> clasz = Clasz.get(MemoryBytesSegmentsOutput.class);
    private int pos = 0;
    private int idx = 0;
    private byte[][] arrays = Clasz.byteArrays.emptyArray();
    private int[] offsets = Clasz.ints.emptyArray();
    private BytesSegmentResourceWrapper resource = new BytesSegmentResourceWrapper(this);

    @Override
    public void write(byte[] bs) throws IOException {
        Arguments.require.notNullAndNotEmpty(bs);
        // offsets[i] is the total length of all earlier chunks, and empty writes are rejected, so
        // the offsets keep rising. For example, writes of 3 and 5 bytes give offsets 0 and 3 and a
        // size of 8.
        offsets = Clasz.ints.ensureCapacity(offsets, idx + 1);
        offsets[idx] = pos;
        pos += bs.length;
        arrays = Clasz.byteArrays.ensureCapacity(arrays, idx + 1);
        arrays[idx++] = bs;
    }

    @Override
    public BytesSegment getSegment(int offset, int length) {
        int idx = IntArrayUtils.binarySearch(offsets, 0, this.idx, offset);
        if (idx < 0) { // not found
            if (length != 0) throw new IllegalArgumentException(String.format("pos %d not found", offset));

            idx = -idx - 2;
        }

        byte[] a = arrays[idx];
        // A non-empty request must match exactly one whole chunk that was written, so for it
        // offset - offsets[idx] is zero.
        if (length != 0 && a.length != length) {
            throw new IllegalArgumentException(String.format("length should equal %d instead of %d ", a.length, length));

        }

        return new BytesSegment(a, offset - offsets[idx], length);
    }

    @Override
    public BytesSegment getSegmentNonBlocking(int offset, int length) {
        return getSegment(offset, length);
    }

    @Override
    public boolean isInlined() {
        return false;
    }

    @Override
    public int size() {
        return pos;
    }

    public void close() {
        if (arrays.length == 0) {
            resource = null;
            return;
        }

        resource.setResource(new MemoryBytesSegmentResource(Clasz.byteArrays.resizeArray(arrays, idx)));
    }

    /**
     * The chunks written so far; the resource wrapper is not counted, it refers back to this.
     */
    @Override
    public long getMemorySize() {
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
        return clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(offsets) + MemorySizeUtils.sizeOf(arrays);
    }

    @Override
    public BytesSegmentResourceWrapper getResource() {
        return resource;
    }
}
