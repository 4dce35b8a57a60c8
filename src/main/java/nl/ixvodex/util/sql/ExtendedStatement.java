/*
 * Narrows Statement so queries return ExtendedResultSet and close throws no SQLException, and
 * exposes the statement's SQL and ExtendedConnection.
 */
package nl.ixvodex.util.sql;

import java.sql.SQLException;
import java.sql.Statement;

public interface ExtendedStatement extends Statement {
    ExtendedResultSet executeQuery(String sql) throws SQLException;

    String getSql();

    ExtendedConnection getConnection();

    void close();
}
