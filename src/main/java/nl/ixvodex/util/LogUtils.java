/*
 * Sets up Log4j 2 globally and swaps the root logger's appenders. The static block sets system
 * properties and a minimal root-only configuration before any logger is made. init replaces the
 * appenders with one file appender (plain or rolling), replays events buffered in memory and keeps
 * the console appender, while initConsole installs console and memory appenders. Appenders that
 * UnitTestAppenderFilter denies are left alone by most operations. When Log4j is loaded by
 * BinDirClassLoader, only a per-thread redirect is changed, through ThreadAppenderFilter pairs.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import nl.ixvodex.util.logging.FastLayout;
import nl.ixvodex.util.logging.FixedDirectWriteRolloverStrategy;
import nl.ixvodex.util.logging.Log4JulLevelConverter;
import nl.ixvodex.util.logging.LoggerContextFactoryWrapper;
import nl.ixvodex.util.logging.RollingMemoryAppender;
import nl.ixvodex.util.logging.ThreadAppenderFilter;
import nl.ixvodex.util.logging.UnitTestAppenderFilter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.NullConfiguration;
import org.apache.logging.log4j.core.config.builder.impl.DefaultConfigurationBuilder;
import org.apache.logging.log4j.core.filter.AbstractFilterable;
import org.apache.logging.log4j.core.filter.Filterable;
import org.apache.logging.log4j.core.impl.Log4jContextFactory;
import org.apache.logging.log4j.message.FormattedMessageFactory;
import org.apache.logging.log4j.spi.AbstractLogger;
import org.apache.logging.log4j.status.StatusLogger;

public final class LogUtils {
    private static final Level[] LEVELS;
    /**
     * When LogManager comes from the system class loader, this flag is stored in the JVM-wide
     * System properties, so every copy of this class loaded by other class loaders shares it;
     * otherwise each copy has its own.
     */
    private static final AtomicBoolean initialized;
    private static boolean initCalledTooLateErrorThrown;

    static {
        System.setProperty("log4j.shutdownHookEnabled", "false");
        System.setProperty("log4j2.messageFactory", FormattedMessageFactory.class.getName());
        System.setProperty("log4j2.loggerContextFactory", Log4jContextFactory.class.getName());
        try {
            // The level converter is set only when the log4j-jul bridge is on the classpath.
            Class.forName("org.apache.logging.log4j.jul.DefaultLevelConverter");
            System.setProperty("log4j.jul.levelConverter", Log4JulLevelConverter.class.getName());
        } catch (ClassNotFoundException ignore) {
        }

        // Turn off startup log4j messages
        StatusLogger.getLogger().setLevel(Level.OFF);
        // The root-only setup runs only when Log4j's own context factory is active; the
        // java.util.logging bridge is registered only if the system class loader can load it, and
        // the class is loaded without being initialized.
        if (LogManager.getFactory().getClass() == Log4jContextFactory.class) {
            try {
                Class<?> juLogManagerReplacement = Class.forName("org.apache.logging.log4j.jul.LogManager", false, ClassLoader.getSystemClassLoader());
                System.setProperty("java.util.logging.manager", juLogManagerReplacement.getName());
            } catch (ClassNotFoundException ignore) {
            }
            DefaultConfigurationBuilder<?> builder = new DefaultConfigurationBuilder<>();
            builder.setStatusLevel(Level.OFF);
            builder.add(builder.newRootLogger());
            Configurator.initialize(builder.build(false));
            LogManager.setFactory(new LoggerContextFactoryWrapper(LogManager.getFactory()));
            // The root level is DEBUG when the system property log.debug or the environment
            // variable LOG4J_DEBUG equals "true" in any letter case, otherwise INFO.
            setRootLevel("true".equalsIgnoreCase(System.getProperty("log.debug")) || "true".equalsIgnoreCase(System.getenv("LOG4J_DEBUG")) ? Level.DEBUG : Level.INFO);
        }
        LEVELS = ClassUtils.getStaticFinalFieldValues(Level.class, Level.class);
        if (LogManager.class.getClassLoader() == ClassLoader.getSystemClassLoader())
            initialized = (AtomicBoolean) System.getProperties().computeIfAbsent("nl.ixvodex.util.LogUtils.initialized", o -> new AtomicBoolean(false));
        else
            initialized = new AtomicBoolean();
    }

    /**
     * Returns the first level whose intLevel matches, for example 400 gives INFO and 450 gives
     * null.
     */
    public static Level toLevel(int intLevel) {
        for (Level level : LEVELS)
            if (level.intLevel() == intLevel)
                return level;
        return null;
    }

    private LogUtils() {
    }

    /**
     * LogManager.getRootLogger() must return an object that also implements Supplier; its get()
     * yields the core Logger whose appenders are changed here, and any other object fails this
     * cast.
     */
    private static Logger getRootLogger() {
        return (Logger) ((Supplier<?>) LogManager.getRootLogger()).get();
    }

    public static void init(File logFile, int rollingFileCount) {
        LogUtils.init(logFile, rollingFileCount, false, false);
    }

    public static void init(File logFile, int rollingFileCount, boolean fileAppend, boolean consoleAppender) {

        validateMessageFactory();
        // The file name must end with "log.txt" or "Log.txt", for example "appLog.txt"; "app.txt"
        // is rejected.
        Arguments.require.notNull(logFile).isTrue(logFile.getName().endsWith("log.txt") || logFile.getName().endsWith("Log.txt"));

        initialized.set(true);
        // The root level is read before the appenders are swapped and is reapplied at the end.
        Level rootLevel = LogUtils.getRootLevel();

        // Keep memory logger
        int rollingFileCountFinal = SystemUtils.getEnvInt("LOG4J_ROLLING_FILE_COUNT", rollingFileCount);
        RollingMemoryAppender memoryLogger = LogUtils.getAppender(RollingMemoryAppender.class);
        if (memoryLogger == null)
            memoryLogger = new RollingMemoryAppender();

        // Keep console appender if exists
        ConsoleAppender consoleLogger = LogUtils.getAppender(ConsoleAppender.class);
        // A new console appender is made only when one is asked for, none is present and the
        // current thread is not in a unit-test thread group.
        if (consoleLogger == null && consoleAppender && UnitTestThreadGroup.getCurrent() == null)
            consoleLogger = ConsoleAppender.newBuilder().withName("console").withLayout(new FastLayout(true)).build();

        // Under BinDirClassLoader, only this thread's redirect is cleared, so appenders shared
        // with other threads stay in place.
        if (TextUtils.equals(LogManager.class.getClassLoader().getName(), BinDirClassLoader.class.getName())) {
            removeRedirectAppenderForCurrentThread();
        } else
            LogUtils.removeAllAppenders();

        // Create new logger
        String loggerName = logFile.getAbsolutePath();
        FastLayout layout = new FastLayout(true);
        Appender newLogger;
        if (rollingFileCountFinal > 1) {
            try {
                FileUtils.deleteIfExists(logFile);
            } catch (IOException ignore) {
            }

            SizeBasedTriggeringPolicy sizeBasedTriggeringPolicy = SizeBasedTriggeringPolicy.createPolicy("1MB");
            FixedDirectWriteRolloverStrategy rolloverStrategy = FixedDirectWriteRolloverStrategy.newBuilder()
                    .withMaxFiles(Integer.toString(rollingFileCountFinal))
                    .withConfig(new NullConfiguration())
                    .build();

            // Find next available log file slot
            String namePrefix = FileUtils.getNameWithoutExt(logFile.getName());
            // Example: for "appLog.txt" with the files appLog.1.txt and appLog.3.txt in the
            // folder, the pattern is "appLog.%i.txt" and the highest index is 3, so writing
            // resumes in appLog.3.txt; names that do not match count as -1, and the index never
            // drops below 1.
            File[] dirFiles = logFile.getParentFile().listFiles();
            if (dirFiles == null)
                throw new RuntimeException(logFile.getParentFile() + " does not exists");
            long logFileIndex = 1;
            String logFilePattern = namePrefix + ".%i.txt";
            for (File dirFile : dirFiles)
                logFileIndex = Math.max(logFileIndex, getLogFileIndex(dirFile, logFilePattern));


            newLogger = RollingFileAppender.newBuilder()
                    .withName(loggerName)
                    .withFileName(logFile.getParent() + "/" + namePrefix + "." + logFileIndex + ".txt")
                    .withFilePattern(logFile.getParent() + "/" + logFilePattern)
                    .withLayout(layout)
                    .withStrategy(rolloverStrategy)
                    .withPolicy(sizeBasedTriggeringPolicy)
                    .withFilter(UnitTestAppenderFilter.create())
                    .build();
            addAppender(newLogger);
        } else {
            // Without append, an existing file is first moved to "<name>.old", so the previous
            // run's log is kept.
            if (!fileAppend) // back up existing log file
                backupLogFile(logFile);
            newLogger = FileAppender.newBuilder()
                    .withName(loggerName)
                    .withFileName(loggerName)
                    .withLayout(layout)
                    .withAppend(fileAppend)
                    .withFilter(UnitTestAppenderFilter.create())
                    .build();
            addAppender(newLogger);
        }

        // Under BinDirClassLoader, this thread's events are sent to the new file at DEBUG and the
        // method returns, skipping the replay and the root-level reset below.
        if (TextUtils.equals(LogManager.class.getClassLoader().getName(), BinDirClassLoader.class.getName())) {
            setRedirectAppenderForCurrentThread(newLogger, Level.DEBUG);
            return;
        }

        // Log also messages between application start and LogUtils.init()
        for (Object o : memoryLogger.toArray())
            newLogger.append((LogEvent) o);

        // Re-add memory logger
        addAppender(memoryLogger);

        if (consoleLogger != null)
            addAppender(consoleLogger);

        LoggerContext ctx = (LoggerContext) LogManager.getContext(false).getExternalContext();
        LoggerConfig root = ctx.getConfiguration().getRootLogger();
        root.setLevel(rootLevel);
        // updateLoggers pushes the reapplied root level to existing loggers; the check is repeated
        // in case a logger was made during init.
        ctx.updateLoggers();
        validateMessageFactory();
    }

    public static void validateMessageFactory() {
        // Any other class means AbstractLogger chose its default before the property set in the
        // static block took effect. The Error is thrown only once per loaded copy of this class;
        // later calls return quietly.
        if (AbstractLogger.DEFAULT_MESSAGE_FACTORY_CLASS == FormattedMessageFactory.class)
            return;
        if (LogUtils.initCalledTooLateErrorThrown)
            return;
        LogUtils.initCalledTooLateErrorThrown = true;
        throw new Error("LogManager.getLogger() should be called after creating TestSupport or LogUtils.init*");
    }

    public static String getFileNamePattern() {
        // Returns only the file-name part of the first rolling appender not denied by the
        // unit-test filter, for example "appLog.%i.txt", or null.
        for (Appender appender : Clasz.get(Appender.class).newArrayFrom(LogUtils.getAppenders().values())) {
            Filter.Result filter = UnitTestAppenderFilter.filter(appender);
            if (filter == Filter.Result.DENY)
                continue;
            if (appender instanceof RollingFileAppender)
                return new File(((RollingFileAppender) appender).getFilePattern()).getName();
        }
        return null;
    }

    /**
     * Example with the pattern "appLog.%i.txt": "appLog.12.txt" gives 12, "appLog.x.txt" falls
     * back to -1 through tryParseLong, and "other.txt" gives -1. The pattern must contain "%i".
     */
    public static long getLogFileIndex(File file, String pattern) {
        int i = pattern.indexOf("%i");
        assert i != -1;
        String prefix = pattern.substring(0, i);
        String suffix = pattern.substring(i + "%i".length());
        String name = file.getName();
        if (!name.startsWith(prefix))
            return -1;
        if (!name.endsWith(suffix))
            return -1;
        String numberText = name.substring(prefix.length(), name.length() - suffix.length());
        return TextUtils.tryParseLong(numberText, -1);
    }

    private static void backupLogFile(File logFile) {
        if (!logFile.exists())
            return;
        File backupFile = new File(logFile + ".old");
        try {
            // An older backup is replaced. If the move fails, the backup is deleted and an Error
            // carries the move failure, or the delete failure if that also fails.
            Files.move(logFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e1) {
            try {
                FileUtils.deleteIfExists(backupFile);
            } catch (IOException e2) {
                throw new Error(e2.getMessage(), e2);
            }
            throw new Error(e1.getMessage(), e1);
        }
    }

    public static void initConsole() {
        // Fails if Log4j's factory came from a different class loader than this class.
        if (LogManager.getFactory().getClass().getClassLoader() != LogUtils.class.getClassLoader())
            throw new IllegalStateException("Log4j initialized by other classloader");

        validateMessageFactory();
        initialized.set(true);
        if (TextUtils.equals(LogManager.class.getClassLoader().getName(), BinDirClassLoader.class.getName())) {
            removeRedirectAppenderForCurrentThread();
        } else {

            removeAllAppenders();
            if (UnitTestThreadGroup.getCurrent() == null)
                addAppender(ConsoleAppender.newBuilder()
                        .withName("console")
                        .withLayout(new FastLayout(true))
                        .build());
            // A new memory appender is added, so events buffered by the one just removed are not
            // carried over.
            addAppender(new RollingMemoryAppender());
        }
    }

    public static <T extends Appender> T addAppender(T appender) {
        Logger rootLogger = getRootLogger();
        // The appender is started before it is attached, so it is running when events first reach
        // it.
        appender.start();
        rootLogger.addAppender(appender);
        return appender;
    }

    public static Appender getAppender(String name) {
        return getAppenders().get(name);
    }

    public static <T extends Appender> T getAppender(Class<T> clasz) {
        // Only an exact class match counts, not a subclass, and only an appender the unit-test
        // filter treats as neutral.
        return (T) CollectionUtils.getFirst(getAppenders().values(), a -> a.getClass() == clasz && UnitTestAppenderFilter.filter(a) == Filter.Result.NEUTRAL);
    }

    public static Map<String, Appender> getAppenders() {
        return getRootLogger().getAppenders();
    }

    public static boolean isInitialized() {
        return initialized.get();
    }

    public static void removeAllAppenders() {
        // The appenders are copied into an array first, because they are removed while being
        // iterated; appenders the unit-test filter denies are kept.
        for (Appender appender : Clasz.get(Appender.class).newArrayFrom(LogUtils.getAppenders().values())) {
            Filter.Result result = UnitTestAppenderFilter.filter(appender);
            if (result == Filter.Result.DENY)
                continue;
            appender.stop();
            getRootLogger().removeAppender(appender);
        }
    }

    public static void setLevel(Class<?> clasz, Level level) {
        ((Logger) ((Supplier<?>) LogManager.getLogger(clasz)).get()).setLevel(level);
    }

    public static void setLevel(String name, Level level) {
        ((Logger) ((Supplier<?>) LogManager.getLogger(name)).get()).setLevel(level);
    }

    public static void setRootLevel(Level level) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false).getExternalContext();
        Configuration config = ctx.getConfiguration();
        LoggerConfig loggerConfig = config.getRootLogger();
        // Setting the current level again returns early and skips updateLoggers.
        if (loggerConfig.getLevel() == level)
            return;
        loggerConfig.setLevel(level);
        ctx.updateLoggers();
    }

    public static Level getRootLevel() {
        return getRootLogger().getLevel();
    }

    public static void removeAppender(Appender appender) {
        assert UnitTestAppenderFilter.filter(appender) == Filter.Result.NEUTRAL;
        Logger logger = getRootLogger();
        logger.removeAppender(appender);
        // Besides detaching, it drops the appender from the configuration's appender map by name;
        // unlike removeAllAppenders, it does not stop the appender.
        logger.getContext().getConfiguration().getAppenders().remove(appender.getName());
    }

    public static Appender removeAppender(String name) {
        Appender appender = LogUtils.getAppenders().get(name);
        if (appender != null)
            LogUtils.removeAppender(appender);
        return appender;
    }

    public static <T extends Appender> T removeAppender(Class<T> clasz) {
        Appender appender = LogUtils.getAppender(clasz);
        if (appender != null)
            LogUtils.removeAppender(appender);
        return (T) appender;
    }

    public static void setRedirectAppenderForCurrentThread(Appender redirectAppender, Level redirectLevel) {
        // The redirect target must be Filterable so the include filter can be attached; any
        // earlier redirect for this thread is cleared first.
        Arguments.require.notNull(redirectAppender).notNull(redirectLevel).isTrue(redirectAppender instanceof Filterable);
        removeRedirectAppenderForCurrentThread();
        Appender[] appenders = Clasz.get(Appender.class).newArrayFrom(LogUtils.getAppenders().values());
        Thread thread = Thread.currentThread();
        // Each other appender that is not denied and extends AbstractFilterable gets a filter for
        // this thread with the exclude flag set, and the target gets the same thread and level
        // with the flag cleared; removeRedirectAppenderForCurrentThread undoes both sides.
        ThreadAppenderFilter excludeFilter = new ThreadAppenderFilter(thread, true, redirectLevel);
        for (Appender appender : appenders) {
            if (UnitTestAppenderFilter.filter(appender) == Filter.Result.DENY)
                continue;
            if (appender instanceof AbstractFilterable)
                ((AbstractFilterable) appender).addFilter(excludeFilter);
        }
        ThreadAppenderFilter filter = new ThreadAppenderFilter(thread, false, redirectLevel);
        ((Filterable) redirectAppender).addFilter(filter);
        addAppender(redirectAppender);
    }

    public static void removeRedirectAppenderForCurrentThread() {
        Thread thread = Thread.currentThread();
        for (Appender appender : Clasz.get(Appender.class).newArrayFrom(getAppenders().values())) {
            if (UnitTestAppenderFilter.filter(appender) == Filter.Result.DENY)
                continue;
            if (!(appender instanceof Filterable))
                continue;
            Filterable filterable = (Filterable) appender;
            ThreadAppenderFilter threadFilter = ThreadAppenderFilter.get(filterable, thread);
            if (threadFilter == null)
                continue;
            // Exclude filters are only taken off, so the shared appender stays; the appender
            // holding the non-exclude filter is the redirect target, which is stopped and
            // detached.
            if (threadFilter.isExclude()) {
                filterable.removeFilter(threadFilter);
                continue;
            }
            appender.stop();
            getRootLogger().removeAppender(appender);
        }
    }

    public static void removeUnitTestThreadGroupAppenders() {
        Appender unexpectedAppender = null;
        // Every appender the unit-test filter does not treat as neutral is stopped and removed,
        // including an unexpected one, before the exception names the last unexpected appender
        // found.
        for (Appender appender : Clasz.get(Appender.class).newArrayFrom(getAppenders().values())) {
            if (UnitTestAppenderFilter.filter(appender) == Filter.Result.NEUTRAL)
                continue;
            if (appender.getClass() != RollingMemoryAppender.class)
                unexpectedAppender = appender;
            appender.stop();
            getRootLogger().removeAppender(appender);
        }
        if (unexpectedAppender == null) return;
        throw new IllegalStateException(String.format("Appender not removed by unit test %s", unexpectedAppender));
    }

    public static void logAndDeleteJvmErrorFileWhenExists(org.apache.logging.log4j.Logger logger, File jvmErrorFile) {
        if (!jvmErrorFile.exists()) return;
        try {
            final String jvmErrorText = FileUtils.readText(jvmErrorFile);
            final String jvmErrorTimestamp = DateUtils.toString(jvmErrorFile.lastModified());

            // The %s and %n placeholders follow the FormattedMessageFactory chosen in the static
            // block. The file is deleted before logging, and any failure, including a failed
            // delete, is swallowed without logging.
            final String loggerJvmErrorMessage = "jvm error occurred at: %s%n%s";
            FileUtils.delete(jvmErrorFile);
            logger.error(loggerJvmErrorMessage, jvmErrorTimestamp, jvmErrorText);
        } catch (Exception ignore) {
        }
    }

    public static void removeConsoleLogger() {
        // Detaches only the first exact ConsoleAppender the unit-test filter treats as neutral,
        // without stopping it or removing it from the configuration.
        Appender consoleLogger = LogUtils.getAppender(ConsoleAppender.class);
        if (consoleLogger != null)
            getRootLogger().removeAppender(consoleLogger);
    }

}
