/*
 * Declares the single-method contract for reading a TimeStep from a FastBufferedInputStream.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;

import nl.ixvodex.util.io.FastBufferedInputStream;

public interface TimeStepUnmarshaller {
   TimeStep unmarshal(FastBufferedInputStream in) throws IOException;
}
