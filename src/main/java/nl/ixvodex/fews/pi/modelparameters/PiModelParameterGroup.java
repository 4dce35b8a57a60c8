/*
 * Represents a set of model parameters tied to a location, model and valid period, and converts it
 * to and from the Castor group element. createFromCastor creates the group first and then each
 * parameter with a reference to it, because a parameter's key needs the group id; the parameter
 * list is attached last through setModelParameters. The valid period is kept as an original and a
 * current value, and ANY_PERIOD stands for no restriction. getCastorObject writes the current
 * values and requires the parameters to be set. Equality and hash code depend on the id alone.
 */
package nl.ixvodex.fews.pi.modelparameters;

import java.io.IOException;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.ModelParameterGroupComplexType;
import nl.ixvodex.fews.castor.pi.ModelParameterGroupComplexTypeChoice;
import nl.ixvodex.fews.pi.PiPeriodCondition;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Period;

/**
 * Wrapper of Castor class ModelParameterGroupComplexType
 */
public class PiModelParameterGroup {

    public static final Clasz<PiModelParameterGroup> clasz = Clasz
            .get(PiModelParameterGroup.class);

    private final String id;
    private String name;
    private String description;
    private boolean readOnly;
    private String locationId;
    private String model;
    private boolean modified;
    /**
     * Null until setModelParameters runs; getCastorObject and checkIfParametersModified need it to
     * be set.
     */
    private PiModelParameters parameters = null;
    /**
     * validPeriodOrig is fixed at construction, while validPeriod can be replaced and later
     * restored to it. The public constructor and setValidPeriod map null to ANY_PERIOD.
     */
    private final PiPeriodCondition validPeriodOrig;
    private PiPeriodCondition validPeriod;

    // See the factory methods
    private PiModelParameterGroup(String id, String name,
            String description, boolean readOnly, String locationId, String model, boolean modified,
            PiPeriodCondition validPeriodOrig, PiPeriodCondition validPeriod,
            PiModelParameters parameters)
    {
        // Stores every field as given, without checks; it is called only from
        // createCopyApplyModifications.
        this.id = id;
        this.name = name;
        this.description = description;
        this.readOnly = readOnly;
        this.locationId = locationId;
        this.model = model;
        this.modified = modified;
        this.validPeriodOrig = validPeriodOrig;
        this.validPeriod = validPeriod;
        this.parameters = parameters; 
    }

    public static PiModelParameterGroup createFromCastor(
            ModelParameterGroupComplexType modelParameterGroupCastor,
            TimeZone displayTimeZone, String syncLevel) throws IOException
    {
        Arguments.require
            .notNull(modelParameterGroupCastor)
            .notNull(displayTimeZone)
            .notNull(syncLevel);

        PiPeriodCondition validPeriod;
        // An absent valid period means no restriction and becomes ANY_PERIOD.
        if (modelParameterGroupCastor.getValidPeriod() != null)
            validPeriod = PiPeriodCondition
                    .createFromCastor(modelParameterGroupCastor.getValidPeriod());
        else
            validPeriod = PiPeriodCondition.ANY_PERIOD;

        // Created before its parameters because each PiModelParameter built below takes this group
        // as owner and derives its key from the group id.
        PiModelParameterGroup mpGroup = new PiModelParameterGroup(
                modelParameterGroupCastor.getId(), validPeriod);

        mpGroup.setName(modelParameterGroupCastor.getName());
        mpGroup.setDescription(modelParameterGroupCastor.getDescription());
        mpGroup.setLocationId(modelParameterGroupCastor.getLocationId());
        mpGroup.setModel(modelParameterGroupCastor.getModel());
        mpGroup.setReadOnly(modelParameterGroupCastor.getReadonly());
        mpGroup.setModified(modelParameterGroupCastor.getModified());

        ModelParameterGroupComplexTypeChoice choice =
            modelParameterGroupCastor.getModelParameterGroupComplexTypeChoice();

        // Groups listing parameters per ensemble are rejected with UnsupportedOperationException;
        // only the flat parameter list is read.
        if (choice.getEnsembleCount() > 0) // multiple ensembles
        {
            throw new UnsupportedOperationException(
                    "Configuration of parameters per ensemble not implemented yet");
        }
        else // 1 ensemble
        {
            // Parameters keep their Castor order. Every iteration stores one, so i ends equal to
            // the parameter count; three parameters give i = 3.
            PiModelParameter p_array[] = new PiModelParameter[choice.getParameterCount()];
            int i = 0;

            for (int n=0; n < choice.getParameterCount(); ++n)
            {
                PiModelParameter p = PiModelParameter.createFromCastor(
                        choice.getParameter(n),
                        displayTimeZone, mpGroup);
                p_array[i++] = p;
            }
            PiModelParameters parameters = new PiModelParameters(PiModelParameter.clasz
                    .resizeArray(p_array, i));
            mpGroup.setModelParameters(parameters);
        }

        return mpGroup;
    }

    /**
     * The id is required, and a null period is replaced by ANY_PERIOD and used as both original
     * and current period. Name, description, location, model and parameters stay unset until their
     * setters run.
     */
    public PiModelParameterGroup(String id, PiPeriodCondition validPeriodOrig)
    {
        Arguments.require.notNull(id);

        if (validPeriodOrig == null)
            validPeriodOrig = PiPeriodCondition.ANY_PERIOD;

        this.id = id;
        this.validPeriodOrig = validPeriodOrig;
        validPeriod = validPeriodOrig;
    }

    public void setModelParameters(PiModelParameters modelParameters) {
        parameters = modelParameters;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isReadOnly()            { return readOnly; }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isModified()            { return modified; }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public String getLocationId()          { return locationId; }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getModel()               { return model; }

    public void setModel(String model) {
        this.model = model;
    }

    public PiPeriodCondition getValidPeriod()   { return validPeriod; }

    /**
     * Null is read as no restriction, so the current period never becomes null through this
     * setter.
     */
    public void setValidPeriod(PiPeriodCondition validPeriod) {
        if (validPeriod == null)
            validPeriod = PiPeriodCondition.ANY_PERIOD;
        this.validPeriod = validPeriod;
    }

    /** restores the original valid period */
    public void restoreValidPeriod() {
        validPeriod = validPeriodOrig;
    }

    /** @return null if modelParameters has not been set yet */
    public PiModelParameters getParameters() {
        return parameters;
    }

    // Creates the Castor object from the current (possibly modified) values,
    // not from the originals
    public ModelParameterGroupComplexType getCastorObject(
            TimeZone displayTimeZone) throws IOException
    {
        // setModelParameters must have been called first; otherwise this throws
        // IllegalStateException.
        Arguments.require.notNull(displayTimeZone);

        if (parameters == null)
            throw new IllegalStateException("this.parameters == null");

        ModelParameterGroupComplexType modelParameterGroupCastor =
            new ModelParameterGroupComplexType();
        modelParameterGroupCastor.setId(id);
        modelParameterGroupCastor.setName(name);
        modelParameterGroupCastor.setReadonly(readOnly);
        // TODO: if this group is modified, then some parameters might be modified
        // not necessarily all 
        // Consider implementing PiModelParameterGroup.isModified() in terms of
        // the parameters.
        // Then checkIfParametersModified is not necessary anymore here
        modelParameterGroupCastor.setModified(checkIfParametersModified());
        modelParameterGroupCastor.setDescription(description);
        modelParameterGroupCastor.setLocationId(locationId);
        modelParameterGroupCastor.setModel(model);
        // The later call decides the written flag: true when the group itself is marked modified
        // or any parameter reports isModified().
        modelParameterGroupCastor.setModified(modified || checkIfParametersModified());
        // ANY_PERIOD is written as an absent valid period, which createFromCastor reads back as
        // ANY_PERIOD.
        modelParameterGroupCastor
                .setValidPeriod(
                        validPeriod.equals(PiPeriodCondition.ANY_PERIOD) ?
                                null : validPeriod.getCastorObject());
        modelParameterGroupCastor
                .setModelParameterGroupComplexTypeChoice(
                        getModelParameterGroupChoice(displayTimeZone));

        return modelParameterGroupCastor;
    }

    /**
     * Stops at the first modified parameter; an empty parameter list gives false.
     */
    private boolean checkIfParametersModified()
    {
        for (int i=0; i<parameters.size(); ++i)
            if (parameters.get(i).isModified())
                return true;

        return false;
    }

    @Override
    public boolean equals(Object other)
    {
        // Only the id counts, so a modified copy from createCopyApplyModifications equals the
        // group it came from. The hash comparison is a quick rejection, because hashCode is the
        // id's hash.
        if (this == other)
            return true;
        if (!(other instanceof PiModelParameterGroup))
            return false;
        if (hashCode() != other.hashCode())
            return false;

        final PiModelParameterGroup castedOther = (PiModelParameterGroup) other;
        return id.equals(castedOther.id);
    }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() {
        // Name "Snow" with id "g1" gives "Snow (g1)"; a null name, or a name equal to the id,
        // gives just "g1".
        return name != null && !name.equals(id) ? name + " (" + id + ")" : id;
    }

    /**
     * Returns a group with the same identity and attributes, flagged modified and keeping this
     * group's original period. It uses the given parameters object directly and does not change
     * which group those parameters refer to. Period.ANY_TIME is recognized by reference and mapped
     * to ANY_PERIOD; any other period is wrapped in a new PiPeriodCondition as the current valid
     * period.
     */
    public final PiModelParameterGroup createCopyApplyModifications(PiModelParameters parameters, Period period)
    {
        PiPeriodCondition condition;
        if (period == Period.ANY_TIME)
            condition = PiPeriodCondition.ANY_PERIOD;
        else
            condition = new PiPeriodCondition(period);

        return new PiModelParameterGroup(id, name, description,
                readOnly, locationId, model, true, validPeriodOrig,
                condition, parameters);
    }

    /**
     * Converts each parameter in list order with its own getCastorObject, passing any IOException
     * on.
     */
    private ModelParameterGroupComplexTypeChoice getModelParameterGroupChoice(
            TimeZone displayTimeZone) throws IOException
    {
        Arguments.require.notNull(displayTimeZone);

        ModelParameterGroupComplexTypeChoice choice = new ModelParameterGroupComplexTypeChoice();

        int size = parameters.size();
        for (int i = 0; i < size; i++) {
            PiModelParameter p = parameters.get(i);
            choice.addParameter(p.getCastorObject(displayTimeZone));
        }

        return choice;
    }
}
