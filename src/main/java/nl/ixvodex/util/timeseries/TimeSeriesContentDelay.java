/*
 * Presents another TimeSeriesContent with its numeric time stamps shifted back by a fixed number
 * of milliseconds, and otherwise answers almost every call from the wrapped content. All cursor
 * state, such as the selected time series and content time index, lives in the wrapped content
 * because every setter forwards to it, so callers must follow the same call order that content
 * needs. getTime and the range start and end have delayMillis subtracted, the forecast, creation
 * and approved times are shifted in a separately built header, and both periods go through
 * Period.delay. The text forms of times are forwarded unshifted, and getDetectionSymbol answers an
 * empty string itself.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.util.TimeZone;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.ratingcurve.RatingCurveEquations;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;
import nl.ixvodex.util.ratingcurve.RatingCurveType;

public final class TimeSeriesContentDelay implements TimeSeriesContent {

    /**
     * The wrapped source; it holds all value and cursor state, and this class adds only the fixed
     * shift.
     */
    private final TimeSeriesContent content;
    /**
     * Subtracted from every numeric time this class returns; a positive delay reports times
     * earlier than the wrapped content does.
     */
    private final long delayMillis;

    /**
     * The Arguments.require checks run before any field is assigned, so the null-content check
     * passes before a wrapper holds its content.
     */
    public TimeSeriesContentDelay(TimeSeriesContent content, long delayMillis) {
        Arguments.require.notNull(content)
                .notEqualsMinMax(delayMillis);
        this.content = content;
        this.delayMillis = delayMillis;
    }

    @Override public TimeZone getDefaultTimeZone() {
        return content.getDefaultTimeZone();
    }

    @Override public float getDefaultMissingValue() {
        return content.getDefaultMissingValue();
    }

    @Override public String getDefaultMissingValue(char precisionSuffix) {
        return content.getDefaultMissingValue(precisionSuffix);
    }

    @Override public void setMissingValue(float missingValue) {
        content.setMissingValue(missingValue);
    }

    @Override public void setMissingValue(String missingValue) {
        content.setMissingValue(missingValue);
    }

    @Override public void setUnreliablesAsMissings(boolean unreliablesAsMissings) {
        content.setUnreliablesAsMissings(unreliablesAsMissings);
    }

    @Override public void setRequireEnsembleMemberIndices(boolean requireEnsembleMemberIndices) {
        content.setRequireEnsembleMemberIndices(requireEnsembleMemberIndices);
    }

    @Override public int getTimeSeriesCount() {
        return content.getTimeSeriesCount();
    }

    @Override public void setTimeSeriesIndex(int timeSeriesIndex) {
        // Selecting a series changes the wrapped content's cursor, which every later read through
        // this wrapper depends on.
        content.setTimeSeriesIndex(timeSeriesIndex);
    }

    @Override public Period getContentPeriod() {
        // The shift is delegated to Period.delay with the same delayMillis used for the numeric
        // times.
        return content.getContentPeriod().delay(delayMillis);
    }

    @Override public int getContentTimeCount() {
        return content.getContentTimeCount();
    }

    @Override public void setContentTimeIndex(int contentTimeIndex) {
        // Moving the time step is forwarded as is; the delay is applied only when times are read
        // back.
        content.setContentTimeIndex(contentTimeIndex);
    }

    @Override public TimeSeriesHeader getTimeSeriesHeader() {
        TimeSeriesHeader timeSeriesHeader = content.getTimeSeriesHeader();
        // With no delay, the wrapped header is returned directly and no new header is built.
        if (delayMillis == 0)
            return timeSeriesHeader;
        // The shifted times are set on a header built from the wrapped one rather than on the
        // wrapped header itself.
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader(timeSeriesHeader).duplicate();
        // Long.MIN_VALUE marks an unset time and is kept as is; subtracting a positive delay from
        // it would overflow to a large positive time.
        if (header.getForecastTime() != Long.MIN_VALUE)
            header.setForecastTime(header.getForecastTime() - delayMillis);
        if (header.getCreationTime() != Long.MIN_VALUE)
            header.setCreationTime(header.getCreationTime() - delayMillis);
        if (header.getApprovedTime() != Long.MIN_VALUE)
            header.setApprovedTime(header.getApprovedTime() - delayMillis);
        return header;
    }

    @Override public Period getTimeSeriesPeriod() {
        // Uses the same Period.delay shift as getContentPeriod.
        return content.getTimeSeriesPeriod().delay(delayMillis);
    }

    @Override public boolean isTimeSeriesEmpty() {
        return content.isTimeSeriesEmpty();
    }

    @Override public long getTime() {
        // For example, a wrapped time of 7,200,000 ms with a delayMillis of 3,600,000 is reported
        // as 3,600,000.
        return content.getTime() - delayMillis;
    }

    @Override public String getTime(TimeZone defaultTimeZone, String dateFormat) {
        // The formatted time comes straight from the wrapped content without the delay, so it can
        // name a different instant than getTime.
        return content.getTime(defaultTimeZone, dateFormat);
    }

    @Override public boolean isTimeAvailable() {
        return content.isTimeAvailable();
    }

    @Override public boolean isValueMissing() {
        return content.isValueMissing();
    }

    @Override public float getValueResolution() {
        return content.getValueResolution();
    }

    @Override public float getValue() {
        return content.getValue();
    }

    @Override public float getMinValue() {
        return content.getMinValue();
    }

    @Override public float getMaxValue() {
        return content.getMaxValue();
    }

    @Override public String getValue(char precisionSuffix) {
        return content.getValue(precisionSuffix);
    }

    @Override public String getMinValue(char precisionSuffix) {
        return content.getMinValue(precisionSuffix);
    }

    @Override public String getMaxValue(char precisionSuffix) {
        return content.getMaxValue(precisionSuffix);
    }

    @Override public int getDomainAxisValueCount(int axisIndex) {
        return content.getDomainAxisValueCount(axisIndex);
    }

    @Override public void readDomainAxisValues(int axisIndex, float[] destination) {
        content.readDomainAxisValues(axisIndex, destination);
    }

    /**
     * Value arrays carry no time stamps, so bulk reads pass straight through.
     */
    @Override public void readValues(float[] values) {
        content.readValues(values);
    }

    @Override public Geometry getGeometry() {
        return content.getGeometry();
    }

    @Override public void readCoverageValues(float[] values) throws IOException {
        content.readCoverageValues(values);
    }

    @Override public RatingCurveType getRatingCurveType() {
        return content.getRatingCurveType();
    }

    @Override public int getRatingCurveTableRowCount() {
        return content.getRatingCurveTableRowCount();
    }

    @Override public void readRatingCurveTableStageValues(float[] values) {
        content.readRatingCurveTableStageValues(values);
    }

    @Override public void readRatingCurveTableDischargeValues(float[] values) {
        content.readRatingCurveTableDischargeValues(values);
    }

    @Override public void readRatingCurveTableLogScaleStageOffsetValues(float[] values) {
        content.readRatingCurveTableLogScaleStageOffsetValues(values);
    }

    @Override public void readRatingCurveTableFlags(int[] flags) {
        content.readRatingCurveTableFlags(flags);
    }

    @Override public float getRatingCurveTableMinStage() {
        return content.getRatingCurveTableMinStage();
    }

    @Override public float getRatingCurveTableMaxStage() {
        return content.getRatingCurveTableMaxStage();
    }

    @Override public RatingCurveInterpolationMethod getRatingCurveTableInterpolationMethod() {
        return content.getRatingCurveTableInterpolationMethod();
    }

    @Override public RatingCurveEquations getRatingCurveEquations() {
        return content.getRatingCurveEquations();
    }

    @Override public ValueSource getValueSource() {
        return content.getValueSource();
    }

    @Override public int getFlag() {
        return content.getFlag();
    }

    @Override public String getFlagName() {
        return content.getFlagName();
    }

    @Override public String getFlagSource() {
        return content.getFlagSource();
    }

    @Override public int getFlagSourceColumnsCount() {
        return content.getFlagSourceColumnsCount();
    }

    @Override public String getFlagSourceColumnId(int flagSourceColumn) {
        return content.getFlagSourceColumnId(flagSourceColumn);
    }

    @Override public int getFlagSourceColumnIndex(String columnId) {
        return content.getFlagSourceColumnIndex(columnId);
    }

    @Override public String getColumnFlagSource(int columnIndex) {
        return content.getColumnFlagSource(columnIndex);
    }

    @Override public String getStringFlag() {
        return content.getStringFlag();
    }

    @Override public Flag getEnumFlag() {
        return content.getEnumFlag();
    }

    @Override public OutOfDetectionRangeFlag getOutOfDetectionRangeFlag() {
        return content.getOutOfDetectionRangeFlag();
    }

    @Override public State getState() {
        return content.getState();
    }

    @Override public String getComment() {
        return content.getComment();
    }

    @Override public String getUser() {
        return content.getUser();
    }

    @Override public Properties getProperties() {
        return content.getProperties();
    }

    @Override public String getSampleId() {
        return content.getSampleId();
    }

    @Override public String getDetectionSymbol() {
        // Answers an empty string rather than asking the wrapped content.
        return "";
    }

    @Override public long getRangeStartTime() {
        // Range bounds move by the same delay as getTime, while their formatted forms below are
        // forwarded unshifted.
        return content.getRangeStartTime() - delayMillis;
    }

    @Override public long getRangeEndTime() {
        return content.getRangeEndTime() - delayMillis;
    }

    @Override public String getRangeStartTime(TimeZone defaultTimeZone, String dateFormat) {
        return content.getRangeStartTime(defaultTimeZone, dateFormat);
    }

    @Override public String getRangeEndTime(TimeZone defaultTimeZone, String dateFormat) {
        return content.getRangeEndTime(defaultTimeZone, dateFormat);
    }

    @Override public Statistics getStatistics() {
        return content.getStatistics();
    }

    @Override public boolean hasStatistics() {
        return content.hasStatistics();
    }

    @Override public Product getProduct() {
        return content.getProduct();
    }
}
