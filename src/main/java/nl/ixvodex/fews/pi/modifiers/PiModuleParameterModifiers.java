package nl.ixvodex.fews.pi.modifiers;

import java.util.List;

import nl.ixvodex.fews.pi.modelparameters.PiModelParameterGroup;

/**
 * Overrules model parameters of the given module parameter files for one location, grouped as in
 * the files. There are no setters; the list and array are kept by reference.
 */
public class PiModuleParameterModifiers {
    private final String locationId;
    private final String[] moduleParameterFiles;
    private final List<PiModelParameterGroup> modelParameterGroups;

    public PiModuleParameterModifiers(String locationId, String[] moduleParameterFiles, List<PiModelParameterGroup> modelParameterGroups) {
        this.locationId = locationId;
        this.moduleParameterFiles = moduleParameterFiles;
        this.modelParameterGroups = modelParameterGroups;
    }

    public String getLocationId() {
        return locationId;
    }

    public String[] getModuleParameterFiles() {
        return moduleParameterFiles;
    }

    public List<PiModelParameterGroup> getModelParameterGroups() {
        return modelParameterGroups;
    }
}
