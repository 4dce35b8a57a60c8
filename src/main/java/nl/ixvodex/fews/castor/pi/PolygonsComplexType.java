/*
 * Holds the root of a polygons document: a version, the geo datum name, a time zone choice and the
 * polygon series. PolygonsComplexTypeDescriptor maps version as an attribute, geoDatum as an
 * element, the time zone choice as a container and polygon as a repeated element, in that order.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

import nl.ixvodex.fews.castor.pi.types.VersionString;

/**
 * Root of a PI polygons file: geo datum, time zone and one polygon series per location and
 * parameter.
 */
public class PolygonsComplexType implements java.io.Serializable {

    private VersionString _version;
    private String _geoDatum;
    /**
     * Mapped as a Castor container, so its contents sit directly under the root element rather
     * than inside an element of their own.
     */
    private TimeZoneChoice _timeZoneChoice;
    /**
     * Only grows through addPolygon; getPolygon copies it to a fresh array in insertion order.
     */
    private ArrayList<PolygonComplexType> _polygonList = new ArrayList<>();

    public PolygonsComplexType() {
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

    public TimeZoneChoice getTimeZoneChoice() {
        return this._timeZoneChoice;
    }

    public void setTimeZoneChoice(TimeZoneChoice vTimeZoneChoice) {
        this._timeZoneChoice = vTimeZoneChoice;
    }

    public PolygonComplexType[] getPolygon() {
        return _polygonList.toArray(new PolygonComplexType[_polygonList.size()]);
    }

    public int getPolygonCount() {
        return _polygonList.size();
    }

    public void addPolygon(PolygonComplexType vPolygon) {
        _polygonList.add(vPolygon);
    }
}
