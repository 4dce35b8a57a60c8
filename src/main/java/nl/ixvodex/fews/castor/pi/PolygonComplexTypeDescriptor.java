package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of PolygonComplexType: the PI element "polygon", its attributes and child
 * elements in schema order.
 */
public class PolygonComplexTypeDescriptor extends PiDescriptor {

    public PolygonComplexTypeDescriptor() {
        super(PolygonComplexType.class, "polygon");
        element("locationId");
        element("parameterId");
        element("timeStep");
        element("startDate");
        element("endDate");
        elements("event");
    }
}
