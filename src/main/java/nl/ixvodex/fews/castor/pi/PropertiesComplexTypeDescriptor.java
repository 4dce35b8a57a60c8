package nl.ixvodex.fews.castor.pi;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor descriptor of PropertiesComplexType: the PI element "properties" holding string, int,
 * float, double, bool and dateTime elements in any order. Castor reuses one holder object for all
 * elements of a choice, so the entries are not described as nested choice holders: each kind of
 * property is a repeated element of its own, read into a new entry (choice and item) per element in
 * document order, and written grouped by kind.
 */
public class PropertiesComplexTypeDescriptor extends PiDescriptor {

    public PropertiesComplexTypeDescriptor() {
        super(PropertiesComplexType.class, "properties");
        property("string", StringPropertyComplexType.class);
        property("int", IntPropertyComplexType.class);
        property("float", FloatPropertyComplexType.class);
        property("double", DoublePropertyComplexType.class);
        property("bool", BoolPropertyComplexType.class);
        property("dateTime", DateTimePropertyComplexType.class);
    }

    private void property(String xmlName, final Class type) {
        String suffix = Character.toUpperCase(xmlName.charAt(0)) + xmlName.substring(1);
        final Method getter;
        final Method setter;
        try {
            getter = PropertiesComplexTypeChoiceItem.class.getMethod("get" + suffix);
            setter = PropertiesComplexTypeChoiceItem.class.getMethod("set" + suffix, type);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e.toString(), e);
        }
        XMLFieldDescriptorImpl desc = new XMLFieldDescriptorImpl(type, "_" + xmlName, xmlName, NodeType.Element);
        desc.setHandler(new XMLFieldHandler() {

            public Object getValue(Object object) throws IllegalStateException {
                PropertiesComplexType target = (PropertiesComplexType) object;
                ArrayList<Object> values = new ArrayList<>();
                try {
                    for (int i = 0; i < target.getPropertiesComplexTypeChoiceCount(); i++) {
                        Object value = getter.invoke(target.getPropertiesComplexTypeChoice(i).getPropertiesComplexTypeChoiceItem());
                        if (value != null)
                            values.add(value);
                    }
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString(), ex);
                }
                return values.toArray();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                PropertiesComplexTypeChoiceItem item = new PropertiesComplexTypeChoiceItem();
                try {
                    setter.invoke(item, value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString(), ex);
                }
                PropertiesComplexTypeChoice choice = new PropertiesComplexTypeChoice();
                choice.setPropertiesComplexTypeChoiceItem(item);
                ((PropertiesComplexType) object).addPropertiesComplexTypeChoice(choice);
            }

            public Object newInstance(Object parent) {
                try {
                    return type.getDeclaredConstructor().newInstance();
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString(), ex);
                }
            }
        });
        desc.setNameSpaceURI(NAMESPACE);
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
    }
}
