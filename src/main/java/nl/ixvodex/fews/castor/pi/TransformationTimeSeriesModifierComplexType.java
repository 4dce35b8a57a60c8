/*
 * Holds the target archive time series set, three float parameters and a long delay, with plain
 * accessors and no checks.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * Transforms a time series: value * multiplier / divider + incrementer, shifted by the delay.
 */
public class TransformationTimeSeriesModifierComplexType implements java.io.Serializable {

    private ArchiveTimeSeriesSetComplexType _timeSeriesSet;
    /**
     * Unlike TimeStepComplexType, whose multiplier and divider start at 1, these start at 0.0f and
     * have no presence flag, so a divider that was never set reads as zero.
     */
    private float _multiplier;
    private float _divider;
    private float _incrementer;
    /**
     * A plain long with no unit stored alongside it; it is 0 when unset, and negative values are
     * kept, since there is no range check.
     */
    private long _delay;

    public TransformationTimeSeriesModifierComplexType() {
        super();
    }

    public ArchiveTimeSeriesSetComplexType getTimeSeriesSet() {
        return this._timeSeriesSet;
    }

    public void setTimeSeriesSet(ArchiveTimeSeriesSetComplexType vTimeSeriesSet) {
        this._timeSeriesSet = vTimeSeriesSet;
    }

    public float getMultiplier() {
        return this._multiplier;
    }

    public void setMultiplier(float vMultiplier) {
        this._multiplier = vMultiplier;
    }

    public float getDivider() {
        return this._divider;
    }

    public void setDivider(float vDivider) {
        this._divider = vDivider;
    }

    public float getIncrementer() {
        return this._incrementer;
    }

    public void setIncrementer(float vIncrementer) {
        this._incrementer = vIncrementer;
    }

    public long getDelay() {
        return this._delay;
    }

    public void setDelay(long vDelay) {
        this._delay = vDelay;
    }
}
