/*
 * Runs one task at a time on a single long-lived thread that sleeps between tasks. start hands
 * over the task and wakes the worker through sleepSemaphore. runningSemaphore stays taken from
 * start until the task ends, which is how waitFor waits for completion. Each worker has its own
 * Group, whose inUse flag shows whether a task is running and whose system flag is set by
 * setSystem.
 */
package nl.ixvodex.util;

import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ReusableThread {

    public static final class Group extends ExtendedThreadGroup {
        private volatile boolean inUse = true;

        private Group() {
            super("#ReusableThread");
        }

        boolean isInUse() {
            return inUse;
        }

        /**
         * A system group is not reported by ThreadUtils.getNonSystemThreads.
         */
        private volatile boolean system = false;

        boolean isSystem() {
            return system;
        }
    }

    private static final Logger log = LogManager.getLogger();

    private final ExtendedThread thread;
    private volatile Runnable runnable = null;
    private volatile boolean reusable = true;

    private final Semaphore sleepSemaphore  = new Semaphore(0);
    private final Semaphore runningSemaphore = new Semaphore(1);

    @SuppressWarnings("ThisEscapedInObjectConstruction")
    ReusableThread(String name) {
        thread = ThreadUtils.newThread(new Group(), this::run, name);
    }

    public void start(Runnable runnable) {
        Arguments.require.notNull(runnable);
        // A non-null runnable means the previous task has not finished, since run clears it only
        // afterwards.
        ExceptionUtils.illegalStateWhen(this.runnable != null, "Thread is still running");
        ExceptionUtils.illegalStateWhen(!reusable, "Thread can no longer be used");
        this.runnable = runnable;
        ((Group)thread.getThreadGroup()).inUse =true;
        // Taken before waking the worker, so a waitFor right after start cannot find the permit
        // free; run's finally gives it back.
        ThreadUtils.acquire(runningSemaphore);
        sleepSemaphore.release();
        if (thread.getState() == Thread.State.NEW) {
            thread.start();
        }
    }

    public boolean waitFor(Timeout timeout) {
        // Only observes completion: the permit is returned at once, so later waits succeed too.
        // Before the first start the permit is free, so this returns true straight away.
        boolean acquired = ThreadUtils.tryAcquire(runningSemaphore, timeout);
        if (acquired) {
            runningSemaphore.release();
        }
        return acquired;
    }

    public boolean isReusable() {
        return reusable;
    }

    private void run() {
        try {
            for (;;) {
                try {
                    ThreadUtils.acquire(sleepSemaphore);
                    Runnable r = this.runnable;
                    assert r != null;
                    if (r != null) {
                        r.run();
                    }
                    // Clearing runnable and inUse lets start accept the next task.
                    this.runnable = null;
                    ((Group)thread.getThreadGroup()).inUse =false;
                    if (!reusable) {
                        return;
                    }
                } catch (ThreadDeath | Interruption e) {
                    // ThreadDeath and Interruption leave the loop; the outer finally then marks
                    // the thread not reusable, so later start calls throw.
                    throw e;
                } catch (Throwable e) {
                    this.runnable = null;
                    ((Group)thread.getThreadGroup()).inUse =false;
                    ThreadUtils.checkInterrupted();
                    log.error(e);
                } finally {
                    runningSemaphore.release();
                }
            }
        } finally {
            reusable = false;
        }
    }

    public void setSystem(boolean system) {
        ((Group) thread.getThreadGroup()).system = system;
    }

    public void setName(String name) {
        thread.setName(name);
    }

    public void setPriority(int newPriority) {
        thread.setPriority(newPriority);
    }

    public void dispose() {
        ThreadUtils.stop(thread);
    }

}
