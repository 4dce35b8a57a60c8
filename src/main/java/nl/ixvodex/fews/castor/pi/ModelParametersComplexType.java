/*
 * Holds the root of a model parameters file: a version and the parameter groups in insertion
 * order. getGroup() copies the list into a new array and getGroupCount gives its size.
 * getGroup(index) returns one group and throws IndexOutOfBoundsException for an index outside 0 to
 * count minus 1.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

import nl.ixvodex.fews.castor.pi.types.VersionString;

/**
 * Model parameters: a version and the parameter groups.
 */
public class ModelParametersComplexType implements java.io.Serializable {

    private VersionString _version;
    private ArrayList<ModelParameterGroupComplexType> _groupList = new ArrayList<>();

    public ModelParametersComplexType() {
        super();
    }

    public VersionString getVersion() {
        return this._version;
    }

    public void setVersion(VersionString vVersion) {
        this._version = vVersion;
    }

    public ModelParameterGroupComplexType[] getGroup() {
        return _groupList.toArray(new ModelParameterGroupComplexType[_groupList.size()]);
    }

    public int getGroupCount() {
        return _groupList.size();
    }

    public ModelParameterGroupComplexType getGroup(int index) {
        return _groupList.get(index);
    }

    public void addGroup(ModelParameterGroupComplexType vGroup) {
        _groupList.add(vGroup);
    }
}
