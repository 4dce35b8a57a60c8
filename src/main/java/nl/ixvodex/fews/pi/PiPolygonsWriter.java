/*
 * Writes polygon-coverage time series as a PI polygons XML document, either to a file or to a
 * caller's stream. write() stamps the configured geo datum and time zone on the root, turns each
 * series into one polygon element with time step, start and end dates and events, then marshals
 * the entire tree at once. setGeoDatum and setTimeZone must be called before write(), because
 * every date and the root header use their values at that moment. The tree keeps its polygons
 * between write() calls, so a second call adds to them and marshals everything again.
 */
package nl.ixvodex.fews.pi;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;

import nl.ixvodex.fews.castor.pi.DateTimeComplexType;
import nl.ixvodex.fews.castor.pi.PolygonComplexType;
import nl.ixvodex.fews.castor.pi.PolygonEventComplexType;
import nl.ixvodex.fews.castor.pi.PolygonPtComplexType;
import nl.ixvodex.fews.castor.pi.PolygonShapeComplexType;
import nl.ixvodex.fews.castor.pi.PolygonsComplexType;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;
import nl.ixvodex.util.timeseries.IrregularTimeStep;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;

public class PiPolygonsWriter implements Closeable {
    /**
     * Root tree that grows with every series written; nothing ever clears it.
     */
    private final PolygonsComplexType polygonsComplexType;
    /**
     * Exactly one of polygonFile and outputStream is non-null, depending on the constructor;
     * write() picks its output by testing polygonFile.
     */
    private final File polygonFile;
    private final BufferedOutputStream outputStream;
    private final String virtualFileName;
    /**
     * Used when setGeoDatum is never called or is only given null.
     */
    private GeoDatum geoDatum = GeoDatum.RIJKS_DRIEHOEKSTELSEL;
    private TimeZone timeZone = TimeZoneUtils.GMT;

    public PiPolygonsWriter(String string) {
        this(new File(string));
    }

    public PiPolygonsWriter(File polygonFile) {
        if (polygonFile == null) throw new NullPointerException("Argument mapStacksFile missing");
        this.polygonFile = polygonFile;
        this.outputStream = null;
        this.virtualFileName = polygonFile.getPath();
        polygonsComplexType = new PolygonsComplexType();
    }

    public PiPolygonsWriter(BufferedOutputStream out, String virtualFileName) {
        Arguments.require.notNull(out);
        this.outputStream = out;
        this.virtualFileName = virtualFileName;
        this.polygonFile = null;
        polygonsComplexType = new PolygonsComplexType();
    }


    /**
     * A null argument is ignored and keeps the current datum, unlike the readers' time zone
     * setters, which throw.
     */
    public void setGeoDatum(GeoDatum geoDatum) {
        if (geoDatum != null) this.geoDatum = geoDatum;
    }

    public void setTimeZone(TimeZone timeZone) {
        if (timeZone != null) this.timeZone = timeZone;
    }


    /**
     * Converts epoch milliseconds to a PI date-time element in the writer's current time zone.
     */
    private DateTimeComplexType getDateTime(long time) {
        return PiCastorUtils.createPiDateTime(time, timeZone);
    }

    public void write(final TimeSeriesArrays<PiTimeSeriesHeader> timeSeriesArrays) throws IOException {
        // Null or empty input returns before marshalling, so no output at all is produced.
        if (timeSeriesArrays == null || timeSeriesArrays.isEmpty()) return;
        // Only coverage arrays can be written; any scalar series rejects the whole call before
        // anything is added.
        if (timeSeriesArrays.containsScalars()) throw new IOException("Only 'TimeSeriesPolygonArray' supported");
        polygonsComplexType.setGeoDatum(geoDatum.getName());
        polygonsComplexType.setTimeZoneChoice(PiCastorUtils.createTimeZoneChoice(timeZone));
        timeSeriesArrays.forEach(this::writeTimeSeriesArray);
        if (polygonFile != null)
            PiCastorUtils.marshal(polygonFile, polygonsComplexType, "Polygons", "pi_polygons.xsd");
        else
            try (AutoCloseableXMLStreamWriter w = XmlUtils.createStreamWriter(outputStream, virtualFileName)) {
                PiCastorUtils.marshal(w, virtualFileName, polygonsComplexType, "Polygons", "pi_polygons.xsd");
            } catch (XMLStreamException e) {
                throw new IOException(e);
            }

    }

    /**
     * Turns one series into one polygon element and appends it to the root tree.
     */
    private void writeTimeSeriesArray(final TimeSeriesArray<PiTimeSeriesHeader> timeSeriesArray) throws IOException {

        PiTimeSeriesHeader header = timeSeriesArray.getHeader();
        PolygonComplexType polygonComplexType = new PolygonComplexType();
        polygonComplexType.setLocationId(header.getLocationId());
        polygonComplexType.setParameterId(header.getParameterId());
        // A series with any missing values is declared with the irregular time step instead of the
        // header's; getEvents also skips entries whose coverage is null, so written events need
        // not cover every step.
        if (timeSeriesArray.countMissings() > 0)
            polygonComplexType.setTimeStep(PiCastorUtils.getPiTimeStepCastorObject(IrregularTimeStep.INSTANCE, timeZone, PiVersion.VERSION_1_2));
        else
            polygonComplexType.setTimeStep(PiCastorUtils.getPiTimeStepCastorObject(header.getTimeStep(), timeZone, PiVersion.VERSION_1_2));
        Period period = timeSeriesArray.getPeriod();
        if (period == Period.NEVER) {
            // empty series: start and end date at the time step time nearest to now
            DateTimeComplexType dateTimeComplexType = getDateTime(header.getTimeStep()
                    .nearestTime(DateUtils.roundTimeToWholeSeconds(System.currentTimeMillis())));
            polygonComplexType.setStartDate(dateTimeComplexType);
            polygonComplexType.setEndDate(dateTimeComplexType);
        } else {
            // A non-empty series is written with the start and end of its own period.
            polygonComplexType.setStartDate(getDateTime(period.getStartTime()));
            polygonComplexType.setEndDate(getDateTime(period.getEndTime()));
        }
        polygonComplexType.setEvent(getEvents(timeSeriesArray));
        polygonsComplexType.addPolygon(polygonComplexType);
    }

    @Override
    public String toString() {
        return polygonsComplexType.toString();
    }

    /**
     * Builds one event per index that has a non-null coverage, so the result can hold fewer events
     * than maps.size(); date and time are split from a full date-time element built in the
     * writer's zone.
     */
    private PolygonEventComplexType[] getEvents(final TimeSeriesArray maps) throws IOException {
        if (maps == null) throw new NullPointerException("Argument 'array' missing");
        ArrayList<PolygonEventComplexType> eventComplexTypes = new ArrayList<>();
        for (int i = 0; i < maps.size(); i++) {
            PolygonEventComplexType polygonEventComplexType = new PolygonEventComplexType();
            final DateTimeComplexType dateTimeComplexType = PiCastorUtils.createPiDateTime(maps.getTime(i), timeZone);
            polygonEventComplexType.setDate(dateTimeComplexType.getDate());
            polygonEventComplexType.setTime(dateTimeComplexType.getTime());
            final PolygonShapeComplexType[] polygonShape = getPolygonShape(maps.getCoverage(i));
            if (polygonShape != null) {
                polygonEventComplexType.setShape(polygonShape);
                eventComplexTypes.add(polygonEventComplexType);
            }
        }
        return eventComplexTypes.toArray(new PolygonEventComplexType[eventComplexTypes.size()]);
    }


    /**
     * Produces one shape per geometry polygon; all values are read into an array up front, and a
     * NaN value leaves the shape without a value. A single editable multipoint is passed to every
     * getPolygon call.
     */
    private static PolygonShapeComplexType[] getPolygonShape(final Coverage coverage) throws IOException {
        if (coverage == null) return null;
        final Geometry geometry = coverage.getGeometry();
        PolygonShapeComplexType[] polygonShapeComplexTypes = new PolygonShapeComplexType[geometry.size()];
        EditableGeoMultiPoint polygon = new EditableGeoMultiPoint(4);
        float[] values = new float[geometry.size()];
        coverage.read(values);
        for (int i = 0; i < polygonShapeComplexTypes.length; i++) {
            polygonShapeComplexTypes[i] = new PolygonShapeComplexType();
            // Any exception from a shape is rethrown as IOException, so the first bad polygon
            // stops the whole write.
            try {
                final GeoMultiPoint geoMultiPoint = geometry.getPolygon(i, polygon);
                polygonShapeComplexTypes[i].setPt(getPolygonPoint(geoMultiPoint));
                float value = values[i];
                if (!Float.isNaN(value)) polygonShapeComplexTypes[i].setValue(value);
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        return polygonShapeComplexTypes;
    }

    /**
     * A null geometry yields null points. One byte buffer, sized by getMinByteBufferSize, serves
     * the X, Y and height reads, and the coordinates are then copied point by point.
     */
    private static PolygonPtComplexType[] getPolygonPoint(final GeoMultiPoint geoMultiPoint) {
        if (geoMultiPoint == null) return null;
        PolygonPtComplexType[] polygonPtComplexTypes = new PolygonPtComplexType[geoMultiPoint.size()];
        double[] Xs = new double[geoMultiPoint.size()];
        double[] Ys = new double[geoMultiPoint.size()];
        double[] Zs = new double[geoMultiPoint.size()];
        byte[] buffer = new byte[geoMultiPoint.getMinByteBufferSize()];
        geoMultiPoint.readXs(Xs, buffer);
        geoMultiPoint.readYs(Ys, buffer);
        geoMultiPoint.readHeights(Zs, buffer);
        for (int j = 0, l = geoMultiPoint.size(); j < l; j++) {
            polygonPtComplexTypes[j] = new PolygonPtComplexType();
            polygonPtComplexTypes[j].setX(Xs[j]);
            polygonPtComplexTypes[j].setY(Ys[j]);
            polygonPtComplexTypes[j].setZ(Zs[j]);
        }
        return polygonPtComplexTypes;
    }

    @Override
    public void close() throws IOException {
        // In file mode there is no stream to close, so close() does nothing.
        if (outputStream != null) outputStream.close();
    }
}
