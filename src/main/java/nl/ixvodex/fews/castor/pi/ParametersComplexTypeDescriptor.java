package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ParametersComplexType: the PI element "Parameters", its attributes and child
 * elements in schema order.
 */
public class ParametersComplexTypeDescriptor extends PiDescriptor {

    public ParametersComplexTypeDescriptor() {
        super(ParametersComplexType.class, "Parameters");
        attribute("version");
        element("description");
        elements("param");
    }
}
