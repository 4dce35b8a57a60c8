package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of MultipleModelModuleParameterModifierComplexType: the PI element
 * "multipleModelModuleParameterModifier", its attributes and child elements in schema order.
 */
public class MultipleModelModuleParameterModifierComplexTypeDescriptor extends PiDescriptor {

    public MultipleModelModuleParameterModifierComplexTypeDescriptor() {
        super(MultipleModelModuleParameterModifierComplexType.class, "multipleModelModuleParameterModifier");
        elements("moduleParameterModifier");
    }
}
