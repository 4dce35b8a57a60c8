package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of TransformationRatingCurveModifierComplexType: the PI element
 * "transformationRatingCurveModifier", its attributes and child elements in schema order.
 */
public class TransformationRatingCurveModifierComplexTypeDescriptor extends PiDescriptor {

    public TransformationRatingCurveModifierComplexTypeDescriptor() {
        super(TransformationRatingCurveModifierComplexType.class, "transformationRatingCurveModifier");
        element("timeSeriesSet");
        element("stage");
        element("discharge");
        element("multiplier");
        element("incrementer");
    }
}
