/*
 * Holds the root of a map stacks file: version, geo datum, time zone and the list of map stacks.
 * The stacks keep insertion order and can be read as a fresh array, by count, or one at a time by
 * index.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

import nl.ixvodex.fews.castor.pi.types.VersionString;

/**
 * Root of a PI map stacks file: geo datum, time zone in hours (GMT when absent) and the map stacks.
 */
public class MapStacksComplexType implements java.io.Serializable {

    private VersionString _version;
    private String _geoDatum;
    /**
     * A double, so fractional offsets such as 5.5 hours fit. It reads 0.0 when never set, which is
     * also a real offset, so only hasTimeZone tells an absent time zone from an explicit 0.
     */
    private double _timeZone;
    private boolean _has_timeZone;
    private ArrayList<MapStackComplexType> _mapStackList = new ArrayList<>();

    public MapStacksComplexType() {
        super();
    }

    public VersionString getVersion() {
        return this._version;
    }

    public void setVersion(VersionString vVersion) {
        this._version = vVersion;
    }

    public String getGeoDatum() {
        return this._geoDatum;
    }

    public void setGeoDatum(String vGeoDatum) {
        this._geoDatum = vGeoDatum;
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

    public MapStackComplexType[] getMapStack() {
        return _mapStackList.toArray(new MapStackComplexType[_mapStackList.size()]);
    }

    public int getMapStackCount() {
        return _mapStackList.size();
    }

    public MapStackComplexType getMapStack(int index) {
        return _mapStackList.get(index);
    }

    public void addMapStack(MapStackComplexType vMapStack) {
        _mapStackList.add(vMapStack);
    }
}
