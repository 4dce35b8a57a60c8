package nl.ixvodex.fews.pi;

import java.util.Objects;

import nl.ixvodex.fews.castor.pi.ParameterComplexType;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Duplicable;

/**
 * One parameter of a PI parameters document: the id of the module it belongs to, its name, and a
 * value that is a Boolean, Double, Integer or String, and an allowAdjust flag (false when absent;
 * PiParameters unboxes it for Double and Integer values).
 */
@Deprecated
public class PiParameter implements Duplicable<PiParameter> {
    public static final Clasz<PiParameter> clasz = Clasz.get(PiParameter.class);

    private final String id;
    private final String name;
    private final Object value;
    private final Boolean allowAdjust;

    public PiParameter(String id, String name, Object value, Boolean allowAdjust) {
        if (!(value instanceof Boolean || value instanceof Double || value instanceof Integer || value instanceof String))
            throw new IllegalArgumentException("Value of parameter " + name + " should be a Boolean, Double, Integer or String");
        this.id = id;
        this.name = name;
        this.value = value;
        this.allowAdjust = allowAdjust;
    }

    /**
     * The value is taken from the first of dblValue, intValue, boolValue and stringValue that is
     * present; a parameter without allowAdjust gets allowAdjust false.
     */
    public static PiParameter createFromCastor(ParameterComplexType castor) {
        Object value;
        if (castor.hasDblValue()) {
            value = castor.getDblValue();
        } else if (castor.hasIntValue()) {
            value = castor.getIntValue();
        } else if (castor.hasBoolValue()) {
            value = castor.getBoolValue();
        } else {
            value = castor.getStringValue();
        }
        Boolean allowAdjust = castor.hasAllowAdjust() && castor.getAllowAdjust();
        return new PiParameter(castor.getId(), castor.getName(), value, allowAdjust);
    }

    public ParameterComplexType getCastorObject() {
        ParameterComplexType res = new ParameterComplexType();
        res.setId(id);
        res.setName(name);
        if (value instanceof Double) res.setDblValue((Double) value);
        else if (value instanceof Integer) res.setIntValue((Integer) value);
        else if (value instanceof Boolean) res.setBoolValue((Boolean) value);
        else res.setStringValue((String) value);
        if (allowAdjust != null) res.setAllowAdjust(allowAdjust);
        return res;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public Boolean getAllowAdjust() {
        return allowAdjust;
    }

    /**
     * All fields are immutable, so the copy shares them.
     */
    @Override
    public PiParameter duplicate() {
        return new PiParameter(id, name, value, allowAdjust);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PiParameter)) return false;
        PiParameter other = (PiParameter) o;
        return Objects.equals(id, other.id) && Objects.equals(name, other.name)
                && Objects.equals(value, other.value) && Objects.equals(allowAdjust, other.allowAdjust);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, value);
    }

    @Override
    public String toString() {
        return id + ':' + name + '=' + value;
    }
}
