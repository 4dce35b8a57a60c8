package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ModuleParameterModifierComplexType: the PI element
 * "moduleParameterModifier", its attributes and child elements in schema order.
 */
public class ModuleParameterModifierComplexTypeDescriptor extends PiDescriptor {

    public ModuleParameterModifierComplexTypeDescriptor() {
        super(ModuleParameterModifierComplexType.class, "moduleParameterModifier");
        element("locationId");
        elements("moduleParameterFile");
        elements("modifierParametersGroup");
    }
}
