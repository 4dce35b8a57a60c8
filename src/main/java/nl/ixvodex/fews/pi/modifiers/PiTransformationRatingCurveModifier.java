/*
 * Holds four float adjustments (incrementer, multiplier, stage and discharge) with the module
 * instance, parameter, qualifiers, locations, series type, time step, ensemble and aggregation
 * period that identify a time series. The constructor sets every field and only getters read them,
 * so nothing but the arrays can change after construction. The arrays are kept and handed back by
 * reference, so if a caller changes an array it passed in or got back, this object reports the
 * change.
 */
package nl.ixvodex.fews.pi.modifiers;

import nl.ixvodex.util.RelativePeriod;
import nl.ixvodex.util.timeseries.TimeStep;

public class PiTransformationRatingCurveModifier {
    private float incrementer;
    private float multiplier;
    private float stage;
    private float discharge;
    private String moduleInstanceId;
    private String parameterId;
    private String[] qualifierId;
    private String[] locationIds;
    private String timeSeriesType;
    private TimeStep timeStep;
    private String ensembleId;
    private RelativePeriod aggregationPeriod;

    /**
     * Stores each argument as given, with no null or range checks; qualifiersIds is kept in the
     * qualifierId field, and null arrays or references pass through unchanged.
     */
    public PiTransformationRatingCurveModifier(float incrementer, float multiplier, float stage, float discharge, String moduleInstanceId,
                                               String parameterId, String[] qualifiersIds, String[] locationIds, String timeSeriesType,
                                               TimeStep timeStep, String ensembleId, RelativePeriod aggregationPeriod) {
        this.incrementer = incrementer;
        this.multiplier = multiplier;
        this.stage = stage;
        this.discharge = discharge;
        this.moduleInstanceId = moduleInstanceId;
        this.parameterId = parameterId;
        this.qualifierId = qualifiersIds;
        this.locationIds = locationIds;
        this.timeSeriesType = timeSeriesType;
        this.timeStep = timeStep;
        this.ensembleId = ensembleId;
        this.aggregationPeriod = aggregationPeriod;
    }

    public float getIncrementer() {
        return incrementer;
    }

    public float getMultiplier() {
        return multiplier;
    }

    public float getStage() {
        return stage;
    }

    public float getDischarge() {
        return discharge;
    }

    public String getModuleInstanceId() {
        return moduleInstanceId;
    }

    public String getParameterId() {
        return parameterId;
    }

    /**
     * Returns the stored qualifier array itself, not a copy, so it is null whenever null was
     * passed to the constructor.
     */
    public String[] getQualifierId() {
        return qualifierId;
    }

    /**
     * Returns the same location array the constructor received, so edits to it show up in later
     * calls.
     */
    public String[] getLocationIds() {
        return locationIds;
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
