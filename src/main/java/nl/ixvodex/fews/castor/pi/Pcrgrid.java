package nl.ixvodex.fews.castor.pi;

/**
 * PCRaster grid files of a map stack: a file name or pattern.
 */
public class Pcrgrid implements java.io.Serializable {

    private String _file;

    public Pcrgrid() {
        super();
    }

    public String getFile() {
        return this._file;
    }

    public void setFile(String vFile) {
        this._file = vFile;
    }
}
