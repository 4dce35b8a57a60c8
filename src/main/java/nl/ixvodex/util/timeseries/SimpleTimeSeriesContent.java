/*
 * Adapts a TimeSeriesArrays to the TimeSeriesContent cursor interface. The constructor merges the
 * times of every series once. A caller then picks a series with setTimeSeriesIndex and a time with
 * setContentTimeIndex, in either order, and both setters recompute the row of the current series
 * at the current time. The value, flag, scalar map and rating curve accessors read that row
 * through index(), which fails when the series has no row there. Missing values are substituted at
 * read time, either as a number or as the exact text given to setMissingValue(String). Statistics,
 * equations, sample ids, ranges and flag source columns get fixed answers or exceptions.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.ratingcurve.RatingCurve;
import nl.ixvodex.util.ratingcurve.RatingCurveEquations;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;
import nl.ixvodex.util.ratingcurve.RatingCurveType;
import nl.ixvodex.util.scalars.ScalarMap;

/**
 * Serves time series arrays as content for a serializer. The content times are the times of all
 * series together; a series has a value at a content time only when isTimeAvailable. Missing
 * values are reported as the missing value, by default NaN.
 */
public class SimpleTimeSeriesContent implements TimeSeriesContent {
    private final TimeSeriesArrays<?> arrays;
    /**
     * getContentPeriod takes the first and last entries as the period bounds, and
     * setContentTimeIndex checks indices against this length.
     */
    private final long[] contentTimes;
    private TimeZone defaultTimeZone = TimeZoneUtils.GMT;
    private float defaultMissingValue = Float.NaN;
    /**
     * Exact text given to setDefaultMissingValue(String); null when the default was set as a
     * float, in which case getDefaultMissingValue(char) formats the float instead.
     */
    private String defaultMissingValueText = null;
    private float missingValue = Float.NaN;
    /**
     * When non-null, the text getters return this verbatim for a missing value instead of
     * formatting missingValue, so text such as "-999.00" or a non-numeric marker keeps its exact
     * form.
     */
    private String missingValueText = null;
    private boolean unreliablesAsMissings = false;

    /**
     * Cursor state shared by all getters: the selected series, the selected position in
     * contentTimes, and the row of that series at that time, which is -1 when either selection is
     * unset or the series has no value there.
     */
    private TimeSeriesArray<?> array = null;
    private int contentTimeIndex = -1;
    private int index = -1;

    public SimpleTimeSeriesContent(TimeSeriesArrays<?> arrays) {
        if (arrays == null) throw new IllegalArgumentException("arrays == null");
        this.arrays = arrays;
        this.contentTimes = arrays.toAllTimesArray();
    }

    public void setDefaultTimeZone(TimeZone defaultTimeZone) {
        if (defaultTimeZone == null) throw new IllegalArgumentException("defaultTimeZone == null");
        this.defaultTimeZone = defaultTimeZone;
    }

    /**
     * Also the missing value written until setMissingValue changes it.
     */
    public void setDefaultMissingValue(float defaultMissingValue) {
        this.defaultMissingValue = defaultMissingValue;
        this.defaultMissingValueText = null;
        // Going through setMissingValue also clears any missing value text set earlier, so from
        // now on the float is written.
        setMissingValue(defaultMissingValue);
    }

    public void setDefaultMissingValue(String defaultMissingValue) {
        // Text that does not parse, for example "NA", gives NaN as the numeric default while the
        // text itself is kept for the text getters.
        this.defaultMissingValue = parseMissingValue(defaultMissingValue);
        this.defaultMissingValueText = defaultMissingValue;
        setMissingValue(defaultMissingValue);
    }

    /**
     * Unparsable text yields NaN; null is not caught here, because Float.parseFloat throws
     * NullPointerException for it rather than NumberFormatException.
     */
    private static float parseMissingValue(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    @Override
    public TimeZone getDefaultTimeZone() {
        return defaultTimeZone;
    }

    @Override
    public float getDefaultMissingValue() {
        return defaultMissingValue;
    }

    @Override
    public String getDefaultMissingValue(char decimalSeparator) {
        return defaultMissingValueText != null ? defaultMissingValueText : toText(defaultMissingValue, decimalSeparator);
    }

    @Override
    public void setMissingValue(float newMissingValue) {
        missingValue = newMissingValue;
        missingValueText = null;
    }

    @Override
    public void setMissingValue(String newMissingValue) {
        missingValue = parseMissingValue(newMissingValue);
        missingValueText = newMissingValue;
    }

    @Override
    public void setUnreliablesAsMissings(boolean unreliablesAsMissings) {
        this.unreliablesAsMissings = unreliablesAsMissings;
    }

    /**
     * The arrays are served as they are; ensemble member indices are not required.
     */
    @Override
    public void setRequireEnsembleMemberIndices(boolean requireEnsembleMemberIndices) {
    }

    @Override
    public int getTimeSeriesCount() {
        return arrays.size();
    }

    @Override
    public void setTimeSeriesIndex(int iSerie) {
        // The row is recomputed right away, so switching series keeps the selected content time.
        array = arrays.get(iSerie);
        updateIndex();
    }

    @Override
    public Period getContentPeriod() {
        // With no times at all there is no first or last entry to read.
        if (contentTimes.length == 0) return Period.NEVER;
        return Period.create(contentTimes[0], contentTimes[contentTimes.length - 1]);
    }

    @Override
    public int getContentTimeCount() {
        return contentTimes.length;
    }

    @Override
    public void setContentTimeIndex(int iTime) {
        if (iTime < 0 || iTime >= contentTimes.length) throw new IndexOutOfBoundsException("index " + iTime + " count " + contentTimes.length);
        contentTimeIndex = iTime;
        updateIndex();
    }

    private void updateIndex() {
        // Runs after either selection changes, so index always matches the current pair; a -1 from
        // indexOfTime is what isTimeAvailable and index() treat as no value at this time.
        index = array == null || contentTimeIndex == -1 ? -1 : array.indexOfTime(contentTimes[contentTimeIndex]);
    }

    private TimeSeriesArray<?> array() {
        if (array == null) throw new IllegalStateException("First call setTimeSeriesIndex(index)");
        return array;
    }

    private int index() {
        if (index == -1) throw new IllegalStateException("No value at the current time, check isTimeAvailable()");
        return index;
    }

    @Override
    public TimeSeriesHeader getTimeSeriesHeader() {
        return array().getHeader();
    }

    @Override
    public Period getTimeSeriesPeriod() {
        return array().getPeriod();
    }

    @Override
    public boolean isTimeSeriesEmpty() {
        return array().isEmpty();
    }

    @Override
    public long getTime() {
        if (contentTimeIndex == -1) throw new IllegalStateException("First call setContentTimeIndex(index)");
        return contentTimes[contentTimeIndex];
    }

    @Override
    public String getTime(TimeZone zone, String pattern) {
        return format(getTime(), zone, pattern);
    }

    private static String format(long time, TimeZone zone, String pattern) {
        // Locale.US fixes month and day names in the pattern to English regardless of the system
        // locale.
        return FastDateFormat.getInstance(pattern, zone, Locale.US, null).format(time);
    }

    @Override
    public boolean isTimeAvailable() {
        return index != -1;
    }

    @Override
    public boolean isValueMissing() {
        TimeSeriesArray<?> a = array();
        int i = index();
        // Checked first, so an unreliable value counts as missing even when a number is stored.
        if (unreliablesAsMissings && a.isValueUnreliable(i)) return true;
        return a.isMissingValue(i);
    }

    @Override
    public float getValueResolution() {
        return array().getDefaultValueResolution();
    }

    /**
     * The missing value when the value is missing.
     */
    @Override
    public float getValue() {
        // The missing check comes before the type check, so a missing value in a non-scalar series
        // still returns missingValue instead of throwing.
        if (isValueMissing()) return missingValue;
        TimeSeriesArray<?> a = array();
        if (a.getType() != TimeSeriesArray.Type.SCALAR)
            throw new IllegalStateException("getValue() only for scalar series, use readCoverageValues or readValues");
        return a.getValue(index());
    }

    /**
     * Scalar series have no range; the value is returned.
     */
    @Override
    public float getMinValue() {
        if (isValueMissing()) return missingValue;
        // Any other non-scalar type falls through to getValue, which throws unless the value is
        // missing.
        if (array().getType() == TimeSeriesArray.Type.COVERAGE) return array().getCoverage(index()).getMinValue();
        return getValue();
    }

    @Override
    public float getMaxValue() {
        if (isValueMissing()) return missingValue;
        if (array().getType() == TimeSeriesArray.Type.COVERAGE) return array().getCoverage(index()).getMaxValue();
        return getValue();
    }

    @Override
    public String getValue(char decimalSeparator) {
        // Without missing value text, a missing value still goes through getValue and is formatted
        // like a number, so NaN becomes "NaN".
        if (isValueMissing() && missingValueText != null) return missingValueText;
        return toText(getValue(), decimalSeparator);
    }

    @Override
    public String getMinValue(char decimalSeparator) {
        if (isValueMissing() && missingValueText != null) return missingValueText;
        return toText(getMinValue(), decimalSeparator);
    }

    @Override
    public String getMaxValue(char decimalSeparator) {
        if (isValueMissing() && missingValueText != null) return missingValueText;
        return toText(getMaxValue(), decimalSeparator);
    }

    private static String toText(float value, char decimalSeparator) {
        // Float.toString gives the shortest text, and ".0" is dropped for whole numbers: 12.0f
        // gives "12", and 1.5f with ',' gives "1,5". Exponent forms such as "1.0E10" do not end in
        // ".0" and stay unchanged.
        String s = Float.toString(value);
        if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
        return decimalSeparator == '.' ? s : s.replace('.', decimalSeparator);
    }

    private ScalarMap getScalarMap() {
        TimeSeriesArray<?> a = array();
        // A null scalarMapValues means this series type stores no scalar maps at all, unlike a
        // null entry, which means no map at this row.
        if (a.scalarMapValues == null) throw new IllegalStateException("No scalar maps in a " + a.getType() + " series");
        return a.scalarMapValues[index()];
    }

    @Override
    public int getDomainAxisValueCount(int iAxis) {
        ScalarMap scalarMap = getScalarMap();
        // A null map at this row counts as zero axis values.
        return scalarMap == null ? 0 : scalarMap.getDomainAxis(iAxis).size();
    }

    @Override
    public void readDomainAxisValues(int iAxis, float[] values) {
        try {
            getScalarMap().getDomainAxis(iAxis).read(values);
        } catch (IOException e) {
            // readDomainAxisValues declares no IOException, so read failures are rethrown
            // unchecked with the same message and cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void readValues(float[] values) {
        try {
            getScalarMap().getValues().read(values);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public Geometry getGeometry() {
        TimeSeriesArray<?> a = array();
        // Non-coverage series take their geometry from the header, which needs no current row.
        if (a.getType() != TimeSeriesArray.Type.COVERAGE) return a.getHeader().getGeometry();
        // Reads index directly instead of index(), so the geometry is available even at a time
        // where the series has no value; it then falls back to the first definition of the series.
        Coverage coverage = index == -1 ? null : a.getCoverage(index);
        if (coverage != null) return coverage.getGeometry();
        return a.getFirstDefinition();
    }

    /**
     * A missing coverage reads as missing values.
     */
    @Override
    public void readCoverageValues(float[] values) throws IOException {
        Coverage coverage = array().getCoverage(index());
        if (coverage == null) {
            // Every cell gets the missing value, so the caller's array never keeps stale data.
            java.util.Arrays.fill(values, missingValue);
            return;
        }
        coverage.getValues().read(values);
        // When missingValue is itself NaN, replacing NaN cells would change nothing, so the loop
        // is skipped.
        if (!Float.isNaN(missingValue))
            for (int i = 0; i < values.length; i++) if (Float.isNaN(values[i])) values[i] = missingValue;
    }

    private RatingCurve getRatingCurve() {
        return array().getRatingCurve(index());
    }

    @Override
    public RatingCurveType getRatingCurveType() {
        return getRatingCurve().getType();
    }

    @Override
    public int getRatingCurveTableRowCount() {
        return getRatingCurve().size();
    }

    @Override
    public void readRatingCurveTableStageValues(float[] values) {
        getRatingCurve().readStages(values);
    }

    @Override
    public void readRatingCurveTableDischargeValues(float[] values) {
        getRatingCurve().readDischarges(values);
    }

    @Override
    public void readRatingCurveTableLogScaleStageOffsetValues(float[] values) {
        getRatingCurve().readLogScaleStageOffsets(values);
    }

    @Override
    public void readRatingCurveTableFlags(int[] flags) {
        // Flags are stored as bytes, so they are read into a temporary byte array of the same
        // length first.
        byte[] bytes = new byte[flags.length];
        getRatingCurve().readFlags(bytes);
        // Each byte is sign-extended into the int, so a stored -1 becomes -1 and not 255.
        for (int i = 0; i < flags.length; i++) flags[i] = bytes[i];
    }

    @Override
    public float getRatingCurveTableMinStage() {
        return getRatingCurve().getMinStage();
    }

    @Override
    public float getRatingCurveTableMaxStage() {
        return getRatingCurve().getMaxStage();
    }

    @Override
    public RatingCurveInterpolationMethod getRatingCurveTableInterpolationMethod() {
        return getRatingCurve().getInterpolationMethod();
    }

    /**
     * Only table rating curves are kept in arrays.
     */
    @Override
    public RatingCurveEquations getRatingCurveEquations() {
        throw new UnsupportedOperationException("Rating curve equations are not kept in time series arrays");
    }

    @Override
    public ValueSource getValueSource() {
        // A byte with no matching ValueSource is reported as AUTOMATIC rather than null.
        ValueSource res = ValueSource.get(array().getValueSource(index()));
        return res == null ? ValueSource.AUTOMATIC : res;
    }

    @Override
    public int getFlag() {
        return array().getFlag(index());
    }

    @Override
    public String getFlagName() {
        Flag flag = getEnumFlag();
        return flag == null ? null : flag.getName();
    }

    @Override
    public String getFlagSource() {
        // Null when the stored byte matches no FlagSource; otherwise that source's id.
        FlagSource flagSource = FlagSource.get(array().getFlagSource(index()));
        return flagSource == null ? null : flagSource.getId();
    }

    /**
     * Arrays served here carry no flag source columns.
     */
    @Override
    public int getFlagSourceColumnsCount() {
        return 0;
    }

    @Override
    public String getFlagSourceColumnId(int iColumn) {
        throw new IndexOutOfBoundsException("No flag source columns");
    }

    @Override
    public int getFlagSourceColumnIndex(String columnId) {
        return -1;
    }

    @Override
    public String getColumnFlagSource(int iColumn) {
        throw new IndexOutOfBoundsException("No flag source columns");
    }

    @Override
    public String getStringFlag() {
        // The numeric flag as decimal text, for example 2 becomes "2".
        return Integer.toString(getFlag());
    }

    @Override
    public Flag getEnumFlag() {
        return Flag.get(array().getFlag(index()));
    }

    @Override
    public OutOfDetectionRangeFlag getOutOfDetectionRangeFlag() {
        return OutOfDetectionRangeFlag.get(array().getOutOfDetectionRangeFlag(index()));
    }

    @Override
    public State getState() {
        // As with the value source, an unknown state byte falls back to NORMAL.
        State state = State.get(array().getState(index()));
        return state == null ? State.NORMAL : state;
    }

    @Override
    public String getComment() {
        return array().getComment(index());
    }

    @Override
    public String getUser() {
        return array().getUser(index());
    }

    @Override
    public Properties getProperties() {
        return array().getProperties(index());
    }

    /**
     * Arrays keep no sample ids.
     */
    @Override
    public String getSampleId() {
        return null;
    }

    /**
     * Arrays served here keep no ranges; the range is the time itself.
     */
    @Override
    public long getRangeStartTime() {
        // Start and end are the same instant, so a range covers exactly one content time.
        return getTime();
    }

    @Override
    public long getRangeEndTime() {
        return getTime();
    }

    @Override
    public String getRangeStartTime(TimeZone zone, String pattern) {
        return format(getRangeStartTime(), zone, pattern);
    }

    @Override
    public String getRangeEndTime(TimeZone zone, String pattern) {
        return format(getRangeEndTime(), zone, pattern);
    }

    @Override
    public Statistics getStatistics() {
        throw new UnsupportedOperationException("Time series arrays keep no statistics");
    }

    @Override
    public boolean hasStatistics() {
        return false;
    }

    @Override
    public Product getProduct() {
        return Product.NONE;
    }

    @Override
    public String getDetectionSymbol() {
        OutOfDetectionRangeFlag flag = getOutOfDetectionRangeFlag();
        // A flag byte matching no OutOfDetectionRangeFlag gives null, while a value inside the
        // range gives the empty symbol.
        return flag == null ? null : flag.getDetectionSymbol();
    }
}
