package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.StatisticFunction;
import nl.ixvodex.util.StatisticFunctions;
import nl.ixvodex.util.TwoArgFloatMathFunction;
import nl.ixvodex.util.TwoArgFloatMathFunctions;
import nl.ixvodex.util.coverage.Coverage;

/**
 * Static helpers that aggregate and disaggregate TimeSeriesArray values between time steps, for
 * scalar float values as well as coverages.
 */
public final class TimeSeriesAggregationUtils {
    /**
     * Relative equidistant step of 1 ms anchored at 0, built with the same (step, anchor)
     * arguments that createAggregated uses.
     */
    public static final RelativeEquidistantTimeStep TO_DISPLAY_TIME_TIME_STEP =
            RelativeEquidistantTimeStep.getInstance(1L, 0L);

    private TimeSeriesAggregationUtils() {
    }

    /**
     * Aggregation kind for createAggregated; NONE is rejected there with an IllegalStateException.
     */
    public enum AggregationType {
        NONE,
        ACCUMULATION,
        AVERAGE,
        MAXIMUM
    }

    /**
     * An enumeration that lists the different ways to perform the aggregation. Given a number of values in a source time series, the
     * aggregation rule defines what should be done to arrive at a single value for each interval in the target time series.
     */
    public enum AggregationRule {
        /**
         * Take the values at the edges of the interval.
         */
        INSTANTANEOUS,
        /**
         * Determine the mean of all the values inside the interval.
         */
        MEAN,
        /**
         * Determine the maximum of all the values inside the interval.
         */
        MAX,
        /**
         * Determine the minimum of all the values inside the interval.
         */
        MIN,
        /**
         * Interpolate between the end points of the interval. Note that this works only if the edges of the interval are actually present in
         * the source time series, and will result in a complete gap in the series if this is not the case.
         */
        INTERPOLATE,
        /**
         * Add up all values that are inside the interval, to obtain a cumulative value (like rainfall).
         */
        ACCUMULATIVE
    }

    /**
     * Calculate aggregated timeseries values for one timeseries array, based on another array. For every interval between two
     * consecutive times of the destination array the source values inside that interval are aggregated according to the given rule.
     *
     * @param src               Source array to aggregate from.
     * @param rule              The rule how to aggregate.
     * @param dst               Destination array to use as the basis of the aggregation.
     * @param aggregateToNoData determines whether ranges of no data in the source result in no data aggregations, or aggregations to the
     *                          available data in the source
     */
    public static void calculateAggregation(
            TimeSeriesArray<?> src,
            AggregationRule rule,
            TimeSeriesArray<?> dst,
            boolean aggregateToNoData) {

        //determine the interpolation
        boolean instant = rule == AggregationRule.INSTANTANEOUS;
        boolean minim = rule == AggregationRule.MIN;
        boolean maxim = rule == AggregationRule.MAX;
        boolean meann = rule == AggregationRule.MEAN;
        boolean interpolate = rule == AggregationRule.INTERPOLATE;
        boolean accumulate = rule == AggregationRule.ACCUMULATIVE;

        // A regular source must contain the destination times exactly; only an irregular source
        // falls back to the nearest samples inside the interval.
        boolean irregular = !src.getTimeStep().isRegular();

        //calculate step for all intervals of the destination array
        for (int dstIndex = 1, dstSize = dst.size(); dstIndex < dstSize; dstIndex++) {

            //determine range in src time that needs to be aggregated
            int dstPreviousIndex = dstIndex - 1;
            long dstStartTime = dst.getTime(dstPreviousIndex);
            long dstEndTime = dst.getTime(dstIndex);
            // indexOfTime is negative when the source has no sample at exactly that time.
            int srcLeftIndex = src.indexOfTime(dstStartTime);
            int srcRightIndex = src.indexOfTime(dstEndTime);

            if (irregular) {
                if (srcLeftIndex < 0)
                    srcLeftIndex = src.firstIndexAfterTime(dstStartTime);
                if (srcRightIndex < 0)
                    srcRightIndex = src.lastIndexBeforeTime(dstEndTime);
            }

            //out of range for this step?
            if (srcLeftIndex < 0 || srcRightIndex < 0)
                continue;

            //Correct left bound index: it is exclusive, since it overlaps with the previous period, for all except instantaneous
            if (!instant && irregular && src.indexOfTime(dstStartTime) < 0) {
                // Aggregating rules read source indices srcLeftIndex + 1 to srcRightIndex, so a
                // sample exactly at the start belongs to the previous interval. When the start was
                // not an exact sample, srcLeftIndex was the first sample after it, and stepping
                // back one keeps that sample in the window. Example: source times 0, 10, 20, 30
                // and interval 5..25 give left 1 and right 2; after the decrement the window is
                // indices 1..2, count 2. The result is -1 when the first source sample lies after
                // the start.
                srcLeftIndex--;
            }

            // Every inner destination time is written twice, first as right edge and then as left
            // edge of the next interval; when both source values are reliable the later write
            // wins. With an irregular source those two can be different samples.
            if (instant) {
                //copy the edge values when they are reliable
                if (!src.isValueUnreliable(srcLeftIndex)) {
                    dst.copyFrom(src, srcLeftIndex, dstPreviousIndex);
                    if (src.isValueDoubtful(srcLeftIndex)) {
                        dst.setValueDoubtful(dstPreviousIndex);
                    }
                }
                if (!src.isValueUnreliable(srcRightIndex)) {
                    dst.copyFrom(src, srcRightIndex, dstIndex);
                    if (src.isValueDoubtful(srcRightIndex)) {
                        dst.setValueDoubtful(dstIndex);
                    }
                }
            } else if (meann) {
                // The mean of the window is stored at the interval end. Example: edges at source
                // indices 2 and 5 average indices 3, 4 and 5.
                dst.copyMeanValueFrom(src, srcLeftIndex + 1, srcRightIndex - srcLeftIndex, dstIndex, aggregateToNoData);
                //first interval: fall back to the source value at the left edge when the previous value is unreliable
                if (dstIndex == 1 && dst.isValueUnreliable(dstPreviousIndex) && srcLeftIndex >= 0) {
                    dst.copyFrom(src, srcLeftIndex, dstPreviousIndex);
                }
            } else if (maxim) {
                // MAX and MIN always skip NaN, so aggregateToNoData has no effect on them.
                copy(src, srcLeftIndex + 1, srcRightIndex - srcLeftIndex, dst, dstIndex, StatisticFunctions.MAX_SKIP_NAN, TwoArgFloatMathFunctions.MAX_SKIP_NAN);
            } else if (minim) {
                copy(src, srcLeftIndex + 1, srcRightIndex - srcLeftIndex, dst, dstIndex, StatisticFunctions.MIN_SKIP_NAN, TwoArgFloatMathFunctions.MIN_SKIP_NAN);
            } else if (interpolate) {
                //only interpolate when edge values are available
                if (!src.isValueUnreliable(srcLeftIndex) && !src.isValueUnreliable(srcRightIndex))
                    dst.interpolateLinear(src, srcRightIndex, srcRightIndex - srcLeftIndex + 1, dstIndex, dstIndex - dstPreviousIndex + 1);
            } else if (accumulate) {
                // Same window as MEAN: the sum of indices srcLeftIndex + 1 to srcRightIndex is
                // stored at the interval end.
                dst.copyAccumulatedValueFrom(src, srcLeftIndex + 1, srcRightIndex - srcLeftIndex, dstIndex, aggregateToNoData);
                //first interval: fall back to the source value at the left edge when the previous value is unreliable
                if (dstIndex == 1 && dst.isValueUnreliable(dstPreviousIndex) && srcLeftIndex >= 0) {
                    dst.copyFrom(src, srcLeftIndex, dstPreviousIndex);
                }
            }
        }
    }

    /**
     * @param src
     * @param rule
     * @param dst
     */
    public static void calculateAggregation(
            TimeSeriesArray<?> src,
            AggregationRule rule,
            TimeSeriesArray<?> dst) {
        // Defaults aggregateToNoData to false.
        calculateAggregation(src, rule, dst, false);
    }

    /**
     * Creates a new array with the values of the source aggregated to the given time step.
     *
     * @param src
     * @param timeStep
     * @param type
     * @param skipUnreliable
     */
    public static TimeSeriesArray createAggregated(
            TimeSeriesArray<?> src,
            TimeStep timeStep,
            AggregationType type,
            boolean skipUnreliable,
            boolean alignToSource,
            long alignToMillis,
            TimeSeriesHeader header) {

        // Compared by reference; an irregular source has no step size to derive the aggregation
        // ratio from.
        if (src.timeStep == IrregularTimeStep.INSTANCE)
            throw new IllegalArgumentException("array.timeStep == IrregularTimeStep.INSTANCE");

        //empty source
        if (src.isEmpty()) {
            // Returns the source instance itself, not a new array, so changes to the result also
            // change the source.
            return src;
        }
        //align TS available data to required time step
        final Period sourcePeriod = src.getPeriod();
        if (timeStep instanceof RelativeEquidistantTimeStep) {
            // A relative step is rebuilt: its length is capped at the source duration and it is
            // anchored at the source end time, or at the source time nearest alignToMillis when
            // that is not Long.MIN_VALUE. Example: a 24 h step over a source spanning 6 h becomes
            // a 6 h step.
            timeStep = RelativeEquidistantTimeStep.getInstance(
                    Math.min(sourcePeriod.getDuration(), timeStep.getStepMillis()),
                    alignToMillis == Long.MIN_VALUE ? sourcePeriod.getEndTime() : src.getTimeStep().nearestTime(alignToMillis));
        }
        //time step is not coarser than the source step: nothing to aggregate
        final int min = (int) (timeStep.getMaximumStepMillis() / src.timeStep.getMaximumStepMillis());
        if (min <= 1) {
            return src;
        }

        //determine capacity used for allocating arrays
        final int requiredCapacity = min > src.size ? 0 : src.size - min + 1;

        //create target
        final TimeSeriesArray<?> aggregatedArray = new TimeSeriesArray(src.getType(), header, alignToSource ? src.timeStep : timeStep, requiredCapacity);

        //no room for any aggregated value
        if (requiredCapacity == 0) return aggregatedArray;

        //align source times to target start and end, if source is at higher level of detail (e.g. sec or hour rather than day or week)
        long firstTime = src.getTime(min - 1);
        long lastTime = src.getTime(src.size - 1);

        //just get rid of times that would not fit
        if (!alignToSource && !timeStep.isValidTime(firstTime))
            firstTime = timeStep.nextTime(firstTime);
        if (!alignToSource && !timeStep.isValidTime(lastTime))
            lastTime = timeStep.previousTime(lastTime);
        // Snapping can cross the ends over when no target step time lies between them; the array
        // is then returned without any times added.
        if (firstTime > lastTime)
            return aggregatedArray;

        //add dates to target array
        aggregatedArray.ensurePeriod(new Period(firstTime, lastTime));

        switch (type) {
            case AVERAGE:
                // skipUnreliable is forwarded as skipNaN in all three cases.
                for (int i = 0, n = aggregatedArray.size; i < n; i++) {
                    // Each target value aggregates the min source values ending at and including
                    // its own time. Example: min 24 and a target time at source index 47 use
                    // indices 24 to 47.
                    int index = src.indexOfTime(aggregatedArray.getTime(i));
                    copyMeanValue(src, index - min + 1, min, aggregatedArray, i, skipUnreliable);
                }
                break;
            case ACCUMULATION:
                for (int i = 0, n = aggregatedArray.size; i < n; i++) {
                    int index = src.indexOfTime(aggregatedArray.getTime(i));
                    copyAccumulatedValue(src, index - min + 1, min, aggregatedArray, i, skipUnreliable);
                }
                break;
            case MAXIMUM:
                for (int i = 0, n = aggregatedArray.size; i < n; i++) {
                    int index = src.indexOfTime(aggregatedArray.getTime(i));
                    copyMaxValue(src, index - min + 1, min, aggregatedArray, i, skipUnreliable, -999);
                }
                break;
            case NONE:
                throw new IllegalStateException("createAggregated should never be called when aggregationType == NONE");
            default:
                throw new IllegalArgumentException("Unknown aggregationType " + type);
        }

        return aggregatedArray;
    }


    /**
     * Sets the given {@code float} value at the given {@code target} array index to the maximum value in the given {@code source} array
     * interval.
     *
     * @param src       the {@code TimeSeriesArray} to read the interval values from
     * @param startSrc  the source array index to start with
     * @param count     the number of values
     * @param dst       the array in which to update an element
     * @param dstIndex  the index of the element to update
     * @param skipNaN   true if {@code NaN} values must be skipped, false otherwise
     * @param noDataVal the value assigned if nodata
     */
    static void copyMaxValue(TimeSeriesArray<?> src, int startSrc, int count, TimeSeriesArray<?> dst, int dstIndex, boolean skipNaN, int noDataVal) {
        // Only scalar destinations are supported; the maximum is set as a float.
        if (!dst.scalar) throw new UnsupportedOperationException("copyMaxValue only implemented for scalar time series.");
        dst.setValue(dstIndex, src.getMaxFloatValue(startSrc, count, skipNaN));
    }

    /**
     * Sets the given {@code float} value at the given {@code target} array index to the mean value in the given {@code source} array
     * interval.
     *
     * @param src      the {@code TimeSeriesArray} to read the interval values from
     * @param startSrc the source array index to start with
     * @param count    the number of values
     * @param dst      the array in which to update an element
     * @param dstIndex the index of the element to update
     */
    static void copyMeanValue(TimeSeriesArray<?> src, int startSrc, int count, TimeSeriesArray<?> dst, int dstIndex) {
        // Scalar destinations take a float mean; others take a coverage mean from getMean.
        if (dst.scalar) dst.setValue(dstIndex, src.getMeanFloatValue(startSrc, count));
        else dst.setValue(dstIndex, getMean(src, startSrc, count));
    }

    /**
     * Sets the given {@code float} value at the given {@code target} array index to the mean value in the given {@code source} array
     * interval.
     *
     * @param src       the {@code TimeSeriesArray} to read the interval values from
     * @param startSrc  the source array index to start with
     * @param count     the number of values
     * @param dst       the array in which to update an element
     * @param dstIndex  the index of the element to update
     * @param skipNaN   true if {@code NaN} values must be skipped, false otherwise
     */
    static void copyMeanValue(TimeSeriesArray<?> src, int startSrc, int count, TimeSeriesArray<?> dst, int dstIndex, boolean skipNaN) {
        // skipNaN affects only the scalar path; getMean always leaves out unreliable or null
        // coverages.
        if (dst.scalar) dst.setValue(dstIndex, src.getMeanFloatValue(startSrc, count, skipNaN));
        else dst.setValue(dstIndex, getMean(src, startSrc, count));
    }


    /**
     * Sets the given {@code float} value at the given {@code target} array index to the accumulated value in the given {@code source}
     * array interval.
     *
     * @param src       the {@code TimeSeriesArray} to read the interval values from
     * @param startSrc  the source array index to start with
     * @param count     the number of values
     * @param dst       the array in which to update an element
     * @param dstIndex  the index of the element to update
     */
    static void copyAccumulatedValue(TimeSeriesArray<?> src, int startSrc, int count, TimeSeriesArray<?> dst, int dstIndex) {
        // Skips NaN by default.
        copyAccumulatedValue(src, startSrc, count, dst, dstIndex, true);
    }

    /**
     * Sets the given {@code float} value at the given {@code target} array index to the accumulated value in the given {@code source}
     * array interval.
     *
     * @param src       the {@code TimeSeriesArray} to read the interval values from
     * @param startSrc  the source array index to start with
     * @param count     the number of values
     * @param dst       the array in which to update an element
     * @param dstIndex  the index of the element to update
     * @param skipNaN   true if {@code NaN} values must be skipped, false otherwise
     */
    public static void copyAccumulatedValue(TimeSeriesArray<?> src, int startSrc, int count, TimeSeriesArray<?> dst, int dstIndex, boolean skipNaN) {
        // For coverages, with ADD instead of ADD_SKIP_NAN any unreliable value in the range makes
        // the result null.
        if (dst.scalar) dst.setValue(dstIndex, src.getAccumulatedFloatValue(startSrc, count, skipNaN));
        else dst.setValue(dstIndex, getAggregatedValue(src, startSrc, count, skipNaN ? TwoArgFloatMathFunctions.ADD_SKIP_NAN : TwoArgFloatMathFunctions.ADD));
    }

    /**
     * Sets the value at the given {@code target} array index to the statistic of the values in the given {@code source} array
     * interval.
     *
     * @param src      the {@code TimeSeriesArray} to read the interval values from
     * @param startSrc the source array index to start with
     * @param count    the number of values
     * @param dst      the array in which to update an element
     * @param dstIndex the index of the element to update
     * @param f1       the statistical function for scalar float values
     * @param f2       the statistical function for coverage and grid values
     */
    public static void copy(TimeSeriesArray<?> src, int startSrc, int count, TimeSeriesArray<?> dst, int dstIndex, StatisticFunction f1, TwoArgFloatMathFunction f2) {
        // Both mean functions are handled by copyMeanValue, and f2 is then not used.
        if (f1 == StatisticFunctions.MEAN_SKIP_NAN) {
            copyMeanValue(src, startSrc, count, dst, dstIndex);
        } else if(f1 == StatisticFunctions.MEAN) {
            copyMeanValue(src, startSrc, count, dst, dstIndex, false);
        } else if (src.scalar) {
            dst.setValue(dstIndex, TimeSeriesUtils.getScalarStatistic(src, startSrc, count, f1));
        } else {
            dst.setValue(dstIndex, getAggregatedValue(src, startSrc, count, f2));
        }
    }

    /**
     * Sets the values of dstArray at those times where srcArray has times that fall within the domain of dstArray by aggregation.
     *
     * @param srcArray
     * @param dstArray
     * @param function1
     * @param function2
     */
    public static void aggregate(final TimeSeriesArray<?> srcArray, final TimeSeriesArray<?> dstArray, final StatisticFunction function1, final TwoArgFloatMathFunction function2) {
        // Groups consecutive source values whose times map to the same destination time and writes
        // one statistic per group, inserting destination times that are absent. A source time off
        // the destination step maps to the next valid time. Example: 00:30, 01:00 and 01:30 with
        // an hourly destination form groups {00:30, 01:00} at 01:00 and {01:30} at 02:00. Source
        // times are expected in ascending order so that each group is contiguous, and times[0] is
        // read, so the source is expected to hold at least one value.
        final TimeStep dstTimeStep = dstArray.getTimeStep();
        long prv = srcArray.times[0];
        if (!dstTimeStep.isValidTime(prv)) prv = dstTimeStep.nextTime(prv);
        int first = 0;
        for (int i = 1, size = srcArray.size; i < size; i++) {
            long cur = srcArray.times[i];
            if (!dstTimeStep.isValidTime(cur)) cur = dstTimeStep.nextTime(cur);
            //group calculated, start grouping anew
            if (cur != prv) {
                final int last = dstArray.indexOfTime(prv);
                final int dstIndex = last == -1 ? dstArray.insertTime(prv) : last;
                copy(srcArray, first, i - first, dstArray, dstIndex, function1, function2);
                prv = cur;
                first = i;
            }
        }
        // The last group is flushed here because the loop only writes a group when the next one
        // starts.
        final int last = dstArray.indexOfTime(prv);
        final int dstIndex = last == -1 ? dstArray.insertTime(prv) : last;
        copy(srcArray, first, srcArray.size - first, dstArray, dstIndex, function1, function2);
    }


    /**
     * Dis-aggregate the src TimeSeries to the destination TimeSeries. Every source value is copied stepwise to all destination times up
     * to and including its time, optionally distributed evenly over those times.
     *
     * @param src
     * @param dst
     * @param distribute
     */
    public static void disaggregateBlock(
            final TimeSeriesArray<?> src,
            final TimeSeriesArray<?> dst,
            final boolean distribute) {

        //parameter check
        if (src == null)
            throw new IllegalArgumentException("srcArray == null");
        if (dst == null)
            throw new IllegalArgumentException("dstArray == null");
        // Destination times are stepped with nextTime from a start time, which needs a regular
        // destination step.
        if (!dst.getTimeStep().isRegular())
            throw new IllegalArgumentException("!dstArray.getTimeStep().isRegular()");

        TimeStep dstTimeStep = dst.getTimeStep();

        long prv = src.times[0];

        //determine the first destination time covered by the first source value
        if (src.getTimeStep().isRegular()) {
            // A regular source value covers the block after its previous step time up to its own
            // time. Example: a daily value at 00:00 on day 2 over an hourly destination starts at
            // 01:00 on day 1 and covers 24 hours.
            prv = dstTimeStep.nextTime(src.getTimeStep().previousTime(src.times[0]));
        } else {
            prv = src.times[0];
            // Irregular source: the first block starts at the first source time, moved forward
            // onto the destination step.
            if (!dstTimeStep.isValidTime(prv)) prv = dstTimeStep.nextTime(prv);
        }

        if (distribute) {
            //for all times of src
            for (int i = 0, size = src.size; i < size; i++) {
                long cur = src.times[i];

                //count amount of times expected for this src time
                int n = 0;
                // n counts destination times from prv to cur inclusive.
                for (long c = prv; c <= cur; c = dstTimeStep.nextTime(c)) {
                    n++;
                }
                // When no destination time is left up to this source time, the remaining source
                // values are not processed.
                if (n == 0) break;

                //disaggregate TimeSeries to this time
                final float factor = 1f / (float) n;
                // prv stays past cur after the loop, so the next source value starts with the
                // following destination time and blocks never overlap.
                for (; prv <= cur; prv = dstTimeStep.nextTime(prv)) {
                    final int last = dst.indexOfTime(prv);
                    final int dstIndex = last == -1 ? dst.insertTime(prv) : last;
                    TimeSeriesUtils.copy(src, i, dst, dstIndex, factor, 0f);
                }
            }
        } else {
            //for all times of src
            for (int i = 0, size = src.size; i < size; i++) {
                long cur = src.times[i];
                //copy to all dst times w/o scaling
                for (; prv <= cur; prv = dstTimeStep.nextTime(prv)) {
                    final int last = dst.indexOfTime(prv);
                    final int dstIndex = last == -1 ? dst.insertTime(prv) : last;
                    TimeSeriesUtils.copy(src, i, dst, dstIndex);
                }
            }
        }
    }


    /*
     * Mean of the reliable coverages in the range, built by summing each coverage scaled by 1 / count.
     */
    private static Coverage getMean(
            final TimeSeriesArray<?> array,
            final int offset,
            final int length) {
        // When size equals times.length any out-of-range index already fails on the backing
        // arrays; otherwise slots past size would be read silently, so bounds are checked
        // explicitly.
        if (array.size != array.times.length) {
            array.rangeCheck(offset);
            array.rangeCheck(offset + length - 1);
        }

        // Only non-null coverages whose flags are not unreliable take part; j counts them.
        final Coverage[] coverages = new Coverage[length];
        int j = 0;

        for (int i = offset, n = offset + length; i < n; i++) {
            final Coverage neu = array.coverageValues[i];
            final byte flag = array.flags[i];
            if (neu != null && !TimeSeriesArray.isUnreliable(flag)) {
                coverages[j] = neu;
                j++;
            }
        }
        if (j == 0) return null;

        // Each kept coverage is weighted by 1 / j and the weighted coverages are summed. Example:
        // three reliable coverages each contribute one third.
        final float f = 1 / (float) j;
        Coverage result = null;

        for (int k = 0; k < j; k++) {
            final Coverage neu = coverages[k];
            if (result == null) {
                // The result starts from the first coverage scaled by f; later ones are added with
                // increment.
                result = neu.create(TwoArgFloatMathFunctions.MULTIPLY, neu, f);
                //avoid compression while accumulating
                result.setInstantCompressionEnabled(false);
            } else
                result.increment(TwoArgFloatMathFunctions.MULTIPLY, neu, f);
        }

        if (result == null) return null;

        // Compression is enabled again only once accumulation is complete.
        result.setInstantCompressionEnabled(true);

        return result;
    }


    /**
     * Folds function over the reliable coverages in the range. Returns null for an empty range,
     * when no value is reliable, or as soon as a value is unreliable and the function does not
     * skip NaN.
     */
    public static Coverage getAggregatedValue(
            final TimeSeriesArray<?> array,
            final int offset,
            final int length,
            final TwoArgFloatMathFunction function

    ) {

        // Explicit bounds check for the same reason as in getMean.
        if (array.size != array.times.length) {
            array.rangeCheck(offset);
            array.rangeCheck(offset + length - 1);
        }

        //empty case
        if (length == 0) return null;

        Coverage result = null;
        final Coverage[] coverageValues = array.coverageValues;
        final byte[] flags = array.flags;

        // Whether unreliable values are skipped is decided by the function itself.
        final boolean skipNaNs = function.isSkippingNaN();

        for (int i = offset, n = offset + length; i < n; i++) {
            final boolean neuIsNaN = TimeSeriesArray.isUnreliable(flags[i]); //neu is allowed to be null
            //general function does not require to skip NaNs, so stop on any value being NaN
            if (neuIsNaN && !skipNaNs) return null;
            if (!neuIsNaN) {
                final Coverage neu = coverageValues[i];
                // A value not flagged unreliable is expected to carry a coverage.
                assert neu != null;
                if (result == null) {
                    // The result starts as a duplicate of the first reliable coverage with
                    // compression off, and later values are combined into it with put.
                    result = neu.duplicate();
                    result.setInstantCompressionEnabled(false);
                } else {
                    result.put(function, result, neu);
                }
            }
        }
        if (result == null) return null;

        result.setInstantCompressionEnabled(true);
        return result;
    }

    /**
     * Determines the maximum value in an interval of a time series.
     *
     * @param array        the {@code TimeSeriesArray} to read the values from
     * @param start        the first array element to calculate the value for
     * @param count        the number of array elements to calculate the value for
     * @param skipUnreliable true if {@code NaN} values must be skipped, false otherwise
     * @return the determined value
     */
    public static float getMaxFloatValue(TimeSeriesArray<?> array, int start, int count, boolean skipUnreliable) {
        // Returns NaN when no value in the range is reliable, or at the first unreliable value
        // when skipUnreliable is false. The maximum is tracked in double starting from negative
        // infinity.
        double value;
        boolean isNodata;
        double max = Double.NEGATIVE_INFINITY;
        int floatValuesCount = 0;

        for (int i = start, n = start + count; i < n; i++) {
            value = array.floatValues[i];
            isNodata = array.isValueUnreliable(i);
            if (!isNodata) {
                if (value > max) {
                    max = value;
                }
                floatValuesCount++;
            } else if (!skipUnreliable) {
                return Float.NaN;
            }
        }
        if (floatValuesCount == 0) return Float.NaN;
        return (float) max;
    }

    /**
     * Determines the minimum value in an interval of a time series.
     *
     * @param array        the {@code TimeSeriesArray} to read the values from
     * @param start        the first array element to calculate the value for
     * @param count        the number of array elements to calculate the value for
     * @param skipUnreliable true if {@code NaN} values must be skipped, false otherwise
     * @return the determined value
     */
    public static float getMinFloatValue(TimeSeriesArray<?> array, int start, int count, boolean skipUnreliable) {
        float value;
        boolean isNodata;
        // A min still at Float.MAX_VALUE counts as no reliable value, which also holds when every
        // reliable value equals Float.MAX_VALUE.
        float min = Float.MAX_VALUE;

        for (int i = start, n = start + count; i < n; i++) {
            isNodata = array.isValueUnreliable(i);
            if (!isNodata) {
                value = array.getValue(i);
                if (value < min) {
                    min = value;
                }
            } else if (!skipUnreliable) {
                return Float.NaN;
            }
        }
        return min == Float.MAX_VALUE ? Float.NaN : min;
    }

    /**
     * Determines the mean value in an interval of a time series.
     *
     * @param array        the {@code TimeSeriesArray} to read the values from
     * @param start        the first array element to calculate the value for
     * @param count        the number of array elements to calculate the value for
     *
     * @return the determined value
     */
    public static float getMeanFloatValue(TimeSeriesArray<?> array, int start, int count) {
        // Skips unreliable values by default.
        return getMeanFloatValue(array, start, count, true);
    }

    /**
     * Determines the mean value in an interval of a time series.
     *
     * @param array        the {@code TimeSeriesArray} to read the values from
     * @param start        the first array element to calculate the value for
     * @param count        the number of array elements to calculate the value for
     * @param skipUnreliable true if {@code NaN} values must be skipped, false otherwise
     * @return the determined value
     */
    public static float getMeanFloatValue(TimeSeriesArray<?> array, int start, int count, boolean skipUnreliable) {
        // Unreliable values are left out of both sum and count; example: 2, unreliable, 4 with
        // skipping gives 3.
        double value;
        boolean isNodata;
        double sum = 0.0;
        int floatValuesCount = 0;

        for (int i = start, n = start + count; i < n; i++) {
            value = array.floatValues[i];
            isNodata = array.isValueUnreliable(i);
            if (!isNodata) {
                sum += value;
                floatValuesCount++;
            } else if (!skipUnreliable) {
                return Float.NaN;
            }
        }
        if (floatValuesCount == 0) return Float.NaN;
        return (float) sum / (float) floatValuesCount;
    }

    /**
     * Determines the mean value in an interval of a time series, weighted over time by duration.
     *
     * @param array        the {@code TimeSeriesArray} to read the values from
     * @param start        the first array element to calculate the value for
     * @param count        the number of array elements to calculate the value for
     * @param endTime
     * @param startTime
     * @param skipUnreliable
     * @return the determined value
     */
    public static float getMeanFloatValueOverTime(TimeSeriesArray<?> array, int start, int count, long endTime, long startTime, boolean skipUnreliable) {
        // Time-weighted mean: value i is weighted by the part of (time[i - 1], time[i]] that lies
        // within startTime..endTime; endTime comes before startTime in the parameters. Example:
        // times 0, 10, 20 with values 2 and 4 at 10 and 20, startTime 5 and endTime 20 give
        // weights 5 and 10 and a mean of 50 / 15, about 3.33.
        assert start > 0; //implementation requires value before start time, to accurately calculate first element
        double value;
        boolean isNodata;
        double sum = 0.0;

        int end = getEnd(array, start, count, endTime);
        long normalizationDuration = 0;
        long timeDiff;

        // The loop is inclusive, so it visits count + 1 indices or more; an index at or past size
        // counts as unreliable.
        for (int i = start, n = end; i <= n; i++) {
            if (array.size() > i && !array.isValueUnreliable(i)) {
                value = array.floatValues[i];
                timeDiff = getTimeDiff(array, i, startTime, endTime);
                if (timeDiff != 0) {
                    sum += value * timeDiff;
                    normalizationDuration += timeDiff;
                }
            } else if (!skipUnreliable) {
                return Float.NaN;
            }
        }
        // NaN when no duration was accumulated, e.g. every step fell outside the period.
        if (normalizationDuration == 0) return Float.NaN;
        return (float) sum / normalizationDuration;
    }

    /**
     * One extra index is taken when endTime is not a sample time, so the step that straddles
     * endTime is included, but only while an index after it exists.
     */
    private static int getEnd(TimeSeriesArray<?> array, int start, int count, long endTime) {
        int end = start + count;
        if (!array.containsTime(endTime) && array.size > end + 1) {
            end++;
        }
        return end;
    }

    /**
     * Duration of the step ending at index, clipped to the period; a step starting after endTime
     * counts zero.
     */
    private static long getTimeDiff(TimeSeriesArray<?> array, int index, long startTime, long endTime) {
        long time = array.getTime(index);
        long prevTime = array.getTime(index - 1);

        if (prevTime > endTime)
            return 0;
        if (prevTime < startTime)
            prevTime = startTime;
        if (time > endTime)
            time = endTime;

        return time - prevTime;
    }

    /**
     * Determines the mean value in an interval of a time series.
     *
     * @param array        the {@code TimeSeriesArray} to read the values from
     * @param indices      the time series indices to be used for averaging
     * @param skipUnreliable true if {@code NaN} values must be skipped, false otherwise
     * @return the determined value
     */
    public static float getMeanFloatValue(TimeSeriesArray<?> array, int[] indices, boolean skipUnreliable) {
        // Indices need not be contiguous; a repeated index is counted as often as it appears.
        double value;
        boolean isNodata;
        double sum = 0.0;
        int floatValuesCount = 0;

        for (int i : indices) {
            value = array.floatValues[i];
            isNodata = array.isValueUnreliable(i);
            if (!isNodata) {
                sum += value;
                floatValuesCount++;
            } else if (!skipUnreliable) {
                return Float.NaN;
            }
        }
        if (floatValuesCount == 0) return Float.NaN;
        return (float) sum / (float) floatValuesCount;
    }

    /**
     * Determines the accumulated value in an interval of a time series.
     *
     * @param array        the {@code TimeSeriesArray} to read the values from
     * @param start        the first array element to calculate the value for
     * @param count        the number of array elements to calculate the value for
     * @param skipUnreliable true if {@code NaN} values must be skipped, false otherwise
     * @return the determined value
     */
    public static float getAccumulatedFloatValue(TimeSeriesArray<?> array, int start, int count, boolean skipUnreliable) {
        // Returns NaN rather than 0 when no value is reliable. Example: 1, unreliable, 2 with
        // skipping gives 3.
        double value;
        boolean isNodata;
        double sum = 0.0;
        int floatValuesCount = 0;

        for (int i = start, n = start + count; i < n; i++) {
            value = array.floatValues[i];
            isNodata = array.isValueUnreliable(i);
            if (!isNodata) {
                sum += value;
                floatValuesCount++;
            } else if (!skipUnreliable) {
                return Float.NaN;
            }
        }
        if (floatValuesCount == 0) return Float.NaN;
        return (float) sum;
    }

    /**
     * Determines the accumulated value of the given indices of a time series.
     *
     * @param array        the {@code TimeSeriesArray} to read the values from
     * @param indices      the time series indices to be summed
     * @param skipUnreliable true if {@code NaN} values must be skipped, false otherwise
     * @return the determined value
     */
    public static float getAccumulatedFloatValue(TimeSeriesArray<?> array, int[] indices, boolean skipUnreliable) {
        // Like the range version; a repeated index is added again each time.
        double value;
        boolean isNodata;
        double sum = 0.0;
        int floatValuesCount = 0;

        for (int i : indices) {
            value = array.floatValues[i];
            isNodata = array.isValueUnreliable(i);
            if (!isNodata) {
                sum += value;
                floatValuesCount++;
            } else if (!skipUnreliable) {
                return Float.NaN;
            }
        }
        if (floatValuesCount == 0) return Float.NaN;
        return (float) sum;
    }

}
