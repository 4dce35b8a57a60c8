package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ParameterComplexType: the PI element "param", its attributes and child
 * elements in schema order.
 */
public class ParameterComplexTypeDescriptor extends PiDescriptor {

    public ParameterComplexTypeDescriptor() {
        super(ParameterComplexType.class, "param");
        attribute("id");
        element("name");
        element("allowAdjust");
        element("dblValue");
        element("intValue");
        element("boolValue");
        element("stringValue");
    }
}
