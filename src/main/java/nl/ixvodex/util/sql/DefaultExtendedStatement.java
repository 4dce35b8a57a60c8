/*
 * Wraps one JDBC statement, either a prepared statement built once from the key's SQL or a plain
 * statement that is given new SQL on each call, and adds read-only checks, interruption handling,
 * exception conversion and timing logs around every native call. Each parameter setter first
 * forwards the value to the native prepared statement and then caches it in parallel arrays
 * indexed by parameter position minus one. getSqlWithParameters reads those arrays to render the
 * SQL with its values for logs and error messages. Execution methods bracket the native call with
 * beforeExecute and afterExecute or afterInsertOrUpdate, which notify the connection and add to
 * the count and nanoseconds reported when the statement is closed. One result set wrapper is
 * reused across executions. close resets state and passes the statement to
 * connection.poolStatement, reopen readies it again, and closePermanent releases the native
 * statement.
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
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Serves as both the prepared and the plain extended statement; which methods work depends on
 * whether key.sql is null, as checked by getNativeStatement, getNativePreparedStatement,
 * getNativeUnpreparedStatement and preprocessSql.
 */
public class DefaultExtendedStatement implements ExtendedPreparedStatement, ExtendedStatement {
  private static final Logger log = Logger.getLogger(DefaultExtendedStatement.class);
  /**
   * Built from the data source charset in the constructor; null when the data source has no
   * charset configured.
   */
  protected final CharsetDecoder charsetDecoder;
  /**
   * Null for plain statements; otherwise the same object as nativeStatement until closePermanent
   * replaces nativeStatement.
   */
  private final PreparedStatement nativePreparedStatement;
  /**
   * Used by setClob(int, String) to encode text when clobs are stored as blobs, so that path needs
   * the data source to have a charset.
   */
  protected final CharsetEncoder charsetEncoder;
  /**
   * Holds the SQL and the constructorType code that select which JDBC factory overload creates the
   * native statement.
   */
  protected final StatementKey key;
  /**
   * Scratch instance reused by setTimestamp(long) and by the rounding step in setTimestamp, so its
   * value is only meaningful until the next timestamp setter call.
   */
  protected final Timestamp tempTimestamp = new Timestamp(0);
  /**
   * GMT calendar passed to every native setTimestamp, so stored timestamps are interpreted in GMT
   * whatever calendar the caller supplies.
   */
  protected Calendar calendarUsedForStorage;
  protected DefaultExtendedConnection connection;
  /**
   * Replaced by ClosedStatement.INSTANCE in closePermanent, which is how a second closePermanent
   * call is detected.
   */
  protected Statement nativeStatement;
  /**
   * Created on first use by getExtendedResultSet and then handed out again for every later query,
   * with a new native result set each time.
   */
  private DefaultExtendedResultSet currentResultSet = null;
  private boolean closed = false;
  /**
   * For prepared statements the key's SQL; for plain statements the last SQL passed through
   * preprocessSql, or null before the first one.
   */
  private String sql = null;
  /**
   * The SQL after the data source's preprocessor; this is what is sent to the driver and whose '?'
   * count sizes the parameter cache.
   */
  private String nativeSql;
  /**
   * Only stored and returned through setStackTrace and getStackTrace.
   */
  private StackTraceElement[] stackTrace = null;
  // cache
  protected final Object[] parameterObjects;
  /**
   * Holds integer values and timestamp milliseconds set through primitive or timestamp setters.
   */
  protected final long[] parameterLongs;
  /**
   * Holds float and double values; floats are widened when stored.
   */
  protected final double[] parameterDoubles;
  /**
   * Estimated size in bytes or characters of each parameter; summed into batchMemorySize on
   * addBatch, and zero makes getParameterAsString render the slot as NULL.
   */
  protected final long[] parameterLengths;
  /**
   * java.sql.Types code of the last value set in each slot; getParameterAsString uses it to choose
   * which array to read.
   */
  protected final int[] parameterTypes;
  /**
   * Sum of parameterLengths over all rows added with addBatch since the last executeBatch or
   * clearBatch; compared against 1 MiB in executeBatchWhenBufferFull.
   */
  private long batchMemorySize = 0;
  /**
   * Rows queued since the last executeBatch or clearBatch; zero lets executeBatch and clearBatch
   * skip the native call.
   */
  private int batchRowCount = 0;
  /**
   * Resolved lazily by findParameter from the data source and cached for the life of this object.
   */
  private Names parameterNames = null;
  /**
   * Long.MIN_VALUE until the first execution; beforeExecute sets it and afterInsertOrUpdate
   * measures elapsed time from it.
   */
  private long executionStartTimeNanos = Long.MIN_VALUE;
  /**
   * Counts executions that changed data, with each batched row counted once; reported in the close
   * log and reset by reopen.
   */
  private int insertAndUpdateCount = 0;
  private long totalExecuteInsertAndUpdateNano = 0;
  /**
   * Volatile because it can be set from another thread; convertException and close treat a failure
   * on this thread as an interruption even when the thread's interrupt flag is not set.
   */
  protected volatile Thread interruptedThread = null;

  /**
   * Creates the native statement right away. A null key.sql gives a plain statement with no
   * parameter cache; otherwise the SQL is preprocessed, prepared, and the cache arrays are sized
   * from its placeholders.
   */
  public DefaultExtendedStatement(DefaultExtendedConnection connection, StatementKey key) throws SQLException {
    if (connection == null)
      throw new IllegalArgumentException("connection == null");
    if (key == null)
      throw new IllegalArgumentException("key == null");

    // Each statement gets its own calendar instance rather than sharing one.
    calendarUsedForStorage = new GregorianCalendar(TimeZoneUtils.GMT);
    this.connection = connection;
    this.key = key;
    sql = key.sql;

    // No SQL in the key means a plain statement, so every parameter array stays null and the
    // prepared-only methods reject use through getNativePreparedStatement.
    if (sql == null) {
      nativeSql = null;
      nativeStatement = createNativeUnpreparedStatement();
      nativePreparedStatement = null;
      parameterObjects = null;
      parameterLongs = null;
      parameterDoubles = null;
      parameterLengths = null;
      parameterTypes = null;
    } else {
      // Preprocessing runs before prepare, so the driver sees the processed form while sql keeps
      // the caller's text for logging.
      nativeSql = connection.getDataSource().getSqlPreprocessor().process(sql);
      nativePreparedStatement = createNativePreparedStatement();
      // Both fields point at the same object, so the generic delegating methods work through
      // nativeStatement for either kind.
      nativeStatement = nativePreparedStatement;
      // Cache the values of the parameters in a double/long, so that the toString() does not
      // need to access the result set.
      final int parameterCount = TextUtils.countChar(nativeSql, '?');
      // With no placeholders the shared empty arrays are used, so getSqlWithParameters returns the
      // SQL unchanged through its length check.
      parameterObjects = parameterCount == 0 ? ObjectArrayUtils.EMPTY_ARRAY : new Object[parameterCount];
      parameterLongs = parameterCount == 0 ? LongArrayUtils.EMPTY_ARRAY : new long[parameterCount];
      parameterDoubles = parameterCount == 0 ? DoubleArrayUtils.EMPTY_ARRAY : new double[parameterCount];
      parameterLengths = parameterCount == 0 ? LongArrayUtils.EMPTY_ARRAY : new long[parameterCount];
      parameterTypes = parameterCount == 0 ? IntArrayUtils.EMPTY_ARRAY : new int[parameterCount];
    }

    // Charset is optional; both coder fields stay null when the data source returns none.
    final Charset charset = connection.getDataSource().getCharSet();
    if (charset != null) {
      charsetDecoder = charset.newDecoder();
      charsetEncoder = charset.newEncoder();
    } else {
      charsetDecoder = null;
      charsetEncoder = null;
    }
  }

  /**
   * Factory hook so subclasses can supply their own result set wrapper; called only once per
   * statement by getExtendedResultSet.
   */
  protected DefaultExtendedResultSet createExtendedResultSet() throws SQLException {
    return new DefaultExtendedResultSet(this);
  }

  /**
   * Chooses by the key rather than by a field, so the choice is fixed for the life of the object.
   */
  protected Statement getNativeStatement() throws SQLException {
    return key.sql == null ? getNativeUnpreparedStatement() : getNativePreparedStatement();
  }

  /**
   * Rejects prepared statements, and when this statement or its connection is closed returns the
   * ClosedStatement placeholder instead of throwing.
   */
  protected Statement getNativeUnpreparedStatement() throws SQLException {
    if (key.getSql() != null) throw new UnsupportedOperationException("Do not specify a sql string for a prepared statement");
    if (closed) return ClosedStatement.INSTANCE;
    if (connection.isClosed()) return ClosedStatement.INSTANCE;
    return nativeStatement;
  }

  /**
   * Unlike the plain variant this throws when the statement is closed. The assertion, active only
   * with assertions enabled, checks that the native statement still belongs to the connection's
   * current native connection.
   */
  protected PreparedStatement getNativePreparedStatement() throws SQLException {
    if (key.getSql() == null) throw new UnsupportedOperationException("This is not a prepared statement");
    if (closed) throw new SQLException("Statement is closed " + key.getSql());
    assert nativePreparedStatement.getConnection() == connection.getNativeConnection();
    return nativePreparedStatement;
  }

  /**
   * An open result set is closed with an error log rather than an exception, so callers that
   * forget to close it still proceed. Called before parameters change, before executeBatch, and
   * before the wrapper is reused.
   */
  protected void checkResultSetClosed() throws SQLException {
    if (currentResultSet != null && !currentResultSet.isClosed()) {
      log.error("ResultSet returned by previous call to preparedStatement.executeQuery " +
          "should be closed before resetting parameters or calling executeQuery again:" + sql);
      currentResultSet.close();
    }
  }

  protected PreparedStatement createNativePreparedStatement() throws SQLException {
    Connection nativeConnection = connection.getNativeConnection();

    switch (key.constructorType) {
      case 0:
        return nativeConnection.prepareStatement(nativeSql);
      case 1:
        return nativeConnection.prepareStatement(nativeSql, key.autoGeneratedKeys);
      case 2:
        return nativeConnection.prepareStatement(nativeSql, key.resultSetType, key.resultSetConcurrency);
      case 3:
        return nativeConnection.prepareStatement(nativeSql, key.resultSetType, key.resultSetConcurrency, key.resultSetHoldability);
      case 4:
        return nativeConnection.prepareStatement(nativeSql, key.columnIndexes);
      case 5:
        return nativeConnection.prepareStatement(nativeSql, key.columnNames);
    }

    throw new RuntimeException("Unknown constructor type:" + key.constructorType);
  }

  /**
   * The codes here differ from the prepared case: 0 no arguments, 1 type and concurrency, 2 plus
   * holdability; any other code throws RuntimeException.
   */
  protected Statement createNativeUnpreparedStatement() throws SQLException {
    Connection nativeConnection = connection.getNativeConnection();
    switch (key.constructorType) {
      case 0:
        return nativeConnection.createStatement();
      case 1:
        return nativeConnection.createStatement(key.resultSetType, key.resultSetConcurrency);

      case 2:
        return nativeConnection.createStatement(key.resultSetType, key.resultSetConcurrency, key.resultSetHoldability);
    }

    throw new RuntimeException("Unknown constructor type:" + key.constructorType);
  }

  /**
   * The read-only and interruption checks come first so a refused call never reaches the listener
   * or the driver. The listener runs outside the try, so its exceptions are not converted, and
   * timing is recorded only when the update succeeds.
   */
  public int executeUpdate() throws SQLException {
    checkWritable();
    connection.checkInterrupted();
    connection.getDataSource().getExecuteUpdateListener().beforeExecute(this);
    try {
      beforeExecute();
      final int res = getNativePreparedStatement().executeUpdate();
      afterInsertOrUpdate();
      return res;
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * Uses afterExecute rather than afterInsertOrUpdate, so adding rows does not count as an insert;
   * executeBatch counts them. The batch counters grow only after the driver has accepted the row.
   */
  public void addBatch() throws SQLException {
    checkWritable();
    connection.checkInterrupted();
    connection.getDataSource().getExecuteUpdateListener().beforeExecute(this);
    try {
      beforeExecute();
      getNativePreparedStatement().addBatch();
      afterExecute();
    } catch (Exception e) {
      throw convertException(e);
    }
    // Example: each row with setInt (4) and setString("abc") (3) adds 7, so after two rows
    // batchMemorySize is 14.
    batchMemorySize += LongArrayUtils.sum(parameterLengths);
    batchRowCount++;
  }

  /**
   * Only the object and length slots are reset; the longs, doubles and types remain, but a zero
   * length makes every cleared slot render as NULL.
   */
  public void clearParameters() throws SQLException {
    checkResultSetClosed();
    try {
      beforeExecute();
      getNativePreparedStatement().clearParameters();
      afterExecute();
    } catch (Exception e) {
      throw convertException(e);
    }
    Arrays.fill(parameterObjects, null);
    Arrays.fill(parameterLengths, 0);
  }

  /**
   * Same order as executeUpdate; a successful call counts as an insert or update whatever kind of
   * SQL was run.
   */
  public boolean execute() throws SQLException {
    checkWritable();
    connection.checkInterrupted();
    connection.getDataSource().getExecuteUpdateListener().beforeExecute(this);
    try {
      beforeExecute();
      final boolean res = getNativePreparedStatement().execute();
      afterInsertOrUpdate();
      return res;
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * In every primitive setter the native call comes first, so the cache changes only when the
   * driver accepted the value; the byte is recorded with type SMALLINT and length 1.
   */
  public void setByte(int parameterIndex, byte x) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setByte(parameterIndex, x);
    parameterLongs[parameterIndex - 1] = x;
    parameterLengths[parameterIndex - 1] = 1;
    parameterTypes[parameterIndex - 1] = Types.SMALLINT;
  }

  /**
   * Stored in parameterDoubles with an 8-byte length estimate.
   */
  public void setDouble(int parameterIndex, double x) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setDouble(parameterIndex, x);
    parameterDoubles[parameterIndex - 1] = x;
    parameterLengths[parameterIndex - 1] = 8;
    parameterTypes[parameterIndex - 1] = Types.DOUBLE;
  }

  /**
   * The float is widened to double for the cache, with a 4-byte length estimate and type FLOAT.
   */
  public void setFloat(int parameterIndex, float x) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setFloat(parameterIndex, x);
    parameterDoubles[parameterIndex - 1] = x;
    parameterLengths[parameterIndex - 1] = 4;
    parameterTypes[parameterIndex - 1] = Types.FLOAT;
  }

  public void setInt(int parameterIndex, int x) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setInt(parameterIndex, x);
    parameterLongs[parameterIndex - 1] = x;
    parameterLengths[parameterIndex - 1] = 4;
    parameterTypes[parameterIndex - 1] = Types.INTEGER;
  }

  /**
   * Clears the object slot and sets length 0, so getSqlWithParameters shows NULL while the given
   * type code is kept.
   */
  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setNull(parameterIndex, sqlType);
    parameterObjects[parameterIndex - 1] = null;
    parameterLengths[parameterIndex - 1] = 0;
    parameterTypes[parameterIndex - 1] = sqlType;
  }

  public void setLong(int parameterIndex, long x) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setLong(parameterIndex, x);
    parameterLongs[parameterIndex - 1] = x;
    parameterLengths[parameterIndex - 1] = 8;
    parameterTypes[parameterIndex - 1] = Types.BIGINT;
  }

  /**
   * Recorded with type INTEGER and a 2-byte estimate.
   */
  public void setShort(int parameterIndex, short x) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setShort(parameterIndex, x);
    parameterLongs[parameterIndex - 1] = x;
    parameterLengths[parameterIndex - 1] = 2;
    parameterTypes[parameterIndex - 1] = Types.INTEGER;
  }

  /**
   * Boxed into the object slot, so it is rendered through toString rather than by type.
   */
  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setBoolean(parameterIndex, x);
    setParameter(parameterIndex, x ? Boolean.TRUE : Boolean.FALSE, 1, Types.BOOLEAN);
  }

  /**
   * The array length is the size estimate; a null array gives length 0 and renders as NULL.
   */
  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setBytes(parameterIndex, x);
    setParameter(parameterIndex, x, x == null ? 0 : x.length, Types.LONGVARBINARY);
  }

  public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setAsciiStream(parameterIndex, x, length);
    // The given length is recorded, so this parameter counts toward the batch estimate.
    setParameter(parameterIndex, x, length, Types.LONGVARCHAR);
  }

  /**
   * The caller's length is recorded, so this stream counts toward the batch size estimate.
   */
  public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setBinaryStream(parameterIndex, x, length);
    setParameter(parameterIndex, x, length, Types.LONGVARBINARY);
  }

  public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
    checkResultSetClosed();
    //noinspection deprecation
    getNativePreparedStatement().setUnicodeStream(parameterIndex, x, length);
    // Recorded as LONGVARCHAR with the given length.
    setParameter(parameterIndex, x, length, Types.LONGVARCHAR);
  }

  public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setCharacterStream(parameterIndex, reader, length);
    setParameter(parameterIndex, reader, length, Types.LONGVARCHAR);
  }

  /**
   * Timestamps are routed to setTimestamp so they get the supported-period check, optional
   * rounding and the GMT calendar. Other objects are recorded with length 0, which adds nothing to
   * batchMemorySize and renders as NULL in getSqlWithParameters.
   */
  public void setObject(int parameterIndex, Object x) throws SQLException {
    if (x instanceof Timestamp) {
      setTimestamp(parameterIndex, (Timestamp) x);
      return;
    }
    checkResultSetClosed();
    getNativePreparedStatement().setObject(parameterIndex, x);
    setParameter(parameterIndex, x, 0, Types.OTHER);
  }

  /**
   * Only a Timestamp with target type TIMESTAMP is rerouted; other target types go to the driver
   * as given.
   */
  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
    if (x instanceof Timestamp && targetSqlType == Types.TIMESTAMP) {
      setTimestamp(parameterIndex, (Timestamp) x);
      return;
    }
    checkResultSetClosed();
    getNativePreparedStatement().setObject(parameterIndex, x, targetSqlType);
    setParameter(parameterIndex, x, 0, targetSqlType);
  }

  /**
   * This overload sends every value, timestamps included, straight to the driver.
   */
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setObject(parameterIndex, x, targetSqlType, scale);
    setParameter(parameterIndex, x, 0, targetSqlType);
  }

  public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setAsciiStream(parameterIndex, x, length);
    setParameter(parameterIndex, x, length, Types.LONGVARCHAR);
  }

  public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setBinaryStream(parameterIndex, x, length);
    setParameter(parameterIndex, x, length, Types.LONGVARBINARY);
  }

  public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setCharacterStream(parameterIndex, reader, length);
    setParameter(parameterIndex, reader, length, Types.LONGVARCHAR);
  }

  /**
   * Streams set without a length record 0, so they add nothing to the batch estimate and render as
   * NULL.
   */
  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setAsciiStream(parameterIndex, x);
    setParameter(parameterIndex, x, 0, Types.LONGVARCHAR);
  }

  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setBinaryStream(parameterIndex, x);
    setParameter(parameterIndex, x, 0, Types.LONGVARBINARY);
  }

  public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setCharacterStream(parameterIndex, reader);
    setParameter(parameterIndex, reader, 0, Types.LONGVARCHAR);
  }

  public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setNCharacterStream(parameterIndex, value);
    setParameter(parameterIndex, value, 0, Types.LONGVARCHAR);
  }

  public void setClob(int parameterIndex, Reader reader) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setClob(parameterIndex, reader);
    setParameter(parameterIndex, reader, 0, Types.CLOB);
  }

  public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setBlob(parameterIndex, inputStream);
    setParameter(parameterIndex, inputStream, 0, Types.BLOB);
  }

  public void setNClob(int parameterIndex, Reader reader) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setNClob(parameterIndex, reader);
    setParameter(parameterIndex, reader, 0, Types.NCLOB);
  }

  public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setNull(paramIndex, sqlType, typeName);
    setParameter(paramIndex, null, 0, sqlType);
  }

  public void setString(int parameterIndex, String x) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setString(parameterIndex, x);
    setParameter(parameterIndex, x, x == null ? 0 : x.length(), Types.VARCHAR);
  }

  /**
   * Every BigDecimal gets the fixed 8-byte estimate of a double, whatever its precision.
   */
  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setBigDecimal(parameterIndex, x);
    setParameter(parameterIndex, x, Double.SIZE / 8, Types.DECIMAL);
  }

  /**
   * Estimated by the length of the URL's string form; null gives 0.
   */
  public void setURL(int parameterIndex, URL x) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setURL(parameterIndex, x);
    setParameter(parameterIndex, x, x == null ? 0 : x.toString().length(), Types.VARCHAR);
  }

  public void setArray(int parameterIndex, Array x) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setArray(parameterIndex, x);
    setParameter(parameterIndex, x, 0, Types.OTHER);
  }

  /**
   * The size estimate comes from Blob.length(), which can itself throw SQLException after the
   * native call already succeeded.
   */
  public void setBlob(int parameterIndex, Blob x) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setBlob(parameterIndex, x);
    setParameter(parameterIndex, x, x == null ? 0 : x.length(), Types.BLOB);
  }

  public void setClob(int parameterIndex, Clob x) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setClob(parameterIndex, x);
    setParameter(parameterIndex, x, x == null ? 0 : x.length(), Types.CLOB);
  }

  /**
   * Final so subclasses cannot enable dates; the Calendar overload and the by-name setters reach
   * this too, and callers must use setTimestamp.
   */
  public final void setDate(int parameterIndex, Date x) throws SQLException {
    throw new UnsupportedOperationException("Dates not supported, use setTimeStamp");
  }

  public ParameterMetaData getParameterMetaData() throws SQLException {
    return getNativePreparedStatement().getParameterMetaData();
  }

  /**
   * Recorded with a fixed 8-byte estimate and type ROWID.
   */
  public void setRowId(int parameterIndex, RowId x) throws SQLException {
    getNativePreparedStatement().setRowId(parameterIndex, x);
    setParameter(parameterIndex, x, Long.SIZE / 8, Types.ROWID);
  }

  public void setNString(int parameterIndex, String value) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setNString(parameterIndex, value);
    setParameter(parameterIndex, value, value == null ? 0 : value.length(), Types.NVARCHAR);
  }

  /**
   * With a length this records type NVARCHAR; the overload without a length records LONGVARCHAR.
   */
  public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setNCharacterStream(parameterIndex, value, length);
    setParameter(parameterIndex, value, length, Types.NVARCHAR);
  }

  public void setNClob(int parameterIndex, NClob value) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setNClob(parameterIndex, value);
    setParameter(parameterIndex, value, value == null ? 0 : value.length(), Types.NCLOB);
  }

  public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setClob(parameterIndex, reader, length);
    setParameter(parameterIndex, reader, length, Types.CLOB);
  }

  public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setBlob(parameterIndex, inputStream, length);
    setParameter(parameterIndex, inputStream, length, Types.BLOB);
  }

  public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setNClob(parameterIndex, reader, length);
    setParameter(parameterIndex, reader, length, Types.NCLOB);
  }

  public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setSQLXML(parameterIndex, xmlObject);
    setParameter(parameterIndex, xmlObject, 0, Types.OTHER);
  }

  public void setRef(int parameterIndex, Ref x) throws SQLException {
    checkResultSetClosed();
    getNativePreparedStatement().setRef(parameterIndex, x);
    setParameter(parameterIndex, x, 0, Types.REF);
  }

  /**
   * Has no read-only check and no listener call, and calls afterExecute, so queries are never
   * counted in insertAndUpdateCount. The result is the reused wrapper, so a caller must finish
   * with it before the next query.
   */
  public ExtendedResultSet executeQuery() throws SQLException {
    connection.checkInterrupted();
    try {
      beforeExecute();
      final DefaultExtendedResultSet res = getExtendedResultSet(getNativePreparedStatement().executeQuery());
      afterExecute();
      return res;
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * Wrapped in beforeExecute and afterExecute because the driver may contact the server to
   * describe the result.
   */
  public ResultSetMetaData getMetaData() throws SQLException {
    try {
      beforeExecute();
      final ResultSetMetaData res = getNativePreparedStatement().getMetaData();
      afterExecute();
      return res;
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * Final like setDate; times must be passed as timestamps.
   */
  public final void setTime(int parameterIndex, Time x) throws SQLException {
    throw new UnsupportedOperationException("Times not supported, use setTimestamp");
  }

  /**
   * Null becomes setNull with type TIMESTAMP. Other values must lie in the data source's supported
   * period, checked before anything reaches the driver, and may be rounded to whole seconds before
   * being sent.
   */
  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
    if (x == null) {
      setNull(parameterIndex, Types.TIMESTAMP);
      return;
    }

    if (!connection.getDataSource().getSupportedTimeStampPeriod().contains(x))
      throw new SQLException(x + " not supported");
    checkResultSetClosed();

    final Timestamp ts;
    // Rounding writes into tempTimestamp rather than a new object, so the caller's Timestamp is
    // never modified.
    if (connection.getDataSource().isRoundTimeToSeconds()) {
      tempTimestamp.setTime(DateUtils.roundTimeToWholeSeconds(x.getTime()));
      ts = tempTimestamp;
    } else {
      ts = x;
    }
    try {
      setNativeTimestamp(parameterIndex, ts);
      // The cache is written only after the native call succeeded; it keeps x's milliseconds, and
      // x still holds the caller's value unless x is tempTimestamp itself.
      parameterTypes[parameterIndex - 1] = Types.TIMESTAMP;
      parameterLengths[parameterIndex - 1] = Long.SIZE / 8;
      parameterLongs[parameterIndex - 1] = x.getTime();
    } catch (Exception e) {
      // convertException can throw Interruption itself. Recoverable errors and unique violations
      // keep their converted types; anything else is rewrapped with the index and the formatted
      // time.
      final SQLException converted = convertException(e);
      if (converted instanceof SQLRecoverableException)
        throw converted;
      if (converted instanceof SQLUniqueConstraintViolationException)
        throw converted;

      throw new SQLException("Error setting timestamp parameter  " + parameterIndex + " with " +
          DateUtils.toString(x.getTime()) + ' ' + ExceptionUtils.getMessage(e), e);
    }
  }

  /**
   * Hook for subclasses that store timestamps differently; the default always passes the GMT
   * storage calendar.
   */
  protected void setNativeTimestamp(int parameterIndex, Timestamp ts) throws SQLException {
    getNativePreparedStatement().setTimestamp(parameterIndex, ts, calendarUsedForStorage);
  }

  /**
   * The calendar is ignored and setDate throws, so this overload always fails.
   */
  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
    setDate(parameterIndex, x);
  }

  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
    setTime(parameterIndex, x);
  }

  /**
   * The caller's calendar is ignored; storage always uses the GMT calendar through setTimestamp.
   */
  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
    setTimestamp(parameterIndex, x);
  }

  /**
   * These getters forward to the native statement; on a closed prepared statement the call fails,
   * while a closed plain statement returns the placeholder's answer.
   */
  public int getFetchDirection() throws SQLException {
    try {
      return getNativeStatement().getFetchDirection();
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public int getFetchSize() throws SQLException {
    try {
      return getNativeStatement().getFetchSize();
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public int getMaxFieldSize() throws SQLException {
    try {
      return getNativeStatement().getMaxFieldSize();
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public int getMaxRows() throws SQLException {
    try {
      return getNativeStatement().getMaxRows();
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public int getQueryTimeout() throws SQLException {
    try {
      return getNativeStatement().getQueryTimeout();
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public int getResultSetConcurrency() throws SQLException {
    try {
      return getNativeStatement().getResultSetConcurrency();
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public int getResultSetHoldability() throws SQLException {
    try {
      return getNativeStatement().getResultSetHoldability();
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public int getResultSetType() throws SQLException {
    try {
      return getNativeStatement().getResultSetType();
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public int getUpdateCount() throws SQLException {
    try {
      return getNativeStatement().getUpdateCount();
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * Marks the thread whose failures convertException and close should turn into Interruption;
   * reopen clears it.
   */
  public void setInterruptedThread(Thread interruptedThread) {
    this.interruptedThread = interruptedThread;
  }

  /**
   * Forwards to the native statement and converts failures like every other delegating method.
   */
  public void cancel() throws SQLException {
    try {
      getNativeStatement().cancel();
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * Returns early when nothing is queued; the counters are reset only after the native clear
   * succeeded.
   */
  public void clearBatch() throws SQLException {
    checkResultSetClosed();
    if (batchRowCount == 0) return;
    try {
      getNativeStatement().clearBatch();
    } catch (Exception e) {
      throw convertException(e);
    }
    batchRowCount = 0;
    batchMemorySize = 0;
  }

  public void clearWarnings() throws SQLException {
    try {
      getNativeStatement().clearWarnings();
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * A second call returns at once. The statement first logs its totals, then resets native state
   * unless the connection is dead, and always ends closed and pooled through the finally block.
   */
  public void close() {
    if (closed) return;
    // Nanoseconds to milliseconds with rounding: 1,499,999 ns gives (1499 + 500) / 1000 = 1 ms,
    // and 1,500,000 ns gives 2 ms.
    final long millis = (totalExecuteInsertAndUpdateNano / 1000 + 500) / 1000;
    // Logged only if something was executed, and then either because debug logging is on or
    // because the time reached the data source threshold.
    if (insertAndUpdateCount > 0 && (log.isDebugEnabled() || millis >= connection.getDataSource().getLogQueryMinimalExecutionMillis())) {
      String msg;
      if (nativePreparedStatement != null)
        msg = "Executed " + insertAndUpdateCount + " statements in " + millis + " ms for sql " + getSqlWithParameters();
      else
        msg = "Executed " + insertAndUpdateCount + " statements in " + millis + " ms";

      // At or above the threshold the message goes to info, otherwise to debug.
      if (millis >= connection.getDataSource().getLogQueryMinimalExecutionMillis())
        log.info(msg);
      else
        log.debug(msg);
    }

    try {
      // With a dead connection native calls are skipped, but the finally block still marks the
      // statement closed and pools it.
      if (connection.isDead()) return;

      // Pending batch rows are dropped, not executed.
      if (batchRowCount > 0) clearBatch();

      if (nativeStatement != ClosedPreparedStatement.INSTANCE) {
        if (nativeStatement != null)
          nativeStatement.setMaxRows(0); // reset maxRows
        if (currentResultSet != null) currentResultSet.close(); // close recycled result set
        // Parameters are cleared only for prepared statements that have placeholders;
        // clearParameters throws on a plain statement.
        if (parameterLengths != null && parameterLengths.length > 0) clearParameters();
      }
    } catch (SQLNonTransientConnectionException e) {
      // Do not log nor throw
      connection.markDead();
    } catch (SQLRecoverableException e) {
      // Either interruption check turns the failure into Interruption; the finally block still
      // marks the statement closed and pools it.
      if (Thread.interrupted()) throw new Interruption();
      if (interruptedThread == Thread.currentThread()) throw new Interruption();

      // A recoverable failure during cleanup is taken to mean the connection no longer works.
      connection.markDead();
    } catch (Exception e) {
      // Any other cleanup failure also marks the connection dead, before the interrupt flag is
      // checked, and is logged only at debug level.
      connection.markDead();
      if (Thread.interrupted()) throw new Interruption();

      if (log.isDebugEnabled()) log.debug(e.getMessage(), e);
    } finally {
      closed = true;
      connection.poolStatement(this);
    }
  }

  /**
   * Resets the closed flag, the timing totals and the interrupted thread. The batch counters and
   * parameter cache stay as close left them.
   */
  protected void reopen() throws SQLException {
    closed = false;

    executionStartTimeNanos = Long.MIN_VALUE;
    totalExecuteInsertAndUpdateNano = 0;
    insertAndUpdateCount = 0;

    interruptedThread = null;
  }

  /**
   * Releases the native statement for good. A repeat call only logs an error, and the finally
   * block installs the placeholder even when the native close fails.
   */
  protected void closePermanent() {
    if (nativeStatement == ClosedStatement.INSTANCE) {
      if (log.isEnabledFor(Level.ERROR)) log.error("closePermanent already called");
      return;
    }
    try {
      nativeStatement.close();
    } catch (Exception e) {
      // Close failures on a connection already known to be dead are not logged at all.
      if (!connection.isDead()) {
        if (log.isDebugEnabled()) log.debug(e.getMessage(), e);
      }
    } finally {
      nativeStatement = ClosedStatement.INSTANCE;
    }
  }

  /**
   * Reports only this wrapper's flag; closePermanent does not change it.
   */
  public boolean isClosed() {
    return closed;
  }

  /**
   * Poolability is the driver's setting on the native statement.
   */
  public void setPoolable(boolean poolable) throws SQLException {
    try {
      getNativeStatement().setPoolable(poolable);
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public boolean isPoolable() throws SQLException {
    try {
      return getNativeStatement().isPoolable();
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public void closeOnCompletion() throws SQLException {
    try {
      getNativeStatement().closeOnCompletion();
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public boolean isCloseOnCompletion() throws SQLException {
    try {
      return getNativeStatement().isCloseOnCompletion();
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * Delegates to the native statement, so only the driver's types can be unwrapped, not this
   * wrapper's interfaces.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException {
    try {
      return getNativeStatement().unwrap(iface);
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    try {
      return getNativeStatement().isWrapperFor(iface);
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public boolean getMoreResults() throws SQLException {
    try {
      return getNativeStatement().getMoreResults();
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * An empty batch returns the shared empty array without calling the listener or the driver.
   */
  public int[] executeBatch() throws SQLException {
    checkWritable();
    connection.checkInterrupted();
    if (batchRowCount == 0) return IntArrayUtils.EMPTY_ARRAY;

    connection.getDataSource().getExecuteUpdateListener().beforeExecute(this);
    checkResultSetClosed();

    try {
      beforeExecute();
      final int[] res = getNativeStatement().executeBatch();
      // afterInsertOrUpdate counts the batch once and the next line adds the other rows; e.g. five
      // results add 1 + 4 = 5 to insertAndUpdateCount, while the time is added once.
      afterInsertOrUpdate();
      if (res != null && res.length > 1) insertAndUpdateCount += res.length - 1;

      // Counters are reset only on success; after a failure the counts stay as they were.
      batchRowCount = 0;
      batchMemorySize = 0;
      return res;
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * The setters that change how results are fetched first close any result set still open.
   */
  public void setFetchDirection(int direction) throws SQLException {
    checkResultSetClosed();
    try {
      getNativeStatement().setFetchDirection(direction);
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public void setFetchSize(int rows) throws SQLException {
    checkResultSetClosed();
    try {
      getNativeStatement().setFetchSize(rows);
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public void setMaxFieldSize(int max) throws SQLException {
    checkResultSetClosed();
    try {
      getNativeStatement().setMaxFieldSize(max);
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * close later calls setMaxRows(0) on the native statement, so a pooled statement does not keep
   * this limit.
   */
  public void setMaxRows(int max) throws SQLException {
    checkResultSetClosed();
    try {
      getNativeStatement().setMaxRows(max);
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public void setQueryTimeout(int seconds) throws SQLException {
    checkResultSetClosed();
    try {
      getNativeStatement().setQueryTimeout(seconds);
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public boolean getMoreResults(int current) throws SQLException {
    try {
      return getNativeStatement().getMoreResults(current);
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public void setEscapeProcessing(boolean enable) throws SQLException {
    try {
      getNativeStatement().setEscapeProcessing(enable);
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * The plain-statement methods store the caller's SQL through preprocessSql and send the
   * processed form; a prepared statement rejects them there with UnsupportedOperationException.
   */
  public int executeUpdate(String sql) throws SQLException {
    checkWritable();
    connection.checkInterrupted();
    preprocessSql(sql);
    try {
      beforeExecute();
      final int res = getNativeUnpreparedStatement().executeUpdate(nativeSql);
      afterInsertOrUpdate();
      return res;
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * Only the row count grows here; nothing is added to batchMemorySize, so for plain statements
   * executeBatchWhenBufferFull is triggered by the 100-row limit alone.
   */
  public void addBatch(String sql) throws SQLException {
    preprocessSql(sql);
    try {
      getNativeUnpreparedStatement().addBatch(nativeSql);
      batchRowCount++;
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public void setCursorName(String name) throws SQLException {
    try {
      getNativeStatement().setCursorName(name);
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * Same steps as executeUpdate(String), returning the driver's flag for whether a result set was
   * produced.
   */
  public boolean execute(String sql) throws SQLException {
    checkWritable();
    connection.checkInterrupted();
    preprocessSql(sql);
    try {
      beforeExecute();
      final boolean res = getNativeUnpreparedStatement().execute(nativeSql);
      afterInsertOrUpdate();
      return res;
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    checkWritable();
    connection.checkInterrupted();
    preprocessSql(sql);
    try {
      beforeExecute();
      final int res = getNativeUnpreparedStatement().executeUpdate(nativeSql, autoGeneratedKeys);
      afterInsertOrUpdate();
      return res;
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    checkWritable();
    connection.checkInterrupted();
    preprocessSql(sql);
    try {
      beforeExecute();
      final boolean res = getNativeUnpreparedStatement().execute(nativeSql, autoGeneratedKeys);
      afterInsertOrUpdate();
      return res;
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    checkWritable();
    connection.checkInterrupted();
    preprocessSql(sql);
    try {
      beforeExecute();
      final int res = getNativeUnpreparedStatement().executeUpdate(nativeSql, columnIndexes);
      afterInsertOrUpdate();
      return res;
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    checkWritable();
    connection.checkInterrupted();
    preprocessSql(sql);
    try {
      beforeExecute();
      final int res = getNativeUnpreparedStatement().executeUpdate(nativeSql, columnNames);
      afterInsertOrUpdate();
      return res;
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    checkWritable();
    connection.checkInterrupted();
    preprocessSql(sql);
    try {
      beforeExecute();
      final boolean res = getNativeUnpreparedStatement().execute(nativeSql, columnIndexes);
      afterInsertOrUpdate();
      return res;
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * Returns the extended connection, not the native one the driver would report.
   */
  public DefaultExtendedConnection getConnection() {
    return connection;
  }

  /**
   * Goes through the reused wrapper, so an open result set from an earlier query is closed, with
   * an error log, when keys are fetched.
   */
  public ResultSet getGeneratedKeys() throws SQLException {
    try {
      beforeExecute();
      final DefaultExtendedResultSet res = getExtendedResultSet(getNativeStatement().getGeneratedKeys());
      afterExecute();
      return res;
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * checkResultSetClosed runs before the swap, so a wrapper still in use is closed with a logged
   * error. The caller gets the same wrapper object as earlier calls, now holding the new native
   * result set.
   */
  protected DefaultExtendedResultSet getExtendedResultSet(ResultSet nativeResultSet) throws SQLException {
    // Reuse created resultset on multiple execute invocations
    checkResultSetClosed();
    if (currentResultSet == null)
      currentResultSet = createExtendedResultSet();
    currentResultSet.setNativeResultSet(nativeResultSet);
    return currentResultSet;
  }

  /**
   * Also reuses the wrapper but does not time the call.
   */
  public ResultSet getResultSet() throws SQLException {
    try {
      return getExtendedResultSet(getNativeStatement().getResultSet());
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public SQLWarning getWarnings() throws SQLException {
    try {
      return getNativeStatement().getWarnings();
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  public boolean execute(String sql, String[] columnNames) throws SQLException {
    checkWritable();
    connection.checkInterrupted();
    preprocessSql(sql);
    try {
      beforeExecute();
      final boolean res = getNativeUnpreparedStatement().execute(nativeSql, columnNames);
      afterInsertOrUpdate();
      return res;
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * Returns the reused wrapper with its concrete type; like the prepared executeQuery it is not
   * counted as an insert or update.
   */
  public DefaultExtendedResultSet executeQuery(String sql) throws SQLException {
    connection.checkInterrupted();
    preprocessSql(sql);
    try {
      beforeExecute();
      final DefaultExtendedResultSet res = getExtendedResultSet(getNativeUnpreparedStatement().executeQuery(nativeSql));
      afterExecute();
      return res;
    } catch (Exception e) {
      throw convertException(e);
    }
  }

  /**
   * Exposes the key, whose SQL and constructor code identify how this statement was built.
   */
  protected StatementKey getKey() {
    return key;
  }

  /**
   * Returns null while fewer than 100 rows are queued and under 1,048,576 bytes are estimated;
   * e.g. 99 rows of 10,000 bytes (990,000) give null, and the 100th row makes it execute.
   */
  public int[] executeBatchWhenBufferFull() throws SQLException {
    connection.checkInterrupted();
    if (batchRowCount < 100 && batchMemorySize < 1024 * 1024) return null;
    return executeBatch();
  }

  /**
   * Takes a 1-based index, like the JDBC setters.
   */
  public long getParameterLength(int parameterIndex) {
    return parameterLengths[parameterIndex - 1];
  }

  /**
   * Uses the named index lookup.
   */
  public long getParameterLength(String parameterName) throws SQLException {
    return getParameterLength(findParameter(parameterName));
  }

  /**
   * Stored as LONGVARBINARY through setBytes, with the array length as size estimate.
   */
  public void setBlob(int parameterIndex, byte[] value) throws SQLException {
    setBytes(parameterIndex, value);
  }

  /**
   * Null goes through setObject, so it is recorded with type OTHER. Otherwise the data source
   * decides whether the text is stored as bytes encoded with its charset or as a plain string.
   */
  public void setClob(int parameterIndex, String value) throws SQLException {
    if (value == null) {
      setObject(parameterIndex, null);
      return;
    }
    if (connection.getDataSource().isStoreClobsAsBlobs()) {
      final byte[] bytes;
      try {
        // The backing array may be larger than the encoded bytes, so copy only up to the limit.
        final CharBuffer buffer = CharBuffer.wrap((CharSequence) value);
        // The convenience encode resets the encoder before use and returns a heap buffer whose
        // limit is the number of encoded bytes.
        final ByteBuffer byteBuffer = charsetEncoder.encode(buffer);
        bytes = new byte[byteBuffer.limit()];
        ByteArrayUtils.arraycopy(byteBuffer.array(), byteBuffer.arrayOffset(), bytes, 0, byteBuffer.limit());
      } catch (CharacterCodingException e) {
        // The message includes the parameter index and the whole value.
        throw new SQLException(ExceptionUtils.getMessage(e) + ':' + parameterIndex + ':' + value, e);
      }
      setBytes(parameterIndex, bytes);
    } else {
      setString(parameterIndex, value);
    }
  }

  public String getSql() {
    return sql;
  }

  /**
   * Renders the caller's SQL, not the processed SQL, putting each cached value in brackets in
   * place of its '?'; e.g. "a=? and b=?" after setInt(1, 5) and setString(2, "x") gives "a=[5] and
   * b=[x]".
   */
  public String getSqlWithParameters() {
    String sql = this.sql;
    // Plain statements and statements without placeholders return the SQL unchanged.
    if (parameterTypes == null || parameterTypes.length == 0) return sql;
    final StringBuilder res = new StringBuilder(sql.length());
    int i = 0;
    int oldPos = -1;
    int pos;
    // Each search starts just after the previous '?', and the i-th '?' found takes cache slot i.
    while ((pos = sql.indexOf('?', oldPos + 1)) != -1) {
      res.append(sql, oldPos + 1, pos);
      res.append('[');
      res.append(getParameterAsString(i++));
      res.append(']');
      oldPos = pos;
    }
    // Appends the text after the last placeholder, or the whole SQL if none was found.
    res.append(sql, oldPos + 1, sql.length());
    return res.toString();
  }

  public String getNativeSql() {
    return nativeSql;
  }

  /**
   * Overwrites sql and nativeSql, so getSql, toString and the close log describe the most recent
   * SQL.
   */
  private void preprocessSql(String sql) throws SQLException {
    if (key.getSql() != null) throw new UnsupportedOperationException("Do not specify a sql string for a prepared statement");
    if (sql == null) throw new IllegalArgumentException("sql == null");
    this.sql = sql;
    nativeSql = connection.getDataSource().getSqlPreprocessor().process(sql);
  }

  /**
   * Plain statements report "no query executed" until their first SQL is given.
   */
  public String toString() {
    if (sql == null) return "no query executed";
    return sql;
  }

  protected void setStackTrace(StackTraceElement[] stackTrace) {
    this.stackTrace = stackTrace;
  }

  protected StackTraceElement[] getStackTrace() {
    return stackTrace;
  }

  /**
   * Throws IllegalStateException, not SQLException, so convertException never sees it; it runs
   * before any listener or driver call.
   */
  protected void checkWritable() {
    if (connection.getDataSource().isReadOnly())
      throw new IllegalStateException(connection.getDataSource() + " is read-only");
  }

  /**
   * Because the rounding step in setTimestamp writes into this same tempTimestamp, with rounding
   * enabled the cached value is the rounded time.
   */
  public void setTimestamp(int parameterIndex, long value) throws SQLException {
    tempTimestamp.setTime(value);
    setTimestamp(parameterIndex, tempTimestamp);
  }

  /**
   * Names are resolved from the data source for the SQL in use on the first lookup and reused
   * after that; the returned index feeds the index-based setters.
   */
  public int findParameter(String parameterName) throws SQLException {
    Names parameterNames = this.parameterNames;
    if (parameterNames == null) {
      parameterNames = connection.getDataSource().getParameterNames(this.sql);
      this.parameterNames = parameterNames;
    }
    return parameterNames.find(parameterName);
  }

  // Setters by parameter name: each looks up the 1-based index with findParameter and calls the
  // index-based setter, so the values are cached and logged the same way.

  public void setBlob(String parameterName, byte[] bytes) throws SQLException {
    // Each setter here goes through findParameter and the index-based setter, so it behaves the
    // same way, including rejections.
    setBlob(findParameter(parameterName), bytes);
  }

  public void setClob(String parameterName, String string) throws SQLException {
    setClob(findParameter(parameterName), string);
  }

  public void setTimestamp(String parameterName, long millis) throws SQLException {
    setTimestamp(findParameter(parameterName), millis);
  }

  public void setNull(String parameterName, int sqlType) throws SQLException {
    setNull(findParameter(parameterName), sqlType);
  }

  public void setBoolean(String parameterName, boolean b) throws SQLException {
    setBoolean(findParameter(parameterName), b);
  }

  public void setByte(String parameterName, byte b) throws SQLException {
    setByte(findParameter(parameterName), b);
  }

  public void setShort(String parameterName, short i2) throws SQLException {
    setShort(findParameter(parameterName), i2);
  }

  public void setInt(String parameterName, int i) throws SQLException {
    setInt(findParameter(parameterName), i);
  }

  public void setLong(String parameterName, long l) throws SQLException {
    setLong(findParameter(parameterName), l);
  }

  public void setFloat(String parameterName, float v) throws SQLException {
    setFloat(findParameter(parameterName), v);
  }

  public void setDouble(String parameterName, double v) throws SQLException {
    setDouble(findParameter(parameterName), v);
  }

  public void setBigDecimal(String parameterName, BigDecimal bigDecimal) throws SQLException {
    setBigDecimal(findParameter(parameterName), bigDecimal);
  }

  public void setString(String parameterName, String s) throws SQLException {
    setString(findParameter(parameterName), s);
  }

  public void setBytes(String parameterName, byte[] bytes) throws SQLException {
    setBytes(findParameter(parameterName), bytes);
  }

  /**
   * Still throws through setDate, since dates are not supported.
   */
  public void setDate(String parameterName, Date date) throws SQLException {
    setDate(findParameter(parameterName), date);
  }

  public void setTime(String parameterName, Time time) throws SQLException {
    setTime(findParameter(parameterName), time);
  }

  public void setTimestamp(String parameterName, Timestamp timestamp) throws SQLException {
    setTimestamp(findParameter(parameterName), timestamp);
  }

  public void setAsciiStream(String parameterName, InputStream inputStream, int i1) throws SQLException {
    setAsciiStream(findParameter(parameterName), inputStream, i1);
  }

  public void setUnicodeStream(String parameterName, InputStream inputStream, int i) throws SQLException {
    setUnicodeStream(findParameter(parameterName), inputStream, i);
  }

  public void setBinaryStream(String parameterName, InputStream inputStream, int i1) throws SQLException {
    setBinaryStream(findParameter(parameterName), inputStream, i1);
  }

  public void setObject(String parameterName, Object o, int i1) throws SQLException {
    setObject(findParameter(parameterName), o, i1);
  }

  public void setObject(String parameterName, Object o) throws SQLException {
    setObject(findParameter(parameterName), o);
  }

  public void setCharacterStream(String parameterName, Reader reader, int i) throws SQLException {
    setCharacterStream(findParameter(parameterName), reader, i);
  }

  public void setRef(String parameterName, Ref ref) throws SQLException {
    setRef(findParameter(parameterName), ref);
  }

  public void setBlob(String parameterName, Blob blob) throws SQLException {
    setBlob(findParameter(parameterName), blob);
  }

  public void setClob(String parameterName, Clob clob) throws SQLException {
    setClob(findParameter(parameterName), clob);
  }

  public void setArray(String parameterName, Array array) throws SQLException {
    setArray(findParameter(parameterName), array);
  }

  /**
   * The calendar overloads for date and time also end in the throwing setters.
   */
  public void setDate(String parameterName, Date date, Calendar calendar) throws SQLException {
    setDate(findParameter(parameterName), date, calendar);
  }

  public void setTime(String parameterName, Time time, Calendar calendar) throws SQLException {
    setTime(findParameter(parameterName), time, calendar);
  }

  /**
   * The calendar is ignored in the same way as in the index-based overload.
   */
  public void setTimestamp(String parameterName, Timestamp timestamp, Calendar calendar) throws SQLException {
    setTimestamp(findParameter(parameterName), timestamp, calendar);
  }

  public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
    setNull(findParameter(parameterName), sqlType, typeName);
  }

  public void setURL(String parameterName, URL url) throws SQLException {
    setURL(findParameter(parameterName), url);
  }

  public void setRowId(String parameterName, RowId rowId) throws SQLException {
    setRowId(findParameter(parameterName), rowId);
  }

  public void setNString(String parameterName, String s) throws SQLException {
    setNString(findParameter(parameterName), s);
  }

  public void setNCharacterStream(String parameterName, Reader reader, long len) throws SQLException {
    setNCharacterStream(findParameter(parameterName), reader, len);
  }

  public void setNClob(String parameterName, NClob nClob) throws SQLException {
    setNClob(findParameter(parameterName), nClob);
  }

  public void setClob(String parameterName, Reader reader, long len) throws SQLException {
    setClob(findParameter(parameterName), reader, len);
  }

  public void setBlob(String parameterName, InputStream inputStream, long len) throws SQLException {
    setBlob(findParameter(parameterName), inputStream, len);
  }

  public void setNClob(String parameterName, Reader reader, long len) throws SQLException {
    setNClob(findParameter(parameterName), reader, len);
  }

  public void setSQLXML(String parameterName, SQLXML sqlxml) throws SQLException {
    setSQLXML(findParameter(parameterName), sqlxml);
  }

  public void setObject(String parameterName, Object o, int i1, int i) throws SQLException {
    setObject(findParameter(parameterName), o, i1, i);
  }

  public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
    setAsciiStream(findParameter(parameterName), x, length);
  }

  public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
    setBinaryStream(findParameter(parameterName), x, length);
  }

  public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
    setCharacterStream(findParameter(parameterName), reader, length);
  }

  public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
    setAsciiStream(findParameter(parameterName), x);
  }

  public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
    setBinaryStream(findParameter(parameterName), x);
  }

  public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
    setCharacterStream(findParameter(parameterName), reader);
  }

  public void setNCharacterStream(String parameterName, Reader reader) throws SQLException {
    setNCharacterStream(findParameter(parameterName), reader);
  }

  public void setClob(String parameterName, Reader reader) throws SQLException {
    setClob(findParameter(parameterName), reader);
  }

  public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
    setBlob(findParameter(parameterName), inputStream);
  }

  public void setNClob(String parameterName, Reader reader) throws SQLException {
    setNClob(findParameter(parameterName), reader);
  }

  /**
   * Default returns false; subclasses recognize their driver's errors so that convertException can
   * raise SQLUniqueConstraintViolationException.
   */
  protected boolean isUniqueConstraintViolation(SQLException e) {
    return false;
  }

  /**
   * Default false; a true result makes convertException return
   * SQLForeignKeyConstraintViolationException.
   */
  protected boolean isForeignKeyConstraintViolation(SQLException e) {
    return false;
  }

  /**
   * Default false for every exception.
   */
  protected boolean isInterruption(SQLException e) {
    return false;
  }

  /**
   * Callers reach this only after getNativePreparedStatement, which rejects plain statements, so
   * the arrays exist here. An index outside 1 to the placeholder count fails on the array access.
   */
  private void setParameter(int parameterIndex, Object value, long length, int type) {
    assert length >= 0;
    final int i = parameterIndex - 1;
    parameterObjects[i] = value;
    parameterLengths[i] = length;
    parameterTypes[i] = type;
  }

  /**
   * The order of checks matters: zero length means NULL first, then any cached object, then
   * SqlUtils classifies the type code to choose the long, timestamp or double slot. If none match
   * it returns null, which StringBuilder appends as "null".
   */
  private String getParameterAsString(int index) {
    final int type = parameterTypes[index];
    if (parameterLengths[index] == 0)
      return "NULL";
    if (parameterObjects[index] != null)
      return toString(parameterObjects[index]);
    if (SqlUtils.isIntegerColumn(type))
      return Long.toString(parameterLongs[index]);
    if (SqlUtils.isTimestampColumn(type))
      return DateUtils.toString(parameterLongs[index]);
    if (SqlUtils.isNumericColumn(type))
      return Double.toString(parameterDoubles[index]);
    return null;
  }

  /**
   * Byte arrays and blobs are shown by label only; other values go through toString and are cut to
   * 50 characters plus "...", so a 60-character string shows its first 50.
   */
  private static String toString(Object parameterObject) {
    if (parameterObject instanceof byte[]) return "byte[]";
    if (parameterObject instanceof Blob) return "blob";
    final String res = parameterObject.toString();
    if (res.length() <= 50) return res;
    return TextUtils.left(res, 50) + "...";
  }

  /**
   * The connection is notified before the start time is taken.
   */
  private void beforeExecute() {
    connection.beforeExecute(this);
    executionStartTimeNanos = System.nanoTime();
  }

  private void afterExecute() {
    connection.afterExecute();
  }

  /**
   * Adds the time since the last beforeExecute; for batches that means one measurement for the
   * whole batch.
   */
  private void afterInsertOrUpdate() {
    insertAndUpdateCount++;
    totalExecuteInsertAndUpdateNano += System.nanoTime() - executionStartTimeNanos;
    connection.afterInsertOrUpdate();
  }

  public long getExecutionStartTimeNanos() {
    return executionStartTimeNanos;
  }

  /**
   * Marks the connection dead for recoverable errors, raises Interruption when the current thread
   * is interrupted or is the marked thread, classifies constraint violations through the subclass
   * hooks, and otherwise wraps the error with the SQL and its parameter values.
   */
  private SQLException convertException(Exception e) {
    if (e instanceof SQLRecoverableException) {
      // Expected recoverable exception, assume connection is dead until otherwise proven
      connection.markDead();
      // Check if connection is closed because of interruption
      if (Thread.interrupted() || Thread.currentThread() == interruptedThread) throw new Interruption();
      // Returned unchanged, with no SQL appended.
      return (SQLRecoverableException) e;
    }
    if (connection.getDataSource().isRecoverableException(e)) {
      // Expected recoverable exception, assume connection is dead until otherwise proven
      connection.markDead();
      // Check if connection is closed because of interruption
      if (Thread.interrupted() || Thread.currentThread() == interruptedThread) throw new Interruption();
      // The data source can declare other exceptions recoverable; they are wrapped so that callers
      // see one type.
      return new SQLRecoverableException(e);
    }
    // Thread.interrupted clears the interrupt flag, so the Interruption thrown here is the only
    // remaining sign of it.
    if (Thread.interrupted() || Thread.currentThread() == interruptedThread) throw new Interruption();

    // Subclasses decide what counts as a unique or foreign key violation. The message gets the SQL with its
    // current parameter values appended.
    if (e instanceof SQLException && isUniqueConstraintViolation((SQLException) e))
      return new SQLUniqueConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
    // Checked after the unique test, so an exception matching both hooks is reported as a unique
    // violation.
    if (e instanceof SQLException && isForeignKeyConstraintViolation((SQLException) e))
      return new SQLForeignKeyConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
    // Data-source-specific interruption errors become Interruption instead of being returned.
    if (connection.getDataSource().isInterruptedException(e))
      throw new Interruption();

    // Default case: the driver message plus the SQL with its parameter values, keeping the
    // original as cause.
    return new SQLException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
  }
}
