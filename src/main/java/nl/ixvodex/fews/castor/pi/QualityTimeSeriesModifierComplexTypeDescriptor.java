package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of QualityTimeSeriesModifierComplexType: the PI element
 * "qualityTimeSeriesModifier", its attributes and child elements in schema order.
 */
public class QualityTimeSeriesModifierComplexTypeDescriptor extends PiDescriptor {

    public QualityTimeSeriesModifierComplexTypeDescriptor() {
        super(QualityTimeSeriesModifierComplexType.class, "qualityTimeSeriesModifier");
        element("timeSeriesSet");
        element("quality");
    }
}
