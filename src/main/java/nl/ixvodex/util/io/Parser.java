package nl.ixvodex.util.io;

/**
 * Marker interface for parsers of a specific header type.
 */
public interface Parser<H> {
}
