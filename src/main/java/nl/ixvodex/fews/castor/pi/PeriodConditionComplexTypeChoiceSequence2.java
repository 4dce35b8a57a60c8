/*
 * Holds a yearly season as two month-days. Castor hands over their text unparsed, and
 * PiDescriptor's accessor turns it into a value through GMonthDay.parseGMonthDay. A malformed
 * value makes that accessor throw IllegalArgumentException.
 */
package nl.ixvodex.fews.castor.pi;

import org.exolab.castor.types.GMonthDay;

/**
 * A season from a start month-day to an end month-day.
 */
public class PeriodConditionComplexTypeChoiceSequence2 implements java.io.Serializable {

    /**
     * For example "--04-01" with an end of "--09-30" gives April 1 through September 30.
     */
    private GMonthDay _startMonthDay;
    private GMonthDay _endMonthDay;

    public PeriodConditionComplexTypeChoiceSequence2() {
        super();
    }

    public GMonthDay getStartMonthDay() {
        return this._startMonthDay;
    }

    public void setStartMonthDay(GMonthDay vStartMonthDay) {
        this._startMonthDay = vStartMonthDay;
    }

    public GMonthDay getEndMonthDay() {
        return this._endMonthDay;
    }

    public void setEndMonthDay(GMonthDay vEndMonthDay) {
        this._endMonthDay = vEndMonthDay;
    }
}
