package nl.ixvodex.waterml.server;

/**
 * Result of one request, handed from the service to the serializer that matches getType.
 */
public interface WaterMlContent
{
    /** exchanges content between class producing the content, the server and the serializer.
     */

    /**
     * @return {@link RequestType} of the content
     */
    RequestType getType();

    /**
     * @return name of the region for which the content was fetched
     */
    String getRegionName();

}
