/*
 * Checks the next, previous and valid times of each time step kind, mostly around daylight saving
 * switches in Amsterdam. It also checks the marshalled and encoded forms from which a step is read
 * back. Times come from ISO instants in UTC through utc, so every expected value is an exact UTC
 * millisecond.
 */
package nl.ixvodex.util.timeseries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.TimeZone;

import nl.ixvodex.util.TestSupport;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

import org.junit.Rule;
import org.junit.Test;

/**
 * Next, previous and valid times of the time step kinds, across the switch to summer time in
 * Amsterdam on 28 March 2021 (02:00 CET becomes 03:00 CEST).
 */
public class TimeStepTest {
    @Rule
    public final TestSupport testSupport = new TestSupport();

    /**
     * A zone with daylight saving, so its local 12:00 is 11:00Z in winter and 10:00Z in summer.
     */
    private static final TimeZone AMSTERDAM = TimeZone.getTimeZone("Europe/Amsterdam");

    private static long utc(String iso) {
        return Instant.parse(iso).toEpochMilli();
    }

    @Test
    public void equidistantHourSteps() {
        TimeStep hour = SimpleEquidistantTimeStep.HOUR;
        long t = utc("2021-03-28T00:00:00Z");
        // Equidistant hours are valid only on whole UTC hours, so one millisecond later is not.
        assertTrue(hour.isValidTime(t));
        assertFalse(hour.isValidTime(t + 1));
        assertEquals(utc("2021-03-28T01:00:00Z"), hour.nextTime(t));
        assertEquals(utc("2021-03-27T23:00:00Z"), hour.previousTime(t));
        // The count argument steps three hours ahead at once.
        assertEquals(utc("2021-03-28T03:00:00Z"), hour.nextTime(t, 3));
    }

    @Test
    public void timesOfDayFollowWallClockAcrossDst() {
        TimeStep noon = new TimesOfDayDaylightSavingTimeStep(new int[]{12 * 3600000}, AMSTERDAM, null);
        long beforeSwitch = utc("2021-03-27T11:00:00Z"); // 12:00 CET
        long afterSwitch = utc("2021-03-28T10:00:00Z");  // 12:00 CEST
        assertTrue(noon.isValidTime(beforeSwitch));
        assertTrue(noon.isValidTime(afterSwitch));
        // 11:00Z on 28 March is 13:00 CEST, no longer noon.
        assertFalse(noon.isValidTime(afterSwitch + 3600000L));
        // From noon to noon across the switch is only 23 hours in UTC.
        assertEquals(afterSwitch, noon.nextTime(beforeSwitch));
        assertEquals(beforeSwitch, noon.previousTime(afterSwitch));
    }

    @Test
    public void daysOfMonthKeepTheRawOffsetAcrossDst() {
        // days of month take a fixed offset (a daylight saving zone is rejected), encoded as
        // TimeStepUtils decodes it: Amsterdam's raw offset, so 1 April stays at 00:00 GMT+1
        TimeStep firstOfMonth = DaysOfMonthTimeStep.decode("DOM_1TZ1");
        long march = utc("2021-02-28T23:00:00Z"); // 1 March 00:00 GMT+1
        long april = utc("2021-03-31T23:00:00Z"); // 1 April 00:00 GMT+1 (01:00 CEST)
        assertTrue(firstOfMonth.isValidTime(march));
        assertEquals(april, firstOfMonth.nextTime(march));
        assertEquals(march, firstOfMonth.previousTime(april));
    }

    @Test
    public void relativeStepsCountFromTheEpoch() {
        long epoch = utc("2021-03-28T00:30:00Z");
        TimeStep step = RelativeEquidistantTimeStep.getInstance(6 * 3600000L, epoch);
        // Valid times are the epoch plus or minus whole 6-hour steps, including times before the
        // epoch.
        assertTrue(step.isValidTime(epoch - 6 * 3600000L));
        assertFalse(step.isValidTime(epoch + 3600000L));
        // nextTime is strictly later for a valid time, and it rounds an invalid time up to the
        // next step.
        assertEquals(epoch + 6 * 3600000L, step.nextTime(epoch));
        assertEquals(epoch + 6 * 3600000L, step.nextTime(epoch + 1));
    }

    @Test
    public void typeIdsReadBackTheMarshalledStep() throws Exception {
        TimeStep step = RelativeEquidistantTimeStep.getInstance(3600000L, utc("2021-01-01T00:10:00Z"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FastBufferedOutputStream out = new FastBufferedOutputStream(bytes, -1)) {
            // The int type id is written before the step itself, so the reader can look up the
            // type and its unmarshaller first.
            out.writeInt(step.getType().getIntId());
            step.marshal(out);
        }
        try (FastBufferedInputStream in = FastBufferedInputStream.create(new ByteArrayInputStream(bytes.toByteArray()))) {
            TimeStepType type = TimeStepType.getByIntId(in.readInt());
            assertSame(TimeStepType.RELATIVE_EQUIDISTANT, type);
            assertEquals(step, type.getUnmarshaller().unmarshal(in));
        }
        // An id that belongs to no type gives null.
        assertNull(TimeStepType.getByIntId(99));
    }

    @Test
    public void timesOfMonthPreviousTimeInTheRepeatedHour() {
        // 27 October 2024: 03:00 CEST becomes 02:00 CET, so 02:00 and 02:30 occur twice
        TimeStep step = TimesOfMonthDaylightSavingTimeStep.getInstance(new int[]{27}, new int[]{2 * 3600000, 9000000}, AMSTERDAM);
        assertEquals(utc("2024-10-27T00:30:00Z"), step.previousTime(utc("2024-10-27T01:00:00Z"))); // 02:30 CEST before 02:00 CET
        assertEquals(utc("2024-10-27T01:00:00Z"), step.previousTime(utc("2024-10-27T01:10:00Z"))); // 02:00 CET before 02:10 CET
    }

    @Test
    public void timesOfMonthWithOtherTimesOnEachDayReadBackFromIdAndStream() throws Exception {
        // day 1 at 12:00 and day 15 at 6:00, beside day 1 and day 15 both at 12:00
        TimeStep step = TimesOfMonthDaylightSavingTimeStep.getInstance(new long[]{12 * 3600000L, 14 * 86400000L + 6 * 3600000L}, AMSTERDAM);
        // Two more steps in the same zone are built beside it, and the round trips below must
        // still give a step equal to the first.
        TimesOfMonthDaylightSavingTimeStep.getInstance(new int[]{1, 15}, new int[]{12 * 3600000}, AMSTERDAM);
        TimesOfMonthDaylightSavingTimeStep.getInstance(new int[]{2}, null, AMSTERDAM);
        assertEquals(step, TimesOfMonthDaylightSavingTimeStep.getInstance(step.getEncoded()));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FastBufferedOutputStream out = new FastBufferedOutputStream(bytes, -1)) {
            step.marshal(out);
        }
        try (FastBufferedInputStream in = FastBufferedInputStream.create(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals(step, TimesOfMonthDaylightSavingTimeStep.getUnmarshaller().unmarshal(in));
        }
    }

    @Test
    public void timesOfDayAndHourBefore1970() {
        // Times before 1970 are negative milliseconds, yet the position within the day or hour
        // must still come out right. 06:00 on 31 December 1969 is valid and is the next time after
        // 01:00.
        TimeStep timesOfDay = new TimesOfDayTimeStep(new int[]{0, 6 * 3600000}, 0L, null);
        assertTrue(timesOfDay.isValidTime(utc("1969-12-31T06:00:00Z")));
        assertEquals(utc("1969-12-31T06:00:00Z"), timesOfDay.nextTime(utc("1969-12-31T01:00:00Z")));
        TimeStep timesOfHour = new TimesOfHourTimeStep(new int[]{0, 15 * 60000}, null);
        assertTrue(timesOfHour.isValidTime(utc("1969-12-31T23:15:00Z")));
    }

    @Test
    public void timesOfWeekNextTimeBeforeTheFirstTimeOfTheWeek() {
        // Tuesday and Friday 00:00; Monday 7 June 2021 12:00 CEST lies before both
        TimeStep step = new TimesOfWeekDaylightSavingTimeStep(new int[]{2 * 86400000, 5 * 86400000}, AMSTERDAM, null);
        // Tuesday 00:00 CEST is Monday 22:00Z, the first listed time after Monday noon.
        assertEquals(utc("2021-06-07T22:00:00Z"), step.nextTime(utc("2021-06-07T10:00:00Z")));
    }
}
