/*
 * Extends the JDBC ResultSet with column getters that take a fallback value, timestamp access as
 * long milliseconds, and BLOB handle and size lookups. It also adds a byte counter and an error
 * hook. getStatement and close are redeclared to return the extended statement type and to throw
 * no checked exception.
 */
package nl.ixvodex.util.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ExtendedResultSet extends ResultSet {

    public void updateTimestamp(int columnIndex, long millis) throws SQLException;

    public void updateTimestamp(String columnLabel, long millis) throws SQLException;

    /**
     * Returns a primitive long, so a SQL NULL cannot surface as null through this result.
     */
    public long getTimeStampAsMillis(final int columnIndex) throws SQLException;

    public long getTimeStampAsMillis(final int columnIndex, final long defaultValue) throws SQLException;

    public long getTimeStampAsMillis(final String columnLabel) throws SQLException;

    public long getTimeStampAsMillis(final String columnLabel, final long defaultValue) throws SQLException;

    /**
     * Each typed getter below pairs a column label or 1-based index with an extra argument of the
     * same primitive type as its result.
     */
    public byte getByte(final String columnLabel, final byte defaultValue) throws SQLException;

    public byte getByte(final int columnIndex, final byte defaultValue) throws SQLException;

    public short getShort(final String columnLabel, final short defaultValue) throws SQLException;

    public short getShort(final int columnIndex, final short defaultValue) throws SQLException;

    public int getInt(final String columnLabel, final int defaultValue) throws SQLException;

    public int getInt(final int columnIndex, final int defaultValue) throws SQLException;

    public long getLong(final String columnLabel, final long defaultValue) throws SQLException;

    public long getLong(final int columnIndex, final long defaultValue) throws SQLException;

    public float getFloat(final String columnLabel, final float defaultValue) throws SQLException;

    public float getFloat(final int columnIndex, final float defaultValue) throws SQLException;

    public double getDouble(final String columnLabel, final double defaultValue) throws SQLException;

    public double getDouble(final int columnIndex, final double defaultValue) throws SQLException;

    /**
     * The handle and size lookups below return long values, not Blob objects, and can throw
     * SQLException like the column getters.
     */
    public boolean isBlobHandleSupported() throws SQLException;

    public long getBlobHandle(final int columnIndex) throws SQLException;

    public long getBlobHandle(final String columnLabel) throws SQLException;

    public long getBlobSize(final int columnIndex) throws SQLException;

    public long getBlobSize(final String columnLabel) throws SQLException;

    /**
     * Accepts any Throwable and declares no checked exception, so it can be called from inside a
     * catch block without further handling.
     */
    public void error(final Throwable e);

    /**
     * Returned as a long, so the count is not capped at Integer.MAX_VALUE bytes.
     */
    public long getBytesRead();

    /**
     * Narrows ResultSet.getStatement to ExtendedStatement and drops its SQLException.
     */
    public ExtendedStatement getStatement();

    /**
     * Redeclared without SQLException, so closing needs no catch in try-with-resources.
     */
    @Override
    public void close();
}
