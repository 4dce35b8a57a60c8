package nl.ixvodex.waterml.server;

import nl.ixvodex.fews.pi.PiLocations;

/**
 * GetFeature result: the locations of the series found through the configured filter, with the
 * region name.
 */
public class WaterMlFeaturesContent implements WaterMlContent
{
    private String regionName = null;
    private PiLocations locations = null;

    @Override
    public RequestType getType()
    {
        return RequestType.GetFeature;
    }

    @Override
    public String getRegionName()
    {
        return regionName;
    }

    public void setRegionName(String regionName)
    {
        this.regionName = regionName;
    }

    public PiLocations getLocations()
    {
        return locations;
    }

    public void setLocations(PiLocations locations)
    {
        this.locations = locations;
    }
}
