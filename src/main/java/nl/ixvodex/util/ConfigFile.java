/*
 * Names the file a configuration came from and builds ConfigException instances that carry it,
 * either directly or through deferred suppliers and null-checking helpers.
 */
package nl.ixvodex.util;

import java.io.File;

import javax.annotation.Nonnull;

import nl.ixvodex.util.function.Function;
import nl.ixvodex.util.function.Supplier;

public interface ConfigFile extends NotNone
{
	static ConfigFile forFilename(String filename)
	{
		return new ConfigFile()
		{
			@Override
			public String toString()
			{
				return filename;
			}
		};
	}

	static ConfigFile forFile(File file)
	{
		return new ConfigFile()
		{
			@Override
			public String toString()
			{
				return file.getAbsolutePath();
			}
		};
	}

	/**
	 * Stands for no file; isNone returning true makes ConfigException leave the file line out of
	 * its message.
	 */
	ConfigFile NONE = new ConfigFile()
	{
		@Override
		public String toString()
		{
			return "NONE";
		}

		@Override
		public boolean isNone()
		{
			return true;
		}
	};

	default ConfigException error(String format, Object... args)
	{
		String message;
		try
		{
			message = String.format(format, args);
		}
		catch (Exception e)
		{
			// Formatting failed, for instance on a mismatched specifier, so the raw format and
			// joined arguments are used and the error is still reported.
			message = format + " " + TextUtils.join(args);
		}
		return new ConfigException(message, this);
	}


	default <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> T ensureNonNull(I input, Function<I, T, E1> mapper, Function<I, String, E3> messageFunc) throws E1, E2, E3, ConfigException
	{
		T output = mapper.apply(input);
		if (output != null)
			return output;
		// The cast to E1 is unchecked and erased, so what is thrown is the ConfigException.
		throw (E1)error(messageFunc.apply(input));
	}

	@Nonnull
	default <I, T, E1 extends Throwable, E2 extends Throwable> T[] newArrayEnsureNonNulls(Clasz<T> tClasz, I[] configs, Function<I, T, E1> mapper, Function<I, String, E2> messageFunc) throws E1, E2, ConfigException
	{
		T[] results = tClasz.newArray(configs.length);
		int i = 0;
		for (I config : configs)
		{
			T setting = mapper.apply(config);
			if (setting == null)
				throw (E1)error(messageFunc.apply(config));
			results[i++] = setting;
		}
		// Reaching here means every input mapped to a non-null value, so i equals configs.length.
		return tClasz.resizeArray(results, i);
	}

	default Supplier<ConfigException, ConfigException> message(String format, Object... args)
	{
		// The exception is built only when the supplier is called.
		return () -> error(format, args);
	}

	default Supplier<ConfigException, ConfigException> message(String format, String argument)
	{
		return () -> error(format, argument);
	}

	default Supplier<ConfigException, ConfigException> message(String format, String argument0, String argument1)
	{
		return () -> error(format, argument0, argument1);
	}

	default Supplier<ConfigException, ConfigException> message(String format)
	{
		return () -> error(format);
	}
}
