/*
 * Wraps a stored time series so its values can overwrite a target series within a requested
 * period, marking each overwritten value as coming from a modifier. It is built either from a
 * stream through the unmarshaller or from a non-empty array, which is cloned with header NONE.
 * applyTo clips the period to the stored times, ensures the target has those times, copies the
 * values and sets their value sources.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

/**
 * Modifier that puts the values of a stored time series into a target time series.
 */
public final class TimeValueTimeSeriesModifier implements TimeSeriesModifier {
  private final TimeSeriesArray<?> timeSeriesArray;

  public static Unmarshaller getUnmarshaller() {
    return (type, timeStep, is, geometry) -> new TimeValueTimeSeriesModifier(type, is, timeStep, geometry);
  }

  public TimeValueTimeSeriesModifier(final TimeSeriesArray.Type type, final FastBufferedInputStream is, final TimeStep timeStep, final Geometry geometry) throws IOException {
    //noinspection NullableProblems
    timeSeriesArray = new TimeSeriesArray<>(type, TimeSeriesHeader.NONE, timeStep, is, null, null, null, geometry);
  }

  @Override
  public void marshall(final FastBufferedOutputStream os) throws IOException {
    timeSeriesArray.marshal(os, os::write, false, timeSeriesArray.getRequiredGeometry() == null);
  }

  @Override
  public TimeSeriesModifierType getType() {
    return TimeSeriesModifierType.VALUES;
  }


  @Override
  public TimeSeriesModifier applyUnitConversion(float ratio, float term) {
    TimeSeriesArray copy = timeSeriesArray.duplicate();
    copy.applyUnitConversion(ratio, term);
    return new TimeValueTimeSeriesModifier(copy);
  }

  public TimeValueTimeSeriesModifier(final TimeSeriesArray timeSeriesArray) {
    // Null or empty arrays are rejected, so applyTo's size check only matters for arrays read from
    // a stream.
    Arguments.require.notNull(timeSeriesArray).not(timeSeriesArray.isEmpty());
    this.timeSeriesArray = timeSeriesArray.clone(TimeSeriesHeader.NONE);
  }

  @Override
  public Period getPeriod() {
    return timeSeriesArray.getPeriod();
  }

  public TimeStep getTimeStep() {
    return timeSeriesArray.getTimeStep();
  }

  public long[] getTimes() {
    return timeSeriesArray.toTimesArray();
  }

  public float[] getValues() {
    return timeSeriesArray.toFloatArray();
  }

  @Override
  public boolean applyTo(final TimeSeriesArray<?> array, final Period period, final long timeBias) {
    if (timeSeriesArray.size == 0) {
      return false;
    }

    // start at the later of the period start and the series start
    long startTime = Math.max(period.getStartTime(), timeSeriesArray.getStartTime());
    long endTime = period.getEndTime();
    // A period ending before the first stored time leaves nothing to apply.
    if (endTime < startTime) {
      return false;
    }

    // find indices in timeseries
    int fromIndex = timeSeriesArray.firstIndexAfterOrAtTime(startTime);
    int toIndex = timeSeriesArray.lastIndexBeforeOrAtTime(endTime);
    if (toIndex < fromIndex) {
      return false;
    }

    if (fromIndex == -1 || toIndex == -1) {
      return false;
    }
    // The bounds are narrowed to actual stored times so the sub-array covers exactly
    // fromIndex..toIndex.
    startTime = timeSeriesArray.getTime(fromIndex);
    endTime = timeSeriesArray.getTime(toIndex);

    // set values
    array.ensureTimes(timeSeriesArray, fromIndex, toIndex - fromIndex + 1);
    if (array.shared) {
      array.unshare();
    }
    // Value sources are allocated lazily at the target's capacity so setValueSource has room for
    // every index.
    if (array.valueSources == null) {
      array.valueSources = new byte[array.capacity];
    }
    array.putAll(timeSeriesArray.subArray(new Period(startTime, endTime)));

    for (int i = fromIndex; i <= toIndex; i++) {
      final int index = array.indexOfTime(timeSeriesArray.getTime(i));
      assert index != -1;
      array.setValueSource(index, ValueSource.Bytes.MODIFIER);
    }

    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) return false;
    // Equality and hash depend only on the wrapped array.
    if (o.getClass() != getClass()) return false;
    TimeValueTimeSeriesModifier other = (TimeValueTimeSeriesModifier) o;
    return other.timeSeriesArray.equals(timeSeriesArray);
  }

  @Override
  public int hashCode() {
    return timeSeriesArray.hashCode();
  }

  @Override
  public String toString() {
    return "time series";
  }
}
