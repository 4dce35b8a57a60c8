/*
 * Carries the children of a "moduleParameterModifier" element: one location id, any number of
 * parameter file names, and any number of parameter groups. Each list keeps the order in which its
 * add method is called. PiDescriptor uses only the array getters and add methods for the lists,
 * and get/set for the location id.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

/**
 * Changes model parameters in module parameter files, grouped by parameter group.
 */
public class ModuleParameterModifierComplexType implements java.io.Serializable {

    private String _locationId;
    /**
     * File names, in the order their elements appear.
     */
    private ArrayList<String> _moduleParameterFileList = new ArrayList<>();
    /**
     * Each group holds its own id and parameters.
     */
    private ArrayList<ModifierModelParameterGroupComplexType> _modifierParametersGroupList = new ArrayList<>();

    public ModuleParameterModifierComplexType() {
        super();
    }

    public String getLocationId() {
        return this._locationId;
    }

    public void setLocationId(String vLocationId) {
        this._locationId = vLocationId;
    }

    /**
     * A fresh array on every call; it is empty, not null, when no file was added.
     */
    public String[] getModuleParameterFile() {
        return _moduleParameterFileList.toArray(new String[_moduleParameterFileList.size()]);
    }

    public void addModuleParameterFile(String vModuleParameterFile) {
        _moduleParameterFileList.add(vModuleParameterFile);
    }

    public ModifierModelParameterGroupComplexType[] getModifierParametersGroup() {
        return _modifierParametersGroupList.toArray(new ModifierModelParameterGroupComplexType[_modifierParametersGroupList.size()]);
    }

    public int getModifierParametersGroupCount() {
        return _modifierParametersGroupList.size();
    }

    /**
     * Throws IndexOutOfBoundsException unless 0 <= index < getModifierParametersGroupCount().
     */
    public ModifierModelParameterGroupComplexType getModifierParametersGroup(int index) {
        return _modifierParametersGroupList.get(index);
    }

    public void addModifierParametersGroup(ModifierModelParameterGroupComplexType vModifierParametersGroup) {
        _modifierParametersGroupList.add(vModifierParametersGroup);
    }
}
