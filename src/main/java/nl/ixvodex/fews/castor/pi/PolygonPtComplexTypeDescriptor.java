package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of PolygonPtComplexType: the PI element "pt", its attributes and child elements
 * in schema order.
 */
public class PolygonPtComplexTypeDescriptor extends PiDescriptor {

    public PolygonPtComplexTypeDescriptor() {
        super(PolygonPtComplexType.class, "pt");
        attribute("x");
        attribute("y");
        attribute("z");
    }
}
