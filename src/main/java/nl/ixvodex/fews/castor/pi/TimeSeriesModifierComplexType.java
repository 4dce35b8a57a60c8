/*
 * Names one archive time series set and holds an ordered list of time values for it. Values can
 * only be added at the end; they are read by index or copied out as an array.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

/**
 * Sets a time series to the given values at the given times.
 */
public class TimeSeriesModifierComplexType implements java.io.Serializable {

    private ArchiveTimeSeriesSetComplexType _timeSeriesSet;
    private ArrayList<TimeValueComplexType> _timeValueList = new ArrayList<>();

    public TimeSeriesModifierComplexType() {
        super();
    }

    public ArchiveTimeSeriesSetComplexType getTimeSeriesSet() {
        return this._timeSeriesSet;
    }

    public void setTimeSeriesSet(ArchiveTimeSeriesSetComplexType vTimeSeriesSet) {
        this._timeSeriesSet = vTimeSeriesSet;
    }

    public TimeValueComplexType[] getTimeValue() {
        return _timeValueList.toArray(new TimeValueComplexType[_timeValueList.size()]);
    }

    public int getTimeValueCount() {
        return _timeValueList.size();
    }

    /**
     * Index runs from 0 to getTimeValueCount() - 1; outside that range ArrayList throws
     * IndexOutOfBoundsException.
     */
    public TimeValueComplexType getTimeValue(int index) {
        return _timeValueList.get(index);
    }

    public void addTimeValue(TimeValueComplexType vTimeValue) {
        _timeValueList.add(vTimeValue);
    }
}
