/*
 * Wraps the single item of one properties entry; PropertiesComplexTypeDescriptor's handler creates
 * one entry for each property element it reads.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * One entry of a PropertiesComplexType.
 */
public class PropertiesComplexTypeChoice implements java.io.Serializable {

    /**
     * Must be non-null when properties are written, because the descriptor calls a getter on it
     * and rethrows the failure as IllegalStateException.
     */
    private PropertiesComplexTypeChoiceItem _propertiesComplexTypeChoiceItem;

    public PropertiesComplexTypeChoice() {
        super();
    }

    public PropertiesComplexTypeChoiceItem getPropertiesComplexTypeChoiceItem() {
        return this._propertiesComplexTypeChoiceItem;
    }

    public void setPropertiesComplexTypeChoiceItem(PropertiesComplexTypeChoiceItem vPropertiesComplexTypeChoiceItem) {
        this._propertiesComplexTypeChoiceItem = vPropertiesComplexTypeChoiceItem;
    }
}
