/*
 * Declares a PreparedStatement contract that adds name-based parameter setters alongside the
 * index-based JDBC ones. It also adds setters that take a byte array, a String or a long
 * millisecond count for BLOB, CLOB and timestamp parameters, plus read access to the SQL text.
 * executeQuery, getConnection and close are redeclared with narrower types, so callers stay within
 * the extended types without casts: a query yields an ExtendedResultSet and the connection is an
 * ExtendedConnection. How a parameter name maps to a position is left to each implementation,
 * because the interface fixes no such mapping.
 */
package nl.ixvodex.util.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public interface ExtendedPreparedStatement extends PreparedStatement {
    /**
     * Returns an int array of the same shape as PreparedStatement.executeBatch; when a batch is
     * actually sent is left to the implementation, so callers should not expect counts on every
     * call.
     */
    public int[] executeBatchWhenBufferFull() throws SQLException;

    /**
     * Overloads setBlob with a plain byte array, so callers need neither a Blob nor a stream; the
     * index is 1-based as in every PreparedStatement setter.
     */
    public void setBlob(int parameterIndex, byte[] bytes) throws SQLException;

    /**
     * String counterpart for CLOB parameters, sparing callers a Clob or a Reader.
     */
    public void setClob(int parameterIndex, String string) throws SQLException;

    public void setBlob(String parameterName, byte[] bytes) throws SQLException;

    public void setClob(String parameterName, String string) throws SQLException;

    /**
     * Takes the timestamp as a primitive long millisecond count instead of a Timestamp; since a
     * long cannot be null, a SQL NULL still goes through setNull.
     */
    public void setTimestamp(int parameterIndex, long millis) throws SQLException;

    public void setTimestamp(String parameterName, long millis) throws SQLException;

    /**
     * Both SQL accessors return plain Strings and declare no SQLException, unlike
     * Connection.nativeSQL, so they can be called for logging without a try block.
     */
    public String getSql();

    public String getNativeSql();

    /**
     * Covariant override of PreparedStatement.executeQuery: the same call returns an
     * ExtendedResultSet, which gives access to the fallback getters without a cast.
     */
    public ExtendedResultSet executeQuery() throws SQLException;

    /**
     * From here on each setter mirrors an index-based PreparedStatement setter but addresses the
     * parameter by name; sqlType takes java.sql.Types constants as in the index-based form.
     */
    public void setNull(String parameterName, int sqlType) throws SQLException;

    public void setBoolean(String parameterName, boolean b) throws SQLException;

    public void setByte(String parameterName, byte b) throws SQLException;

    public void setShort(String parameterName, short i2) throws SQLException;

    public void setInt(String parameterName, int i) throws SQLException;

    public void setLong(String parameterName, long l) throws SQLException;

    public void setFloat(String parameterName, float v) throws SQLException;

    public void setDouble(String parameterName, double v) throws SQLException;

    public void setBigDecimal(String parameterName, BigDecimal bigDecimal) throws SQLException;

    public void setString(String parameterName, String s) throws SQLException;

    public void setBytes(String parameterName, byte[] bytes) throws SQLException;

    public void setDate(String parameterName, Date date) throws SQLException;

    public void setTime(String parameterName, Time time) throws SQLException;

    public void setTimestamp(String parameterName, Timestamp timestamp) throws SQLException;

    public void setAsciiStream(String parameterName, InputStream inputStream, int i1) throws SQLException;

    public void setUnicodeStream(String parameterName, InputStream inputStream, int i) throws SQLException;

    public void setBinaryStream(String parameterName, InputStream inputStream, int i1) throws SQLException;

    public void setObject(String parameterName, Object o, int i1) throws SQLException;

    public void setObject(String parameterName, Object o) throws SQLException;

    public void setCharacterStream(String parameterName, Reader reader, int i) throws SQLException;

    public void setRef(String parameterName, Ref ref) throws SQLException;

    public void setBlob(String parameterName, Blob blob) throws SQLException;

    public void setClob(String parameterName, Clob clob) throws SQLException;

    public void setArray(String parameterName, Array array) throws SQLException;

    public void setDate(String parameterName, Date date, Calendar calendar) throws SQLException;

    public void setTime(String parameterName, Time time, Calendar calendar) throws SQLException;

    public void setTimestamp(String parameterName, Timestamp timestamp, Calendar calendar) throws SQLException;

    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException;

    public void setURL(String parameterName, URL url) throws SQLException;

    public void setRowId(String parameterName, RowId rowId) throws SQLException;

    public void setNString(String parameterName, String s) throws SQLException;

    public void setNCharacterStream(String parameterName, Reader reader, long len) throws SQLException;

    public void setNClob(String parameterName, NClob nClob) throws SQLException;

    public void setClob(String parameterName, Reader reader, long len) throws SQLException;

    public void setBlob(String parameterName, InputStream inputStream, long len) throws SQLException;

    public void setNClob(String parameterName, Reader reader, long len) throws SQLException;

    public void setSQLXML(String parameterName, SQLXML sqlxml) throws SQLException;

    /**
     * The two trailing ints follow the four-argument JDBC setObject: the first is the target SQL
     * type and the second the scale or length.
     */
    public void setObject(String parameterName, Object o, int i1, int i) throws SQLException;

    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException;

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException;

    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException;

    /**
     * Overloads without a length, matching the JDBC forms that read the stream until its end.
     */
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException;

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException;

    public void setCharacterStream(String parameterName, Reader reader) throws SQLException;

    public void setNCharacterStream(String parameterName, Reader reader) throws SQLException;

    public void setClob(String parameterName, Reader reader) throws SQLException;

    public void setBlob(String parameterName, InputStream inputStream) throws SQLException;

    public void setNClob(String parameterName, Reader reader) throws SQLException;

    /**
     * Narrows Statement.getConnection so the connection obtained here is an ExtendedConnection.
     */
    public ExtendedConnection getConnection() throws SQLException;

    /**
     * Redeclared without the SQLException of Statement.close, so close can go in a finally block
     * or try-with-resources without a catch.
     */
    @Override
    public void close();
}
