/*
 * Makes an XMLStreamWriter usable in try-with-resources while tying a second resource to its
 * lifetime. Each XML call is forwarded unchanged to the wrapped writer, with the same arguments,
 * return value and exceptions. Only close has logic of its own: it closes the writer, then the
 * extra Closeable. The closeable field is the only mutable state, and close clears it before
 * closing it so that a later close skips it.
 */
package nl.ixvodex.util.io;

import java.io.Closeable;
import java.io.IOException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * XMLStreamWriter that delegates to writer, and whose close() also closes the given closeable.
 * Every method can be overridden to change what is written.
 */
public class AutoCloseableXMLStreamWriter implements AutoCloseable, XMLStreamWriter
{
    /**
     * Set once in the constructor; every delegating method calls it.
     */
    private final XMLStreamWriter writer;
    /**
     * Null means there is nothing extra to close, either because none was given or because close
     * has already handled it. The field is not final because close clears it.
     */
    private Closeable closeable;

    /**
     * The closeable may be null; close checks for that before using it.
     */
    public AutoCloseableXMLStreamWriter(XMLStreamWriter xmlStreamWriter, Closeable closeable)
    {
        writer = xmlStreamWriter;
        this.closeable = closeable;
    }

    /**
     * Each override only forwards to writer and no overload calls another. A subclass that
     * overrides, say, writeStartElement(String) therefore does not change the namespaced
     * overloads.
     */
    @Override
    public void writeStartElement(String localName) throws XMLStreamException
    {
        writer.writeStartElement(localName);
    }

    @Override
    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException
    {
        writer.writeStartElement(namespaceURI, localName);
    }

    @Override
    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
    {
        writer.writeStartElement(prefix, localName, namespaceURI);
    }

    @Override
    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException
    {
        writer.writeEmptyElement(namespaceURI, localName);
    }

    @Override
    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
    {
        writer.writeEmptyElement(prefix, localName, namespaceURI);
    }

    @Override
    public void writeEmptyElement(String localName) throws XMLStreamException
    {
        writer.writeEmptyElement(localName);
    }

    @Override
    public void writeEndElement() throws XMLStreamException
    {
        writer.writeEndElement();
    }

    @Override
    public void writeEndDocument() throws XMLStreamException
    {
        writer.writeEndDocument();
    }

    @Override
    public void flush() throws XMLStreamException
    {
        writer.flush();
    }

    @Override
    public void writeAttribute(String localName, String value) throws XMLStreamException
    {
        writer.writeAttribute(localName, value);
    }

    @Override
    public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException
    {
        writer.writeAttribute(prefix, namespaceURI, localName, value);
    }

    @Override
    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException
    {
        writer.writeAttribute(namespaceURI, localName, value);
    }

    @Override
    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException
    {
        writer.writeNamespace(prefix, namespaceURI);
    }

    @Override
    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException
    {
        writer.writeDefaultNamespace(namespaceURI);
    }

    @Override
    public void writeComment(String data) throws XMLStreamException
    {
        writer.writeComment(data);
    }

    @Override
    public void writeProcessingInstruction(String target) throws XMLStreamException
    {
        writer.writeProcessingInstruction(target);
    }

    @Override
    public void writeProcessingInstruction(String target, String data) throws XMLStreamException
    {
        writer.writeProcessingInstruction(target, data);
    }

    @Override
    public void writeCData(String data) throws XMLStreamException
    {
        writer.writeCData(data);
    }

    @Override
    public void writeDTD(String dtd) throws XMLStreamException
    {
        writer.writeDTD(dtd);
    }

    @Override
    public void writeEntityRef(String name) throws XMLStreamException
    {
        writer.writeEntityRef(name);
    }

    @Override
    public void writeStartDocument() throws XMLStreamException
    {
        writer.writeStartDocument();
    }

    @Override
    public void writeStartDocument(String version) throws XMLStreamException
    {
        writer.writeStartDocument(version);
    }

    @Override
    public void writeStartDocument(String encoding, String version) throws XMLStreamException
    {
        writer.writeStartDocument(encoding, version);
    }

    @Override
    public void writeCharacters(String text) throws XMLStreamException
    {
        writer.writeCharacters(text);
    }

    @Override
    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException
    {
        writer.writeCharacters(text, start, len);
    }

    /**
     * Prefix bindings and the namespace context live in the wrapped writer, so this wrapper holds
     * no namespace state.
     */
    @Override
    public String getPrefix(String uri) throws XMLStreamException
    {
        return writer.getPrefix(uri);
    }

    @Override
    public void setPrefix(String prefix, String uri) throws XMLStreamException
    {
        writer.setPrefix(prefix, uri);
    }

    @Override
    public void setDefaultNamespace(String uri) throws XMLStreamException
    {
        writer.setDefaultNamespace(uri);
    }

    @Override
    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException
    {
        writer.setNamespaceContext(context);
    }

    @Override
    public NamespaceContext getNamespaceContext()
    {
        return writer.getNamespaceContext();
    }

    /**
     * Under StAX, an unsupported property name raises IllegalArgumentException from the wrapped
     * writer, and that exception passes straight through.
     */
    @Override
    public Object getProperty(String name) throws IllegalArgumentException
    {
        return writer.getProperty(name);
    }

    /**
     * The writer is closed (which writes out what it holds) before the extra closeable. A second
     * close does nothing more, so a writer closed by its user may be closed again by a
     * try-with-resources.
     */
    @Override
    public void close() throws XMLStreamException
    {
        // A local copy is taken because both the failure path and the normal path clear the field,
        // yet each must still close the same object.
        Closeable closeable = this.closeable;
        try
        {
            // StAX writers do not close their underlying output, so the separate closeable is what
            // releases it.
            writer.close();
        }
        catch (XMLStreamException | RuntimeException e)
        {
            // Even when the writer fails to close, the extra resource is still closed rather than
            // leaked.
            if (closeable != null)
            {
                // Cleared before closing, so a repeated close does not try again even if this
                // attempt throws.
                this.closeable = null;
                try
                {
                    closeable.close();
                }
                catch (IOException suppressed)
                {
                    // Attached as suppressed so that the writer's failure stays the primary
                    // exception.
                    e.addSuppressed(suppressed);
                }
            }
            // The multi-catch rethrow keeps the exact type, so callers see either
            // XMLStreamException or the original RuntimeException.
            throw e;
        }
        // On a second close the field is already null, so only writer.close runs.
        if (closeable == null) return;
        this.closeable = null;
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
            // close() may only throw XMLStreamException, so the IOException is wrapped, keeping
            // its message and its cause.
            throw new XMLStreamException(e.getMessage(), e);
        }
    }
}
