/*
 * Holds an ordered list of TimeSeriesParameterComplexType entries plus a version attribute, and
 * converts itself to and from XML through Castor's Marshaller, Unmarshaller and Validator. Castor
 * finds the field mapping in TimeSeriesParametersComplexTypeDescriptor, whose handlers read the
 * list through getParameter() and rebuild it one entry at a time through addParameter. The version
 * starts at "1.9", set by both the field initializer and the constructor. validate and isValid
 * apply the descriptor's rules, which require at least one parameter.
 */
package nl.ixvodex.fews.castor.pi;

import java.io.Serializable;
import java.util.ArrayList;

import nl.ixvodex.fews.castor.pi.types.VersionString;

public class TimeSeriesParametersComplexType implements Serializable {

	private VersionString _version = VersionString.valueOf("1.9");

	/**
	 * Backing list for the repeated parameter element; it is a raw ArrayList, so entries are cast
	 * back to TimeSeriesParameterComplexType on read, and null entries are not rejected here.
	 */
	private ArrayList _parameterList;

	public TimeSeriesParametersComplexType() {
		super();
		setVersion(VersionString.valueOf("1.9"));
		this._parameterList = new ArrayList();
	}

	public void addParameter(TimeSeriesParameterComplexType vParameter)
			throws IndexOutOfBoundsException {
		this._parameterList.add(vParameter);
	}

	public void addParameter(int index, TimeSeriesParameterComplexType vParameter)
			throws IndexOutOfBoundsException {
		// Inserts at index and shifts later entries right; ArrayList throws
		// IndexOutOfBoundsException when index is negative or greater than the size.
		this._parameterList.add(index, vParameter);
	}

	public void clearParameter() {
		this._parameterList.clear();
	}

	public java.util.Enumeration enumerateParameter() {
		// Enumeration backed by the list's iterator, yielding entries in list order.
		return new org.exolab.castor.util.IteratorEnumeration(this._parameterList.iterator());
	}

	public TimeSeriesParameterComplexType getParameter(int index) throws IndexOutOfBoundsException {
		if (index < 0 || index > this._parameterList.size()) {
			throw new IndexOutOfBoundsException();
		}

		return (TimeSeriesParameterComplexType) this._parameterList.get(index);
	}

	public TimeSeriesParameterComplexType[] getParameter() {
		int size = this._parameterList.size();
		// Copies into a fresh array of the current size, so the caller can change the array
		// without affecting the list; an empty list gives a zero-length array.
		TimeSeriesParameterComplexType[] mArray = new TimeSeriesParameterComplexType[size];
		for (int index = 0; index < size; index++) {
			mArray[index] = (TimeSeriesParameterComplexType) this._parameterList.get(index);
		}
		return mArray;
	}

	public int getParameterCount() {
		return this._parameterList.size();
	}

	public VersionString getVersion() {
		return this._version;
	}

	public boolean isValid() {
		try {
			// Only ValidationException is turned into false; other runtime exceptions still
			// propagate.
			validate();
		} catch (org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	}

	public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Marshaller.marshal(this, out);
	}

	public void marshal(org.xml.sax.ContentHandler handler)
			throws java.io.IOException, org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Marshaller.marshal(this, handler);
	}

	public boolean removeParameter(TimeSeriesParameterComplexType vParameter) {
		// Removes only the first entry equal to vParameter by equals, and returns false when none
		// matched.
		boolean removed = _parameterList.remove(vParameter);
		return removed;
	}

	public void setParameter(int index, TimeSeriesParameterComplexType vParameter)
			throws IndexOutOfBoundsException {
		if (index < 0 || index > this._parameterList.size()) {
			throw new IndexOutOfBoundsException();
		}
		this._parameterList.set(index, vParameter);
	}

	public void setParameter(TimeSeriesParameterComplexType[] parameterArray) {
		// Replaces the whole list by clearing it and then appending in array order; a null array
		// throws NullPointerException after the list has already been cleared.
		this._parameterList.clear();

		for (int i = 0; i < parameterArray.length; i++) {
			this._parameterList.add(parameterArray[i]);
		}
	}

	public void setVersion(VersionString version) {
		this._version = version;
	}

	public static TimeSeriesParametersComplexType unmarshalTimeSeriesParametersComplexType(
			java.io.Reader reader) throws org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		// Reads one XML document from the reader and casts the result to this class; the
		// descriptor's handlers set the version and add each parameter element in document order.
		return (TimeSeriesParametersComplexType) org.exolab.castor.xml.Unmarshaller
				.unmarshal(TimeSeriesParametersComplexType.class, reader);
	}

	public void validate() throws org.exolab.castor.xml.ValidationException {
		// A new Validator on each call checks the object against its class descriptor, including
		// the minimum of one parameter.
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}

}
