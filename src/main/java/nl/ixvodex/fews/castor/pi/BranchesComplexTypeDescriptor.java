package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of BranchesComplexType: the PI element "Branches", its attributes and child
 * elements in schema order.
 */
public class BranchesComplexTypeDescriptor extends PiDescriptor {

    public BranchesComplexTypeDescriptor() {
        super(BranchesComplexType.class, "Branches");
        attribute("version");
        element("geoDatum");
        elements("branch");
    }
}
