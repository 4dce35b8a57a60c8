/*
 * Holds one polygon: its ordered points, an optional value and an optional area, each paired with
 * a has-flag, and an optional centroid. setValue and setArea raise their flags, and nothing lowers
 * them. getValue and getArea read 0.0 when never set, so callers check hasValue or hasArea first.
 * Points can be replaced in bulk, appended, or read by index.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

/**
 * One polygon: its points, and optionally its value, area and centroid.
 */
public class PolygonShapeComplexType implements java.io.Serializable {

    private double _value;
    private boolean _has_value;
    private double _area;
    private boolean _has_area;
    /**
     * Keeps points in the order they were added or given to setPt; an empty list is allowed.
     */
    private ArrayList<PolygonPtComplexType> _ptList = new ArrayList<>();
    private PolygonCentroidComplexType _centroid;

    public PolygonShapeComplexType() {
        super();
    }

    public double getValue() {
        return this._value;
    }

    public boolean hasValue() {
        return this._has_value;
    }

    public void setValue(double vValue) {
        this._value = vValue;
        this._has_value = true;
    }

    public double getArea() {
        return this._area;
    }

    public boolean hasArea() {
        return this._has_area;
    }

    public void setArea(double vArea) {
        this._area = vArea;
        this._has_area = true;
    }

    public PolygonPtComplexType[] getPt() {
        return _ptList.toArray(new PolygonPtComplexType[_ptList.size()]);
    }

    public int getPtCount() {
        return _ptList.size();
    }

    public PolygonPtComplexType getPt(int index) {
        return _ptList.get(index);
    }

    public void addPt(PolygonPtComplexType vPt) {
        _ptList.add(vPt);
    }

    public void setPt(PolygonPtComplexType[] array) {
        _ptList.clear();
        for (PolygonPtComplexType vPt : array)
            _ptList.add(vPt);
    }

    /**
     * Returns null when no centroid was set.
     */
    public PolygonCentroidComplexType getCentroid() {
        return this._centroid;
    }

    public void setCentroid(PolygonCentroidComplexType vCentroid) {
        this._centroid = vCentroid;
    }
}
