package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ProfilesComplexType: the PI element "Profiles", its attributes and child
 * elements in schema order.
 */
public class ProfilesComplexTypeDescriptor extends PiDescriptor {

    public ProfilesComplexTypeDescriptor() {
        super(ProfilesComplexType.class, "Profiles");
        attribute("version");
        element("geoDatum");
        container("timeZoneChoice");
        elements("profile");
    }
}
