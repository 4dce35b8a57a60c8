package nl.ixvodex.util.timeseries;

import java.util.Arrays;

import nl.ixvodex.util.Clasz;

/**
 * Pool of recently used times arrays.
 * The array factory methods fill the arrays.
 * <p/>
 * Arrays in the pool are shared and must not be modified once handed out.
 */
final class UnmodifiableTimesArrayPool
{
    private UnmodifiableTimesArrayPool() {}

    /**
     * Maximum memory usage in the unmodifiable times array pool, i.e. 256K longs = 2MB
     */
    private static final long MAX_MEMORY_USAGE = 1024 * 1024 * 2;

    /**
     * Ring buffer of recently created arrays.
     */
    private static final TimesArray[] timesArrays = new TimesArray[20];
    private static int newIndex = 0;

    /**
     * Assumes idempotence of fill methods
     */
    private static final class TimesArray
    {
        final TimeStep timeStep;
        final long[] times;

        private TimesArray(final TimeStep timeStep, final long[] times)
        {
            this.timeStep = timeStep;
            this.times = times;
        }
    }

    /**
     * A hit needs equal length, equal first time and an equal time step. The returned array is
     * shared by every caller that gets it and must not be written.
     */
    static long[] get(final int capacity, final TimeStep timeStep, final long startTime)
    {
        assert capacity > 0;
        assert startTime != Long.MIN_VALUE;

        long memoryUsage = 0;
        for (TimesArray timesArray : timesArrays)
            if (timesArray != null)
            {
                final long[] times = timesArray.times;
                memoryUsage += times.length;
                if (times.length == capacity && times[0] == startTime && timesArray.timeStep.equals(timeStep))
                    return times;
            }
        // Usage is counted before the new array is added, so the pool can exceed the limit by one
        // array. Crossing it clears every slot.
        if (memoryUsage*Long.BYTES  > MAX_MEMORY_USAGE)
            Arrays.fill(timesArrays, null);

        final long[] times = Clasz.longs.newArray(capacity);
        // Example of the equidistant fill: start 1000 and step 60000 give 1000, 61000, 121000.
        if((timeStep.getClass() == SimpleEquidistantTimeStep.class) || timeStep.isEquidistantMillis())
            fillEquidistantMillis(times, timeStep.getStepMillis(), startTime);
        else timeStep.fillTimesArray(times, 0, times.length, startTime);

        timesArrays[newIndex] = new TimesArray(timeStep, times);
        newIndex = newIndex < timesArrays.length - 1 ? newIndex + 1 : 0;

        return times;
    }

    private static void fillEquidistantMillis(final long[] times, final long stepMillis, final long startTime)
    {
        // Starting one step early lets the increment put startTime at index 0.
        long time = startTime - stepMillis;
        for(int i = 0; i < times.length; i++)
            times[i] = time += stepMillis;
    }
}
