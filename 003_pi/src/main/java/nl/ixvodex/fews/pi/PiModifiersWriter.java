/*
 * Collects modifier definitions in memory as a Castor object tree and writes them as one PI
 * modifiers XML document when the writer is closed. A caller starts each modifier with
 * addModifier, which makes it the current modifier. The add...Modifier methods then attach time
 * series, rating curve or location attribute content to that current modifier, so addModifier has
 * to be called before any of them, since the current modifier starts out null. Nothing reaches the
 * disk until close, which marshals the whole tree and overwrites the file. Times are split into
 * date and time parts in GMT, and the modifier header times go through a reusable per-thread
 * calendar.
 */
package nl.ixvodex.fews.pi;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.fews.castor.pi.ArchiveTimeSeriesSetComplexType;
import nl.ixvodex.fews.castor.pi.ConstantValueTimeSeriesModifierComplexType;
import nl.ixvodex.fews.castor.pi.DateTimeComplexType;
import nl.ixvodex.fews.castor.pi.LocationAttributeModifierComplexType;
import nl.ixvodex.fews.castor.pi.ModifierComplexType;
import nl.ixvodex.fews.castor.pi.ModifierComplexTypeChoice;
import nl.ixvodex.fews.castor.pi.ModifiersComplexType;
import nl.ixvodex.fews.castor.pi.StageDischargeRelationComplexType;
import nl.ixvodex.fews.castor.pi.TableRatingCurveModifierComplexType;
import nl.ixvodex.fews.castor.pi.TimeSeriesModifierComplexType;
import nl.ixvodex.fews.castor.pi.TimeStepComplexType;
import nl.ixvodex.fews.castor.pi.TimeValueComplexType;
import nl.ixvodex.fews.castor.pi.types.TimeSeriesTypeEnumStringType;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.timeseries.TimeStep;

import org.exolab.castor.types.Date;
import org.exolab.castor.types.Time;

public class PiModifiersWriter implements Closeable {

    /**
     * Root of the tree built in memory; each addModifier call appends one modifier to it, and
     * close marshals it as a whole.
     */
    private ModifiersComplexType modifiersComplexType;
    private final File file;
    private final TimeZone timeZone = TimeZoneUtils.GMT;
    /**
     * Modifier that later add...Modifier calls extend; it stays null until the first addModifier
     * and is replaced by every later call, so content always lands in the most recently started
     * modifier.
     */
    private ModifierComplexType currentModifierComplexType = null;
    /**
     * Keeps one reusable calendar per thread, so writers running on different threads never share
     * a mutable calendar instance.
     */
    private static final ThreadLocal CALENDARS_THREAD_LOCAL = new ThreadLocal();

    /**
     * Only stores the target file; the file is neither opened nor created here.
     */
    public PiModifiersWriter(File file) throws IOException {
        try {
            this.file = file;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
        modifiersComplexType = new ModifiersComplexType();
    }

    @Override
    public void close() throws IOException {
        // The file path serves as the name handed to the XML writer and the marshaller.
        String virtualFileName = file.getPath();
        XMLStreamWriter writer = null;
        try {
            // The file is created or overwritten here. The XML writer is closed before the stream;
            // the finally block closes it only when marshalling did not complete.
            try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
                writer = XmlUtils.createStreamWriter(outputStream, virtualFileName);
                // Marshals the complete tree as root element Modifiers against the
                // pi_modifiers.xsd schema; modifiers added after this point are written only if
                // close is called again.
                PiCastorUtils.marshal(writer, virtualFileName, modifiersComplexType, "Modifiers", "pi_modifiers.xsd");
                writer.close();
                // Clearing the reference tells the finally block that the writer is already
                // closed.
                writer = null;
            }
        } catch (XMLStreamException e) {
            // XML stream failures are reported as IOException to fit the Closeable contract.
            throw new IOException(e.getMessage(), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (XMLStreamException e) {
                    // An exception thrown here takes the place of any exception already
                    // propagating from the try block.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Starts a new modifier and makes it current. Appending at index getModifierCount places it
     * after all earlier ones, so document order follows call order. The header fields are filled
     * by addModifierComplexType, with the three times given as epoch milliseconds.
     */
    public void addModifier(final String name, final String description, final String modifierType, final String userId, final long creationTime, final long startTime, final long endTime) {
        currentModifierComplexType = new ModifierComplexType();
        ModifierComplexTypeChoice modifierComplexTypeChoice = new ModifierComplexTypeChoice();
        // Every content method reads this choice object from the current modifier, so it has to be
        // attached before any of them runs.
        currentModifierComplexType.setModifierComplexTypeChoice(modifierComplexTypeChoice);
        modifiersComplexType.addModifier(modifiersComplexType.getModifierCount(), currentModifierComplexType);
        addModifierComplexType(name, description, modifierType, userId, creationTime, startTime, endTime);
    }

    /**
     * Adds a constant value over the given period to the current modifier. The target series is
     * identified by module instance, parameter, locations and type, with qualifiers, time step and
     * ensemble passed on to getArchiveTimeSeriesSetComplexType. Repeated calls add more entries to
     * the same modifier.
     */
    public void addConstantValueTimeSeriesModifier(final Period period, final float value, final String moduleInstanceId, final String parameterId, final String[] qualifierIds, final String[] locationIds, final String timeSeriesType, final TimeStep timeStep, String ensembleId) {
        if (period == null) {
            throw new IllegalArgumentException("period == null");
        }
        if (moduleInstanceId == null) {
            throw new IllegalArgumentException("moduleInstanceId == null");
        }
        if (parameterId == null) {
            throw new IllegalArgumentException("parameterId == null");
        }
        if (locationIds == null) {
            throw new IllegalArgumentException("locationIds == null");
        }
        if (timeSeriesType == null) {
            throw new IllegalArgumentException("timeSeriesType == null");
        }

        ConstantValueTimeSeriesModifierComplexType constantValueTimeSeriesModifierComplexType = new ConstantValueTimeSeriesModifierComplexType();

        ArchiveTimeSeriesSetComplexType archiveTimeSeriesSetComplexType = getArchiveTimeSeriesSetComplexType(moduleInstanceId, parameterId, qualifierIds, locationIds, timeSeriesType, timeStep, ensembleId);
        constantValueTimeSeriesModifierComplexType.setTimeSeriesSet(archiveTimeSeriesSetComplexType);
        // Period bounds are converted in the writer's GMT zone.
        constantValueTimeSeriesModifierComplexType.setStartTime(PiCastorUtils.createPiDateTime(period.getStartTime(), timeZone));
        constantValueTimeSeriesModifierComplexType.setEndTime(PiCastorUtils.createPiDateTime(period.getEndTime(), timeZone));
        constantValueTimeSeriesModifierComplexType.setValue(value);
        currentModifierComplexType.getModifierComplexTypeChoice().addConstantValueTimeSeriesModifier(constantValueTimeSeriesModifierComplexType);
    }

    /**
     * Adds an explicit time/value series to the current modifier. times[i] pairs with values[i],
     * so values needs at least times.length entries, and any extra values are ignored. Each time
     * is split into separate date and time parts in GMT, so every index becomes one element
     * holding date, time and value.
     */
    public void addTimeValueTimeSeriesModifier(final long times[], final float values[], final String moduleInstanceId, final String parameterId, final String[] qualifierIds, final String[] locationIds, final String timeSeriesType, final TimeStep timeStep, String ensembleId) {
        if (times == null) {
            throw new IllegalArgumentException("times == null");
        }
        if (values == null) {
            throw new IllegalArgumentException("values == null");
        }
        if (moduleInstanceId == null) {
            throw new IllegalArgumentException("moduleInstanceId == null");
        }
        if (parameterId == null) {
            throw new IllegalArgumentException("parameterId == null");
        }
        if (locationIds == null) {
            throw new IllegalArgumentException("locationIds == null");
        }
        if (timeSeriesType == null) {
            throw new IllegalArgumentException("timeSeriesType == null");
        }
        TimeSeriesModifierComplexType timeSeriesModifierComplexType = new TimeSeriesModifierComplexType();
        // The modifier is attached before it is filled; the loop below and the time series set are
        // added to this same object afterwards.
        currentModifierComplexType.getModifierComplexTypeChoice().addTimeValueTimeSeriesModifier(timeSeriesModifierComplexType);

        final TimeZone gmt = TimeZone.getTimeZone("GMT");
        for (int i = 0; i < times.length; i++) {
            final TimeValueComplexType timeValueComplexType = new TimeValueComplexType();
            final DateTimeComplexType piDateTime = PiCastorUtils.createPiDateTime(times[i], gmt);
            timeValueComplexType.setDate(piDateTime.getDate());
            timeValueComplexType.setTime(piDateTime.getTime());
            timeValueComplexType.setValue(values[i]);
            timeSeriesModifierComplexType.addTimeValue(timeValueComplexType);
        }
        final ArchiveTimeSeriesSetComplexType archiveTimeSeriesSetComplexType = getArchiveTimeSeriesSetComplexType(moduleInstanceId, parameterId, qualifierIds, locationIds, timeSeriesType, timeStep, ensembleId);
        timeSeriesModifierComplexType.setTimeSeriesSet(archiveTimeSeriesSetComplexType);
    }

    /**
     * Builds the identifying time series set used by both time series modifiers. qualifierIds and
     * ensembleId are optional and stay unset when null. timeSeriesType must be one of the schema's
     * enumerated type strings, since it is converted through TimeSeriesTypeEnumStringType.valueOf.
     */
    private ArchiveTimeSeriesSetComplexType getArchiveTimeSeriesSetComplexType(String moduleInstanceId, String parameterId, String[] qualifierIds, String[] locationIds, String timeSeriesType, TimeStep timeStep, String ensembleId) {
        final ArchiveTimeSeriesSetComplexType archiveTimeSeriesSetComplexType = new ArchiveTimeSeriesSetComplexType();
        archiveTimeSeriesSetComplexType.setModuleInstanceId(moduleInstanceId);
        archiveTimeSeriesSetComplexType.setParameterId(parameterId);
        if (qualifierIds != null) {
            archiveTimeSeriesSetComplexType.setQualifierId(qualifierIds);
        }
        archiveTimeSeriesSetComplexType.setLocationId(locationIds);
        TimeSeriesTypeEnumStringType timeSeriesTypeEnumStringType = TimeSeriesTypeEnumStringType.valueOf(timeSeriesType);
        archiveTimeSeriesSetComplexType.setTimeSeriesType(timeSeriesTypeEnumStringType);
        final TimeStepComplexType timeStepComplexType = PiCastorUtils.getPiTimeStepCastorObject(timeStep);
        archiveTimeSeriesSetComplexType.setTimeStep(timeStepComplexType);
        if (ensembleId != null) {
            archiveTimeSeriesSetComplexType.setEnsembleId(ensembleId);
        }
        return archiveTimeSeriesSetComplexType;
    }

    /**
     * Sets the rating curve of the current modifier as stage/discharge pairs taken index by index.
     * Flags are optional, but when given there must be one per stage. Because a setter is used, a
     * second call on the same modifier replaces the earlier curve.
     */
    public void addTableRatingCurveModifier(String comment, final float[] stages, final float[] discharges, final byte flags[], String locationId, String[] qualifiersIds) {
        if (stages == null) {
            throw new IllegalArgumentException("stages == null");
        }
        if (discharges == null) {
            throw new IllegalArgumentException("discharges == null");
        }
        if (stages.length != discharges.length) {
            throw new IllegalArgumentException("the amount of discharges should be the same as the amount of stages");
        }
        if (flags != null && (flags.length != stages.length)) {
            throw new IllegalArgumentException("The amount of flags should be equal to the amount of flags");
        }
        TableRatingCurveModifierComplexType tableRatingCurveModifierComplexType = new TableRatingCurveModifierComplexType();
        tableRatingCurveModifierComplexType.setRatingCurveComment(comment);
        tableRatingCurveModifierComplexType.setLocationId(locationId);
        if (qualifiersIds != null) {
            tableRatingCurveModifierComplexType.setQualifierId(qualifiersIds);
        }
        for (int i = 0; i < stages.length; i++) {
            StageDischargeRelationComplexType stageDischargeRelationComplexType = new StageDischargeRelationComplexType();
            stageDischargeRelationComplexType.setStage(stages[i]);
            stageDischargeRelationComplexType.setDischarge(discharges[i]);
            if (flags != null) {
                stageDischargeRelationComplexType.setFlag(flags[i]);
            }
            // Inserting at index i keeps the pairs in array order.
            tableRatingCurveModifierComplexType.addStageDischarge(i, stageDischargeRelationComplexType);
        }
        currentModifierComplexType.getModifierComplexTypeChoice().setTableRatingCurveModifier(tableRatingCurveModifierComplexType);
    }

    /**
     * Fills the header of the current modifier. All three times go through the same thread-local
     * calendar, and each one is converted before the next overwrites the calendar.
     */
    private void addModifierComplexType(final String name, final String description, final String modifierType, final String userId, final long creationTime, final long startTime, final long endTime) {
        currentModifierComplexType.setName(name);
        currentModifierComplexType.setDescription(description);
        currentModifierComplexType.setModifierType(modifierType);
        currentModifierComplexType.setUserId(userId);
        final Calendar calendar = getCalendar(timeZone);
        DateTimeComplexType creationComplexType = getDateTimeComplexType(creationTime, calendar);
        currentModifierComplexType.setCreationTime(creationComplexType);

        // open-ended periods are left without start or end time
        if (startTime != Long.MIN_VALUE && startTime != DateUtils.YEAR1800) {
            DateTimeComplexType startTimeComplexType = getDateTimeComplexType(startTime, calendar);
            currentModifierComplexType.setStartTime(startTimeComplexType);
        }
        // Likewise, Long.MAX_VALUE or DateUtils.YEAR3000 leave the end unset.
        if (endTime != Long.MAX_VALUE && endTime != DateUtils.YEAR3000) {
            DateTimeComplexType endTimeComplexType = getDateTimeComplexType(endTime, calendar);
            currentModifierComplexType.setEndTime(endTimeComplexType);
        }
    }

    /**
     * Sets the shared calendar to the given epoch milliseconds and reads date and time from it
     * straight away. It is used for creation, start and end times alike.
     */
    private DateTimeComplexType getDateTimeComplexType(long creationTime, Calendar calendar) {
        calendar.setTimeInMillis(creationTime);
        Date date = PiCastorUtils.getCastorDate(calendar);

        Time time = PiCastorUtils.getCastorTime(calendar);

        DateTimeComplexType dateTimeComplexType = new DateTimeComplexType();
        dateTimeComplexType.setDate(date);
        dateTimeComplexType.setTime(time);
        return dateTimeComplexType;
    }

    /**
     * Appends a text-valued attribute for the location to the current modifier; the three
     * overloads differ only in the value setter they call.
     */
    public void addLocationAttributeModifier(final String locationId, final String attributeId, final String value) {

        LocationAttributeModifierComplexType locationAttributeModifierComplexType = new LocationAttributeModifierComplexType();
        locationAttributeModifierComplexType.setAttributeId(attributeId);
        locationAttributeModifierComplexType.setLocationId(locationId);
        locationAttributeModifierComplexType.setText(value);
        final ModifierComplexTypeChoice modifierComplexTypeChoice = currentModifierComplexType.getModifierComplexTypeChoice();
        // Adding at the current count appends, so attributes keep call order.
        modifierComplexTypeChoice.addLocationAttributeModifier(modifierComplexTypeChoice.getLocationAttributeModifierCount(), locationAttributeModifierComplexType);
    }

    public void addLocationAttributeModifier(final String locationId, final String attributeId, final boolean value) {

        LocationAttributeModifierComplexType locationAttributeModifierComplexType = new LocationAttributeModifierComplexType();
        locationAttributeModifierComplexType.setAttributeId(attributeId);
        locationAttributeModifierComplexType.setLocationId(locationId);
        // The boolean is stored as the literal string true or false.
        locationAttributeModifierComplexType.setBoolean(value ? "true" : "false");
        final ModifierComplexTypeChoice modifierComplexTypeChoice = currentModifierComplexType.getModifierComplexTypeChoice();
        modifierComplexTypeChoice.addLocationAttributeModifier(modifierComplexTypeChoice.getLocationAttributeModifierCount(), locationAttributeModifierComplexType);
    }

    public void addLocationAttributeModifier(final String locationId, final String attributeId, final double number) {

        LocationAttributeModifierComplexType locationAttributeModifierComplexType = new LocationAttributeModifierComplexType();
        locationAttributeModifierComplexType.setAttributeId(attributeId);
        locationAttributeModifierComplexType.setLocationId(locationId);
        locationAttributeModifierComplexType.setNumber(number);
        final ModifierComplexTypeChoice modifierComplexTypeChoice = currentModifierComplexType.getModifierComplexTypeChoice();
        modifierComplexTypeChoice.addLocationAttributeModifier(modifierComplexTypeChoice.getLocationAttributeModifierCount(), locationAttributeModifierComplexType);
    }

    /**
     * Returns this thread's calendar, creating it on first use. The time zone is set on every call
     * because the instance is reused. The constructor date only seeds the object, since each use
     * sets the time in milliseconds.
     */
    private static Calendar getCalendar(final TimeZone timeZone) {
        Calendar res = (Calendar) CALENDARS_THREAD_LOCAL.get();
        if (res == null) {
            res = new GregorianCalendar(0, 0, 0);
            CALENDARS_THREAD_LOCAL.set(res);
        }
        res.setTimeZone(timeZone);
        return res;
    }
}
