/*
 * Represents a deadline fixed on System.nanoTime at creation, keeping the requested millisecond
 * length only for toString. A process-wide unit-test deadline is checked by start and each time
 * query, and once it passes any non-daemon thread asking gets an AssertionError.
 */
package nl.ixvodex.util;

import java.util.concurrent.TimeoutException;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class Timeout {
    /**
     * INFINITE carries Long.MAX_VALUE and EXPIRED carries Long.MIN_VALUE as deadlines, and the
     * query methods test these exact values before comparing with nanoTime.
     */
    public static final Timeout INFINITE = new Timeout(java.lang.Long.MAX_VALUE, java.lang.Long.MAX_VALUE);
    public static final Timeout EXPIRED  = new Timeout(0L, java.lang.Long.MIN_VALUE);

    private static volatile long unitTestTimeoutNanoTime = Long.MAX_VALUE;
    private static volatile long unitTestTimeoutMillis   = Long.MAX_VALUE;

    private final long timeoutMillis;
    private final long timeoutNanoTime;

    public static void setUnitTestTimeoutMillis(final long unitTestTimeoutMillis) {
        // Milliseconds are scaled by 1,000,000 and added to the current nanoTime, so 60000 sets a
        // deadline 60,000,000,000 ns from this call.
        Timeout.unitTestTimeoutNanoTime = MathUtils.inc(System.nanoTime(), MathUtils.multiply(1000000L, unitTestTimeoutMillis));
        Timeout.unitTestTimeoutMillis = unitTestTimeoutMillis;
    }

    public static void setUnitTestTimeoutNanoTime(long timeoutNanoTime) {
        unitTestTimeoutNanoTime = timeoutNanoTime;
    }

    public static void checkUnitTestTimeout() {
        if (Thread.currentThread().isDaemon())
            return;

        final long unitTestTimeoutNanoTime = Timeout.unitTestTimeoutNanoTime;
        // Long.MAX_VALUE means no unit-test deadline has been set.
        if (unitTestTimeoutNanoTime == Long.MAX_VALUE)
            return;

        if (unitTestTimeoutNanoTime > System.nanoTime())
            return;

        throw new AssertionError(String.format("unit test timed out after %s, you can set the time out with TestSupport testSupport = new TestSupport(10 *TimeUnit.MINUTE_MILLIS)", TimeSpan.formatTimeSpan(unitTestTimeoutMillis)));
    }

    public static Timeout start(final long millis) {
        checkUnitTestTimeout();

        // Zero or negative lengths share EXPIRED and Long.MAX_VALUE shares INFINITE, which lets
        // limitMillis recognise them by reference.
        if (millis <= 0L)
            return EXPIRED;
        if (millis == Long.MAX_VALUE)
            return INFINITE;

        final long timeoutNanoTime = MathUtils.inc(System.nanoTime(), MathUtils.multiply(1000000L, millis));
        // A deadline equal to Long.MAX_VALUE would be read as infinite by every query anyway, so
        // the shared sentinel is returned.
        if (timeoutNanoTime == Long.MAX_VALUE)
            return INFINITE;

        return new Timeout(millis, timeoutNanoTime);
    }

    private Timeout(final long timeoutMillis, final long timeoutNanoTime) {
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

        // A deadline equal to the current nanoTime still counts as time left; one nanosecond later
        // it counts as expired.
        return timeoutNanoTime < System.nanoTime();
    }

    public void throwTimeoutExceptionIfExpired() throws TimeoutException {
        if (isTimeLeft())
            return;
        throw new TimeoutException(String.format("Timeout after %s", this));
    }

    public long getTimeLeftMillis() {
        checkUnitTestTimeout();
        if (timeoutNanoTime == Long.MAX_VALUE)
            return Long.MAX_VALUE;
        if (timeoutNanoTime == Long.MIN_VALUE)
            return 0;

        // Integer division truncates, so 1,999,999 ns left reports 1 ms; a passed deadline gives a
        // negative difference, clamped to 0.
        return Math.max(0, (timeoutNanoTime - System.nanoTime()) / 1000000L);
    }

    public long getTimeLeftNanos() {
        checkUnitTestTimeout();
        if (timeoutNanoTime == Long.MAX_VALUE)
            return Long.MAX_VALUE;
        if (timeoutNanoTime == Long.MIN_VALUE)
            return 0;

        return Math.max(0L, timeoutNanoTime - System.nanoTime());
    }

    public Timeout limitMillis(final long millis) {
        checkUnitTestTimeout();

        if (this == EXPIRED)
            return EXPIRED;
        if (this == INFINITE)
            return start(millis);
        // Keeps this timeout when it ends no later than the limit; e.g. 5000 ms left limited to
        // 2000 yields a fresh 2000 ms timeout.
        if (getTimeLeftMillis() <= millis)
            return this;

        return start(millis);
    }

    public static long getUnitTestTimeoutNanoTime() {
        return unitTestTimeoutNanoTime;
    }

    public static long getUnitTestTimeoutMillis() {
        return unitTestTimeoutMillis;
    }

    @Override
    public String toString() {
        // Reports the originally requested length, not the time remaining.
        return TimeSpan.formatTimeSpanWithBrokenSeconds(timeoutMillis);
    }
}
