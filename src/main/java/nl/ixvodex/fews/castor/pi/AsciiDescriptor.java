package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of Ascii: the PI element "ascii", its attributes and child elements in schema
 * order.
 */
public class AsciiDescriptor extends PiDescriptor {

    public AsciiDescriptor() {
        super(Ascii.class, "ascii");
        attribute("file");
    }
}
