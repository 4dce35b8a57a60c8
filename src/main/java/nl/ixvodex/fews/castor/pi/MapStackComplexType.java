/*
 * Holds one map stack as a bean: ids, time step, start and end date, the file description, a list
 * of event times and a comment. Single-valued fields start null and are stored by reference.
 * Events keep insertion order; getEvent() copies them into a new array, while getEvent(index)
 * returns one entry and throws IndexOutOfBoundsException for an index below 0 or not below
 * getEventCount.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

/**
 * One map stack: location, parameter, period, time step, grid files and, for irregular steps, the
 * event times.
 */
public class MapStackComplexType implements java.io.Serializable {

    private String _locationId;
    private String _parameterId;
    private TimeStepComplexType _timeStep;
    private DateTimeComplexType _startDate;
    private DateTimeComplexType _endDate;
    private MapStackFileComplexType _file;
    /**
     * Starts empty, so a stack with no events yields a zero-length array and a count of 0.
     * addEvent appends without checking order or duplicates, so the times come back in the order
     * they were added, not sorted.
     */
    private ArrayList<DateTimeComplexType> _eventList = new ArrayList<>();
    private String _comment;

    public MapStackComplexType() {
        super();
    }

    public String getLocationId() {
        return this._locationId;
    }

    public void setLocationId(String vLocationId) {
        this._locationId = vLocationId;
    }

    public String getParameterId() {
        return this._parameterId;
    }

    public void setParameterId(String vParameterId) {
        this._parameterId = vParameterId;
    }

    public TimeStepComplexType getTimeStep() {
        return this._timeStep;
    }

    public void setTimeStep(TimeStepComplexType vTimeStep) {
        this._timeStep = vTimeStep;
    }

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

    public MapStackFileComplexType getFile() {
        return this._file;
    }

    public void setFile(MapStackFileComplexType vFile) {
        this._file = vFile;
    }

    public DateTimeComplexType[] getEvent() {
        return _eventList.toArray(new DateTimeComplexType[_eventList.size()]);
    }

    public int getEventCount() {
        return _eventList.size();
    }

    public DateTimeComplexType getEvent(int index) {
        return _eventList.get(index);
    }

    public void addEvent(DateTimeComplexType vEvent) {
        _eventList.add(vEvent);
    }

    public String getComment() {
        return this._comment;
    }

    public void setComment(String vComment) {
        this._comment = vComment;
    }
}
