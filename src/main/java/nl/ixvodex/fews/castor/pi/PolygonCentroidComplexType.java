/*
 * Holds a polygon centroid's x, y and z as plain doubles, which
 * PolygonCentroidComplexTypeDescriptor maps to attributes of the centroid element.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * The centroid of a polygon.
 */
public class PolygonCentroidComplexType implements java.io.Serializable {

    private double _x;
    private double _y;
    /**
     * Unlike PolygonPtComplexType, z has no has-flag, so an unset z reads as 0.0.
     */
    private double _z;

    public PolygonCentroidComplexType() {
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

    public void setZ(double vZ) {
        this._z = vZ;
    }
}
