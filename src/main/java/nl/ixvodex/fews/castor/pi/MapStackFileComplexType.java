package nl.ixvodex.fews.castor.pi;

/**
 * The grid files of a map stack in one of the formats ascii, pcrgrid or usgs.
 */
public class MapStackFileComplexType implements java.io.Serializable {

    private Ascii _ascii;
    private Pcrgrid _pcrgrid;
    private Usgs _usgs;

    public MapStackFileComplexType() {
        super();
    }

    public Ascii getAscii() {
        return this._ascii;
    }

    public void setAscii(Ascii vAscii) {
        this._ascii = vAscii;
    }

    public Pcrgrid getPcrgrid() {
        return this._pcrgrid;
    }

    public void setPcrgrid(Pcrgrid vPcrgrid) {
        this._pcrgrid = vPcrgrid;
    }

    public Usgs getUsgs() {
        return this._usgs;
    }

    public void setUsgs(Usgs vUsgs) {
        this._usgs = vUsgs;
    }
}
