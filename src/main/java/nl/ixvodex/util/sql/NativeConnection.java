/*
 * Wraps one JDBC connection with pool bookkeeping. It holds the lock that users of the connection
 * take, the reserving thread, test and issue times, and the statement running now with its start
 * and stop times. It also keeps a cache of at most 50 free prepared statements keyed by
 * StatementKey. Most fields are package-private for other classes in this package, and several are
 * volatile or atomic for reads across threads. CLOSED is a shared instance with no live
 * connection.
 */
package nl.ixvodex.util.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.TransferableLock;

public class NativeConnection {

    static final NativeConnection CLOSED;

    static {
        // Sentinel whose connection is ClosedConnection.INSTANCE, the value toString reports as
        // not connected.
        CLOSED = new NativeConnection();
        CLOSED.connection = ClosedConnection.INSTANCE;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Closes every cached statement permanently, swallowing each failure so one bad statement does
     * not stop the rest, then empties the cache.
     */
    public void clearPreparedStatementPool() {
        for (DefaultExtendedStatement statement : freePreparedStatements.values()) {
            try {
                statement.closePermanent();
            } catch (Exception err) {
            }
        }
        freePreparedStatements.clear();
    }

    Connection connection = ClosedConnection.INSTANCE;
    private final TransferableLock lock = new TransferableLock();
    /**
     * Long.MIN_VALUE marks a time not yet recorded; the other time fields here use the same
     * marker.
     */
    final AtomicLong testedTime = new AtomicLong(Long.MIN_VALUE);
    long startTransactionTime = Long.MIN_VALUE;
    long queryTimeoutMillis;
    long issuedTime = Long.MIN_VALUE;
    volatile BlockingQueue<NativeConnection> freeConnections = null;
    boolean dead = false;
    volatile Thread thread = null;

    volatile DefaultExtendedStatement runningStatement;
    final AtomicLong startRunningTime = new AtomicLong(Long.MIN_VALUE);
    final AtomicLong stopRunningTime = new AtomicLong(Long.MIN_VALUE);

    volatile boolean commitOccurredLocallyOnOtherConnection = false;

    public void lock() {
        lock.lock();
    }

    public void lockInterruptibly(final String url) throws SQLException {
        if (ThreadUtils.isEventDispatchThread()) { // If we are on AWT event dispatch thread and waiting here blocks then the GUI may freeze, so avoid blocking
            // Waits at most 5000 ms, then gives up with an SQLException naming the URL.
            final boolean successful = ThreadUtils.tryLock(lock, 5000L, TimeUnit.MILLISECONDS);
            if (!successful)
                throw new SQLException("Connection time out " + url);
        } else { // Should be safe to block
            ThreadUtils.lockInterruptibly(lock);
        }
    }

    public boolean tryLock() {
        return lock.tryLock();
    }

    public void unlock() {
        // Makes the calling thread the owner before unlocking, so the release is done as the
        // current owner whichever thread took the lock.
        lock.transferOwnerThread(Thread.currentThread());
        lock.unlock();
    }

    public boolean isCommitOccurredLocallyOnOtherConnection() {
        return commitOccurredLocallyOnOtherConnection;
    }

    /**
     * One line of state for the data source's info log: connected or not, the thread the
     * connection is reserved for, and the statement running now or the time the last one stopped.
     * Only remote connections record when they were last tested, so only they show it.
     */
    public String toString(boolean embedded) {
        if (connection == ClosedConnection.INSTANCE)
            return "not connected";
        final StringBuilder res = new StringBuilder(dead ? "dead" : "connected");
        // Volatile fields are read once into locals so the null check and the later use see the
        // same value.
        final Thread thread = this.thread;
        if (thread != null)
            res.append(", reserved for thread ").append(thread.getName());
        final DefaultExtendedStatement statement = runningStatement;
        if (statement != null)
            res.append(", running since ").append(DateUtils.toString(startRunningTime.get())).append(' ').append(statement.getSqlWithParameters());
        else if (stopRunningTime.get() != Long.MIN_VALUE)
            res.append(", last statement stopped at ").append(DateUtils.toString(stopRunningTime.get()));
        if (!embedded)
            res.append(", tested at ").append(DateUtils.toString(testedTime.get()));
        return res.toString();
    }
    
    /**
     * Insertion-ordered, so the eldest entry is the statement cached longest ago, not the least
     * recently used one.
     */
    final Map<StatementKey, DefaultExtendedStatement> freePreparedStatements = new LinkedHashMap<StatementKey, DefaultExtendedStatement>() {
        private static final int MAX_ENTRIES = 50;

        @Override
        protected boolean removeEldestEntry(final Map.Entry<StatementKey, DefaultExtendedStatement> eldest) {
            // Called after each put; at 51 entries the eldest statement is closed permanently and
            // dropped, keeping the size at 50.
            if (size() <= MAX_ENTRIES) return false;
            eldest.getValue().closePermanent();
            return true;
        }
    };
}
