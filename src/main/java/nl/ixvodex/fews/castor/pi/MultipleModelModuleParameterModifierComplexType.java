/*
 * Holds the repeated "moduleParameterModifier" children of a multipleModelModuleParameterModifier
 * element. PiDescriptor takes the field type from the component type of
 * getModuleParameterModifier()'s array, so each child becomes a
 * ConfigFileParametersGroupComplexType and not a ModuleParameterModifierComplexType.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

/**
 * Changes model parameters in several module parameter files.
 */
public class MultipleModelModuleParameterModifierComplexType implements java.io.Serializable {

    private ArrayList<ConfigFileParametersGroupComplexType> _moduleParameterModifierList = new ArrayList<>();

    public MultipleModelModuleParameterModifierComplexType() {
        super();
    }

    /**
     * A fresh array on every call, in the order of the add calls.
     */
    public ConfigFileParametersGroupComplexType[] getModuleParameterModifier() {
        return _moduleParameterModifierList.toArray(new ConfigFileParametersGroupComplexType[_moduleParameterModifierList.size()]);
    }

    public int getModuleParameterModifierCount() {
        return _moduleParameterModifierList.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..count-1.
     */
    public ConfigFileParametersGroupComplexType getModuleParameterModifier(int index) {
        return _moduleParameterModifierList.get(index);
    }

    public void addModuleParameterModifier(ConfigFileParametersGroupComplexType vModuleParameterModifier) {
        _moduleParameterModifierList.add(vModuleParameterModifier);
    }
}
