package nl.ixvodex.fews.castor.pi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.XMLClassDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.handlers.EnumFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Shared base of the Castor descriptors of the PI beans. Castor finds the descriptor of a bean by
 * the bean's class name plus "Descriptor"; each such subclass names the bean's XML element and
 * lists its fields in schema order, and this base reaches the bean's accessors by reflection:
 * getX and setX for a single value (hasX, where the bean has it, tells an unset primitive, which is
 * then not written), getX() returning an array and addX for a repeated one. Elements are in the PI
 * namespace, attributes are unqualified.
 */
public abstract class PiDescriptor extends XMLClassDescriptorImpl {

    public static final String NAMESPACE = "http://www.ixvodex.nl/fews/PI";

    private static final String TYPES_PACKAGE = "nl.ixvodex.fews.castor.pi.types";

    protected PiDescriptor(Class beanClass, String xmlName) {
        super(beanClass, xmlName);
        setNameSpaceURI(NAMESPACE);
    }

    protected void attribute(String name) {
        attribute(name, name);
    }

    protected void attribute(String xmlName, String property) {
        addField(xmlName, property, NodeType.Attribute, false);
    }

    protected void element(String name) {
        element(name, name);
    }

    protected void element(String xmlName, String property) {
        addField(xmlName, property, NodeType.Element, false);
    }

    /**
     * A repeated element: the bean has getX() returning an array and addX(value).
     */
    protected void elements(String name) {
        elements(name, name);
    }

    protected void elements(String xmlName, String property) {
        addField(xmlName, property, NodeType.Element, true);
    }

    /**
     * A choice or sequence holder (a "container"): its fields appear directly inside this
     * bean's element, and the holder is created when the first of them is read.
     */
    protected void container(String property) {
        XMLFieldDescriptorImpl desc = addField("-error-if-this-is-used-", property, NodeType.Element, false);
        desc.setContainer(true);
        desc.setClassDescriptor(getDescriptor(desc.getFieldType()));
    }

    private XMLFieldDescriptorImpl addField(String xmlName, String property, NodeType nodeType, boolean multivalued) {
        Class beanClass = getJavaClass();
        String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        Method getter = getMethod(beanClass, "get" + suffix);
        Class type = multivalued ? getter.getReturnType().getComponentType() : getter.getReturnType();
        Method setter = getMethod(beanClass, (multivalued ? "add" : "set") + suffix, type);
        Method has = null;
        if (!multivalued) {
            try {
                has = beanClass.getMethod("has" + suffix);
            } catch (NoSuchMethodException e) {
                // no has-method: the value is always written
            }
        }

        XMLFieldDescriptorImpl desc = new XMLFieldDescriptorImpl(type, "_" + property, xmlName, nodeType);
        Accessor accessor = new Accessor(getter, setter, has, type);
        if (type.getPackage() != null && type.getPackage().getName().equals(TYPES_PACKAGE)) {
            // The enumerated types are converted from and to their text by their valueOf and
            // toString.
            desc.setHandler(new EnumFieldHandler(type, accessor));
            desc.setImmutable(true);
        } else {
            desc.setHandler(accessor);
        }
        if (nodeType == NodeType.Element)
            desc.setNameSpaceURI(NAMESPACE);
        desc.setMultivalued(multivalued);
        addFieldDescriptor(desc);
        return desc;
    }

    private static Method getMethod(Class beanClass, String name, Class... parameterTypes) {
        try {
            return beanClass.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(beanClass.getName() + " has no method " + name, e);
        }
    }

    private static XMLClassDescriptor getDescriptor(Class beanClass) {
        try {
            return (XMLClassDescriptor) Class.forName(beanClass.getName() + "Descriptor").getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("No descriptor for " + beanClass.getName(), e);
        }
    }

    /**
     * Reads and writes one field of a bean through its accessors.
     */
    private static final class Accessor extends XMLFieldHandler {
        private final Method getter;
        private final Method setter;
        private final Method has;
        private final Class type;

        Accessor(Method getter, Method setter, Method has, Class type) {
            this.getter = getter;
            this.setter = setter;
            this.has = has;
            this.type = type;
        }

        public Object getValue(Object bean) throws IllegalStateException {
            if (has != null && !((Boolean) invoke(has, bean)).booleanValue())
                return null;
            return invoke(getter, bean);
        }

        public void setValue(Object bean, Object value) throws IllegalStateException, IllegalArgumentException {
            if (value == null)
                return;
            // Castor hands over the text of the Castor date and time types unparsed.
            if (value instanceof String) {
                try {
                    if (type == org.exolab.castor.types.Date.class)
                        value = org.exolab.castor.types.Date.parseDate((String) value);
                    else if (type == org.exolab.castor.types.Time.class)
                        value = org.exolab.castor.types.Time.parseTime((String) value);
                    else if (type == org.exolab.castor.types.GMonthDay.class)
                        value = org.exolab.castor.types.GMonthDay.parseGMonthDay((String) value);
                } catch (java.text.ParseException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            }
            invoke(setter, bean, value);
        }

        public Object newInstance(Object parent) throws IllegalStateException {
            // Simple values are made by Castor from the text; beans are created empty here.
            if (type.isPrimitive() || type == String.class || type == Object.class
                    || type.getName().startsWith("org.exolab.castor.types.")
                    || type.getName().startsWith(TYPES_PACKAGE))
                return null;
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e.toString(), e);
            }
        }

        private static Object invoke(Method method, Object bean, Object... args) {
            try {
                return method.invoke(bean, args);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause().toString(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e.toString(), e);
            }
        }
    }
}
