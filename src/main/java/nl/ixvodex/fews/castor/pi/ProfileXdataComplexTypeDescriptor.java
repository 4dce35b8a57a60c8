package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ProfileXdataComplexType: the PI element "xdata", its attributes and child
 * elements in schema order.
 */
public class ProfileXdataComplexTypeDescriptor extends PiDescriptor {

    public ProfileXdataComplexTypeDescriptor() {
        super(ProfileXdataComplexType.class, "xdata");
        attribute("label");
        attribute("value");
    }
}
