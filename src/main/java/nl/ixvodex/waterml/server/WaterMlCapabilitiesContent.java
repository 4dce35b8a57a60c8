/*
 * Holds the result of a capabilities request: free-text service properties keyed by
 * WaterMlProperties, and the parameter and location id arrays that the service fills in.
 * Properties never read back as null, so a serializer can write them without checks.
 */
package nl.ixvodex.waterml.server;

import java.util.EnumMap;

import nl.ixvodex.waterml.util.WaterMlProperties;

public class WaterMlCapabilitiesContent implements WaterMlContent
{

    private EnumMap<WaterMlProperties, String> propertyMap = new EnumMap<>(WaterMlProperties.class);
    /**
     * Both arrays stay null until their setters run, and the setters keep the array passed in
     * without copying it.
     */
    private String[] parameterIds = null;
    private String[] locationIds = null;

    /* (non-Javadoc)
     * @see nl.ixvodex.waterml.server.WaterMlContent#getType()
     */
    @Override
    public RequestType getType()
    {
        return RequestType.GetCapabilities;
    }

    public String getProperty(final WaterMlProperties property)
    {
        final String prop = propertyMap.get(property);
        // Covers both an absent key and a stored null, which happens when the service puts a
        // contact field that the client configuration leaves out.
        return prop == null ? "" : prop;
    }

    public String putProperty(final WaterMlProperties property, final String value)
    {
        return propertyMap.put(property, value);
    }

    /* (non-Javadoc)
     * @see nl.ixvodex.waterml.server.WaterMlContent#getRegionName()
     */
    @Override
    public String getRegionName()
    {
        return getProperty(WaterMlProperties.REGION_NAME);
    }

    public String[] getParameterIds()
    {
        return parameterIds;
    }

    public String[] getLocationIds()
    {
        return locationIds;
    }

    public void setParameters(String[] ids)
    {
        parameterIds = ids;
    }

    public void setLocations(String[] ids)
    {
        locationIds = ids;
    }

}
