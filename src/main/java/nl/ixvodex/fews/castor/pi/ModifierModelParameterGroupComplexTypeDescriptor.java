package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ModifierModelParameterGroupComplexType: the PI element
 * "modifierParametersGroup", its attributes and child elements in schema order.
 */
public class ModifierModelParameterGroupComplexTypeDescriptor extends PiDescriptor {

    public ModifierModelParameterGroupComplexTypeDescriptor() {
        super(ModifierModelParameterGroupComplexType.class, "modifierParametersGroup");
        attribute("id");
        elements("parameter");
    }
}
