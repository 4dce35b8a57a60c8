/*
 * Holds one table row as twenty-six separate String cells, one per column letter, each with a
 * plain getter and setter and no checks. RowComplexTypeDescriptor binds attribute "a" to
 * getA()/setA(), and so on up to "z", by upper-casing each letter, so these accessor names must
 * keep that pattern.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * One row of a table: the cell texts per column letter a to z; an absent cell is null.
 */
public class RowComplexType implements java.io.Serializable {

    /**
     * Every cell starts as null and stays null until its setter runs. Null therefore means the
     * setter never ran or was passed null, while an empty string is a cell that was set.
     */
    private String _a;
    private String _b;
    private String _c;
    private String _d;
    private String _e;
    private String _f;
    private String _g;
    private String _h;
    private String _i;
    private String _j;
    private String _k;
    private String _l;
    private String _m;
    private String _n;
    private String _o;
    private String _p;
    private String _q;
    private String _r;
    private String _s;
    private String _t;
    private String _u;
    private String _v;
    private String _w;
    private String _x;
    private String _y;
    private String _z;

    /**
     * Leaves all twenty-six cells null; Castor needs this no-argument constructor to create the
     * row before it calls the setters.
     */
    public RowComplexType() {
        super();
    }

    /**
     * Returns the stored reference as is: null when column a was never set or was set to null.
     */
    public String getA() {
        return this._a;
    }

    /**
     * Accepts any value, null included, and overwrites the previous one with no length or content
     * check; the other twenty-five setters, down to setZ, work the same way.
     */
    public void setA(String vA) {
        this._a = vA;
    }

    public String getB() {
        return this._b;
    }

    public void setB(String vB) {
        this._b = vB;
    }

    public String getC() {
        return this._c;
    }

    public void setC(String vC) {
        this._c = vC;
    }

    public String getD() {
        return this._d;
    }

    public void setD(String vD) {
        this._d = vD;
    }

    public String getE() {
        return this._e;
    }

    public void setE(String vE) {
        this._e = vE;
    }

    public String getF() {
        return this._f;
    }

    public void setF(String vF) {
        this._f = vF;
    }

    public String getG() {
        return this._g;
    }

    public void setG(String vG) {
        this._g = vG;
    }

    public String getH() {
        return this._h;
    }

    public void setH(String vH) {
        this._h = vH;
    }

    public String getI() {
        return this._i;
    }

    public void setI(String vI) {
        this._i = vI;
    }

    public String getJ() {
        return this._j;
    }

    public void setJ(String vJ) {
        this._j = vJ;
    }

    public String getK() {
        return this._k;
    }

    public void setK(String vK) {
        this._k = vK;
    }

    public String getL() {
        return this._l;
    }

    public void setL(String vL) {
        this._l = vL;
    }

    public String getM() {
        return this._m;
    }

    public void setM(String vM) {
        this._m = vM;
    }

    public String getN() {
        return this._n;
    }

    public void setN(String vN) {
        this._n = vN;
    }

    public String getO() {
        return this._o;
    }

    public void setO(String vO) {
        this._o = vO;
    }

    public String getP() {
        return this._p;
    }

    public void setP(String vP) {
        this._p = vP;
    }

    public String getQ() {
        return this._q;
    }

    public void setQ(String vQ) {
        this._q = vQ;
    }

    public String getR() {
        return this._r;
    }

    public void setR(String vR) {
        this._r = vR;
    }

    public String getS() {
        return this._s;
    }

    public void setS(String vS) {
        this._s = vS;
    }

    public String getT() {
        return this._t;
    }

    public void setT(String vT) {
        this._t = vT;
    }

    public String getU() {
        return this._u;
    }

    public void setU(String vU) {
        this._u = vU;
    }

    public String getV() {
        return this._v;
    }

    public void setV(String vV) {
        this._v = vV;
    }

    public String getW() {
        return this._w;
    }

    public void setW(String vW) {
        this._w = vW;
    }

    public String getX() {
        return this._x;
    }

    public void setX(String vX) {
        this._x = vX;
    }

    public String getY() {
        return this._y;
    }

    public void setY(String vY) {
        this._y = vY;
    }

    /**
     * Last column: there is no cell beyond z, so a table wider than twenty-six columns cannot be
     * held in one row of this type.
     */
    public String getZ() {
        return this._z;
    }

    public void setZ(String vZ) {
        this._z = vZ;
    }
}
