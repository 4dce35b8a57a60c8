/*
 * Deadline objects built from a millisecond budget and checked against System.nanoTime(). start
 * turns a budget into an absolute nanosecond deadline. Two shared sentinels, EXPIRED (deadline
 * Long.MIN_VALUE) and INFINITE (deadline Long.MAX_VALUE), are tested by the query methods before
 * they read the clock. A static unit-test deadline is checked by start and by every query except
 * toString, so a test that overruns fails with an AssertionError inside whatever code polls its
 * timeout.
 */
package nl.ixvodex.util;

import java.util.concurrent.TimeoutException;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class Timeout {

    public static final Timeout INFINITE = new Timeout(Long.MAX_VALUE, Long.MAX_VALUE);
    public static final Timeout EXPIRED = new Timeout(0L, Long.MIN_VALUE);

    /**
     * Absolute System.nanoTime() value at which the running test fails; Long.MAX_VALUE disables
     * the check.
     */
    private static long unitTestTimeoutNanoTime = Long.MAX_VALUE;

    public static void setUnitTestTimeoutNanoTime(long timeoutNanoTime) {
        unitTestTimeoutNanoTime = timeoutNanoTime;
    }

    public static void checkUnitTestTimeout() {
        long unitTestTimeoutNanoTime = Timeout.unitTestTimeoutNanoTime;

        if (unitTestTimeoutNanoTime == Long.MAX_VALUE)
            return; // no timeout check, this code is not running as real unit test
        if (unitTestTimeoutNanoTime > System.nanoTime())
            return; // time left to run the test

        throw new AssertionError("unit test timed out");
    }

    public static Timeout start(long timeoutMillis) {
        checkUnitTestTimeout();
        // A zero or negative budget yields the shared EXPIRED instance, which limitMillis
        // recognizes by identity.
        if (timeoutMillis <= 0)
            return EXPIRED;
        if (timeoutMillis == Long.MAX_VALUE)
            return INFINITE;

        final long now = System.nanoTime();
        // Example: now = N and timeoutMillis = 5 give a deadline of N + 5,000,000 nanoseconds.
        final long timeoutNanoTime = MathUtils.inc(now, MathUtils.multiply(1_000_000L, timeoutMillis));
        // A deadline equal to Long.MAX_VALUE would be read as the INFINITE sentinel by the
        // queries, so the INFINITE instance itself is returned.
        if (timeoutNanoTime == Long.MAX_VALUE)
            return INFINITE;

        return new Timeout(timeoutMillis, timeoutNanoTime);
    }

    private final long timeoutMillis;
    private final long timeoutNanoTime;

    private Timeout(long timeoutMillis, long timeoutNanoTime) {
        this.timeoutMillis = timeoutMillis;
        this.timeoutNanoTime = timeoutNanoTime;
    }

    public boolean isTimeLeft() {
        return !isExpired();
    }

    public boolean isExpired() {
        checkUnitTestTimeout();
        if (timeoutNanoTime == Long.MIN_VALUE)
            return true;
        if (timeoutNanoTime == Long.MAX_VALUE)
            return false;

        // Exactly at the deadline the timeout still counts as live; it expires once the clock
        // passes it.
        return timeoutNanoTime < System.nanoTime();
    }

    public void throwTimeoutExceptionIfExpired() throws TimeoutException {
        if (isTimeLeft()) return;
        throw new TimeoutException(String.format("Timeout after %s", this));
    }

    public long getTimeLeftMillis() {
        checkUnitTestTimeout();
        if (timeoutNanoTime == Long.MAX_VALUE)
            return Long.MAX_VALUE;
        if (timeoutNanoTime == Long.MIN_VALUE)
            return 0L;

        // Integer division truncates, so 1,999,999 ns left reports 1 ms; a passed deadline reports
        // 0 rather than a negative value.
        return Math.max(0L, (timeoutNanoTime - System.nanoTime()) / 1_000_000L);
    }

    public long getTimeLeftNanos() {
        checkUnitTestTimeout();
        if (timeoutNanoTime == Long.MAX_VALUE)
            return Long.MAX_VALUE;
        if (timeoutNanoTime == Long.MIN_VALUE)
            return 0L;

        return Math.max(0L, timeoutNanoTime - System.nanoTime());
    }

    /**
     * Example: with 500 ms left, maxTimeMillis 200 gives a fresh 200 ms timeout, while with 100 ms
     * left the same instance is returned; INFINITE is always replaced by start(maxTimeMillis).
     */
    public Timeout limitMillis(long maxTimeMillis) {
        checkUnitTestTimeout();
        if (this == EXPIRED)
            return EXPIRED;
        if (this == INFINITE)
            return start(maxTimeMillis);

        final long thisMillis = getTimeLeftMillis();
        if (thisMillis <= maxTimeMillis)
            return this;
        else
            return start(maxTimeMillis);
    }

    @Override
    public String toString() {
        // Formats the original budget passed to start, not the time remaining.
        return TimeSpan.formatTimeSpan(timeoutMillis);
    }
}
