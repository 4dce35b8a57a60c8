package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ProfileEventComplexType: the PI element "event", its attributes and child
 * elements in schema order.
 */
public class ProfileEventComplexTypeDescriptor extends PiDescriptor {

    public ProfileEventComplexTypeDescriptor() {
        super(ProfileEventComplexType.class, "event");
        attribute("date");
        attribute("time");
        elements("xdata");
    }
}
