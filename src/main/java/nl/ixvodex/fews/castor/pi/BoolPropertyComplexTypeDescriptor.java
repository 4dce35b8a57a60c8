package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of BoolPropertyComplexType: the PI element "bool", its attributes and child
 * elements in schema order.
 */
public class BoolPropertyComplexTypeDescriptor extends PiDescriptor {

    public BoolPropertyComplexTypeDescriptor() {
        super(BoolPropertyComplexType.class, "bool");
        attribute("key");
        attribute("value");
    }
}
