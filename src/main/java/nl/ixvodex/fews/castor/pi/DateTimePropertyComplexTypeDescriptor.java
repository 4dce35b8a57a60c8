package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of DateTimePropertyComplexType: the PI element "dateTime", its attributes and
 * child elements in schema order.
 */
public class DateTimePropertyComplexTypeDescriptor extends PiDescriptor {

    public DateTimePropertyComplexTypeDescriptor() {
        super(DateTimePropertyComplexType.class, "dateTime");
        attribute("key");
    }
}
