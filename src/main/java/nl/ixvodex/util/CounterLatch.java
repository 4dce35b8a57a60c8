package nl.ixvodex.util;

import java.util.concurrent.CountDownLatch;

/**
 * Implements augmented for 'stop-the-world' multithreaded algorithms {@link CountDownLatch}.
 * According to base latch logic it forces blocked shutdown method awaiting.
 */
public class CounterLatch {
    /**
     * volatile because tryCountUp replaces the latch with a new one. The shutdown flag is read
     * without locking.
     */
    private volatile CountDownLatch latch;
    private volatile boolean shutdownStarted = false;

    public CounterLatch(int count) {
        latch = new CountDownLatch(count);
    }


    /**
     * Causes shutdown flag set to true
     */
    public synchronized void startShutdown() {
        shutdownStarted = true;
    }


    /**
     * Sets the shutdown flag and blocks until the count has reached zero
     * (see {@link #countDown()}).
     */
    public void shutdown() {
        startShutdown();
        boolean interrupted = false;
        while (true) {
            try {
                // Waits through interrupts, then restores the interrupt flag so the caller still
                // sees it.
                latch.await();
            } catch (InterruptedException e) {
                interrupted = true;
                continue;
            }
            break;
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Decrements the count of the latch, releasing the thread waiting
     * in {@link #shutdown()} if the count reaches zero. If the current count equals zero then
     * nothing happens.
     */
    public synchronized void countDown() {
        // Synchronized with tryCountUp so that a decrement cannot be applied to a latch that is
        // being replaced.
        latch.countDown();
    }

    /**
     * A CountDownLatch cannot count up, so it is replaced by one with count + 1, e.g. 2 becomes 3.
     * This is refused once shutdown has started.
     */
    public synchronized boolean tryCountUp() {
        if (shutdownStarted) {
            return false;
        } else {
            latch = new CountDownLatch((int) (latch.getCount() + 1L));
            return true;
        }
    }


    /**
     * Returns true if count down latch has shutdown state. <br>
     * Shutdown state is obtained by latch methods shutdown(), startShutdown(). <br>
     * The code reads shutdown flag.
     */
    public boolean isShutdownStarted() {
        return shutdownStarted;
    }
}
