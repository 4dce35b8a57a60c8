/*
 * Attaches extra per-thread state to one Thread. register installs the decoration as the thread's
 * uncaught exception handler, which forwards to the previous handler, and close puts that handler
 * back. Interrupts go through a shadow flag. While uninterruptible blocks are open, a requested
 * interrupt is only recorded and not delivered to the real thread. checkInterrupted later turns it
 * into an Interruption. The class also tracks open HTTP connections, counts interrupt checks and
 * adds up logging time.
 */
package nl.ixvodex.util;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadDecoration implements Thread.UncaughtExceptionHandler, AutoCloseable {

    private final Thread thread;

    private final Thread.UncaughtExceptionHandler originalUncaughtExceptionHandler;

    /**
     * This count is only changed while holding this object's monitor. Nesting is allowed, and the
     * thread counts as uninterruptible while the count is above zero.
     */
    private int uninterruptibleBlockCount = 0;

    private volatile boolean shadowInterrupted = false;

    private final AtomicInteger checkInterruptedCount = new AtomicInteger(0);

    private final AutoLock joinLock = new AutoLock();

    private Set<HttpURLConnection> openHttpConnections = Collections.emptySet();

    private long loggingTimeNanos = 0;

    /**
     * Memory counter of MemorySizeUtils for this thread, as ExtendedThread has.
     */
    MemorySizeUtils.Counter memoryCounter = null;

    private ThreadDecoration(Thread thread) {
        this.thread = thread;
        this.originalUncaughtExceptionHandler = thread.getUncaughtExceptionHandler();
    }

    public static ThreadDecoration register(Thread thread) {
        ThreadDecoration result = new ThreadDecoration(thread);
        thread.setUncaughtExceptionHandler(result);
        return result;
    }

    @Override
    public void close() {
        thread.setUncaughtExceptionHandler(originalUncaughtExceptionHandler);
    }

    public AutoLock getJoinLock() {
        return joinLock;
    }

    // called from same thread
    public void checkInterrupted() {
        // The volatile read keeps the common case free of locking. The check is repeated under the
        // lock so that one interrupt request leads to exactly one Interruption.
        if (!shadowInterrupted) return; // fast return
        assert Thread.currentThread() == thread;
        synchronized (this) {
            if (!shadowInterrupted) return; // not interrupted
            shadowInterrupted = false;
        }
        throw new Interruption();
    }

    /**
     * Inside an uninterruptible block only the shadow flag is set. isInterrupted still reports
     * true to callers in the block, and checkInterrupted throws once it is reached.
     */
    public synchronized void interrupt() {
        shadowInterrupted = true;
        if (uninterruptibleBlockCount == 0) {
            thread.interrupt();
        }
    }

    public boolean isInterrupted(Thread thread /* because assertion */) {
        assert this.thread == thread;
        checkInterruptedCount.getAndIncrement();
        return (shadowInterrupted && uninterruptibleBlockCount > 0) || thread.isInterrupted();
    }

    public int getCheckInterruptedCount(Thread thread) {
        assert this.thread == thread;
        // This returns the value from before the increment and also counts as a check.
        return checkInterruptedCount.getAndIncrement();
    }

    // called from thread
    synchronized void clearInterrupt() {
        shadowInterrupted = false;
        Thread.interrupted(); // clear current interrupted to make this thread usable again
    }

    @Override
    // called when this thread runtime error happens
    public void uncaughtException(Thread thread, Throwable throwable) {
        // When the thread had no handler before, the throwable is ignored.
        if (originalUncaughtExceptionHandler == null) return;
        originalUncaughtExceptionHandler.uncaughtException(thread, throwable);
    }

    synchronized UncheckedAutoCloseable uninterruptible() {
        assert thread == Thread.currentThread();
        // Pending real interrupts are moved into the shadow flag so they do not break blocking
        // calls inside the block. When the returned closer runs, it only decrements the count and
        // does not interrupt the thread again.
        shadowInterrupted |= Thread.interrupted(); // clear and collect interruption
        uninterruptibleBlockCount++;
        return () -> {
            synchronized (this) {
                uninterruptibleBlockCount--;
            }
        };
    }

    boolean isUninterruptible() {
        return uninterruptibleBlockCount > 0;
    }

    synchronized void addHttpUrlConnection(HttpURLConnection connection) {
        Set<HttpURLConnection> result = openHttpConnections;
        // The identity check finds the shared empty set. It is swapped for a concurrent set on the
        // first add, so isHttpConnectionOpen can read it without locking.
        if (result == Collections.EMPTY_SET) {
            // Create set when needed
            result = Collections.newSetFromMap(new ConcurrentHashMap<>());
            openHttpConnections = result;
        }
        result.add(connection);
    }

    synchronized void removeHttpUrlConnection(HttpURLConnection connection) {
        // Connections are removed by identity. Removing one that is not present, including before
        // any add, throws IllegalArgumentException.
        if (!openHttpConnections.removeIf(c -> c == connection)) throw new IllegalArgumentException();
    }

    boolean isHttpConnectionOpen(Thread thread) {
        assert this.thread == thread;
        return !openHttpConnections.isEmpty(); // openHttpConnections is a concurrent set
    }

    void incrementLoggingTimeNanos(long nanos) {
        // The field is not volatile or synchronized, so only this thread's own updates are sure to
        // be seen.
        loggingTimeNanos += nanos;
    }

    long getLoggingTimeNanos(Thread thread) {
        // Absolute complete accuracy is not achieved but estimation should be
        // more than enough for its purpose.
        assert this.thread == thread;
        return loggingTimeNanos;
    }

}
