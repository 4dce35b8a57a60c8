/*
 * Holds user-defined properties as an ordered list of entries, each wrapping one item. When
 * reading, PropertiesComplexTypeDescriptor appends one entry for each string, int, float, double,
 * bool or dateTime element, in document order. When writing, it walks the entries through
 * getPropertiesComplexTypeChoiceCount and the indexed getter, so values come out grouped by kind.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

/**
 * User-defined properties: a list of entries, each holding one string, int, float, double, bool or
 * dateTime property.
 */
public class PropertiesComplexType implements java.io.Serializable {

    private ArrayList<PropertiesComplexTypeChoice> _propertiesComplexTypeChoiceList = new ArrayList<>();

    public PropertiesComplexType() {
        super();
    }

    public PropertiesComplexTypeChoice[] getPropertiesComplexTypeChoice() {
        return _propertiesComplexTypeChoiceList.toArray(new PropertiesComplexTypeChoice[_propertiesComplexTypeChoiceList.size()]);
    }

    public int getPropertiesComplexTypeChoiceCount() {
        return _propertiesComplexTypeChoiceList.size();
    }

    public PropertiesComplexTypeChoice getPropertiesComplexTypeChoice(int index) {
        return _propertiesComplexTypeChoiceList.get(index);
    }

    public void addPropertiesComplexTypeChoice(PropertiesComplexTypeChoice vPropertiesComplexTypeChoice) {
        _propertiesComplexTypeChoiceList.add(vPropertiesComplexTypeChoice);
    }
}
