package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of TimeZoneChoice: the PI element "timeZone", its attributes and child elements
 * in schema order.
 */
public class TimeZoneChoiceDescriptor extends PiDescriptor {

    public TimeZoneChoiceDescriptor() {
        super(TimeZoneChoice.class, "timeZone");
        element("timeZone");
        element("daylightSavingObservingTimeZone");
    }
}
