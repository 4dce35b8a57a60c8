/*
 * Holds one stage discharge point as two floats, plus an integer flag whose presence is tracked
 * separately.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * One stage discharge pair of a rating curve table, with an optional flag.
 */
public class StageDischargeRelationComplexType implements java.io.Serializable {

    private float _stage;
    private float _discharge;
    /**
     * Reads as 0 until setFlag runs; use hasFlag() to tell an absent flag from an explicit 0.
     */
    private int _flag;
    private boolean _has_flag;

    public StageDischargeRelationComplexType() {
        super();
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

    public int getFlag() {
        return this._flag;
    }

    public boolean hasFlag() {
        return this._has_flag;
    }

    /**
     * Stores the value and marks it present in one step; no method clears that mark once it is
     * set.
     */
    public void setFlag(int vFlag) {
        this._flag = vFlag;
        this._has_flag = true;
    }
}
