package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Wraps ExecutorCompletionService. close cancels pending tasks and waits until no submitted task
 * is still running. futures holds the tasks not yet taken.
 */
public final class CloseableCompletionService<T> implements AutoCloseable {
    private final ExecutorCompletionService<T> executorCompletionService;
    /**
     * Permit accounting: each submit releases one permit. A task takes that permit when it starts
     * and returns it when it ends, and a cancelled task never takes it. So close can acquire all
     * submitCount permits only once no task is running. Afterwards zero remain, so later-starting
     * tasks skip their body.
     */
    private final Semaphore semaphore = new Semaphore(0);
    private final Set<Future<T>> futures = ConcurrentHashMap.newKeySet();
    private volatile int submitCount = 0;
    private final boolean mayInterruptIfRunning;
    private volatile boolean closed = false;

    public CloseableCompletionService(final Executor executor, final boolean mayInterruptIfRunning) {
        this.executorCompletionService = new ExecutorCompletionService<>(executor);
        this.mayInterruptIfRunning = mayInterruptIfRunning;
    }

    public CloseableCompletionService(final Executor executor, final BlockingQueue<Future<T>> completionQueue, final boolean mayInterruptIfRunning) {
        this.executorCompletionService = new ExecutorCompletionService<>(executor, completionQueue);
        this.mayInterruptIfRunning = mayInterruptIfRunning;
    }

    /**
     * @param task This task is not started if the completion service is closed.
     *             Call <code>ThreadUtils.checkInterrupted()</code> in case the task is expensive.
     */
    public synchronized Future<T> submit(final Callable<T> task) {
        if (closed)
            throw new IllegalStateException("closed");

        semaphore.release();
        submitCount++;
        // A task queued before close but started after it returns null without running.
        final Future<T> future = executorCompletionService.submit(() -> {
            if (closed)
                return null; // Job was queued after close
            if (!semaphore.tryAcquire())
                return null;
            // Executor threads must be ExtendedThread instances.
            final ExtendedThread et = (ExtendedThread) Thread.currentThread();
            et.register(this);
            try {
                return task.call();
            } finally {
                et.unregister();
                semaphore.release();
            }
        });
        futures.add(future);
        return future;
    }

    /**
     * @param runnable This runnable is not started if the completion service is closed.
     *                 Call <code>ThreadUtils.checkInterrupted()</code> in case the runnable is expensive.
     */
    public synchronized Future<T> submit(final Runnable runnable, final T result) {
        if (closed)
            throw new IllegalStateException("closed");

        semaphore.release();
        final Future<T> future = executorCompletionService.submit(
                () -> {
                    // This variant has no closed check and relies only on the permit.
                    if (!semaphore.tryAcquire())
                        return;

                    ExtendedThread et = (ExtendedThread) Thread.currentThread();
                    et.register();
                    try {
                        runnable.run();
                    } catch (Interruption ignore) {
                    } finally {
                        et.unregister();
                        semaphore.release();
                    }
                },
                result);
        futures.add(future);
        // Both submit variants run under the same lock as close, so close always sees the final
        // count.
        submitCount++;
        return future;
    }

    /**
     * @throws Exception if all jobs candidates in pending jobs are aborted or cancelled
     */
    public T take() throws Exception {
        if (closed)
            throw new IllegalStateException("closed");
        final Future<T> future = ThreadUtils.take(executorCompletionService);
        // Removing the future lowers getPendingCount and lets takeAll terminate.
        futures.remove(future);
        return ThreadUtils.waitFor(future);
    }

    /**
     * @throws Exception if all jobs candidates in pending jobs are aborted or cancelled
     */
    public List<T> takeAll() throws Exception {
        if (closed)
            throw new IllegalStateException("closed");

        if (futures.isEmpty()) return Collections.emptyList();

        Exception lastException = null;
        final List<T> results = new ArrayList<>();
        // Takes every pending future even when some fail. Only the last exception is rethrown;
        // earlier exceptions and all collected results are then discarded.
        while (!futures.isEmpty()) {
            try {
                results.add(take());
            } catch (Exception e) {
                lastException = e;
            }
        }
        if (lastException != null)
            throw lastException;
        return results;
    }

    /**
     * @return null if the queue is empty
     * @throws Exception if the job candidate is aborted or cancelled
     */
    public T poll() throws Exception {
        if (closed) {
            // An interrupted caller gets Interruption rather than IllegalStateException.
            ThreadUtils.checkInterrupted();
            throw new IllegalStateException("closed");
        }
        final Future<T> future = executorCompletionService.poll();
        if (future == null)
            return null;

        futures.remove(future);
        return ThreadUtils.waitFor(future);
    }

    /**
     * @return null if the queue is empty
     * @throws Interruption if waiting for a completed job is interrupted
     * @throws Exception    if the job candidate is aborted or cancelled
     */
    public T poll(final long timeoutMillis) throws Exception {
        if (closed) {
            ThreadUtils.checkInterrupted();
            throw new IllegalStateException("closed");
        }
        ThreadUtils.checkInterrupted();
        final Future<T> future;
        try {
            future = executorCompletionService.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting it to Interruption.
            Thread.currentThread().interrupt();
            throw new Interruption();
        }
        if (future == null)
            return null;
        futures.remove(future);
        return ThreadUtils.waitFor(future);
    }

    /**
     * @return number of tasks submitted
     */
    public int submitCount() {
        if (closed)
            throw new IllegalStateException("closed");

        return submitCount;
    }

    /**
     * @return number of submitted tasks that have not been taken yet
     */
    public int getPendingCount() {
        return futures.size();
    }

    private void cancelAll() {
        if (futures.isEmpty()) return;

        // Running tasks are interrupted only when mayInterruptIfRunning is true.
        futures.forEach(future -> future.cancel(mayInterruptIfRunning));
    }

    @Override
    public synchronized void close() {
        if (closed)
            return;

        closed = true;
        cancelAll();
        // This wait cannot be broken by interruption and blocks until every running task has
        // returned its permit.
        try (UncheckedAutoCloseable ignore = ThreadUtils.uninterruptible()) {
            semaphore.acquireUninterruptibly(submitCount);
        }
        futures.clear();
    }
}
