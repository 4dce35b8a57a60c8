/*
 * Connection contract that narrows the JDBC statement factories to return extended statement
 * types. It adds access to the underlying driver connection, the owning data source, the creation
 * time and handle-based blob reads. close is redeclared without a checked exception, so callers
 * need not catch SQLException.
 */
package nl.ixvodex.util.sql;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

public interface ExtendedConnection extends Connection {
    Connection getNativeConnection();

    ExtendedPreparedStatement prepareStatement(String sql) throws SQLException;

    ExtendedPreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException;

    ExtendedStatement createStatement() throws SQLException;

    ExtendedStatement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException;

    ExtendedStatement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException;

    long getBlobSize(long blobHandle) throws SQLException;

    InputStream getBlobInputStream(long blobHandle) throws SQLException;

    ExtendedDataSource getDataSource();

    long getCreationTime();

    void close();
}
