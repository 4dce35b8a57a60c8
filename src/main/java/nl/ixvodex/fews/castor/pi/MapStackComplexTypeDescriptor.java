package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of MapStackComplexType: the PI element "mapStack", its attributes and child
 * elements in schema order.
 */
public class MapStackComplexTypeDescriptor extends PiDescriptor {

    public MapStackComplexTypeDescriptor() {
        super(MapStackComplexType.class, "mapStack");
        element("locationId");
        element("parameterId");
        element("timeStep");
        element("startDate");
        element("endDate");
        element("file");
        elements("event");
        element("comment");
    }
}
