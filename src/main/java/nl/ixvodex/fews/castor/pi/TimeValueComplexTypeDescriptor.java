package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of TimeValueComplexType: the PI element "timeValue", its attributes and child
 * elements in schema order.
 */
public class TimeValueComplexTypeDescriptor extends PiDescriptor {

    public TimeValueComplexTypeDescriptor() {
        super(TimeValueComplexType.class, "timeValue");
        attribute("date");
        attribute("time");
        attribute("value");
    }
}
