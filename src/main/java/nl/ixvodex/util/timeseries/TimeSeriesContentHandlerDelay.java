/*
 * Wraps another content handler and passes most calls straight to it, but moves time information
 * by a fixed offset on the way. Millisecond times are shifted by adding the delay. Headers are
 * forwarded as a copy whose forecast, creation and approved times are shifted. Overloads that take
 * calendar fields or date strings cannot be shifted, so they refuse any nonzero delay and pass
 * through only when it is zero. Queries, flags and values reach the wrapped handler unchanged, so
 * whatever the caller reads back is the wrapped handler's own state.
 */
package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.ExternalFloatsReference;
import nl.ixvodex.util.Missings;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.Season;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;

/**
 * Forwards all content to a wrapped handler, shifting times and header times by a fixed delay.
 */
public class TimeSeriesContentHandlerDelay implements TimeSeriesContentHandler {
	/**
	 * Receives every forwarded call. It is not checked for null, so a null handler only fails on
	 * the first call made through the wrapper.
	 */
	private final TimeSeriesContentHandler handler;
	/**
	 * Offset in milliseconds, as the setTime(millis) messages indicate. It may be negative. Zero
	 * makes the wrapper a plain pass-through, including for the calendar and string time
	 * overloads.
	 */
	private final long delay;

	public TimeSeriesContentHandlerDelay(TimeSeriesContentHandler handler, long delay) {
		this.handler = handler;
		this.delay = delay;
	}

	public void setTime(long time) {
		// The wrapped handler sees only the shifted instant. For example, time 1_000 with delay
		// 500 arrives as 1_500.
		handler.setTime(time + delay);
	}

	public void setTimeAndRange(long time, long startTime, long endTime) {
		// All three values get the same offset, so the range keeps its width. Start 1_000 and end
		// 5_000 with delay 500 become 1_500 and 5_500, still 4_000 apart.
		handler.setTimeAndRange(time + delay, startTime + delay, endTime + delay);
	}

	public void setCoverageValues(ExternalFloatsReference data, float defaultValue, float scaleFactor, Missings missingValues) {
		throw new UnsupportedOperationException("Not implemented");
	}

	public void setTime(final TimeZone timeZone, final int year, final int month, final int day, final int hour, final int minute, final int second, final int millisecond) {
		// The wrapper only adds the delay to millisecond values. Passing these fields through
		// unchanged would deliver an unshifted time, so a nonzero delay is refused instead.
		if (delay != 0)
			throw new UnsupportedOperationException("Delay only supported for setTime(millis)");
		handler.setTime(timeZone, year, month, day, hour, minute, second, millisecond);
	}

	public void setTime(final TimeZone timeZone, final String date, final String time) {
		// Same rule as the calendar-field overload: date and time strings are never parsed here,
		// so they cannot be moved.
		if (delay != 0)
			throw new UnsupportedOperationException("Delay only supported for setTime(millis)");
		handler.setTime(timeZone, date, time);
	}

	public void setTimeAndRange(TimeZone timeZone, String startDate, String startTime, String endDate, String endTime) {
		// The range strings are not shifted either, so only a zero delay is accepted.
		if (delay != 0)
			throw new UnsupportedOperationException("Delay only supported for setTimeAndRange(millis, millis, millis)");
		handler.setTimeAndRange(timeZone, startDate, startTime, endDate, endTime);
	}

	public void setTime(final TimeZone timeZone, final String yyyymmddDate, final String hhmmssTime, final String yyyymmddEndDate, final String hhmmssEndTime) {
		// This start/end string form also reaches the wrapped handler only when no shift is
		// needed.
		if (delay != 0)
			throw new UnsupportedOperationException("Delay only supported for setTime(millis)");
		handler.setTime(timeZone, yyyymmddDate, hhmmssTime, yyyymmddEndDate, hhmmssEndTime);
	}

	public TimeZone getDefaultTimeZone() {
		return handler.getDefaultTimeZone();
	}

	public void clearMissingValues() {
		handler.clearMissingValues();
	}

	public void addMissingValue(float value) {
		handler.addMissingValue(value);
	}

	public void addMissingValue(String value) {
		handler.addMissingValue(value);
	}

	public void addMissingValueRange(float min, float max) {
		handler.addMissingValueRange(min, max);
	}

	public void setTimeSeriesHeader(int ordinal) {
		handler.setTimeSeriesHeader(ordinal);
	}

	public void createTimeSeriesHeaderAlias(int ordinal, TimeSeriesHeader header) {
		// With zero delay, the caller's header object itself is forwarded. Otherwise the object
		// built by getHeaderDelayed is forwarded and registered under the same ordinal.
		if (delay == 0) {
			handler.createTimeSeriesHeaderAlias(ordinal, header);
		} else {
			header = getHeaderDelayed(header, delay);
			handler.createTimeSeriesHeaderAlias(ordinal, header);
		}
	}

	/**
	 * Header times are shifted exactly like value times, so a header and its values stay in step
	 * under the same delay.
	 */
	public void setTimeSeriesHeader(TimeSeriesHeader header) {
		if (delay == 0) {
			handler.setTimeSeriesHeader(header);
		} else {
			header = getHeaderDelayed(header, delay);
			handler.setTimeSeriesHeader(header);
		}
	}

	public void setNewTimeSeriesHeader(TimeSeriesHeader header) {
		// Handled like setTimeSeriesHeader: a nonzero delay forwards the shifted copy instead of
		// the argument.
		if (delay == 0) {
			handler.setNewTimeSeriesHeader(header);
		} else {
			header = getHeaderDelayed(header, delay);
			handler.setNewTimeSeriesHeader(header);
		}
	}

	public void setEstimatedPeriod(Period period) {
		handler.setEstimatedPeriod(period);
	}

	public void setFlag(int flag) {
		handler.setFlag(flag);
	}

	public void setFlag(String flag) {
		handler.setFlag(flag);
	}

	public void setFlag(Flag flag) {
		handler.setFlag(flag);
	}

	public void setFlagSource(String flagSource) {
		handler.setFlagSource(flagSource);
	}

	public void clearFlagSourceColumns() {
		handler.clearFlagSourceColumns();
	}

	public int addFlagSourceColumn(String name) {
		return handler.addFlagSourceColumn(name);
	}

	public void setColumnFlagSource(int column, String flagSource) {
		handler.setColumnFlagSource(column, flagSource);
	}

	public void setSampleId(String sampleId) {
		handler.setSampleId(sampleId);
	}

	public void setModifierName(String modifierName) {
		handler.setModifierName(modifierName);
	}

	public void setOutOfDetectionRangeFlag(OutOfDetectionRangeFlag flag) {
		handler.setOutOfDetectionRangeFlag(flag);
	}

	public void setState(State state) {
		handler.setState(state);
	}

	public void setComment(String comment) {
		handler.setComment(comment);
	}

	public void setUser(String user) {
		handler.setUser(user);
	}

	public void setProperties(Properties properties) {
		handler.setProperties(properties);
	}

	/**
	 * The answer comes from the wrapped handler, which has only seen shifted times. "Current time"
	 * here therefore means the time after the delay was added.
	 */
	public boolean isCurrentTimeSeriesHeaderForAllTimesRejected() {
		return handler.isCurrentTimeSeriesHeaderForAllTimesRejected();
	}

	public boolean isCurrentTimeSeriesHeaderForCurrentTimeRejected() {
		return handler.isCurrentTimeSeriesHeaderForCurrentTimeRejected();
	}

	public boolean isCurrentTimeSeriesAlphanumeric() {
		return handler.isCurrentTimeSeriesAlphanumeric();
	}

	public boolean isCurrentTimeSeriesTemporary() {
		return handler.isCurrentTimeSeriesTemporary();
	}

	public Geometry getOverrulingGeometry() {
		return handler.getOverrulingGeometry();
	}

	public GeoDatum getDefaultGeoDatum() {
		return handler.getDefaultGeoDatum();
	}

	public void setGeometry(Geometry geometry) {
		handler.setGeometry(geometry);
	}

	public void setValueResolution(float valueResolution) {
		handler.setValueResolution(valueResolution);
	}

	public void setDomainAxesValueResolutions(float... resolutions) {
		handler.setDomainAxesValueResolutions(resolutions);
	}

	public void setValue(float value) {
		handler.setValue(value);
	}

	public void setRatingCurveSeason(final Season season) {
	}

	public void setRatingCurvePeriod(final Period period) {
	}

	public void setValueAndRange(float value, float minimumValue, float maximumValue) {
		handler.setValueAndRange(value, minimumValue, maximumValue);
	}

	public void setValue(char type, String s) {
		handler.setValue(type, s);
	}

	public void setValueAndRange(char type, String value, String minimumValue, String maximumValue) {
		handler.setValueAndRange(type, value, minimumValue, maximumValue);
	}

	public void setValues(float[] values) {
		handler.setValues(values);
	}

	public void setValues(char type, String[] value) {
		handler.setValues(type, value);
	}

	public void setDomainAxesValues(float[]... values) {
		handler.setDomainAxesValues(values);
	}

	public void setCoverageValues(float[] values) {
		handler.setCoverageValues(values);
	}

	public void setRatingCurveStageValues(float[] stageValues) {
		handler.setRatingCurveStageValues(stageValues);
	}

	public void setRatingCurveMinStageValue(float minStageValue) {
		handler.setRatingCurveMinStageValue(minStageValue);
	}

	public void setRatingCurveMaxStageValue(float maxStageValue) {
		handler.setRatingCurveMaxStageValue(maxStageValue);
	}

	public void setRatingCurveDischargeValues(float[] DischargeValues) {
		handler.setRatingCurveDischargeValues(DischargeValues);
	}

	public void setRatingCurveFlags(int[] flags) {
		handler.setRatingCurveFlags(flags);
	}

	public void setRatingCurveInterpolationMethod(RatingCurveInterpolationMethod method) {
		handler.setRatingCurveInterpolationMethod(method);
	}

	public void setRatingCurveLogScaleStraightLineStageOffsets(float[] offsets) {
		handler.setRatingCurveLogScaleStraightLineStageOffsets(offsets);
	}

	public void setValueSource(ValueSource valueSource) {
		handler.setValueSource(valueSource);
	}

	/**
	 * The wrapper keeps no pending fields of its own. Every setter has already reached the wrapped
	 * handler, so applying is left entirely to it.
	 */
	public void applyCurrentFields() {
		handler.applyCurrentFields();
	}

	/**
	 * The header is wrapped in a DefaultTimeSeriesHeader and duplicated, and the setters are
	 * called on that result. The argument object is never the one modified or forwarded. For
	 * example, forecast time 10_000 with delay 500 becomes 10_500.
	 */
	private static TimeSeriesHeader getHeaderDelayed(final TimeSeriesHeader historyHeader, final long delay) {
		final DefaultTimeSeriesHeader h = new DefaultTimeSeriesHeader(historyHeader).duplicate();
		// Long.MIN_VALUE marks an unset time and is left alone. Adding the delay to it would turn
		// "unset" into an ordinary far-past time, and with a negative delay the sum would overflow
		// to a huge positive value.
		if (h.getForecastTime() != Long.MIN_VALUE)
			h.setForecastTime(h.getForecastTime() + delay);
		if (h.getCreationTime() != Long.MIN_VALUE)
			h.setCreationTime(h.getCreationTime() + delay);
		if (h.getApprovedTime() != Long.MIN_VALUE)
			h.setApprovedTime(h.getApprovedTime() + delay);
		return h;
	}

}
