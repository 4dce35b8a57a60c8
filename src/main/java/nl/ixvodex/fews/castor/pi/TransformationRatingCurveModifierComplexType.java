/*
 * Holds the archive time series set and four float parameters for a rating curve transformation,
 * each with a plain getter and setter and no validation.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * Shifts a rating curve: a stage discharge pair, multiplier and incrementer.
 */
public class TransformationRatingCurveModifierComplexType implements java.io.Serializable {

    /**
     * Null until set; the descriptor lists this child first, followed by stage, discharge,
     * multiplier and incrementer.
     */
    private ArchiveTimeSeriesSetComplexType _timeSeriesSet;
    /**
     * None of the four floats has a presence flag. A value that was never set reads 0.0f, the same
     * as an explicit zero, so callers cannot tell whether it was supplied.
     */
    private float _stage;
    private float _discharge;
    private float _multiplier;
    private float _incrementer;

    public TransformationRatingCurveModifierComplexType() {
        super();
    }

    public ArchiveTimeSeriesSetComplexType getTimeSeriesSet() {
        return this._timeSeriesSet;
    }

    public void setTimeSeriesSet(ArchiveTimeSeriesSetComplexType vTimeSeriesSet) {
        this._timeSeriesSet = vTimeSeriesSet;
    }

    public float getStage() {
        return this._stage;
    }

    public void setStage(float vStage) {
        this._stage = vStage;
    }

    public float getDischarge() {
        return this._discharge;
    }

    public void setDischarge(float vDischarge) {
        this._discharge = vDischarge;
    }

    public float getMultiplier() {
        return this._multiplier;
    }

    public void setMultiplier(float vMultiplier) {
        this._multiplier = vMultiplier;
    }

    public float getIncrementer() {
        return this._incrementer;
    }

    public void setIncrementer(float vIncrementer) {
        this._incrementer = vIncrementer;
    }
}
