package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ColumnTypesComplexType: the PI element "columnTypes", its attributes and
 * child elements in schema order.
 */
public class ColumnTypesComplexTypeDescriptor extends PiDescriptor {

    public ColumnTypesComplexTypeDescriptor() {
        super(ColumnTypesComplexType.class, "columnTypes");
        // one attribute per column letter: "a" to "z", accessors getA() to getZ()
        for (char letter = 'a'; letter <= 'z'; letter++)
            attribute(String.valueOf(letter), String.valueOf(Character.toUpperCase(letter)));
    }
}
