package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of TimeStepComplexType: the PI element "timeStep", its attributes and child
 * elements in schema order.
 */
public class TimeStepComplexTypeDescriptor extends PiDescriptor {

    public TimeStepComplexTypeDescriptor() {
        super(TimeStepComplexType.class, "timeStep");
        attribute("unit");
        attribute("multiplier");
        attribute("divider");
        attribute("times");
        attribute("minutes");
    }
}
