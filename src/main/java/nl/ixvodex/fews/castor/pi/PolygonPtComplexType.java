/*
 * Holds one polygon vertex, with x and y as plain doubles and an optional z marked by a flag.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * A point of a polygon; z is optional.
 */
public class PolygonPtComplexType implements java.io.Serializable {

    private double _x;
    private double _y;
    private double _z;
    /**
     * Starts false and only setZ sets it, and nothing clears it again, so hasZ, not getZ, tells
     * whether z was given.
     */
    private boolean _has_z;

    public PolygonPtComplexType() {
        super();
    }

    public double getX() {
        return this._x;
    }

    public void setX(double vX) {
        this._x = vX;
    }

    public double getY() {
        return this._y;
    }

    public void setY(double vY) {
        this._y = vY;
    }

    public double getZ() {
        return this._z;
    }

    public boolean hasZ() {
        return this._has_z;
    }

    public void setZ(double vZ) {
        this._z = vZ;
        this._has_z = true;
    }
}
