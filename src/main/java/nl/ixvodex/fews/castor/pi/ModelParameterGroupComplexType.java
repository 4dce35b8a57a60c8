/*
 * Holds one group of model parameters as a bean: id, name, description, validity period, location,
 * model, two flags and the parameters themselves in a ModelParameterGroupComplexTypeChoice. Object
 * fields start null, and setters store them as given without validation or copying. Unlike the
 * optional numbers in nearby types, the two boolean flags have no has flag, so an absent flag and
 * an explicit false read the same.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * A group of model parameters with its validity period.
 */
public class ModelParameterGroupComplexType implements java.io.Serializable {

    private String _id;
    private String _name;
    private String _description;
    private PeriodConditionComplexType _validPeriod;
    private String _locationId;
    private String _model;
    /**
     * Both flags default to false, getReadonly and getModified return the raw values, and setting
     * one never changes the other.
     */
    private boolean _readonly;
    private boolean _modified;
    /**
     * Holds the parameters, given either once or per ensemble by the choice type; it stays null
     * until set, and the getter returns the same instance.
     */
    private ModelParameterGroupComplexTypeChoice _modelParameterGroupComplexTypeChoice;

    public ModelParameterGroupComplexType() {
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

    public PeriodConditionComplexType getValidPeriod() {
        return this._validPeriod;
    }

    public void setValidPeriod(PeriodConditionComplexType vValidPeriod) {
        this._validPeriod = vValidPeriod;
    }

    public String getLocationId() {
        return this._locationId;
    }

    public void setLocationId(String vLocationId) {
        this._locationId = vLocationId;
    }

    public String getModel() {
        return this._model;
    }

    public void setModel(String vModel) {
        this._model = vModel;
    }

    public boolean getReadonly() {
        return this._readonly;
    }

    public void setReadonly(boolean vReadonly) {
        this._readonly = vReadonly;
    }

    public boolean getModified() {
        return this._modified;
    }

    public void setModified(boolean vModified) {
        this._modified = vModified;
    }

    public ModelParameterGroupComplexTypeChoice getModelParameterGroupComplexTypeChoice() {
        return this._modelParameterGroupComplexTypeChoice;
    }

    public void setModelParameterGroupComplexTypeChoice(ModelParameterGroupComplexTypeChoice vModelParameterGroupComplexTypeChoice) {
        this._modelParameterGroupComplexTypeChoice = vModelParameterGroupComplexTypeChoice;
    }
}
