/*
 * Exposes a fixed in-memory byte array as a BytesSegmentResource, handing out segments that point
 * into that array by offset and length. Both segment getters do the same thing, since nothing here
 * waits on I/O.
 */
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.BytesSegment;
import nl.ixvodex.util.BytesSegmentResource;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectUtils;

public final class EmbeddedTextBytesSegment implements BytesSegmentResource {
    public static final Clasz<EmbeddedTextBytesSegment> clasz = Clasz.get(EmbeddedTextBytesSegment.class);

    private final byte[] bytes;

	EmbeddedTextBytesSegment(byte[] bytes) {
        // A null or empty array is rejected here, so every segment refers to at least one byte of
        // storage.
        Arguments.require.notNullAndNotEmpty(bytes);
		this.bytes = ObjectUtils.unsafe(bytes);
	}

    public BytesSegment getSegment(int offset, int length) {
        return new BytesSegment(bytes, offset, length);
    }

    public BytesSegment getSegmentNonBlocking(int offset, int length) {
        return new BytesSegment(bytes, offset, length);
    }

    /**
     * Returns 0 when MemorySizeUtils has already counted this object, so an instance reachable
     * from several owners adds its shallow size plus the byte array only once.
     */
    public long getMemorySize() {
        if(MemorySizeUtils.isAlreadyCounted(this)) return 0;
        return clasz.getShallowMemorySize()
            + MemorySizeUtils.sizeOf(bytes);
    }

}
