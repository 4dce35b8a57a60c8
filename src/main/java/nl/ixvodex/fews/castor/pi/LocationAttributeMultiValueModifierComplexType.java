/*
 * Pairs a location id and an attribute id with a LocationAttributeValueChoice that holds the
 * values. The setters store references as given, so the choice object is shared with the caller
 * rather than copied.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * Sets one attribute of a location to a list of values of one kind.
 */
public class LocationAttributeMultiValueModifierComplexType implements java.io.Serializable {

    private String _locationId;
    private String _attributeId;
    /**
     * Null until setLocationAttributeValueChoice is called; the getter then returns that same
     * instance, so values added through it show up here.
     */
    private LocationAttributeValueChoice _locationAttributeValueChoice;

    public LocationAttributeMultiValueModifierComplexType() {
        super();
    }

    public String getLocationId() {
        return this._locationId;
    }

    public void setLocationId(String vLocationId) {
        this._locationId = vLocationId;
    }

    public String getAttributeId() {
        return this._attributeId;
    }

    public void setAttributeId(String vAttributeId) {
        this._attributeId = vAttributeId;
    }

    public LocationAttributeValueChoice getLocationAttributeValueChoice() {
        return this._locationAttributeValueChoice;
    }

    public void setLocationAttributeValueChoice(LocationAttributeValueChoice vLocationAttributeValueChoice) {
        this._locationAttributeValueChoice = vLocationAttributeValueChoice;
    }
}
