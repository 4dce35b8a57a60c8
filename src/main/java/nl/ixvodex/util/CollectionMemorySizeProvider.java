/*
 * Extends MemorySizeProvider, requiring implementers to report size and maximum elements per
 * bucket.
 */
package nl.ixvodex.util;

public interface CollectionMemorySizeProvider extends MemorySizeProvider {

    int size();

    int getMaxElementsPerBucket();
}
