/*
 * Declares a read-only cursor over time series content: a caller picks a series with
 * setTimeSeriesIndex and a time step with setContentTimeIndex, then reads the header, value,
 * flags, rating curve data or statistics through argument-less getters whose result depends on
 * that chosen position. Missing-value and unreliable handling are set through their own setters.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.util.TimeZone;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.ratingcurve.RatingCurveEquations;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;
import nl.ixvodex.util.ratingcurve.RatingCurveType;

public interface TimeSeriesContent {

    TimeZone getDefaultTimeZone();

    float getDefaultMissingValue();

    /**
     * Text form of the default missing value; the char argument is the decimal separator to use in
     * the returned string.
     */
    String getDefaultMissingValue(char decimalSeparator);

    void setMissingValue(float newMissingValue);

    void setMissingValue(String newMissingValue);

    void setUnreliablesAsMissings(boolean unreliablesAsMissings);

    void setRequireEnsembleMemberIndices(boolean requireEnsembleMemberIndices);

    int getTimeSeriesCount();

    /**
     * Selects which series later getters read; valid indices are presumably bounded by
     * getTimeSeriesCount.
     */
    void setTimeSeriesIndex(int iSerie);

    Period getContentPeriod();

    int getContentTimeCount();

    /**
     * Moves the time position within the content, against the range reported by
     * getContentTimeCount.
     */
    void setContentTimeIndex(int iTime);

    TimeSeriesHeader getTimeSeriesHeader();

    Period getTimeSeriesPeriod();

    boolean isTimeSeriesEmpty();

    long getTime();

    /**
     * Formatted counterpart of getTime, rendered in the given zone with the given pattern.
     */
    String getTime(TimeZone zone, String pattern);

    boolean isTimeAvailable();

    boolean isValueMissing();

    float getValueResolution();

    float getValue();

    float getMinValue();

    float getMaxValue();

    String getValue(char decimalSeparator);

    String getMinValue(char decimalSeparator);

    String getMaxValue(char decimalSeparator);

    int getDomainAxisValueCount(int iAxis);

    /**
     * Fills a caller-supplied array, which can be sized from getDomainAxisValueCount for the same
     * axis index.
     */
    void readDomainAxisValues(int iAxis, float[] values);

    void readValues(float[] values);

    Geometry getGeometry();

    /**
     * The only reader here that declares IOException.
     */
    void readCoverageValues(float[] values) throws IOException;

    RatingCurveType getRatingCurveType();

    int getRatingCurveTableRowCount();

    /**
     * These table readers fill caller arrays, which can be sized from getRatingCurveTableRowCount.
     */
    void readRatingCurveTableStageValues(float[] values);

    void readRatingCurveTableDischargeValues(float[] values);

    void readRatingCurveTableLogScaleStageOffsetValues(float[] values);

    void readRatingCurveTableFlags(int[] flags);

    float getRatingCurveTableMinStage();

    float getRatingCurveTableMaxStage();

    RatingCurveInterpolationMethod getRatingCurveTableInterpolationMethod();

    RatingCurveEquations getRatingCurveEquations();

    ValueSource getValueSource();

    int getFlag();

    String getFlagName();

    String getFlagSource();

    int getFlagSourceColumnsCount();

    /**
     * getFlagSourceColumnIndex maps a column id back to the index this method accepts.
     */
    String getFlagSourceColumnId(int iColumn);

    int getFlagSourceColumnIndex(String columnId);

    String getColumnFlagSource(int iColumn);

    String getStringFlag();

    Flag getEnumFlag();

    OutOfDetectionRangeFlag getOutOfDetectionRangeFlag();

    State getState();

    String getComment();

    String getUser();

    Properties getProperties();

    String getSampleId();

    long getRangeStartTime();

    long getRangeEndTime();

    String getRangeStartTime(TimeZone zone, String pattern);

    String getRangeEndTime(TimeZone zone, String pattern);

    Statistics getStatistics();

    boolean hasStatistics();

    Product getProduct();

    String getDetectionSymbol();
}
