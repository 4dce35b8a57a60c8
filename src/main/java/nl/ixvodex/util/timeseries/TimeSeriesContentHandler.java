package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.ExternalFloatsReference;
import nl.ixvodex.util.Missings;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.Season;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.ratingcurve.PowerEquation;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;

/**
 * Receives parsed time series content. A parser first sets the header (directly, as a new series
 * or through an alias), then for every time the time, the value(s) and the optional flags,
 * comment, user and properties, and finally calls applyCurrentFields to store them. Fields other
 * than the time and the value keep their value for the following times until they are set again.
 * Missing values are registered before parsing, and values equal to one of them are stored as
 * missing (NaN).
 */
public interface TimeSeriesContentHandler {

    // time zone and missing values

    TimeZone getDefaultTimeZone();

    void clearMissingValues();

    void addMissingValue(float missingValue);

    void addMissingValue(String missingValue);

    /**
     * The range is inclusive on both ends.
     */
    void addMissingValueRange(float minMissingValue, float maxMissingValue);

    // headers

    void createTimeSeriesHeaderAlias(int alias, TimeSeriesHeader header);

    void setTimeSeriesHeader(int alias);

    /**
     * Selects the series of this header; the same header selects the same series again.
     */
    void setTimeSeriesHeader(TimeSeriesHeader header);

    /**
     * Starts a new series for the header, even when a series with an equal header exists.
     */
    void setNewTimeSeriesHeader(TimeSeriesHeader header);

    /**
     * The period the parser expects to read, so the handler can size its buffers once.
     */
    void setEstimatedPeriod(Period period);

    /**
     * Handlers that keep no seasons ignore it; the season's start is also passed as the time.
     */
    default void setRatingCurveSeason(Season season) {
    }

    /**
     * Handlers that keep no validity period per rating curve ignore it; the period's start is also
     * passed as the time.
     */
    default void setRatingCurvePeriod(Period period) {
    }

    // time

    void setTime(long time);

    /**
     * The one-based month, as in a written date.
     */
    void setTime(TimeZone timeZone, int year, int month, int day, int hour, int minute, int second, int millis);

    void setTime(TimeZone timeZone, String pattern, String dateTime);

    void setTime(TimeZone timeZone, String datePattern, String date, String timePattern, String time);

    /**
     * The time with the period the value applies to. Handlers that keep no ranges store the value
     * at the time only.
     */
    default void setTimeAndRange(long time, long startTime, long endTime) {
        setTime(time);
    }

    default void setTimeAndRange(TimeZone timeZone, String date, String time, String startTime, String endTime) {
        throw new UnsupportedOperationException("setTimeAndRange with texts not supported by " + getClass().getSimpleName());
    }

    // rejection tests, so parsers can skip content that will not be stored

    boolean isCurrentTimeSeriesHeaderForAllTimesRejected();

    boolean isCurrentTimeSeriesHeaderForCurrentTimeRejected();

    /**
     * True when the current series holds text instead of numbers. Handlers without text series
     * return false.
     */
    default boolean isCurrentTimeSeriesAlphanumeric() {
        return false;
    }

    /**
     * True when the current series is temporary. Handlers without temporary series return false.
     */
    default boolean isCurrentTimeSeriesTemporary() {
        return false;
    }

    // flags and other fields per value

    void setFlag(int flag);

    void setFlag(String flag);

    void setFlag(Flag flag);

    void setFlagSource(String flagSource);

    /**
     * Handlers without flag source columns have none to clear.
     */
    default void clearFlagSourceColumns() {
    }

    /**
     * Returns the index of the new column.
     */
    default int addFlagSourceColumn(String columnId) {
        throw new UnsupportedOperationException("Flag source columns not supported by " + getClass().getSimpleName());
    }

    default void setColumnFlagSource(int column, String flagSource) {
        throw new UnsupportedOperationException("Flag source columns not supported by " + getClass().getSimpleName());
    }

    void setSampleId(String sampleId);

    /**
     * Content that follows belongs to the named modifier, not to the result series.
     */
    void setModifierName(String modifierName);

    void setOutOfDetectionRangeFlag(OutOfDetectionRangeFlag flag);

    void setState(State state);

    void setComment(String comment);

    void setUser(String user);

    void setProperties(Properties properties);

    void setValueSource(ValueSource valueSource);

    // geometry

    /**
     * The geometry that replaces any geometry the parser reads, or null.
     */
    Geometry getOverrulingGeometry();

    GeoDatum getDefaultGeoDatum();

    void setGeometry(Geometry geometry);

    // values

    void setValueResolution(float valueResolution);

    void setDomainAxesValueResolutions(float... valueResolutions);

    void setValue(float value);

    /**
     * The value as text, with the decimal separator used in it. Blank text is missing.
     */
    void setValue(char decimalSeparator, String value);

    /**
     * The value with the range it lies in. Handlers that keep no ranges store the value only.
     */
    default void setValueAndRange(float value, float minValue, float maxValue) {
        setValue(value);
    }

    default void setValueAndRange(char decimalSeparator, String value, String minValue, String maxValue) {
        setValue(decimalSeparator, value);
    }

    /**
     * The values of a scalar map, in the order of the domain axes.
     */
    void setValues(float[] values);

    default void setValues(char decimalSeparator, String[] values) {
        throw new UnsupportedOperationException("Text values not supported by " + getClass().getSimpleName());
    }

    void setDomainAxesValues(float[]... domainAxesValues);

    /**
     * The grid cell values of a coverage; null is a missing coverage.
     */
    void setCoverageValues(float[] values);

    default void setCoverageValues(ExternalFloatsReference reference, float scaleFactor, float addOffset, Missings missings) {
        throw new UnsupportedOperationException("External coverage values not supported by " + getClass().getSimpleName());
    }

    // rating curves

    void setRatingCurveStageValues(float[] stageValues);

    void setRatingCurveDischargeValues(float[] dischargeValues);

    void setRatingCurveFlags(int[] flags);

    void setRatingCurveMinStageValue(float minStageValue);

    void setRatingCurveMaxStageValue(float maxStageValue);

    void setRatingCurveInterpolationMethod(RatingCurveInterpolationMethod interpolationMethod);

    void setRatingCurveLogScaleStraightLineStageOffsets(float[] stageOffsets);

    default void addRatingCurveEquation(PowerEquation equation) {
        throw new UnsupportedOperationException("Rating curve equations not supported by " + getClass().getSimpleName());
    }

    /**
     * Stores the current value with its fields at the current time in the current series.
     */
    void applyCurrentFields();
}
