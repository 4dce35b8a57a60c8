package nl.ixvodex.util;

/**
 * An {@link AutoCloseable} whose {@link #close()} method does not throw checked exceptions.
 *
 * @see java.io.Closeable
 * @see AutoCloseable
 */
public interface UncheckedAutoCloseable extends AutoCloseable {
    /** {@inheritDoc} */
    @Override
    void close();  
}
