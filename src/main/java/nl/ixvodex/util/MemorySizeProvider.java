/*
 * Implemented by objects that report their memory footprint in bytes.
 */
package nl.ixvodex.util;

public interface MemorySizeProvider {
    long getMemorySize();
}
