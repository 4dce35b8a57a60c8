/*
 * Stores either a numeric offset or a daylight saving zone id. Each has its own setter, and
 * neither setter clears the other.
 */
package nl.ixvodex.fews.castor.pi;

import nl.ixvodex.fews.castor.pi.types.DaylightSavingObservedTimeZoneEnumStringType;

/**
 * Choice between a fixed time zone offset in hours and a time zone that observes daylight saving
 * time.
 */
public class TimeZoneChoice implements java.io.Serializable {

    private double _timeZone;
    /**
     * Needed because 0.0 is a valid offset: hasTimeZone() separates an offset of zero from no
     * offset at all. A double also allows fractional offsets such as 5.5.
     */
    private boolean _has_timeZone;
    private DaylightSavingObservedTimeZoneEnumStringType _daylightSavingObservingTimeZone;

    public TimeZoneChoice() {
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

    public DaylightSavingObservedTimeZoneEnumStringType getDaylightSavingObservingTimeZone() {
        return this._daylightSavingObservingTimeZone;
    }

    /**
     * Any instance of this type names a zone that uses daylight saving time in this runtime,
     * because its only constructor call is in its init(). Null is stored as given.
     */
    public void setDaylightSavingObservingTimeZone(DaylightSavingObservedTimeZoneEnumStringType vDaylightSavingObservingTimeZone) {
        this._daylightSavingObservingTimeZone = vDaylightSavingObservingTimeZone;
    }
}
