/*
 * Holds one model parameter: its id, name and description as strings, and its value inside a
 * ModelParameterComplexTypeChoice. All fields start null, and the setters store what they are
 * given.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * One model parameter: id, name, description and its value.
 */
public class ModelParameterComplexType implements java.io.Serializable {

    private String _id;
    private String _name;
    private String _description;
    /**
     * Holds the value. It is null until set, so callers check it before reading a value from it.
     * The descriptor maps it with container rather than element.
     */
    private ModelParameterComplexTypeChoice _modelParameterComplexTypeChoice;

    public ModelParameterComplexType() {
        super();
    }

    public String getId() {
        return this._id;
    }

    public void setId(String vId) {
        this._id = vId;
    }

    public String getName() {
        return this._name;
    }

    public void setName(String vName) {
        this._name = vName;
    }

    public String getDescription() {
        return this._description;
    }

    public void setDescription(String vDescription) {
        this._description = vDescription;
    }

    public ModelParameterComplexTypeChoice getModelParameterComplexTypeChoice() {
        return this._modelParameterComplexTypeChoice;
    }

    public void setModelParameterComplexTypeChoice(ModelParameterComplexTypeChoice vModelParameterComplexTypeChoice) {
        this._modelParameterComplexTypeChoice = vModelParameterComplexTypeChoice;
    }
}
