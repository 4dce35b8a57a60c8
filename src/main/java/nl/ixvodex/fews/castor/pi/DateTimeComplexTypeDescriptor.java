package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of DateTimeComplexType: the PI element "dateTime", its attributes and child
 * elements in schema order.
 */
public class DateTimeComplexTypeDescriptor extends PiDescriptor {

    public DateTimeComplexTypeDescriptor() {
        super(DateTimeComplexType.class, "dateTime");
        attribute("date");
        attribute("time");
    }
}
