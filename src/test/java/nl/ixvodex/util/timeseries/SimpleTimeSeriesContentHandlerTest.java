/*
 * Drives SimpleTimeSeriesContentHandler the way a parser would. A header is set, then time, value,
 * comment or flag fields, and then applyCurrentFields stores those fields in the array for the
 * current header. The tests read the collected TimeSeriesArrays back and also serve them through
 * SimpleTimeSeriesContent. Other tests cover refusals, conversions on a rating-curve table and an
 * equation, and coverage grids checked against an overruling geometry.
 */
package nl.ixvodex.util.timeseries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import nl.ixvodex.util.TestSupport;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.ratingcurve.PowerEquation;
import nl.ixvodex.util.ratingcurve.PowerEquationRatingCurve;
import nl.ixvodex.util.ratingcurve.RatingCurve;

import org.junit.Rule;
import org.junit.Test;

/**
 * A parser's calls collected into arrays, and the arrays served again as content.
 */
public class SimpleTimeSeriesContentHandlerTest {
    @Rule
    public final TestSupport testSupport = new TestSupport();

    /**
     * One hour in milliseconds, the same step as SimpleEquidistantTimeStep.HOUR, so whole
     * multiples are on the step and HOUR / 2 is off it.
     */
    private static final long HOUR = 3600000L;

    /**
     * Gives every series an hourly step, so only whole-hour times are accepted for it.
     */
    private static DefaultTimeSeriesHeader header(String location, String parameter) {
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setLocationId(location);
        header.setParameterId(parameter);
        header.setTimeStep(SimpleEquidistantTimeStep.HOUR);
        return header;
    }

    /**
     * Time and value are only fields until applyCurrentFields stores them together under the
     * current header.
     */
    private static void put(TimeSeriesContentHandler handler, long time, float value) {
        handler.setTime(time);
        handler.setValue(value);
        handler.applyCurrentFields();
    }

    @Test
    public void collectsOneArrayPerHeaderWithMissingsAndComments() {
        SimpleTimeSeriesContentHandler handler = new SimpleTimeSeriesContentHandler();
        // Declares -999 a missing value, so the -999 stored for series b below counts as missing
        // rather than as a number.
        handler.addMissingValue(-999f);
        handler.setTimeSeriesHeader(header("a", "H"));
        put(handler, 0L, 1f);
        handler.setComment("estimated");
        handler.setFlag(Flag.ORIGINAL_DOUBTFUL);
        put(handler, HOUR, 2f);
        // Comment and flag are cleared here, before the later values are stored.
        handler.setComment(null);
        handler.setFlag(0);
        handler.setTimeSeriesHeader(header("b", "H"));
        put(handler, HOUR, -999f);
        // Returning to a header with the same location and parameter adds to the first array; the
        // two-array assertion below depends on this.
        handler.setTimeSeriesHeader(header("a", "H"));
        // The text value has blanks around it, yet 3.5 is expected back, so the blanks are ignored
        // when it is parsed.
        handler.setValue('.', " 3.5 ");
        handler.setTime(2 * HOUR);
        handler.applyCurrentFields();

        TimeSeriesArrays<?> arrays = handler.getTimeSeriesArrays();
        assertEquals(2, arrays.size());
        TimeSeriesArray<?> a = arrays.get(0);
        assertEquals("a", a.getHeader().getLocationId());
        assertArrayEquals(new float[]{1f, 2f, 3.5f}, a.toFloatArray(), 0f);
        assertEquals("estimated", a.getComment(1));
        assertTrue(a.isValueDoubtful(1));
        assertTrue(arrays.get(1).isMissingValue(0));

        SimpleTimeSeriesContent content = new SimpleTimeSeriesContent(arrays);
        content.setDefaultMissingValue(-1f);
        // Series a has times 0, 1h and 2h and series b only 1h, so the content has three times in
        // all.
        assertEquals(3, content.getContentTimeCount());
        content.setTimeSeriesIndex(1);
        content.setContentTimeIndex(0);
        // Series b has no value at time 0, so no time is available for it there.
        assertFalse(content.isTimeAvailable());
        content.setContentTimeIndex(1);
        assertTrue(content.isValueMissing());
        // The stored -999 counts as missing, so the content returns its own default missing value,
        // -1, instead.
        assertEquals(-1f, content.getValue(), 0f);
        content.setTimeSeriesIndex(0);
        assertEquals("estimated", content.getComment());
        // The text form of 2f is "2", with no ".0" after it.
        assertEquals("2", content.getValue('.'));
    }

    @Test
    public void valuesOffTheTimeStepOrBeforeAHeaderAreRefused() {
        SimpleTimeSeriesContentHandler handler = new SimpleTimeSeriesContentHandler();
        try {
            // No header has been set yet, so there is no series to store into and the call throws.
            handler.applyCurrentFields();
            fail();
        } catch (IllegalStateException expected) {
        }
        handler.setTimeSeriesHeader(header("a", "H"));
        // Half an hour is not on the hourly step, so the current header rejects that time.
        handler.setTime(HOUR / 2);
        assertTrue(handler.isCurrentTimeSeriesHeaderForCurrentTimeRejected());
        handler.setTime(HOUR);
        assertFalse(handler.isCurrentTimeSeriesHeaderForCurrentTimeRejected());
        // The series type was never set to COVERAGE, so storing coverage values throws with that
        // type named in the message.
        handler.setCoverageValues(new float[]{1f});
        try {
            handler.applyCurrentFields();
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("COVERAGE"));
        }
    }

    @Test
    public void ratingCurveTableConvertsStageToDischargeAndBack() {
        SimpleTimeSeriesContentHandler handler = new SimpleTimeSeriesContentHandler();
        // With this type, the stage and discharge arrays stored at one time form one rating-curve
        // table.
        handler.setTimeSeriesType(TimeSeriesArray.Type.RATING_CURVE);
        handler.setTimeSeriesHeader(header("a", "Q"));
        handler.setTime(0L);
        handler.setRatingCurveStageValues(new float[]{1f, 2f, 3f});
        handler.setRatingCurveDischargeValues(new float[]{10f, 30f, 70f});
        handler.applyCurrentFields();

        RatingCurve curve = handler.getTimeSeriesArrays().get(0).getRatingCurve(0);
        // Stage 1.5 lies halfway between stages 1 and 2, so the discharge is halfway between 10
        // and 30: 20. Likewise, 2.5 gives halfway between 30 and 70: 50.
        assertEquals(20f, curve.toDischarge(1.5f), 1e-4f);
        assertEquals(50f, curve.toDischarge(2.5f), 1e-4f);
        // toStage inverts the table: discharge 20 maps back to stage 1.5.
        assertEquals(1.5f, curve.toStage(20f), 1e-4f);
        assertEquals(2.5f, curve.toStage(curve.toDischarge(2.5f)), 1e-4f);
    }

    @Test
    public void ratingCurveEquationConvertsDischargeBackToStage() {
        // Q = 10 * (h - 0)^2 + 5 for stages 0..4
        RatingCurve curve = new PowerEquationRatingCurve(new PowerEquation[]{new PowerEquation(0, 0f, 4f, 10, 0, 2, 5)});
        // At stage 2 the equation gives 10 * 2^2 + 5 = 45, and toStage must invert this to get 2.
        assertEquals(45f, curve.toDischarge(2f), 1e-4f);
        assertEquals(2f, curve.toStage(45f), 1e-4f);
    }

    @Test
    public void coverageOnAnotherGridThanTheOverrulingOneIsSkipped() {
        GeoDatum wgs = GeoDatum.WGS_1984;
        SimpleTimeSeriesContentHandler handler = new SimpleTimeSeriesContentHandler();
        // The overruling grid has 2 * 3 = 6 cells, but the first coverage below uses a 2 * 2 grid
        // of 4 cells.
        handler.setOverrulingGeometry(RegularGridGeometry.create(wgs, wgs.createXYZ(4.25, 52.75, Double.NaN), 0.5, 0.5, 2, 3));
        handler.setTimeSeriesType(TimeSeriesArray.Type.COVERAGE);
        handler.setTimeSeriesHeader(header("a", "P"));
        handler.setGeometry(RegularGridGeometry.create(wgs, wgs.createXYZ(4.25, 52.75, Double.NaN), 0.5, 0.5, 2, 2));
        handler.setTime(0L);
        handler.setCoverageValues(new float[]{1f, 2f, 3f, 4f});
        handler.applyCurrentFields();

        handler.setTimeSeriesHeader(header("b", "P"));
        // Series b uses the overruling grid itself, so all six of its values are kept, and the
        // last array's maximum is 6.
        handler.setGeometry(handler.getOverrulingGeometry());
        handler.setCoverageValues(new float[]{1f, 2f, 3f, 4f, 5f, 6f});
        handler.applyCurrentFields();
        TimeSeriesArrays<?> arrays = handler.getTimeSeriesArrays();
        assertEquals(6f, arrays.get(arrays.size() - 1).getCoverage(0).getMaxValue(), 0f);
    }
}
