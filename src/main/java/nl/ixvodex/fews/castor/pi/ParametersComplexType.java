/*
 * Root bean of a parameters file: a "version" attribute, one "description" element, then any
 * number of "param" elements. Castor appends each param through addParam in file order and reads
 * them all back through getParam.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

import nl.ixvodex.fews.castor.pi.types.VersionString;

/**
 * Root of a PI (module) parameters file: a description and the parameters.
 */
public class ParametersComplexType implements java.io.Serializable {

    private VersionString _version;
    private String _description;
    /**
     * Write-only through addParam; there is no indexed getter or count.
     */
    private ArrayList<ParameterComplexType> _paramList = new ArrayList<>();

    public ParametersComplexType() {
        super();
    }

    public VersionString getVersion() {
        return this._version;
    }

    public void setVersion(VersionString vVersion) {
        this._version = vVersion;
    }

    public String getDescription() {
        return this._description;
    }

    public void setDescription(String vDescription) {
        this._description = vDescription;
    }

    public ParameterComplexType[] getParam() {
        // A fresh array on every call; it is empty when no param was added.
        return _paramList.toArray(new ParameterComplexType[_paramList.size()]);
    }

    public void addParam(ParameterComplexType vParam) {
        _paramList.add(vParam);
    }
}
