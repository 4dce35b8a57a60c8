package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ModelParameterComplexType: the PI element "parameter", its attributes and
 * child elements in schema order.
 */
public class ModelParameterComplexTypeDescriptor extends PiDescriptor {

    public ModelParameterComplexTypeDescriptor() {
        super(ModelParameterComplexType.class, "parameter");
        attribute("id");
        element("name");
        element("description");
        container("modelParameterComplexTypeChoice");
    }
}
