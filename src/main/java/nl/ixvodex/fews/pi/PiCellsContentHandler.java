/*
 * Reads a cells XML document through SAX and collects a quadrilateral grid definition: geodatum,
 * location id, row and column counts, and one x, y, z triple per pt element. Text between tags
 * accumulates into headerItem, which every start and end tag resets, so each header element's
 * value is read at its end tag. Point coordinates are parsed at the pt start tag and appended to
 * growing arrays at its end tag. getDefinition then copies out the filled part.
 */
package nl.ixvodex.fews.pi;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.coverage.QuadrilateralGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

public class PiCellsContentHandler extends XMLFilterImpl
{
	private GeoDatum geoDatum = null;
	private String locationId = null;
	private int rows = 0;
	private int columns = 0;

	private double[] xs = Clasz.doubles.emptyArray();
	private double[] ys = Clasz.doubles.emptyArray();
	private double[] zs = Clasz.doubles.emptyArray();

	private int size = 0;

	private double z = 0;
	private double y = 0;
	private double x = 0;
	private String headerItem = null;

	public PiCellsContentHandler()
	{
		// Error calls are routed to a handler that rethrows, so a missing pt attribute stops the
		// parse.
		setErrorHandler( new ParseErrorHandler() );
	}

	public QuadrilateralGridGeometry getDefinition()
	{
		// Only the first size entries of each array are filled, so each copy is cut to that
		// length.
		return new QuadrilateralGridGeometry(rows, columns, geoDatum,
				Clasz.doubles.copyOfArrayRange(xs, 0, size), Clasz.doubles.copyOfArrayRange(ys, 0, size), Clasz.doubles.copyOfArrayRange(zs, 0, size),
				null, null, null);
	}

	public String getLocationId()
	{
		return locationId;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// Each chunk is trimmed and joined to earlier chunks, because a parser may deliver one
		// text node in several calls. Chunks that hold only whitespace are dropped.
		String part = new String(ch, start, length).trim();
		if (!part.isEmpty())
		{
			if (headerItem == null)
				headerItem = part;
			else
				headerItem += part;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
			throws SAXException
	{
		if (localName.equals("pt"))
		{

			// Attributes are taken by position, not by name, in the order x, y, z that
			// PiCellsWriter writes them. getValue returns null for a missing index.
			String xStr = atts.getValue(0);
			String yStr = atts.getValue(1);
			String zStr = atts.getValue(2);

			// next parse out required args
			if (xStr == null)
				super.error(new SAXParseException("Attribute X is missing", null));
			if (yStr == null)
				super.error(new SAXParseException("Attribute Y is missing", null));
			if (zStr == null)
				super.error(new SAXParseException("Attribute Z is missing", null));

			x = Double.parseDouble(xStr);
			y = Double.parseDouble(yStr);
			z = Double.parseDouble(zStr);
		}
		else if (localName.equals("geoDatum"))
		{
		}
		else if (localName.equals("locationId"))
		{
		}
		else if (localName.equals("rows"))
		{
		}
		else if (localName.equals("columns"))
		{
		}

		headerItem = null;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (localName.equals("pt"))
		{
			if (geoDatum == null)
				throw new SAXException("No GeoDatum defined");
			// A geoDatum element must come before the first pt. Each point grows the three arrays
			// by one, and size counts the filled slots; after three points, size is 3.
			xs = Clasz.doubles.resizeArray(xs, size + 1);
			ys = Clasz.doubles.resizeArray(ys, size + 1);
			zs = Clasz.doubles.resizeArray(zs, size + 1);
			xs[size] = x;
			ys[size] = y;
			zs[size] = z;
			size++;
		}
		else if (localName.equals("geoDatum"))
		{
			geoDatum = GeoDatum.get(headerItem);
			if (geoDatum == null)
				throw new SAXException("Unknown GeoDatum defined: "+headerItem);
		}
		else if (localName.equals("locationId"))
		{
			if (headerItem == null || headerItem.length() == 0)
				throw new SAXException("No location id defined.");
			locationId = headerItem;
		}
		else if (localName.equals("rows"))
		{
			if (headerItem == null)
				throw new SAXException("No row count defined.");
			// Integer.parseInt throws NumberFormatException on text such as "12.5".
			rows = Integer.parseInt(headerItem);
		}
		else if (localName.equals("columns"))
		{
			if (headerItem == null)
				throw new SAXException("No column count defined.");
			columns = Integer.parseInt(headerItem);
		}

		headerItem = null;
	}

	private static class ParseErrorHandler extends DefaultHandler
	{
		@Override
		public void error(SAXParseException e) throws SAXException
		{
			// Overwrite method that swallowed errors.
			throw e;
		}
	}
}
