/*
 * Holds one longitudinal profile series for a location and parameter: the forecast date, the time
 * step, the start and end dates, and the ordered events, each holding the profile values of one
 * moment. It has the same shape as PolygonComplexType plus forecastDate, which
 * ProfileComplexTypeDescriptor places after parameterId and before timeStep. All scalar fields
 * stay null until set.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

/**
 * The longitudinal profile series of one location and parameter.
 */
public class ProfileComplexType implements java.io.Serializable {

    private String _locationId;
    private String _parameterId;
    private DateTimeComplexType _forecastDate;
    private TimeStepComplexType _timeStep;
    private DateTimeComplexType _startDate;
    private DateTimeComplexType _endDate;
    /**
     * Keeps insertion order, and stores null and duplicate entries as given.
     */
    private ArrayList<ProfileEventComplexType> _eventList = new ArrayList<>();

    public ProfileComplexType() {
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

    public DateTimeComplexType getForecastDate() {
        return this._forecastDate;
    }

    public void setForecastDate(DateTimeComplexType vForecastDate) {
        this._forecastDate = vForecastDate;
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
     * Builds a new array sized to the list on every call; the ProfileEventComplexType objects
     * inside are shared, not copied.
     */
    public ProfileEventComplexType[] getEvent() {
        return _eventList.toArray(new ProfileEventComplexType[_eventList.size()]);
    }

    public void addEvent(ProfileEventComplexType vEvent) {
        _eventList.add(vEvent);
    }

    /**
     * Clears the list before copying, so a null array leaves the list empty and then throws
     * NullPointerException.
     */
    public void setEvent(ProfileEventComplexType[] array) {
        _eventList.clear();
        for (ProfileEventComplexType vEvent : array)
            _eventList.add(vEvent);
    }
}
