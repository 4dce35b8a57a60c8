/*
 * Contract for parsing a stream, together with its path, into coverages that are handed to a
 * consumer.
 */
package nl.ixvodex.util.io;

import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.function.Consumer;

public interface TileParser {
    void parse(FastBufferedInputStream in, String path, Consumer<Coverage, Exception> coverageConsumer) throws Exception;
}
