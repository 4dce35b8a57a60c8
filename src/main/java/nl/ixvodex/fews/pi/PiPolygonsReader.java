/*
 * Reads a PI polygons XML document into time series whose values are polygon coverages, one series
 * per polygon element. A constructor parses the whole document once into the held Castor tree.
 * read() then walks each polygon: its dates and time-step element give a header and time step, and
 * each event's shapes become a Coverage stored at the event time. Dates are converted in the
 * document's time zone, or in the settable default when the document names none, so
 * setDefaultTimeZone only matters if called before read().
 */
package nl.ixvodex.fews.pi;

import java.io.BufferedInputStream;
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
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.PolygonsGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeStep;

import org.exolab.castor.xml.ValidationException;

public class PiPolygonsReader {
    /**
     * Whole parsed document, set once by a constructor; read() and every getter only read from it.
     */
    private PolygonsComplexType polygonsComplexType;
    /**
     * Applies only when the document carries no time zone of its own; see getTimeZone.
     */
    private TimeZone defaultTimeZone = TimeZoneUtils.GMT;

    /**
     * Rejects a null or missing file before parsing, so the unmarshaller only sees an existing
     * path.
     */
    public PiPolygonsReader(File file) throws IOException {
        if (file == null) throw new NullPointerException("Argument configFile == null");
        if (!file.exists()) throw new IllegalArgumentException("Config file does not exist: " + file.getPath());
        polygonsComplexType = PiCastorUtils.unmarshal(file, PolygonsComplexType.class);
    }

    public PiPolygonsReader(String string) throws IOException {
        this(new File(string));
    }

    /**
     * Parses from an already opened stream; virtualFileName is only handed to the unmarshaller
     * together with it.
     */
    public PiPolygonsReader(BufferedInputStream in, String virtualFileName) throws IOException {
        Arguments.require.notNull(in);
        polygonsComplexType = PiCastorUtils.unmarshal(in, virtualFileName, PolygonsComplexType.class);
    }

    /**
     * With assertions disabled an unrecognised datum name makes this return null, whereas
     * readCoverage throws for the same case.
     */
    public GeoDatum getGeoDatum() {
        GeoDatum geoDatum = GeoDatum.get(polygonsComplexType.getGeoDatum());
        assert geoDatum != null;
        return geoDatum;
    }

    public int getPolygonCount() {
        return polygonsComplexType.getPolygonCount();
    }

    public TimeZone getTimeZone() {
        // Resolved on every call, so a default changed after construction still affects later
        // calls.
        return PiCastorUtils.getTimeZone(polygonsComplexType.getTimeZoneChoice(), defaultTimeZone);
    }

    public void setDefaultTimeZone(final TimeZone defaultTimeZone) {
        if (defaultTimeZone != null) this.defaultTimeZone = defaultTimeZone;
        else throw new IllegalArgumentException("defaultTimeZone == null");
    }

    public TimeZone getDefaultTimeZone() {
        return this.defaultTimeZone;
    }

    /**
     * The time zone is resolved once and shared by all polygons; the result holds one array per
     * polygon in document order.
     */
    public TimeSeriesArrays read() throws IOException {
        PolygonComplexType[] polygons = polygonsComplexType.getPolygon();
        TimeSeriesArrays arrays = new TimeSeriesArrays(PiTimeSeriesHeader.class, polygons.length);
        TimeZone timeZone = getTimeZone();

        for (int i = 0; i < polygons.length; i++)
            arrays.add(readPolygonArray(polygons[i], timeZone));

        return arrays;
    }

    /**
     * Builds one series: the start and end dates form the period and anchor the time step, and a
     * ValidationException from the time step is rethrown as IOException so callers handle one
     * checked type.
     */
    private TimeSeriesArray readPolygonArray(final PolygonComplexType polygonComplexType, final TimeZone timeZone) throws IOException {
        DateTimeComplexType startTimeComplexType = polygonComplexType.getStartDate();
        DateTimeComplexType endTimeComplexType = polygonComplexType.getEndDate();
        long startTime = PiCastorUtils.getDateTime(startTimeComplexType, timeZone);
        long endTime = PiCastorUtils.getDateTime(endTimeComplexType, timeZone);
        Period period = new Period(startTime, endTime);
        TimeStep timeStep;
        try {
            timeStep = PiCastorUtils.createTimeStepFromPiCastorAndStartTime(polygonComplexType.getTimeStep(), startTime, timeZone);
        } catch (ValidationException e) {
            throw new IOException(e.getMessage(), e);
        }

        PiTimeSeriesHeader header = new PiTimeSeriesHeader();
        header.setLocationId(polygonComplexType.getLocationId());
        header.setParameterId(polygonComplexType.getParameterId());
        header.setTimeStep(timeStep);

        PolygonEventComplexType[] eventComplexTypes = polygonComplexType.getEvent();
        // Initial capacity: 100 for an irregular step, otherwise the number of step times that
        // fall in the period.
        int size = 100;
        if (timeStep.isRegular()) size = timeStep.getNrOfTimesInPeriod(period);
        TimeSeriesArray timeSeriesArray = new TimeSeriesArray(TimeSeriesArray.Type.COVERAGE, header, header.getTimeStep(), size);
        // Each event is checked first against the time step and then against the period; the first
        // failing event aborts the whole read with an IOException and no partial result is
        // returned.
        for (int i = 0; i < eventComplexTypes.length; i++) {
            Coverage coverage = readCoverage(eventComplexTypes[i]);

            long eventTime = PiCastorUtils.getDateTime(eventComplexTypes[i].getDate(), eventComplexTypes[i].getTime(), timeZone);
            if (!timeStep.isValidTime(eventTime))
                throw new IOException(String.format("Corrupt file:Event time is not valid according to time step:%tc:%s", eventTime, timeStep));
            if (!period.contains(eventTime))
                throw new IOException("Corrupt file:Event time is outside the specified period in the header"+new Date(eventTime) +":"+period);
            timeSeriesArray.putOriginal(eventTime, coverage);
        }

        return timeSeriesArray;
    }


    /**
     * Builds one coverage from an event's shapes using parallel arrays, where index i in every
     * array belongs to shape i.
     */
    private Coverage readCoverage(final PolygonEventComplexType polygonEventComplexType) {
        GeoMultiPoint[] geoMultiPoints = new GeoMultiPoint[polygonEventComplexType.getShapeCount()];
        float[] values = new float[polygonEventComplexType.getShapeCount()];
        float[] areas = new float[polygonEventComplexType.getShapeCount()];
        double[] Xs = new double[polygonEventComplexType.getShapeCount()];
        double[] Ys = new double[polygonEventComplexType.getShapeCount()];
        double[] Zs = new double[polygonEventComplexType.getShapeCount()];

        // The datum is looked up again for every event from the document root, so all coverages
        // share the document's datum.
        GeoDatum geoDatum = GeoDatum.get(polygonsComplexType.getGeoDatum());
        if (geoDatum == null)
            throw new RuntimeException("unknown geodatum in polygonsComplexType, should never happen with valid xml and xsd:" + polygonsComplexType.getGeoDatum());
        for (int i = 0; i < polygonEventComplexType.getShapeCount(); i++) {
            PolygonShapeComplexType polygonShapeComplexType = polygonEventComplexType.getShape(i);
            geoMultiPoints[i] = PiCastorUtils.createFromCastor(polygonShapeComplexType, geoDatum);
            values[i] = (float) polygonShapeComplexType.getValue();
            areas[i] = (float) polygonShapeComplexType.getArea();
            PolygonCentroidComplexType centroidComplexType = polygonShapeComplexType.getCentroid();
            // one shape without a centroid drops the centroids of all shapes
            if (centroidComplexType == null) {
                Xs = null;
                Ys = null;
                Zs = null;
            }
            // Once the arrays are nulled, this guard skips centroid copying for all later shapes
            // and also prevents dereferencing the null centroid. Example: with three shapes where
            // only the second lacks a centroid, the first shape's centroid is written and then
            // discarded, and the third is skipped.
            if (Xs != null) {
                Xs[i] = centroidComplexType.getX();
                Ys[i] = centroidComplexType.getY();
                Zs[i] = centroidComplexType.getZ();
            }
        }
        PolygonsGeometry geom = new PolygonsGeometry(geoMultiPoints, geoDatum, Xs, Ys, Zs, Double.NaN, null, null);

        return new Coverage(geom, values, Float.NaN);
    }


}
