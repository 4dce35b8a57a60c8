/*
 * Resamples a source time series onto the times already present in a destination series. Each
 * destination time is filled with the minimum, maximum, sum, mean or last source value found in
 * the window between it and the preceding destination time. resample picks one of two dispatchers
 * by whether the source time step is regular. Each dispatcher binds the Method to a Resampler
 * function, and a driver loop walks the destination times and writes each result back with put. On
 * the regular path, sums and means split source intervals that straddle a window edge in
 * proportion to time, while the irregular path only aggregates whole samples. The class keeps no
 * state of its own; everything lives in the two arrays passed in.
 */
package nl.ixvodex.util.timeseries;

/**
 * Set of methods for resampling a TimeSeriesArray to another time step.
 */
public final class TimeSeriesResamplingUtils {

    /**
     * The resampling method used.
     */
    public enum Method {
        /**
         * The aggregated timeseries will contain minimum values found in corresponding source
         * period
         */
        MINIMUM("TimeSeriesResampling.minimum"),
        /**
         * The aggregated timeseries will contain maximum values found in corresponding source
         * period
         */
        MAXIMUM("TimeSeriesResampling.maximum"),
        /**
         * The aggregated timeseries will contain mean values calculated for in corresponding source
         * period
         */
        MEAN("TimeSeriesResampling.mean"),
        /**
         * The aggregated timeseries will contain summed values over the corresponding source period
         */
        SUM("TimeSeriesResampling.sum"),
        /**
         * The aggregated timeseries will contain only last values issued in corresponding source
         * period
         */
        INSTANTANEOUS("TimeSeriesResampling.instantaneous"),
        /**
         * The correct method is chosen automatically.
         */
        AUTOMATIC("TimeSeriesResampling.automatic");

        /**
         * Key identifying this constant in a resource bundle, set once by the constructor and
         * never changed.
         */
        private final String resourceKey;

        Method(String resourceKey) {
            this.resourceKey = resourceKey;
        }

        /**
         * Gets the resource key for this class of objects in a
         * <code>nl.ixvodex.util.ResourceBundle</code>.
         */
        public String getResourceKey() {
            return resourceKey;
        }
    }

    /**
     * Resamples the <code>sourceArray</code> to the time series <code>destArray</code> using the
     * specified <code>method</code>.
     *
     * @param sourceArray    the source array
     * @param destArray      the resulting array
     * @param method         the method used to resample
     * @param ignoreMissings whether missing (NaN) source values are skipped instead of making the result missing
     * @return the re-sampled array
     */
    public static TimeSeriesArray resample(TimeSeriesArray sourceArray, TimeSeriesArray destArray,
                                           Method method, boolean ignoreMissings) {
        // Only the source's time step decides the path; destArray's own step is read later by the
        // regular path alone, which forwards it to the resampler.
        if (sourceArray.getTimeStep().isRegular())
            resampleEquidistantAccordingToMethod(sourceArray, method, ignoreMissings, destArray);
        else
            resampleNonEquisdistantAccordingToMethod(sourceArray, method, ignoreMissings, destArray);
        // destArray is filled in place, and this same instance is returned.
        return destArray;
    }

    /**
     * Dispatcher for irregular sources: each Method maps to a whole-sample Resampler that reads
     * only the source and the two window bounds.
     */
    private static void resampleNonEquisdistantAccordingToMethod(
        final TimeSeriesArray sourceArray, final Method method, final boolean ignoreNaNGap,
        final TimeSeriesArray destArray) {
        switch (method) {
            case MAXIMUM:
                resampleNonEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledNonEquidistantMaxValue, ignoreNaNGap);
                break;
            case MINIMUM:
                resampleNonEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledNonEquidistantMinValue, ignoreNaNGap);
                break;
            case MEAN:
                resampleNonEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledNonEquidistantMeanValue, ignoreNaNGap);
                break;
            case SUM:
                resampleNonEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledNonEquidistantAccumulatedValue,
                    ignoreNaNGap);
                break;
            case INSTANTANEOUS:
                // Both paths use getResampledLastValue for INSTANTANEOUS, since taking the last
                // sample at or before destTime needs no interval geometry.
                resampleNonEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledLastValue, ignoreNaNGap);
                break;
            case AUTOMATIC:
                // AUTOMATIC has no resampler here; with assertions enabled the assert throws,
                // otherwise nothing is written and destArray keeps its prior values.
                assert false;
                break;
            default:
                break;
        }
    }

    private static void resampleEquidistantAccordingToMethod(final TimeSeriesArray sourceArray,
                                                             final Method method,
                                                             final boolean ignoreNaNGap,
                                                             final TimeSeriesArray destArray) {
        switch (method) {
            case MAXIMUM:
                resampleEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledMaxValue, ignoreNaNGap);
                break;
            case MINIMUM:
                resampleEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledMinValue, ignoreNaNGap);
                break;
            case MEAN:
                resampleEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledMeanValue, ignoreNaNGap);
                break;
            case SUM:
                resampleEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledAccumulatedValue, ignoreNaNGap);
                break;
            case INSTANTANEOUS:
                resampleEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledLastValue, ignoreNaNGap);
                break;
            case AUTOMATIC:
                // As in the irregular dispatcher, AUTOMATIC writes nothing when assertions are
                // disabled.
                assert false;
                break;
            default:
                break;
        }
    }

    /**
     * Walks destination indices from 1, treating each pair (time[i-1], time[i]] as one window;
     * index 0 has no preceding time and is never written.
     */
    private static void resampleNonEquidistant(final TimeSeriesArray sourceArray,
                                               final TimeSeriesArray destArray,
                                               final Resampler resampler,
                                               final boolean ignoreNaNGap) {
        final int n = destArray.size();
        for (int i = 1; i < n; i++) {
            final long destTime = destArray.getTime(i);
            final int lastIndexBeforeOrAtTime = sourceArray.lastIndexBeforeOrAtTime(destTime);
            // When no source sample lies at or before destTime, the slot is skipped and keeps its
            // prior value; the regular driver instead writes every slot.
            if (lastIndexBeforeOrAtTime != -1) {
                final long previousTime = destArray.getTime(i - 1);
                final int firstIndexAfterPreviousTime = sourceArray.firstIndexAfterTime(previousTime);
                // If the first source sample after previousTime is also the last at or before
                // destTime, the window holds exactly one sample, which is copied directly. E.g.
                // source times 10, 20, 30 and window (15, 25] give index 1 for both. Otherwise the
                // resampler receives true for both contains flags, which the non-equidistant
                // resamplers do not read.
                final float value = lastIndexBeforeOrAtTime == firstIndexAfterPreviousTime ? sourceArray.getValue(lastIndexBeforeOrAtTime) : resampler.getResampledValue(
                    sourceArray, ignoreNaNGap, destTime, previousTime, true, true, IrregularTimeStep.INSTANCE);
                destArray.put(destTime, value);
            }
        }
    }

    /**
     * Driver for regular sources: every destination index from 1 is written, NaN results included.
     * The two contains flags tell the resampler whether each window edge falls exactly on a source
     * sample, which selects between whole-sample aggregation and edge handling.
     */
    private static void resampleEquidistant(final TimeSeriesArray sourceArray,
                                            final TimeSeriesArray destArray,
                                            final Resampler resampler,
                                            final boolean ignoreNaNGap) {
        final int n = destArray.size();
        for (int i = 1; i < n; i++) {
            final long destTime = destArray.getTime(i);
            final boolean containsTime = sourceArray.containsTime(destTime);
            final long previousTime = destArray.getTime(i - 1);
            final boolean containsPreviousTime = sourceArray.containsTime(previousTime);
            final float value = resampler
                .getResampledValue(sourceArray, ignoreNaNGap, destTime, previousTime, containsTime, containsPreviousTime, destArray.getTimeStep());
            destArray.put(destTime, value);
        }
    }

    /**
     * The minimum and maximum share all window selection in getResampledExtremeValue and differ
     * only in the aggregation function passed.
     */
    private static float getResampledMinValue(final TimeSeriesArray sourceArray,
                                              final boolean ignoreNaNGap,
                                              long destTime,
                                              long previousTime,
                                              boolean containsTime,
                                              boolean containsPreviousTime,
                                              TimeStep timeStep) {
        return getResampledExtremeValue(sourceArray, ignoreNaNGap, destTime, previousTime, containsTime, containsPreviousTime, TimeSeriesAggregationUtils::getMinFloatValue);
    }

    /**
     * Chooses which consecutive source indices form the window by where its two edges fall, then
     * hands a start index and a count to the provider. When an edge falls between samples, the
     * sample that follows it is included whole, because its interval overlaps the window.
     */
    private static float getResampledExtremeValue(final TimeSeriesArray sourceArray,
                                                  final boolean ignoreNaNGap,
                                                  final long destTime,
                                                  final long previousTime,
                                                  final boolean containsTime,
                                                  final boolean containsPreviousTime,
                                                  final ExtremeValueProvider extremeValueProvider) {
        final int indexOfTime = sourceArray.indexOfTime(destTime);
        final int indexAfterPreviousTime = sourceArray.firstIndexAfterTime(previousTime);
        // destTime is a source sample: the range runs from the first sample after previousTime
        // through the sample at destTime inclusive; e.g. indexAfterPreviousTime 3 and indexOfTime
        // 6 give start 3, count 4.
        if (containsTime) {
            if (indexAfterPreviousTime == -1)
                return sourceArray.getValue(indexOfTime);
            // Equal indices mean the window holds only the sample at destTime.
            if (indexOfTime == indexAfterPreviousTime)
                return sourceArray.getValue(indexOfTime);
            else
                return extremeValueProvider.getExtremeValue(sourceArray, indexAfterPreviousTime, indexOfTime - indexAfterPreviousTime + 1, ignoreNaNGap);
        } else {
            // destTime falls between samples, so the window's end lies inside the interval that
            // closes at lastIndexBeforeTime + 1.
            final int lastIndexBeforeTime = sourceArray.lastIndexBeforeTime(destTime);
            if (containsPreviousTime) {
                final int indexOfPreviousTime = sourceArray.indexOfTime(previousTime);
                // If previousTime's sample lies at or past lastIndexBeforeTime, the window sits
                // inside one source interval and the single value at lastIndexBeforeTime is
                // returned.
                if (indexOfPreviousTime == -1)
                    return sourceArray.getValue(lastIndexBeforeTime);
                else if (indexAfterPreviousTime > lastIndexBeforeTime)
                    // No intersection with previous
                    return sourceArray.getValue(lastIndexBeforeTime);
                else {
                    // Values between previous and destTime
                    int length = lastIndexBeforeTime - indexOfPreviousTime + 1;
                    // The range starts after previousTime's sample and runs one past
                    // lastIndexBeforeTime, so it reaches the sample following destTime; when
                    // lastIndexBeforeTime is the final index no such sample exists and the count
                    // drops by one. E.g. indexOfPreviousTime 2, lastIndexBeforeTime 5, size 10:
                    // start 3, count 4, covering 3..6; with size 6, count 3, covering 3..5.
                    if (lastIndexBeforeTime + 2 > sourceArray.size())
                        --length;

                    return extremeValueProvider.getExtremeValue(sourceArray, indexOfPreviousTime + 1, length, ignoreNaNGap);
                }
            } else {
                // Neither edge is on a sample and nothing precedes destTime, so no value can be
                // formed.
                if (lastIndexBeforeTime == -1)
                    return Float.NaN;
                // With previousTime off-grid, the range is anchored on the last sample before it,
                // so the first sample after previousTime starts the range.
                final int indexBeforePreviousTime = sourceArray.lastIndexBeforeTime(previousTime);
                // If nothing precedes previousTime and exactly one sample lies in the window, that
                // sample is returned. If the last sample before destTime is also before
                // previousTime, the window holds no sample and that earlier sample's value is
                // returned.
                if (indexBeforePreviousTime == -1 && indexAfterPreviousTime == lastIndexBeforeTime)
                    return sourceArray.getValue(indexAfterPreviousTime);
                else if (lastIndexBeforeTime == indexBeforePreviousTime)
                    return sourceArray.getValue(lastIndexBeforeTime);
                else {
                    // Values between previous and destTime
                    int length = lastIndexBeforeTime - indexBeforePreviousTime + 1;
                    // Same end trimming as the branch above: the count reaches the sample after
                    // destTime only when one exists.
                    if (lastIndexBeforeTime + 2 > sourceArray.size())
                        --length;

                    return extremeValueProvider.getExtremeValue(sourceArray, indexBeforePreviousTime + 1, length, ignoreNaNGap);
                }
            }
        }
    }

    /**
     * Irregular minimum; the contains flags and time step are accepted only to fit Resampler and
     * are not read.
     */
    private static float getResampledNonEquidistantMinValue(final TimeSeriesArray sourceArray,
                                                            final boolean ignoreNaNGap,
                                                            final long destTime,
                                                            final long previousTime,
                                                            final boolean containsTime,
                                                            final boolean containsPreviousTime,
                                                            TimeStep timeStep) {
        return getResampledNonEquidistantExtremeValue(sourceArray, ignoreNaNGap, destTime, previousTime, TimeSeriesAggregationUtils::getMinFloatValue);
    }

    /**
     * Aggregates whole samples in (previousTime, destTime] with no edge splitting.
     */
    private static float getResampledNonEquidistantExtremeValue(final TimeSeriesArray sourceArray,
                                                                final boolean ignoreNaNGap,
                                                                final long destTime,
                                                                final long previousTime,
                                                                final ExtremeValueProvider extremeValueProvider) {
        // We located the destTime in the time series
        final int lastIndexBeforeOrAtTime = sourceArray.lastIndexBeforeOrAtTime(destTime);
        final int firstIndexAfterPreviousTime = sourceArray.firstIndexAfterTime(previousTime);
        // Equal indices mean a single sample; with no sample after previousTime, the last sample
        // at or before destTime is used on its own.
        if (lastIndexBeforeOrAtTime == firstIndexAfterPreviousTime)
            return sourceArray.getValue(lastIndexBeforeOrAtTime);
        else if (firstIndexAfterPreviousTime == -1)
            return sourceArray.getValue(lastIndexBeforeOrAtTime);
        // The count is inclusive of both ends; e.g. indices 4 and 7 give count 4.
        return extremeValueProvider.getExtremeValue(sourceArray, firstIndexAfterPreviousTime, lastIndexBeforeOrAtTime - firstIndexAfterPreviousTime + 1, ignoreNaNGap);
    }

    /**
     * Maximum over a regular source, using the same window selection as the minimum.
     */
    private static float getResampledMaxValue(final TimeSeriesArray sourceArray,
                                              final boolean ignoreNaNGap,
                                              long destTime,
                                              long previousTime,
                                              boolean containsTime,
                                              boolean containsPreviousTime, TimeStep timeStep) {
        return getResampledExtremeValue(sourceArray, ignoreNaNGap, destTime, previousTime, containsTime, containsPreviousTime, TimeSeriesAggregationUtils::getMaxFloatValue);
    }

    /**
     * Irregular maximum; as with the minimum, only the window bounds are read.
     */
    private static float getResampledNonEquidistantMaxValue(final TimeSeriesArray sourceArray,
                                                            final boolean ignoreNaNGap,
                                                            final long destTime,
                                                            final long previousTime,
                                                            final boolean containsTime,
                                                            final boolean containsPreviousTime, TimeStep timeStep) {
        return getResampledNonEquidistantExtremeValue(sourceArray, ignoreNaNGap, destTime, previousTime, TimeSeriesAggregationUtils::getMaxFloatValue);
    }

    /**
     * Regular-source sum. Each sample's value is split linearly over the interval ending at its
     * time, so an edge that cuts a source interval contributes only its time-proportional share,
     * computed by the partial helpers. The branches choose which edges need a share.
     */
    private static float getResampledAccumulatedValue(final TimeSeriesArray sourceArray,
                                                      final boolean ignoreNaNGap,
                                                      final long destTime,
                                                      final long previousTime,
                                                      final boolean containsTime,
                                                      final boolean containsPreviousTime,
                                                      TimeStep timeStep) {
        final int indexOfTime = sourceArray.indexOfTime(destTime);
        final int indexAfterPreviousTime = sourceArray.firstIndexAfterTime(previousTime);
        // destTime is a sample. If previousTime is one too, the window covers whole intervals and
        // their samples are summed directly; otherwise only the first interval is split.
        if (containsTime)
            if (indexOfTime == indexAfterPreviousTime)
                return sourceArray.getValue(indexOfTime);
            else if (containsPreviousTime)
                return TimeSeriesAggregationUtils.getAccumulatedFloatValue(sourceArray, indexAfterPreviousTime, indexOfTime - indexAfterPreviousTime + 1, ignoreNaNGap);
            else
                return getAccumulatedValueWithPartialBegin(sourceArray, indexOfTime, indexAfterPreviousTime, ignoreNaNGap, previousTime);
        else {
            final int lastIndexBeforeTime = sourceArray.lastIndexBeforeTime(destTime);
            // destTime is off-grid while previousTime is a sample. If no sample lies after
            // previousTime and before destTime, the value at lastIndexBeforeTime is returned
            // unsplit; otherwise the last interval is split.
            if (containsPreviousTime)
                if (indexAfterPreviousTime > lastIndexBeforeTime)
                    return sourceArray.getValue(lastIndexBeforeTime);
                else {
                    final int indexOfPreviousTime = sourceArray.indexOfTime(previousTime);
                    return getAccumulatedValueWithPartialEnd(sourceArray, lastIndexBeforeTime, indexOfPreviousTime, ignoreNaNGap, destTime);
                }
            else {
                // No sample precedes destTime, so no sum can be formed.
                if (lastIndexBeforeTime == -1)
                    return Float.NaN;
                final int indexBeforePreviousTime = sourceArray.lastIndexBeforeTime(previousTime);
                // The same single-sample and empty-window shortcuts as getResampledExtremeValue;
                // otherwise both edges need shares.
                if (indexBeforePreviousTime == -1 && indexAfterPreviousTime == lastIndexBeforeTime)
                    return sourceArray.getValue(indexAfterPreviousTime);
                else if (lastIndexBeforeTime == indexBeforePreviousTime)
                    return sourceArray.getValue(lastIndexBeforeTime);
                else
                    return getAccumulatedValueWithPartialBeginAndEnd(sourceArray, lastIndexBeforeTime,
                        indexBeforePreviousTime, ignoreNaNGap,
                        destTime, previousTime);
            }
        }
    }

    /**
     * Sums every whole sample after previousTime's sample up to lastIndexBeforeTime, plus the
     * share of the following sample that lies before destTime. Returns NaN when no sample follows
     * lastIndexBeforeTime, because the end share cannot be formed.
     */
    private static float getAccumulatedValueWithPartialEnd(final TimeSeriesArray sourceArray,
                                                           final int lastIndexBeforeTime,
                                                           final int indexOfPreviousTime,
                                                           final boolean ignoreNaNGap,
                                                           final long destTime) {
        if (lastIndexBeforeTime + 1 >= sourceArray.size())
            return Float.NaN;
        // A NaN end share makes the result NaN unless missings are ignored; then it counts as 0,
        // but allNaN stays true until a real value is added.
        float acc = getPartialEnd(sourceArray, lastIndexBeforeTime, destTime);
        boolean allNaN = Float.isNaN(acc);
        if (allNaN && !ignoreNaNGap)
            return Float.NaN;
        else if (allNaN)
            acc = 0f;
        // Reads indices indexOfPreviousTime + 1 through lastIndexBeforeTime, so previousTime's own
        // sample, whose interval ends at the window start, is left out.
        for (int i = indexOfPreviousTime; i < lastIndexBeforeTime && i < sourceArray.size(); i++) {
            final float value = sourceArray.getValue(i + 1);
            if (Float.isNaN(value))
                if (!ignoreNaNGap)
                    return Float.NaN;
                else
                    continue;

            acc += value;
            allNaN = false;
        }
        // NaN when every part was NaN and skipped.
        return allNaN ? Float.NaN : acc;
    }

    /**
     * Share of sample lastIndexBeforeTime + 1 that lies before destTime, by linear time fraction;
     * e.g. samples at 0 and 60, value 8 and destTime 15 give 15 * 8 / 60 = 2. The caller must have
     * checked that lastIndexBeforeTime + 1 is a valid index.
     */
    private static float getPartialEnd(final TimeSeriesArray sourceArray, final int lastIndexBeforeTime, final long destTime) {
        final float value = sourceArray.getValue(lastIndexBeforeTime + 1);
        if (Float.isNaN(value))
            return Float.NaN;
        final long duration = destTime - sourceArray.getTime(lastIndexBeforeTime);
        final long sourceDuration = sourceArray.getTime(lastIndexBeforeTime + 1) - sourceArray.getTime(lastIndexBeforeTime);
        return duration * value / sourceDuration;
    }

    /**
     * Sum for a window that ends on a sample but starts between samples: the share of the first
     * sample after previousTime that falls after previousTime, then every later sample through
     * indexOfTime in full.
     */
    private static float getAccumulatedValueWithPartialBegin(final TimeSeriesArray sourceArray,
                                                             final int indexOfTime,
                                                             final int indexAfterPreviousTime,
                                                             final boolean ignoreNaNGap,
                                                             long previousTime) {
        float acc = getPartialBegin(sourceArray, indexAfterPreviousTime, previousTime);
        boolean allNaN = Float.isNaN(acc);
        if (allNaN && !ignoreNaNGap)
            return Float.NaN;
        else if (allNaN)
            acc = 0f;
        // The loop starts one past indexAfterPreviousTime because that sample is already counted
        // through its begin share.
        for (int i = indexAfterPreviousTime + 1; i <= indexOfTime; i++) {
            final float value = sourceArray.getValue(i);
            if (Float.isNaN(value))
                if (!ignoreNaNGap)
                    return Float.NaN;
                else
                    continue;

            allNaN = false;
            acc += value;
        }
        return allNaN ? Float.NaN : acc;
    }

    /**
     * Share of sample indexAfterPreviousTime that lies after previousTime; e.g. samples at 0 and
     * 60, value 6 and previousTime 30 give 30 * 6 / 60 = 3. Index 0 has no earlier sample to bound
     * its interval, so it yields NaN.
     */
    private static float getPartialBegin(final TimeSeriesArray sourceArray, final int indexAfterPreviousTime, final long previousTime) {
        if (indexAfterPreviousTime == 0)
            return Float.NaN;
        final float value = sourceArray.getValue(indexAfterPreviousTime);
        final boolean isNaN = Float.isNaN(value);
        if (isNaN)
            return Float.NaN;
        final long duration = sourceArray.getTime(indexAfterPreviousTime) - previousTime;
        final long sourceDuration = sourceArray.getTime(indexAfterPreviousTime) - sourceArray.getTime(indexAfterPreviousTime - 1);
        return duration * value / sourceDuration;
    }

    /**
     * Sum when both edges fall between samples: the begin share of the first sample after
     * previousTime, the end share of the first sample after destTime, and the full samples in
     * between. E.g. samples at 60, 120 and 180 valued 6, 12 and 18, with an earlier sample at 0,
     * and window (30, 150] give 3 + 12 + 9 = 24.
     */
    private static float getAccumulatedValueWithPartialBeginAndEnd(final TimeSeriesArray sourceArray,
                                                                   final int lastIndexBeforeTime,
                                                                   final int indexBeforePreviousTime,
                                                                   final boolean ignoreNaNGap,
                                                                   long destTime,
                                                                   long previousTime) {
        int indexAfterPreviousTime = indexBeforePreviousTime + 1;
        float acc = getPartialBegin(sourceArray, indexAfterPreviousTime, previousTime);
        boolean allNaN = Float.isNaN(acc);
        if (allNaN && !ignoreNaNGap)
            return Float.NaN;
        else if (allNaN)
            acc = 0f;

        final long endDuration = destTime - sourceArray.getTime(lastIndexBeforeTime);
        final int size = sourceArray.size();
        // Past the last source sample the end share is NaN, which yields NaN unless missings are
        // ignored.
        final float nextEndValue = lastIndexBeforeTime + 1 >= size ? Float.NaN : sourceArray.getValue(lastIndexBeforeTime + 1);
        final boolean isEndPartNaN = Float.isNaN(nextEndValue);
        if (isEndPartNaN && !ignoreNaNGap)
            return Float.NaN;
        // allNaN stays true only if both the begin share and the end share were NaN.
        allNaN &= isEndPartNaN;
        acc += lastIndexBeforeTime + 1 >= size || isEndPartNaN ? 0f : endDuration * nextEndValue / (sourceArray.getTime(lastIndexBeforeTime + 1) - sourceArray.getTime(lastIndexBeforeTime));
        // Reads indices indexAfterPreviousTime + 1 through lastIndexBeforeTime; the two edge
        // samples were handled above.
        for (int i = indexAfterPreviousTime; i < lastIndexBeforeTime && i < size; i++) {
            final float value = sourceArray.getValue(i + 1);
            if (Float.isNaN(value))
                if (!ignoreNaNGap)
                    return Float.NaN;
                else
                    continue;

            acc += value;
            allNaN = false;
        }
        return allNaN ? Float.NaN : acc;
    }

    /**
     * Irregular sum over whole samples in (previousTime, destTime] with no edge shares; with no
     * sample after previousTime, the sample at or before destTime is returned.
     */
    private static float getResampledNonEquidistantAccumulatedValue(final TimeSeriesArray sourceArray,
                                                                    final boolean ignoreNaNGap,
                                                                    final long destTime,
                                                                    final long previousTime,
                                                                    final boolean containsTime,
                                                                    final boolean containsPreviousTime,
                                                                    TimeStep timeStep) {

        final int lastIndexBeforeOrAtTime = sourceArray.lastIndexBeforeOrAtTime(destTime);
        final int firstIndexAfterPreviousTime = sourceArray.firstIndexAfterTime(previousTime);
        if (firstIndexAfterPreviousTime == -1)
            return sourceArray.getValue(lastIndexBeforeOrAtTime);
        else
            return TimeSeriesAggregationUtils.getAccumulatedFloatValue(sourceArray,
                firstIndexAfterPreviousTime, lastIndexBeforeOrAtTime - firstIndexAfterPreviousTime + 1,
                ignoreNaNGap);
    }

    /**
     * Regular-source mean with the same edge classification as the sum. Each sample is weighted by
     * the length of the interval ending at it, and the weighted total is divided by the window
     * length minus the time covered by skipped NaN samples.
     */
    private static float getResampledMeanValue(final TimeSeriesArray sourceArray,
                                               final boolean ignoreNaNGap,
                                               long destTime,
                                               long previousTime,
                                               boolean containsTime,
                                               boolean containsPreviousTime,
                                               TimeStep timeStep) {
        final int indexOfTime = sourceArray.indexOfTime(destTime);
        final int indexAfterPreviousTime = sourceArray.firstIndexAfterTime(previousTime);
        // With both edges on samples, the mean is taken directly over the samples from the first
        // after previousTime through destTime.
        if (containsTime)
            if (indexOfTime == indexAfterPreviousTime)
                return sourceArray.getValue(indexOfTime);
            else if (containsPreviousTime)
                return TimeSeriesAggregationUtils.getMeanFloatValue(sourceArray, indexAfterPreviousTime, indexOfTime - indexAfterPreviousTime + 1, ignoreNaNGap);
            else
                return getMeanValueWithPartialBegin(sourceArray, indexOfTime, indexAfterPreviousTime, ignoreNaNGap, destTime, previousTime);
        else {
            // destTime is off-grid; the shortcuts below mirror getResampledAccumulatedValue.
            final int lastIndexBeforeTime = sourceArray.lastIndexBeforeTime(destTime);
            if (containsPreviousTime)
                if (indexAfterPreviousTime > lastIndexBeforeTime)
                    return sourceArray.getValue(lastIndexBeforeTime);
                else {
                    final int indexOfPreviousTime = sourceArray.indexOfTime(previousTime);
                    return getMeanValueWithPartialEnd(sourceArray, lastIndexBeforeTime, indexOfPreviousTime, ignoreNaNGap, destTime, previousTime);
                }
            else {
                if (lastIndexBeforeTime == -1)
                    return Float.NaN;
                final int indexBeforePreviousTime = sourceArray.lastIndexBeforeTime(previousTime);
                if (indexBeforePreviousTime == -1 && indexAfterPreviousTime == lastIndexBeforeTime)
                    return sourceArray.getValue(indexAfterPreviousTime);
                else if (lastIndexBeforeTime == indexBeforePreviousTime)
                    return sourceArray.getValue(lastIndexBeforeTime);
                else
                    return getMeanValueWithPartialBeginAndEnd(sourceArray, lastIndexBeforeTime, indexBeforePreviousTime, ignoreNaNGap, destTime, previousTime);
            }
        }
    }

    /**
     * Time-weighted mean when previousTime is a sample and destTime falls between samples. E.g.
     * previousTime 0, a sample at 30 valued 4, the next sample at 60 valued 8 and destTime 45 give
     * (30 * 4 + 15 * 8) / 45 ≈ 5.33.
     */
    private static float getMeanValueWithPartialEnd(final TimeSeriesArray sourceArray,
                                                    final int lastIndexBeforeTime,
                                                    final int indexOfPreviousTime,
                                                    final boolean ignoreNaNGap,
                                                    long destTime,
                                                    long previousTime) {
        final long endDuration = destTime - sourceArray.getTime(lastIndexBeforeTime);
        final int size = sourceArray.size();
        if (lastIndexBeforeTime + 1 >= size)
            return Float.NaN;
        final float nextFloat = sourceArray.getValue(lastIndexBeforeTime + 1);
        final boolean isEndPartNaN = Float.isNaN(nextFloat);
        if (isEndPartNaN && !ignoreNaNGap)
            return Float.NaN;
        // duration collects time covered by skipped NaN parts; it is subtracted from the window
        // length in the divisor, so skipped stretches do not dilute the mean.
        long duration = isEndPartNaN ? endDuration : 0;
        boolean allNaN = isEndPartNaN;
        float acc = isEndPartNaN ? 0 : endDuration * nextFloat;
        // Each sample at i + 1 is weighted by its full interval t[i+1] - t[i], which lies wholly
        // inside the window.
        for (int i = indexOfPreviousTime; i < lastIndexBeforeTime && i < size; i++) {
            final float value = sourceArray.getValue(i + 1);
            if (Float.isNaN(value))
                if (!ignoreNaNGap)
                    return Float.NaN;
                else {
                    duration += sourceArray.getTime(i + 1) - sourceArray.getTime(i);
                    continue;
                }

            acc += (sourceArray.getTime(i + 1) - sourceArray.getTime(i)) * value;
            allNaN = false;
        }
        // The divisor is the window length minus skipped time; NaN is returned if nothing valid
        // contributed.
        return allNaN ? Float.NaN : acc / (destTime - previousTime - duration);
    }

    /**
     * Time-weighted mean when destTime is a sample and previousTime falls between samples. The
     * first sample is weighted only from previousTime, so no earlier sample is needed. E.g.
     * previousTime 30 and samples at 60 valued 6 and 120 valued 12, with destTime 120, give (30 *
     * 6 + 60 * 12) / 90 = 10.
     */
    private static float getMeanValueWithPartialBegin(final TimeSeriesArray sourceArray,
                                                      final int indexOfTime,
                                                      final int indexAfterPreviousTime,
                                                      final boolean ignoreNaNGap,
                                                      long destTime,
                                                      long previousTime) {
        final long duration = sourceArray.getTime(indexAfterPreviousTime) - previousTime;

        final float value = sourceArray.getValue(indexAfterPreviousTime);
        final boolean isNaN = Float.isNaN(value);
        if (isNaN && !ignoreNaNGap)
            return Float.NaN;
        long sumDuration = isNaN ? duration : 0;
        boolean allNaN = isNaN;
        float acc = isNaN ? 0 : duration * value;
        // Later samples through indexOfTime each carry their full interval as weight.
        for (int i = indexAfterPreviousTime + 1; i <= indexOfTime; i++) {
            final float indexValue = sourceArray.getValue(i);
            if (Float.isNaN(indexValue))
                if (!ignoreNaNGap)
                    return Float.NaN;
                else {
                    sumDuration += sourceArray.getTime(i) - sourceArray.getTime(i - 1);
                    continue;
                }
            acc += (sourceArray.getTime(i) - sourceArray.getTime(i - 1)) * indexValue;
            allNaN = false;
        }
        return allNaN ? Float.NaN : acc / (destTime - previousTime - sumDuration);
    }

    /**
     * Time-weighted mean when both edges fall between samples: the first sample after previousTime
     * is weighted from previousTime, the sample after destTime up to destTime, and those in
     * between by their full intervals.
     */
    private static float getMeanValueWithPartialBeginAndEnd(final TimeSeriesArray sourceArray,
                                                            final int lastIndexBeforeTime,
                                                            final int indexBeforePreviousTime,
                                                            final boolean ignoreNaNGap,
                                                            long destTime,
                                                            long previousTime) {
        final long duration = sourceArray.getTime(indexBeforePreviousTime + 1) - previousTime;
        final float value = sourceArray.getValue(indexBeforePreviousTime + 1);
        final boolean isNaN = Float.isNaN(value);
        if (isNaN && !ignoreNaNGap)
            return Float.NaN;
        long sumDuration = isNaN ? duration : 0;

        boolean allNaN = isNaN;
        float acc = isNaN ? 0 : duration * value;

        final long endDuration = destTime - sourceArray.getTime(lastIndexBeforeTime);
        final int size = sourceArray.size();
        // Past the last source sample the end part is NaN, which yields NaN unless missings are
        // ignored; when ignored, its time is removed from the divisor.
        final float nextFloat = lastIndexBeforeTime + 1 >= size ? Float.NaN : sourceArray.getValue(lastIndexBeforeTime + 1);
        final boolean isEndPartNaN = Float.isNaN(nextFloat);
        if (isEndPartNaN && !ignoreNaNGap)
            return Float.NaN;
        sumDuration += isEndPartNaN ? endDuration : 0;
        // allNaN stays true only when both edge parts were NaN.
        allNaN &= isEndPartNaN;
        acc += isEndPartNaN ? 0 : endDuration * nextFloat;
        // Reads indices indexBeforePreviousTime + 2 through lastIndexBeforeTime, because the first
        // sample after previousTime was already weighted above.
        for (int i = indexBeforePreviousTime + 1; i < lastIndexBeforeTime && i < size; i++) {
            final float indexFloat = sourceArray.getValue(i + 1);
            if (Float.isNaN(indexFloat))
                if (!ignoreNaNGap)
                    return Float.NaN;
                else {
                    sumDuration += sourceArray.getTime(i + 1) - sourceArray.getTime(i);
                    continue;
                }
            acc += (sourceArray.getTime(i + 1) - sourceArray.getTime(i)) * indexFloat;
            allNaN = false;
        }
        return allNaN ? Float.NaN : acc / (destTime - previousTime - sumDuration);
    }

    /**
     * Irregular mean delegates over the whole samples in (previousTime, destTime]; with no sample
     * after previousTime, the sample at or before destTime is returned.
     */
    private static float getResampledNonEquidistantMeanValue(final TimeSeriesArray sourceArray,
                                                             final boolean ignoreNaNGap,
                                                             final long destTime,
                                                             final long previousTime,
                                                             final boolean containsTime,
                                                             final boolean containsPreviousTime,
                                                             TimeStep timeStep) {
        final int lastIndexBeforeOrAtTime = sourceArray.lastIndexBeforeOrAtTime(destTime);
        final int firstIndexAfterPreviousTime = sourceArray.firstIndexAfterTime(previousTime);
        if (firstIndexAfterPreviousTime == -1)
            return sourceArray.getValue(lastIndexBeforeOrAtTime);
        return TimeSeriesAggregationUtils.getMeanFloatValue(sourceArray, firstIndexAfterPreviousTime,
            lastIndexBeforeOrAtTime - firstIndexAfterPreviousTime + 1, ignoreNaNGap);
    }

    /**
     * Serves both paths. ignoreNaNGap is not read, so a NaN last sample comes back as NaN, and NaN
     * is also returned when no sample lies at or before destTime.
     */
    private static float getResampledLastValue(final TimeSeriesArray sourceArray,
                                               final boolean ignoreNaNGap,
                                               long destTime,
                                               long previousTime,
                                               boolean containsTime,
                                               boolean containsPreviousTime,
                                               TimeStep timeStep) {
        final int lastIndexBeforeOrAtTime = sourceArray.lastIndexBeforeOrAtTime(destTime);
        if (lastIndexBeforeOrAtTime == -1)
            return Float.NaN;
        return sourceArray.getValue(lastIndexBeforeOrAtTime);
    }

    /**
     * Aggregates n consecutive samples starting at index; bound here to the minimum or maximum
     * functions.
     */
    private interface ExtremeValueProvider {
        float getExtremeValue(final TimeSeriesArray array, final int index, final int n, final boolean ignoreNaNGap);
    }

    /**
     * Common shape of every per-window calculator, so the drivers need not know the method. The
     * regular driver fills the contains flags from the source and the irregular driver passes true
     * for both; no implementation in this class reads timeStep.
     */
    private interface Resampler {
        float getResampledValue(final TimeSeriesArray sourceArray,
                                final boolean ignoreNaNGap,
                                long destTime,
                                long previousTime,
                                boolean containsTime,
                                boolean containsPreviousTime,
                                TimeStep timeStep);
    }

    /**
     * The private constructor keeps the class from being instantiated; all members are static.
     */
    private TimeSeriesResamplingUtils() {
    }

}
