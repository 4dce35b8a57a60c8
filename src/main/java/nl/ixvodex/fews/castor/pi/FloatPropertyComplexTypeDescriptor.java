package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of FloatPropertyComplexType: the PI element "float", its attributes and child
 * elements in schema order.
 */
public class FloatPropertyComplexTypeDescriptor extends PiDescriptor {

    public FloatPropertyComplexTypeDescriptor() {
        super(FloatPropertyComplexType.class, "float");
        attribute("key");
        attribute("value");
    }
}
