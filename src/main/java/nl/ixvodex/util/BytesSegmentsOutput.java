package nl.ixvodex.util;

import java.io.IOException;

/**
 * Sink for byte segments. Only write(byte[]) has to be implemented.
 */
public interface BytesSegmentsOutput {
	void write(final byte[] bytes) throws IOException;

	default void write(final byte[] bytes, final int pos, final int length) throws IOException {
		// Copies the range into a new array so implementations only handle whole arrays. A zero
		// length passes the shared empty array.
		write(Clasz.bytes.copyOfArrayRange(bytes, pos, length));
	}

	default void write(final BytesSegment segment) throws IOException {
		write(Clasz.bytes.copyOfArrayRange(segment.bytes, segment.pos, segment.length));
	}

	/**
	 * @return true if this output supports direct access to bytes without the need to copy arrays
	 */
	default boolean isInlined() {return true;}

	/**
	 * @return size of this output, -1 if not supported
	 */
	default int size() {return -1; }

	/**
	 * @return resource related to this output
	 */
	default BytesSegmentResource getResource() {return null; }
}
