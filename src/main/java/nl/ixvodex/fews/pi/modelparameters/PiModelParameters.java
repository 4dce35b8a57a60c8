package nl.ixvodex.fews.pi.modelparameters;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.TextUtils;

/**
 * The parameters of one model parameter group, in document order, found by index or by key
 * (parameter id, group id; see PiModelParameter.getKey()).
 */
public class PiModelParameters {
    private final PiModelParameter[] parameters;
    private final Map<CompoundKey<String, String>, PiModelParameter> byKey;

    public PiModelParameters(PiModelParameter[] parameters) {
        this.parameters = parameters;
        byKey = new HashMap<>(parameters.length * 2);
        // A repeated key keeps the first parameter, as the linear search in getIgnoreCase does.
        for (PiModelParameter parameter : parameters) byKey.putIfAbsent(parameter.getKey(), parameter);
    }

    public int size() {
        return parameters.length;
    }

    public PiModelParameter get(int index) {
        return parameters[index];
    }

    /**
     * Unmodifiable view in document order.
     */
    public List<PiModelParameter> toList() {
        return Collections.unmodifiableList(Arrays.asList(parameters));
    }

    /**
     * Null when no parameter has this key.
     */
    public PiModelParameter get(CompoundKey<String, String> key) {
        return byKey.get(key);
    }

    /**
     * As get(key), but both parts of the key are compared ignoring case.
     */
    public PiModelParameter getIgnoreCase(CompoundKey<String, String> key) {
        for (PiModelParameter parameter : parameters) {
            CompoundKey<String, String> other = parameter.getKey();
            if (TextUtils.equalsIgnoreCase(other.getKey0(), key.getKey0()) && TextUtils.equalsIgnoreCase(other.getKey1(), key.getKey1()))
                return parameter;
        }
        return null;
    }
}
