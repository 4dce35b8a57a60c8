/*
 * Answers parsed requests from the data access component. getContent dispatches on the request
 * type, and each handler first calls loadClientConfigFile, which overwrites the instance fields
 * (time zone, date format, unit and datum flags, contact details, filter id, PI version) that the
 * rest of the handler reads. Capabilities and features resolve the configured filter to time
 * series sets and ask the data store object factory for PI parameter and location ids or locations
 * XML. Observations narrow those sets to the requested locations and parameters, then export them
 * for the requested period through a time series view.
 */
package nl.ixvodex.waterml.server;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletContext;

import nl.ixvodex.fews.openapi.DataStore;
import nl.ixvodex.fews.openapi.DataStoreObjectFactory;
import nl.ixvodex.fews.openapi.FewsTimeSeriesHeaders;
import nl.ixvodex.fews.openapi.Filter;
import nl.ixvodex.fews.openapi.FlagConversions;
import nl.ixvodex.fews.openapi.IdMap;
import nl.ixvodex.fews.openapi.TimeSeriesSet;
import nl.ixvodex.fews.openapi.TimeSeriesSets;
import nl.ixvodex.fews.openapi.TimeSeriesView;
import nl.ixvodex.fews.openapi.UnitConversions;
import nl.ixvodex.fews.system.data.dac.DataAccessComponent;
import nl.ixvodex.fews.system.data.dac.common.ConfigUtils;
import nl.ixvodex.fews.system.data.dac.server.DacService;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.waterml.util.WaterMlProperties;
import nl.ixvodex.waterml.util.XmlUtils;

import org.apache.log4j.Logger;

public class WaterMlService
{

    /**
     * The contact and region fields are reassigned on every request from the client configuration,
     * and a key missing there sets them back to null.
     */
    private String owner = null;
    private String regionName = null;
    private String website = null;
    private String address = null;
    private String city = null;
    private String contact = null;
    private String country = null;
    private String email = null;
    private String postalCode = null;
    private String clientId = null;
    private String filterId = null;
    /**
     * Both flags hold these values only until the first configuration load, which assigns them
     * again with the same defaults.
     */
    private boolean convertDatum = false;
    private boolean useDisplayUnits = true;

    private static final Logger logger = Logger.getLogger(WaterMlService.class.getSimpleName());

    private String clientConfigFileID = null;
    /**
     * Both are null until loadClientConfigFile has run, so anything that formats times has to come
     * after that call, as in getObservations.
     */
    private TimeZone timeZone = null;
    private FastDateFormat dateFormat = null;
    /**
     * Reset on every load, with the same text as the default when the key is absent.
     */
    private String piVersion = "1.13";
    private final DacService dacService = new DacService();

    /**
     * Initialises the data access service and reads the client configuration file id from the servlet context.
     *
     * @param servletContext we need to know what we were started with
     */
    protected void init(final ServletContext servletContext)
    {
        // The servlet calls this once from its own init, so the data access service is set up
        // before any request reaches a handler.
        dacService.init(servletContext);
        // Without this init parameter no client configuration is fetched, and every setting takes
        // its default in loadClientConfigFile.
        clientConfigFileID = servletContext.getInitParameter("clientConfigFileId");
        if (clientConfigFileID != null)
            logger.info("FewsPiService.Info: Using client configuration file " + clientConfigFileID);
    }

    /**
     * Rebuilds all settings from the client configuration on each call and returns the properties,
     * which the callers then read for id map, filter and conversion keys.
     */
    private Properties loadClientConfigFile(DataAccessComponent dac)
    {
        final Properties properties = new Properties();
        // Any failure while fetching or parsing is only logged, leaving the properties empty or
        // partly loaded, so the defaults below still apply.
        if (clientConfigFileID != null)
            try {
                final String clientConfigFile = ConfigUtils.getClientConfigFile(dac, clientConfigFileID);
                // A missing configuration file leaves the properties empty rather than failing.
                if (clientConfigFile != null) {
                    final StringReader sr = new StringReader(clientConfigFile);
                    properties.load(sr);
                    sr.close();
                }
            } catch (final Exception e) {
                logger.error("FewsPiService.Error: Error retrieving client configuration: " + e.getMessage());
            }

        /* Reload from file */
        final String timeZoneName = properties.getProperty(WaterMlProperties.TIME_ZONE.toString(),
                TimeZone.getDefault().getID());
        // Trimmed so trailing spaces in the value do not spoil the id; an id that TimeZone does
        // not recognise yields GMT.
        timeZone = TimeZone.getTimeZone(timeZoneName.trim());

        final String pattern = properties.getProperty(WaterMlProperties.DATE_FORMAT.toString(),
                "yyyy/MM/dd HH:mm:ss");
        dateFormat = FastDateFormat.getInstance(pattern, timeZone, Locale.US, dateFormat);

        // Boolean.valueOf gives true only for the text true, in any case, so a value such as yes
        // turns the option off.
        convertDatum = Boolean.valueOf(properties.getProperty(WaterMlProperties.CONVERT_DATUM.toString(), "false"));
        useDisplayUnits = Boolean.valueOf(properties.getProperty(WaterMlProperties.DISPLAY_UNITS.toString(), "true"));

        // Each key that is absent stores null, replacing whatever an earlier request loaded.
        owner = properties.getProperty(WaterMlProperties.OWNDER.toString(), null);
        regionName = properties.getProperty(WaterMlProperties.REGION_NAME.toString(), null);
        website = properties.getProperty(WaterMlProperties.WEBSITE.toString(), null);
        address = properties.getProperty(WaterMlProperties.ADDRESS.toString(), null);
        city = properties.getProperty(WaterMlProperties.CITY.toString(), null);
        contact = properties.getProperty(WaterMlProperties.CONTACT.toString(), null);
        country = properties.getProperty(WaterMlProperties.COUNTRY.toString(), null);
        email = properties.getProperty(WaterMlProperties.EMAIL.toString(), null);
        postalCode = properties.getProperty(WaterMlProperties.POSTALCODE.toString(), null);
        filterId = properties.getProperty(WaterMlProperties.FILTER_ID.toString(), null);
        piVersion = properties.getProperty(WaterMlProperties.PI_VERSION.toString(), "1.13");

        return properties;
    }

    /**
     * @param requestContent the parsed request
     * @return content for the request type of the request
     */
    public WaterMlContent getContent(final WaterMlRequest requestContent) throws Exception
    {
        // GetDataAvailability and DescribeSensor reach the exception below; a request whose type
        // was never set also gets there, and the toString call then throws NullPointerException.
        if (requestContent.getRequestType() == RequestType.GetCapabilities)
            return getCapabilities(requestContent);
        if (requestContent.getRequestType() == RequestType.GetObservation)
            return getObservations(requestContent);
        if (requestContent.getRequestType() == RequestType.GetFeature)
            return getFeatures();
        throw new UnsupportedOperationException("Unsupported request type "
                + requestContent.getRequestType().toString());
    }

    /**
     * Fetches content for GetCapabilities request
     * 
     * @param requestContent WaterMlRequest with the GetCapabilities request and possible parameters
     * @return WaterMlContent derived from the GetCapabilities query
     */
    private WaterMlContent getCapabilities(WaterMlRequest requestContent) throws Exception
    {
        // The configuration is loaded first because filterId, piVersion and the contact fields
        // used below are only current after it.
        DataAccessComponent dac = dacService.getDataAccessComponent();
        final Properties properties = loadClientConfigFile(dac);

        final DataStore dataStore = dac.getDataStore();
        final DataStoreObjectFactory dataStoreObjectFactory = dataStore.getObjectFactory();

        logger.debug(String.format("FewsPiService.Debug: GetParameters"
                + " for clientId %s, filterId %s and piVerions %s", String.valueOf(clientId), String.valueOf(filterId),
                String.valueOf(piVersion)));

        TimeSeriesSets timeSeriesSets = null;
        // getFilter throws instead of returning null, so a missing filter surfaces as its
        // exception, while a filter with no sets is reported just below.
        Filter filter = getFilter(dac, filterId, properties);
        if (filter != null) {
            final TimeSeriesSet[] timeSeriesSetArr = ConfigUtils.getTimeSeriesSetsForFilter(dac, filter);
            timeSeriesSets = dataStoreObjectFactory.createTimeSeriesSets(timeSeriesSetArr);
        }
        // An empty result is raised as an exception, which the servlet turns into a 500 response.
        if (timeSeriesSets == null || timeSeriesSets.size() == 0) {
            String msg = "FewsPiService.Warn:  No timeseries sets retrieved for filterId " + filterId;
            logger.warn(msg);
            throw new Exception(msg);
        }

        final String exportIdMapId = properties.getProperty(WaterMlProperties.EXPORT_IDMAP_ID.toString(), null);
        // Unlike the observation export, no one-to-one fallback is made here, so whatever getIdMap
        // returns for an absent id is passed on.
        final IdMap exportIdMap = ConfigUtils.getIdMap(dac, exportIdMapId);

        WaterMlCapabilitiesContent wmContent = new WaterMlCapabilitiesContent();
        // Null values are stored as given; the content reads them back as empty strings.
        wmContent.putProperty(WaterMlProperties.OWNDER, owner);
        wmContent.putProperty(WaterMlProperties.REGION_NAME, regionName);
        wmContent.putProperty(WaterMlProperties.WEBSITE, website);
        wmContent.putProperty(WaterMlProperties.ADDRESS, address);
        wmContent.putProperty(WaterMlProperties.CITY, city);
        wmContent.putProperty(WaterMlProperties.CONTACT, contact);
        wmContent.putProperty(WaterMlProperties.COUNTRY, country);
        wmContent.putProperty(WaterMlProperties.EMAIL, email);
        wmContent.putProperty(WaterMlProperties.POSTALCODE, postalCode);
        wmContent.putProperty(WaterMlProperties.WEBSITE, website);
        // The servlet records this as the base request URL followed by ?request=.
        wmContent.putProperty(WaterMlProperties.URL, requestContent.getRequestUrl());

        // Each failure is rethrown as a plain Exception that carries only the message, so the
        // cause and its stack trace are dropped.
        try {
            final String[] piTimeSeriesParameterIds = dataStoreObjectFactory.getPiTimeSeriesParameterIds(
                    timeSeriesSets, exportIdMap, piVersion);
            wmContent.setParameters(piTimeSeriesParameterIds);
        } catch (Exception e) {
            String msg = "FewsPiService.Error: Error thrown while generating PI TimeSeriesParameters: "
                    + e.getMessage();
            logger.error(msg);
            throw new Exception(msg);
        }
        try {
            final String[] locationIds = dataStoreObjectFactory.getPiLocationIds(
                    timeSeriesSets, exportIdMap, piVersion);
            wmContent.setLocations(locationIds);
        } catch (Exception e) {
            String msg = "FewsPiService.Error: Error thrown while generating PI Locations: "
                    + e.getMessage();
            logger.error(msg);
            throw new Exception(msg);
        }
        return wmContent;
    }

    /**
     * Method for obtaining WaterMlContent object from DAC for GetObservation.
     *
     * @param requestContent
     *            provides the requested locations, parameters and time period.
     * @return WaterMlObservationsContent wrapping the time series export content.
     * @throws Exception
     *             if no time series content could be retrieved.
     */
    private WaterMlContent getObservations(final WaterMlRequest requestContent) throws Exception
    {
        DataAccessComponent dac = dacService.getDataAccessComponent();

        final Properties properties = loadClientConfigFile(dac);

        // Normalised after the load, because loadClientConfigFile reassigns piVersion on every
        // call.
        piVersion = TextUtils.trimToNull(piVersion);

        // Both arrays come from HashSets, so ids are unique and in no fixed order.
        final String[] locationIds = requestContent.getFeatureIds();
        final String[] parameterIds = requestContent.getObservedProperties();

        // Epoch milliseconds as set by the parser, or zero when the parser set nothing.
        final long startTime = requestContent.getStartTime();
        final long endTime = requestContent.getEndTime();
        // The same instant serves as time zero in the log line and as the system time of the time
        // series view.
        final Date timeZero = new Date(System.currentTimeMillis());

        logger.debug(String.format("WaterMl2.Debug:" + " GetTimeSeriesForFilter for clientId %s,"
                + " startTime %s, timeZero %s, endTime %s, filterId %s," + "locationsIds %s, parameterIds %s,"
                + " convertDatum %s, useDisplayUnits %s and piVerions %s", String.valueOf(clientId),
                dateFormat.format(startTime), dateFormat.format(timeZero), dateFormat.format(endTime),
                String.valueOf(filterId), Arrays.toString(locationIds), Arrays.toString(parameterIds),
                Boolean.toString(convertDatum), Boolean.toString(useDisplayUnits), String.valueOf(piVersion)));

        final Date startDate = new Date(startTime);
        final Date endDate = new Date(endTime);
        final TimeSeriesContent timeSeriesContent = getTimeSeriesExportContent(dac, startDate, timeZero, endDate,
                filterId, locationIds, parameterIds, convertDatum, useDisplayUnits, properties);
        // Null comes back only when the filter yields no sets; an empty selection throws inside
        // the export method instead.
        if (timeSeriesContent == null) {
            final String msg = "FewsPiService.Warn: No timeseries content retrieved for query 'getTimeSeriesForFilter'"
                    + " with filterId: " + filterId;
            logger.warn(msg);
            throw new Exception(msg);
        }
        final WaterMlObservationsContent content = new WaterMlObservationsContent(timeSeriesContent);
        // May set null when the configuration has no region name, replacing the content's default.
        content.setRegionName(regionName);
        // Built from the same dates that bound the export, so the serializer sees the period that
        // was queried.
        content.setRequestPeriod(new Period(startDate, endDate));
        return content;
    }

    /**
     * Calls DataStore to get PI locations XML and returns WaterMlFeaturesContent.
     *
     * @throws Exception
     *             if no time series sets are found or the locations could not be generated.
     */
    private WaterMlContent getFeatures() throws Exception
    {
        final WaterMlFeaturesContent content = new WaterMlFeaturesContent();
        DataAccessComponent dac = dacService.getDataAccessComponent();
        // Loaded before reading filterId, piVersion and regionName, which the load reassigns.
        final Properties properties = loadClientConfigFile(dac);

        final DataStore dataStore = dac.getDataStore();
        final DataStoreObjectFactory dataStoreObjectFactory = dataStore.getObjectFactory();

        logger.debug(String.format("FewsPiService.Debug: GetParameters"
                + " for clientId %s, filterId %s and piVerions %s", String.valueOf(clientId), String.valueOf(filterId),
                String.valueOf(piVersion)));

        TimeSeriesSets timeSeriesSets = null;
        Filter filter = getFilter(dac, filterId, properties);
        if (filter != null) {
            final TimeSeriesSet[] timeSeriesSetArr = ConfigUtils.getTimeSeriesSetsForFilter(dac, filter);
            timeSeriesSets = dataStoreObjectFactory.createTimeSeriesSets(timeSeriesSetArr);
        }
        if (timeSeriesSets == null || timeSeriesSets.size() == 0) {
            String msg = "FewsPiService.Warn:  No timeseries sets retrieved for filterId " + filterId;
            logger.warn(msg);
            throw new Exception(msg);
        }

        final String exportIdMapId = properties.getProperty(WaterMlProperties.EXPORT_IDMAP_ID.toString(), null);
        final IdMap exportIdMap = ConfigUtils.getIdMap(dac, exportIdMapId);

        String xmlContent = null;
        try {
            xmlContent = dataStoreObjectFactory.getPiLocationsXml(
                    timeSeriesSets, exportIdMap, piVersion);
            // The region name is set only after the locations parse; on any failure the content is
            // discarded, because the exception is rethrown.
            content.setLocations(XmlUtils.parseLocations(xmlContent));
            content.setRegionName(regionName);
        } catch (Exception e) {
            String msg = "FewsPiService.Error: Error thrown while generating PI Locations: "
                    + e.getMessage();
            logger.error(msg);
            throw new Exception(msg);
        }
        return content;
    }

    /**
     * Looks up the parent filter named by the FILTER_ID property and, when filterId is not null,
     * descends to that child. Either lookup failing logs and throws, so the method never returns
     * null.
     */
    private static Filter getFilter(DataAccessComponent dac, final String filterId, final Properties properties)
            throws Exception
    {
        final String defaultFilterId = properties.getProperty(WaterMlProperties.FILTER_ID.toString(), null);
        Filter filter = ConfigUtils.getFilter(dac, defaultFilterId);
        if (filter == null) {
            final String msg = "FewsPiService.Error: Could not find default filter for configured id: "
                    + defaultFilterId;
            logger.error(msg);
            throw new Exception(msg);
        }
        if (filterId != null) {
            filter = ConfigUtils.getChildFilter(dac, filter, filterId);
            if (filter == null) {
                final String msg = String.format("FewsPiService.Error: Could not find child filter %s"
                        + " in parent filter %s", filterId, defaultFilterId);
                logger.error(msg);
                throw new Exception(msg);
            }
        }
        return filter;
    }

    /**
     * Narrows the filter's time series sets to the requested parameters and locations through the
     * import id map, builds a view pinned to the request period, and exports it with the export id
     * map, flag and unit conversions and missing value settings. Returns null when the filter has
     * no sets and throws when the selection matches none.
     */
    private TimeSeriesContent getTimeSeriesExportContent(DataAccessComponent dac, final Date startTime,
            final Date timeZero, final Date endTime, final String filterId, final String[] locationIds,
            final String[] parameterIds, final boolean convertDatum, final boolean useDisplayUnits,
            final Properties properties) throws Exception
    {

        final DataStore dataStore = dac.getDataStore();
        final DataStoreObjectFactory dataStoreObjectFactory = dataStore.getObjectFactory();

        TimeSeriesSets timeSeriesSets = null;
        Filter filter = getFilter(dac, filterId, properties);
        if (filter != null) {
            final TimeSeriesSet[] timeSeriesSetArr = ConfigUtils.getTimeSeriesSetsForFilter(dac, filter);
            timeSeriesSets = dataStoreObjectFactory.createTimeSeriesSets(timeSeriesSetArr);
        }
        // Returns null here rather than throwing; getObservations turns the null into its own
        // exception.
        if (timeSeriesSets == null || timeSeriesSets.size() == 0) {
            logger.warn(dac.getRegionId() + ": No timeseries sets retrieved for filterId "
                    + filterId);
            return null;
        }

        final String importIdMapId = properties.getProperty(WaterMlProperties.IMPORT_IDMAP_ID.toString(), null);
        IdMap importIdMap = ConfigUtils.getIdMap(dac, importIdMapId);
        // Falls back to a one-to-one map, as is done for the export map below.
        if (importIdMap == null)
            importIdMap = ConfigUtils.createOneToOneIdMap(dac);

        TimeSeriesSets subSets = ConfigUtils.createSubSets(dac, timeSeriesSets, importIdMap, parameterIds,
                locationIds, null, -1);
        // A selection that matches nothing is an error, and the message lists the requested ids so
        // the caller can see which were asked for.
        if (subSets == null || subSets.size() == 0) {
            final String msg = String.format("FewsPiService.Warn: No timeseries sets retrieved for current"
                    + " selection: locations=%s, parameters=%s!", Arrays.toString(locationIds),
                    Arrays.toString(parameterIds));
            logger.warn(msg);
            throw new Exception(msg);
        }

        final String exportIdMapId = properties.getProperty(WaterMlProperties.EXPORT_IDMAP_ID.toString(), null);
        final String exportFlagConversionId = properties
                .getProperty(WaterMlProperties.EXPORT_FLAGCONVERSION_ID.toString(), null);
        final String exportUnitConversionId = properties.getProperty(
                WaterMlProperties.EXPORT_UNITCONVERSION_ID.toString(), null);
        final String missingValueText = properties.getProperty(WaterMlProperties.MISSING_VALUE.toString(), "-999");
        final String omitMissingText = properties.getProperty(WaterMlProperties.OMIT_MISSING_VALUES.toString(), "true");
        // Defaults are -999 and omission on. Float.parseFloat throws NumberFormatException on
        // non-numeric text, which leaves this method uncaught, while any text other than true, in
        // any case, turns omission off.
        final float missingValue = Float.parseFloat(missingValueText);
        final boolean omitMissing = Boolean.parseBoolean(omitMissingText);
        IdMap exportIdMap = ConfigUtils.getIdMap(dac, exportIdMapId);
        // When the export idmap is null, use a one-to-one map.
        if (exportIdMap == null) {
            exportIdMap = ConfigUtils.createOneToOneIdMap(dac);
        }
        FlagConversions flagConversions = ConfigUtils.getFlagConversions(dac, exportFlagConversionId);
        UnitConversions unitConversions = ConfigUtils.getUnitConversions(dac, exportUnitConversionId);

        final Period requestPeriod = new Period(startTime, endTime);

        try {
            // A null timeZero falls back to the current time.
            final long systemTime = timeZero != null ? timeZero.getTime() : System.currentTimeMillis();
            final TimeSeriesView timeSeriesView = dataStore.createTimeSeriesView(systemTime);
            // Both calls pin the view to the requested period, and thresholds are made visible for
            // the export.
            timeSeriesView.setOverrulingViewPeriod(requestPeriod);
            timeSeriesView.setOverruleViewPeriodAlways(true);
            timeSeriesView.setThresholdsVisible(true);
            final FewsTimeSeriesHeaders fewsTimeSeriesHeaders = timeSeriesView.createTimeSeriesHeaders(subSets);

            // content creation
            if (unitConversions != null) {
                return dataStoreObjectFactory.createTimeSeriesExportContent(timeSeriesView, fewsTimeSeriesHeaders,
                        timeZone, flagConversions, unitConversions, exportIdMap, missingValue, convertDatum,
                        omitMissing);
            } else {
                return dataStoreObjectFactory.createTimeSeriesExportContent(timeSeriesView, fewsTimeSeriesHeaders,
                        timeZone, flagConversions, useDisplayUnits, exportIdMap, missingValue, convertDatum,
                        omitMissing);
            }
        } catch (Exception e) {
            // As elsewhere, only the message survives the rethrow.
            String msg = "FewsPiService.Error: Error thrown while creating timeseries export content: "
                    + e.getMessage();
            logger.error(msg);
            throw new Exception(msg);
        }
    }
}
