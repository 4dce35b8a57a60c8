package nl.ixvodex.util.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Write access to named files in a directory-like target. Closing it closes the streams still
 * open.
 */
public interface VirtualOutputDir extends Closeable {

    String getName();

    LineWriter getWriter(String filename) throws IOException;

    FastBufferedOutputStream getOutputStream(String filename) throws IOException;

    void delete(String filename) throws IOException;
}
