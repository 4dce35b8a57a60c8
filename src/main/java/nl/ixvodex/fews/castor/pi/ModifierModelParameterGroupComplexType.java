/*
 * Holds one parameter group of a module parameter modifier: an id, written as the "id" attribute,
 * and parameters kept in the order they are added. Castor reads them back through getParameter()
 * and fills them through addParameter.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

/**
 * A parameter group of a module parameter modifier.
 */
public class ModifierModelParameterGroupComplexType implements java.io.Serializable {

    private String _id;
    private ArrayList<ModelParameterComplexType> _parameterList = new ArrayList<>();

    public ModifierModelParameterGroupComplexType() {
        super();
    }

    public String getId() {
        return this._id;
    }

    public void setId(String vId) {
        this._id = vId;
    }

    /**
     * Returns a fresh array on each call, so changing it leaves the list as it is; the array is
     * empty when no parameter was added.
     */
    public ModelParameterComplexType[] getParameter() {
        return _parameterList.toArray(new ModelParameterComplexType[_parameterList.size()]);
    }

    public int getParameterCount() {
        return _parameterList.size();
    }

    public ModelParameterComplexType getParameter(int index) {
        // Throws IndexOutOfBoundsException unless 0 <= index < getParameterCount().
        return _parameterList.get(index);
    }

    public void addParameter(ModelParameterComplexType vParameter) {
        _parameterList.add(vParameter);
    }
}
