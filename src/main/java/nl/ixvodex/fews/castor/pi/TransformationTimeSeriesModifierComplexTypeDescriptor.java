package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of TransformationTimeSeriesModifierComplexType: the PI element
 * "transformationTimeSeriesModifier", its attributes and child elements in schema order.
 */
public class TransformationTimeSeriesModifierComplexTypeDescriptor extends PiDescriptor {

    public TransformationTimeSeriesModifierComplexTypeDescriptor() {
        super(TransformationTimeSeriesModifierComplexType.class, "transformationTimeSeriesModifier");
        element("timeSeriesSet");
        element("multiplier");
        element("divider");
        element("incrementer");
        element("delay");
    }
}
