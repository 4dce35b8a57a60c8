/*
 * Summarises the runs of consecutive time-series entries that meet a condition: being missing,
 * carrying a given flag or flag source, or crossing a threshold value. The factories scan the
 * array once, open a run at the first matching entry and close it at the next non-matching entry
 * or at the end. Each run's length spans from halfway to the previous time to halfway to the next
 * time. The result records how many entries matched, how many runs there were, and the average,
 * shortest and longest run length. NONE is a shared empty result that isNone recognises by
 * identity.
 */
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.None;
import nl.ixvodex.util.NoneConstructor;
import nl.ixvodex.util.ReferencesOtherNones;

public final class PeriodStatistics implements MemorySizeProvider, None {
    public static final Clasz<PeriodStatistics> clasz = Clasz.get(PeriodStatistics.class);
    public static final PeriodStatistics NONE = new PeriodStatistics();

    /**
     * Number of matching entries, whereas count is the number of separate runs they form.
     */
    private final int timeCount;
    private final int count;
    private final long avgLengthMillis;
    private final long minLengthMillis;
    private final long maxLengthMillis;

    /**
     * Sets every length to Long.MIN_VALUE so an empty result is distinguishable from one whose
     * runs measure zero.
     */
    @NoneConstructor(ReferencesOtherNones.NO)
    private PeriodStatistics() {
        timeCount = 0;
        count = 0;
        avgLengthMillis = Long.MIN_VALUE;
        minLengthMillis = Long.MIN_VALUE;
        maxLengthMillis = Long.MIN_VALUE;
    }

    public PeriodStatistics(final int timeCount, final int count, final long avgLengthMillis, final long minLengthMillis, final long maxLengthMillis) {
        this.timeCount = timeCount;
        this.count = count;
        this.avgLengthMillis = avgLengthMillis;
        this.minLengthMillis = minLengthMillis;
        this.maxLengthMillis = maxLengthMillis;
    }

    public int getTimeCount() {
        return timeCount;
    }

    public int getCount() {
        return count;
    }

    public long getAvgLengthMillis() {
        return avgLengthMillis;
    }

    public long getMinLengthMillis() {
        return minLengthMillis;
    }

    public long getMaxLengthMillis() {
        return maxLengthMillis;
    }

    // flag -128 means no flag filter, flag source 99 means no flag source filter
    public static PeriodStatistics createForMissings(final TimeSeriesArray<?> array) {
        return create(array, (byte) -128, (byte) 99, (byte) 99);
    }

    /**
     * Matches entries that have a value and whose flag equals the given flag; the source arguments
     * are set to 99 so they play no part.
     */
    public static PeriodStatistics createForFlag(final TimeSeriesArray<?> array, final byte flag) {
        return create(array, flag, (byte) 99, (byte) 99);
    }

    public static PeriodStatistics createForFlagSource(final TimeSeriesArray<?> array, final byte flagSource) {
        return create(array, (byte) -128, flagSource, (byte) 99);
    }

    /**
     * Matches entries that have a value and whose flag source equals either of the two given
     * sources.
     */
    public static PeriodStatistics createForFlagSource(final TimeSeriesArray<?> array, final byte flagSource, final byte altFlagSource) {
        return create(array, (byte) -128, flagSource, altFlagSource);
    }

    /**
     * The flag test takes precedence over the source test; when neither filter is set, missing
     * entries are matched.
     */
    private static PeriodStatistics create(final TimeSeriesArray<?> array, final byte flag, final byte flagSource, final byte altFlagSource) {
        if (array == null)
            throw new IllegalArgumentException("array == null");

        // An empty array yields the shared NONE, not a new instance with zero counts.
        if (array.size == 0)
            return NONE;

        int timeCount = 0;
        int count = 0;
        // Starts at Long.MAX_VALUE so the first closed run always becomes the minimum.
        long minLength = Long.MAX_VALUE;
        long maxLength = 0;
        long totalLength = 0;

        final long[] times = array.times;
        final float[] floatValues = array.floatValues;
        final Object[] optionalValues = array.getOptionalValues();
        final byte[] flags = array.flags;
        final byte[] sources = array.flagSources;

        // Long.MIN_VALUE marks that no run is open; any other value is the start time of the open
        // run.
        long startTimePeriod = Long.MIN_VALUE;
        final int size = array.size;
        for (int i = 0; i < size; i++) {
            // True when the entry is missing: a NaN float, or a null optional value when the array
            // has no float values.
            final boolean val = floatValues != null
                    ? Float.isNaN(floatValues[i])
                    : optionalValues[i] == null;

            final boolean inPeriod;
            if (flag != -128) {
                inPeriod = !val && flags[i] == flag;
            } else if (flagSource != 99) {
                // An array without flag sources never matches a source filter.
                inPeriod = !val && sources != null &&
                        (sources[i] == flagSource || sources[i] == altFlagSource);
            } else {
                inPeriod = val;
            }

            final long time = times[i];
            if (inPeriod) {
                timeCount++;
                if (startTimePeriod == Long.MIN_VALUE) {
                    // Start of new period
                    final long startBoundaryTime;
                    // A run opening at the first entry has no previous time, so a regular step
                    // supplies one; an irregular series uses the entry's own time and adds no
                    // half-gap before it.
                    if (i > 0)
                        startBoundaryTime = times[i - 1];
                    else
                        startBoundaryTime = array.timeStep.isRegular()
                                ? array.timeStep.previousTime(time)
                                : time;
                    // Hourly example with entries missing at 1h and 2h: the run opens at i=1 with
                    // boundary 0h, so it starts at 0h + (1h - 0h) / 2 = 0.5h.
                    startTimePeriod = startBoundaryTime + (time - startBoundaryTime) / 2;

                    count++;
                }
            } else if (startTimePeriod != Long.MIN_VALUE) {
                // End of started period
                assert i > 0;
                // Continuing the example, i=3 closes the run at 2h + (3h - 2h) / 2 = 2.5h, giving
                // a length of 2h for two missing entries.
                final long endTimePeriod = times[i - 1] + (time - times[i - 1]) / 2;
                final long period = endTimePeriod - startTimePeriod;
                // Clearing the marker lets the next matching entry open a new run and raise count
                // again.
                startTimePeriod = Long.MIN_VALUE;
                if (period < minLength)
                    minLength = period;
                if (period > maxLength)
                    maxLength = period;
                totalLength += period;
            }
        }

        // Returns NONE when no entry matched.
        if (count == 0)
            return NONE;

        // A run still open after the loop reaches the last entry; a regular step adds half a step
        // after it, while an irregular series adds nothing.
        if (startTimePeriod != Long.MIN_VALUE) {
            // Started period should be closed
            final long time = times[array.size - 1];
            final long endBoundaryTime = array.timeStep.isRegular()
                    ? array.timeStep.nextTime(time)
                    : time;
            final long endTimePeriod = time + (endBoundaryTime - time) / 2;
            final long periodMillis = endTimePeriod - startTimePeriod;
            if (periodMillis < minLength)
                minLength = periodMillis;
            if (periodMillis > maxLength)
                maxLength = periodMillis;
            totalLength += periodMillis;
        }

        // The average is integer division, so two runs totalling 5 ms report an average of 2 ms.
        return new PeriodStatistics(timeCount, count, totalLength / count, minLength, maxLength);
    }

    /**
     * Matches entries whose value is strictly above the threshold, or strictly below it when
     * largerValuesAreAboveThreshold is false. Values equal to the threshold and NaN values never
     * match.
     */
    public static PeriodStatistics createForThresholdValue(final TimeSeriesArray<?> array,
                                                           final float thresholdValue,
                                                           final boolean largerValuesAreAboveThreshold) {
        if (array == null)
            throw new IllegalArgumentException("array == null");

        if (array.size == 0)
            return NONE;
        // Only scalar arrays have float values to compare, so any other array yields NONE.
        if (!array.isScalar())
            return NONE;

        int timeCount = 0;
        int count = 0;
        long minLength = Long.MAX_VALUE;
        long maxLength = 0;
        long totalLength = 0;

        final long[] times = array.times;
        final float[] floatValues = array.floatValues;

        long startTimePeriod = Long.MIN_VALUE;
        final int size = array.size;
        for (int i = 0; i < size; i++) {
            final boolean inPeriod = !Float.isNaN(floatValues[i])
                    && (thresholdValue < floatValues[i] && largerValuesAreAboveThreshold
                    || thresholdValue > floatValues[i] && !largerValuesAreAboveThreshold);

            final long time = times[i];
            if (inPeriod) {
                timeCount++;
                if (startTimePeriod == Long.MIN_VALUE) {
                    // Start of new period
                    final long startBoundaryTime;
                    if (i > 0)
                        startBoundaryTime = times[i - 1];
                    else
                        startBoundaryTime = array.timeStep.isRegular()
                                ? array.timeStep.previousTime(time)
                                : time;
                    startTimePeriod = startBoundaryTime + (time - startBoundaryTime) / 2;

                    count++;
                }
            } else if (startTimePeriod != Long.MIN_VALUE) {
                // End of started period
                assert i > 0;
                final long endTimePeriod = times[i - 1] + (time - times[i - 1]) / 2;
                final long period = endTimePeriod - startTimePeriod;
                startTimePeriod = Long.MIN_VALUE;
                if (period < minLength)
                    minLength = period;
                if (period > maxLength)
                    maxLength = period;
                totalLength += period;
            }
        }

        if (startTimePeriod != Long.MIN_VALUE) {
            // Started period should be closed
            final long time = times[array.size - 1];
            final long endBoundaryTime = array.timeStep.isRegular()
                    ? array.timeStep.nextTime(time)
                    : time;
            final long endTimePeriod = time + (endBoundaryTime - time) / 2;
            final long period = endTimePeriod - startTimePeriod;
            if (period < minLength)
                minLength = period;
            if (period > maxLength)
                maxLength = period;
            totalLength += period;
        }

        // Unlike create, this does not return NONE when no entry matched. It returns an instance
        // with counts 0, average 0, minimum Long.MAX_VALUE and maximum 0.
        return new PeriodStatistics(timeCount, count, count == 0 ? 0 : totalLength / count, minLength, maxLength);
    }

    @Override
    public long getMemorySize() {
        // Returns 0 on repeat visits so a shared instance is counted only once; the shallow size
        // covers everything, since all fields are primitives.
        if (MemorySizeUtils.isAlreadyCounted(this))
            return 0;
        return clasz.getShallowMemorySize();
    }

    @Override
    public String toString() {
        if (this == NONE)
            return "NONE";
        return super.toString();
    }

    @Override
    public boolean isNone() {
        return this == NONE;
    }
}
