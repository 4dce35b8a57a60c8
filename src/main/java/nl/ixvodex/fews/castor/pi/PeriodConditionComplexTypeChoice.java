/*
 * Holds the alternatives of a valid period: a start and end date, a valid-after date, a
 * valid-before date, or a start and end month-day. The two date pairs are containers, so their
 * elements appear directly in the enclosing element. Only the fields whose elements were read are
 * non-null. A caller tells which form applies by testing each getter for null. When written, each
 * non-null field appears in the order the descriptor lists: date pair, after, before, month-day
 * pair.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * A period, a valid-after or valid-before date, or a season of month-days.
 */
public class PeriodConditionComplexTypeChoice implements java.io.Serializable {

    /**
     * Created by Castor when a startDate or endDate element is read; null otherwise.
     */
    private PeriodConditionComplexTypeChoiceSequence _periodConditionComplexTypeChoiceSequence;
    private DateTimeComplexType _validAfterDate;
    private DateTimeComplexType _validBeforeDate;
    /**
     * Created when a startMonthDay or endMonthDay element is read; null otherwise.
     */
    private PeriodConditionComplexTypeChoiceSequence2 _periodConditionComplexTypeChoiceSequence2;

    public PeriodConditionComplexTypeChoice() {
        super();
    }

    public PeriodConditionComplexTypeChoiceSequence getPeriodConditionComplexTypeChoiceSequence() {
        return this._periodConditionComplexTypeChoiceSequence;
    }

    public void setPeriodConditionComplexTypeChoiceSequence(PeriodConditionComplexTypeChoiceSequence vPeriodConditionComplexTypeChoiceSequence) {
        this._periodConditionComplexTypeChoiceSequence = vPeriodConditionComplexTypeChoiceSequence;
    }

    /**
     * Null unless a validAfterDate element was read or this setter was called.
     */
    public DateTimeComplexType getValidAfterDate() {
        return this._validAfterDate;
    }

    public void setValidAfterDate(DateTimeComplexType vValidAfterDate) {
        this._validAfterDate = vValidAfterDate;
    }

    public DateTimeComplexType getValidBeforeDate() {
        return this._validBeforeDate;
    }

    public void setValidBeforeDate(DateTimeComplexType vValidBeforeDate) {
        this._validBeforeDate = vValidBeforeDate;
    }

    public PeriodConditionComplexTypeChoiceSequence2 getPeriodConditionComplexTypeChoiceSequence2() {
        return this._periodConditionComplexTypeChoiceSequence2;
    }

    public void setPeriodConditionComplexTypeChoiceSequence2(PeriodConditionComplexTypeChoiceSequence2 vPeriodConditionComplexTypeChoiceSequence2) {
        this._periodConditionComplexTypeChoiceSequence2 = vPeriodConditionComplexTypeChoiceSequence2;
    }
}
