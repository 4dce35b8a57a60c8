package nl.ixvodex.util;

/**
 * Something that can be described using a 4 byte integer value.
 */

public interface VersionProvider {


    /**
     * The whole version must fit in one int.
     */
    int getVersion();
}
