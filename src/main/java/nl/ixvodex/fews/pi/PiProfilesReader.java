/*
 * Reads a PI profiles XML document into time series whose values are longitudinal profile
 * coverages, one series per profile element. A constructor parses the document once. read()
 * converts each profile using its dates, its time step and an optional forecast date, and turns
 * each event's x-data list into a Coverage of labelled values. Consecutive events with identical
 * label lists share one ProfileGeometry, which is rebuilt only when the labels change. Dates are
 * read in the document's time zone, or in the settable default when the document names none.
 */
package nl.ixvodex.fews.pi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.DateTimeComplexType;
import nl.ixvodex.fews.castor.pi.ProfileComplexType;
import nl.ixvodex.fews.castor.pi.ProfileEventComplexType;
import nl.ixvodex.fews.castor.pi.ProfileXdataComplexType;
import nl.ixvodex.fews.castor.pi.ProfilesComplexType;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.ProfileGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeStep;

public class PiProfilesReader {
    /**
     * Whole parsed document, set once by a constructor and only read afterwards.
     */
    private ProfilesComplexType profiles;
    private TimeZone defaultTimeZone = TimeZoneUtils.GMT;

    public PiProfilesReader(File configFile) throws IOException {
        if (configFile == null) throw new NullPointerException("Argument configFile missing");
        if (!configFile.exists()) throw new IllegalArgumentException("Config file does not exist: " + configFile.getPath());
        profiles = PiCastorUtils.unmarshal(configFile, ProfilesComplexType.class);
    }

    public PiProfilesReader(BufferedInputStream in, String virtualFileName) throws IOException {
        Arguments.require.notNull(in);
        // try-with-resources closes the caller's stream after parsing, even when parsing throws,
        // so the caller cannot read it further.
        try (BufferedInputStream ignored = in) {
            profiles = PiCastorUtils.unmarshal(in, virtualFileName, ProfilesComplexType.class);
        }
    }


    public PiProfilesReader(String configFileName) throws IOException {
        this(new File(configFileName));
    }

    public GeoDatum getGeoDatum() {
        GeoDatum geoDatum = GeoDatum.get(profiles.getGeoDatum());
        assert geoDatum != null;
        return geoDatum;
    }

    public TimeZone getTimeZone() {
        return PiCastorUtils.getTimeZone(profiles.getTimeZoneChoice(), defaultTimeZone);
    }

    public TimeZone getDefaultTimeZone() {
        return defaultTimeZone;
    }

    public void setDefaultTimeZone(final TimeZone defaultTimeZone) {
        if (defaultTimeZone != null) this.defaultTimeZone = defaultTimeZone;
        else throw new IllegalArgumentException("defaultTimeZone == null");
    }

    public TimeSeriesArrays read() throws IOException {
        ProfileComplexType[] profiles = this.profiles.getProfile();
        TimeSeriesArrays arrays = new TimeSeriesArrays(PiTimeSeriesHeader.class, profiles.length);

        for (int i = 0; i < profiles.length; i++)
            arrays.add(readProfileArray(profiles[i]));

        return arrays;
    }

    /**
     * The time zone is resolved again for each profile, and any exception from building the time
     * step is rethrown as IOException. Event times are checked only against the time step, not
     * against the start and end period.
     */
    private TimeSeriesArray readProfileArray(final ProfileComplexType profileComplexType) throws IOException {
        DateTimeComplexType startTimeComplexType = profileComplexType.getStartDate();
        DateTimeComplexType endTimeComplexType = profileComplexType.getEndDate();
        TimeZone timeZone = getTimeZone();
        long startTime = PiCastorUtils.getDateTime(startTimeComplexType, timeZone);
        long endTime = PiCastorUtils.getDateTime(endTimeComplexType, timeZone);
        Period period = new Period(startTime, endTime);
		TimeStep timeStep;
        try {
            timeStep = PiCastorUtils.createTimeStepFromPiCastorAndStartTime(profileComplexType.getTimeStep(), startTime, timeZone);
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }

        PiTimeSeriesHeader header = new PiTimeSeriesHeader();
        header.setLocationId(profileComplexType.getLocationId());
        header.setParameterId(profileComplexType.getParameterId());
        header.setTimeStep(timeStep);
        // The forecast date is optional; without it the header's forecast time stays unset.
        if (profileComplexType.getForecastDate() != null)
            header.setForecastTime(PiCastorUtils.getDateTime(profileComplexType.getForecastDate(), timeZone));

        ProfileEventComplexType[] eventComplexTypes = profileComplexType.getEvent();
        int size = 100;
        if (timeStep.isRegular()) size = timeStep.getNrOfTimesInPeriod(period);
		TimeSeriesArray timeSeriesArray = new TimeSeriesArray(TimeSeriesArray.Type.COVERAGE, header, header.getTimeStep(), size);
        // Carries the previous event's geometry into the next call so that an unchanged label list
        // reuses it.
        Geometry geom = null;
        for (int i = 0; i < eventComplexTypes.length; i++) {
            Coverage coverage = readLongitudinalProfile(eventComplexTypes[i].getXdata(), geom);
            geom = coverage.getGeometry();

            long eventTime = PiCastorUtils.getDateTime(eventComplexTypes[i].getDate(), eventComplexTypes[i].getTime(), timeZone);
			if (!timeStep.isValidTime(eventTime))
				throw new IOException("Event time is not valid according to time step:" + new Date(eventTime) + timeStep);
            timeSeriesArray.putOriginal(eventTime, coverage);
        }

        return timeSeriesArray;
    }


    /**
     * Positions are simply the x-data indices, and -999 marks a missing value. Example: labels A,
     * B, C with values 1.5, -999 and 2 give positions 0, 1, 2 and values 1.5, NaN, 2.
     */
    private static Coverage readLongitudinalProfile(final ProfileXdataComplexType[] profileXdataComplexTypes, Geometry geom) {
        String[] labels = new String[profileXdataComplexTypes.length];
        double[] positions = new double[profileXdataComplexTypes.length];
        float[] values = new float[profileXdataComplexTypes.length];
        for (int i = 0; i < profileXdataComplexTypes.length; i++) {
            String label = profileXdataComplexTypes[i].getLabel();
            float value = (float) profileXdataComplexTypes[i].getValue();
            if (value == -999.0F)
                value = Float.NaN;
            values[i] = value;
            labels[i] = label;
            positions[i] = i;
        }
        // A new geometry is built for the first event or whenever the size or any label differs
        // from the previous one.
        if (!(geom != null && equalsPreviousDefinition(geom, labels))) {
            geom = new ProfileGeometry(positions, labels);
        }

        return new Coverage(geom, values, Float.NaN);

    }

    /**
     * True only when the sizes match and every label is equal at the same index.
     */
    private static boolean equalsPreviousDefinition(final Geometry geom, final String[] labels) {
        if (geom.size() != labels.length) return false;
        for (int i = 0; i < labels.length; i++) {
            if (!geom.getLabel(i).equals(labels[i])) return false;
        }
        return true;
    }


    /**
     * Nothing to release here: the stream constructor has already closed its stream, and the file
     * constructor opens none.
     */
    public void close() {
    }
}
