package nl.ixvodex.waterml.server;

/**
 * Request kinds the servlet dispatches on; WaterMlService.getContent serves GetCapabilities,
 * GetObservation and GetFeature only.
 */
public enum RequestType
{
    /** Request to get the capabilities of the service */
    GetCapabilities,
    /** Request to get observations for locations, parameters and a time period */
    GetObservation,
    /** Request to get the list of locations */
    GetFeature,
    /** Request to get ranges for parameters, locations. */
    GetDataAvailability,
    /** Request to get parameter description */
    DescribeSensor
}
