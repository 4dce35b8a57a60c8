package nl.ixvodex.util.coverage;

import java.io.IOException;

import nl.ixvodex.util.io.FastBufferedInputStream;

/**
 * Interface for a geometry factory.
 *
 * @see GeometryType#getUnmarshaller
 */
public interface GeometryUnmarshaller {

	/**
	 * Reads one geometry from the stream and returns it.
	 */
	Geometry unmarshal(FastBufferedInputStream config) throws IOException;

}
