package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of PropertiesComplexTypeChoiceItem: the PI element
 * "propertiesComplexTypeChoiceItem", its attributes and child elements in schema order.
 */
public class PropertiesComplexTypeChoiceItemDescriptor extends PiDescriptor {

    public PropertiesComplexTypeChoiceItemDescriptor() {
        super(PropertiesComplexTypeChoiceItem.class, "propertiesComplexTypeChoiceItem");
        element("string");
        element("int");
        element("float");
        element("double");
        element("bool");
        element("dateTime");
    }
}
