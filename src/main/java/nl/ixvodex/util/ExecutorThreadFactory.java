/*
 * Creates daemon ExtendedThreads for executors, each named from a prefix and a running number,
 * with one priority and group, and keeps a concurrent set of the threads it made. ExtendedThread
 * calls back to leave that set when its run ends and to change the active count on register and
 * unregister.
 */
package nl.ixvodex.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorThreadFactory implements ThreadFactory {

    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final ExtendedThreadGroup threadGroup;
    private final int priority;
    private final AtomicInteger activeThreadCount = new AtomicInteger();
    private final String namePrefix;
    private final Set<ExtendedThread> threads = ConcurrentHashMap.newKeySet();

    protected ExecutorThreadFactory(ExtendedThreadGroup threadGroup, int priority, String namePrefix) {
        this.threadGroup = threadGroup;
        this.priority = priority;
        this.namePrefix = namePrefix;
    }

    @Override public final Thread newThread(Runnable r) {
        // Numbering starts at 1, so prefix "io" yields io_1, io_2 and so on.
        ExtendedThread t = newThread(r, String.format("%s_%d", namePrefix, threadNumber.getAndIncrement()));
        t.setPriority(priority);
        t.setDaemon(true);
        threads.add(t);
        return t;
    }

    protected ExtendedThread newThread(Runnable r, String name) {
        // Subclass hook; the stack size is 512 * 1024 = 524288 bytes.
        return new ExtendedThread(threadGroup, r::run, name, 512 * 1024, this);
    }

    public final ExtendedThreadGroup getThreadGroup() {
        return threadGroup;
    }

    final void incrementActiveThreadCount() {
        activeThreadCount.incrementAndGet();
    }

    final void decrementActiveThreadCount() {
        activeThreadCount.decrementAndGet();
    }

    final int getActiveThreadCount() {
        return activeThreadCount.get();
    }

    final void stopped(ExtendedThread stoppedThread) {
        threads.remove(stoppedThread);
    }

    public final Thread[] getThreads() {
        return Clasz.threads.newArrayFrom(this.threads);
    }

    public final void stop(CloseableCompletionService<?> completionService) {
        // Stops only threads currently owned by completionService; the concurrent set can be
        // iterated while threads remove themselves.
        for (ExtendedThread thread : threads) thread.stopWhenOwnedBy(completionService);
    }
}
