package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of LocationAttributeValueChoice: the PI element "locationAttributeValueChoice",
 * its attributes and child elements in schema order.
 */
public class LocationAttributeValueChoiceDescriptor extends PiDescriptor {

    public LocationAttributeValueChoiceDescriptor() {
        super(LocationAttributeValueChoice.class, "locationAttributeValueChoice");
        elements("number");
        elements("boolean", "_boolean");
        elements("text");
        elements("dateTime");
    }
}
