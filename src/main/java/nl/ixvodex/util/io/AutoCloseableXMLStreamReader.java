/*
 * Wraps a StAX XMLStreamReader together with a second AutoCloseable so that one close() call
 * releases both, which lets the pair be used in a single try-with-resources block. Most
 * XMLStreamReader methods forward straight to the wrapped reader. getElementText is rebuilt on top
 * of this class's own getEventType, next, getText and getLocation, reading text events up to the
 * matching END_ELEMENT. configError produces a ConfigException that carries this reader, for
 * callers to throw while parsing configuration.
 */
package nl.ixvodex.util.io;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ConfigException;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.TextUtils;

/**
 * Holds the reader and the extra resource for the wrapper's lifetime and closes them itself; the
 * non-final getAttributeValue, getLocation and getElementText are the only members a subclass can
 * override.
 */
@SuppressWarnings("CallToNativeMethodWhileLocked")
public class AutoCloseableXMLStreamReader implements AutoCloseable, XMLStreamReader
{
    /**
     * Target of every delegating method; the constructor does not check it for null.
     */
    private final XMLStreamReader reader;
    /**
     * Secondary resource, such as the stream the reader was created from, that close() releases
     * after the reader.
     */
    private AutoCloseable closeable;

    /**
     * Both arguments are stored as given, so the caller hands over responsibility for closing both
     * to this wrapper.
     */
    public AutoCloseableXMLStreamReader(XMLStreamReader xmlStreamReader, AutoCloseable closeable)
    {
        reader = xmlStreamReader;
        this.closeable = closeable;
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final Object getProperty(String s) throws IllegalArgumentException
    {
        return reader.getProperty(s);
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final int next() throws XMLStreamException
    {
        return reader.next();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final void require(int i, String s, String s1) throws XMLStreamException
    {
        reader.require(i, s, s1);
    }

    @Override
    @SuppressWarnings("FastStringJoin")
    public String getElementText() throws XMLStreamException
    {
        // Precondition: the cursor must sit on a START_ELEMENT; any other event fails at once with
        // the current location.
        if (getEventType() != START_ELEMENT)
            throw new XMLStreamException("parser must be on START_ELEMENT to read next text", getLocation());
        // The cursor steps past the start tag; when the loop exits it rests on the matching
        // END_ELEMENT.
        int eventType = next();
        // The first text event is held as a plain String, and the builder is created only when a
        // second event arrives, so single-chunk content needs no joining.
        String result = null;
        ArrayBuilder<String> chunks = null;
        while (eventType != END_ELEMENT)
        {
            // Character data, CDATA sections, ignorable whitespace and entity references all add
            // their getText() value to the result.
            if (eventType == CHARACTERS || eventType == CDATA || eventType == SPACE || eventType == ENTITY_REFERENCE)
            {
                String text = getText();
                if (result == null)
                    result = text;
                else
                {
                    // On the second chunk, the chunk already stored in result is copied in first
                    // so that the order is kept; for example "a" then "b" gives the builder ["a",
                    // "b"].
                    if (chunks == null)
                    {
                        chunks = Clasz.strings.newArrayBuilder();
                        chunks.add(result);
                    }
                    // Later chunks are appended in the order they arrive.
                    chunks.add(text);
                }
            }
            else if (eventType == PROCESSING_INSTRUCTION || eventType == COMMENT)
            {
                // skipping
            }
            else if (eventType == END_DOCUMENT)
                throw new XMLStreamException("unexpected end of document when reading element text content");
            else if (eventType == START_ELEMENT)
                throw new XMLStreamException("elementGetText() function expects text only elment but START_ELEMENT was encountered.", getLocation());
            else
                throw new XMLStreamException("Unexpected event type " + eventType, getLocation());
            // Processing instructions and comments fall through to here unchanged, so text on
            // either side of them is joined directly: "a<!--x-->b" yields "ab".
            eventType = next();
        }
        // An element with no text events, such as <e/> or <e><!--c--></e>, yields the empty string
        // rather than null.
        if (chunks == null)
            return result == null ? "" : result;
        // Joins every collected chunk with no separator; for the chunks ["a", "b", "c"] the result
        // is "abc".
        String[] arr = chunks.build();
        return TextUtils.join(arr, 0, arr.length, "");
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final int nextTag() throws XMLStreamException
    {
        return reader.nextTag();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final boolean hasNext() throws XMLStreamException
    {
        return reader.hasNext();
    }

    @Override
    public void close()
    {
        // The reader is closed before the secondary resource, because the reader may still
        // reference that resource.
        ExceptionUtils.close(reader::close);
        ExceptionUtils.close(closeable);
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final String getNamespaceURI(String s)
    {
        return reader.getNamespaceURI(s);
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final boolean isStartElement()
    {
        return reader.isStartElement();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final boolean isEndElement()
    {
        return reader.isEndElement();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final boolean isCharacters()
    {
        return reader.isCharacters();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final boolean isWhiteSpace()
    {
        return reader.isWhiteSpace();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public String getAttributeValue(String namespaceURI, String localName)
    {
        // Non-final, unlike most delegates, so a subclass can change how attribute values are
        // looked up by name.
        return reader.getAttributeValue(namespaceURI, localName);
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final int getAttributeCount()
    {
        return reader.getAttributeCount();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final QName getAttributeName(int i)
    {
        return reader.getAttributeName(i);
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final String getAttributeNamespace(int i)
    {
        return reader.getAttributeNamespace(i);
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final String getAttributeLocalName(int i)
    {
        return reader.getAttributeLocalName(i);
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final String getAttributePrefix(int i)
    {
        return reader.getAttributePrefix(i);
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final String getAttributeType(int i)
    {
        return reader.getAttributeType(i);
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public String getAttributeValue(int i)
    {
        return reader.getAttributeValue(i);
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final boolean isAttributeSpecified(int i)
    {
        return reader.isAttributeSpecified(i);
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final int getNamespaceCount()
    {
        return reader.getNamespaceCount();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final String getNamespacePrefix(int i)
    {
        return reader.getNamespacePrefix(i);
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final String getNamespaceURI(int i)
    {
        return reader.getNamespaceURI(i);
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final NamespaceContext getNamespaceContext()
    {
        return reader.getNamespaceContext();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final int getEventType()
    {
        return reader.getEventType();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final String getText()
    {
        return reader.getText();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final char[] getTextCharacters()
    {
        return reader.getTextCharacters();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException
    {
        return reader.getTextCharacters(sourceStart, target, targetStart, length);
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final int getTextStart()
    {
        return reader.getTextStart();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final int getTextLength()
    {
        return reader.getTextLength();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final String getEncoding()
    {
        return reader.getEncoding();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final boolean hasText()
    {
        return reader.hasText();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public Location getLocation()
    {
        // Non-final, so an override also changes the locations reported in getElementText errors.
        return reader.getLocation();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final QName getName()
    {
        return reader.getName();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final String getLocalName()
    {
        return reader.getLocalName();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final boolean hasName()
    {
        return reader.hasName();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final String getNamespaceURI()
    {
        return reader.getNamespaceURI();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final String getPrefix()
    {
        return reader.getPrefix();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final String getVersion()
    {
        return reader.getVersion();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final boolean isStandalone()
    {
        return reader.isStandalone();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final boolean standaloneSet()
    {
        return reader.standaloneSet();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final String getCharacterEncodingScheme()
    {
        return reader.getCharacterEncodingScheme();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final String getPITarget()
    {
        return reader.getPITarget();
    }

    @Override
    @SuppressWarnings("DelegateMethodAvailable")
    public final String getPIData()
    {
        return reader.getPIData();
    }

    /**
     * Only builds the exception and does not throw it, so callers write "throw
     * reader.configError(...)". The message goes through String.format, so configError("missing
     * %s", "id") gives "missing id", and this reader is passed along with it.
     */
    public final ConfigException configError(String message, Object... args)
    {
        return new ConfigException(String.format(message, args), this);
    }
}
