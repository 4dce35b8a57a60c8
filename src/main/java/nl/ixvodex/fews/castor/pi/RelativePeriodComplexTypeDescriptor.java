package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of RelativePeriodComplexType: the PI element "aggregationPeriod", its
 * attributes and child elements in schema order.
 */
public class RelativePeriodComplexTypeDescriptor extends PiDescriptor {

    public RelativePeriodComplexTypeDescriptor() {
        super(RelativePeriodComplexType.class, "aggregationPeriod");
        attribute("unit");
        attribute("start");
        attribute("end");
    }
}
