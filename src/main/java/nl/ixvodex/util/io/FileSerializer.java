package nl.ixvodex.util.io;

import java.io.File;

/**
 * General file serializer interface.
 *
 * @param <C> the type of the config
 */

public interface FileSerializer<C> extends Serializer<C> {

    /**
     * Serializes the contents of a config to a file.
     *
     * @param config  the configuration data and write parameters
     * @param toFile  the file to write to
     * @throws Exception if an I/O error occurs
     */
    void serialize(C config, File toFile) throws Exception;

}
