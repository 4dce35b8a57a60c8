/*
 * Exercises TimeSeriesArray: storing values by time, flags and their quality rules, lookups by
 * time and index, filling a period, merging, duplicating, and marshalling to bytes and reading
 * them back. The arrays are built either on the hourly step of their header or on
 * IrregularTimeStep, which takes any millisecond time. The last tests use TimeSeriesUtils.put to
 * combine arrays value by value and check that a duplicate changes independently of its source.
 */
package nl.ixvodex.util.timeseries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import nl.ixvodex.util.TestSupport;
import nl.ixvodex.util.TwoArgFloatMathFunctions;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

import org.junit.Rule;
import org.junit.Test;

public class TimeSeriesArrayTest {
    @Rule
    public final TestSupport testSupport = new TestSupport();

    private static final long HOUR = 3600000L;

    /**
     * Gives an hourly step, so an array built with only this header refuses times that are not
     * whole hours.
     */
    private static DefaultTimeSeriesHeader header(String location) {
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setLocationId(location);
        header.setParameterId("H");
        header.setTimeStep(SimpleEquidistantTimeStep.HOUR);
        return header;
    }

    @Test
    public void putValuesAndReadThemBackInTimeOrder() {
        TimeSeriesArray<DefaultTimeSeriesHeader> array = new TimeSeriesArray<>(header("a"));
        // Values are put out of time order; the times read back below come out sorted as 0, 1h and
        // 2h.
        array.putOriginal(2 * HOUR, 2f);
        array.putOriginal(0L, 0f);
        // A NaN is stored as missing with the flag ORIGINAL_MISSING.
        array.putOriginal(HOUR, Float.NaN);
        // putValue at an existing time replaces the value, so 2 becomes 5 and takes the given
        // flag.
        array.putValue(2 * HOUR, 5f, Flag.Bytes.CORRECTED_DOUBTFUL);

        assertEquals(3, array.size());
        assertArrayEquals(new long[]{0L, HOUR, 2 * HOUR}, array.toTimesArray());
        assertEquals(5f, array.getValue(2), 0f);
        assertTrue(array.isValueDoubtful(2));
        assertTrue(array.isMissingValue(1));
        assertEquals(Flag.Bytes.ORIGINAL_MISSING, array.getFlag(1));
        assertEquals(1, array.countMissings());
        // The period runs from the first stored time to the last.
        assertEquals(Period.create(0L, 2 * HOUR), array.getPeriod());
        assertEquals(1, array.indexOfTime(HOUR));
        // A time that is not stored gives -1.
        assertEquals(-1, array.indexOfTime(HOUR / 2));
        // 1h + 1 ms is not stored, so the last index at or before it is 1, the one for 1h.
        assertEquals(1, array.lastIndexBeforeOrAtTime(HOUR + 1));
        // The search is strictly after 1h, so it lands on index 2, the one for 2h.
        assertEquals(2, array.firstIndexAfterTime(HOUR));
        // Searching from index 0 finds the NaN at index 1. Searching for a non-missing value from
        // index 1 goes on to index 2.
        assertEquals(1, array.indexOfGapValue(0));
        assertEquals(2, array.indexOfNonGapValue(1));
    }

    @Test
    public void timesOffTheTimeStepAreRejected() {
        TimeSeriesArray<DefaultTimeSeriesHeader> array = new TimeSeriesArray<>(header("a"));
        try {
            // 30 minutes is not on the hourly step of the header, so the put throws.
            array.putOriginal(HOUR / 2, 1f);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Nothing was stored, so even index 0 is out of bounds.
            array.getValue(0);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void ensurePeriodAddsMissingTimes() {
        TimeSeriesArray<DefaultTimeSeriesHeader> array = new TimeSeriesArray<>(header("a"));
        array.putOriginal(HOUR, 1f);
        // On the hourly step, the period 0 to 3h needs times 0, 1h, 2h and 3h, four in all. The
        // three added times are missing, and the assertions below show them as missing and
        // unreliable.
        array.ensurePeriod(Period.create(0L, 3 * HOUR));
        assertEquals(4, array.size());
        assertTrue(array.isMissingValue(0));
        assertEquals(1f, array.getValue(1), 0f);
        assertTrue(array.isValueUnreliable(3));
    }

    @Test
    public void flagRules() {
        // a changed value is corrected, a value that fills a missing one completed
        assertEquals(Flag.Bytes.CORRECTED_RELIABLE, TimeSeriesArray.getFlagAfterValueChange(Flag.Bytes.ORIGINAL_DOUBTFUL, false));
        assertEquals(Flag.Bytes.COMPLETED_RELIABLE, TimeSeriesArray.getFlagAfterValueChange(Flag.Bytes.ORIGINAL_MISSING, false));
        assertEquals(Flag.Bytes.COMPLETED_UNRELIABLE, TimeSeriesArray.getFlagAfterValueChange(Flag.Bytes.ORIGINAL_MISSING, true));
        assertEquals(Flag.Bytes.CORRECTED_DOUBTFUL, TimeSeriesArray.getFlagAfterValueChangePreserveQuality(Flag.Bytes.ORIGINAL_DOUBTFUL, false));
        // Only the quality changes: completed stays completed and becomes doubtful.
        assertEquals(Flag.Bytes.COMPLETED_DOUBTFUL, TimeSeriesArray.changeFlagQuality(Flag.Bytes.COMPLETED_RELIABLE, Quality.DOUBTFUL));
        // A deleted flag stays deleted whatever quality is asked for.
        assertEquals(Flag.Bytes.DELETED, TimeSeriesArray.changeFlagQuality(Flag.Bytes.DELETED, Quality.RELIABLE));
        // The test fixes 14 as a valid flag and both 15 and -1 as invalid.
        assertTrue(TimeSeriesArray.isValidFlag(14));
        assertFalse(TimeSeriesArray.isValidFlag(15));
        assertFalse(TimeSeriesArray.isValidFlag(-1));
    }

    @Test
    public void putAllMergesAndTheSourceWinsAtEqualTimes() {
        // With the irregular step, times such as 10 and 30 ms are accepted.
        TimeSeriesArray<DefaultTimeSeriesHeader> target = new TimeSeriesArray<>(header("a"), IrregularTimeStep.INSTANCE);
        target.putOriginal(10L, 1f);
        target.putOriginal(30L, 3f);
        target.setComment(1, "kept?");
        TimeSeriesArray<DefaultTimeSeriesHeader> source = new TimeSeriesArray<>(header("a"), IrregularTimeStep.INSTANCE);
        source.putOriginal(20L, 2f);
        source.putOriginal(30L, 33f);
        source.setComment(0, "new");

        // After the merge, the source's value 33 and its lack of a comment at 30 replace the
        // target's 3 and "kept?". The source's comment at 20 moves to target index 1.
        target.putAll(source);

        assertArrayEquals(new long[]{10L, 20L, 30L}, target.toTimesArray());
        assertArrayEquals(new float[]{1f, 2f, 33f}, target.toFloatArray(), 0f);
        assertEquals("new", target.getComment(1));
        assertNull(target.getComment(2));
    }

    @Test
    public void duplicateIsIndependentAfterChange() {
        TimeSeriesArray<DefaultTimeSeriesHeader> array = new TimeSeriesArray<>(header("a"));
        array.putOriginal(0L, 1f);
        TimeSeriesArray<DefaultTimeSeriesHeader> copy = array.duplicate();
        // Changing the copy sets its flag to CORRECTED_RELIABLE and leaves the array it was made
        // from at 1.
        copy.setValue(0, 7f);
        assertEquals(1f, array.getValue(0), 0f);
        assertEquals(7f, copy.getValue(0), 0f);
        assertEquals(Flag.Bytes.CORRECTED_RELIABLE, copy.getFlag(0));
    }

    @Test
    public void marshalAndReadBack() throws Exception {
        TimeSeriesArray<DefaultTimeSeriesHeader> array = new TimeSeriesArray<>(header("a"), IrregularTimeStep.INSTANCE);
        array.putOriginal(0L, 1.5f);
        array.putOriginal(HOUR, Float.NaN);
        // Time 2h is skipped, which the irregular step allows, so the gap must survive the round
        // trip.
        array.putOriginal(3 * HOUR, -2f);
        array.setComment(0, "checked");
        array.setUser(2, "someone");
        array.setState(2, State.Bytes.ICE);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FastBufferedOutputStream out = new FastBufferedOutputStream(bytes, -1)) {
            array.marshal(out, out::write, false, true);
        }
        TimeSeriesArray<TimeSeriesHeader> read;
        try (FastBufferedInputStream in = FastBufferedInputStream.create(new ByteArrayInputStream(bytes.toByteArray()))) {
            // Reads the marshalled bytes back as a scalar series. The assertions expect the times,
            // values, missing flag, comment, user and state to come back, with the same
            // IrregularTimeStep instance.
            read = new TimeSeriesArray<>(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE, IrregularTimeStep.INSTANCE, in, null, null, null, null);
        }
        assertArrayEquals(array.toTimesArray(), read.toTimesArray());
        assertArrayEquals(array.toFloatArray(), read.toFloatArray(), 0f);
        assertEquals(Flag.Bytes.ORIGINAL_MISSING, read.getFlag(1));
        assertEquals("checked", read.getComment(0));
        // An index that never had a comment reads back as null.
        assertNull(read.getComment(1));
        assertEquals("someone", read.getUser(2));
        assertEquals(State.Bytes.ICE, read.getState(2));
        assertSame(IrregularTimeStep.INSTANCE, read.getTimeStep());
    }

    @Test
    public void readingGarbageFails() throws Exception {
        // These bytes were not written by marshal; reading them must fail with an IOException
        // whose message mentions a tag.
        byte[] bytes = {0, 3, 'X', 'Y', 'Z'};
        try (FastBufferedInputStream in = FastBufferedInputStream.create(new ByteArrayInputStream(bytes))) {
            new TimeSeriesArray<>(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE, IrregularTimeStep.INSTANCE, in, null, null, null, null);
            fail();
        } catch (java.io.IOException expected) {
            assertTrue(expected.getMessage().contains("tag"));
        }
    }

    @Test
    public void puttingAtAnExistingTimeOfADuplicateLeavesTheOriginal() {
        TimeSeriesArray<DefaultTimeSeriesHeader> array = new TimeSeriesArray<>(header("a"));
        array.putOriginal(0L, 1f);
        TimeSeriesArray<DefaultTimeSeriesHeader> copy = array.duplicate();
        // Putting at a time the copy already has replaces only the copy's value.
        copy.putOriginal(0L, 7f);
        assertEquals(1f, array.getValue(0), 0f);
        assertEquals(7f, copy.getValue(0), 0f);
    }

    @Test
    public void putCombinesValuesAtEqualTimesOnly() {
        TimeSeriesArray<DefaultTimeSeriesHeader> array = new TimeSeriesArray<>(header("a"), IrregularTimeStep.INSTANCE);
        TimeSeriesArray<DefaultTimeSeriesHeader> other = new TimeSeriesArray<>(header("b"), IrregularTimeStep.INSTANCE);
        // The third time is 2.5h rather than 2h, so at that point the two arrays do not share a
        // time.
        long[] otherTimes = {0L, HOUR, 5 * HOUR / 2, 3 * HOUR};
        for (int i = 0; i < 4; i++) {
            array.putOriginal(i * HOUR, i + 1f);
            other.putOriginal(otherTimes[i], 10f * (i + 1));
        }
        // Adds other into array where their times match: 1 + 10 = 11, 2 + 20 = 22, and 4 + 40 = 44
        // at 3h. Other has no value at 2h, so the 3 there is kept.
        TimeSeriesUtils.put(array, TwoArgFloatMathFunctions.ADD, array, other);
        assertArrayEquals(new float[]{11f, 22f, 3f, 44f}, array.toFloatArray(), 0f);
    }

    @Test
    public void putIntoADuplicateLeavesTheOriginalUnchanged() {
        TimeSeriesArray<DefaultTimeSeriesHeader> input = new TimeSeriesArray<>(header("a"));
        TimeSeriesArray<DefaultTimeSeriesHeader> original = new TimeSeriesArray<>(header("b"));
        input.putOriginal(0L, 1f);
        original.putOriginal(0L, 5f);
        TimeSeriesArray<DefaultTimeSeriesHeader> output = original.duplicate();
        // Writes input + 1 into the copy, so 1 + 1 = 2 replaces the copy's 5, while the array it
        // was copied from keeps 5.
        TimeSeriesUtils.put(TwoArgFloatMathFunctions.ADD, input, output, 1f);
        assertEquals(2f, output.getValue(0), 0f);
        assertEquals(5f, original.getValue(0), 0f);
    }
}
