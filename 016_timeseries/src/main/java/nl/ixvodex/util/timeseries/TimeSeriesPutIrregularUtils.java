/*
 * Merges a time-sorted run of source rows into a time-sorted run of rows already in the target
 * arrays, in place and with no scratch buffer. Both merge methods walk from the last row of each
 * run toward the first and write each output row at the current end of the final range. A target
 * row therefore only moves to a higher index, and it is read before it can be overwritten. The
 * slow variant also handles text and object values and, when asked, hands the optional per-row
 * columns to copyOptionalColumns. The loop writes exactly targetFinalCount rows, so that count
 * must equal the number of distinct times across both runs.
 */
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.UniqueList;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class TimeSeriesPutIrregularUtils
{
    private TimeSeriesPutIrregularUtils()
    {
    }

    // Merges the source rows into the target from the back to the front; on equal times the source row wins.
    static void putAllIrregularTimeStepsFast(final long times[], final float values[], final byte statusFlags[],
                                             final long targetTimes[], final float targetValues[], final byte targetStatusFlags[],
                                             final int sourceIndex, final int sourceCount, final int targetIndex, final int targetOldCount, final int targetFinalCount)
    {
        // The cursors start at the last old target row and the last source row. Both counts must
        // be at least one, because these rows are read before any check.
        int targetTimeIndex = targetIndex + targetOldCount - 1;
        long targetTime = targetTimes[targetTimeIndex];
        int sourceTimeIndex = sourceIndex + sourceCount - 1;
        long sourceTime = times[sourceTimeIndex];

        // i is the output slot, filled from the end of the final range downward. Example: target
        // times 10 and 30 (old count 2) and source times 20 and 30 give a final count of 3. At i=2
        // source 30 is written and both 30s are consumed. At i=1 source 20 is written. At i=0
        // target row 10 is already in place.
        for (int i = targetIndex + targetFinalCount - 1; i >= targetIndex; i--)
        {
            // The gap between i and targetTimeIndex is the number of source-only rows still to
            // place. It shrinks by one each time such a row is written and stays the same
            // otherwise, so it never goes negative.
            assert(i >= targetTimeIndex);
            assert(sourceTimeIndex >= sourceIndex - 1);

            // The >= makes the source row win on equal times, replacing the target value. Once the
            // target run is exhausted its time is Long.MIN_VALUE, so every remaining source row
            // takes this branch.
            if (sourceTime >= targetTime)
            {
                targetTimes[i] = sourceTime;
                targetValues[i] = values[sourceTimeIndex];
                targetStatusFlags[i] = statusFlags[sourceTimeIndex];
            }
            else if (i != targetTimeIndex)
            {
                // The target row is newer, so it shifts up to slot i. Its value and flag come from
                // the same targetTimeIndex, which keeps the row together.
                targetTimes[i] = targetTime;
                targetValues[i] = targetValues[targetTimeIndex];
                targetStatusFlags[i] = targetStatusFlags[targetTimeIndex];
            }
            else
            {
                // When i has caught up with targetTimeIndex, every remaining target row already
                // sits in its final slot and no copy is needed.
                assert(targetTimes[i] == targetTime); // check for moving bugs?
            }

            // On equal times both runs advance, so the replaced target row is dropped and the
            // result keeps one row per time. Long.MIN_VALUE marks an exhausted run, so it never
            // wins a comparison against a real row.
            if (targetTime == sourceTime)
            {
                targetTime = --targetTimeIndex >= targetIndex ? targetTimes[targetTimeIndex] : Long.MIN_VALUE;
                sourceTime = --sourceTimeIndex >= sourceIndex ? times[sourceTimeIndex] : Long.MIN_VALUE;
            }
            else if (targetTime > sourceTime)
            {
                targetTime = --targetTimeIndex >= targetIndex ? targetTimes[targetTimeIndex] : Long.MIN_VALUE;
            }
            else
            {
                sourceTime = --sourceTimeIndex >= sourceIndex ? times[sourceTimeIndex] : Long.MIN_VALUE;
            }
        }
    }

    // Same merge as the fast variant, but also handles text and object values and optionally copies the extra columns.
    static void putAllIrregularTimeStepsSlow(final long times[], final float values[], final Object objects[], final byte statusFlags[], final byte forecastFlags[], final byte aggregationPeriodFlags[], final byte validityFlags[], final byte sourceIdFlags[], final byte rowFlags[][],
                                             final TimeSeriesTextResource textResource, final int[] textIndices,
                                             final byte[] sourceIndices, final UniqueList<String> sourceList,
                                             final int[] thresholdSetIndices, final UniqueList<Properties> thresholdSetList,
                                             final int[] remarkIndices, final RelativeTimeValueRanges remarkList,
                                             final long targetTimes[], final float targetValues[], final Object targetObjects[], final byte targetStatusFlags[], final byte targetForecastFlags[], final byte targetAggregationPeriodFlags[], final byte targetValidityFlags[], final byte targetSourceIdFlags[], final byte targetRowFlags[][],
                                             final int[] targetTextIndices, final TimeSeriesTextResource targetTextResource,
                                             final byte[] targetSourceIndices, final UniqueList<String> targetSourceList,
                                             final int[] targetThresholdIndices, final UniqueList<Properties> targetThresholdList,
                                             final int[] targetRemarkIndices, final RelativeTimeValueRanges targetRemarkList,
                                             final boolean addExtraInfo,
                                             final int sourceIndex, final int sourceCount, final int targetIndex, final int targetOldCount, final int targetFinalCount, final TimeSeriesArray.Type type)
    {
        // Same cursor setup and preconditions as the fast merge, and the loop below mirrors it
        // step for step. Any change to the merge order has to be made in both methods.
        int targetTimeIndex = targetIndex + targetOldCount - 1;
        long targetTime = targetTimes[targetTimeIndex];
        int sourceTimeIndex = sourceIndex + sourceCount - 1;
        long sourceTime = times[sourceTimeIndex];

        for (int i = targetIndex + targetFinalCount - 1; i >= targetIndex; i--)
        {
            assert(i >= targetTimeIndex);
            assert(sourceTimeIndex >= sourceIndex - 1);

            if (sourceTime >= targetTime)
            {
                targetTimes[i] = sourceTime;
                // TEXT rows are copied through the text resources, with the values arrays passed
                // along, rather than by assigning the float directly. When targetValues is null
                // the series keeps its values in the object column instead.
                if (type == TimeSeriesArray.Type.TEXT)
                    TimeSeriesTextResource.copyTextResource(textResource, values, targetTextResource, sourceTimeIndex, targetValues, i);
                else if (targetValues != null)
                    targetValues[i] = values[sourceTimeIndex];
                else
                    targetObjects[i] = objects[sourceTimeIndex];
                targetStatusFlags[i] = statusFlags[sourceTimeIndex];
                // Optional columns are copied only when addExtraInfo is set, and they come from
                // the same source row as the value and status flag.
                if (addExtraInfo)
                    copyOptionalColumns(forecastFlags, aggregationPeriodFlags, validityFlags, sourceIdFlags, rowFlags, textResource, textIndices, sourceIndices, sourceList, thresholdSetIndices, thresholdSetList, remarkIndices, remarkList, targetForecastFlags, targetAggregationPeriodFlags, targetValidityFlags, targetSourceIdFlags, targetRowFlags, targetTextIndices, targetTextResource, targetSourceIndices, targetSourceList, targetThresholdIndices, targetThresholdList, targetRemarkIndices, targetRemarkList, sourceTimeIndex, i);
            }
            else if (i != targetTimeIndex)
            {
                targetTimes[i] = targetTime;
                if (type == TimeSeriesArray.Type.TEXT)
                    TimeSeriesTextResource.copyTextResource(targetTextResource, targetValues, targetTextResource, targetTimeIndex, targetValues, i);
                else if (targetValues != null)
                    targetValues[i] = targetValues[targetTimeIndex];
                else
                    targetObjects[i] = targetObjects[targetTimeIndex];
                targetStatusFlags[i] = targetStatusFlags[targetTimeIndex];
                // For a moved target row the target columns are passed as both source and
                // destination, so the helper copies within the target arrays from targetTimeIndex
                // to i.
                if (addExtraInfo)
                    copyOptionalColumns(targetForecastFlags, targetAggregationPeriodFlags, targetValidityFlags, targetSourceIdFlags, targetRowFlags, targetTextResource, targetTextIndices, targetSourceIndices, targetSourceList, targetThresholdIndices, targetThresholdList, targetRemarkIndices, targetRemarkList, targetForecastFlags, targetAggregationPeriodFlags, targetValidityFlags, targetSourceIdFlags, targetRowFlags, targetTextIndices, targetTextResource, targetSourceIndices, targetSourceList, targetThresholdIndices, targetThresholdList, targetRemarkIndices, targetRemarkList, targetTimeIndex, i);
            }
            else
            {
                // As in the fast merge, this row is already in place, and its optional columns
                // stay with it without any copy.
                assert(targetTimes[i] == targetTime); // check for moving bugs?
            }

            if (targetTime == sourceTime)
            {
                targetTime = --targetTimeIndex >= targetIndex ? targetTimes[targetTimeIndex] : Long.MIN_VALUE;
                sourceTime = --sourceTimeIndex >= sourceIndex ? times[sourceTimeIndex] : Long.MIN_VALUE;
            }
            else if (targetTime > sourceTime)
            {
                targetTime = --targetTimeIndex >= targetIndex ? targetTimes[targetTimeIndex] : Long.MIN_VALUE;
            }
            else
            {
                sourceTime = --sourceTimeIndex >= sourceIndex ? times[sourceTimeIndex] : Long.MIN_VALUE;
            }
        }
    }

    /**
     * Copies one row of every optional column from row sourceIndex to row targetIndex; here both
     * names are row positions, not range starts. Each target column is written only when it is
     * non-null, so a series without that column is left untouched.
     */
    private static void copyOptionalColumns(final byte[] forecastFlags, final byte[] aggregationPeriodFlags, final byte[] validityFlags, final byte[] sourceIdFlags, final byte[][] rowFlags, final TimeSeriesTextResource textResource, final int[] textIndices, final byte[] sourceIndices, final UniqueList<String> sourceList, final int[] thresholdSetIndices, final UniqueList<Properties> thresholdSetList, final int[] remarkIndices, final RelativeTimeValueRanges remarkList, final byte[] targetForecastFlags, final byte[] targetAggregationPeriodFlags, final byte[] targetValidityFlags, final byte[] targetSourceIdFlags, final byte[][] targetRowFlags,
                                                 final int[] targetTextIndices, final TimeSeriesTextResource targetTextResource, final byte[] targetSourceIndices, final UniqueList<String> targetSourceList, final int[] targetThresholdIndices, final UniqueList<Properties> targetThresholdList, final int[] targetRemarkIndices, final RelativeTimeValueRanges targetRemarkList, final int sourceIndex, final int targetIndex)
    {
        if (targetForecastFlags != null)
            targetForecastFlags[targetIndex] = TimeSeriesUtils.get(forecastFlags, sourceIndex);
        if (targetAggregationPeriodFlags != null)
            targetAggregationPeriodFlags[targetIndex] = TimeSeriesUtils.get(aggregationPeriodFlags, sourceIndex);
        if (targetValidityFlags != null)
            targetValidityFlags[targetIndex] = TimeSeriesUtils.get(validityFlags, sourceIndex);
        if (targetSourceIdFlags != null)
            targetSourceIdFlags[targetIndex] = TimeSeriesUtils.get(sourceIdFlags, sourceIndex);
        // Text, source, threshold and remark indices are handed to helpers together with their
        // resources or lists on both sides, instead of being assigned as raw numbers.
        if (targetTextIndices != null && targetTextResource != null)
            TimeSeriesTextResource.copyTextResource(textResource, textIndices, targetTextResource, targetTextIndices, sourceIndex, targetIndex);
        if (targetSourceIndices != null)
            TimeSeriesArrayUniqueListUtils.copyByteIndices(sourceList, sourceIndices, targetSourceList, targetSourceIndices, sourceIndex, targetIndex);
        if (targetThresholdIndices != null)
            TimeSeriesArrayUniqueListUtils.copyIntIndices(thresholdSetList, thresholdSetIndices, targetThresholdList, targetThresholdIndices, sourceIndex, targetIndex);
        if (targetRemarkIndices != null)
            TimeSeriesArrayUniqueListUtils.copyRangeIndices(remarkList, remarkIndices, targetRemarkList, targetRemarkIndices, sourceIndex, targetIndex);
        // Row flags are compared by reference with the shared empty byte[][] from Clasz, so only
        // that exact instance marks the column as absent. Any other empty array would still reach
        // copyRow.
        if (targetRowFlags != Clasz.byteArrays.emptyArray())
            FlagSourceUtils.copyRow(rowFlags, sourceIndex, targetRowFlags, targetIndex);
    }
}
