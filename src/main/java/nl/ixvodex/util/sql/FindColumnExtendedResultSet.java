/*
 * Turns column-name calls on an ExtendedResultSet into column-index calls, and holds no state of
 * its own. Each method takes one path: findColumn resolves the name to an int, then overload
 * resolution sends the other arguments unchanged to the int-first method of the same name. Because
 * findColumn runs first, a name it rejects stops the call before any read or update reaches the
 * row. The set covers the standard JDBC getters and updaters and the extended ones, such as the
 * default-value getters, timestamp-as-millis access and blob handle and size. Cursor position and
 * update rules stay with the index-based methods.
 */
package nl.ixvodex.util.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Every by-name accessor here looks up the column with findColumn and then calls the overload that
 * takes a column index. A subclass therefore only has to implement findColumn and the index-based
 * methods. Most by-name methods are final, so the name-to-index lookup cannot be bypassed in one
 * place and kept in another. Each call does its own lookup, so code that reads many rows may do
 * better to resolve the index once.
 */
abstract public class FindColumnExtendedResultSet implements ExtendedResultSet {

    public final void updateLong(String columnName, long x) throws SQLException {
        // If findColumn throws, updateLong(int, long) is never reached, so that call writes
        // nothing to the row.
        this.updateLong(findColumn(columnName), x);
    }

    public final boolean getBoolean(String columnName) throws SQLException {
        // Whatever the index method returns for a SQL NULL is returned here as is; this method
        // adds no null handling of its own.
        return this.getBoolean(findColumn(columnName));
    }

    /**
     * Not final, unlike most of its neighbours, so a subclass may override this by-name lookup.
     */
    public Ref getRef(String colName) throws SQLException {
        // Written without the this qualifier, but it still binds to getRef(int) because findColumn
        // yields an int. An override that stops calling findColumn would treat names differently
        // from the final neighbours.
        return getRef(findColumn(colName));
    }


    public final Date getDate(String columnName) throws SQLException {
        return this.getDate(findColumn(columnName));
    }

    /**
     * The Calendar, null or not, is passed on untouched for the index method to apply; the name is
     * resolved exactly as in the one-argument form.
     */
    public final Date getDate(String columnName, Calendar cal) throws SQLException {
        return this.getDate(findColumn(columnName), cal);
    }

    public final void updateFloat(String columnName, float x) throws SQLException {
        // x stays a float, so this binds to updateFloat(int, float) and not to a double overload.
        this.updateFloat(findColumn(columnName), x);
    }

    /**
     * The int length picks the int-length index overload, while the long-length version further
     * down reaches a different index method, so a subclass needs both.
     */
    public final void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException {
        this.updateBinaryStream(findColumn(columnName), x, length);
    }

    public final long getLong(String columnName) throws SQLException {
        return this.getLong(findColumn(columnName));
    }

    public final void updateRef(String columnName, Ref x) throws SQLException {
        this.updateRef(findColumn(columnName), x);
    }

    public final void updateByte(String columnName, byte x) throws SQLException {
        this.updateByte(findColumn(columnName), x);
    }

    public final Reader getCharacterStream(String columnName) throws SQLException {
        // The Reader comes straight from getCharacterStream(int); this method neither wraps it nor
        // closes it.
        return this.getCharacterStream(findColumn(columnName));
    }

    /**
     * As with the binary variant, the int length selects the older index overload, and the stream
     * is handed on without being read here.
     */
    public final void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException {
        this.updateAsciiStream(findColumn(columnName), x, length);
    }

    public final void updateDate(String columnName, Date x) throws SQLException {
        this.updateDate(findColumn(columnName), x);
    }

    public final InputStream getBinaryStream(String columnName) throws SQLException {
        return this.getBinaryStream(findColumn(columnName));
    }

    public final Time getTime(String columnName) throws SQLException {
        return this.getTime(findColumn(columnName));
    }

    public final Time getTime(String columnName, Calendar cal) throws SQLException {
        return this.getTime(findColumn(columnName), cal);
    }

    public final void updateBytes(String columnName, byte[] x) throws SQLException {
        this.updateBytes(findColumn(columnName), x);
    }

    public final Timestamp getTimestamp(String columnName) throws SQLException {
        return this.getTimestamp(findColumn(columnName));
    }

    public final void updateBoolean(String columnName, boolean x) throws SQLException {
        this.updateBoolean(findColumn(columnName), x);
    }

    public final void updateDouble(String columnName, double x) throws SQLException {
        this.updateDouble(findColumn(columnName), x);
    }

    public final BigDecimal getBigDecimal(String columnName) throws SQLException {
        return this.getBigDecimal(findColumn(columnName));
    }

    /**
     * The int scale reaches getBigDecimal(int, int), the scale form that the JDBC ResultSet
     * interface marks as deprecated.
     */
    public final BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        return this.getBigDecimal(findColumn(columnName), scale);
    }

    public final short getShort(String columnName) throws SQLException {
        return this.getShort(findColumn(columnName));
    }

    public final void updateInt(String columnName, int x) throws SQLException {
        this.updateInt(findColumn(columnName), x);
    }

    public final void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException {
        this.updateCharacterStream(findColumn(columnName), reader, length);
    }

    /**
     * Like getRef, this omits this yet still reaches getBlob(int), but unlike getRef it is final.
     */
    public final Blob getBlob(String colName) throws SQLException {
        return getBlob(findColumn(colName));
    }

    public final void updateTime(String columnName, Time x) throws SQLException {
        this.updateTime(findColumn(columnName), x);
    }

    public final void updateArray(String columnName, Array x) throws SQLException {
        this.updateArray(findColumn(columnName), x);
    }

    /**
     * The annotation makes the compiler check that this signature matches one in a supertype; the
     * lookup is the same as in the unannotated methods.
     */
    @Override
    public final RowId getRowId(final String columnLabel) throws SQLException {
        return getRowId(findColumn(columnLabel));
    }

    @Override
    public final void updateRowId(final String columnLabel, final RowId x) throws SQLException {
        updateRowId(findColumn(columnLabel), x);
    }

    public final void updateObject(String columnName, Object x) throws SQLException {
        this.updateObject(findColumn(columnName), x);
    }

    /**
     * The scale is forwarded as the third argument to updateObject(int, Object, int) and is not
     * applied here.
     */
    public final void updateObject(String columnName, Object x, int scale) throws SQLException {
        this.updateObject(findColumn(columnName), x, scale);
    }

    public final void updateNull(String columnName) throws SQLException {
        // With no value argument, resolving the name is the only work done before updateNull(int)
        // is called.
        this.updateNull(findColumn(columnName));
    }

    public final Clob getClob(String colName) throws SQLException {
        return getClob(findColumn(colName));
    }

    public final void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
        this.updateBigDecimal(findColumn(columnName), x);
    }

    public final int getInt(String columnName) throws SQLException {
        return this.getInt(findColumn(columnName));
    }

    public final void updateBlob(String columnName, Blob x) throws SQLException {
        this.updateBlob(findColumn(columnName), x);
    }

    public final Array getArray(String columnName) throws SQLException {
        return this.getArray(findColumn(columnName));
    }

    /**
     * This one-argument form and the overload below with a byte default reach different index
     * methods, so their SQL NULL handling may differ.
     */
    public final byte getByte(String columnName) throws SQLException {
        return this.getByte(findColumn(columnName));
    }

    /**
     * The default only replaces the column's value. An unknown column name is still handled by
     * findColumn, which raises its own SQLException.
     */
    public final byte getByte(String columnName, byte defaultValue) throws SQLException {
        // defaultValue must already be a byte: getByte("x", 0) does not compile, because the int
        // literal 0 is not narrowed in a method call, so callers write (byte) 0.
        return this.getByte(findColumn(columnName), defaultValue);
    }

    /**
     * Same rule as the byte overload: the default covers the value, not a column name that cannot
     * be found.
     */
    public final float getFloat(String columnName, float defaultValue) throws SQLException {
        // getFloat("price", 1.5f) forwards 1.5f, while a double literal such as 1.5 would not
        // match this overload without the f suffix.
        return this.getFloat(findColumn(columnName), defaultValue);
    }

    public final InputStream getAsciiStream(String columnName) throws SQLException {
        return this.getAsciiStream(findColumn(columnName));
    }


    public final double getDouble(String columnName) throws SQLException {
        return this.getDouble(findColumn(columnName));
    }

    /**
     * Takes the timestamp as a long. It goes to the index-based long overload, not to the
     * Timestamp overload further down.
     */
    public final void updateTimestamp(String columnName, long time) throws SQLException {
        updateTimestamp(findColumn(columnName), time);
    }

    /**
     * Reads the timestamp as a long through the index-based method, so callers skip creating a
     * Timestamp object.
     */
    public final long getTimeStampAsMillis(String columnName) throws SQLException {
        return getTimeStampAsMillis(findColumn(columnName));
    }

    /**
     * defaultTime is passed through unchanged. What counts as "no value" is decided by the
     * index-based overload.
     */
    public final long getTimeStampAsMillis(String columnName, long defaultTime) throws SQLException {
        return getTimeStampAsMillis(findColumn(columnName), defaultTime);
    }

    /**
     * As with byte, a plain 0 is an int and does not narrow to short in a call, so getShort("n",
     * (short) 0) is required.
     */
    public final short getShort(String columnName, short defaultValue) throws SQLException {
        return getShort(findColumn(columnName), defaultValue);
    }

    public final int getInt(String columnName, int defaultValue) throws SQLException {
        // getInt("qty", 0) resolves the column, then getInt(int, int) alone decides whether 0 or
        // the stored value comes back.
        return getInt(findColumn(columnName), defaultValue);
    }

    /**
     * An int literal widens to long, so getLong("id", 0) compiles and reaches getLong(int, long)
     * with 0L.
     */
    public final long getLong(String columnName, long defaultValue) throws SQLException {
        return getLong(findColumn(columnName), defaultValue);
    }

    public final double getDouble(String columnName, double defaultValue) throws SQLException {
        // An int or float argument widens to double, so getDouble("rate", 0) reaches
        // getDouble(int, double) with 0.0.
        return this.getDouble(findColumn(columnName), defaultValue);
    }

    /**
     * Same column resolution as the long variant. Only the value type differs.
     */
    public final void updateTimestamp(String columnName, Timestamp x) throws SQLException {
        this.updateTimestamp(findColumn(columnName), x);
    }

    public final void updateClob(String columnName, Clob x) throws SQLException {
        this.updateClob(findColumn(columnName), x);
    }

    /**
     * getUnicodeStream is deprecated in the JDBC ResultSet interface. This only forwards to
     * getUnicodeStream(int), which sets the stream's format.
     */
    public final InputStream getUnicodeStream(String columnName) throws SQLException {
        return this.getUnicodeStream(findColumn(columnName));
    }

    public final byte[] getBytes(String columnName) throws SQLException {
        return this.getBytes(findColumn(columnName));
    }

    public final void updateString(String columnName, String x) throws SQLException {
        // A null string is forwarded as is; this method does not turn it into an updateNull call.
        this.updateString(findColumn(columnName), x);
    }


    /**
     * Also not final, so a subclass may replace this lookup. The getFloat overload with a default
     * value stays final.
     */
    public float getFloat(String columnName) throws SQLException {
        return this.getFloat(findColumn(columnName));
    }

    public final Object getObject(String columnName) throws SQLException {
        // The Object from the index method is returned untouched, with no type mapping at this
        // level.
        return this.getObject(findColumn(columnName));
    }

    public final Object getObject(String colName, Map<String, Class<?>> map) throws SQLException {
        // The type map goes unchanged to getObject(int, Map), which decides what a null or empty
        // map means.
        return getObject(findColumn(colName), map);
    }

    public final void updateShort(String columnName, short x) throws SQLException {
        this.updateShort(findColumn(columnName), x);
    }

    public final String getString(String columnName) throws SQLException {
        return this.getString(findColumn(columnName));
    }

    /**
     * The handle and size come from the index-based methods of ExtendedResultSet. This method only
     * resolves the column name.
     */
    public final long getBlobHandle(String columnName) throws SQLException {
        return this.getBlobHandle(findColumn(columnName));
    }

    public final long getBlobSize(String columnName) throws SQLException {
        // Reading both the handle and the size of one column by name runs findColumn twice.
        return this.getBlobSize(findColumn(columnName));
    }

    public final void updateNString(String columnLabel, String nString) throws SQLException {
        // The N methods call their parameter columnLabel instead of columnName, but the label goes
        // through the same findColumn call.
        this.updateNString(findColumn(columnLabel), nString);
    }

    public final void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        this.updateNClob(findColumn(columnLabel), nClob);
    }

    public final NClob getNClob(String columnLabel) throws SQLException {
        return this.getNClob(findColumn(columnLabel));
    }

    public final SQLXML getSQLXML(String columnLabel) throws SQLException {
        return this.getSQLXML(findColumn(columnLabel));
    }

    public final void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        this.updateSQLXML(findColumn(columnLabel), xmlObject);
    }

    public final String getNString(String columnLabel) throws SQLException {
        return this.getNString(findColumn(columnLabel));
    }

    public final Reader getNCharacterStream(String columnLabel) throws SQLException {
        return this.getNCharacterStream(findColumn(columnLabel));
    }

    /**
     * This and the following long-length or length-less stream updates match the newer JDBC
     * signatures. The int-length versions above stay for the older ones. All of them resolve the
     * label the same way.
     */
    public final void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        this.updateNCharacterStream(findColumn(columnLabel), reader, length);
    }

    public final void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        this.updateBinaryStream(findColumn(columnLabel), x, length);
    }

    public final void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        this.updateCharacterStream(findColumn(columnLabel), reader, length);
    }

    public final void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        this.updateBlob(findColumn(columnLabel), inputStream, length);
    }

    public final void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        this.updateClob(findColumn(columnLabel), reader, length);
    }

    public final void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        this.updateNClob(findColumn(columnLabel), reader, length);
    }

    public final void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        // The length-less overloads forward only the stream, so they reach index methods without a
        // length argument rather than supplying a default length.
        this.updateNCharacterStream(findColumn(columnLabel), reader);
    }

    public final void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        this.updateAsciiStream(findColumn(columnLabel), x);
    }

    public final void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        this.updateBinaryStream(findColumn(columnLabel), x);
    }

    public final void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        this.updateCharacterStream(findColumn(columnLabel), reader);
    }

    public final void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        // Although it sits after the length-less ones, this long-length variant binds to the
        // long-length index overload, like updateBinaryStream with a long length.
        this.updateAsciiStream(findColumn(columnLabel), x, length);
    }

    public final void updateClob(String columnLabel, Reader reader) throws SQLException {
        this.updateClob(findColumn(columnLabel), reader);
    }

    public final void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        this.updateBlob(findColumn(columnLabel), inputStream);
    }

    public final void updateNClob(String columnLabel, Reader reader) throws SQLException {
        this.updateNClob(findColumn(columnLabel), reader);
    }


    /**
     * Passes the requested type through unchanged. Conversion and its failures belong to the
     * index-based getObject.
     */
    public final <T> T getObject(final String columnLabel, Class<T> type) throws SQLException {
        // T is inferred from type, so getObject("n", Long.class) returns a Long without a cast,
        // and a type mismatch shows up only from getObject(int, Class).
        return getObject(findColumn(columnLabel), type);
    }
}
