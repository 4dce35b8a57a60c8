package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of NodePointComplexType: the PI element "pt", its attributes and child elements
 * in schema order.
 */
public class NodePointComplexTypeDescriptor extends PiDescriptor {

    public NodePointComplexTypeDescriptor() {
        super(NodePointComplexType.class, "pt");
        attribute("label");
        attribute("chainage");
        attribute("x");
        attribute("y");
        attribute("z");
    }
}
