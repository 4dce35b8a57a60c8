package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of TypicalProfileTimeSeriesModifierComplexType: the PI element
 * "typicalProfileTimeSeriesModifier", its attributes and child elements in schema order.
 */
public class TypicalProfileTimeSeriesModifierComplexTypeDescriptor extends PiDescriptor {

    public TypicalProfileTimeSeriesModifierComplexTypeDescriptor() {
        super(TypicalProfileTimeSeriesModifierComplexType.class, "typicalProfileTimeSeriesModifier");
        element("timeSeriesSet");
        element("orginalSystemTime");
        elements("timeValue");
    }
}
