package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of LineComplexType: the PI element "line", its attributes and child elements in
 * schema order.
 */
public class LineComplexTypeDescriptor extends PiDescriptor {

    public LineComplexTypeDescriptor() {
        super(LineComplexType.class, "line");
        attribute("date");
        attribute("time");
        attribute("level");
        attribute("eventCode");
        attribute("description");
    }
}
