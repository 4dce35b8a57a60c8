/*
 * Gives access to a named set of files, looked up by filename, that can be opened either as a line
 * reader or as a buffered stream. NONE is an empty instance whose exists always returns false and
 * whose two open methods throw FileNotFoundException, so callers can pass it where no directory is
 * available. Its close does nothing.
 */
package nl.ixvodex.util.io;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;

import nl.ixvodex.util.ObjectUtils;

public interface VirtualInputDir extends Closeable {
    VirtualInputDir NONE = ObjectUtils.ignoreCloseable(new VirtualInputDir() {
        @Override
        public String getName() {
            return "none";
        }

        @Override
        public boolean exists(String filename) {
            return false;
        }

        @Override
        public LineReader getReader(String filename) throws IOException {
            throw new FileNotFoundException(filename);
        }

        @Override
        public FastBufferedInputStream getInputStream(String filename) throws IOException {
            throw new FileNotFoundException(filename);
        }

        @Override
        public void close() {
        }

        @Override
        public String toString() {
            return "NONE";
        }
    });

    String getName();

    boolean exists(String filename);

    LineReader getReader(String filename) throws IOException;

    FastBufferedInputStream getInputStream(String filename) throws IOException;
}
