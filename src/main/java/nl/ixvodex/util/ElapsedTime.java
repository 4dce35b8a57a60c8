/*
 * Measures time since creation: the start nanoTime is captured once, and each conversion
 * recomputes the span from it, so repeated calls return growing values while the object itself
 * never changes.
 */
package nl.ixvodex.util;

import javax.annotation.concurrent.Immutable;

/**
 * A timing class used to keep track of elapsed time.
 */
@Immutable
public final class ElapsedTime implements Comparable<ElapsedTime> {

    public static ElapsedTime start() {
        return new ElapsedTime();
    }

    private final long startNanoTime = System.nanoTime();

    private ElapsedTime() {
    }

    public long toNanos() {
        final long nanos = System.nanoTime() - startNanoTime;
        assert nanos >= 0;
        // Clamps to 1 so callers never see a zero duration.
        return nanos == 0 ? 1 : nanos;
    }

    public long toMillis() {
        // Adding 500000 before dividing rounds to the nearest millisecond: 1,499,999 ns gives 1
        // ms, 1,500,000 ns gives 2 ms.
        final long millis = (toNanos() + 500000) / 1000000;
        assert millis >= 0;
        return millis == 0 ? 1 : millis;
    }

    public long toSeconds() {
        // Rounds the already rounded millis, so 1,499 ms gives 1 s and 400 ms clamps to 1.
        final long seconds = (toMillis() + 500) / 1000;
        assert seconds >= 0;
        return seconds == 0 ? 1 : seconds;
    }

    @Override
    public String toString() {
        return TimeSpan.formatTimeSpan(toMillis());
    }

    public int compareTo(final ElapsedTime other) {
        // Orders by start instant, so the timer started earlier sorts first.
        return Long.compare(startNanoTime, other.startNanoTime);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ElapsedTime that = (ElapsedTime) o;
        return startNanoTime == that.startNanoTime;
    }

    @Override
    public int hashCode() {
        return (int) (startNanoTime ^ (startNanoTime >>> 32));
    }
}
