package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of LocationAttributeModifierComplexType: the PI element
 * "locationAttributeModifier", its attributes and child elements in schema order.
 */
public class LocationAttributeModifierComplexTypeDescriptor extends PiDescriptor {

    public LocationAttributeModifierComplexTypeDescriptor() {
        super(LocationAttributeModifierComplexType.class, "locationAttributeModifier");
        element("locationId");
        element("attributeId");
        element("text");
        element("boolean");
        element("number");
        element("date");
        element("time");
    }
}
