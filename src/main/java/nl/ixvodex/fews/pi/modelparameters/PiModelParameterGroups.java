/*
 * Holds the model parameter groups of one PI model parameters element with its version, and offers
 * lookups of groups and parameters by id or name. When built from Castor, all groups are read
 * first and then collapsed, so an unmodified group is replaced by a modified group with the same
 * id and matching name. Modified groups without such a partner are left out. Every getter, lookup
 * and getCastorObject works on that collapsed list, and groups appended with add are not
 * collapsed. Name matches ignore letter case, while group id matches are exact.
 */
package nl.ixvodex.fews.pi.modelparameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.ModelParametersComplexType;
import nl.ixvodex.fews.castor.pi.types.VersionString;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CompoundKey;

/*
 * Wraps the list of model parameter groups.
 */
public class PiModelParameterGroups {
    public static final Clasz<PiModelParameterGroups> clasz = Clasz
            .get(PiModelParameterGroups.class);

    /**
     * Written back unchanged by getCastorObject.
     */
    private final VersionString version;
    /** For every unmodified group, the matching modified group if there is one, otherwise the group itself */
    private List<PiModelParameterGroup> modifiedOrDefaultList = new ArrayList<PiModelParameterGroup>();

    /**
     * Starts with an empty list; groups are appended through add.
     */
    public PiModelParameterGroups(VersionString version) {
        Arguments.require.notNull(version);

        this.version = version;
    }

    public PiModelParameterGroups(ModelParametersComplexType modelParametersCastor, 
            TimeZone displayTimeZone, String syncLevel)
        throws IOException
    {
        Arguments.require.notNull(modelParametersCastor).notNull(displayTimeZone).notNull(syncLevel);
        version = modelParametersCastor.getVersion();

        final ArrayList<PiModelParameterGroup> list = new ArrayList<PiModelParameterGroup>();

        // Groups are converted in document order, and an exception from any group stops
        // construction.
        for (int i=0; i<modelParametersCastor.getGroupCount(); ++i)
            list.add(PiModelParameterGroup.createFromCastor(
                    modelParametersCastor.getGroup(i), displayTimeZone,
                    syncLevel));
        modifiedOrDefaultList = getModifiedOrDefaultParameterGroups(list);
    }

    public String getVersion() { return version.toString(); }

    public int size() { return modifiedOrDefaultList.size(); }

    public PiModelParameterGroup get(int i)
    {
        Arguments.require.validListIndex(modifiedOrDefaultList.size(), i);
        return modifiedOrDefaultList.get(i);
    }

    public PiModelParameterGroup[] toArray()
        { return PiModelParameterGroup.clasz.newArrayFrom(modifiedOrDefaultList); }

    /**
     * Appends without collapsing, so adding a group whose id is already present leaves both in the
     * list.
     */
    public void add(PiModelParameterGroup group) {
        Arguments.require.notNull(group);

        modifiedOrDefaultList.add(group);
    }

    /**
     * Writes the version, then each group in list order; each group checks the time zone and needs
     * its parameters set.
     */
    public ModelParametersComplexType getCastorObject(TimeZone displayTimeZone) throws IOException
    {
        ModelParametersComplexType modelParametersCastor =
            new ModelParametersComplexType();
        modelParametersCastor.setVersion(version);
        
        for (int i=0, size = modifiedOrDefaultList.size(); i<size; ++i)
            modelParametersCastor.addGroup(
                    modifiedOrDefaultList.get(i)
                    .getCastorObject(displayTimeZone));
        
        return modelParametersCastor;
    }

    /** Return null if no parameter found */
    public PiModelParameter getParameter(String groupId, String propertyName)
    {
        // Matches the group id exactly and the parameter name ignoring case, returning the first
        // hit in list order. Every group with a matching id must have its parameters set, since
        // getParameters() returns null otherwise.
        for (PiModelParameterGroup gr : modifiedOrDefaultList)
            if (gr.getId().equals(groupId))
                for (PiModelParameter p : gr.getParameters().toList())
                    if (p.getName().equalsIgnoreCase(propertyName))
                        return p;

        return null;
    }

    /** Get first set of properties based on the parameter group name. Returns null if none exists */
    public PiModelParameter getParameterByGroupName(String groupName, String propertyName)
    {
        // Same as getParameter but matches the group name ignoring case; groups without a name are
        // skipped.
        for (PiModelParameterGroup groups : modifiedOrDefaultList)
            if (groups.getName() != null && groups.getName().equalsIgnoreCase(groupName)) {
                for (PiModelParameter p : groups.getParameters().toList())
                    if (p.getName().equalsIgnoreCase(propertyName))
                        return p;
            }

        return null;
    }

    /** Get the parametergroup with the given id, returns null if none exists */
    public PiModelParameterGroup getParameterGroup(String groupId)
    {
        for (PiModelParameterGroup groups : modifiedOrDefaultList)
            if (groups.getId().equals(groupId)) return groups;

        return null;
    }

    /** Get the first parameter group with the given name, returns null if none exists */
    public PiModelParameterGroup getParameterGroupByName(String parameterGroupName)
    {
        for (PiModelParameterGroup groups : modifiedOrDefaultList)
            if (groups.getName() != null && groups.getName().equalsIgnoreCase(parameterGroupName)) return groups;

        return null;
    }

    /** 
     * Get list of all parameter groups with the given name */
    public List<PiModelParameterGroup> getAllParameterGroupsByName(String parameterGroupName)
    {
        return getModifiedOrDefaultParameterGroupsByName(parameterGroupName);
    }

    private List<PiModelParameterGroup> getModifiedOrDefaultParameterGroupsByName(String parameterGroupName)
    {
        final List<PiModelParameterGroup> list = new ArrayList<PiModelParameterGroup>();
        for (PiModelParameterGroup gr : modifiedOrDefaultList)
            if (gr.getName() != null && gr.getName().equalsIgnoreCase(parameterGroupName))
                list.add(gr);

        return list;
    }

    /**
     * For each unmodified group in order, adds the first modified group that matches it, or the
     * group itself. Given [A(g1, unmodified, "X"), B(g1, modified, "X"), C(g2, unmodified)], the
     * result is [B, C]. If B were named "Y", the result would be [A, C], with B dropped.
     */
    private List<PiModelParameterGroup> getModifiedOrDefaultParameterGroups(ArrayList<PiModelParameterGroup> mpGroups) {
        final List<PiModelParameterGroup> list = new ArrayList<PiModelParameterGroup>();
        
        for ( final PiModelParameterGroup outerMpg :  mpGroups) { // outer (all groups)
            PiModelParameterGroup modified = null;
            for ( final PiModelParameterGroup innerMpg : mpGroups) { // inner (Find if there's a modified group)
                if ( (outerMpg.getId().equals(innerMpg.getId())) && // same ID
                    (innerMpg.isModified()) && // modified
                    (outerMpg.getName() == null || outerMpg.getName().equals(innerMpg.getName()))) // If the outer name is not set we still have a match, otherwise names must match
                { 
                    modified = innerMpg;
                    break;
                }
            }
            
            // Modified groups enter only as replacements, so two unmodified g1 groups matching the
            // same modified group put that group in the list twice.
            if (!outerMpg.isModified()) {
                if (modified != null)
                    list.add(modified);
                else
                    list.add(outerMpg);
            }
        }
        
        return list;
    }

    /**
     * Looks up by the pair (propertyName, group id), the same pair a PiModelParameter uses as its
     * key, so propertyName is compared with the parameter id, not the name as in getParameter.
     * Returns the first match in group order, or null when none matches, and each group must have
     * its parameters set.
     */
    private PiModelParameter getFirstOccurrence(String propertyName, boolean skipCasing)
    {
        PiModelParameter modelParameter = null;
        for (int i = 0, size = modifiedOrDefaultList.size(); i < size; i++) {
            PiModelParameterGroup mpg = modifiedOrDefaultList.get(i);
            CompoundKey<String, String> key = new CompoundKey<String, String>(propertyName, mpg.getId());
            if (skipCasing) {
                modelParameter = mpg.getParameters().getIgnoreCase(key);
                if (modelParameter != null)
                    return modelParameter;
            }
            else {
                modelParameter = mpg.getParameters().get(key);
                if (modelParameter != null)
                    return modelParameter;
            }
        }
        return modelParameter;
    }

    public PiModelParameter getFirstOccurrence(String propertyName)
    {
        return getFirstOccurrence(propertyName, false);
    }

    public PiModelParameter getFirstOccurrenceIgnoreCase(String propertyName)
    {
        return getFirstOccurrence(propertyName, true);
    }
}
