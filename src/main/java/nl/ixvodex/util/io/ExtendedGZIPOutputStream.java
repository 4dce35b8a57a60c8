/*
 * A GZIP output stream whose deflater level and strategy are set at construction. Its array write
 * consumes all input before returning and refuses data once the deflater has finished.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class ExtendedGZIPOutputStream extends GZIPOutputStream {

	public ExtendedGZIPOutputStream(final OutputStream out, final int size, final int level) throws IOException {
		this(out, size, level, Deflater.DEFAULT_STRATEGY);
	}

	public ExtendedGZIPOutputStream(final OutputStream out, final int size, final int level, final int strategy) throws IOException {
		super(out, size);
		def.setLevel(level);
		def.setStrategy(strategy);
	}

	// Rejects writes after the deflater has finished; zero-length writes are ignored
	@SuppressWarnings({"ConstantConditions", "ErrorNotRethrown", "NestedAssignment"})
	@Override
	public final void write(final byte[] b, final int off, final int len) throws IOException {
		if (def.finished()) throw new IOException("write beyond end of stream");
		// ORing the values sets the sign bit if any of them is negative, including an overflowed
		// off + len. E.g. off 5 and len 10 on a 12-byte array give 12 - 15 = -3 and throw.
		if ((off | len | (off + len) | (b.length - (off + len))) < 0) throw new IndexOutOfBoundsException();
		if (len == 0) return;
		if (!def.finished()) {
			def.setInput(b, off, len);
			while (!def.needsInput())
				deflate();
		}
		// The checksum covers the uncompressed bytes, which is what the GZIP trailer records.
		crc.update(b, off, len);
	}

}
