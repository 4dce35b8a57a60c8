/*
 * Static helpers that make thread waiting and stopping behave the same way around interruption.
 * Many blocking calls (sleep, join, semaphores, queues, futures, processes) wait in bounded slices
 * and check the interrupted state between them. An InterruptedException is turned into
 * Interruption after the flag is set again. Per-thread state such as interrupt status,
 * uninterruptible sections, join locks, logging time and open HTTP connections is read from an
 * ExtendedThread or from a ThreadDecoration installed as a plain thread's uncaught exception
 * handler, and threads with neither get fallbacks. invokeInNewThreadAndWait runs work on a fresh
 * thread and waits on a semaphore, and stop escalates from interrupt to join to Thread.stop before
 * logging threads that did not end.
 */
package nl.ixvodex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import nl.ixvodex.util.function.BooleanSupplier;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Runnable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

public final class ThreadUtils {
    private static final Logger log = LogManager.getLogger();
    /**
     * Resolved once at class load; null when java.awt.EventDispatchThread cannot be found, and
     * then the dispatch-thread checks below never match because a thread's class is never null.
     */
    private static final Class<?> EVENT_DISPATCH_THREAD_CLASS = getEventDispatchThreadClass();
    /**
     * Total lock acquire time in nanoseconds, summed across threads after the scaling in
     * incrementLockAcquireTime, and read or cleared through the two public methods below.
     */
    private static final AtomicLong ACQUIRE_NANOS = new AtomicLong(0);
    /**
     * A thread that has already run to its end, built and joined in the static block below.
     */
    public static final ExtendedThread DEAD_THREAD;
    /**
     * One below Thread.NORM_PRIORITY (5); newThread applies it to every thread it creates.
     */
    public static final int BACKGROUND_PRIORITY = 4;

    static {
        // The arguments follow the order used in newThread, so 100 is the stack size. The thread
        // is started and joined here, so DEAD_THREAD is always terminated once the class has been
        // initialized. The runnable is an anonymous class, not a lambda: a lambda's body would be a
        // method of this class, which the thread cannot run before this initializer is done.
        DEAD_THREAD = new ExtendedThread(null, new Runnable() {
            @Override
            public void run() {
            }
        }, "dead", 100, null);
        DEAD_THREAD.start();

        try {
            DEAD_THREAD.join();
        } catch (InterruptedException e) {
            // If the thread initializing this class is interrupted during the join, its flag is
            // set again so the interrupt is not lost for its caller.
            Thread.currentThread().interrupt();
        }
    }

    private ThreadUtils() {
    }

    /**
     * Loads the AWT dispatch thread class through the platform class loader with initialize set to
     * false, so none of its static code runs; a missing class gives null.
     */
    private static Class<?> getEventDispatchThreadClass() {
        try {
            java.lang.ClassLoader platformClassLoader = java.lang.ClassLoader.getPlatformClassLoader();
            return Class.forName("java.awt.EventDispatchThread", false, platformClassLoader);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Divides by the number of active executor threads so parallel waits are not counted once per
     * thread: 800 ms measured while 4 executor threads are active adds 200 ms.
     * getParallelThreadCount is at least 1, so the division never fails.
     */
    static void incrementLockAcquireTime(ElapsedTime time) {
        ACQUIRE_NANOS.addAndGet(time.toNanos() / getParallelThreadCount());
    }

    public static void resetLockAcquireTime() {
        ACQUIRE_NANOS.set(0);
    }

    public static long getLockAcquireNanos() {
        return ACQUIRE_NANOS.get();
    }

    /**
     * Long.MAX_VALUE milliseconds, split by sleep(long) into 10-second slices with an interruption
     * check before each, so in practice it ends only through Interruption.
     */
    public static void sleep() throws Interruption {
        sleep(Long.MAX_VALUE);
    }

    /**
     * Refused on the event dispatch thread, whose interrupt state isInterrupted always reports as
     * false, and inside an uninterruptible section.
     */
    public static void sleep(long timeoutMillis) throws Interruption {
        if (isEventDispatchThread()) throw new IllegalStateException("isEventDispatchThread()");
        if (isUninterruptible()) throw new IllegalStateException("isUninterruptible()");
        long timeLeftMillis = timeoutMillis;
        try {
            // Sleeps in slices of at most 10 seconds so checkInterrupted, which also consults
            // ExtendedThread and ThreadDecoration state, runs at least that often. 25_000 ms runs
            // as 10_000, 10_000 and 5_000; a zero or negative timeout returns at once without any
            // check.
            while (timeLeftMillis > 0) {
                checkInterrupted();
                long sleepMillis = Math.min(timeLeftMillis, 10_000);
                Thread.sleep(sleepMillis);
                timeLeftMillis -= sleepMillis;
            }
        } catch (InterruptedException e) {
            // Catching InterruptedException cleared the flag, so it is set again before throwing
            // and callers further up can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new Interruption();
        }
    }

    public static void join(Thread thread) {
        join(thread, Timeout.INFINITE);
    }

    /**
     * Varargs form; joins the threads one after another with no time limit.
     */
    public static void join(Thread... threads) {
        join(threads, Timeout.INFINITE);
    }

    /**
     * RuntimeException is chosen as E because the no-op consumer and the always-true supplier
     * throw nothing checked.
     */
    public static void join(Thread[] threads, Timeout timeout) {
        ThreadUtils.<RuntimeException>join(threads, timeout, Consumer.none(), BooleanSupplier.alwaysTrue());
    }

    public static <E extends Throwable> void join(Thread[] threads, Timeout timeout,
                                                  Consumer<ElapsedTime, E> allowedTime, BooleanSupplier<E> shouldContinue)
            throws E {
        // Null entries are skipped. The single timeout is shared, so the whole wait across all
        // threads is bounded by it, and once it expires the remaining threads are not joined at
        // all.
        for (Thread thread : threads)
            if (thread != null) {
                if (timeout.isExpired()) return;
                join(thread, timeout, allowedTime, shouldContinue);
            }
    }

    public static void join(Thread thread, Timeout timeout) {
        ThreadUtils.<RuntimeException>join(thread, timeout, Consumer.none(), BooleanSupplier.alwaysTrue());
    }

    public static <E extends Throwable> void join(Thread thread, Timeout timeout,
                                                  Consumer<ElapsedTime, E> allowedTime, BooleanSupplier<E> shouldContinue)
            throws E {
        // Joining the current thread would wait for itself forever.
        ExceptionUtils.illegalStateWhen(thread == Thread.currentThread(), "Cannot join own thread");
        checkInterrupted();

        ElapsedTime time = ElapsedTime.start();
        // Null when the thread is neither an ExtendedThread nor decorated; AutoLock.NONE is then
        // used so the try block runs without any locking.
        AutoLock lock = getJoinLock(thread);
        // When tryLock yields null the method returns without waiting; try-with-resources skips
        // close for a null resource, so no release happens for a lock that was never held.
        try (AutoLock acquired = lock == null ? AutoLock.NONE : lock.tryLock(timeout, allowedTime, shouldContinue)) {
            if (acquired == null) return;
            // Each pass waits at most TimeUnit.SECOND_MILLIS, so the interrupt check,
            // shouldContinue and the allowedTime callback all run between slices; the callback
            // gets the time since the join began and may throw E to end the join.
            while (thread.isAlive() && shouldContinue.getAsBoolean()) {
                long timeLeftMillis = timeout.getTimeLeftMillis();
                // Zero time left ends the join even though the thread may still be alive.
                if (timeLeftMillis == 0) return;

                // join some time and let the thread decide if it should continue to wait or not
                ElapsedTime suspendTime = ElapsedTime.start();
                try {
                    thread.join(Math.min(TimeUnit.SECOND_MILLIS, timeLeftMillis));
                } catch (InterruptedException e) {
                    assert !isUninterruptible();
                    Thread.currentThread().interrupt();
                    throw new Interruption();
                }
                checkInterrupted();

                // A slice waits at most TimeUnit.SECOND_MILLIS, so more than 5000 ms elapsed means
                // the waiting thread itself was held up by the OS.
                if (suspendTime.toMillis() > 5000)
                    log.warn("Thread %s was suspended by OS for %s", Thread.currentThread(), suspendTime);

                allowedTime.accept(time);
            }
        }
    }

    /**
     * invokeAll blocks until every task is done, with no time bound; an interrupt during that wait
     * becomes Interruption.
     */
    public static List<Future<Object>> getFutures(ExecutorService executor,
                                                  List<Callable<Object>> tasks) {
        checkInterrupted();
        try {
            return executor.invokeAll(tasks);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Interruption();
        }
    }

    /**
     * A future that is already finished is returned at once; otherwise it waits in 5-second polls
     * with an interruption check before each.
     */
    public static <T> Future<T> take(ExecutorCompletionService<T> completionService) {
        Future<T> completed = completionService.poll();
        if (completed != null) return completed;

        try {
            while (true) {
                checkInterrupted();
                completed = completionService.poll(5, SECONDS);
                if (completed != null) return completed;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Interruption();
        }
    }

    /**
     * An ExtendedThread carries its own join lock; any other thread has one only through a
     * registered ThreadDecoration.
     */
    private static AutoLock getJoinLock(Thread thread) {
        if (thread instanceof ExtendedThread)
            return ((ExtendedThread) thread).getJoinLock();
        ThreadDecoration decoration = getThreadDecoration(thread);
        if (decoration == null) return null;
        return decoration.getJoinLock();
    }

    /**
     * The decoration is found as the thread's uncaught exception handler, and only when its class
     * is exactly ThreadDecoration, so a subclass is not recognized.
     * Thread.getUncaughtExceptionHandler returns the thread group when no handler is set, which
     * fails the class test, and null once the thread has terminated.
     */
    private static ThreadDecoration getThreadDecoration(Thread thread) {
        Thread.UncaughtExceptionHandler handler = thread.getUncaughtExceptionHandler();
        if (handler == null) return null;
        if (handler.getClass() != ThreadDecoration.class) return null;
        return (ThreadDecoration) handler;
    }

    /**
     * Waits for one permit in slices of 100 ms under unit tests or 3 s otherwise, never past the
     * timeout. Between slices it checks interruption and passes the time since the start to
     * allowedTime, which may throw E. Returns false once shouldContinue gives false or no time is
     * left.
     */
    public static <E extends Throwable> boolean tryAcquire(Semaphore semaphore, Timeout timeout,
                                                           Consumer<ElapsedTime, E> allowedTime, BooleanSupplier<E> shouldContinue)
            throws E {

        ElapsedTime time = ElapsedTime.start();
        while (shouldContinue.getAsBoolean()) {
            checkInterrupted();
            long timeLeftNanos = timeout.getTimeLeftNanos();
            if (timeLeftNanos == 0) return false;

            try {
                ElapsedTime timeTryAcquire = ElapsedTime.start();
                long acquireTimeNanos = SystemUtils.isUnitTestRunning() ? 100_000_000L : 3_000_000_000L;
                boolean tryAcquire = semaphore.tryAcquire(Math.min(acquireTimeNanos, timeLeftNanos), NANOSECONDS);
                // Slices last at most 3 s, so more than 20 s spent in one call is logged as the
                // thread having been suspended.
                if (timeTryAcquire.toMillis() > 20_000)
                    log.warn("Thread %s was suspended by OS for %s", Thread.currentThread(), timeTryAcquire);
                if (tryAcquire) return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new Interruption();
            }

            allowedTime.accept(time);
        }
        return false;
    }

    /**
     * Runs the callable on a new thread. Once the timeout has no time left the time callback
     * throws TimeoutException, which ends the wait, and invokeInNewThreadAndWait then stops the
     * worker with a 5-second grace period.
     */
    public static <V> V runWithinTime(String name, Timeout timeout, Callable<V> callable) throws Exception {
        return invokeInNewThreadAndWait(name, callable, time -> {
            if (timeout.isTimeLeft()) return;
            throw new TimeoutException("Time out " + name);
        }, BooleanSupplier.alwaysTrue(), Runnable.none());
    }

    /**
     * Starts the thread only while it is still NEW. The first check avoids locking for threads
     * already running; the second, made while holding the thread's monitor, keeps two callers from
     * both calling start, which Thread.start rejects with IllegalThreadStateException for a
     * started thread.
     */
    public static void startWhenNotStarted(Thread thread) {
        Thread.State state = thread.getState();
        if (state == Thread.State.TERMINATED)
            throw new IllegalStateException("state == Thread.State.TERMINATED");
        if (state != Thread.State.NEW) return; // already started

        synchronized (ObjectUtils.ignoreSonar(thread)) {
            if (thread.getState() != Thread.State.NEW) return; // already started
            thread.start();
        }
    }

    /**
     * Uses the 512 KiB (524288 byte) stack, an always-true continue check and no abort action.
     */
    public static void runInNewThreadAndWait(String name, Runnable<Exception> runnable,
                                             Consumer<ElapsedTime, Exception> checkTime) throws Exception {
        runInNewThreadAndWait(name, runnable, checkTime, BooleanSupplier.alwaysTrue(), Runnable.none());
    }

    private static void runInNewThreadAndWait(String name, Runnable<Exception> runnable,
                                              Consumer<ElapsedTime, Exception> checkTime, BooleanSupplier<Exception> checkContinue,
                                              Runnable<Exception> onAbort) throws Exception {
        runInNewThreadAndWait(name, 512 * 1024, runnable, checkTime, checkContinue, onAbort);
    }

    /**
     * Wraps the runnable in a Callable<Void> that returns null, so the runnable and callable forms
     * share one implementation.
     */
    public static void runInNewThreadAndWait(String name, long stackSize, Runnable<Exception> runnable,
                                             Consumer<ElapsedTime, Exception> checkTime, BooleanSupplier<Exception> checkContinue,
                                             Runnable<Exception> onAbort) throws Exception {
        invokeInNewThreadAndWait(name, stackSize, (Callable<Void>) () -> {
            runnable.run();
            return null;
        }, checkTime, checkContinue, onAbort);
    }

    public static <V> V invokeInNewThreadAndWait(String name, Callable<V> callable,
                                                 Consumer<ElapsedTime, Exception> onTime) throws Exception {
        return invokeInNewThreadAndWait(name, callable, onTime, BooleanSupplier.alwaysTrue(), Runnable.none());
    }

    private static <V> V invokeInNewThreadAndWait(String name, Callable<V> callable,
                                                  Consumer<ElapsedTime, Exception> onTime, BooleanSupplier<Exception> checkContinue,
                                                  Runnable<Exception> onAbort) throws Exception {
        return invokeInNewThreadAndWait(name, 512 * 1024, callable, onTime, checkContinue, onAbort);
    }

    /**
     * The worker hands its result or failure back through the two atomic references and releases
     * finished when done. The caller waits on that semaphore with no time limit of its own, so
     * only an interrupt, onTime throwing or checkContinue returning false ends the wait early.
     */
    private static <V> V invokeInNewThreadAndWait(String name, long stackSize, Callable<V> callable,
                                                  Consumer<ElapsedTime, Exception> onTime, BooleanSupplier<Exception> checkContinue,
                                                  Runnable<Exception> onAbort) throws Exception {
        AtomicReference<V> value = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        Semaphore finished = new Semaphore(0);
        // No thread group is passed; the worker's name is the given name with a leading
        // underscore.
        ExtendedThread thread = newThread(null, () -> {
            try {
                value.set(callable.call());
            } catch (Interruption | ThreadDeath e) {
                throw e;
            } catch (Throwable e) {
                error.set(e);
            } finally {
                // Released on every exit path, so a callable that fails still wakes the caller.
                finished.release();
            }
        }, "_" + name, stackSize);
        thread.start();

        boolean fullyExecuted = false;
        try {
            // True only when the permit was acquired, meaning the worker has finished; false when
            // checkContinue stopped the wait.
            fullyExecuted = tryAcquire(finished, Timeout.INFINITE, onTime, checkContinue);
            Throwable throwable = error.get();
            // Errors, runtime exceptions and checked exceptions are rethrown unchanged; only a
            // Throwable outside those kinds is wrapped in a new Exception with the same message.
            if (throwable != null) {
                if (throwable instanceof Error) throw (Error) throwable;
                if (throwable instanceof RuntimeException) throw (RuntimeException) throwable;
                if (throwable instanceof Exception) throw (Exception) throwable;
                throw new Exception(throwable.getMessage(), throwable);
            }
            return value.get();
        } catch (Interruption e) {
            log.info("Thread %s is interrupted", Thread.currentThread());
            throw e;
        } catch (ThreadDeath e) {
            log.info("Thread %s is killed", Thread.currentThread());
            throw e;
        } finally {
            // Runs on every early exit: a false result, a throw from onTime, or an interruption.
            // onAbort runs first, then the worker is interrupted, joined for up to 5 s and forced
            // to stop if still alive.
            if (!fullyExecuted) {
                onAbort.run();
                stop(Timeout.start(5000), onTime, BooleanSupplier.alwaysTrue(), thread);
            }
        }
    }

    public static void stop(ExecutorService executor) {
        stop(Timeout.start(5000), executor);
    }

    /**
     * shutdownNow interrupts the workers and drops queued tasks. awaitTermination then uses
     * whatever is left of the grace period and is skipped when nothing is left. Threads made by an
     * ExecutorThreadFactory then go through stop(Thread...) with the same timeout.
     */
    public static void stop(Timeout gracefulTimeout, ExecutorService executor) {
        if (executor == null) return;

        executor.shutdownNow();
        boolean executorInterruptedByCaller = false;
        long timeLeftNanos = gracefulTimeout.getTimeLeftNanos();
        if (timeLeftNanos != 0)
            try {
                executor.awaitTermination(timeLeftNanos, NANOSECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                executorInterruptedByCaller = true;
            }

        stop(gracefulTimeout, getFactoryThreads(executor));
        if (executorInterruptedByCaller) interrupt(Thread.currentThread());
    }

    /**
     * Only a ThreadPoolExecutor built with an ExecutorThreadFactory exposes its threads; any other
     * executor yields an empty array and gets only shutdownNow and awaitTermination.
     */
    private static Thread[] getFactoryThreads(ExecutorService executor) {
        if (!(executor instanceof ThreadPoolExecutor)) return Clasz.threads.emptyArray();
        ThreadFactory factory = ((ThreadPoolExecutor) executor).getThreadFactory();
        if (!(factory instanceof ExecutorThreadFactory)) return Clasz.threads.emptyArray();
        return ((ExecutorThreadFactory) factory).getThreads();
    }

    /**
     * Blocks with no time bound; an interrupt during the wait becomes Interruption.
     */
    public static WatchKey take(WatchService service) {
        checkInterrupted();
        try {
            return service.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Interruption();
        }
    }

    /**
     * When the infinite timeout reports Long.MAX_VALUE, the plain waitFor is used; any other value
     * is passed on as a nanosecond limit.
     */
    public static void waitFor(Process process) {
        checkInterrupted();
        long timeLeftNanos = Timeout.INFINITE.getTimeLeftNanos();
        try {
            if (timeLeftNanos == Long.MAX_VALUE) process.waitFor();
            else process.waitFor(timeLeftNanos, NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Interruption();
        }
    }

    /**
     * Waits in slices of at most 5 s with an interruption check before each, until the process has
     * exited (true) or the timeout has no time left (false).
     */
    public static boolean waitFor(Process process, Timeout timeout) {
        while (true) {
            checkInterrupted();
            long timeLeftNanos = Math.min(timeout.getTimeLeftNanos(), SECONDS.toNanos(5));
            if (timeLeftNanos == 0) return false;
            try {
                if (process.waitFor(timeLeftNanos, NANOSECONDS) && !process.isAlive())
                    return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new Interruption();
            }
        }
    }

    /**
     * The onExit wait is capped at 5 s; a timeout or failure there is swallowed and the result is
     * read from isAlive. If onExit completes while the handle still reports alive, it sleeps 100
     * ms at a time while time is left.
     */
    public static boolean waitFor(ProcessHandle processHandle, Timeout timeout) {
        checkInterrupted();

        long timeLeftNanos = Math.min(timeout.getTimeLeftNanos(), SECONDS.toNanos(5));
        if (timeLeftNanos == 0) return false;
        try {
            processHandle.onExit().get(timeLeftNanos, NANOSECONDS);
            while (processHandle.isAlive() && timeout.isTimeLeft())
                ThreadUtils.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Interruption();
        } catch (ExecutionException | TimeoutException e) {
            // thrown by onExit().get
        } catch (IllegalStateException e) {
            // ProcessHandle.onExit throws IllegalStateException for the current process; that case
            // gets a clearer message, and any other IllegalStateException is rethrown as it is.
            if (processHandle.equals(ProcessHandle.current()))
                throw new IllegalStateException("waitFor for current process not allowed");
            throw e;
        }
        return !processHandle.isAlive();
    }

    /**
     * The parameter order is the reverse of the (String, Runnable) overload; both use the current
     * UnitTestThreadGroup and a 512 KiB stack.
     */
    public static ExtendedThread newThread(Runnable<Exception> runnable, String threadName) {
        return newThread(UnitTestThreadGroup.getCurrent(), runnable, threadName, 512 * 1024);
    }

    public static ExtendedThread newThread(String threadName, Runnable<Exception> runnable) {
        return newThread(UnitTestThreadGroup.getCurrent(), runnable, threadName);
    }

    public static ExtendedThread newThread(ExtendedThreadGroup threadGroup, Runnable<Exception> runnable,
                                           String threadName) {
        return newThread(threadGroup, runnable, threadName, 512 * 1024);
    }

    /**
     * Creates the thread at background priority and registers it, but does not start it, so the
     * caller must call start.
     */
    public static ExtendedThread newThread(ExtendedThreadGroup threadGroup, Runnable<Exception> runnable,
                                           String threadName, long stackSize) {
        ExtendedThread thread = new ExtendedThread(threadGroup, runnable, threadName, stackSize, null);
        thread.setPriority(BACKGROUND_PRIORITY);
        thread.register();
        return thread;
    }

    /**
     * Returns the closeable from the thread's ExtendedThread or ThreadDecoration. The event
     * dispatch thread and threads in a group named FailOnTimeoutGroup get null, which
     * try-with-resources accepts; any other unregistered thread gets IllegalStateException.
     */
    public static UncheckedAutoCloseable uninterruptible() {
        Thread thread = Thread.currentThread();
        if (thread instanceof ExtendedThread) return ((ExtendedThread) thread).uninterruptible();
        ThreadDecoration decoration = getThreadDecoration(thread);
        if (decoration != null) return decoration.uninterruptible();

        if (isEventDispatchThread()) return null;

        ThreadGroup threadGroup = thread.getThreadGroup();
        if (TextUtils.equals(threadGroup.getName(), "FailOnTimeoutGroup")) return null;

        throw new IllegalStateException(String.format("%s thread not registered", thread));
    }

    public static boolean isUninterruptible() {
        return isUninterruptible(Thread.currentThread());
    }

    /**
     * The event dispatch thread counts as always uninterruptible unless it is an ExtendedThread;
     * an unregistered thread never does.
     */
    public static boolean isUninterruptible(Thread thread) {
        if (thread instanceof ExtendedThread) return ((ExtendedThread) thread).isUninterruptible();

        if (isEventDispatchThread(thread)) return true;

        ThreadDecoration decoration = getThreadDecoration(thread);
        if (decoration != null) return decoration.isUninterruptible();

        return false;
    }

    /**
     * Passes val through after the check, so the check can sit inside an expression.
     */
    public static <E> E checkInterrupted(E val) {
        checkInterrupted();
        return val;
    }

    /**
     * For a plain thread this reads Thread.isInterrupted, which leaves the flag set, so later
     * checks throw as well.
     */
    public static void checkInterrupted() {
        if (!isInterrupted(Thread.currentThread())) return;
        throw new Interruption();
    }

    /**
     * An ExtendedThread gets a plain Thread.interrupt, a decorated thread is interrupted through
     * its decoration, and an undecorated event dispatch thread is refused.
     */
    public static void interrupt(Thread thread) {
        if (thread instanceof ExtendedThread) {
            thread.interrupt();
            return;
        }
        ThreadDecoration decoration = getThreadDecoration(thread);
        if (decoration == null) {
            if (isEventDispatchThread(thread))
                throw new IllegalStateException("It is not allowed to interrupt the EDT thread");
            thread.interrupt();
            return;
        }

        decoration.interrupt();
    }

    /**
     * The event dispatch thread, unless it is an ExtendedThread, is never reported as interrupted,
     * so checkInterrupted never throws there.
     */
    public static boolean isInterrupted(Thread thread) {
        if (thread instanceof ExtendedThread) return ((ExtendedThread) thread).isExtendedInterrupted();

        if (isEventDispatchThread(thread)) return false;

        ThreadDecoration decoration = getThreadDecoration(thread);
        if (decoration == null) return thread.isInterrupted();

        return decoration.isInterrupted(thread);
    }

    /**
     * -1 marks a thread that has neither ExtendedThread state nor a decoration.
     */
    public static int getCheckInterruptedCount(Thread thread) {
        if (thread instanceof ExtendedThread) return ((ExtendedThread) thread).getCheckInterruptedCount();
        ThreadDecoration decoration = getThreadDecoration(thread);
        if (decoration == null) return -1;

        return decoration.getCheckInterruptedCount(thread);
    }

    /**
     * Ignored on the event dispatch thread and on threads with no decoration.
     */
    public static void incrementLoggingTimeNanos(long nanos) {
        Thread thread = Thread.currentThread();
        if (thread instanceof ExtendedThread) {
            ((ExtendedThread) thread).incrementLoggingTimeNanos(nanos);
            return;
        }
        if (isEventDispatchThread(thread)) return;

        ThreadDecoration decoration = getThreadDecoration(thread);
        if (decoration == null) return;

        decoration.incrementLoggingTimeNanos(nanos);
    }

    /**
     * 0 for a thread with no decoration.
     */
    public static long getLoggingTimeNanos() {
        Thread thread = Thread.currentThread();
        if (thread instanceof ExtendedThread) return ((ExtendedThread) thread).getLoggingTimeNanos();

        ThreadDecoration decoration = getThreadDecoration(thread);
        if (decoration == null) return 0;

        return decoration.getLoggingTimeNanos(thread);
    }

    /**
     * false for a thread with no decoration.
     */
    public static boolean isHttpUrlConnectionOpen(Thread thread) {
        if (thread instanceof ExtendedThread) return ((ExtendedThread) thread).isHttpConnectionOpen();
        ThreadDecoration decoration = getThreadDecoration(thread);
        if (decoration == null) return false;

        return decoration.isHttpConnectionOpen(thread);
    }

    /**
     * Recorded only for registered threads; on any other thread the call, like
     * removeHttpUrlConnection below, does nothing.
     */
    public static void addHttpUrlConnection(HttpURLConnection connection) {
        Thread thread = Thread.currentThread();
        if (thread instanceof ExtendedThread) {
            ((ExtendedThread) thread).addHttpUrlConnection(connection);
            return;
        }
        ThreadDecoration decoration = getThreadDecoration(thread);
        if (decoration == null) return;

        decoration.addHttpUrlConnection(connection);
    }

    public static void removeHttpUrlConnection(HttpURLConnection connection) {
        Thread thread = Thread.currentThread();
        if (thread instanceof ExtendedThread) {
            ((ExtendedThread) thread).removeHttpUrlConnection(connection);
            return;
        }
        ThreadDecoration decoration = getThreadDecoration(thread);
        if (decoration == null) return;

        decoration.removeHttpUrlConnection(connection);
    }

    /**
     * For an unregistered thread Thread.interrupted clears the flag; registered threads clear it
     * through their own state.
     */
    static void clearInterrupt() {
        Thread thread = Thread.currentThread();
        if (thread instanceof ExtendedThread) {
            ((ExtendedThread) thread).clearInterrupt();
            return;
        }
        ThreadDecoration decoration = getThreadDecoration(thread);
        if (decoration == null) {
            //noinspection ResultOfMethodCallIgnored
            Thread.interrupted();
            return;
        }

        decoration.clearInterrupt();
    }

    /**
     * Inside an uninterruptible section an interrupt cannot end the wait. Otherwise an interrupt
     * cancels the future with mayInterruptIfRunning true before throwing Interruption, and a
     * failure inside the task is rethrown as its cause.
     */
    public static <T> T waitFor(Future<T> future) throws Exception {
        if (isUninterruptible()) return waitForUninterruptibly(future);
        checkInterrupted();
        try {
            return future.get();
        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new Interruption();
        } catch (ExecutionException e) {
            ExceptionUtils.rethrowException(e.getCause());
            throw new Error();
        }
    }

    /**
     * Keeps waiting through interrupts, then replays a single interrupt through interrupt once the
     * result or the failure arrives.
     */
    private static <T> T waitForUninterruptibly(Future<T> future) throws Exception {
        assert isUninterruptible();
        boolean interrupted = false;
        try {
            while (true)
                try {
                    return future.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                } catch (ExecutionException e) {
                    ExceptionUtils.rethrowException(e.getCause());
                    throw new Error();
                }
        } finally {
            if (interrupted) interrupt(Thread.currentThread());
        }
    }

    public static ExecutorThreadFactory newExecutorThreadFactory(ExtendedThreadGroup threadGroup, int stackSize,
                                                                 String name) {
        return new ExecutorThreadFactory(threadGroup, stackSize, name);
    }

    /**
     * Lists live threads that count as application threads. It leaves out stopped ExtendedThreads,
     * idle or system ReusableThread groups, system groups, ignored names, several library threads
     * by name or class prefix, names starting with "#", and threads whose runnable cannot be read.
     */
    public static Thread[] getNonSystemThreads() {
        Set<String> ignoreThreadNames = getIgnoreThreadNames();
        ArrayBuilder builder = Clasz.threads.newArrayBuilder();

        for (Thread thread : getThreads()) {
            if (!thread.isAlive()) continue;
            if ((thread instanceof ExtendedThread) && ((ExtendedThread) thread).isStopped()) continue;

            ThreadGroup threadGroup = thread.getThreadGroup();
            if (threadGroup == null) continue;
            // A ReusableThread group is skipped while it is not in use or when it is marked as
            // system.
            if (threadGroup instanceof ReusableThread.Group && (!((ReusableThread.Group) threadGroup).isInUse() || ((ReusableThread.Group) threadGroup).isSystem()))
                continue;
            if (isSystem(threadGroup) || ignoreThreadNames.contains(threadGroup.getName())) continue;

            String name = thread.getName();
            if (ignoreThreadNames.contains(name)) continue;
            if (name.startsWith("SwingWorker-")) continue;
            // Java 17 names the process reaper "process reaper (pid n)" while it waits for a process
            if (name.startsWith("process reaper")) continue;
            if (thread.getClass().getName().startsWith("org.hotswap")) continue;
            if (thread.getClass().getName().startsWith("org.apache.tomcat")) continue;
            if (name.startsWith("#")) continue;

            // null means reading Thread.target failed; such threads are left out.
            Object runnable = getRunnable(thread);
            if (runnable == null) continue;
            if (TextUtils.equals(runnable.getClass().getName(), "com.passlogix.vgo.ho.WindowScanner")) continue;

            // Pool workers are kept even though their Worker class comes from the bootstrap
            // loader, except those whose name starts with "RMI ".
            boolean isThreadPoolWorker =
                    TextUtils.equals(runnable.getClass().getName(), "java.util.concurrent.ThreadPoolExecutor$Worker") &&
                            !name.startsWith("RMI ");
            if (name.contains("EMF Reference Cleaner")) continue;
            if ((thread instanceof ExtendedThread) && ((ExtendedThread) thread).isStopped()) continue;
            // runnables loaded by the bootstrap class loader are skipped, except thread pool workers
            if (!isThreadPoolWorker && (runnable.getClass().getClassLoader() == null)) continue;

            builder.add(thread);
        }

        return (Thread[]) builder.build();
    }

    /**
     * As getNonSystemThreads(), also leaving out the threads whose name contains a match of one of
     * the regular expressions.
     */
    public static Thread[] getNonSystemThreads(String... excludeRegexes) {
        // Uses find rather than matches, so a partial match is enough: "^pool-" removes
        // "pool-1-thread-2". Patterns are compiled once, and an invalid regex throws
        // PatternSyntaxException before any thread is read.
        Pattern[] patterns = new Pattern[excludeRegexes.length];
        for (int i = 0; i < excludeRegexes.length; i++) patterns[i] = Pattern.compile(excludeRegexes[i]);
        List<Thread> result = new ArrayList<>();
        nextThread:
        for (Thread thread : getNonSystemThreads()) {
            for (Pattern pattern : patterns) {
                if (pattern.matcher(thread.getName()).find()) continue nextThread;
            }
            result.add(thread);
        }
        return result.toArray(new Thread[0]);
    }

    /**
     * A group counts as system when it or any ancestor is ExtendedThreadGroup.SYSTEM or has a name
     * starting with "#".
     */
    private static boolean isSystem(ThreadGroup threadGroup) {
        for (ThreadGroup group = threadGroup; group != null; group = group.getParent()) {
            String name = group.getName();
            if (group == ExtendedThreadGroup.SYSTEM) return true;
            if (name != null && name.startsWith("#")) return true;
        }
        return false;
    }

    /**
     * The thread's own group is checked first, then each parent up to the root.
     */
    public static boolean hasThreadGroup(Thread thread, Set<ExtendedThreadGroup> ancestors) {
        for (ThreadGroup threadGroup = thread.getThreadGroup(); threadGroup != null;
             threadGroup = threadGroup.getParent()) {
            if (ancestors.contains(threadGroup)) return true;
        }
        return false;
    }

    /**
     * Exact names, compared with both thread names and thread group names. Set.of builds an
     * immutable set and throws IllegalArgumentException on a duplicate element, so adding a name
     * that is already listed fails on every call.
     */
    private static Set<String> getIgnoreThreadNames() {
        return Set.of("Monitor Ctrl-Break",
                "EMMA runtime thread group",
                "process reaper",
                "JavaFX Application Thread",
                "ICEpdf-thread-painter-pool",
                "Prism Font Disposer",
                "JFXMedia Player EventQueueThread",
                "Media Resource Disposer",
                "RMI Runtime",
                "Okio Watchdog",
                "Batik CleanerThread",
                "oracle.jdbc.driver.BlockSource.ThreadedCachingBlockSource.BlockReleaser",
                "WeakCollectionCleaner",
                "derby.daemons",
                "OracleTimeoutPollingThread",
                "ICEpdf-thread-pool",
                "JNA Cleaner",
                "_Monitor database connections"
        );
    }

    /**
     * Climbs to the root group and enumerates recursively. A result that fills the array may have
     * cut threads off, so it retries with a capacity at least one larger than before until the
     * array has room to spare.
     */
    public static Thread[] getThreads() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) root = root.getParent();

        int activeCount = root.activeCount();
        int count;
        Thread[] threads;
        do {
            int capacity = ObjectArrayUtils.newCapacity(activeCount);
            threads = new Thread[capacity];
            count = root.enumerate(threads, true);
            activeCount = Math.max(root.activeCount(), capacity + 1);
        } while (count >= threads.length);
        return Clasz.threads.copyOfArrayRange(threads, 0, count);
    }

    /**
     * Joins the group name, thread name and runnable class with spaces, leaving out the parts that
     * are null.
     */
    public static String toString(Thread thread) {
        Object runnable = getRunnable(thread);
        ThreadGroup threadGroup = thread.getThreadGroup();
        return StringJoiner.newSkipMissing(" ")
                .add(threadGroup == null ? null : threadGroup.getName())
                .add(thread.getName())
                .add(runnable == null ? null : runnable.getClass().getName())
                .toString();
    }

    /**
     * Reads the private Thread.target field by reflection. Runnable here is
     * nl.ixvodex.util.function.Runnable, so any other target, or no target at all, yields the
     * thread itself. Returns null if the reflection fails.
     */
    private static Object getRunnable(Thread thread) {
        try {
            Field field = Thread.class.getDeclaredField("target");
            Object target = ReflectionUtils.get(thread, field);
            if (target instanceof java.lang.Runnable) return target;
            return thread;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the private stackSize field; 0 means no size was requested, and both that and a
     * reflection failure give 1 MiB.
     */
    public static long getStackSize(Thread thread) {
        try {
            Field field = Thread.class.getDeclaredField("stackSize");
            long stackSize = ReflectionUtils.getLong(thread, field);
            if (stackSize != 0) return stackSize;
        } catch (Exception ignore) {
        }
        return 1024 * 1024; // assume -Xss1M
    }

    /**
     * Uses a 5-second grace period and no time callback.
     */
    public static void stop(Thread... threads) {
        ThreadUtils.<RuntimeException>stop(Timeout.start(5000), Consumer.none(), BooleanSupplier.alwaysTrue(), threads);
    }

    public static void stop(Timeout gracefulTimeout, Thread... threads) {
        ThreadUtils.<RuntimeException>stop(gracefulTimeout, Consumer.none(), BooleanSupplier.alwaysTrue(), threads);
    }

    /**
     * Escalates in order: marks ExtendedThreads as stop requested, interrupts, joins within the
     * grace period, forces a stop on those still alive, joins again for TimeUnit.SECOND_MILLIS,
     * then reports. shouldFail only decides whether the report is logged. Passing the current
     * thread makes interrupt throw IllegalArgumentException.
     */
    public static <E extends Throwable> void stop(Timeout gracefulTimeout,
                                                  Consumer<ElapsedTime, E> allowedTime, BooleanSupplier<Error> shouldFail, Thread... threads)
            throws E {

        for (Thread thread : threads) {
            if ((thread instanceof ExtendedThread)) ((ExtendedThread) thread).markStopRequested();
        }

        interrupt(threads);
        join(threads, gracefulTimeout, allowedTime, BooleanSupplier.alwaysTrue());
        StackTraceElement[][] stackTraceElements = privateStop(threads);
        join(threads, Timeout.start(TimeUnit.SECOND_MILLIS), allowedTime, BooleanSupplier.alwaysTrue());
        markFailedToStop(gracefulTimeout, stackTraceElements, shouldFail.getAsBoolean(), threads);
    }

    /**
     * Null entries are skipped; the current thread is refused because stop would otherwise go on
     * to join itself.
     */
    public static void interrupt(Thread[] threads) {
        for (Thread thread : threads) {
            if (thread == null) continue;
            if (thread == Thread.currentThread())
                throw new IllegalArgumentException("thread == Thread.currentThread()");
            interrupt(thread);
        }
    }

    /**
     * Slots stay null for null or already finished threads, so markFailedToStop reports only
     * threads that had to be forced. The stack is captured before stop so it shows where the
     * thread hung. The log separates a thread stuck in an uninterruptible section from one that
     * cleared its interrupt flag without ending.
     */
    @SuppressWarnings("deprecation")
    private static StackTraceElement[][] privateStop(Thread[] threads) {
        StackTraceElement[][] stacks = new StackTraceElement[threads.length][];
        for (int i = 0; i < threads.length; i++) {
            Thread thread = threads[i];
            if (thread == null) continue;
            if (!thread.isAlive()) continue;

            stacks[i] = thread.getStackTrace();
            if (isUninterruptible(thread))
                log.error("Thread hangs in uninterruptible block %s", toString(thread));
            else if (!thread.isInterrupted())
                log.error("Thread has deleted its own interrupted status without stopping %s", toString(thread));

            thread.stop();
        }
        return stacks;
    }

    /**
     * A thread still alive after the forced stop is set to the lowest priority and, if an
     * ExtendedThread, marked as failed to stop. One that died only after being forced is reported
     * as not stopping within the grace period. The logged exception carries the stack captured
     * before stop.
     */
    private static void markFailedToStop(Timeout gracefulTimeout,
                                         StackTraceElement[][] stackTrace, boolean shouldFail, Thread[] threads) {
        for (int i = 0; i < threads.length; i++)
            if (stackTrace[i] != null) {
                Thread thread = threads[i];
                String message;
                if (thread.isAlive()) {
                    message = "Failed to kill thread " + toString(thread);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    if ((thread instanceof ExtendedThread)) ((ExtendedThread) thread).markFailedToStop();
                } else
                    message = String.format("Failed to stop thread nicely %s within %s", toString(thread),
                            gracefulTimeout);
                Exception e = new Exception(message);
                e.setStackTrace(stackTrace[i]);
                if (shouldFail) log.error(message, e);
            }
    }

    /**
     * Finds the thread holding the monitor of lock. Identity hash codes can be equal for different
     * objects, so the class name is compared as well. The matching thread id is then mapped back
     * to a Thread through getThreads.
     */
    static Thread getSynchronizerLockOwner(Object lock) {
        int identityHashCode = System.identityHashCode(lock);

        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        long[] threadIds = bean.getAllThreadIds();
        ThreadInfo[] threadInfos = bean.getThreadInfo(threadIds, true, true);
        for (ThreadInfo threadInfo : threadInfos)
            for (MonitorInfo monitorInfo : threadInfo.getLockedMonitors())
                if (monitorInfo.getIdentityHashCode() == identityHashCode &&
                        TextUtils.equals(monitorInfo.getClassName(), lock.getClass().getName()))
                    return ObjectArrayUtils.getFirst(getThreads(), thread -> thread.getId() == threadInfo.getThreadId());

        return null;
    }

    /**
     * The number of active threads of the current thread's executor factory, at least 1; also 1
     * when the current thread is not an executor thread.
     */
    public static int getParallelThreadCount() {
        ExecutorThreadFactory factory = getExecutorThreadFactory();
        if (factory == null) return 1;
        int count = factory.getActiveThreadCount();
        return Math.max(1, count);
    }

    public static boolean isExecutorThread() {
        return getExecutorThreadFactory() != null;
    }

    private static ExecutorThreadFactory getExecutorThreadFactory() {
        Thread thread = Thread.currentThread();
        if (!(thread instanceof ExtendedThread)) return null;
        return ((ExtendedThread) thread).getExecutorThreadFactory();
    }

    /**
     * Compares exact classes, so a subclass of the dispatch thread class would not match.
     */
    public static boolean isEventDispatchThread() {
        return Thread.currentThread().getClass() == EVENT_DISPATCH_THREAD_CLASS;
    }

    public static void ensureNotDispatchThread() {
        ExceptionUtils.illegalStateWhen(isEventDispatchThread(), "ThreadUtils.isEventDispatchThread()");
    }

    public static void ensureDispatchThread() {
        ExceptionUtils.illegalStateWhen(!isEventDispatchThread(), "!ThreadUtils.isEventDispatchThread()");
    }

    public static boolean isEventDispatchThread(Thread thread) {
        return thread.getClass() == EVENT_DISPATCH_THREAD_CLASS;
    }

    public static <T> T take(BlockingQueue<T> queue) {
        return poll(queue, Timeout.INFINITE);
    }

    /**
     * Returns at once when an element is ready. Otherwise it polls in slices of at most 10 s with
     * an interruption check before each, and returns null once no time is left. Inside an
     * uninterruptible section interrupts are swallowed and the flag is set again on exit.
     */
    public static <T> T poll(BlockingQueue<T> queue, Timeout timeout) {
        T t = queue.poll();
        if (t != null) return t;

        boolean interrupted = false;
        try {
            while (true)
                try {
                    long timeLeftNanos = timeout.getTimeLeftNanos();
                    if (timeLeftNanos == 0) return null;

                    checkInterrupted();
                    // poll at most 10 seconds at a time
                    long timeoutNanos = Math.min(timeLeftNanos, 10_000_000_000L);
                    t = queue.poll(timeoutNanos, NANOSECONDS);
                    if (t != null) return t;
                } catch (InterruptedException e) {
                    if (isUninterruptible()) {
                        interrupted = true;
                        continue;
                    }
                    Thread.currentThread().interrupt();
                    throw new Interruption();
                }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits for the lock until it is free. An interruption while waiting is thrown as Interruption,
     * with the thread's interrupt flag set again.
     */
    public static void lockInterruptibly(java.util.concurrent.locks.Lock lock) {
        try {
            lock.lockInterruptibly();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Interruption();
        }
    }

    /**
     * Returns false when the lock could not be had within the time. An interruption while waiting
     * is thrown as Interruption, with the thread's interrupt flag set again.
     */
    public static boolean tryLock(java.util.concurrent.locks.Lock lock, long time, java.util.concurrent.TimeUnit unit) {
        try {
            return lock.tryLock(time, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Interruption();
        }
    }

    public static boolean tryAcquire(Semaphore semaphore, Timeout timeout) {
        return tryAcquire(semaphore, 1, timeout);
    }

    /**
     * Takes the permits at once when free, even ahead of threads already waiting. With no time
     * limit inside an uninterruptible section it blocks uninterruptibly. Otherwise it waits in
     * 10-second slices as poll does and returns false when the time runs out.
     */
    public static boolean tryAcquire(Semaphore semaphore, int permits, Timeout timeout) {
        if (semaphore.tryAcquire(permits)) return true;

        if ((timeout == Timeout.INFINITE) && isUninterruptible()) {
            semaphore.acquireUninterruptibly(permits);
            return true;
        }

        boolean interrupted = false;
        try {
            while (true)
                try {
                    long timeLeftNanos = timeout.getTimeLeftNanos();
                    if (timeLeftNanos == 0) return false;

                    checkInterrupted();
                    // wait at most 10 seconds at a time
                    long timeoutLeftNanos = Math.min(timeLeftNanos, 10_000_000_000L);
                    if (semaphore.tryAcquire(permits, timeoutLeftNanos, NANOSECONDS)) return true;
                } catch (InterruptedException e) {
                    if (isUninterruptible()) {
                        interrupted = true;
                        continue;
                    }
                    Thread.currentThread().interrupt();
                    throw new Interruption();
                }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits with no time limit; the boolean result of tryAcquire is not used.
     */
    public static void acquire(Semaphore semaphore) {
        tryAcquire(semaphore, 1, Timeout.INFINITE);
    }

    public static void acquire(Semaphore semaphore, int permits) {
        tryAcquire(semaphore, permits, Timeout.INFINITE);
    }

    /**
     * An ExtendedThread carries this state itself and gets null; any other thread gets a new
     * ThreadDecoration through ThreadDecoration.register.
     */
    public static ThreadDecoration registerThread() {
        Thread thread = Thread.currentThread();
        if (thread instanceof ExtendedThread) return null;
        return ThreadDecoration.register(thread);
    }

    public static boolean isRegistered() {
        Thread thread = Thread.currentThread();
        if (thread instanceof ExtendedThread) return true;
        ThreadDecoration decoration = getThreadDecoration(thread);
        return decoration != null;
    }

    /**
     * Closes the decoration of a plain thread; ExtendedThreads and unregistered threads are left
     * as they are.
     */
    public static void unregisterThread() {
        Thread thread = Thread.currentThread();
        if (thread instanceof ExtendedThread) return;
        ThreadDecoration decoration = getThreadDecoration(thread);
        if (decoration == null) return;
        decoration.close();
    }

    /**
     * Numbers each thread from 1 and lists its frames after "  at ", one per line, with a dashed
     * line between threads. The order is that of the map returned by Thread.getAllStackTraces.
     */
    public static String dumpThreads() {
        Map<Thread, StackTraceElement[]> threadsDump = Thread.getAllStackTraces();
        int num = 1;
        StringBuilder sb = new StringBuilder(16);
        for (Map.Entry<Thread, StackTraceElement[]> entry : threadsDump.entrySet()) {
            sb.append(num++).append(':').append(entry.getKey().toString()).append('\n');
            sb.append(TextUtils.join(entry.getValue(), "\n  at ")).append('\n');
            sb.append("------------------------------------------------------------------------------------------------------------").append('\n');
        }
        return sb.toString();
    }
}
