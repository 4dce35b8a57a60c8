package nl.ixvodex.util.logging;

import java.util.function.Supplier;

import org.apache.logging.log4j.spi.ExtendedLogger;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;

/**
 * The logger handed out by LoggerContextWrapper. get() returns the wrapped logger, which LogUtils
 * casts to the core Logger to change levels and appenders. FastLayout skips the frames of this
 * class when it looks for the caller.
 */
public final class LoggerWrapper extends ExtendedLoggerWrapper implements Supplier<ExtendedLogger> {

	public LoggerWrapper(ExtendedLogger logger) {
		super(logger, logger.getName(), logger.getMessageFactory());
	}

	@Override
	public ExtendedLogger get() {
		return logger;
	}
}
