/*
 * Checks aggregation, resampling, thinning, value modifiers and rating curve handling on small
 * series built in memory. The helpers header and hourly give each test a fresh series, so no test
 * sees another's changes. resampled wraps one resampling call from a two-hour source into a
 * two-point irregular destination. Rating curve series use the RATING_CURVE array type with an
 * irregular step, and curves are compared through toDischarge at one fixed stage.
 */
package nl.ixvodex.util.timeseries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.Season;
import nl.ixvodex.util.TestSupport;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.ratingcurve.PowerEquation;
import nl.ixvodex.util.ratingcurve.PowerEquationRatingCurve;
import nl.ixvodex.util.ratingcurve.RatingCurve;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;
import nl.ixvodex.util.ratingcurve.TableRatingCurve;

import org.junit.Rule;
import org.junit.Test;

/**
 * Aggregation, resampling, thinning and modifiers applied to a series.
 */
public class TimeSeriesProcessingTest {
    @Rule
    public final TestSupport testSupport = new TestSupport();

    /**
     * One hour in milliseconds; DAY is 24 of them, 86,400,000 ms, and every test time is a
     * multiple of these counted from epoch 0.
     */
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    /**
     * Headers here differ only by their time step; location and parameter are fixed.
     */
    private static DefaultTimeSeriesHeader header(TimeStep timeStep) {
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setLocationId("a");
        header.setParameterId("P");
        header.setTimeStep(timeStep);
        return header;
    }

    /**
     * Hourly values 1..48 from 01:00 on day 0 to 00:00 on day 2.
     */
    private static TimeSeriesArray<DefaultTimeSeriesHeader> hourly() {
        TimeSeriesArray<DefaultTimeSeriesHeader> array = new TimeSeriesArray<>(header(SimpleEquidistantTimeStep.HOUR));
        // Value i sits at i hours, so index k holds value k + 1: index 0 is 1 at 01:00 and index
        // 47 is 48 at 48:00, the end of day 2.
        for (int i = 1; i <= 48; i++) array.putOriginal(i * HOUR, i);
        return array;
    }

    @Test
    public void aggregateHourlyToDaily() {
        TimeSeriesArray<DefaultTimeSeriesHeader> hourly = hourly();
        // Each day covers (start, end] and is stamped at its end. Day 1 takes 01:00 to 24:00,
        // values 1 to 24, with mean 12.5; day 2 takes values 25 to 48, with mean 36.5.
        TimeSeriesArray<?> mean = TimeSeriesAggregationUtils.createAggregated(hourly, SimpleEquidistantTimeStep.DAY,
                TimeSeriesAggregationUtils.AggregationType.AVERAGE, false, false, Long.MIN_VALUE, hourly.getHeader());
        assertArrayEquals(new long[]{DAY, 2 * DAY}, mean.toTimesArray());
        assertArrayEquals(new float[]{12.5f, 36.5f}, mean.toFloatArray(), 1e-5f);

        // Index 3 is the 04:00 value 4, inside day 1, so the day 1 sum becomes missing. Day 2
        // still sums 25 to 48, which is 73 × 24 / 2 = 876.
        hourly.setValue(3, Float.NaN);
        TimeSeriesArray<?> sum = TimeSeriesAggregationUtils.createAggregated(hourly, SimpleEquidistantTimeStep.DAY,
                TimeSeriesAggregationUtils.AggregationType.ACCUMULATION, false, false, Long.MIN_VALUE, hourly.getHeader());
        assertTrue(Float.isNaN(sum.getValue(0)));
        assertEquals(876f, sum.getValue(1), 1e-3f);
    }

    @Test
    public void resampleHourlyToDailyMean() {
        TimeSeriesArray<DefaultTimeSeriesHeader> daily = new TimeSeriesArray<>(header(SimpleEquidistantTimeStep.DAY));
        // each destination value covers the period since the previous destination time, so the
        // first time (0) only opens the period of day 1 and is not written
        daily.ensurePeriod(Period.create(0L, 2 * DAY));
        // The period (0, DAY] at DAY takes hourly values 1 to 24 and (DAY, 2 × DAY] takes 25 to
        // 48, giving the same means as the aggregation test.
        TimeSeriesResamplingUtils.resample(hourly(), daily, TimeSeriesResamplingUtils.Method.MEAN, false);
        assertArrayEquals(new float[]{Float.NaN, 12.5f, 36.5f}, daily.toFloatArray(), 1e-5f);
    }

    @Test
    public void thinningKeepsFewerPointsWithTheExtremes() {
        TimeSeriesArray<DefaultTimeSeriesHeader> dense = new TimeSeriesArray<>(header(IrregularTimeStep.INSTANCE), IrregularTimeStep.INSTANCE);
        // The 600 one-minute points span 00:00 to 09:59. sin values stay within [-1, 1], so the
        // 100 at index 300 (05:00) is the single maximum.
        for (int i = 0; i < 600; i++) dense.putOriginal(i * 60000L, i == 300 ? 100f : (float) Math.sin(i));
        for (int i = 0; i < 600; i++) dense.setFlagSource(i, (byte) 3);
        TimeSeriesArray<DefaultTimeSeriesHeader> thin = TimeSeriesThinningUtils.applyThinning(dense, 0, dense.size(), HOUR, false, false);
        assertTrue(thin.size() < dense.size());
        // the last hour's group carries the flag source 3 on its first row
        assertEquals(3, thin.getFlagSource(thin.indexOfTime(9 * HOUR)));
        // The spike must survive thinning as the largest value of the result.
        assertEquals(100f, TimeSeriesUtils.getValueRange(thin, 0, thin.size()).getUpperValue(), 0f);
        // The first and last times are kept, so the thinned series spans the same period.
        assertEquals(dense.getStartTime(), thin.getStartTime());
        assertEquals(dense.getEndTime(), thin.getEndTime());
        TimeSeriesArray<DefaultTimeSeriesHeader> few = hourly();
        // Hourly points are already farther apart than the one-minute interval, and the test
        // expects the very same array back.
        assertSame(few, TimeSeriesThinningUtils.applyThinning(few, 0, few.size(), 60000L, false, false));
    }

    @Test
    public void modifiersChangeValuesInTheirPeriod() {
        TimeSeriesArray<DefaultTimeSeriesHeader> array = hourly();
        // The period [01:00, 02:00] includes both ends: indices 0 and 1 become 0, index 2 at 03:00
        // keeps 3, and the changed values get the MODIFIER source.
        new ConstantValueTimeSeriesModifier(Period.create(HOUR, 2 * HOUR), 0f).applyTo(array, Period.ANY_TIME, Long.MIN_VALUE);
        assertEquals(0f, array.getValue(0), 0f);
        assertEquals(0f, array.getValue(1), 0f);
        assertEquals(3f, array.getValue(2), 0f);
        assertEquals(ValueSource.Bytes.MODIFIER, array.getValueSource(0));

        // The period is the single instant 03:00, so only index 2 changes, from 3 to 7, with a
        // corrected reliable flag; index 3 at 04:00 keeps 4.
        new TransformationTimeSeriesModifier(Period.create(3 * HOUR, 3 * HOUR), 0L, 2f, 1f, 1f).applyTo(array, Period.ANY_TIME, Long.MIN_VALUE);
        assertEquals(7f, array.getValue(2), 0f);
        assertEquals(Flag.Bytes.CORRECTED_RELIABLE, array.getFlag(2));
        assertEquals(4f, array.getValue(3), 0f);
    }

    @Test
    public void timeValueModifierPutsItsStoredValuesInTheRequestedPeriod() {
        TimeSeriesArray<DefaultTimeSeriesHeader> stored = new TimeSeriesArray<>(header(SimpleEquidistantTimeStep.HOUR));
        stored.putOriginal(2 * HOUR, 100f);
        stored.putOriginal(3 * HOUR, 200f);
        stored.putOriginal(4 * HOUR, 300f);
        TimeValueTimeSeriesModifier modifier = new TimeValueTimeSeriesModifier(stored);

        TimeSeriesArray<DefaultTimeSeriesHeader> array = hourly();
        // For the period [00:00, 03:00], 100 and 200 replace indices 1 and 2. The 04:00 value 300
        // lies outside, so index 3 keeps 4 and its automatic source. Index 0 at 01:00 has no
        // stored value. The call returns true.
        assertTrue(modifier.applyTo(array, Period.create(0L, 3 * HOUR), Long.MIN_VALUE));
        assertArrayEquals(new float[]{1f, 100f, 200f, 4f}, Arrays.copyOf(array.toFloatArray(), 4), 0f);
        assertEquals(ValueSource.Bytes.MODIFIER, array.getValueSource(1));
        assertEquals(ValueSource.Bytes.MODIFIER, array.getValueSource(2));
        assertEquals(ValueSource.Bytes.AUTOMATIC, array.getValueSource(3));
        // No stored time lies in [05:00, 06:00], so nothing is written and the call returns false.
        assertFalse(modifier.applyTo(array, Period.create(5 * HOUR, 6 * HOUR), Long.MIN_VALUE));
    }

    @Test
    public void ratingCurveTableModifierReplacesTheCurveInItsPeriod() {
        // The original table maps stages 0 to 1 onto discharges 0 to 10, so stage 0.5 gives 5. The
        // new table for [DAY, 2 × DAY] gives 10 at that stage.
        TimeSeriesArray<DefaultTimeSeriesHeader> curves = new TimeSeriesArray<>(TimeSeriesArray.Type.RATING_CURVE,
                header(IrregularTimeStep.INSTANCE), IrregularTimeStep.INSTANCE, 0);
        curves.putValue(0L, new TableRatingCurve(new float[]{0f, 1f}, new float[]{0f, 10f}));
        TableRatingCurveModifier modifier = new TableRatingCurveModifier(Period.create(DAY, 2 * DAY), "new table",
                new float[]{0f, 1f}, new float[]{0f, 20f}, null);
        modifier.applyTo(curves, Period.ANY_TIME, 0L);

        // lastIndexBeforeOrAtTime picks the curve in force at a time. Just before DAY that is the
        // original, an hour after DAY it is the new table, and at 2 × DAY it is a curve giving 5
        // again, so the old curve is back at the period's end.
        RatingCurve before = curves.getRatingCurve(curves.lastIndexBeforeOrAtTime(DAY - 1));
        RatingCurve within = curves.getRatingCurve(curves.lastIndexBeforeOrAtTime(DAY + HOUR));
        RatingCurve after = curves.getRatingCurve(curves.lastIndexBeforeOrAtTime(2 * DAY));
        assertEquals(5f, before.toDischarge(0.5f), 1e-4f);
        assertEquals(10f, within.toDischarge(0.5f), 1e-4f);
        assertEquals(5f, after.toDischarge(0.5f), 1e-4f);
        assertEquals("new table", curves.getComment(curves.indexOfTime(DAY)));
    }

    @Test
    public void ratingCurveTableModifierModifiesTheFirstCurveInsideItsPeriod() {
        TimeSeriesArray<DefaultTimeSeriesHeader> curves = new TimeSeriesArray<>(TimeSeriesArray.Type.RATING_CURVE,
                header(IrregularTimeStep.INSTANCE), IrregularTimeStep.INSTANCE, 0);
        // Here the only curve lies inside the period, at DAY + HOUR. After applying the modifier,
        // that row itself gives 10 at stage 0.5 instead of 5.
        curves.putValue(DAY + HOUR, new TableRatingCurve(new float[]{0f, 1f}, new float[]{0f, 10f}));
        TableRatingCurveModifier modifier = new TableRatingCurveModifier(Period.create(DAY, 2 * DAY), "new table",
                new float[]{0f, 1f}, new float[]{0f, 20f}, null);
        modifier.applyTo(curves, Period.ANY_TIME, 0L);
        assertEquals(10f, curves.getRatingCurve(curves.indexOfTime(DAY + HOUR)).toDischarge(0.5f), 1e-4f);
    }

    @Test
    public void logTableRatingCurveKeepsItsValuesThroughUnitConversions() {
        // Stages -2 to 1 map onto discharges 1 to 4, with logarithmic interpolation.
        TableRatingCurve curve = new TableRatingCurve(new float[]{-2f, -1f, 0f, 1f}, new float[]{1f, 2f, 3f, 4f});
        curve.setInterpolationMethod(RatingCurveInterpolationMethod.LOGARITHMIC);
        float discharge = curve.toDischarge(-0.5f);
        // The assertion expects each conversion to act as value × first argument + second
        // argument. Stage -0.5 moves to 9.5, and discharge q becomes (q + 1) × 2, so the curve
        // keeps the same pairs in the new units.
        curve.applyStageUnitConversion(1f, 10f);
        curve.applyDischargeUnitConversion(1f, 1f);
        curve.applyDischargeUnitConversion(2f, 0f);
        assertEquals(2 * (discharge + 1), curve.toDischarge(9.5f), 1e-4f);
    }

    /**
     * Counts the bytes that marshall writes. The size is read only after the try block has closed
     * the buffered stream, so bytes still held in its buffer are counted too.
     */
    private static long marshalledBytes(RatingCurve curve) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FastBufferedOutputStream out = new FastBufferedOutputStream(bytes, -1)) {
            curve.marshall(out);
        }
        return bytes.size();
    }

    @Test
    public void ratingCurvesReportTheSizeTheyMarshal() throws IOException {
        // ensureMaxByteSize splits rating curve series by these sizes
        Season summer = new Season("summer", TimeZoneUtils.GMT, 4, 1, 9, 30);
        // Power equation curves from noQ0 and from withQ0, each without and with the season and
        // the period, plus a table curve with both.
        Period year = Period.create(0L, 365 * DAY);
        PowerEquation[] noQ0 = {new PowerEquation(0, 0f, 1f, 10, 0, 2, 0), new PowerEquation(0, 1f, 3f, 10, 0, 2, 0)};
        PowerEquation[] withQ0 = {new PowerEquation(0, 0f, 1f, 10, 0, 2, 0.5)};
        RatingCurve[] curves = {
                new PowerEquationRatingCurve(noQ0),
                new PowerEquationRatingCurve(noQ0, summer, year),
                new PowerEquationRatingCurve(withQ0),
                new PowerEquationRatingCurve(withQ0, summer, year),
                new TableRatingCurve(new float[]{0f, 1f}, new float[]{0f, 10f}, null, summer, year)};
        // For each curve, getMarshalledSize must equal the number of bytes actually written.
        for (RatingCurve curve : curves) assertEquals(marshalledBytes(curve), curve.getMarshalledSize());
    }

    /**
     * The values at 2:00, 4:00, 6:00, ... on a two-hour step, resampled to the one period (from, to].
     */
    private static float resampled(TimeSeriesResamplingUtils.Method method, boolean ignoreMissings, long from, long to, float... values) {
        // Source value i + 1 stands at (i + 1) × 2 h and covers the two hours up to it. The
        // destination has only from and to, so index 1 receives the value for (from, to] and index
        // 0 only opens that period.
        TimeStep step = SimpleEquidistantTimeStep.getInstance(2 * HOUR);
        TimeSeriesArray<DefaultTimeSeriesHeader> source = new TimeSeriesArray<>(header(step));
        for (int i = 0; i < values.length; i++) source.putOriginal((i + 1) * 2 * HOUR, values[i]);
        TimeSeriesArray<DefaultTimeSeriesHeader> dest = new TimeSeriesArray<>(header(IrregularTimeStep.INSTANCE), IrregularTimeStep.INSTANCE);
        dest.putOriginal(from, Float.NaN);
        dest.putOriginal(to, Float.NaN);
        TimeSeriesResamplingUtils.resample(source, dest, method, ignoreMissings);
        return dest.getValue(1);
    }

    @Test
    public void resampleKeepsTheBeginPartWhenTheMissingEndPartIsIgnored() {
        // (3:00, 5:00]: half of the 4:00 value, and the missing 6:00 value is ignored
        assertEquals(2f, resampled(TimeSeriesResamplingUtils.Method.SUM, true, 3 * HOUR, 5 * HOUR, 2f, 4f, Float.NaN), 1e-5f);
        // The mean counts only the hour with a known value, 4 over (3:00, 4:00], and ignores the
        // missing hour up to 5:00.
        assertEquals(4f, resampled(TimeSeriesResamplingUtils.Method.MEAN, true, 3 * HOUR, 5 * HOUR, 2f, 4f, Float.NaN), 1e-5f);
    }

    /**
     * Weighted by hours, the mean is (1 × 2 + 2 × 4 + 2 × 6 + 1 × 8) / 6 = 30 / 6 = 5.
     */
    @Test
    public void resamplePeriodStartingBeforeTheFirstSourceTime() {
        // (1:00, 7:00]: 1 h of the 2:00 value, 4:00 and 6:00 whole, 1 h of the 8:00 value
        assertEquals(5f, resampled(TimeSeriesResamplingUtils.Method.MEAN, false, HOUR, 7 * HOUR, 2f, 4f, 6f, 8f), 1e-5f);
        // the share of the first value is unknown, so the sum is missing
        assertTrue(Float.isNaN(resampled(TimeSeriesResamplingUtils.Method.SUM, false, HOUR, 7 * HOUR, 2f, 4f, 6f, 8f)));
    }

    @Test
    public void thinningKeepsReliableValuesApartAndTheLastPointsComment() {
        TimeSeriesArray<DefaultTimeSeriesHeader> dense = new TimeSeriesArray<>(header(IrregularTimeStep.INSTANCE), IrregularTimeStep.INSTANCE);
        // Eight points one minute apart, all within one hourly group. Only index 1, value 5, is
        // flagged unreliable, and the last point carries a comment.
        float[] values = {1f, 5f, 2f, 6f, 3f, 4f, 7f, 8f};
        for (int i = 0; i < values.length; i++) dense.putValue(i * 60000L, values[i], i == 1 ? Flag.Bytes.ORIGINAL_UNRELIABLE : Flag.Bytes.ORIGINAL_RELIABLE);
        dense.setComment(values.length - 1, "last");
        // The last argument is true here, unlike in the other thinning test. The result's first
        // row must still have the reliable flag, and its last row must have the comment of the
        // dense series' last point.
        TimeSeriesArray<DefaultTimeSeriesHeader> thin = TimeSeriesThinningUtils.applyThinning(dense, 0, dense.size(), HOUR, false, true);
        assertEquals(Flag.Bytes.ORIGINAL_RELIABLE, thin.getFlag(0));
        assertEquals("last", thin.getComment(thin.size() - 1));
    }

    @Test
    public void transformationModifierTransformsTheFirstCurveInItsPeriod() {
        TimeSeriesArray<DefaultTimeSeriesHeader> curves = new TimeSeriesArray<>(TimeSeriesArray.Type.RATING_CURVE,
                header(IrregularTimeStep.INSTANCE), IrregularTimeStep.INSTANCE, 0);
        curves.putValue(DAY + HOUR, new TableRatingCurve(new float[]{0f, 1f}, new float[]{0f, 10f}));
        // Before the modifier, the curve at DAY + HOUR, inside [DAY, 2 × DAY], gives 5 at stage
        // 0.5; the test expects 11 afterwards.
        new TransformationRatingCurveModifier(Period.create(DAY, 2 * DAY), 2f, 1f, 0f, 0f).applyTo(curves, Period.ANY_TIME, 0L);
        assertEquals(11f, curves.getRatingCurve(curves.indexOfTime(DAY + HOUR)).toDischarge(0.5f), 1e-4f);
    }
}
