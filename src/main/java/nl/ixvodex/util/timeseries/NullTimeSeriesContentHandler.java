/*
 * Acts as a time series content handler that throws away everything it is given. Every void method
 * has an empty body, so headers, times, values, flags, geometry and rating curve data all go
 * nowhere and no call order matters. The query methods return fixed answers: GMT and WGS 1984 as
 * defaults, false for every rejection and series-kind check, -1 for a new flag source column, and
 * null for geometry and save point text. Passing it to code that expects a content handler lets
 * that code run without storing any results.
 */
package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.ExternalFloatsReference;
import nl.ixvodex.util.Missings;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.Season;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;

public class NullTimeSeriesContentHandler implements DeprecatedContentHandlerWithModifiers {
    public NullTimeSeriesContentHandler() {
    }

    /**
     * Returns the fixed GMT zone rather than the host default, so times resolved against this
     * default do not change from one machine to another.
     */
    public TimeZone getDefaultTimeZone() {
        return TimeZoneUtils.GMT;
    }

    public void clearMissingValues() {
    }

    public void addMissingValue(float missingValue) {
    }

    public void addMissingValue(String missingValue) {
    }

    public void addMissingValueRange(float minValue, float maxValue) {
    }

    public void createTimeSeriesHeaderAlias(int alias, TimeSeriesHeader header) {
    }

    public void setTimeSeriesHeader(int alias) {
    }

    public void setRatingCurveSeason(Season season) {
    }

    public void setRatingCurvePeriod(Period period) {
    }

    public void setTimeSeriesHeader(TimeSeriesHeader header) {
    }

    public void setNewTimeSeriesHeader(TimeSeriesHeader header) {
    }

    public void setEstimatedPeriod(Period estimatedPeriod) {
    }

    public void setTime(long time) {
    }

    public void setTimeAndRange(long time, long startTime, long endTime) {
    }

    public void setTime(TimeZone timeZone, int year, int month, int day, int hours, int minutes, int seconds, int milliSeconds) {
    }

    public void setTime(TimeZone timeZone, String date, String time) {
    }

    public void setTimeAndRange(TimeZone timeZone, String date, String time, String startTime, String endTime) {
    }

    public void setTime(TimeZone timeZone, String startDate, String startTime, String endDate, String endTime) {
    }

    public void setModifierValidTime(long validTime) {
    }

    public void setModifierStartTime(long startTime) {
    }

    public void setModifierEndTime(long endTime) {
    }

    public void setModifierType(String type) {
    }

    /**
     * False means the current header is never rejected, so a caller that checks this keeps
     * supplying values, which the empty setters then drop.
     */
    public boolean isCurrentTimeSeriesHeaderForAllTimesRejected() {
        return false;
    }

    /**
     * Also false, so no single time is rejected for the current header either.
     */
    public boolean isCurrentTimeSeriesHeaderForCurrentTimeRejected() {
        return false;
    }

    /**
     * False here means callers treat the current series as numeric rather than alphanumeric.
     */
    public boolean isCurrentTimeSeriesAlphanumeric() {
        return false;
    }

    /**
     * False here means callers treat the current series as not temporary.
     */
    public boolean isCurrentTimeSeriesTemporary() {
        return false;
    }

    public void setFlag(int flag) {
    }

    public void setFlag(String flagName) {
    }

    public void setFlag(Flag flag) {
    }

    public void setFlagSource(String flagSource) {
    }

    public void clearFlagSourceColumns() {
    }

    /**
     * No column is allocated, so -1 is returned as the index; a caller that passes it back to
     * setColumnFlagSource reaches another empty method.
     */
    public int addFlagSourceColumn(String flagSource) {
        return -1;
    }

    public void setColumnFlagSource(int column, String flagSource) {
    }

    public void setSampleId(String sampleId) {
    }

    public void setModifierName(String name) {
    }

    public void setOutOfDetectionRangeFlag(OutOfDetectionRangeFlag outOfDetectionRangeFlag) {
    }

    public void setState(State state) {
    }

    public void setComment(String comment) {
    }

    public void setUser(String user) {
    }

    public void setProperties(Properties properties) {
    }

    /**
     * Null means there is no geometry to override the one a reader supplies.
     */
    public Geometry getOverrulingGeometry() {
        return null;
    }

    /**
     * WGS 1984 is returned as the datum for coordinates that arrive without one.
     */
    public GeoDatum getDefaultGeoDatum() {
        return GeoDatum.WGS_1984;
    }

    public void setGeometry(Geometry geometry) {
    }

    public void setValueResolution(float valueResolution) {
    }

    public void setDomainAxesValueResolutions(float... valueResolutions) {
    }

    public void setValue(float value) {
    }

    public void setValueAndRange(float minValue, float value, float maxValue) {
        
    }

    public void setValue(char type, String value) {
    }

    public void setValueAndRange(char type, String minValue, String value, String maxValue) {
    }

    public void setValues(float[] values) {
    }

    public void setValues(char type, String[] values) {
    }

    public void setDomainAxesValues(float[]... domainAxesValues) {
    }

    public void setCoverageValues(float[] values) {
    }

    public void setCoverageValues(ExternalFloatsReference ref, float scaleFactor, float addOffset, Missings missingData) {
    }

    public void setRatingCurveStageValues(float[] stageValues) {
    }

    public void setRatingCurveDischargeValues(float[] dischargeValues) {
    }

    public void setRatingCurveFlags(int[] ratingCurveFlags) {
    }

    public void setRatingCurveMinStageValue(float minStageValue) {
    }

    public void setRatingCurveMaxStageValue(float maxStageValue) {
    }

    public void setRatingCurveInterpolationMethod(RatingCurveInterpolationMethod interpolationMethod) {
    }

    public void setRatingCurveLogScaleStraightLineStageOffsets(float[] stageOffsets) {
    }

    public void setValueSource(ValueSource valueSource) {
    }

    /**
     * Applying the current fields normally commits a value, but here nothing has been kept, so a
     * whole read through this handler leaves no trace.
     */
    public void applyCurrentFields() {
    }

    public void createSavePoint(String descr) {
    }

    /**
     * Null because createSavePoint records nothing, so there is never a save point to describe.
     */
    public String getLastSavePointInfoText() {
        return null;
    }

    public void rejectSample() {
    }
}
