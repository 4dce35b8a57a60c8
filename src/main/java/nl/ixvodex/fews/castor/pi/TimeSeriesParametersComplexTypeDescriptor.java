/*
 * Describes to Castor how TimeSeriesParametersComplexType maps onto XML: a "version" attribute and
 * a sequence of "parameter" elements in the PI namespace. The constructor registers one field
 * descriptor per field, each pairing a handler that reads and writes the object through its public
 * accessors with a FieldValidator. On unmarshal, Castor calls newInstance to build each child
 * element and setValue once per element, which appends it; on marshal, getValue returns the whole
 * array. getValidator returns this descriptor, so validation of the type runs through the same
 * field rules.
 */
package nl.ixvodex.fews.castor.pi;

public class TimeSeriesParametersComplexTypeDescriptor extends
		org.exolab.castor.xml.util.XMLClassDescriptorImpl {

	private String nsPrefix;

	private String nsURI = "http://www.ixvodex.nl/fews/PI";

	private String xmlName = "TimeSeriesParametersComplexType";

	private org.exolab.castor.xml.XMLFieldDescriptor identity;

	public TimeSeriesParametersComplexTypeDescriptor() {
		super();
		// Sequence compositor: child elements are expected in their declared order.
		setCompositorAsSequence();
		org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc = null;
		org.exolab.castor.xml.XMLFieldHandler handler = null;
		org.exolab.castor.xml.FieldValidator fieldValidator = null;
		// -- initialize attribute descriptors

		desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(
				nl.ixvodex.fews.castor.pi.types.VersionString.class, "_version", "version",
				org.exolab.castor.xml.NodeType.Attribute);
		// Plain accessor for the version attribute; it is wrapped below by EnumFieldHandler, which
		// converts between the attribute text and a VersionString value.
		handler = new org.exolab.castor.xml.XMLFieldHandler() {

			public Object getValue(Object object) throws IllegalStateException {
				TimeSeriesParametersComplexType target = (TimeSeriesParametersComplexType) object;
				return target.getVersion();
			}

			public void setValue(Object object, Object value) throws IllegalStateException,
					IllegalArgumentException {
				try {
					TimeSeriesParametersComplexType target = (TimeSeriesParametersComplexType) object;
					target.setVersion((nl.ixvodex.fews.castor.pi.types.VersionString) value);
				} catch (Exception ex) {
					// Wraps any failure, such as a ClassCastException from a value of the wrong
					// type, in an IllegalStateException that carries only the message text.
					throw new IllegalStateException(ex.toString());
				}
			}

			public Object newInstance(Object parent) {
				// No child object is created for this attribute.
				return null;
			}

		};
		desc
				.setHandler(new org.exolab.castor.xml.handlers.EnumFieldHandler(
						nl.ixvodex.fews.castor.pi.types.VersionString.class, handler));
		desc.setImmutable(true);
		addFieldDescriptor(desc);

		// -- validation code for: _version
		fieldValidator = new org.exolab.castor.xml.FieldValidator();
		// No required flag or occurrence limits are set for the attribute.
		desc.setValidator(fieldValidator);
		// -- initialize element descriptors

		desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(
				nl.ixvodex.fews.castor.pi.TimeSeriesParameterComplexType.class, "_parameterList",
				"parameter", org.exolab.castor.xml.NodeType.Element);
		handler = new org.exolab.castor.xml.XMLFieldHandler() {

			public Object getValue(Object object) throws IllegalStateException {
				TimeSeriesParametersComplexType target = (TimeSeriesParametersComplexType) object;
				return target.getParameter();
			}

			public void setValue(Object object, Object value) throws IllegalStateException,
					IllegalArgumentException {
				try {
					TimeSeriesParametersComplexType target = (TimeSeriesParametersComplexType) object;
					// Called once per parsed parameter element, so entries keep document order by
					// being appended; it never replaces the list.
					target.addParameter((nl.ixvodex.fews.castor.pi.TimeSeriesParameterComplexType) value);
				} catch (Exception ex) {
					throw new IllegalStateException(ex.toString());
				}
			}

			public Object newInstance(Object parent) {
				// Gives Castor an empty TimeSeriesParameterComplexType to fill for each parameter
				// element before setValue receives it.
				return new nl.ixvodex.fews.castor.pi.TimeSeriesParameterComplexType();
			}

		};
		desc.setHandler(handler);
		desc.setNameSpaceURI("http://www.ixvodex.nl/fews/PI");
		desc.setRequired(true);
		// Multivalued: getValue returns the whole array, while setValue receives one item at a
		// time.
		desc.setMultivalued(true);
		addFieldDescriptor(desc);

		// -- validation code for: _parameterList
		fieldValidator = new org.exolab.castor.xml.FieldValidator();
		// At least one parameter element is required; together with setRequired, an empty list
		// fails validation.
		fieldValidator.setMinOccurs(1);
		desc.setValidator(fieldValidator);
	}

	public org.exolab.castor.mapping.AccessMode getAccessMode() {
		return null;
	}

	public org.exolab.castor.mapping.ClassDescriptor getExtends() {
		return null;
	}

	public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
		return identity;
	}

	public Class getJavaClass() {
		return nl.ixvodex.fews.castor.pi.TimeSeriesParametersComplexType.class;
	}

	public String getNameSpacePrefix() {
		return nsPrefix;
	}

	public String getNameSpaceURI() {
		return nsURI;
	}

	public org.exolab.castor.xml.TypeValidator getValidator() {
		// The descriptor serves as its own TypeValidator, so Validator.validate checks the
		// FieldValidator of each field descriptor.
		return this;
	}

	public String getXMLName() {
		return xmlName;
	}

}
