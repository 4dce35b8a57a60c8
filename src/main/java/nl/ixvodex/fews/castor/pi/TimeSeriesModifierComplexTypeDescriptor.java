package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of TimeSeriesModifierComplexType: the PI element "timeValueTimeSeriesModifier",
 * its attributes and child elements in schema order.
 */
public class TimeSeriesModifierComplexTypeDescriptor extends PiDescriptor {

    public TimeSeriesModifierComplexTypeDescriptor() {
        super(TimeSeriesModifierComplexType.class, "timeValueTimeSeriesModifier");
        element("timeSeriesSet");
        elements("timeValue");
    }
}
