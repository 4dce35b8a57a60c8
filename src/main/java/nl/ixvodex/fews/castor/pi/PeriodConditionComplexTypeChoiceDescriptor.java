package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of PeriodConditionComplexTypeChoice: the PI element
 * "periodConditionComplexTypeChoice", its attributes and child elements in schema order.
 */
public class PeriodConditionComplexTypeChoiceDescriptor extends PiDescriptor {

    public PeriodConditionComplexTypeChoiceDescriptor() {
        super(PeriodConditionComplexTypeChoice.class, "periodConditionComplexTypeChoice");
        container("periodConditionComplexTypeChoiceSequence");
        element("validAfterDate");
        element("validBeforeDate");
        container("periodConditionComplexTypeChoiceSequence2");
    }
}
