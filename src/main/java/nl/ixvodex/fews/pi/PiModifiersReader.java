/*
 * Turns a serialized modifiers document into an array of PiModifier objects. A constructor parses
 * the file or text once into a Castor-bound ModifiersComplexType, which is kept for later calls.
 * read() then copies each modifier's common header into a PiModifier.Builder and dispatches to one
 * process method, chosen by which part of the modifier's choice element is filled. Each process
 * method converts its Castor part into a Pi modifier object, attaches it to the builder and
 * builds. Time steps come from an inline definition or from a TimeStepsResource, which must be set
 * before read() when sets refer to a time step by id.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.ArchiveTimeSeriesSetComplexType;
import nl.ixvodex.fews.castor.pi.ConfigFileParametersGroupComplexType;
import nl.ixvodex.fews.castor.pi.ConstantValueTimeSeriesModifierComplexType;
import nl.ixvodex.fews.castor.pi.LocationAttributeModifierComplexType;
import nl.ixvodex.fews.castor.pi.LocationAttributeMultiValueModifierComplexType;
import nl.ixvodex.fews.castor.pi.ModelParameterComplexType;
import nl.ixvodex.fews.castor.pi.ModelParametersComplexType;
import nl.ixvodex.fews.castor.pi.ModifierComplexType;
import nl.ixvodex.fews.castor.pi.ModifierComplexTypeChoice;
import nl.ixvodex.fews.castor.pi.ModifierModelParameterGroupComplexType;
import nl.ixvodex.fews.castor.pi.ModifiersComplexType;
import nl.ixvodex.fews.castor.pi.ModuleParameterModifierComplexType;
import nl.ixvodex.fews.castor.pi.MultipleModelModuleParameterModifierComplexType;
import nl.ixvodex.fews.castor.pi.RelativePeriodComplexType;
import nl.ixvodex.fews.castor.pi.TableRatingCurveModifierComplexType;
import nl.ixvodex.fews.castor.pi.TimeSeriesModifierComplexType;
import nl.ixvodex.fews.castor.pi.TimeValueComplexType;
import nl.ixvodex.fews.castor.pi.TransformationRatingCurveModifierComplexType;
import nl.ixvodex.fews.castor.pi.TransformationTimeSeriesModifierComplexType;
import nl.ixvodex.fews.castor.pi.TypicalProfileTimeSeriesModifierComplexType;
import nl.ixvodex.fews.pi.modelparameters.PiModelParameter;
import nl.ixvodex.fews.pi.modelparameters.PiModelParameterGroup;
import nl.ixvodex.fews.pi.modelparameters.PiModelParameters;
import nl.ixvodex.fews.pi.modifiers.PiConstantValueTimeSeriesModifier;
import nl.ixvodex.fews.pi.modifiers.PiLocationAttributeModifier;
import nl.ixvodex.fews.pi.modifiers.PiModifier;
import nl.ixvodex.fews.pi.modifiers.PiModuleParameterModifiers;
import nl.ixvodex.fews.pi.modifiers.PiMultipleModelParameterModifier;
import nl.ixvodex.fews.pi.modifiers.PiQualityTimeSeriesModifier;
import nl.ixvodex.fews.pi.modifiers.PiTableRatingCurveModifier;
import nl.ixvodex.fews.pi.modifiers.PiTimeValueTimeSeriesModifier;
import nl.ixvodex.fews.pi.modifiers.PiTransformationRatingCurveModifier;
import nl.ixvodex.fews.pi.modifiers.PiTransformationTimeSeriesModifier;
import nl.ixvodex.fews.pi.modifiers.PiTypicalProfileTimeSeriesModifier;
import nl.ixvodex.fews.pi.modifiers.TimeStepsResource;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.RelativePeriod;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.timeseries.Quality;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.exolab.castor.xml.ValidationException;

public class PiModifiersReader
{
	/**
	 * Shared by all instances; read() and getTimeStep report problems here and do not throw.
	 */
	private static final Logger log = LogManager.getLogger();

	/**
	 * Set once by a constructor and only read afterwards, so read() can be called more than once
	 * on the same parsed document.
	 */
	private final ModifiersComplexType modifiersComplexType;
	/**
	 * Every date and time this class converts is read as GMT, both through this field and through
	 * direct uses of TimeZoneUtils.GMT.
	 */
	private final static TimeZone timeZone = TimeZoneUtils.GMT;

	/**
	 * Only consulted by getTimeStep for sets that name a time step by id; while it stays null,
	 * such sets get a null time step and an error is logged.
	 */
	private TimeStepsResource timeStepsResource=null;


	/**
	 * Parses the whole file up front, so any I/O or unmarshalling failure surfaces here and not in
	 * read().
	 */
	public PiModifiersReader(final File file) throws IOException
	{
		this.modifiersComplexType = PiCastorUtils.unmarshal(file, ModifiersComplexType.class);

	}


	public PiModifiersReader(final String completeTextToRead) throws IOException
	{
		// Same parsing as the file constructor, but from text already held in memory.
		this.modifiersComplexType = PiCastorUtils.unmarshal(completeTextToRead, "file", ModifiersComplexType.class);

	}

	/**
	 * Call before read() when any time series set uses a time step id. Later calls replace the
	 * resource used by subsequent reads.
	 */
	public void setTimeStepsResource(TimeStepsResource timeStepsResource)
	{
		this.timeStepsResource=timeStepsResource;
	}
	
	/**
	 * Returns one PiModifier per entry that was converted successfully. An entry whose conversion
	 * throws, or whose choice element matches no branch, leaves its slot null. Those slots are
	 * then handed to PiModifier.clasz.removeNull, so the result can be shorter than the modifier
	 * count in the document.
	 */
	public PiModifier[] read()
	{
		// Sized to the document's modifier count, so index i of the array lines up with modifier i
		// of the document.
		final PiModifier[] modifiers = new PiModifier[this.modifiersComplexType.getModifierCount()];
		for (int i = 0; i < modifiers.length; i++)
		{
			final ModifierComplexType modifierType = this.modifiersComplexType.getModifier(i);
			final String modifierId = modifierType.getName();
			// Collects the modifier's user-defined descriptions into Properties, passing an empty
			// string as the second argument.
			final Properties properties = PiCastorUtils.createPropertiesFromCastor(modifierType.getUserDefinedDescriptions(), "");
			final String type = modifierType.getModifierType();
			final String userId = modifierType.getUserId();
			// The creation time always sets the header. It is also the fallback reference time for
			// time steps when no validity period is given.
			final long creationDate = PiCastorUtils.getDateTime(modifierType.getCreationTime(), TimeZoneUtils.GMT);
			// The enabled flag is passed straight from the document into the builder header.
			PiModifier.Builder builder = new PiModifier.Builder(modifierId, properties, type, userId, creationDate, modifierType.getEnabled());

			// set the valid time
			if (modifierType.getValidTime() != null)
			{
				final long validTime = PiCastorUtils.getDateTime(modifierType.getValidTime(), TimeZoneUtils.GMT);
				// The valid time is optional; when the document omits it, the builder is left
				// without one.
				builder = builder.validTime(validTime);
			}

			// set the period
			Period modifierValidityPeriod = null;
			// A period is only built when a start time exists. An end time on its own is ignored,
			// and modifierValidityPeriod stays null.
			if (modifierType.getStartTime() != null)
			{
				modifierValidityPeriod = getPeriod(modifierType);
				builder = builder.period(modifierValidityPeriod);
			}

			// create and set the primary keys
			if (modifierType.getSystemActivityDescriptorId() != null)
			{
				// Primary keys are only set when a system activity descriptor id is present. The
				// modifier id is taken from getModifierId here, while the name set in the header
				// comes from getName.
				builder = builder.primaryKeys(modifierType.getModifierId(), modifierType.getSystemActivityDescriptorId());
			}

			// Everything from here on is inside one try. A failure in any process method,
			// including a RuntimeException or a NullPointerException, only logs this modifier's
			// name and leaves its slot null; reading continues with the next modifier.
			try
			{
				// reference time for the time steps:
				// the modifier period start time or the next day after the modifier creation time
				final long endTime = modifierValidityPeriod != null ? modifierValidityPeriod.getStartTime() : SimpleEquidistantTimeStep.DAY.nextTime(creationDate);

				//now process the sub part of the modifier based on the modifier choice
				if (modifierType.getModifierComplexTypeChoice().getLocationAttributeModifierCount() > 0)
				{
					// The branches are tested in a fixed order and the first match wins. If a
					// choice element held more than one kind of modifier, only the earliest listed
					// kind would be converted.
					modifiers[i] = processLocationAttributeModifiers(builder, modifierType.getModifierComplexTypeChoice());
				}
				else if (modifierType.getModifierComplexTypeChoice().getLocationAttributeMultiValueModifierCount() > 0)
				{
					modifiers[i] = processLocationAttributeMultiValueModifiers(builder, modifierType.getModifierComplexTypeChoice());
				}
				else if (modifierType.getModifierComplexTypeChoice().getTableRatingCurveModifier() != null)
				{
					// Table rating curves, module parameters, transformation rating curves,
					// quality and multiple-model modifiers are single elements tested for null.
					// The other kinds are repeated elements tested by count.
					modifiers[i] = processTableRatingCurves(builder, modifierType.getModifierComplexTypeChoice());
				}
				else if (modifierType.getModifierComplexTypeChoice().getTimeValueTimeSeriesModifierCount() > 0)
				{
					modifiers[i] = processTimeValueModifiers(builder, modifierType.getModifierComplexTypeChoice());
				}
				else if (modifierType.getModifierComplexTypeChoice().getTypicalProfileTimeSeriesModifierCount() > 0)
				{
					modifiers[i] = processTypicalProfileModifiers(builder, modifierType.getModifierComplexTypeChoice());
				}
				else if (modifierType.getModifierComplexTypeChoice().getConstantValueTimeSeriesModifierCount() > 0)
				{
					modifiers[i] = processConstantValueModifier(builder, modifierType.getModifierComplexTypeChoice());
				}
				else if (modifierType.getModifierComplexTypeChoice().getModuleParameterModifier() != null)
				{
					modifiers[i] = processModuleParameterModifier(builder, modifierType.getModifierComplexTypeChoice());
				}
				else if (modifierType.getModifierComplexTypeChoice().getTransformationRatingCurveModifier() != null)
				{
					// Receives the validity period itself, not endTime. When the modifier has no
					// start time this period is null, and the call throws inside the try, so the
					// modifier is logged and dropped.
					modifiers[i] = processTransformationRatingCurveModifier(builder, modifierType.getModifierComplexTypeChoice(), modifierValidityPeriod);
				}
				else if (modifierType.getModifierComplexTypeChoice().getQualityTimeSeriesModifier() != null)
				{
					// Quality and transformation time series modifiers anchor their time steps on
					// endTime, the period start or the day-step time that follows creation.
					modifiers[i] = processQualityTimeSeriesModifier(builder, modifierType.getModifierComplexTypeChoice(), endTime);
				}
				else if (modifierType.getModifierComplexTypeChoice().getTransformationTimeSeriesModifierCount() > 0)
				{
					modifiers[i] = processTransformationTimeSeriesModifiers(builder, modifierType.getModifierComplexTypeChoice(), endTime);
				}
				else if (modifierType.getModifierComplexTypeChoice().getMultipleModelModuleParameterModifier() != null)
				{
					modifiers[i] = processMultipleModelModuleParameterModifier(builder, modifierType.getModifierComplexTypeChoice());
				}
			}
			catch (final Exception e)
			{
				// Only the modifier name is logged; the exception itself is not passed to the
				// logger.
				log.error("Error while reading modifier " + modifierId);
			}
		}

		// Slots left null by failures or unmatched choices go into removeNull here.
		return PiModifier.clasz.removeNull(modifiers);
	}

	/**
	 * Reads a single transformation rating curve: the incrementer, multiplier, discharge and stage
	 * values, plus the time series set they apply to.
	 */
	private PiModifier processTransformationRatingCurveModifier(final PiModifier.Builder builder, final ModifierComplexTypeChoice modifierTypeChoice, final Period modifierValidityPeriod) throws ValidationException
	{
		final TransformationRatingCurveModifierComplexType transformationRatingCurveModifierComplexType = modifierTypeChoice.getTransformationRatingCurveModifier();

		final float incrementer = transformationRatingCurveModifierComplexType.getIncrementer();
		final float multiplier = transformationRatingCurveModifierComplexType.getMultiplier();
		final float discharge = transformationRatingCurveModifierComplexType.getDischarge();
		final float stage = transformationRatingCurveModifierComplexType.getStage();
		final ArchiveTimeSeriesSetComplexType timeSeriesSetComplexType = transformationRatingCurveModifierComplexType.getTimeSeriesSet();
		// Anchors the time step on the validity period start, so this kind needs a period. With a
		// null period the call throws, and read() logs and skips the modifier.
		final TimeStep timeStep = getTimeStep(timeSeriesSetComplexType, modifierValidityPeriod.getStartTime());
		final RelativePeriod aggregationPeriod = getAggregationPeriod(timeSeriesSetComplexType);

		// The constructor takes stage before discharge, the reverse of the order in which they
		// were read above. The time series type enum is passed as its string form.
		builder.piTransformationRatingCurveModifier(new PiTransformationRatingCurveModifier( incrementer, multiplier, stage, discharge, timeSeriesSetComplexType.getModuleInstanceId(),
				timeSeriesSetComplexType.getParameterId(), timeSeriesSetComplexType.getQualifierId(), timeSeriesSetComplexType.getLocationId(),
				timeSeriesSetComplexType.getTimeSeriesType().toString(), timeStep, timeSeriesSetComplexType.getEnsembleId(), aggregationPeriod));

		return builder.build();
	}

	/**
	 * Copies each entry's module parameter file and parameter group into two parallel arrays.
	 * Index i of both arrays describes the same entry, so the arrays always have equal length.
	 */
	private static PiModifier processMultipleModelModuleParameterModifier(final PiModifier.Builder builder, final ModifierComplexTypeChoice modifierTypeChoice)
	{
		final MultipleModelModuleParameterModifierComplexType multipleModelModuleParameterModifierComplexType = modifierTypeChoice.getMultipleModelModuleParameterModifier();
		final int length = multipleModelModuleParameterModifierComplexType.getModuleParameterModifierCount();
		final String[] moduleParameterFiles = new String[length];
		final ModelParametersComplexType[] modifierParametersGroup = new ModelParametersComplexType[length];
		for (int i = 0; i < length; i++)
		{
			final ConfigFileParametersGroupComplexType configFileParametersGroupComplexType = multipleModelModuleParameterModifierComplexType.getModuleParameterModifier(i);
			moduleParameterFiles[i] = configFileParametersGroupComplexType.getModuleParameterFile();
			// The Castor parameter group is passed on unconverted, unlike
			// processModuleParameterModifier, which converts its groups into PiModelParameterGroup
			// objects.
			modifierParametersGroup[i] = configFileParametersGroupComplexType.getModifierParametersGroup();
		}
		return builder.piMultipleModelParametersModifier(new PiMultipleModelParameterModifier(moduleParameterFiles, modifierParametersGroup)).build();
	}

	/**
	 * Converts each parameter group of the module parameter modifier into a PiModelParameterGroup
	 * that holds its own converted parameters. Every group gets PiPeriodCondition.ANY_PERIOD, so
	 * no group is limited to a period.
	 */
	private static PiModifier processModuleParameterModifier(final PiModifier.Builder builder, final ModifierComplexTypeChoice modifierTypeChoice)
	{
		final ModuleParameterModifierComplexType moduleParameterModifierComplexType = modifierTypeChoice.getModuleParameterModifier();

		final String locationId = moduleParameterModifierComplexType.getLocationId();
		final String[] moduleParameterFiles = moduleParameterModifierComplexType.getModuleParameterFile();

		final List<PiModelParameterGroup> modifierParametersGroups = new ArrayList<>();

		// now handle the modelParametersGroup
		for (int i = 0; i < moduleParameterModifierComplexType.getModifierParametersGroupCount(); i++)
		{
			final ModifierModelParameterGroupComplexType modifierModelParameterGroupComplexType = moduleParameterModifierComplexType.getModifierParametersGroup(i);

			// The group is created before its parameters because each parameter is built with a
			// reference to this group. Its parameter list is filled in afterwards.
			final PiModelParameterGroup piModifierModelParametersGroup = new PiModelParameterGroup(modifierModelParameterGroupComplexType.getId(), PiPeriodCondition.ANY_PERIOD);

			final PiModelParameter[] piModelParameterArray = new PiModelParameter[modifierModelParameterGroupComplexType.getParameterCount()];
			for (int j = 0; j < modifierModelParameterGroupComplexType.getParameterCount(); j++)
			{
				final ModelParameterComplexType modelParameterComplexType = modifierModelParameterGroupComplexType.getParameter(j);
				try
				{
					// Parameter times are read as GMT.
					piModelParameterArray[j] = PiModelParameter.createFromCastor(modelParameterComplexType, TimeZoneUtils.GMT, piModifierModelParametersGroup);
				}
				catch (final IOException e)
				{
					// An IOException from one parameter is wrapped so it can cross this method's
					// signature. It ends in read()'s catch, which drops the whole modifier and not
					// just the one group.
					throw new RuntimeException(e);
				}
			}

			// Attaches the parameters only once all of them have converted; any failure above
			// leaves the group unattached.
			piModifierModelParametersGroup.setModelParameters(new PiModelParameters(piModelParameterArray));

			// Groups keep the document order.
			modifierParametersGroups.add(piModifierModelParametersGroup);
		}

		return builder.piModuleParameterModifier(new PiModuleParameterModifiers(locationId, moduleParameterFiles, modifierParametersGroups)).build();
	}

	/**
	 * Builds one constant value modifier per entry. Each one has its own start and end times,
	 * which form its period and anchor its time step.
	 */
	private PiModifier processConstantValueModifier(final PiModifier.Builder builder, final ModifierComplexTypeChoice modifierTypeChoice) throws ValidationException
	{
		final PiConstantValueTimeSeriesModifier[] constantValueTimeSeriesModifiers = new PiConstantValueTimeSeriesModifier[modifierTypeChoice.getConstantValueTimeSeriesModifierCount()];
		for (int i = 0; i < modifierTypeChoice.getConstantValueTimeSeriesModifierCount(); i++)
		{
			final ConstantValueTimeSeriesModifierComplexType constantValueTimeSeriesModifier = modifierTypeChoice.getConstantValueTimeSeriesModifier(i);
			final ArchiveTimeSeriesSetComplexType timeSeriesSetComplexType = constantValueTimeSeriesModifier.getTimeSeriesSet();
			final long startTime = PiCastorUtils.getDateTime(constantValueTimeSeriesModifier.getStartTime(), TimeZoneUtils.GMT);
			final long endTime = PiCastorUtils.getDateTime(constantValueTimeSeriesModifier.getEndTime(), TimeZoneUtils.GMT);
			// Uses this entry's own start time as the time step reference, not the modifier's
			// validity period.
			final TimeStep timeStep = getTimeStep(timeSeriesSetComplexType, startTime);
			final RelativePeriod aggregationPeriod = getAggregationPeriod(timeSeriesSetComplexType);

			// The period is built from the start and end exactly as read; no check here orders
			// them.
			constantValueTimeSeriesModifiers[i] = new PiConstantValueTimeSeriesModifier(new Period(startTime, endTime), constantValueTimeSeriesModifier.getValue(), timeSeriesSetComplexType.getModuleInstanceId(),
					timeSeriesSetComplexType.getParameterId(), timeSeriesSetComplexType.getQualifierId(), timeSeriesSetComplexType.getLocationId(),
					timeSeriesSetComplexType.getTimeSeriesType().toString(), timeStep, timeSeriesSetComplexType.getEnsembleId(), aggregationPeriod);
		}
		return builder.constantValueTimeSeriesModifier(constantValueTimeSeriesModifiers).build();
	}

	/**
	 * Returns RelativePeriod.NEVER when the set has no aggregation period. Otherwise the period is
	 * converted from Castor, and a ValidationException from that conversion propagates to the
	 * caller.
	 */
	private static RelativePeriod getAggregationPeriod(final ArchiveTimeSeriesSetComplexType timeSeriesSetComplexType) throws ValidationException
	{
		final RelativePeriodComplexType castorAggregationPeriod = timeSeriesSetComplexType.getAggregationPeriod();
		RelativePeriod aggregationPeriod = RelativePeriod.NEVER;

		if (castorAggregationPeriod != null)
		{
			aggregationPeriod = PiCastorUtils.createRelativePeriodFromCastor(castorAggregationPeriod);
		}
		return aggregationPeriod;
	}

	/**
	 * Resolves the set's time step in one of two ways. An inline time step definition is built
	 * against referenceTime in GMT. Otherwise the time step id is looked up in timeStepsResource.
	 * Every failure is logged and returns null instead of throwing, so the calling modifier is
	 * still built, just with a null time step.
	 */
	private TimeStep getTimeStep(final ArchiveTimeSeriesSetComplexType timeSeriesSetComplexType, final long referenceTime)
	{
		TimeStep timeStep;
		// The inline definition takes priority; the time step id is only read when no inline
		// definition is present.
		if (timeSeriesSetComplexType.getArchiveTimeSeriesSetComplexTypeChoice().getTimeStep() != null)
		{
			try
			{
				// The reference time matters for the inline case, because the time step is created
				// from this start time and not only from its definition.
				timeStep = PiCastorUtils.createTimeStepFromPiCastorAndStartTime(timeSeriesSetComplexType.getArchiveTimeSeriesSetComplexTypeChoice().getTimeStep(), referenceTime, this.timeZone);
			}
			catch (ValidationException e)
			{
				log.error("Error when reading timestep from castor {}", e);
				return null;
			}
		}
		else
		{
			String timeStepId = timeSeriesSetComplexType.getArchiveTimeSeriesSetComplexTypeChoice().getTimeStepId();
			// The resource is only needed for sets that name a time step by id. Without it, every
			// such set gets a null time step.
			if(timeStepsResource==null)
			{
				log.error("Time step resource require");
				return null;
			}
			// An id the resource does not know yields null; this is logged with the id and does
			// not throw.
			timeStep=timeStepsResource.get(timeStepId);
			if (timeStep==null)
			{
				log.error("Unknown time step "+timeStepId);
				return null;
			}
		}
		return timeStep;
	}


	/**
	 * Builds one transformation time series modifier per entry, reading its delay, multiplier,
	 * divider and incrementer. Every entry anchors its time step on the same endTime passed in
	 * from read().
	 */
	private PiModifier processTransformationTimeSeriesModifiers(final PiModifier.Builder builder, final ModifierComplexTypeChoice modifierTypeChoice, final long endTime) throws ValidationException
	{
		final PiTransformationTimeSeriesModifier[] transformationTimeSeriesModifiers = new PiTransformationTimeSeriesModifier[modifierTypeChoice.getTransformationTimeSeriesModifierCount()];
		for (int i = 0; i < modifierTypeChoice.getTransformationTimeSeriesModifierCount(); i++)
		{
			final TransformationTimeSeriesModifierComplexType transformationTimeSeriesModifier = modifierTypeChoice.getTransformationTimeSeriesModifier(i);
			final ArchiveTimeSeriesSetComplexType timeSeriesSetComplexType = transformationTimeSeriesModifier.getTimeSeriesSet();
			final float divider = transformationTimeSeriesModifier.getDivider();
			final float incrementer = transformationTimeSeriesModifier.getIncrementer();
			final float multiplier = transformationTimeSeriesModifier.getMultiplier();
			final long delay = transformationTimeSeriesModifier.getDelay();
			final RelativePeriod aggregationPeriod = getAggregationPeriod(timeSeriesSetComplexType);
			final TimeStep timeStep = getTimeStep(timeSeriesSetComplexType, endTime);

			// The constructor order is delay, multiplier, divider, incrementer, which differs from
			// the order in which the values are read above.
			transformationTimeSeriesModifiers[i] = new PiTransformationTimeSeriesModifier( delay, multiplier, divider, incrementer, timeSeriesSetComplexType.getModuleInstanceId(),
					timeSeriesSetComplexType.getParameterId(), timeSeriesSetComplexType.getQualifierId(), timeSeriesSetComplexType.getLocationId(),
					timeSeriesSetComplexType.getTimeSeriesType().toString(), timeStep, timeSeriesSetComplexType.getEnsembleId(), aggregationPeriod);
		}
		return builder.piTransformationTimeSeriesModifier(transformationTimeSeriesModifiers).build();
	}

	/**
	 * Builds one time value modifier per entry. The time and value pairs are copied into parallel
	 * arrays, so index j in times and in values always refers to the same pair.
	 */
	private PiModifier processTimeValueModifiers(final PiModifier.Builder builder, final ModifierComplexTypeChoice modifierTypeChoice) throws ValidationException
	{
		final PiTimeValueTimeSeriesModifier[] timeValueTimeSeriesModifiers = new PiTimeValueTimeSeriesModifier[modifierTypeChoice.getTimeValueTimeSeriesModifierCount()];
		for (int i = 0; i < modifierTypeChoice.getTimeValueTimeSeriesModifierCount(); i++)
		{
			final TimeSeriesModifierComplexType timeSeriesModifier = modifierTypeChoice.getTimeValueTimeSeriesModifier(i);
			final ArchiveTimeSeriesSetComplexType timeSeriesSetComplexType = timeSeriesModifier.getTimeSeriesSet();
			final float[]  values =new float[timeSeriesModifier.getTimeValueCount()];
			final long[] times=new  long[timeSeriesModifier.getTimeValueCount()];
			for(int j=0;j<timeSeriesModifier.getTimeValueCount();j++)
			{
				TimeValueComplexType timeValueComplexType = timeSeriesModifier.getTimeValue(j);
				values[j]=timeValueComplexType.getValue();
				// Each instant combines the element's date and time in GMT.
				times[j]=PiCastorUtils.getDateTime(timeValueComplexType.getDate(), timeValueComplexType.getTime(),this.timeZone);
			}

			final RelativePeriod aggregationPeriod = getAggregationPeriod(timeSeriesSetComplexType);
			// The first listed time anchors the time step. An entry with no time values makes this
			// index throw, and read() drops the whole modifier.
			final TimeStep timeStep = getTimeStep(timeSeriesSetComplexType, times[0]);

			timeValueTimeSeriesModifiers[i] = new PiTimeValueTimeSeriesModifier(times, values, timeSeriesSetComplexType.getModuleInstanceId(),
					timeSeriesSetComplexType.getParameterId(), timeSeriesSetComplexType.getQualifierId(), timeSeriesSetComplexType.getLocationId(),
					timeSeriesSetComplexType.getTimeSeriesType().toString(), timeStep, timeSeriesSetComplexType.getEnsembleId(), aggregationPeriod);
		}
		return builder.timeValueTimeSeriesModifier(timeValueTimeSeriesModifiers).build();
	}

	/**
	 * Works like processTimeValueModifiers, but also passes on each entry's orginalSystemTime. The
	 * first profile time anchors the time step.
	 */
	private PiModifier processTypicalProfileModifiers(final PiModifier.Builder builder, final ModifierComplexTypeChoice modifierTypeChoice) throws ValidationException
	{
		final PiTypicalProfileTimeSeriesModifier[] piModifierTypicalProfileTimeSeriesModifiers = new PiTypicalProfileTimeSeriesModifier[modifierTypeChoice.getTypicalProfileTimeSeriesModifierCount()];
		for (int i = 0; i < modifierTypeChoice.getTypicalProfileTimeSeriesModifierCount(); i++)
		{
			final TypicalProfileTimeSeriesModifierComplexType typicalProfileTimeSeriesModifier = modifierTypeChoice.getTypicalProfileTimeSeriesModifier(i);
			final ArchiveTimeSeriesSetComplexType timeSeriesSetComplexType = typicalProfileTimeSeriesModifier.getTimeSeriesSet();
			 // Read in GMT; a missing value would throw from the conversion and drop the whole
			 // modifier in read().
			 final long orginalSystemTime=PiCastorUtils.getDateTime(typicalProfileTimeSeriesModifier.getOrginalSystemTime(),this.timeZone);
			 final float[]  values =new float[typicalProfileTimeSeriesModifier.getTimeValueCount()];
			final long[] times=new  long[typicalProfileTimeSeriesModifier.getTimeValueCount()];
			for(int j=0;j<typicalProfileTimeSeriesModifier.getTimeValueCount();j++)
			{
				TimeValueComplexType timeValueComplexType = typicalProfileTimeSeriesModifier.getTimeValue(j);
				values[j]=timeValueComplexType.getValue();
				times[j]=PiCastorUtils.getDateTime(timeValueComplexType.getDate(), timeValueComplexType.getTime(),timeZone);
			}

			final RelativePeriod aggregationPeriod = getAggregationPeriod(timeSeriesSetComplexType);
			// With an empty profile, times[0] throws and read() drops the whole modifier.
			final TimeStep timeStep = getTimeStep(timeSeriesSetComplexType, times[0]);

			piModifierTypicalProfileTimeSeriesModifiers[i] = new PiTypicalProfileTimeSeriesModifier(orginalSystemTime,times, values, timeSeriesSetComplexType.getModuleInstanceId(),
					timeSeriesSetComplexType.getParameterId(), timeSeriesSetComplexType.getQualifierId(), timeSeriesSetComplexType.getLocationId(),
					timeSeriesSetComplexType.getTimeSeriesType().toString(), timeStep, timeSeriesSetComplexType.getEnsembleId(), aggregationPeriod);
		}
		return builder.typicalProfileTimeSeriesModifier(piModifierTypicalProfileTimeSeriesModifiers).build();
	}

	/**
	 * Only the time series set is read from the quality element. The quality is always set to
	 * Quality.UNRELIABLE, whatever else the element holds.
	 */
	private PiModifier processQualityTimeSeriesModifier(final PiModifier.Builder builder, final ModifierComplexTypeChoice modifierTypeChoice, final long endTime) throws ValidationException
	{
		final ArchiveTimeSeriesSetComplexType timeSeriesSetComplexType = modifierTypeChoice.getQualityTimeSeriesModifier().getTimeSeriesSet();
		final RelativePeriod aggregationPeriod = getAggregationPeriod(timeSeriesSetComplexType);
		// Anchored on endTime from read(): the validity period start or the day-step time after
		// creation.
		final TimeStep timeStep = getTimeStep(timeSeriesSetComplexType, endTime);
		return builder.piQualityTimeSeriesModifier(new PiQualityTimeSeriesModifier(Quality.UNRELIABLE, timeSeriesSetComplexType.getModuleInstanceId(),
				timeSeriesSetComplexType.getParameterId(), timeSeriesSetComplexType.getQualifierId(), timeSeriesSetComplexType.getLocationId(),
				timeSeriesSetComplexType.getTimeSeriesType().toString(), timeStep, timeSeriesSetComplexType.getEnsembleId(), aggregationPeriod)).build();
	}

	/**
	 * Copies the stage, discharge and flag triples into three parallel arrays of equal length,
	 * keeping the document order.
	 */
	private static PiModifier processTableRatingCurves(final PiModifier.Builder builder, final ModifierComplexTypeChoice modifierTypeChoice)
	{
		final TableRatingCurveModifierComplexType tableRatingCurveModifierComplexType = modifierTypeChoice.getTableRatingCurveModifier();
		String locationId = tableRatingCurveModifierComplexType.getLocationId();
		// Qualifier ids arrive as an array, unlike the single location id.
		String[] qualifiersId = tableRatingCurveModifierComplexType.getQualifierId();
		String ratingCurveComment = tableRatingCurveModifierComplexType.getRatingCurveComment();
		int length = tableRatingCurveModifierComplexType.getStageDischargeCount();
		float[] stage = new float[length];
		float[] discharge = new float[length];
		byte[] flag = new byte[length];
		for (int i = 0; i < length; i++)
		{
			stage[i] = tableRatingCurveModifierComplexType.getStageDischarge(i).getStage();
			discharge[i] = tableRatingCurveModifierComplexType.getStageDischarge(i).getDischarge();
			// The cast keeps only the low 8 bits of the flag, so a value of 300 would be stored as
			// 44.
			flag[i] = (byte)tableRatingCurveModifierComplexType.getStageDischarge(i).getFlag();
		}
		return builder.piTableRatingCurveModifier(new PiTableRatingCurveModifier(ratingCurveComment, stage, discharge, flag, locationId, qualifiersId)).build();
	}

	/**
	 * regroup start and end date time and create a period
	 */
	private static Period getPeriod(final ModifierComplexType modifierType)
	{
		// Start and end are both converted in GMT. Callers only reach this method once a start
		// time has been seen.
		final long startTime = PiCastorUtils.getDateTime(modifierType.getStartTime(), TimeZoneUtils.GMT);
		final long endTime;
		if (modifierType.getEndTime() == null)
		{
			// With no end time the period has zero length: a start of 1000 gives Period(1000,
			// 1000).
			endTime = startTime;
		}
		else
		{
			endTime = PiCastorUtils.getDateTime(modifierType.getEndTime(), TimeZoneUtils.GMT);
		}
		return new Period(startTime, endTime);
	}

	/**
	 * Converts each single-value location attribute. The value type is chosen in a fixed order:
	 * text, then boolean, then date, and otherwise number. Each modifier is created with a
	 * one-element array of that type.
	 */
	private static PiModifier processLocationAttributeModifiers(final PiModifier.Builder builder, final ModifierComplexTypeChoice modifierTypeChoice)
	{
		final int length = modifierTypeChoice.getLocationAttributeModifierCount();
		final PiLocationAttributeModifier[] modifiers = new PiLocationAttributeModifier[length];
		for (int i = 0; i < length; i++)
		{

			final LocationAttributeModifierComplexType locationAttributeModifierComplexType = modifierTypeChoice.getLocationAttributeModifier(i);
			final String attributeId = locationAttributeModifierComplexType.getAttributeId();
			final String locationId = locationAttributeModifierComplexType.getLocationId();

			// Text wins even when other value fields are also set.
			if (locationAttributeModifierComplexType.getText() != null)
			{
				modifiers[i] = PiLocationAttributeModifier.createPiLocationAttributeModifier
						(locationId, attributeId, new String[] {locationAttributeModifierComplexType.getText()});
			}
			else if (locationAttributeModifierComplexType.getBoolean() != null)
			{
				// Boolean.parseBoolean gives true only for "true" in any letter case. Any other
				// string, such as "yes" or "1", becomes false.
				final boolean value = Boolean.parseBoolean(locationAttributeModifierComplexType.getBoolean());
				modifiers[i] = PiLocationAttributeModifier.createPiLocationAttributeModifier(locationId, attributeId, new boolean[] { value });
			}
			else if (locationAttributeModifierComplexType.getDate() != null)
			{
				// The date is combined with the optional time element in GMT.
				final long date = PiCastorUtils.getDateTime(locationAttributeModifierComplexType.getDate(), locationAttributeModifierComplexType.getTime(), PiModifiersReader.timeZone);
				modifiers[i] = PiLocationAttributeModifier.createPiLocationAttributeModifier(locationId, attributeId, new long[] { date });
			}
			else
			{
				// Reached whenever text, boolean and date are all null, so the number getter is
				// used even if the document gave no number.
				modifiers[i] = PiLocationAttributeModifier.createPiLocationAttributeModifier(locationId, attributeId, new double[] { locationAttributeModifierComplexType.getNumber() });
			}
		}
		return builder.locationAttributeModifiers(modifiers).build();
	}

	/**
	 * Converts each multi-value location attribute. The value type is chosen by the first
	 * non-empty list, in the order number, text, boolean, dateTime. An attribute with all four
	 * lists empty leaves its slot null in the array given to the builder.
	 */
	private static PiModifier processLocationAttributeMultiValueModifiers(final PiModifier.Builder builder, final ModifierComplexTypeChoice modifierTypeChoice)
	{
		final int length = modifierTypeChoice.getLocationAttributeMultiValueModifierCount();
		final PiLocationAttributeModifier[] modifiers = new PiLocationAttributeModifier[length];
		for (int i = 0; i < length; i++)
		{
			final LocationAttributeMultiValueModifierComplexType locationAttributeModifierComplexType = modifierTypeChoice.getLocationAttributeMultiValueModifier(i);
			final String attributeId = locationAttributeModifierComplexType.getAttributeId();
			final String locationId = locationAttributeModifierComplexType.getLocationId();

			if (locationAttributeModifierComplexType.getLocationAttributeValueChoice().getNumberCount() > 0)
			{
				modifiers[i] = PiLocationAttributeModifier.createPiLocationAttributeModifier(locationId, attributeId, locationAttributeModifierComplexType.getLocationAttributeValueChoice().getNumber());
			}
			else if (locationAttributeModifierComplexType.getLocationAttributeValueChoice().getTextCount() > 0)
			{
				modifiers[i] = PiLocationAttributeModifier.createPiLocationAttributeModifier(locationId, attributeId, locationAttributeModifierComplexType.getLocationAttributeValueChoice().getText());
			}
			else if (locationAttributeModifierComplexType.getLocationAttributeValueChoice().get_booleanCount() > 0)
			{
				// Each boolean string is mapped with Boolean.parseBoolean, so for example "TRUE"
				// becomes true and "no" becomes false.
				modifiers[i] = PiLocationAttributeModifier.createPiLocationAttributeModifier(locationId, attributeId, Clasz.booleans.newArrayFromMapped(locationAttributeModifierComplexType.getLocationAttributeValueChoice().get_boolean(),o -> Boolean.parseBoolean(o)));
			}
			else if (locationAttributeModifierComplexType.getLocationAttributeValueChoice().getDateTimeCount() > 0)
			{
				// Each date-time is converted to an instant in GMT.
				modifiers[i] = PiLocationAttributeModifier.createPiLocationAttributeModifier(locationId, attributeId, Clasz.longs.newArrayFromMapped(locationAttributeModifierComplexType.getLocationAttributeValueChoice().getDateTime(), o -> PiCastorUtils.getDateTime(o, timeZone)));
			}
		}
		// The array can contain null slots; no filtering happens here, unlike read().
		return builder.locationAttributeModifiers(modifiers).build();
	}
}
