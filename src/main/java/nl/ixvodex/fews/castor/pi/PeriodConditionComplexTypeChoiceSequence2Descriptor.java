package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of PeriodConditionComplexTypeChoiceSequence2: the PI element
 * "periodConditionComplexTypeChoiceSequence2", its attributes and child elements in schema order.
 */
public class PeriodConditionComplexTypeChoiceSequence2Descriptor extends PiDescriptor {

    public PeriodConditionComplexTypeChoiceSequence2Descriptor() {
        super(PeriodConditionComplexTypeChoiceSequence2.class, "periodConditionComplexTypeChoiceSequence2");
        element("startMonthDay");
        element("endMonthDay");
    }
}
