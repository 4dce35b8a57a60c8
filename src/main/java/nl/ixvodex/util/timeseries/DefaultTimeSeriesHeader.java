/*
 * Keeps one series' identifying and descriptive metadata in plain fields, and every getter returns
 * its field directly, so only the setters and the copy constructor change state. The six domain
 * arrays (ids, names, units, standard names, modifiers, vertical directions) are parallel and
 * indexed alike. setDomainParameterIds resizes all of them to the id count, so it must run before
 * setDomainUnits, which sizes units to that count. Validation limits are stored as single values,
 * so the time argument of their getters has no effect. equals compares identifying fields only,
 * and hashCode mixes a subset of those, so equal headers always hash alike.
 */
package nl.ixvodex.util.timeseries;

import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nullable;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.RelativePeriod;
import nl.ixvodex.util.coverage.Geometry;

/**
 * A mutable header. A new header reads like TimeSeriesHeader.NONE (null ids, NaN coordinates,
 * Long.MIN_VALUE times, irregular time step, member index -1) until its fields are set. The copy
 * constructor takes every value of another header, so a copy can be changed without touching the
 * original. Equal headers have equal fields, so a header can serve as a map key as long as it is
 * not changed while in the map.
 */
public class DefaultTimeSeriesHeader implements TimeSeriesHeader {
    private String moduleInstanceId = null;
    private String locationId = null;
    private String locationName = null;
    private String locationDescription = null;
    private String parentLocationId = null;
    private Geometry geometry = null;
    /**
     * NaN marks an unset height; bedLevel and layerSigmaCoordinate below use the same marker.
     */
    private double height = Double.NaN;
    private double bedLevel = Double.NaN;
    private double layerSigmaCoordinate = Double.NaN;
    private String parameterId = null;
    private String parameterName = null;
    private String parameterDescription = null;
    private ParameterType parameterType = ParameterType.INSTANTANEOUS;
    private String unit = null;
    private String chainageUnit = null;
    private String ratingCurveStageUnit = null;
    private String ratingCurveDischargeUnit = null;
    private StandardName standardName = StandardName.NONE;
    private StandardNameModifier standardNameModifier = StandardNameModifier.NONE;
    private CellMethod cellMethod = CellMethod.NONE;
    /**
     * Empty arrays rather than null, so the count getters return 0 and the copy constructor's
     * loops run zero times on a fresh header.
     */
    private String[] domainParameterIds = Clasz.strings.emptyArray();
    private String[] domainParameterNames = Clasz.strings.emptyArray();
    private String[] domainUnits = Clasz.strings.emptyArray();
    private StandardName[] domainStandardNames = new StandardName[0];
    private StandardNameModifier[] domainStandardNameModifiers = new StandardNameModifier[0];
    private VerticalPositiveDirection[] domainVerticalPositiveDirections = new VerticalPositiveDirection[0];
    private String[] qualifierIds = Clasz.strings.emptyArray();
    /**
     * The default is irregular, and setTimeStep rejects null, so the setter never leaves this
     * field null.
     */
    private TimeStep timeStep = IrregularTimeStep.INSTANCE;
    private RelativePeriod aggregationPeriod = null;
    private String ensembleId = null;
    private String ensembleMemberId = null;
    /**
     * -1 means no member index; toString prints the index only when it differs from -1.
     */
    private int ensembleMemberIndex = -1;
    private Properties attributes = Properties.NONE;
    /**
     * Long.MIN_VALUE marks an unset time for all four time fields, and equals still compares these
     * fields, so two unset headers match on them.
     */
    private long forecastTime = Long.MIN_VALUE;
    private long forecastCreationTime = Long.MIN_VALUE;
    private long creationTime = Long.MIN_VALUE;
    private long approvedTime = Long.MIN_VALUE;
    /**
     * Infinite limits let any finite value pass both the hard and the soft range until real limits
     * are copied in.
     */
    private float validationHardMin = Float.NEGATIVE_INFINITY;
    private float validationHardMax = Float.POSITIVE_INFINITY;
    private float validationSoftMin = Float.NEGATIVE_INFINITY;
    private float validationSoftMax = Float.POSITIVE_INFINITY;
    private Threshold[] highLevelThresholds = new Threshold[0];
    private int[] enumerationValues = Clasz.ints.emptyArray();
    private String[] enumerationMeanings = Clasz.strings.emptyArray();

    /**
     * All fields keep their initial values, so a new header starts out empty.
     */
    public DefaultTimeSeriesHeader() {
    }

    /**
     * Copies every value of header. Validation limits are taken at the header's forecast time.
     * Enumerations are copied only from headers that have them.
     */
    public DefaultTimeSeriesHeader(TimeSeriesHeader header) {
        // Object values such as geometry, time step, attributes and thresholds are stored exactly
        // as the source's getters return them; only the arrays are rebuilt here, so this header
        // owns its arrays.
        moduleInstanceId = header.getModuleInstanceId();
        locationId = header.getLocationId();
        locationName = header.getLocationName();
        locationDescription = header.getLocationDescription();
        parentLocationId = header.getParentLocationId();
        geometry = header.getGeometry();
        height = header.getHeight();
        bedLevel = header.getBedLevel();
        layerSigmaCoordinate = header.getLayerSigmaCoordinate();
        parameterId = header.getParameterId();
        parameterName = header.getParameterName();
        parameterDescription = header.getParameterDescription();
        parameterType = header.getParameterType();
        unit = header.getUnit();
        chainageUnit = header.getChainageUnit();
        ratingCurveStageUnit = header.getRatingCurveStageUnit();
        ratingCurveDischargeUnit = header.getRatingCurveDischargeUnit();
        standardName = header.getStandardName();
        standardNameModifier = header.getStandardNameModifier();
        cellMethod = header.getCellMethod();
        // The count is read once and used to size all six domain arrays, so every index below it
        // is valid in each array of the copy.
        int domainCount = header.getDomainParameterCount();
        domainParameterIds = new String[domainCount];
        domainParameterNames = new String[domainCount];
        domainUnits = new String[domainCount];
        domainStandardNames = new StandardName[domainCount];
        domainStandardNameModifiers = new StandardNameModifier[domainCount];
        domainVerticalPositiveDirections = new VerticalPositiveDirection[domainCount];
        for (int i = 0; i < domainCount; i++) {
            domainParameterIds[i] = header.getDomainParameterId(i);
            domainParameterNames[i] = header.getDomainParameterName(i);
            domainUnits[i] = header.getDomainUnit(i);
            domainStandardNames[i] = header.getDomainStandardName(i);
            domainStandardNameModifiers[i] = header.getDomainStandardModifier(i);
            domainVerticalPositiveDirections[i] = header.getDomainVerticalPositiveDirection(i);
        }
        // The qualifier array is sized by the source's count and filled by index, so order is
        // kept: qualifiers ["a","b"] stay ["a","b"].
        qualifierIds = new String[header.getQualifierCount()];
        for (int i = 0; i < qualifierIds.length; i++) qualifierIds[i] = header.getQualifierId(i);
        timeStep = header.getTimeStep();
        aggregationPeriod = header.getAggregationPeriod();
        ensembleId = header.getEnsembleId();
        ensembleMemberId = header.getEnsembleMemberId();
        ensembleMemberIndex = header.getEnsembleMemberIndex();
        attributes = header.getAttributes();
        forecastTime = header.getForecastTime();
        forecastCreationTime = header.getForecastCreationTime();
        creationTime = header.getCreationTime();
        approvedTime = header.getApprovedTime();
        // Limits are read at the source's forecast time. If the source's limits vary with time,
        // only the values at that time are kept, and this header then returns them for every time.
        validationHardMin = header.getValidationHardMin(forecastTime);
        validationHardMax = header.getValidationHardMax(forecastTime);
        validationSoftMin = header.getValidationSoftMin(forecastTime);
        validationSoftMax = header.getValidationSoftMax(forecastTime);
        // The array is new, but each Threshold entry is the object the source returned.
        highLevelThresholds = new Threshold[header.getHighLevelThresholdCount()];
        for (int i = 0; i < highLevelThresholds.length; i++) highLevelThresholds[i] = header.getHighLevelThreshold(i);
        // A source without enumerations reports size 0, which leaves both arrays empty.
        int enumerationSize = header.getEnumerationSize();
        enumerationValues = new int[enumerationSize];
        enumerationMeanings = new String[enumerationSize];
        for (int i = 0; i < enumerationSize; i++) {
            enumerationValues[i] = header.getEnumerationValue(i);
            enumerationMeanings[i] = header.getEnumerationMeaning(i);
        }
    }

    @Override
    public DefaultTimeSeriesHeader duplicate() {
        // Goes through the copy constructor, so the duplicate has its own arrays and setters on it
        // leave this header unchanged.
        return new DefaultTimeSeriesHeader(this);
    }

    @Override
    public boolean isNone() {
        // Always false, even for a new header whose values all equal the NONE defaults, so callers
        // cannot tell an empty DefaultTimeSeriesHeader by this method.
        return false;
    }

    public void setLocationId(@Nullable String locationId) {
        this.locationId = locationId;
    }

    public void setParameterId(@Nullable String parameterId) {
        this.parameterId = parameterId;
    }

    public void setTimeStep(TimeStep timeStep) {
        // Rejecting null keeps getTimeStep and equals working on a real time step.
        if (timeStep == null) throw new IllegalArgumentException("timeStep == null");
        this.timeStep = timeStep;
    }

    public void setEnsembleId(@Nullable String ensembleId) {
        this.ensembleId = ensembleId;
    }

    public void setEnsembleMemberIndex(int ensembleMemberIndex) {
        this.ensembleMemberIndex = ensembleMemberIndex;
    }

    public void setForecastTime(long forecastTime) {
        this.forecastTime = forecastTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public void setApprovedTime(long approvedTime) {
        this.approvedTime = approvedTime;
    }

    public void setModuleInstanceId(@Nullable String moduleInstanceId) {
        this.moduleInstanceId = moduleInstanceId;
    }

    public void setLocationName(@Nullable String locationName) {
        this.locationName = locationName;
    }

    public void setGeometry(@Nullable Geometry geometry) {
        this.geometry = geometry;
    }

    public void setParameterType(ParameterType parameterType) {
        // Same rule as the time step: a null type is refused instead of stored.
        if (parameterType == null) throw new IllegalArgumentException("parameterType == null");
        this.parameterType = parameterType;
    }

    public void setUnit(@Nullable String unit) {
        this.unit = unit;
    }

    public void setRatingCurveStageUnit(@Nullable String ratingCurveStageUnit) {
        this.ratingCurveStageUnit = ratingCurveStageUnit;
    }

    public void setRatingCurveDischargeUnit(@Nullable String ratingCurveDischargeUnit) {
        this.ratingCurveDischargeUnit = ratingCurveDischargeUnit;
    }

    public void setQualifierIds(String[] qualifierIds) {
        this.qualifierIds = Clasz.strings.copyOfArray(qualifierIds);
    }

    public void setEnsembleMemberId(@Nullable String ensembleMemberId) {
        this.ensembleMemberId = ensembleMemberId;
    }

    /**
     * Names, standard names and directions of the domain axes are reset to null and NONE.
     */
    public void setDomainParameterIds(String[] domainParameterIds) {
        // n comes from the new ids, and all five other domain arrays are resized to it below so
        // index access stays in range for every domain getter.
        int n = domainParameterIds.length;
        this.domainParameterIds = Clasz.strings.copyOfArray(domainParameterIds);
        // Names are new null arrays, so any names set earlier are lost when the ids change.
        domainParameterNames = new String[n];
        // Units are not reset. Arrays.copyOf keeps existing entries and pads with null or
        // truncates: units ["m","s"] with three new ids become ["m","s",null].
        domainUnits = Arrays.copyOf(domainUnits, n);
        domainStandardNames = new StandardName[n];
        Arrays.fill(domainStandardNames, StandardName.NONE);
        domainStandardNameModifiers = new StandardNameModifier[n];
        Arrays.fill(domainStandardNameModifiers, StandardNameModifier.NONE);
        domainVerticalPositiveDirections = new VerticalPositiveDirection[n];
        Arrays.fill(domainVerticalPositiveDirections, VerticalPositiveDirection.NONE);
    }

    /**
     * One unit per domain parameter; set the domain parameter ids first.
     */
    public void setDomainUnits(String[] domainUnits) {
        // The length comes from the ids, not from the argument. With two ids, ["m","s","k"] is cut
        // to ["m","s"], and ["m"] is padded to ["m",null].
        this.domainUnits = Arrays.copyOf(domainUnits, domainParameterIds.length);
    }

    @Override
    public String getModuleInstanceId() {
        return moduleInstanceId;
    }

    @Override
    public String getLocationId() {
        return locationId;
    }

    @Override
    public boolean locationIdEquals(@Nullable String value) {
        // Objects.equals makes this null-safe: a null value matches a null locationId and never
        // throws.
        return Objects.equals(value, locationId);
    }

    @Override
    public String getLocationName() {
        return locationName;
    }

    @Override
    public String getLocationDescription() {
        return locationDescription;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public double getBedLevel() {
        return bedLevel;
    }

    @Override
    public double getLayerSigmaCoordinate() {
        return layerSigmaCoordinate;
    }

    @Override
    public String getParameterId() {
        return parameterId;
    }

    @Override
    public String getParameterName() {
        return parameterName;
    }

    @Override
    public String getParameterDescription() {
        return parameterDescription;
    }

    @Override
    public boolean parameterIdEquals(@Nullable String value) {
        return Objects.equals(value, parameterId);
    }

    @Override
    public int getDomainParameterCount() {
        // The id array defines the domain count, since every domain setter keeps the other domain
        // arrays at this length.
        return domainParameterIds.length;
    }

    @Override
    public String getDomainParameterId(int index) {
        // An index outside 0 to count-1 throws ArrayIndexOutOfBoundsException, as in every indexed
        // getter here.
        return domainParameterIds[index];
    }

    @Override
    public String getDomainParameterName(int index) {
        return domainParameterNames[index];
    }

    @Override
    public int getQualifierCount() {
        return qualifierIds.length;
    }

    @Override
    public String getQualifierId(int index) {
        return qualifierIds[index];
    }

    @Override
    public ParameterType getParameterType() {
        return parameterType;
    }

    @Override
    public String getUnit() {
        return unit;
    }

    @Override
    public String getDomainUnit(int index) {
        return domainUnits[index];
    }

    @Override
    public StandardName getStandardName() {
        return standardName;
    }

    @Override
    public StandardName getDomainStandardName(int index) {
        return domainStandardNames[index];
    }

    @Override
    public StandardNameModifier getStandardNameModifier() {
        return standardNameModifier;
    }

    @Override
    public StandardNameModifier getDomainStandardModifier(int index) {
        return domainStandardNameModifiers[index];
    }

    @Override
    public VerticalPositiveDirection getDomainVerticalPositiveDirection(int index) {
        return domainVerticalPositiveDirections[index];
    }

    @Override
    public CellMethod getCellMethod() {
        return cellMethod;
    }

    @Override
    public String getChainageUnit() {
        return chainageUnit;
    }

    @Override
    public String getRatingCurveStageUnit() {
        return ratingCurveStageUnit;
    }

    @Override
    public String getRatingCurveDischargeUnit() {
        return ratingCurveDischargeUnit;
    }

    @Override
    public TimeStep getTimeStep() {
        return timeStep;
    }

    @Override
    public RelativePeriod getAggregationPeriod() {
        return aggregationPeriod;
    }

    @Override
    public String getEnsembleId() {
        return ensembleId;
    }

    @Override
    public String getEnsembleMemberId() {
        return ensembleMemberId;
    }

    @Override
    public int getEnsembleMemberIndex() {
        return ensembleMemberIndex;
    }

    @Override
    public Properties getAttributes() {
        return attributes;
    }

    @Override
    public long getForecastTime() {
        return forecastTime;
    }

    @Override
    public long getForecastCreationTime() {
        return forecastCreationTime;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public long getApprovedTime() {
        return approvedTime;
    }

    @Override
    public float getValidationHardMin(long forecastTime) {
        // The forecastTime argument is ignored; the value set at construction is returned for any
        // time, and the same holds for the three other limits.
        return validationHardMin;
    }

    @Override
    public float getValidationHardMax(long forecastTime) {
        return validationHardMax;
    }

    @Override
    public float getValidationSoftMin(long forecastTime) {
        return validationSoftMin;
    }

    @Override
    public float getValidationSoftMax(long forecastTime) {
        return validationSoftMax;
    }

    @Override
    public int getHighLevelThresholdCount() {
        return highLevelThresholds.length;
    }

    @Override
    public Threshold getHighLevelThreshold(int index) {
        return highLevelThresholds[index];
    }

    @Override
    public String getParentLocationId() {
        return parentLocationId;
    }

    @Override
    public int getEnumerationSize() {
        return enumerationValues.length;
    }

    @Override
    public int getEnumerationValue(int index) {
        return enumerationValues[index];
    }

    @Override
    public String getEnumerationMeaning(int index) {
        return enumerationMeanings[index];
    }

    /**
     * The identifying fields decide equality: ids, qualifiers, time step, ensemble, times and
     * geometry. Descriptive names, units and limits are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means a subclass instance is never equal to a plain
        // DefaultTimeSeriesHeader, even with the same field values.
        if (o == null || getClass() != o.getClass()) return false;
        DefaultTimeSeriesHeader that = (DefaultTimeSeriesHeader) o;
        // The primitives are compared first, since they are the cheapest checks. Arrays.equals
        // compares element by element and in order, so qualifiers ["a","b"] and ["b","a"] make two
        // headers unequal. Attributes, thresholds and enumerations are also left out of the
        // comparison.
        return ensembleMemberIndex == that.ensembleMemberIndex
                && forecastTime == that.forecastTime
                && creationTime == that.creationTime
                && approvedTime == that.approvedTime
                && Objects.equals(locationId, that.locationId)
                && Objects.equals(parameterId, that.parameterId)
                && Objects.equals(moduleInstanceId, that.moduleInstanceId)
                && Arrays.equals(qualifierIds, that.qualifierIds)
                && Arrays.equals(domainParameterIds, that.domainParameterIds)
                && Objects.equals(timeStep, that.timeStep)
                && Objects.equals(ensembleId, that.ensembleId)
                && Objects.equals(ensembleMemberId, that.ensembleMemberId)
                && Objects.equals(geometry, that.geometry);
    }

    @Override
    public int hashCode() {
        // Only five fields are mixed in, each also compared by equals, so equal headers always
        // give equal hashes. Headers that differ only in qualifiers or times other than the
        // forecast time collide, and equals then separates them. Changing any of these five fields
        // while the header sits in a hash map leaves it under the old bucket.
        int result = Objects.hashCode(locationId);
        result = 31 * result + Objects.hashCode(parameterId);
        result = 31 * result + Objects.hashCode(ensembleId);
        result = 31 * result + ensembleMemberIndex;
        result = 31 * result + Long.hashCode(forecastTime);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Null ids print as "null". With location "L1", parameter "Q", qualifier "max", no
        // ensemble id and member index 3, the result is "L1 Q max 3".
        sb.append(locationId).append(' ').append(parameterId);
        for (String qualifierId : qualifierIds) sb.append(' ').append(qualifierId);
        if (ensembleId != null) sb.append(' ').append(ensembleId);
        // A member id takes precedence, so the index appears only when there is no member id and
        // the index is not -1.
        if (ensembleMemberId != null) sb.append(' ').append(ensembleMemberId);
        else if (ensembleMemberIndex != -1) sb.append(' ').append(ensembleMemberIndex);
        return sb.toString();
    }
}
