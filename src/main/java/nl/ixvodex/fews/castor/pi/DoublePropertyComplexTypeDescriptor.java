package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of DoublePropertyComplexType: the PI element "double", its attributes and child
 * elements in schema order.
 */
public class DoublePropertyComplexTypeDescriptor extends PiDescriptor {

    public DoublePropertyComplexTypeDescriptor() {
        super(DoublePropertyComplexType.class, "double");
        attribute("key");
        attribute("value");
    }
}
