package nl.ixvodex.fews.castor.pi;

import nl.ixvodex.fews.castor.pi.types.TimeStepUnitEnumStringType;

/**
 * A time step: a unit with multiplier and divider (both 1 when absent), times of the day or minutes
 * of the hour.
 */
public class TimeStepComplexType implements java.io.Serializable {

    private TimeStepUnitEnumStringType _unit;
    /**
     * Multiplier and divider are 1 when absent; PiCastorUtils reads them without a has-check for
     * units of variable length.
     */
    private int _multiplier = 1;
    private boolean _has_multiplier;
    private int _divider = 1;
    private boolean _has_divider;
    private String _times;
    private String _minutes;

    public TimeStepComplexType() {
        super();
    }

    public TimeStepUnitEnumStringType getUnit() {
        return this._unit;
    }

    public void setUnit(TimeStepUnitEnumStringType vUnit) {
        this._unit = vUnit;
    }

    public int getMultiplier() {
        return this._multiplier;
    }

    public boolean hasMultiplier() {
        return this._has_multiplier;
    }

    public void setMultiplier(int vMultiplier) {
        this._multiplier = vMultiplier;
        this._has_multiplier = true;
    }

    public int getDivider() {
        return this._divider;
    }

    public boolean hasDivider() {
        return this._has_divider;
    }

    public void setDivider(int vDivider) {
        this._divider = vDivider;
        this._has_divider = true;
    }

    public String getTimes() {
        return this._times;
    }

    public void setTimes(String vTimes) {
        this._times = vTimes;
    }

    public String getMinutes() {
        return this._minutes;
    }

    public void setMinutes(String vMinutes) {
        this._minutes = vMinutes;
    }
}
