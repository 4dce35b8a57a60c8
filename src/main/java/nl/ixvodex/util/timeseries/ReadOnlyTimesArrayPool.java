/*
 * Caches up to 20 generated arrays of times so that repeated requests for the same size, first
 * time and time step share one array instead of rebuilding it. Because a single array is handed to
 * many callers, callers must not write to it. Slots are reused in ring order through a static
 * index. When the cached arrays together exceed 2 MB, all slots are emptied.
 */
package nl.ixvodex.util.timeseries;

import java.util.Arrays;

final class ReadOnlyTimesArrayPool {
    /**
     * 2 MB is 2,097,152 bytes, or 262,144 longs summed over all cached arrays.
     */
    private static final long MAX_MEMORY_USAGE = 2 * 1024 * 1024; // 2 MB

    private ReadOnlyTimesArrayPool() {
    }

    private final static TimesArray[] timesArrays = new TimesArray[20];
    private static int newIndex = 0;

    private static final class TimesArray {
        final TimeStep timeStep;
        final long[] times;

        private TimesArray(TimeStep timeStep, long[] times) {
            this.timeStep = timeStep;
            this.times = times;
        }
    }

    /**
     * A cached array is a hit only if its length, its first time and its step all match. Only
     * element 0 is compared, because the step and the start fix every later time.
     */
    static long[] get(int size, TimeStep timeStep, long startTime) {
        assert size > 0;
        assert startTime != Long.MIN_VALUE;

        long totalLength = 0;
        TimesArray[] timesArrays = ReadOnlyTimesArrayPool.timesArrays;
        for (TimesArray timesArray : timesArrays) {
            if (timesArray != null) {
                long[] times = timesArray.times;
                totalLength += times.length;
                if (times.length == size
                        && times[0] == startTime &&
                        timesArray.timeStep.equals(timeStep))
                    return times;
            }
        }

        // The total is summed before the new array is added, so the cache can briefly hold more
        // than the limit. Clearing the slots does not reset newIndex.
        if (totalLength * Long.BYTES > MAX_MEMORY_USAGE) Arrays.fill(timesArrays, null);

        long[] times = new long[size];
        if (timeStep.getClass() == SimpleEquidistantTimeStep.class || timeStep.isEquidistantMillis()) {
            fillEquidistantMillis(times, timeStep.getStepMillis(), startTime);
        }
        else {
            timeStep.fillTimesArray(times, 0, times.length, startTime);
        }
        int newIndex = ReadOnlyTimesArrayPool.newIndex;
        timesArrays[newIndex] = new TimesArray(timeStep, times);
        ReadOnlyTimesArrayPool.newIndex = newIndex < timesArrays.length - 1 ? newIndex + 1 : 0;
        return times;
    }

    private static void fillEquidistantMillis(long[] times, long stepMillis, final long startTime) {
        // The loop starts one step early so that its first increment gives startTime. For example,
        // a start of 1000, a step of 60000 and a size of 3 give 1000, 61000 and 121000.
        long time = startTime - stepMillis;
        for (int i = 0; i < times.length; i++) {
            time += stepMillis;
            times[i] = time;
        }
    }
}
