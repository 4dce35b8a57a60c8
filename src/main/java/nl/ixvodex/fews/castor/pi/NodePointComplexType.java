/*
 * One "pt" element whose five values are all attributes. Label and chainage have no has-method, so
 * they are always handed to Castor. The coordinates are handed over only after their setter has
 * run.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * A point of a branch: label, chainage and optional coordinates.
 */
public class NodePointComplexType implements java.io.Serializable {

    private String _label;
    /**
     * With no flag, an unset chainage reads as 0.0 and is written as such.
     */
    private double _chainage;
    private double _x;
    /**
     * True only after setX; nothing here sets it back to false, so an x, once set, is always
     * written.
     */
    private boolean _has_x;
    private double _y;
    private boolean _has_y;
    private double _z;
    private boolean _has_z;

    public NodePointComplexType() {
        super();
    }

    public String getLabel() {
        return this._label;
    }

    public void setLabel(String vLabel) {
        this._label = vLabel;
    }

    public double getChainage() {
        return this._chainage;
    }

    public void setChainage(double vChainage) {
        this._chainage = vChainage;
    }

    public double getX() {
        // Returns 0.0 when x was never set; check hasX first.
        return this._x;
    }

    public boolean hasX() {
        return this._has_x;
    }

    public void setX(double vX) {
        this._x = vX;
        this._has_x = true;
    }

    public double getY() {
        return this._y;
    }

    public boolean hasY() {
        return this._has_y;
    }

    public void setY(double vY) {
        this._y = vY;
        this._has_y = true;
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
