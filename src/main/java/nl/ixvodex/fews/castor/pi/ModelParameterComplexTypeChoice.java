/*
 * Keeps six separately settable value slots, each with a getter and a setter, and connects them to
 * Castor XML through marshal, the static unmarshal method, validate and isValid. A setter changes
 * only its own slot, so nothing in this class stops several slots from being set at once. Only the
 * validate call in isValid is made by the class itself.
 */
package nl.ixvodex.fews.castor.pi;

import java.io.Serializable;

/**
 * Holds one model parameter value. The double, int and boolean values are kept as their text, as
 * PiModelParameter parses and writes them; every value uses null for unset.
 */
public class ModelParameterComplexTypeChoice implements Serializable {

	private String _dblValue;

	private String _intValue;

	private String _boolValue;

	private String _stringValue;

	private DateTimeComplexType _dateTimeValue;

	private GlobalTableComplexType _table;

	public ModelParameterComplexTypeChoice() {
		super();
	}

	public String getBoolValue() {
		return this._boolValue;
	}

	public DateTimeComplexType getDateTimeValue() {
		return this._dateTimeValue;
	}

	public String getDblValue() {
		return this._dblValue;
	}

	public String getIntValue() {
		return this._intValue;
	}

	public String getStringValue() {
		return this._stringValue;
	}

	public GlobalTableComplexType getTable() {
		return this._table;
	}

	/**
	 * Reports a validation failure as false instead of throwing, so the reason is not available
	 * here.
	 */
	public boolean isValid() {
		try {
			// Any ValidationException raised inside validate becomes false in the catch below, and
			// a normal return gives true.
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

	/**
	 * Replaces only the boolean text and leaves the other five slots as they were.
	 */
	public void setBoolValue(String boolValue) {
		this._boolValue = boolValue;
	}

	public void setDateTimeValue(DateTimeComplexType dateTimeValue) {
		this._dateTimeValue = dateTimeValue;
	}

	public void setDblValue(String dblValue) {
		this._dblValue = dblValue;
	}

	public void setIntValue(String intValue) {
		this._intValue = intValue;
	}

	public void setStringValue(String stringValue) {
		this._stringValue = stringValue;
	}

	public void setTable(GlobalTableComplexType table) {
		this._table = table;
	}

	public static ModelParameterComplexTypeChoice unmarshalModelParameterComplexTypeChoice(
			java.io.Reader reader) throws org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		// Unmarshaller.unmarshal returns Object, and the cast holds because this class is passed
		// as the target type.
		return (ModelParameterComplexTypeChoice) org.exolab.castor.xml.Unmarshaller
				.unmarshal(ModelParameterComplexTypeChoice.class, reader);
	}

	public void validate() throws org.exolab.castor.xml.ValidationException {
		// A new Validator is built on every call.
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}

}
