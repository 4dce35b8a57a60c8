/*
 * Static helpers that read, write, validate and inspect XML through SAX, StAX, DOM and JAXP
 * validation, and convert XML Schema date-times and durations. Class initialization sets each JAXP
 * factory system property to the JDK's built-in implementation and clears the external DTD and
 * stylesheet access properties. JAXP factories are not required to be thread-safe, so parser,
 * transformer, schema, document-builder and StAX factories are cached per thread and created on
 * first use. Validators are pooled by schema name and taken out of the pool while in use. Names
 * ending in fi or finf switch readers and writers to Fast Infoset classes loaded by reflection;
 * other text is read through LineReader, and the SAX path updates its line number on a parse
 * error.
 */
package nl.ixvodex.util;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import nl.ixvodex.util.function.Function;
import nl.ixvodex.util.function.Predicate;
import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.io.AsynchronousInputStream;
import nl.ixvodex.util.io.AutoCloseOnFailure;
import nl.ixvodex.util.io.AutoCloseableXMLStreamReader;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeStep;
import nl.ixvodex.util.timeseries.TimeStepUtils;

import com.sun.istack.XMLStreamReaderToContentHandler;
import com.sun.xml.txw2.output.IndentingXMLStreamWriter;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import static java.lang.Character.getNumericValue;
import static java.lang.Character.isDigit;
import static java.lang.Long.MAX_VALUE;
import static java.lang.Long.MIN_VALUE;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD;
import static javax.xml.XMLConstants.ACCESS_EXTERNAL_SCHEMA;
import static javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET;
import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;
import static nl.ixvodex.util.TimeZoneUtils.GMT;

public final class XmlUtils {

	/**
	 * Per-thread formatter for second-precision timestamps with a numeric zone such as +0000.
	 * parseDateTimeString and formatDateTime share it, and formatDateTime changes the time zone of
	 * the instance it gets.
	 */
	private static final ThreadLocalCache<FastDateFormat> DATE_FORMAT_THREAD_LOCAL =
			ThreadLocalCache.withInitial(
					() -> FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssZ", GMT, Locale.US, null),
					FastDateFormat::getMemorySize);

	/**
	 * Same as above but with milliseconds. parseDateTimeString picks it when the reformatted text
	 * has a '.' right after the seconds.
	 */
	private static final ThreadLocalCache<FastDateFormat> DATE_MILLI_FORMAT_THREAD_LOCAL =
			ThreadLocalCache.withInitial(
					() -> FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSZ", GMT, Locale.US, null),
					FastDateFormat::getMemorySize);

	/**
	 * Hash codes of XML strings already validated during unit tests. The set is shared across
	 * threads, so access is synchronized on the set itself.
	 */
	private static final IntSet VALIDATED_STRING_HASHES = new IntSet();

	static {
		// Each factory property is set to the class name of the JDK's built-in implementation.
		// Later lookups through these properties then resolve to that class rather than to another
		// implementation found on the classpath.
		System.setProperty(
				"javax.xml.transform.TransformerFactory",
				TransformerFactory.newDefaultInstance().getClass().getName());

		System.setProperty(
				"javax.xml.parsers.DocumentBuilderFactory",
				DocumentBuilderFactory.newDefaultInstance().getClass().getName());

		System.setProperty(
				"javax.xml.parsers.SAXParserFactory",
				SAXParserFactory.newDefaultInstance().getClass().getName());

		System.setProperty(
				"javax.xml.stream.XMLOutputFactory",
				XMLOutputFactory.newDefaultFactory().getClass().getName());

		System.setProperty(
				"javax.xml.stream.XMLInputFactory",
				XMLInputFactory.newDefaultFactory().getClass().getName());

		System.setProperty(
				"javax.xml.validation.SchemaFactory:http://www.w3.org/2001/XMLSchema",
				javax.xml.validation.SchemaFactory.newDefaultInstance().getClass().getName());

		// An empty value for these access properties permits no protocol for external DTDs and
		// stylesheets. The schema property is cleared only when no value was set, so a value
		// configured before class initialization is kept.
		System.setProperty(
				"javax.xml.accessExternalDTD", "");

		if (System.getProperty("javax.xml.accessExternalSchema") == null)
			System.setProperty("javax.xml.accessExternalSchema", "");

		System.setProperty(
				"javax.xml.accessExternalStylesheet", "");
	}

	/**
	 * Calling this static method triggers class initialization if it has not happened yet, which
	 * runs the static block above.
	 */
	public static void setFactoryProperties() {}

	private XmlUtils() {
	}

	/**
	 * Looks for an element with the specified <code>elementName</code> in the <code>parser</code>.
	 * If found the parser will be on the start tag of the element on return true, otherwise false
	 * to indicate that no element was found.
	 *
	 * @param parser      StreamParser for reading.
	 * @param elementName Name of element that we are looking for.
	 * @return True if found otherwise false.
	 * @throws XMLStreamException when parser problem.
	 */
	public static boolean gotoStartElement(final XMLStreamReader parser, final String elementName) throws XMLStreamException {
		// Returns false at once at END_DOCUMENT, because calling next() there is not allowed by
		// StAX.
		if (parser.getEventType() == END_DOCUMENT) return false;

		int type;
		// next() is called before any check, so the event the parser is on at entry is never
		// tested, and a parser already on the wanted start tag moves past it. Only the local name
		// is matched, so prefixes and namespaces are ignored.
		while ((type = parser.next()) != END_DOCUMENT) {
			if (type == START_ELEMENT && parser.getName().getLocalPart().equals(elementName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks for an element with the specified <code>elementName</code> in the <code>parser</code>.
	 * If found the parser will be on the start tag of the element on return true, otherwise false
	 * to indicate that no element was found.
	 *
	 * @param parser      StreamParser for reading.
	 * @param elementName Name of element that we are looking for.
	 * @param untilEndTag Name of element name where to stop searching for the <code>elementName</code>
	 * @return True if found otherwise false.
	 * @throws XMLStreamException when parser problem.
	 */
	public static boolean gotoStartElement(final XMLStreamReader parser, final String elementName, final String untilEndTag) throws XMLStreamException {
		if (parser.getEventType() == END_DOCUMENT) return false;
		int type;
		while ((type = parser.next()) != END_DOCUMENT) {
			// The stop name is tested before the wanted name, on both start and end tags. If both
			// names are equal the method returns false, and on a false return through this branch
			// the parser rests on the stop tag.
			if ((type == START_ELEMENT || type == END_ELEMENT) && parser.getName().getLocalPart().equals(untilEndTag)) {
				return false;
			}
			if (type == START_ELEMENT && parser.getName().getLocalPart().equals(elementName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Predicate form of the search. The stop test runs first on start and end tags, the wanted
	 * test runs on start tags only, and both see the local name. Exceptions of type E from either
	 * predicate pass straight out.
	 */
	public static <E extends Throwable> boolean gotoStartElement(
			final XMLStreamReader parser,
			final Predicate<String, E> neededElement,
			final Predicate<String, E> untilEndElement) throws XMLStreamException, E {

		if (parser.getEventType() == END_DOCUMENT) return false;
		int type;
		while ((type = parser.next()) != END_DOCUMENT) {
			if ((type == START_ELEMENT || type == END_ELEMENT) && untilEndElement.test(parser.getName().getLocalPart())) {
				return false;
			}
			if (type == START_ELEMENT && neededElement.test(parser.getName().getLocalPart())) {
				return true;
			}
		}
		return false;
	}

	public static String getSchemaName(final String shortText) {
		final String schemaLocationString = getSchemaLocationString(shortText);
		return schemaLocationString == null ? null : getSchemaFileName(schemaLocationString);
	}

	public static boolean fileIsIsoCompliantXmlFile(InputStream inputStream) throws IOException {
		// mark and reset are needed to peek without consuming, so streams without mark support are
		// rejected up front.
		if (!inputStream.markSupported()) throw new IllegalArgumentException("!inputStream.markSupported()");
		inputStream.mark(1000);
		try {
			final byte[] bytes = new byte[1000];
			// readNBytes keeps reading until 1000 bytes or end of stream, so a short file yields a
			// shorter string. An ASCII decode is enough for the literal prefix test.
			final int bytesRead = inputStream.readNBytes(bytes, 0, bytes.length);
			final String shortText = new String(bytes, 0, bytesRead, US_ASCII);
			// The prefix must be the very first characters, so an XML declaration, byte order mark
			// or leading whitespace before the root tag yields false.
			return shortText.startsWith("<gmd:MD_Metadata");
		} finally {
			// reset runs in finally, so the stream is rewound even when reading throws and the
			// caller reads from the start again.
			inputStream.reset();
		}
	}

	public static String getSchemaName(final FastBufferedInputStream inputStream) throws IOException {
		// Same 1000-byte peek; the mark limit equals the buffer size, so reset stays valid after
		// the read.
		inputStream.mark(1000);
		try {
			final byte[] bytes = new byte[1000];
			final int bytesRead = inputStream.readNBytes(bytes, 0, bytes.length);
			final String shortText = new String(bytes, 0, bytesRead, US_ASCII);
			return getSchemaName(shortText);
		} finally {
			inputStream.reset();
		}
	}

	public static String getSchemaLocationString(final String shortText) {
		// Plain text search, not XML parsing. The first occurrence of the attribute name counts,
		// even inside a comment, and only double-quoted values are found.
		final int i = shortText.indexOf("xsi:schemaLocation");
		if (i == -1) return null;

		final int j = shortText.indexOf('"', i + 1);
		if (j == -1) return null;

		final int k = shortText.indexOf('"', j + 1);
		if (k == -1) return null;
		// Adjacent quotes give an empty string rather than null, so callers can tell an empty
		// attribute from a missing one.
		if (k == j + 1) return "";

		return shortText.substring(j + 1, k);
	}

	public static Map<String, String> getSchemaUrls(final String shortText) {
		// The location string holds whitespace-separated pairs of namespace and schema location.
		// Words at even indexes become keys and the following words their values, in document
		// order; a repeated namespace keeps its last location.
		final String[] words = TextUtils.splitToWords(getSchemaLocationString(shortText));
		final Map<String, String> urls = new LinkedHashMap<>(words.length / 2);
		for (int i = 0; i < words.length; i += 2)
			urls.put(words[i], words[i + 1]);
		return urls;
	}

	public static String getSchemaFileName(final String url) {
		int j = url.length() - ".xsd".length() - 1;
		while (j != 0) {
			final char c = url.charAt(j - 1);
			if (Character.isWhitespace(c) || c == '/' || c == '\\') break;
			j--;
		}
		final String s = url.substring(j);
		// Names starting with EA keep their case. Any other name gets a lower-case first letter,
		// so "Foo.xsd" becomes "foo.xsd".
		if (s.startsWith("EA")) return s;
		final char c = s.charAt(0);
		return Character.isLowerCase(c) ? s : TextUtils.toLowerCase(c) + s.substring(1);
	}

	/**
	 * Per-thread schema factory. Each thread builds its own on first use, because JAXP factories
	 * are not required to be thread-safe.
	 */
	private static final ThreadLocalCache<javax.xml.validation.SchemaFactory> SCHEMA_FACTORY_CACHE = new ThreadLocalCache<>();

	private static javax.xml.validation.SchemaFactory getThreadLocalSchemaFactory() {
		final javax.xml.validation.SchemaFactory value = SCHEMA_FACTORY_CACHE.get();
		if (value != null) return value;
		try {
			final javax.xml.validation.SchemaFactory factory = javax.xml.validation.SchemaFactory.newDefaultInstance();
			// Empty access values block loading external DTDs and imported or included schemas
			// over any protocol while compiling schemas.
			factory.setProperty(ACCESS_EXTERNAL_DTD, "");
			factory.setProperty(ACCESS_EXTERNAL_SCHEMA, "");
			SCHEMA_FACTORY_CACHE.set(factory, 12L);
			return factory;
		} catch (SAXNotRecognizedException | SAXNotSupportedException ex) {
			// Configuration exceptions are rethrown unchecked so callers need not declare them.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Each overload compiles with the calling thread's factory, so every schema gets the same
	 * external-access limits.
	 */
	public static Schema newSchema(final Source schema) throws SAXException {
		return getThreadLocalSchemaFactory().newSchema(schema);
	}

	public static Schema newSchema(final File schema) throws SAXException {
		return getThreadLocalSchemaFactory().newSchema(schema);
	}

	public static Schema newSchema(final URL schema) throws SAXException {
		return getThreadLocalSchemaFactory().newSchema(schema);
	}

	public static Schema newSchema(final Source[] schemas) throws SAXException {
		return getThreadLocalSchemaFactory().newSchema(schemas);
	}

	public static void parse(final Reader reader, final String virtualFileName, final ContentHandler contentHandler) throws SAXException, IOException {
		parse(reader, virtualFileName, contentHandler, false);
	}

	public static void parse(final String xml, final String virtualFileName, final ContentHandler contentHandler) throws SAXException, IOException {
		try (final LineReader reader = new LineReader(xml, virtualFileName)) {
			parse(reader, virtualFileName, contentHandler, false);
		}
	}

	public static void parse(final Reader reader, final String virtualFileName, final ContentHandler contentHandler, final boolean nameSpaceAware) throws SAXException, IOException {
		final XMLReader xmlReader;
		try {
			// The factory is reused by later calls on this thread, so the namespace flag is set on
			// every call rather than relying on a value left by an earlier call.
			final SAXParserFactory factory = getParserFactory();
			factory.setNamespaceAware(nameSpaceAware);
			xmlReader = factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException ex) {
			throw new RuntimeException(ex);
		}

		xmlReader.setContentHandler(contentHandler);
		final InputSource source = new InputSource(reader);
		// The public id carries the virtual file name into the locations of parse errors.
		source.setPublicId(virtualFileName);
		try {
			xmlReader.parse(source);
		} catch (SAXParseException ex) {
			// On a parse error, the LineReader's line number is set to the line the parser
			// reported before the exception is rethrown.
			if (reader instanceof LineReader) {
				((LineReader) reader).setLineNumber(ex.getLineNumber());
			}
			throw ex;
		}
	}

	private static final ThreadLocalCache<SAXParserFactory> PARSER_FACTORY_CACHE = new ThreadLocalCache<>();

	private static SAXParserFactory getParserFactory() {
		final SAXParserFactory value = PARSER_FACTORY_CACHE.get();
		if (value != null) return value;

		final SAXParserFactory parserFactory = SAXParserFactory.newDefaultInstance();
		try {
			// DOCTYPE declarations are rejected outright, so any input containing one fails to
			// parse, and external general entities are not resolved.
			parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			PARSER_FACTORY_CACHE.set(parserFactory, 12L);
			return parserFactory;
		} catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static final ThreadLocalCache<TransformerFactory> TRANSFORMER_FACTORY_CACHE = new ThreadLocalCache<>();

	/**
	 * Per-thread transformer factory, used for DOM output and for SAX-to-StAX handlers. Loading
	 * external DTDs and stylesheets over any protocol is blocked before the factory is cached.
	 */
	private static TransformerFactory getTransformerFactory() {
		final TransformerFactory value = TRANSFORMER_FACTORY_CACHE.get();
		if (value != null) return value;

		final TransformerFactory factory = TransformerFactory.newDefaultInstance();
		factory.setAttribute(ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(ACCESS_EXTERNAL_STYLESHEET, "");

		TRANSFORMER_FACTORY_CACHE.set(factory, 12L);
		return factory;
	}

	private static final ThreadLocalCache<DocumentBuilderFactory> DOCUMENT_BUILDER_FACTORY_CACHE = new ThreadLocalCache<>();

	/**
	 * Per-thread DOM builder factory. External DTD and schema access is blocked before it is
	 * cached.
	 */
	private static DocumentBuilderFactory getDocumentBuilderFactory() {
		final DocumentBuilderFactory value = DOCUMENT_BUILDER_FACTORY_CACHE.get();

		if (value != null) return value;

		final DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
		factory.setAttribute(ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(ACCESS_EXTERNAL_SCHEMA, "");

		DOCUMENT_BUILDER_FACTORY_CACHE.set(factory, 12L);
		return factory;
	}

	public static void parse(final File xmlFile, final ContentHandler contentHandler) throws SAXException, IOException {
		try (final AsynchronousInputStream inputStream = FileUtils.newBufferedInputStream(xmlFile)) {
			// The file name, not its path, becomes the virtual name, so its extension still
			// decides Fast Infoset handling and error messages show the bare name.
			parse(inputStream, xmlFile.getName(), contentHandler);
		}
	}

	public static boolean isFastInfoset(final File file) {
		return isFastInfoset(file.getPath());
	}

	public static boolean isFastInfoset(final String fileName) {
		final String extension = FileUtils.getFileExt(fileName);
		// Detection is by extension only, compared without regard to case: "data.FI" counts, while
		// a Fast Infoset file with another extension does not.
		return "finf".equalsIgnoreCase(extension) || "fi".equalsIgnoreCase(extension);
	}

	/**
	 * Returns null when the Fast Infoset SAX parser class is not on the classpath. Otherwise each
	 * call of the supplier builds a new parser through its no-argument constructor.
	 */
	private static Supplier<XMLReader, ReflectiveOperationException> createDefaultFastInfosetReaderFactory() {
		Class<?> factoryClass;
		try {
			factoryClass = Class.forName("com.sun.xml.fastinfoset.sax.SAXDocumentParser");
		} catch (final ClassNotFoundException e) {
			return null;
		}
		return () -> (XMLReader) factoryClass.getDeclaredConstructor().newInstance();
	}

	/**
	 * Resolved once, during class initialization.
	 */
	private static final Supplier<XMLReader, ReflectiveOperationException> FAST_INFOSET_READER_FACTORY = createDefaultFastInfosetReaderFactory();

	public static void parse(final InputStream inputStream, final String virtualFileName, final ContentHandler contentHandler) throws IOException, SAXException {
		if (isFastInfoset(virtualFileName)) {

			final XMLReader xmlReader;
			try {
				// If the field is null, calling get here throws a NullPointerException, which the
				// catch turns into an IOException, as it does for reflection failures.
				xmlReader = FAST_INFOSET_READER_FACTORY.get();
			} catch (Exception ex) {
				throw new IOException(ex);
			}

			xmlReader.setContentHandler(contentHandler);
			// Streams that are already BufferedInputStream instances are used as they are; others
			// get a FastBufferedInputStream wrapper.
			final InputSource source = new InputSource(inputStream instanceof BufferedInputStream ? inputStream : FastBufferedInputStream.create(inputStream, virtualFileName));
			source.setPublicId(virtualFileName);
			xmlReader.parse(source);
		} else {
			// Text XML goes through LineReader and the Reader overload. The try block closes the
			// reader whether parsing ends or fails.
			try (final LineReader reader = new LineReader(FastBufferedInputStream.create(inputStream, virtualFileName))) {
				parse(reader, virtualFileName, contentHandler);
			}
		}
	}

	public static void parse(final XMLStreamReader xmlStreamReader, final String virtualFileName, final ContentHandler contentHandler) throws SAXException {
		try {
			// Replays the reader's events from its current position as SAX calls on the handler.
			// Any exception, checked or not, becomes a SAXException whose message ends with a
			// newline and the virtual file name.
			new XMLStreamReaderToContentHandler(xmlStreamReader, contentHandler, false, false).bridge();
		} catch (Exception ex) {
			throw new SAXException(ex.getMessage() + '\n' + virtualFileName, ex);
		}
	}

	public static AutoCloseableXMLStreamReader createStreamReader(final InputStream inputStream, final String virtualFileName) throws XMLStreamException {
		// Fast Infoset input goes unbuffered to the reflectively loaded StAX factory, while text
		// input is buffered and read through LineReader. In both branches the original stream is
		// also handed to the wrapper, and the virtual name serves as system id.
		if (isFastInfoset(virtualFileName)) {
			return new AutoCloseableXMLStreamReader(
					getFastInfosetInputFactory().createXMLStreamReader(virtualFileName, inputStream), inputStream);
		} else {
			return new AutoCloseableXMLStreamReader(
					getInputFactory().createXMLStreamReader(virtualFileName, new LineReader(FastBufferedInputStream.create(inputStream, virtualFileName))), inputStream);
		}
	}

	public static <T, E extends Throwable> T parse(final File file, final Function<AutoCloseableXMLStreamReader, T, E> function) throws XMLStreamException, IOException, E {
		// Resources close in reverse order, reader before stream, whether the function returns or
		// throws; the file path serves as virtual name.
		try (final InputStream inputStream = FileUtils.newInputStream(file);
			 final AutoCloseableXMLStreamReader stream = createStreamReader(inputStream, file.getPath())) {
			return function.apply(stream);
		}
	}

	public static AutoCloseableXMLStreamReader createStreamReader(final String xml, final String virtualFileName) throws XMLStreamException {
		// No closeable is passed, since the input is an in-memory string.
		return new AutoCloseableXMLStreamReader(
				getInputFactory().createXMLStreamReader(virtualFileName, new LineReader(xml, virtualFileName)), null);
	}

	public static AutoCloseableXMLStreamReader createStreamReader(final Reader reader, final String virtualFileName) throws XMLStreamException {
		// The caller's reader is handed to the wrapper along with the StAX reader built on it.
		return new AutoCloseableXMLStreamReader(
				getInputFactory().createXMLStreamReader(virtualFileName, reader), reader);
	}

	public static AutoCloseableXMLStreamReader createStreamReader(final LineReader reader) throws XMLStreamException {
		// The LineReader supplies its own virtual file name as the system id.
		return new AutoCloseableXMLStreamReader(
				getInputFactory().createXMLStreamReader(reader.getVirtualFileName(), reader), reader);
	}

	public static XMLStreamWriter createIndenter(final XMLStreamWriter writer) {
		final IndentingXMLStreamWriter indenter = new IndentingXMLStreamWriter(writer);
		// Each nesting level is indented by four spaces.
		indenter.setIndentStep("    ");
		return indenter;
	}

	public static ContentHandler asContentHandler(final XMLStreamWriter writer) {
		// The JDK's identity transformer handler passes the SAX events on to the writer.
		final TransformerHandler handler = ExceptionUtils.uncheck(() -> ((SAXTransformerFactory) getTransformerFactory()).newTransformerHandler());
		// The cast requires the per-thread factory to be a SAXTransformerFactory. SAX events sent
		// to the returned handler are written to the given StAX writer.
		handler.setResult(new StAXResult(writer));
		return handler;
	}

	public static AutoCloseableXMLStreamWriter createStreamWriter(final Writer writer, final String systemId) throws XMLStreamException {
		return createStreamWriter(writer, systemId, true);
	}

	public static AutoCloseableXMLStreamWriter createStreamWriter(final LineWriter writer) throws XMLStreamException {
		return createStreamWriter(writer, writer.getVirtualFileName(), true);
	}

	public static AutoCloseableXMLStreamWriter createStreamWriter(
			final Writer writer,
			final String systemId,
			final boolean indent) throws XMLStreamException {

		final Result result = new StreamResult(writer);
		result.setSystemId(systemId);
		// Both branches force UTF-8 into the XML declaration, and the Writer is passed along as
		// the closeable.
		return indent
				? forceCharset(createIndenter(getOutputFactory().createXMLStreamWriter(result)), writer, UTF_8)
				: forceCharset(getOutputFactory().createXMLStreamWriter(result), writer, UTF_8);
	}

	/**
	 * Every writeStartDocument variant declares the given charset, which overrides any encoding
	 * the caller passes. The closeable is kept alongside the writer.
	 */
	private static AutoCloseableXMLStreamWriter forceCharset(final XMLStreamWriter writer, final Closeable closeable, final Charset charset) {
		return new AutoCloseableXMLStreamWriter(writer, closeable) {
			public @Override void writeStartDocument() throws XMLStreamException {
				super.writeStartDocument(charset.name(), null);
			}

			public @Override void writeStartDocument(final String version) throws XMLStreamException {
				super.writeStartDocument(charset.name(), version);
			}

			public @Override void writeStartDocument(final String encoding, final String version) throws XMLStreamException {
				super.writeStartDocument(charset.name(), version);
			}
		};
	}

	/**
	 * Holds back each start tag until the next event shows whether the element has content; an end
	 * tag that follows with only attributes in between yields an empty element. Example: start a,
	 * start b, end, end writes <a><b/></a>. Starting b flushes a as a normal start tag, the first
	 * end turns b into an empty element, and the second end closes a.
	 */
	public static AutoCloseableXMLStreamWriter createAutoEmptyElementDetector(final XMLStreamWriter writer, final Closeable closeable) {
		return new AutoCloseableXMLStreamWriter(writer, closeable) {
			// True while a start tag is held back. prefix, localName and namespaceURI describe
			// that tag, and a null namespaceURI selects the write call that takes only a local
			// name.
			boolean elementPending = false;
			String prefix = null;
			String localName = null;
			String namespaceURI = null;
			// Parallel lists of buffered attributes: index i in each list describes one attribute.
			// They are written in call order and cleared after each flush.
			List<String> attributePrefixes = new ArrayList<>();
			List<String> attributeNameSpaces = new ArrayList<>();
			List<String> attributeNames = new ArrayList<>();
			List<String> attributeValues = new ArrayList<>();

			public @Override void writeStartElement(final String localName) throws XMLStreamException {
				// A new start tag means the held element has content, so the held tag is written
				// as a normal start tag first.
				if (elementPending) writeStartElement();
				prefix = null;
				this.localName = localName;
				namespaceURI = null;
				elementPending = true;
			}

			public @Override void writeStartElement(final String namespaceURI, final String localName) throws XMLStreamException {
				if (elementPending) writeStartElement();
				prefix = null;
				this.localName = localName;
				this.namespaceURI = namespaceURI;
				elementPending = true;
			}

			public @Override void writeStartElement(final String prefix, final String localName, final String namespaceURI) throws XMLStreamException {
				if (elementPending) writeStartElement();
				this.prefix = prefix;
				this.localName = localName;
				this.namespaceURI = namespaceURI;
				elementPending = true;
			}

			public @Override void writeEmptyElement(final String namespaceURI, final String localName) throws XMLStreamException {
				// An empty element is content of the held element, so the held tag is flushed
				// first.
				if (elementPending) writeStartElement();
				super.writeEmptyElement(namespaceURI, localName);
			}

			public @Override void writeEmptyElement(final String prefix, final String localName, final String namespaceURI) throws XMLStreamException {
				if (elementPending) writeStartElement();
				super.writeEmptyElement(prefix, localName, namespaceURI);
			}

			public @Override void writeEmptyElement(final String localName) throws XMLStreamException {
				if (elementPending) writeStartElement();
				super.writeEmptyElement(localName);
			}

			public @Override void writeEndElement() throws XMLStreamException {
				// Nothing was written since the start tag, so it becomes an empty element. Its
				// attributes follow the writeEmptyElement call, which is the order StAX uses for
				// attributes.
				if (elementPending) {
					if (namespaceURI == null)
						super.writeEmptyElement(localName);
					else
						super.writeEmptyElement(prefix, localName, namespaceURI);
					writeAttributes();
					elementPending = false;
				} else {
					// Otherwise the start tag was already flushed, so a real end tag is written.
					super.writeEndElement();
				}
			}

			private void writeAttributes() throws XMLStreamException {
				final int n = attributeNames.size();
				for (int i = 0; i < n; i++)
					super.writeAttribute(
							attributePrefixes.get(i),
							attributeNameSpaces.get(i),
							attributeNames.get(i),
							attributeValues.get(i));
				// Cleared so that attributes never carry over to the next held element.
				attributePrefixes.clear();
				attributeNameSpaces.clear();
				attributeNames.clear();
				attributeValues.clear();
			}

			public @Override void writeAttribute(final String localName, final String value) throws XMLStreamException {
				// While a start tag is held, attributes are stored instead of written. This
				// two-argument form stores an empty prefix and namespace, and every buffered
				// attribute is later written through the four-argument call.
				if (elementPending) {
					attributePrefixes.add("");
					attributeNameSpaces.add("");
					attributeNames.add(localName);
					attributeValues.add(value);
				} else {
					super.writeAttribute(localName, value);
				}
			}

			public @Override void writeAttribute(final String prefix, final String namespaceURI, final String localName, final String value) throws XMLStreamException {
				if (elementPending) {
					attributePrefixes.add(prefix);
					attributeNameSpaces.add(namespaceURI);
					attributeNames.add(localName);
					attributeValues.add(value);
				} else {
					super.writeAttribute(prefix, namespaceURI, localName, value);
				}
			}

			public @Override void writeAttribute(final String namespaceURI, final String localName, final String value) throws XMLStreamException {
				if (elementPending) {
					attributePrefixes.add("");
					attributeNameSpaces.add(namespaceURI);
					attributeNames.add(localName);
					attributeValues.add(value);
				} else {
					super.writeAttribute(namespaceURI, localName, value);
				}
			}

			public @Override void writeNamespace(final String prefix, final String namespaceURI) throws XMLStreamException {
				// Namespace declarations are not buffered, so they force the held start tag out,
				// and an element that declares a namespace is never collapsed into an empty one.
				if (elementPending) writeStartElement();
				super.writeNamespace(prefix, namespaceURI);
			}

			public @Override void writeDefaultNamespace(final String namespaceURI) throws XMLStreamException {
				if (elementPending) writeStartElement();
				super.writeDefaultNamespace(namespaceURI);
			}

			public @Override void writeComment(final String data) throws XMLStreamException {
				// Comments, processing instructions, CDATA and text all count as content and flush
				// the held start tag first.
				if (elementPending) writeStartElement();
				super.writeComment(data);
			}

			public @Override void writeProcessingInstruction(final String target) throws XMLStreamException {
				if (elementPending) writeStartElement();
				super.writeProcessingInstruction(target);
			}

			public @Override void writeProcessingInstruction(final String target, final String data) throws XMLStreamException {
				if (elementPending) writeStartElement();
				super.writeProcessingInstruction(target, data);
			}

			public @Override void writeCData(final String data) throws XMLStreamException {
				if (elementPending) writeStartElement();
				super.writeCData(data);
			}

			public @Override void writeCharacters(final String text) throws XMLStreamException {
				if (elementPending) writeStartElement();
				super.writeCharacters(text);
			}

			public @Override void writeCharacters(final char[] chars, final int start, final int length) throws XMLStreamException {
				if (elementPending) writeStartElement();
				super.writeCharacters(chars, start, length);
			}

			// Writes the held start tag through the overload matching what was captured, then its
			// buffered attributes, and clears the pending flag.
			private void writeStartElement() throws XMLStreamException {
				if (namespaceURI == null)
					super.writeStartElement(localName);
				else
					super.writeStartElement(prefix, localName, namespaceURI);
				writeAttributes();
				elementPending = false;
			}
		};
	}

	/**
	 * Per-thread default StAX input factory, shared by every text stream reader here; it is
	 * created without further settings.
	 */
	public static XMLInputFactory getInputFactory() {
		final XMLInputFactory factory = INPUT_FACTORY_CACHE.get();
		if (factory != null) return factory;

		final XMLInputFactory dataFactory = XMLInputFactory.newDefaultFactory();
		INPUT_FACTORY_CACHE.set(dataFactory, 12L);

		return dataFactory;
	}

	/**
	 * Per-thread default StAX output factory, used by every writer that is not Fast Infoset.
	 */
	private static XMLOutputFactory getOutputFactory() {
		final XMLOutputFactory value = OUTPUT_FACTORY_CACHE.get();
		if (value != null) return value;

		final XMLOutputFactory dataFactory = XMLOutputFactory.newDefaultFactory();
		OUTPUT_FACTORY_CACHE.set(dataFactory, 12L);

		return dataFactory;
	}

	private static final ThreadLocalCache<XMLOutputFactory> FAST_INFOSET_OUTPUT_FACTORY_CACHE = new ThreadLocalCache<>();

	/**
	 * The Fast Infoset StAX factory is loaded by class name. If it is absent or cannot be built an
	 * Error is thrown, which in the code shown happens only when a Fast Infoset file is opened.
	 */
	private static XMLInputFactory getFastInfosetInputFactory() {
		final XMLInputFactory value = FAST_INFOSET_INPUT_FACTORY_CACHE.get();
		if (value != null) return value;

		final XMLInputFactory dataFactory;
		try {
			dataFactory = (XMLInputFactory) Class.forName("com.sun.xml.fastinfoset.stax.factory.StAXInputFactory").getConstructor().newInstance();
		} catch (ClassNotFoundException | InvocationTargetException | InstantiationException | IllegalAccessException | NoSuchMethodException e) {
			throw new Error(e);
		}
		FAST_INFOSET_INPUT_FACTORY_CACHE.set(dataFactory, 12L);
		return dataFactory;
	}

	private static final ThreadLocalCache<XMLInputFactory> FAST_INFOSET_INPUT_FACTORY_CACHE = new ThreadLocalCache<>();

	private static final ThreadLocalCache<XMLOutputFactory> OUTPUT_FACTORY_CACHE = new ThreadLocalCache<>();

	private static final ThreadLocalCache<XMLInputFactory> INPUT_FACTORY_CACHE = new ThreadLocalCache<>();

	public static AutoCloseableXMLStreamWriter createStreamWriter(final OutputStream outputStream, final String virtualFileName) throws XMLStreamException {
		// The buffered stream is held by AutoCloseOnFailure, and markSuccessful returns the
		// finished writer. The try-with-resources closes the holder on every exit.
		try (final AutoCloseOnFailure<FastBufferedOutputStream> fastBufferedOutputStream = new AutoCloseOnFailure<>(FastBufferedOutputStream.create(outputStream, virtualFileName))) {
			if (isFastInfoset(virtualFileName)) {
				// Fast Infoset output is binary, so no indenter or LineWriter is added, and UTF-8
				// is passed as the encoding.
				return fastBufferedOutputStream.markSuccessful(new AutoCloseableXMLStreamWriter(
						getFastInfosetOutputFactory().createXMLStreamWriter(fastBufferedOutputStream.get(), UTF_8.name()),
						fastBufferedOutputStream.get()));
			} else {
				// Text output is indented, forced to declare UTF-8, and written through a
				// LineWriter over the buffered stream, which is also the closeable.
				return fastBufferedOutputStream.markSuccessful(forceCharset(
						createIndenter(getOutputFactory().createXMLStreamWriter(new LineWriter(fastBufferedOutputStream.get(), UTF_8))),
						fastBufferedOutputStream.get(), UTF_8));
			}
		}
	}

	private static XMLOutputFactory getFastInfosetOutputFactory() {
		final XMLOutputFactory value = FAST_INFOSET_OUTPUT_FACTORY_CACHE.get();
		if (value != null) return value;

		XMLOutputFactory dataFactory;
		try {
			// Loaded by class name like the input factory; failure to find or build it throws
			// Error.
			dataFactory = (XMLOutputFactory) Class.forName("com.sun.xml.fastinfoset.stax.factory.StAXOutputFactory").getConstructor().newInstance();
			return dataFactory;
		} catch (ClassNotFoundException | InvocationTargetException | InstantiationException | IllegalAccessException | NoSuchMethodException e) {
			throw new Error(e);
		}
	}


	public static String getXmlStreamReaderLocationInfo(final XMLStreamReader streamReader) {
		// The text starts with a space so it can be appended to a message, e.g. "
		// localname:series, line:12, column:5".
		if (streamReader == null) return " unknown location";

		final StringBuilder sb = new StringBuilder(16);
		try {
			// getLocalName throws IllegalStateException when the reader is not on an element or
			// entity reference; the name is then left out.
			sb.append(" localname:" + streamReader.getLocalName());
		} catch (final Exception ignore) {
		}

		try {
			final Location location = streamReader.getLocation();
			if (location != null) {
				if (location.getPublicId() != null) {
					sb.append(", publicId:" + location.getPublicId());
				}
				// Unknown location parts report -1, or null for the public id, and are left out.
				if (location.getLineNumber() != -1) {
					sb.append(", line:" + location.getLineNumber());
				}
				if (location.getColumnNumber() != -1) {
					sb.append(", column:" + location.getColumnNumber());
				}
				if (location.getCharacterOffset() != -1) {
					sb.append(", offset:" + location.getCharacterOffset());
				}
			}
		} catch (final RuntimeException ignore) {
		}

		return sb.toString();
	}

	/**
	 * Idle validators keyed by schema file name. A validator is removed while in use so two
	 * threads never share one, and it is cached back afterwards.
	 */
	private static final Cache<String, Validator> VALIDATORS_POOL = new Cache<>();

	public static void validate(final String virtualFileName, final Reader reader, final SchemaFactory schemaFactory, final String schemaFileName) throws Exception {
		long validatorMemorySize;
		Validator validator;
		try {
			// The size is read before removal, while the entry is still in the pool.
			validatorMemorySize = VALIDATORS_POOL.getMemorySize(schemaFileName);
			validator = VALIDATORS_POOL.remove(schemaFileName);
			if (validator != null) {
				// reset clears state left from the previous document before reuse.
				validator.reset();
				if (validatorMemorySize == 0) validatorMemorySize = VALIDATORS_POOL.getMemorySize(schemaFileName);
			} else {
				final Schema schema = schemaFactory.getSchema(schemaFileName);
				validator = schema.newValidator();
				// A new validator's size counts the validator together with its schema.
				validatorMemorySize = MemorySizeUtils.sizeOf(validator, schema);
			}
		} catch (SAXException ex) {
			throw new IOException(ex);
		}

		try {
			final Source source = new StreamSource(reader, virtualFileName);
			try {
				// The virtual file name is the system id, so it appears in parser locations.
				validator.validate(source);
			} catch (SAXParseException ex) {
				// This will give line number and column number if available
				String errorString = "Xml file " + virtualFileName + " is not valid\n" + ExceptionUtils.getMessage(ex) + "\nline number = " + ex.getLineNumber();
				// The column is added only when the parser knows it; the message always holds the
				// file name, the parser message and the line.
				if (ex.getColumnNumber() != -1)
					errorString += "\ncolumn number = " + ex.getColumnNumber();
				throw new IOException(errorString);
			}
			// Need to catch IOException AND SAXException
			catch (IOException | SAXException ex) {
				throw new IOException(ex);
			}
		} finally {
			// the validator was taken out of the pool while in use, return it
			if (validatorMemorySize != 0) {
				// A size of zero stores nothing, so such a validator is dropped after use.
				VALIDATORS_POOL.cache(schemaFileName, validator, validatorMemorySize);
			}
		}
	}

	public static void validate(final String virtualFileName, final String xml, final SchemaFactory schemaFactory, final String schemaFileName) throws Exception {
		// The LineReader over the string is closed when validation ends or fails.
		try (final LineReader reader = new LineReader(xml, virtualFileName)) {
			validate(virtualFileName, reader, schemaFactory, schemaFileName);
		}
	}

	public static void validate(final String virtualFileName, final String xml, final SchemaFactory schemaFactory) throws Exception {
		if (SystemUtils.isUnitTestRunning()) {
			// during unit tests each distinct xml is only validated once
			synchronized (VALIDATED_STRING_HASHES) {
				// add returns false for a hash already present, so a repeated string, or a
				// different string with the same hash, is skipped.
				if (!VALIDATED_STRING_HASHES.add(xml.hashCode())) return;
			}
		}

		final String schemaLocationString = getSchemaLocationString(xml);
		if (schemaLocationString == null) {
			// When no location is found, the error says whether the text is not XML at all or only
			// lacks xsi:schemaLocation.
			if (!IOUtils.isXml(xml)) throw FileUtils.toConfigFile(virtualFileName).error("not a xml file");
			else throw FileUtils.toConfigFile(virtualFileName).error("Can not find schema location string");
		}
		if (!schemaLocationString.endsWith(".xsd"))
			throw FileUtils.toConfigFile(virtualFileName).error(String.format("Schema location string should end with .xsd, configuration: %s", schemaLocationString));
		validate(virtualFileName, xml, schemaFactory, getSchemaFileName(schemaLocationString));
	}

	public static void writeElement(final XMLStreamWriter out, final String elmName, final String elmValue) throws XMLStreamException {
		// writeCharacters escapes markup characters in the value.
		out.writeStartElement(elmName);
		out.writeCharacters(elmValue);
		out.writeEndElement();
	}

	public static String formatXSDuration(final long millis) {
		final TimeUnit unit = TimeUnit.getLargestUnit(millis, TimeUnit.SECOND);
		// n is millis counted in whole units of the chosen unit; HOUR with 7,200,000 ms gives n 2
		// and "PT2H".
		final long n = millis / unit.getMillis();
		if (unit == TimeUnit.YEAR) return "P" + n + 'Y';
		if (unit == TimeUnit.MONTH) return "P" + n + 'M';
		if (unit == TimeUnit.DAY) return "P" + n + 'D';
		if (unit == TimeUnit.HOUR) return "PT" + n + 'H';
		if (unit == TimeUnit.MINUTE) return "PT" + n + 'M';
		if (unit == TimeUnit.SECOND) return "PT" + n + 'S';
		// Any other unit falls back to whole seconds, and leftover milliseconds are dropped.
		return "PT" + millis / 1000 + 'S';
	}

	/**
	 * Parses a duration string such as P1DT2H.
	 *
	 * @param duration Duration String according to ISO XML Dateformat
	 * @return an equidistant time step of the unit if a single unit is found, otherwise a time step of the summed maximum millis.
	 */
	public static TimeStep parseXSDuration(final String duration) {
		final char[] chars = duration.toCharArray();

		int n = 0;
		final TimeUnit[] timeUnits = new TimeUnit[6];
		final int[] numbers = new int[timeUnits.length];
		boolean inTime = false; // we need to know to distinguish M = Month and Minute.

		char c;
		for (int i = 0; i < chars.length; i++) {
			c = chars[i];
			// Signs and the P designator are skipped, so "-P1D" parses the same as "P1D".
			if (c == '-' || c == '+' || c == 'P') continue;
			if (c == 'T') {
				inTime = true;
				continue;
			}
			if (isDigit(c)) {
				// Digits accumulate in numbers[n] until a designator letter closes the current
				// component. "P1DT2H" gives DAY 1, then HOUR 2, leaving n at 2.
				numbers[n] = numbers[n] * 10 + getNumericValue(c);
				continue;
			}
			final TimeUnit timeUnit = getTimeUnit(chars[i], inTime);
			// Any other character, such as a decimal point or 'W', is rejected.
			if (timeUnit == TimeUnit.NONE)
				throw new IllegalArgumentException("Duration string " + duration + " contains illegal values: " + chars[i]);
			timeUnits[n] = timeUnit;
			n++;
		}

		// A single component keeps its calendar unit, so "PT15M" becomes a 15-minute equidistant
		// step in GMT.
		if (n == 1) return TimeStepUtils.createEquidistant(TimeSpan.getInstance(timeUnits[0], numbers[0]), TimeZoneUtils.GMT);

		long millis = 0;
		for (int i = 0; i < n; i++) {
			// With several components, each count is multiplied by its unit's maximum length, and
			// the sum becomes a plain millisecond step.
			millis += timeUnits[i].getMaximumMillis() * numbers[i];
		}

		return SimpleEquidistantTimeStep.getInstance(millis);
	}

	/**
	 * Lower-case s, m and h are accepted too. Lower-case m always means minute, while upper-case M
	 * means month before T and minute after it.
	 */
	private static TimeUnit getTimeUnit(final char c, final boolean inTime) {
		switch (c) {
			case 's':
			case 'S':
				return TimeUnit.SECOND;
			case 'm':
				return TimeUnit.MINUTE;
			case 'H':
			case 'h':
				return TimeUnit.HOUR;
			case 'D':
				return TimeUnit.DAY;
			case 'M':
				return inTime ? TimeUnit.MINUTE : TimeUnit.MONTH;
			case 'Y':
				return TimeUnit.YEAR;
		}
		return TimeUnit.NONE;
	}

	/**
	 * Used only for its length, 10, which marks date-only input.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Used only for its length, 19. It marks date-time input without a zone and locates the
	 * character after the seconds.
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-ddTHH:mm:ss";

	private static String reformatDateTimeString(final String text) {
		final int dateStringLength = DATE_FORMAT.length();
		// "2020-01-02" becomes "2020-01-02T00:00:00+0000", midnight GMT.
		if (text.length() == dateStringLength) {
			return text + "T00:00:00+0000";
		}
		final int dateTimeStringLength = DATE_TIME_FORMAT.length();
		if (text.length() == dateTimeStringLength)
			return text + "+0000";
		// Replaces the 'Z' with "+0000" and keeps any fractional seconds before it.
		// "...05.123Z" becomes "...05.123+0000".
		if (text.charAt(text.length() - 1) == 'Z')
			return text.substring(0, text.length() - 1) + "+0000";

		// Otherwise the first colon at or after index 19, the one inside the offset, is removed.
		// "2020-01-02T03:04:05+01:00" becomes "2020-01-02T03:04:05+0100", and "...05.123+01:00"
		// becomes "...05.123+0100"; text with no such colon is returned unchanged.
		final int i = text.indexOf(':', dateTimeStringLength);
		if (i > 0) return text.substring(0, i) + text.substring(i + 1, text.length());
		return text;
	}

	public static long parseDateTimeString(final String text) throws ParseException {
		if (text == null || text.isEmpty()) throw new ParseException("Error parsing datetime: empty string", 0);
		final String formattedText = reformatDateTimeString(text);
		// A '.' right after the seconds selects the millisecond pattern.
		final SimpleDateFormat dateFormat =
				formattedText.charAt(DATE_TIME_FORMAT.length()) == '.'
						? DATE_MILLI_FORMAT_THREAD_LOCAL.get()
						: DATE_FORMAT_THREAD_LOCAL.get();
		final Date date = dateFormat.parse(formattedText);
		// The offset in the text fixes the instant, which is returned as epoch milliseconds.
		return date.getTime();
	}

	public static String formatDateTime(final long time, final TimeZone timeZone) {
		// These two extremes map to EMPTY_DATE instead of being formatted.
		if (time == MIN_VALUE || time == MAX_VALUE) return EMPTY_DATE;
		final FastDateFormat dateFormat = DATE_FORMAT_THREAD_LOCAL.get();
		dateFormat.setTimeZone(timeZone);
		final String formattedText = dateFormat.format(time);
		// The formatter writes offsets like +0100, so a colon is inserted at index 22:
		// "2020-01-02T03:04:05+0100" becomes "2020-01-02T03:04:05+01:00".
		final int timeZoneIndex = "yyyy-MM-ddTHH:mm:ss+00".length();
		return formattedText.substring(0, timeZoneIndex) + ':' + formattedText.substring(timeZoneIndex, formattedText.length());
	}

	private static final String EMPTY_DATE = "0000-00-00T00:00:00+00:00";

	public static void writeDom(final Writer writer, final Document document) throws IOException {
		try {
			// A transformer with no stylesheet copies the DOM to the writer unchanged; transformer
			// errors become IOException.
			getTransformerFactory().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	public static Document readDom(final File file) throws IOException {
		try {
			final DocumentBuilderFactory dbFactory = getDocumentBuilderFactory();

			// The cached factory already has these values, so setting them again leaves it
			// unchanged.
			dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

			// Each call builds a new DocumentBuilder from the per-thread factory; parse and
			// configuration errors surface as IOException.
			return dbFactory.newDocumentBuilder().parse(file);
		} catch (final ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
	}
}
