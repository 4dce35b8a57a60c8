package nl.ixvodex.fews.castor.pi;

/**
 * ESRI ASCII grid files of a map stack: a file name or pattern.
 */
public class Ascii implements java.io.Serializable {

    private String _file;

    public Ascii() {
        super();
    }

    public String getFile() {
        return this._file;
    }

    public void setFile(String vFile) {
        this._file = vFile;
    }
}
