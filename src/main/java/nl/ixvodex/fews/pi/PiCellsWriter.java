/*
 * Writes a cells XML document as a stream. The constructor opens the file and writes the root
 * Cells element with its namespace and schema attributes. write adds the geodatum, location id,
 * row and column counts, and one empty pt element per grid point, and close ends the root element
 * and the document. Calls must go in the order constructor, write, close, and every failure
 * surfaces as an IOException.
 */
package nl.ixvodex.fews.pi;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.coverage.QuadrilateralGridGeometry;
import nl.ixvodex.util.io.AutoCloseOnFailure;

public class PiCellsWriter implements Closeable
{
	private final XMLStreamWriter xmlWriter;

	public PiCellsWriter(File aFile) throws IOException
	{
		if (aFile == null)
			throw new NullPointerException("argument 'aFile'");

		// Success is marked only after every header write has finished, so a failure before that
		// point leaves the wrapper unmarked.
		try (AutoCloseOnFailure autoClose = new AutoCloseOnFailure(PiUtils.newOutputStream(aFile)))
		{
			xmlWriter = XmlUtils.createStreamWriter((OutputStream) autoClose.get(), aFile.getPath());

			xmlWriter.writeStartDocument();
			xmlWriter.writeStartElement("Cells");

			xmlWriter.setDefaultNamespace("http://www.ixvodex.nl/fews/PI");
			xmlWriter.writeNamespace("", "http://www.ixvodex.nl/fews/PI");

			xmlWriter.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			xmlWriter.writeAttribute("xsi:schemaLocation", PiSchemaLocations.get("pi_cells.xsd"));
			xmlWriter.writeAttribute("version", "1.2");

			autoClose.markSuccessful();
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	public void write(String locationId, QuadrilateralGridGeometry definition) throws IOException
	{
		if (locationId == null || locationId.trim().isEmpty())
			throw new NullPointerException("Argument 'locationId' is missing");

		if (definition == null)
			throw new NullPointerException("Argument 'definition' is missing");

		try
		{
			// The header elements are written in the order PiCellsContentHandler reads them, and
			// geoDatum must precede the points for that reader to accept them.
			PiSerializerUtils.writeElement(xmlWriter, "geoDatum", definition.getGeoDatum().getName());

			PiSerializerUtils.writeElement(xmlWriter, "locationId", locationId);

			PiSerializerUtils.writeElement(xmlWriter, "rows", String.valueOf(definition.getRows()));
			PiSerializerUtils.writeElement(xmlWriter, "columns", String.valueOf(definition.getCols()));

			final int size = definition.size();

			for (int i = 0; i < size; i++)
			{
				xmlWriter.writeEmptyElement("pt");
				// x, y and z are written in this order because the reader picks pt attributes by
				// position.
				xmlWriter.writeAttribute("x", String.valueOf(definition.getX(i)));
				xmlWriter.writeAttribute("y", String.valueOf(definition.getY(i)));
				xmlWriter.writeAttribute("z", String.valueOf(definition.getZ(i)));
			}
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	public void close() throws IOException
	{
		try
		{
			try
			{
				xmlWriter.writeEndElement();
				xmlWriter.writeEndDocument();
			}
			finally
			{
				// The writer is closed even when ending the root element or the document fails.
				xmlWriter.close();
			}
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}
}
