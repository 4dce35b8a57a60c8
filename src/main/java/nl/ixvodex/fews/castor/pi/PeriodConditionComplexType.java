/*
 * The "validPeriod" element: an optional time zone in hours and one of several period forms. The
 * choice holder is a container, so its children sit directly inside "validPeriod". Castor creates
 * the holder empty when the first such child is read.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * When a parameter group is valid, with the time zone in hours of its dates (GMT when absent).
 */
public class PeriodConditionComplexType implements java.io.Serializable {

    /**
     * Unset reads as 0.0, the same as an explicit GMT offset; hasTimeZone tells them apart, and
     * when it is false the element is not written.
     */
    private double _timeZone;
    private boolean _has_timeZone;
    private PeriodConditionComplexTypeChoice _periodConditionComplexTypeChoice;

    public PeriodConditionComplexType() {
        super();
    }

    public double getTimeZone() {
        return this._timeZone;
    }

    public boolean hasTimeZone() {
        return this._has_timeZone;
    }

    public void setTimeZone(double vTimeZone) {
        this._timeZone = vTimeZone;
        this._has_timeZone = true;
    }

    public PeriodConditionComplexTypeChoice getPeriodConditionComplexTypeChoice() {
        return this._periodConditionComplexTypeChoice;
    }

    public void setPeriodConditionComplexTypeChoice(PeriodConditionComplexTypeChoice vPeriodConditionComplexTypeChoice) {
        this._periodConditionComplexTypeChoice = vPeriodConditionComplexTypeChoice;
    }
}
