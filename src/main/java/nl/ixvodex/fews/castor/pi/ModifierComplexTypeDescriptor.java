package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ModifierComplexType: the PI element "modifier", its attributes and child
 * elements in schema order.
 */
public class ModifierComplexTypeDescriptor extends PiDescriptor {

    public ModifierComplexTypeDescriptor() {
        super(ModifierComplexType.class, "modifier");
        element("modifierId");
        element("systemActivityDescriptorId");
        element("name");
        element("userDefinedDescriptions");
        element("modifierType");
        element("userId");
        element("creationTime");
        element("startTime");
        element("endTime");
        element("validTime");
        element("enabled");
        container("modifierComplexTypeChoice");
    }
}
