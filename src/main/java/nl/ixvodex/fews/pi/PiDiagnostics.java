/*
 * Keeps a PI diagnostics document in memory and writes it out as XML. The constructor loads the
 * file if it already exists. Later calls to log, addDiagnostic and the level shortcuts then add
 * lines after the loaded ones. write marshals the whole document back to the same file, while
 * getXmlString renders the same content as text without writing.
 */
package nl.ixvodex.fews.pi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

import nl.ixvodex.fews.castor.pi.DiagComplexType;
import nl.ixvodex.fews.castor.pi.LineComplexType;
import nl.ixvodex.util.ExceptionUtils;

/**
 * Reads and writes a PI diagnostics file.
 */
@Deprecated
public class PiDiagnostics
{
	/**
	 * Lower numbers are more severe: FATAL is 0 and DEBUG is 4.
	 */
	public static final byte DEBUG = 4;
	public static final byte INFO = 3;
	public static final byte WARN = 2;
	public static final byte ERROR = 1;
	public static final byte FATAL = 0;

	private File diagnosticFile;
	/**
	 * The in-memory document that every log method adds to and that write and getXmlString render.
	 */
	private DiagComplexType diagnostic;

	public PiDiagnostics(File diagnosticsFile) throws IOException
	{
		if (diagnosticsFile == null)
			throw new IllegalArgumentException("Argument diagnosticsFile missing");

		this.diagnosticFile = diagnosticsFile;
		initDiagnostic();
	}

	private void initDiagnostic() throws IOException
	{

		// An existing file is loaded, so new lines are added after its lines.
		if (diagnosticFile.exists())
			diagnostic = unmarshal(diagnosticFile);
		else
			diagnostic = new DiagComplexType();
	}

	public static DiagComplexType unmarshal(String fileName, String xmlContent) throws IOException
	{
		return PiCastorUtils.unmarshal(xmlContent, fileName, DiagComplexType.class);
	}

	public static DiagComplexType unmarshal(File file) throws IOException
	{
		try (BufferedInputStream stream = PiUtils.newInputStream(file))
		{
			return PiCastorUtils.unmarshal(stream, file.getName(), DiagComplexType.class);
		}
	}

	public void log(PiLogLevel level, String description)
	{

		LineComplexType line = new LineComplexType();
		// The PI level number is stored as a byte, the same width as the level constants.
		line.setLevel((byte) level.getLevel());
		line.setDescription(description);
		diagnostic.addLine(line);

	}

	public void addDiagnostic(int level, String description)
	{
		LineComplexType line = new LineComplexType();
		line.setLevel((byte) level);
		line.setDescription(description);
		diagnostic.addLine(line);
	}

	public void fatal(String description)
	{
		addDiagnostic(FATAL, description);
	}

	public void error(String description)
	{
		addDiagnostic(ERROR, description);
	}

	public void error(Throwable throwable)
	{
		addDiagnostic(ERROR, ExceptionUtils.getMessage(throwable));
	}

	public void warn(String description)
	{
		addDiagnostic(WARN, description);
	}

	public void info(String description)
	{
		addDiagnostic(INFO, description);
	}

	public void debug(String description)
	{
		addDiagnostic(DEBUG, description);
	}

	/**
	 * Returns the held document itself, so changes made to it show up in later write and
	 * getXmlString calls.
	 */
	public DiagComplexType read()
	{
		return diagnostic;
	}

	public void write() throws IOException
	{
		// Without lines no file is written.
		if (diagnostic.getLineCount() <= 0)
			return;
		// Lines loaded at construction are written again together with the new ones, under root
		// element Diag with schema pi_diag.xsd.
		PiCastorUtils.marshal(diagnosticFile, diagnostic, "Diag", "pi_diag.xsd");
	}

	public String getXmlString() throws IOException
	{
		return PiCastorUtils.getXmlText(diagnostic, "Diag", "pi_diag.xsd");
	}

}
