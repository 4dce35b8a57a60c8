/*
 * Holds the two dates of a period, written as "startDate" then "endDate" in that order. Castor
 * sets each one through its setter, and an element that is absent leaves its date null.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * A period from a start date to an end date.
 */
public class PeriodConditionComplexTypeChoiceSequence implements java.io.Serializable {

    private DateTimeComplexType _startDate;
    private DateTimeComplexType _endDate;

    public PeriodConditionComplexTypeChoiceSequence() {
        super();
    }

    /**
     * Null until a startDate element is read or set.
     */
    public DateTimeComplexType getStartDate() {
        return this._startDate;
    }

    public void setStartDate(DateTimeComplexType vStartDate) {
        this._startDate = vStartDate;
    }

    public DateTimeComplexType getEndDate() {
        return this._endDate;
    }

    public void setEndDate(DateTimeComplexType vEndDate) {
        this._endDate = vEndDate;
    }
}
