/*
 * Converts between the Castor-generated PI XML binding types and the project's own time, time
 * step, time zone, property and geometry types, and marshals or unmarshals those Castor objects to
 * and from files, streams, readers and strings. Date and time conversions share one cached
 * FastGregorianCalendar, whose zone and fields are reset on every use. Unmarshalling feeds SAX
 * events from a cached XMLReaderAdapter into a Castor UnmarshalHandler. Marshalling runs the other
 * way: the Castor Marshaller emits SAX1 events into a cached ParserAdapter, which forwards them to
 * a ContentHandler over an XMLStreamWriter.
 */
package nl.ixvodex.fews.pi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Function;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.fews.castor.pi.BoolPropertyComplexType;
import nl.ixvodex.fews.castor.pi.DateTimeComplexType;
import nl.ixvodex.fews.castor.pi.DateTimePropertyComplexType;
import nl.ixvodex.fews.castor.pi.DoublePropertyComplexType;
import nl.ixvodex.fews.castor.pi.FloatPropertyComplexType;
import nl.ixvodex.fews.castor.pi.IntPropertyComplexType;
import nl.ixvodex.fews.castor.pi.PeriodConditionComplexType;
import nl.ixvodex.fews.castor.pi.PeriodConditionComplexTypeChoice;
import nl.ixvodex.fews.castor.pi.PeriodConditionComplexTypeChoiceSequence;
import nl.ixvodex.fews.castor.pi.PeriodConditionComplexTypeChoiceSequence2;
import nl.ixvodex.fews.castor.pi.PolygonPtComplexType;
import nl.ixvodex.fews.castor.pi.PolygonShapeComplexType;
import nl.ixvodex.fews.castor.pi.PropertiesComplexType;
import nl.ixvodex.fews.castor.pi.PropertiesComplexTypeChoice;
import nl.ixvodex.fews.castor.pi.PropertiesComplexTypeChoiceItem;
import nl.ixvodex.fews.castor.pi.RelativePeriodComplexType;
import nl.ixvodex.fews.castor.pi.StringPropertyComplexType;
import nl.ixvodex.fews.castor.pi.TimeStepComplexType;
import nl.ixvodex.fews.castor.pi.TimeZoneChoice;
import nl.ixvodex.fews.castor.pi.types.DaylightSavingObservedTimeZoneEnumStringType;
import nl.ixvodex.fews.castor.pi.types.GeoDatumEnumStringType;
import nl.ixvodex.fews.castor.pi.types.TimeStepUnitEnumStringType;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertyType;
import nl.ixvodex.util.RelativePeriod;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadLocalCache;
import nl.ixvodex.util.TimeSpan;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;
import nl.ixvodex.util.timeseries.ComplexEquidistantTimeStep;
import nl.ixvodex.util.timeseries.IrregularTimeStep;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeStep;
import nl.ixvodex.util.timeseries.TimeStepUtils;
import nl.ixvodex.util.timeseries.TimesOfDayDaylightSavingTimeStep;
import nl.ixvodex.util.timeseries.TimesOfDayTimeStep;
import nl.ixvodex.util.timeseries.TimesOfHourTimeStep;

import org.exolab.castor.types.GMonthDay;
import org.exolab.castor.types.Time;
import org.exolab.castor.util.LocalConfiguration;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.ParserAdapter;
import org.xml.sax.helpers.XMLReaderAdapter;

public final class PiCastorUtils
{
    /**
     * Cached reader adapter that strips xsi:schemaLocation and xmlns attributes; every file,
     * stream and StAX unmarshal goes through getXMLReaderAdapter, which fills this cache.
     */
    private static final ThreadLocalCache<XMLReaderAdapter> XML_READER_ADAPTER_CACHE = new ThreadLocalCache<>();
    /**
     * Cached ParserAdapter used by the private marshal method to turn Castor's SAX1 output into
     * ContentHandler events.
     */
    private static final ThreadLocalCache<ParserAdapter> XML_PARSER_ADAPTER_CACHE = new ThreadLocalCache<>();

    /**
     * Shared calendar for all date/time conversions here, created in GMT with Locale.US; every
     * user sets the time zone before reading or writing fields, so no zone from an earlier call
     * carries over.
     */
    private static final ThreadLocalCache<FastGregorianCalendar> CALENDARS_THREAD_LOCAL = ThreadLocalCache.withInitial(() -> new FastGregorianCalendar(TimeZoneUtils.GMT, Locale.US), calendar -> FastGregorianCalendar.clasz.getShallowMemorySize());

    private PiCastorUtils()
    {
    }

    /**
     * Runs once at class load, so these settings are in place before any static method of this
     * class can marshal or unmarshal.
     */
    static
    {
        XmlUtils.setFactoryProperties();

        // The no-argument ParserAdapter constructor locates its embedded SAX1 parser through this
        // system property, so getXMLParserAdapter depends on it being set first.
        System.setProperty("org.xml.sax.parser", "org.xml.sax.helpers.XMLReaderAdapter");

        // Castor parser and regexp-evaluator settings go into the process-wide LocalConfiguration,
        // so they also apply to Castor use outside this class.
        LocalConfiguration.getInstance().getProperties().setProperty("org.exolab.castor.parser", "");
        LocalConfiguration.getInstance().getProperties().setProperty("org.exolab.castor.regexp",
                "org.exolab.castor.xml.util.AlwaysTrueRegExpEvaluator");
    }

    /**
     * Builds one point per polygon vertex; the resulting multi-point uses the given datum, and the
     * type array filled below is not handed to it.
     */
    public static GeoMultiPoint createFromCastor(final PolygonShapeComplexType polygon, final GeoDatum dataType)
    {
        final int ptCount = polygon.getPtCount();
        double[] mX = new double[ptCount];
        double[] mY = new double[ptCount];
        double[] mZ = new double[ptCount];
        int[] mType = new int[ptCount];

        for (int i = 0; i < ptCount; i++)
        {
            final PolygonPtComplexType pt = polygon.getPt(i);
            mX[i] = pt.getX();
            mY[i] = pt.getY();
            // Z precedence: a polygon-level value overrides every point, else the point's own z,
            // else 0; e.g. a polygon with value 5.0 gives z 5.0 for all points even where a point
            // has z 2.0.
            mZ[i] = polygon.hasValue() ? polygon.getValue() : (pt.hasZ() ? pt.getZ() : 0);
            mType[i] = 0; //currently no knowledge on reading poly files for type information
        }

        return new LargeGeoMultiPoint(dataType, mX, mY, mZ);
    }

    /**
     * Splits an instant into a Castor date and time as seen in the given zone, using the shared
     * calendar.
     */
    public static DateTimeComplexType createPiDateTime(long time, TimeZone timeZone)
    {
        // The argument checks run before the shared calendar is touched, so a rejected time leaves
        // it unchanged.
        Arguments.require.notEqualsMinMax(time).roundedToWholeSeconds(time);

        Calendar calendar = CALENDARS_THREAD_LOCAL.get();
        calendar.setTimeZone(timeZone);
        // Setting the instant after the zone makes the calendar fields below reflect local time in
        // timeZone.
        calendar.setTimeInMillis(time);
        DateTimeComplexType piDateTime = new DateTimeComplexType();
        piDateTime.setDate(getCastorDate(calendar));
        piDateTime.setTime(getCastorTime(calendar));
        return piDateTime;
    }

    /**
     * Turns a unit plus optional start and end counts into a millisecond window; e.g. unit hour,
     * start "-2", end "3" gives -7200000 to 10800000.
     */
    public static RelativePeriod createRelativePeriodFromCastor(RelativePeriodComplexType relativePeriod)
            throws ValidationException
    {
        // The unit string must name a known TimeUnit; an unknown name is a validation error, not a
        // null result.
        TimeUnit unit = TimeUnit.get(relativePeriod.getUnit());
        if (unit == null)
            throw new ValidationException("TimeUnit " + relativePeriod.getUnit() + " does not exist:");
        long start;
        // A missing start leaves the window open on the left (Long.MIN_VALUE); the default 1
        // passed to parseInt is never used because null is ruled out here.
        if (relativePeriod.getStart() != null)
            start = parseInt(relativePeriod.getStart(), 1, "start") * unit.getMillis();
        else
            start = Long.MIN_VALUE;
        long end;
        if (relativePeriod.getEnd() != null)
            end = parseInt(relativePeriod.getEnd(), 1, "end") * unit.getMillis();
        else
            end = Long.MAX_VALUE;
        // An inverted window is rejected; equal start and end are accepted.
        if (end < start)
            throw new ValidationException("Start time < end time in xml for relative period:");
        return new RelativePeriod(start, end);
    }

    /**
     * Returns defaultVal for null, otherwise the parsed integer; a malformed value becomes a
     * ValidationException that names the property, so callers see one checked exception type.
     */
    public static int parseInt(String val, final int defaultVal, String property) throws ValidationException
    {
        if (val == null)
            return defaultVal;
        try
        {
            return TextUtils.parseInt(val);
        }
        catch (NumberFormatException ex)
        {
            throw new ValidationException("Property value ($) " + val + " should be integer for " + property);
        }
    }

    /**
     * Maps a datum to the Castor enum by matching the datum's name against the enum's values.
     */
    public static GeoDatumEnumStringType getPiGeoDatumCastorObject(GeoDatum geoDatum)
    {
        return GeoDatumEnumStringType.valueOf(geoDatum.getName());
    }

    /**
     * Chooses the PI encoding of a time step, trying the branches in order: fixed-millisecond
     * steps, complex equidistant steps, times-of-day (1.18+), times-of-hour (1.24+), and otherwise
     * "nonequidistant".
     */
    public static TimeStepComplexType getPiTimeStepCastorObject(TimeStep timeStep, TimeZone timeZone, PiVersion piVersion)
    {
        TimeStepComplexType piTimeStep = new TimeStepComplexType();
        // Fixed steps are written as a unit plus multiplier; e.g. if getLargestUnit returns HOUR
        // for a 3-hour step, the multiplier is 10800000 / 3600000 = 3. A multiplier of 1 is left
        // unset.
        if (timeStep.isEquidistantMillis())
        {
            final TimeUnit timeUnit = TimeUnit.getLargestUnit(timeStep.getStepMillis(), TimeUnit.HOUR);
            piTimeStep.setUnit(TimeStepUnitEnumStringType.valueOf(timeUnit.getName()));
            int multiplier = (int) (timeStep.getStepMillis() / timeUnit.getMillis());
            if (multiplier != 1)
                piTimeStep.setMultiplier(multiplier);
        }
        else if (timeStep instanceof ComplexEquidistantTimeStep  && timeZone.equals(timeStep.getTimeZone()))
        {
            TimeSpan timeSpan = ((ComplexEquidistantTimeStep) timeStep).getSpan();
            piTimeStep.setUnit(TimeStepUnitEnumStringType.valueOf(timeSpan.getTimeUnit().getName()));
            final int multiplier = timeSpan.getMultiplier();
            if (multiplier != 1)
                piTimeStep.setMultiplier(multiplier);
        }
        else if (piVersion.ordinal() >= PiVersion.VERSION_1_18.ordinal()
                && timeStep instanceof TimesOfDayTimeStep
                && timeStep.getTimeZone().getRawOffset() == timeZone.getRawOffset())
        {
            piTimeStep.setTimes(getTimesOfDayString((TimesOfDayTimeStep) timeStep));
        }
        else if (piVersion.ordinal() >= PiVersion.VERSION_1_18.ordinal()
                && timeStep instanceof TimesOfDayDaylightSavingTimeStep
                && timeStep.getTimeZone().equals(timeZone))
            piTimeStep.setTimes(getTimesOfDayString((TimesOfDayDaylightSavingTimeStep) timeStep));
        else if(piVersion.ordinal() >= PiVersion.VERSION_1_24.ordinal() && timeStep instanceof TimesOfHourTimeStep)
        {
            piTimeStep.setMinutes(getTimesOfHourString((TimesOfHourTimeStep) timeStep));
        }
        else
        {
            // Fallback for anything not representable in this PI version or zone, e.g. a
            // times-of-day step when piVersion is below 1.18; readers then get an
            // IrregularTimeStep.
            piTimeStep.setUnit(TimeStepUnitEnumStringType.NONEQUIDISTANT);
        }

        return piTimeStep;
    }

    /**
     * Converts a PI date-time to epoch millis, using missingTime as the zone; a missing time part
     * is read as midnight by setFieldsCalendar.
     */
    public static long getDateTime(DateTimeComplexType dateTime, TimeZone missingTime)
    {
        Arguments.require.notNull(dateTime).notNull(missingTime);
        return getDateTime(dateTime.getDate(), dateTime.getTime(), missingTime);
    }

    /**
     * Reads a PI time step. NONEQUIDISTANT, a times list and a minutes list are checked first, and
     * each one overrides the unit.
     */
    public static TimeStep createTimeStepFromPiCastorAndStartTime(TimeStepComplexType piTimeStep,
                                                                  long readStartTime,
                                                                  TimeZone timeZone) throws ValidationException
    {
        Arguments.require.notNull(piTimeStep);
        if (piTimeStep.getUnit() == TimeStepUnitEnumStringType.NONEQUIDISTANT)
            return IrregularTimeStep.INSTANCE;

        if (piTimeStep.getTimes() != null)
            return createTimesOfDayTimeStep(piTimeStep.getTimes(), timeZone);

        if (piTimeStep.getMinutes() != null)
            return createTimesOfHourTimeStep(piTimeStep.getMinutes());

        String stepName = piTimeStep.getUnit().toString();
        TimeUnit timeUnit = TimeUnit.get(stepName);
        if (timeUnit == null)
            throw new ValidationException("None existing time unit specified;" + stepName);

        // Units whose getMillis is not Long.MIN_VALUE become simple fixed-millisecond steps
        // aligned to readStartTime; the rest are built from a TimeSpan below.
        if (timeUnit.getMillis() != Long.MIN_VALUE)
        {
            long interval = timeUnit.getMillis();
            // Divider is applied before multiplier using integer division; e.g. hour with divider
            // 4 and multiplier 2 gives 3600000 / 4 * 2 = 1800000, while a divider of 7 truncates
            // to 514285 before doubling.
            if (piTimeStep.hasDivider())
                interval /= piTimeStep.getDivider();
            if (piTimeStep.hasMultiplier())
                interval *= (long) piTimeStep.getMultiplier();
            return SimpleEquidistantTimeStep.getInstanceFromStepMillisAndStartTime(interval, readStartTime);
        }
        else if (piTimeStep.getDivider() != 1)
        {
            // For TimeSpan-based units any divider other than 1 is rejected, since the span has no
            // fractional form.
            throw new ValidationException("Time step divider not supported for " + stepName);
        }

        // getMultiplier is read whether or not a multiplier was present in the XML.
        TimeSpan timeSpan = TimeSpan.getInstance(timeUnit, piTimeStep.getMultiplier());
        TimeStep timeStep = TimeStepUtils.createEquidistant(timeSpan, TimeZoneUtils.GMT);
        // The span-based step is built in GMT first; if readStartTime is not on it, the step is
        // rebuilt in a zone from the negated offset so that readStartTime becomes valid. E.g. a
        // start at 06:00 GMT whose nearest step time is 00:00 gives a shift of 21600000 and
        // getTimeZone(-21600000).
        if (!timeStep.isValidTime(readStartTime))
        {
            long shiftMillis = readStartTime - timeStep.nearestTime(readStartTime);
            // a shift of more than half a day is not accepted
            if (Math.abs(shiftMillis) > 43200000L)
                throw new IllegalArgumentException(new Date(readStartTime) + " is not a valid time for time step " + timeSpan);
            timeStep = TimeStepUtils.createEquidistant(timeSpan, TimeZoneUtils.getTimeZone(-shiftMillis));
        }
        return timeStep;
    }

    /**
     * Splits the calendar year into century and two-digit year, e.g. 2024 gives century 20, year
     * 24; setDateFieldsCalendar reverses this.
     */
    public static org.exolab.castor.types.Date getCastorDate(Calendar calendar)
    {
        Arguments.require.notNull(calendar);
        org.exolab.castor.types.Date date = new org.exolab.castor.types.Date();
        int year = calendar.get(Calendar.YEAR);
        date.setCentury((short) (year / 100));
        date.setYear((short) (year % 100));
        // Calendar months are zero-based and Castor months one-based, so January (0) is written as
        // 1.
        date.setMonth((short) (calendar.get(Calendar.MONTH) + 1));
        date.setDay((short) calendar.get(Calendar.DAY_OF_MONTH));
        return date;
    }

    /**
     * Copies local hour, minute, second and millisecond from the calendar in its current zone; the
     * caller must have set the zone and instant first.
     */
    public static Time getCastorTime(Calendar calendar)
    {
        Arguments.require.notNull(calendar);
        Time time = new Time();
        time.setHour((short) calendar.get(Calendar.HOUR_OF_DAY));
        time.setMinute((short) calendar.get(Calendar.MINUTE));
        time.setSecond((short) calendar.get(Calendar.SECOND));
        time.setMilliSecond((short) calendar.get(Calendar.MILLISECOND));
        return time;
    }

    /**
     * Inverse of createPiDateTime: sets the zone first, then all seven date and time fields, on
     * the shared calendar, so no field from an earlier call survives into the result.
     */
    public static long getDateTime(org.exolab.castor.types.Date date, Time time, TimeZone timeZone)
    {
        Calendar cal = CALENDARS_THREAD_LOCAL.get();
        cal.setTimeZone(timeZone);
        setFieldsCalendar(cal, date, time);
        return cal.getTimeInMillis();
    }

    /**
     * A null time means midnight; all four time fields are set explicitly because the shared
     * calendar still holds the previous call's values.
     */
    public static void setFieldsCalendar(Calendar calendar, org.exolab.castor.types.Date date, Time time)
    {
        setDateFieldsCalendar(calendar, date);
        if (time == null)
        {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        else
            setTimeFieldsCalendar(calendar, time);
    }

    public static void setDateFieldsCalendar(Calendar calendar, org.exolab.castor.types.Date date)
    {
        // Rebuilds the full year as century * 100 + year, e.g. century 20 and year 24 give 2024.
        calendar.set(Calendar.YEAR, date.getCentury() * 100 + (int) date.getYear());
        // MonthOfYear is 1-based, Calendar's zero-based, this difference is handled here
        calendar.set(Calendar.MONTH, date.getMonth() - 1);
        calendar.set(Calendar.DAY_OF_MONTH, date.getDay());
    }

    /**
     * Sets local time fields only; the calendar's zone decides which instant they mean.
     */
    public static void setTimeFieldsCalendar(Calendar calendar, Time time)
    {
        calendar.set(Calendar.HOUR_OF_DAY, time.getHour());
        calendar.set(Calendar.MINUTE, time.getMinute());
        calendar.set(Calendar.SECOND, time.getSeconds());
        calendar.set(Calendar.MILLISECOND, time.getMilli());
    }

    /**
     * Wraps a single instant as a "valid before" condition; see
     * createValidAfterOrBeforePeriodConditionComplexType.
     */
    public static PeriodConditionComplexType createValidBeforePeriodConditionComplexType(long time, TimeZone timeZone)
    {
        return createValidAfterOrBeforePeriodConditionComplexType(time, timeZone, true);
    }

    /**
     * Wraps a single instant as a "valid after" condition.
     */
    public static PeriodConditionComplexType createValidAfterPeriodConditionComplexType(long time, TimeZone timeZone)
    {
        return createValidAfterOrBeforePeriodConditionComplexType(time, timeZone, false);
    }

    /**
     * Builds a fixed start/end period condition; both ends pass through createPiDateTime, so they
     * get the same argument checks and are written in timeZone, whose offset is also stored as a
     * double on the condition.
     */
    public static PeriodConditionComplexType createPeriodConditionComplexType(long startTime, long endTime, TimeZone timeZone)
    {
        Arguments.require.notNull(timeZone);
        PeriodConditionComplexType periodConditionComplexType = new PeriodConditionComplexType();
        periodConditionComplexType.setTimeZone(TimeZoneUtils.getTimeZoneAsDouble(timeZone));
        PeriodConditionComplexTypeChoice periodConditionComplexTypeChoice = new PeriodConditionComplexTypeChoice();
        PeriodConditionComplexTypeChoiceSequence periodConditionComplexTypeChoiceSequence = new PeriodConditionComplexTypeChoiceSequence();
        periodConditionComplexTypeChoiceSequence.setStartDate(createPiDateTime(startTime, timeZone));
        periodConditionComplexTypeChoiceSequence.setEndDate(createPiDateTime(endTime, timeZone));
        periodConditionComplexTypeChoice.setPeriodConditionComplexTypeChoiceSequence(periodConditionComplexTypeChoiceSequence);
        periodConditionComplexType.setPeriodConditionComplexTypeChoice(periodConditionComplexTypeChoice);
        return periodConditionComplexType;
    }

    /**
     * Builds a yearly recurring condition from month/day pairs, using the second sequence of the
     * choice instead of the date-time one; no ordering of start and end is checked here.
     */
    public static PeriodConditionComplexType createSeasonalPeriodConditionComplexType(TimeZone timeZone, int month, int day,
                                                                                     int monthOfLastTimeStepInSeason,
                                                                                     int dayOfLastTimeStepInSeason)
    {
        Arguments.require.notNull(timeZone);
        PeriodConditionComplexType periodConditionComplexType = new PeriodConditionComplexType();
        periodConditionComplexType.setTimeZone(TimeZoneUtils.getTimeZoneAsDouble(timeZone));
        PeriodConditionComplexTypeChoice periodConditionComplexTypeChoice = new PeriodConditionComplexTypeChoice();
        PeriodConditionComplexTypeChoiceSequence2 periodConditionComplexTypeChoiceSequence2 = new PeriodConditionComplexTypeChoiceSequence2();
        GMonthDay startGMonthDay = new GMonthDay(month, day);
        GMonthDay endGMonthDay = new GMonthDay(monthOfLastTimeStepInSeason, dayOfLastTimeStepInSeason);
        periodConditionComplexTypeChoiceSequence2.setStartMonthDay(startGMonthDay);
        periodConditionComplexTypeChoiceSequence2.setEndMonthDay(endGMonthDay);
        periodConditionComplexTypeChoice.setPeriodConditionComplexTypeChoiceSequence2(periodConditionComplexTypeChoiceSequence2);
        periodConditionComplexType.setPeriodConditionComplexTypeChoice(periodConditionComplexTypeChoice);
        return periodConditionComplexType;
    }

    /**
     * Shared body for the valid-before and valid-after conditions; the flag sets exactly one of
     * the two choice fields, and the zone is stored as a double next to it.
     */
    private static PeriodConditionComplexType createValidAfterOrBeforePeriodConditionComplexType(long time,
                                                                                                TimeZone timeZone, boolean createValidBefore)
    {
        Arguments.require.notNull(timeZone);
        PeriodConditionComplexType periodConditionComplexType = new PeriodConditionComplexType();
        periodConditionComplexType.setTimeZone(TimeZoneUtils.getTimeZoneAsDouble(timeZone));
        PeriodConditionComplexTypeChoice periodConditionComplexTypeChoice = new PeriodConditionComplexTypeChoice();
        DateTimeComplexType dateTime = createPiDateTime(time, timeZone);
        if (createValidBefore)
            periodConditionComplexTypeChoice.setValidBeforeDate(dateTime);
        else
            periodConditionComplexTypeChoice.setValidAfterDate(dateTime);
        periodConditionComplexType.setPeriodConditionComplexTypeChoice(periodConditionComplexTypeChoice);
        return periodConditionComplexType;
    }

    /**
     * Reads PI properties into a Properties built with the given virtual file name; a null input
     * still yields an empty Properties carrying that name.
     */
    public static Properties createPropertiesFromCastor(PropertiesComplexType piProperties, String fileName)
    {
        final Properties.Builder builder = new Properties.Builder().setVirtualFileName(fileName);
        if (piProperties == null)
            return builder.build();

        builder.ensureCapacity(piProperties.getPropertiesComplexTypeChoiceCount());
        final int count = piProperties.getPropertiesComplexTypeChoiceCount();
        for (int i = 0; i < count; i++)
        {
            PropertiesComplexTypeChoiceItem item = piProperties.getPropertiesComplexTypeChoice(i).getPropertiesComplexTypeChoiceItem();
            FloatPropertyComplexType floatProperty = item.getFloat();
            DoublePropertyComplexType doubleProperty = item.getDouble();
            IntPropertyComplexType intProperty = item.getInt();
            StringPropertyComplexType stringProperty = item.getString();
            BoolPropertyComplexType boolProperty = item.getBool();
            DateTimePropertyComplexType dateTimeProperty = item.getDateTime();
            // When a choice item has several typed values set, the first in the order int, float,
            // double, string, bool wins; a date-time value or an item with none set throws.
            if (intProperty != null)
                builder.addInt(intProperty.getKey(), intProperty.getValue());
            else if (floatProperty != null)
                builder.addFloat(floatProperty.getKey(), floatProperty.getValue());
            else if (doubleProperty != null)
                builder.addDouble(doubleProperty.getKey(), doubleProperty.getValue());
            else if (stringProperty != null)
                builder.addString(stringProperty.getKey(), stringProperty.getValue());
            else if (boolProperty != null)
                builder.addBoolean(boolProperty.getKey(), boolProperty.getValue());
            else if (dateTimeProperty != null)
                throw new RuntimeException("Date time property is not supported");
            else
                throw new RuntimeException("Schema is edited without updating the source code");
        }
        return builder.build();
    }

    /**
     * Converts with keys unchanged.
     */
    public static PropertiesComplexType createCastorPropertiesFromMap(Properties properties)
    {
        return createCastorProperties(properties, Function.identity());
    }

    /**
     * Writes one choice per property, in index order, applying keyMapping to each key; null and
     * empty inputs both give null, so an empty Properties read back through
     * createPropertiesFromCastor becomes empty again, not null.
     */
    public static PropertiesComplexType createCastorProperties(Properties properties, Function<String, String> keyMapping)
    {
        if (properties == null)
            return null;

        if (properties.isEmpty())
            return null;

        PropertiesComplexType piProperties = new PropertiesComplexType();
        final int size = properties.size();
        for (int i = 0; i < size; i++)
        {
            PropertiesComplexTypeChoiceItem item = new PropertiesComplexTypeChoiceItem();

            String key = keyMapping.apply(properties.getKey(i));
            PropertyType type = properties.getType(i);
            // DATE_TIME cannot be written in this form and throws, matching the reader, which also
            // rejects date-time properties.
            switch (type)
            {
                case FLOAT:
                    FloatPropertyComplexType floatProperty = new FloatPropertyComplexType();
                    floatProperty.setKey(key);
                    floatProperty.setValue(properties.getFloat(i));
                    item.setFloat(floatProperty);
                    break;
                case DOUBLE:
                    DoublePropertyComplexType doubleProperty = new DoublePropertyComplexType();
                    doubleProperty.setKey(key);
                    doubleProperty.setValue(properties.getDouble(i));
                    item.setDouble(doubleProperty);
                    break;
                case INT:
                    IntPropertyComplexType intProperty = new IntPropertyComplexType();
                    intProperty.setKey(key);
                    intProperty.setValue(properties.getInt(i));
                    item.setInt(intProperty);
                    break;
                case STRING:
                    StringPropertyComplexType stringProperty = new StringPropertyComplexType();
                    stringProperty.setKey(key);
                    stringProperty.setValue(properties.getString(i));
                    item.setString(stringProperty);
                    break;
                case BOOLEAN:
                    BoolPropertyComplexType boolProperty = new BoolPropertyComplexType();
                    boolProperty.setKey(key);
                    boolProperty.setValue(properties.getBool(i));
                    item.setBool(boolProperty);
                    break;
                case DATE_TIME:
                    throw new UnsupportedOperationException("date time property");
                default:
                    throw new IllegalArgumentException("switch missing");
            }
            PropertiesComplexTypeChoice itemChoice = new PropertiesComplexTypeChoice();
            itemChoice.setPropertiesComplexTypeChoiceItem(item);
            piProperties.addPropertiesComplexTypeChoice(itemChoice);
        }
        return piProperties;
    }

    /**
     * Parses a file through the cached reader adapter into a Castor object of castorClass; the
     * input stream is closed by try-with-resources even on failure.
     */
    public static <T> T unmarshal(File file, Class<T> castorClass) throws IOException
    {
        UnmarshalHandler unmarshalHandler = new Unmarshaller(castorClass).createHandler();
        try
        {
            XMLReaderAdapter reader = getXMLReaderAdapter();
            // The adapter is reused, so its document handler must be replaced on every call;
            // otherwise events would reach the previous call's handler.
            reader.setDocumentHandler(unmarshalHandler);
            try (BufferedInputStream bufferedInputStream = PiUtils.newInputStream(file))
            {
                XmlUtils.parse(bufferedInputStream, file.getPath(), reader);
            }
            return (T) unmarshalHandler.getObject();
        }
        catch (IOException ioException)
        {
            throw ioException;
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Same flow as the file variant, but the caller owns the stream and it is not closed here;
     * sourceName is used for parse messages and error text.
     */
    public static <T> T unmarshal(InputStream inputStream, String sourceName, Class<T> castorClass) throws IOException {
        UnmarshalHandler unmarshalHandler = new Unmarshaller(castorClass).createHandler();
        try
        {
            XMLReaderAdapter reader = getXMLReaderAdapter();
            reader.setDocumentHandler(unmarshalHandler);
            XmlUtils.parse(inputStream, sourceName, reader);
            return (T) unmarshalHandler.getObject();
        }
        catch (SAXException e)
        {
            // A SAXException caused by a Castor ValidationException is reported as a schema
            // violation; other failures append sourceName to the message.
            if (e.getCause() instanceof ValidationException)
                throw new IOException(sourceName + " is not valid according to xsd\n" + e.getMessage(), e);
            throw new IOException(e.getMessage() + "\n" + sourceName, e);
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage() + "\n" + sourceName, e);
        }
    }

    /**
     * Returns the cached adapter if present; otherwise it creates one whose startElement drops
     * xsi:schemaLocation and xmlns attributes before Castor sees them.
     */
    private static XMLReaderAdapter getXMLReaderAdapter() throws SAXException
    {
        XMLReaderAdapter xmlReaderAdapter = XML_READER_ADAPTER_CACHE.get();
        if (xmlReaderAdapter != null)
            return xmlReaderAdapter;
        final AttributesImpl cleanedUpAttributes = new AttributesImpl();
        xmlReaderAdapter = new XMLReaderAdapter()
        {
            // strips xsi:schemaLocation and xmlns attributes before passing the element on
            public void startElement(String URI, String localName, String qName, Attributes attrs) throws SAXException
            {
                // Fast path: elements without those attributes are forwarded with the original
                // Attributes and no copying.
                if (!containsSchemaLocation(attrs))
                {
                    super.startElement(URI, localName, qName, attrs);
                    return;
                }
                // The one AttributesImpl is reused for every element this adapter handles, so it
                // is cleared before refilling and is only valid during the startElement call.
                cleanedUpAttributes.clear();
                final int length = attrs.getLength();
                for (int i = 0; i < length; i++)
                {
                    // Matching is on the exact qualified name, so prefixed declarations such as
                    // xmlns:xsi are kept.
                    if (TextUtils.equals(attrs.getQName(i), "xsi:schemaLocation")
                            || TextUtils.equals(attrs.getQName(i), "xmlns"))
                        continue;
                    cleanedUpAttributes.addAttribute(attrs.getURI(i), attrs.getLocalName(i), attrs.getQName(i), attrs.getType(i), attrs.getValue(i));
                }
                super.startElement(URI, localName, qName, cleanedUpAttributes);
            }
        };
        XML_READER_ADAPTER_CACHE.set(xmlReaderAdapter, 12);
        return xmlReaderAdapter;
    }

    /**
     * Must test the same two qualified names as the filter loop in startElement; otherwise
     * elements would be copied for nothing or forwarded unfiltered.
     */
    private static boolean containsSchemaLocation(Attributes attrs)
    {
        final int length = attrs.getLength();
        for (int i = 0; i < length; i++)
        {
            if (TextUtils.equals(attrs.getQName(i), "xsi:schemaLocation")
                    || TextUtils.equals(attrs.getQName(i), "xmlns"))
                return true;
        }
        return false;
    }

    /**
     * Returns the cached ParserAdapter or creates one; its embedded parser comes from the
     * org.xml.sax.parser property set in the static block.
     */
    public static ParserAdapter getXMLParserAdapter() throws SAXException
    {
        ParserAdapter parserAdapter = XML_PARSER_ADAPTER_CACHE.get();
        if (parserAdapter != null)
            return parserAdapter;
        parserAdapter = new ParserAdapter();
        XML_PARSER_ADAPTER_CACHE.set(parserAdapter, 12);
        return parserAdapter;
    }

    /**
     * Wraps the string in a StringReader; debugName only labels the source in errors.
     */
    public static <T> T unmarshal(String xml, String debugName, Class<T> castorClass) throws IOException
    {
        return unmarshal(new StringReader(xml), debugName, castorClass);
    }

    /**
     * Uses a fresh Castor Unmarshaller instead of the cached reader adapter, so schema attributes
     * are not stripped on this path.
     */
    public static <T> T unmarshal(Reader reader, String debugName, Class<T> castorClass) throws IOException
    {
        try
        {
            try
            {
                InputSource source = new InputSource(reader);
                // The system id lets parser messages name the source.
                source.setSystemId(debugName);
                return (T) new Unmarshaller(castorClass).unmarshal(source);
            }
            finally
            {
                // The reader is closed in finally, so the caller's Reader is closed on success and
                // on failure alike.
                reader.close();
            }
        }
        catch (Exception ex)
        {
            throw new IOException("Error unmarshalling " + debugName + " " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * StAX variant of the SAX unmarshal: XmlUtils.parse replays the stream reader's events into
     * the cached adapter; every failure is wrapped without the path in the message.
     */
    public static <T> T unmarshal(XMLStreamReader xmlStreamReader, String path, Class<T> castorClass) throws IOException
    {
        UnmarshalHandler unmarshalHandler = new Unmarshaller(castorClass).createHandler();
        try
        {
            XMLReaderAdapter reader = getXMLReaderAdapter();
            reader.setDocumentHandler(unmarshalHandler);
            XmlUtils.parse(xmlStreamReader, path, reader);
            return (T) unmarshalHandler.getObject();
        }
        catch(Exception e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Creates the file's output stream and an XML stream writer over it; closing the writer
     * through try-with-resources ends the output, and any failure names the file.
     */
    public static void marshal(File file, Object castorClass, String elementName, String schemaFileName) throws IOException
    {
        try (AutoCloseableXMLStreamWriter writer = XmlUtils.createStreamWriter(PiUtils.newOutputStream(file), file.getPath()))
        {
            marshal(writer, file.getPath(), castorClass, elementName, schemaFileName);
        }
        catch (Exception ex)
        {
            throw new IOException("Can not write " + file + " " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Closes both the stream writer and the caller's Writer (stream writer first, as resources
     * close in reverse order), so out cannot be written to after this returns.
     */
    public static void marshal(Writer out, String name, Object castorClass, String elementName, String schemaFileName) throws IOException
    {
        try (Writer writer = out; AutoCloseableXMLStreamWriter sw = XmlUtils.createStreamWriter(out, name))
        {
            marshal(sw, name, castorClass, elementName, schemaFileName);
        }
        catch (Exception ex)
        {
            throw new IOException("Can not write " + name + " " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Marshals through an empty-element detecting wrapper, then closes STAXWriter; the close is
     * skipped when marshalling throws.
     */
    public static void marshal(XMLStreamWriter STAXWriter, String name, Object castorClass, String elementName, String schemaFileName) throws IOException
    {
        try
        {
            marshal(castorClass, elementName, schemaFileName, XmlUtils.createAutoEmptyElementDetector(STAXWriter, null));
            STAXWriter.close();
        }
        catch (Exception ex)
        {
            throw new IOException("Can not write " + name + " " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Castor writes SAX1 events to the ParserAdapter, which forwards them as SAX2 events to a
     * ContentHandler backed by the stream writer. The content handler is reset on each call
     * because the adapter is cached.
     */
    private static void marshal(Object castorClass, String elementName, String schemaFileName, XMLStreamWriter writer) throws org.xml.sax.SAXException, MarshalException, ValidationException {
        ContentHandler handler = XmlUtils.asContentHandler(writer);
        ParserAdapter parser = getXMLParserAdapter();
        parser.setContentHandler(handler);
        Marshaller marshaller = new Marshaller(parser);
        // Validation is switched off, so objects are written as they are, without Castor checking
        // them; the schema location comes from PiSchemaLocations for schemaFileName.
        marshaller.setValidation(false);
        marshaller.setRootElement(elementName);
        final String schemaLocation = PiSchemaLocations.get(schemaFileName);
        marshaller.setSchemaLocation(schemaLocation);

        marshaller.marshal(castorClass);
    }

    /**
     * Marshals one object to a String; elementName serves both as the root element and as the name
     * in error messages, and closing the StringWriter does not discard its content.
     */
    public static String getXmlText(Object castorObject, String elementName, String schemaName) throws IOException
    {
        try
        {
            StringWriter xmlWriter = new StringWriter(100);
            marshal(xmlWriter, elementName, castorObject, elementName, schemaName);
            return xmlWriter.toString();
        }
        catch (IOException ex)
        {
            throw new IOException("Error marshalling element " + elementName + " from schema " + schemaName + ":  " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Parses a string into castorClass with a fresh Unmarshaller; the result is cast unchecked to
     * whatever T the caller expects.
     */
    static public <T> T createCastorFromXmlText(String xmlText, Class<?> castorClass) throws IOException
    {
        try
        {
            InputSource inputSourcePar = new InputSource(new StringReader(xmlText));
            return (T) new Unmarshaller(castorClass).unmarshal(inputSourcePar);
        }
        catch (Exception ex)
        {
            throw new IOException("Error unmarshalling class " + castorClass.getName() + ":  " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Zones without daylight saving are written as a numeric hour offset; zones with daylight
     * saving must have an ID matching one of the enum's values, otherwise an IOException is
     * thrown.
     */
    public static TimeZoneChoice createTimeZoneChoice(TimeZone timeZone) throws IOException
    {
        TimeZoneChoice timeZoneFilterChoice = new TimeZoneChoice();
        if (!timeZone.useDaylightTime())
        {
            timeZoneFilterChoice.setTimeZone(TimeZoneUtils.getTimeZoneOffsetHours(timeZone));
        }
        else
        {
            DaylightSavingObservedTimeZoneEnumStringType daylightSavingObservingTimeZone;
            try
            {
                daylightSavingObservingTimeZone = DaylightSavingObservedTimeZoneEnumStringType.valueOf(timeZone.getID());
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException("Unknown daylight saving observing time zone " + timeZone.getID(), e);
            }
            timeZoneFilterChoice.setDaylightSavingObservingTimeZone(daylightSavingObservingTimeZone);
        }
        return timeZoneFilterChoice;
    }

    /**
     * Inverse of createTimeZoneChoice: null gives defaultTimeZone, a missing enum gives a
     * fixed-offset zone from the double, and an enum value must parse to a zone that uses daylight
     * time.
     */
    public static TimeZone getTimeZone(TimeZoneChoice piTimeZoneChoice, TimeZone defaultTimeZone)
    {
        if (piTimeZoneChoice == null)
            return defaultTimeZone;
        DaylightSavingObservedTimeZoneEnumStringType daylightSavingObservingTimeZone = piTimeZoneChoice.getDaylightSavingObservingTimeZone();
        if (daylightSavingObservingTimeZone == null)
        {
            double timeZoneAsDouble = piTimeZoneChoice.getTimeZone();
            return TimeZoneUtils.createTimeZoneFromDouble(timeZoneAsDouble);
        }
        TimeZone timeZone = TimeZoneUtils.tryParseTimeZone(daylightSavingObservingTimeZone.toString());
        if (timeZone == null || !timeZone.useDaylightTime())
            throw new RuntimeException("pi_sharedTypes.xsd schema corrupt. Unknown daylightSavingObservingTimeZone " + daylightSavingObservingTimeZone);
        return timeZone;
    }

    /**
     * A missing zone string means GMT; parse errors become ValidationException so schema readers
     * see one exception type.
     */
    public static TimeZone createTimeZoneFromCastor(String timeZoneAsString) throws ValidationException
    {
        if (timeZoneAsString == null)
            return TimeZoneUtils.GMT;
        try
        {
            return TimeZoneUtils.parseTimeZone(timeZoneAsString);
        }
        catch (ParseException e)
        {
            throw new ValidationException(e.getMessage(), e);
        }
    }

    /**
     * Parses space-separated times of day into milliseconds since midnight; the modulo folds 24:00
     * to 0.
     */
    public static TimeStep createTimesOfDayTimeStep(String times, TimeZone timeZone) throws ValidationException
    {
        String[] timeValues = TextUtils.split(times, ' ');
        int[] timesOfDay = new int[timeValues.length];
        for (int i = 0; i < timesOfDay.length; i++)
            timesOfDay[i] = (int) (parseTime(timeValues[i]) % TimeUnit.DAY_MILLIS);

        // For zones without daylight saving, exceptions from createTimesOfDay propagate unchanged;
        // only zones that use daylight time get them wrapped as ValidationException.
        if (!timeZone.useDaylightTime())
            return TimeStepUtils.createTimesOfDay(timesOfDay, timeZone);

        try
        {
            return TimeStepUtils.createTimesOfDay(timesOfDay, timeZone);
        }
        catch (Exception e)
        {
            throw new ValidationException("Invalid times  " + times + " " + e.getMessage());
        }
    }

    /**
     * Accepts "HH:MM" or "HH:MM:SS" by fixed character positions and returns milliseconds, e.g.
     * "06:30" gives 1000 * (3600 * 6 + 60 * 30) = 23400000; shorter strings or non-digits throw
     * unchecked exceptions.
     */
    public static int parseTime(String value)
    {
        return (int) (1000 * (
                3600L * Integer.parseInt(value.substring(0, 2)) +
                        60 * Integer.parseInt(value.substring(3, 5)) +
                        (value.length() == 8 ? Integer.parseInt(value.substring(6, 8)) : 0)));
    }

    /**
     * Parses space-separated minutes within the hour, e.g. "15 45" gives 900000 and 2700000 ms.
     */
    public static TimeStep createTimesOfHourTimeStep(String times) throws ValidationException {
        String[] timeValues = TextUtils.split(times, ' ');
        int[] timesOfHour = new int[timeValues.length];
        for (int i = 0; i < timesOfHour.length; i++)
            timesOfHour[i] = (int) (Integer.parseInt(timeValues[i]) * TimeUnit.MINUTE_MILLIS);
        return TimeStepUtils.createTimesOfHour(timesOfHour);
    }

    /**
     * Writes the times as space-separated "HH:MM"; seconds are dropped, so "06:30:15" read by
     * parseTime is written back as "06:30".
     */
    public static String getTimesOfDayString(TimesOfDayDaylightSavingTimeStep timeStep)
    {
        StringBuilder sb = new StringBuilder(16);
        int n = timeStep.getTimesOfDayCount();
        for (int i = 0; i < n; i++)
        {
            if (i > 0)
                sb.append(' ');
            appendTime(sb, timeStep.getTimeOfDay(i));
        }
        return sb.toString();
    }

    /**
     * Same format as the daylight-saving overload, for plain times-of-day steps.
     */
    public static String getTimesOfDayString(TimesOfDayTimeStep timeStep)
    {
        StringBuilder sb = new StringBuilder(16);
        int n = timeStep.getTimesOfDayCount();
        for (int i = 0; i < n; i++)
        {
            if (i > 0)
                sb.append(' ');
            appendTime(sb, timeStep.getTimeOfDay(i));
        }
        return sb.toString();
    }

    /**
     * Converts milliseconds to zero-padded hours and minutes, e.g. 23400000 gives 390 minutes,
     * written as "06:30"; leftover seconds and milliseconds are truncated.
     */
    private static void appendTime(StringBuilder sb, int time)
    {
        int minutes = (time / 60000);
        sb.append(TextUtils.padLeft(Integer.toString(minutes / 60), 2, '0'));
        sb.append(':');
        sb.append(TextUtils.padLeft(Integer.toString(minutes % 60), 2, '0'));
    }

    /**
     * Writes the minute offsets as space-separated two-digit numbers, the form
     * createTimesOfHourTimeStep reads back.
     */
    public static String getTimesOfHourString(TimesOfHourTimeStep timeStep) {
        StringBuilder sb = new StringBuilder(16);
        int n = timeStep.getTimesOfHourCount();
        for (int i = 0; i < n; i++)
        {
            if (i > 0)
                sb.append(' ');
            appendMinutes(sb, timeStep.getTimeOfHour(i));
        }
        return sb.toString();
    }

    /**
     * Converts milliseconds to whole minutes and zero-pads to two digits, e.g. 2700000 gives "45"
     * and 300000 gives "05".
     */
    private static void appendMinutes(StringBuilder sb, int time)
    {
        sb.append(TextUtils.padLeft(Integer.toString((int) (time / TimeUnit.MINUTE_MILLIS)), 2, '0'));
    }
}
