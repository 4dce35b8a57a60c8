package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of Pcrgrid: the PI element "pcrgrid", its attributes and child elements in
 * schema order.
 */
public class PcrgridDescriptor extends PiDescriptor {

    public PcrgridDescriptor() {
        super(Pcrgrid.class, "pcrgrid");
        attribute("file");
    }
}
