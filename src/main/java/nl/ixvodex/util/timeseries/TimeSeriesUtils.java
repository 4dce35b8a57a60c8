/*
 * Static helpers that read and rewrite the parallel arrays inside TimeSeriesArray objects: times,
 * float, coverage or rating-curve values, flags, and the optional states, out-of-detection-range
 * flags, value sources, flag sources and comment indices. Before writing, many mutators call
 * unshare when the array's shared field is set, and after scalar arithmetic
 * replaceFlagsAndInfinity brings the flags back in line with the new NaN pattern. Several
 * anonymous ArraySegmentIterator factories turn flag or time patterns into (start, length) runs.
 * fill, markValuesUnreliable, markReliableValuesDoubtful, getSegmentPeriods and the statistic
 * helpers consume these runs one next() call at a time. Aggregation, interpolation, gap filling,
 * merging with an existing series, change detection, sorting and file reading are built on these
 * lower-level searches, copies and flag conversions.
 */
package nl.ixvodex.util.timeseries;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import nl.ixvodex.util.ArraySegmentIterator;
import nl.ixvodex.util.ArraySegmentIteratorUtils;
import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.FloatRange;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.OneArgFloatMathFunction;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Season;
import nl.ixvodex.util.StatisticFunction;
import nl.ixvodex.util.StatisticFunctions;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.TimeSpan;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.TwoArgFloatMathFunction;
import nl.ixvodex.util.TwoArgFloatMathFunctions;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.Parser;
import nl.ixvodex.util.io.Serializer;
import nl.ixvodex.util.ratingcurve.RatingCurve;

import org.apache.log4j.Logger;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
public final class TimeSeriesUtils {

	/**
	 * Log4j logger for this class; its only message is the geometry-conflict warning from
	 * movingAggregateCoverages.
	 */
	private static final Logger log = Logger.getLogger(TimeSeriesUtils.class);

    /**
     * Chooses the branch taken for each destination interval in calculateAggregation.
     * createAggregated with a TimeStep picks INSTANTANEOUS for instantaneous parameter headers and
     * ACCUMULATIVE otherwise.
     */
    public enum AggregationRule {
        INSTANTANEOUS,
        MEAN,
        MAX,
        MIN,
        INTERPOLATE,
        ACCUMULATIVE
    }
    
	private TimeSeriesUtils() {
	}		

	/**
	 * Reads an optional byte column; a null column reads as 0.
	 */
	static byte get(byte[] column, int index) {
		return column == null ? 0 : column[index];
	}

	/**
	 * The value the first size entries share, or notConstant when they differ. A null or empty
	 * column gives 0.
	 */
	static byte getConstant(byte[] column, int size, byte notConstant) {
		// A null column or a zero size returns 0 rather than notConstant, so a caller cannot tell
		// an empty column from one whose values are all 0. Example: column {3, 3, 5} gives 3 for
		// size 2 and notConstant for size 3.
		if (column == null || size == 0)
			return 0;
		byte first = column[0];
		for (int i = 1; i < size; i++)
			if (column[i] != first)
				return notConstant;
		return first;
	}

	/**
	 * True when two consecutive times in the range lie closer together than minStepMillis.
	 */
	static boolean anyTimeStepSmaller(TimeSeriesArray<?> array, int pos, int length, long minStepMillis) {
		// Each time is compared with its predecessor inside the range only, so a length of 0 or 1
		// returns false. Example: times 0, 60000, 90000 with minStepMillis 60000 return true on
		// the second gap of 30000.
		for (int i = pos + 1, n = pos + length; i < n; i++)
			if (array.times[i] - array.times[i - 1] < minStepMillis)
				return true;
		return false;
	}

	/**
	 * Applies a one-argument function in place. The separate source parameter a must be the same
	 * object as array, otherwise UnsupportedOperationException is thrown.
	 */
	public static void put(TimeSeriesArray array, OneArgFloatMathFunction mathFunction, TimeSeriesArray a) {

		if (array == null)
			throw new IllegalArgumentException("array == null");
		if (array.type == TimeSeriesArray.Type.RATING_CURVE)
			throw new IllegalStateException("array.type == TimeSeriesArray.Type.RATING_CURVE");
		if (a != array)
			throw new UnsupportedOperationException("a != array");

		// Every write below goes to array's own value and flag buffers, so unshare runs first
		// whenever the shared field is set.
		if (array.shared)
			array.unshare();

		// Scalar series: the function maps floatValues over the whole size, then
		// replaceFlagsAndInfinity turns infinite results into NaN and updates the flags to match.
		// Coverage series: each non-null coverage is transformed in place and its flag is left as
		// it was.
		if (array.scalar) {
			mathFunction.run(array.floatValues, 0, array.size, a.floatValues, 0, a.size);
			replaceFlagsAndInfinity(array, 0, array.size);
		} else {
			int n = a.size;
			for (int i = 0; i < n; i++) {
				Coverage objectValue = a.coverageValues[i];
				if (objectValue != null)
					objectValue.put(mathFunction, objectValue);
			}
		}
	}

	/**
	 * Unlike the other overloads, input and output may be different arrays, and output receives
	 * function(input, b). In the coverage branch a position is written only when both the input
	 * and the output coverage there are non-null. Output slots without a coverage stay empty;
	 * nothing is created for them.
	 */
	public static void put(TwoArgFloatMathFunction mathFunction, TimeSeriesArray input, TimeSeriesArray output, float b) {
        if (input.type == TimeSeriesArray.Type.RATING_CURVE)
            throw new IllegalStateException("array.type == TimeSeriesArray.Type.RATING_CURVE");

        if (output.shared)
            output.unshare();

        if (input.scalar) {
            mathFunction.run(output.floatValues, 0, output.size, input.floatValues, 0, input.size, b);
            replaceFlagsAndInfinity(output, 0, output.size);
        } else {
            int n = input.size;
            for (int i = 0; i < n; i++) {
                Coverage inputValue = input.coverageValues[i];
                if (inputValue != null) {
                    Coverage outputValue = output.coverageValues[i];
                    if (outputValue != null) {
                        outputValue.put(mathFunction, inputValue, b);
                    }
                }
            }
        }
    }

	/**
	 * In-place version of function(a, b) with a constant right operand; a must be the same object
	 * as array. An empty array returns before unshare is called.
	 */
	public static void put(TimeSeriesArray array, TwoArgFloatMathFunction mathFunction, TimeSeriesArray a, float b) {
		if (a != array)
			throw new UnsupportedOperationException("a != array");
		if (array.type == TimeSeriesArray.Type.RATING_CURVE)
			throw new IllegalStateException("array.type == TimeSeriesArray.Type.RATING_CURVE");

		if (array.size == 0)
			return;

		if (array.shared)
			array.unshare();

		if (array.scalar) {
			mathFunction.run(array.floatValues, 0, array.size, a.floatValues, 0, a.size, b);
			replaceFlagsAndInfinity(array, 0, array.size);
		} else {
			int n = array.size;
			for (int i = 0; i < n; i++) {
				Coverage objectValue = array.coverageValues[i];
				if (objectValue != null)
					objectValue.put(mathFunction, objectValue, b);
			}
		}
	}

	/**
	 * Mirror of the previous overload with the constant on the left: each value becomes
	 * function(a, value).
	 */
	public static void put(TimeSeriesArray array, TwoArgFloatMathFunction mathFunction, float a, TimeSeriesArray b) {
		if (b != array)
			throw new UnsupportedOperationException("b != array");

		if (array.shared)
			array.unshare();

		if (array.type == TimeSeriesArray.Type.RATING_CURVE)
			throw new IllegalStateException("array.type == TimeSeriesArray.Type.RATING_CURVE");

		if (array.scalar) {
			mathFunction.run(array.floatValues, 0, array.size, a, b.floatValues, 0, b.size);
			replaceFlagsAndInfinity(array, 0, array.size);
		} else {
			int n = array.size;
			for (int i = 0; i < n; i++) {
				Coverage objectValue = array.coverageValues[i];
				if (objectValue != null)
					objectValue.put(mathFunction, a, objectValue);
			}
		}
	}

	/**
	 * Replace flags and possible infinity values for given range of this array
	 */
	private static void replaceFlagsAndInfinity(TimeSeriesArray array, int pos, int length) {
		// Every caller invokes this from a scalar branch, so only floatValues and flags are
		// touched.
		assert array.isScalar();

		if (array.shared)
			array.unshare();

		float[] floatValues = array.floatValues;
		byte[] flags = array.flags;
		for (int i = pos, n = pos + length; i < n; i++) {
			float v = floatValues[i];
			// Infinite results, for example from dividing by zero, are stored as NaN, so the flag
			// logic below only has to test for NaN.
			if (v == Float.NEGATIVE_INFINITY || v == Float.POSITIVE_INFINITY)
				v = floatValues[i] = Float.NaN;

			// A NaN value gets toMissingFlag of its flag unless that flag already counts as
			// unreliable, in which case the flag is kept. A real value gets flag 2 when the old
			// flag counted as unreliable and 1 otherwise. Example: a reliable value that becomes
			// 1/0 turns into NaN with toMissingFlag of its old flag.
			byte flag = flags[i];
			boolean wasMissing = TimeSeriesArray.isUnreliable(flag);
			if (Float.isNaN(v)) {
				if (!wasMissing)
					flags[i] = TimeSeriesArray.toMissingFlag(flag);
			} else
				flags[i] = wasMissing ? (byte) 2 : (byte) 1;
		}
	}

	/**
	 * Combines a and b position by position into array, which must be one of the two; the other
	 * one, parArray, may have different times. Only positions whose time exists in both series are
	 * written, and the rest of array keeps its values and flags. An empty array returns
	 * immediately.
	 */
	public static void put(TimeSeriesArray array, TwoArgFloatMathFunction mathFunction, TimeSeriesArray a, TimeSeriesArray b) {

		if (array == null)
			throw new IllegalArgumentException("array == null");
		if (mathFunction == null)
			throw new IllegalArgumentException("mathFunction == null");
		if (a == null)
			throw new IllegalArgumentException("a == null");
		if (b == null)
			throw new IllegalArgumentException("b == null");
		if (a != array && b != array)
			throw new UnsupportedOperationException("a != array && b != array");

		if (array.size == 0)
			return;

		TimeSeriesArray parArray = a == array ? b : a;

		// Identical time axes let the whole range go through one ranged call with offset 0 for
		// every operand.
		if (timesEquals(array, parArray))
			put(array, 0, mathFunction, a, 0, b, 0, array.size);
		else {
			// Walks parArray, looks up each of its times in array and processes the longest run of
			// equal times in one call. Example: array times 0, 1, 2, 3 and parArray times 1, 2, 5
			// give one run of 2, at array index 1 and parArray index 0. Time 5 has no match and is
			// skipped.
			for (int i = 0; i < parArray.size; ) {
				long time = parArray.times[i];
				int index = array.indexOfTime(time);
				if (index == -1) {
					i++;
					continue;
				}

				// n is the length of the run of positions, stepping both series together from index
				// and i, whose times are equal. i moves past it.
				int n = countEqualTimes(array, index, parArray, i);
				// The offsets follow the operand order: the operand that is array uses index and
				// the other uses i. This keeps function(a, b) in its argument order whichever of a
				// or b is array.
				if (a == array)
					put(array, index, mathFunction, a, index, b, i, n);
				else
					put(array, index, mathFunction, a, i, b, index, n);

				i += n;
			}
		}
	}

	/**
	 * Ranged worker covering n positions: arrayPos in array, firstPos in a and secondPos in b.
	 * Every caller passes the same offset for array and for whichever operand is array.
	 */
	private static void put(TimeSeriesArray array, int arrayPos, TwoArgFloatMathFunction mathFunction, TimeSeriesArray a, int firstPos, TimeSeriesArray b, int secondPos, int n) {
		assert array == a || array == b;

		if (array.shared)
			array.unshare();

		if (array.type == TimeSeriesArray.Type.RATING_CURVE)
			throw new IllegalStateException("array.type == TimeSeriesArray.Type.RATING_CURVE");

		// Scalar path: the function reads both operand ranges and writes array's range, then the
		// flags are repaired for exactly those n positions.
		if (array.scalar) {
			mathFunction.run(array.floatValues, arrayPos, n, a.floatValues, firstPos, n, b.floatValues, secondPos, n);
			replaceFlagsAndInfinity(array, arrayPos, n);
			return;
		}

		// Coverage path: i walks array's range and j walks b's range, while a's index is firstPos
		// plus the same offset i - arrayPos. The result is written into the coverage object
		// already held by array, A or B, so no new coverage is created.
		for (int i = arrayPos, j = secondPos, k = arrayPos + n; i < k; i++, j++) {
			Coverage A = a.coverageValues[firstPos + i - arrayPos];
			Coverage B = b.coverageValues[j];

			if (array == a)
				A.put(mathFunction, A, B);
			else
				B.put(mathFunction, A, B);
		}
	}
	
    /**
     * Moving sum over windows of timeSteps values, with instant compression enabled for the
     * results.
     */
    public static TimeSeriesArray createAccumulated(TimeSeriesArray src, int timeSteps) {
        return createAggregated(src, timeSteps, false, true);
    }

    /**
     * Moving mean over windows of timeSteps values.
     */
    public static TimeSeriesArray createMovingAveraged(TimeSeriesArray src, int timeSteps) {
        return createAggregated(src, timeSteps, true, true);
    }

    /**
     * The result has size - timeSteps + 1 values, or none when the window is longer than the
     * series, and value i covers source positions i through i + timeSteps - 1. Example: 10 source
     * values and timeSteps 3 give 8 results whose period runs from source time 2 to source time 9.
     * Each result therefore sits at the time of its window's last value.
     * IrregularTimeStep.INSTANCE is rejected before anything is built.
     */
    public static TimeSeriesArray createAggregated(TimeSeriesArray src, int timeSteps, boolean mean, boolean instantCompression) {
        if (src.timeStep == IrregularTimeStep.INSTANCE)
            throw new IllegalArgumentException("array.timeStep == IrregularTimeStep.INSTANCE");

        // calculate result
        int size = timeSteps > src.size ? 0 : src.size - timeSteps + 1;
        TimeSeriesArray res = new TimeSeriesArray(src.getType(), src.getHeader(), src.timeStep, size);
        if (size == 0)
            return res;

        // set ensured period
        long startTime = src.getTime(timeSteps - 1);
        long endTime = src.getTime(src.size - 1);
        res.ensurePeriod(new Period(startTime, endTime));

        // algorithm by parts because certain cases require separate algorithms
        if (mean) {
            // Mean windows are always computed one by one through copyMeanValue, so
            // movingAggregateCoverages is reached only with mean false.
            for (int i = 0; i < size; i++)
                copyMeanValue(src, i, timeSteps, res, i);
        } else if (!src.isCoverage() ||
                ((src.getFirstDefinition() == null || !src.getFirstDefinition().getType().isGrid()) || containsNaNCoverageValue(src)))// moving coverage aggregation in case of containing NaN not implemented yet
        {
            // Window-by-window summation handles scalar series, series whose first geometry is
            // absent or not a grid, and coverage series with any NaN cell. copyAccumulatedValue is
            // called here with ignoreMissings true.
            for (int i = 0; i < size; i++)
                copyAccumulatedValue(src, i, timeSteps, res, i);
        } else
            movingAggregateCoverages(src, timeSteps, res, mean, instantCompression);
        return res;
    }

    /**
     * Algoritm that does ADD or accumulation of TimeSeries with coverages. This way of adding values is faster, but the doubles have some round off error.
     * Therefore only used if values do not contain NaN and should result in the same grids as using TwoArgFloatMathFunctions.ADD_SKIP_NAN
     *
     * @param src     input TimeSeriesArray
     * @param res     result TimeSeriesArray
     * @param timeSteps number of timesteps to move this accumulation for
     * @param mean    true if result should be the mean of ADDed values; instead of plain summation
     */
    private static void movingAggregateCoverages(TimeSeriesArray src, int timeSteps, TimeSeriesArray res, boolean mean, boolean instantCompression) {
        // Running-sum scheme: the first window is summed into a double buffer. Each later window
        // subtracts the value leaving on the left and adds the value entering on the right, so
        // each result costs two coverage reads instead of timeSteps. count holds how many
        // coverages are in the buffer so a mean can divide by it. Example with timeSteps 3: result
        // 1 is result 0's buffer minus step 0 plus step 3.
        Geometry geometry = src.getFirstDefinition();
        if (geometry == null)
            return;

        res.setDefaultValueResolution(src.getDefaultValueResolution());

        // floatBuffer is the staging area reused for every result written; the sums themselves
        // stay in doubleBuffer for the whole run.
        double[] doubleBuffer = new double[geometry.size()];
        float[] floatBuffer = new float[geometry.size()];
        int count = 0;
        boolean geometryConflict = false;

        // Calc first value
        for (int i = 0; i < timeSteps; i++) {
            // Unreliable steps are left out of the sum. A coverage whose geometry differs from the
            // first geometry is left out as well and only sets geometryConflict.
            if (!src.isValueUnreliable(i)) {
                Coverage coverage = src.getCoverage(i);
                assert coverage != null;
                if (!coverage.getGeometry().equals(geometry))
                    geometryConflict = true;
                else {
                    coverage.readAndIncrementBuffer(doubleBuffer);
                    count++;
                }
            }
        }
        // The first result is written only when at least one usable coverage was found and no
        // conflict occurred; otherwise slot 0 stays unset.
        if (!geometryConflict && count > 0) {
            copyToFloatBuffer(doubleBuffer, floatBuffer, mean, count);
            Coverage value = res.createValue(geometry);
            value.setInstantCompressionEnabled(false);// no need to be compressed yet
            value.putValues(floatBuffer);
            res.setValue(0, value);
        }

        // Calc next value by removing first and adding next
        for (int i = timeSteps, j = 1; i < src.size(); i++, j++) {
            // remove previous
            if (!src.isValueUnreliable(i - timeSteps) && src.getCoverage(i - timeSteps).getGeometry().equals(geometry)) {
                // The removal test repeats the addition test (reliable and same geometry), so a
                // value is subtracted exactly when it was added earlier and the buffer and count
                // stay in step.
                src.getCoverage(i - timeSteps).readAndDecrementBuffer(doubleBuffer);
                count--;
            }

            // add current
            if (!src.isValueUnreliable(i)) {
                Coverage coverage = src.getCoverage(i);
                if (!coverage.getGeometry().equals(geometry)) {
                    geometryConflict = true;
                    // A conflicting geometry at the entering step skips the write for this result,
                    // leaving slot j unset. The leaving value has already been subtracted at this
                    // point.
                    continue;
                }
                coverage.readAndIncrementBuffer(doubleBuffer);
                count++;
            }

            // set result
            copyToFloatBuffer(doubleBuffer, floatBuffer, mean, count);

            // Later results use the caller's instantCompression setting; the first result is
            // stored with compression disabled.
            Coverage value = res.createValue(geometry);
            value.setInstantCompressionEnabled(instantCompression);
            value.putValues(floatBuffer);
            res.setValue(j, value);
        }

        // The warning is emitted once per call, however many conflicting coverages were met.
        if (geometryConflict)
            log.warn("TimeSeries.Warn. For aggregation all coverage should have the same geometry within one time series " + src.getHeader());
    }

	/**
	 * Converts the running double sums to floats, dividing by count when mean is set. Example:
	 * sums 6.0 and 9.0 with count 3 give 2.0 and 3.0.
	 */
	private static void copyToFloatBuffer(double[] doubleBuffer, float[] floatBuffer, boolean mean, int count) {
		if (mean) {
			for (int k = 0; k < floatBuffer.length; k++) {
				floatBuffer[k] = (float) (doubleBuffer[k] / count);
			}
		}
		else {
			for (int k = 0; k < floatBuffer.length; k++) {
				floatBuffer[k] = (float) (doubleBuffer[k]);
			}
		}
	}

	/**
	 * Re-samples source onto a new timeStep over the source period as adjusted by
	 * makePeriodValidAccordingToTimeStep. calculateAggregation then fills the result, passing
	 * skipNan along.
	 */
	public static TimeSeriesArray createAggregated(TimeSeriesArray source, TimeStep timeStep, boolean skipNan) {

        if (!source.timeStep.isRegular())
            throw new IllegalArgumentException("array.timeStep == IrregularTimeStep.INSTANCE");

        TimeSeriesArray result = new TimeSeriesArray(
                source.getType(),
                source.getHeader(),
                timeStep);
        Period period = TimeStepUtils.makePeriodValidAccordingToTimeStep(source.getPeriod(), timeStep);
        result.ensurePeriod(period);
        AggregationRule aggregationRule;
        // The header's parameter type alone decides the rule: instantaneous parameters copy point
        // values, and every other type is summed per interval.
        if (source.getHeader().getParameterType() == ParameterType.INSTANTANEOUS)
            aggregationRule = AggregationRule.INSTANTANEOUS;
        else
            aggregationRule = AggregationRule.ACCUMULATIVE;
        calculateAggregation(source, aggregationRule, result, skipNan);
		return result;
    }

    ///
    /// AGGREGATION
    ///

    public static void calculateAggregation(TimeSeriesArray srcTimeSeries,
                                            AggregationRule rule,
                                            TimeSeriesArray dstTimeSeries) {
        calculateAggregation(srcTimeSeries, rule, dstTimeSeries, false);
    }

    /**
     * Works interval by interval over the destination. For destination times t(k-1) and t(k) it
     * finds the source indices at those times and fills destination k, and for some rules k-1,
     * according to the rule. Intervals whose ends cannot be located in the source are skipped, and
     * their destination values stay untouched.
     */
    public static void calculateAggregation(TimeSeriesArray srcTimeSeries,
                                            AggregationRule rule,
                                            TimeSeriesArray dstTimeSeries,
                                            boolean skipNan) {

        boolean isRuleInstantaneous = rule == AggregationRule.INSTANTANEOUS;
        boolean isRuleMin = rule == AggregationRule.MIN;
        boolean isRuleMax = rule == AggregationRule.MAX;
        boolean isRuleMean = rule == AggregationRule.MEAN;
        boolean isRuleInterpolate = rule == AggregationRule.INTERPOLATE;
        boolean isRuleAccumulative = rule == AggregationRule.ACCUMULATIVE;
        // An irregular source may lack the exact destination times, so the lookups below fall back
        // to the nearest indices inside the interval.
        boolean isSrcTimeSeriesEquidistant = srcTimeSeries.getTimeStep().isRegular();

        int srcIndexTimeStart;
        int srcIndexTimeEnd;
        boolean now = true;
        int iLengthOutputSeries = dstTimeSeries.size();

        // Starts at 1 because each step needs the previous destination time as interval start; a
        // destination with fewer than two times is left unchanged.
        for (int dstIndexTime = 1; dstIndexTime < iLengthOutputSeries; dstIndexTime++) {
            int dstIndexTimePrevious = dstIndexTime - 1;
            long timeStart = dstTimeSeries.getTime(dstIndexTimePrevious);
            long timeEnd = dstTimeSeries.getTime(dstIndexTime);

            srcIndexTimeStart = srcTimeSeries.indexOfTime(timeStart);
            srcIndexTimeEnd = srcTimeSeries.indexOfTime(timeEnd);

            // For an irregular source, a missing interval start is replaced by the first source
            // index after it and a missing end by the last index before it. The interval therefore
            // shrinks to the source points lying inside it.
            if (!isSrcTimeSeriesEquidistant) {
                if (srcIndexTimeStart < 0)
                    srcIndexTimeStart = srcTimeSeries.firstIndexAfterTime(timeStart);
                if (srcIndexTimeEnd < 0)
                    srcIndexTimeEnd = srcTimeSeries.lastIndexBeforeTime(timeEnd);
            }
            // While aggregating, it is possible that the aggregation period lies within the more aggregated series
            // So for aggregated series, first check if time t1 and t2 exist, if so, check if aggregation is valid
            if (srcIndexTimeStart >= 0 && srcIndexTimeEnd >= 0) {

                // aggregation statistic
                // time step should be pointed correctly as begin
                if (!isRuleInstantaneous && !isSrcTimeSeriesEquidistant && srcTimeSeries.indexOfTime(timeStart) < 0)
                    srcIndexTimeStart--;

                // After the decrement above, an irregular source with an inexact start has
                // srcIndexTimeStart one before the first inner point, so the windows below begin
                // at that inner point. INSTANTANEOUS copies the source values at both interval
                // ends, carrying a doubtful mark across and skipping unreliable ones.
                if (isRuleInstantaneous) {
                    if (!srcTimeSeries.isValueUnreliable(srcIndexTimeStart) && now) {
                        dstTimeSeries.copyFrom(srcTimeSeries, srcIndexTimeStart, dstIndexTimePrevious);
                        if (srcTimeSeries.isValueDoubtful(srcIndexTimeStart))
                            dstTimeSeries.setValueDoubtful(dstIndexTimePrevious);
                    }
                    if (!srcTimeSeries.isValueUnreliable(srcIndexTimeEnd)) {
                        dstTimeSeries.copyFrom(srcTimeSeries, srcIndexTimeEnd, dstIndexTime);
                        if (srcTimeSeries.isValueDoubtful(srcIndexTimeEnd))
                            dstTimeSeries.setValueDoubtful(dstIndexTime);
                    }
                } else if (isRuleMean) {
                    // The window is (start, end]: source indices srcIndexTimeStart + 1 through
                    // srcIndexTimeEnd, of length end - start, stored at the interval's end time.
                    // Example: with a 15-minute source and an hourly destination, 00:00 and 01:00
                    // sit at source indices 0 and 4. The mean of indices 1 to 4 is then stored at
                    // 01:00.
                    dstTimeSeries.copyMeanValueFrom(srcTimeSeries, srcIndexTimeStart + 1, srcIndexTimeEnd - srcIndexTimeStart, dstIndexTime, false);
                    // The first destination time is never the end of an interval, so while it is
                    // still unreliable it takes the source value at the interval start instead.
                    if (dstIndexTime == 1 && dstTimeSeries.isValueUnreliable(dstIndexTimePrevious) && srcIndexTimeStart >= 0) {
                        dstTimeSeries.copyFrom(srcTimeSeries, srcIndexTimeStart, dstIndexTimePrevious);
                    }
                } else if (isRuleMax) {
                    // MAX and MIN use the same (start, end] window with skip-NaN functions.
                    copy(srcTimeSeries, srcIndexTimeStart + 1, srcIndexTimeEnd - srcIndexTimeStart, dstTimeSeries, dstIndexTime, StatisticFunctions.MAX_SKIP_NAN, TwoArgFloatMathFunctions.MAX_SKIP_NAN);
                } else if (isRuleMin) {
                    copy(srcTimeSeries, srcIndexTimeStart + 1, srcIndexTimeEnd - srcIndexTimeStart, dstTimeSeries, dstIndexTime, StatisticFunctions.MIN_SKIP_NAN, TwoArgFloatMathFunctions.MIN_SKIP_NAN);
                } else if (isRuleInterpolate) {
                    // Interpolation runs only when the source values at both interval ends are not
                    // unreliable.
                    if (!srcTimeSeries.isValueUnreliable(srcIndexTimeStart) && !srcTimeSeries.isValueUnreliable(srcIndexTimeEnd)) {
                        dstTimeSeries.interpolateLinear(srcTimeSeries, srcIndexTimeEnd, srcIndexTimeEnd - srcIndexTimeStart + 1, dstIndexTime, dstIndexTime - dstIndexTimePrevious + 1);
                    }
                } else if (isRuleAccumulative) {
                    // Sums the same (start, end] window, with skipNan passed as the last argument.
                    // The first destination time is filled from the interval start value as in the
                    // MEAN branch.
                    dstTimeSeries.copyAccumulatedValueFrom(srcTimeSeries, srcIndexTimeStart + 1, srcIndexTimeEnd - srcIndexTimeStart, dstIndexTime, skipNan);
                    if (dstIndexTime == 1 && dstTimeSeries.isValueUnreliable(dstIndexTimePrevious) && srcIndexTimeStart >= 0)
                        dstTimeSeries.copyFrom(srcTimeSeries, srcIndexTimeStart, dstIndexTimePrevious);
                }
            }
        }
        now = false;
    }

    /**
     * Fills length positions starting at startIndex by straight-line interpolation in time between
     * the anchors at startIndex - 1 and startIndex + length, which must both exist. Example: times
     * 0, 10, 20, 40 with values 2, ?, ?, 10, startIndex 1 and length 2 use multipliers 10/40 and
     * 20/40, giving 4 and 6.
     */
    public static void interpolateLinear(TimeSeriesArray array, int startIndex, int length) {
        if (array.type == TimeSeriesArray.Type.RATING_CURVE)
            throw new IllegalStateException("array.type == TimeSeriesArray.Type.RATING_CURVE");
        // Explicit range checks are needed only when times has room beyond size; otherwise an
        // index past size already fails on the array access.
        if (array.size != array.times.length) {
            array.rangeCheck(startIndex);
            array.rangeCheck(startIndex + length - 1);
        }

        if (length == 0)
            return;

        // start and end are the two anchor indices; neither is written.
        int start = startIndex - 1;
        int end = startIndex + length; // non inclusive

        long startTime = array.times[start];
        long endTime = array.times[end];
        long timeSpan = endTime - startTime;

        if (array.shared)
            array.unshare();

        if (array.scalar) {
            double startValue = array.floatValues[start];
            double endValue = array.floatValues[end];
            double diff = endValue - startValue;
            // Each filled value gets getFlagAfterValueChange of its old flag with missing false.
            // States, out-of-detection-range flags, value sources and flag sources present on the
            // array are reset to 0, so interpolated points keep none of the earlier attributes.
            for (int i = start + 1; i < end; i++) {
                double multiplier = (array.times[i] - startTime) / (double) timeSpan;
                assert !array.shared;
                array.floatValues[i] = (float) (startValue + (multiplier * diff));
                array.flags[i] = TimeSeriesArray.getFlagAfterValueChange(array.flags[i], false);
                if (array.states != null)
                    array.states[i] = 0;
                if (array.outOfDetectionRangeFlags != null)
                    array.outOfDetectionRangeFlags[i] = 0;
                if (array.valueSources != null)
                    array.valueSources[i] = 0;
                if (array.flagSources != null)
                    array.flagSources[i] = 0;
            }
        } else {
            // Coverage version: each cell becomes start * (endTime - t) / span + end * (t -
            // startTime) / span, built as a new coverage from the start anchor with the weighted
            // end anchor added through increment. The two weights add up to 1; halfway in time
            // both are 0.5.
            Coverage startValue = array.coverageValues[start];
            Coverage endValue = array.coverageValues[end];
            for (int i = start + 1; i < end; i++) {
                float startWeight = (float) (endTime - array.times[i]) / (float) timeSpan;
                float endWeight = (float) (array.times[i] - startTime) / (float) timeSpan;
                Coverage value = startValue.create(TwoArgFloatMathFunctions.MULTIPLY, startValue, startWeight);
                value.increment(TwoArgFloatMathFunctions.MULTIPLY, endValue, endWeight);
                assert !array.shared;
                array.coverageValues[i] = value;
                array.flags[i] = TimeSeriesArray.getFlagAfterValueChange(array.flags[i], false);
                if (array.states != null)
                    array.states[i] = 0;
                if (array.outOfDetectionRangeFlags != null)
                    array.outOfDetectionRangeFlags[i] = 0;
                if (array.valueSources != null)
                    array.valueSources[i] = 0;
                if (array.flagSources != null)
                    array.flagSources[i] = 0;
            }
        }
    }

	/**
	 * Interpolates between the first and last value of a source range onto destination positions,
	 * each placed by its own time. Destination times outside the source span give factors beyond
	 * 0..1 and so extrapolate. Example: source values 0 at time 0 and 6 at time 60 give 2 and 4 at
	 * destination times 20 and 40. Empty ranges return before any check.
	 */
	public static void interpolateLinear(TimeSeriesArray srcArray, TimeSeriesArray dstArray, int srcIndex, int srcLength, int dstIndex, int dstLength) {
		if (srcLength == 0 || dstLength == 0) {
			return;
		}

		// The destination must use a regular time step; any other step throws a plain
		// RuntimeException.
		if (!dstArray.getTimeStep().isRegular()) {
			throw new RuntimeException("TimeStep in " + dstArray + " TimeSeries should be Instance of Equidistant time step");
		}

		if (dstArray.type == TimeSeriesArray.Type.RATING_CURVE)
			throw new IllegalStateException("array.type == TimeSeriesArray.Type.RATING_CURVE");
		if (dstArray.size != dstArray.times.length) {
			dstArray.rangeCheck(dstIndex);
			dstArray.rangeCheck(dstIndex + dstLength - 1);
		}
		if (srcArray.size != srcArray.times.length) {
			srcArray.rangeCheck(srcIndex);
			srcArray.rangeCheck(srcIndex + srcLength - 1);
		}

		// srcEnd is inclusive, so the first and last values of the source range are the only
		// anchors and inner source values are ignored.
		int srcEnd = srcIndex + srcLength - 1; //inclusive

		if (dstArray.shared)
			dstArray.unshare();

		long startTime = srcArray.times[srcIndex];
		long endTime = srcArray.times[srcEnd];
		long timeSpan = endTime - startTime;

		// The mode follows dstArray.scalar while the anchors are read through srcArray.getValue or
		// getCoverage. The factor is computed in float here, whereas the in-place overload uses
		// double.
		if (dstArray.scalar) {
			double startValue = srcArray.getValue(srcIndex);
			double endValue = srcArray.getValue(srcEnd);
			double diff = endValue - startValue;
			for (int i = dstIndex; i < dstIndex + dstLength; i++) {
				assert !dstArray.shared;
				float factor = (dstArray.times[i] - startTime) / (float) timeSpan;
				dstArray.floatValues[i] = (float) (startValue + (factor * diff));
				dstArray.flags[i] = TimeSeriesArray.getFlagAfterValueChange(dstArray.flags[i], false);
				if (dstArray.states != null)
					dstArray.states[i] = 0;
				if (dstArray.outOfDetectionRangeFlags != null)
					dstArray.outOfDetectionRangeFlags[i] = 0;
				if (dstArray.valueSources != null)
					dstArray.valueSources[i] = 0;
				if (dstArray.flagSources != null)
					dstArray.flagSources[i] = 0;
			}
		}
		else {
			// Each destination position gets a freshly built weighted sum of the two source
			// coverages, with the same weights as in the in-place overload.
			Coverage startValue = srcArray.getCoverage(srcIndex);
			Coverage endValue = srcArray.getCoverage(srcEnd);
			for (int i = dstIndex; i < dstIndex + dstLength; i++) {
				float startWeight = (float) (endTime - dstArray.times[i]) / (float) timeSpan;
				float endWeight = (float) (dstArray.times[i] - startTime) / (float) timeSpan;
				Coverage value = startValue.create(TwoArgFloatMathFunctions.MULTIPLY, startValue, startWeight);
				value.increment(TwoArgFloatMathFunctions.MULTIPLY, endValue, endWeight);
				assert !dstArray.shared;
				dstArray.coverageValues[i] = value;
				dstArray.flags[i] = TimeSeriesArray.getFlagAfterValueChange(dstArray.flags[i], false);
				if (dstArray.states != null)
					dstArray.states[i] = 0;
				if (dstArray.outOfDetectionRangeFlags != null)
					dstArray.outOfDetectionRangeFlags[i] = 0;
				if (dstArray.valueSources != null)
					dstArray.valueSources[i] = 0;
				if (dstArray.flagSources != null)
					dstArray.flagSources[i] = 0;
			}
		}
	}
    
    /**
     * Linear interpolation for directions that wrap within [directionRangeLowerLimit,
     * directionRangeUpperLimit]. The path between the anchors goes the shorter way around the
     * range, and each result is wrapped back into it. The anchors sit at startIndex - 1 and
     * startIndex + length, as in interpolateLinear.
     */
    public static void interpolateDirectionLinear(TimeSeriesArray array, int startIndex, int length,
                                                  float directionRangeLowerLimit,  float directionRangeUpperLimit) throws RuntimeException {
        if (array.type == TimeSeriesArray.Type.RATING_CURVE)
            throw new IllegalStateException("array.type == TimeSeriesArray.Type.RATING_CURVE");
        
        if (array.size != array.times.length) {
            array.rangeCheck(startIndex);
            array.rangeCheck(startIndex + length - 1);
        }

        if (length == 0)
            return;

        // take indices selected for interpolation
        int start = startIndex - 1;
        int end = startIndex + length; // non inclusive

        long startTime = array.times[start];
        long endTime = array.times[end];
        long timeSpan = endTime - startTime;

        // ensure modifiability
        if (array.shared) {
            array.unshare();
        }
        
        // directionRangeSize is the length of one full turn, for example 360 for a range from 0 to
        // 360.
        double directionRangeSize = directionRangeUpperLimit - directionRangeLowerLimit;
        if (array.scalar) {
            // get values
            double startValue = array.floatValues[start];
            double endValue = array.floatValues[end];
            // Example on a 0..360 range: start 350 and end 10 give a smallest difference of +20,
            // so at multiplier 0.75 the raw value 365 wraps to 5.
            double smallestDifference = determineSmallestDifference(startValue, endValue, directionRangeSize);
            
            // interpolate
            for (int i = start + 1; i < end; i++) {
                double multiplier = (array.times[i] - startTime) / (double) timeSpan;
                float outputValue = (float) (startValue + (multiplier * smallestDifference));
                
                // ensure outputValue in range
                if (!Float.isInfinite(outputValue) && !Float.isNaN(outputValue)) {
                    // An infinite value would never leave these loops, so infinite and NaN results
                    // are written unchanged.
                    while (outputValue > directionRangeUpperLimit) {
                        outputValue -= directionRangeSize;
                    }

                    while (outputValue < directionRangeLowerLimit) {
                        outputValue += directionRangeSize;
                    }
                }
                
                assert !array.shared;
                array.floatValues[i] = outputValue;
                array.flags[i] = TimeSeriesArray.getFlagAfterValueChange(array.flags[i], false);
                if (array.states != null)
                    array.states[i] = 0;
                if (array.outOfDetectionRangeFlags != null)
                    array.outOfDetectionRangeFlags[i] = 0;
                if (array.valueSources != null)
                    array.valueSources[i] = 0;
                if (array.flagSources != null)
                    array.flagSources[i] = 0;
            }
        } else {
            // get values
            Coverage startValue = array.coverageValues[start];
            // The coverage version reads both anchors into float arrays sized by the start
            // coverage's geometry and computes one smallest difference per cell.
            Coverage endValue = array.coverageValues[end]; 
            int cellCount = startValue.getGeometry().size();
            float[] startValues = new float[cellCount];
            float[] endValues = new float[cellCount];
            double[] smallestDifferences = new double[cellCount];

            // Read failures are rethrown unchecked with the IOException as cause.
            try {
                startValue.read(startValues);
                endValue.read(endValues);
            } catch (IOException e) {
                throw new RuntimeException("IOException while trying to read coverage values in interpolateDirectionLinear. Message was " + e.getMessage(), e);
            }
            
            for (int cell = 0; cell < cellCount; cell++) {
                smallestDifferences[cell] = determineSmallestDifference(startValues[cell], endValues[cell], directionRangeSize);
            }

            // interpolate
            for (int i = start + 1; i < end; i++) {
                // A new float array and a new Coverage on the start geometry are built for each
                // filled time, with Float.NaN as the third constructor argument.
                double multiplier = (array.times[i] - startTime) / (double) timeSpan;
                float[] outputValues = new float[cellCount];
                
                for (int cell = 0; cell < cellCount; cell++) {
                    // interpolate
                    outputValues[cell] = (float) (startValues[cell] + (multiplier * smallestDifferences[cell]));
                   
                    // ensure values within range
                    if (!Float.isInfinite(outputValues[cell]) && !Float.isNaN(outputValues[cell])) {
                        while (outputValues[cell] > directionRangeUpperLimit) {
                            outputValues[cell] -= directionRangeSize;
                        }

                        while (outputValues[cell] < directionRangeLowerLimit) {
                            outputValues[cell] += directionRangeSize;
                        }
                    }
                }
                
                assert !array.shared;
                array.coverageValues[i] = new Coverage(startValue.getGeometry(), outputValues, Float.NaN);
                array.flags[i] = TimeSeriesArray.getFlagAfterValueChange(array.flags[i], false);
                if (array.states != null)
                    array.states[i] = 0;
                if (array.outOfDetectionRangeFlags != null)
                    array.outOfDetectionRangeFlags[i] = 0;
                if (array.valueSources != null)
                    array.valueSources[i] = 0;
                if (array.flagSources != null)
                    array.flagSources[i] = 0;
            }
        }
    }

    /**
     * Returns the signed step from start to end that goes the short way around a range of size
     * directionRangeSize. Example with size 360: 10 to 50 returns +40, and 350 to 10 returns +20.
     * 0 to 180 is exactly half a turn and returns 0, so interpolation then keeps the start value.
     */
    private static double determineSmallestDifference(double startValue, double endValue, double directionRangeSize) {
        double difference = endValue - startValue;
        double absoluteDifference = Math.abs(difference);
        double signOfDifference = Math.signum(difference);
        double absoluteDifferencePassingRangeBoundary = directionRangeSize - absoluteDifference;
        
        if (absoluteDifference < absoluteDifferencePassingRangeBoundary) {
            return difference;
        } else if (absoluteDifferencePassingRangeBoundary < absoluteDifference) {
            return -signOfDifference * absoluteDifferencePassingRangeBoundary;
        } else {
            return 0.0;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////// FILLING MISSINGS ///////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static boolean fillInnerGaps(TimeSeriesArray array, TimeSeriesArrayFiller filler) {
		// Fills every gap that has a non-gap value both before and after it; leading and trailing
		// gaps are not touched. A series of two or fewer values has no room for an inner gap.
		// Returns true when the filler reported a change for at least one gap.
		if (array.size <= 2)
			return false;
		int nonGapPos = array.indexOfNonGapValue(0);
		if (nonGapPos == -1)
			return false;
		boolean anyGapFilled = false;
		while (true) {
			// Alternates between finding a gap start and the next non-gap value; a gap that runs
			// to the end leaves the loop without calling the filler. Example: for pattern V G G V
			// G the gap search finds 1 and the value search finds 3, so fill(1, 2) runs. The gap
			// at 4 has no value after it, so the method then returns.
			int startGap = array.indexOfGapValue(nonGapPos);
			if (startGap == -1)
				return anyGapFilled;
			nonGapPos = array.indexOfNonGapValue(startGap);
			if (nonGapPos == -1)
				return anyGapFilled;

			int gapLength = nonGapPos - startGap;
			anyGapFilled |= filler.fill(array, startGap, gapLength);
		}
	}

	/**
	 * Iterator over runs of unreliable positions: next() returns the start of the next run or -1,
	 * and length() returns that run's length. A run ends at the first reliable or doubtful value,
	 * and the last run may reach the end of the series. Example: flags R U U R U give runs (1, 2)
	 * and (4, 1).
	 */
	public static ArraySegmentIterator createUnreliableIterator(final TimeSeriesArray array) {
		final int firstPos = array.indexOfUnreliable(0);
		if (firstPos == -1)
			return ArraySegmentIterator.EMPTY;

		return new ArraySegmentIterator() {
			int pos = firstPos;
			int length = 0;

			public int next() {
				if (pos == -1)
					return -1;
				// length is 0 only before the first call, so the first call uses the precomputed
				// firstPos and later calls search on from the end of the previous run.
				if (length != 0) {
					pos = array.indexOfUnreliable(pos + length);
					if (pos == -1)
						return -1;
				}
				// When no reliable or doubtful value follows, the run extends to size and pos
				// becomes -1, so the next call ends the iteration.
				int endSegmentPos = array.indexOfReliableOrDoubtful(pos);
				if (endSegmentPos == -1) {
					length = array.size - pos;
					int res = pos;
					pos = -1;
					return res;
				}
				length = endSegmentPos - pos;
				return pos;
			}

			public int length() {
				return length;
			}
		};
	}

	/**
	 * Same scheme as createUnreliableIterator with the roles swapped: runs of reliable or doubtful
	 * values, each ending at the first unreliable value.
	 */
	public static ArraySegmentIterator createReliableOrDoubtfulIterator(final TimeSeriesArray array) {
		final int firstPos = array.indexOfReliableOrDoubtful(0);
		if (firstPos == -1)
			return ArraySegmentIterator.EMPTY;

		return new ArraySegmentIterator() {
			int pos = firstPos;
			int length = 0;

			public int next() {
				if (pos == -1)
					return -1;
				if (length != 0) {
					pos = array.indexOfReliableOrDoubtful(pos + length);
					if (pos == -1)
						return -1;
				}
				int endSegmentPos = array.indexOfUnreliable(pos);
				if (endSegmentPos == -1) {
					length = array.size - pos;
					int res = pos;
					pos = -1;
					return res;
				}
				length = endSegmentPos - pos;
				return pos;
			}

			public int length() {
				return length;
			}
		};
	}

	/**
	 * Same scheme for runs of missing values, each ending at the first non-missing value;
	 * TimeSeriesArray.indexOfMissing decides what counts as missing.
	 */
	public static ArraySegmentIterator createMissingIterator(final TimeSeriesArray array) {
		final int firstPos = array.indexOfMissing(0);
		if (firstPos == -1)
			return ArraySegmentIterator.EMPTY;

		return new ArraySegmentIterator() {
			int pos = firstPos;
			int length = 0;

			public int next() {
				if (pos == -1)
					return -1;
				if (length != 0) {
					pos = array.indexOfMissing(pos + length);
					if (pos == -1)
						return -1;
				}
				int endSegmentPos = array.indexOfNonMissing(pos);
				if (endSegmentPos == -1) {
					length = array.size - pos;
					int res = pos;
					pos = -1;
					return res;
				}
				length = endSegmentPos - pos;
				return pos;
			}

			public int length() {
				return length;
			}
		};
	}

	/**
	 * Turns a list of times into runs of consecutive array indices, skipping times not found in
	 * the array. The list is expected in the array's order, since a run grows only while each
	 * matched index is one past the previous. If times[0] is absent the whole iterator is empty,
	 * even when later times are present.
	 */
	public static ArraySegmentIterator createTimesIterator(final TimeSeriesArray array, final long[] times) {
		if (times.length == 0)
			return ArraySegmentIterator.EMPTY;
		final int firstPos = array.indexOfTime(times[0]);
		if (firstPos == -1)
			return ArraySegmentIterator.EMPTY;

		if (times.length == 1)
			return ArraySegmentIteratorUtils.createSingleSegmentIterator(firstPos, 1);

		// Example: times that map to indices 2, 3 and 5 produce runs (2, 2) and (5, 1). newPos
		// carries the first index of the next run from one call to the next, and -1 there means no
		// run is left.
		return new ArraySegmentIterator() {
			int timePos = 1;
			int length = 0;
			int newPos = firstPos;

			public int next() {
				if (newPos == -1)
					return -1;
				int pos = newPos;
				length = 1;
				newPos = -1;
				while (timePos < times.length) {
					newPos = array.indexOfTime(times[timePos++]);
					if (newPos == -1)
						continue;
					if (pos + length != newPos) // non contiguous time
						break;// emit existing segment and start new segment
					length++;
					newPos = -1;
				}
				return pos;
			}

			public int length() {
				return length;
			}
		};
	}

	/**
	 * Iterator over inner gaps. The search starts at the first reliable or doubtful value, so a
	 * leading gap is never returned. A gap with no non-gap value after it ends the iteration, so a
	 * trailing gap is not returned either.
	 */
	public static ArraySegmentIterator createInnerGapIterator(final TimeSeriesArray array) {
		int start = array.indexOfReliableOrDoubtful(0);// at least need one start value
		if (start == -1)
			return ArraySegmentIterator.EMPTY;

		return new ArraySegmentIterator() {
			int pos = start;
			int length = 0;

			public int next() {
				if (pos == -1)
					return -1;
				pos = array.indexOfGapValue(pos + length);// skip previous gap
				if (pos == -1)
					return -1;
				int nextPos = array.indexOfNonGapValue(pos);
				if (nextPos == -1) {
					pos = -1; // stop when no non gap value anymore
					return -1;
				}

				length = nextPos - pos;
				assert length != 0;
				return pos;
			}

			public int length() {
				return length;
			}
		};
	}

	/**
	 * Fills the leading gap, positions 0 up to the first non-gap value, and only when such a value
	 * exists. Example: pattern G G V V gives fill(0, 2). A one-value series, or one that starts
	 * with a non-gap value, returns false.
	 */
	public static boolean fillStartGap(TimeSeriesArray array, TimeSeriesArrayFiller filler) {
		if (filler == null)
			throw new IllegalArgumentException("filler == null");

		if (array.size <= 1)
			return false;
		if (!array.isGap(0))
			return false;
		int indexOfValidValue = array.indexOfNonGapValue(1);
		if (indexOfValidValue == -1)
			return false;

		return filler.fill(array, 0, indexOfValidValue);
	}

	/**
	 * Fills the trailing gap after the last non-gap value. Example: size 6 with the last non-gap
	 * value at 3 gives fill(4, 2). A series with no non-gap value at all returns false; that case
	 * is covered by fillCompleteGap.
	 */
	public static boolean fillEndGap(TimeSeriesArray array, TimeSeriesArrayFiller filler) {
		if (array.size == 0)
			return false;
		if (!array.isGap(array.size - 1))
			return false;
		int indexOfNonGapValue = array.lastIndexOfNonGapValue(array.size - 1);
		if (indexOfNonGapValue == -1)
			return false;

		int gapLength = array.size - indexOfNonGapValue - 1;
		return filler.fill(array, indexOfNonGapValue + 1, gapLength);
	}

	public static boolean fillCompleteGap(TimeSeriesArray array, TimeSeriesArrayFiller filler) {
		// TODO check flagcombinations that result in being a gap. what about
		// missing now?
		if (array.size == 0)
			return false;
		// The filler runs over the whole series only when no non-gap value exists at all.
		if (array.indexOfNonGapValue(0) != -1)
			return false;
		return filler.fill(array, 0, array.size);
	}

	/**
	 * Writes one source value, scaled by multiplier and then shifted by incrementer, into length
	 * destination positions. Example: value 4 with multiplier 0.5 and incrementer 1 writes 3. For
	 * coverages the arithmetic runs on the result of duplicate(), and a null source coverage is
	 * written as null.
	 */
	public static void copySingleValueToRange(TimeSeriesArray srcArray, int srcIndex, TimeSeriesArray dstArray, int dstStartIndex, int length, float multiplier, float incrementer) {

		// The identity tests skip the arithmetic when multiplier is 1 and incrementer is 0.
		if (dstArray.scalar) {
			float floatValue = srcArray.getValue(srcIndex);
			if (multiplier != 1)
				floatValue *= multiplier;
			if (incrementer != 0)
				floatValue += incrementer;
			dstArray.setFloatValues(dstStartIndex, length, floatValue);
		}
		else {
			Coverage srcCoverage = srcArray.getCoverage(srcIndex);
			Coverage dstCoverage = srcCoverage == null ? null : srcCoverage.duplicate();
			if (dstCoverage != null) {
				if (multiplier != 1)
					dstCoverage.put(TwoArgFloatMathFunctions.MULTIPLY, dstCoverage, multiplier);
				if (incrementer != 0)
					dstCoverage.put(TwoArgFloatMathFunctions.ADD, dstCoverage, incrementer);
			}
			dstArray.setValues(dstStartIndex, length, dstCoverage);
		}
	}

	/**
	 * Same as above without arithmetic; here the source coverage object itself is handed to
	 * setValues rather than a duplicate.
	 */
	public static void copySingleValueToRange(TimeSeriesArray srcArray, int srcIndex, TimeSeriesArray dstArray, int dstStartIndex, int length) {
		if (dstArray.scalar) {
			float floatValue = srcArray.getValue(srcIndex);
			dstArray.setFloatValues(dstStartIndex, length, floatValue);
		} else {
			Coverage objectValue = srcArray.getCoverage(srcIndex);
			dstArray.setValues(dstStartIndex, length, objectValue);
		}
	}

	/**
	 * Mean of srcLength source values into one destination slot. The mode follows dstArray.scalar;
	 * coverages go through getMean, which leaves out unreliable and null entries.
	 */
	public static void copyMeanValue(TimeSeriesArray srcArray, int srcIndex, int srcLength, TimeSeriesArray dstArray, int dstIndex) {
		if (dstArray.scalar) {
			float floatValue = srcArray.getMeanFloatValue(srcIndex, srcLength);
			dstArray.setValue(dstIndex, floatValue);
		} else {
			Coverage objectValue = getMean(srcArray, srcIndex, srcLength);
			dstArray.setValue(dstIndex, objectValue);
		}
	}

    /**
     * ignoreMissings true uses the two-argument getMeanFloatValue of TimeSeriesArray and false
     * uses the three-argument form. The coverage branch ignores the flag and always goes through
     * getMean.
     */
    public static void copyMeanValue(TimeSeriesArray srcArray, int srcIndex, int srcLength, TimeSeriesArray dstArray, int dstIndex, boolean ignoreMissings) {
        if (dstArray.scalar) {
            float floatValue;
            if (ignoreMissings)
                floatValue = srcArray.getMeanFloatValue(srcIndex, srcLength);
            else
                floatValue = srcArray.getMeanFloatValue(srcIndex, srcLength, ignoreMissings);
            dstArray.setValue(dstIndex, floatValue);
        } else {
            Coverage objectValue = getMean(srcArray, srcIndex, srcLength);
            dstArray.setValue(dstIndex, objectValue);
        }
    }

	/**
	 * Sums with missing values ignored.
	 */
	public static void copyAccumulatedValue(TimeSeriesArray srcArray, int srcIndex, int srcLength, TimeSeriesArray dstArray, int dstIndex) {
		copyAccumulatedValue(srcArray, srcIndex, srcLength, dstArray, dstIndex, true);
	}

    /**
     * Coverage sums use ADD_SKIP_NAN when missing values are ignored and ADD otherwise.
     * getAggregatedValue returns null at the first unreliable value whenever the chosen function's
     * isSkippingNaN is false.
     */
    public static void copyAccumulatedValue(TimeSeriesArray srcArray, int srcIndex, int srcLength, TimeSeriesArray dstArray, int dstIndex, boolean ignoreMissings) {
        if (dstArray.scalar) {
            float floatValue = srcArray.getAccumulatedFloatValue(srcIndex, srcLength, ignoreMissings);
            dstArray.setValue(dstIndex, floatValue);
        } else {
            TwoArgFloatMathFunction function = ignoreMissings ? TwoArgFloatMathFunctions.ADD_SKIP_NAN : TwoArgFloatMathFunctions.ADD;
            Coverage objectValue = getAggregatedValue(srcArray, srcIndex, srcLength, function);
            dstArray.setValue(dstIndex, objectValue);
        }
    }

	/**
	 * Dispatches one window statistic into dstArray. MEAN_SKIP_NAN and MEAN go to the mean
	 * helpers, which ignore missing values or not. Any other statistic goes to getScalarStatistic
	 * for scalar sources and to a pairwise fold with twoArgFloatMathFunction for coverages. The
	 * two mean branches choose the mode from dstArray.scalar, the others from srcArray.scalar.
	 */
	public static void copy(TimeSeriesArray srcArray, int srcIndex, int srcLength, TimeSeriesArray dstArray, int dstIndex, StatisticFunction statisticFunction, TwoArgFloatMathFunction twoArgFloatMathFunction) {
		if (statisticFunction == StatisticFunctions.MEAN_SKIP_NAN) {
			copyMeanValue(srcArray, srcIndex, srcLength, dstArray, dstIndex);
		} else if (statisticFunction == StatisticFunctions.MEAN) {
			copyMeanValue(srcArray, srcIndex, srcLength, dstArray, dstIndex, false);
		} else if (srcArray.scalar) {
			float floatValue = getScalarStatistic(srcArray, srcIndex, srcLength, statisticFunction);
			dstArray.setValue(dstIndex, floatValue);
		} else {
			Coverage objectValue = getAggregatedValue(srcArray, srcIndex, srcLength, twoArgFloatMathFunction);
			dstArray.setValue(dstIndex, objectValue);
		}
	}

	/**
	 * Groups consecutive source values by destination time and writes one statistic per group,
	 * inserting missing destination times. A source time that is not valid in the destination step
	 * is moved to the next valid time, so values roll forward to the following boundary. Example
	 * with an hourly destination: 00:15, 00:30, 01:00 and 01:15 map to 01:00, 01:00, 01:00 and
	 * 02:00. This gives a group of three at 01:00 and a group of one at 02:00.
	 */
	public static void aggregate(TimeSeriesArray srcArray, TimeSeriesArray dstArray, StatisticFunction statisticFunction, TwoArgFloatMathFunction twoArgFloatMathFunction) {
		TimeStep dstTimeStep = dstArray.getTimeStep();
		// The source must hold at least one value, since times[0] is read unconditionally.
		long dstTime = srcArray.times[0];
		if (!dstTimeStep.isValidTime(dstTime))
			dstTime = dstTimeStep.nextTime(dstTime);
		int start = 0;
		for (int i = 1, n = srcArray.size; i < n; i++) {
			long newDstTime = srcArray.times[i];
			if (!dstTimeStep.isValidTime(newDstTime)) // skip invalid source times
				newDstTime = dstTimeStep.nextTime(newDstTime);

			// A group closes when the mapped time changes, so source times are expected in
			// ascending order.
			if (newDstTime != dstTime) {
				int dstIndex = dstArray.indexOfTime(dstTime);
				if (dstIndex == -1)
					dstIndex = dstArray.insertTime(dstTime);
				copy(srcArray, start, i - start, dstArray, dstIndex, statisticFunction, twoArgFloatMathFunction);
				start = i;
				dstTime = newDstTime;
			}
		}
		// last time
		int dstIndex = dstArray.indexOfTime(dstTime);
		// The final group is written after the loop because no later time change closes it.
		if (dstIndex == -1)
			dstIndex = dstArray.insertTime(dstTime);
		copy(srcArray, start, srcArray.size - start, dstArray, dstIndex, statisticFunction, twoArgFloatMathFunction);
	}

	/**
	 * Spreads each source value over the destination times after the previous value's block, up to
	 * and including its own time, inserting missing destination times. With accumulative set, the
	 * value is divided equally among those times; otherwise it is copied unchanged.
	 */
	public static void disaggregateBlock(TimeSeriesArray srcArray, TimeSeriesArray dstArray, boolean accumulative) {
		if (srcArray == null)
			throw new IllegalArgumentException("srcArray == null");
		if (dstArray == null)
			throw new IllegalArgumentException("dstArray == null");
		if (!dstArray.getTimeStep().isRegular())
			throw new IllegalArgumentException("!dstArray.getTimeStep().isRegular()");

		TimeStep dstTimeStep = dstArray.getTimeStep();
		long dstTime = srcArray.times[0];
		// For a regular source the first block starts one source step before the first source
		// time, so the first value covers a full step. Example: a daily source whose first time is
		// day 2 00:00 and an hourly destination give a first block from day 1 01:00 to day 2
		// 00:00, which is 24 slots. An irregular source starts at its first time, or the next
		// valid destination time after it.
		if (srcArray.getTimeStep().isRegular()) {
			dstTime = srcArray.getTimeStep().previousTime(srcArray.times[0]);
			dstTime = dstTimeStep.nextTime(dstTime);
		} else if (!dstTimeStep.isValidTime(dstTime))
			dstTime = dstTimeStep.nextTime(dstTime);
		if (accumulative)
			for (int i = 0, n = srcArray.size; i < n; i++) {
				long srcTime = srcArray.times[i];
				// count is the number of destination times in this block. Example: a daily sum of
				// 24 spread over 24 hourly slots gives multiplier 1/24 and 1 per slot.
				int count = 0;
				for (long time = dstTime; time <= srcTime; time = dstTimeStep.nextTime(time))
					count++;
				// A source time before the current destination time gives an empty block; the
				// method then returns and later source values are not processed.
				if (count == 0)
					return;
				float multiplier = 1f / count;
				for (; dstTime <= srcTime; dstTime = dstTimeStep.nextTime(dstTime)) {
					int dstIndex = dstArray.indexOfTime(dstTime);
					if (dstIndex == -1)
						dstIndex = dstArray.insertTime(dstTime);
					copy(srcArray, i, dstArray, dstIndex, multiplier, 0f);
				}
			}
		else
			for (int i = 0, n = srcArray.size; i < n; i++) {
				// Non-accumulative blocks copy the source value unchanged into each destination
				// time of the block.
				long srcTime = srcArray.times[i];
				for (; dstTime <= srcTime; dstTime = dstTimeStep.nextTime(dstTime)) {
					int dstIndex = dstArray.indexOfTime(dstTime);
					if (dstIndex == -1)
						dstIndex = dstArray.insertTime(dstTime);
					copy(srcArray, i, dstArray, dstIndex);
				}
			}
	}

	/**
	 * Unweighted mean of the reliable, non-null coverages in the range: every value is multiplied
	 * by 1/count and summed. Example: four usable coverages are each weighted 0.25. A range with
	 * no usable coverage returns null.
	 */
	private static Coverage getMean(TimeSeriesArray array, int startIndex, int length) {
		if (array.size != array.times.length) {
			array.rangeCheck(startIndex);
			array.rangeCheck(startIndex + length - 1);
		}

		Coverage[] values = new Coverage[length];
		int count = 0;
		int n = startIndex + length;
		for (int i = startIndex; i < n; i++) {
			Coverage objectValue = array.coverageValues[i];
			if (objectValue != null && !TimeSeriesArray.isUnreliable(array.flags[i]))
				values[count++] = objectValue;
		}
		if (count == 0)
			return null;

		float weight = 1f / count;

		Coverage res = null;
		for (int i = 0; i < count; i++) {
			Coverage value = values[i];
			if (res == null) {
				res = value.create(TwoArgFloatMathFunctions.MULTIPLY, value, weight);
				res.setInstantCompressionEnabled(false);
			} else
				res.increment(TwoArgFloatMathFunctions.MULTIPLY, value, weight);
		}

		if (res == null)
			return null;

		// Compression stays off while the sum is built and is switched on for the finished value.
		res.setInstantCompressionEnabled(true);
		return res;
	}


	/**
	 * Folds the range pairwise with function. It starts from duplicate() of the first reliable
	 * coverage and writes every later step into that result. Returns null for an empty range, when
	 * no reliable value exists, or at the first unreliable value when the function does not skip
	 * NaN.
	 */
	public static Coverage getAggregatedValue(TimeSeriesArray array, int startIndex, int length, TwoArgFloatMathFunction function) {
		if (array.size != array.times.length) {
			array.rangeCheck(startIndex);
			array.rangeCheck(startIndex + length - 1);
		}

		if (length == 0)
			return null;

		Coverage res = null;
		Coverage[] objectValues = array.coverageValues;
		byte[] flags = array.flags;
		boolean skipMissings = function.isSkippingNaN();
		int n = startIndex + length;
		for (int i = startIndex; i < n; i++) {
			boolean unreliable = TimeSeriesArray.isUnreliable(flags[i]);
			if (unreliable && !skipMissings)
				return null;
			if (!unreliable) {
				Coverage value = objectValues[i];
				assert value != null; // array is flagged as reliable
				if (res == null) {
					res = value.duplicate();
					res.setInstantCompressionEnabled(false); // is intermediate value
				} else
					res.put(function, res, value);
			}
		}

		if (res == null)
			return null;

		res.setInstantCompressionEnabled(true);
		return res;
	}

	public static float getMeanFloatValue(TimeSeriesArray array, int startIndex, int length) {
		return getMeanFloatValue(array, startIndex, length, true);
	}

    /**
     * Mean of scalar values in the range, computed in double. Unreliable values are skipped when
     * ignoreMissings is true and make the result NaN otherwise. Example: 1, unreliable, 3 gives 2
     * when ignoring and NaN when not. A range without usable values divides 0 by 0 and gives NaN.
     */
    public static float getMeanFloatValue(TimeSeriesArray array, int startIndex, int length, boolean ignoreMissings) {
        double sum = 0;
        int count = 0;

        int n = startIndex + length;
        for (int i = startIndex; i < n; i++) {
            double value = array.floatValues[i];
            if (array.isValueUnreliable(i)) {
                if(!ignoreMissings)
                    return Float.NaN;
                else
                    continue;
            }
            sum += value;
            count++;
        }
        return (float) sum / count;
    }

	/**
	 * Sum in double, cast to float at the end. With ignoreMissings true, a range of only
	 * unreliable values sums to 0, not NaN.
	 */
	public static float getAccumulatedFloatValue(TimeSeriesArray array, int startIndex, int length, boolean ignoreMissings) {
		double sum = 0;

		int n = startIndex + length;
		for (int i = startIndex; i < n; i++) {
			double value = array.floatValues[i];
            if (array.isValueUnreliable(i)) {
                if(!ignoreMissings)
                    return Float.NaN;
                else
                    continue;
            }
			sum += value;
		}

		return (float) sum;
	}

	/**
	 * Copies one value, scaled by multiplier and shifted by incrementer. For coverages both steps
	 * run when either differs from identity: create builds a new scaled coverage and ADD then
	 * shifts it in place. Example: multiplier 1 with incrementer 2 still multiplies by 1 before
	 * adding 2. Without arithmetic, the source coverage object is passed on.
	 */
	public static void copy(TimeSeriesArray srcArray, int srcIndex, TimeSeriesArray dstArray, int dstIndex, float multiplier, float incrementer) {
		if (dstArray.scalar) {
			float floatValue = srcArray.getValue(srcIndex);
			if (multiplier != 1)
				floatValue *= multiplier;
			if (incrementer != 0)
				floatValue += incrementer;
			dstArray.setValue(dstIndex, floatValue);
		}
		else {
			if (srcArray.type == TimeSeriesArray.Type.RATING_CURVE)
				throw new IllegalStateException("srcArray.type == TimeSeriesArray.Type.RATING_CURVE");
			Coverage coverage = srcArray.getCoverage(srcIndex);
			if (multiplier != 1 || incrementer != 0) {
				coverage = coverage.create(TwoArgFloatMathFunctions.MULTIPLY, coverage, multiplier);
				coverage.put(TwoArgFloatMathFunctions.ADD, coverage, incrementer);
			}

			dstArray.setValue(dstIndex, coverage);
		}
	}

	/**
	 * Plain copy chosen by the destination type, reading the source through its typed getter.
	 */
	public static void copy(TimeSeriesArray srcArray, int srcIndex, TimeSeriesArray dstArray, int dstIndex) {
		switch (dstArray.type) {
			case SCALAR: {
				float floatValue = srcArray.getValue(srcIndex);
				dstArray.setValue(dstIndex, floatValue);
				break;
			}
			case COVERAGE: {
				Coverage coverage = srcArray.getCoverage(srcIndex);
				dstArray.setValue(dstIndex, coverage);
				break;
			}
			case RATING_CURVE: {
				RatingCurve ratingCurve = srcArray.getRatingCurve(srcIndex);
				dstArray.setValue(dstIndex, ratingCurve);
				break;
			}
		}
	}

	/**
	 * Recomputes array's flags by comparing each value with the value at the same time in
	 * originalArray. Positions with flag source 1 in either series keep their flags, and a scalar
	 * flag of 10 is kept as it is. A time absent from originalArray gets flag 8 when the value is
	 * missing and 2 otherwise. A matching time gets the original flag when the values agree, or
	 * otherwise getFlagAfterValueChange of the original flag with the flag source reset to 0.
	 */
	public static void undoValidation(TimeSeriesArray array, TimeSeriesArray originalArray) {
		if (array.shared)
			array.unshare();

		if (array.scalar) {
			float valueResolution = array.getDefaultValueResolution();
			for (int i = 0, m = array.size; i < m; i++) {
				if (array.flagSources != null && array.flagSources[i] == 1)
					continue;
				if (array.flags[i] == 10)// is deleted value
					continue;

				long time = array.times[i];
				int originalIndex = originalArray.indexOfTime(time);
				final float newValue = array.floatValues[i];
				boolean newValueMissing = Float.isNaN(newValue);
				if (originalIndex == -1) {
					if (newValueMissing) {
						assert !array.shared;
						array.flags[i] = 8;
					} else {
						assert !array.shared;
						array.flags[i] = 2;
					}
				} else {
					if (originalArray.flagSources != null && originalArray.flagSources[originalIndex] == 1)
						continue;
					final float oldValue = originalArray.floatValues[originalIndex];
					// Scalar values are compared through MathUtils.equals with the array's default
					// value resolution, not by exact equality.
					if (MathUtils.equals(oldValue, newValue, valueResolution)) {
						assert !array.shared;
						array.flags[i] = originalArray.flags[originalIndex];
					} else {
						assert !array.shared;
						array.flags[i] = TimeSeriesArray.getFlagAfterValueChange(originalArray.flags[originalIndex], newValueMissing);
						if (array.flagSources != null)
							array.flagSources[i] = 0;
					}
				}
			}
		} else {
			// Non-scalar series compare values with equals; two null values at the same time leave
			// the flag unchanged.
			Object[] values = array.type == TimeSeriesArray.Type.COVERAGE ? array.coverageValues : array.ratingCurveValues;
			Object[] originalValues = originalArray.type == TimeSeriesArray.Type.COVERAGE ? originalArray.coverageValues : originalArray.ratingCurveValues;
			for (int i = 0, m = array.size; i < m; i++) {
				if (array.flagSources != null && array.flagSources[i] == 1)
					continue;

				long time = array.times[i];
				int originalIndex = originalArray.indexOfTime(time);
				final Object newValue = values[i];
				boolean newValueMissing = newValue == null;
				if (originalIndex == -1) {
					if (newValueMissing) {
						assert !array.shared;
						array.flags[i] = 8;
					} else {
						assert !array.shared;
						array.flags[i] = 2;
					}
				} else {
					if (originalArray.flagSources != null && originalArray.flagSources[originalIndex] == 1)
						continue;
					final Object oldValue = originalValues[originalIndex];
					if (oldValue != null || newValue != null) {
						if (!newValueMissing && newValue.equals(oldValue)) {
							assert !array.shared;
							array.flags[i] = originalArray.flags[originalIndex];
						} else {
							assert !array.shared;
							array.flags[i] = TimeSeriesArray.getFlagAfterValueChange(originalArray.flags[originalIndex], newValueMissing);
							if (array.flagSources != null)
								array.flagSources[i] = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns NaN if no reliable or doubtful values are found
	 */
	public static float getMinReliableOrDoubtful(TimeSeriesArray array, int pos, int length) {
		int index = indexOfMinReliableOrDoubtful(array, pos, length);
		if (index == -1)
			return Float.NaN;
		// For coverages, the smallest or largest cell of the chosen coverage is returned.
		return array.scalar ? array.floatValues[index] : array.coverageValues[index].getMinValue();
	}

	/**
	 * Returns NaN if no reliable or doubtful values are found
	 */
	public static float getMaxReliableOrDoubtful(TimeSeriesArray array, int pos, int length) {
		int index = indexOfMaxReliableOrDoubtful(array, pos, length);
		if (index == -1)
			return Float.NaN;
		return array.scalar ? array.floatValues[index] : array.coverageValues[index].getMaxValue();
	}

	/**
	 * Returns -1 if no not missing values are found
	 */
	public static int indexOfMinReliableOrDoubtful(TimeSeriesArray array, int pos, int length) {
		// The minimum index sits in the upper 32 bits of the packed long.
		return (int) (indicesOfMinMaxReliableOrDoubtful(array, pos, length) >>> 32);
	}

	/**
	 * Returns -1 if no not missing values are found
	 */
	public static int indexOfMaxReliableOrDoubtful(TimeSeriesArray array, int pos, int length) {
		// The int cast keeps the lower 32 bits; shifting by 0 leaves the long unchanged. Example:
		// packed 0x00000005FFFFFFFF gives 5 from the upper half and -1 from the lower.
		return (int) (indicesOfMinMaxReliableOrDoubtful(array, pos, length) >>> 0);
	}

	/**
	 * Returns 2 indices packed in a long: upper 32 bits is index of minimum value, lower 32 bits is index of maximum value. Return -1 components if no not missing values
	 * are found.
	 */
	public static long indicesOfMinMaxReliableOrDoubtful(TimeSeriesArray array, int pos, int length) {
		if (array.type == TimeSeriesArray.Type.RATING_CURVE)
			throw new IllegalStateException("array.type == TimeSeriesArray.Type.RATING_CURVE");
		array.rangeCheck(pos, length);

		float min = Float.POSITIVE_INFINITY;
		float max = Float.NEGATIVE_INFINITY;
		int minIndex = -1;
		int maxIndex = -1;

		// flag and unreliable cache the last flag seen, so isUnreliable runs only when the flag
		// changes from one element to the next.
		byte flag = (byte) -1;
		boolean unreliable = false;

		byte[] flags = array.flags;
		if (array.scalar) {
			float[] floats = array.floatValues;
			// The scan runs backwards with strict comparisons, so among equal values the highest
			// index wins. Example: values 3, 1, 1 give minimum index 2. NaN fails every comparison
			// and is never chosen.
			for (int i = pos + length - 1; i >= pos; i--) {
				byte newFlag = flags[i];
				if (flag != newFlag) {
					flag = newFlag;
					unreliable = TimeSeriesArray.isUnreliable(flag);
				}
				if (unreliable)
					continue;

				float F = floats[i];
				if (F < min) {
					min = F;
					minIndex = i;
				}
				if (F > max) {
					max = F;
					maxIndex = i;
				}
			}
		} else {
			Coverage[] coverages = array.coverageValues;
			for (int i = pos + length - 1; i >= pos; i--) {
				Coverage coverage = coverages[i];
				if (coverage == null)
					continue;
				byte newFlag = flags[i];
				if (flag != newFlag) {
					flag = newFlag;
					unreliable = TimeSeriesArray.isUnreliable(flag);
				}
				if (unreliable)
					continue;

				// For coverages the minimum and maximum come from different cell statistics, so
				// minIndex and maxIndex can point at different times; null coverages are skipped.
				float F = coverage.getMinValue();
				if (F < min) {
					min = F;
					minIndex = i;
				}
				F = coverage.getMaxValue();
				if (F > max) {
					max = F;
					maxIndex = i;
				}
			}
		}
		// Masking both indices to 32 bits lets -1 survive packing; the halves do not overlap, so
		// adding them works like OR.
		return ((minIndex & 0xFFFFFFFFL) << 32) + (maxIndex & 0xFFFFFFFFL);
	}

	/**
	 * Returns -1 components if no not missing values are found.
	 */
	public static int indexOfMinIncludeUNRELIABLES(TimeSeriesArray array, int pos, int length) {
		return (int) (indicesOfMinMaxIncludeUNRELIABLES(array, pos, length) >>> 32);
	}

	/**
	 * Returns -1 components if no not missing values are found.
	 */
	public static int indexOfMaxIncludeUNRELIABLES(TimeSeriesArray array, int pos, int length) {
		return (int) (indicesOfMinMaxIncludeUNRELIABLES(array, pos, length) >>> 0);
	}

	/**
	 * Returns 2 indices packed in a long: upper 32 bits is index of minimum value, lower 32 bits is index of maximum value. Return -1 components if no not missing values
	 * are found.
	 */
	public static long indicesOfMinMaxIncludeUNRELIABLES(TimeSeriesArray array, int pos, int length) {
		// Same packing and backward scan as indicesOfMinMaxReliableOrDoubtful, without any flag
		// test. Scalar NaN values are still skipped because they fail both comparisons.
		if (array.type == TimeSeriesArray.Type.RATING_CURVE)
			throw new IllegalStateException("array.type == TimeSeriesArray.Type.RATING_CURVE");
		array.rangeCheck(pos, length);

		float min = Float.POSITIVE_INFINITY;
		float max = Float.NEGATIVE_INFINITY;
		int minIndex = -1;
		int maxIndex = -1;

		if (array.scalar) {
			float[] floats = array.floatValues;
			for (int i = pos + length - 1; i >= pos; i--) {
				float F = floats[i];
				if (F < min) {
					min = F;
					minIndex = i;
				}
				if (F > max) {
					max = F;
					maxIndex = i;
				}
			}
		} else {
			Coverage[] coverages = array.coverageValues;
			for (int i = pos + length - 1; i >= pos; i--) {
				Coverage coverage = coverages[i];
				if (coverage == null)
					continue;

				float F = coverage.getMinValue();
				if (F < min) {
					min = F;
					minIndex = i;
				}
				F = coverage.getMaxValue();
				if (F > max) {
					max = F;
					maxIndex = i;
				}
			}
		}
		return ((minIndex & 0xFFFFFFFFL) << 32) + (maxIndex & 0xFFFFFFFFL);
	}

	/**
	 * Returns index of first reliable or doubtful value in given range of this array, or -1 if no reliable or doubtful values
	 */
	public static int indexOfFirstReliableOrDoubtful(TimeSeriesArray array, int pos, int length) {
		// Scans forward with the same flag cache as the min/max search and returns the first
		// position whose flag is not unreliable.
		array.rangeCheck(pos, length);

		byte flag = (byte) -1;
		boolean unreliable = false;

		byte[] flags = array.flags;
		for (int i = pos, n = pos + length; i < n; i++) {
			byte newFlag = flags[i];
			if (flag != newFlag) {
				flag = newFlag;
				unreliable = TimeSeriesArray.isUnreliable(flag);
			}
			if (unreliable)
				continue;

			return i;
		}
		return -1;
	}

	/**
	 * Returns index of last reliable or doubtful value in given range of this array, or -1 if no reliable or doubtful values
	 */
	public static int indexOfLastReliableOfDoubtful(TimeSeriesArray array, int pos, int length) {
		// Backward counterpart of the search above.
		array.rangeCheck(pos, length);

		byte flag = (byte) -1;
		boolean unreliable = false;

		byte[] flags = array.flags;
		for (int i = pos + length - 1; i >= pos; i--) {
			byte newFlag = flags[i];
			if (flag != newFlag) {
				flag = newFlag;
				unreliable = TimeSeriesArray.isUnreliable(flag);
			}
			if (unreliable)
				continue;

			return i;
		}
		return -1;
	}

	/**
	 * Find first value that is not DELETED
	 */
	public static int indexOfFirstNonDeleted(TimeSeriesArray array, int pos, int length) {
		array.rangeCheck(pos, length);

		byte[] flags = array.flags;
		for (int i = pos, n = pos + length; i < n; i++)
			if (flags[i] != 10)
				return i;
		return -1;
	}

	/**
	 * Returns index of last value that is not DELETED
	 */
	public static int indexOfLastNonDeleted(TimeSeriesArray array, int pos, int length) {
		array.rangeCheck(pos, length);

		byte[] flags = array.flags;
		for (int i = pos + length - 1; i >= pos; i--) {
			if (flags[i] == 10)
				continue;
			return i;
		}
		return -1;
	}

	/**
	 * Returns up to searchCount indices of the largest reliable or doubtful values, largest first.
	 * Each found index gets flag 6 for the time being, so the next indexOfMaxReliableOrDoubtful
	 * call passes over it; this requires flag 6 to count as unreliable. The old flags are put back
	 * before returning. Example: values 5, 9, 7 with searchCount 2 give [1, 2]. Fewer usable
	 * values give a shorter array, and each pass rescans the whole range.
	 */
	public static int[] indicesOfLargestReliablesOrDoubtfuls(TimeSeriesArray array, int pos, int length, int searchCount) {
		array.rangeCheck(pos, length);

		int[] res = new int[searchCount];
		byte[] oldFlags = new byte[searchCount];
		int j = 0;
		for (; j < searchCount; j++) {

			int index = indexOfMaxReliableOrDoubtful(array, pos, length);
			if (index == -1)
				break;
			res[j] = index;
			oldFlags[j] = array.flags[index];
			array.flags[index] = 6;
		}

		// restore previous flags
		for (int i = 0; i < j; i++)
			array.flags[res[i]] = oldFlags[i];

		if (j == searchCount)
			return res;
		return IntArrayUtils.resize(res, j);
	}

	/**
	 * Same scheme for the smallest values, smallest first.
	 */
	public static int[] indicesOfSmallestReliablesOrDoubtfuls(TimeSeriesArray array, int pos, int length, int searchCount) {
		array.rangeCheck(pos, length);

		int[] res = new int[searchCount];
		byte[] oldFlags = new byte[searchCount];
		int j = 0;
		for (; j < searchCount; j++) {

			int index = indexOfMinReliableOrDoubtful(array, pos, length);
			if (index == -1)
				break;
			res[j] = index;
			oldFlags[j] = array.flags[index];
			array.flags[index] = 6;
		}

		// restore previous flags
		for (int i = 0; i < j; i++)
			array.flags[res[i]] = oldFlags[i];

		if (j == searchCount)
			return res;
		return IntArrayUtils.resize(res, j);
	}

	/**
	 * Returns number of "pairwise" equal times up to the first pair that differs
	 */
	private static int countEqualTimes(TimeSeriesArray first, int firstPos, TimeSeriesArray second, int secondPos) {
		int res = 0;
		for (int i = firstPos, j = secondPos; i < first.size && j < second.size; i++, j++) {
			if (first.times[i] != second.times[j])
				break;
			res++;
		}
		return res;
	}

	/**
	 * Checks if the two series have exactly the same time points.
	 */
	public static boolean timesEquals(TimeSeriesArray a, TimeSeriesArray b) {
		// Cheap checks run first: identity, size, emptiness, then start and end times. With a
		// shared regular time step, equal size, start and end already fix every time. Element
		// comparison therefore runs only when the steps differ or are irregular.
		if (a == null)
			throw new IllegalArgumentException("a == null");
		if (b == null)
			throw new IllegalArgumentException("b == null");
		if (a == b)
			return true;
		if (a.size != b.size)
			return false;
		if (a.size == 0)
			return true;
		if (a.startTime != b.startTime)
			return false;
		if (a.endTime != b.endTime)
			return false;

		boolean individualTimeCheckRequired = !a.timeStep.equals(b.timeStep) || !a.timeStep.isRegular();

		assert individualTimeCheckRequired || a.size == b.size;

		if (individualTimeCheckRequired && !LongArrayUtils.equals(a.times, 0, a.size, b.times, 0, b.size))
			return false;

		return true;
	}

	/**
	 * Compares the used part of array.times with the whole times argument.
	 */
	public static boolean timesEquals(TimeSeriesArray array, long[] times) {
		return LongArrayUtils.equals(array.times, 0, array.size, times, 0, times.length);
	}

	/**
	 * Split time series into maximum segments with memory limit
	 */
	public static TimeSeriesArray[] ensureMaxByteSize(TimeSeriesArray array, final long maxByteSize) {

		// Splits a series into consecutive sub-arrays whose estimated size stays below
		// maxByteSize. Scalar series count a fixed 13 bytes per value, equal to the per-value
		// overhead added in the non-scalar branch. Example: maxByteSize 1300 allows 100 values per
		// part, so 250 values become parts of 100, 100 and 50. Each part is taken with subArray
		// over the times of its first and last value.
		int size = array.size;
		long[] times = array.times;
		if (array.scalar) {
			int maxLength = (int) (maxByteSize / 13L);
			int count = size / maxLength;
			if (size % maxLength != 0)
				count++;

			// A single part returns the original array itself; an empty series gives count 0 and
			// an empty result array.
			if (count == 1)
				return new TimeSeriesArray[] {array};

			TimeSeriesArray[] res = new TimeSeriesArray[count];

			for (int i = 0; i < count; i++) {
				int start = i * maxLength;
				int end = (i + 1) * maxLength - 1;
				if (end >= size)
					end = size - 1;

				Period p = new Period(times[start], times[end]);
				res[i] = array.subArray(p);
			}
			return res;
		} else {

			Coverage[] coverageValues = array.coverageValues;
			RatingCurve[] ratingCurveValues = array.ratingCurveValues;
			long byteSize = 0;
			ArrayList<TimeSeriesArray> forecasts = null;
			int start = 0;
			// Non-scalar series add the marshalled size of each present coverage or rating curve
			// to the per-value overhead. When the running total reaches maxByteSize, the part is
			// cut before the current value, which then starts the next part. The test i != start
			// keeps at least one value per part, even when that value alone is too large.
			for (int i = 0; i < size; i++) {
				// flag, time and next position overhead per value
				byteSize += 1L;
				byteSize += 8L;
				byteSize += 4L;
				if (coverageValues != null) {
					Coverage coverage = coverageValues[i];
					byteSize += coverage == null ? 0 : coverage.getMarshalledSize();
				} else {
					RatingCurve ratingCurve = ratingCurveValues[i];
					byteSize += ratingCurve == null ? 0 : ratingCurve.getMarshalledSize();
				}

				// measured size greater than or equal max byte size
				if (byteSize >= maxByteSize && i != start) {
					int end = i - 1;
					Period p = new Period(times[start], times[end]);

					if (forecasts == null)
						forecasts = new ArrayList<TimeSeriesArray>(1);
					forecasts.add(array.subArray(p));
					start = i;
					byteSize = 0;
				}
			}
			// No cut was made, so the original array is returned.
			if (start == 0)
				return new TimeSeriesArray[] {array};

			// add last one
			Period p = new Period(times[start], times[size - 1]);
			// The remainder from the last cut to the end forms the final part.
			forecasts.add(array.subArray(p));
			return forecasts.toArray(new TimeSeriesArray[forecasts.size()]);
		}
	}

	/**
	 * Builds a series with the same header and time step that holds one float statistic per
	 * coverage, NaN where the coverage is null. Flags are copied as they are; other per-value
	 * attributes are not.
	 */
	public static TimeSeriesArray createSpatialStatistics(TimeSeriesArray array, StatisticFunction statisticFunction) {

		if (array == null)
			throw new IllegalArgumentException("array == null");

		TimeSeriesArray res = new TimeSeriesArray(array.getHeader(), array.getTimeStep());
		if (array.isEmpty())
			return res;

		// Regular steps get their times from ensurePeriod; irregular ones only reserve capacity
		// and receive their times from the copy below when times are not read-only.
		if (array.getTimeStep().isRegular())
			res.ensurePeriod(array.getPeriod());
		else
			res.ensureCapacity(array.size);

		res.size = array.size;

		if (!res.timesReadOnly)
			LongArrayUtils.arraycopy(array.times, 0, res.times, 0, array.size);

		ByteArrayUtils.arraycopy(array.flags, 0, res.flags, 0, array.size);

		res.startTime = array.startTime;
		res.endTime = array.endTime;

		Coverage[] objectValues = array.coverageValues;
		float[] values = res.floatValues;
		for (int i = 0, n = array.size; i < n; i++) {
			Coverage objectValue = objectValues[i];
			if (objectValue == null)
				values[i] = Float.NaN;
			else
				values[i] = objectValue.getStatisticValue(statisticFunction);
		}
		return res;
	}

	/**
	 * Runs statisticFunction over the segments that exclude unreliable non-missing values. Missing
	 * values and reliable or doubtful ones are passed on, so the function decides how missing
	 * values are handled.
	 */
	public static float getScalarStatistic(TimeSeriesArray array, int startPos, int length, StatisticFunction statisticFunction) {
		ArraySegmentIterator segmentIterator = createReliableOrDoubtfulOrMissingSegmentIterator(array, startPos, length);
		return statisticFunction.calc(array.floatValues, segmentIterator);
	}

	/**
	 * Coverage counterpart over the same segments.
	 */
	public static Coverage getCoverageStatistic(TimeSeriesArray array, int startPos, int length, StatisticFunction statisticFunction) {
		ArraySegmentIterator segmentIterator = createReliableOrDoubtfulOrMissingSegmentIterator(array, startPos, length);
		return statisticFunction.calc(array.coverageValues, segmentIterator);
	}

	/**
	 * Counts runs of doubtful, reliable or missing values in the range by alternating between
	 * searching for the start of such a run and for the next unreliable non-missing value.
	 */
	public static int countDoubtfulReliableOrMissingSections(TimeSeriesArray array, int startPos, int length) {
		int pos = indexOfDoubtfulOrReliableOrMissing(array, startPos, length);
		int nextPos = indexOfUnReliableNonMissing(array, pos, startPos + length - pos);
		if (pos == startPos && nextPos == -1)
			return 0;
		pos = nextPos;
		int res = 1;
		while (nextPos != -1) {
			pos = indexOfDoubtfulOrReliableOrMissing(array, pos, startPos + length - pos);
			if (pos == -1)
				break;
			nextPos = indexOfUnReliableNonMissing(array, pos, startPos + length - pos);
			pos = nextPos;
			res++;
		}
		return res;
	}

	/**
	 * Treats two collections as matching when both are non-null, have the same size and every
	 * header of originalArrays is found in newArrays. Values and times are not compared.
	 */
	public static boolean compare(TimeSeriesArrays originalArrays, TimeSeriesArrays newArrays) {
		if (originalArrays == null || newArrays == null)
			return false;

		if (originalArrays.size() != newArrays.size())
			return false;

		for (int i = 0; i < originalArrays.size(); i++) {
			if (newArrays.get(originalArrays.get(i).getHeader()) == null)
				return false;
		}

		return true;
	}

	/**
	 * First position whose value is present but whose flag is unreliable. With
	 * indexOfDoubtfulOrReliableOrMissing it splits positions into two complementary classes, and
	 * the segment iterators alternate between the two searches.
	 */
	public static int indexOfUnReliableNonMissing(TimeSeriesArray array, int pos, int length) {

		byte[] flags = array.flags;
		if (array.scalar) {
			float[] floatValues = array.floatValues;
			for (int i = pos, n = pos + length; i < n; i++)
				if (!Float.isNaN(floatValues[i]) && TimeSeriesArray.isUnreliable(flags[i]))
					return i;
		} else {
			Object[] values = array.type == TimeSeriesArray.Type.COVERAGE ? array.coverageValues : array.ratingCurveValues;
			for (int i = pos, n = pos + length; i < n; i++)
				if (values[i] != null && TimeSeriesArray.isUnreliable(flags[i]))
					return i;
		}

		return -1;
	}

	/**
	 * First position whose value is missing or whose flag is not unreliable: the complement of the
	 * search above.
	 */
	public static int indexOfDoubtfulOrReliableOrMissing(TimeSeriesArray array, int pos, int length) {

		byte[] flags = array.flags;
		if (array.scalar) {
			float[] floatValues = array.floatValues;
			for (int i = pos, n = pos + length; i < n; i++)
				if (Float.isNaN(floatValues[i]) || !TimeSeriesArray.isUnreliable(flags[i]))
					return i;
		} else {
			Object[] values = array.type == TimeSeriesArray.Type.COVERAGE ? array.coverageValues : array.ratingCurveValues;
			for (int i = pos, n = pos + length; i < n; i++)
				if (values[i] == null || !TimeSeriesArray.isUnreliable(flags[i]))
					return i;
		}

		return -1;
	}

	/**
	 * Serialises float values into bytes in the given byte order through BinaryUtils.
	 */
	public static void copy(TimeSeriesArray src, int srcPos, int srcLength, byte[] dest, int destPos, int destLength, ByteOrder byteOrder) {
		BinaryUtils.copy(src.floatValues, srcPos, srcLength, dest, destPos, destLength, byteOrder);
	}

	/**
	 * Decodes floats from bytes into the destination and sets flags from the result: missing
	 * values get 9 and every other value 0. A NaN missingValue needs its own branch because NaN
	 * never equals itself. A real missingValue, for example -999, is replaced by NaN before
	 * flagging.
	 */
	public static void copy(byte[] src, int srcPos, int srcLength, TimeSeriesArray dstArray, int dstPos, int dstLength, ByteOrder byteOrder,
			float missingValue) {
		if (dstArray.shared)
			dstArray.unshare();
		BinaryUtils.copy(src, srcPos, srcLength, dstArray.floatValues, dstPos, dstLength, byteOrder);
		float[] floatValues = dstArray.floatValues;
		byte[] flags = dstArray.flags;
		if (Float.isNaN(missingValue))
			for (int i = dstPos, n = dstPos + dstLength; i < n; i++) {
				if (Float.isNaN(floatValues[i]))
					flags[i] = 9;
				else
					flags[i] = 0;
			}
		else
			for (int i = dstPos, n = dstPos + dstLength; i < n; i++) {
				if (floatValues[i] == missingValue) {
					floatValues[i] = Float.NaN;
					flags[i] = 9;
				} else
					flags[i] = 0;
			}
	}

	/**
	 * Replace an unreliable value of the destination TimeSeries with the reliable or doubtful value of the source TimeSeries
	 *
	 * @return true when some values were replaced, false otherwise
	 */
	public static boolean replaceUnreliables(TimeSeriesArray srcArray, int srcIndex, TimeSeriesArray dstArray, int dstIndex) {
		// The source value must be usable: reliable or doubtful, or unreliable with flag source 1
		// and a present value, which is treated as manual. Scalar and rating-curve destinations
		// are overwritten only when unreliable in the same sense. An unreliable coverage
		// destination is copied whole, a usable one only gets its NaN cells replaced, and a
		// completely missing source changes nothing. Returns true when something was written.
		if (srcArray.type != dstArray.type)
			throw new IllegalArgumentException("srcArray.type != dstArray.type");
		if (srcArray.size != srcArray.times.length)
			srcArray.rangeCheck(srcIndex);
		if (dstArray.size != dstArray.times.length)
			dstArray.rangeCheck(dstIndex);

		boolean srcUnreliable = TimeSeriesArray.isUnreliable(srcArray.flags[srcIndex]);
		// don't replace manual unreliable values
		if (srcUnreliable && srcArray.flagSources != null && srcArray.flagSources[srcIndex] == 1 && !srcArray.isMissingValue(srcIndex))
			srcUnreliable = false;
		if (srcUnreliable)
			return false;

		boolean dstUnreliable = TimeSeriesArray.isUnreliable(dstArray.flags[dstIndex]);
		// don't replace manual unreliable values
		if (dstUnreliable && dstArray.flagSources != null && dstArray.flagSources[dstIndex] == 1 && !dstArray.isMissingValue(dstIndex))
			dstUnreliable = false;

		if (dstArray.type != TimeSeriesArray.Type.COVERAGE) {
			if (!dstUnreliable)
				return false;

			copyValueFlagComment(srcArray, srcIndex, dstArray, dstIndex);
		}
		else {
			Coverage srcValue = srcArray.coverageValues[srcIndex];
			assert srcValue != null; // srcArray is flagged as reliable
			if (srcValue.isCompletelyMissing())
				return false;
			Coverage dstValue = dstArray.coverageValues[dstIndex];
			assert dstUnreliable || dstValue != null; // dstArray is flagged as reliable

			if (dstUnreliable)
				copyValueFlagComment(srcArray, srcIndex, dstArray, dstIndex);
			else {
				if (!dstValue.containsNaN())
					return false;
				dstValue.put(TwoArgFloatMathFunctions.REPLACE_NAN, dstValue, srcValue);
			}
		}
		return true;
	}

	/**
	 * Looks up the destination time and inserts it when absent before copying.
	 */
	public static void copyValueFlagComment(TimeSeriesArray srcArray, int srcIndex, TimeSeriesArray dstArray, long dstTime) {
		int dstIndex = dstArray.indexOfTime(dstTime);
		if (dstIndex == -1)
			dstIndex = dstArray.insertTime(dstTime);
		copyValueFlagComment(srcArray, srcIndex, dstArray, dstIndex);
	}

	/**
	 * Copies the value, the flag and the optional attributes from one position to another of the
	 * same type. Coverages and rating curves are copied through duplicate(). A coverage whose
	 * geometry differs from a required destination geometry is put into a new value from
	 * dstArray.createValue() instead.
	 */
	public static void copyValueFlagComment(TimeSeriesArray srcArray, int srcIndex, TimeSeriesArray dstArray, int dstIndex) {
		if (srcArray.type != dstArray.type)
			throw new IllegalArgumentException("srcArray.type != dstArray.type");
		if (srcArray.size != srcArray.times.length)
			srcArray.rangeCheck(srcIndex);
		if (dstArray.size != dstArray.times.length)
			dstArray.rangeCheck(dstIndex);

		if (dstArray.shared)
			dstArray.unshare();

		switch (dstArray.type) {
			case SCALAR:
				dstArray.floatValues[dstIndex] = srcArray.floatValues[srcIndex];
				break;
			case COVERAGE: {
				Coverage srcValue = srcArray.coverageValues[srcIndex];
				if (srcValue == null) {
					dstArray.coverageValues[dstIndex] = null;
					break;
				}
				if (dstArray.requiredGeometry != null && !srcValue.getGeometry().equals(dstArray.requiredGeometry)) {
					Coverage value = dstArray.createValue();
					value.put(srcValue);
					dstArray.coverageValues[dstIndex] = value;
					break;
				}
				dstArray.coverageValues[dstIndex] = srcValue.duplicate();
				break;
			}
			case RATING_CURVE: {
				RatingCurve ratingCurve = srcArray.ratingCurveValues[srcIndex];
				ratingCurve = ratingCurve == null ? null : ratingCurve.duplicate();
				dstArray.ratingCurveValues[dstIndex] = ratingCurve;
				break;
			}
		}

		dstArray.flags[dstIndex] = srcArray.flags[srcIndex];
		// Each attribute is written when either side has an array for it, so a destination
		// attribute is overwritten with the source getter's result even when the source has no
		// such array.
		if (srcArray.states != null || dstArray.states != null)
			dstArray.setState(dstIndex, srcArray.getState(srcIndex));
		if (srcArray.outOfDetectionRangeFlags != null || dstArray.outOfDetectionRangeFlags != null)
			dstArray.setOutOfDetectionRange(dstIndex, srcArray.getOutOfDetectionRangeFlag(srcIndex));
		if (srcArray.valueSources != null || dstArray.valueSources != null)
			dstArray.setValueSource(dstIndex, srcArray.getValueSource(srcIndex));
		if (srcArray.flagSources != null || dstArray.flagSources != null)
			dstArray.setFlagSource(dstIndex, srcArray.getFlagSource(srcIndex));
		if (srcArray.comments != null || dstArray.comments != null)
			dstArray.setComment(dstIndex, srcArray.getComment(srcIndex));
	}

	/**
	 * Writes a constant into the unreliable positions of the range; manual unreliable positions
	 * with a present value are left alone. Scalars become value with flag 2. A null coverage is
	 * created from valueDefinition, filled with value and flagged 2. A usable coverage with a
	 * non-NaN maximum only has its NaN cells replaced, and other coverages are filled with value
	 * entirely. Those two coverage cases keep their flags. A NaN constant or an empty range
	 * changes nothing.
	 */
	public static boolean replaceUnreliables(TimeSeriesArray array, int pos, int length, float value, Geometry valueDefinition) {
		if (array.type == TimeSeriesArray.Type.RATING_CURVE)
			throw new IllegalStateException("array.type == TimeSeriesArray.Type.RATING_CURVE");
		array.rangeCheck(pos, length);

		if (length == 0) // nothing to do
			return false;

		if (Float.isNaN(value))
			return false;

		if (array.shared)
			array.unshare();

		byte[] flags = array.flags;
		boolean res = false;
		if (array.scalar) {
			float[] floatValues = array.floatValues;
			for (int i = pos, n = pos + length; i < n; i++) {
				boolean dstUnreliable = TimeSeriesArray.isUnreliable(flags[i]);
				// don't replace manual unreliable values
				if (dstUnreliable && array.flagSources != null && array.flagSources[i] == 1 && !array.isMissingValue(i))
					dstUnreliable = false;
				if (dstUnreliable) {
					floatValues[i] = value;
					flags[i] = 2;
					res = true;
				}
			}
		} else {
			Coverage[] objectValues = array.coverageValues;
			for (int i = pos, n = pos + length; i < n; i++) {
				boolean dstUnreliable = TimeSeriesArray.isUnreliable(flags[i]);
				// don't replace manual unreliable values
				if (dstUnreliable && array.flagSources != null && array.flagSources[i] == 1 && !array.isMissingValue(i))
					dstUnreliable = false;

				// Reliable coverages without NaN cells are skipped; the rest are written.
				Coverage arrayValue = objectValues[i];
				if (!dstUnreliable && !arrayValue.containsNaN())
					continue;

				if (arrayValue == null) {
					arrayValue = array.createValue(valueDefinition);
					arrayValue.put(value);
					objectValues[i] = arrayValue;
					flags[i] = 2;
				} else if (!dstUnreliable && !Float.isNaN(arrayValue.getMaxValue()))
					arrayValue.put(TwoArgFloatMathFunctions.REPLACE_NAN, arrayValue, value);
				else
					arrayValue.put(value);
				res = true;
			}
		}
		return res;
	}

	/**
	 * Replace values outside season with missing values
	 */
	public static boolean replaceOutOfSeasonWithMissings(TimeSeriesArray array, int pos, int length, Season season) {
		// Values at times outside the season become missing with flag 8, and the result is true
		// when at least one value changed. Season.ALL_YEAR returns at once.
		if (array.size != array.times.length) {
			array.rangeCheck(pos);
			array.rangeCheck(pos + length - 1);
		}

		if (season == Season.ALL_YEAR) // nothing to do
			return false;

		if (array.shared)
			array.unshare();

		byte[] flags = array.flags;
		boolean res = false;
		long[] times = array.times;
		if (array.scalar) {
			float[] floatValues = array.floatValues;
			for (int i = pos, n = pos + length; i < n; i++) {
				if (!season.contains(times[i])) {
					floatValues[i] = Float.NaN;
					flags[i] = 8;
					res = true;
				}
			}
		} else {
			Object[] objectValues = array.type == TimeSeriesArray.Type.COVERAGE ? array.coverageValues : array.ratingCurveValues;
			for (int i = pos, n = pos + length; i < n; i++) {
				if (!season.contains(times[i])) {
					objectValues[i] = null;
					flags[i] = 8;
					res = true;
				}
			}
		}
		return res;
	}

	/**
	 * Collects each segment as a closed period from the time of its first position to the time of
	 * its last. Example: segment (3, 2) gives times[3] to times[4].
	 */
	public static Period[] getSegmentPeriods(TimeSeriesArray array, ArraySegmentIterator iterator) {
		if (array == null)
			throw new IllegalArgumentException("array == null");

		ArrayList<Period> res = new ArrayList<Period>();
		long[] times = array.times;
		int pos;
		while ((pos = iterator.next()) != -1) {
			Period period = new Period(times[pos], times[pos + iterator.length() - 1]);
			res.add(period);
		}
		return res.toArray(new Period[res.size()]);
	}

	/**
	 * Hands each segment to the filler and returns true when any call reported a change. The
	 * iterator computes its next segment only after the filler has run. The flag-based iterators
	 * in this class search on from pos + length, so changes inside a filled segment do not move
	 * later segments.
	 */
	public static boolean fill(TimeSeriesArray array, ArraySegmentIterator segmentIterator, TimeSeriesArrayFiller filler) {
		if (array == null)
			throw new IllegalArgumentException("array == null");
		boolean res = false;
		while (true) {
			int pos = segmentIterator.next();
			if (pos == -1)
				break;
			res |= filler.fill(array, pos, segmentIterator.length());
		}
		return res;
	}

	/**
	 * Segments within [pos, pos + length) that contain no unreliable non-missing value. Example on
	 * R U M R U, where U is unreliable with a value and M is missing: segments (0, 1) and (2, 2).
	 */
	public static ArraySegmentIterator createReliableOrDoubtfulOrMissingSegmentIterator(final TimeSeriesArray array, final int pos, final int length) {
		if (length == 0)
			return ArraySegmentIterator.EMPTY;
		return new ArraySegmentIterator() {
			int currentPos = pos;
			int currentLength = 0;

			public int next() {
				if (currentPos == -1)
					return -1;
				// Each call resumes right after the previous segment, and both searches are
				// limited to the caller's window.
				currentPos = indexOfDoubtfulOrReliableOrMissing(array, currentPos + currentLength, pos + length - currentPos - currentLength);
				if (currentPos == -1)
					return -1;
				int nextPos = indexOfUnReliableNonMissing(array, currentPos, pos + length - currentPos);
				if (nextPos == -1) {
					currentLength = pos + length - currentPos;
					int res = currentPos;
					currentPos = -1;
					return res;
				}
				currentLength = nextPos - currentPos;
				return currentPos;
			}

			public int length() {
				return currentLength;
			}
		};
	}

	/**
	 * Segments of consecutive values inside range that contain no unreliable non-missing value. A
	 * segment ends at the first out-of-range value and is cut earlier at an unreliable non-missing
	 * value. The next search resumes from the cut and first skips unusable values. Only
	 * floatValues are examined.
	 */
	public static ArraySegmentIterator createRangeSegmentIterator(final TimeSeriesArray array, final FloatRange range) {
		// get start index of a reliable or doubtful value
		int validValuePos = indexOfDoubtfulOrReliableOrMissing(array, 0, array.size);

		// get start index of first value within range
		final int startPos = range.indexOfInRange(array.floatValues, validValuePos, array.size - validValuePos);
		if (startPos == -1)
			return ArraySegmentIterator.EMPTY;

		return new ArraySegmentIterator() {
			int currentPos = startPos;
			int currentLength = 0;

			public int next() {
				// make sure next(), length() do not break when called inappropriately
				if (currentLength != 0) {
					if (currentPos == -1)
						return -1;
					if (currentPos + currentLength == array.size)
						return -1;

					// find next start index of another valid value
					currentPos = indexOfDoubtfulOrReliableOrMissing(array, currentPos + currentLength, array.size - currentPos - currentLength);
					if (currentPos == -1)
						return -1;

					// find next start index of value within range
					currentPos = range.indexOfInRange(array.floatValues, currentPos, array.size - currentPos);
					if (currentPos == -1)
						return -1;
				}

				// currentPos is start index over which we then search for an end index of values in range
				int outOfRangePos = range.indexOfOutOfRange(array.floatValues, currentPos, array.size - currentPos);
				// Without an out-of-range value, the segment runs to the end of the array.
				currentLength = outOfRangePos == -1 ? array.size - currentPos : outOfRangePos - currentPos;

				int invalidValuePos = indexOfUnReliableNonMissing(array, currentPos, currentLength);
				if (invalidValuePos != -1)
					currentLength = invalidValuePos - currentPos;
				return currentPos;
			}

			public int length() {
				return currentLength;
			}
		};
	}

	/**
	 * Modifies values/flags of TimeSeries to doubtful for given section iterator, returns false when no values were changed, this is the case when values are all ready
	 * doubtful/unreliable/missing
	 */
	public static boolean markReliableValuesDoubtful(TimeSeriesArray array, ArraySegmentIterator iterator) {
		// Turns reliable flags in the iterated segments into their getDoubtFulFlag counterpart and
		// leaves every other flag alone.
		if (array.shared)
			array.unshare();
		byte[] flags = array.flags;
		boolean res = false;
		int pos;
		while ((pos = iterator.next()) != -1) {
			for (int i = pos, n = pos + iterator.length(); i < n; i++) {
				byte flag = flags[i];
				if (TimeSeriesArray.isReliable(flag)) {
					flags[i] = TimeSeriesArray.getDoubtFulFlag(flag);
					res = true;
				}
			}
		}
		return res;
	}

	/**
	 * Marks values unreliable(doubtful) for given section iterator, returns false when no values were changed, this is the case when values are all ready
	 * doubtful/unreliable
	 */
	public static boolean markValuesUnreliable(TimeSeriesArray array, ArraySegmentIterator iterator) {
		// Applies getDoubtFulFlag to every flag that is not unreliable, so doubtful flags go
		// through it too, whereas markReliableValuesDoubtful touches reliable flags only.
		if (array.shared)
			array.unshare();
		byte[] flags = array.flags;
		boolean res = false;
		int pos;
		while ((pos = iterator.next()) != -1) {
			for (int i = pos, n = pos + iterator.length(); i < n; i++) {
				byte flag = flags[i];
				if (!TimeSeriesArray.isUnreliable(flag)) {
					flags[i] = TimeSeriesArray.getDoubtFulFlag(flag);
					res = true;
				}
			}
		}
		return res;
	}

	/**
	 * Combines scalar series into one coverage series. For each time in the union of all times,
	 * the coverage holds one value per input series in input order, NaN where that series lacks
	 * the time. The geometry is therefore expected to have as many cells as there are input
	 * series. The common time step is used, or IrregularTimeStep.INSTANCE when there is none.
	 */
	public static TimeSeriesArray toCoveragesFromScalars(TimeSeriesArrays timeSeriesArrays, Geometry geometry) throws InterruptedException {
		if (timeSeriesArrays == null)
			throw new IllegalArgumentException("timeSeriesArrays == null");
		if (geometry == null)
			throw new IllegalArgumentException("geometry == null");
		if (timeSeriesArrays.containsCoverages())
			throw new IllegalArgumentException("timeSeriesArrays.containsCoverages()");

		long[] times = timeSeriesArrays.toAllTimesArray();
		TimeStep timeStep = timeSeriesArrays.getCommonTimeStep();
		if (timeStep == null)
			timeStep = IrregularTimeStep.INSTANCE;
		TimeSeriesArray res = new TimeSeriesArray(TimeSeriesArray.Type.COVERAGE, TimeSeriesHeader.NONE, timeStep, times.length);
		float[] values = new float[timeSeriesArrays.size()];
		for (int i = 0; i < times.length; i++) {
			// Checks for thread interruption once per time, so a long merge can stop with
			// InterruptedException.
			ThreadUtils.checkInterrupted();
			long time = times[i];
			for (int j = 0; j < values.length; j++) {
				TimeSeriesArray array = timeSeriesArrays.get(j);
				int index = array.indexOfTime(time);
				if (index == -1)
					values[j] = Float.NaN;
				else
					values[j] = array.getValue(index);
			}
			Coverage value = new Coverage(geometry, values, Float.NaN);
			res.putValue(time, value);
		}
		// The forecast time becomes the latest one among the inputs.
		res.setForecastTime(getLatestForecastTime(timeSeriesArrays));
		return res;
	}

	/**
	 * Latest forecast time among the arrays; an empty collection returns Long.MIN_VALUE.
	 */
	public static long getLatestForecastTime(TimeSeriesArrays timeSeriesArrays) {
		if (timeSeriesArrays == null)
			throw new IllegalArgumentException("timeSeriesArrays == null");

		assert !timeSeriesArrays.isEmpty();
		long res = Long.MIN_VALUE;
		for (int i = 0, n = timeSeriesArrays.size(); i < n; i++) {
			TimeSeriesArray array = timeSeriesArrays.get(i);
			if (array.getForecastTime() >= res)
				res = array.getForecastTime();
		}
		return res;
	}

	/**
	 * Moves one time of an irregular series. The new time must stay strictly between its
	 * neighbours so the times remain ascending. Example: times 10, 20, 30 let index 1 move
	 * anywhere in (10, 30). startTime and endTime are refreshed because index 0 or the last index
	 * may have changed.
	 */
	public static void setTime(TimeSeriesArray array, int index, long newTime) {

		if (array.timeStep.isRegular())
			throw new IllegalArgumentException("array.timeStep.isRegular()");
		if (index > 0 && newTime <= array.getTime(index - 1))
			throw new IllegalArgumentException("index > 0 && newTime <= array.getTime(index + 1)");
		if (index < array.size - 1 && newTime >= array.getTime(index + 1))
			throw new IllegalArgumentException("index < array.size -1 && newTime >= array.getTime(index + 1)");
		assert !array.timesReadOnly;
		if (array.shared)
			array.unshare();
		array.times[index] = newTime;
		array.startTime = array.times[0];
		array.endTime = array.times[array.size - 1];
	}

	/**
	 * Converts each non-original flag with toOriginal, passing whether the value at that position
	 * is missing.
	 */
	public static void flagValuesAsOriginal(TimeSeriesArray array, int pos, int length) {
		byte[] flags = array.flags;
		if (array.scalar) {
			float[] floatValues = array.floatValues;
			for (int i = pos, n = pos + length; i < n; i++) {
				byte flag = flags[i];
				if (!TimeSeriesArray.isOriginal(flag))
					flags[i] = TimeSeriesArray.toOriginal(flag, Float.isNaN(floatValues[i]));
			}
		} else {
			Object[] values = array.type == TimeSeriesArray.Type.COVERAGE ? array.coverageValues : array.ratingCurveValues;
			for (int i = pos, n = pos + length; i < n; i++) {
				byte flag = flags[i];
				if (!TimeSeriesArray.isOriginal(flag))
					flags[i] = TimeSeriesArray.toOriginal(flag, values[i] == null);
			}
		}
	}

	/**
	 * Merges an existing series into a new one over their common times, writing into newArray. A
	 * completed-missing new value takes the existing value, flag and attributes. An automatic new
	 * value gives way to a manual, corrected, present existing value. Otherwise the values are
	 * compared within the existing resolution, and equal values keep an existing manual flag.
	 * Positions where the new flag is 10 are left alone. Returns true when a present value whose
	 * existing and new flags are both original now differs.
	 */
	public static boolean preserveValuesAndManualFlags(final TimeSeriesArray newArray, final TimeSeriesArray existingArray) {
		// check arguments
		if (newArray == null)
			throw new IllegalArgumentException("newArray == null");
		if (existingArray == null)
			throw new IllegalArgumentException("existingArray == null");
		if (!newArray.timeStep.equals(existingArray.timeStep))
			throw new IllegalArgumentException("Time steps should be equal " + newArray.timeStep + ' ' + existingArray.timeStep);
		if (newArray == existingArray)
			throw new IllegalArgumentException("newArray == existingArray");

		// Both series must have values. The overlap is taken in existingArray indices between the
		// new series' start and end times.
		if (newArray.size == 0 || existingArray.size == 0)
			return false;

		int startIndex = existingArray.firstIndexAfterOrAtTime(newArray.getStartTime());
		int endIndex = existingArray.lastIndexBeforeOrAtTime(newArray.getEndTime());
		if (endIndex < startIndex)// no overlap
			return false;

		// get existing array info
		final float[] existingFloatValues = existingArray.floatValues;
		final Object[] existingObjectValues = existingArray.type == TimeSeriesArray.Type.COVERAGE ? existingArray.coverageValues : existingArray.ratingCurveValues;
		final byte[] existingFlags = existingArray.flags;
		byte[] existingValueSources = existingArray.valueSources;
		byte[] existingFlagSources = existingArray.flagSources;
		byte[] existingStates = existingArray.states;
		byte[] existingOutOfDetectionRangeFlags = existingArray.outOfDetectionRangeFlags;
		int[] existingCommentByteIndices = existingArray.comments;

		// When the existing series has neither comments nor value sources and its overlap is
		// completely missing, there is nothing to carry over.
		if (existingCommentByteIndices == null && existingValueSources == null) { // nothing to preserve
			if (existingArray.containsOnlyCompletedMissing(startIndex, endIndex - startIndex + 1))
				return false;
		}

		// get result array info
		final float[] newFloatValues = newArray.floatValues;
		final Object[] newObjectValues = newArray.type == TimeSeriesArray.Type.COVERAGE ? newArray.coverageValues : newArray.ratingCurveValues;
		final byte[] newFlags = newArray.flags;
		byte[] newFlagSources = newArray.flagSources;
		byte[] newValueSources = newArray.valueSources;
		byte[] newStates = newArray.states;
		byte[] newOutOfDetectionRangeFlags = newArray.outOfDetectionRangeFlags;

		// merge result and existing array
		boolean scalar = newArray.scalar;
		boolean res = false;
		// Iterates the existing times in the overlap; times without a match in newArray are
		// skipped.
		for (int i = startIndex; i <= endIndex; i++) {
			long time = existingArray.times[i];
			int index = newArray.indexOfTime(time);
			if (index == -1)// no match
				continue;

			byte newFlag = newFlags[index];

			if (newFlag == 10)// dont overwrite deleted values
				continue;

			boolean newValueManual = newValueSources != null && newValueSources[index] == 1;

			// Facts about the existing value at this position: whether it is missing, whether it
			// is corrected, and whether it is manual-corrected-and-present, which means value
			// source 1, a corrected flag and a present value.
			boolean existingValueMissing = scalar ? Float.isNaN(existingFloatValues[i]) : existingObjectValues[i] == null;
			byte existingFlag = existingFlags[i];
			boolean existingValueCorrected = TimeSeriesArray.isCorrected(existingFlag);
			boolean existingValueManualCorrectedAndNotMissing = existingValueSources != null && existingValueSources[i] == 1 && existingValueCorrected
					&& !existingValueMissing;

			// replace result array value with previous value and manual flag when merged array value is completed missing
			// so now check missings before manual preservation
			final boolean valueEquals;
			// Completed missing here means flag 8 together with a NaN or null value.
			final boolean newValueCompletedMissing = newFlag == 8 && (scalar ? Float.isNaN(newFloatValues[index]) : newObjectValues[index] == null);
			if (newValueCompletedMissing) {
				if (scalar)
					newFloatValues[index] = existingFloatValues[i];
				else
					newObjectValues[index] = existingObjectValues[i];
				newFlags[index] = existingFlag;
				if (existingValueSources != null) {
					if (newValueSources == null) {
						// Attribute arrays are created on newArray at full capacity the first time
						// they are needed, and the local variable is updated, so later positions
						// write into the same array.
						newValueSources = new byte[newArray.capacity];
						newArray.valueSources = newValueSources;
					}
					newValueSources[index] = existingValueSources[i];
				}
				if (existingFlagSources != null) {
					if (newFlagSources == null) {
						newFlagSources = new byte[newArray.capacity];
						newArray.flagSources = newFlagSources;
					}
					newFlagSources[index] = existingFlagSources[i];
				}
				if (existingStates != null) {
					if (newStates == null) {
						newStates = new byte[newArray.capacity];
						newArray.states = newStates;
					}
					newStates[index] = existingStates[i];
				}
				if (existingOutOfDetectionRangeFlags != null) {
					if (newOutOfDetectionRangeFlags == null) {
						newOutOfDetectionRangeFlags = new byte[newArray.capacity];
						newArray.outOfDetectionRangeFlags = newOutOfDetectionRangeFlags;
					}
					newOutOfDetectionRangeFlags[index] = existingOutOfDetectionRangeFlags[i];
				}
				if (existingCommentByteIndices != null)
					newArray.setComment(index, existingArray.getComment(i));
				valueEquals = false;
			}
			// new value is auto and existing value manual, keep manual value
			else if (!newValueManual && existingValueManualCorrectedAndNotMissing) {
				// Keeps the existing manual value and flag, records value source 1 and counts the
				// values as equal, so the flag-source rule below can also keep a manual flag.
				if (scalar)
					newFloatValues[index] = existingFloatValues[i];
				else
					newObjectValues[index] = existingObjectValues[i];
				newFlags[index] = existingFlag;
				if (newValueSources == null) {
					newValueSources = new byte[newArray.capacity];
					newArray.valueSources = newValueSources;
				}
				newValueSources[index] = 1;
				valueEquals = true;
			}
			// compare value
			else
				valueEquals = TimeSeriesArray.valueEquals(newArray, index, existingArray, i, existingArray.defaultValueResolution);

			// track when we have modified a non missing, completely original value
			if (!valueEquals && !existingValueMissing && TimeSeriesArray.isOriginal(existingFlag) && TimeSeriesArray.isOriginal(newFlag))
				res = true;

			// values are equal and existing array has manual flag, keep manual
			if (valueEquals && existingFlagSources != null && existingFlagSources[i] == 1) {
				// Equal values whose existing flag source is 1 keep the existing flag and get flag
				// source 1.
				newFlags[index] = existingFlag;
				if (newFlagSources == null) {
					newFlagSources = new byte[newArray.capacity];
					newArray.flagSources = newFlagSources;
				}
				newFlagSources[index] = 1;
				continue;
			}
		}

		// return true if there are completely original values that are now modified
		return res;
	}

	/**
	 * returns period of values changed in newArray compared to originalArray, time steps should be compatible, values should be in allowed resolution
	 *
	 * @return the period of changes
	 */
	public static Period getChangesToNonMissingValues(TimeSeriesArray newArray, TimeSeriesArray originalArray, int[] valueCount) {
		// Returns the period from the first to the last time at which both series hold a present
		// value and the values differ beyond originalArray's default resolution. valueCount[0],
		// when given, receives the number of such positions. New positions with flag 8 and a
		// missing value, times absent from originalArray, and missing original values are skipped.
		// Returns Period.NEVER for an empty original or when nothing differs.
		if (originalArray.size() < 1)
			return Period.NEVER;

		float valueResolution = originalArray.getDefaultValueResolution();
		int startIndex = -1;
		int endIndex = -1;
		int modifiedValuesCount = 0;
		byte[] flags = newArray.flags;
		for (int i = 0, n = newArray.size(); i < n; i++) {
			// skip missings
			if (flags[i] == 8 && newArray.isMissingValue(i))
				continue;

			// match with original
			int index = originalArray.indexOfTime(newArray.getTime(i));
			if (index == -1)
				continue;

			// skip original missings
			if (originalArray.isMissingValue(index))
				continue;

			// from here on newArray and originalArray values are non missing at timestamp
			boolean valuesEqual = TimeSeriesArray.valueEquals(newArray, i, originalArray, index, valueResolution);
			if (!valuesEqual) {
				if (startIndex == -1)
					startIndex = i;
				endIndex = i;
				modifiedValuesCount++;
			}
		}

		// return value count as result too
		if (valueCount != null) {
			valueCount[0] = modifiedValuesCount;
		}

		if (startIndex == -1)
			return Period.NEVER;
		return new Period(newArray.getTime(startIndex), newArray.getTime(endIndex));
	}

	/**
	 * returns period of values changed in newArray compared to originalArray, time steps should be compatible, values should be in allowed resolution.
	 *
	 * @return the period of changes
	 */
	public static Period getChangedPeriod(TimeSeriesArray newArray, TimeSeriesArray originalArray) {
		// Period spanning every changed or added time of newArray compared with originalArray. The
		// loop runs over newArray only, so a time present only in originalArray does not widen the
		// period. Example: changes at the second and fifth times of newArray give the period
		// between those two times.
		if (newArray == null)
			throw new IllegalArgumentException("newArray == null");

		if (originalArray == null)
			throw new IllegalArgumentException("originalArray == null");

		if (originalArray.isEmpty() && newArray.isEmpty())
			return Period.NEVER;

		float valueResolution = originalArray.getDefaultValueResolution();
		int startIndex = -1;
		int endIndex = -1;
		for (int i = 0, n = newArray.size(); i < n; i++) {
			boolean valueAdded = false;
			int index = originalArray.indexOfTime(newArray.getTime(i));
			if (index == -1)
				valueAdded = true;

			// compare value
			if (valueAdded || !TimeSeriesArray.valueEquals(newArray, i, originalArray, index, valueResolution)) {
				if (startIndex == -1)
					startIndex = i;
				endIndex = i;
			}
		}
		if (startIndex == -1)
			return Period.NEVER;
		return new Period(newArray.getTime(startIndex), newArray.getTime(endIndex));
	}

	/**
	 * returns array of periods of values changed in newArray compared to originalArray
	 *
	 * @return the period of changes
	 */
	public static Period[] getChangedPeriods(TimeSeriesArray newArray, TimeSeriesArray originalArray) {
		// Returns each run of consecutive changed or added times of newArray as its own period.
		// Example: changed, changed, equal, changed, changed over t0..t4 give [t0, t1] and [t3,
		// t4]. The resolution comes from newArray here, whereas getChangedPeriod uses
		// originalArray's.
		if (newArray == null)
			throw new IllegalArgumentException("newArray == null");

		if (originalArray == null)
			throw new IllegalArgumentException("originalArray == null");

		if (originalArray.isEmpty() && newArray.isEmpty())
			return new Period[0];

		float valueResolution = newArray.getDefaultValueResolution();
		long startTime = Long.MIN_VALUE;
		ArrayList<Period> changedPeriods = new ArrayList<Period>();
		// startTime holds Long.MIN_VALUE while no run is open.
		for (int i = 0, n = newArray.size(); i < n; i++) {
			int index = originalArray.indexOfTime(newArray.getTime(i));
			// compare value
			boolean valueChanged = index == -1 || !TimeSeriesArray.valueEquals(newArray, i, originalArray, index, valueResolution);
			long time = newArray.getTime(i);

			// start of subsequence of changed values
			if (startTime == Long.MIN_VALUE && valueChanged) {
				startTime = time;
			}
			// end subsequence, create a new period entry
			else if (startTime != Long.MIN_VALUE && !valueChanged) {
				long endTime = newArray.getTime(i - 1);
				Period period = new Period(startTime, endTime);
				changedPeriods.add(period);
				startTime = Long.MIN_VALUE;
			}
		}

		// end the last subsequence
		if (startTime != Long.MIN_VALUE) {
			// A run still open after the loop ends at newArray's end time.
			Period period = new Period(startTime, newArray.getEndTime());
			changedPeriods.add(period);
		}

		return changedPeriods.toArray(new Period[changedPeriods.size()]);
	}

	/**
	 * With ignoreMissings false, the array is sorted in place and returned. With it true, the
	 * input stays untouched: present values with their times and attributes are copied into a new
	 * series and sorted there, and a copy of that series is returned.
	 */
	public static TimeSeriesArray sortValues(TimeSeriesArray array, boolean isAscending, boolean ignoreMissings) {
		if (!ignoreMissings)
			sortValues(array, isAscending);
		else {
			int newSize = array.countNoneMissingValues();
			float[] res = new float[newSize];
			long[] resTime = new long[newSize];
			int k = 0;
			for (int i = 0, n = array.size(); i < n; i++) {
				float value = array.getValue(i);
				if (!Float.isNaN(value)) {
					res[k] = value;
					resTime[k++] = array.getTime(i);
				}
			}
			// putOriginal sets each value first; the flag and attributes are then overwritten from
			// the source position at the same time.
			TimeSeriesArray resArray = new TimeSeriesArray(array.getHeader());
			for (int i = 0; i < res.length; i++) {
				resArray.putOriginal(resTime[i], res[i]);
				int copyIndex = array.indexOfTime(resTime[i]);
				int currentIndex = resArray.indexOfTime(resTime[i]);

				if (copyIndex > -1) {
					resArray.setFlag(currentIndex, array.getFlag(copyIndex));
					resArray.setState(currentIndex, array.getState(copyIndex));
					resArray.setOutOfDetectionRange(currentIndex, array.getOutOfDetectionRangeFlag(copyIndex));
					resArray.setValueSource(currentIndex, array.getValueSource(copyIndex));
					resArray.setFlagSource(currentIndex, array.getFlagSource(copyIndex));
					String comment = array.getComment(copyIndex);
					if (comment == null)
						resArray.clearComment(currentIndex);
					else
						resArray.setComment(currentIndex, comment);
				}
			}

			sortValues(resArray, isAscending);
			array = new TimeSeriesArray(resArray);
		}
		return array;
	}

	/**
	 * A value with its index, ordered by value. Helper class used for sorting
	 */
	private static class ValueAndIndexPair implements Comparable<ValueAndIndexPair> {
		private final float value;
		private final int index;

		private ValueAndIndexPair(float value, int index) {
			this.value = value;
			this.index = index;
		}

		/**
		 * Arrays.sort on objects is stable, so equal values keep their earlier order, also under
		 * Collections.reverseOrder.
		 */
		public int compareTo(ValueAndIndexPair other) {
			if (this.value < other.value) {
				return -1;
			} else if (this.value > other.value) {
				return 1;
			} else {
				return 0;
			}
		}

		public int getIndex() {
			return this.index;
		}
	}

	/**
	 * Sorts the values in the time series. It does not change the times, just the values.
	 */
	public static void sortValues(TimeSeriesArray array, boolean isAscending) {
		// Sorts values in place and leaves the times where they are. Missing values are first
		// swapped to the tail with their flags and attributes. The present values at indices 0 to
		// nonMissingIndex are then sorted and written back with their attributes. Example: 5,
		// missing, 2 ascending becomes 5, 2, missing after the swap and 2, 5, missing after
		// sorting.
		if (array == null || array.isEmpty())
			return;

		if (array.shared)
			array.unshare();

		int nonMissingIndex = array.size() - 1;
		// Two pointers: the first missing index from the left is swapped with the last present
		// index from the right until they meet, leaving nonMissingIndex on the last present
		// position.
		for (int missingIndex = 0; missingIndex < nonMissingIndex; missingIndex++, nonMissingIndex--) {
			missingIndex = array.indexOfMissing(missingIndex);
			nonMissingIndex = array.lastIndexOfNonMissing(nonMissingIndex);
			if (missingIndex > nonMissingIndex || missingIndex == -1 || nonMissingIndex == -1)
				break;
			swapValuesAndFlags(array, missingIndex, nonMissingIndex);
		}

		// missing values are at last index upto other non missing index
		if (nonMissingIndex <= 0)
			return;

		// Fewer than two present values need no sorting. The pairs record each present value with
		// its position so its flag and attributes can follow it.
		ValueAndIndexPair[] valuesAndIndices = new ValueAndIndexPair[nonMissingIndex + 1];
		for (int index = 0; index <= nonMissingIndex; index++) {
			valuesAndIndices[index] = new ValueAndIndexPair(array.getValue(index), index);
		}

		Arrays.sort(valuesAndIndices, isAscending ? null : Collections.reverseOrder());
		// Values and attributes are read from a duplicate, so writes made earlier in the loop do
		// not change what later positions read.
		TimeSeriesArray copiedArray = array.duplicate();
		for (int index = 0; index <= nonMissingIndex; index++) {
			int copyIndex = valuesAndIndices[index].getIndex();
			array.setValue(index, copiedArray.getValue(copyIndex));
			array.setFlag(index, copiedArray.getFlag(copyIndex));
			array.setState(index, copiedArray.getState(copyIndex));
			array.setOutOfDetectionRange(index, copiedArray.getOutOfDetectionRangeFlag(copyIndex));
			array.setValueSource(index, copiedArray.getValueSource(copyIndex));
			array.setFlagSource(index, copiedArray.getFlagSource(copyIndex));
			String comment = copiedArray.getComment(copyIndex);
			if (comment == null)
				array.clearComment(index);
			else
				array.setComment(index, comment);
		}
	}

	/**
	 * Swap the values and flags at the given indices
	 */
	private static void swapValuesAndFlags(TimeSeriesArray array, int firstIndex, int secondIndex) {
		// Swaps the float values, every per-value byte attribute and the comment indices of the
		// two positions.
		swapFloatValues(array.floatValues, firstIndex, secondIndex);
		swapByteValues(array.flags, firstIndex, secondIndex);
		swapByteValues(array.states, firstIndex, secondIndex);
		swapByteValues(array.outOfDetectionRangeFlags, firstIndex, secondIndex);
		swapByteValues(array.valueSources, firstIndex, secondIndex);
		swapByteValues(array.flagSources, firstIndex, secondIndex);
		if (array.comments != null) {
			int comment = array.comments[firstIndex];
			array.comments[firstIndex] = array.comments[secondIndex];
			array.comments[secondIndex] = comment;
		}
	}

	/**
	 * Swap two bytes in the given byteArray by the given indices
	 */
	private static void swapByteValues(byte[] byteArray, int firstIndex, int secondIndex) {
		// A null attribute array, or one too short for either index, is left as it is.
		if (byteArray != null && byteArray.length > Math.max(firstIndex, secondIndex)) {
			byte value = byteArray[firstIndex];
			byteArray[firstIndex] = byteArray[secondIndex];
			byteArray[secondIndex] = value;
		}
	}

	/**
	 * Swap two floats in the given floatArray by the given indices
	 */
	private static void swapFloatValues(float[] floatArray, int firstIndex, int secondIndex) {
		if (floatArray != null && floatArray.length > Math.max(firstIndex, secondIndex)) {
			float value = floatArray[firstIndex];
			floatArray[firstIndex] = floatArray[secondIndex];
			floatArray[secondIndex] = value;
		}
	}
	
	/**
	 * Reads scalar series with GMT as the default time zone.
	 */
	public static TimeSeriesArrays read(File file, Parser<TimeSeriesContentHandler> parser) throws IOException, InterruptedException {
		return read(file, parser, TimeSeriesArray.Type.SCALAR);
	}

	public static TimeSeriesArrays read(File file, Parser<TimeSeriesContentHandler> parser, TimeSeriesArray.Type type) throws IOException, InterruptedException {
		return read(file, parser, type, TimeZoneUtils.GMT);
	}

	/**
	 * Parses the file into a SimpleTimeSeriesContentHandler set up with the time zone and series
	 * type, and returns the arrays it collected.
	 */
	public static TimeSeriesArrays read(File file, Parser<TimeSeriesContentHandler> parser, TimeSeriesArray.Type type, TimeZone defaultTimeZone) throws IOException, InterruptedException {
		SimpleTimeSeriesContentHandler contentHandler = new SimpleTimeSeriesContentHandler();
		contentHandler.setDefaultTimeZone(defaultTimeZone);
		contentHandler.setTimeSeriesType(type);
		FileUtils.parse(file, parser, contentHandler);
		return contentHandler.getTimeSeriesArrays();
	}

	/**
	 * The result array is created with component type TimeValueTimeSeriesModifier, so storing a
	 * modifier of another type would throw ArrayStoreException. The handler's modifiers are
	 * flushed before their count is read.
	 */
	public static TimeSeriesModifier[] readModifiers(File file, Parser<TimeSeriesContentHandler> parser) throws IOException, InterruptedException {
		SimpleTimeSeriesContentHandler contentHandler = new SimpleTimeSeriesContentHandler();
		FileUtils.parse(file, parser, contentHandler);
		contentHandler.flushModifiers();
		TimeSeriesModifier[] timeSeriesModifiers = new TimeValueTimeSeriesModifier[contentHandler.getModifierCount()];
		for (int i = 0; i < timeSeriesModifiers.length; i++) {
			timeSeriesModifiers[i] = contentHandler.getTimeSeriesModifier(i);
		}
		return timeSeriesModifiers;
	}

	/**
	 * Parses the file as coverages under a default header at time 0. Returns the first coverage
	 * found, scanning the arrays in order, or null when there is none.
	 */
	public static Coverage readFirstCoverage(File file, Parser<TimeSeriesContentHandler> parser) throws IOException, InterruptedException {

		SimpleTimeSeriesContentHandler contentHandler = new SimpleTimeSeriesContentHandler();
		contentHandler.setTimeSeriesType(TimeSeriesArray.Type.COVERAGE);
		contentHandler.setTimeSeriesHeader(new DefaultTimeSeriesHeader());
		contentHandler.setTime(0L);
		FileUtils.parse(file, parser, contentHandler);
		TimeSeriesArrays arrays = contentHandler.getTimeSeriesArrays();
		for (int i = 0, n = arrays.size(); i < n; i++) {
			TimeSeriesArray array = arrays.get(i);
			Coverage res = array.getFirstCoverage();
			if (res != null)
				return res;
		}
		return null; // no coverage
	}

	/**
	 * Wraps the coverage in a one-value coverage series at time 0 with header NONE and writes it
	 * with the serializer.
	 */
	public static void writeSingleCoverage(File file, Serializer serializer, Coverage coverage) throws IOException, InterruptedException {

		TimeSeriesArray array = new TimeSeriesArray(TimeSeriesArray.Type.COVERAGE, TimeSeriesHeader.NONE);
		array.putOriginal(0L, coverage);
		FileUtils.write(file, new SimpleTimeSeriesContent(new TimeSeriesArrays(array)), serializer);
	}

	public static TimeSeriesArray mapToNearestTime(TimeSeriesArray src, TimeSeriesHeader newHeader, TimeStep timeStep) {
		return mapToNearestTime(src, newHeader, timeStep, false);
	}

	/**
	 * Maps each source value to the nearest time of a regular timeStep. When several source values
	 * land on the same slot, the one closest in time wins, and a later value wins a tie unless it
	 * is missing. With skipMissings, missing values are not picked within a slot, and a missing
	 * pick is dropped rather than written when the next slot begins. Slots no source value lands
	 * on keep what ensurePeriod left there.
	 */
	public static TimeSeriesArray mapToNearestTime(TimeSeriesArray src, TimeSeriesHeader newHeader, TimeStep timeStep, boolean skipMissings) {
		if (src == null)
			throw new IllegalArgumentException("src == null");
		if (newHeader == null)
			throw new IllegalArgumentException("newHeader == null");
		if (timeStep == IrregularTimeStep.INSTANCE)
			throw new IllegalArgumentException("timeStep == IrregularTimeStep.INSTANCE");

		TimeSeriesArray res = new TimeSeriesArray(src.getType(), newHeader, timeStep, 0);
		res.setForecastTime(src.getForecastTime());
		if (src.isEmpty())
			return res;

		// The result period runs from the slot nearest the first source time to the slot nearest
		// the last.
		res.ensurePeriod(new Period(timeStep.nearestTime(src.startTime), timeStep.nearestTime(src.endTime)));

		long[] srcTimes = src.times;
		float[] srcFloatValues = src.floatValues;
		Object[] srcObjectValues = src.type == TimeSeriesArray.Type.COVERAGE ? src.coverageValues : src.ratingCurveValues;
		byte[] srcFlags = src.flags;
		byte[] srcFlagSources = src.flagSources;
		byte[] srcValueSources = src.valueSources;
		byte[] srcStates = src.states;
		byte[] srcOutOfDetectionRangeFlags = src.outOfDetectionRangeFlags;

		// Optional attribute arrays are allocated on the result only when the source has them.
		if (srcFlagSources != null)
			res.flagSources = new byte[res.capacity];
		if (srcValueSources != null)
			res.valueSources = new byte[res.capacity];
		if (srcStates != null)
			res.states = new byte[res.capacity];
		if (srcOutOfDetectionRangeFlags != null)
			res.outOfDetectionRangeFlags = new byte[res.capacity];

		float[] resFloatValues = res.floatValues;
		Object[] resObjectValues = res.type == TimeSeriesArray.Type.COVERAGE ? res.coverageValues : res.ratingCurveValues;
		byte[] resFlags = res.flags;
		byte[] resFlagSources = res.flagSources;
		byte[] resValueSources = res.valueSources;
		byte[] resStates = res.states;
		byte[] resOutOfDetectionRangeFlags = res.outOfDetectionRangeFlags;
		long[] resTimes = res.times;

		boolean scalar = src.scalar;
		boolean hasComments = src.comments != null;

		// srcIndex and delta hold the best candidate for resIndex. A candidate is written when a
		// later source value maps to a different slot, or after the loop for the last one. Example
		// with an hourly step: 00:50, 01:10 and 01:20 all map to 01:00 with distances of 10, 10
		// and 20 minutes. 01:10 replaces 00:50 on the tie, and 01:20 does not replace it.
		int srcIndex = 0;
		int newResIndex = -1;
		int resIndex = res.closestIndexOfTime(srcTimes[srcIndex]);
		long delta = Math.abs(srcTimes[srcIndex] - resTimes[resIndex]);
		boolean missing;
		for (int i = 1, n = src.size; i < n; i++) {
			missing = scalar ? Float.isNaN(srcFloatValues[i]) : srcObjectValues[i] == null;
			long time = srcTimes[i];
			newResIndex = res.closestIndexOfTime(time);
			assert newResIndex != -1;
			long newDelta = Math.abs(time - resTimes[newResIndex]);
			if (newResIndex == resIndex) {
				if ((!skipMissings || !missing) && newDelta <= delta && !(newDelta == delta && missing)) {
					srcIndex = i;
					delta = newDelta;
				}
			} else {
				// With skipMissings, a missing candidate is discarded and the new source value
				// starts the new slot.
				if (skipMissings && (scalar ? Float.isNaN(srcFloatValues[srcIndex]) : srcObjectValues[srcIndex] == null)) {
					srcIndex = i;
					resIndex = newResIndex;
					delta = newDelta;
				} else {
					// fill result
					if (scalar)
						resFloatValues[resIndex] = srcFloatValues[srcIndex];
					else
						resObjectValues[resIndex] = srcObjectValues[srcIndex];
					resFlags[resIndex] = srcFlags[srcIndex];
					if (srcFlagSources != null)
						resFlagSources[resIndex] = srcFlagSources[srcIndex];
					if (srcValueSources != null)
						resValueSources[resIndex] = srcValueSources[srcIndex];
					if (srcStates != null)
						resStates[resIndex] = srcStates[srcIndex];
					if (srcOutOfDetectionRangeFlags != null)
						resOutOfDetectionRangeFlags[resIndex] = srcOutOfDetectionRangeFlags[srcIndex];
					if (hasComments)
						res.setComment(resIndex, src.getComment(srcIndex));

					// initialize for next
					srcIndex = i;
					resIndex = newResIndex;
					delta = newDelta;
				}
			}
		}
		// copy last match

		if (scalar)
			resFloatValues[resIndex] = srcFloatValues[srcIndex];
		else
			resObjectValues[resIndex] = srcObjectValues[srcIndex];
		// The final candidate is written after the loop because no later slot change triggers it.
		resFlags[resIndex] = srcFlags[srcIndex];
		if (srcFlagSources != null)
			resFlagSources[resIndex] = srcFlagSources[srcIndex];
		if (srcValueSources != null)
			resValueSources[resIndex] = srcValueSources[srcIndex];
		if (srcStates != null)
			resStates[resIndex] = srcStates[srcIndex];
		if (srcOutOfDetectionRangeFlags != null)
			resOutOfDetectionRangeFlags[resIndex] = srcOutOfDetectionRangeFlags[srcIndex];
		if (hasComments)
			res.setComment(resIndex, src.getComment(srcIndex));
		return res;
	}

	/**
	 * Summarises each coverage series of src into a scalar series, keeping the order.
	 */
	public static TimeSeriesArrays summarizeCoverageArrays(TimeSeriesArrays src) {
		TimeSeriesArrays res = new TimeSeriesArrays(src.getHeaderClass(), src.size());
		for (int i = 0, n = src.size(); i < n; i++)
			res.add(summariseCoverageArray(src.get(i)));
		return res;
	}

	/**
	 * Builds the spatial mean series, then copies the states, out-of-detection-range flags,
	 * sources, comment indices and text resource. Finally it appends a comment describing each
	 * present coverage.
	 */
	public static TimeSeriesArray summariseCoverageArray(TimeSeriesArray src) {
		if (src.type != TimeSeriesArray.Type.COVERAGE)
			throw new IllegalArgumentException("src.type != TimeSeriesArray.Type.COVERAGE");
		TimeSeriesArray res = createSpatialStatistics(src, StatisticFunctions.MEAN_SKIP_NAN);
		res.states = src.states == null ? null : ByteArrayUtils.copyOfRange(src.states, 0, src.size, res.capacity);
		res.outOfDetectionRangeFlags = src.outOfDetectionRangeFlags == null ? null : ByteArrayUtils.copyOfRange(src.outOfDetectionRangeFlags, 0, src.size, res.capacity);
		res.valueSources = src.valueSources == null ? null : ByteArrayUtils.copyOfRange(src.valueSources, 0, src.size, res.capacity);
		res.flagSources = src.flagSources == null ? null : ByteArrayUtils.copyOfRange(src.flagSources, 0, src.size, res.capacity);
		res.comments = src.comments == null ? null : Arrays.copyOf(src.comments, res.capacity);
		res.textResource = src.textResource == null ? null : src.textResource.duplicate();
		for (int i = 0, n = res.size; i < n; i++) {
			Coverage value = src.coverageValues[i];
			if (value != null) {
				Geometry geometry = value.getGeometry();
				// Grids are described as rows x cols and other geometries by cell count; a
				// completely missing coverage gets no range part. Example: a 10 by 20 grid with
				// cells from 0.5 to 3 gives the comment 0.5..3.0 10x20.
				String dimension = geometry.getType().isGrid() ? geometry.getRows() + "x" + geometry.getCols() : Integer.toString(geometry.size());
				String range = value.isCompletelyMissing() ? "" : value.getMinValue() + ".." + value.getMaxValue() + ' ';
				String comment = range + dimension;
				res.addComment(i, comment);
			}
		}
		return res;
	}

	/**
	 * Fills missing runs one after another; fillFirstGapCyclic returns the position from which the
	 * next search starts.
	 */
	public static void fillGapsCyclic(TimeSeriesArray array, TimeSeriesArray lastCycle, TimeSpan cycle, TimeZone timeZone) {
		for (int i = 0; i < array.size;)
			i = fillFirstGapCyclic(array, i, lastCycle, cycle, timeZone);
	}

	/**
	 * Fills the first missing run at or after pos by copying values from one cycle earlier. The
	 * time zone must not use daylight saving time, and the steps must be regular and equal. The
	 * first source tried is the same array at the cycle start of the gap's first time. The
	 * fallback is lastCycle at that time rolled to lie at or before lastCycle's end. Filled
	 * positions get value source 3. Returns the index after the filled part, or after the whole
	 * gap when no source is found.
	 */
	public static int fillFirstGapCyclic(TimeSeriesArray array, int pos, TimeSeriesArray lastCycle, TimeSpan cycle, TimeZone timeZone) {
		if (timeZone.useDaylightTime())
			throw new IllegalArgumentException("timeZone.useDaylightTime()");
		if (!array.getTimeStep().isRegular())
			throw new IllegalArgumentException("!array.getTimeStep().isRegular()");
		if (lastCycle != null && !array.getTimeStep().equals(lastCycle.getTimeStep()))
			throw new IllegalArgumentException("!array.getTimeStep().equals(lastCycle.getTimeStep())");

		// A series without missing values returns size, which ends the loop in fillGapsCyclic.
		int start = array.indexOfMissing(pos);
		if (start == -1)
			return array.size;
		int firstNonMis = array.indexOfNonMissing(start);
		int gapLength = firstNonMis == -1 ? array.size - start : firstNonMis - start;

		// Value sources are created on demand so filled positions can be marked.
		if (array.valueSources == null)
			array.valueSources = new byte[array.capacity];

		// try fill from the earlier cycle within this array

		long cyclicTime = cycle.getStartTime(array.getTime(start), TimeStepCalendarThreadLocalCache.getInstance(timeZone).get());
		if (cyclicTime >= array.getStartTime()) {
			int index = array.indexOfTime(cyclicTime);
			if (index != -1) {
				// Copying stops before the gap start, since positions from start onward are the
				// ones being written. Example: source index 5, gap start 29 and gap length 30 give
				// a length of 24. The length is then cut at 29 February boundaries for both the
				// target and the source range.
				int length = Math.min(gapLength, start - index);
				length = reduceLengthFor29Feb(array, cycle, timeZone, start, length);
				length = reduceLengthFor29Feb(array, cycle, timeZone, index, length);
				array.copyFrom(array, index, start, length);
				// Value source 3 marks cyclically filled values; removeCyclicAutoFilledAndMissings
				// splits on exactly this value.
				Arrays.fill(array.valueSources, start, start + length, (byte) 3);
				return start + length;
			}
		}

		// try fill from the last cycle

		if (lastCycle == null)
			return start + gapLength;

		// Fallback source: the gap's first time rolled by whole cycles to lie at or before
		// lastCycle's end. The copy cannot go beyond lastCycle's size.
		long cyclicTime1 = cycle.rollBeforeOrAt(array.getTime(start), lastCycle.getEndTime(), TimeStepCalendarThreadLocalCache.getInstance(timeZone).get());
		int index = lastCycle.indexOfTime(cyclicTime1);
		if (index == -1)
			return start + gapLength;
		int length = Math.min(gapLength, lastCycle.size - index);
		length = reduceLengthFor29Feb(array, cycle, timeZone, start, length);
		length = reduceLengthFor29Feb(lastCycle, cycle, timeZone, index, length);
		array.copyFrom(lastCycle, index, start, length);
		Arrays.fill(array.valueSources, start, start + length, (byte) 3);
		return start + length;
	}

	/**
	 * For yearly cycles, shortens the length so the range ends at a 29 February boundary
	 */
	private static int reduceLengthFor29Feb(TimeSeriesArray array, TimeSpan cycle, TimeZone timeZone, int start, int length) {
		// Applies only to yearly cycles on steps of at most a day.
		if (cycle.getTimeUnit() != TimeUnit.YEAR)
			return length;
		if (array.getTimeStep().getMaximumStepMillis() > TimeUnit.DAY_MILLIS)
			return length;
		long startTime = array.getTime(start);
		// Searching from one day before startTime lets a start time within 29 February find that
		// same day.
		long start29Feb = DateUtils.getNextStart29Feb(startTime - TimeUnit.DAY_MILLIS, TimeStepCalendarThreadLocalCache.getInstance(timeZone).get());
		// A range starting within 29 February is cut to the positions before the end of that day.
		// A range ending before 29 February is left as it is; otherwise it is cut to end before 29
		// February.
		if (start29Feb <= startTime && startTime <= start29Feb + TimeUnit.DAY_MILLIS) {
			int end = array.lastIndexBeforeTime(start29Feb + TimeUnit.DAY_MILLIS);
			return end - start + 1;
		}
		if (start29Feb > array.getTime(start + length - 1))
			return length;
		int end = array.lastIndexBeforeTime(start29Feb);

		return end - start + 1;
	}

	/**
	 * Split the TimeSeriesArray in multiple TimeSeriesArrays without auto cyclic filled or missing values
	 */
	public static TimeSeriesArrays removeCyclicAutoFilledAndMissings(TimeSeriesArray array) {
		// Splits the series into runs of values that are present and not cyclically filled, each
		// run becoming a sub-array over its first and last time. Example: present, filled,
		// present, present, missing gives runs [t0] and [t2, t3]. When one run covers the series
		// from the first value to the end, the array itself is returned in a new collection; an
		// empty series is also returned as it is.
		if (array.isEmpty())
			return new TimeSeriesArrays(array);

		byte[] valueSources = array.valueSources;
		float[] floatValues = array.floatValues;
		Object[] objectValues = array.type == TimeSeriesArray.Type.COVERAGE ? array.coverageValues : array.ratingCurveValues;

		// pos during search
		int pos = -1;
		// The result collection is typed by the header's class and starts with room for one array.
		TimeSeriesArrays res = new TimeSeriesArrays(array.getHeader().getClass(), 1);
		boolean scalar = array.scalar;
		for (int i = 0, n = array.size; i < n; i++) {
			boolean autoCyclicSource = valueSources != null && valueSources[i] == 3;
			boolean missing = scalar ? Float.isNaN(floatValues[i]) : objectValues[i] == null;
			if (autoCyclicSource || missing) {
				if (pos != -1) {
					Period period = new Period(array.getTime(pos), array.getTime(i - 1));
					res.add(array.subArray(period));
					pos = -1;
				}
			}
			else if (pos == -1)
				pos = i;
		}
		if (pos == -1)
			return res;
		if (pos == 0)
			return new TimeSeriesArrays(array);

		// add last one
		Period period = new Period(array.getTime(pos), array.getEndTime());
		res.add(array.subArray(period));
		return res;
	}

	/**
	 * Get period(s) when this time series contains missing value(s). Optionally ignore first value, when this is simply required by the domain.
	 *
	 * @param skipFirstValue If true, then missing first value is not a return object.
	 * @return Period(s) in between missing value(s).
	 */
	public static Period[] getMissingValuePeriods(TimeSeriesArray timeSeriesArray, boolean skipFirstValue) {
		// Each missing run becomes a period from its first missing time to the time of the next
		// present value, or to the end time when the run reaches the end. Example: times t0..t5
		// with t2 and t3 missing give [t2, t4]. skipFirstValue starts the search at index 1, so a
		// missing first value is not reported on its own.
		ArrayList<Period> mvPeriods = new ArrayList<Period>();
		int startIndex = skipFirstValue ? 1 : 0;
		int index = startIndex;

		while (index != -1) {
			index = timeSeriesArray.indexOfMissing(index);
			if (index == -1) {
				break;
			}
			long start = timeSeriesArray.getTime(index);
			index = timeSeriesArray.indexOfNonMissing(index);
			long end;
			if (index == -1) {
				end = timeSeriesArray.getEndTime();
			} else {
				end = timeSeriesArray.getTime(index);
			}
			Period mvPeriod = new Period(start, end);
			mvPeriods.add(mvPeriod);
		}

		return mvPeriods.toArray(new Period[mvPeriods.size()]);
	}

	/**
	 * True when any present coverage holds a NaN cell; null entries are skipped.
	 */
	private static boolean containsNaNCoverageValue(TimeSeriesArray timeSeriesArray) {
		Coverage coverages[] = timeSeriesArray.coverageValues;
		for (int i = 0, n = timeSeriesArray.size; i < n; i++) {
			Coverage coverage = coverages[i];
			if (coverage == null)
				continue;
			if (coverage.containsNaN())
				return true;
		}
		return false;
	}

	/**
	 * Returns minimal and maximal value, both inclusive
	 */
	public static FloatRange getValueRange(TimeSeriesArray array, int pos, int length) {
		// Includes unreliable values. The range is read from the chosen indices with
		// getMinFloatValue and getMaxFloatValue, and a range without values gives
		// FloatRange.EMPTY.
		long minMaxIndices = TimeSeriesUtils.indicesOfMinMaxIncludeUNRELIABLES(array, pos, length);
		int minIndex = (int) (minMaxIndices >>> 32);
		int maxIndex = (int) (minMaxIndices >>> 0);
		if (minIndex == -1)
			return FloatRange.EMPTY;

		float min = array.getMinFloatValue(minIndex);
		float max = array.getMaxFloatValue(maxIndex);
		return new FloatRange(min, max);
	}

	/**
	 * An empty range returns the shared empty array before any range check.
	 */
	public static byte[] getUniqueFlags(TimeSeriesArray array, int pos, int length) {
		if (length == 0)
			return ByteArrayUtils.EMPTY_ARRAY;
		array.rangeCheck(pos, length);
		return ByteArrayUtils.getUniqueValues(array.flags, pos, length);
	}

	/**
	 * Without a states array, the states of the range are reported as the single value 0.
	 */
	public static byte[] getUniqueStates(TimeSeriesArray array, int pos, int length) {
		if (length == 0)
			return ByteArrayUtils.EMPTY_ARRAY;
		array.rangeCheck(pos, length);
		if (array.states == null)
			return new byte[] {0};
		return ByteArrayUtils.getUniqueValues(array.states, pos, length);
	}

	/**
	 * True when the position carries nothing: a NaN value, flag 8, zero value source, flag source,
	 * out-of-detection-range flag and state, and no comment.
	 */
	public static boolean isEmpty(TimeSeriesArray newArray, int newIndex) {
		if (!Float.isNaN(newArray.getValue(newIndex)))
			return false;
		if (newArray.getFlag(newIndex) != 8)
			return false;
		if (newArray.getValueSource(newIndex) != 0)
			return false;
		if (newArray.getFlagSource(newIndex) != 0)
			return false;
		if (newArray.getOutOfDetectionRangeFlag(newIndex) != 0)
			return false;
		if (newArray.getState(newIndex) != 0)
			return false;
		if (newArray.getComment(newIndex) != null)
			return false;
		return true;
	}

}
