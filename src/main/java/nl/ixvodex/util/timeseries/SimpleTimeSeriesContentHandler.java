/*
 * Collects time series pushed in through a callback sequence and keeps them in memory as time
 * series arrays, together with the modifiers read along the way. A caller first selects a series
 * with one of the header setters: directly, as a fresh series, or through a numeric alias. It then
 * sets a time, one kind of value and optional flags, comments or user, and calls
 * applyCurrentFields to write those fields into the selected container's array. Containers are
 * shared through a header map and an alias index, so values for equal headers land in one array.
 * Missing-value markers, a header filter and a parameter filter decide which values become NaN or
 * are dropped. While a modifier name is set, the series read are kept out of the result arrays and
 * are later recorded as modifiers by flushModifiers.
 */
package nl.ixvodex.util.timeseries;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import nl.ixvodex.util.ArrayConversionUtils;
import nl.ixvodex.util.BooleanArrayUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.Filter;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.Floats;
import nl.ixvodex.util.IntMap;
import nl.ixvodex.util.IntValueMap;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GridUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;
import nl.ixvodex.util.ratingcurve.TableRatingCurve;
import nl.ixvodex.util.scalars.ScalarMap;

import org.apache.log4j.Logger;

/**
 * Parses time series into time series array(s) and collects the time series modifiers that are read.
 * All parsed time series are kept in memory.
 */
public class SimpleTimeSeriesContentHandler implements DeprecatedContentHandlerWithModifiers
{
	/**
	 * Receives the capped parse errors from logError and the grid size mismatch reports from
	 * checkGeometry.
	 */
	private static final Logger log = Logger.getLogger(SimpleTimeSeriesContentHandler.class);

	//Configuration properties

	private TimeSeriesArray.Type timeSeriesType = TimeSeriesArray.Type.SCALAR;
	/**
	 * When non-null, replaces the header's own time step in every container created after it is
	 * set; containers that already exist keep their step.
	 */
	private TimeStep overrulingTimeStep = null;
	private TimeZone defaultTimeZone = TimeZoneUtils.GMT;
	/**
	 * Only isCurrentTimeSeriesHeaderForCurrentTimeRejected consults this period;
	 * applyCurrentFields does not check it itself.
	 */
	private Period wantedPeriod = Period.ANY_TIME;
	/**
	 * Holds only arrays created while no modifier name is set; validateHeader also checks whether
	 * it is still empty.
	 */
	private TimeSeriesArrays timeSeriesArrays = new TimeSeriesArrays(TimeSeriesHeader.class, 10);
	/**
	 * Filled by flushModifiers and read back by index through the getModifier accessors.
	 */
	private List<ModifierContainer> modifiers = new ArrayList<ModifierContainer>();
	/**
	 * Aliases 0 to 999 are indexed here for direct lookup; every alias, small or not, is also
	 * stored in aliasContainerMap.
	 */
	private Container[] aliasContainerArray = new Container[0];
	private IntMap<Container> aliasContainerMap = new IntMap<Container>();
	/**
	 * One container per equal header, so repeated setTimeSeriesHeader calls with equal headers
	 * append to the same array; emptied by clear().
	 */
	private Map<TimeSeriesHeader, Container> containerMap = new HashMap<TimeSeriesHeader, Container>();
	private GeoDatum defaultGeoDatum = GeoDatum.WGS_1984;
	private Period estimatedPeriod = null;
	/**
	 * When non-null, headers whose parameter id is not in the set get a container with a null
	 * header, and every value for them is skipped.
	 */
	private Set<String> parameterFilter = null;
	/**
	 * Both flags are taken from headers validated while no result array exists; later headers must
	 * match them or validateHeader throws.
	 */
	private boolean locationIdsMissing = false;
	private boolean parameterIdsMissing = false;
	private IntValueMap<String> customFlagSources = null;
	/**
	 * Reused for the daylight saving tests in parseTime so no Date is allocated per parsed time.
	 */
	private final Date dateBuffer = new Date(Long.MIN_VALUE);
	private Filter<TimeSeriesHeader> timeSeriesHeaderFilter = Filter.ALL;
	/**
	 * When true, setNewTimeSeriesHeader reuses the container of an equal header instead of
	 * starting a separate array.
	 */
	private boolean alwaysOneTimeSeriesPerUniqueHeader = false;

	//Current time series array

	private static class Container
	{
		/**
		 * Shared marker for headers refused by the header filter; its null header makes both
		 * rejection checks return true, and applyCurrentFields returns before using its null
		 * array.
		 */
		static final Container REJECTED = new Container();

		TimeSeriesHeader header = null;
		TimeStep timeStep = null;
		TimeSeriesArray array = null;
		TimeSeriesModifier modifier = null;
	}

	/**
	 * Snapshot made by flushModifiers that pairs one modifier with the name, period and valid time
	 * in effect at the moment of flushing.
	 */
	private static class ModifierContainer
	{
		TimeSeriesHeader header = null;
		String name = null;
		Period period = null;
		long validTime = Long.MIN_VALUE;
		TimeSeriesModifier modifier = null;
	}

	//Current values

	private long currentTime = Long.MIN_VALUE;
	/**
	 * Set by the value setters to the kind last given; when non-null, applyCurrentFields requires
	 * it to equal timeSeriesType.
	 */
	private TimeSeriesArray.Type currentValueType = null;
	private float currentValue = -9223372000000000000f;
	private float[] currentScalarMaps = null;
	/**
	 * Filled together with the descending flags by setDomainAxesValues; the axes are kept in their
	 * given order and made ascending only in createDomainAxes.
	 */
	private float[][] currentDomainAxesValues = new float[0][];
	private boolean[] currentDomainAxesValuesDescending = BooleanArrayUtils.EMPTY_ARRAY;
	/**
	 * Kept by reference, and replaceMissingsWithNaN is later applied to this same array.
	 */
	private float[] currentCoverageValues = null;
	private float[] currentRatingCurveStageValues = null;
	private float currentRatingCurveMinStageValue = Float.NaN;
	private float currentRatingCurveMaxStageValue = Float.NaN;
	private float[] currentRatingCurveDischargeValues = null;
	private RatingCurveInterpolationMethod currentRatingCurveInterpolationMethod = RatingCurveInterpolationMethod.LINEAR;
	private float[] currentRatingCurveLogScaleStraightLineStageOffsets = null;
	private int[] currentRatingCurveFlags = null;
	private ValueSource currentValueSource = ValueSource.AUTOMATIC;
	private byte currentFlag = 0;
	private String currentFlagSource = null;
	private OutOfDetectionRangeFlag currentOutOfDetectionRangeFlag = OutOfDetectionRangeFlag.INSIDE_DETECTION_RANGE;
	private State currentState = State.NORMAL;
	private String currentComment = null;
	private String currentUser = null;
	private Properties currentProperties = Properties.NONE;
	private Geometry currentGeometry = null;
	private float currentValueResolution = Float.NaN;
	private float[] currentDomainValueResolutions = FloatArrayUtils.EMPTY_ARRAY;
	/**
	 * Container chosen by the last header call; while it is null, the rejection checks and
	 * applyCurrentFields throw IllegalStateException.
	 */
	private Container current = null;
	/**
	 * When set, it is handed to each new array as required geometry and takes precedence over the
	 * geometry read with coverage values.
	 */
	private Geometry overrulingGeometry = null;
	/**
	 * Missing markers: exact floats, exact texts, and inclusive ranges whose min and max arrays
	 * share indexes; each array grows by one per distinct addition.
	 */
	private float[] missingValues = FloatArrayUtils.EMPTY_ARRAY;
	private String[] missingValueTexts = StringArrayUtils.EMPTY_ARRAY;
	private float[] minMissingValues = FloatArrayUtils.EMPTY_ARRAY;
	private float[] maxMissingValues = FloatArrayUtils.EMPTY_ARRAY;
	private String sampleId = null;

	//Current time series array modifier

	private String modifierName = null;
	/**
	 * The valid time and the start/end period are copied into each ModifierContainer at flush
	 * time; start and end default to the widest range.
	 */
	private long modifierValidTime = Long.MAX_VALUE;
	private long modifierStartTime = Long.MIN_VALUE;
	private long modifierEndTime = Long.MAX_VALUE;
	/**
	 * Null while plain series are read; ensureModifier builds either a quality modifier or a
	 * values modifier from it.
	 */
	private TimeSeriesModifierType modifierType = null;
	private Quality modifierChangeQuality = null;

	//Misc

	private FastDateFormat dateFormat = null;
	private FastGregorianCalendar calendar = null;
	/**
	 * Lets logError stop after six messages; the sixth is preceded by "Too many errors".
	 */
	private int errorCount = 0;
	/**
	 * When set, each logged error gets the reader's getLineNumber appended.
	 */
	private LineReader currentReader = null;

	//Properties

	public TimeSeriesArray.Type getTimeSeriesType()
	{
		return timeSeriesType;
	}

	/**
	 * The id is ignored; the modifier type comes from the value setters and the modifier name
	 * instead.
	 */
	@Override
	public void setModifierType(String id)
	{

	}

	public void setTimeSeriesType(TimeSeriesArray.Type timeSeriesType)
	{
		if(timeSeriesType==null)
			throw new IllegalArgumentException("timeSeriesType == null");
		this.timeSeriesType = timeSeriesType;
	}

	public TimeStep getOverrulingTimeStep()
	{
		return overrulingTimeStep;
	}

	/**
	 * Affects only containers created afterwards, because the time step is fixed in
	 * createContainer.
	 */
	public void setOverrulingTimeStep(TimeStep overrulingTimeStep)
	{
		this.overrulingTimeStep = overrulingTimeStep;
	}

	public void setTimeSeriesHeaderFilter(Filter<TimeSeriesHeader> timeSeriesHeaderFilter)
	{
		this.timeSeriesHeaderFilter = timeSeriesHeaderFilter;
	}

	public boolean isAlwaysOneTimeSeriesPerUniqueHeader()
	{
		return alwaysOneTimeSeriesPerUniqueHeader;
	}

	public void setAlwaysOneTimeSeriesPerUniqueHeader(boolean alwaysOneTimeSeriesPerUniqueHeader)
	{
		this.alwaysOneTimeSeriesPerUniqueHeader = alwaysOneTimeSeriesPerUniqueHeader;
	}

	//Current time

	@Override
	public void setTime(long time)
	{
		// Long.MIN_VALUE is reserved as the no-valid-time marker, so it cannot be passed as a real
		// time.
		if(time == Long.MIN_VALUE)
			throw new IllegalArgumentException("time == Long.MIN_VALUE");
		this.currentTime = time;
	}

	@Override
	public void setTime(TimeZone timeZone, int year, int oneBasedMonth, int dayOfMonth, int hourInDay, int minute, int second, int millis)
	{
		if(timeZone == null)
			throw new IllegalArgumentException("timeZone == null");
		calendar = FastGregorianCalendar.getInstance(timeZone, Locale.US, calendar);
		// With leniency off, a field combination such as 31 February is expected to fail in
		// getTimeInMillis, which the catch turns into a logged error instead of rolling into
		// March.
		calendar.setLenient(false);
		// Calendar months are zero based, so a one-based month 3 is passed as 2.
		calendar.set(year, oneBasedMonth - 1, dayOfMonth, hourInDay, minute, second);
		calendar.set(Calendar.MILLISECOND, millis);

		try
		{
			currentTime = calendar.getTimeInMillis();
		}
		catch(Exception e)
		{
			logError("Not a valid date time " + year + '/' + oneBasedMonth + '/' + dayOfMonth + ' ' +
				TextUtils.padLeft(TextUtils.toString(hourInDay), 2, '0') + ':' +
				TextUtils.padLeft(TextUtils.toString(minute), 2, '0') + ':' +
				TextUtils.padLeft(TextUtils.toString(second), 2, '0') + '.' +
				TextUtils.padLeft(TextUtils.toString(millis), 3, '0'));
			// The marker makes applyCurrentFields skip values at this time and makes the
			// current-time rejection check return true.
			currentTime = Long.MIN_VALUE;
		}
	}

	@Override
	public void setTime(TimeZone timeZone, String pattern, String dateTime)
	{
		this.currentTime = parseTime(timeZone, pattern, dateTime);
	}

	@Override
	public void setTime(TimeZone timeZone, String datePattern, String date, String timePattern, String time)
	{
		currentTime = parseTime(timeZone, datePattern, date, timePattern, time);
	}

	@Override
	public void setModifierValidTime(long time)
	{
		// The same reserved marker is refused for all three modifier times.
		if(time == Long.MIN_VALUE)
			throw new IllegalArgumentException("time == Long.MIN_VALUE");
		modifierValidTime = time;
	}

	@Override
	public void setModifierStartTime(long time)
	{
		if(time == Long.MIN_VALUE)
			throw new IllegalArgumentException("time == Long.MIN_VALUE");
		modifierStartTime = time;
	}

	@Override
	public void setModifierEndTime(long time)
	{
		if(time == Long.MIN_VALUE)
			throw new IllegalArgumentException("time == Long.MIN_VALUE");
		modifierEndTime = time;
	}

	public void setWantedPeriod(Period period)
	{
		this.wantedPeriod = period;
	}

	@Override
	public void setFlag(int flag)
	{
		// An invalid flag becomes 0 instead of throwing, so a bad flag does not stop reading.
		if(!TimeSeriesArray.isValidFlag(flag))
		{
			currentFlag = 0;
			return;
		}
		currentFlag = (byte)flag;
	}

	@Override
	public void setFlag(String stringFlag)
	{
		try
		{
			// Non-numeric text, and null (parseInt throws NumberFormatException on null), also end
			// as flag 0.
			setFlag(Integer.parseInt(stringFlag));
		}
		catch(NumberFormatException e)
		{
			currentFlag = 0;
		}
	}

	@Override
	public void setFlag(Flag flag)
	{
		currentFlag = flag == null ? 0 : flag.toByte();
	}

	@Override
	public void setFlagSource(String flagSource)
	{
		currentFlagSource = flagSource;
	}

	@Override
	public void setSampleId(String sampleId)
	{
		this.sampleId = sampleId;
	}

	public String getSampleId()
	{
		return sampleId;
	}

	@Override
	public void setModifierName(String modifierName)
	{
		// The flush runs first, so existing modifiers are recorded under the previous name,
		// together with the current period and valid time.
		flushModifiers();
		this.modifierName = modifierName;
	}

	@Override
	public void setOutOfDetectionRangeFlag(OutOfDetectionRangeFlag flag)
	{
		if(flag == null)
			throw new IllegalArgumentException("flag == null");
		this.currentOutOfDetectionRangeFlag = flag;
	}

	@Override
	public void setState(State state)
	{
		if(state == null)
			throw new IllegalArgumentException("state == null");
		this.currentState = state;
	}

	@Override
	public void setComment(String comment)
	{
		currentComment = comment;
	}

	@Override
	public void setUser(String user)
	{
		currentUser = user;
	}

	@Override
	public void setProperties(Properties properties)
	{
		currentProperties = properties;
	}

	//Time zone and missing values

	@Override
	public TimeZone getDefaultTimeZone()
	{
		return defaultTimeZone;
	}

	public void setDefaultTimeZone(TimeZone timeZone)
	{
		if(timeZone == null)
			throw new IllegalArgumentException("timeZone == null");
		this.defaultTimeZone = timeZone;	    
	}

	@Override
	public void addMissingValue(float missingValue)
	{
		// NaN never compares equal, so a NaN marker could never match in isMissingValue.
		if(Float.isNaN(missingValue)) //just in case
			return;
		if(FloatArrayUtils.contains(missingValues, missingValue))
			return;
		missingValues = FloatArrayUtils.resize(missingValues, missingValues.length + 1);
		missingValues[missingValues.length - 1] = missingValue;
	}

	@Override
	public void addMissingValue(String missingValue)
	{
		// Texts are compared exactly against the trimmed value text in setValue.
		if(ObjectArrayUtils.contains(missingValueTexts, missingValue))
			return;
		missingValueTexts = ObjectArrayUtils.resize(missingValueTexts, missingValueTexts.length + 1);
		missingValueTexts[missingValueTexts.length - 1] = missingValue;
	}

	@Override
	public void addMissingValueRange(float minMissingValue, float maxMissingValue)
	{
		// Equal bounds are allowed and give a single-value range.
		if(minMissingValue > maxMissingValue)
			throw new IllegalArgumentException("minMissingValue > maxMissingValue");
		// Only an identical min/max pair is treated as a duplicate; overlapping ranges are kept
		// side by side.
		for(int i = 0; i < minMissingValues.length; i++)
			if(minMissingValues[i] == minMissingValue && maxMissingValues[i] == maxMissingValue)
				return;
		minMissingValues = FloatArrayUtils.resize(minMissingValues, minMissingValues.length + 1);
		minMissingValues[minMissingValues.length - 1] = minMissingValue;
		maxMissingValues = FloatArrayUtils.resize(maxMissingValues, maxMissingValues.length + 1);
		maxMissingValues[maxMissingValues.length - 1] = maxMissingValue;
	}

	@Override
	public void clearMissingValues()
	{
		clearMissings();
	}

	public void clearMissings()
	{
		// Resets numeric, range and text markers; values already stored are not changed.
		missingValues = FloatArrayUtils.EMPTY_ARRAY;
		minMissingValues = FloatArrayUtils.EMPTY_ARRAY;
		maxMissingValues = FloatArrayUtils.EMPTY_ARRAY;
		missingValueTexts = StringArrayUtils.EMPTY_ARRAY;
	}

	//Time series array aliases

	@Override
	public void createTimeSeriesHeaderAlias(int alias, TimeSeriesHeader header)
	{
		if(header == null)
			throw new IllegalArgumentException("header == null");
		// Aliases bound to equal headers share one container and therefore one array.
		putAliasContainer(alias, createContainerIfAbsent(header));
	}

	private Container createContainerIfAbsent(TimeSeriesHeader header)
	{
		Container res = containerMap.get(header); //first because existence is usual
		if(res != null)
			return res;

		// Created only on a miss, then registered so later equal headers find it.
		res = createContainer(header);
		containerMap.put(res.header, res);
		return res;
	}

	private Container createContainer(TimeSeriesHeader header)
	{
		// Validation runs before the parameter filter, so even headers that will be rejected must
		// follow the all-or-none id rule.
		validateHeader(header);

		Container res = new Container();

		// A null header makes ensureTimeSeriesArray create no array, and the rejection checks
		// return true.
		if(parameterFilter != null && !parameterFilter.contains(header.getParameterId()))
		{
			res.header = null; // this time series will be rejected
		}
		else
			res.header = header.duplicate();

		// The time step is fixed here: the overruling step if set, otherwise the header's own
		// step.
		res.timeStep = overrulingTimeStep == null ? header.getTimeStep() : overrulingTimeStep;
		return res;
	}

	private void validateHeader(TimeSeriesHeader header)
	{
		String locationId = header.getLocationId();
		String parameterId = header.getParameterId();
		// While no result array exists, each header overwrites the expected pattern. For example,
		// if the first stored series has no location id, every later header must also lack one.
		if(timeSeriesArrays.isEmpty())
		{
			// store to validate next header
			locationIdsMissing = locationId == null;
			parameterIdsMissing = parameterId == null;
		}
		else
		{
			// validate that for all headers location or parameterID is not set
			if((locationId == null) != locationIdsMissing)
				throw new RuntimeException("Parser program error. Location id should be set for all of the headers or for non of the headers");
			if((parameterId == null) != parameterIdsMissing)
				throw new RuntimeException("Parser program error. Parameter id should be set for all of the headers or for non of the headers");
		}
	}

	private Container getAliasContainer(int alias)
	{
		// Alias 7 reads slot 7 of the array, while 1000 or -1 go to the map; a small alias beyond
		// the array length returns null, like an alias never created.
		boolean highSpeedAlias = 0 <= alias && alias < 1000;

		if(highSpeedAlias)
		{
			if(alias >= aliasContainerArray.length)
				return null;
			return aliasContainerArray[alias];
		}
		else
			return aliasContainerMap.get(alias);
	}

	private void putAliasContainer(int alias, final Container container)
	{
		// The map receives every alias, so lookups of large aliases work without the array.
		aliasContainerMap.put(alias, container);

		boolean highSpeedAlias = 0 <= alias && alias < 1000;

		if(!highSpeedAlias)
			return;

		if(alias >= aliasContainerArray.length)
			aliasContainerArray = ObjectArrayUtils.ensureCapacity(aliasContainerArray, alias + 1);
		aliasContainerArray[alias] = container;
	}

	// Time series arrays

	private void ensureTimeSeriesArray()
	{
		if(current.header == null) //skip this time series
			return;
		if(current.array != null) //already present
			return;

		current.array = new TimeSeriesArray(timeSeriesType, current.header, current.timeStep, 10);

		current.array.setRequiredGeometry(overrulingGeometry);
		// The forecast time is taken from the header at creation and is not updated later.
		current.array.setForecastTime(current.header.getForecastTime());

		if(modifierName == null)
			// series read for a modifier are not added to the result arrays
			timeSeriesArrays.add(current.array);
	}

	@Override
	public void setTimeSeriesHeader(TimeSeriesHeader header)
	{
		if(header == null)
			throw new IllegalArgumentException("header == null");

		// Filtered headers are not put into containerMap, so the filter is applied again on each
		// call.
		if(!timeSeriesHeaderFilter.accept(header))
		{
			current = Container.REJECTED;
			return;
		}

		current = createContainerIfAbsent(header);
		ensureTimeSeriesArray();
	}

	@Override
	public void setNewTimeSeriesHeader(TimeSeriesHeader header)
	{
		if(header == null)
			throw new IllegalArgumentException("header == null");

		if(!timeSeriesHeaderFilter.accept(header))
		{
			current = Container.REJECTED;
			return;
		}

		// Unless the flag is set, each call gets a new container even for an equal header; it is
		// not put into containerMap, so setTimeSeriesHeader with an equal header does not find it.
		current = alwaysOneTimeSeriesPerUniqueHeader ? createContainerIfAbsent(header) : createContainer(header);
		ensureTimeSeriesArray();
	}

	@Override
	public void setTimeSeriesHeader(int alias)
	{
		Container container = getAliasContainer(alias);
		// An alias must be bound by createTimeSeriesHeaderAlias before it can be selected.
		if(container == null)
			throw new IllegalArgumentException("No alias created for index " + alias + ", first call createHeaderAlias(aliasIndex, header)");

		current = container;
		// Needed because flushModifiers clears the array of containers that aliases still
		// reference.
		ensureTimeSeriesArray();
	}

	@Override
	public void setEstimatedPeriod(Period period)
	{
		if(period == null)
			throw new IllegalArgumentException("period == null");

		// Used only to pre-size an array before its first value.
		estimatedPeriod = period;
	}

	//Test for skipping

	@Override
	public boolean isCurrentTimeSeriesHeaderForAllTimesRejected() // fast check to see if jumping to next alias makes sense
	{
		if(current == null)
			throw new IllegalStateException("First call setHeader(...)");
		// True for headers refused by the header filter or the parameter filter.
		return current.header == null;
	}

	@Override
	public boolean isCurrentTimeSeriesHeaderForCurrentTimeRejected()
	{
		if(current == null)
			throw new IllegalStateException("First call setHeader(...)");
		if(currentTime == Long.MAX_VALUE)
			throw new IllegalStateException("First call setTime(time)");
		// A time that failed to parse rejects the value before any other test.
		if(currentTime == Long.MIN_VALUE)
			return true;
		if(current.header == null)
			return true; //parameter filter
		if(!wantedPeriod.contains(currentTime))
			return true;  //period filter
		// The container's time step must accept the time, or the value is rejected.
		if(!current.timeStep.isValidTime(currentTime))
			return true; //time step filter
		return false;
	}

	//Geometry

	@Override
	public Geometry getOverrulingGeometry()
	{
		return overrulingGeometry;
	}

	public void setOverrulingGeometry(Geometry overrulingGeometry)
	{
		this.overrulingGeometry = overrulingGeometry;
		// Also becomes the current geometry, so coverage values without their own setGeometry call
		// use it.
		this.currentGeometry = overrulingGeometry;
	}

	@Override
	public GeoDatum getDefaultGeoDatum()
	{
		return defaultGeoDatum;
	}

	public void setDefaultGeoDatum(GeoDatum defaultGeoDatum)
	{
		this.defaultGeoDatum = defaultGeoDatum;
	}

	@Override
	public void setGeometry(Geometry geometry)
	{
		this.currentGeometry = geometry;
	}

	//Current value

	@Override
	public void setValueResolution(float valueResolution)
	{
		currentValueResolution = valueResolution;
	}

	@Override
	public void setDomainAxesValueResolutions(float... valueResolutions)
	{
		if(valueResolutions == null)
			throw new IllegalArgumentException("valueResolutions == null");
		// Stored as given; index i applies to domain axis i in createDomainAxes.
		currentDomainValueResolutions = valueResolutions;
	}

	@Override
	public void setValue(float value)
	{
		// Null when no modifier name is set, so applyCurrentFields stores a plain value.
		modifierType = modifierName==null ? null:TimeSeriesModifierType.VALUES;
		currentValueType = TimeSeriesArray.Type.SCALAR;
		currentValue = value;
	}

	@Override
	public void setValue(char decimalSeparator, String value)
	{
		modifierType = modifierName==null ? null:TimeSeriesModifierType.VALUES;
		currentValueType = TimeSeriesArray.Type.SCALAR;

		// Null is handled like empty text: the value becomes NaN and no error is logged.
		if(value == null)
			value = "";
		value = value.trim();

		if(value.isEmpty())
		{
			currentValue = Float.NaN;
			return;
		}

		// Compared after trimming, so " x " matches a text marker "x".
		if(ObjectArrayUtils.contains(missingValueTexts, value))
		{
			currentValue = Float.NaN;
			return;
		}

		try
		{
			currentValue = TextUtils.parseFloat(value, decimalSeparator);
		}
		catch(Exception e)
		{
			// Unparsable text becomes NaN and is logged, subject to the logError cap.
			currentValue = Float.NaN;
			logError("Can not parse value " + value);
		}
	}

	@Override
	public void setValues(float[] values)
	{
		currentValueType = TimeSeriesArray.Type.SCALAR_MAP;
		// Copied, so the caller may reuse its array; unlike setValue, this leaves modifierType
		// unchanged.
		currentScalarMaps = values == null ? null : FloatArrayUtils.copyOf(values);
	}

	@Override
	public void setDomainAxesValues(float[]... domainAxesValues)
	{
		currentValueType = TimeSeriesArray.Type.SCALAR_MAP;
		// Replaces all previously given axes and their descending flags.
		currentDomainAxesValues = new float[domainAxesValues.length][];
		currentDomainAxesValuesDescending = new boolean[domainAxesValues.length];
		for(int i = 0; i < domainAxesValues.length; i++)
		{
			float[] domainAxisValues = domainAxesValues[i];
			// For example, [1,2,3] is ascending, [3,2,1] is descending and [1,3,2] throws;
			// descending is tested only when the axis is not ascending.
			boolean sortedAscending = FloatArrayUtils.isSortedAscending(domainAxisValues);
			boolean sortedDescending = !sortedAscending && FloatArrayUtils.isSortedDescending(domainAxisValues);
			if(!sortedAscending && !sortedDescending)
				throw new IllegalArgumentException("Values for domain axis " + i + " should be ascending or descending;" + TextUtils.join(FloatArrayUtils.box(domainAxisValues)));
			currentDomainAxesValues[i] = FloatArrayUtils.copyOf(domainAxisValues);
			// Remembered so createDomainAxes and reverseOrderForDescendingDomains can flip the
			// axis and its values.
			currentDomainAxesValuesDescending[i] = sortedDescending;
		}
	}

	@Override
	public void setCoverageValues(float[] values)
	{
		modifierType = modifierName==null ? null:TimeSeriesModifierType.VALUES;
		currentValueType = TimeSeriesArray.Type.COVERAGE;
		currentCoverageValues = values;
	}

	@Override
	public void setRatingCurveStageValues(float[] values)
	{
		// Does not set currentValueType, but applyCurrentFields accepts non-null stage values
		// alone as a given value.
		currentRatingCurveStageValues = values;
	}

	@Override
	public void setRatingCurveMinStageValue(float min)
	{
		currentRatingCurveMinStageValue = min;
	}

	@Override
	public void setRatingCurveMaxStageValue(float max)
	{
		currentRatingCurveMaxStageValue = max;
	}

	@Override
	public void setRatingCurveDischargeValues(float[] values)
	{
		currentRatingCurveDischargeValues = values;
	}

	@Override
	public void setRatingCurveFlags(int[] flags)
	{
		currentRatingCurveFlags = flags;
	}

	@Override
	public void setRatingCurveInterpolationMethod(RatingCurveInterpolationMethod interpolationMethod)
	{
		currentRatingCurveInterpolationMethod = interpolationMethod;
	}

	@Override
	public void setRatingCurveLogScaleStraightLineStageOffsets(float[] values)
	{
		currentRatingCurveLogScaleStraightLineStageOffsets = values;
	}

	@Override
	public void setValueSource(ValueSource flag)
	{
		currentValueSource = flag == null ? ValueSource.AUTOMATIC : flag;
	}

	@Override
	public void applyCurrentFields()
	{
		if(current == null)
			throw new IllegalStateException("First call setHeader(...)");
		if(currentTime == Long.MAX_VALUE)
			throw new IllegalStateException("First call setTime(time)");
		// At least one value, a modifier type or stage values must have been given since
		// construction; these fields are not reset after applying.
		if(modifierType == null && currentValueType == null && currentRatingCurveStageValues == null)
			throw new IllegalStateException("First call setValue(value), setCoverageValues(values) or setRatingCurveStageValues(values)");
		if(currentValueType != null && currentValueType != timeSeriesType) // but null valueType is OK for modifiers
			throw new IllegalStateException("Can not put " + currentValueType + " into " + timeSeriesType);

		// A failed time parse skips the value without error, since the parse already logged it.
		if(currentTime == Long.MIN_VALUE)
			return;
		if(current == Container.REJECTED)
			return;

		if(modifierType==null || modifierType==TimeSeriesModifierType.VALUES)
		{	// if modifier.type is null or VALUES then make sure timeseriesarray exists
			// For plain values and VALUES modifiers, the array is recreated when absent, for
			// instance after flushModifiers cleared it.
			ensureTimeSeriesArray();
		}

		// Pre-sizing happens only before the first value of an array.
		if(current.array.isEmpty() && estimatedPeriod != null)
			current.array.ensureCapacity(estimatedPeriod);

		switch(current.array.type)
		{
			case SCALAR:
				// Exact markers and inclusive ranges both apply; with a range [-10, -5], a value
				// -7 is stored as NaN.
				float value = isMissingValue(currentValue) ? Float.NaN : currentValue;
				current.array.putValue(currentTime, value, currentFlag);
				break;

			case SCALAR_MAP:
				// A null map is stored as an empty entry that keeps the flag.
				if(currentScalarMaps == null)
				{
					current.array.putValue(currentTime, (ScalarMap)null, currentFlag);
					break;
				}

				Floats[] domainAxes = createDomainAxes();
				float valueResolution = getValueResolution(currentValueResolution, current.array.getDefaultValueResolution());
				ScalarMap scalarMap = new ScalarMap(domainAxes, valueResolution);

				// Missing markers are replaced first; the reversal then aligns the values with the
				// ascending axes built by createDomainAxes.
				replaceMissingsWithNaN(currentScalarMaps);
				reverseOrderForDescendingDomains(currentScalarMaps);

				scalarMap.getValues().putValues(currentScalarMaps);
				current.array.putValue(currentTime, scalarMap, currentFlag);
				break;
			case COVERAGE:
				if(currentCoverageValues == null)
				{
					current.array.putValue(currentTime, (Coverage)null, currentFlag);
					break;
				}
				// A grid size mismatch skips this value without storing anything.
				if(!checkGeometry())
					return;

				Geometry geometry = overrulingGeometry == null ? currentGeometry : overrulingGeometry;
				// The value count must equal the geometry size; for example, a 3 by 4 grid needs
				// 12 values.
				if(geometry.size() != currentCoverageValues.length)
					throw new IllegalStateException("geometry.size() != values.length");

				replaceMissingsWithNaN(currentCoverageValues);

				valueResolution = getValueResolution(currentValueResolution, current.array.getDefaultValueResolution());
				Coverage coverage = new Coverage(geometry, currentCoverageValues, valueResolution);
				current.array.putValue(currentTime, coverage, currentFlag);
				break;

			case RATING_CURVE:
				// The stage, discharge, min/max and offset fields are not reset here or in clear,
				// so they carry over to the next curve unless set again.
				TableRatingCurve ratingCurve = new TableRatingCurve(currentRatingCurveStageValues, currentRatingCurveDischargeValues,
					currentRatingCurveFlags == null ? null : ArrayConversionUtils.toByteArray(currentRatingCurveFlags));
				ratingCurve.setInterpolationMethod(currentRatingCurveInterpolationMethod);
				// NaN means no bound was given, so the curve keeps its own default.
				if(!Float.isNaN(currentRatingCurveMinStageValue))
					ratingCurve.setMinStage(currentRatingCurveMinStageValue);
				if(!Float.isNaN(currentRatingCurveMaxStageValue))
					ratingCurve.setMaxStage(currentRatingCurveMaxStageValue);
				ratingCurve.putLogScaleStraightLineStageOffsets(currentRatingCurveLogScaleStraightLineStageOffsets);
				current.array.putValue(currentTime, ratingCurve, currentFlag);
				break;

			default:
				throw new RuntimeException("Unknown type");
		}

		// Builds the modifier for this container; non-VALUES modifiers return before the per-value
		// attributes are written.
		if(modifierType!=null)
		{
			ensureModifier();
			if(modifierType!=TimeSeriesModifierType.VALUES)
				return;
		}

		// Writes the per-value attributes at the index of the value just stored.
		putOptionalFlagsCommentsAndUser();
	}

	private Floats[] createDomainAxes()
	{
		if(current.header.getDomainParameterCount() == 0)
			throw new IllegalStateException("setValues(...) only allowed when header has no domain parameters");
		if(currentDomainAxesValues == null)
			throw new IllegalStateException("First call setDomainAxesValues(...)");
		if(currentDomainAxesValues.length != current.array.getHeader().getDomainParameterCount())
			throw new IllegalStateException("currentDomainAxesValues.length != current.array.getHeader().getDomainParameterCount()");

		Floats[] res = new Floats[currentDomainAxesValues.length];
		float[] defaultDomainValueResolutions = current.array.getDefaultDomainValueResolutions();

		for(int i = 0; i < res.length; i++)
		{
			float[] domainAxisValues = currentDomainAxesValues[i];
			// A descending axis is copied before reversing, so the stored axis is ascending and
			// currentDomainAxesValues keeps its original order for later values.
			if(currentDomainAxesValuesDescending[i])
			{
				domainAxisValues = FloatArrayUtils.copyOf(domainAxisValues);
				FloatArrayUtils.reverse(domainAxisValues);
			}

			// The resolution given for axis i is combined with the array default for axis i, and
			// either side counts as NaN when its array is too short.
			float valueResolution = i < currentDomainValueResolutions.length ? currentDomainValueResolutions[i] : Float.NaN;
			float domainValueResolution = i < defaultDomainValueResolutions.length ? defaultDomainValueResolutions[i] : Float.NaN;
			Floats domainAxis = new Floats(domainAxisValues, getValueResolution(valueResolution, domainValueResolution));
			domainAxis.freeze();
			res[i] = domainAxis;
		}
		return res;
	}

	/**
	 * Combines both values with MathUtils.maxSkipNaN; a result of 0 becomes NaN, and positive
	 * infinity becomes 1.
	 */
	private static float getValueResolution(float externalValueResolution, float defaultValueResolution)
	{
		float res = MathUtils.maxSkipNaN(externalValueResolution, defaultValueResolution);
		if(res == 0)
			res = Float.NaN; // 0 is not a valid resolution, assume NaN
		if(res == Float.POSITIVE_INFINITY)
			res = 1;
		return res;
	}

	private void ensureModifier()
	{
		// The period is taken from the modifier start and end times in effect at this call.
		Period modifierPeriod = Period.create(modifierStartTime, modifierEndTime);
		switch(modifierType)
		{
			case QUALITY:
				current.modifier = new QualityTimeSeriesModifier(modifierPeriod, modifierChangeQuality);
				return;
			case VALUES:
				current.modifier = new TimeValueTimeSeriesModifier(current.array);
				// Registering the container lets flushModifiers, which walks containerMap, find
				// it, including containers from setNewTimeSeriesHeader that were never registered.
				containerMap.put(current.header, current);
				return;
			default:
				throw new UnsupportedOperationException("Unsupported modifier type " + modifierType);
		}
	}

	private boolean checkGeometry()
	{
		if(currentGeometry == null && overrulingGeometry == null)
			throw new IllegalStateException("When there is no overruling geometry first call setGeometry");
		// Only when both geometries exist, differ and the overruling one is a grid: the read
		// geometry must then also be a grid with the same rows and columns.
		if(currentGeometry != null && overrulingGeometry != null && !currentGeometry.equals(overrulingGeometry) && overrulingGeometry.getType().isGrid())
		{
			if(!currentGeometry.getType().isGrid())
				throw new UnsupportedOperationException("Auto conversion of none grids not implemented");

			if(overrulingGeometry.getRows() != currentGeometry.getRows() || overrulingGeometry.getCols() != currentGeometry.getCols())
			{
				// For example, 10 by 20 read against an overruling 10 by 21 is logged, and the
				// value is skipped.
				log.error("Number of cols/rows (" + currentGeometry.getCols() + ',' + currentGeometry.getRows() + ") read from the file is not the same as in the overruling gridGeometry" +
					'(' + overrulingGeometry.getCols() + ',' + overrulingGeometry.getRows() + ") ! " +
					"Parameter " + current.header.getParameterId() + " will be skipped");
				return false;
			}
		}
		return true;
	}

	private boolean isMissingValue(float value)
	{
		// A NaN value never matches, because every comparison with NaN is false.
		for(int i = 0; i < missingValues.length; i++)
			if(value == missingValues[i])
				return true;
		for(int i = 0; i < minMissingValues.length; i++)
			if(minMissingValues[i] <= value && value <= maxMissingValues[i])
				return true;
		return false;
	}

	/**
	 * Values are replaced in the given array itself: exact markers first, then each inclusive
	 * range.
	 */
	private void replaceMissingsWithNaN(float[] values)
	{
		for(int i = 0; i < missingValues.length; i++)
		{
			float missingValue = missingValues[i];
			FloatArrayUtils.replace(values, missingValue, Float.NaN);
		}
		for(int i = 0; i < minMissingValues.length; i++)
		{
			float minMissingValue = minMissingValues[i];
			float maxMissingValue = maxMissingValues[i];
			FloatArrayUtils.replace(values, minMissingValue, maxMissingValue, Float.NaN);
		}
	}

	private void reverseOrderForDescendingDomains(float[] values)
	{
		// One axis reverses the whole array. Two axes treat the values as a grid sized by axis 0
		// then axis 1 (lengths 3 and 4 give 12 values) and flip rows or columns per descending
		// axis. More axes are allowed only when none is descending.
		switch(currentDomainAxesValues.length)
		{
			case 1:
				if(currentDomainAxesValuesDescending[0])
					FloatArrayUtils.reverse(values);
				return;

			case 2:
				if(currentDomainAxesValuesDescending[0])
					GridUtils.reverseOrderRows(values, currentDomainAxesValues[0].length, currentDomainAxesValues[1].length);
				if(currentDomainAxesValuesDescending[1])
					GridUtils.reverseOrderCols(values, currentDomainAxesValues[0].length, currentDomainAxesValues[1].length);
				return;

			default:
				for(int i = 0; i < currentDomainAxesValuesDescending.length; i++)
					if(currentDomainAxesValuesDescending[i])
					{
						throw new UnsupportedOperationException("Non yet supported: Descending values for domains when having more than two domains"); //NOSONAR
					}
				return;
		}
	}

	private void putOptionalFlagsCommentsAndUser()
	{
		// With all attributes at their defaults, nothing is written, which keeps plain values
		// cheap.
		if(currentOutOfDetectionRangeFlag == OutOfDetectionRangeFlag.INSIDE_DETECTION_RANGE &&
			currentState == State.NORMAL &&
			currentFlagSource == null &&
			currentValueSource == ValueSource.AUTOMATIC &&
			currentComment == null &&
			currentUser == null &&
			currentProperties == Properties.NONE)
		{
			return;
		}

		int index = current.array.indexOfTime(currentTime);
		assert index != -1;
		// Since && binds tighter than ||, an out-of-range flag is stored only on non-missing
		// values, while VARYING is always stored.
		if(currentOutOfDetectionRangeFlag != OutOfDetectionRangeFlag.INSIDE_DETECTION_RANGE &&
			!current.array.isMissingValue(index) ||
			currentOutOfDetectionRangeFlag == OutOfDetectionRangeFlag.VARYING)
		{
			current.array.setOutOfDetectionRange(index, currentOutOfDetectionRangeFlag.toByte());
		}
		if(currentState != State.NORMAL)
			current.array.setState(index, currentState.toByte());
		if(currentFlagSource != null)
			current.array.setFlagSource(index, toFlagSourceByte(currentFlagSource));
		if(currentValueSource != ValueSource.AUTOMATIC)
			current.array.setValueSource(index, currentValueSource.toByte());
		if(currentComment != null)
			current.array.setComment(index, currentComment);
		if(currentUser != null)
			current.array.setUser(index, currentUser);
		if(currentProperties != Properties.NONE)
			current.array.setProperties(index, currentProperties);
	}

	// Bulk API

	public TimeSeriesArrays getTimeSeriesArrays()
	{
		return timeSeriesArrays;
	}

	public void setCustomFlagSources(IntValueMap<String> customFlagSources)
	{
		this.customFlagSources = customFlagSources;
	}

	public void clear()
	{
		// Containers and per-value attributes are reset; result arrays, collected modifiers, alias
		// bindings, missing markers and the current time and values stay as they are.
		containerMap.clear();
		currentRatingCurveInterpolationMethod = RatingCurveInterpolationMethod.LINEAR;

		currentValueSource = ValueSource.AUTOMATIC;
		currentFlag = 0;
		currentFlagSource = null;
		currentOutOfDetectionRangeFlag = OutOfDetectionRangeFlag.INSIDE_DETECTION_RANGE;
		currentState = State.NORMAL;
		currentComment = null;
		currentUser = null;
		currentProperties = Properties.NONE;
		currentGeometry = null;
		currentValueResolution = Float.NaN;
		currentDomainValueResolutions = FloatArrayUtils.EMPTY_ARRAY;
		current = null;
	}

	private void logError(String msg)
	{
		// With errorCount 0 through 4, messages are logged; at 5, "Too many errors" is logged and
		// then the message; from 6 on, nothing is logged.
		if(errorCount > 5)
			return;
		if(errorCount == 5)
			log.error("Too many errors");
		if(currentReader != null)
			log.error(msg + " at line " + currentReader.getLineNumber());
		else
			log.error(msg);
		errorCount++;
	}

	public void setCurrentReader(LineReader currentReader)
	{
		this.currentReader = currentReader;
	}

	public void flushModifiers()
	{
		// The modifier order follows the map's iteration order over containers.
		for(Container container : containerMap.values())
		{
			if(container.modifier==null)
				continue;
			ModifierContainer modifierContainer = new ModifierContainer();
			modifierContainer.name = modifierName;
			modifierContainer.period = Period.create(modifierStartTime, modifierEndTime);
			modifierContainer.validTime = modifierValidTime;
			modifierContainer.header = container.header;
			modifierContainer.modifier = container.modifier;
			modifiers.add(modifierContainer);
			// Clearing the array and modifier means the next value for this container starts a new
			// array through ensureTimeSeriesArray.
			container.array=null;
			container.modifier=null;
		}
	}

	private long parseTime(TimeZone timeZone, String pattern, String dateTime)
	{
		if(timeZone == null)
			throw new IllegalArgumentException("timeZone == null");
		if(pattern == null)
			throw new IllegalArgumentException("pattern == null");
		// Blank text logs an error and returns the no-time marker instead of throwing.
		if(TextUtils.trimToNull(dateTime) == null)
		{
			logError("Date time " + pattern + " missing");
			return Long.MIN_VALUE;
		}

		dateFormat = FastDateFormat.getInstance(pattern, timeZone, Locale.US, dateFormat);

		long res;
		try
		{
			res = dateFormat.parseToMillis(dateTime);
		}
		catch(Exception e)
		{
			logError("Date time " + dateTime + " violates with pattern " + pattern);
			return Long.MIN_VALUE;
		}
		// Zones without daylight saving need no disambiguation.
		if(!timeZone.useDaylightTime())
			return res;

		// check whether summer time influences this datetime
		dateBuffer.setTime(res);
		if(timeZone.inDaylightTime(dateBuffer))
			return res;

		// If the parsed instant is outside summer time but one hour earlier is inside it, the
		// local time lies in the repeated hour.
		long summerTime = res - TimeUnit.HOUR_MILLIS;
		dateBuffer.setTime(summerTime);
		if(!timeZone.inDaylightTime(dateBuffer))
			return res;

		// ambiguous time: take the summer time version unless that was the previous parsed time
		if(currentTime != summerTime)
			return summerTime;
		return res;
	}

	private long parseTime(TimeZone timeZone, String datePattern, String date, String timePattern, String time)
	{
		if(datePattern == null)
			throw new IllegalArgumentException("datePattern == null");
		if(timePattern == null)
			throw new IllegalArgumentException("timePattern == null");
		if(timeZone == null)
			throw new IllegalArgumentException("timeZone == null");
		if(TextUtils.trimToNull(date) == null)
		{
			logError("Date with pattern " + datePattern + " missing");
			return Long.MIN_VALUE;
		}
		if(TextUtils.trimToNull(time) == null)
		{
			logError("Time with pattern " + timePattern + " missing");
			return Long.MIN_VALUE;
		}

		// This variant applies no daylight saving disambiguation.
		dateFormat = FastDateFormat.getInstance(datePattern, timePattern, timeZone, Locale.US, dateFormat);
		try
		{
			return dateFormat.parseToMillis(date, time);
		}
		catch(Exception e)
		{
			logError("Date time " + date + ' ' + time + " violates with pattern " + datePattern + ' ' + timePattern);
			return Long.MIN_VALUE;
		}
	}

	public int getModifierCount()
	{
		return modifiers.size();
	}

	/**
	 * Indexes follow the order in which flushModifiers added the entries.
	 */
	public TimeSeriesHeader getModifierHeader(int index)
	{
		return modifiers.get(index).header;
	}

	public String getModifierName(int index)
	{
		return modifiers.get(index).name;
	}

	public long getModifierValidTime(int index)
	{
		return modifiers.get(index).validTime;
	}

	public Period getModifierPeriod(int index)
	{
		return modifiers.get(index).period;
	}

	public TimeSeriesModifier getTimeSeriesModifier(int index)
	{
		return modifiers.get(index).modifier;
	}

	public Set<String> getParameterFilter()
	{
		return parameterFilter;
	}

	public void setParameterFilter(Set<String> parameterFilter)
	{
		this.parameterFilter = parameterFilter;
	}

	/**
	 * Known flag sources give their own byte; other ids are looked up in customFlagSources with
	 * default 0, and the result is 0 when no custom map is set.
	 */
	private byte toFlagSourceByte(String id)
	{
		if(id == null)
			return 0;
		FlagSource flagSource = FlagSource.get(currentFlagSource);
		if(flagSource != null)
			return flagSource.toByte();
		if(customFlagSources == null)
			return 0;
		return (byte)customFlagSources.get(id, 0);
	}

}
