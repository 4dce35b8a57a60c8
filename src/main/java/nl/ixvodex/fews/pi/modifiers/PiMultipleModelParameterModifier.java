package nl.ixvodex.fews.pi.modifiers;

import nl.ixvodex.fews.castor.pi.ModelParametersComplexType;

/**
 * Overrules model parameters in several module parameter files at once: moduleParameterFiles[i]
 * gets the parameters of modelParameters[i]. There are no setters; arrays are kept by reference.
 */
public class PiMultipleModelParameterModifier {
    private final String[] moduleParameterFiles;
    private final ModelParametersComplexType[] modelParameters;

    public PiMultipleModelParameterModifier(String[] moduleParameterFiles, ModelParametersComplexType[] modelParameters) {
        this.moduleParameterFiles = moduleParameterFiles;
        this.modelParameters = modelParameters;
    }

    public int getModuleParameterFileCount() {
        return moduleParameterFiles.length;
    }

    public String getModuleParameterFile(int i) {
        return moduleParameterFiles[i];
    }

    public ModelParametersComplexType getModelParameters(int i) {
        return modelParameters[i];
    }
}
