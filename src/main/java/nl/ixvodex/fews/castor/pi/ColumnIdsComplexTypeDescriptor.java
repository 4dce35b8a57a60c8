package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ColumnIdsComplexType: the PI element "columnIds", its attributes and child
 * elements in schema order.
 */
public class ColumnIdsComplexTypeDescriptor extends PiDescriptor {

    public ColumnIdsComplexTypeDescriptor() {
        super(ColumnIdsComplexType.class, "columnIds");
        // one attribute per column letter: "a" to "z", accessors getA() to getZ()
        for (char letter = 'a'; letter <= 'z'; letter++)
            attribute(String.valueOf(letter), String.valueOf(Character.toUpperCase(letter)));
    }
}
