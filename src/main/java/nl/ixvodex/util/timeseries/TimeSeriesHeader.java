package nl.ixvodex.util.timeseries;

import javax.annotation.Nullable;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.NotNone;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.RelativePeriod;
import nl.ixvodex.util.coverage.Geometry;

/** Metadata belonging to a <code>TimeSeries</code> */
public interface TimeSeriesHeader extends Duplicable<TimeSeriesHeader>, NotNone {

    Clasz<TimeSeriesHeader> clasz = Clasz.get(TimeSeriesHeader.class);
    /**
     * Null object for a missing header: ids, names and units are null, coordinates NaN, times
     * Long.MIN_VALUE, counts zero, and isNone() returns true. Callers can read it like any other
     * header instead of checking for null.
     */
    TimeSeriesHeader NONE = new TimeSeriesHeader() {
        public String getLocationId() {
            return null;
        }

        public String getModuleInstanceId() {
            return null;
        }

        // True only for null, because getLocationId() returns null here. This keeps the documented
        // Objects.equals contract.
        public boolean locationIdEquals(@Nullable String value) {
            return value == null;
        }

        public String getLocationName() {
            return null;
        }

        public String getLocationDescription() {
            return null;
        }

        public @Nullable Geometry getGeometry() {
            return null;
        }

        public double getHeight() {
            return Double.NaN;
        }

        public double getBedLevel() {
            return Double.NaN;
        }

        public double getLayerSigmaCoordinate() {
            return Double.NaN;
        }

        public String getParameterId() {
            return null;
        }

        public String getParameterName() {
            return null;
        }

        public String getParameterDescription() {
            return null;
        }

        // True only for null, matching getParameterId() returning null, as for locationIdEquals.
        public boolean parameterIdEquals(@Nullable String value) {
            return value == null;
        }

        // With zero domain parameters every index is out of range, so the indexed domain getters
        // below throw.
        public int getDomainParameterCount() {
            return 0;
        }

        // Throws for every index. Callers must check getDomainParameterCount() first, which is
        // zero here.
        public String getDomainParameterId(int index) {
            throw new UnsupportedOperationException();
        }

        public String getDomainParameterName(int index) {
            throw new UnsupportedOperationException();
        }

        public int getQualifierCount() {
            return 0;
        }

        public String getQualifierId(int index) {
            throw new UnsupportedOperationException();
        }

        // Returns the documented default parameter type rather than null.
        public ParameterType getParameterType() {
            return ParameterType.INSTANTANEOUS;
        }

        public StandardName getStandardName() {
            return StandardName.NONE;
        }

        // Throws for every dimension. The modifier and vertical-direction getters below instead
        // return NONE for any index, and getDomainUnit returns null.
        public StandardName getDomainStandardName(int dimension) {
            throw new UnsupportedOperationException();
        }

        @Override
        public StandardNameModifier getStandardNameModifier() {
            return StandardNameModifier.NONE;
        }

        @Override
        public StandardNameModifier getDomainStandardModifier(int dimension) {
            return StandardNameModifier.NONE;
        }

        @Override
        public VerticalPositiveDirection getDomainVerticalPositiveDirection(int index) {
            return VerticalPositiveDirection.NONE;
        }

        public CellMethod getCellMethod() {
            return CellMethod.NONE;
        }

        public String getUnit() {
            return null;
        }

        public String getDomainUnit(int dimension) {
            return null;
        }

        public String getChainageUnit() {
            return null;
        }

        public String getRatingCurveStageUnit() {
            return null;
        }

        public String getRatingCurveDischargeUnit() {
            return null;
        }

        // Returns a non-null time step so callers need no null check. The irregular step is the
        // neutral choice here.
        public TimeStep getTimeStep() {
            return IrregularTimeStep.INSTANCE;
        }

        // Null is allowed for the aggregation period, unlike the time step above.
        public RelativePeriod getAggregationPeriod() {
            return null;
        }

        public String getEnsembleId() {
            return null;
        }

        public String getEnsembleMemberId() {
            return null;
        }

        // -1 means no integer member index. TimeSeriesHeaderUtils treats -1 as unassigned.
        public int getEnsembleMemberIndex() {
            return -1;
        }

        public Properties getAttributes() {
            return Properties.NONE;
        }

        // Long.MIN_VALUE marks an undefined time. All four time getters use it, and it orders
        // before any real time in millis.
        public long getForecastTime() {
            return Long.MIN_VALUE;
        }

        public long getForecastCreationTime() {
            return Long.MIN_VALUE;
        }

        public long getCreationTime() {
            return Long.MIN_VALUE;
        }

        public long getApprovedTime() {
            return Long.MIN_VALUE;
        }

        // Infinite bounds: every finite value passes both the hard and the soft limits, whatever
        // the forecast time.
        public float getValidationHardMin(long forecastTime) {
            return Float.NEGATIVE_INFINITY;
        }

        public float getValidationHardMax(long forecastTime) {
            return Float.POSITIVE_INFINITY;
        }

        public float getValidationSoftMin(long forecastTime) {
            return Float.NEGATIVE_INFINITY;
        }

        public float getValidationSoftMax(long forecastTime) {
            return Float.POSITIVE_INFINITY;
        }

        public int getHighLevelThresholdCount() {
            return 0;
        }

        // Throws for every index, because getHighLevelThresholdCount() is zero.
        public Threshold getHighLevelThreshold(int index) {
            throw new UnsupportedOperationException();
        }

        // NONE has no state, so returning the same instance keeps reference comparisons with NONE
        // true after duplication.
        public TimeSeriesHeader duplicate() {
            return this;
        }

        public String getParentLocationId() {
            return null;
        }

        // Zero enumerations, so both indexed enumeration getters throw, as the interface
        // documents.
        public int getEnumerationSize() {
            return 0;
        }

        public int getEnumerationValue(int index) {
            throw new UnsupportedOperationException("Only available for DefaultTimeSeriesHeader and FewsTimeSeriesHeader");
        }

        public String getEnumerationMeaning(int index) {
            throw new UnsupportedOperationException("Only available for DefaultTimeSeriesHeader and FewsTimeSeriesHeader");
        }

        @Override
        public String toString() {
            // Readable marker in logs instead of the default anonymous-class name.
            return "NO_HEADER";
        }

        @Override
        public boolean isNone() {
            return true;
        }
    };

    /**
     * A threshold value with its labels. Groups are read by index together with getGroupCount().
     */
    interface Threshold {

        Clasz<Threshold> clasz = Clasz.get(Threshold.class);

        String getId();

        String getName();

        float getValue();

        String getComment();

        String getDescription();

        String getLabel();

        int getGroupCount();

        String getGroupId(int index);

        String getGroupName(int index);

    }

    /**
     * Returns the id of the module instance which created this series.
     * @return the id of the module instance which created this series
     */

    @Nullable String getModuleInstanceId();

    /**
     * Returns the id of the location of this series.
     * @return the id of the location of this series
     */

    @Nullable String getLocationId();

    /**
     * Returns true if the location id equals given string in a null-safe way.
     * Equivalent with <code>Objects.equals(value,getLocationId());</code>
     * @param value the value to compare with
     * @return true if the location id equals given <code>value</code>
     */

    boolean locationIdEquals(@Nullable String value);

    /**
     * Returns the user-friendly name of the location of this series.
     * @return the user-friendly name of the location of this series
     */

    @Nullable String getLocationName();

    /**
     * Returns the user-friendly description of the location of this series.
     * @return the user-friendly description of the location of this series
     */

    @Nullable String getLocationDescription();

    /** Returns the geometry of the location of this series. */

    @Nullable Geometry getGeometry();

    /**
     * Returns the z-location (distance to reference plane) of the location of this series
     * in the unit of the domain axis, or <code>Double.NaN</code> if undefined.
     * The reference plane is system specific(e.g. vertical datum, bed, sea surface).
     * @return the z-location of this series in the unit of the domain axis
     */

    double getHeight();

    /**
     * Returns the bed level of the location of this series in the unit of the
     * domain axis, or <code>Double.NaN</code> if undefined..
     * @return the bed level of the location of this series in the unit of the
     *         domain axis
     */

    double getBedLevel();

    /**
     * Returns the layer sigma coordinate of the location of this series
     * or <code>Double.NaN</code> if undefined.
     * @return the layer sigma coordinate of the location of this series
     */

    double getLayerSigmaCoordinate();

    /**
     * Returns the Id of the parameter of this series, or <code>null</code> if the
     * parameter id is undefined.
     * @return the id of the parameter of this series, or <code> null</code> if
     *         the parameter id is undefined
     */

    @Nullable String getParameterId();

    /**
     * Returns the user-friendly name of the parameter of this series, or <code>null</code>
     * if the parameter name is undefined.
     * @return the user-friendly name of the parameter of this series, or <code> null</code> if
     *         the parameter name is undefined
     */

    @Nullable String getParameterName();

    /**
     * Returns the description of the parameter of this series, or <code>null</code>
     * if the parameter description is undefined.
     * @return the description of the parameter of this series, or <code> null</code>
     *         if the parameter description is undefined
     */

    @Nullable String getParameterDescription();

    /**
     * Returns true if the parameter id equals given string in a null-safe way.
     * Equivalent with <code>Objects.equals(value,getParameterId());</code>
     * @param value the value to compare with
     * @return true if the parameterID equals given <code>value</code>
     */

    boolean parameterIdEquals(@Nullable String value);

    /**
     * Returns the number of parameters on the domain axis.
     * @return the number of parameters on the domain axis
     */

    int getDomainParameterCount();

    /**
     * Returns the id of a parameter on the domain axis at specified index.
     * In the standard implementation, the following conditions are satisfied:
     * <ul>
     * <li> <code>getDomainParameterId(0)</code> equals to the location id.
     * <li> <code>getDomainParameterId(x)</code> equals to <code>getParameterId</code>,
     * where <code>x == <code>getDomainParameterCount()</code> -1</code>
     * <li> If <code>getDomainParameterCount()</code> equals 3, then
     * <code>getDomainParameterId(1)</code> is defined, and it's value
     * equal to <code>getParameterId</code>.
     * </ul>
     * @param index the index of the parameter
     * @return the id of a parameter on the domain axis at specified index
     */

    String getDomainParameterId(int index);

    /**
     * Returns the name of a parameter on the domain axis at specified index.
     * Rules concerning <code>getDomainParameterId</code> also apply to <code>getDomainParameterName</code>.
     * Obviously, <code>getDomainParameterName</code> will return name of location
     * for index 0 and value parameter otherwise.
     * @param index the index of the parameter
     * @return one of a parameter on the domain axis at specified index
     */

    String getDomainParameterName(int index);

    /**
     * Returns the number of qualifiers.
     * <p> Note: qualifiers shall not be included in the domain axis.
     * @return the number of qualifiers
     * @see #getQualifierId
     */

    int getQualifierCount();

    /**
     * Returns the id of a qualifier at specified index.
     * <p> Note: qualifiers shall not be included in the domain axis.
     * @param index the index of the qualifier
     * @return the id of a qualifier at specified index
     */

    String getQualifierId(int index);

    /**
     * Returns the parameter type. By default, {@link ParameterType#INSTANTANEOUS} is returned.
     * @return the parameter type
     */

    ParameterType getParameterType();

    /**
     * Returns the unit symbol of the parameter of this series, or <code>null</code>
     * if the unit is undefined.
     * @return the unit of the parameter of this series; null if the unit is undefined
     */

    @Nullable String getUnit();

    /**
     * Returns the unit of a parameter on the domain axis at specified index.
     * Obviously, <code>getDomainUnit</code> will return the unit of the value parameter at index zero.
     * @param index the index of the parameter axis.
     * @return the unit of a parameter on the domain axis at specified index
     */

    String getDomainUnit(int index);

    /**
     * Return the CF-standard name.
     */

    StandardName getStandardName();

    /**
     * Return the standard name of the domain axis at {@link nl.ixvodex.util.timeseries.TimeSeriesHeader#getDomainParameterId(int)}
     */

    StandardName getDomainStandardName(int index);

    /**
     * Return the CF-standard name - modifier. See http://cfconventions.org/Data/cf-standard-names/73/build/cf-standard-name-table.html
     */

    StandardNameModifier getStandardNameModifier();

    /**
     * Return the CF-standard name - modifier. See http://cfconventions.org/Data/cf-standard-names/73/build/cf-standard-name-table.html
     */

    StandardNameModifier getDomainStandardModifier(int index);

    /**
     * Return the vertical positive direction for the parameter on the domain axis (can hold 1 or more domain axes).
     */

    VerticalPositiveDirection getDomainVerticalPositiveDirection(int index);

    /**
     * Return the CF cell method of the parameter which describes the temporal or spatial method applied to create the value.
     *
     * Example: Average
     *
     */

    CellMethod getCellMethod();

    /**
     * Returns the unit symbol for chainage values
     */

    @Nullable String getChainageUnit();

    /**
     * Returns the unit symbol for rating curve stage values
     */

    @Nullable String getRatingCurveStageUnit();

    /**
     * Returns the unit symbol for rating curve discharge values
     */

    @Nullable String getRatingCurveDischargeUnit();

    /**
     * Returns the time step.
     */

    TimeStep getTimeStep();

    /**
     * Returns the aggregation period.
     * <p>NOTE: The aggregation period is relative the start of the timeseries
     */

    @Nullable RelativePeriod getAggregationPeriod();

    /**
     * Returns the identifier of the ensemble collection this series belongs to,
     * or null if this series is not part of an ensemble collection.
     *
     * @return the identifier of the ensemble collection this series belongs to,
     *         or null if this series is not part of an ensemble collection
     */

    @Nullable String getEnsembleId();

    /**
     * Returns the identifier of the member of the ensemble, or null if this
     * series is not part of an ensemble.
     *
     * @return the identifier of the member of the ensemble, or null if this
     *         series is not part of an ensemble
     */

    @Nullable String getEnsembleMemberId();

    /**
     * Integer index of the ensemble member, or -1 when none is known.
     * TimeSeriesHeaderUtils.ensureIntegerEnsembleMemberIds assigns indexes to members that have an
     * id but index -1.
     */
    int getEnsembleMemberIndex();

    /**
     * NONE returns Properties.NONE here rather than null.
     */
    Properties getAttributes();

    /**
     * Returns the time this forecast was made for, in millis since UTC.
     * @return the time this forecast was made for, in millis since UTC
     */

    long getForecastTime();

    /**
     * Returns the time the forecast for this series was created, in millis since UTC.
     * @return the time the forecast for this series was created, in millis since UTC
     */

    long getForecastCreationTime();

    /**
     * Returns the time this series was created, in millis since UTC.
     * @return the time this series was created, in millis since UTC
     */

    long getCreationTime();

    /**
     * Returns the time this series was approved, in millis since UTC.
     * @return the time this series was approved, in millis since UTC
     */

    long getApprovedTime();

    /**
     * The validation limits take a forecast time, so they may differ per forecast. NONE returns
     * unbounded limits.
     */
    float getValidationHardMin(long forecastTime);

    float getValidationHardMax(long forecastTime);

    float getValidationSoftMin(long forecastTime);

    float getValidationSoftMax(long forecastTime);

    /**
     * Pairs with getHighLevelThreshold(index). Indexes run from 0 to count - 1.
     */
    int getHighLevelThresholdCount();

    Threshold getHighLevelThreshold(int index);

    /**
     * Returns the parent location id.
     * This may be defined, for example, for discharge locations (DXDZ) where it defines the station id.
     * @return the parent location id
     */

    @Nullable String getParentLocationId();

    /**
     * When values are defined as enumerated values this returns the number of enumarations. Otherwise zero is returned.
     * @return the number of enumarations, or zero if no enumarations are defined
     */

    int getEnumerationSize();

    /**
     * When values are defined as enumerated values this returns a specific value of an enumeration at specified index.
     * @param index the index for which to return the enumeration value
     * @return the enumeration value at specified index
     * @throws UnsupportedOperationException when no enumeration is defined. See {@link #getEnumerationSize()}
     */

    int getEnumerationValue(int index);

    /**
     * When values are defined as enumerated values this returns a specific value of an enumeration at specified index.
     * @param index the index for which to return the enumeration value
     * @return the enumeration meaning at specified index
     * @throws UnsupportedOperationException when no enumeration is defined. See {@link #getEnumerationSize()}
     */

    String getEnumerationMeaning(int index);
}
