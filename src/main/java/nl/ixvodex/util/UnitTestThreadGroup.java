/*
 * Lets each unit test run as if it were its own process: a thread group carrying a process id,
 * start time, system-like properties, a copy of the environment, an exiting flag and shutdown
 * hooks. getCurrent() finds the group for the calling code, preferring the registered
 * event-dispatch group on the event dispatch thread, then a group set for the unit test, then the
 * nearest ancestor group of the current thread. Properties can be seeded from Java-style
 * command-line arguments.
 */
package nl.ixvodex.util;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import nl.ixvodex.util.function.Runnable;

/**
 * A JUnit test should start running in this ThreadGroup.
 */
public final class UnitTestThreadGroup extends ExtendedThreadGroup {
    private static UnitTestThreadGroup eventDispatchThreadGroup = null;
    private static UnitTestThreadGroup unitTestThreadGroup = null;
    /**
     * Ids are handed out from this value upwards, one per instance, so the first group gets
     * 1_000_000_000 and the next 1_000_000_001.
     */
    static final long MIN_UNIT_TEST_PROCESS_ID = 1_000_000_000L;
    private static final AtomicLong NEW_PROCESS_ID = new AtomicLong(MIN_UNIT_TEST_PROCESS_ID);
    private final long processId = NEW_PROCESS_ID.getAndIncrement();
    private final long startTime = System.currentTimeMillis();
    private final ConcurrentMap<String, String> properties = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, String> env;
    private final List<Runnable<Exception>> shutdownHooks = new CopyOnWriteArrayList<>();
    private final AtomicBoolean exiting = new AtomicBoolean(false);

    public UnitTestThreadGroup(String name, Map<String, String> env) {
        super(name);
        // The environment is copied, so setEnv changes only this group and not the caller's map.
        this.env = new ConcurrentHashMap<>(env);
    }
    public static UnitTestThreadGroup getCurrent() {
        return eventDispatchThreadGroup != null && ThreadUtils.isEventDispatchThread() ? eventDispatchThreadGroup
                : unitTestThreadGroup != null ? unitTestThreadGroup
                : getCurrent(Thread.currentThread().getThreadGroup());
    }
    private static UnitTestThreadGroup getCurrent(@Nullable ThreadGroup threadGroup) {
        // Walks up the parent chain and returns null when no ancestor is a UnitTestThreadGroup.
        while (threadGroup != null) {
            if (threadGroup instanceof UnitTestThreadGroup)
                return (UnitTestThreadGroup) threadGroup;
            else
                threadGroup = threadGroup.getParent();
        }
        return null;
    }
    public static void setThreadGroupForUnitTest(UnitTestThreadGroup threadGroup) {
        unitTestThreadGroup = threadGroup;
    }
    static void setEventDispatchThreadGroup(UnitTestThreadGroup threadGroup) {
        eventDispatchThreadGroup = threadGroup;
    }

    public long getProcessId() {return processId;}
    public long getStartTime() {return startTime;}
    public String getProperty(String key) {return properties.get(key);}
    public void setProperty(String key, String value) {
        CollectionUtils.replace(properties, key, value);
    }
    void setPropertiesFromCommandLineArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            final String arg = args[i];
            // For example "-Dfoo=bar" sets property foo to bar.
            if (arg.startsWith("-D")) {
                final int sep = arg.indexOf('=');
                setProperty(arg.substring("-D".length(), sep), arg.substring(sep + 1));
            }
            // The class path is taken from the argument that follows, which must exist.
            if (arg.equals("-classpath") || arg.startsWith("-cp"))
                setProperty("java.class.path", args[i + 1]);
            // The text after '=' is appended to any existing class path with the platform path
            // separator, e.g. "a.jar" plus "-Wclasspath=b.jar" gives "a.jar:b.jar" on Unix.
            if (arg.startsWith("-Wclasspath")) {
                final String classPath = getProperty("java.class.path");
                if (classPath == null)
                    setProperty("java.class.path", TextUtils.rightFrom(arg, '='));
                else
                    setProperty("java.class.path",
                            classPath + File.pathSeparatorChar + TextUtils.rightFrom(arg, '='));
            }
        }
    }
    public Map<String,String> getEnv() {return Collections.unmodifiableMap(env);}
    String getEnv(String name) {return env.get(name);}
    void setEnv(String name, String value) {
        CollectionUtils.replace(env, name, value);
    }
    /**
     * Nothing in this class clears the flag once set.
     */
    void markExiting() {exiting.set(true);};
    public boolean isExiting() {return exiting.get();}
    void addShutdownHook(Runnable<Exception> hook) {shutdownHooks.add(hook);}
    boolean hasShutdownHook() {return !shutdownHooks.isEmpty();}
    void invokeShutdownHooks() throws Exception {
        CollectionUtils.forEach(shutdownHooks, Runnable::run);
    }
}
