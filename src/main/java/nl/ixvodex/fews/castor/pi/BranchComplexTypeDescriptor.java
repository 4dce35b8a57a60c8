package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of BranchComplexType: the PI element "branch", its attributes and child
 * elements in schema order.
 */
public class BranchComplexTypeDescriptor extends PiDescriptor {

    public BranchComplexTypeDescriptor() {
        super(BranchComplexType.class, "branch");
        attribute("branchId");
        element("branchName");
        element("startChainage");
        element("endChainage");
        element("upNode");
        element("downNode");
        elements("pt");
    }
}
