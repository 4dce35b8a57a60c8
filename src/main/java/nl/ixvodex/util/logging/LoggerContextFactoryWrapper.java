/*
 * Wraps a Log4j context factory so that each logger context it hands out is a
 * LoggerContextWrapper. Both getContext overloads may swap the class loader before delegating to
 * the wrapped factory, then cache one wrapper per underlying context in a concurrent map.
 * removeContext unwraps the given context and clears both the cache entry and the wrapped
 * factory's context.
 */
package nl.ixvodex.util.logging;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;

import nl.ixvodex.util.BinDirClassLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.spi.LoggerContext;
import org.apache.logging.log4j.spi.LoggerContextFactory;

public class LoggerContextFactoryWrapper implements LoggerContextFactory {

	private final Logger rootLogger;
	private final LoggerContextFactory factory;
	private final ConcurrentHashMap<LoggerContext, LoggerContextWrapper> wrappers;

	public LoggerContextFactoryWrapper(LoggerContextFactory factory) {
		// The cast requires the active Log4j implementation to be log4j-core, and the root logger
		// is fixed once at construction.
		rootLogger = (Logger) LogManager.getRootLogger();
		this.factory = factory;
		this.wrappers = new ConcurrentHashMap<>();
	}

	public Logger getRootLogger() {
		return rootLogger;
	}

	public LoggerContextFactory getFactory() {
		return factory;
	}

	@Override
	public LoggerContext getContext(String fqcn, ClassLoader loader, Object externalContext, boolean currentContext) {
		// A BinDirClassLoader is replaced by the loader that defined its class, so the context is
		// looked up under that loader instead.
		ClassLoader classLoader = loader instanceof BinDirClassLoader ? loader.getClass().getClassLoader() : loader;
		LoggerContext loggerContext = this.factory.getContext(fqcn, classLoader, externalContext, currentContext);
		return wrappers.computeIfAbsent(loggerContext, LoggerContextWrapper::new);
	}

	@Override
	public LoggerContext getContext(String fqcn, ClassLoader loader, Object externalContext, boolean currentContext, URI configLocation, String name) {
		ClassLoader classLoader = loader instanceof BinDirClassLoader ? loader.getClass().getClassLoader() : loader;
		LoggerContext loggerContext = this.factory.getContext(fqcn, classLoader, externalContext, currentContext, configLocation, name);
		return wrappers.computeIfAbsent(loggerContext, LoggerContextWrapper::new);
	}

	@Override
	public void removeContext(LoggerContext context) {
		// The argument must be a wrapper whose external context is the underlying LoggerContext,
		// as LoggerContextWrapper returns; anything else fails this cast.
		LoggerContext wrappedContext = (LoggerContext) context.getExternalContext();
		this.wrappers.remove(wrappedContext);
		this.factory.removeContext(wrappedContext);
	}
}
