/*
 * Wraps the time series export content of an observation request with the region name and the
 * requested period; the service sets both after construction, before the content goes to a
 * serializer.
 */
package nl.ixvodex.waterml.server;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.timeseries.TimeSeriesContent;

public class WaterMlObservationsContent implements WaterMlContent
{

    /**
     * Kept only if setRegionName is never called; passing null replaces it.
     */
    private String regionName = "unknown";
    private final TimeSeriesContent timeSeriesContent;
    /**
     * Null until setRequestPeriod runs.
     */
    private Period requestPeriod;

    public WaterMlObservationsContent(TimeSeriesContent timeSeriesContent)
    {
        this.timeSeriesContent = timeSeriesContent;
    }

    public void setRegionName(String regionName)
    {
        this.regionName = regionName;
    }

    /* (non-Javadoc)
     * @see nl.ixvodex.waterml.server.WaterMlContent#getType()
     */
    @Override
    public RequestType getType()
    {
        return RequestType.GetObservation;
    }

    /* (non-Javadoc)
     * @see nl.ixvodex.waterml.server.WaterMlContent#getRegionName()
     */
    @Override
    public String getRegionName()
    {
        return regionName;
    }

    public TimeSeriesContent getTimeSeriesContent()
    {
        return timeSeriesContent;
    }

    public void setRequestPeriod(final Period requestPeriod)
    {
        this.requestPeriod = requestPeriod;
    }

    public Period getRequestPeriod()
    {
        return requestPeriod;
    }

}
