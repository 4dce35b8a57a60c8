package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

/**
 * The parameters of a group, either for all ensemble members or per ensemble.
 */
public class ModelParameterGroupComplexTypeChoice implements java.io.Serializable {

    private ArrayList<ModelParameterComplexType> _parameterList = new ArrayList<>();
    /**
     * Parameters per ensemble are not supported by PiModelParameterGroup, which only counts them;
     * the ensemble elements are kept as Castor AnyNode objects.
     */
    private ArrayList<Object> _ensembleList = new ArrayList<>();

    public ModelParameterGroupComplexTypeChoice() {
        super();
    }

    public ModelParameterComplexType[] getParameter() {
        return _parameterList.toArray(new ModelParameterComplexType[_parameterList.size()]);
    }

    public int getParameterCount() {
        return _parameterList.size();
    }

    public ModelParameterComplexType getParameter(int index) {
        return _parameterList.get(index);
    }

    public void addParameter(ModelParameterComplexType vParameter) {
        _parameterList.add(vParameter);
    }

    public Object[] getEnsemble() {
        return _ensembleList.toArray(new Object[_ensembleList.size()]);
    }

    public int getEnsembleCount() {
        return _ensembleList.size();
    }

    public void addEnsemble(Object vEnsemble) {
        _ensembleList.add(vEnsemble);
    }
}
