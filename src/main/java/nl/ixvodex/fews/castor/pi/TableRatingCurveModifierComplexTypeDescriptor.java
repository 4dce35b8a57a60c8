package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of TableRatingCurveModifierComplexType: the PI element
 * "tableRatingCurveModifier", its attributes and child elements in schema order.
 */
public class TableRatingCurveModifierComplexTypeDescriptor extends PiDescriptor {

    public TableRatingCurveModifierComplexTypeDescriptor() {
        super(TableRatingCurveModifierComplexType.class, "tableRatingCurveModifier");
        element("locationId");
        elements("qualifierId");
        element("ratingCurveComment");
        elements("stageDischarge");
    }
}
