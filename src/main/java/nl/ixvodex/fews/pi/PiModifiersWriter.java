/*
 * Builds an in-memory modifiers document one modifier at a time and marshals it as XML with root
 * element "Modifiers" against "pi_modifiers.xsd", either into a caller-supplied XMLStreamWriter or
 * into a file. Callers first start a modifier with the public addTemporaryComplexType, then attach
 * content through the add*Modifier methods, then call verifyAndAddToList, which appends the
 * modifier to the document only if some content was attached. write is called once everything is
 * appended. The modifier under construction and the module parameter modifier used for model
 * parameter groups are held in fields shared by these calls, and every time value is converted to
 * GMT.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.fews.castor.pi.ArchiveTimeSeriesSetComplexType;
import nl.ixvodex.fews.castor.pi.ArchiveTimeSeriesSetComplexTypeChoice;
import nl.ixvodex.fews.castor.pi.ConfigFileParametersGroupComplexType;
import nl.ixvodex.fews.castor.pi.ConstantValueTimeSeriesModifierComplexType;
import nl.ixvodex.fews.castor.pi.DateTimeComplexType;
import nl.ixvodex.fews.castor.pi.LocationAttributeModifierComplexType;
import nl.ixvodex.fews.castor.pi.LocationAttributeMultiValueModifierComplexType;
import nl.ixvodex.fews.castor.pi.LocationAttributeValueChoice;
import nl.ixvodex.fews.castor.pi.ModelParameterComplexType;
import nl.ixvodex.fews.castor.pi.ModelParametersComplexType;
import nl.ixvodex.fews.castor.pi.ModifierComplexType;
import nl.ixvodex.fews.castor.pi.ModifierComplexTypeChoice;
import nl.ixvodex.fews.castor.pi.ModifierModelParameterGroupComplexType;
import nl.ixvodex.fews.castor.pi.ModifiersComplexType;
import nl.ixvodex.fews.castor.pi.ModuleParameterModifierComplexType;
import nl.ixvodex.fews.castor.pi.MultipleModelModuleParameterModifierComplexType;
import nl.ixvodex.fews.castor.pi.QualityTimeSeriesModifierComplexType;
import nl.ixvodex.fews.castor.pi.RelativePeriodComplexType;
import nl.ixvodex.fews.castor.pi.StageDischargeRelationComplexType;
import nl.ixvodex.fews.castor.pi.TableRatingCurveModifierComplexType;
import nl.ixvodex.fews.castor.pi.TimeSeriesModifierComplexType;
import nl.ixvodex.fews.castor.pi.TimeStepComplexType;
import nl.ixvodex.fews.castor.pi.TimeValueComplexType;
import nl.ixvodex.fews.castor.pi.TransformationRatingCurveModifierComplexType;
import nl.ixvodex.fews.castor.pi.TransformationTimeSeriesModifierComplexType;
import nl.ixvodex.fews.castor.pi.TypicalProfileTimeSeriesModifierComplexType;
import nl.ixvodex.fews.castor.pi.types.QualityEnumStringType;
import nl.ixvodex.fews.castor.pi.types.TimeSeriesTypeEnumStringType;
import nl.ixvodex.fews.pi.modifiers.TimeStepsResource;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.RelativePeriod;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadLocalCache;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;
import nl.ixvodex.util.timeseries.TimeStep;

import org.exolab.castor.types.Date;
import org.exolab.castor.types.Time;
import org.exolab.castor.xml.ValidationException;

import static nl.ixvodex.util.Arguments.require;
import static nl.ixvodex.util.DateUtils.YEAR1800;
import static nl.ixvodex.util.DateUtils.YEAR3000;
import static nl.ixvodex.util.DateUtils.roundTimeToWholeSeconds;
import static nl.ixvodex.util.ThreadLocalCache.withInitial;
import static nl.ixvodex.util.TimeUnit.HOUR;
import static nl.ixvodex.util.TimeUnit.getLargestUnit;
import static nl.ixvodex.util.TimeZoneUtils.GMT;

public class PiModifiersWriter {
    /**
     * Each thread gets its own calendar, so concurrent writers never share one mutable Calendar;
     * the initial calendar is GMT with Locale.US, and the second lambda supplies a per-entry size
     * based on FastGregorianCalendar.clasz.getShallowMemorySize() for the cache.
     */
    private static final ThreadLocalCache<FastGregorianCalendar> CALENDARS_THREAD_LOCAL = withInitial(() -> new FastGregorianCalendar(GMT, Locale.US), calendar -> FastGregorianCalendar.clasz.getShallowMemorySize());

    /**
     * Root document that verifyAndAddToList appends finished modifiers to and that write marshals;
     * it is created empty by both constructors, so writing before any modifier is appended
     * produces a Modifiers element with no modifiers.
     */
    private final ModifiersComplexType modifiersComplexType;
    /**
     * Target file for writeToFile; it is null when the stream-writer constructor is used, and in
     * that case write never reaches writeToFile because xmlStreamWriter is non-null.
     */
    private final File file;
    /**
     * A non-null value selects the stream path in write; it is null when the File constructor is
     * used.
     */
    private final XMLStreamWriter xmlStreamWriter;
    /**
     * Name handed to the marshaller together with xmlStreamWriter; it is only used on the stream
     * path.
     */
    private final String virtualFileName;
    /**
     * Fixed to GMT and used for modifier times, constant-value periods, time-step conversion and
     * the calendar, so all times are written in GMT whatever the default zone.
     */
    private final TimeZone timeZone = GMT;
    /**
     * Modifier being built; every add*Modifier method and verifyAndAddToList dereference it, so
     * calling any of them before the public addTemporaryComplexType throws NullPointerException.
     */
    private ModifierComplexType currentModifierComplexType = null;
    /**
     * Replaced only by addModuleParameterModifier and never cleared when a new modifier starts, so
     * addModelParameter always targets the most recently created module parameter modifier; before
     * the first such call addModelParameter throws NullPointerException.
     */
    private ModuleParameterModifierComplexType currentModuleParameterComplexType = null;
    /**
     * Optional lookup; when set, a time step that has a configured id is written by that id
     * instead of as a full time-step element.
     */
    private TimeStepsResource timeStepsResource = null;

    /**
     * Stream mode: the caller provides the writer and the name used for it; file stays null so
     * write takes the stream branch.
     */
    public PiModifiersWriter(XMLStreamWriter xmlStreamWriter, String virtualFileName) {
        this.xmlStreamWriter = xmlStreamWriter;
        this.virtualFileName = virtualFileName;
        this.modifiersComplexType = new ModifiersComplexType();
        this.file = null;
    }

    /**
     * File mode: require.notNull rejects a null file, and the stream fields are left null so write
     * opens its own writer on this file.
     */
    public PiModifiersWriter(File file) {
        require.notNull(file);

        this.file = file;
        xmlStreamWriter = null;
        virtualFileName = null;

        modifiersComplexType = new ModifiersComplexType();
    }

    /**
     * Only affects time-series sets built after the call, because
     * getArchiveTimeSeriesSetComplexType reads this field at the moment each modifier is added.
     */
    public void setTimeStepsResource(TimeStepsResource timeStepsResource) {
        this.timeStepsResource = timeStepsResource;
    }

    /**
     * Marshals only the modifiers already appended by verifyAndAddToList; a modifier still under
     * construction is not part of the output.
     */
    public void write() throws IOException {
        if (xmlStreamWriter != null) {
            writeToXmlStream();
        } else {
            writeToFile();
        }
    }

    /**
     * The writer is the caller's; nothing here opens or closes it.
     */
    private void writeToXmlStream() throws IOException {
        PiCastorUtils.marshal(xmlStreamWriter, virtualFileName, modifiersComplexType, "Modifiers", "pi_modifiers.xsd");
    }

    /**
     * The writer opened here is closed by try-with-resources whether marshalling succeeds or
     * fails, and an XMLStreamException from creating or closing it is rethrown as IOException with
     * the same message and the original as cause.
     */
    private void writeToFile() throws IOException {
        String path = file.getPath();
        // The file path serves both as the name given to the stream writer and as the name given
        // to the marshaller.
        try (AutoCloseableXMLStreamWriter writer = XmlUtils.createStreamWriter(PiUtils.newOutputStream(file), path)) {
            PiCastorUtils.marshal(writer, path, modifiersComplexType, "Modifiers", "pi_modifiers.xsd");
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Starts a new modifier and makes it current, replacing any previous one; a previous modifier
     * that was never passed to verifyAndAddToList is simply dropped. The id and system activity
     * descriptor are set here, the remaining metadata by the private overload below.
     */
    public void addTemporaryComplexType(int modifierId,
                                        String systemActivityDescriptorId,
                                        String name,
                                        Properties userDefinedDescription,
                                        String modifierType,
                                        String userId,
                                        long creationTime,
                                        long startTime,
                                        long endTime,
                                        long validTime,
                                        boolean enabled) {
        currentModifierComplexType = new ModifierComplexType();

        currentModifierComplexType.setModifierId(modifierId);
        currentModifierComplexType.setSystemActivityDescriptorId(systemActivityDescriptorId);

        // The empty choice must be in place before any add*Modifier call, since each of them
        // fetches it from the current modifier and attaches its content to it.
        ModifierComplexTypeChoice choice = new ModifierComplexTypeChoice();
        currentModifierComplexType.setModifierComplexTypeChoice(choice);

        addTemporaryComplexType(name, userDefinedDescription, modifierType, userId,
                creationTime, startTime, endTime, validTime, enabled);
    }

    /**
     * Appends the current modifier to the document only when at least one kind of modifier content
     * is present: a count above zero for the list-valued kinds, a non-null value for the
     * single-valued kinds. For example, a modifier with only one location attribute is appended,
     * while one with no content is silently discarded. Nothing clears the current modifier
     * afterwards, so calling this twice without starting a new modifier appends the same object
     * twice.
     */
    public void verifyAndAddToList() {
        boolean hasModifier = false;
        ModifierComplexTypeChoice modifierComplexTypeChoice = currentModifierComplexType.getModifierComplexTypeChoice();

        if (modifierComplexTypeChoice.getConstantValueTimeSeriesModifierCount() > 0) {
            hasModifier = true;
        }
        if (modifierComplexTypeChoice.getLocationAttributeModifierCount() > 0) {
            hasModifier = true;
        }
        if (modifierComplexTypeChoice.getLocationAttributeMultiValueModifierCount() > 0) {
            hasModifier = true;
        }
        if (modifierComplexTypeChoice.getTimeValueTimeSeriesModifierCount() > 0) {
            hasModifier = true;
        }
        if (modifierComplexTypeChoice.getTypicalProfileTimeSeriesModifierCount() > 0) {
            hasModifier = true;
        }
        if (modifierComplexTypeChoice.getModuleParameterModifier() != null) {
            hasModifier = true;
        }
        if (modifierComplexTypeChoice.getTableRatingCurveModifier() != null) {
            hasModifier = true;
        }
        if (modifierComplexTypeChoice.getTransformationTimeSeriesModifierCount() > 0) {
            hasModifier = true;
        }
        if (modifierComplexTypeChoice.getTransformationRatingCurveModifier() != null) {
            hasModifier = true;
        }
        if (modifierComplexTypeChoice.getQualityTimeSeriesModifier() != null) {
            hasModifier = true;
        }
        if (modifierComplexTypeChoice.getTransformationTimeSeriesModifierCount() > 0) {
            hasModifier = true;
        }
        if (modifierComplexTypeChoice.getMultipleModelModuleParameterModifier() != null) {
            hasModifier = true;
        }

        if (hasModifier) {
            // Inserting at the current count appends at the end, so modifiers appear in the
            // document in the order they were verified.
            modifiersComplexType.addModifier(modifiersComplexType.getModifierCount(), currentModifierComplexType);
        }
    }

    /**
     * Sets, rather than adds, the module parameter modifier, so a second call on the same modifier
     * replaces the first; the new object also becomes the target for addModelParameter. Files are
     * added in array order, and a null array throws NullPointerException in the loop.
     */
    public void addModuleParameterModifier(String[] moduleParameterFiles, String locationId) {
        currentModuleParameterComplexType = new ModuleParameterModifierComplexType();
        currentModifierComplexType.getModifierComplexTypeChoice().setModuleParameterModifier(currentModuleParameterComplexType);

        currentModuleParameterComplexType.setLocationId(locationId);
        for (String moduleParameterFile : moduleParameterFiles) {
            currentModuleParameterComplexType.addModuleParameterFile(moduleParameterFile);
        }
    }

    /**
     * Pairs moduleParameterFiles[i] with modelParameters[i] by index, so modelParameters must be
     * at least as long as moduleParameterFiles or the loop throws ArrayIndexOutOfBoundsException;
     * extra model parameters are ignored. The result replaces any earlier multiple-model modifier
     * on the current modifier.
     */
    public void addMultipleModelParameterModifier(String[] moduleParameterFiles, ModelParametersComplexType[] modelParameters){
        MultipleModelModuleParameterModifierComplexType multipleModelModuleParameterModifierComplexType = new MultipleModelModuleParameterModifierComplexType();
        for (int i = 0; i < moduleParameterFiles.length; i++) {
            ConfigFileParametersGroupComplexType configFileParametersGroupComplexType = new ConfigFileParametersGroupComplexType();
            configFileParametersGroupComplexType.setModifierParametersGroup(modelParameters[i]);
            configFileParametersGroupComplexType.setModuleParameterFile(moduleParameterFiles[i]);
            multipleModelModuleParameterModifierComplexType.addModuleParameterModifier(configFileParametersGroupComplexType);
        }
        currentModifierComplexType.getModifierComplexTypeChoice().setMultipleModelModuleParameterModifier(multipleModelModuleParameterModifierComplexType);
    }

    /**
     * Requires an earlier addModuleParameterModifier. Parameters are grouped by id in first-seen
     * order: adding to "g1", then "g2", then "g1" again gives group g1 with two parameters
     * followed by group g2 with one.
     */
    public void addModelParameter(String groupId, ModelParameterComplexType modelParameterComplexType) {
        getModelParameterGroupComplexType(groupId).addParameter(modelParameterComplexType);
    }

    /**
     * Linear search over the existing groups with TextUtils.equals; when no group matches, a new
     * one with this id is appended after the existing groups, so each id yields at most one group.
     */
    private ModifierModelParameterGroupComplexType getModelParameterGroupComplexType(String id) {
        // check if it exist
        for (int i = 0; i < currentModuleParameterComplexType.getModifierParametersGroupCount(); i++) {
            ModifierModelParameterGroupComplexType modifierModelParameterGroupComplexType = currentModuleParameterComplexType.getModifierParametersGroup(i);
            if (TextUtils.equals(modifierModelParameterGroupComplexType.getId(), id)) {
                return modifierModelParameterGroupComplexType;
            }
        }

        // Doesn't exist, create a new group
        ModifierModelParameterGroupComplexType modelParametersComplexType = new ModifierModelParameterGroupComplexType();
        modelParametersComplexType.setId(id);
        currentModuleParameterComplexType.addModifierParametersGroup(modelParametersComplexType);
        return modelParametersComplexType;
    }

    /**
     * Period, module instance, parameter, location ids and time-series type are mandatory and
     * checked before anything is built, so a rejected call leaves the current modifier unchanged;
     * qualifier ids, ensemble id and aggregation period are handled as optional by
     * getArchiveTimeSeriesSetComplexType. Constant-value modifiers are added, not set, so several
     * can accumulate on one modifier.
     */
    public void addConstantValueTimeSeriesModifier(Period period,
                                                   float value,
                                                   String moduleInstanceId,
                                                   String parameterId,
                                                   String[] qualifierIds,
                                                   String[] locationIds,
                                                   String timeSeriesType,
                                                   TimeStep timeStep,
                                                   String ensembleId,
                                                   RelativePeriod aggregationPeriod) throws ValidationException {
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

        ConstantValueTimeSeriesModifierComplexType timeSeriesModifier = new ConstantValueTimeSeriesModifierComplexType();

        timeSeriesModifier.setTimeSeriesSet(getArchiveTimeSeriesSetComplexType(
                moduleInstanceId,
                parameterId,
                qualifierIds,
                locationIds,
                timeSeriesType,
                timeStep,
                ensembleId,
                aggregationPeriod)
        );
        // Period bounds are converted in the GMT time zone held by the timeZone field.
        timeSeriesModifier.setStartTime(PiCastorUtils.createPiDateTime(period.getStartTime(), timeZone));
        timeSeriesModifier.setEndTime(PiCastorUtils.createPiDateTime(period.getEndTime(), timeZone));
        timeSeriesModifier.setValue(value);

        // Attached only after every field is filled, so a failure while building the time-series
        // set leaves the current modifier without a partial entry.
        currentModifierComplexType.getModifierComplexTypeChoice().addConstantValueTimeSeriesModifier(timeSeriesModifier);
    }

    /**
     * Unlike the other time-series modifiers this method performs no null checks of its own. It
     * sets, rather than adds, the quality modifier, so a second call replaces the first.
     */
    public void addQualityTimeSeriesModifier(String moduleInstanceId,
                                             String parameterId,
                                             String[] qualifierIds,
                                             String[] locationIds,
                                             String timeSeriesType,
                                             TimeStep timeStep,
                                             String ensembleId,
                                             RelativePeriod aggregationPeriod) {
        ArchiveTimeSeriesSetComplexType archiveTimeSeriesSetComplexType = getArchiveTimeSeriesSetComplexType(
                moduleInstanceId,
                parameterId,
                qualifierIds,
                locationIds,
                timeSeriesType,
                timeStep,
                ensembleId,
                aggregationPeriod);

        QualityTimeSeriesModifierComplexType qualityTimeSeriesModifierComplexType = new QualityTimeSeriesModifierComplexType();

        qualityTimeSeriesModifierComplexType.setTimeSeriesSet(archiveTimeSeriesSetComplexType);
        // The quality is always UNRELIABLE; the method offers no parameter to choose another
        // value.
        qualityTimeSeriesModifierComplexType.setQuality(QualityEnumStringType.UNRELIABLE);

        currentModifierComplexType.getModifierComplexTypeChoice().setQualityTimeSeriesModifier(qualityTimeSeriesModifierComplexType);
    }

    /**
     * Stores incrementer, multiplier, stage and discharge unchanged alongside the time-series set,
     * and sets the result on the choice, so a second call on the same modifier replaces the first.
     */
    public void addTransformationRatingCurveModifier(float incrementer,
                                                     float multiplier,
                                                     float stage,
                                                     float discharge,
                                                     String moduleInstanceId,
                                                     String parameterId,
                                                     String[] qualifierIds,
                                                     String[] locationIds,
                                                     String timeSeriesType,
                                                     TimeStep timeStep,
                                                     String ensembleId,
                                                     RelativePeriod aggregationPeriod) {
        ArchiveTimeSeriesSetComplexType archiveTimeSeriesSetComplexType = getArchiveTimeSeriesSetComplexType(
                moduleInstanceId,
                parameterId,
                qualifierIds,
                locationIds,
                timeSeriesType,
                timeStep,
                ensembleId,
                aggregationPeriod);

        TransformationRatingCurveModifierComplexType transformationRatingCurveModifierComplexType = new TransformationRatingCurveModifierComplexType();
        transformationRatingCurveModifierComplexType.setTimeSeriesSet(archiveTimeSeriesSetComplexType);
        transformationRatingCurveModifierComplexType.setDischarge(discharge);
        transformationRatingCurveModifierComplexType.setStage(stage);
        transformationRatingCurveModifierComplexType.setIncrementer(incrementer);
        transformationRatingCurveModifierComplexType.setMultiplier(multiplier);

        currentModifierComplexType.getModifierComplexTypeChoice().setTransformationRatingCurveModifier(transformationRatingCurveModifierComplexType);
    }


    /**
     * Same mandatory arguments as the constant-value variant, except that there is no period.
     * Transformation modifiers are added, not set, so several can accumulate; the delay is stored
     * as the given long without conversion.
     */
    public void addTransformationTimeValueModifier(long delay,
                                                   float incrementer,
                                                   float divider,
                                                   float multiplier,
                                                   String moduleInstanceId,
                                                   String parameterId,
                                                   String[] qualifierIds,
                                                   String[] locationIds,
                                                   String timeSeriesType,
                                                   TimeStep timeStep,
                                                   String ensembleId,
                                                   RelativePeriod aggregationPeriod) throws ValidationException {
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

        TransformationTimeSeriesModifierComplexType transformationTimeSeriesModifierComplexType =
                new TransformationTimeSeriesModifierComplexType();
        // Attached to the choice before its fields are filled, so an exception from
        // getArchiveTimeSeriesSetComplexType leaves an entry without a time-series set on the
        // current modifier.
        currentModifierComplexType.getModifierComplexTypeChoice().addTransformationTimeSeriesModifier(
                transformationTimeSeriesModifierComplexType);

        transformationTimeSeriesModifierComplexType.setTimeSeriesSet(getArchiveTimeSeriesSetComplexType(
                moduleInstanceId,
                parameterId,
                qualifierIds,
                locationIds,
                timeSeriesType,
                timeStep,
                ensembleId,
                aggregationPeriod));
        transformationTimeSeriesModifierComplexType.setDivider(divider);
        transformationTimeSeriesModifierComplexType.setIncrementer(incrementer);
        transformationTimeSeriesModifierComplexType.setMultiplier(multiplier);
        transformationTimeSeriesModifierComplexType.setDelay(delay);
    }

    /**
     * Times and values are paired by index: values must be at least as long as times or the loop
     * throws ArrayIndexOutOfBoundsException, and any extra values are ignored. An empty times
     * array produces a modifier with a time-series set but no time values.
     */
    public void addTimeValueTimeSeriesModifier(long[] times,
                                               float[] values,
                                               String moduleInstanceId,
                                               String parameterId,
                                               String[] qualifierIds,
                                               String[] locationIds,
                                               String timeSeriesType,
                                               TimeStep timeStep,
                                               String ensembleId,
                                               RelativePeriod aggregationPeriod) throws ValidationException {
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

        TimeSeriesModifierComplexType timeValueTimeSeriesModifierComplexType = new TimeSeriesModifierComplexType();
        // Attached before its time values and time-series set are filled, so a failure further
        // down leaves an incomplete entry on the current modifier.
        currentModifierComplexType.getModifierComplexTypeChoice().addTimeValueTimeSeriesModifier(timeValueTimeSeriesModifierComplexType);

        TimeZone timeZoneID = GMT;
        // Each millisecond time is split into a separate date and time of day in GMT; for example,
        // a time at noon GMT on some day becomes that day's date plus 12:00:00.
        for (int i = 0; i < times.length; i++) {
            TimeValueComplexType timeValueComplexType2 = new TimeValueComplexType();
            DateTimeComplexType castorDateTime = PiCastorUtils.createPiDateTime(times[i], timeZoneID);
            timeValueComplexType2.setDate(castorDateTime.getDate());
            timeValueComplexType2.setTime(castorDateTime.getTime());
            timeValueComplexType2.setValue(values[i]);
            timeValueTimeSeriesModifierComplexType.addTimeValue(timeValueComplexType2);
        }

        // The time-series set is built last, after all time values are in place.
        timeValueTimeSeriesModifierComplexType.setTimeSeriesSet(getArchiveTimeSeriesSetComplexType(
                moduleInstanceId,
                parameterId,
                qualifierIds,
                locationIds,
                timeSeriesType,
                timeStep,
                ensembleId,
                aggregationPeriod)
        );

    }

    /**
     * Same pairing rule as addTimeValueTimeSeriesModifier: values must cover every entry in times.
     * In addition, the original system time is mandatory and is written in GMT before the profile
     * values.
     */
    public void addTypicalProfileTimeSeriesModifier(long originalSystemTime,
                                                    long[] times,
                                                    float[] values,
                                                    String moduleInstanceId,
                                                    String parameterId,
                                                    String[] qualifierIds,
                                                    String[] locationIds,
                                                    String timeSeriesType,
                                                    TimeStep timeStep,
                                                    String ensembleId, RelativePeriod aggregationPeriod) throws ValidationException {
        // Long.MIN_VALUE, zero and Long.MAX_VALUE are all rejected as an original system time, so
        // only a concrete time passes this check.
        if (originalSystemTime == Long.MIN_VALUE || originalSystemTime == 0 || originalSystemTime == Long.MAX_VALUE) {
            throw new IllegalArgumentException("times == " + originalSystemTime);
        }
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

        TypicalProfileTimeSeriesModifierComplexType typicalProfileTimeSeriesModifierComplexType = new TypicalProfileTimeSeriesModifierComplexType();
        // Attached before its contents are filled, so a failure later in this method leaves a
        // partial entry on the current modifier.
        currentModifierComplexType.getModifierComplexTypeChoice().addTypicalProfileTimeSeriesModifier(typicalProfileTimeSeriesModifierComplexType);

        TimeZone timeZoneID = GMT;
        typicalProfileTimeSeriesModifierComplexType.setOrginalSystemTime(PiCastorUtils.createPiDateTime(originalSystemTime, timeZoneID));
        // Same GMT split into date and time as in addTimeValueTimeSeriesModifier, preserving the
        // order of the times array.
        for (int i = 0; i < times.length; i++) {
            TimeValueComplexType timeValueComplexType2 = new TimeValueComplexType();
            DateTimeComplexType castorDateTime = PiCastorUtils.createPiDateTime(times[i], timeZoneID);
            timeValueComplexType2.setDate(castorDateTime.getDate());
            timeValueComplexType2.setTime(castorDateTime.getTime());
            timeValueComplexType2.setValue(values[i]);
            typicalProfileTimeSeriesModifierComplexType.addTimeValue(timeValueComplexType2);
        }

        typicalProfileTimeSeriesModifierComplexType.setTimeSeriesSet(getArchiveTimeSeriesSetComplexType(
                moduleInstanceId,
                parameterId,
                qualifierIds,
                locationIds,
                timeSeriesType,
                timeStep,
                ensembleId,
                aggregationPeriod));

    }

    /**
     * Builds the time-series set shared by every time-series and transformation modifier.
     * Qualifier ids and ensemble id are only set when non-null, location ids are set as given, and
     * the time-series type string goes through the enum's valueOf, so a string with no matching
     * constant fails here.
     */
    private ArchiveTimeSeriesSetComplexType getArchiveTimeSeriesSetComplexType(String moduleInstanceId,
                                                                               String parameterId,
                                                                               String[] qualifierIds,
                                                                               String[] locationIds,
                                                                               String timeSeriesType,
                                                                               TimeStep timeStep,
                                                                               String ensembleId,
                                                                               RelativePeriod aggregationPeriod) {
        ArchiveTimeSeriesSetComplexType archiveTimeSeriesSetComplexType = new ArchiveTimeSeriesSetComplexType();
        archiveTimeSeriesSetComplexType.setModuleInstanceId(moduleInstanceId);
        archiveTimeSeriesSetComplexType.setParameterId(parameterId);
        if (qualifierIds != null) {
            archiveTimeSeriesSetComplexType.setQualifierId(qualifierIds);
        }
        archiveTimeSeriesSetComplexType.setLocationId(locationIds);
        archiveTimeSeriesSetComplexType.setTimeSeriesType(TimeSeriesTypeEnumStringType.valueOf(timeSeriesType));

        ArchiveTimeSeriesSetComplexTypeChoice archiveTimeSeriesSetComplexTypeChoice = new ArchiveTimeSeriesSetComplexTypeChoice();
        archiveTimeSeriesSetComplexType.setArchiveTimeSeriesSetComplexTypeChoice(archiveTimeSeriesSetComplexTypeChoice);

        // The full time-step element is always computed in GMT for version 1.2, even when a
        // configured id ends up replacing it.
        TimeStepComplexType piTimeStepCastorObject = PiCastorUtils.getPiTimeStepCastorObject(timeStep, timeZone, PiVersion.VERSION_1_2);
        // Without a TimeStepsResource no id lookup happens, and the full time step is always
        // written.
        String configuredId = timeStepsResource == null ? null : timeStepsResource.getConfiguredId(timeStep);
        // The choice holds either a time-step id or a time step, never both; a configured id takes
        // precedence.
        if (configuredId != null){
            archiveTimeSeriesSetComplexTypeChoice.setTimeStepId(configuredId);
        } else {
            archiveTimeSeriesSetComplexTypeChoice.setTimeStep(piTimeStepCastorObject);
        }

        // The two special periods are compared by identity, and for either of them no aggregation
        // period element is written.
        if (aggregationPeriod != RelativePeriod.ANY_TIME && aggregationPeriod != RelativePeriod.NEVER) {
            RelativePeriodComplexType relativePeriodComplexType = new RelativePeriodComplexType();
            // One unit is chosen for the whole period and both bounds are written as whole counts
            // of it. For example, if a day (86,400,000 ms) is chosen and the relative start is
            // -172,800,000 ms, start becomes "-2"; because long division truncates toward zero,
            // -90,000,000 ms would become "-1".
            TimeUnit largestUnit = getLargestUnit(aggregationPeriod.getDuration(), HOUR);
            relativePeriodComplexType.setUnit(largestUnit.getName());
            relativePeriodComplexType.setStart(String.valueOf(aggregationPeriod.getRelativeStartTime() / largestUnit.getMillis()));
            relativePeriodComplexType.setEnd(String.valueOf(aggregationPeriod.getRelativeEndTime() / largestUnit.getMillis()));
            archiveTimeSeriesSetComplexType.setAggregationPeriod(relativePeriodComplexType);
        }

        if (ensembleId != null) {
            archiveTimeSeriesSetComplexType.setEnsembleId(ensembleId);
        }
        return archiveTimeSeriesSetComplexType;
    }

    /**
     * Stages and discharges are mandatory and must have equal lengths; flags are optional, but
     * when present they must have one entry per stage. All checks run before anything is built, so
     * a rejected call leaves the current modifier unchanged. The result is set on the choice, so a
     * second call replaces the first.
     */
    public void addTableRatingCurveModifier(String ratingCurveComment,
                                            float[] stages,
                                            float[] discharges,
                                            byte[] flags,
                                            String locationId,
                                            String[] qualifierIds) {
        if (stages == null) {
            throw new IllegalArgumentException("stages == null");
        }
        if (discharges == null) {
            throw new IllegalArgumentException("discharges == null");
        }
        if (stages.length != discharges.length) {
            throw new IllegalArgumentException("the amount of discharges should be the same as the amount of stages");
        }
        if (flags != null) {
            if (flags.length != stages.length) {
                throw new IllegalArgumentException("The amount of flags should be equal to the amount of flags");
            }
        }

        TableRatingCurveModifierComplexType tableRatingCurveModifierComplexType = new TableRatingCurveModifierComplexType();
        tableRatingCurveModifierComplexType.setRatingCurveComment(ratingCurveComment);
        tableRatingCurveModifierComplexType.setLocationId(locationId);
        // Qualifier ids are left unset rather than set to null when absent.
        if (qualifierIds != null) {
            tableRatingCurveModifierComplexType.setQualifierId(qualifierIds);
        }

        // Each stage is paired with the discharge at the same index; for example, stages {1.0,
        // 2.0} with discharges {10, 25} and no flags yield two relations, (1.0, 10) and (2.0, 25),
        // without flags, inserted at index i so the order of the input arrays is kept.
        for (int i = 0; i < stages.length; i++) {
            StageDischargeRelationComplexType stageDischargeRelationComplexType = new StageDischargeRelationComplexType();
            stageDischargeRelationComplexType.setStage(stages[i]);
            stageDischargeRelationComplexType.setDischarge(discharges[i]);
            if (flags != null) {
                stageDischargeRelationComplexType.setFlag(flags[i]);
            }
            tableRatingCurveModifierComplexType.addStageDischarge(i, stageDischargeRelationComplexType);
        }

        currentModifierComplexType.getModifierComplexTypeChoice().setTableRatingCurveModifier(tableRatingCurveModifierComplexType);
    }

    /**
     * Fills the metadata of the modifier just created by the public overload. The creation time is
     * always written, while a start time of Long.MIN_VALUE or YEAR1800 and an end or valid time of
     * Long.MAX_VALUE or YEAR3000 are treated as open and left out of the XML altogether.
     */
    private void addTemporaryComplexType(String name,
                                         Properties userDefinedDescription,
                                         String modifierType,
                                         String userId,
                                         long creationTime,
                                         long startTime,
                                         long endTime,
                                         long validTime,
                                         boolean enabled) {
        currentModifierComplexType.setName(name);
        currentModifierComplexType.setEnabled(enabled);
        currentModifierComplexType.setUserDefinedDescriptions(PiCastorUtils.createCastorPropertiesFromMap(userDefinedDescription));
        currentModifierComplexType.setModifierType(modifierType);
        currentModifierComplexType.setUserId(userId);

        // A single thread-local calendar is reused for all four conversions; this works because
        // getDateTimeComplexType sets the calendar's time before reading from it.
        Calendar calendar = getCalendar(timeZone);

        DateTimeComplexType creationTimeOfModifierCastorDateTime = getDateTimeComplexType(creationTime, calendar);
        currentModifierComplexType.setCreationTime(creationTimeOfModifierCastorDateTime);

        if ((startTime != Long.MIN_VALUE && startTime != YEAR1800)) {
            DateTimeComplexType startTimeOfModifierCastorDateTime = getDateTimeComplexType(startTime, calendar);
            currentModifierComplexType.setStartTime(startTimeOfModifierCastorDateTime);
        }
        if ((endTime != Long.MAX_VALUE && endTime != YEAR3000)) {
            DateTimeComplexType endTimeOfModifierCastorDateTime = getDateTimeComplexType(endTime, calendar);
            currentModifierComplexType.setEndTime(endTimeOfModifierCastorDateTime);
        }
        if ((validTime != Long.MAX_VALUE && validTime != YEAR3000)) {
            DateTimeComplexType validTimeOfModifier = getDateTimeComplexType(validTime, calendar);
            currentModifierComplexType.setValidTime(validTimeOfModifier);
        }
    }

    /**
     * Mutates the calendar it is given: the time is first rounded to whole seconds, then read back
     * as a separate date and time of day in the calendar's zone, which is GMT here.
     */
    private static DateTimeComplexType getDateTimeComplexType(long time, Calendar calendar) {
        calendar.setTimeInMillis(roundTimeToWholeSeconds(time));
        Date castorDate = PiCastorUtils.getCastorDate(calendar);
        Time castorTime = PiCastorUtils.getCastorTime(calendar);
        DateTimeComplexType dateTimeComplexType = new DateTimeComplexType();
        dateTimeComplexType.setDate(castorDate);
        dateTimeComplexType.setTime(castorTime);
        return dateTimeComplexType;
    }

    /**
     * Adds a text-valued attribute. Like the other single-value overloads, it inserts at the
     * current count, so attributes accumulate on the modifier in call order and duplicates are
     * kept.
     */
    public void addLocationAttributeModifier(String locationId,
                                             String attributeId,
                                             String text) {
        LocationAttributeModifierComplexType locationAttributeModifierComplexType = new LocationAttributeModifierComplexType();
        locationAttributeModifierComplexType.setAttributeId(attributeId);
        locationAttributeModifierComplexType.setLocationId(locationId);
        locationAttributeModifierComplexType.setText(text);

        ModifierComplexTypeChoice modifierComplexTypeChoice = currentModifierComplexType.getModifierComplexTypeChoice();
        modifierComplexTypeChoice.addLocationAttributeModifier(
                modifierComplexTypeChoice.getLocationAttributeModifierCount(),
                locationAttributeModifierComplexType);
    }

    /**
     * The boolean is stored as the strings "true" or "false".
     */
    public void addLocationAttributeModifier(String locationId,
                                             String attributeId,
                                             boolean bool) {
        LocationAttributeModifierComplexType locationAttributeModifierComplexType = new LocationAttributeModifierComplexType();
        locationAttributeModifierComplexType.setAttributeId(attributeId);
        locationAttributeModifierComplexType.setLocationId(locationId);
        locationAttributeModifierComplexType.setBoolean(bool ? "true" : "false");

        ModifierComplexTypeChoice modifierComplexTypeChoice = currentModifierComplexType.getModifierComplexTypeChoice();
        modifierComplexTypeChoice.addLocationAttributeModifier(
                modifierComplexTypeChoice.getLocationAttributeModifierCount(),
                locationAttributeModifierComplexType);
    }

    /**
     * The number is stored as given, through the number field of the attribute modifier.
     */
    public void addLocationAttributeModifier(String locationId,
                                             String attributeId,
                                             double number) {
        LocationAttributeModifierComplexType locationAttributeModifierComplexType = new LocationAttributeModifierComplexType();
        locationAttributeModifierComplexType.setAttributeId(attributeId);
        locationAttributeModifierComplexType.setLocationId(locationId);
        locationAttributeModifierComplexType.setNumber(number);

        ModifierComplexTypeChoice modifierComplexTypeChoice = currentModifierComplexType.getModifierComplexTypeChoice();
        modifierComplexTypeChoice.addLocationAttributeModifier(
                modifierComplexTypeChoice.getLocationAttributeModifierCount(),
                locationAttributeModifierComplexType);
    }

    /**
     * The time is stored as a separate date and time of day in GMT, without the whole-second
     * rounding used for the modifier's own times.
     */
    public void addLocationAttributeModifier(String locationId,
                                             String attributeId,
                                             long time) {
        LocationAttributeModifierComplexType locationAttributeModifierComplexType = new LocationAttributeModifierComplexType();
        locationAttributeModifierComplexType.setAttributeId(attributeId);
        locationAttributeModifierComplexType.setLocationId(locationId);
        DateTimeComplexType castorDateTime = PiCastorUtils.createPiDateTime(time, GMT);
        locationAttributeModifierComplexType.setDate(castorDateTime.getDate());
        locationAttributeModifierComplexType.setTime(castorDateTime.getTime());

        ModifierComplexTypeChoice modifierComplexTypeChoice = currentModifierComplexType.getModifierComplexTypeChoice();
        modifierComplexTypeChoice.addLocationAttributeModifier(
                modifierComplexTypeChoice.getLocationAttributeModifierCount(),
                locationAttributeModifierComplexType);
    }

    /**
     * The whole array is stored as the number list of one multi-value attribute, so an empty array
     * gives an attribute with no values.
     */
    public void addLocationAttributeMultiValueModifier(String locationId, String attributeId, double... values) {
        LocationAttributeValueChoice locationAttributeValueChoice = new LocationAttributeValueChoice();
        locationAttributeValueChoice.setNumber(values);
        addLocationAttributeValueChoice(locationId, attributeId, locationAttributeValueChoice);
    }

    /**
     * The whole array is stored as the text list of one multi-value attribute.
     */
    public void addLocationAttributeMultiValueModifier(String locationId, String attributeId, String... values) {
        LocationAttributeValueChoice locationAttributeValueChoice = new LocationAttributeValueChoice();
        locationAttributeValueChoice.setText(values);
        addLocationAttributeValueChoice(locationId, attributeId, locationAttributeValueChoice);
    }

    /**
     * Each boolean becomes "true" or "false", inserted at index i so the input order is kept.
     */
    public void addLocationAttributeMultiValueModifier(String locationId, String attributeId, boolean... values) {
        LocationAttributeValueChoice locationAttributeValueChoice = new LocationAttributeValueChoice();
        for (int i = 0, valuesLength = values.length; i < valuesLength; i++) {
            locationAttributeValueChoice.add_boolean(i, values[i] ? "true" : "false");
        }
        addLocationAttributeValueChoice(locationId, attributeId, locationAttributeValueChoice);
    }

    /**
     * Each time becomes a full GMT date-time entry, inserted at index i so the input order is
     * kept.
     */
    public void addLocationAttributeMultiValueModifier(String locationId, String attributeId, long... dateTimes) {
        LocationAttributeValueChoice locationAttributeValueChoice = new LocationAttributeValueChoice();
        for (int i = 0, valuesLength = dateTimes.length; i < valuesLength; i++) {
            locationAttributeValueChoice.addDateTime(i, PiCastorUtils.createPiDateTime(dateTimes[i], GMT));
        }
        addLocationAttributeValueChoice(locationId, attributeId, locationAttributeValueChoice);
    }

    /**
     * Shared tail of the multi-value overloads: it wraps the prepared values with location and
     * attribute ids and appends the result at the end of the current modifier's multi-value list.
     */
    private void addLocationAttributeValueChoice(String locationId,
                                                 String attributeId,
                                                 LocationAttributeValueChoice locationAttributeValueChoice) {
        LocationAttributeMultiValueModifierComplexType locationAttributeModifierComplexType = new LocationAttributeMultiValueModifierComplexType();
        locationAttributeModifierComplexType.setAttributeId(attributeId);
        locationAttributeModifierComplexType.setLocationId(locationId);
        locationAttributeModifierComplexType.setLocationAttributeValueChoice(locationAttributeValueChoice);

        ModifierComplexTypeChoice modifierComplexTypeChoice = currentModifierComplexType.getModifierComplexTypeChoice();
        modifierComplexTypeChoice.addLocationAttributeMultiValueModifier(
                modifierComplexTypeChoice.getLocationAttributeMultiValueModifierCount(),
                locationAttributeModifierComplexType);
    }

    /**
     * Returns this thread's cached calendar, creating and caching one with the default locale if
     * the cache has none. The time zone is set on every call, so the caller always gets the
     * requested zone whatever the calendar held before.
     */
    private static Calendar getCalendar(TimeZone tz) {
        FastGregorianCalendar result = CALENDARS_THREAD_LOCAL.get();
        if (result == null) {
            result = new FastGregorianCalendar(tz, Locale.getDefault());
            CALENDARS_THREAD_LOCAL.set(result, FastGregorianCalendar.clasz.getShallowMemorySize());
        }
        result.setTimeZone(tz);
        return result;
    }
}
