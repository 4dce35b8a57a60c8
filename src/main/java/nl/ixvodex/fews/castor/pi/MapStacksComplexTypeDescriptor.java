package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of MapStacksComplexType: the PI element "MapStacks", its attributes and child
 * elements in schema order.
 */
public class MapStacksComplexTypeDescriptor extends PiDescriptor {

    public MapStacksComplexTypeDescriptor() {
        super(MapStacksComplexType.class, "MapStacks");
        attribute("version");
        element("geoDatum");
        element("timeZone");
        elements("mapStack");
    }
}
