package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of PeriodConditionComplexType: the PI element "validPeriod", its attributes and
 * child elements in schema order.
 */
public class PeriodConditionComplexTypeDescriptor extends PiDescriptor {

    public PeriodConditionComplexTypeDescriptor() {
        super(PeriodConditionComplexType.class, "validPeriod");
        element("timeZone");
        container("periodConditionComplexTypeChoice");
    }
}
