package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of StringPropertyComplexType: the PI element "string", its attributes and child
 * elements in schema order.
 */
public class StringPropertyComplexTypeDescriptor extends PiDescriptor {

    public StringPropertyComplexTypeDescriptor() {
        super(StringPropertyComplexType.class, "string");
        attribute("key");
        attribute("value");
    }
}
