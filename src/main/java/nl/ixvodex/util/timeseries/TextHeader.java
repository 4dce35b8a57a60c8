/*
 * A time series header that carries only a free-form text label. Every metadata query returns an
 * empty default: null ids and units, zero counts, an irregular time step and unbounded validation
 * limits. Equality, hashing, toString and clone rest on the text alone.
 */
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.RelativePeriod;
import nl.ixvodex.util.coverage.Geometry;

public class TextHeader implements TimeSeriesHeader {

  private final String text;

  public TextHeader(String text) {
    // Rejecting null keeps text non-null, which equals, hashCode and toString rely on without
    // further checks.
    if (text == null)
      throw new IllegalArgumentException("text == null");
    this.text = text;
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // A cheap early exit: equal texts always give equal hashes, so this never rejects a true
    // match.
    if (hashCode() != o.hashCode()) return false;

    final TextHeader that = (TextHeader)o;
    if (!text.equals(that.text)) return false;

    return true;
  }

  public int hashCode() {
    return text.hashCode();
  }

  public String toString() {
    return text;
  }

  public String getLocationId() {
    return null;
  }

  /**
   * Matches only a null id, in line with getLocationId returning null.
   */
  public boolean locationIdEquals(String locationId) {
    return locationId == null;
  }

  public String getLocationName() {
    return null;
  }

  public String getLocationDescription() {
    return null;
  }

  public Geometry getGeometry() {
    return null;
  }

  public String getParameterId() {
    return null;
  }

  public String getParameterName() {
    return null;
  }

  /**
   * As with location ids, only null matches the absent parameter id.
   */
  public boolean parameterIdEquals(String parameterId) {
    return parameterId == null;
  }

  public int getQualifierCount() {
    return 0;
  }

  /**
   * getQualifierCount is 0, so no index is valid and every call throws.
   */
  public String getQualifierId(int index) {
    throw new UnsupportedOperationException();
  }

  public ParameterType getParameterType() {
    return ParameterType.INSTANTANEOUS;
  }

  public StandardName getStandardName() {
    return StandardName.NONE;
  }

  public StandardNameModifier getStandardNameModifier() {
    return StandardNameModifier.NONE;
  }

  public String getUnit() {
    return null;
  }

  public String getRatingCurveStageUnit() {
    return null;
  }

  public String getRatingCurveDischargeUnit() {
    return null;
  }

  public TimeStep getTimeStep() {
    return IrregularTimeStep.INSTANCE;
  }

  public RelativePeriod getAggregationPeriod() {
    return null;
  }

  public String getEnsembleId() {
    return null;
  }

  public String getEnsembleMemberId() {
    return null;
  }

  public int getEnsembleMemberIndex() {
    return -1;
  }

  /**
   * Long.MIN_VALUE stands for no forecast time; getCreationTime uses the same marker.
   */
  public long getForecastTime() {
    return Long.MIN_VALUE;
  }

  public long getCreationTime() {
    return Long.MIN_VALUE;
  }

  /**
   * With infinite hard and soft bounds, no finite value falls outside the validation limits.
   */
  public float getValidationHardMin() {
    return Float.NEGATIVE_INFINITY;
  }

  public float getValidationHardMax() {
    return Float.POSITIVE_INFINITY;
  }

  public float getValidationSoftMin() {
    return Float.NEGATIVE_INFINITY;
  }

  public float getValidationSoftMax() {
    return Float.POSITIVE_INFINITY;
  }

  public int getHighLevelThresholdCount() {
    return 0;
  }

  /**
   * With a threshold count of 0 there is no valid index, so all three threshold lookups throw.
   */
  public float getHighLevelThresholdValue(int index) {
    throw new UnsupportedOperationException();
  }

  public String getHighLevelThresholdId(int index) {
    throw new UnsupportedOperationException();
  }

  public String getHighLevelThresholdName(int index) {
    throw new UnsupportedOperationException();
  }

  public int getVersion() {
    return 0;
  }

  public TimeSeriesHeader clone() {
    // The copy shares the same immutable String, so the two headers are equal.
    return new TextHeader(text);
  }
}
