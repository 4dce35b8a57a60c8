/*
 * Round-trips coverage time series through PiMapStackSerializer and PiMapStackParser. writeStack
 * builds one array of coverages on the shared 3-column, 2-row grid and writes a map-stacks XML
 * file and its grid files into a fresh temporary folder. Each test then reads that XML back with
 * TimeSeriesUtils.read and compares headers, times, geometry and cell values. roundTrip also
 * checks the grid-file name used for each PiGridFileType. The other two tests cover very large
 * values in ESRI ASCII grids and one map-stacks file that mixes three grid types.
 */
package nl.ixvodex.fews.pi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesUtils;

import nl.ixvodex.util.TestSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Map stacks written by PiMapStackSerializer and read back by PiMapStackParser, with the grids as
 * ESRI ASCII, PCRaster and BIL files.
 */
public class PiMapStackTest {
    @Rule
    public final TestSupport testSupport = new TestSupport();

    /**
     * One hour in milliseconds; it is both the time step of every stack and the gap between
     * successive grids.
     */
    private static final long HOUR = 3600000L;
    /**
     * The parsed times are compared with this exactly, so any shift on the way through the files
     * fails the tests.
     */
    private static final long T0 = 1704067200000L; // 2024-01-01 00:00 GMT
    /**
     * roundTrip asserts this reads back as 3 columns and 2 rows with the same north-west corner,
     * so every cell array here holds six values.
     */
    private final Geometry GRID = RegularGridGeometry.create(GeoDatum.WGS_1984, GeoDatum.WGS_1984.createXYZ(4.25, 52.75, Double.NaN), 0.5, 0.5, 2, 3);
    /**
     * The NaN cell is the missing value passed to each Coverage; assertArrayEquals counts NaN as
     * equal to NaN, so a missing cell must come back missing.
     */
    private static final float[] GRID0 = {1f, 2f, Float.NaN, 4f, 5.5f, 6f};
    /**
     * Holds a negative value and zero, and only whole numbers, which
     * gridsAfterAsciiStackKeepTheirValues relies on.
     */
    private static final float[] GRID1 = {-1f, 0f, 3f, 8f, 9f, 10f};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void asciiMapStackRoundTrip() throws Exception {
        // The expected name of the grid file for the first time step, checked before anything is
        // parsed.
        roundTrip(PiGridFileType.ASCII, "rain0000.001");
    }

    @Test
    public void pcRasterMapStackRoundTrip() throws Exception {
        roundTrip(PiGridFileType.PCRGRID, "rain.001");
    }

    @Test
    public void bilMapStackRoundTrip() throws Exception {
        roundTrip(PiGridFileType.USGS, "rain.hdr");
    }

    /**
     * Large values at a value resolution are written in full, e.g. 1e20 as 100000000000000000000.
     */
    @Test
    public void asciiGridWithLargeValuesAtAResolutionRoundTrip() throws Exception {
        // These values lie far outside the range where a float holds every integer exactly, and
        // the delta of 0 at the end demands each one back unchanged.
        float[] large = {1e20f, -2.5e15f, 3e17f, 4e16f, -5e18f, 6e19f};
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setLocationId("rain");
        header.setParameterId("P.radar");
        header.setTimeStep(SimpleEquidistantTimeStep.getInstance(HOUR));
        TimeSeriesArray<DefaultTimeSeriesHeader> array = new TimeSeriesArray<>(TimeSeriesArray.Type.COVERAGE, header, header.getTimeStep());
        // With a resolution of 0.01 set, the grid is written with a resolution in force, which is
        // the case this test exists for.
        array.setDefaultValueResolution(0.01f);
        array.putValue(T0, new Coverage(GRID, large, Float.NaN));
        TimeSeriesArrays<DefaultTimeSeriesHeader> arrays = new TimeSeriesArrays<>(DefaultTimeSeriesHeader.class, 1);
        arrays.add(array);
        File mapStacks = new File(folder.newFolder(), "rain.xml");
        FileUtils.write(mapStacks, new SimpleTimeSeriesContent(arrays), new PiMapStackSerializer(PiGridFileType.ASCII));

        // Passing COVERAGE makes the parser return the arrays as coverages, so getCoverage can be
        // used on them.
        TimeSeriesArrays<?> read = TimeSeriesUtils.read(mapStacks, new PiMapStackParser(), TimeSeriesArray.Type.COVERAGE);
        float[] values = new float[6];
        read.get(0).getCoverage(0).read(values);
        assertArrayEquals(large, values, 0f);
    }

    /**
     * A PCRaster and a BIL stack after an ESRI ASCII stack in one map-stacks file keep their own
     * values; the resolution of the whole-number ASCII grid is not applied to them.
     */
    @Test
    public void gridsAfterAsciiStackKeepTheirValues() throws Exception {
        // Three stacks are written to separate map-stacks files in one folder, with grid files
        // named after their location ids, and the mapStack elements of the second and third are
        // spliced into the first file.
        File dir = folder.newFolder();
        // The quarter and half values would not survive being rounded to the whole-number
        // resolution of the ASCII stack written from GRID1.
        float[] pcRaster = {0.5f, 1.25f, 2.5f, 3.75f, 4f, 5f};
        float[] bil = {0.25f, 1.5f, 2.75f, 3f, 4f, 5f};
        String xml = Files.readString(writeStack(dir, PiGridFileType.ASCII, "rain", GRID1).toPath());
        String pcRasterXml = Files.readString(writeStack(dir, PiGridFileType.PCRGRID, "snow", pcRaster).toPath());
        String bilXml = Files.readString(writeStack(dir, PiGridFileType.USGS, "hail", bil).toPath());
        File mapStacks = new File(dir, "mapstacks.xml");
        // The spliced elements go in just before the closing tag, so the rain stack stays first in
        // the combined file.
        Files.writeString(mapStacks.toPath(), xml.replace("</MapStacks>", mapStack(pcRasterXml) + mapStack(bilXml) + "</MapStacks>"));

        TimeSeriesArrays<?> read = TimeSeriesUtils.read(mapStacks, new PiMapStackParser(), TimeSeriesArray.Type.COVERAGE);
        assertEquals(3, read.size());
        float[] values = new float[6];
        // The expected cells are picked by location id, so the check does not depend on the order
        // in which the parser returns the stacks.
        for (int i = 0; i < 3; i++) {
            read.get(i).getCoverage(0).read(values);
            String locationId = read.get(i).getHeader().getLocationId();
            assertArrayEquals(locationId, locationId.equals("rain") ? GRID1 : locationId.equals("snow") ? pcRaster : bil, values, 1e-6f);
        }
    }

    private static String mapStack(String mapStacksXml) {
        // Returns everything from the first mapStack start tag up to, but not including, the
        // closing MapStacks tag. Both tags must be present, or substring throws.
        return mapStacksXml.substring(mapStacksXml.indexOf("<mapStack>"), mapStacksXml.indexOf("</MapStacks>"));
    }

    /** Writes one grid an hour from T0 as a map stack of the given type; returns the map-stacks file. */
    private File writeStack(File dir, PiGridFileType type, String locationId, float[]... grids) throws Exception {
        // The map-stacks file is named after the location id, so stacks with different ids can be
        // written to one folder.
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setLocationId(locationId);
        header.setParameterId("P.radar");
        header.setTimeStep(SimpleEquidistantTimeStep.getInstance(HOUR));
        TimeSeriesArray<DefaultTimeSeriesHeader> array = new TimeSeriesArray<>(TimeSeriesArray.Type.COVERAGE, header, header.getTimeStep());
        // Grid i is stored at T0 + i hours, which matches the hourly equidistant time step of the
        // header.
        for (int i = 0; i < grids.length; i++) array.putValue(T0 + i * HOUR, new Coverage(GRID, grids[i], Float.NaN));
        TimeSeriesArrays<DefaultTimeSeriesHeader> arrays = new TimeSeriesArrays<>(DefaultTimeSeriesHeader.class, 1);
        arrays.add(array);
        SimpleTimeSeriesContent content = new SimpleTimeSeriesContent(arrays);
        // The default missing value of -9999 is given to the serializer along with the content.
        content.setDefaultMissingValue(-9999f);
        File mapStacks = new File(dir, locationId + ".xml");
        FileUtils.write(mapStacks, content, new PiMapStackSerializer(type));
        return mapStacks;
    }

    /**
     * Writes GRID0 and GRID1 as two hourly steps of location rain, then checks the header, both
     * times, the grid geometry and every cell of both grids.
     */
    private void roundTrip(PiGridFileType type, String firstGridFile) throws Exception {
        File dir = folder.newFolder();
        File mapStacks = writeStack(dir, type, "rain", GRID0, GRID1);
        // Each type names its first grid file differently: rain0000.001 for ASCII, rain.001 for
        // PCRaster and rain.hdr for BIL.
        assertTrue(new File(dir, firstGridFile).exists());

        TimeSeriesArrays<?> read = TimeSeriesUtils.read(mapStacks, new PiMapStackParser(), TimeSeriesArray.Type.COVERAGE);
        assertEquals(1, read.size());
        TimeSeriesArray<?> readArray = read.get(0);
        assertEquals("rain", readArray.getHeader().getLocationId());
        assertEquals("P.radar", readArray.getHeader().getParameterId());
        assertArrayEquals(new long[]{T0, T0 + HOUR}, readArray.toTimesArray());
        Coverage coverage = readArray.getCoverage(0);
        assertEquals(3, coverage.getGeometry().getCols());
        assertEquals(2, coverage.getGeometry().getRows());
        // The north-west corner must match within 1e-9 degrees in both X and Y.
        assertEquals(GRID.getNorthWest().getX(), coverage.getGeometry().getNorthWest().getX(), 1e-9);
        assertEquals(GRID.getNorthWest().getY(), coverage.getGeometry().getNorthWest().getY(), 1e-9);
        float[] values = new float[6];
        coverage.read(values);
        assertArrayEquals(GRID0, values, 1e-6f);
        // The same buffer is reused, and read fills all six cells again, so nothing is left over
        // from GRID0.
        readArray.getCoverage(1).read(values);
        assertArrayEquals(GRID1, values, 1e-6f);
    }
}
