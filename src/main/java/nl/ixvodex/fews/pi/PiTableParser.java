/*
 * Reads an XML stream of tables with StAX and hands each table to a TimeSeriesContentHandler as
 * one time series per value column. parse walks the Tables root. Before each table, an optional
 * timeZone element sets the zone used to parse later dates. For each table, parseHeader checks
 * header elements against the declaration order of HeaderElement and fills a PiTimeSeriesHeader.
 * parseTableRows then collects the domain column a and the value columns into growable arrays, and
 * putValues passes the domain axis and each column to the handler. All parser state lives in
 * instance fields that are reset per table, so one instance must not parse two streams at the same
 * time.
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

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * This parser processes the contents of a pi table to the extent that
 * {@link TimeSeriesContentHandler} allows.
 */
public class PiTableParser implements XmlParser<TimeSeriesContentHandler> {
	private static final String TAG_TABLES = "Tables";
	private static final String TAG_TABLE = "table";
	private static final String TAG_HEADER = "header";
	private static final String TAG_ROW = "row";
	private static final String TAG_TIME_ZONE = "timeZone";
	private static final String F_PARAMETER_ID = "parameterId";
	private static final String F_UNITS = "units";
	private static final String F_DATE = "date";
	private static final String F_TIME = "time";
	/**
	 * Default creation time, used when a header has creationDate but no creationTime.
	 */
	private static final String TIME_ZERO = "00:00:00";

	/**
	 * Equals the 25 column letters b to z. Each letter may appear at most once and only in order,
	 * so numberOfParameters never exceeds this.
	 */
	private static int MAX_NUM_PARAMETERS = 25;
	/**
	 * Growth step for the row arrays; the initial capacity is twice this, 50 rows.
	 */
	private static int EXTRA_CAPACITY = 25;
	/**
	 * Parses dates as GMT until a timeZone element replaces the zone. The new zone stays for every
	 * later table parsed by this instance, because nothing resets it.
	 */
	private FastDateFormat fastDateFormat = FastDateFormat.getInstance("yyyy-MM-dd", "HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);
	/**
	 * Indexed by ordinal to walk the elements that a header skips, before the detected one or at its end.
	 */
	private static final HeaderElement[] HEADER_ELEMENTS = HeaderElement.class.getEnumConstants(); // cache of the enum constants

	// Use to detect wrong ordering of required (special) header elements and that optional(special) header elements should only occur once
	private HeaderElement currentHeaderElement = null;
	/**
	 * Declaration order is the required order of header elements, because detectHeaderElement
	 * compares ordinals, so moving a constant changes which documents are accepted. R marks an
	 * element that may not be skipped and M one that may repeat; qualifierId is the only one with
	 * M. The names of the constants b to z are matched against row attribute names.
	 */
	private enum HeaderElement {

		// PI defined header elements
		locationId(F.R),
		qualifierId(F.M),

		// time-series domain headers
		a(F.R),
		// time-series value headers
		b(F.R),
		c, d, e, f, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, y, z,

		// more PI defined headers
		startDate(F.A | F.R),

		// 'Common' defined header elements
		longName,
		stationName,
		sourceOrganisation,
		sourceSystem, 
		fileDescription, 
		comment, 
		creationDate,
		creationTime,
		region;      

		private final int flags;

		HeaderElement() {
			flags = 0;
		}

		HeaderElement(int flags) {
			this.flags = flags;
		}

		public boolean isRequired() {
			return (flags & F.R) != 0;
		}

		public boolean isMultipleAllowed() {
			return (flags & F.M) != 0;
		}

		// header element flags
		interface F {
			int A = 0x01;
			int R = 0x02;   // required
			int M = 0x04;   // multiple allowed
		}
	}
	/**
	 * Number of value columns declared by the current header; it indexes columnIds, parameterIds,
	 * units and values.
	 */
	private int numberOfParameters = 0; 
	private int numberOfRows = 0; // =  number of domain values

	/**
	 * One header object per table. putValues changes its parameter id and unit before each handoff
	 * to the handler.
	 */
	private PiTimeSeriesHeader   header = null;

	private List<String> qualifiers = new ArrayList<>();

	private String creationDateText = null;
	private String creationTimeText = null;
	private XMLStreamReader reader = null;
	private String virtualFileName = null;

	private TimeSeriesContentHandler contentHandler = null;

	/**
	 * Starts with room for 50 rows and grows in steps of EXTRA_CAPACITY.
	 */
	private float[]  domainValues = new float[EXTRA_CAPACITY * 2];
	private String[]   columnIds = new String[MAX_NUM_PARAMETERS];
	private String[] parameterIds = new String[MAX_NUM_PARAMETERS];
	private String[]        units = new String[MAX_NUM_PARAMETERS];
	/**
	 * Indexed as [column][row]. All 25 columns are grown and shrunk together with domainValues,
	 * including columns the table does not use.
	 */
	private float[][]     values = new float[MAX_NUM_PARAMETERS][EXTRA_CAPACITY * 2];

	@Override
	public void parse(XMLStreamReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
		this.reader = reader;
		this.virtualFileName = virtualFileName;		
		this.contentHandler = contentHandler;

		reader.require(START_DOCUMENT, null, null);
		reader.nextTag();
		reader.require(START_ELEMENT,null, TAG_TABLES); // Make sure Tables is opened by the inputStream
		reader.nextTag();

		while (reader.getEventType() != END_ELEMENT) {
			// handle time zone
			parseTimeZone();
			parseTable();
		}

		reader.require(END_ELEMENT, null, TAG_TABLES);
		reader.next(); // Do not close the reader here
		reader.require(END_DOCUMENT, null, null);

	}
	//== Table ==================================================================
	private void parseTable() throws Exception {
		// A fresh header and zeroed counters per table, so the shared arrays are refilled from
		// index 0.
		header = new PiTimeSeriesHeader();
		numberOfParameters = 0; 
		numberOfRows = 0; // =  number of domain values
		reader.require(START_ELEMENT, null, TAG_TABLE);
		reader.nextTag();
		parseHeader();

		reader.require(START_ELEMENT, null, null); // Just check another element...closing table or opening row

		parseTableRows();

		reader.require(END_ELEMENT, null, TAG_TABLE);
		reader.nextTag();

		// Runs only after the whole table, including its closing tag, has been read, so the
		// handler never sees a partly validated table.
		putValues();
	}

	/**
	 * Trims the row arrays to exactly numberOfRows so the handler sees no padding. For example, 30
	 * rows in the initial 50-slot arrays become length 30, and a later, larger table grows them
	 * again through ensureCapacity.
	 */
	private void putValues() {
		// Final correction of the allocated arrays
		if (numberOfRows < domainValues.length) {
			domainValues = FloatArrayUtils.resize(domainValues, numberOfRows);
			resize(numberOfRows, values);
		}

		// A single domain axis holding the values of column a.
		contentHandler.setDomainAxesValues(new float[][] {domainValues});
		// Each value column becomes its own time series that shares the header fields and the
		// domain axis; only the parameter id and unit change between iterations.
		for (int i = 0; i < numberOfParameters; i++) {	
			header.setParameterId(parameterIds[i]);
			header.setUnit(units[i]);
			contentHandler.setNewTimeSeriesHeader(header);
			contentHandler.setValues(values[i]);
			contentHandler.applyCurrentFields();
		}
	}

	//== Header =================================================================
	private void  parseHeader() throws Exception {
		// Header elements must follow HeaderElement order; the reader ends just past the closing
		// header tag.
		reader.require(START_ELEMENT, null, TAG_HEADER);
		if (reader.getAttributeCount() > 0) {
			throw new Exception("Attributes are not allowed for header element ");
		}
		reader.nextTag();
		initHeader();
		// handle header elements			
		do {			
			// The do-while needs at least one header element. An empty header fails in
			// detectHeaderElement because the reader is on END_ELEMENT.
			detectHeaderElement();
			parseHeaderElement();
		}
		while (reader.getEventType() != END_ELEMENT);
		// Required elements after the last one seen are still missing. For example, a header
		// ending at b throws "Required header item missing: startDate".
		checkRequiredItems(currentHeaderElement.ordinal() + 1, HEADER_ELEMENTS.length);

		if (!qualifiers.isEmpty()) {
			 // Every repeated qualifierId is set together as one array.
			 header.setQualifierIds(Clasz.strings.newArrayFrom(qualifiers));
		}

		if (creationDateText != null) {
			try {
				// creationTimeText defaults to 00:00:00, so a creationDate alone gives midnight in
				// the current zone. A creationTime without a creationDate is ignored.
				long creationTime = fastDateFormat.parseToMillis(creationDateText, creationTimeText);
				header.setCreationTime(creationTime);
			}
			catch (ParseException e) {
				throw new Exception("Can not parse creation date/time " + creationDateText + " " + creationTimeText );
			}
		}

		reader.require(END_ELEMENT, null, TAG_HEADER);
		reader.nextTag();

	}

	/**
	 * Each case must leave the reader on the element's END_ELEMENT. getElementText does this for
	 * text elements, while the attribute-only elements a, b to z and startDate step there with
	 * nextTag.
	 */
	private void parseHeaderElement() throws Exception {
		switch (currentHeaderElement) {
		case locationId:
			header.setLocationId(reader.getElementText());
			break;
		case qualifierId:
			qualifiers.add(reader.getElementText());
			break;
		case a: // Domain information
			// The domain column's parameterId and units come from attributes; a missing attribute
			// gives null.
			header.setDomainParameterIds(new String[] {reader.getAttributeValue(null, F_PARAMETER_ID)});			
			header.setDomainUnits(new String[] {reader.getAttributeValue(null, F_UNITS)});
			reader.nextTag();
			break;
		case b: // Value information
		case c: // Value information
		case d: // Value information
		case e: // Value information
		case f: // Value information
		case g: // Value information
		case h: // Value information
		case i: // Value information
		case j: // Value information
		case k: // Value information
		case l: // Value information
		case m: // Value information
		case n: // Value information
		case o: // Value information
		case p: // Value information
		case q: // Value information
		case r: // Value information
		case s: // Value information
		case t: // Value information
		case u: // Value information
		case v: // Value information
		case w: // Value information
		case x: // Value information
		case y: // Value information
		case z: // Value information
			// The letter is stored so that parseTableRows can check row attributes against the
			// same column order.
			columnIds[numberOfParameters] = currentHeaderElement.name();
			parameterIds[numberOfParameters] = reader.getAttributeValue(null, F_PARAMETER_ID);
			units[numberOfParameters] = reader.getAttributeValue(null, F_UNITS);
			numberOfParameters++;
			reader.nextTag();

			break;
		case startDate:
			// The start time goes to the handler, parsed with the zone that is current at this
			// point.
			contentHandler.setTime(parseTime());
			break;
		case longName:
			header.setLongName(reader.getElementText());
			break;
		case stationName:
			header.setLocationName(reader.getElementText());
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
			// The comment is set on the handler, not the header; initHeader clears it for each
			// table.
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
		default:
			break;
		}
		reader.require(END_ELEMENT, null, currentHeaderElement.name());
		reader.nextTag();
	}

	/**
	 * The file description defaults to the virtual file name and is overwritten if the header has
	 * a fileDescription element.
	 */
	private void initHeader() {
		header.clear();
		header.setFileDescription(virtualFileName);
		contentHandler.setComment(null);
		currentHeaderElement = null;
		creationDateText = null;
		creationTimeText = TIME_ZERO;
		qualifiers.clear();
	}

	/**
	 * The tag name must equal a constant name exactly. For example, after locationId, a b tag
	 * passes the order check, but checkRequiredItems from qualifierId up to b finds a required, so
	 * "Required header item missing: a" is thrown.
	 */
	private void detectHeaderElement() throws Exception {
		if (reader.getEventType() != START_ELEMENT) {
			throw new Exception("header element expected");
		}
		String tagName = reader.getLocalName();

		HeaderElement detected;
		try {
			detected = Enum.valueOf(HeaderElement.class, tagName);
		}
		catch (Exception e) {
			throw new Exception("Unknown header element: " + tagName);
		}

		// A repeated qualifierId is accepted before the order and duplicate checks, which would
		// otherwise reject it.
		if (currentHeaderElement == detected && currentHeaderElement.isMultipleAllowed()) {
			return;
		}

		if (currentHeaderElement != null && detected.ordinal() < currentHeaderElement.ordinal()) {
			throw new Exception("Header elements in wrong order: " + tagName);
		}

		if (currentHeaderElement == detected) {
			throw new Exception("Duplicate header element: " + tagName);
		}

		// check for required items
		int nextItemIndex = currentHeaderElement == null ? 0 : currentHeaderElement.ordinal() + 1;
		assert nextItemIndex < HEADER_ELEMENTS.length;
		// Elements skipped between the previous element and the detected one must not be required.
		checkRequiredItems(nextItemIndex, detected.ordinal());
		currentHeaderElement = detected;
	}

	/**
	 * Throws for the first required header item with an index from fromIndex up to, not including, toIndex.
	 */
	private static void checkRequiredItems(int fromIndex, int toIndex) throws Exception {
		for (int itemIndex = fromIndex; itemIndex < toIndex; itemIndex++) {
			HeaderElement nextItem = HEADER_ELEMENTS[itemIndex];
			if (nextItem.isRequired()) {
				throw new Exception("Required header item missing: " + nextItem);
			}
		}
	}

	//== Table rows =============================================================

	private void parseTableRows() throws Exception {
		// Rows are children of an inner element also named table, which follows the header inside
		// the outer table.
		reader.require(START_ELEMENT, null, TAG_TABLE);
		reader.nextTag();
		// Starting at negative infinity lets the first row pass the sort check.
		float previousDomainValue = Float.NEGATIVE_INFINITY; 
		while (reader.getEventType() != END_ELEMENT) {
			reader.require(START_ELEMENT, null, TAG_ROW);			
			// For example, with columns b and c declared, each row needs exactly three attributes.
			if (numberOfParameters != (reader.getAttributeCount() - 1)) {
				throw new Exception("Each row should have exactly " + (numberOfParameters + 1) + " columns" );
			}

			// Read all attributes for the row and store the a and b attributes in the object
			String localPart;
			String attributeValue;
			
			// domainValue value (a) and column value (b)
			float domainValue = Float.NaN;
			
			// When the row index reaches capacity, for example row 50 with the initial 50 slots,
			// the domain array and every column array are enlarged by EXTRA_CAPACITY.
			if (numberOfRows >= domainValues.length) {
				domainValues = Clasz.floats.ensureCapacity(domainValues, numberOfRows + EXTRA_CAPACITY);
				ensureCapacity(values);
			}
			
			int column = 0;
			int numAttributes = reader.getAttributeCount();
			for (int i = 0; i < numAttributes; i++) {
				localPart=reader.getAttributeName(i).getLocalPart();
				attributeValue=reader.getAttributeValue(i);
				try {
					// Attribute a may appear at any position; the other attributes are matched in
					// order against columnIds.
					if (TextUtils.equals(localPart,"a")) {
						domainValue = TextUtils.parseFloat(attributeValue);						
					} else {
						if (!columnIds[column].equals(localPart)) 
							throw new Exception ("Attribute " + columnIds[column] + " expected in column " + (i + 1) + ". Found " + localPart);
						   
						values[column][numberOfRows] = TextUtils.parseFloat(attributeValue);						
						column++;
					}
				} catch (NumberFormatException e) {
					throw new Exception("Invalid value " + attributeValue + " for attribute " + localPart + " in table rows");
				}
			}
			
			// NaN here means no a attribute was read.
			if (Float.isNaN(domainValue)) {
			    throw new IOException("Required attribute 'a' is missing in table rows");
			}
			// Equal consecutive domain values are accepted; only a decreasing value fails.
			if (domainValue < previousDomainValue) {
				throw new IOException("Values in column 'a' should be sorted ascending (" + domainValue + " < " + previousDomainValue + ")");
			}
			if (column < 1) {
			    throw new IOException("Required attribute 'b' is missing in table rows");
			}
			
			domainValues[numberOfRows] = domainValue;				
			previousDomainValue = domainValue;
			
			numberOfRows++;
			// Hop over row element and to the next opening of a row or closing of the table
			reader.nextTag();
			// Rows must have no child elements, because the first nextTag is expected to land on
			// the row's own closing tag.
			reader.nextTag();			
		}
		
		// At least two rows
		if (numberOfRows < 2) {
			throw new Exception("table should have at least two rows !");
		}
		
		reader.require(END_ELEMENT, null, TAG_TABLE);
		// This leaves the reader on the outer table's END_ELEMENT, which parseTable checks.
		reader.nextTag();
	}

	//== time zone ==============================================================
	private void parseTimeZone() throws Exception {
		// The timeZone element is optional: any other element returns without being consumed.
		if (reader.getEventType() != START_ELEMENT) return;
		if (!TextUtils.equals(reader.getLocalName(), TAG_TIME_ZONE)) return;
		try {
			double timeZoneOffset = Double.parseDouble(reader.getElementText());
			// The zone built from the numeric offset stays in fastDateFormat for all later date
			// parsing.
			TimeZone timeZone = TimeZoneUtils.createTimeZoneFromDouble(timeZoneOffset);
			fastDateFormat.setTimeZone(timeZone);
		} catch (NumberFormatException e) {
			throw new Exception("Not valid timeZone format", e);
		}
		reader.require(END_ELEMENT, null, TAG_TIME_ZONE);
		reader.nextTag();
	}
	//== helper methods =========================================================

	private long parseTime() throws Exception {
		// Both the date and time attributes are required. The final nextTag leaves the reader on
		// END_ELEMENT for parseHeaderElement to check.
		String date = reader.getAttributeValue(null, F_DATE);
		if (date == null) {
			throw new Exception("Attribute " + currentHeaderElement + "-date is missing");
		}
		String time = reader.getAttributeValue(null, F_TIME);
		if (time == null) {
			throw new Exception("Attribute " + currentHeaderElement + "-time is missing");

		}
		long timeInMillies;
		try {
			timeInMillies = fastDateFormat.parseToMillis(date, time);
		} catch (ParseException e) {
			throw new Exception("Not a valid data time for " + currentHeaderElement + " " + date + " " + time, e);
		}
		reader.nextTag();
		return timeInMillies;
	}

	// Ensures that each column array has EXTRA_CAPACITY more elements
	private static void ensureCapacity(float[][] values) {
		// Each column grows past its current length, so every column keeps the same length as
		// domainValues.
		for (int column = 0; column < values.length; column++) {
			values[column] = Clasz.floats.ensureCapacity(values[column], values[column].length + EXTRA_CAPACITY);
		}
	}

	private static void resize(int rows, float[][] values) {
		for (int column = 0; column < values.length; column++) {
			// Every column is cut to the row count, keeping it aligned with the trimmed
			// domainValues.
			values[column] = FloatArrayUtils.resize(values[column], rows);
		}
	}
}
