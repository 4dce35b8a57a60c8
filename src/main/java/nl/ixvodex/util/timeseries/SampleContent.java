/*
 * Describes what can be read from one sample across several time series addressed by index. Every
 * method except getSampleProperties has a default that means "nothing supplied": -1 for counts,
 * indices and flags, null for objects and strings, Long.MIN_VALUE for the time, NaN for the value,
 * false for isValueMissing and true for isEmptyTimeSeries. An implementation overrides only the
 * parts it actually provides.
 */
package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.Properties;

public interface SampleContent {

  default int getTimeSeriesCount() {
    return -1;
  }

  default TimeSeriesHeader getTimeSeriesHeader(final int timeSeriesIndex) {
    return null;
  }

  default long getTime() {
    return Long.MIN_VALUE;
  }

  default String getTime(final TimeZone timeZone, final String pattern) {
    return null;
  }

  default boolean isValueMissing(final int timeSeriesIndex) {
    return false;
  }

  default float getValue(final int timeSeriesIndex) {
    return Float.NaN;
  }

  default String getValue(final int timeSeriesIndex, final char missingValue) {
    return null;
  }

  default ValueSource getValueSource(final int timeSeriesIndex) {
    return null;
  }

  default int getFlag(final int timeSeriesIndex) {
    return -1;
  }

  default String getFlagName(final int timeSeriesIndex) {
    return null;
  }

  default String getFlagSource(final int timeSeriesIndex) {
    return null;
  }

  default int getFlagSourceColumnsCount(final int timeSeriesIndex) {
    return -1;
  }

  default String getFlagSourceColumnId(final int timeSeriesIndex, final int flagSourceColumnIndex) {
    return null;
  }

  default int getFlagSourceColumnIndex(final int timeSeriesIndex, final String flagSourceColumnId) {
    return -1;
  }

  default String getColumnFlagSource(final int timeSeriesIndex, final int columnIndex) {
    return null;
  }

  default String getStringFlag(final int timeSeriesIndex) {
    return null;
  }

  default Flag getEnumFlag(final int timeSeriesIndex) {
    return null;
  }

  default OutOfDetectionRangeFlag getOutOfDetectionRangeFlag(final int timeSeriesIndex) {
    return null;
  }

  default State getState(final int timeSeriesIndex) {
    return null;
  }

  default String getComment(final int timeSeriesIndex) {
    return null;
  }

  default String getUser(final int timeSeriesIndex) {
    return null;
  }

  default Properties getProperties(final int timeSeriesIndex) {
    return null;
  }

  /**
   * The only abstract method, so every implementation must supply the sample's properties.
   */
  Properties getSampleProperties();

  default String getSampleId() {
    return null;
  }

  default String getDetectionSymbol(final int timeSeriesIndex) {
    return null;
  }

  /**
   * Unless overridden, every time series is reported as empty.
   */
  default boolean isEmptyTimeSeries(final int timeSeriesIndex) {
    return true;
  }

}
