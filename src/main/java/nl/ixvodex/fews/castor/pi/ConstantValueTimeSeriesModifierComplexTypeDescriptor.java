package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ConstantValueTimeSeriesModifierComplexType: the PI element
 * "constantValueTimeSeriesModifier", its attributes and child elements in schema order.
 */
public class ConstantValueTimeSeriesModifierComplexTypeDescriptor extends PiDescriptor {

    public ConstantValueTimeSeriesModifierComplexTypeDescriptor() {
        super(ConstantValueTimeSeriesModifierComplexType.class, "constantValueTimeSeriesModifier");
        element("timeSeriesSet");
        element("startTime");
        element("endTime");
        element("value");
    }
}
