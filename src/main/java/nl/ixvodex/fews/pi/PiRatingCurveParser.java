/*
 * Reads a rating-curve XML document with a StAX reader and passes each curve's header, validity
 * period and curve data to a TimeSeriesContentHandler. parse walks the RatingCurves root; before
 * each ratingCurve it takes an optional timeZone that applies to that curve and all later ones.
 * Each curve's header is checked for element order, duplicates and required items, and then a
 * table of stage/discharge rows, a chain of power equations, or a list of seasons holding either
 * is read. The reader, handler, reused header and row buffers are instance fields shared by all
 * helper methods, so one instance should run one parse at a time.
 */
package nl.ixvodex.fews.pi;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Season;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.ratingcurve.PowerEquation;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

/**
 * Every helper method assumes the reader is positioned on a given tag when called, and leaves it
 * on the tag after the element it consumed, so the order of calls in parse and parseRatingCurve
 * has to be kept.
 */
public class PiRatingCurveParser implements XmlParser<TimeSeriesContentHandler> {

    private static final Logger log = LogManager.getLogger();

    /**
     * "--" is listed before "-" so a double dash is one separator: "--11-01" splits into "", "11",
     * "01", and month and day sit at indices 1 and 2. With "-" first the result would be "", "",
     * "11", "01" and index 1 would be empty.
     */
    private static final Pattern SPLIT = Pattern.compile("--|-");
    /**
     * Used only to find the calendar year of the header start time for seasonal curves; its zone
     * starts at GMT and is replaced whenever a timeZone element is read.
     */
    private final FastGregorianCalendar fastGregorianCalendar = FastGregorianCalendar.getInstance(TimeZoneUtils.GMT, Locale.US, null);

    /**
     * The declaration order is the order the header elements must appear in, because ordinals
     * drive both the order check and the required-item check. Reordering or inserting constants
     * changes which documents are accepted.
     */
    private enum HeaderElement {
        locationId(IS.REQUIRED),
        qualifierId(IS.MULTIPLE),
        startDate(IS.ATTRIBUTES | IS.REQUIRED),
        endDate(IS.ATTRIBUTES),
        longName,
        stationName,
        stageUnit(IS.REQUIRED),
        dischargeUnit(IS.REQUIRED),
        sourceOrganisation,
        sourceSystem,
        fileDescription,
        comment,
        creationDate,
        creationTime,
        region;

        /**
         * Bit values meant to be combined with |, as in ATTRIBUTES | REQUIRED for startDate.
         */
        interface IS {
            int ATTRIBUTES = 1;
            int REQUIRED = 1 << 1;
            int MULTIPLE = 1 << 2;
        }

        private final int flags;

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
     * Parses startDate, endDate and creation date/time text. Like the calendar, its zone persists
     * from one curve to the next once a timeZone element has changed it.
     */
    private final FastDateFormat fastDateFormat = FastDateFormat.getInstance("yyyy-MM-dd", "HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);
    /**
     * The last header element accepted for the current curve; null until the first one is seen.
     */
    private HeaderElement currentHeaderElement = null;
    /**
     * Holds the constants in declaration order, so the index into this array equals the ordinal
     * used by checkRequired.
     */
    private static final HeaderElement[] HEADER_ELEMENTS = HeaderElement.class.getEnumConstants();
    /**
     * One header object is cleared and refilled for each curve, and this same instance is handed
     * to setNewTimeSeriesHeader every time.
     */
    private final PiTimeSeriesHeader header = new PiTimeSeriesHeader();
    private final List<String> qualifiers = new ArrayList<String>();
    private String creationDateText = null;
    private String creationTimeText = null;
    /**
     * Long.MIN_VALUE means no startDate has been read yet; endTime stays Long.MAX_VALUE when no
     * endDate is given, leaving the period open-ended.
     */
    private long startTime = Long.MIN_VALUE;
    private long endTime = Long.MAX_VALUE;

    private XMLStreamReader reader = null;
    private String virtualFileName = null;
    private TimeSeriesContentHandler contentHandler = null;

    /**
     * Parallel row buffers indexed by row number, grown together and reused across tables; only
     * the first rows of the current table hold valid data.
     */
    private float[] stages = new float[10];
    private int[] flags = new int[10];
    private float[] logScaleStageOffsets = new float[10];
    private float[] discharges = new float[10];

    @Override
    public void parse(XMLStreamReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {

        // Stored in fields so the helper methods can read from the stream and report to the
        // handler without passing them around.
        this.reader = reader;
        this.virtualFileName = virtualFileName;
        this.contentHandler = contentHandler;

        // <RatingCurves version="1.0">
        reader.require(START_DOCUMENT, null, null);
        reader.nextTag();
        reader.require(START_ELEMENT, null, "RatingCurves");
        reader.nextTag();
        // <timeZone>1.0</timeZone>
        while (reader.getEventType() != END_ELEMENT) {
            parseTimeZone();
            parseRatingCurve();
        }

        reader.require(END_ELEMENT, null, "RatingCurves");
        reader.next();
        reader.require(END_DOCUMENT, null, null);



        // </RatingCurves>
    }

    /**
     * Leaves the reader untouched when the current tag is not timeZone, so a curve with no
     * preceding timeZone keeps the zone from earlier curves.
     */
    private void parseTimeZone() throws Exception {
        if(reader.getEventType() != START_ELEMENT){
            return;
        }
        if (!TextUtils.equals(reader.getLocalName(), "timeZone")) {
            return;
        }
        try {
            // The text is a UTC offset in hours, such as 1.0; non-numeric text is rethrown with a
            // clearer message.
            final double utcHoursOffset = Double.parseDouble(reader.getElementText());
            TimeZone tz = TimeZoneUtils.createTimeZoneFromDouble(utcHoursOffset);
            fastDateFormat.setTimeZone(tz);
            fastGregorianCalendar.setTimeZone(tz);
        } catch (final NumberFormatException e) {
            throw new Exception("Not valid timeZone format", e);
        }
        // getElementText leaves the reader on the end tag, so the name is checked here before
        // moving on.
        reader.require(END_ELEMENT, null, "timeZone");
        reader.nextTag();
    }

    private void parseRatingCurve() throws Exception {

        header.setLocationId(null);

        // <ratingCurve>
        reader.require(START_ELEMENT, null, "ratingCurve");
        reader.nextTag();
        parseHeader();
        // If the body element is none of the four names handled below, nothing is consumed and the
        // END_ELEMENT requirement for ratingCurve fails on the still-open start tag.
        reader.require(START_ELEMENT, null, null);
        final String localName = reader.getLocalName();
        if (TextUtils.equals(localName, "correction")) {
            throw new UnsupportedOperationException("Correction not supported by PiRatingCurveParser");
        } else if (TextUtils.equals(localName, "table")) {
            parseTable();
        } else if (TextUtils.equals(localName, "powerEquation")) {
            parseStageToDischargePowerEquations();
        } else if (TextUtils.equals(localName, "season")) {
            parseSeasonalRatingCurve();
        }
        // </ratingCurve>
        reader.require(END_ELEMENT, null, "ratingCurve");
        reader.nextTag();
        // Seasonal curves already call applyCurrentFields once per season, so calling it again
        // here would submit an extra, unwanted curve.
        if (!TextUtils.equals(localName, "season")) {
            contentHandler.applyCurrentFields();
        }

    }

    private void parseSeasonalRatingCurve() throws Exception {
        // getLocalName also works on END_ELEMENT, so the loop ends once the reader reaches
        // </ratingCurve>.
        while(TextUtils.equals(reader.getLocalName(), "season")) {
            // <season start=02-01 groupId="winter">
            String seasonName = reader.getAttributeValue(0);
            reader.require(START_ELEMENT, null, "season");
            reader.nextTag();
            reader.require(START_ELEMENT, null, "startMonthDay");
            String startSplit = reader.getElementText();
            reader.nextTag();
            // For "--11-01" the split gives "", "11", "01", which yields month 11 and day 1.
            String[] startText = SPLIT.split(startSplit);
            int startMonth = TextUtils.parseInt(startText[1]);
            int startDay = TextUtils.parseInt(startText[2]);
            // <startMonthDay>--11-01</startMonthDay>
            reader.require(START_ELEMENT, null, "endMonthDay");
            String endTime = reader.getElementText();
            String[] endTimeText = SPLIT.split(endTime);
            int endMonth = TextUtils.parseInt(endTimeText[1]);
            int endDay = TextUtils.parseInt(endTimeText[2]);
            // The season's start time comes from the calendar year of the header startDate, read
            // in the calendar's current zone. startDate is required by the header checks, so
            // startTime is set by this point.
            Season season = new Season(seasonName, TimeZoneUtils.GMT, startMonth, startDay, endMonth, endDay);
            fastGregorianCalendar.setTimeInMillis(this.startTime);
            long startTime = season.getStartTime(fastGregorianCalendar.get(Calendar.YEAR));
            contentHandler.setTime(startTime);
            contentHandler.setRatingCurveSeason(season);
            // <endMonthDay>--02-01</endMonthDay>
            reader.nextTag();
            // After the endMonthDay text, nextTag lands on either the table or the first
            // powerEquation of this season.
            if(reader.getLocalName().equals("table")) {
                parseTable();
            } else {
                parseStageToDischargePowerEquations();
            }
            // Both branches leave the reader on </season>; this step moves to the next season or
            // to </ratingCurve>.
            reader.nextTag();
            contentHandler.applyCurrentFields();
        }
    }

    private void parseHeader() throws Exception {
        reader.require(START_ELEMENT, null, "header");
        // Attributes on header itself are rejected; only element-level attributes allowed by the
        // enum flags are read.
        if (reader.getAttributeCount() > 0) {
            throw new Exception("Attributes are not allowed for header element ");
        }
        reader.nextTag();
        initHeader();
        // A do-while loop, so an empty header reaches detectHeaderElement on the END_ELEMENT and
        // fails with "header element expected".
        do {
            detectHeaderElement();
            parseHeaderElement();
        } while (reader.getEventType() != END_ELEMENT);
        // Catches required elements after the last one seen. For example, a header ending at
        // startDate (ordinal 2) checks ordinals 3 to 14 and fails at stageUnit.
        checkRequired(currentHeaderElement.ordinal() + 1, HEADER_ELEMENTS.length);
        if (!qualifiers.isEmpty()) {
            header.setQualifierIds(qualifiers.toArray(new String[qualifiers.size()]));
        }

        if (creationDateText != null) {
            try {
                // creationTimeText defaults to "00:00:00", so a creationDate without a
                // creationTime is read as midnight in the current zone.
                long creationTime = this.fastDateFormat.parseToMillis(creationDateText, creationTimeText);
                header.setCreationTime(creationTime);
            } catch (ParseException e) {
                throw new Exception("Can not parse creation date/time " + creationDateText + " " + creationTimeText);
            }
        }

        contentHandler.setNewTimeSeriesHeader(header);
        // A period is built only when a start time was read; its end is Long.MAX_VALUE when there
        // was no endDate.
        Period period = startTime != Long.MIN_VALUE ? new Period(startTime, endTime) : null;
        contentHandler.setRatingCurvePeriod(period);
        // </header>
        reader.require(END_ELEMENT, null, "header");
        reader.nextTag();
    }

    private void parseHeaderElement() throws Exception {

        // Text elements end on their END_ELEMENT through getElementText, and the date elements
        // through the nextTag inside parseTime, so the shared end-tag check below works for every
        // case.
        switch (currentHeaderElement) {
            case locationId:
                header.setLocationId(reader.getElementText());
                break;
            case qualifierId:
                qualifiers.add(reader.getElementText());
                break;
            case startDate:
                // The start date becomes the handler's time as well as the curve period's start,
                // and seasonal curves use its year.
                long startDate = parseTime();
                contentHandler.setTime(startDate);
                startTime = startDate;
                break;
            case endDate:
                endTime = parseTime();
                log.debug("end time {}", new java.util.Date(endTime));
                break;
            case longName:
                header.setLongName(reader.getElementText());
                break;
            case stationName:
                header.setLocationName(reader.getElementText());
                break;
            case stageUnit:
                header.setRatingCurveStageUnit(reader.getElementText());
                break;
            case dischargeUnit:
                header.setRatingCurveDischargeUnit(reader.getElementText());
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
            case comment:
                contentHandler.setComment(reader.getElementText());
                break;
            case creationDate:
                creationDateText = reader.getElementText();
                break;
            case creationTime:
                creationTimeText = reader.getElementText();
                break;
            case region:
                header.setRegion(reader.getElementText());
                break;
        }
        reader.require(END_ELEMENT, null, currentHeaderElement.name());
        reader.nextTag();
    }

    /**
     * Runs before each header so nothing carries over from the previous curve; the file name is
     * the default fileDescription until a fileDescription element overwrites it.
     */
    private void initHeader() {
        header.clear();
        header.setFileDescription(virtualFileName);
        contentHandler.setComment(null);
        currentHeaderElement = null;
        creationDateText = null;
        creationTimeText = "00:00:00";
        startTime = Long.MIN_VALUE;
        endTime = Long.MAX_VALUE;
        qualifiers.clear();
    }

    private void detectHeaderElement() throws Exception {

        if (reader.getEventType() != START_ELEMENT) {
            throw new Exception("header element expected");
        }

        String localName = reader.getLocalName();
        HeaderElement el;
        try {
            // Enum.valueOf throws for names that are not constants, and that is reported as an
            // unknown header element.
            el = Enum.valueOf(HeaderElement.class, localName);
            assert el != null;
        } catch (Exception e) {
            throw new Exception("Unknown header element: " + localName);
        }

        // Return if same and multiple occurrences allowed
        if (currentHeaderElement == el && currentHeaderElement.isMultipleAllowed()) {
            return;
        }

        // Check order
        if (currentHeaderElement != null && el.ordinal() < currentHeaderElement.ordinal()) {
            throw new Exception("Header elements in wrong order: " + localName);
        }

        // Check multiple (occurrences);
        if (currentHeaderElement == el) {
            throw new Exception("Duplicate header element: " + localName);
        }

        // attributes
        if (reader.getAttributeCount() > 0 && !el.hasAttributes()) {
            throw new Exception("Attributes are not allowed for header element " + localName);
        }

        // required check
        int prevOrdinal = currentHeaderElement == null ? 0 : currentHeaderElement.ordinal() + 1;
        assert prevOrdinal < HEADER_ELEMENTS.length;
        checkRequired(prevOrdinal, el.ordinal());
        currentHeaderElement = el;
    }

    /**
     * Throws for the first required header element with an ordinal from from up to, not including, to.
     */
    private static void checkRequired(int from, int to) throws Exception {
        for (int i = from; i < to; i++) {
            HeaderElement requiredElement = HEADER_ELEMENTS[i];
            if (requiredElement.isRequired()) {
                throw new Exception("Required header item missing: " + requiredElement);
            }
        }
    }

    /**
     * Reads interpolationMethod, minStage and maxStage in that fixed order, then the rows. Rows
     * are checked for ascending order and stored strictly ascending in the buffers, and the
     * trimmed arrays are sent to the handler.
     */
    private void parseTable() throws Exception {
        // <table>
        reader.require(START_ELEMENT, null, "table");
        reader.nextTag();
        // <interpolationMethod>linear
        reader.require(START_ELEMENT, null, "interpolationMethod");
        String interpolationText = reader.getElementText();
        RatingCurveInterpolationMethod interpolationMethod = RatingCurveInterpolationMethod.get(interpolationText);
        if (interpolationMethod == null) {
            throw new Exception("Unknown interpolation method " + interpolationText);
        } else {
            contentHandler.setRatingCurveInterpolationMethod(interpolationMethod);
        }
        // </interpolationMethod>
        reader.require(END_ELEMENT, null, "interpolationMethod");
        reader.nextTag();
        // <minStage>0.300</minStage>
        reader.require(START_ELEMENT, null, "minStage");
        float minStage = TextUtils.parseFloat(reader.getElementText());
        contentHandler.setRatingCurveMinStageValue(minStage);
        reader.require(END_ELEMENT, null, "minStage");
        reader.nextTag();
        // <maxStage>INF</maxStage>
        reader.require(START_ELEMENT, null, "maxStage");
        String maxText = reader.getElementText();
        // The literal text "INF" stands for an unbounded maximum stage; any other text must parse
        // as a float.
        float maxStage = maxText.equals("INF") ? Float.POSITIVE_INFINITY : TextUtils.parseFloat(maxText);
        contentHandler.setRatingCurveMaxStageValue(maxStage);
        reader.require(END_ELEMENT, null, "maxStage");
        reader.nextTag();

        float firstStageOffset = Float.NaN;
        float maxStageValue = Float.NEGATIVE_INFINITY;
        float maxDischargeValue = Float.NEGATIVE_INFINITY;
        float prevStage = Float.NEGATIVE_INFINITY;
        float prevDischarge = Float.NEGATIVE_INFINITY;
        // Declared outside the row loop, so an offset read on one row stays in effect for later
        // rows without the attribute; its final value also decides whether offsets are passed on
        // after the table.
        float currentLogScaleStageOffset = Float.NaN;
        int index = 0;
        boolean hasFlags = false;
        while (reader.getEventType() != END_ELEMENT) {
            // <row stage="0.300" discharge="0.100"/>
            // <row stage="0.350" discharge="0.200"/>
            reader.require(START_ELEMENT, null, "row");

            float currentStage = Float.NaN;
            float currentDischarge = Float.NaN;
            int currentFlag = 0;
            int n = reader.getAttributeCount();
            for (int i = 0; i < n; i++) {
                String attrName = reader.getAttributeName(i).getLocalPart();
                String attrValue = reader.getAttributeValue(i);
                try {
                    if (TextUtils.equals(attrName, "stage")) {
                        currentStage = TextUtils.parseFloat(attrValue);
                    } else if (TextUtils.equals(attrName, "discharge")) {
                        currentDischarge = TextUtils.parseFloat(attrValue);
                    } else if (TextUtils.equals(attrName, "flag")) {
                        currentFlag = TextUtils.parseInt(attrValue);
                    } else if (TextUtils.equals(attrName, "logScaleStageOffset")) {
                        currentLogScaleStageOffset = TextUtils.parseFloat(attrValue);
                    } else {
                        // This IOException is not caught by the NumberFormatException handler and
                        // propagates with its own message.
                        throw new IOException("Unknown attribute " + attrName + " in ratingCurveTableRecord");
                    }
                } catch (NumberFormatException e) {
                    throw new Exception("Invalid value " + attrValue + " for attribute " + attrName + " for row");
                }
            }

            // The defaults above are NaN, so a row without stage or discharge is reported here.
            if (Float.isNaN(currentStage)) {
                throw new IOException("Required stage attribute missing in ratingCurveTableRecord");
            }
            if (Float.isNaN(currentDischarge)) {
                throw new IOException("Required discharge attribute missing in ratingCurveTableRecord");
            }
            // Equal consecutive stages or discharges pass this check; only decreasing values are
            // rejected.
            if(currentStage < prevStage) {
                throw new IOException("Stages in rating curve table should be sorted ascending (" + currentStage + " < " + prevStage + ")");
            }
            if(currentDischarge < prevDischarge) {
                throw new IOException("Discharges in rating curve table should be sorted ascending (" + currentDischarge + " < " + prevDischarge + ")");
            }
            // A NaN offset compares false here and below, so rows without an offset skip both
            // checks.
            if(currentLogScaleStageOffset > currentStage) {
                throw new IOException("LogScaleStageOffset (" + currentLogScaleStageOffset + ") should be lower than stage (" + currentStage + ")");
            }
            // An offset equal to the stage is moved just below it, for example stage 0.30 and
            // offset 0.30 become offset 0.29.
            if (currentLogScaleStageOffset == currentStage) {
                log.debug("Stage offset lowered with 0.01 " + header.getRatingCurveStageUnit() + ", stage offset should be lower than stage and not equal to stage\n" + header);
                currentLogScaleStageOffset -= 0.01F;
            }

            // All four buffers grow together so a row's values share one index.
            if(index >= stages.length) {
                stages = Clasz.floats.ensureCapacity(stages, index + 1);
                discharges = Clasz.floats.ensureCapacity(discharges, index + 1);
                logScaleStageOffsets = Clasz.floats.ensureCapacity(logScaleStageOffsets, index + 1);
                flags = Clasz.ints.ensureCapacity(flags, index + 1);
            }

            // keep stored stages and discharges strictly ascending
            maxStageValue = currentStage <= maxStageValue ? Math.nextUp(maxStageValue) : currentStage;
            maxDischargeValue = currentDischarge <= maxDischargeValue ? Math.nextUp(maxDischargeValue) : currentDischarge;
            stages[index] = maxStageValue;
            discharges[index] = maxDischargeValue;
            flags[index] = currentFlag;
            if(currentFlag != 0) {
                hasFlags = true;
            }

            if (Float.isNaN(currentLogScaleStageOffset)) {
                if (index == 0) {
                    // default offset for the log scale transformation, derived from the first row
                    float possibleFirstStage = currentDischarge == 0.0F ? Math.max(minStage, currentStage) : minStage ;
                    firstStageOffset = currentStage > 0.0F && possibleFirstStage > 0.0F ? 0.0F : Math.min(possibleFirstStage, currentStage) - 0.01F;
                    logScaleStageOffsets[0] = firstStageOffset;
                } else {
                    // Later rows without an explicit offset use 0 for positive stages and the
                    // first row's default offset otherwise.
                    logScaleStageOffsets[index] = currentStage > 0.0F ? 0.0F : firstStageOffset;
                }
            } else {
                logScaleStageOffsets[index] = currentLogScaleStageOffset;
            }

            prevStage = currentStage;
            prevDischarge = currentDischarge;
            index++;
            // Rows are empty elements: the first nextTag reaches </row> and the second reaches the
            // next row or </table>.
            reader.nextTag();
            // </row>
            reader.nextTag();

        }

        // A table with zero or one rows is rejected only after all rows have been read.
        if (index < 2) {
            throw new Exception("rating curve tables should at least contain two rows");
        }

        reader.require(END_ELEMENT, null, "table");
        reader.nextTag();

        // Copies are cut to the number of rows read, because the buffers may be longer and may
        // still hold rows from an earlier table.
        contentHandler.setRatingCurveStageValues(Clasz.floats.copyOfArrayRange(stages, 0, index));
        contentHandler.setRatingCurveDischargeValues(Clasz.floats.copyOfArrayRange(discharges, 0, index));
        // Offsets are passed only when the last row ended with a non-NaN offset, which requires an
        // explicit logScaleStageOffset on some row; otherwise null is sent and the default offsets
        // computed above are not used.
        contentHandler.setRatingCurveLogScaleStraightLineStageOffsets(Float.isNaN(currentLogScaleStageOffset) ? null : Clasz.floats.copyOfArrayRange(logScaleStageOffsets, 0, index));
        // Flags are sent only when at least one row has a nonzero flag; otherwise the handler
        // receives null.
        contentHandler.setRatingCurveFlags(hasFlags ? Clasz.ints.copyOfArrayRange(flags, 0, index) : null);
    }

    /**
     * Both date and time attributes are required and are parsed in the current zone. The element
     * is expected to be empty, so nextTag moves to its end tag for the end-tag check in
     * parseHeaderElement.
     */
    private long parseTime() throws Exception {
        String dateText = reader.getAttributeValue(null, "date");
        if (dateText == null) {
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
            throw new Exception("Not a valid data time for " + currentHeaderElement + " " + dateText + " " + timeText, e);
        }

        reader.nextTag();
        return time;
    }

    /**
     * Consumes consecutive powerEquation elements until the parent's end tag, which stays
     * unconsumed so the caller can check whether it is </ratingCurve> or </season>.
     */
    private void parseStageToDischargePowerEquations() throws Exception {

        float prevMaxStage = Float.NaN;

        while (reader.getEventType() != END_ELEMENT) {
            // <powerEquation minStage="3.400" maxStage="5.500" cr="56.0" alpha="0.2" beta="189.569"/>
            reader.require(START_ELEMENT, null, "powerEquation");

            int currentFlag = 0;
            float currentMinStage = Float.NaN;
            float currentMaxStage = Float.NaN;
            double cr = Double.NaN;
            double alpha = Double.NaN;
            double beta = Double.NaN;
            int n = reader.getAttributeCount();
            for (int i = 0; i < n; i++) {
                String attrName = reader.getAttributeName(i).getLocalPart();
                String attrValue = reader.getAttributeValue(i);
                try {
                    if (TextUtils.equals(attrName, "minStage")) {
                        currentMinStage = TextUtils.parseFloat(attrValue);
                    } else if (TextUtils.equals(attrName, "maxStage")) {
                        currentMaxStage = TextUtils.parseFloat(attrValue);
                    } else if (TextUtils.equals(attrName, "flag")) {
                        currentFlag = TextUtils.parseInt(attrValue);
                    } else if (TextUtils.equals(attrName, "cr")) {
                        // cr, alpha and beta are parsed as float and widened to double, so they
                        // keep only float precision.
                        cr = TextUtils.parseFloat(attrValue);
                    } else if (TextUtils.equals(attrName, "alpha")) {
                        alpha = TextUtils.parseFloat(attrValue);
                    } else if (TextUtils.equals(attrName, "beta")) {
                        beta = TextUtils.parseFloat(attrValue);
                    } else {
                        throw new IOException("Unknown attribute " + attrName + " in powerEquation");
                    }
                } catch (NumberFormatException e) {
                    throw new Exception("Invalid value " + attrValue + " for attribute " + attrName + " in powerEquation");
                }
            }

            if (Float.isNaN(currentMinStage)) {
                throw new IOException("Required minStage attribute missing in powerEquation");
            }
            if (Float.isNaN(currentMaxStage)) {
                throw new IOException("Required maxStage attribute missing in powerEquation");
            }
            if (Double.isNaN(cr)) {
                throw new IOException("Required cr attribute missing in powerEquation");
            }
            if (Double.isNaN(alpha)) {
                throw new IOException("Required alpha attribute missing in powerEquation");
            }
            if (Double.isNaN(beta)) {
                throw new IOException("Required beta attribute missing in spowerEquation");
            }
            if (currentMinStage >= currentMaxStage) {
                throw new IOException("minStage >= maxStage in powerEquation");
            }
            // Equations must be contiguous: each minStage must equal the previous maxStage
            // exactly, so 3.4–5.5 followed by 5.6–7.0 is rejected.
            if (!Float.isNaN(prevMaxStage) && currentMinStage != prevMaxStage) {
                throw new IOException("powerEquation's should be sorted ascending and minStage should be equal to the maxStage from the previous equation, " +
                        "however " + currentMinStage + "(minStage) != " + prevMaxStage + "(previous maxStage)");
            }

            // From the second equation on, the minimum is moved one ulp above the shared boundary,
            // so ranges 3.4–5.5 and 5.5–7.0 are stored as 3.4–5.5 and nextUp(5.5)–7.0 and each
            // stage falls in only one equation.
            if(!Float.isNaN(prevMaxStage)) {
                currentMinStage = Math.nextUp(currentMinStage);
            }

            prevMaxStage = currentMaxStage;

            PowerEquation equation = new PowerEquation(currentFlag, currentMinStage, currentMaxStage, cr, alpha, beta, 0d);
            contentHandler.addRatingCurveEquation(equation);
            // As with table rows, the first nextTag reaches </powerEquation> and the second
            // reaches the next equation or the parent's end tag.
            reader.nextTag();
            // </powerEquation>
            reader.nextTag();
        }

    }
}
