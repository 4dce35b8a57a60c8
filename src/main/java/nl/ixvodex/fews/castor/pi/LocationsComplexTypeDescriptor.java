package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of LocationsComplexType: the PI element "Locations", its attributes and child
 * elements in schema order.
 */
public class LocationsComplexTypeDescriptor extends PiDescriptor {

    public LocationsComplexTypeDescriptor() {
        super(LocationsComplexType.class, "Locations");
        attribute("version");
        element("geoDatum");
        elements("location");
    }
}
