/*
 * Holds one modifier: an optional numeric id, descriptive fields, creation, start, end and valid
 * times, an enabled flag, and a ModifierComplexTypeChoice with the actual modifications. The id is
 * a primitive int paired with a has flag, so an unset id, which reads 0, can be told from an
 * explicit 0. Other object fields start null, and setters store references as given.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * One modifier: its header fields and, in the choice, what it modifies.
 */
public class ModifierComplexType implements java.io.Serializable {

    private int _modifierId;
    /**
     * Raised by setModifierId and never lowered; check hasModifierId before trusting
     * getModifierId, which returns 0 for a modifier that had no id.
     */
    private boolean _has_modifierId;
    private String _systemActivityDescriptorId;
    private String _name;
    private PropertiesComplexType _userDefinedDescriptions;
    /**
     * Kept as a free string; nothing here checks it against the kind of modification held in the
     * choice.
     */
    private String _modifierType;
    private String _userId;
    /**
     * The four times are independent; nothing here checks that start precedes end or that the
     * valid time lies between them.
     */
    private DateTimeComplexType _creationTime;
    private DateTimeComplexType _startTime;
    private DateTimeComplexType _endTime;
    private DateTimeComplexType _validTime;
    /**
     * A modifier without an enabled element is enabled.
     */
    private boolean _enabled = true;
    /**
     * Null until set; getModifierComplexTypeChoice returns this same instance, so modifications
     * added through it change this modifier.
     */
    private ModifierComplexTypeChoice _modifierComplexTypeChoice;

    public ModifierComplexType() {
        super();
    }

    public int getModifierId() {
        return this._modifierId;
    }

    public boolean hasModifierId() {
        return this._has_modifierId;
    }

    public void setModifierId(int vModifierId) {
        this._modifierId = vModifierId;
        this._has_modifierId = true;
    }

    public String getSystemActivityDescriptorId() {
        return this._systemActivityDescriptorId;
    }

    public void setSystemActivityDescriptorId(String vSystemActivityDescriptorId) {
        this._systemActivityDescriptorId = vSystemActivityDescriptorId;
    }

    public String getName() {
        return this._name;
    }

    public void setName(String vName) {
        this._name = vName;
    }

    public PropertiesComplexType getUserDefinedDescriptions() {
        return this._userDefinedDescriptions;
    }

    public void setUserDefinedDescriptions(PropertiesComplexType vUserDefinedDescriptions) {
        this._userDefinedDescriptions = vUserDefinedDescriptions;
    }

    public String getModifierType() {
        return this._modifierType;
    }

    public void setModifierType(String vModifierType) {
        this._modifierType = vModifierType;
    }

    public String getUserId() {
        return this._userId;
    }

    public void setUserId(String vUserId) {
        this._userId = vUserId;
    }

    public DateTimeComplexType getCreationTime() {
        return this._creationTime;
    }

    public void setCreationTime(DateTimeComplexType vCreationTime) {
        this._creationTime = vCreationTime;
    }

    public DateTimeComplexType getStartTime() {
        return this._startTime;
    }

    public void setStartTime(DateTimeComplexType vStartTime) {
        this._startTime = vStartTime;
    }

    public DateTimeComplexType getEndTime() {
        return this._endTime;
    }

    public void setEndTime(DateTimeComplexType vEndTime) {
        this._endTime = vEndTime;
    }

    public DateTimeComplexType getValidTime() {
        return this._validTime;
    }

    public void setValidTime(DateTimeComplexType vValidTime) {
        this._validTime = vValidTime;
    }

    public boolean getEnabled() {
        return this._enabled;
    }

    public void setEnabled(boolean vEnabled) {
        this._enabled = vEnabled;
    }

    public ModifierComplexTypeChoice getModifierComplexTypeChoice() {
        return this._modifierComplexTypeChoice;
    }

    public void setModifierComplexTypeChoice(ModifierComplexTypeChoice vModifierComplexTypeChoice) {
        this._modifierComplexTypeChoice = vModifierComplexTypeChoice;
    }
}
