package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of RowComplexType: the PI element "row", its attributes and child elements in
 * schema order.
 */
public class RowComplexTypeDescriptor extends PiDescriptor {

    public RowComplexTypeDescriptor() {
        super(RowComplexType.class, "row");
        // one attribute per column letter: "a" to "z", accessors getA() to getZ()
        for (char letter = 'a'; letter <= 'z'; letter++)
            attribute(String.valueOf(letter), String.valueOf(Character.toUpperCase(letter)));
    }
}
