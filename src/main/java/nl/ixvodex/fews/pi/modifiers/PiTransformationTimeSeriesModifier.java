/*
 * Carries a delay in milliseconds and multiplier, divider and incrementer floats, together with
 * the module instance, parameter, qualifiers, locations, series type, time step, ensemble and
 * aggregation period of a time series. The single constructor assigns every field, and getters
 * only read them back. Qualifiers and locations can be read whole or by count and index, so a
 * caller loops from 0 to getQualifierCount() - 1 or getLocationCount() - 1.
 */
package nl.ixvodex.fews.pi.modifiers;

import nl.ixvodex.util.RelativePeriod;
import nl.ixvodex.util.timeseries.TimeStep;

public class PiTransformationTimeSeriesModifier {
    private long delayMillis = Long.MIN_VALUE;
    private float multiplier = -9.223372E18F;
    private float divider = -9.223372E18F;
    private float incrementer = -9.223372E18F;
    private String moduleInstanceId;
    private String parameterId;
    private String[] qualifierId;
    private String[] locationIds;
    private String timeSeriesType;
    private TimeStep timeStep;
    private String ensembleId;
    private RelativePeriod aggregationPeriod;

    /**
     * Assigns all twelve fields from the arguments, so whatever initial values the field
     * declarations give are replaced in every instance.
     */
    public PiTransformationTimeSeriesModifier(long delayMillis, float multiplier, float divider, float incrementer,
                                              String moduleInstanceId, String parameterId, String[] qualifierId, String[] locationIds,
                                              String timeSeriesType, TimeStep timeStep, String ensembleId, RelativePeriod aggregationPeriod) {
        this.delayMillis = delayMillis;
        this.multiplier = multiplier;
        this.divider = divider;
        this.incrementer = incrementer;
        this.moduleInstanceId = moduleInstanceId;
        this.parameterId = parameterId;
        this.qualifierId = qualifierId;
        this.locationIds = locationIds;
        this.timeSeriesType = timeSeriesType;
        this.timeStep = timeStep;
        this.ensembleId = ensembleId;
        this.aggregationPeriod = aggregationPeriod;
    }

    public long getDelayMillis() {
        return delayMillis;
    }

    public float getMultiplier() {
        return multiplier;
    }

    public float getDivider() {
        return divider;
    }

    public float getIncrementer() {
        return incrementer;
    }

    public String getModuleInstanceId() {
        return moduleInstanceId;
    }

    public String getParameterId() {
        return parameterId;
    }

    public String[] getQualifierId() {
        return qualifierId;
    }

    /**
     * Reads the array length directly, so a null qualifier array makes this throw
     * NullPointerException rather than return 0.
     */
    public int getQualifierCount() {
        return qualifierId.length;
    }

    public int getLocationCount() {
        return locationIds.length;
    }

    /**
     * Valid indices run from 0 to getQualifierCount() - 1; for example, with two qualifiers, index
     * 2 throws ArrayIndexOutOfBoundsException.
     */
    public String getQualifierId(int i) {
        return qualifierId[i];
    }

    /**
     * Indexes the stored location array directly, so the index must be below getLocationCount().
     */
    public String getLocationId(int i) {
        return locationIds[i];
    }

    public String getTimeSeriesType() {
        return timeSeriesType;
    }

    public TimeStep getTimeStep() {
        return timeStep;
    }

    public String getEnsembleId() {
        return ensembleId;
    }

    public RelativePeriod getAggregationPeriod() {
        return aggregationPeriod;
    }
}
