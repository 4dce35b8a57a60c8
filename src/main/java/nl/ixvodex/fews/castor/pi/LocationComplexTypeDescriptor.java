package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of LocationComplexType: the PI element "location", its attributes and child
 * elements in schema order.
 */
public class LocationComplexTypeDescriptor extends PiDescriptor {

    public LocationComplexTypeDescriptor() {
        super(LocationComplexType.class, "location");
        attribute("locationId");
        element("shortName");
        element("description");
        element("lat");
        element("lon");
        element("x");
        element("y");
        element("z");
    }
}
