package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ConfigFileParametersGroupComplexType: the PI element
 * "moduleParameterModifier", its attributes and child elements in schema order.
 */
public class ConfigFileParametersGroupComplexTypeDescriptor extends PiDescriptor {

    public ConfigFileParametersGroupComplexTypeDescriptor() {
        super(ConfigFileParametersGroupComplexType.class, "moduleParameterModifier");
        element("moduleParameterFile");
        element("modifierParametersGroup");
    }
}
