/*
 * Adapts a SAX ContentHandler to DefaultHandler by passing each content callback straight to the
 * wrapped handler, for APIs such as SAXParser.parse that take a DefaultHandler. Entity resolution,
 * DTD and error callbacks are not overridden and keep DefaultHandler's behavior.
 */
package nl.ixvodex.util;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContentHandlerWrapper extends DefaultHandler
{
	/**
	 * Every overridden callback goes to this handler unchanged, with the same arguments.
	 */
	private final ContentHandler handler;

	public ContentHandlerWrapper(ContentHandler handler)
	{
		this.handler = handler;
	}

	@Override
	public void setDocumentLocator(Locator locator)
	{
		// Forwarding the locator lets the wrapped handler report line and column positions.
		handler.setDocumentLocator(locator);
	}

	@Override
	public void startDocument() throws SAXException
	{
		handler.startDocument();
	}

	@Override
	public void endDocument() throws SAXException
	{
		handler.endDocument();
	}

	@Override
	public void startPrefixMapping(String prefix, String url) throws SAXException
	{
		handler.startPrefixMapping(prefix, url);
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException
	{
		handler.endPrefixMapping(prefix);
	}

	@Override
	public void startElement(String uri, String localName, String tag, Attributes attributes) throws SAXException
	{
		handler.startElement(uri, localName, tag, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String tag) throws SAXException
	{
		handler.endElement(uri, localName, tag);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// The array and range are passed as given; the wrapped handler must read them before
		// returning, since the parser may reuse the array.
		handler.characters(ch, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{
		handler.ignorableWhitespace(ch, start, length);
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException
	{
		handler.processingInstruction(target, data);
	}

	@Override
	public void skippedEntity(String name) throws SAXException
	{
		handler.skippedEntity(name);
	}
}
