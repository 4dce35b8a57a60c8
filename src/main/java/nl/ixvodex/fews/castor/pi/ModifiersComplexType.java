/*
 * Root bean of a modifiers file, filled by Castor through ModifiersComplexTypeDescriptor. The
 * "version" attribute goes through setVersion, and each "modifier" element is appended by
 * addModifier in document order; writing reads getModifier() back in the same order.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

import nl.ixvodex.fews.castor.pi.types.VersionString;

/**
 * Root of a PI modifiers file: the modifiers in file order.
 */
public class ModifiersComplexType implements java.io.Serializable {

    /**
     * VersionString lies in the types package, so PiDescriptor converts it from and to text by its
     * valueOf and toString.
     */
    private VersionString _version;
    private ArrayList<ModifierComplexType> _modifierList = new ArrayList<>();

    public ModifiersComplexType() {
        super();
    }

    public VersionString getVersion() {
        return this._version;
    }

    public void setVersion(VersionString vVersion) {
        this._version = vVersion;
    }

    public ModifierComplexType[] getModifier() {
        return _modifierList.toArray(new ModifierComplexType[_modifierList.size()]);
    }

    public int getModifierCount() {
        return _modifierList.size();
    }

    public ModifierComplexType getModifier(int index) {
        return _modifierList.get(index);
    }

    public void addModifier(ModifierComplexType vModifier) {
        _modifierList.add(vModifier);
    }

    /**
     * Inserts before the modifier now at index; index may equal getModifierCount() to append, and
     * anything outside 0..count throws IndexOutOfBoundsException.
     */
    public void addModifier(int index, ModifierComplexType vModifier) {
        _modifierList.add(index, vModifier);
    }
}
