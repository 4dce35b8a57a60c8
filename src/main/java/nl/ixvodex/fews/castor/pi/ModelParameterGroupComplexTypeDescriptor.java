package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ModelParameterGroupComplexType: the PI element "group", its attributes and
 * child elements in schema order.
 */
public class ModelParameterGroupComplexTypeDescriptor extends PiDescriptor {

    public ModelParameterGroupComplexTypeDescriptor() {
        super(ModelParameterGroupComplexType.class, "group");
        attribute("id");
        element("name");
        element("description");
        element("validPeriod");
        element("locationId");
        element("model");
        element("readonly");
        element("modified");
        container("modelParameterGroupComplexTypeChoice");
    }
}
