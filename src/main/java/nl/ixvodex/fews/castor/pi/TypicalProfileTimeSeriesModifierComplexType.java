/*
 * Holds the archive time series set, a system time and an ordered list of time values. Values are
 * appended and read back by index, by count or as a copied array.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

/**
 * Sets a time series to a typical profile made at the original system time.
 */
public class TypicalProfileTimeSeriesModifierComplexType implements java.io.Serializable {

    private ArchiveTimeSeriesSetComplexType _timeSeriesSet;
    /**
     * The field and accessor spelling must keep matching the descriptor's element name
     * "orginalSystemTime"; renaming one side without the other breaks that match.
     */
    private DateTimeComplexType _orginalSystemTime;
    private ArrayList<TimeValueComplexType> _timeValueList = new ArrayList<>();

    public TypicalProfileTimeSeriesModifierComplexType() {
        super();
    }

    public ArchiveTimeSeriesSetComplexType getTimeSeriesSet() {
        return this._timeSeriesSet;
    }

    public void setTimeSeriesSet(ArchiveTimeSeriesSetComplexType vTimeSeriesSet) {
        this._timeSeriesSet = vTimeSeriesSet;
    }

    public DateTimeComplexType getOrginalSystemTime() {
        return this._orginalSystemTime;
    }

    public void setOrginalSystemTime(DateTimeComplexType vOrginalSystemTime) {
        this._orginalSystemTime = vOrginalSystemTime;
    }

    /**
     * Builds a new array on each call; an empty list gives an array of length 0, not null.
     */
    public TimeValueComplexType[] getTimeValue() {
        return _timeValueList.toArray(new TimeValueComplexType[_timeValueList.size()]);
    }

    public int getTimeValueCount() {
        return _timeValueList.size();
    }

    public TimeValueComplexType getTimeValue(int index) {
        return _timeValueList.get(index);
    }

    public void addTimeValue(TimeValueComplexType vTimeValue) {
        _timeValueList.add(vTimeValue);
    }
}
