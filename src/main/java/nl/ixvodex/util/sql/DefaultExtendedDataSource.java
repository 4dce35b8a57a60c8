/*
 * Pools a fixed number of JDBC connections opened from one Driver and URL, and gives each caller
 * thread at most one wrapped connection at a time. A native connection lives in one of three
 * places: the shared background queue, a private queue reserved for one thread by
 * allocateConnectionsToCurrentThread, or, when enabled, a single slot kept for the Swing event
 * dispatch thread. getConnection picks the source, validates or reconnects the native connection,
 * and wraps it; closeConnection later puts it back on the queue it came from. A static daemon
 * thread visits every registered non-embedded data source once a second to probe idle connections
 * and to cancel long statements of interrupted threads. repairCompactAndDefrag blocks new
 * connections while it closes, processes and reopens all native connections, and table, view,
 * primary-key and index metadata is cached by upper-cased name.
 */
package nl.ixvodex.util.sql;

import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import nl.ixvodex.util.ArrayWrapper;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.SpeedMonitor;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.Timeout;

import org.apache.log4j.Logger;

public class DefaultExtendedDataSource implements ExtendedDataSource {
    private static final Logger log = Logger.getLogger(DefaultExtendedDataSource.class);
    private static final DefaultExtendedDataSource[] EMPTY_ARRAY = new DefaultExtendedDataSource[0];
    /**
     * Registry of open data sources, read by the monitor thread and by
     * getRunningSqlWithParameters; close() removes an instance. Being a concurrent set, the
     * monitor can iterate it while sources are added or removed.
     */
    protected static final Set<DefaultExtendedDataSource> DATA_SOURCES = Collections.newSetFromMap(new ConcurrentHashMap<DefaultExtendedDataSource, Boolean>());
    /**
     * Per-thread divisor for the measured acquire time added to connectionAcquireNanos. When
     * unset, no division happens; a factor of 4 turns 400 ns of waiting into 100 ns.
     */
    private static final ThreadLocal<Integer> TIME_FACTOR_PER_THREAD = new ThreadLocal<>();
    /**
     * Held for the whole of repairCompactAndDefrag; other threads acquire and release it in
     * waitForRepairCompactAndDefragFinished only to wait until a repair ends.
     */
    private final Lock repairCompactAndDefragLock = new ReentrantLock();
    /**
     * Serialises the opening of native connections in reconnectNativeConnection, with the wait
     * bounded by getTimeOutMillis.
     */
    private final Lock reconnectLock = new ReentrantLock();
    /**
     * Fair lock held while removing from backgroundFreeConnections, so waiting threads get
     * background connections roughly in arrival order, and allocateConnectionsToCurrentThread
     * collects its whole batch without other takers in between.
     */
    private final Lock dispatchFairLock = new ReentrantLock(true);
    private final AtomicLong connectionAcquireNanos = new AtomicLong(0);
    protected final boolean logUnclosedConnectionStackTrace = System.getProperty("extendedDataSource.logUnclosedConnectionStackTrace", "false").equalsIgnoreCase("true");
    /**
     * All native connections by slot: background connections come first and, when
     * allowEventDispatchThreadConnection is set, the event dispatch thread connection takes the
     * last slot; the length is fixed at connectionCount.
     */
    protected final NativeConnection[] connections;
    /**
     * Free connections not reserved for any thread; closeConnection and
     * deallocateConnectionsFromCurrentThread return connections here through each connection's
     * freeConnections reference.
     */
    protected final BlockingQueue<NativeConnection> backgroundFreeConnections = new LinkedBlockingDeque<>();
    /**
     * Per-thread reservations: each box holds the thread's private free queue and the number
     * reserved, which deallocateConnectionsFromCurrentThread compares with the queue size to check
     * that every reserved connection was closed.
     */
    protected final ConcurrentHashMap<Thread, Box<BlockingQueue<NativeConnection>, Integer>> perThreadFreeConnections = new ConcurrentHashMap<>();
    /**
     * Every wrapper handed out and not yet closed, across all threads; close() force-closes these
     * and repairCompactAndDefrag waits until it is empty.
     */
    protected final Set<DefaultExtendedConnection> issuedConnections = Collections.newSetFromMap(new ConcurrentHashMap<DefaultExtendedConnection, Boolean>());
    /**
     * The native connection for the event dispatch thread, never placed in any queue; null when
     * not enabled or after close().
     */
    protected volatile NativeConnection edtConnection = null;
    /**
     * Column names per SQL text, filled by getResultSetColumnNames.
     */
    private final ConcurrentMap<String, Names> resultSetColumnsNamesMap = new ConcurrentHashMap<>();
    /**
     * Parameter names per SQL text, filled by getParameterNames.
     */
    private final ConcurrentMap<String, Names> sqlParameterNamesCache = new ConcurrentHashMap<>();
    protected final Driver driver;
    private final String url;
    protected final Properties info;
    protected final String user;
    protected final String password;
    private final String databaseTypeName;
    private SqlPreprocessor sqlPreprocessor;
    protected boolean closed = false;
    private ExecuteUpdateListener executeUpdateListener = ExecuteUpdateListener.NONE;
    protected Charset charSet = null;
    protected TimeZone timeZone;
    protected boolean roundTimeToSeconds = true;
    protected boolean storeClobsAsBlobs = false;
    protected boolean storeBooleansAsInts = false;
    protected boolean readonly = false;
    /**
     * Wall-clock start of the current run of failing connect attempts, or Long.MIN_VALUE when
     * none; all threads share it, so getRequiredSleepMillis backs off by how long connecting has
     * been failing overall.
     */
    private final AtomicLong recoverableExceptionTime = new AtomicLong(Long.MIN_VALUE);
    private final int connectionCount;
    private final boolean allowEventDispatchThreadConnection;
    /**
     * The wrapper currently open on this thread, used to allow one connection per thread; cleared
     * in closeConnection.
     */
    private final ThreadLocal<DefaultExtendedConnection> issuedConnection = new ThreadLocal<>();
    private boolean connectionIssuedCheckDisabled = false;
    private boolean oneNativeConnectionSuccessfullyCreated = false;
    private String databaseProductVersion = null;
    private int databaseMajorVersion = 0;
    private int databaseMinorVersion = 0;
    private final SpeedMonitor readMonitor = new SpeedMonitor(10 * 1000);

    private final AtomicLong totalQueryNanos = new AtomicLong();
    private final AtomicLong totalQueryCount = new AtomicLong();
    private final AtomicLong totalQueryRowCount = new AtomicLong();
    private volatile long logQueryMinimalExecutionMillis = Long.MAX_VALUE;
    private volatile boolean repairCompactAndDefragRunning = false;
    private final static long connectionKeepAliveMillis = 60 * 1000; // 60 seconds
    private final static long oneSecond = 1000;
    /**
     * Index info per upper-cased table name: each entry is a sorted upper-case column list paired
     * with its uniqueness.
     */
    private ConcurrentHashMap<String, Set<CompoundKey<ArrayWrapper<String>, Boolean>>> cachedIndexInfo = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String[]> cachedPrimaryKeys = new ConcurrentHashMap<>();
    /**
     * Upper-cased table name to actual name, loaded lazily by getTableNames; null means not
     * loaded.
     */
    private volatile Map<String, String> cachedTableNames = null;
    private volatile Map<String, String> cachedViewNames = null;
    private static final Thread MONITOR_CONNECTIONS_THREAD = new Thread(DefaultExtendedDataSource::monitorConnectionsRunnable, "_Monitor database connections");

    static {
        MONITOR_CONNECTIONS_THREAD.setDaemon(true);
        MONITOR_CONNECTIONS_THREAD.start();
    }

    /**
     * Loops on the monitor thread: once a second it probes idle connections and cancels statements
     * of interrupted threads for each registered non-embedded source; an Interruption from the
     * sleep ends the loop and the thread.
     */
    private static void monitorConnectionsRunnable() {
        try {
            while (true) {
                for (DefaultExtendedDataSource dataSource : DATA_SOURCES) {
                    if (dataSource.isEmbedded())
                        continue;
                    dataSource.keepConnectionsAlive();
                    dataSource.cancelInterruptedStatements();
                }
                ThreadUtils.sleep(oneSecond);
            }
        } catch (Interruption e) {
            // terminate thread
        }
    }

    /**
     * Returns a snapshot of the registry, reusing one shared empty array when nothing is
     * registered.
     */
    public static DefaultExtendedDataSource[] getOpenDataSources() {
        if (DATA_SOURCES.isEmpty())
            return EMPTY_ARRAY;
        return DATA_SOURCES.toArray(new DefaultExtendedDataSource[DATA_SOURCES.size()]);
    }

    /**
     * Checks the arguments and stores the settings; no native connection is created here, as
     * initConnections fills the slots. One connection together with an event dispatch thread
     * connection is rejected because that single slot would go to the event dispatch thread,
     * leaving none for other threads. User and password enter the driver properties only when
     * non-null.
     */
    public DefaultExtendedDataSource(final Driver driver, final String url, String user, String password, final SqlPreprocessor sqlPreprocessor, String databaseTypeName,
                                     TimeZone timeZone, int connectionCount, boolean allowEventDispatchThreadConnection) throws SQLException {
        if (url == null)
            throw new IllegalArgumentException("url == null");
        if (sqlPreprocessor == null)
            throw new IllegalArgumentException("sqlPreprocessor == null");
        if (databaseTypeName == null)
            throw new IllegalArgumentException("databaseTypeName == null");
        if (timeZone == null)
            throw new IllegalArgumentException("timeZone == null");
        if (!driver.acceptsURL(url))
            throw new IllegalArgumentException("!driver.acceptsURL(url)");
        if (connectionCount <= 0)
            throw new IllegalArgumentException("connectionCount <= 0");
        if (connectionCount == 1 && allowEventDispatchThreadConnection)
            throw new IllegalArgumentException("connectionCount == 1 && allowEventDispatchThreadConnection");
        this.driver = driver;
        this.url = url;
        this.user = user;
        this.password = password;
        this.sqlPreprocessor = sqlPreprocessor;
        this.databaseTypeName = databaseTypeName;
        this.timeZone = timeZone;
        this.connectionCount = connectionCount;
        this.allowEventDispatchThreadConnection = allowEventDispatchThreadConnection;
        this.connections = new NativeConnection[connectionCount];
        this.info = new Properties();
        if (user != null)
            info.setProperty("user", user);
        if (password != null)
            info.setProperty("password", password);
    }

    /**
     * Fills the slots: for example connectionCount 4 with allowEventDispatchThreadConnection gives
     * background connections in slots 0 to 2 and the event dispatch thread connection in slot 3.
     * Expects an empty pool, as the asserts check.
     */
    protected void initConnections() throws SQLException {
        final int nonEdtConnectionCount = allowEventDispatchThreadConnection ? connectionCount - 1 : connectionCount;
        assert backgroundFreeConnections.isEmpty();
        assert issuedConnections.isEmpty();
        for (int i = 0; i < nonEdtConnectionCount; ++i) {
            final NativeConnection connection = new NativeConnection();
            // Background connections get a 24-hour query timeout.
            connection.queryTimeoutMillis = 24 * 60 * 60 * 1000;
            // Only embedded sources, or slot 0 when there is no event dispatch thread connection,
            // connect here; the other connections are connected later by validateNativeConnection
            // or by the monitor's keep-alive.
            if (isEmbedded() || (i == 0 && !allowEventDispatchThreadConnection))
                reconnectNativeConnection(connection);
            connection.freeConnections = backgroundFreeConnections;
            connection.thread = null;
            backgroundFreeConnections.add(connection);
            connections[i] = connection;
        }
        if (!allowEventDispatchThreadConnection)
            return;
        final NativeConnection connection = new NativeConnection();
        // The event dispatch thread connection gets a 15-second query timeout and always connects
        // at once.
        connection.queryTimeoutMillis = 15 * 1000;
        reconnectNativeConnection(connection);
        connection.freeConnections = backgroundFreeConnections;
        connection.thread = SystemUtils.getEventDispatchThread();
        connections[nonEdtConnectionCount] = connection;
        // With freeConnections cleared it belongs to no queue; closeConnection recognises it by
        // identity instead.
        connection.freeConnections = null;
        edtConnection = connection;
    }

    @Override
    public final ExtendedConnection getConnection() throws SQLException {
        // Waits without limit; whether the caller is the event dispatch thread decides if the
        // dedicated connection is used.
        return getConnection(Thread.currentThread(), ThreadUtils.isEventDispatchThread(), Long.MAX_VALUE);
    }

    @Override
    public final ExtendedConnection getConnection(Thread thread, long timeOutMillis) throws SQLException {
        // Acquires on behalf of another thread, whose reservation is then used. Handing the event
        // dispatch thread connection to a different thread is refused, and the dedicated
        // connection is used only when the caller itself is the event dispatch thread.
        final Thread currentThread = Thread.currentThread();
        if (thread != currentThread && edtConnection != null && thread == edtConnection.thread)
            throw new IllegalArgumentException("thread != currentThread && edtConnection != null && thread == edtConnection.thread");
        assert thread == currentThread || !thread.getName().startsWith("AWT-EventQueue"); // detect notation of EDT
        return getConnection(thread, thread == currentThread && ThreadUtils.isEventDispatchThread(), timeOutMillis);
    }

    /**
     * Common path: rejects a closed source and a second open connection on the same thread, deals
     * with a running repair, then takes the dedicated, reserved or background connection. Returns
     * null when the timeout passes first.
     */
    private ExtendedConnection getConnection(final Thread thread, final boolean eventDispatchThread, final long timeOutMillis) throws SQLException {
        if (closed)
            throw new SQLException("dataSource is closed " + this);
        // The check reads the calling thread's issued wrapper and is skipped after
        // setConnectionIssuedCheckDisabled(true); the message carries the opener's stack when
        // logUnclosedConnectionStackTrace recorded one.
        DefaultExtendedConnection extendedConnection = issuedConnection.get();
        if (extendedConnection != null && !connectionIssuedCheckDisabled) {
            StackTraceElement[] stackTraceElements = extendedConnection.getStackTrace();
            if (stackTraceElements != null) {
                throw new IllegalThreadStateException("Only one connection allowed per thread, first close the open connection. " +
                        "Connection not closed by:\nat " + TextUtils.join(stackTraceElements, "\n  at "));
            } else {
                throw new IllegalThreadStateException("Only one connection allowed per thread, first close the open connection, " +
                        "to find cause add -DextendedDataSource.logUnclosedConnectionStackTrace=true to JRE arguments, ");
            }
        }
        // The event dispatch thread must not block, so it fails at once during a repair instead of
        // waiting.
        if (eventDispatchThread) {
            if (!allowEventDispatchThreadConnection)
                throw new IllegalThreadStateException("Database connections on Swing Event Dispatch Thread are not allowed");
            if (isRepairCompactAndDefragRunning())
                throw new IllegalStateException("No connection available, repair, compact and defrag is running");
        } else {
            // Other threads wait for a running repair up to timeOutMillis and give up with null.
            boolean successful = waitForRepairCompactAndDefragFinished(timeOutMillis);
            if (!successful)
                return null;
        }
        final long start = System.nanoTime();
        DefaultExtendedConnection res = null;
        try {
            if (eventDispatchThread)
                return res = getConnection(edtConnection);
            final Box<BlockingQueue<NativeConnection>, Integer> box = perThreadFreeConnections.get(thread);
            if (box == null)
                return res = getBackgroundConnection(timeOutMillis);
            return res = getThreadAllocatedConnection(box.getObject0(), thread, timeOutMillis);
        } finally {
            // Only a wrapper actually issued is recorded; acquire time is added even when
            // acquisition threw or returned null, divided by the thread's time factor.
            if (res != null) {
                issuedConnection.set(res);
                issuedConnections.add(res);
            }
            Integer factor = TIME_FACTOR_PER_THREAD.get();
            long nanos = System.nanoTime() - start;
            if (factor != null)
                nanos /= factor;
            connectionAcquireNanos.addAndGet(nanos);
        }
    }

    /**
     * Takes a free background connection under the fair dispatch lock. With Long.MAX_VALUE it
     * waits interruptibly without limit; otherwise timeOut bounds the wait for the lock and then,
     * separately, the wait for a free connection, so the total can approach twice timeOut. Returns
     * null on timeout.
     */
    private DefaultExtendedConnection getBackgroundConnection(long timeOut) throws SQLException {
        final NativeConnection nativeConnection;
        if (timeOut == Long.MAX_VALUE) {
            ThreadUtils.checkInterrupted();
            ThreadUtils.lockInterruptibly(dispatchFairLock);
            try {
                nativeConnection = ThreadUtils.take(backgroundFreeConnections);
            } finally {
                dispatchFairLock.unlock();
            }
        } else {
            boolean successful = ThreadUtils.tryLock(dispatchFairLock, timeOut, TimeUnit.MILLISECONDS);
            if (!successful)
                return null;
            try {
                nativeConnection = ThreadUtils.poll(backgroundFreeConnections, Timeout.start(timeOut));
                if (nativeConnection == null)
                    return null;
            } finally {
                dispatchFairLock.unlock();
            }
        }
        DefaultExtendedConnection res = null;
        try {
            assert nativeConnection.thread == null;
            assert nativeConnection.freeConnections == backgroundFreeConnections;
            return res = getConnection(nativeConnection);
        } finally {
            // If wrapping fails, for example because reconnecting throws, the native connection
            // goes back on the background queue so the pool does not shrink.
            if (res == null)
                backgroundFreeConnections.add(nativeConnection);
        }
    }

    /**
     * Alternates between the thread's reserved queue and the background pool: the first round
     * checks both without waiting, later rounds wait up to 10 ms on each. timeOutMillis is checked
     * only after a round, so with 25 ms rounds repeat until more than 25 ms have passed, then null
     * is returned; Long.MAX_VALUE never expires.
     */
    private DefaultExtendedConnection getThreadAllocatedConnection(BlockingQueue<NativeConnection> connections, Thread thread, long timeOutMillis) throws SQLException {
        final long start = System.currentTimeMillis();
        int localTimeOut = 0;
        while (true) {
            NativeConnection nativeConnection = ThreadUtils.poll(connections, Timeout.start(localTimeOut));
            if (nativeConnection != null) {
                DefaultExtendedConnection res = null;
                try {
                    assert nativeConnection.freeConnections == connections;
                    assert nativeConnection.thread == thread;
                    return res = getConnection(nativeConnection);
                } finally {
                    // A reserved connection that failed to wrap is put back on the thread's own
                    // queue.
                    if (res == null)
                        connections.add(nativeConnection);
                }
            }
            DefaultExtendedConnection res = getBackgroundConnection(localTimeOut);
            if (res != null)
                return res;
            if (System.currentTimeMillis() - start > timeOutMillis)
                return null;
            localTimeOut = 10;
        }
    }

    /**
     * Locks the native connection for as long as the wrapper lives, validates and wraps it; the
     * lock is released here only if a step fails, otherwise closeConnection releases it.
     * issuedTime is in System.nanoTime units, as getOldestOpenConnectionCreationTime expects.
     */
    private DefaultExtendedConnection getConnection(NativeConnection nativeConnection) throws SQLException {
        nativeConnection.lockInterruptibly(url);
        boolean successful = false;
        try {
            validateNativeConnection(nativeConnection);
            DefaultExtendedConnection res = createExtendedConnection(nativeConnection);
            if (logUnclosedConnectionStackTrace)
                res.setStackTrace(Thread.currentThread().getStackTrace());
            assert !res.isClosed();
            nativeConnection.issuedTime = System.nanoTime();
            successful = true;
            return res;
        } finally {
            if (!successful)
                nativeConnection.unlock();
        }
    }

    /**
     * Reconnects a dead or closed connection, then ends its open transaction with a rollback when
     * another connection of this source committed (afterCommit, endAllOtherTransactions) or, for
     * non-embedded sources, when the transaction started a second or more ago. A recoverable
     * rollback failure propagates; other failures are only logged and the connection is still
     * issued.
     */
    private void validateNativeConnection(NativeConnection nativeConnection) throws SQLException {
        if (nativeConnection.dead || nativeConnection.connection.isClosed()) {
            reconnectNativeConnection(nativeConnection);
        }
        assert !nativeConnection.dead;
        assert !nativeConnection.connection.isClosed();
        final boolean commitOccurredRemotely = !isEmbedded() && System.currentTimeMillis() - nativeConnection.startTransactionTime >= oneSecond;
        if (!commitOccurredRemotely && !nativeConnection.commitOccurredLocallyOnOtherConnection)
            return;
        try {
            // Timestamp and flag are reset before the rollback, so a failed rollback is not
            // repeated on the next validation.
            nativeConnection.startTransactionTime = System.currentTimeMillis();
            nativeConnection.commitOccurredLocallyOnOtherConnection = false;
            nativeConnection.connection.rollback();
        } catch (SQLRecoverableException e) {
            throw e;
        } catch (Exception e) {
            if (log.isInfoEnabled())
                log.info("Connection validation failed " + e.getMessage(), e);
        }
        assert !nativeConnection.connection.isClosed();
    }

    @Override
    public void allocateConnectionsToCurrentThread(int count) throws SQLException {
        if (count <= 0)
            throw new IllegalArgumentException("count <= 0");
        if (count > connectionCount)
            throw new IllegalArgumentException("count > this.connectionCount");
        if (ThreadUtils.isEventDispatchThread())
            throw new IllegalThreadStateException("EventQueue.isDispatchThread()");
        final long start = System.nanoTime();
        final Thread thread = Thread.currentThread();
        Box<BlockingQueue<NativeConnection>, Integer> box = perThreadFreeConnections.get(thread);
        if (box != null)
            throw new IllegalStateException("Connection already reserved for current thread");
        BlockingQueue<NativeConnection> threadFreeConnections = new LinkedBlockingDeque<>(count);
        ThreadUtils.lockInterruptibly(dispatchFairLock);
        try {
            boolean successful = false;
            try {
                for (int i = 0; i < count; ++i) {
                    final NativeConnection connection = ThreadUtils.take(backgroundFreeConnections);
                    connection.thread = thread;
                    connection.freeConnections = threadFreeConnections;
                    threadFreeConnections.add(connection);
                }
                successful = true;
            } finally {
                // If taking a connection fails midway, for example on interruption, each
                // connection already moved goes back to the background queue with its thread
                // binding cleared.
                if (!successful) {
                    for (NativeConnection connection : threadFreeConnections) {
                        connection.thread = null;
                        connection.freeConnections = backgroundFreeConnections;
                        backgroundFreeConnections.add(connection);
                    }
                    threadFreeConnections.clear();
                }
            }
        } finally {
            dispatchFairLock.unlock();
            long nanos = System.nanoTime() - start;
            Integer factor = TIME_FACTOR_PER_THREAD.get();
            if (factor != null)
                nanos /= factor;
            connectionAcquireNanos.addAndGet(nanos);
        }
        assert threadFreeConnections.size() == count;
        // Published only after all count connections are in place, so getConnection never sees a
        // partial reservation.
        perThreadFreeConnections.put(thread, new Box<>(threadFreeConnections, count));
    }

    @Override
    public void deallocateConnectionsFromCurrentThread() {
        if (ThreadUtils.isEventDispatchThread())
            throw new IllegalThreadStateException("EventQueue.isDispatchThread()");
        final Thread currentThread = Thread.currentThread();
        Box<BlockingQueue<NativeConnection>, Integer> box = perThreadFreeConnections.get(currentThread);
        if (box == null)
            return;
        final BlockingQueue<NativeConnection> threadFreeConnections = box.getObject0();
        if (threadFreeConnections.size() != (int) box.getObject1())
            throw new IllegalStateException("Close connections before calling deallocateConnectionsFromCurrentThread(), " +
                    threadFreeConnections.size() + " != " + box.getObject1());
        // The reservation is removed before the connections are released, so getConnection on this
        // thread uses the background queue from then on.
        perThreadFreeConnections.remove(currentThread);
        for (NativeConnection connection : threadFreeConnections) {
            connection.thread = null;
            connection.freeConnections = backgroundFreeConnections;
            backgroundFreeConnections.add(connection);
        }
    }

    /**
     * Keeps trying to open a connection, each attempt with a connect timeout of at most 10
     * seconds. Interruption ends the loop with Interruption, a non-recoverable error is rethrown
     * with the URL, and a recoverable one is retried with the pause from getRequiredSleepMillis
     * until timeoutMillis has passed since the failing run began. Success clears the shared start
     * time.
     */
    private Connection newNativeConnection(final long timeoutMillis) throws SQLException {
        // Starts the failure clock only if no other attempt set it, so concurrent reconnects share
        // one start time.
        recoverableExceptionTime.compareAndSet(Long.MIN_VALUE, System.currentTimeMillis());
        long lastCheckNanoTime = Long.MIN_VALUE;
        while (true) {
            try {
                lastCheckNanoTime = ThreadUtils.checkInterrupted(lastCheckNanoTime);
                Connection res = createNativeConnection(Math.min(timeoutMillis, 10 * 1000), timeoutMillis);
                oneNativeConnectionSuccessfullyCreated = true;
                recoverableExceptionTime.set(Long.MIN_VALUE);
                return res;
            } catch (Exception e) {
                if (Thread.interrupted())
                    throw new Interruption();
                if (isInterruptedException(e))
                    throw new Interruption();
                if (!isRecoverableException(e))
                    throw new SQLException(e.getMessage() + '\n' + url, e);
                long time = recoverableExceptionTime.get();
                // Example: with timeoutMillis 5000 and a run that began 6 seconds ago, the next
                // recoverable failure gives up with a timeout.
                if (time != Long.MIN_VALUE && System.currentTimeMillis() - time > timeoutMillis)
                    throw new SQLTimeOutException("Connection timeout (" + DateUtils.formatTimeSpanMillis(timeoutMillis) + ") " + url + '\n' + e.getMessage(), e);
                int requiredSleepMillis = getRequiredSleepMillis();
                if (requiredSleepMillis == 0)
                    continue;
                assert requiredSleepMillis % 10 == 0;
                ThreadUtils.sleep(requiredSleepMillis);
            }
        }
    }

    /**
     * Pause between recoverable failures: none in the first second of failing and none on the
     * event dispatch thread, 1000 ms until 60 seconds have passed, 60000 ms after that. Failing
     * for 30 s sleeps 1000 ms; failing for 90 s sleeps 60000 ms. Every value is a multiple of 10,
     * as the caller asserts.
     */
    private int getRequiredSleepMillis() {
        long time = recoverableExceptionTime.get();
        if (time == Long.MIN_VALUE)
            return 0;
        if (System.currentTimeMillis() - time < oneSecond)
            return 0;
        if (ThreadUtils.isEventDispatchThread())
            return 0;
        if (System.currentTimeMillis() - time < 60000)
            return 1000;
        return 60000;
    }

    /**
     * Hook for subclasses to wrap native connections in their own connection type.
     */
    protected DefaultExtendedConnection createExtendedConnection(final NativeConnection nativeConnection) throws SQLException {
        return new DefaultExtendedConnection(this, nativeConnection);
    }

    /**
     * The default ignores both timeouts and connects with a fresh Properties holding the user and
     * password entries; subclasses may override it to apply the timeouts.
     */
    protected Connection createNativeConnection(long connectTimeoutMillis, long queryTimeOutMillis) throws SQLException {
        Properties properties = new Properties();
        properties.putAll(info);
        return driver.connect(url, properties);
    }

    /**
     * Runs when a wrapper is closed: swaps the closed sentinel into the wrapper, forgets the
     * wrapper for this thread and the pool, unlocks the native connection and puts it on its own
     * queue, background or reserved. The event dispatch thread connection belongs to no queue and
     * is only unlocked.
     */
    protected void closeConnection(DefaultExtendedConnection connection) {
        NativeConnection nativeConnection = connection.nativeConnection;
        connection.nativeConnection = NativeConnection.CLOSED;
        issuedConnection.set(null);
        issuedConnections.remove(connection);
        nativeConnection.unlock();
        if (nativeConnection == edtConnection)
            return;
        nativeConnection.freeConnections.add(nativeConnection);
    }

    /**
     * Closes the current native connection unless this is the first connect, then opens a new one
     * under reconnectLock within getTimeOutMillis. On failure the error is rethrown, on a first
     * connect with a hint about URL and credentials. The first non-embedded reconnect records the
     * database version: major 12 and minor 3 give "12.3".
     */
    private void reconnectNativeConnection(NativeConnection nativeConnection) throws SQLException {
        Connection oldConnection = nativeConnection.connection;
        boolean initialConnect = oldConnection == ClosedConnection.INSTANCE;
        if (!initialConnect) {
            if (isEmbedded()) {
                if (log.isDebugEnabled())
                    log.debug("Reconnecting " + ObjectArrayUtils.indexOfReference(connections, nativeConnection) + ' ' + this);
            } else if (log.isInfoEnabled()) {
                log.info("Reconnecting " + ObjectArrayUtils.indexOfReference(connections, nativeConnection) + ' ' + this);
            }
            closeNativeConnection(nativeConnection);
        }
        final long timeOutMillis = getTimeOutMillis(initialConnect);
        reconnectLock(timeOutMillis);
        try {
            nativeConnection.connection = newNativeConnection(timeOutMillis);
            nativeConnection.testedTime.set(System.currentTimeMillis());
        } catch (SQLException e) {
            if (oldConnection != ClosedConnection.INSTANCE)
                throw e;
            throw new SQLException("Failed to connect to " + url + "\nCheck the correctness of this url and the credentials in DbVisualizer.\n" + e.getMessage(), e);
        } finally {
            // If no new connection was stored, the field returns to the previous reference.
            if (nativeConnection.connection == ClosedConnection.INSTANCE)
                nativeConnection.connection = oldConnection;
            reconnectLock.unlock();
        }
        if (!isEmbedded())
            try {
                oldConnection.close();
            } catch (SQLException ignored) {
            }
        if (databaseProductVersion == null && !isEmbedded()) {
            DatabaseMetaData metaData = nativeConnection.connection.getMetaData();
            databaseMajorVersion = metaData.getDatabaseMajorVersion();
            databaseMinorVersion = metaData.getDatabaseMinorVersion();
            databaseProductVersion = (databaseMajorVersion + "." + databaseMinorVersion);
        }
        // A new connection starts a new transaction clock and is no longer marked dead.
        nativeConnection.startTransactionTime = System.currentTimeMillis();
        nativeConnection.dead = false;
    }

    /**
     * First connects wait 10 s, the monitor thread and the event dispatch thread 5 s so neither
     * stalls for long, other threads without limit.
     */
    private static long getTimeOutMillis(boolean initialConnect) {
        if (initialConnect)
            return 10000;
        if (Thread.currentThread() == MONITOR_CONNECTIONS_THREAD)
            return 5000;
        if (ThreadUtils.isEventDispatchThread())
            return 5000;
        return Long.MAX_VALUE;
    }

    /**
     * Takes reconnectLock interruptibly without limit for Long.MAX_VALUE; otherwise it waits up to
     * timeOutMillis and throws a timeout naming the URL.
     */
    private void reconnectLock(long timeOutMillis) throws SQLException {
        if (timeOutMillis == Long.MAX_VALUE) {
            ThreadUtils.lockInterruptibly(reconnectLock);
            return;
        }
        boolean successful = ThreadUtils.tryLock(reconnectLock, timeOutMillis, TimeUnit.MILLISECONDS);
        if (!successful)
            throw new SQLTimeOutException("Connection timeout (" + DateUtils.formatTimeSpanMillis(timeOutMillis) + ")" + url);
    }

    /**
     * Clears the statement pool, rolls back an open transaction and closes the JDBC connection,
     * ignoring errors at each step, then leaves the closed sentinel, which
     * reconnectNativeConnection treats as a first connect and the monitor as needing reconnection.
     */
    protected void closeNativeConnection(NativeConnection nativeConnection) {
        nativeConnection.clearPreparedStatementPool();
        try {
            if (!nativeConnection.connection.getAutoCommit())
                nativeConnection.connection.rollback();
        } catch (SQLException ignored) {
        }
        try {
            nativeConnection.connection.close();
        } catch (Exception ignored) {
        }
        nativeConnection.connection = ClosedConnection.INSTANCE;
    }

    /**
     * After a commit on one connection, flags all the others so their next validation rolls back
     * and starts a new transaction.
     */
    protected void afterCommit(DefaultExtendedConnection currentConnection) throws SQLException {
        for (NativeConnection connection : connections)
            if (connection != currentConnection.nativeConnection)
                connection.commitOccurredLocallyOnOtherConnection = true;
    }

    /**
     * Flags every other connection and rolls back those it can lock. When the first tryLock fails
     * it tries once more, and on success rolls back only if the flag is still set, since the
     * holder's validation may have cleared it in between. A connection locked on the first try
     * keeps its flag, so its next validation rolls back again; busy connections are left to that
     * validation.
     */
    public void endAllOtherTransactions(DefaultExtendedConnection currentConnection) {
        for (NativeConnection connection : connections) {
            if (connection != currentConnection.nativeConnection) {
                connection.commitOccurredLocallyOnOtherConnection = true;
                boolean successful = connection.tryLock();
                if (!successful) {
                    successful = connection.tryLock();
                    if (!successful)
                        continue;
                    if (!connection.commitOccurredLocallyOnOtherConnection) {
                        connection.unlock();
                        continue;
                    }
                    connection.commitOccurredLocallyOnOtherConnection = false;
                }
                try {
                    connection.connection.rollback();
                    connection.startTransactionTime = System.currentTimeMillis();
                } catch (Exception ignored) {
                } finally {
                    connection.unlock();
                }
            }
        }
    }

    @Override
    public final Connection getConnection(String username, String password) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws SQLException {
        waitForRepairCompactAndDefragFinished(Long.MAX_VALUE);
        if (closed)
            return;
        if (log.isDebugEnabled())
            log.debug("Close data source " + url);
        closed = true;
        closeIssuedConnections();
        if (isEmbedded()) {
            closeNativeConnections();
        } else {
            try {
                ThreadUtils.runWithinTime("Close native connections " + url, Timeout.start(10000), () -> {
                    closeNativeConnections();
                    return null;
                });
            } catch (Exception e) {
                throw new SQLException(e.getMessage() + '\n' + url, e);
            } catch (Interruption e) {
                Thread.currentThread().interrupt();
            }
        }
        issuedConnections.clear();
        backgroundFreeConnections.clear();
        edtConnection = null;
        DATA_SOURCES.remove(this);
    }

    /**
     * Closes each native connection while holding that connection's lock, so one in use is not
     * closed under its user.
     */
    protected void closeNativeConnections() throws SQLException {
        for (NativeConnection connection : connections) {
            connection.lock();
            try {
                closeNativeConnection(connection);
            } finally {
                connection.unlock();
            }
        }
    }

    /**
     * Reconnects every slot, the event dispatch thread connection included.
     */
    protected void openNativeConnections() throws SQLException {
        for (NativeConnection connection : connections) {
            reconnectNativeConnection(connection);
        }
    }

    /**
     * Logs the number of still-open wrappers with the closing stack, then closes each from a
     * snapshot array, since closing removes entries from issuedConnections, and logs the opener's
     * stack where one was recorded.
     */
    private void closeIssuedConnections() {
        if (issuedConnections.isEmpty())
            return;
        Exception e = new Exception();
        e.fillInStackTrace();
        if (!logUnclosedConnectionStackTrace)
            log.error(issuedConnections.size() + " JDBC connections not closed, to find cause add -DextendedDataSource.logUnclosedConnectionStackTrace=true to JRE arguments", e);
        else
            log.error(issuedConnections.size() + " JDBC connections not closed", e);
        for (DefaultExtendedConnection connection : issuedConnections.toArray(new DefaultExtendedConnection[issuedConnections.size()])) {
            connection.close();
            StackTraceElement[] stackTraceElements = connection.getStackTrace();
            if (stackTraceElements != null)
                log.error("Connections not closed by:\nat " + TextUtils.join(stackTraceElements, "\n  at "));
        }
        assert issuedConnections.isEmpty();
    }

    /**
     * Only connections bound to a thread, reserved or the event dispatch thread one, are checked;
     * background connections carry no thread. A statement that has run at least a second for an
     * interrupted thread is told which thread that was and is cancelled; cancel errors are
     * ignored.
     */
    private void cancelInterruptedStatements() {
        assert !isEmbedded();
        for (NativeConnection connection : connections) {
            if (connection.connection == ClosedConnection.INSTANCE)
                continue;
            Thread thread = connection.thread;
            if (thread != null && thread.isInterrupted()) {
                DefaultExtendedStatement runningStatement = connection.runningStatement;
                if (runningStatement != null && System.currentTimeMillis() - connection.startRunningTime.get() >= oneSecond) {
                    try {
                        runningStatement.setInterruptedThread(thread);
                        runningStatement.cancel();
                    } catch (SQLException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Visits each connection not tested in the last 60 seconds and not locked by a user: a closed
     * one is reconnected, an open one is probed with keepAlive and rolled back, which also starts
     * a new transaction. Tested 59 s ago is skipped, 61 s ago is probed. A failed probe leads to a
     * reconnect whose errors are ignored.
     */
    private void keepConnectionsAlive() {
        if (closed)
            return;
        assert !isEmbedded();
        final long now = System.currentTimeMillis();
        for (int i = 0; i < connections.length; ++i) {
            NativeConnection connection = connections[i];
            if (connection.testedTime.get() > now - connectionKeepAliveMillis)
                continue;
            boolean successful = connection.tryLock();
            if (!successful)
                continue;
            try {
                // Checked again under the lock because close() may have run since the first check.
                if (closed)
                    return;
                if (connection.connection == ClosedConnection.INSTANCE) {
                    try {
                        reconnectNativeConnection(connection);
                    } catch (SQLException e) {
                        // Marking the failed reconnect as tested delays the next try by a minute.
                        connection.testedTime.set(System.currentTimeMillis()); // wait at least one minute
                    }
                } else {
                    keepAlive(connection.connection);
                    connection.testedTime.set(System.currentTimeMillis());
                    connection.startTransactionTime = System.currentTimeMillis();
                    connection.commitOccurredLocallyOnOtherConnection = false;
                    try {
                        connection.connection.rollback();
                    } catch (SQLException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            } catch (SQLException e) {
                log.info("Connection " + i + " could not be kept alive, " + e.getMessage(), e);
                try {
                    reconnectNativeConnection(connection);
                    connection.startTransactionTime = System.currentTimeMillis();
                    connection.dead = false;
                } catch (SQLException e1) {
                    // reconnect error does not need to be dealt with.
                    // It doesn't prevent the code from executing.
                }
            } finally {
                connection.unlock();
            }
        }
    }

    @Override
    public void dropAll() throws SQLException {
        throw new UnsupportedOperationException("dropAll");
    }

    @Override
    public boolean isReusingDiskSpaceDeletedRows() {
        return true;
    }

    @Override
    public SqlPreprocessor getSqlPreprocessor() {
        return sqlPreprocessor;
    }

    @Override
    public String getDatabaseTypeName() {
        return databaseTypeName;
    }

    @Override
    public void setSqlPreprocessor(SqlPreprocessor sqlPreprocessor) {
        this.sqlPreprocessor = sqlPreprocessor;
    }

    @Override
    public final void repairCompactAndDefrag() throws SQLException {
        ThreadUtils.lockInterruptibly(repairCompactAndDefragLock);
        try {
            repairCompactAndDefragRunning = true;
            while (!issuedConnections.isEmpty())
                ThreadUtils.sleep(100);
            closeNativeConnections();
            try {
                repairCompactAndDefragImp();
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new SQLException(e);
            }
            openNativeConnections();
        } finally {
            repairCompactAndDefragRunning = false;
            repairCompactAndDefragLock.unlock();
        }
    }

    @Override
    public double getRepairCompactAndDefragProgress() {
        return 1d;
    }

    /**
     * Hook for subclasses; the default does nothing.
     */
    protected void repairCompactAndDefragImp() throws Exception {
    }

    /**
     * Acquires and at once releases the repair lock, so it returns true once no repair holds it
     * and false if timeOutMillis passes first.
     */
    private boolean waitForRepairCompactAndDefragFinished(final long timeOutMillis) {
        boolean successful = ThreadUtils.tryLock(repairCompactAndDefragLock, timeOutMillis, TimeUnit.MILLISECONDS);
        if (!successful)
            return false;
        repairCompactAndDefragLock.unlock();
        return true;
    }

    @Override
    public final boolean isRepairCompactAndDefragRunning() {
        return repairCompactAndDefragRunning;
    }

    @Override
    public long getSize() {
        return -1;
    }

    @Override
    public long getMaxSize() {
        return Long.MAX_VALUE;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return 10000;
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public ExecuteUpdateListener getExecuteUpdateListener() {
        return executeUpdateListener;
    }

    @Override
    public void setExecuteUpdateListener(ExecuteUpdateListener executeUpdateListener) {
        if (executeUpdateListener == null)
            throw new IllegalArgumentException("executeUpdateListener == null");
        this.executeUpdateListener = executeUpdateListener;
    }

    @Override
    public boolean isBlobHandleSupported() {
        return false;
    }

    @Override
    public boolean isBlobSupported() {
        return true;
    }

    @Override
    public long getBlobSize(long blobHandle) throws SQLException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public InputStream getBlobInputStream(long blobHandle) throws SQLException {
        throw new UnsupportedOperationException("Not implemented");
    }


    /**
     * Caches column names per SQL text of the statement; on a race the first stored instance wins
     * and every caller gets that one.
     */
    protected Names getResultSetColumnNames(ExtendedResultSet resultSet) throws SQLException {
        String sql = resultSet.getStatement().getSql();
        Names res = resultSetColumnsNamesMap.get(sql);
        if (res != null)
            return res;
        res = new Names(SqlUtils.getColumnNames(resultSet.getMetaData()), resultSet.getStatement().getSql());
        Names existing = resultSetColumnsNamesMap.putIfAbsent(sql, res);
        if (existing != null)
            return existing;
        return res;
    }

    /**
     * Caches parsed parameter names per SQL text, keeping the first stored instance on a race.
     */
    protected Names getParameterNames(String sql) throws SQLException {
        Names res = sqlParameterNamesCache.get(sql);
        if (res != null)
            return res;
        String[] names = SqlUtils.getParameterNames(sql);
        res = new Names(names, sql);
        Names existing = sqlParameterNamesCache.putIfAbsent(sql, res);
        if (existing != null)
            return existing;
        return res;
    }

    @Override
    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public Period getSupportedTimeStampPeriod() {
        return Period.ANY_TIME;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getOpenConnectionCount() {
        return issuedConnections.size();
    }

    /**
     * Smallest issuedTime among open wrappers, in System.nanoTime units, or Long.MIN_VALUE when
     * none is open.
     */
    @Override
    public long getOldestOpenConnectionCreationTime() {
        long res = Long.MAX_VALUE;
        for (DefaultExtendedConnection connection : issuedConnections) {
            res = Math.min(res, connection.nativeConnection.issuedTime);
        }
        if (res == Long.MAX_VALUE)
            return Long.MIN_VALUE;
        return res;
    }

    @Override
    public int getConnectionCount() {
        return connectionCount;
    }

    @Override
    public boolean isEmbedded() {
        return false;
    }

    @Override
    public boolean isBlobInline() {
        return false;
    }

    public Charset getCharSet() {
        return charSet;
    }

    public boolean isRoundTimeToSeconds() {
        return roundTimeToSeconds;
    }

    public boolean isStoreClobsAsBlobs() {
        return storeClobsAsBlobs;
    }

    public boolean isStoreBooleansAsInts() {
        return storeBooleansAsInts;
    }

    @Override
    public String toString() {
        return url;
    }

    @Override
    public boolean isReadOnly() {
        return readonly;
    }

    @Override
    public String getTypeName() {
        return url;
    }

    @Override
    public String getDatabaseProductVersion() {
        return databaseProductVersion;
    }

    /**
     * Compares the major part first, then the minor: with a stored 12.3, (11, 9) and (12, 3) give
     * true and (12, 4) false. Before a version is read both stored parts are 0.
     */
    @Override
    public boolean hasAtLeastVersion(int databaseMajorVersion, int databaseMinorVersion) {
        if (this.databaseMajorVersion > databaseMajorVersion)
            return true;
        if (this.databaseMajorVersion < databaseMajorVersion)
            return false;
        return this.databaseMinorVersion >= databaseMinorVersion;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    /**
     * Probes with SELECT 1 and always rolls back, even when the query fails, so the probe leaves
     * no open transaction.
     */
    protected void keepAlive(Connection nativeConnection) throws SQLException {
        try {
            try (Statement statement = nativeConnection.createStatement();
                 ResultSet resultSet = statement.executeQuery("SELECT 1")) {
                resultSet.next();
            }
        } finally {
            nativeConnection.rollback();
        }
    }

    public void setConnectionIssuedCheckDisabled(boolean connectionIssuedCheckDisabled) {
        this.connectionIssuedCheckDisabled = connectionIssuedCheckDisabled;
    }

    @Override
    public boolean isRowIdKeywordSupported() {
        return false;
    }

    @Override
    public int getIssuedConnectionCount() {
        return issuedConnections.size();
    }

    @Deprecated
    public void applySynchManagerRepairAndDefragLocalDataStoreHack() {
        for (DefaultExtendedConnection connection : issuedConnections) {
            connection.close();
        }
    }

    @Override
    public ServerConnectionInfos getServerConnectionsInfos() throws SQLException {
        return null;
    }

    /**
     * Sets the divisor for this thread's measured acquire time; see TIME_FACTOR_PER_THREAD.
     */
    public static void setTimeFactorForCurrentThread(int factor) {
        TIME_FACTOR_PER_THREAD.set(factor);
    }

    @Override
    public long getConnectionAcquireNanos() {
        return connectionAcquireNanos.get();
    }

    public SpeedMonitor getReadMonitor() {
        return readMonitor;
    }

    @Override
    public double getAverageBytesPerSecondSince(long sinceTime) {
        return readMonitor.getAverageBytesPerSecondSince(sinceTime);
    }

    @Override
    public void resetAverageBytesPerSecond() {
        readMonitor.resetAverageBytesPerSecond();
    }

    @Override
    public long getTotalByteReadCount() {
        return readMonitor.getTotalByteCount();
    }

    @Override
    public long getTotalQueryNanos() {
        return totalQueryNanos.get();
    }

    @Override
    public long getTotalQueryCount() {
        return totalQueryCount.get();
    }

    @Override
    public long getTotalQueryRowCount() {
        return totalQueryRowCount.get();
    }

    @Override
    public long getLogQueryMinimalExecutionMillis() {
        return logQueryMinimalExecutionMillis;
    }

    @Override
    public void setLogQueryMinimalExecutionMillis(long millis) {
        logQueryMinimalExecutionMillis = millis;
    }

    /**
     * Adds one query's duration and row count to the running totals.
     */
    public void logQueryNanos(long nanos, int rowCount) {
        totalQueryNanos.addAndGet(nanos);
        totalQueryRowCount.addAndGet(rowCount);
        totalQueryCount.incrementAndGet();
    }

    /**
     * Searches every registered source for an open connection bound to thread and returns the SQL
     * with parameters of its running statement, or null. Only reserved or event dispatch thread
     * connections carry a thread.
     */
    public static String getRunningSqlWithParameters(Thread thread) {
        for (DefaultExtendedDataSource dataSource : DATA_SOURCES) {
            NativeConnection[] connections = dataSource.connections;
            for (NativeConnection connection : connections) {
                if (connection.connection != ClosedConnection.INSTANCE && connection.thread == thread) {
                    DefaultExtendedStatement runningStatement = connection.runningStatement;
                    if (runningStatement != null)
                        return runningStatement.getSqlWithParameters();
                }
            }
        }
        return null;
    }

    @Override
    public void logInfo() {
        if (log.isInfoEnabled())
            log.info(getInfoText());
    }

    /**
     * Builds a newline-joined report: URL, one line per connection numbered from 1, and for
     * non-embedded sources the server's list of all connections when getServerConnectionsInfos
     * succeeds and returns non-null.
     */
    private String getInfoText() {
        List<String> res = new ArrayList<>();
        res.add(url);
        if (isEmbedded()) {
            res.add("Connections");
        } else
            res.add("Connections from this client");
        for (int i = 0; i < connections.length; ++i) {
            res.add((i + 1) + " : " + connections[i].toString(isEmbedded()));
        }
        if (isEmbedded())
            return TextUtils.join(res, '\n');
        ServerConnectionInfos serverConnectionsInfos;
        try {
            serverConnectionsInfos = getServerConnectionsInfos();
        } catch (SQLException e) {
            return TextUtils.join(res, '\n');
        }
        if (serverConnectionsInfos == null)
            return TextUtils.join(res, '\n');
        res.add("All open connections");
        int n = serverConnectionsInfos.size();
        for (int i = 0; i < n; ++i) {
            res.add((i + 1) + " : " + serverConnectionsInfos.get(i));
        }
        return TextUtils.join(res, '\n');
    }

    @Override
    public boolean isIndexAvailable(String tableName, boolean unique, String... columns) throws SQLException {
        return getIndexInfo(tableName).contains(new CompoundKey<>(createArrayWrapper(columns), unique));
    }

    /**
     * Normalises the same way as getIndexInfo's keys: a copy is upper-cased and sorted, so ("b",
     * "A") becomes [A, B].
     */
    private static ArrayWrapper<String> createArrayWrapper(final String[] columns) {
        String[] res = StringArrayUtils.copyOf(columns);
        for (int i = 0; i < res.length; ++i)
            res[i] = res[i].toUpperCase();
        Arrays.sort(res);
        return new ArrayWrapper<>(res);
    }

    @Override
    public String[] getPrimaryKey(String tableName) throws SQLException {
        String[] res = cachedPrimaryKeys.get(tableName.toUpperCase());
        if (res != null)
            return StringArrayUtils.copyOf(res);
        String caseSensitiveTableName = getTableNames().get(tableName.toUpperCase());
        if (caseSensitiveTableName == null)
            throw new SQLException("Table " + tableName + " not found");
        while (true) {
            try {
                try (Connection connection = getConnection()) {
                    List<String> list = new ArrayList<>(10);
                    DatabaseMetaData metaData = connection.getMetaData();
                    // In the JDBC primary-key result, column 4 holds the column name.
                    try (ResultSet resultSet = metaData.getPrimaryKeys(null, null, caseSensitiveTableName)) {
                        while (resultSet.next()) {
                            // Catalog Schema Table ColumnName
                            list.add(resultSet.getString(4));
                        }
                    }
                    res = list.toArray(new String[list.size()]);
                    cachedPrimaryKeys.putIfAbsent(tableName.toUpperCase(), res);
                    return StringArrayUtils.copyOf(res);
                }
            } catch (SQLRecoverableException e) {
                if (log.isDebugEnabled())
                    log.debug("Retry on SQLRecoverableException " + e.getMessage());
            }
        }
    }

    @Override
    public boolean tableExists(String tableName) throws SQLException {
        return getTableNames().containsKey(tableName.toUpperCase());
    }

    @Override
    public boolean viewExists(String viewName) throws SQLException {
        return getViewNames().containsKey(viewName.toUpperCase());
    }

    /**
     * Builds one (sorted column names, unique) pair per index name from JDBC index metadata,
     * asking for all indexes with approximate statistics, caches it by upper-cased table name and
     * retries on recoverable errors. Fresh maps on each attempt keep a failed attempt's rows out.
     */
    private Set<CompoundKey<ArrayWrapper<String>, Boolean>> getIndexInfo(final String tableName) throws SQLException {
        Set<CompoundKey<ArrayWrapper<String>, Boolean>> res = cachedIndexInfo.get(tableName.toUpperCase());
        if (res != null)
            return res;
        String caseSensitiveTableName = getTableNames().get(tableName.toUpperCase());
        if (caseSensitiveTableName == null)
            throw new SQLException("Table " + tableName + " not found");
        while (true) {
            Map<String, TreeSet<String>> columns = new HashMap<>();
            Set<String> uniqueIndices = new HashSet<>();
            try {
                try (Connection connection = getConnection()) {
                    DatabaseMetaData metaData = connection.getMetaData();
                    try (ResultSet resultSet = metaData.getIndexInfo(null, null, caseSensitiveTableName, false, true)) {
                        while (resultSet.next()) {
                            readIndexMetaDataRow(resultSet, columns, uniqueIndices);
                        }
                    }
                    res = new HashSet<>();
                    for (Map.Entry<String, TreeSet<String>> entry : columns.entrySet()) {
                        TreeSet<String> list = entry.getValue();
                        String indexName = entry.getKey();
                        res.add(new CompoundKey<>(new ArrayWrapper<>(list.toArray(new String[list.size()])), uniqueIndices.contains(indexName)));
                    }
                    cachedIndexInfo.putIfAbsent(tableName.toUpperCase(), res);
                    return res;
                }
            } catch (SQLRecoverableException e) {
                if (log.isDebugEnabled())
                    log.debug("Retry on SQLRecoverableException " + e.getMessage());
            }
        }
    }

    /**
     * Adds one metadata row: rows lacking a column or index name, and columns containing '$', are
     * skipped; the upper-cased column joins its index's sorted set. An index counts as unique when
     * NON_UNIQUE reads false; if the driver cannot read it as boolean, the string "F" counts as
     * unique.
     */
    private static void readIndexMetaDataRow(ResultSet resultSet, Map<String, TreeSet<String>> columns,
                                             Set<String> uniqueIndices) throws SQLException {
        // result set columns: 4 NonUnique, 6 Index Name, 9 Column Name
        String columnName = resultSet.getString(9);
        if (columnName == null)
            return;
        if (columnName.indexOf('$') != -1)
            return;
        String indexName = resultSet.getString(6);
        if (indexName == null)
            return;
        TreeSet<String> list = columns.get(indexName);
        if (list == null) {
            list = new TreeSet<>();
            CollectionUtils.putUniqueKey(columns, indexName, list);
        }
        list.add(columnName.toUpperCase());
        boolean unique;
        try {
            unique = !resultSet.getBoolean(4);
        } catch (SQLException e) {
            unique = "F".equals(resultSet.getString(4));
        }
        if (unique)
            uniqueIndices.add(indexName);
    }

    /**
     * Loads the upper-case to actual name map once and keeps it until clearMetaDataCache;
     * concurrent first calls may both load, and the last write stays.
     */
    private Map<String, String> getTableNames() throws SQLException {
        Map<String, String> res = cachedTableNames;
        if (res != null)
            return res;
        String[] tableNames = SqlUtils.getTableNames(this);
        res = getUpperCaseToNameMap(tableNames);
        cachedTableNames = res;
        return res;
    }

    private Map<String, String> getViewNames() throws SQLException {
        Map<String, String> res = cachedViewNames;
        if (res != null)
            return res;
        String[] viewNames = SqlUtils.getViewNames(this);
        res = getUpperCaseToNameMap(viewNames);
        cachedViewNames = res;
        return res;
    }

    /**
     * Keys are upper-cased names, so "Orders" is found under "ORDERS"; of names that differ only
     * in case, the last one kept.
     */
    private Map<String, String> getUpperCaseToNameMap(String[] names) throws SQLException {
        Map<String, String> res = new HashMap<>();
        for (String name : names) {
            res.put(name.toUpperCase(), name);
        }
        return res;
    }

    /**
     * Decides which connect failures newNativeConnection retries; subclasses can widen it.
     */
    public boolean isRecoverableException(Exception e) {
        return e instanceof SQLRecoverableException;
    }

    /**
     * By default no exception counts as an interruption; subclasses can recognise their driver's.
     */
    public boolean isInterruptedException(Exception e) {
        return false;
    }

    protected boolean isOneNativeConnectionSuccessfullyCreated() {
        return oneNativeConnectionSuccessfullyCreated;
    }

    /**
     * Empties the SQL-keyed name caches and drops the table and view maps so they reload on next
     * use.
     */
    protected void clearMetaDataCache() {
        resultSetColumnsNamesMap.clear();
        sqlParameterNamesCache.clear();
        cachedTableNames = null;
        cachedViewNames = null;
    }
}
