/*
 * Wraps one native JDBC connection, forwarding nearly all Connection calls to it and routing most
 * failures through convertException. convertException marks the native connection dead on
 * recoverable errors and turns thread interruption into an Interruption. getExtendedStatement
 * takes an idle prepared statement from the native connection's free map by StatementKey, or
 * creates one, and records it in issuedStatements until poolStatement gives it back. Flags set by
 * afterInsertOrUpdate and by the beforeExecute/afterExecute pair decide whether commit does any
 * work, and whether close rolls back before handing the connection back to its data source.
 */
package nl.ixvodex.util.sql;

import java.io.InputStream;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;

import org.apache.log4j.Logger;

public class DefaultExtendedConnection implements ExtendedConnection {
    private static final Logger log = Logger.getLogger(DefaultExtendedConnection.class);
    /**
     * Statements handed out by getExtendedStatement and not yet returned through poolStatement or
     * closed by close; changes to the list lock on the list itself.
     */
    private final List<DefaultExtendedStatement> issuedStatements; // no problem concurrency wise, already
                                                                   // sync'ed on
    private final long creationTime;
    private final DefaultExtendedDataSource dataSource;
    /**
     * Stack trace supplied through setStackTrace; this class only stores and returns it.
     */
    private StackTraceElement[] stackTrace;
    /**
     * Set by afterInsertOrUpdate and cleared by commit and rollback; while false, commit returns
     * without touching the driver, and while true, close rolls back.
     */
    private boolean insertOrUpdateExecuted;
    /**
     * True between beforeExecute and afterExecute, so a connection closed while a statement runs
     * is rolled back; commit and rollback clear it.
     */
    private boolean executionInProgress;
    /**
     * Long.MIN_VALUE until the first checkInterrupted call; each call passes the current value to
     * ThreadUtils.checkInterrupted and stores what it returns.
     */
    private long lastCheckInterruptedNanoTime = Long.MIN_VALUE;
    /**
     * Holds the driver connection together with state kept on it: the free prepared-statement map,
     * the dead flag and timing fields. close treats the NativeConnection.CLOSED value as already
     * closed.
     */
    protected NativeConnection nativeConnection;

    /**
     * Takes a statement back from the caller. Statements without SQL, which come from
     * createStatement, are closed for good. Prepared ones go into the native connection's free
     * map, so the next request with an equal key reuses them. The map holds one idle statement per
     * key: if two statements with equal keys are returned, the second replaces the first, which is
     * then closed permanently.
     */
    protected final void poolStatement(DefaultExtendedStatement statement) {
        synchronized (issuedStatements) {
            issuedStatements.remove(statement);
        }
        // plain statements are not reused, prepared statements are kept per sql key
        if (statement.getKey().getSql() == null) {
            statement.closePermanent();
        } else {
            DefaultExtendedStatement replaced;
            synchronized (nativeConnection.freePreparedStatements) {
                replaced = nativeConnection.freePreparedStatements.put(statement.getKey(), statement);
            }
            // The displaced statement is closed after the map lock is released, so the driver
            // close does not run while the lock is held.
            if (replaced != null)
                replaced.closePermanent();
        }
    }

    /**
     * Rejects a null dataSource before storing anything; for a non-embedded source
     * nativeConnection must also be non-null, because its startTransactionTime is read.
     */
    protected DefaultExtendedConnection(DefaultExtendedDataSource dataSource, NativeConnection nativeConnection) {
        stackTrace = null;
        this.nativeConnection = null;
        insertOrUpdateExecuted = false;
        executionInProgress = false;
        issuedStatements = new LinkedList<DefaultExtendedStatement>();
        if (dataSource == null)
            throw new IllegalArgumentException("dataSource == null");
        this.dataSource = dataSource;
        this.nativeConnection = nativeConnection;
        // For an embedded source the creation time is the wall clock now; otherwise it is the
        // native connection's transaction start time, which commit and rollback reset, so it can
        // predate this wrapper.
        creationTime = dataSource.isEmbedded() ? System.currentTimeMillis() : nativeConnection.startTransactionTime;
    }

    /**
     * Statements with no SQL are always created fresh. For a prepared statement the free map is
     * tried first, under its lock; a hit is reopened and a miss is built through
     * createExtendedStatement. Either way the statement is bound to this wrapper and recorded in
     * issuedStatements. If the data source asks for it, the caller's stack trace is also attached
     * for unclosed-statement logging.
     */
    private DefaultExtendedStatement getExtendedStatement(StatementKey key) throws SQLException {
        DefaultExtendedStatement res;
        if (key.sql == null) {
            res = createExtendedStatement(key);
        } else {
            synchronized (nativeConnection.freePreparedStatements) {
                res = nativeConnection.freePreparedStatements.remove(key);
            }
            if (res == null)
                res = createExtendedStatement(key);
            else
                res.reopen();
        }
        // The free map belongs to the native connection, so a reused statement may have been
        // issued earlier through another wrapper; this points it at the current one.
        res.connection = this;
        // Checked only with assertions enabled: the statement must sit on the same driver
        // connection this wrapper uses.
        assert nativeConnection.connection == res.nativeStatement.getConnection();
        synchronized (issuedStatements) {
            issuedStatements.add(res);
        }
        if (dataSource.logUnclosedConnectionStackTrace)
            res.setStackTrace(Thread.currentThread().getStackTrace());
        assert !res.isClosed();
        return res;
    }

    /**
     * Called after a write; from then until commit or rollback, commit really commits and close
     * rolls back.
     */
    protected void afterInsertOrUpdate() {
        insertOrUpdateExecuted = true;
    }

    /**
     * Factory hook for new statements; subclasses can override it to supply their own statement
     * type.
     */
    protected DefaultExtendedStatement createExtendedStatement(StatementKey key) throws SQLException {
        return new DefaultExtendedStatement(this, key);
    }

    /**
     * Returns the raw driver connection; statements made on it bypass the tracking and reuse done
     * in this class.
     */
    public Connection getNativeConnection() {
        return nativeConnection.connection;
    }

    /**
     * Unlike most delegating methods here, this one lets driver exceptions through unconverted, so
     * they never mark the connection dead; getTypeMap and setTypeMap behave the same.
     */
    public int getHoldability() throws SQLException {
        return nativeConnection.connection.getHoldability();
    }

    /**
     * Like most delegates in this class, any failure goes through convertException: recoverable
     * errors mark the native connection dead, and an interrupted thread gets an Interruption
     * instead of an SQLException.
     */
    public int getTransactionIsolation() throws SQLException {
        try {
            return nativeConnection.connection.getTransactionIsolation();
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public void clearWarnings() throws SQLException {
        try {
            nativeConnection.connection.clearWarnings();
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    /**
     * Does nothing once the native connection is NativeConnection.CLOSED. Otherwise it logs and
     * permanently closes every statement still issued, and rolls back if a write or execution is
     * pending. In every path the finally block hands the connection to dataSource.closeConnection,
     * even when an error is logged and swallowed.
     */
    public void close() {
        if (nativeConnection == NativeConnection.CLOSED)
            return;
        try {
            logErrorsForUnclosedStatements();
            synchronized (issuedStatements) {
                for (DefaultExtendedStatement statement : issuedStatements)
                    statement.closePermanent();
                issuedStatements.clear();
            }
            // Rollback errors are ignored; on a dead connection rollback throws
            // SQLRecoverableException, which is caught here too.
            if (insertOrUpdateExecuted || executionInProgress)
                try {
                    rollback();
                } catch (SQLException e) {
                    // connection is being closed anyway
                }
        } catch (Exception e) {
            // Unexpected errors are logged rather than thrown, so close never fails for the
            // caller; the finally block still releases the connection.
            log.error(e.getMessage(), e);
            return;
        } finally {
            dataSource.closeConnection(this);
        }
    }

    /**
     * Writes one error per statement still issued, with the stack trace captured when it was
     * issued, if there is one. An empty list returns before the lock is taken.
     */
    protected void logErrorsForUnclosedStatements() {
        if (issuedStatements.isEmpty())
            return;
        synchronized (issuedStatements) {
            for (DefaultExtendedStatement statement : issuedStatements) {
                String stackTrace = statement.getStackTrace() != null ? "\nat " + TextUtils.join(statement.getStackTrace(), "\n  at ") : "";
                log.error("JDBC Statement is not closed " + statement + ' ' + stackTrace);
            }
        }
    }

    /**
     * Returns at once when no write happened since the last commit or rollback, even in
     * auto-commit mode, and a dead connection fails with SQLRecoverableException. The flags and
     * transaction start time are reset before the driver commit, so they stay reset if it fails.
     * The driver commit runs only when auto-commit is off, and dataSource.afterCommit is told
     * afterwards.
     */
    public void commit() throws SQLException {
        if (!insertOrUpdateExecuted)
            return;
        if (nativeConnection.dead)
            throw new SQLRecoverableException();
        try {
            long time = System.currentTimeMillis();
            insertOrUpdateExecuted = false;
            nativeConnection.commitOccurredLocallyOnOtherConnection = false;
            nativeConnection.startTransactionTime = time;
            executionInProgress = false;
            if (!getAutoCommit())
                nativeConnection.connection.commit();
            dataSource.afterCommit(this);
        } catch (SQLRecoverableException e) {
            markDead();
            throw e;
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            // Runtime failures are wrapped, so callers see only SQLException.
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * The flags are cleared before the dead check, so even a rollback that throws leaves close
     * with nothing pending. The driver rollback runs only when auto-commit is off, and the
     * transaction start time is updated only after it succeeds.
     */
    public void rollback() throws SQLException {
        insertOrUpdateExecuted = false;
        nativeConnection.commitOccurredLocallyOnOtherConnection = false;
        executionInProgress = false;
        if (nativeConnection.dead)
            throw new SQLRecoverableException();
        try {
            long time = System.currentTimeMillis();
            if (!getAutoCommit())
                nativeConnection.connection.rollback();
            nativeConnection.startTransactionTime = time;
        } catch (SQLRecoverableException e) {
            // Same effect as markDead.
            nativeConnection.dead = true;
            throw e;
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public boolean getAutoCommit() throws SQLException {
        try {
            return nativeConnection.connection.getAutoCommit();
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public boolean isClosed() throws SQLException {
        try {
            return nativeConnection.connection.isClosed();
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public boolean isReadOnly() throws SQLException {
        try {
            return nativeConnection.connection.isReadOnly();
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    /**
     * The value is ignored; holdability stays as the driver has it.
     */
    public void setHoldability(int holdability) throws SQLException {

    }

    public void setTransactionIsolation(int level) throws SQLException {
        try {
            nativeConnection.connection.setTransactionIsolation(level);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    /**
     * The value is ignored; commit and rollback read the driver's own auto-commit setting.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {

    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        try {
            nativeConnection.connection.setReadOnly(readOnly);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public String getCatalog() throws SQLException {
        try {
            return nativeConnection.connection.getCatalog();
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public void setCatalog(String catalog) throws SQLException {
        try {
            nativeConnection.connection.setCatalog(catalog);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        try {
            return nativeConnection.connection.getMetaData();
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public SQLWarning getWarnings() throws SQLException {
        try {
            return nativeConnection.connection.getWarnings();
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public Savepoint setSavepoint() throws SQLException {
        try {
            return nativeConnection.connection.setSavepoint();
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        try {
            nativeConnection.connection.releaseSavepoint(savepoint);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        try {
            nativeConnection.connection.rollback(savepoint);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    /**
     * Keys with null SQL are never reused: poolStatement closes such statements when they come
     * back. The leading number differs per overload, and unused settings are passed as -1 or null.
     */
    public ExtendedStatement createStatement() throws SQLException {
        try {
            return getExtendedStatement(new StatementKey(0, null, -1, -1, -1, -1, null, null));
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public ExtendedStatement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        try {
            return getExtendedStatement(new StatementKey(1, null, resultSetType, resultSetConcurrency, -1, -1, null, null));
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    /**
     * Handle-based blob access is not offered here; the exception is unchecked, not an
     * SQLException.
     */
    public long getBlobSize(long blobHandle) throws SQLException {
        throw new UnsupportedOperationException("Not implemented");
    }

    public InputStream getBlobInputStream(long blobHandle) throws SQLException {
        throw new UnsupportedOperationException("Not implemented");
    }

    public ExtendedStatement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        try {
            return getExtendedStatement(new StatementKey(2, null, resultSetType, resultSetConcurrency, resultSetHoldability, -1, null, null));
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return nativeConnection.connection.getTypeMap();
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        nativeConnection.connection.setTypeMap(map);
    }

    /**
     * The SQL goes through the data source's SqlPreprocessor before the driver sees it, as in
     * every prepareCall overload.
     */
    public String nativeSQL(String sql) throws SQLException {
        sql = dataSource.getSqlPreprocessor().process(sql);
        try {
            return nativeConnection.connection.nativeSQL(sql);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    /**
     * Callable statements come straight from the driver: they are not recorded in
     * issuedStatements, not reused and not closed by close.
     */
    public CallableStatement prepareCall(String sql) throws SQLException {
        sql = dataSource.getSqlPreprocessor().process(sql);
        try {
            return this.nativeConnection.connection.prepareCall(sql);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        sql = dataSource.getSqlPreprocessor().process(sql);
        try {
            return nativeConnection.connection.prepareCall(sql, resultSetType, resultSetConcurrency);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        sql = dataSource.getSqlPreprocessor().process(sql);
        try {
            return nativeConnection.connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    /**
     * Returns the concrete statement type; an equal key can get back a statement returned earlier
     * through poolStatement.
     */
    public DefaultExtendedStatement prepareStatement(String sql) throws SQLException {
        try {
            return getExtendedStatement(new StatementKey(0, sql, -1, -1, -1, -1, null, null));
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            return getExtendedStatement(new StatementKey(1, sql, -1, -1, -1, autoGeneratedKeys, null, null));
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public ExtendedPreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        try {
            return getExtendedStatement(new StatementKey(2, sql, resultSetType, resultSetConcurrency, -1, -1, null, null));
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public ExtendedPreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        try {
            return getExtendedStatement(new StatementKey(3, sql, resultSetType, resultSetConcurrency, resultSetHoldability, -1, null, null));
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public ExtendedPreparedStatement prepareStatement(String sql, int columnIndexes[]) throws SQLException {
        try {
            return getExtendedStatement(new StatementKey(4, sql, -1, -1, -1, -1, columnIndexes, null));
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        try {
            return nativeConnection.connection.setSavepoint(name);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public PreparedStatement prepareStatement(String sql, String columnNames[]) throws SQLException {
        try {
            return getExtendedStatement(new StatementKey(5, sql, -1, -1, -1, -1, null, columnNames));
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    // JDBC 4.0 methods

    public Clob createClob() throws SQLException {
        try {
            return nativeConnection.connection.createClob();
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public Blob createBlob() throws SQLException {
        try {
            return nativeConnection.connection.createBlob();
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public NClob createNClob() throws SQLException {
        try {
            return nativeConnection.connection.createNClob();
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public SQLXML createSQLXML() throws SQLException {
        try {
            return nativeConnection.connection.createSQLXML();
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public boolean isValid(int timeout) throws SQLException {
        try {
            return nativeConnection.connection.isValid(timeout);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    /**
     * Not routed through convertException, because the signature allows only
     * SQLClientInfoException; the same holds for the Properties overload.
     */
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        nativeConnection.connection.setClientInfo(name, value);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        nativeConnection.connection.setClientInfo(properties);
    }

    public String getClientInfo(String name) throws SQLException {
        try {
            return nativeConnection.connection.getClientInfo(name);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public Properties getClientInfo() throws SQLException {
        try {
            return nativeConnection.connection.getClientInfo();
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public Array createArrayOf(String typeName, Object elements[]) throws SQLException {
        try {
            return nativeConnection.connection.createArrayOf(typeName, elements);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public Struct createStruct(String typeName, Object attributes[]) throws SQLException {
        try {
            return nativeConnection.connection.createStruct(typeName, attributes);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            return nativeConnection.connection.unwrap(iface);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        try {
            return nativeConnection.connection.isWrapperFor(iface);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    /**
     * Returns the concrete data source, narrowing the interface's ExtendedDataSource.
     */
    public DefaultExtendedDataSource getDataSource() {
        return dataSource;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setSchema(String schema) throws SQLException {
        try {
            nativeConnection.connection.setSchema(schema);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public String getSchema() throws SQLException {
        try {
            return nativeConnection.connection.getSchema();
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public void abort(Executor executor) throws SQLException {
        try {
            nativeConnection.connection.abort(executor);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        try {
            nativeConnection.connection.setNetworkTimeout(executor, milliseconds);
        } catch (Exception e) {
            throw convertException(e);
        }
    }

    /**
     * Reports the native connection's query timeout field narrowed to int, not the value passed to
     * setNetworkTimeout, which goes to the driver.
     */
    public int getNetworkTimeout() throws SQLException {
        return (int) nativeConnection.queryTimeoutMillis;
    }

    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(StackTraceElement[] stackTrace) {
        this.stackTrace = stackTrace;
    }

    /**
     * Every connection from one data source prints the same text.
     */
    public String toString() {
        return dataSource.toString();
    }

    /**
     * Marks a statement as running, so close rolls back until afterExecute runs; the native
     * connection records the start time and which statement is running.
     */
    public void beforeExecute(DefaultExtendedStatement statement) {
        executionInProgress = true;
        nativeConnection.startRunningTime.set(System.currentTimeMillis());
        nativeConnection.runningStatement = statement;
    }

    /**
     * Ends the running state, records the stop time and clears the running statement; the tested
     * time is refreshed only for non-embedded sources.
     */
    public void afterExecute() {
        executionInProgress = false;
        long currentTimeMillis = System.currentTimeMillis();
        if (!dataSource.isEmbedded())
            nativeConnection.testedTime.set(currentTimeMillis);
        nativeConnection.stopRunningTime.set(currentTimeMillis);
        nativeConnection.runningStatement = null;
    }

    /**
     * The flag is stored on the native connection, not on this wrapper; commit and rollback then
     * throw SQLRecoverableException.
     */
    public void markDead() {
        nativeConnection.dead = true;
    }

    public boolean isDead() {
        return nativeConnection.dead;
    }

    /**
     * Delegates the interruption check to ThreadUtils and keeps its returned time for the next
     * call.
     */
    public void checkInterrupted() {
        lastCheckInterruptedNanoTime = ThreadUtils.checkInterrupted(lastCheckInterruptedNanoTime);
    }

    public long getLastCheckInterruptedNanoTime() {
        return lastCheckInterruptedNanoTime;
    }

    /**
     * Recoverable errors come first: an SQLRecoverableException, or one accepted by
     * dataSource.isRecoverableException, marks the connection dead. After that, an interrupted
     * thread gets an unchecked Interruption, and Thread.interrupted clears the flag. Otherwise
     * interruption, by flag or by dataSource.isInterruptedException, throws Interruption, an
     * SQLException passes unchanged and anything else is wrapped. Example: a RuntimeException with
     * message "x" on an uninterrupted thread, which the data source treats as neither recoverable
     * nor interrupted, becomes new SQLException("x", e).
     */
    private SQLException convertException(Exception e) {
        if (e instanceof SQLRecoverableException) {
            markDead();
            if (Thread.interrupted())
                throw new Interruption();
            return (SQLRecoverableException) e;
        }
        if (dataSource.isRecoverableException(e)) {
            markDead();
            if (Thread.interrupted())
                throw new Interruption();
            return new SQLRecoverableException(e);
        }
        if (Thread.interrupted())
            throw new Interruption();
        if (dataSource.isInterruptedException(e))
            throw new Interruption();
        if (e instanceof SQLException)
            return (SQLException) e;
        return new SQLException(e.getMessage(), e);
    }

}
