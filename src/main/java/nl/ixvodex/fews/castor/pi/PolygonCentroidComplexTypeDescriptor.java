package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of PolygonCentroidComplexType: the PI element "centroid", its attributes and
 * child elements in schema order.
 */
public class PolygonCentroidComplexTypeDescriptor extends PiDescriptor {

    public PolygonCentroidComplexTypeDescriptor() {
        super(PolygonCentroidComplexType.class, "centroid");
        attribute("x");
        attribute("y");
        attribute("z");
    }
}
