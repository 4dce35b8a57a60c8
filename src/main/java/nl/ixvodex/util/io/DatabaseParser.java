package nl.ixvodex.util.io;

import java.sql.Connection;

/**
 * General database parser interface.
 *
 * @param <H> the type of the header
 */

public interface DatabaseParser<H> extends Parser<H> {

    /**
     * Parses from the specified database connection.
     *
     * @param connection  the database connection
     * @param header      the header
     * @throws Exception if an error occurs
     */
    void parse(Connection connection, H header) throws Exception;

}
