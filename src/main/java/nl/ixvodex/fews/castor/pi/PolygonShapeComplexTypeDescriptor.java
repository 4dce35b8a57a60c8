package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of PolygonShapeComplexType: the PI element "shape", its attributes and child
 * elements in schema order.
 */
public class PolygonShapeComplexTypeDescriptor extends PiDescriptor {

    public PolygonShapeComplexTypeDescriptor() {
        super(PolygonShapeComplexType.class, "shape");
        attribute("value");
        attribute("area");
        elements("pt");
        element("centroid");
    }
}
