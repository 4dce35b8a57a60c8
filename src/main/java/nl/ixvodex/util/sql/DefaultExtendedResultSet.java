/*
 * Wraps a JDBC ResultSet held in nativeResultSet, forwarding most calls and applying conversions
 * configured on the owning data source: booleans kept as 0/1 integers, character data kept as
 * bytes in the data source charset, and timestamps read through a calendar in the data source zone
 * and shifted into that zone on write. Name-based accessors resolve the column through findColumn,
 * which caches a Names lookup from the data source, and then call the index-based overload, so a
 * subclass need only override the index form. Value getters set wasNullValid and cursor moves
 * clear it, so wasNull refuses to answer before a column has been read on the current row. A
 * subclass or factory must install the driver result set with setNativeResultSet before use, and
 * close swaps in the shared ClosedResultSet placeholder. Row inserts and updates first check that
 * the data source is writable and afterwards notify the connection; Date and Time access always
 * throws.
 */
package nl.ixvodex.util.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.StringArrayUtils;

import org.apache.log4j.Logger;

/**
 * Default implementation of ExtendedResultSet. Wraps a JDBC ResultSet and allows
 * updating the backing datasource. It also allows transparent handling of some behaviours such
 * as saving/retrieving booleans as integers; dates and times are not supported and are
 * replaced by timestamps.
 */

public class DefaultExtendedResultSet implements ExtendedResultSet {

    /**
     * Shared by all instances; close logs driver close failures at debug level and error logs read
     * failures at error level.
     */
    private static final Logger log = Logger.getLogger(DefaultExtendedResultSet.class);

    /**
     * Limits error logging. Tracing error with errorCount starting at 0: calls 1 to 10 log and
     * raise the count to 10, call 11 logs, reaches 11 and adds the stop message, and every later
     * call returns at the first test, so 11 errors are logged in all.
     */
    private static final int MAX_ERROR_LOGS = 10;

    /**
     * The connection of the statement that created this result set.
     */
    protected final DefaultExtendedConnection connection;
    /**
     * Supplies the connection at construction, the SQL text quoted in error logs, and the value of
     * getStatement.
     */
    protected final DefaultExtendedStatement statement;
    /**
     * Set only when the data source has a charset; getClobAsString uses it when clobs are stored
     * as blobs, so that mode needs a charset. Each instance gets its own decoder from newDecoder,
     * since a CharsetDecoder keeps state between calls and is not meant for concurrent use.
     */
    protected final CharsetDecoder charsetDecoder;
    /**
     * Counterpart of charsetDecoder for writes; encodeString uses it, and it is likewise non-null
     * only when the data source has a charset.
     */
    protected final CharsetEncoder charsetEncoder;

    /**
     * Passed to the driver on every timestamp read, so stored wall-clock values are interpreted in
     * the data source zone instead of the JVM default zone.
     */
    protected final Calendar calendar;
    /**
     * Raw offset of the data source zone, which leaves out daylight saving time, unlike the
     * per-instant getOffset calls in getLocalTime.
     */
    protected final long timeZoneRawOffset;

    /**
     * These three flags are copied once in the constructor, so changing the data source afterwards
     * does not affect a result set that already exists.
     */
    protected final boolean storeClobsAsBlobs;
    protected final boolean storeBooleansAsInts;
    protected final boolean roundTimeToSeconds;

    /**
     * True once a value getter has read a column on the current row; cursor moves,
     * moveToInsertRow, insertRow and setNativeResultSet reset it to false, and wasNull checks it.
     */
    protected boolean wasNullValid = false;
    /**
     * Null until setNativeResultSet is called, so every forwarding method needs that call first;
     * after close it holds ClosedResultSet.INSTANCE, which isClosed tests by identity.
     */
    protected ResultSet nativeResultSet = null;
    /**
     * Scratch object reused by both updateTimestamp overloads; each call overwrites its time
     * before handing it to the driver.
     */
    private Timestamp tempTimestamp = new Timestamp(0L);

    /**
     * Filled on the first findColumn call and kept for the life of this result set.
     */
    private Names columnNames = null;
    /**
     * Filled on the first error call; an empty array after a failed lookup keeps later calls from
     * retrying it.
     */
    private String[] primaryKeyColumnNames = null;
    /**
     * Number of errors logged so far, compared against MAX_ERROR_LOGS in error.
     */
    private int errorCount = 0;

    protected DefaultExtendedResultSet(DefaultExtendedStatement statement)
            throws SQLException {
        // Rejects a null statement before any field is set, since the connection and data source
        // are both reached through it.
        if (statement == null)
            throw new IllegalArgumentException("statement == null");

        this.statement = statement;
        this.connection = statement.getConnection();

        DefaultExtendedDataSource dataSource = connection.getDataSource();
        this.storeClobsAsBlobs = dataSource.isStoreClobsAsBlobs();
        this.storeBooleansAsInts = dataSource.isStoreBooleansAsInts();
        this.roundTimeToSeconds = dataSource.isRoundTimeToSeconds();
        // The calendar uses the data source zone with Locale.US, independent of the JVM default
        // locale.
        this.calendar = new FastGregorianCalendar(dataSource.getTimeZone(), Locale.US);
        this.timeZoneRawOffset = dataSource.getTimeZone().getRawOffset();

        Charset charset = dataSource.getCharSet();
        // Without a charset both coders stay null, which only matters when clob values are stored
        // as blobs.
        if (charset != null) {
            this.charsetDecoder = charset.newDecoder();
            this.charsetEncoder = charset.newEncoder();
        } else {
            this.charsetDecoder = null;
            this.charsetEncoder = null;
        }
    }

    /**
     * Index-based updaters forward straight to the driver; only the boolean, timestamp and clob
     * variants convert the value first.
     */
    public void updateLong(int columnIndex, long x) throws SQLException {
        nativeResultSet.updateLong(columnIndex, x);
    }

    /**
     * Like every final name-based overload here, it resolves the index through findColumn and
     * calls the index form, so overriding the index method in a subclass also changes the named
     * path.
     */
    public final void updateLong(String columnName, long x) throws SQLException {
        updateLong(findColumn(columnName), x);
    }

    /**
     * Marks the column as read so a following wasNull call is answered.
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
        wasNullValid = true;
        // In integer mode any nonzero value reads as true: a stored 2 or -1 gives true, 0 gives
        // false. A SQL NULL also reads as 0 and so false; wasNull tells the two apart.
        if (storeBooleansAsInts) {
            int result = nativeResultSet.getInt(columnIndex);
            return result != 0;
        } else {
            return nativeResultSet.getBoolean(columnIndex);
        }
    }

    public final boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(findColumn(columnName));
    }

    /**
     * Throws unless a getter has read a column since the last cursor move, because the driver's
     * answer would otherwise refer to an earlier read or to no read at all.
     */
    public boolean wasNull() throws SQLException {
        if (!wasNullValid) throw new SQLException("Look at a column before testing null");
        return nativeResultSet.wasNull();
    }

    public int getRow() throws SQLException {
        return nativeResultSet.getRow();
    }

    public int getConcurrency() throws SQLException {
        return nativeResultSet.getConcurrency();
    }

    public int getFetchSize() throws SQLException {
        return nativeResultSet.getFetchSize();
    }

    public Ref getRef(int i) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getRef(i);
    }

    /**
     * Passes the label straight to the driver instead of through findColumn, so the name is
     * matched by the driver's rules rather than by the cached Names.
     */
    public Ref getRef(String colName) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getRef(colName);
    }

    /**
     * These Date accessors are final and always throw, so subclasses cannot bring them back;
     * callers use getTimestamp or getTimeStampAsMillis.
     */
    public final Date getDate(int columnIndex) throws SQLException {
        throw new UnsupportedOperationException("Dates not supported, use getTimestamp(asMillis)");
    }

    public final Date getDate(String columnName) throws SQLException {
        throw new UnsupportedOperationException("Dates not supported, use getTimestamp(asMillis)");
    }

    public final Date getDate(int columnIndex, Calendar cal) throws SQLException {
        throw new UnsupportedOperationException("Dates not supported, use getTimestamp(asMillis)");
    }

    public final Date getDate(String columnName, Calendar cal) throws SQLException {
        throw new UnsupportedOperationException("Dates not supported, use getTimestamp(asMillis)");
    }

    /**
     * Returns the wrapping statement that created this result set, not the driver's statement.
     */
    public DefaultExtendedStatement getStatement() {
        return statement;
    }

    public boolean isFirst() throws SQLException {
        return nativeResultSet.isFirst();
    }

    /**
     * Moving the cursor clears wasNullValid, because any earlier read belongs to the row being
     * left.
     */
    public boolean previous() throws SQLException {
        wasNullValid = false;
        return nativeResultSet.previous();
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        nativeResultSet.updateFloat(columnIndex, x);
    }

    public final void updateFloat(String columnName, float x) throws SQLException {
        updateFloat(findColumn(columnName), x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        nativeResultSet.updateBinaryStream(columnIndex, x, length);
    }

    public final void updateBinaryStream(String columnName, InputStream x, int length)
            throws SQLException {
        updateBinaryStream(findColumn(columnName), x, length);
    }

    /**
     * The read-only check runs before the driver writes the row, and the connection hook runs only
     * after updateRow returns normally; a driver exception skips the hook.
     */
    public void updateRow() throws SQLException {
        checkWritable();
        nativeResultSet.updateRow();
        connection.afterInsertOrUpdate();
    }

    /**
     * Like the other value getters, sets wasNullValid before reading so the read counts even if
     * the driver then throws.
     */
    public long getLong(int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getLong(columnIndex);
    }

    public final long getLong(String columnName) throws SQLException {
        return getLong(findColumn(columnName));
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        nativeResultSet.updateRef(columnIndex, x);
    }

    public final void updateRef(String columnName, Ref x) throws SQLException {
        updateRef(findColumn(columnName), x);
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        nativeResultSet.updateByte(columnIndex, x);
    }

    public final void updateByte(String columnName, byte x) throws SQLException {
        updateByte(findColumn(columnName), x);
    }

    /**
     * Forwards directly; no writability check is needed because nothing is written.
     */
    public void cancelRowUpdates() throws SQLException {
        nativeResultSet.cancelRowUpdates();
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getCharacterStream(columnIndex);
    }

    public final Reader getCharacterStream(String columnName) throws SQLException {
        return getCharacterStream(findColumn(columnName));
    }

    /**
     * Any cursor positioning call that can change the row resets wasNullValid.
     */
    public boolean absolute(int row) throws SQLException {
        wasNullValid = false;
        return nativeResultSet.absolute(row);
    }

    public boolean first() throws SQLException {
        return nativeResultSet.first();
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        nativeResultSet.updateAsciiStream(columnIndex, x, length);
    }

    public final void updateAsciiStream(String columnName, InputStream x, int length)
            throws SQLException {
        updateAsciiStream(findColumn(columnName), x, length);
    }

    /**
     * Checks writability before entering insert mode, so a read-only data source never gets as far
     * as an insert row.
     */
    public void moveToInsertRow() throws SQLException {
        checkWritable();
        wasNullValid = false;
        nativeResultSet.moveToInsertRow();
    }

    public SQLWarning getWarnings() throws SQLException {
        return nativeResultSet.getWarnings();
    }

    /**
     * Date writes are rejected in the same way as Date reads; updateTimestamp is the supported
     * path.
     */
    public final void updateDate(int columnIndex, Date x) throws SQLException {
        throw new UnsupportedOperationException("Dates not supported, use updateTimestamp");
    }

    public final void updateDate(String columnName, Date x) throws SQLException {
        throw new UnsupportedOperationException("Dates not supported, use updateTimestamp");
    }

    /**
     * Returns time unchanged unless the data source asks for times rounded to whole seconds.
     */
    protected long roundTime(long time) {
        if (!roundTimeToSeconds)
            return time;
        return DateUtils.roundTimeToWholeSeconds(time);
    }

    /**
     * Shifts an instant by the difference between the data source zone and the JVM default zone.
     * Both zones' offsets are taken at that instant, so both include DST. Example: with the JVM
     * at UTC+1 (3,600,000 ms) and the data source at UTC+2 (7,200,000 ms), 1,000,000,000 becomes
     * 1,000,000,000 - 3,600,000 + 7,200,000 = 1,003,600,000.
     */
    protected long getLocalTime(long time) {
        final long offset = TimeZone.getDefault().getOffset(time);
        // Both offsets are taken at the input instant, so around a daylight saving change each
        // zone contributes the offset in force at that moment rather than its raw offset.
        return time - offset + connection.getDataSource().getTimeZone().getOffset(time);
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getBinaryStream(columnIndex);
    }

    public final InputStream getBinaryStream(String columnName) throws SQLException {
        return getBinaryStream(findColumn(columnName));
    }

    /**
     * Time values are always rejected, the same way Date values are.
     */
    public final Time getTime(int columnIndex) throws SQLException {
        throw new UnsupportedOperationException("Times not supported, use getTimestamp(asMillis)");
    }

    public final Time getTime(String columnName) throws SQLException {
        throw new UnsupportedOperationException("Times not supported, use getTimestamp(asMillis)");
    }

    public final Time getTime(int columnIndex, Calendar cal) throws SQLException {
        throw new UnsupportedOperationException("Times not supported, use getTimestamp(asMillis)");
    }

    public final Time getTime(String columnName, Calendar cal) throws SQLException {
        throw new UnsupportedOperationException("Times not supported, use getTimestamp(asMillis)");
    }

    public String getCursorName() throws SQLException {
        return nativeResultSet.getCursorName();
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        nativeResultSet.updateBytes(columnIndex, x);
    }

    public final void updateBytes(String columnName, byte[] x) throws SQLException {
        updateBytes(findColumn(columnName), x);
    }

    public boolean last() throws SQLException {
        return nativeResultSet.last();
    }

    /**
     * Reads through the calendar in the data source zone, so the driver interprets the stored
     * wall-clock value in that zone.
     */
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getTimestamp(columnIndex, calendar);
    }

    public final Timestamp getTimestamp(String columnName) throws SQLException {
        return getTimestamp(findColumn(columnName));
    }

    /**
     * The supplied calendar is ignored and the data source calendar is used instead, so every
     * timestamp read uses the same zone.
     */
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return getTimestamp(columnIndex);
    }

    public final Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnName), cal);
    }

    /**
     * In integer mode true is written as 1 and false as 0, which is the form getBoolean reads
     * back.
     */
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        if (storeBooleansAsInts) {
            nativeResultSet.updateInt(columnIndex, x ? 1 : 0);
        } else {
            nativeResultSet.updateBoolean(columnIndex, x);
        }
    }

    public final void updateBoolean(String columnName, boolean x) throws SQLException {
        updateBoolean(findColumn(columnName), x);
    }

    public void beforeFirst() throws SQLException {
        nativeResultSet.beforeFirst();
    }

    public int getFetchDirection() throws SQLException {
        return nativeResultSet.getFetchDirection();
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        nativeResultSet.updateDouble(columnIndex, x);
    }

    public final void updateDouble(String columnName, double x) throws SQLException {
        updateDouble(findColumn(columnName), x);
    }

    public void setFetchDirection(int direction) throws SQLException {
        nativeResultSet.setFetchDirection(direction);
    }

    public boolean rowDeleted() throws SQLException {
        return nativeResultSet.rowDeleted();
    }

    /**
     * Leaving the insert row returns to a row that has not been read in this state, so
     * wasNullValid is reset.
     */
    public void moveToCurrentRow() throws SQLException {
        wasNullValid = false;
        nativeResultSet.moveToCurrentRow();
    }

    /**
     * Same order as updateRow: writability check, driver insert, then the connection hook only if
     * the insert succeeded.
     */
    public void insertRow() throws SQLException {
        checkWritable();
        wasNullValid = false;
        nativeResultSet.insertRow();
        connection.afterInsertOrUpdate();
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getBigDecimal(columnIndex);
    }

    /**
     * The scale overload forwards unchanged to the driver's two-argument getBigDecimal.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getBigDecimal(columnIndex, scale);
    }

    public final BigDecimal getBigDecimal(String columnName) throws SQLException {
        return getBigDecimal(findColumn(columnName));
    }

    public final BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnName), scale);
    }

    public URL getURL(int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getURL(columnIndex);
    }

    public final URL getURL(String columnName) throws SQLException {
        return getURL(findColumn(columnName));
    }

    public boolean isAfterLast() throws SQLException {
        return nativeResultSet.isAfterLast();
    }

    public short getShort(int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getShort(columnIndex);
    }

    public final short getShort(String columnName) throws SQLException {
        return getShort(findColumn(columnName));
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        nativeResultSet.updateInt(columnIndex, x);
    }

    public final void updateInt(String columnName, int x) throws SQLException {
        updateInt(findColumn(columnName), x);
    }

    public void clearWarnings() throws SQLException {
        nativeResultSet.clearWarnings();
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length)
            throws SQLException {
        nativeResultSet.updateCharacterStream(columnIndex, x, length);
    }

    public final void updateCharacterStream(String columnName, Reader reader, int length)
            throws SQLException {
        updateCharacterStream(findColumn(columnName), reader, length);
    }

    /**
     * Blob and Clob getters taking a name pass it to the driver directly and set wasNullValid
     * themselves, without going through findColumn.
     */
    public Blob getBlob(int i) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getBlob(i);
    }

    public Blob getBlob(String colName) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getBlob(colName);
    }

    public void refreshRow() throws SQLException {
        nativeResultSet.refreshRow();
    }

    public final void updateTime(int columnIndex, Time x) throws SQLException {
        throw new UnsupportedOperationException("Times not supported, use updateTimestamp");
    }

    public final void updateTime(String columnName, Time x) throws SQLException {
        throw new UnsupportedOperationException("Times not supported, use updateTimestamp");
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
        nativeResultSet.updateArray(columnIndex, x);
    }

    public final void updateArray(String columnName, Array x) throws SQLException {
        updateArray(findColumn(columnName), x);
    }

    /**
     * RowId, NString, NClob, SQLXML and NCharacterStream accessors forward without touching
     * wasNullValid, so a later wasNull call depends on whichever getter ran before them.
     */
    public RowId getRowId(int columnIndex) throws SQLException {
        return nativeResultSet.getRowId(columnIndex);
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        return nativeResultSet.getRowId(columnLabel);
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        nativeResultSet.updateRowId(columnIndex, x);
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        nativeResultSet.updateRowId(columnLabel, x);
    }

    public int getHoldability() throws SQLException {
        return nativeResultSet.getHoldability();
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        nativeResultSet.updateObject(columnIndex, x);
    }

    public void updateObject(int columnIndex, Object x, int scale) throws SQLException {
        nativeResultSet.updateObject(columnIndex, x, scale);
    }

    public final void updateObject(String columnName, Object x) throws SQLException {
        updateObject(findColumn(columnName), x);
    }

    public final void updateObject(String columnName, Object x, int scale)
            throws SQLException {
        updateObject(findColumn(columnName), x, scale);
    }

    public void updateNull(int columnIndex) throws SQLException {
        nativeResultSet.updateNull(columnIndex);
    }

    public final void updateNull(String columnName) throws SQLException {
        updateNull(findColumn(columnName));
    }

    public void close() {
        // The field is switched to ClosedResultSet.INSTANCE before the driver close. If the native
        // close throws, this wrapper still reports closed, and later calls reach the closed
        // placeholder; the failure is only logged. Calling close a second time does nothing.
        final ResultSet nativeResultSet = this.nativeResultSet;
        // Identity comparison with the placeholder makes a second close return at once without
        // calling the driver again.
        if (nativeResultSet == ClosedResultSet.INSTANCE)
            return;

        this.nativeResultSet = ClosedResultSet.INSTANCE;
        try {
            // Closes the driver object saved in the local variable, because the field already
            // points at the placeholder.
            nativeResultSet.close();
        } catch (SQLException e) {
            log.debug(e.getMessage(), e);
        }
    }

    /**
     * A JDBC driver does not report how many bytes it has read, so this default counts none.
     * Subclasses for drivers that do report it override this.
     */
    public long getBytesRead() {
        return 0;
    }

    public boolean rowInserted() throws SQLException {
        return nativeResultSet.rowInserted();
    }

    /**
     * Returns the driver Clob as it is; getClobAsString is the path that honours
     * storeClobsAsBlobs.
     */
    public Clob getClob(int i) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getClob(i);
    }

    public Clob getClob(String colName) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getClob(colName);
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        nativeResultSet.updateBigDecimal(columnIndex, x);
    }

    public final void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
        updateBigDecimal(findColumn(columnName), x);
    }

    public int getType() throws SQLException {
        return nativeResultSet.getType();
    }

    /**
     * Advancing to the next row resets wasNullValid before the driver moves.
     */
    public boolean next() throws SQLException {
        wasNullValid = false;
        return nativeResultSet.next();
    }

    public int getInt(int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getInt(columnIndex);
    }

    public final int getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        nativeResultSet.updateBlob(columnIndex, x);
    }

    public final void updateBlob(String columnName, Blob x) throws SQLException {
        updateBlob(findColumn(columnName), x);
    }

    /**
     * Also used by error to find the table name of the first column.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        return nativeResultSet.getMetaData();
    }

    public boolean rowUpdated() throws SQLException {
        return nativeResultSet.rowUpdated();
    }

    public Array getArray(int i) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getArray(i);
    }

    /**
     * Resolves the name through findColumn but then calls the driver directly, so a subclass
     * override of getArray(int) is bypassed here.
     */
    public final Array getArray(String columnName) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getArray(findColumn(columnName));
    }

    public byte getByte(int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getByte(columnIndex);
    }

    public final byte getByte(String columnName) throws SQLException {
        return getByte(findColumn(columnName));
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getAsciiStream(columnIndex);
    }

    public final InputStream getAsciiStream(String columnName) throws SQLException {
        return getAsciiStream(findColumn(columnName));
    }

    public double getDouble(int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getDouble(columnIndex);
    }

    public final double getDouble(String columnName) throws SQLException {
        return getDouble(findColumn(columnName));
    }

    /**
     * Null skips the range check and becomes a SQL NULL; a non-null value outside the data
     * source's supported period is rejected before anything is written.
     */
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        if (x != null && !connection.getDataSource().getSupportedTimeStampPeriod().contains(x))
            throw new SQLException(x + " not supported");

        if (x == null) {
            nativeResultSet.updateNull(columnIndex);
            return;
        }

        // Reads the caller's time before setTime, so it works even when x is tempTimestamp itself,
        // as it is when called from the long overload.
        tempTimestamp.setTime(getLocalTime(x.getTime()));
        nativeResultSet.updateTimestamp(columnIndex, tempTimestamp);
    }

    /**
     * Long.MIN_VALUE stands for null here, matching the default returned by getTimeStampAsMillis
     * for a null column.
     */
    public void updateTimestamp(int columnIndex, long time) throws SQLException {
        if (time != Long.MIN_VALUE && !connection.getDataSource().getSupportedTimeStampPeriod().contains(time))
            throw new SQLException(new java.util.Date(time) + " not supported");

        if (time == Long.MIN_VALUE) {
            updateTimestamp(columnIndex, (Timestamp) null);
            return;
        }

        // Loads the millis into the scratch timestamp and reuses the Timestamp overload, which
        // checks the range again and applies the zone shift exactly once.
        tempTimestamp.setTime(time);
        updateTimestamp(columnIndex, tempTimestamp);
    }

    public final void updateTimestamp(String columnName, long time) throws SQLException {
        updateTimestamp(findColumn(columnName), time);
    }

    /**
     * A null column yields Long.MIN_VALUE, which updateTimestamp(int, long) accepts as meaning
     * null, so a read value can be written back unchanged.
     */
    public long getTimeStampAsMillis(int columnIndex) throws SQLException {
        return getTimeStampAsMillis(columnIndex, Long.MIN_VALUE);
    }

    /**
     * Reads through getTimestamp, so a subclass override of that method also applies here; only a
     * null timestamp maps to defaultTime.
     */
    public long getTimeStampAsMillis(int columnIndex, long defaultTime) throws SQLException {
        final Timestamp timestamp = getTimestamp(columnIndex);
        if (timestamp == null)
            return defaultTime;
        else
            return timestamp.getTime();
    }

    public final long getTimeStampAsMillis(String columnName) throws SQLException {
        return getTimeStampAsMillis(findColumn(columnName));
    }

    public final long getTimeStampAsMillis(String columnName, long defaultTime) throws SQLException {
        return getTimeStampAsMillis(findColumn(columnName), defaultTime);
    }

    // Getters that return a default value for null columns.

    public final byte getByte(String columnName, byte defaultValue)
            throws SQLException {
        return getByte(findColumn(columnName), defaultValue);
    }

    /**
     * The default-valued getters below share one pattern: a null column comes back from the driver
     * as 0, and wasNull is consulted only in that case.
     */
    public byte getByte(int columnIndex, byte defaultValue) throws SQLException {
        byte res = getByte(columnIndex);
        // The zero test comes first, so wasNull is called only when the result could be a null: a
        // stored 5 returns 5 at once, a stored 0 returns 0, and a SQL NULL returns defaultValue.
        if (res == 0 && wasNull()) return defaultValue;
        return res;
    }

    public final short getShort(String columnName, short defaultValue)
            throws SQLException {
        return getShort(findColumn(columnName), defaultValue);
    }

    public short getShort(int columnIndex, short defaultValue) throws SQLException {
        short res = getShort(columnIndex);
        if (res == 0 && wasNull()) return defaultValue;
        return res;
    }

    public final int getInt(String columnName, int defaultValue)
            throws SQLException {
        return getInt(findColumn(columnName), defaultValue);
    }

    /**
     * Example: getInt(3, -1) on a NULL column gets 0, wasNull is true, and -1 is returned; on a
     * column holding 0 wasNull is false and 0 is returned.
     */
    public int getInt(int columnIndex, int defaultValue) throws SQLException {
        int res = getInt(columnIndex);
        if (res == 0 && wasNull()) return defaultValue;
        return res;
    }

    public final long getLong(String columnName, long defaultValue)
            throws SQLException {
        return getLong(findColumn(columnName), defaultValue);
    }

    public long getLong(int columnIndex, long defaultValue) throws SQLException {
        long res = getLong(columnIndex);
        if (res == 0 && wasNull()) return defaultValue;
        return res;
    }

    public final float getFloat(String columnName, float defaultValue)
            throws SQLException {
        return getFloat(findColumn(columnName), defaultValue);
    }

    public float getFloat(int columnIndex, float defaultValue) throws SQLException {
        // For floating types the test 0 == res also matches negative zero, which is then checked
        // with wasNull like a positive zero.
        float res = getFloat(columnIndex);
        if (res == 0 && wasNull()) return defaultValue;
        return res;
    }

    public final double getDouble(String columnName, double defaultValue)
            throws SQLException {
        return getDouble(findColumn(columnName), defaultValue);
    }

    public double getDouble(int columnIndex, double defaultValue) throws SQLException {
        double res = getDouble(columnIndex);
        if (res == 0 && wasNull()) return defaultValue;
        return res;
    }

    public final void updateTimestamp(String columnName, Timestamp x) throws SQLException {
        updateTimestamp(findColumn(columnName), x);
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        nativeResultSet.updateClob(columnIndex, x);
    }

    public final void updateClob(String columnName, Clob x) throws SQLException {
        updateClob(findColumn(columnName), x);
    }

    public boolean isBeforeFirst() throws SQLException {
        return nativeResultSet.isBeforeFirst();
    }

    public void deleteRow() throws SQLException {
        // Forwards without the read-only check that updateRow and insertRow perform.
        nativeResultSet.deleteRow();
    }

    public void afterLast() throws SQLException {
        nativeResultSet.afterLast();
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getUnicodeStream(columnIndex);
    }

    public final InputStream getUnicodeStream(String columnName) throws SQLException {
        return getUnicodeStream(findColumn(columnName));
    }

    /**
     * Routes through getBlobAsBytes, so a subclass that changes how blobs are read also changes
     * getBytes and the blob branch of getClobAsString.
     */
    public byte[] getBytes(int columnIndex) throws SQLException {
        return getBlobAsBytes(columnIndex);
    }

    public final byte[] getBytes(String columnName) throws SQLException {
        return getBytes(findColumn(columnName));
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        nativeResultSet.updateString(columnIndex, x);
    }

    public final void updateString(String columnName, String x) throws SQLException {
        updateString(findColumn(columnName), x);
    }

    public float getFloat(int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getFloat(columnIndex);
    }

    /**
     * Not final, unlike the other named getters, but it still resolves through findColumn and the
     * index overload.
     */
    public float getFloat(String columnName) throws SQLException {
        return getFloat(findColumn(columnName));
    }

    public Object getObject(int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getObject(columnIndex);
    }

    public final Object getObject(String columnName) throws SQLException {
        return getObject(findColumn(columnName));
    }

    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getObject(i, map);
    }

    public Object getObject(String colName, Map<String, Class<?>> map) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getObject(colName, map);
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getObject(columnIndex, type);
    }

    public final <T> T getObject(String columnName, Class<T> type) throws SQLException {
        return getObject(findColumn(columnName), type);
    }

    public void setFetchSize(int rows) throws SQLException {
        nativeResultSet.setFetchSize(rows);
    }

    public boolean isLast() throws SQLException {
        return nativeResultSet.isLast();
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        nativeResultSet.updateShort(columnIndex, x);
    }

    public final void updateShort(String columnName, short x) throws SQLException {
        updateShort(findColumn(columnName), x);
    }

    public String getString(int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getString(columnIndex);
    }

    public final String getString(String columnName) throws SQLException {
        return getString(findColumn(columnName));
    }

    /**
     * Null names are rejected with IllegalArgumentException before the Names lookup is fetched.
     */
    public final int findColumn(String columnName) throws SQLException {
        if (columnName == null)
            throw new IllegalArgumentException("columnName == null");

        // The first call asks the data source for this result set's column names; later calls
        // reuse the cached instance.
        if (columnNames == null)
            columnNames = connection.getDataSource().getResultSetColumnNames(this);

        return columnNames.find(columnName);
    }

    public boolean relative(int rows) throws SQLException {
        wasNullValid = false;
        return nativeResultSet.relative(rows);
    }

    /**
     * Default blob read: the driver's getBytes loads the whole value into a byte array.
     */
    public byte[] getBlobAsBytes(int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getBytes(columnIndex);
    }

    public final byte[] getBlobAsBytes(String columnName) throws SQLException {
        return getBlobAsBytes(findColumn(columnName));
    }

    /**
     * Callers check this before getBlobHandle, which throws here unless a subclass overrides it.
     */
    public final boolean isBlobHandleSupported() throws SQLException {
        return connection.getDataSource().isBlobHandleSupported();
    }

    /**
     * Always throws in this class; the message names the database type reported by the data
     * source.
     */
    public long getBlobHandle(int columnIndex) throws SQLException {
        throw new UnsupportedOperationException("blob handles not supported for " + connection.getDataSource().getDatabaseTypeName());
    }

    public final long getBlobHandle(String columnName) throws SQLException {
        return getBlobHandle(findColumn(columnName));
    }

    /**
     * Measures the size by loading the entire value into memory and taking its length.
     */
    public long getBlobSize(int columnIndex) throws SQLException {
        return getBlobAsBytes(columnIndex).length;
    }

    public final long getBlobSize(String columnName) throws SQLException {
        return getBlobSize(findColumn(columnName));
    }

    public final void updateBlobWithBytes(String columnName, byte[] value) throws SQLException {
        updateBlobWithBytes(findColumn(columnName), value);
    }

    /**
     * Writes the bytes straight to the driver, bypassing updateBytes, so overriding updateBytes
     * does not change this path.
     */
    public void updateBlobWithBytes(int columnIndex, byte[] value) throws SQLException {
        nativeResultSet.updateBytes(columnIndex, value);
    }

    public final String getClobAsString(String columnName) throws SQLException {
        return getClobAsString(findColumn(columnName));
    }

    /**
     * Marks the column read even in blob mode, where getBlobAsBytes also marks it.
     */
    public String getClobAsString(int columnIndex) throws SQLException {
        wasNullValid = true;

        // In blob mode the column holds text encoded with the data source charset; it is read as
        // bytes and decoded, and a null value stays null.
        if (storeClobsAsBlobs) {
            final byte[] bytes = getBytes(columnIndex);
            if (bytes == null)
                return null;

            try {
                return charsetDecoder.decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException e) {
                // Malformed or unmappable bytes surface as a SQLException whose message ends with
                // the column index, keeping the decoding exception as its cause.
                throw new SQLException(e.getMessage() + ':' + columnIndex, e);
            }
        } else {
            // Without blob mode the driver's getString is called directly, which skips any
            // subclass override of getString(int).
            return nativeResultSet.getString(columnIndex);
        }
    }

    public final void updateClobWithString(String columnName, String value) throws SQLException {
        updateClobWithString(findColumn(columnName), value);
    }

    public void updateClobWithString(int columnIndex, String value) throws SQLException {
        // Blob mode encodes the text with the data source charset and stores it through
        // updateBytes; null is passed on as a null byte array.
        if (storeClobsAsBlobs) {
            try {
                final byte[] bytes = value == null ? null : encodeString(value);
                updateBytes(columnIndex, bytes);
            } catch (CharacterCodingException e) {
                // The message includes the column index and the value that could not be encoded.
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + columnIndex + ':' + value, e);
            }
        } else {
            // Without blob mode the text is written through updateString, so a subclass override
            // of updateString(int) applies.
            updateString(columnIndex, value);
        }
    }

    /**
     * Rejects null and the empty string with IllegalArgumentException before the column is
     * resolved, so nothing reaches the driver for those inputs.
     */
    public void updateStringWithNonEmpty(String columnName, String x) throws SQLException {
        if (x == null)
            throw new IllegalArgumentException("String passed for column " + columnName + " is null");
        else if (x.length() == 0)
            throw new IllegalArgumentException("String passed for column " + columnName + " is empty");

        updateString(columnName, x);
    }

    private byte[] encodeString(String value) throws CharacterCodingException {
        assert value != null;

        // Wrapping the string gives a read-only view, so the value is not copied before encoding.
        CharBuffer buffer = CharBuffer.wrap(value);
        // The encoder returns a buffer starting at position 0 whose limit is the number of encoded
        // bytes.
        ByteBuffer byteBuffer = charsetEncoder.encode(buffer);
        // The backing array can be larger than the encoded content, so only limit bytes are
        // copied: an array of capacity 8 holding 3 encoded bytes yields a 3-byte result.
        final byte[] res = new byte[byteBuffer.limit()];
        ByteArrayUtils.arraycopy(byteBuffer.array(), byteBuffer.arrayOffset(), res, 0, byteBuffer.limit());
        return res;
    }

    /**
     * Identity test against the shared placeholder installed by close; before setNativeResultSet
     * has run the field is null and this reports false.
     */
    public boolean isClosed() throws SQLException {
        return nativeResultSet == ClosedResultSet.INSTANCE;
    }

    /**
     * The N-family and long-length stream updaters below pass the index or label straight to the
     * driver without any conversion.
     */
    public void updateNString(int columnIndex, String nString) throws SQLException {
        nativeResultSet.updateNString(columnIndex, nString);
    }

    public void updateNString(String columnLabel, String nString) throws SQLException {
        nativeResultSet.updateNString(columnLabel, nString);
    }

    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        nativeResultSet.updateNClob(columnIndex, nClob);
    }

    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        nativeResultSet.updateNClob(columnLabel, nClob);
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        return nativeResultSet.getNClob(columnIndex);
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        return nativeResultSet.getNClob(columnLabel);
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        return nativeResultSet.getSQLXML(columnIndex);
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return nativeResultSet.getSQLXML(columnLabel);
    }

    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        nativeResultSet.updateSQLXML(columnIndex, xmlObject);
    }

    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        nativeResultSet.updateSQLXML(columnLabel, xmlObject);
    }

    public String getNString(int columnIndex) throws SQLException {
        return nativeResultSet.getNString(columnIndex);
    }

    public String getNString(String columnLabel) throws SQLException {
        return nativeResultSet.getNString(columnLabel);
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return nativeResultSet.getNCharacterStream(columnIndex);
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return nativeResultSet.getNCharacterStream(columnLabel);
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        nativeResultSet.updateNCharacterStream(columnIndex, x, length);
    }

    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        nativeResultSet.updateNCharacterStream(columnLabel, reader, length);
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        nativeResultSet.updateAsciiStream(columnIndex, x, length);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        nativeResultSet.updateBinaryStream(columnIndex, x, length);
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        nativeResultSet.updateCharacterStream(columnIndex, x, length);
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        nativeResultSet.updateAsciiStream(columnLabel, x, length);
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        nativeResultSet.updateBinaryStream(columnLabel, x, length);
    }

    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        nativeResultSet.updateCharacterStream(columnLabel, reader, length);
    }

    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        nativeResultSet.updateBlob(columnIndex, inputStream, length);
    }

    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        nativeResultSet.updateBlob(columnLabel, inputStream, length);
    }

    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        nativeResultSet.updateClob(columnIndex, reader, length);
    }

    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        nativeResultSet.updateClob(columnLabel, reader, length);
    }

    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        nativeResultSet.updateNClob(columnIndex, reader, length);
    }

    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        nativeResultSet.updateNClob(columnLabel, reader, length);
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        nativeResultSet.updateNCharacterStream(columnIndex, x);
    }

    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        nativeResultSet.updateNCharacterStream(columnLabel, reader);
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        nativeResultSet.updateAsciiStream(columnIndex, x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        nativeResultSet.updateBinaryStream(columnIndex, x);
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        nativeResultSet.updateCharacterStream(columnIndex, x);
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        nativeResultSet.updateAsciiStream(columnLabel, x);
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        nativeResultSet.updateBinaryStream(columnLabel, x);
    }

    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        nativeResultSet.updateCharacterStream(columnLabel, reader);
    }

    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        nativeResultSet.updateBlob(columnIndex, inputStream);
    }

    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        nativeResultSet.updateBlob(columnLabel, inputStream);
    }

    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        nativeResultSet.updateClob(columnIndex, reader);
    }

    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        nativeResultSet.updateClob(columnLabel, reader);
    }

    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        nativeResultSet.updateNClob(columnIndex, reader);
    }

    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        nativeResultSet.updateNClob(columnLabel, reader);
    }

    // Wrapper
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrapping is answered by the driver's result set, so these calls describe the driver
        // object and not this wrapper's own type.
        return nativeResultSet.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Like unwrap, the question is answered by the driver's result set.
        return nativeResultSet.isWrapperFor(iface);
    }

    /**
     * @return the connection of the statement that created this result set.
     */
    public DefaultExtendedConnection getConnection() {
        // The connection was taken from the statement in the constructor and never changes.
        return this.connection;
    }

    protected final ResultSet getNativeResultSet() {
        // After close this returns ClosedResultSet.INSTANCE instead of the driver object.
        return this.nativeResultSet;
    }

    protected void setNativeResultSet(ResultSet nativeResultSet) throws SQLException {
        // A new driver result set has no current read, so wasNullValid is cleared before it is
        // installed.
        wasNullValid = false;
        this.nativeResultSet = nativeResultSet;
    }

    @Override
    public void error(Throwable e) {
        // Once more than MAX_ERROR_LOGS errors have been logged, returns before any metadata or
        // key lookup is made.
        if (errorCount > MAX_ERROR_LOGS)
            return;

        if (primaryKeyColumnNames == null) {
            try {
                // Takes the table of the first column as the table whose primary keys identify the
                // failing row.
                primaryKeyColumnNames = SqlUtils.getPrimaryKeys(connection, getMetaData().getTableName(1));
            } catch (Exception e1) {
                // Any failure leaves an empty array, so later errors log no key values and do not
                // try the lookup again.
                primaryKeyColumnNames = StringArrayUtils.EMPTY_ARRAY;
            }
        }
        StringBuilder keys = new StringBuilder(20);

        for (int i = 0; i < primaryKeyColumnNames.length; i++) {
            // The prefix is appended before the lookup, so a key that cannot be read still leaves
            // ", primary key " in the message with no value after it.
            keys.append(", primary key ");
            try {
                String primaryKeyColumnName = primaryKeyColumnNames[i];
                // Reads each key by name from the current row; a null key value makes toString
                // throw, and that key is skipped by the catch below.
                String key = this.getObject(primaryKeyColumnName).toString();
                keys.append(primaryKeyColumnName + '=' + key + ' ');
            } catch (Exception e1) {
                // ignore
            }
        }

        // Example of the message: the exception text, then " while reading result set ", the
        // statement SQL, and for a single key named id with value 7 the suffix ", primary key id=7
        // ".
        log.error(ExceptionUtils.getMessage(e) + " while reading result set " + statement.getSql() + keys, e);
        errorCount++;
        // The count is raised after logging, so the error that pushes it past MAX_ERROR_LOGS is
        // still logged and is followed by one stop message.
        if (errorCount <= MAX_ERROR_LOGS)
            return;

        log.error("Stop logging result set errors, too many errors");
    }

    private void checkWritable() {
        // Throws IllegalStateException when the data source is read-only; only updateRow,
        // insertRow and moveToInsertRow call this, so individual column updates are not checked
        // until the row is written.
        if (connection.getDataSource().isReadOnly())
            throw new IllegalStateException(connection.getDataSource() + " is read-only");
    }
}
