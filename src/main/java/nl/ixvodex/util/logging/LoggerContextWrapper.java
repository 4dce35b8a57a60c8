/*
 * Decorates a Log4j logger context so the loggers it returns are LoggerWrapper instances, each
 * underlying logger wrapped once and reused through a concurrent map. getExternalContext exposes
 * the wrapped context, which the factory wrapper relies on when removing contexts; the hasLogger
 * queries pass straight through.
 */
package nl.ixvodex.util.logging;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.jul.CoreLoggerAdapter;
import org.apache.logging.log4j.message.MessageFactory;
import org.apache.logging.log4j.spi.ExtendedLogger;
import org.apache.logging.log4j.spi.LoggerContext;

public class LoggerContextWrapper implements LoggerContext {

	private final LoggerContext context;
	private final ConcurrentHashMap<ExtendedLogger, LoggerWrapper> wrappers;

	public LoggerContextWrapper(LoggerContext context) {
		this.context = context;
		this.wrappers = new ConcurrentHashMap<>();
	}

	@Override
	public Object getExternalContext() {
		return context;
	}

	@Override
	public ExtendedLogger getLogger(String name) {
		return wrappers.computeIfAbsent(context.getLogger(name), LoggerWrapper::new);
	}

	@Override
	public ExtendedLogger getLogger(String name, MessageFactory messageFactory) {
		StackWalker stackWalker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
		// The counter lets dropWhile skip exactly one frame: the walk starts at this method, index
		// 0, so findFirst yields index 1, its direct caller.
		AtomicInteger integer = new AtomicInteger();
		// the direct caller of this method
		Optional<StackWalker.StackFrame> frame = stackWalker.walk(stream -> stream
				.dropWhile(f -> integer.getAndIncrement() < 1)
				.findFirst());
		ExtendedLogger extendedLogger = context.getLogger(name, messageFactory);
		// Calls made from CoreLoggerAdapter, the java.util.logging bridge, get the plain logger
		// with no wrapper and no cache entry.
		if (frame.isPresent() && frame.get().getDeclaringClass() == CoreLoggerAdapter.class) {
			return extendedLogger;
		}
		return wrappers.computeIfAbsent(extendedLogger, LoggerWrapper::new);
	}

	@Override
	public boolean hasLogger(String name) {
		return context.hasLogger(name);
	}

	@Override
	public boolean hasLogger(String name, MessageFactory messageFactory) {
		return context.hasLogger(name, messageFactory);
	}

	@Override
	public boolean hasLogger(String name, Class<? extends MessageFactory> messageFactoryClass) {
		return context.hasLogger(name, messageFactoryClass);
	}
}
