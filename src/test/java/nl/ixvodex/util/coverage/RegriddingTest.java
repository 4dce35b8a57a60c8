package nl.ixvodex.util.coverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.TestSupport;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

import org.junit.Rule;
import org.junit.Test;

/**
 * Grid geometry and index maps from one geometry to another, in RD (metres) around the RD origin.
 * The coarse grid has 2 x 2 cells of 10 m with north-west corner (155000, 463020); the fine grid
 * covers the same square with 4 x 4 cells of 5 m. Cells are numbered row by row from the north-west.
 */
public class RegriddingTest {
    @Rule
    public final TestSupport testSupport = new TestSupport();

    private final GeoDatum RD = GeoDatum.RIJKS_DRIEHOEKSTELSEL;
    private static final double X0 = 155000;
    private static final double Y0 = 463000;

    private RegularGridGeometry coarse() {
        return RegularGridGeometry.create(RD, RD.createXYZ(X0 + 5, Y0 + 15, 0), 10, 10, 2, 2);
    }

    private RegularGridGeometry fine() {
        return RegularGridGeometry.create(RD, RD.createXYZ(X0 + 2.5, Y0 + 17.5, 0), 5, 5, 4, 4);
    }

    private static float[] copy(IndexMap map, float[] src, int dstSize) {
        float[] dst = new float[dstSize];
        map.copy(src, dst);
        return dst;
    }

    private GeoMultiPoint rectangle(double minX, double minY, double maxX, double maxY) {
        return new LargeGeoMultiPoint(RD,
                new double[]{X0 + minX, X0 + maxX, X0 + maxX, X0 + minX},
                new double[]{Y0 + maxY, Y0 + maxY, Y0 + minY, Y0 + minY}, 0);
    }

    @Test
    public void regularGridCellOfPointAndCellCentres() {
        RegularGridGeometry grid = coarse();
        assertEquals(4, grid.size());
        assertEquals(X0, grid.getNorthWest().getX(), 1e-9);
        assertEquals(Y0 + 20, grid.getNorthWest().getY(), 1e-9);
        assertEquals(X0 + 20, grid.getSouthEast().getX(), 1e-9);
        assertEquals(Y0, grid.getSouthEast().getY(), 1e-9);
        // centre of cell 3 (row 1, column 1)
        assertEquals(X0 + 15, grid.getX(3), 1e-9);
        assertEquals(Y0 + 5, grid.getY(3), 1e-9);
        assertEquals(X0 + 15, grid.getPoint(3).getX(), 1e-9);
        // the cell holding a point, also given in another datum
        assertEquals(3, grid.indexOfClosestPoint(RD.createXYZ(X0 + 12, Y0 + 3, 0)));
        assertEquals(1, grid.indexOfClosestPoint(RD.createXYZ(X0 + 19, Y0 + 19, 0)));
        GeoPoint wgs = GeoDatum.WGS_1984.create(RD.createXYZ(X0 + 4, Y0 + 16, 0));
        assertEquals(0, grid.indexOfClosestPoint(wgs));
        assertEquals(-1, grid.indexOfClosestPoint(RD.createXYZ(X0 + 50, Y0 + 5, 0)));
    }

    @Test
    public void areaAverageFromFineToCoarse() {
        float[] fineValues = new float[16];
        for (int i = 0; i < 16; i++) fineValues[i] = i + 1;
        IndexMap map = AreaIndexMapFactory.create(fine(), coarse(), AreaIndexMapFactory.Type.AVERAGE);
        // each coarse cell averages the 4 fine cells inside it, e.g. (1 + 2 + 5 + 6) / 4
        assertArrayEquals(new float[]{3.5f, 5.5f, 11.5f, 13.5f}, copy(map, fineValues, 4), 1e-4f);
    }

    @Test
    public void areaAverageFromRectangularToRegularGrid() {
        // 2 x 2 cells over the same square, the west column 5 m wide and the east one 15 m
        RectangularGridGeometry uneven = new RectangularGridGeometry(RD, RD.createXYZ(X0 + 2.5, Y0 + 15, 0),
                new double[]{10, 10}, new double[]{5, 15}, null, null, null, null);
        IndexMap map = AreaIndexMapFactory.create(uneven, coarse(), AreaIndexMapFactory.Type.AVERAGE);
        // coarse cell 0 is half west cell 0 and half east cell 1: (1 + 2) / 2
        assertArrayEquals(new float[]{1.5f, 2f, 3.5f, 4f}, copy(map, new float[]{1, 2, 3, 4}, 4), 1e-4f);
    }

    @Test
    public void bilinearFromCoarseToFine() {
        IndexMap map = BilinearIndexMapFactory.create(coarse(), fine());
        float[] dst = copy(map, new float[]{1, 2, 3, 4}, 16);
        // (157.5 | 17.5) lies outside the span of coarse centres: the corner cell alone.
        assertEquals(1f, dst[0], 1e-5f);
        // (7.5 | 17.5): a quarter of the way from centre 0 to centre 1 on the top row
        assertEquals(0.75f * 1 + 0.25f * 2, dst[1], 1e-5f);
        // (7.5 | 12.5): a quarter to the east and a quarter to the south of centre 0
        assertEquals(0.5625f * 1 + 0.1875f * 2 + 0.1875f * 3 + 0.0625f * 4, dst[5], 1e-5f);
        // (12.5 | 7.5): mirrored, three quarters towards centre 3
        assertEquals(0.0625f * 1 + 0.1875f * 2 + 0.1875f * 3 + 0.5625f * 4, dst[10], 1e-5f);
    }

    @Test
    public void closestDistanceFromCoarseToFine() {
        IndexMap map = ClosestDistanceIndexMapFactory.create(coarse(), fine(), 100, RD);
        float[] dst = copy(map, new float[]{1, 2, 3, 4}, 16);
        // every fine cell takes the coarse cell it lies in
        assertArrayEquals(new float[]{1, 1, 2, 2, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 4, 4}, dst, 0);
    }

    @Test
    public void inverseDistanceFromCoarseToFine() {
        // the 2 nearest centres, weights 1 / distance^2
        IndexMap map = InverseDistanceIndexMapFactory.create(coarse(), fine(), 2, 0, false, 100, RD, 2, 1, 1, 0, false);
        float[] dst = copy(map, new float[]{1, 2, 3, 4}, 16);
        // fine cell 1 at (7.5 | 17.5): centre 0 at distance^2 12.5, centre 1 at 62.5
        double w0 = 1 / 12.5;
        double w1 = 1 / 62.5;
        assertEquals((w0 * 1 + w1 * 2) / (w0 + w1), dst[1], 1e-5);
        // fine cell 0 at (2.5 | 17.5): centre 0 at 12.5, centres 1 and 2 both at 162.5; either may
        // be taken, giving (13 * 1 + 2) / 14 or (13 * 1 + 3) / 14
        assertTrue(Math.abs(dst[0] - 15 / 14.0) < 1e-5 || Math.abs(dst[0] - 16 / 14.0) < 1e-5);
    }

    @Test
    public void inverseDistanceCachesPolygonFlagSeparately() {
        // coarse onto itself: without the polygon flag each cell takes its own centre (distance
        // 0); with it, zero distances are ignored and the nearest other centre is taken
        IndexMap own = InverseDistanceIndexMapFactory.create(coarse(), coarse(), 1, 0, false, 100, RD, 2, 1, 1, 0, false);
        assertArrayEquals(new float[]{1, 2, 3, 4}, copy(own, new float[]{1, 2, 3, 4}, 4), 0);
        IndexMap others = InverseDistanceIndexMapFactory.create(coarse(), coarse(), 1, 0, false, 100, RD, 2, 1, 1, 0, true);
        float dst0 = copy(others, new float[]{1, 2, 3, 4}, 4)[0];
        assertTrue(dst0 == 2 || dst0 == 3);
    }

    @Test
    public void rectangularGridAcross180TakesWesternLongitudes() {
        // WGS 1984 columns of 5 degrees from 170 to 190 (= -170)
        GeoDatum wgs = GeoDatum.WGS_1984;
        RectangularGridGeometry grid = new RectangularGridGeometry(wgs, wgs.createXYZ(172.5, 2.5, 0),
                new double[]{5}, new double[]{5, 5, 5, 5}, null, null, null, null);
        // -172.5 is 187.5, the middle of the last column
        assertEquals(3.5, grid.getCol(-172.5), 1e-9);
        assertEquals(3, grid.indexOfClosestPoint(new Wgs1984Point(2.5, -172.5)));
    }

    @Test
    public void marshalledPolygonsKeepTheirPartsWithHeights() throws IOException {
        // two squares as one polygon with a height per point
        GeoMultiPoint twoParts = new LargeGeoMultiPoint(RD,
                new double[]{X0, X0 + 5, X0 + 5, X0, X0 + 10, X0 + 15, X0 + 15, X0 + 10},
                new double[]{Y0 + 5, Y0 + 5, Y0, Y0, Y0 + 5, Y0 + 5, Y0, Y0},
                new double[]{1, 2, 3, 4, 5, 6, 7, 8}, new int[]{0, 4});
        PolygonsGeometry polygons = new PolygonsGeometry(new GeoMultiPoint[]{twoParts}, RD, null, null, null, Double.NaN, null, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FastBufferedOutputStream out = new FastBufferedOutputStream(bytes, -1)) {
            polygons.marshal(out);
        }
        PolygonsGeometry read;
        try (FastBufferedInputStream in = FastBufferedInputStream.create(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = new PolygonsGeometry(in);
        }
        GeoMultiPoint polygon = read.getPolygon(0, new EditableGeoMultiPoint(8));
        assertEquals(2, polygon.getPartCount());
        assertEquals(twoParts, polygon);
    }

    @Test
    public void regularGridReportsTheSizeItMarshals() throws IOException {
        GeoDatum rotated = GeoDatum.getRotatedNorthPole(new Wgs1984Point(39.25, -162));
        for (RegularGridGeometry grid : new RegularGridGeometry[]{coarse(),
                RegularGridGeometry.create(rotated, rotated.createXYZ(0.5, 0.5, 0), 1, 1, 2, 2)}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (FastBufferedOutputStream out = new FastBufferedOutputStream(bytes, -1)) {
                grid.marshal(out);
            }
            assertEquals(bytes.size(), grid.getMarshalledSize());
        }
    }

    @Test
    public void polygonAverageOverGrid() {
        PolygonsGeometry polygons = new PolygonsGeometry(new GeoMultiPoint[]{
                rectangle(0, 0, 10, 20),   // the west column of the coarse grid
                rectangle(0, 0, 20, 20),   // the whole grid
                rectangle(10, 10, 15, 15)  // a quarter of cell 1
        });
        IndexMap map = AreaIndexMapFactory.create(coarse(), polygons, AreaIndexMapFactory.Type.AVERAGE);
        assertArrayEquals(new float[]{2f, 2.5f, 2f}, copy(map, new float[]{1, 2, 3, 4}, 3), 1e-4f);
    }

    @Test
    public void standardDeviationPerDestination() {
        // one source per destination: no spread
        IndexMap single = new IndexMap(new int[]{0, 1, 2}, new int[]{0, 1, 2}).getStdDev();
        assertArrayEquals(new float[]{0, 0, 0}, copy(single, new float[]{1, 2, 3}, 3), 0);
        // the missing value is skipped, leaving the spread of 1, 2 and 3
        IndexMap skipNaN = new IndexMap(new int[]{0, 1, 2, 3}, new int[]{0, 0, 0, 0}).getSkipNaN().getStdDev();
        assertEquals(1f, copy(skipNaN, new float[]{1, 2, 3, Float.NaN}, 1)[0], 1e-6f);
    }

    @Test
    public void joinedMapsKeepTheirBackups() {
        // source 3 backs up source 2 for destination 0; the second map has no backups
        IndexMap withBackup = new IndexMap(new int[]{2, 3}, new int[]{0, 0}, null, new int[]{1, -1});
        IndexMap plain = new IndexMap(new int[]{0, 1}, new int[]{2, 1});
        IndexMap joined = IndexMap.join(new IndexMap[]{withBackup, plain});
        assertArrayEquals(new float[]{7, 5, Float.NaN}, copy(joined, new float[]{Float.NaN, 5, Float.NaN, 7}, 3), 0);
    }

    @Test
    public void thiessenWeightsOfScatteredPoints() {
        // two stations, the west one at (5 | 10) and the east one at (15 | 10); the polygon is
        // the square (0..20, 0..20): each station is closest to one half of it
        PointsGeometry stations = new PointsGeometry(RD, new double[]{X0 + 5, X0 + 15}, new double[]{Y0 + 10, Y0 + 10}, 0);
        PolygonsGeometry catchment = new PolygonsGeometry(new GeoMultiPoint[]{rectangle(0, 0, 20, 20)});
        IndexMap map = ThiessenIndexMapFactory.create(stations, catchment, RD);
        assertEquals(15f, copy(map.getNormalized(), new float[]{10, 20}, 1)[0], 0.5f);

        // with the polygon shifted west, three quarters lie nearest to the west station
        PolygonsGeometry west = new PolygonsGeometry(new GeoMultiPoint[]{rectangle(-5, 0, 15, 20)});
        IndexMap westMap = ThiessenIndexMapFactory.create(stations, west, RD);
        assertEquals(12.5f, copy(westMap.getNormalized(), new float[]{10, 20}, 1)[0], 0.5f);
    }
}
