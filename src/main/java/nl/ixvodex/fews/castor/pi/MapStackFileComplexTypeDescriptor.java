package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of MapStackFileComplexType: the PI element "file", its attributes and child
 * elements in schema order.
 */
public class MapStackFileComplexTypeDescriptor extends PiDescriptor {

    public MapStackFileComplexTypeDescriptor() {
        super(MapStackFileComplexType.class, "file");
        element("ascii");
        element("pcrgrid");
        element("usgs");
    }
}
