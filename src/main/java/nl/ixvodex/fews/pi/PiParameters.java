/*
 * Keeps the parameters of a module in a two-level map, first by id and then by parameter name, and
 * tracks how many values of each Java type it holds. Instances are built either from a Castor
 * ParametersComplexType through createFromCastor or from a PiParameter array. Both paths end in
 * addParameter, which together with removeParameter keeps the type counters in step with the map.
 * Lookups take an id, or null to search every id group, and getCastorObject flattens all groups
 * back into a Castor object. Equality compares the owner name and the map contents, while the hash
 * uses only the owner name.
 */
package nl.ixvodex.fews.pi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import nl.ixvodex.fews.castor.pi.ParameterComplexType;
import nl.ixvodex.fews.castor.pi.ParametersComplexType;
import nl.ixvodex.util.Clasz;

import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Contents of a PI PARAMETERS XML file: the parameters and parameter values
 * of a hydrological process (module), grouped per id.
 */
@Deprecated
public class PiParameters extends XMLFilterImpl {
    // Instance variables
    private String ownerName;
    private int nStringValues = 0;
    private int nDoubleValues = 0;
    private int nDoubleAdjustValues = 0;
    private int nIntValues = 0;
    private int nIntAdjustValues = 0;
    private int nBooleanValues = 0;
    /**
     * Inner maps are created on demand by addParameter and are not removed when they become empty,
     * so an id stays in getIds after its last parameter is removed.
     */
    private HashMap listPiParameter = new HashMap();// listPiParameter HashMap<modulId,HashMap<parameterName, PiParameter>>

    /**
     * Converts each Castor param to a PiParameter in array order and hands the array to the
     * constructor, so of two params with the same id and name only the later one is kept.
     */
    public static PiParameters createFromCastor(String ownerName, ParametersComplexType castorObject) {
        if (ownerName == null)
            throw new IllegalArgumentException("Argument 'ownerName' missing");
        if (castorObject == null)
            throw new IllegalArgumentException("Argument 'ParameterComplexType' missing");

        final ParameterComplexType[] castorParameters = castorObject.getParam();

        int n = castorParameters.length;
        PiParameter[] piParameters = new PiParameter[n];

        for (int i = 0; i < n; i++) {
            piParameters[i] = PiParameter.createFromCastor(castorParameters[i]);
        }
        return new PiParameters(ownerName, piParameters);
    }

    public PiParameters(String ownerName, PiParameter[] piParameters) {
        if (ownerName == null)
            throw new IllegalArgumentException("Argument 'ownerName' missing");
        if (piParameters == null)
            throw new IllegalArgumentException("Argument 'PiParameter[]' missing");

        this.ownerName = ownerName;

        // Every element goes through addParameter, so the counters are filled while the map is
        // built, and a later duplicate id and name replaces an earlier one.
        for (PiParameter piParameter : piParameters) {
            addParameter(piParameter);
        }
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String[] getIds() {
        return Clasz.strings.newArrayFrom(listPiParameter.keySet());
    }

    public String[] getParameters() {
        // A set, so a name used under several ids appears once; the array order follows set
        // iteration and is not sorted.
        HashSet parameterSetNames = new HashSet();
        for (Object o : this.listPiParameter.values()) {
            HashMap parameterMap = (HashMap) o;
            parameterSetNames.addAll(parameterMap.keySet());
        }
        return Clasz.strings.newArrayFrom(parameterSetNames);
    }

    public String[] getParameters(String id) {
        HashMap hashPiParameter = (HashMap) listPiParameter.get(id);
        // An unknown id gives null, not an empty array.
        if (hashPiParameter == null)
            return null;

        return Clasz.strings.newArrayFrom(hashPiParameter.keySet());
    }

    /**
     * Maps the value's runtime class to a counter, and Double and Integer also bump their adjust
     * counter when allowAdjust is true; any other value type makes the calling add or remove
     * throw.
     */
    private void updateCount_add(PiParameter piParameter) {
        Object value = piParameter.getValue();
        Boolean allowAdjust = piParameter.getAllowAdjust();

        if (value instanceof java.lang.Boolean) {
            nBooleanValues = nBooleanValues + 1;
        } else if (value instanceof java.lang.Double) {
            if (allowAdjust) {
                nDoubleAdjustValues = nDoubleAdjustValues + 1;
            }
            nDoubleValues = nDoubleValues + 1;
        } else if (value instanceof java.lang.Integer) {
            if (allowAdjust) {
                nIntAdjustValues = nIntAdjustValues + 1;
            }
            nIntValues = nIntValues + 1;
        } else if (value instanceof java.lang.String) {
            nStringValues = nStringValues + 1;
        } else {
            throw new IllegalArgumentException("Argument values does not fall under category Boolean/Double/Interger/String Java Object");
        }
    }

    /**
     * Exact mirror of updateCount_add, so adding and then removing the same parameter returns
     * every counter to its earlier value.
     */
    private void updateCount_remove(PiParameter piParameter) {
        Object value = piParameter.getValue();
        Boolean allowAdjust = piParameter.getAllowAdjust();

        if (value instanceof java.lang.Boolean) {
            nBooleanValues = nBooleanValues - 1;
        } else if (value instanceof java.lang.Double) {
            if (allowAdjust) {
                nDoubleAdjustValues = nDoubleAdjustValues - 1;
            }
            nDoubleValues = nDoubleValues - 1;
        } else if (value instanceof java.lang.Integer) {
            if (allowAdjust) {
                nIntAdjustValues = nIntAdjustValues - 1;
            }
            nIntValues = nIntValues - 1;
        } else if (value instanceof java.lang.String) {
            nStringValues = nStringValues - 1;
        } else {
            throw new IllegalArgumentException("Argument values does not fall under category Boolean/Double/Interger/String Java Object");
        }
    }

    /**
     * Add a parameter to the existing list.
     * Existing entries are overwritten.
     *
     * @param piParameter
     */
    public void addParameter(PiParameter piParameter) {
        String id = piParameter.getId();
        HashMap hashPiParameter = (HashMap) listPiParameter.get(id);
        if (hashPiParameter == null) {
            // create a new HashMap to store this PiParameter
            hashPiParameter = new HashMap();
            listPiParameter.put(id, hashPiParameter);
        }

        // put returns the entry it replaced under the same name within this id, or null when the
        // name is new to the id.
        PiParameter oldPiParameter = (PiParameter) hashPiParameter.put(piParameter.getName(), piParameter);

        // The new entry is counted and the replaced one subtracted, e.g. replacing an adjustable
        // Double with an Integer gives nIntValues +1, nDoubleValues -1 and nDoubleAdjustValues -1.
        updateCount_add(piParameter);
        if (oldPiParameter != null) {
            updateCount_remove(oldPiParameter);
        }
    }

    public void removeParameter(String id, String parametername) {
        HashMap hashPiParameter = (HashMap) listPiParameter.get(id);
        // An unknown id is ignored without error.
        if (hashPiParameter == null) {
            return;
        }

        PiParameter oldPiParameter = (PiParameter) hashPiParameter.remove(parametername);

        // Counters change only when an entry was actually removed, so removing a name that is not
        // there leaves them as they are.
        if (oldPiParameter != null) {
            updateCount_remove(oldPiParameter);
        }
    }

    public String[] getAllowAdjustParameters() {

        // A list, not a set: a name marked adjustable under two ids is listed twice.
        ArrayList allowAdjustParameterList = new ArrayList();

        Iterator idIterator = listPiParameter.values().iterator();
        while (idIterator.hasNext()) {
            HashMap movieProfileHashMap = (HashMap) idIterator.next();
            Iterator itMovieProfile = (movieProfileHashMap.values()).iterator();
            while (itMovieProfile.hasNext()) {
                PiParameter piParameter = (PiParameter) itMovieProfile.next();
                // Comparing with Boolean.TRUE treats a null allowAdjust as not adjustable.
                if (Boolean.TRUE.equals(piParameter.getAllowAdjust())) {
                    allowAdjustParameterList.add(piParameter.getName());
                }
            }
        }

        // Object list to String list
        return Clasz.strings.newArrayFrom(allowAdjustParameterList);
    }


    public boolean containsParameter(String parametername) {
        // A null id makes getPiParameter search all id groups.
        return getPiParameter(null, parametername) != null;
    }

    public boolean containsParameter(String id, String parametername) {
        return getPiParameter(id, parametername) != null;
    }

    public int getNumberStringValues() {
        return nStringValues;
    }

    public int getNumberDoubleValues() {
        return nDoubleValues;
    }

    public int getNumberIntValues() {
        return nIntValues;
    }

    public int getNumberDoubleAdjustValues() {
        return nDoubleAdjustValues;
    }

    public int getNumberIntAdjustValues() {
        return nIntAdjustValues;
    }

    public int getNumberBooleanValues() {
        return nBooleanValues;
    }

    /**
     * Sums entries over all id groups, so the same name under two ids counts twice, e.g. groups
     * A{x,y} and B{x} give 3.
     */
    public int size() {
        int aantal = 0;
        Iterator idIterator = listPiParameter.values().iterator();
        while (idIterator.hasNext()) {
            HashMap hashMap = (HashMap) idIterator.next();
            aantal = aantal + hashMap.size();
        }
        return aantal;
    }

    public PiParameter getPiParameter(String parameterName) {
        return getPiParameter(null, parameterName);
    }

    public PiParameter getPiParameter(String id, String parameterName) {
        // With a null id the first group holding the name wins, and which group comes first
        // depends on HashMap iteration order.
        if (id == null) {
            for (Object value : listPiParameter.values()) {
                HashMap hashMap = (HashMap) value;
                Object o = hashMap.get(parameterName);
                if (o != null)
                    return (PiParameter) o;
            }
        }

        // Reached with a null id only when no group matched; it then looks up a group stored under
        // the null key, which HashMap accepts.
        HashMap hashPiParameter = (HashMap) listPiParameter.get(id);
        if (hashPiParameter != null) {
            return (PiParameter) hashPiParameter.get(parameterName);
        }

        return null;
    }

    public PiParameter[] getPiParameter() {
        // Flattens all groups into one array, in HashMap iteration order.
        ArrayList parameterList = new ArrayList();

        Iterator idIterator = listPiParameter.values().iterator();
        while (idIterator.hasNext()) {
            HashMap hashPiParameter = (HashMap) idIterator.next();
            parameterList.addAll(hashPiParameter.values());
        }
        return PiParameter.clasz.newArrayFrom(parameterList);
    }

    public PiParameter[] getPiParameterCopy() {
        PiParameter[] arrayPiParameter = getPiParameter();
        PiParameter[] arrayPiParameterCopy = new PiParameter[arrayPiParameter.length];
        for (int i = 0; i < arrayPiParameter.length; i++) {
            // Each element is replaced by its duplicate(), and the map itself is left untouched.
            arrayPiParameterCopy[i] = arrayPiParameter[i].duplicate();
        }
        return arrayPiParameterCopy;
    }


    /**
     * No resources are held, so there is nothing to release.
     */
    public void close() {
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof PiParameters))
            return false;

        PiParameters piParameters = (PiParameters) obj;
        // ownerName cannot be null here, since the constructor, its only setter, rejects null.
        if (!this.ownerName.equals(piParameters.ownerName))
            return false;

        // Nested HashMap equality compares ids, names and PiParameter values; the counters are not
        // compared because they are updated together with the map.
        if (!this.listPiParameter.equals(piParameters.listPiParameter))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the owner name only, which stays consistent with equals because equal objects share
        // it.
        return ownerName.hashCode();
    }

    public static ParametersComplexType getCastorObject(PiParameters piParameters) {
        if (piParameters == null)
            throw new IllegalArgumentException("Argument piParameters missing");

        ParametersComplexType paramsCastor = new ParametersComplexType();

        // Param order in the Castor object therefore follows getPiParameter's iteration order.
        PiParameter[] parameters = piParameters.getPiParameter();

        for (int i = 0; i < parameters.length; i++) {
            paramsCastor.addParam(parameters[i].getCastorObject());
        }

        return paramsCastor;
    }
}
