/*
 * Resolves configuration objects for callers through a DataAccessComponent, mostly by walking from
 * the data store to its Config and on to the default region config. It covers id maps, filters,
 * unit and flag conversions, client config files, workflow descriptors and what-if scenario
 * descriptors. Filter helpers recurse over sub-filter ids, resolving each id again through
 * getFilter. The two createSubSets overloads turn external ids into internal Locations and
 * Parameters, either through an IdMap or by direct lookup, and then ask TimeSeriesSets for the
 * matching subsets. The attribute helpers find the FEWS header behind a time series content and
 * flatten its parameter or location attributes into string maps. No state is held between calls.
 */
package nl.ixvodex.fews.system.data.dac.common;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.fews.openapi.Config;
import nl.ixvodex.fews.openapi.ConfigFile;
import nl.ixvodex.fews.openapi.DataStore;
import nl.ixvodex.fews.openapi.DataStoreException;
import nl.ixvodex.fews.openapi.DataStoreObjectFactory;
import nl.ixvodex.fews.openapi.ExternalId;
import nl.ixvodex.fews.openapi.ExternalIds;
import nl.ixvodex.fews.openapi.FewsTimeSeriesHeader;
import nl.ixvodex.fews.openapi.Filter;
import nl.ixvodex.fews.openapi.Filters;
import nl.ixvodex.fews.openapi.FlagConversions;
import nl.ixvodex.fews.openapi.IdMap;
import nl.ixvodex.fews.openapi.InternalIds;
import nl.ixvodex.fews.openapi.Location;
import nl.ixvodex.fews.openapi.Locations;
import nl.ixvodex.fews.openapi.Parameter;
import nl.ixvodex.fews.openapi.Parameters;
import nl.ixvodex.fews.openapi.RegionConfig;
import nl.ixvodex.fews.openapi.TimeSeriesSet;
import nl.ixvodex.fews.openapi.TimeSeriesSets;
import nl.ixvodex.fews.openapi.UnitConversions;
import nl.ixvodex.fews.openapi.WhatIfScenario;
import nl.ixvodex.fews.openapi.WhatIfScenarioDescriptor;
import nl.ixvodex.fews.openapi.WorkflowDescriptor;
import nl.ixvodex.fews.system.data.config.region.AttributeDef;
import nl.ixvodex.fews.system.data.config.region.AttributeDefs;
import nl.ixvodex.fews.system.data.config.region.Attributes;
import nl.ixvodex.fews.system.data.dac.DataAccessComponent;
import nl.ixvodex.fews.system.data.runs.TaskRunDescriptor;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesExportContent;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

public class ConfigUtils {

    /**
     * Private constructor keeps the class from being instantiated; every member is static.
     */
    private ConfigUtils() {
    }

    /**
     * A null id returns null without touching the data store; any other id is resolved among the
     * config's default id maps.
     */
    public static IdMap getIdMap(DataAccessComponent dac, String idMapId) {
        if (idMapId == null) {
            return null;
        }
        DataStore dataStore = dac.getDataStore();
        Config config = dataStore.getConfig();
        return config.getDefaultIdMap(idMapId);
    }

    /**
     * A null id selects the region's default filter and yields null when none is configured. A
     * non-null id is looked up among the default region config's filters.
     */
    public static Filter getFilter(DataAccessComponent dac, String filterId) {
        RegionConfig regionConfig = dac.getDataStore().getConfig().getDefaultRegionConfig();
        Filters filters = regionConfig.getFilters();
        if (filterId == null) {
            Filter defaultFilter = filters.getDefaultFilter();
            if (defaultFilter != null) {
                return defaultFilter;
            }
        } else {
            return filters.get(filterId);
        }
        return null;
    }

    /**
     * Depth-first search for childFilterId that starts at parentFilter itself, so asking for the
     * parent's own id returns the parent. Sub-filter ids are resolved through getFilter, which
     * looks them up in the default region config. The first match in iteration order wins, and
     * null means the id was not found in this subtree. Example: parent A has sub-filters B and C,
     * and B has D; asking for D checks A, then B, recurses into B and returns D before C is
     * visited.
     */
    public static Filter getChildFilter(DataAccessComponent dac, Filter parentFilter, String childFilterId) {
        if (parentFilter.getId().equals(childFilterId)) {
            return parentFilter;
        }
        if (!parentFilter.hasSubFilters()) {
            return null;
        }
        Iterator i = parentFilter.subFilterIterator();
        while (i.hasNext()) {
            String childId = (String)i.next();
            // The child is resolved before the id comparison, so a matching id whose filter is
            // absent from the region config returns null at this point.
            Filter childFilter = getFilter(dac, childId);
            if (childId.equals(childFilterId)) {
                return childFilter;
            }
            // Only filters that have sub-filters are searched deeper; a null result from the
            // subtree lets the loop go on to the next sibling.
            if (childFilter != null && childFilter.hasSubFilters()) {
                childFilter = getChildFilter(dac, childFilter, childFilterId);
                if (childFilter != null) {
                    return childFilter;
                }
            }
        }
        return null;
    }

    /**
     * Reads the text of a client configuration file, looked up by id among the config's default PI
     * client config files.
     */
    public static String getClientConfigFile(DataAccessComponent dac, String clientConfigFileID)
            throws DataStoreException {
        Config config = dac.getDataStore().getConfig();
        ConfigFile configFile = config.getPiClientConfigFiles().getDefaults().get(clientConfigFileID);
        return configFile.getText();
    }

    /**
     * Collects the filter's own sets first, then those of all its descendants, recursively and
     * depth-first, without removing duplicates. Example: filter A with two sets and a sub-filter B
     * with one set gives three sets, with A's two first.
     */
    public static TimeSeriesSet[] getTimeSeriesSetsForFilter(DataAccessComponent dac, Filter filter) {
        ArrayList<TimeSeriesSet> setsForFilter = new ArrayList<TimeSeriesSet>();
        TimeSeriesSets sets = filter.getTimeSeriesSets();
        for (int i = 0; i < sets.size(); i++) {
            setsForFilter.add(sets.get(i));
        }
        if (!filter.hasSubFilters()) {
            return setsForFilter.toArray(new TimeSeriesSet[setsForFilter.size()]);
        } else {
            Iterator i = filter.subFilterIterator();
            while (i.hasNext()) {
                String childId = (String)i.next();
                Filter subFilter = getFilter(dac, childId);
                // Sub-filter ids that are not present in the region config are skipped.
                if (subFilter == null) {
                    continue;
                }
                TimeSeriesSet[] filterSets = getTimeSeriesSetsForFilter(dac, subFilter);
                if (filterSets == null) {
                    continue;
                }
                setsForFilter.addAll(Arrays.asList(filterSets));
            }
            return setsForFilter.toArray(new TimeSeriesSet[setsForFilter.size()]);
        }
    }

    /**
     * Takes the config unit conversions attached to the default region's parameter groups; no id
     * is needed.
     */
    public static UnitConversions getDisplayUnits(DataAccessComponent dac) {
        return dac.getDataStore().getConfig().getDefaultRegionConfig().getParameterGroups().getConfigUnitConversions();
    }

    /**
     * Same null short-circuit as getIdMap, resolved against the config's default unit conversions.
     */
    public static UnitConversions getUnitConversions(DataAccessComponent dac, String unitConversionId) {
        if (unitConversionId == null) {
            return null;
        }
        Config config = dac.getDataStore().getConfig();
        return config.getDefaultUnitConversions(unitConversionId);
    }

    /**
     * Same null short-circuit, resolved against the config's default flag conversions.
     */
    public static FlagConversions getFlagConversions(DataAccessComponent dac, String flagConversionId) {
        if (flagConversionId == null) {
            return null;
        }
        Config config = dac.getDataStore().getConfig();
        return config.getDefaultFlagConversions(flagConversionId);
    }

    /**
     * Narrows sets to the parameters and locations named by external ids. A null or empty id array
     * means no restriction on that dimension, and when neither array is given the input sets are
     * returned unchanged. With an id map the external ids are mapped to internal objects. Without
     * one they are taken as internal ids and looked up in the default region, and unknown ids are
     * dropped.
     */
    public static TimeSeriesSets createSubSets(DataAccessComponent dac, TimeSeriesSets sets, IdMap idMap,
            String[] externalParameterIds, String[] externalLocationIds, String ensembleId, int memberIndex) {

        // Empty arrays become null here, so every later check treats empty and absent alike.
        if (externalParameterIds != null && externalParameterIds.length == 0) {
            externalParameterIds = null;
        }

        if (externalLocationIds != null && externalLocationIds.length == 0) {
            externalLocationIds = null;
        }

        DataStore dataStore = dac.getDataStore();
        Config config = dataStore.getConfig();
        DataStoreObjectFactory factory = dataStore.getObjectFactory();
        Set<Location> internalLocations = new HashSet<Location>();
        Set<Parameter> internalParameters = new HashSet<Parameter>();
        Locations allLocations = config.getDefaultRegionConfig().getLocations();
        Parameters allParameters = config.getDefaultRegionConfig().getParameters();
        if (idMap != null) {
            // Builds one external id per parameter/location combination, each carrying the
            // ensemble id and member index; the id map then yields the internal ids for each.
            ExternalIds externalIds =
                    createExternalIds(factory, externalParameterIds, externalLocationIds, ensembleId, memberIndex);
            InternalIds results = factory.createInternalIds();
            for (int i = 0; i < externalIds.size(); i++) {
                InternalIds current = factory.createInternalIds();
                ExternalId externalId = externalIds.get(i);
                idMap.toInternal(externalId, current);
                results.add(current);
            }
            // Sets remove duplicates, since several external ids can map to the same internal
            // location or parameter.
            for (int i = 0; i < results.size(); i++) {
                internalLocations.add(results.get(i).getLocation());
                internalParameters.add(results.get(i).getParameter());
            }
        } else {
            if (externalLocationIds != null) {
                for (String externalLocationId : externalLocationIds) {
                    Location location = allLocations.get(externalLocationId);
                    if (location != null) {
                        internalLocations.add(location);
                    }
                }
            }
            if (externalParameterIds != null) {
                for (String externalParameterId : externalParameterIds) {
                    Parameter parameter = allParameters.get(externalParameterId);
                    if (parameter != null) {
                        internalParameters.add(parameter);
                    }
                }
            }
        }
        // A dimension is restricted whenever ids were given for it, even if none of them resolved;
        // in that case it is restricted to an empty collection.
        Locations locations = null;
        if (externalLocationIds != null) {
            locations = factory.createLocations(internalLocations.toArray(new Location[internalLocations.size()]));
        }
        Parameters parameters = null;
        if (externalParameterIds != null) {
            parameters = factory.createParameters(internalParameters.toArray(new Parameter[internalParameters.size()]));
        }
        // A dimension without ids falls back to all locations or all parameters of the default
        // region. Example: parameter ids given and location ids null gives subsets built from the
        // resolved parameters and allLocations.
        if (locations != null && parameters != null) {
            return sets.createSubSets(parameters, locations);
        } else if (locations != null) {
            return sets.createSubSets(allParameters, locations);
        } else if (parameters != null) {
            return sets.createSubSets(parameters, allLocations);
        } else {
            return sets;
        }
    }

    /**
     * Builds the external ids to be mapped. With both arrays given it forms the cross product, so
     * 2 parameters and 3 locations give 6 ids. With only one array it creates one id per entry and
     * leaves the other dimension unset. The member index is stored as its decimal string, so 0
     * becomes "0". With both arrays null the result is empty.
     */
    private static ExternalIds createExternalIds(DataStoreObjectFactory factory, String[] externalParameterIds,
            String[] externalLocationIds, String ensembleId, int memberIndex) {
        ExternalIds externalIds = factory.createExternalIds();
        if (externalParameterIds != null && externalLocationIds != null) {
            for (String externalParameterId : externalParameterIds) {
                for (String externalLocationId : externalLocationIds) {
                    ExternalId externalId = externalIds.add();
                    externalId.setParameterId(externalParameterId);
                    externalId.setEnsembleId(ensembleId);
                    externalId.setEnsembleMemberId(String.valueOf(memberIndex));
                    externalId.setLocationId(externalLocationId);
                }
            }
        } else if (externalParameterIds == null && externalLocationIds != null) {
            for (String externalLocationId : externalLocationIds) {
                ExternalId externalId = externalIds.add();
                externalId.setLocationId(externalLocationId);
                externalId.setEnsembleId(ensembleId);
                externalId.setEnsembleMemberId(String.valueOf(memberIndex));
            }
        } else if (externalParameterIds != null) {
            for (String externalParameterId : externalParameterIds) {
                ExternalId externalId = externalIds.add();
                externalId.setParameterId(externalParameterId);
                externalId.setEnsembleId(ensembleId);
                externalId.setEnsembleMemberId(String.valueOf(memberIndex));
            }
        }
        return externalIds;
    }

    /**
     * Variant driven by time series headers: each header's parameter, location, ensemble and
     * qualifier ids form one external id. Unlike the id-array overload, parts that do not resolve
     * are dropped. If nothing resolves at all, an empty TimeSeriesSets is returned rather than the
     * input sets.
     */
    public static TimeSeriesSets createSubSets(DataAccessComponent dac, TimeSeriesSets sets, IdMap idMap,
            TimeSeriesHeader[] externalHeaders) {
        Set<Location> internalLocations = new HashSet<Location>();
        Set<Parameter> internalParameters = new HashSet<Parameter>();
        DataStore dataStore = dac.getDataStore();
        Config config = dataStore.getConfig();
        DataStoreObjectFactory dataStoreFactory = dataStore.getObjectFactory();
        Locations locations = config.getDefaultRegionConfig().getLocations();
        Parameters parameters = config.getDefaultRegionConfig().getParameters();
        if (idMap != null) {
            ExternalIds externalIds = dataStoreFactory.createExternalIds();
            InternalIds internalIds = dataStoreFactory.createInternalIds();
            for (TimeSeriesHeader header : externalHeaders) {
                ExternalId externalId = externalIds.add();
                externalId.setParameterId(header.getParameterId());
                externalId.setLocationId(header.getLocationId());
                externalId.setEnsembleId(header.getEnsembleId());
                // Qualifier ids are copied in header order, so the id map can take them into
                // account when mapping.
                for (int i = 0; i < header.getQualifierCount(); i++) {
                    externalId.addQualifierId(header.getQualifierId(i));
                }
                InternalIds currentInternals = dataStoreFactory.createInternalIds();

                idMap.toInternal(externalId, currentInternals);
                internalIds.add(currentInternals);
            }
            // A null location or parameter from the mapping is skipped, so a partly mapped header
            // still contributes the part that did map.
            for (int i = 0; i < internalIds.size(); i++) {
                Location location = internalIds.get(i).getLocation();
                if (location != null) {
                    internalLocations.add(location);
                }
                Parameter parameter = internalIds.get(i).getParameter();
                if (parameter != null) {
                    internalParameters.add(parameter);
                }
            }
        } else {
            // Without an id map, the header's ids are treated as internal ids of the default
            // region.
            for (TimeSeriesHeader header : externalHeaders) {
                Location location = locations.get(header.getLocationId());
                if (location != null) {
                    internalLocations.add(location);
                }
                Parameter parameter = parameters.get(header.getParameterId());
                if (parameter != null) {
                    internalParameters.add(parameter);
                }
            }
        }
        // A dimension with no resolved entries is left unrestricted, using all region locations or
        // parameters, as long as the other dimension resolved something.
        if (!internalLocations.isEmpty() && !internalParameters.isEmpty()) {
            Parameters subSetParameters =
                    dataStoreFactory.createParameters(internalParameters.toArray(new Parameter[internalParameters
                            .size()]));
            Locations subSetLocations =
                    dataStoreFactory.createLocations(internalLocations
                                    .toArray(new Location[internalLocations.size()]));
            return sets.createSubSets(subSetParameters, subSetLocations);
        } else if (!internalLocations.isEmpty()) {
            Locations subSetLocations =
                    dataStoreFactory.createLocations(internalLocations
                                    .toArray(new Location[internalLocations.size()]));
            return sets.createSubSets(parameters, subSetLocations);
        } else if (!internalParameters.isEmpty()) {
            Parameters subSetParameters =
                    dataStoreFactory.createParameters(internalParameters.toArray(new Parameter[internalParameters
                            .size()]));
            return sets.createSubSets(subSetParameters, locations);
        } else {
            return dataStoreFactory.createTimeSeriesSets(new TimeSeriesSet[0]);
        }
    }

    /**
     * Delegates to the object factory with the default region's locations, parameters and
     * qualifiers.
     */
    public static IdMap createOneToOneIdMap(DataAccessComponent dac) {
        DataStoreObjectFactory factory = dac.getDataStore().getObjectFactory();
        RegionConfig defaultRegionConfig = dac.getDataStore().getConfig().getDefaultRegionConfig();
        return factory.createOneToOneIdMap(defaultRegionConfig.getLocations(), defaultRegionConfig.getParameters(),
                defaultRegionConfig.getQualifiers());
    }

    /**
     * Looks the id up among the default region's workflow descriptors.
     */
    public static WorkflowDescriptor getWorkflowDescriptor(DataAccessComponent dac, String workflowId) {
        RegionConfig defaultRegionConfig = dac.getDataStore().getConfig().getDefaultRegionConfig();
        return defaultRegionConfig.getWorkflowDescriptors().get(workflowId);
    }

    /**
     * Returns the stored descriptor for scenarioId, after creating or replacing it when
     * piModuleParametersXml is given. Without XML, the stored descriptor is returned as it is, or
     * null if none exists. The scenario object is built by the DAC's object factory from the
     * description, the XML and dateFormat. It is then added when the id is new and updated
     * otherwise.
     */
    public static WhatIfScenarioDescriptor getWhatIfScenarioDescriptor(DataAccessComponent dac, String scenarioId,
            String description, String piModuleParametersXml, DateFormat dateFormat) throws DataStoreException,
            IOException {
        WhatIfScenarioDescriptor whatIfScenarioDescriptor = dac.getDataStore().getRuns().getWhatIfScenarioDescriptors()
                .get(scenarioId);
        // The scenario is only created or updated when module parameters are given
        if (piModuleParametersXml != null) {
            WhatIfScenario whatIfScenario =
                    dac.getDelftFewsObjectFactory().createWhatIfScenario(scenarioId, description, piModuleParametersXml,
                            dateFormat);
            if (whatIfScenarioDescriptor == null) {
                whatIfScenarioDescriptor =
                        dac.getDataStore().getRuns().getWhatIfScenarioDescriptors()
                                .add(scenarioId, description, whatIfScenario, true);
             } else {
                whatIfScenarioDescriptor =
                        dac.getDataStore().getRuns().getWhatIfScenarioDescriptors()
                                .update(scenarioId, description, whatIfScenario, true);
            }
        }
        return whatIfScenarioDescriptor;
    }

    /**
     * Flattens every globally defined attribute into id-to-string pairs for the given descriptor.
     * Absent values are left out: a null text, a null boolean and a NaN number all count as no
     * value. Example: a boolean true becomes "true" and a number 2.5 becomes "2.5".
     */
    private static Map<String, String> createAttributeMap(TaskRunDescriptor descriptor, Attributes attributes) {
        HashMap<String,String> attributeMap = new HashMap<String, String>();
        for (int i = 0; i < AttributeDefs.size(); i++) {
            AttributeDef attributeDef = AttributeDefs.get(i);
            String value = null;
            // Attribute types not handled by these cases keep value null and are left out of the
            // map.
            switch(attributeDef.getType()) {
                case TEXT:
                    value = attributes.getText(descriptor, attributeDef);
                    break;
                case BOOLEAN:
                    Boolean b = attributes.getBoolean(descriptor, attributeDef);
                    value = b == null ? null : Boolean.toString(b);
                    break;
                case NUMBER:
                    Double d = attributes.getNumber(descriptor, attributeDef);
                    value = Double.isNaN(d) ? null : Double.toString(d);
                    break;
           }
           if (value != null) {
               attributeMap.put(attributeDef.getId(), value);
           }
        }
        return attributeMap;
    }

    /**
     * Returns the group id of the header's parameter, or null when no FEWS header can be found for
     * the content.
     */
    public static String getParameterGroup(TimeSeriesContent timeSeriesContent) {
        FewsTimeSeriesHeader fewsTimeSeriesHeader = getFewsTimeSeriesHeader(timeSeriesContent);
        if (fewsTimeSeriesHeader != null) {
            return fewsTimeSeriesHeader.getParameter().getGroup().getId();
        } else {
            return null;
        }
    }

    /**
     * Export contents resolve the FEWS header from their own header. Other contents are used only
     * when their header already is a FEWS header, and null means neither case applies.
     */
    private static FewsTimeSeriesHeader getFewsTimeSeriesHeader(TimeSeriesContent timeSeriesContent) {
        TimeSeriesHeader timeSeriesHeader = timeSeriesContent.getTimeSeriesHeader();
        if (timeSeriesContent instanceof TimeSeriesExportContent) {
            return ((TimeSeriesExportContent)timeSeriesContent).getFewsTimeSeriesHeader(timeSeriesHeader);
         } else if (timeSeriesHeader instanceof FewsTimeSeriesHeader) {
            return (FewsTimeSeriesHeader)timeSeriesHeader;
         } else {
            return null;
         }
    }

    /**
     * Casts to the region config Parameter to reach its attributes and reads them with
     * TaskRunDescriptor.NONE. Returns an immutable empty map when no FEWS header is found.
     */
    public static Map<String, String> getParameterAttributes(TimeSeriesContent timeSeriesContent) {
        FewsTimeSeriesHeader fewsTimeSeriesHeader = getFewsTimeSeriesHeader(timeSeriesContent);
        if (fewsTimeSeriesHeader != null) {
            Parameter parameter = fewsTimeSeriesHeader.getParameter();
            Attributes attributes = ((nl.ixvodex.fews.system.data.config.region.Parameter)parameter).getAttributes();
            return createAttributeMap(TaskRunDescriptor.NONE, attributes);
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Location attributes are read for the current system time, so repeated calls can give
     * different maps.
     */
    public static Map<String, String> getLocationAttributes(TimeSeriesContent timeSeriesContent) {
        FewsTimeSeriesHeader fewsTimeSeriesHeader = getFewsTimeSeriesHeader(timeSeriesContent);
        if (fewsTimeSeriesHeader != null) {
            Location location = fewsTimeSeriesHeader.getLocation();
            Attributes attributes = ((nl.ixvodex.fews.system.data.config.region.Location)location).getAttributes(System.currentTimeMillis());
            return createAttributeMap(TaskRunDescriptor.NONE, attributes);
        } else {
            return Collections.emptyMap();
        }
    }
}
