/*
 * Holds one timestamp of a polygon series and the shapes valid at that moment. The date and time
 * are separate Castor values, written as the event element's date and time attributes. Shapes can
 * be read as a copied array or one at a time through getShapeCount and getShape(int).
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

import org.exolab.castor.types.Date;
import org.exolab.castor.types.Time;

/**
 * The polygons at one date and time.
 */
public class PolygonEventComplexType implements java.io.Serializable {

    private Date _date;
    private Time _time;
    private ArrayList<PolygonShapeComplexType> _shapeList = new ArrayList<>();

    public PolygonEventComplexType() {
        super();
    }

    public Date getDate() {
        return this._date;
    }

    public void setDate(Date vDate) {
        this._date = vDate;
    }

    public Time getTime() {
        return this._time;
    }

    public void setTime(Time vTime) {
        this._time = vTime;
    }

    public PolygonShapeComplexType[] getShape() {
        return _shapeList.toArray(new PolygonShapeComplexType[_shapeList.size()]);
    }

    public int getShapeCount() {
        return _shapeList.size();
    }

    /**
     * The index runs from 0 to getShapeCount() - 1; any other index makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    public PolygonShapeComplexType getShape(int index) {
        return _shapeList.get(index);
    }

    public void addShape(PolygonShapeComplexType vShape) {
        _shapeList.add(vShape);
    }

    public void setShape(PolygonShapeComplexType[] array) {
        _shapeList.clear();
        for (PolygonShapeComplexType vShape : array)
            _shapeList.add(vShape);
    }
}
