package nl.ixvodex.waterml.server;

import java.util.HashSet;

/**
 * Container of request information. Fields correspond to WatermMl2 query parameters.
 * 
 * @note a merge between oll parameters for GetDataAvailavility and GetObservation, some fields may not apply depending
 *       on the query.
 * @todo with no URL, it is probably better to move this to package visibility
 */
public class WaterMlRequest
{

    private RequestType requestType = null;
    /**
     * Times are epoch milliseconds. When the request sets none, both stay 0 and map to the epoch.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Sets, so a repeated id is kept once. The arrays built from them do not follow the order in
     * which ids were added.
     */
    private HashSet<String> featureIds = new HashSet<String>();
    private HashSet<String> observedProperties = new HashSet<String>();
    private String requestUrl = null;

    /**
     * @param requestType value to set
     */
    public void setRequestType(final RequestType requestType)
    {
        // Null is rejected here, but the field itself stays null until this is first called.
        if (requestType == null)
            throw new IllegalArgumentException("requestType==null");
        this.requestType = requestType;
    }

    /**
     * @return the requestType
     */
    public RequestType getRequestType()
    {
        return requestType;
    }

    /**
     * @param startTime the beginTime to set
     */
    public void setBeginTime(final long startTime)
    {
        this.startTime = startTime;
    }

    /**
     * @return the startTime
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * @param endTime the endTime to set
     */
    public void setEndTime(final long endTime)
    {
        this.endTime = endTime;
    }

    /**
     * @return the endTime
     */
    public long getEndTime()
    {
        return endTime;
    }

    public void addFeatureId(final String featureId)
    {

        if (featureId == null)
            throw new IllegalArgumentException("featureId == null");
        featureIds.add(featureId);
    }

    public String[] getFeatureIds()
    {
        // Builds a new array on each call; it is empty when no id was added.
        return featureIds.toArray(new String[featureIds.size()]);
    }

    public void addObservedProperty(final String observedProperty)
    {
        if (observedProperty == null)
            throw new IllegalArgumentException("observedProperty == null");
        observedProperties.add(observedProperty);
    }

    public String[] getObservedProperties()
    {
        return observedProperties.toArray(new String[observedProperties.size()]);
    }

    /**
     * Record request URL (base URL + request and parameters).
     * 
     * @param url The request url as recorder by the servlet
     */
    public void setRequestUrl(final String url)
    {
        requestUrl = url;
    }

    /**
     * @return The URL of this request
     */
    public String getRequestUrl()
    {
        return requestUrl;
    }
}
