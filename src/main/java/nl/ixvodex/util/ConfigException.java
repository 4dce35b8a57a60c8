/*
 * Exception for configuration errors whose message adds a fixed prefix, an optional location and
 * the related file.
 */
package nl.ixvodex.util;

public class ConfigException extends Exception
{
	private final Object file;
	private String location = null;
	public ConfigException(String message, Object file)
	{
		super(message);
		this.file = file;
	}

	@Override
	public String getMessage()
	{
		StringBuilder sb = new StringBuilder(16);
		sb.append("Config.Error: ");
		sb.append(super.getMessage());
		if (location != null)
			sb.append(" at "+location);
		// The file goes on its own line unless it is null, a None reporting isNone, or its text
		// already appears in the message.
		if (!(file instanceof None && ((None)file).isNone()) && file != null && sb.indexOf(file.toString()) == -1)
			sb.append('\n').append(file);
		return sb.toString();
	}

	public ConfigException setLocation(String format, Object... args)
	{
		this.location = String.format(format, args);
		return this;
	}

	/**
	 * Exceptions of other types are returned unchanged.
	 */
	public static Exception setLocation(Exception exception, String format, Object... args)
	{
		if (!(exception instanceof ConfigException))
			return exception;
		return ((ConfigException)exception).setLocation(format, args);
	}
}
