/*
 * Holds a profile as a system time, two arrays of times and values read pairwise by index, and the
 * module instance, parameter, qualifiers, locations, series type, time step, ensemble and
 * aggregation period of its time series. The constructor stores everything once, and getters give
 * counted, indexed access. Callers take the point count from getValueCount() and read getTime(i)
 * and getValue(i) for the same i, so the times array must be at least as long as values.
 */
package nl.ixvodex.fews.pi.modifiers;

import nl.ixvodex.util.RelativePeriod;
import nl.ixvodex.util.timeseries.TimeStep;

public class PiTypicalProfileTimeSeriesModifier {
    private long originalSystemTime;
    private long[] times;
    private float[] values;
    private String moduleInstanceId;
    private String parameterId;
    private String[] qualifierId;
    private String[] locationIds;
    private String timeSeriesType;
    private TimeStep timeStep;
    private String ensembleId;
    private RelativePeriod aggregationPeriod;

    public PiTypicalProfileTimeSeriesModifier(long originalSystemTime, long[] times, float[] values, String moduleInstanceId,
                                              String parameterId, String[] qualifiersIds,String[] locationIds, String timeSeriesType, TimeStep timeStep,
                                              String ensembleId, RelativePeriod aggregationPeriod) {
        this.originalSystemTime = originalSystemTime;
        this.times = times;
        this.values = values;
        this.moduleInstanceId = moduleInstanceId;
        this.parameterId = parameterId;
        this.qualifierId = qualifiersIds;
        this.locationIds = locationIds;
        this.timeSeriesType = timeSeriesType;
        this.timeStep = timeStep;
        this.ensembleId = ensembleId;
        this.aggregationPeriod = aggregationPeriod;
    }

    public RelativePeriod getAggregationPeriod() {
        return aggregationPeriod;
    }

    public String getModuleInstanceId() {
        return moduleInstanceId;
    }

    public String getParameterId() {
        return parameterId;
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

    /**
     * Treats a null qualifier array as empty: with null this returns 0, so a loop up to the count
     * never calls getQualifier.
     */
    public int getQualifierCount() {
        return qualifierId!=null? qualifierId.length:0;
    }

    public String getQualifier(int i) {
        return qualifierId[i];
    }

    /**
     * Unlike getQualifierCount, this has no null check, so a null location array throws
     * NullPointerException here.
     */
    public int getLocationCount() {
        return locationIds.length;
    }

    public String getLocation(int i) {
        return locationIds[i];
    }

    /**
     * Counts points by the values array alone; the times array is not checked against this length.
     */
    public int getValueCount() {
        return values.length;
    }

    public long getOriginalSystemTime() {
        return originalSystemTime;
    }

    public float getValue(int i) {
        return values[i];
    }

    /**
     * Shares its index with getValue, so for i = 3 the two calls return one time-value pair; i
     * must also be within the times array.
     */
    public long getTime(int i) {
        return times[i];
    }
}
