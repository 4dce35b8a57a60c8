/*
 * Tells Castor which children the modifier choice holder takes, in schema order.
 * ModifierComplexTypeDescriptor adds that holder as a container, so these elements sit directly
 * inside "modifier".
 */
package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ModifierComplexTypeChoice: the PI element "modifierComplexTypeChoice", its
 * attributes and child elements in schema order.
 */
public class ModifierComplexTypeChoiceDescriptor extends PiDescriptor {

    public ModifierComplexTypeChoiceDescriptor() {
        super(ModifierComplexTypeChoice.class, "modifierComplexTypeChoice");
        // A repeated child: the bean needs an array getter and an add method, or this constructor
        // throws IllegalStateException.
        elements("constantValueTimeSeriesModifier");
        elements("timeValueTimeSeriesModifier");
        elements("typicalProfileTimeSeriesModifier");
        elements("transformationTimeSeriesModifier");
        // A single child, read and written through a get and set pair.
        element("qualityTimeSeriesModifier");
        element("transformationRatingCurveModifier");
        element("tableRatingCurveModifier");
        element("moduleParameterModifier");
        element("multipleModelModuleParameterModifier");
        elements("locationAttributeModifier");
        elements("locationAttributeMultiValueModifier");
    }
}
