package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of IntPropertyComplexType: the PI element "int", its attributes and child
 * elements in schema order.
 */
public class IntPropertyComplexTypeDescriptor extends PiDescriptor {

    public IntPropertyComplexTypeDescriptor() {
        super(IntPropertyComplexType.class, "int");
        attribute("key");
        attribute("value");
    }
}
