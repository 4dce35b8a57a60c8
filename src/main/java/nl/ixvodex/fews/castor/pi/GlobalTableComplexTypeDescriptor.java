package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of GlobalTableComplexType: the PI element "table", its attributes and child
 * elements in schema order.
 */
public class GlobalTableComplexTypeDescriptor extends PiDescriptor {

    public GlobalTableComplexTypeDescriptor() {
        super(GlobalTableComplexType.class, "table");
        element("columnIds");
        element("columnTypes");
        elements("row");
    }
}
