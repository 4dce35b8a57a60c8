package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ModifiersComplexType: the PI element "Modifiers", its attributes and child
 * elements in schema order.
 */
public class ModifiersComplexTypeDescriptor extends PiDescriptor {

    public ModifiersComplexTypeDescriptor() {
        super(ModifiersComplexType.class, "Modifiers");
        attribute("version");
        elements("modifier");
    }
}
