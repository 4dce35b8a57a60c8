package nl.ixvodex.fews.castor.pi;

/**
 * USGS (BIL) grid files of a map stack: the file name pattern and the header file.
 */
public class Usgs implements java.io.Serializable {

    private String _file;
    private String _header;

    public Usgs() {
        super();
    }

    public String getFile() {
        return this._file;
    }

    public void setFile(String vFile) {
        this._file = vFile;
    }

    public String getHeader() {
        return this._header;
    }

    public void setHeader(String vHeader) {
        this._header = vHeader;
    }
}
