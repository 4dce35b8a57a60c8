package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of StageDischargeRelationComplexType: the PI element "stageDischarge", its
 * attributes and child elements in schema order.
 */
public class StageDischargeRelationComplexTypeDescriptor extends PiDescriptor {

    public StageDischargeRelationComplexTypeDescriptor() {
        super(StageDischargeRelationComplexType.class, "stageDischarge");
        attribute("stage");
        attribute("discharge");
        attribute("flag");
    }
}
