package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of PropertiesComplexTypeChoice: the PI element "propertiesComplexTypeChoice",
 * its attributes and child elements in schema order.
 */
public class PropertiesComplexTypeChoiceDescriptor extends PiDescriptor {

    public PropertiesComplexTypeChoiceDescriptor() {
        super(PropertiesComplexTypeChoice.class, "propertiesComplexTypeChoice");
        container("propertiesComplexTypeChoiceItem");
    }
}
