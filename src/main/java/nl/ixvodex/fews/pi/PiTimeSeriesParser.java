/*
 * Reads a PI time series XML document with StAX, one series at a time, and hands it to a content
 * handler. parse reads the root element and the optional time zone, then loops over parseSeries.
 * Each series reads its header into one reused PiTimeSeriesHeader, then all its events.
 * detectHeaderElement maps each header tag to a HeaderElement and checks order, repeats,
 * attributes and skipped required elements. parseHeaderElement stores the content either straight
 * in the header or in fields that are combined once the header closes. initHeader resets those
 * fields for every series. parseEvent reads the missing value fields and the date format to
 * convert each event.
 */
package nl.ixvodex.fews.pi;

import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.fews.castor.pi.TimeStepComplexType;
import nl.ixvodex.fews.castor.pi.types.TimeStepUnitEnumStringType;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.PointGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.ParameterType;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Parses a PI time series document (root TimeSeries, namespace http://www.ixvodex.nl/fews/PI) and
 * passes every series to the content handler: one setNewTimeSeriesHeader per series, then one
 * applyCurrentFields per event. The header elements must come in the order of {@link HeaderElement}.
 * <pre>
 * &lt;TimeSeries version="1.2"&gt;
 *   &lt;timeZone&gt;1.0&lt;/timeZone&gt;
 *   &lt;series&gt;
 *     &lt;header&gt;
 *       &lt;type&gt;instantaneous&lt;/type&gt;
 *       &lt;locationId&gt;H-2001&lt;/locationId&gt;
 *       &lt;parameterId&gt;H.obs&lt;/parameterId&gt;
 *       &lt;timeStep unit="second" multiplier="3600"/&gt;
 *       &lt;startDate date="2024-01-01" time="00:00:00"/&gt;
 *       &lt;endDate date="2024-01-01" time="02:00:00"/&gt;
 *       &lt;missVal&gt;-999.0&lt;/missVal&gt;
 *     &lt;/header&gt;
 *     &lt;event date="2024-01-01" time="00:00:00" value="1.5" flag="0"/&gt;
 *   &lt;/series&gt;
 * &lt;/TimeSeries&gt;
 * </pre>
 * Values equal to missVal are passed as NaN. Parsing state lives in instance fields, so one instance
 * parses one document at a time.
 */
public class PiTimeSeriesParser implements XmlParser<TimeSeriesContentHandler> {

    /**
     * Declaration order is the required order in the document; the required check uses it.
     */
    private enum HeaderElement {
        /**
         * Flags combine by bitwise or; timeStep has ATTRIBUTES | REQUIRED = 1 | 2 = 3.
         */
        type(IS.REQUIRED),
        moduleInstanceId,
        locationId(IS.REQUIRED),
        parameterId(IS.REQUIRED),
        /**
         * Only qualifierId may repeat, and only as consecutive elements.
         */
        qualifierId(IS.MULTIPLE),
        ensembleId,
        ensembleMemberIndex,
        ensembleMemberId,
        timeStep(IS.ATTRIBUTES | IS.REQUIRED),
        startDate(IS.ATTRIBUTES | IS.REQUIRED),
        endDate(IS.ATTRIBUTES | IS.REQUIRED),
        forecastDate(IS.ATTRIBUTES),
        approvedDate(IS.ATTRIBUTES),
        missVal(IS.REQUIRED),
        longName,
        stationName,
        lat,
        lon,
        x,
        y,
        z,
        units,
        sourceOrganisation,
        sourceSystem,
        fileDescription,
        creationDate,
        creationTime,
        region;

        interface IS {
            int ATTRIBUTES = 1;
            int REQUIRED = 1 << 1;
            int MULTIPLE = 1 << 2;
        }

        private final int flags;

        /**
         * Without flags an element is optional, occurs at most once and has no attributes.
         */
        HeaderElement() {
            this.flags = 0;
        }

        HeaderElement(int flags) {
            this.flags = flags;
        }

        public boolean isRequired() {
            return (flags & IS.REQUIRED) != 0;
        }

        public boolean hasAttributes() {
            return (flags & IS.ATTRIBUTES) != 0;
        }

        public boolean isMultipleAllowed() {
            return (flags & IS.MULTIPLE) != 0;
        }
    }

    /**
     * Indexed by ordinal, so checkRequired can walk a range of elements.
     */
    private static final HeaderElement[] HEADER_ELEMENTS = HeaderElement.class.getEnumConstants();

    /**
     * Parses a date text and a time text together; its time zone is replaced in parse.
     */
    private final FastDateFormat fastDateFormat = FastDateFormat.getInstance("yyyy-MM-dd", "HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);
    /**
     * The same object is passed to the handler for every series and cleared at the start of the
     * next header.
     */
    private final PiTimeSeriesHeader header = new PiTimeSeriesHeader();
    private final List<String> qualifiers = new ArrayList<>();

    private XMLStreamReader reader = null;
    private String virtualFileName = null;
    private TimeSeriesContentHandler contentHandler = null;
    private PiVersion version = null;

    /**
     * The last header element seen; null before the first one of a series.
     */
    private HeaderElement currentHeaderElement = null;
    private TimeStepComplexType timeStep = null;
    private long startTime = Long.MIN_VALUE;
    private String missValText = null;
    /**
     * Set from missVal, which is required, so events always see a parsed missing value.
     */
    private float missVal = Float.NaN;
    private String creationDateText = null;
    private String creationTimeText = null;
    private double lat = Double.NaN;
    private double lon = Double.NaN;
    private double x = Double.NaN;
    private double y = Double.NaN;
    private double z = Double.NaN;

    @Override
    public void parse(XMLStreamReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        this.reader = reader;
        this.virtualFileName = virtualFileName;
        this.contentHandler = contentHandler;
        // Without a timeZone element the times are read in the handler's default time zone.
        fastDateFormat.setTimeZone(contentHandler.getDefaultTimeZone());

        // Moves from the document start to the root element.
        if (reader.getEventType() == START_DOCUMENT) reader.nextTag();
        reader.require(START_ELEMENT, null, "TimeSeries");
        String versionText = reader.getAttributeValue(null, "version");
        // A missing version attribute means 1.2. Text that PiVersion.get does not know gives null
        // and an error.
        version = versionText == null ? PiVersion.VERSION_1_2 : PiVersion.get(versionText);
        if (version == null) throw new IOException("Unknown PI version " + versionText + " in " + virtualFileName);
        reader.nextTag();

        // Returns null without moving when the first child is not a time zone element, and the
        // handler's default zone stays in use.
        TimeZone timeZone = PiParserUtils.parseTimeZone(reader);
        if (timeZone != null) fastDateFormat.setTimeZone(timeZone);

        // Each pass consumes one series, including its closing tag. Any other child element makes
        // the require in parseSeries throw.
        while (reader.getEventType() != END_ELEMENT) {
            parseSeries();
        }

        reader.require(END_ELEMENT, null, "TimeSeries");
        // next rather than nextTag, because the end of the document is not a tag.
        reader.next(); // Do not close the reader here
        reader.require(END_DOCUMENT, null, null);
    }

    /**
     * The PI version of the last parsed document.
     */
    public PiVersion getVersion() {
        return version;
    }

    private void parseSeries() throws Exception {
        reader.require(START_ELEMENT, null, "series");
        reader.nextTag();
        parseHeader();
        while (reader.getEventType() != END_ELEMENT) {
            parseEvent();
        }
        reader.require(END_ELEMENT, null, "series");
        reader.nextTag();
    }

    private void parseHeader() throws Exception {
        reader.require(START_ELEMENT, null, "header");
        if (reader.getAttributeCount() > 0) {
            throw new Exception("Attributes are not allowed for header element ");
        }
        reader.nextTag();
        initHeader();
        // The loop runs at least once, so an empty header throws "header element expected".
        do {
            detectHeaderElement();
            parseHeaderElement();
        } while (reader.getEventType() != END_ELEMENT);
        // Checks the required elements after the last one present. A header ending at endDate
        // (ordinal 10) is missing missVal (13).
        checkRequired(currentHeaderElement.ordinal() + 1, HEADER_ELEMENTS.length);

        // Without qualifiers the empty array set by clear remains.
        if (!qualifiers.isEmpty()) {
            header.setQualifierIds(Clasz.strings.newArrayFrom(qualifiers));
        }

        // Only a creationDate sets the creation time; a creationTime on its own is ignored.
        if (creationDateText != null) {
            try {
                header.setCreationTime(fastDateFormat.parseToMillis(creationDateText, creationTimeText));
            } catch (ParseException e) {
                throw new Exception("Can not parse creation date/time " + creationDateText + " " + creationTimeText);
            }
        }

        // The time step is given before the start date but is anchored at it.
        header.setTimeStep(PiCastorUtils.createTimeStepFromPiCastorAndStartTime(timeStep, startTime, fastDateFormat.getTimeZone()));

        // x and y win over lat and lon. z may still be NaN.
        if (!Double.isNaN(x) && !Double.isNaN(y)) {
            header.setGeometry(new PointGeometry(getGeoDatum().createXYZ(x, y, z)));
        } else if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            header.setGeometry(new PointGeometry(GeoDatum.WGS_1984.createLatLongZ(lat, lon, z)));
        }

        // The header is complete before the handler sees any event of the series.
        contentHandler.setNewTimeSeriesHeader(header);

        reader.require(END_ELEMENT, null, "header");
        reader.nextTag();
    }

    private GeoDatum getGeoDatum() {
        // Falls back to WGS 1984 when the handler has no default datum.
        GeoDatum geoDatum = contentHandler.getDefaultGeoDatum();
        return geoDatum != null ? geoDatum : GeoDatum.WGS_1984;
    }

    private void parseHeaderElement() throws Exception {
        switch (currentHeaderElement) {
            case type:
                // getElementText leaves the reader on the end tag, which the require after the
                // switch checks.
                String typeText = reader.getElementText();
                ParameterType parameterType = ParameterType.get(typeText);
                if (parameterType == null) throw new Exception("Unknown parameter type " + typeText);
                header.setParameterType(parameterType);
                break;
            case moduleInstanceId:
                header.setModuleInstanceId(reader.getElementText());
                break;
            case locationId:
                header.setLocationId(reader.getElementText());
                break;
            case parameterId:
                header.setParameterId(reader.getElementText());
                break;
            case qualifierId:
                qualifiers.add(reader.getElementText());
                break;
            case ensembleId:
                header.setEnsembleId(reader.getElementText());
                break;
            case ensembleMemberIndex:
                header.setEnsembleMemberIndex(parseInt(reader.getElementText()));
                break;
            case ensembleMemberId:
                header.setEnsembleMemberId(reader.getElementText());
                break;
            // Elements read from attributes call nextTag themselves to reach their end tag.
            case timeStep:
                timeStep = parseTimeStep();
                break;
            case startDate:
                startTime = parseTime();
                break;
            case endDate:
                // Parsed only to check its date and time; the value is not kept.
                parseTime();
                break;
            case forecastDate:
                header.setForecastTime(parseTime());
                break;
            case approvedDate:
                header.setApprovedTime(parseTime());
                break;
            case missVal:
                // Keeps both the trimmed text and the float for parseValue.
                missValText = reader.getElementText().trim();
                missVal = parseFloat(missValText);
                break;
            case longName:
                header.setLongName(reader.getElementText());
                break;
            case stationName:
                header.setLocationName(reader.getElementText());
                break;
            case lat:
                lat = parseDouble(reader.getElementText());
                break;
            case lon:
                lon = parseDouble(reader.getElementText());
                break;
            case x:
                x = parseDouble(reader.getElementText());
                break;
            case y:
                y = parseDouble(reader.getElementText());
                break;
            case z:
                z = parseDouble(reader.getElementText());
                break;
            case units:
                header.setUnit(reader.getElementText());
                break;
            case sourceOrganisation:
                header.setSourceOrganisation(reader.getElementText());
                break;
            case sourceSystem:
                header.setSourceSystem(reader.getElementText());
                break;
            case fileDescription:
                header.setFileDescription(reader.getElementText());
                break;
            case creationDate:
                // The creation date and time are kept as text and combined after the header,
                // because creationTime follows creationDate.
                creationDateText = reader.getElementText();
                break;
            case creationTime:
                creationTimeText = reader.getElementText();
                break;
            case region:
                header.setRegion(reader.getElementText());
                break;
        }
        // Every header element must close directly after its text or attributes.
        reader.require(END_ELEMENT, null, currentHeaderElement.name());
        // Moves to the next header element, or to the end of the header.
        reader.nextTag();
    }

    private void initHeader() {
        header.clear();
        // The file name is the file description unless a fileDescription element replaces it.
        header.setFileDescription(virtualFileName);
        currentHeaderElement = null;
        timeStep = null;
        startTime = Long.MIN_VALUE;
        missValText = null;
        missVal = Float.NaN;
        creationDateText = null;
        // A creationDate without creationTime is read as midnight.
        creationTimeText = "00:00:00";
        lat = Double.NaN;
        lon = Double.NaN;
        x = Double.NaN;
        y = Double.NaN;
        z = Double.NaN;
        qualifiers.clear();
    }

    private void detectHeaderElement() throws Exception {
        if (reader.getEventType() != START_ELEMENT) {
            throw new Exception("header element expected");
        }

        String localName = reader.getLocalName();
        HeaderElement el;
        try {
            // Matches the tag name exactly against the constant names. An unknown name throws
            // IllegalArgumentException, which is reported as an unknown element.
            el = Enum.valueOf(HeaderElement.class, localName);
        } catch (Exception e) {
            throw new Exception("Unknown header element: " + localName);
        }

        // A repeat of a multiple element skips the other checks, because they already passed for
        // its first occurrence.
        if (currentHeaderElement == el && currentHeaderElement.isMultipleAllowed()) {
            return;
        }

        // An element with a lower ordinal than the previous one breaks the order, for example
        // locationId after timeStep.
        if (currentHeaderElement != null && el.ordinal() < currentHeaderElement.ordinal()) {
            throw new Exception("Header elements in wrong order: " + localName);
        }

        // At this point an equal element is always a non-multiple one.
        if (currentHeaderElement == el) {
            throw new Exception("Duplicate header element: " + localName);
        }

        if (reader.getAttributeCount() > 0 && !el.hasAttributes()) {
            throw new Exception("Attributes are not allowed for header element " + localName);
        }

        // Every required element between the previous one and this one must not be skipped.
        checkRequired(currentHeaderElement == null ? 0 : currentHeaderElement.ordinal() + 1, el.ordinal());
        currentHeaderElement = el;
    }

    /**
     * Throws for the first required header element with an ordinal from from up to, not including, to.
     */
    private static void checkRequired(int from, int to) throws Exception {
        // From locationId (2) straight to timeStep (8), the range 3 to 7 is checked and
        // parameterId (3) throws.
        for (int i = from; i < to; i++) {
            if (HEADER_ELEMENTS[i].isRequired()) throw new Exception("Required header item missing: " + HEADER_ELEMENTS[i]);
        }
    }

    private TimeStepComplexType parseTimeStep() throws Exception {
        TimeStepComplexType res = new TimeStepComplexType();
        String unit = reader.getAttributeValue(null, "unit");
        if (unit != null) {
            try {
                // The unit text must equal a constant name of the enum exactly.
                res.setUnit(TimeStepUnitEnumStringType.valueOf(unit));
            } catch (IllegalArgumentException e) {
                throw new Exception("Unknown time step unit " + unit);
            }
        }
        String multiplier = reader.getAttributeValue(null, "multiplier");
        if (multiplier != null) res.setMultiplier(parseInt(multiplier));
        String divider = reader.getAttributeValue(null, "divider");
        if (divider != null) res.setDivider(parseInt(divider));
        res.setTimes(reader.getAttributeValue(null, "times"));
        res.setMinutes(reader.getAttributeValue(null, "minutes"));
        // At least one of unit, times or minutes is needed for the time step to be derived from.
        if (unit == null && res.getTimes() == null && res.getMinutes() == null)
            throw new Exception("Attribute unit, times or minutes required for timeStep");
        // Moves from the empty timeStep start tag to its end tag.
        reader.nextTag();
        return res;
    }

    private void parseEvent() throws Exception {
        reader.require(START_ELEMENT, null, "event");
        String dateText = reader.getAttributeValue(null, "date");
        String timeText = reader.getAttributeValue(null, "time");
        // Date and time are required. A missing value becomes NaN and a missing flag becomes 0.
        if (dateText == null || timeText == null) throw new Exception("Attributes date and time are required for event");
        try {
            // Uses the time zone of the document, or the handler's default.
            contentHandler.setTime(fastDateFormat.parseToMillis(dateText, timeText));
        } catch (ParseException e) {
            throw new Exception("Not a valid date time for event " + dateText + " " + timeText, e);
        }

        String valueText = reader.getAttributeValue(null, "value");
        contentHandler.setValue(valueText == null ? Float.NaN : parseValue(valueText.trim()));

        String flag = reader.getAttributeValue(null, "flag");
        // The other attributes are passed as null when absent.
        contentHandler.setFlag(flag == null ? 0 : parseInt(flag));
        contentHandler.setFlagSource(reader.getAttributeValue(null, "flagSource"));
        contentHandler.setComment(reader.getAttributeValue(null, "comment"));
        contentHandler.setUser(reader.getAttributeValue(null, "user"));
        // Called only after every field of the event has been set.
        contentHandler.applyCurrentFields();

        // An event with child elements fails the require that follows.
        reader.nextTag();
        reader.require(END_ELEMENT, null, "event");
        reader.nextTag();
    }

    /**
     * The missing value is matched by text first, so a missVal such as -999 also matches when
     * rounding would make the float compare fail.
     */
    private float parseValue(String text) throws Exception {
        // With missVal "-999.0", the text "-999.0" matches by text and "-999" matches by value;
        // both give NaN.
        if (TextUtils.equals(text, missValText)) return Float.NaN;
        float value = parseFloat(text);
        return value == missVal ? Float.NaN : value;
    }

    private long parseTime() throws Exception {
        String dateText = reader.getAttributeValue(null, "date");
        if (dateText == null) {
            // The element name appears in the message, for example "startDate-date".
            throw new Exception("Attribute " + currentHeaderElement + "-date is missing");
        }
        String timeText = reader.getAttributeValue(null, "time");
        if (timeText == null) {
            throw new Exception("Attribute " + currentHeaderElement + "-time is missing");
        }
        long time;
        try {
            time = fastDateFormat.parseToMillis(dateText, timeText);
        } catch (ParseException e) {
            throw new Exception("Not a valid date time for " + currentHeaderElement + " " + dateText + " " + timeText, e);
        }
        reader.nextTag();
        return time;
    }

    private static float parseFloat(String text) throws Exception {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            throw new Exception("Not a valid number " + text, e);
        }
    }

    private static double parseDouble(String text) throws Exception {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new Exception("Not a valid number " + text, e);
        }
    }

    private static int parseInt(String text) throws Exception {
        try {
            // Integer.parseInt does not accept surrounding whitespace, so the text is trimmed.
            // Float.parseFloat and Double.parseDouble already ignore it.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new Exception("Not a valid integer " + text, e);
        }
    }
}
