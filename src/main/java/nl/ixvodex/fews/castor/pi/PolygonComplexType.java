/*
 * Holds one polygon series: the location and parameter ids, its time step, the start and end
 * dates, and the ordered events, each a PolygonEventComplexType with its shapes. The scalar fields
 * are plain references that stay null until set. PolygonComplexTypeDescriptor maps them in schema
 * order, with event as the repeated element.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

/**
 * The polygon series of one location and parameter.
 */
public class PolygonComplexType implements java.io.Serializable {

    private String _locationId;
    private String _parameterId;
    private TimeStepComplexType _timeStep;
    private DateTimeComplexType _startDate;
    private DateTimeComplexType _endDate;
    /**
     * Keeps insertion order, and stores null and duplicate events as given.
     */
    private ArrayList<PolygonEventComplexType> _eventList = new ArrayList<>();

    public PolygonComplexType() {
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

    /**
     * Returns a new array on each call, so changing the array leaves the list alone, though the
     * event objects in it are shared.
     */
    public PolygonEventComplexType[] getEvent() {
        return _eventList.toArray(new PolygonEventComplexType[_eventList.size()]);
    }

    public void addEvent(PolygonEventComplexType vEvent) {
        _eventList.add(vEvent);
    }

    /**
     * Replaces the whole list in array order; a null array throws NullPointerException after the
     * list has already been cleared.
     */
    public void setEvent(PolygonEventComplexType[] array) {
        _eventList.clear();
        for (PolygonEventComplexType vEvent : array)
            _eventList.add(vEvent);
    }
}
