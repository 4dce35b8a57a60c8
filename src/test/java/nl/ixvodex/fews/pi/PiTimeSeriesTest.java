/*
 * Writes PI time series XML with PiTimeSeriesWriter and reads it back with PiTimeSeriesReader, or
 * reads hand-written XML that write saves to a temporary file. The round-trip test covers header
 * fields, flags, a missing value and two ensemble members, one with an hourly step and one with an
 * irregular step. The hand-written cases cover a time zone offset, missing values marked by
 * missVal and a monthly step that starts after midnight. They also cover the error messages for a
 * bad date, an unknown version and a header without missVal. assertFails passes only when reading
 * throws an IOException whose message contains the given text.
 */
package nl.ixvodex.fews.pi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.ixvodex.util.timeseries.IrregularTimeStep;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;

import nl.ixvodex.util.TestSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PI time series files through PiTimeSeriesWriter (PiTimeSeriesSerializer) and PiTimeSeriesReader
 * (PiTimeSeriesParser).
 */
@SuppressWarnings("deprecation")
public class PiTimeSeriesTest {
    /**
     * One hour in milliseconds, for the time step and for expected times.
     */
    private static final long HOUR = 3600000L;
    private static final long T0 = 1704067200000L; // 2024-01-01 00:00 GMT

    /**
     * A TestSupport rule that applies to each test.
     */
    @Rule
    public final TestSupport testSupport = new TestSupport();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writeThenReadGivesSameSeries() throws IOException {
        // Every field set on this header is asserted again after reading, so each one must survive
        // the write and the read.
        PiTimeSeriesHeader header = new PiTimeSeriesHeader();
        header.setLocationId("H-2001");
        header.setParameterId("H.obs");
        header.setQualifierIds(new String[]{"max"});
        header.setUnit("m");
        header.setLocationName("Bridge");
        header.setLongName("Water level at the bridge");
        header.setForecastTime(T0);
        // The creation time is one minute after the forecast time, read back as T0 + 60000.
        header.setCreationTime(T0 + 1000L * 60);
        header.setEnsembleId("ens");
        header.setEnsembleMemberIndex(0);
        header.setTimeStep(SimpleEquidistantTimeStep.getInstance(HOUR));
        TimeSeriesArray<PiTimeSeriesHeader> member0 = new TimeSeriesArray<>(header, header.getTimeStep());
        member0.putValue(T0, 1.5f, (byte) 0);
        // The middle value is missing; after reading it must report as missing, not as a number.
        member0.putMissingValue(T0 + HOUR);
        // A non-zero flag is asserted back as 6 after reading.
        member0.putValue(T0 + 2 * HOUR, -0.25f, (byte) 6);

        // Member 1 starts from a duplicate of member 0's header, then gets its own member index
        // and an irregular time step.
        PiTimeSeriesHeader header1 = header.duplicate();
        header1.setEnsembleMemberIndex(1);
        header1.setTimeStep(IrregularTimeStep.INSTANCE);
        TimeSeriesArray<PiTimeSeriesHeader> member1 = new TimeSeriesArray<>(header1, IrregularTimeStep.INSTANCE);
        // 90 minutes past T0 falls off the hourly grid, a time that only the irregular step can
        // hold.
        member1.putValue(T0 + 90 * 60000L, 7f, (byte) 0);

        // Holds the two ensemble members, which are expected back in the order they were added.
        TimeSeriesArrays<PiTimeSeriesHeader> arrays = new TimeSeriesArrays<>(PiTimeSeriesHeader.class, 2);
        arrays.add(member0);
        arrays.add(member1);

        File file = folder.newFile("timeseries.xml");
        new PiTimeSeriesWriter(file).write(arrays);
        TimeSeriesArrays<?> read = new PiTimeSeriesReader(file).read();

        assertEquals(2, read.size());
        TimeSeriesArray<?> read0 = read.get(0);
        PiTimeSeriesHeader readHeader = (PiTimeSeriesHeader) read0.getHeader();
        assertEquals("H-2001", readHeader.getLocationId());
        assertEquals("H.obs", readHeader.getParameterId());
        assertEquals("max", readHeader.getQualifierId(0));
        assertEquals("m", readHeader.getUnit());
        assertEquals("Bridge", readHeader.getLocationName());
        assertEquals("Water level at the bridge", readHeader.getLongName());
        assertEquals(T0, readHeader.getForecastTime());
        assertEquals(T0 + 60000L, readHeader.getCreationTime());
        assertEquals("ens", readHeader.getEnsembleId());
        assertEquals(0, readHeader.getEnsembleMemberIndex());
        // The hourly equidistant step must read back equal to the one that was written.
        assertEquals(header.getTimeStep(), readHeader.getTimeStep());
        assertArrayEquals(new long[]{T0, T0 + HOUR, T0 + 2 * HOUR}, read0.toTimesArray());
        assertEquals(1.5f, read0.getValue(0), 0f);
        assertTrue(read0.isMissingValue(1));
        assertEquals(-0.25f, read0.getValue(2), 0f);
        assertEquals(6, read0.getFlag(2));

        TimeSeriesArray<?> read1 = read.get(1);
        assertEquals(1, read1.getHeader().getEnsembleMemberIndex());
        assertTrue(read1.getHeader().getTimeStep() instanceof IrregularTimeStep);
        assertArrayEquals(new long[]{T0 + 90 * 60000L}, read1.toTimesArray());
        assertEquals(7f, read1.getValue(0), 0f);
    }

    @Test
    public void readsHandWrittenFileWithTimeZoneAndMissingValue() throws IOException {
        // The timeZone element gives an offset in hours, and event times in the file are local to
        // that offset.
        File file = write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<TimeSeries xmlns=\"http://www.ixvodex.nl/fews/PI\" version=\"1.2\">\n"
                + "  <timeZone>1.0</timeZone>\n"
                + "  <series>\n"
                + "    <header>\n"
                + "      <type>instantaneous</type>\n"
                + "      <locationId>Q-1</locationId>\n"
                + "      <parameterId>Q.obs</parameterId>\n"
                + "      <timeStep unit=\"second\" multiplier=\"3600\"/>\n"
                + "      <startDate date=\"2024-01-01\" time=\"01:00:00\"/>\n"
                + "      <endDate date=\"2024-01-01\" time=\"02:00:00\"/>\n"
                + "      <missVal>-999</missVal>\n"
                + "      <units>m3/s</units>\n"
                + "    </header>\n"
                + "    <event date=\"2024-01-01\" time=\"01:00:00\" value=\"12.5\" flag=\"2\" comment=\"checked\"/>\n"
                + "    <event date=\"2024-01-01\" time=\"02:00:00\" value=\"-999\" flag=\"0\"/>\n"
                + "  </series>\n"
                + "</TimeSeries>\n");
        TimeSeriesArrays<?> read = new PiTimeSeriesReader(file).read();
        assertEquals(1, read.size());
        TimeSeriesArray<?> array = read.get(0);
        assertEquals("Q-1", array.getHeader().getLocationId());
        assertEquals("m3/s", array.getHeader().getUnit());
        // 01:00 at GMT+1 is midnight GMT
        assertArrayEquals(new long[]{T0, T0 + HOUR}, array.toTimesArray());
        assertEquals(12.5f, array.getValue(0), 0f);
        assertEquals(2, array.getFlag(0));
        assertEquals("checked", array.getComment(0));
        // The value -999 equals missVal, so the point reads back as missing rather than as -999.
        assertTrue(array.isMissingValue(1));
    }

    @Test
    public void monthlySeriesStartingAfterMidnightKeepsItsTimes() throws IOException {
        // A monthly series whose events fall at 06:00 in GMT, the first in January and the second
        // one month later.
        File file = write("<TimeSeries xmlns=\"http://www.ixvodex.nl/fews/PI\" version=\"1.2\">\n"
                + "  <timeZone>0.0</timeZone>\n"
                + "  <series>\n    <header>\n      <type>accumulative</type>\n      <locationId>P-1</locationId>\n"
                + "      <parameterId>P.month</parameterId>\n      <timeStep unit=\"month\" multiplier=\"1\"/>\n"
                + "      <startDate date=\"2024-01-01\" time=\"06:00:00\"/>\n      <endDate date=\"2024-02-01\" time=\"06:00:00\"/>\n"
                + "      <missVal>-999</missVal>\n    </header>\n"
                + "    <event date=\"2024-01-01\" time=\"06:00:00\" value=\"3\"/>\n"
                + "    <event date=\"2024-02-01\" time=\"06:00:00\" value=\"4\"/>\n  </series>\n</TimeSeries>\n");
        TimeSeriesArray<?> array = new PiTimeSeriesReader(file).read().get(0);
        // January has 31 days, so the second event lies (31 * 24 + 6) = 750 hours after T0.
        assertArrayEquals(new long[]{T0 + 6 * HOUR, T0 + (31 * 24 + 6) * HOUR}, array.toTimesArray());
        assertEquals(4f, array.getValue(1), 0f);
    }

    @Test
    public void badDateAndUnknownVersionAreReported() throws IOException {
        // A template series whose single event date is filled in by String.format; the step is
        // non-equidistant and missVal is NaN.
        String series = "  <series>\n    <header>\n      <type>instantaneous</type>\n      <locationId>Q-1</locationId>\n"
                + "      <parameterId>Q.obs</parameterId>\n      <timeStep unit=\"nonequidistant\"/>\n"
                + "      <startDate date=\"2024-01-01\" time=\"00:00:00\"/>\n      <endDate date=\"2024-01-01\" time=\"00:00:00\"/>\n"
                + "      <missVal>NaN</missVal>\n    </header>\n"
                + "    <event date=\"%s\" time=\"00:00:00\" value=\"1\"/>\n  </series>\n";
        // A date that cannot be parsed must fail with a message about the date time.
        assertFails(write("<TimeSeries xmlns=\"http://www.ixvodex.nl/fews/PI\" version=\"1.2\">\n"
                + String.format(series, "01-01-2024x") + "</TimeSeries>\n"), "Not a valid date time");
        // A version attribute the reader does not know must fail, and the message must name that
        // version.
        assertFails(write("<TimeSeries xmlns=\"http://www.ixvodex.nl/fews/PI\" version=\"9.99\">\n"
                + String.format(series, "2024-01-01") + "</TimeSeries>\n"), "Unknown PI version 9.99");
    }

    @Test
    public void headerEndingBeforeMissValIsReported() throws IOException {
        // The header closes without a missVal element, and the error must name the missing item.
        assertFails(write("<TimeSeries xmlns=\"http://www.ixvodex.nl/fews/PI\" version=\"1.2\">\n"
                + "  <series>\n    <header>\n      <type>instantaneous</type>\n      <locationId>Q-1</locationId>\n"
                + "      <parameterId>Q.obs</parameterId>\n      <timeStep unit=\"nonequidistant\"/>\n"
                + "      <startDate date=\"2024-01-01\" time=\"00:00:00\"/>\n      <endDate date=\"2024-01-01\" time=\"00:00:00\"/>\n"
                + "    </header>\n    <event date=\"2024-01-01\" time=\"00:00:00\" value=\"-999\"/>\n  </series>\n</TimeSeries>\n"),
                "Required header item missing: missVal");
    }

    /**
     * The test fails if reading succeeds. An exception that is not an IOException propagates and
     * also fails it.
     */
    private static void assertFails(File file, String message) {
        try {
            new PiTimeSeriesReader(file).read();
            fail("expected failure: " + message);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    /**
     * newFile gives a new unique name on each call, and the text is saved as UTF-8 to match the
     * encoding declared in the XML.
     */
    private File write(String xml) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
