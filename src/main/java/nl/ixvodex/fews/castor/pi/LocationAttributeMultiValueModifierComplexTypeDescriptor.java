package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of LocationAttributeMultiValueModifierComplexType: the PI element
 * "locationAttributeMultiValueModifier", its attributes and child elements in schema order.
 */
public class LocationAttributeMultiValueModifierComplexTypeDescriptor extends PiDescriptor {

    public LocationAttributeMultiValueModifierComplexTypeDescriptor() {
        super(LocationAttributeMultiValueModifierComplexType.class, "locationAttributeMultiValueModifier");
        element("locationId");
        element("attributeId");
        container("locationAttributeValueChoice");
    }
}
