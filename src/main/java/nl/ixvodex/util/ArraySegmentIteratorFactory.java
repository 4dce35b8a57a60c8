package nl.ixvodex.util;

/**
 * Creates a fresh {@link ArraySegmentIterator} over the same segments on every call, for
 * calculations that need more than one pass.
 */
@FunctionalInterface
public interface ArraySegmentIteratorFactory {
    ArraySegmentIterator create();
}
