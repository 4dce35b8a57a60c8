package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of Usgs: the PI element "usgs", its attributes and child elements in schema
 * order.
 */
public class UsgsDescriptor extends PiDescriptor {

    public UsgsDescriptor() {
        super(Usgs.class, "usgs");
        attribute("file");
        attribute("header");
    }
}
