package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of PolygonEventComplexType: the PI element "event", its attributes and child
 * elements in schema order.
 */
public class PolygonEventComplexTypeDescriptor extends PiDescriptor {

    public PolygonEventComplexTypeDescriptor() {
        super(PolygonEventComplexType.class, "event");
        attribute("date");
        attribute("time");
        elements("shape");
    }
}
