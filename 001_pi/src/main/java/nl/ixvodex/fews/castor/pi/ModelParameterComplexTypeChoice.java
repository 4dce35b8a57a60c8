package nl.ixvodex.fews.castor.pi;

import java.io.Serializable;

/**
 * Holds one model parameter value. Each primitive value has a has-flag because a primitive cannot
 * be null, so the flag is the only record that it was set. The object-typed values use null for
 * unset.
 */
public class ModelParameterComplexTypeChoice implements Serializable {

	private double _dblValue;

	private boolean _has_dblValue;

	private int _intValue;

	private boolean _has_intValue;

	private boolean _boolValue;

	private boolean _has_boolValue;

	private String _stringValue;

	private DateTimeComplexType _dateTimeValue;

	private GlobalTableComplexType _table;

	public ModelParameterComplexTypeChoice() {
		super();
	}

	/**
	 * For an unset value the primitive getters return the Java default (false, 0 or 0.0). Check
	 * the matching has-method before trusting them.
	 */
	public boolean getBoolValue() {
		return this._boolValue;
	}

	public DateTimeComplexType getDateTimeValue() {
		return this._dateTimeValue;
	}

	public double getDblValue() {
		return this._dblValue;
	}

	public int getIntValue() {
		return this._intValue;
	}

	public String getStringValue() {
		return this._stringValue;
	}

	public GlobalTableComplexType getTable() {
		return this._table;
	}

	public boolean hasBoolValue() {
		return this._has_boolValue;
	}

	public boolean hasDblValue() {
		return this._has_dblValue;
	}

	public boolean hasIntValue() {
		return this._has_intValue;
	}

	/**
	 * Reports a validation failure as false instead of throwing, so the reason is not available
	 * here.
	 */
	public boolean isValid() {
		try {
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
	 * Each primitive setter also marks its value present. No method in this class clears a
	 * has-flag again.
	 */
	public void setBoolValue(boolean boolValue) {
		this._boolValue = boolValue;
		this._has_boolValue = true;
	}

	public void setDateTimeValue(DateTimeComplexType dateTimeValue) {
		this._dateTimeValue = dateTimeValue;
	}

	public void setDblValue(double dblValue) {
		this._dblValue = dblValue;
		this._has_dblValue = true;
	}

	public void setIntValue(int intValue) {
		this._intValue = intValue;
		this._has_intValue = true;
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
		return (ModelParameterComplexTypeChoice) org.exolab.castor.xml.Unmarshaller
				.unmarshal(ModelParameterComplexTypeChoice.class, reader);
	}

	public void validate() throws org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}

}
