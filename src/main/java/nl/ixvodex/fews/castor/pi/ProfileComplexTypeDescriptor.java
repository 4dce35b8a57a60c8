package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ProfileComplexType: the PI element "profile", its attributes and child
 * elements in schema order.
 */
public class ProfileComplexTypeDescriptor extends PiDescriptor {

    public ProfileComplexTypeDescriptor() {
        super(ProfileComplexType.class, "profile");
        element("locationId");
        element("parameterId");
        element("forecastDate");
        element("timeStep");
        element("startDate");
        element("endDate");
        elements("event");
    }
}
