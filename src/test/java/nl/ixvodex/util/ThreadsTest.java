/*
 * Exercises the thread helpers with real threads. It covers listing non-system threads with name
 * exclusions, joining under a deadline, the count-up latch and its shutdown, cancelling a lock
 * wait, the static unit test deadline in Timeout, and running a reusable thread again after a
 * failure. Every thread a test starts is released through a latch and then joined or disposed, so
 * that TestSupport finds no leftovers.
 */
package nl.ixvodex.util;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.ixvodex.util.function.BooleanSupplier;
import nl.ixvodex.util.function.Consumer;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;

/**
 * The checks TestSupport runs around each test: leftover threads and the unit test deadline.
 */
public class ThreadsTest {
    @Rule
    public TestSupport testSupport = new TestSupport();


    @Test
    public void nonSystemThreadsLeaveOutExcludedNames() throws Exception {
        // The latch keeps the worker alive while the thread lists are taken.
        CountDownLatch stop = new CountDownLatch(1);
        Thread worker = new Thread(() -> {
            try {
                stop.await();
            } catch (InterruptedException ignored) {
            }
        }, "Leftover worker 7");
        worker.start();
        try {
            Assert.assertTrue(Arrays.asList(ThreadUtils.getNonSystemThreads()).contains(worker));
            Assert.assertTrue(Arrays.asList(ThreadUtils.getNonSystemThreads("Batik", "Other")).contains(worker));
            // Exclusions work as patterns: "worker \d" matches part of "Leftover worker 7" and
            // removes the thread, while names that match nowhere leave it in.
            Assert.assertFalse(Arrays.asList(ThreadUtils.getNonSystemThreads("Batik", "worker \\d")).contains(worker));
        } finally {
            // The release is in finally so the worker ends even if an assert fails, and the join
            // waits for it to finish.
            stop.countDown();
            worker.join();
        }
    }

    @Test
    public void joinAndCounterLatchUnderShortTimeout() throws Exception {
        CounterLatch latch = new CounterLatch(0);
        // Starting from zero, one count-up is taken so the worker's countDown has something to
        // release.
        Assert.assertTrue(latch.tryCountUp());
        CountDownLatch release = new CountDownLatch(1);
        Thread worker = ThreadUtils.newThread("latch worker", () -> {
            release.await();
            latch.countDown();
        });
        worker.start();

        // the worker waits for release, so the join gives up after the timeout
        ThreadUtils.join(worker, Timeout.start(100));
        // Join returned after the 100 ms timeout without throwing, while the worker is still
        // blocked on release.
        Assert.assertTrue(worker.isAlive());

        release.countDown();
        // After shutdown the latch reports that shutdown has started, and tryCountUp refuses.
        latch.shutdown();
        Assert.assertTrue(latch.isShutdownStarted());
        Assert.assertFalse(latch.tryCountUp());
        // Once released, the worker finishes within the longer deadline.
        ThreadUtils.join(worker, Timeout.start(5000));
        Assert.assertFalse(worker.isAlive());
    }

    @Test
    public void cancelledTryLockDoesNotHandOutALockHeldElsewhere() throws Exception {
        AutoLock lock = new AutoLock();
        CountDownLatch locked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The owner holds the lock until release is counted down.
        Thread owner = ThreadUtils.newThread("lock owner", () -> {
            try (AutoLock ignored = lock.lock()) {
                locked.countDown();
                release.await();
            }
        });
        owner.start();
        // The test waits until the owner really holds the lock before it tries to take it.
        locked.await();
        try {
            // the cancel check stops the wait at once, while the owner still holds the lock
            Assert.assertNull(lock.tryLock(Timeout.start(5000), Consumer.<ElapsedTime, RuntimeException>none(), BooleanSupplier.<RuntimeException>alwaysFalse()));
        } finally {
            release.countDown();
            owner.join();
        }
    }

    @Test
    public void passedUnitTestDeadlineFailsTheTest() {
        // A deadline one nanosecond in the past makes the next check fail at once with an
        // AssertionError.
        Timeout.setUnitTestTimeoutNanoTime(System.nanoTime() - 1);
        try {
            Timeout.checkUnitTestTimeout();
            Assert.fail();
        } catch (AssertionError e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().contains("unit test timed out"));
        } finally {
            // The deadline is set through a static method, so it is restored to Long.MAX_VALUE.
            // The final check shows the reset lifts it.
            Timeout.setUnitTestTimeoutNanoTime(Long.MAX_VALUE);
        }
        Timeout.checkUnitTestTimeout();
    }

    @Test
    public void reusableThreadRunsAgainAfterAFailedRun() {
        ReusableThread thread = new ReusableThread("reusable worker");
        try {
            // The first run throws. waitFor must still report completion, and the same thread must
            // then accept and finish a second run.
            thread.start(() -> {
                throw new IllegalStateException("failed run");
            });
            Assert.assertTrue(thread.waitFor(Timeout.start(5000)));
            AtomicBoolean ran = new AtomicBoolean();
            thread.start(() -> ran.set(true));
            Assert.assertTrue(thread.waitFor(Timeout.start(5000)));
            Assert.assertTrue(ran.get());
        } finally {
            // dispose is in finally so the worker thread is released even when an assert fails.
            thread.dispose();
        }
    }
}
