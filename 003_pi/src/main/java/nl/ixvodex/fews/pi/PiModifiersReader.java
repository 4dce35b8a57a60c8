/*
 * Unmarshals a PI modifiers XML file into a ModifiersComplexType in the constructor. On read(), it
 * turns each modifier element into a PiModifier through one of four private converters, chosen by
 * which part of the element's choice is filled. Each converter copies the shared header (name,
 * description, type, user and a creation time read in GMT) and then its own payload into a
 * PiModifier.Builder. All converters except the location attribute one also set the modifier's
 * period. The parsed tree is held in a final field, so read() can be called more than once and
 * builds new modifier objects each time.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.ArchiveTimeSeriesSetComplexType;
import nl.ixvodex.fews.castor.pi.ConstantValueTimeSeriesModifierComplexType;
import nl.ixvodex.fews.castor.pi.DateTimeComplexType;
import nl.ixvodex.fews.castor.pi.LocationAttributeModifierComplexType;
import nl.ixvodex.fews.castor.pi.ModifierComplexType;
import nl.ixvodex.fews.castor.pi.ModifierComplexTypeChoice;
import nl.ixvodex.fews.castor.pi.ModifiersComplexType;
import nl.ixvodex.fews.castor.pi.TableRatingCurveModifierComplexType;
import nl.ixvodex.fews.castor.pi.TimeSeriesModifierComplexType;
import nl.ixvodex.fews.castor.pi.TimeValueComplexType;
import nl.ixvodex.fews.pi.modifiers.PiConstantValueTimeSeriesModifier;
import nl.ixvodex.fews.pi.modifiers.PiLocationAttributeModifier;
import nl.ixvodex.fews.pi.modifiers.PiModifier;
import nl.ixvodex.fews.pi.modifiers.PiTableRatingCurveModifier;
import nl.ixvodex.fews.pi.modifiers.PiTimeValueTimeSeriesModifier;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.timeseries.TimeStep;

import org.apache.log4j.Logger;
import org.exolab.castor.xml.ValidationException;

public class PiModifiersReader {

    private static final Logger log = Logger.getLogger(PiModifiersReader.class);
    /**
     * Parsed document tree, filled once by the constructor and only read afterwards.
     */
    private final ModifiersComplexType modifiersComplexType;

    /**
     * GMT zone used only when combining the separate date and time of each time-value event.
     */
    private static final TimeZone timeZone = TimeZone.getTimeZone("GMT");

    /**
     * Parsing happens here, not in read(), which only walks the already built tree.
     */
    public PiModifiersReader(File file) throws IOException {
        this.modifiersComplexType = PiCastorUtils.unmarshal(file, ModifiersComplexType.class);
    }

    public PiModifier[] read() {
        // One slot per modifier element, kept by index. A slot stays null when no branch below
        // matches, or when a converter returns null after a time step ValidationException.
        PiModifier[] piModifiers = new PiModifier[modifiersComplexType.getModifierCount()];
        for (int i = 0; i < piModifiers.length; i++) {
            ModifierComplexType modifierComplexType = modifiersComplexType.getModifier(i);
            // The checks run in a fixed order, so if an element filled more than one choice the
            // first match wins: location attributes, then the table rating curve, then time-value
            // series, then constant-value series.
            if (modifierComplexType.getModifierComplexTypeChoice().getLocationAttributeModifierCount() > 0)
                piModifiers[i] = processLocationAttributeModifiers(modifierComplexType);
            else if (modifierComplexType.getModifierComplexTypeChoice().getTableRatingCurveModifier() != null)
                piModifiers[i] = processTableRatingCurves(modifierComplexType);
            else if (modifierComplexType.getModifierComplexTypeChoice().getTimeValueTimeSeriesModifierCount() > 0)
                piModifiers[i] = processTimeValueModifiers(modifierComplexType);
            else if (modifierComplexType.getModifierComplexTypeChoice().getConstantValueTimeSeriesModifierCount() > 0)
                piModifiers[i] = processConstantValueModifier(modifierComplexType);
        }
        // The array, null slots included, is handed to ObjectArrayUtils.removeNull and its result
        // is returned.
        return ObjectArrayUtils.removeNull(piModifiers);
    }

    /**
     * Builds a modifier from constant-value series entries. Each entry gets its own start-end
     * period, constant value, series identity and a time step created relative to that entry's
     * start time. A ValidationException on any entry's time step logs the error and drops the
     * whole modifier by returning null, which discards the entries already built.
     */
    private PiModifier processConstantValueModifier(ModifierComplexType modifierComplexType) {
        String name = modifierComplexType.getName();
        String description = modifierComplexType.getDescription();
        String modType = modifierComplexType.getModifierType();
        String userId = modifierComplexType.getUserId();
        DateTimeComplexType dateTimeComplexType = modifierComplexType.getCreationTime();
        long creationTime = PiCastorUtils.getDateTime(dateTimeComplexType, TimeZone.getTimeZone("GMT"));
        // Modifier-level period from the element's own start and end, separate from the per-entry
        // periods built in the loop.
        Period period = getPeriod(modifierComplexType);
        ModifierComplexTypeChoice modifierComplexTypeChoice = modifierComplexType.getModifierComplexTypeChoice();
        PiConstantValueTimeSeriesModifier[] piConstantValueTimeSeriesModifiers
                = new PiConstantValueTimeSeriesModifier[modifierComplexTypeChoice.getConstantValueTimeSeriesModifierCount()];
        for (int i = 0; i < modifierComplexTypeChoice.getConstantValueTimeSeriesModifierCount(); i++) {
            ConstantValueTimeSeriesModifierComplexType constantValueTimeSeriesModifier
                    = modifierComplexTypeChoice.getConstantValueTimeSeriesModifier(i);
            ArchiveTimeSeriesSetComplexType archiveTimeSeriesSetComplexType = constantValueTimeSeriesModifier.getTimeSeriesSet();

            long startTime = PiCastorUtils.getDateTime(constantValueTimeSeriesModifier.getStartTime(),
                    TimeZone.getTimeZone("GMT"));
            long endTime = PiCastorUtils.getDateTime(constantValueTimeSeriesModifier.getEndTime(),
                    TimeZone.getTimeZone("GMT"));

            TimeStep timeStep;
            try {
                // The step is created relative to this entry's start time rather than the
                // modifier's start.
                timeStep = PiCastorUtils.createTimeStepFromPiCastorAndStartTime(
                        archiveTimeSeriesSetComplexType.getTimeStep(), startTime);
            } catch (ValidationException e) {
                log.error("Error when reading timestep from castor", e);
                return null;
            }

            piConstantValueTimeSeriesModifiers[i] = new PiConstantValueTimeSeriesModifier(
                    new Period(startTime, endTime),
                    constantValueTimeSeriesModifier.getValue(), archiveTimeSeriesSetComplexType.getModuleInstanceId(),
                    archiveTimeSeriesSetComplexType.getParameterId(),
                    archiveTimeSeriesSetComplexType.getQualifierId(),
                    archiveTimeSeriesSetComplexType.getLocationId(),
                    archiveTimeSeriesSetComplexType.getTimeSeriesType().toString(),
                    timeStep,
                    archiveTimeSeriesSetComplexType.getEnsembleId());
        }
        return new PiModifier.Builder(name, description, modType, userId, creationTime)
                .period(period)
                .constantValueTimeSeriesModifier(piConstantValueTimeSeriesModifiers).build();
    }

    /**
     * Builds a modifier from time-value series entries. Each entry's events become parallel times
     * and values arrays in file order, and its time step is then created relative to the first
     * event time. As with constant values, a ValidationException on any entry logs the error and
     * returns null for the whole modifier.
     */
    private static PiModifier processTimeValueModifiers(ModifierComplexType modifierComplexType) {
        String name = modifierComplexType.getName();
        String description = modifierComplexType.getDescription();
        String modType = modifierComplexType.getModifierType();
        String userId = modifierComplexType.getUserId();
        DateTimeComplexType dateTimeComplexType = modifierComplexType.getCreationTime();
        long creationTime = PiCastorUtils.getDateTime(dateTimeComplexType, TimeZone.getTimeZone("GMT"));
        Period period = getPeriod(modifierComplexType);
        ModifierComplexTypeChoice modifierComplexTypeChoice = modifierComplexType.getModifierComplexTypeChoice();
        PiTimeValueTimeSeriesModifier[] piTimeValueTimeSeriesModifiers
                = new PiTimeValueTimeSeriesModifier[modifierComplexTypeChoice.getTimeValueTimeSeriesModifierCount()];
        for (int i = 0; i < modifierComplexTypeChoice.getTimeValueTimeSeriesModifierCount(); i++) {
            TimeSeriesModifierComplexType timeValueTimeSeriesModifier = modifierComplexTypeChoice.getTimeValueTimeSeriesModifier( i);
            ArchiveTimeSeriesSetComplexType archiveTimeSeriesSetComplexType = timeValueTimeSeriesModifier.getTimeSeriesSet();

            // values[j] and times[j] describe the same event, and both arrays have the entry's
            // event count as their length.
            float[] values = new float[timeValueTimeSeriesModifier.getTimeValueCount()];
            long[] times = new long[timeValueTimeSeriesModifier.getTimeValueCount()];
            for (int j = 0; j < timeValueTimeSeriesModifier.getTimeValueCount(); j++) {
                TimeValueComplexType timeValueComplexType = timeValueTimeSeriesModifier.getTimeValue(j);
                values[j] = timeValueComplexType.getValue();
                // Date and time arrive as separate parts and are combined in the static GMT zone.
                times[j] = PiCastorUtils.getDateTime(timeValueComplexType.getDate(), timeValueComplexType.getTime(),
                        timeZone);
            }

            TimeStep timeStep;
            try {
                // times[0] is the first event as listed in the file, so each entry needs at least
                // one event.
                timeStep = PiCastorUtils.createTimeStepFromPiCastorAndStartTime(
                        archiveTimeSeriesSetComplexType.getTimeStep(), times[0]);
            } catch (ValidationException e) {
                log.error("Error when reading timestep from castor", e);
                return null;
            }

            piTimeValueTimeSeriesModifiers[i] = new PiTimeValueTimeSeriesModifier(
                    times, values, archiveTimeSeriesSetComplexType.getModuleInstanceId(),
                    archiveTimeSeriesSetComplexType.getParameterId(),
                    archiveTimeSeriesSetComplexType.getQualifierId(),
                    archiveTimeSeriesSetComplexType.getLocationId(),
                    archiveTimeSeriesSetComplexType.getTimeSeriesType().toString(),
                    timeStep,
                    archiveTimeSeriesSetComplexType.getEnsembleId());
        }
        return new PiModifier.Builder(name, description, modType, userId, creationTime)
                .period(period)
                .timeValueTimeSeriesModifier(piTimeValueTimeSeriesModifiers).build();
    }

    /**
     * Builds a modifier from the single table rating curve. The stage-discharge rows are split
     * into three parallel arrays of equal length, one slot per row in file order, and the
     * location, qualifier ids and comment are passed along. No time step is created, so this
     * converter has no path that returns null.
     */
    private static PiModifier processTableRatingCurves(ModifierComplexType modifierComplexType) {
        String name = modifierComplexType.getName();
        String description = modifierComplexType.getDescription();
        String modType = modifierComplexType.getModifierType();
        String userId = modifierComplexType.getUserId();
        DateTimeComplexType dateTimeComplexType = modifierComplexType.getCreationTime();
        long creationTime = PiCastorUtils.getDateTime(dateTimeComplexType, TimeZone.getTimeZone("GMT"));

        TableRatingCurveModifierComplexType tableRatingCurveModifierComplexType
                = modifierComplexType.getModifierComplexTypeChoice().getTableRatingCurveModifier();
        String locationId = tableRatingCurveModifierComplexType.getLocationId();
        String[] qualifierIds = tableRatingCurveModifierComplexType.getQualifierId();
        String comment = tableRatingCurveModifierComplexType.getRatingCurveComment();
        int length = tableRatingCurveModifierComplexType.getStageDischargeCount();
        float[] stages = new float[length];
        float[] discharges = new float[length];
        byte[] flags = new byte[length];
        for (int j = 0; j < length; j++) {
            stages[j] = tableRatingCurveModifierComplexType.getStageDischarge(j).getStage();
            discharges[j] = tableRatingCurveModifierComplexType.getStageDischarge(j).getDischarge();
            // The int flag is narrowed to a byte, so values outside -128..127 wrap; for example,
            // 200 becomes -56.
            flags[j] = (byte) tableRatingCurveModifierComplexType.getStageDischarge(j).getFlag();
        }
        // Reading the period after the rows has no effect on the result, because both steps only
        // read the element.
        Period period = getPeriod(modifierComplexType);
        PiTableRatingCurveModifier piTableRatingCurveModifier
                = new PiTableRatingCurveModifier(comment, stages, discharges, flags, locationId, qualifierIds);
        return new PiModifier.Builder(name, description, modType, userId, creationTime)
                .piTableRatingCurveModifier(piTableRatingCurveModifier)
                .period(period)
                .build();
    }

    /**
     * Reads the modifier element's start and end in GMT. Three converters share this; the location
     * attribute converter does not use it.
     */
    private static Period getPeriod(ModifierComplexType modifierComplexType) {
        long startTime = PiCastorUtils.getDateTime(modifierComplexType.getStartTime(), TimeZone.getTimeZone("GMT"));
        long endTime = PiCastorUtils.getDateTime(modifierComplexType.getEndTime(), TimeZone.getTimeZone("GMT"));
        return new Period(startTime, endTime);
    }

    /**
     * Builds a modifier from location attribute entries, picking a text, boolean or numeric value
     * for each entry. Unlike the other converters, it sets no period on the builder.
     */
    private static PiModifier processLocationAttributeModifiers(ModifierComplexType modifierComplexType) {
        String name = modifierComplexType.getName();
        String description = modifierComplexType.getDescription();
        String modType = modifierComplexType.getModifierType();
        String userId = modifierComplexType.getUserId();
        DateTimeComplexType dateTimeComplexType = modifierComplexType.getCreationTime();
        long creationTime = PiCastorUtils.getDateTime(dateTimeComplexType, TimeZone.getTimeZone("GMT"));
        int locationAttributeModifierCount = modifierComplexType.getModifierComplexTypeChoice().getLocationAttributeModifierCount();
        PiLocationAttributeModifier[] piLocationAttributeModifiers = new PiLocationAttributeModifier[locationAttributeModifierCount];
        for (int i = 0; i < locationAttributeModifierCount; i++) {
            LocationAttributeModifierComplexType locationAttributeModifierComplexType
                    = modifierComplexType.getModifierComplexTypeChoice().getLocationAttributeModifier(i);
            String attributeId = locationAttributeModifierComplexType.getAttributeId();
            String locationId = locationAttributeModifierComplexType.getLocationId();

            // Text takes precedence over boolean, and boolean over number. The number branch is
            // taken whenever both text and boolean are null.
            if (locationAttributeModifierComplexType.getText() != null) {
                piLocationAttributeModifiers[i] = new PiLocationAttributeModifier(
                        locationId, attributeId, locationAttributeModifierComplexType.getText());
            } else if (locationAttributeModifierComplexType.getBoolean() != null) {
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // string, such as "yes" or "1", becomes false.
                final boolean value = Boolean.parseBoolean(locationAttributeModifierComplexType.getBoolean());
                piLocationAttributeModifiers[i] = new PiLocationAttributeModifier(
                        locationId, attributeId, value);
            } else {
                piLocationAttributeModifiers[i] = new PiLocationAttributeModifier(locationId, attributeId,
                        locationAttributeModifierComplexType.getNumber());
            }
        }
        return new PiModifier.Builder(name, description, modType, userId, creationTime)
                .locationAttributeModifiers(piLocationAttributeModifiers)
                .build();
    }
}
