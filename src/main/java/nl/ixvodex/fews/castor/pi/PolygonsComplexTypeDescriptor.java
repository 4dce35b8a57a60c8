package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of PolygonsComplexType: the PI element "Polygons", its attributes and child
 * elements in schema order.
 */
public class PolygonsComplexTypeDescriptor extends PiDescriptor {

    public PolygonsComplexTypeDescriptor() {
        super(PolygonsComplexType.class, "Polygons");
        attribute("version");
        element("geoDatum");
        container("timeZoneChoice");
        elements("polygon");
    }
}
