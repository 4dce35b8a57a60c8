/*
 * Counts transferred bytes and reports a moving average rate. logBytes adds each count to a
 * running total and to one of 100 slots, chosen by the time's offset within a span of
 * maxMovingAverageTimeSpanMillis; each slot stores its interval's floored start so a reused slot
 * is zeroed first. getAverageBytesPerSecond sums slots stamped inside the requested window and
 * divides by its length. Atomic arrays let threads log concurrently without locks.
 */
package nl.ixvodex.util;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

public final class SpeedMonitor {
    private static final int INTERVAL_COUNT = 100;

    private final long maxMovingAverageTimeSpanMillis;
    private final AtomicLongArray byteCounts = new AtomicLongArray(INTERVAL_COUNT);
    private final AtomicLongArray flooredTimes = new AtomicLongArray(INTERVAL_COUNT);
    private final AtomicLong totalByteCount = new AtomicLong(0);

    public SpeedMonitor(long maxMovingAverageTimeSpanMillis) {
        // The span must split evenly into 100 intervals, e.g. 10000 ms gives 100 ms slots, while
        // 10050 is rejected.
        if (maxMovingAverageTimeSpanMillis % INTERVAL_COUNT != 0)
            throw new IllegalArgumentException("movingAverageTimeSpanMillis % INTERVAL_COUNT != 0L");
        this.maxMovingAverageTimeSpanMillis = maxMovingAverageTimeSpanMillis;
    }

    public void logBytes(long byteCount) {
        totalByteCount.addAndGet(byteCount);

        final long nowMillis = System.currentTimeMillis();
        final long groupTimeMillis = DateUtils.floorTime(nowMillis, 0, maxMovingAverageTimeSpanMillis);
        long intervalTimeMillis = DateUtils.floorTime(nowMillis, 0, maxMovingAverageTimeSpanMillis / INTERVAL_COUNT);
        // With a 10000 ms span, a time of 12345 floors to 10000 and 12300, giving slot (12300 -
        // 10000) / 100 = 23.
        int index = (int) ((intervalTimeMillis - groupTimeMillis) / (maxMovingAverageTimeSpanMillis / INTERVAL_COUNT));

        long oldByteCount = byteCounts.get(index);
        long oldFlooredTimeMillis = flooredTimes.get(index);
        if (oldFlooredTimeMillis != intervalTimeMillis) {
            // Only the thread whose compare-and-set zeroes the stale count stamps the new
            // interval, so one reset wins per reuse.
            boolean cas = byteCounts.compareAndSet(index, oldByteCount, 0L);
            if (cas) // Don't reset flooredTimes when some other thread is already resetting byteCounts
                flooredTimes.set(index, intervalTimeMillis);
        }
        byteCounts.addAndGet(index, byteCount);
    }

    public void resetAverageBytesPerSecond() {
        for (int i = 0; i < INTERVAL_COUNT; i++) {
            // Clears counts only; slot times and the running total are kept.
            byteCounts.set(i, 0);
        }
    }

    public double getAverageBytesPerSecond(long movingAverageTimeSpanMillis) {
        long nowFlooredTimeMillis = System.currentTimeMillis();
        long timeLimitDownMillis = nowFlooredTimeMillis - movingAverageTimeSpanMillis;
        nowFlooredTimeMillis = DateUtils.floorTime(nowFlooredTimeMillis, 0, maxMovingAverageTimeSpanMillis / INTERVAL_COUNT);
        timeLimitDownMillis = DateUtils.floorTime(timeLimitDownMillis, 0, maxMovingAverageTimeSpanMillis / INTERVAL_COUNT);
        // The window is clamped to the span the ring covers.
        if (timeLimitDownMillis < nowFlooredTimeMillis - maxMovingAverageTimeSpanMillis)
            timeLimitDownMillis = nowFlooredTimeMillis - maxMovingAverageTimeSpanMillis;
        double duration = (nowFlooredTimeMillis - timeLimitDownMillis) / 1000.0;
        // An empty window yields 0 rather than a division by zero.
        if (duration == 0) return 0;

        long totalByteCount = 0;
        for (int i = 0; i < INTERVAL_COUNT; i++) {
            long flooredTime = flooredTimes.get(i);
            if (flooredTime >= timeLimitDownMillis) {
                totalByteCount += byteCounts.get(i);
            }
        }
        return totalByteCount / duration;
    }

    /**
     * The average over the time from the given wall-clock time until now, limited to the span the
     * ring covers.
     */
    public double getAverageBytesPerSecondSince(long timeMillis) {
        return getAverageBytesPerSecond(System.currentTimeMillis() - timeMillis);
    }

    /**
     * Counts since construction, unaffected by resetAverageBytesPerSecond.
     */
    public long getTotalByteCount() {
        return totalByteCount.get();
    }
}
