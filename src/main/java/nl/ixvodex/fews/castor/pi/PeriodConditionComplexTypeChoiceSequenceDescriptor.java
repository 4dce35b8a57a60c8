package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of PeriodConditionComplexTypeChoiceSequence: the PI element
 * "periodConditionComplexTypeChoiceSequence", its attributes and child elements in schema order.
 */
public class PeriodConditionComplexTypeChoiceSequenceDescriptor extends PiDescriptor {

    public PeriodConditionComplexTypeChoiceSequenceDescriptor() {
        super(PeriodConditionComplexTypeChoiceSequence.class, "periodConditionComplexTypeChoiceSequence");
        element("startDate");
        element("endDate");
    }
}
