/*
 * Collects longitudinal-profile time series into one Profiles document and marshals it as PI XML,
 * either to a file or to a caller-supplied buffered stream. Geodatum, time zone, version and
 * time-step mode are held in fields and read during write, so they must be set before write is
 * called. For each series array, write builds one profile whose events come from the per-time
 * coverages, via getEvents and getProfileData, and then marshals the whole document. Profiles
 * accumulate in the shared profilesComplexType and are never cleared, so a second write marshals
 * the earlier profiles again along with the new ones.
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
import nl.ixvodex.fews.castor.pi.ProfileComplexType;
import nl.ixvodex.fews.castor.pi.ProfileEventComplexType;
import nl.ixvodex.fews.castor.pi.ProfileXdataComplexType;
import nl.ixvodex.fews.castor.pi.ProfilesComplexType;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;
import nl.ixvodex.util.timeseries.IrregularTimeStep;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

public class PiProfilesWriter implements Closeable {

    /**
     * Holds every profile added by any write call; it is never reset.
     */
    private final ProfilesComplexType profilesComplexType;
    private final File profilesFile;
    /**
     * The constructor sets exactly one of profilesFile and outputStream, and write picks its
     * output by testing profilesFile.
     */
    private final BufferedOutputStream outputStream;
    /**
     * Name handed to the XML stream writer and marshaller; with the file constructors it is the
     * file path.
     */
    private final String virtualFileName;

    private GeoDatum geoDatum = GeoDatum.RIJKS_DRIEHOEKSTELSEL;
    /**
     * Decides whether forecast dates are written (version 1.6 and later) and is passed on to the
     * time step conversion.
     */
    private PiVersion version;
    private TimeZone timeZone = TimeZoneUtils.GMT;
    /**
     * When true, series with missing values keep the header time step instead of being written as
     * irregular.
     */
    private boolean useHeaderTimeStep = false;

    public PiProfilesWriter(final String path) {
        this(new File(path));
    }

    public PiProfilesWriter(final String path, final PiVersion version) {
        this(new File(path), version);
    }

    public PiProfilesWriter(final File file) {
        // Without an explicit version, PI version 1.2 is used.
        this(file, PiVersion.VERSION_1_2);
    }

    public PiProfilesWriter(final File file, final PiVersion version) {
        this.version = version;

        if (file == null) {
            throw new NullPointerException("Argument mapStacksFile missing");
        }

        this.profilesFile = file;
        this.outputStream = null;
        this.virtualFileName = file.getPath();
        this.profilesComplexType = new ProfilesComplexType();
    }

    public PiProfilesWriter(BufferedOutputStream outputStream, String fileName, PiVersion version) {
        Arguments.require.notNull(outputStream);
        this.version = version;
        this.outputStream = outputStream;
        this.profilesFile = null;
        this.virtualFileName = fileName;
        this.profilesComplexType = new ProfilesComplexType();
    }

    public PiVersion getVersion() {
        return version;
    }

    public void setVersion(PiVersion version) {
        if (version == null)
            throw new IllegalArgumentException("version == null");
        if (version != this.version)
            this.version = version;
    }

    /**
     * A null argument is ignored and the current datum is kept; the time zone setter below behaves
     * the same way.
     */
    public void setGeoDatum(final GeoDatum geoDatum) {
        if (geoDatum != null) {
            this.geoDatum = geoDatum;
        }
    }

    public void setTimeZone(final TimeZone timeZone) {
        if (timeZone != null) {
            this.timeZone = timeZone;
        }
    }

    public void setUseHeaderTimeStep(final boolean useHeaderTimeStep) {
        this.useHeaderTimeStep = useHeaderTimeStep;
    }

    private DateTimeComplexType getDateTime(final long time) {
        return PiCastorUtils.createPiDateTime(time, this.timeZone);
    }

    /**
     * Null or empty input returns before anything is marshalled, so no output is produced at all.
     */
    public void write(final TimeSeriesArrays<?> timeSeriesArrays) throws IOException {
        if (timeSeriesArrays == null) return;
        if (timeSeriesArrays.isEmpty()) return;

        // Scalar series are rejected before any profile is built, so the document stays unchanged.
        if (timeSeriesArrays.containsScalars())
            throw new IOException("Only 'TimeSeriesLongitudinalProfileArray' supported");

        // Geodatum and time zone are stamped on the document at each write, so the latest settings
        // apply to all profiles, including earlier ones.
        this.profilesComplexType.setGeoDatum(this.geoDatum.getName());
        this.profilesComplexType.setTimeZoneChoice(PiCastorUtils.createTimeZoneChoice(this.timeZone));

        timeSeriesArrays.forEach(this::writeTimeSeriesArray);

        if (this.profilesFile != null) {
            PiCastorUtils.marshal(
                    this.profilesFile,
                    this.profilesComplexType,
                    "Profiles",
                    "pi_profiles.xsd");
        } else {
            // The try-with-resources closes the XML writer after marshalling, and
            // XMLStreamException is rethrown as IOException to match the method signature.
            try (AutoCloseableXMLStreamWriter writer = XmlUtils.createStreamWriter(outputStream, virtualFileName)) {
                PiCastorUtils.marshal(
                        writer,
                        virtualFileName,
                        this.profilesComplexType,
                        "Profiles",
                        "pi_profiles.xsd");
            } catch (XMLStreamException e) {
                throw new IOException(e);
            }
        }
    }

    private void writeTimeSeriesArray(TimeSeriesArray<?> timeSeriesArray) throws IOException {
        TimeSeriesHeader header = timeSeriesArray.getHeader();
        final ProfileComplexType profile = new ProfileComplexType();

        profile.setLocationId(header.getLocationId());
        profile.setParameterId(header.getParameterId());
        // Long.MIN_VALUE marks an unset forecast time, so no forecast date is written in that
        // case.
        if (version.getIntId() >= PiVersion.VERSION_1_6.getIntId() && header.getForecastTime() != Long.MIN_VALUE) {
            profile.setForecastDate(getDateTime(header.getForecastTime()));
        }
        // Series with missing values are written as irregular unless the header time step is forced
        if (timeSeriesArray.countMissings() > 0 && !this.useHeaderTimeStep) {
            profile.setTimeStep(
                    PiCastorUtils.getPiTimeStepCastorObject(
                            IrregularTimeStep.INSTANCE,
                            this.timeZone,
                            this.version));
        } else {
            profile.setTimeStep(PiCastorUtils.getPiTimeStepCastorObject(
                    header.getTimeStep(),
                    this.timeZone,
                    this.version));
        }

        final Period period = timeSeriesArray.getPeriod();
        // With no period, start and end both become the current time, rounded to whole seconds and
        // moved to the nearest header time step, so the profile still carries valid dates.
        if (period == Period.NEVER) {
            long now = header.getTimeStep().nearestTime(DateUtils.roundTimeToWholeSeconds(System.currentTimeMillis()));
            final DateTimeComplexType dateTime = getDateTime(now);
            profile.setStartDate(dateTime);
            profile.setEndDate(dateTime);
        } else {
            profile.setStartDate(getDateTime(period.getStartTime()));
            profile.setEndDate(getDateTime(period.getEndTime()));
        }

        profile.setEvent(getEvents(timeSeriesArray));

        this.profilesComplexType.addProfile(profile);
    }

    @Override
    public String toString() {
        return this.profilesComplexType.toString();
    }

    private ProfileEventComplexType[] getEvents(final TimeSeriesArray timeSeriesArray) throws IOException {
        if (timeSeriesArray == null) {
            throw new NullPointerException("Argument 'array' missing");
        }

        final ArrayList<ProfileEventComplexType> eventArrayList = new ArrayList<ProfileEventComplexType>();

        // Times whose coverage is null are skipped, so the result can be shorter than the series;
        // for example, 5 times with a null coverage at index 2 give 4 events.
        for (int eventIndex = 0; eventIndex < timeSeriesArray.size(); eventIndex++) {
            final ProfileEventComplexType event = new ProfileEventComplexType();
            final DateTimeComplexType dateTime = PiCastorUtils.createPiDateTime(
                    timeSeriesArray.getTime(eventIndex),
                    this.timeZone);

            // Only the date and time parts of the PI date-time are copied onto the event.
            event.setDate(dateTime.getDate());
            event.setTime(dateTime.getTime());

            final ProfileXdataComplexType[] xdataComplexType = getProfileData(timeSeriesArray.getCoverage(eventIndex));
            if (xdataComplexType != null) {
                event.setXdata(xdataComplexType);
                eventArrayList.add(event);
            }
        }

        return eventArrayList.toArray(new ProfileEventComplexType[eventArrayList.size()]);
    }

    private static ProfileXdataComplexType[] getProfileData(final Coverage coverage) throws IOException {
        // A null here tells getEvents to drop the event.
        if (coverage == null) return null;

        // One xdata entry per geometry point: values are read in bulk into a float array, and each
        // one is paired with its label by index. A geometry of size 0 gives an empty array rather
        // than null, so the event is still kept.
        ProfileXdataComplexType[] xdata = new ProfileXdataComplexType[coverage.getGeometry().size()];
        float[] values = new float[coverage.getGeometry().size()];
        coverage.read(values);
        for (int index = 0; index < xdata.length; index++) {
            xdata[index] = new ProfileXdataComplexType();
            xdata[index].setLabel(coverage.getGeometry().getLabel(index));
            xdata[index].setValue(values[index]);
        }

        return xdata;
    }

    @Override
    public void close() throws IOException {
        // In file mode there is no stream to close; otherwise the stream given by the caller is
        // closed here.
        if (this.outputStream != null) {
            this.outputStream.close();
        }
    }
}
