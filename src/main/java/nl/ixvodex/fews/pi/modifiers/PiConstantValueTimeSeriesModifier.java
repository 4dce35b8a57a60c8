package nl.ixvodex.fews.pi.modifiers;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.RelativePeriod;
import nl.ixvodex.util.timeseries.TimeStep;

/**
 * Sets one constant value over a period of the target series. The identifiers select the series the modifier applies to. There are no setters, so the
 * constructor fixes every value; arrays are kept by reference.
 */
public class PiConstantValueTimeSeriesModifier {
    private Period period;
    private float value;
    private String moduleInstanceId;
    private String parameterId;
    private String[] qualifierIds;
    private String[] locationIds;
    private String timeSeriesType;
    private TimeStep timeStep;
    private String ensembleId;
    private RelativePeriod aggregationPeriod;

    public PiConstantValueTimeSeriesModifier(Period period, float value, String moduleInstanceId, String parameterId, String[] qualifierIds, String[] locationIds,
            String timeSeriesType, TimeStep timeStep, String ensembleId, RelativePeriod aggregationPeriod) {
        this.period = period;
        this.value = value;
        this.moduleInstanceId = moduleInstanceId;
        this.parameterId = parameterId;
        this.qualifierIds = qualifierIds;
        this.locationIds = locationIds;
        this.timeSeriesType = timeSeriesType;
        this.timeStep = timeStep;
        this.ensembleId = ensembleId;
        this.aggregationPeriod = aggregationPeriod;
    }

    public Period getPeriod() {
        return period;
    }

    public float getValue() {
        return value;
    }

    public String getModuleInstanceId() {
        return moduleInstanceId;
    }

    public String getParameterId() {
        return parameterId;
    }

    /**
     * A null qualifier array counts as zero.
     */
    public int getQualifierCount() {
        return qualifierIds != null ? qualifierIds.length : 0;
    }

    public String getQualifierId(int i) {
        return qualifierIds[i];
    }

    public int getLocationCount() {
        return locationIds != null ? locationIds.length : 0;
    }

    public String getLocationId(int i) {
        return locationIds[i];
    }

    public String getTimeSeriesType() {
        return timeSeriesType;
    }

    /**
     * Null when the time step of the modifier's time series set could not be resolved.
     */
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
