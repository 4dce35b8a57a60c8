package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ModelParametersComplexType: the PI element "modifierParametersGroup", its
 * attributes and child elements in schema order.
 */
public class ModelParametersComplexTypeDescriptor extends PiDescriptor {

    public ModelParametersComplexTypeDescriptor() {
        super(ModelParametersComplexType.class, "modifierParametersGroup");
        attribute("version");
        elements("group");
    }
}
