/*
 * Loads a PI polygons XML file once, in the constructor, and turns each polygon in it into a
 * coverage time series. read walks through every polygon, builds a header and time step for it,
 * and then reads each event's shapes into a Coverage stored at the event time. All dates are
 * interpreted in the file's own time zone. When the file has none, the default zone is used, which
 * is GMT unless setDefaultTimeZone is called before read.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.DateTimeComplexType;
import nl.ixvodex.fews.castor.pi.PolygonCentroidComplexType;
import nl.ixvodex.fews.castor.pi.PolygonComplexType;
import nl.ixvodex.fews.castor.pi.PolygonEventComplexType;
import nl.ixvodex.fews.castor.pi.PolygonShapeComplexType;
import nl.ixvodex.fews.castor.pi.PolygonsComplexType;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.PolygonsGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeStep;

import org.exolab.castor.xml.ValidationException;

public class PiPolygonsReader {
    private PolygonsComplexType polygonsComplexType;
    private TimeZone defaultTimeZone = TimeZoneUtils.GMT;

    /**
     * Fails early for a null or missing file; otherwise the whole document is unmarshalled here,
     * so later methods work only on memory.
     */
    public PiPolygonsReader(File configFile) throws IOException {
        if (configFile == null) {
            throw new NullPointerException("Argument configFile == null");
        }
        if (!configFile.exists()) {
            throw new IllegalArgumentException("Config file does not exist: " + configFile.getPath());
        } else {
            polygonsComplexType = PiCastorUtils.unmarshal(configFile, PolygonsComplexType.class);
        }
    }

    public PiPolygonsReader(String path) throws IOException {
        this(new File(path));
    }

    public GeoDatum getGeoDatum() {
        final GeoDatum res = GeoDatum.get(polygonsComplexType.getGeoDatum());
        assert res != null;
        return res;
    }

    public void getPolygonCount() {
        polygonsComplexType.getPolygonCount();
    }

    public TimeZone getTimeZone() {
        if (!polygonsComplexType.hasTimeZone()) {
            return defaultTimeZone;
        }
        // The file stores its zone as a number, which TimeZoneUtils.createTimeZoneFromDouble
        // converts.
        return TimeZoneUtils.createTimeZoneFromDouble(polygonsComplexType.getTimeZone());
    }

    public void setDefaultTimeZone(final TimeZone defaultTimeZone) {
        if (defaultTimeZone == null) {
            throw new IllegalArgumentException("defaultTimeZone == null");
        } else {
            this.defaultTimeZone = defaultTimeZone;
        }
    }

    public TimeZone getDefaultTimeZone() {
        return defaultTimeZone;
    }

    public TimeSeriesArrays read() throws IOException {
        final PolygonComplexType[] castor = polygonsComplexType.getPolygon();
        // Capacity is preset to the polygon count, and the zone is fetched once so every polygon
        // uses the same one.
        final TimeSeriesArrays polygonArrays = new TimeSeriesArrays(PiTimeSeriesHeader.class, castor.length);
        final TimeZone timeZone = getTimeZone();
        for (int i = 0; i < castor.length; i++) {
            TimeSeriesArray polygonArray = readPolygonArray(castor[i], timeZone);
            polygonArrays.add(polygonArray);
        }
        return polygonArrays;
    }

    /**
     * Builds one series. The header period runs from the start date to the end date, and the time
     * step is anchored at the start time so that event times can be checked against it.
     */
    private TimeSeriesArray readPolygonArray(final PolygonComplexType polygonComplexType, final TimeZone timeZone) throws IOException {

        final DateTimeComplexType startDate = polygonComplexType.getStartDate();
        final DateTimeComplexType endDate = polygonComplexType.getEndDate();
        final long start = PiCastorUtils.getDateTime(startDate, timeZone);
        final long end = PiCastorUtils.getDateTime(endDate, timeZone);
        final Period period = new Period(start, end);
        TimeStep timeStep;

        try {
            timeStep = PiCastorUtils.createTimeStepFromPiCastorAndStartTime(polygonComplexType.getTimeStep(), start);
        } catch (ValidationException e) {
            throw new IOException(e.getMessage(), e);
        }
        PiTimeSeriesHeader header = new PiTimeSeriesHeader();
        header.setLocationId(polygonComplexType.getLocationId());
        header.setParameterId(polygonComplexType.getParameterId());
        header.setTimeStep(timeStep);

        final PolygonEventComplexType[] events = polygonComplexType.getEvent();
        // A regular step sizes the array to the number of steps in the period; an irregular step
        // starts with 100 slots.
        int initialCapacity = 100;
        if (timeStep.isRegular()) {
            initialCapacity = timeStep.getNrOfTimesInPeriod(period);
        }
        final TimeSeriesArray polygonArray = new TimeSeriesArray(TimeSeriesArray.Type.COVERAGE, header, header.getTimeStep(), initialCapacity);
        for (int i = 0; i < events.length; i++) {
            Coverage coverage = readCoverage(events[i]);
            final long eventTime = PiCastorUtils.getDateTime(events[i].getDate(), events[i].getTime(), timeZone);
            // Each event has to fall on the time step and inside the header period; otherwise the
            // file is rejected as corrupt with an IOException that names the time.
            if (!timeStep.isValidTime(eventTime)) {
                throw new IOException("Corrupt file:Event time is not valid according to time step:" + new Date(eventTime) + ':' + timeStep);
            }
            if (!(period.contains(eventTime))) {
                throw new IOException("Corrupt file:Event time is outside the specified period in the header" + new Date(eventTime) + ':' + period);
            }
            polygonArray.putOriginal(eventTime, coverage);
        }
        return polygonArray;
    }

    /**
     * Reads every shape of one event into parallel arrays indexed by shape, holding the outline,
     * value, area and centroid of each shape.
     */
    private Coverage readCoverage(final PolygonEventComplexType data) {
        final GeoMultiPoint[] shapes = new GeoMultiPoint[data.getShapeCount()];
        final float[] values = new float[data.getShapeCount()];
        final float[] areas = new float[data.getShapeCount()];
        GeoPoint[] centroids = new GeoPoint[data.getShapeCount()];
        final GeoDatum geoDatum = GeoDatum.get(polygonsComplexType.getGeoDatum());
        // The geodatum is looked up again for each event.
        if (geoDatum == null) {
            throw new RuntimeException("unknown geodatum in polygonsComplexType, should never happen with valid xml and xsd:" + polygonsComplexType.getGeoDatum());
        }
        for (int ishape = 0; ishape < data.getShapeCount(); ishape++) {
            PolygonShapeComplexType complexType = data.getShape(ishape);
            shapes[ishape] = PiCastorUtils.createFromCastor(complexType, geoDatum);
            values[ishape] = (float) complexType.getValue();
            areas[ishape] = (float) complexType.getArea();
            PolygonCentroidComplexType centroid = complexType.getCentroid();
            // a single shape without centroid drops the centroids of all shapes
            if (centroid == null) {
                // For example, with three shapes where the second lacks a centroid, the array is
                // dropped at the second shape and the third is never stored, so the geometry
                // receives null centroids.
                centroids = null;
            }
            if (centroids != null) {
                centroids[ishape] = geoDatum.createXYZ(centroid.getX(), centroid.getY(), centroid.getZ());
            }
        }
        final PolygonsGeometry polygonsGeometry = new PolygonsGeometry(shapes, centroids);
        return new Coverage(polygonsGeometry, values, Float.NaN);
    }
}
