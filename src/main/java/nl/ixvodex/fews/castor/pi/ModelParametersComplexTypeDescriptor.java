package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ModelParametersComplexType: the PI element "parameters", its attributes and
 * child elements in schema order.
 */
public class ModelParametersComplexTypeDescriptor extends PiDescriptor {

    public ModelParametersComplexTypeDescriptor() {
        super(ModelParametersComplexType.class, "parameters");
        attribute("version");
        elements("group");
    }
}
