package nl.ixvodex.util.io;

import java.io.File;

/**
 * General file parser interface.
 *
 * @param <H> the type of the header
 */

public interface FileParser<H> extends Parser<H> {

    /**
     * Parses the specified file.
     *
     * @param file   the file to parse
     * @param header the header
     * @throws Exception if an I/O error occurs
     */
    void parse(File file, H header) throws Exception;

}
