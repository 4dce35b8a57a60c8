/*
 * Runs a task on a thread that can repeat it with a pause, keeps its own interrupt flag while
 * registered, and supports blocks that hold interrupts back. Between register and unregister,
 * interrupt sets shadowInterrupted and isExtendedInterrupted reports that flag, hidden while
 * uninterruptibleBlockCount is above zero; unregister copies it back onto the real flag. interrupt
 * also disconnects tracked HttpURLConnections first. However run ends, it marks the thread
 * stopped, removes it from its factory and calls afterStop.
 */
package nl.ixvodex.util;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ExtendedThread extends Thread implements Disposable {
    private final ExecutorThreadFactory executorThreadFactory;
    /**
     * Nesting depth of uninterruptible blocks; while above zero, interrupt does not reach the
     * thread.
     */
    private volatile int uninterruptibleBlockCount = 0;
    private volatile boolean shadowInterrupted = false;
    private volatile int checkInterruptedCount = 0;
    private volatile boolean registered = false;
    private volatile boolean started = false;
    private volatile boolean stopped = false;
    private volatile boolean failedToStop = false;
    private volatile boolean stopRequested = false;
    /**
     * 0 runs the task once; a positive value reruns it after sleeping that many milliseconds until
     * a stop is requested. Written only by this thread.
     */
    private long repeatSleepMillis = 0;
    private volatile CloseableCompletionService<?> completionService = null;
    private final AutoLock joinLock = new AutoLock("join");
    /**
     * Starts as the shared empty list and becomes a LinkedList on first add; changed only inside
     * synchronized methods.
     */
    private List<HttpURLConnection> openHttpConnections = Collections.emptyList();
    private long loggingTimeNanos = 0;
    MemorySizeUtils.Counter memoryCounter = null;

    public ExtendedThread(
        final ExtendedThreadGroup group,
        final nl.ixvodex.util.function.Runnable<Exception> runnable,
        final String name,
        final long stackSize,
        final ExecutorThreadFactory executorThreadFactory
    ) {
        // The task is wrapped in ExceptionUtils.uncheck, so checked exceptions reach run as
        // RuntimeExceptions.
        super(group, () -> ExceptionUtils.uncheck(runnable), name, stackSize);
        this.executorThreadFactory = executorThreadFactory;
    }

    @Override public final void run() {
        // Only this thread's own start may run this, and only once; a direct call from another
        // thread or a second call throws IllegalStateException.
        ExceptionUtils.illegalStateWhen(Thread.currentThread() != this || started, "Thread.run() should not be called directly");
        started = true;
        try {
            try {
                beforeStart();
            } catch (Interruption i) {
                // An Interruption from beforeStart ends the thread without running the task; it is
                // expected only once a stop was requested.
                assert stopRequested;
                return;
            }
            while (!stopRequested) {
                try {
                    super.run();
                    // With repeatSleepMillis 500, the task runs, the thread sleeps 500 ms and the
                    // loop checks stopRequested again.
                    if (repeatSleepMillis == 0) return;
                    ThreadUtils.sleep(repeatSleepMillis);
                } catch (Interruption i) {
                    if (repeatSleepMillis == 0) return;
                } catch (ThreadDeath e) {
                    throw e;
                } catch (RuntimeException | Error e) {
                    // A failure while a shadow interrupt is pending is taken as caused by the
                    // interruption and not rethrown; a repeating thread goes round the loop again.
                    if (!shadowInterrupted) throw e;
                    if (repeatSleepMillis == 0) return;
                }
            }
        } finally {
            // Runs on every exit so the stopped flag and the factory's thread set stay accurate
            // even when the task throws.
            stopped = true;
            registered = false;
            if (executorThreadFactory != null) executorThreadFactory.stopped(this);
            afterStop();
        }
    }

    /**
     * Implementations may throw an Interruption to prevent {@link ExtendedThread#run()} from executing.
     */
    public void beforeStart() {
    }

    /**
     * Will be called after the thread will stop.
     */
    public void afterStop() {
    }

    public final void register() { register(null); }

    /**
     * Opens a task span: copies the calling thread's interrupt flag into the shadow flag and
     * records the owner that stopWhenOwnedBy compares by identity. Pair each call with unregister
     * to keep the factory's active count balanced.
     */
    public final synchronized void register(final CloseableCompletionService<?> completionService) {
        registered = true;
        shadowInterrupted = Thread.currentThread().isInterrupted();
        this.completionService = completionService;
        if (executorThreadFactory != null) executorThreadFactory.incrementActiveThreadCount();
    }

    public final synchronized void unregister() {
        // A shadow interrupt recorded during the span moves back to the real flag so it is not
        // lost once the shadow flag stops being consulted.
        if (shadowInterrupted) {
            shadowInterrupted = false;
            Thread.currentThread().interrupt();
        }
        registered = false;
        completionService = null;
        if (executorThreadFactory != null) executorThreadFactory.decrementActiveThreadCount();
    }

    final synchronized void stopWhenOwnedBy(final CloseableCompletionService<?> completionService) {
        // A null service matches any thread that has no owner.
        if (this.completionService != completionService) return;
        ThreadUtils.stop(this);
    }

    @SuppressWarnings("deprecation")
    @Override public final synchronized void interrupt() {
        // The shadow flag is set even inside an uninterruptible block, so the interrupt is seen
        // once the block closes.
        if (registered) shadowInterrupted = true;
        if (uninterruptibleBlockCount > 0) return;
        // Blocking reads on an HttpURLConnection do not respond to Thread.interrupt, so tracked
        // connections are disconnected first; disconnect failures are ignored.
        if (!openHttpConnections.isEmpty()) openHttpConnections.forEach(c -> ExceptionUtils.ignore(c::disconnect));
        super.interrupt();
    }

    final boolean isExtendedInterrupted() {
        checkInterruptedCount++;
        // While registered the shadow flag decides, masked during uninterruptible blocks;
        // otherwise the real flag is read without clearing it.
        if (registered) return shadowInterrupted && uninterruptibleBlockCount == 0;
        return super.isInterrupted();
    }

    final int getCheckInterruptedCount() {
        return checkInterruptedCount;
    }

    final AutoLock getJoinLock() {
        return joinLock;
    }

    @SuppressWarnings("deprecation")
    final synchronized void clearInterrupt() {
        shadowInterrupted = false;
        // Thread.interrupted is static and clears the calling thread's flag, so this must be
        // called on this thread itself.
        interrupted();
    }

    @SuppressWarnings("deprecation")
    final synchronized UncheckedAutoCloseable uninterruptible() {
        // Moves a pending real interrupt into the shadow flag, clearing the real one, and raises
        // the nesting count; the returned closeable lowers it. With two nested blocks the count is
        // 2 and interrupts stay held back until both close.
        shadowInterrupted |= interrupted();
        uninterruptibleBlockCount++;
        return () -> uninterruptibleBlockCount--;
    }

    final boolean isUninterruptible() {
        return uninterruptibleBlockCount > 0;
    }

    final ExecutorThreadFactory getExecutorThreadFactory() {
        return executorThreadFactory;
    }

    public final boolean isStopped() {
        return stopped;
    }

    public final boolean isFailedToStop() {
        return failedToStop;
    }

    public final void markFailedToStop() {
        failedToStop = true;
    }

    public final boolean isStopRequested() {
        return stopRequested;
    }

    final void markStopRequested() {
        stopRequested = true;
    }

    public final void setRepeatSleepMillis(long repeatSleepMillis) {
        assert Thread.currentThread() == this;
        this.repeatSleepMillis = repeatSleepMillis;
    }

    final synchronized void addHttpUrlConnection(final HttpURLConnection connection) {
        List<HttpURLConnection> connections = openHttpConnections;
        // Collections.emptyList returns EMPTY_LIST, so this identity test spots the shared
        // immutable list and swaps in a mutable one.
        if (connections == Collections.EMPTY_LIST) openHttpConnections = connections = new LinkedList<>();
        connections.add(connection);
    }

    final synchronized void removeHttpUrlConnection(final HttpURLConnection connection) {
        // Removal is by identity; a connection that was never added throws
        // IllegalArgumentException.
        if (!openHttpConnections.removeIf(c -> c == connection)) throw new IllegalArgumentException();
    }

    final boolean isHttpConnectionOpen() {
        return !openHttpConnections.isEmpty();
    }

    final void incrementLoggingTimeNanos(final long deltaNanos) {
        loggingTimeNanos += deltaNanos;
    }

    final long getLoggingTimeNanos() {
        return loggingTimeNanos;
    }

    @Override public final void dispose() {
        // stopRequested is set first so the loop in run will not start the task again.
        stopRequested = true;
        ThreadUtils.stop(this);
    }

    @Override public final void startDisposing() {
        // Requests a stop and interrupts; a repeating thread leaves its loop after the current run
        // or sleep ends.
        stopRequested = true;
        interrupt();
    }

}
