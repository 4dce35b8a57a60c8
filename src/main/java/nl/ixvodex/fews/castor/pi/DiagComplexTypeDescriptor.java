package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of DiagComplexType: the PI element "Diag", its attributes and child elements in
 * schema order.
 */
public class DiagComplexTypeDescriptor extends PiDescriptor {

    public DiagComplexTypeDescriptor() {
        super(DiagComplexType.class, "Diag");
        attribute("version");
        container("timeZoneChoice");
        elements("line");
    }
}
