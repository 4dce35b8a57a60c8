/*
 * Collects process-wide platform facts and helpers for the running JVM. It covers environment
 * lookup and change, user and host identity, jar and manifest location, native library lookup,
 * process start and priority, exit handling, and the registration of open AutoCloseables. A daemon
 * thread closes registered resources whose owning thread was interrupted or has died. Most values
 * are computed lazily and kept in static fields, and the static initializer must set the OS flags,
 * logger and user name before any of them is used. Many methods first check whether the current
 * thread's group is a UnitTestThreadGroup, so tests running in one JVM see their own environment,
 * properties, exit state and shutdown hooks.
 */
package nl.ixvodex.util;

import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Crypt32Util;
import com.sun.jna.platform.win32.Secur32;
import com.sun.jna.platform.win32.Secur32Util;
import com.sun.jna.platform.win32.Shell32Util;
import com.sun.management.OperatingSystemMXBean;

import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import nl.ixvodex.util.azure.AzureInstanceMetaData;
import nl.ixvodex.util.function.Runnable;
import nl.ixvodex.util.process.NativeProcess;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SystemUtils {
    /**
     * A mutable snapshot of System.getenv taken at class load; setenv, removeEnvForUnitTest and
     * unitTestStarted change it, while System.getenv itself keeps its start-up values.
     */
    private static final Map<String, String> ENVIRONMENT_VARIABLES = new ConcurrentHashMap<>(System.getenv());
    /**
     * Index of the same variables by upper-cased name, used as a fallback by getenv so that for
     * example "path" finds a variable named "Path"; when two names differ only in case,
     * putIfAbsent keeps whichever the iteration reaches first.
     */
    private static final Map<String, String> UPPER_CASE_KEY_ENVIRONMENT_VARIABLES = new ConcurrentHashMap<>();
    private static final Logger log;
    public static final String OS_NAME;
    public static final boolean IS_MS_WINDOWS;
    public static final boolean IS_LINUX;
    public static final String JAVA_VERSION;
    private static String userName;
    private static String hostName;
    /**
     * True only when the JVM command line contained a -Djava.library.path argument; load and
     * setCurrentDirectory skip their native-library and native directory work without it.
     */
    private static final boolean NATIVE_LIBRARY_PATH_CONFIGURED;
    /**
     * Filled once by getLibraryDirs and returned unchanged afterwards, so later changes to
     * java.library.path, including setLibraryPath, do not reach it.
     */
    private static File[] libraryDirs;
    private static final AtomicBoolean FORCE_TIME_HIGH_RESOLUTION_STARTED;
    /**
     * Every registered resource by handle: positive handles for plain registrations, negative
     * handles for close-on-interrupt ones.
     */
    private static final ConcurrentHashMap<Long, AutoCloseable> OPEN_AUTO_CLOSEABLES;
    /**
     * Only the close-on-interrupt registrations, each paired with the thread that registered it;
     * the watcher thread polls this map.
     */
    private static final ConcurrentHashMap<Long, Box<AutoCloseable, Thread>> CLOSE_ON_INTERRUPT_CLOSEABLES;
    /**
     * Handle counter; it starts at zero, so the first handle issued is 1, or -2 for a
     * close-on-interrupt registration.
     */
    private static final AtomicLong RESOURCE_HANDLE;
    /**
     * Created in the static initializer but started only by the first close-on-interrupt
     * registration.
     */
    private static final ExtendedThread CLOSE_ON_INTERRUPT_THREAD;
    private static final AtomicBoolean CLOSE_ON_INTERRUPT_THREAD_STARTED;
    private static boolean unitTestRunning;
    private static Timeout unitTestTimeout;
    /**
     * Process-wide exit flag, used only outside unit-test thread groups; those keep their own.
     */
    private static final AtomicBoolean EXITING;
    private static final AtomicBoolean LOADED;
    /**
     * Hooks registered outside tests, kept so callShutdownHooks can run them on demand in addition
     * to the JVM shutdown hook.
     */
    private static final List<Runnable<Exception>> SHUTDOWN_HOOKS;
    private static String userDisplayName;
    private static String userEmailAddress;
    private static UnmodifiableList<String> userRoles;
    /**
     * Cached patch manifest; XManifest.DEFAULT stands for "no patch jar found", so that absence is
     * not looked up again.
     */
    private static XManifest patchManifest;
    private static File patchJar;
    /**
     * Set only after a non-test lookup found a patch jar; until then getPatchJar reads the class
     * path again on every call.
     */
    private static boolean patchJarInitialized;
    private static File tempDir;
    /**
     * Null until isRemoteDesktopOrCitrix first computes it.
     */
    private static Boolean remoteDesktopOrCitrix;

    private SystemUtils() {
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(final String userName) {
        SystemUtils.userName = userName;
    }

    public static void setUserDisplayName(final String userDisplayName) {
        SystemUtils.userDisplayName = userDisplayName;
    }

    public static UnmodifiableList<String> getUserRoles() {
        return userRoles;
    }

    public static void setUserRoles(final UnmodifiableList<String> userRoles) {
        SystemUtils.userRoles = userRoles;
    }

    public static void forceTimeHighResolution() {
        // getAndSet makes only the first caller start the thread; every later call logs and
        // returns.
        if (FORCE_TIME_HIGH_RESOLUTION_STARTED.getAndSet(true)) {
            log.debug("ForceTimeHighResolution already started");
            return;
        }
        Thread thread = ThreadUtils.newThread("#ForceTimeHighResolution", () -> ThreadUtils.sleep());
        // Daemon, so this thread never keeps the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Get the current users display name.
     */
    public static String getUserDisplayName() {
        // Precedence is the cached value, then the user.display.name property, then the user name
        // on non-Windows systems, then the Windows display name from Secur32. An empty Windows
        // result or any failure falls back to the user name. Whatever is found is cached, so a
        // later setUserName does not change the display name once it has been read.
        String result = userDisplayName;
        if (result != null) return result;
        String userDisplayNameProp = System.getProperty("user.display.name");
        if (userDisplayNameProp != null)
            result = userDisplayNameProp;
        else if (!IS_MS_WINDOWS)
            result = getUserName();
        else try {
            result = Secur32Util.getUserNameEx(Secur32.EXTENDED_NAME_FORMAT.NameDisplay);
            if (result.isEmpty())
                result = getUserName();
        } catch (Interruption | ThreadDeath e) {
            throw e;
        } catch (Throwable e) {
            result = getUserName();
        }
        userDisplayName = result;
        return result;
    }

    /** Get the current users email address. */
    public static String getUserEmailAddress() {
        // On non-Windows systems the result is null whatever the property or setUserEmailAddress
        // holds.
        if (!IS_MS_WINDOWS)
            return null;

        String userEmailAddressValue = userEmailAddress;
        // The system property overrides the cached value and is read on every call.
        String userEmailAddressProp = System.getProperty("user.email.address");
        if (userEmailAddressProp != null)
            userEmailAddressValue = userEmailAddressProp;

        // A cached empty string marks an earlier lookup that found no address, so whoami is not
        // run again.
        if (userEmailAddressValue != null)
            return TextUtils.trimToNull(userEmailAddressValue);

        try {
            // whoami /upn prints the user principal name, which has the form name@domain when the
            // account has one.
            Process process = Runtime.getRuntime().exec("whoami /upn");
            String str;
            try {
                str = IOUtils.readText(process.getInputStream(), "upn", Charset.defaultCharset());
            } finally {
                // Closing in finally destroys the process and releases its streams even when
                // reading fails.
                closeProcess(process);
            }
            // Output without an '@' does not count as an address; it is cached as "" so the next
            // call takes the early return.
            if (str.indexOf('@') == -1) str = "";
            userEmailAddress = str;
            return TextUtils.trimToNull(str);
        } catch (IOException e) {
            // A failing command is also cached as "", so it is tried only once per process.
            userEmailAddress = "";
            return null;
        }
    }

    /** Returns true if the given address occurs in the routing table of this machine. */
    public static boolean isLocalIpAddressAvailable(String ipAddress) {
        try {
            String cmd = IS_MS_WINDOWS ? "route print" : "ip route show";
            Process process = Runtime.getRuntime().exec(cmd);
            try {
                String result = IOUtils.readText(process.getInputStream(), "upn", Charset.defaultCharset());
                return result.contains(ipAddress);
            } finally {
                closeProcess(process);
            }
        } catch (IOException e) {
            // When the command cannot be started, the address is reported as unavailable.
            return false;
        }
    }

    public static void setUserEmailAddress(final String userEmailAddress) {
        SystemUtils.userEmailAddress = userEmailAddress;
    }

    public static boolean isReleaseMode(final Class<?> clazz) {
        // Release mode means not under unit test and the class was loaded from a jar rather than a
        // directory.
        return !unitTestRunning && getJarFile(clazz) != null;
    }

    /**
     * Sets java.library.path to the given directories. Java 17 reads it only once, at start-up,
     * so native libraries loaded later by name are found only if it already held them.
     */
    public static void setLibraryPath(File[] dirs) {
        // Joins the absolute paths with the platform separator; for the directories C:\a and C:\b
        // on Windows the property becomes "C:\a;C:\b".
        StringBuilder path = new StringBuilder();
        for (File dir : dirs) {
            if (path.length() > 0) path.append(File.pathSeparatorChar);
            path.append(dir.getAbsolutePath());
        }
        System.setProperty("java.library.path", path.toString());
    }

    public static File getJarFile(final Class<?> clazz) {
        String name = clazz.getName();
        int i = name.lastIndexOf('.');
        // A class in the default package has no '.', and null is returned for it.
        if (i == -1) return null;
        // The resource is looked up by simple name relative to the class's own package; for the
        // nested class a.B$C this is "B$C.class".
        URL url = clazz.getResource(name.substring(i + 1) + ".class");
        if (url == null) return null;
        return getJarFile(url);
    }

    public static URL getResource(final Class<?> clazz, final String name) {
        // For classes loaded from a directory, the URL is built straight from the code source
        // location instead of through the class loader. For classes from a jar, or when no
        // location is known, Class.getResource is used.
        CodeSource cs = clazz.getProtectionDomain().getCodeSource();
        if (cs == null) return clazz.getResource(name);

        URL location = cs.getLocation();
        if (location == null) return clazz.getResource(name);

        String path = location.getPath();
        if (TextUtils.endsWithIgnoreCase(path, ".jar")) return clazz.getResource(name);

        // For a location path "/proj/classes/", class package a.b and name "r.txt", the result is
        // "file:/proj/classes/a/b/r.txt". No existence check is made, so unlike Class.getResource
        // a URL is returned even for a missing file.
        String url = "file:"+ path;
        if (!name.startsWith("/"))
            url += clazz.getPackageName().replace('.', '/')+ '/';
        url += name;

        String resourceUrl = url;
        return ExceptionUtils.uncheck(() -> new URL(resourceUrl));
    }

    public static File getJarFile(final URL url) {
        String path = url.toString();
        // Only URLs of the form jar:file:... give a file; any other URL, such as a plain file:
        // URL, gives null.
        if (!path.startsWith("jar:file:")) return null;
        // For "jar:file:/opt/app/lib.jar!/a/B.class" this finds the "jar" of "lib.jar!/", and the
        // substring is "/opt/app/lib.jar". The search is case-insensitive, so ".JAR!/" matches
        // too.
        int jarLength = path.toLowerCase().indexOf("jar!/");
        path = path.substring("jar:file:".length(), jarLength + "jar".length());
        // '+' is escaped first because URLDecoder turns a bare '+' into a space, which would
        // corrupt paths that really contain a plus sign.
        return new File(URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8));
    }

    public static File[] getJarFiles(final Class<?> clazz) {
        final ClassLoader classLoader = clazz.getClassLoader();
        // Only a URLClassLoader can list every copy of the class on its own URLs; for other
        // loaders the single jar from getJarFile is used, or an empty array when the class is not
        // in a jar.
        if (!(classLoader instanceof URLClassLoader)) {
            File file = getJarFile(clazz);
            return file == null ? Clasz.files.emptyArray() : new File[]{file};
        }
        String name = clazz.getName();
        name = name.replace('.', '/');
        name += ".class";
        try {
            ArrayBuilder<File> jarFiles = Clasz.files.newArrayBuilder();
            // findResources returns one URL per jar or directory that holds the class file, so
            // duplicate copies across jars show up as several entries.
            Enumeration<URL> urls = ((URLClassLoader) classLoader).findResources(name);
            while (urls.hasMoreElements())
                jarFiles.add(getJarFile(urls.nextElement()));
            return jarFiles.build();
        } catch (IOException ignored) {
            return Clasz.files.emptyArray();
        }
    }

    /**
     * The owner class is the text after the last space and before the last '.' that precedes '('
     * in the error message, so "a.b.C.m(I)V" and "'void a.b.C.m(int)'" give "a.b.C". If no such
     * class loads, null is returned.
     */
    public static Class getClass(final NoSuchMethodError e, final ClassLoader classLoader) {
        String message = e.getMessage();
        int i = message.indexOf('(');
        if (i == -1) return null;
        // With no space before '(', lastIndexOf gives -1, so the name starts at index 0.
        int start = message.lastIndexOf(' ', i) + 1;
        int i1 = message.lastIndexOf('.', i);
        // Without a '.' after the start there is no package-qualified owner, so null is returned.
        if (i1 < start) return null;
        String canonicalName = message.substring(start, i1);
        try {
            return classLoader.loadClass(canonicalName);
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }

    /** Enhance exception with the location of the jar, to make debugging easier. */
    public static NoSuchMethodError decorateNoSuchMethodError(final NoSuchMethodError e, final ClassLoader classLoader) {
        // The original error is returned unchanged when its owner class cannot be loaded or does
        // not come from a jar.
        Class clazz = getClass(e, classLoader);
        if (clazz == null) return e;
        File[] jarFiles = getJarFiles(clazz);
        NoSuchMethodError decoratedError;
        // Several jars holding the class name all of them; a single jar is named in front of the
        // original message.
        if (jarFiles.length > 1) {
            decoratedError = new NoSuchMethodError("Different versions of class " +clazz.getCanonicalName()+
                    " found in multiple jars " + TextUtils.join(jarFiles, ';'));
        } else {
            File jarFile = getJarFile(clazz);
            if (jarFile == null) return e;
            decoratedError = new NoSuchMethodError("Incompatible version of jar "+ jarFile +" "+ e.getMessage());
        }
        // The original error is chained as cause, so its message and stack trace stay available.
        decoratedError.initCause(e);
        return decoratedError;
    }

    public static XManifest getManifest(final File jarFile) {
        // try-with-resources closes the jar; a missing manifest, or any failure to open or read
        // the jar, gives null.
        try (JarFile jarFileObject = new JarFile(jarFile)) {
            Manifest manifest = jarFileObject.getManifest();
            if (manifest == null) return null;
            return new XManifest(manifest);
        } catch (Exception e) {
            return null;
        }
    }

    public static XManifest getManifest(final Class<?> clazz) {
        File jarFile = getJarFile(clazz);
        if (jarFile == null) return null;
        return getManifest(jarFile);
    }

    public static String getenv(final String key) {
        Thread thread = Thread.currentThread();
        // Lookup order is the test group's own variables, then the exact name, then the
        // upper-cased name. A null from the group falls through, so a test group can add or change
        // variables but cannot hide them.
        if (thread.getThreadGroup() instanceof UnitTestThreadGroup) {
            UnitTestThreadGroup unitTestThreadGroup = (UnitTestThreadGroup) thread.getThreadGroup();
            String value = unitTestThreadGroup.getEnv(key);
            if (value != null)
                return value;
        }
        String value = ENVIRONMENT_VARIABLES.get(key);
        if (value != null)
            return value;
        return UPPER_CASE_KEY_ENVIRONMENT_VARIABLES.get(key.toUpperCase());
    }

    public static String getenv(final String key, final String defaultValue) {
        return TextUtils.defaultIfNull(getenv(key), defaultValue);
    }

    public static void setenv(final String key, final String value) {
        // No work is done when getenv already returns the value, including through the
        // case-insensitive fallback or a test group override.
        if (TextUtils.equals(getenv(key), value))
            return;

        Thread thread = Thread.currentThread();
        // Inside a unit-test thread group only the group's own variables change; the process
        // environment is left alone.
        if (thread.getThreadGroup() instanceof UnitTestThreadGroup) {
            UnitTestThreadGroup unitTestThreadGroup = (UnitTestThreadGroup) thread.getThreadGroup();
            unitTestThreadGroup.setEnv(key, value);
            return;
        }

        CollectionUtils.replace(ENVIRONMENT_VARIABLES, key, value);
        CollectionUtils.replace(UPPER_CASE_KEY_ENVIRONMENT_VARIABLES, key.toUpperCase(), value);

        // The native process environment is changed as well, so native code in this process sees
        // the new value; System.getenv keeps its start-up snapshot regardless.
        try {
            if (IS_MS_WINDOWS) {
                Kernel32Lib.SetEnvironmentVariableW(new WString(key), new WString(value));
                return;
            }

            if (IS_LINUX) {
                // The last argument 1 tells setenv to overwrite an existing value.
                LibcLib.setenv(key, value, 1);
                return;
            }
        } catch (LinkageError linkageError) {
            //ignored
        }
        // Reached on systems other than Windows and Linux, or when the native call could not be
        // linked; the cached maps have already been changed.
        log.warn("Changing environment variable not supported for " + OS_NAME);
    }

    public static void removeEnvForUnitTest(String key) {
        // Only the two caches change; the native environment and any test group override are not
        // touched.
        ENVIRONMENT_VARIABLES.remove(key);
        UPPER_CASE_KEY_ENVIRONMENT_VARIABLES.remove(key.toUpperCase());
    }

    public static Map<String, String> getenv() {
        Thread thread = Thread.currentThread();
        // A test thread gets a new mutable map with its group's variables laid over the process
        // ones, so changes to it affect nothing else.
        if (thread.getThreadGroup() instanceof UnitTestThreadGroup) {
            UnitTestThreadGroup unitTestThreadGroup = (UnitTestThreadGroup) thread.getThreadGroup();
            Map<String, String> result = new HashMap<>(ENVIRONMENT_VARIABLES);
            result.putAll(unitTestThreadGroup.getEnv());
            return result;
        }
        // Outside tests this is a read-only view of the live cache, so it shows later setenv
        // calls.
        return Collections.unmodifiableMap(ENVIRONMENT_VARIABLES);
    }

    public static boolean isUnitTestRunning() {
        return unitTestRunning;
    }

    static Timeout getUnitTestTimeout() {
        return unitTestTimeout;
    }

    static void unitTestStarted() {
        unitTestRunning = true;
        // The system property lets code that reads it, and getUnitTestTimeout users, see the test
        // state.
        System.setProperty("unitTestRunning", "true");
        // The caches are rebuilt from System.getenv, dropping any earlier setenv changes, and the
        // exit flag is reset so an exit from a previous test does not remain set.
        ENVIRONMENT_VARIABLES.clear();
        ENVIRONMENT_VARIABLES.putAll(System.getenv());
        UPPER_CASE_KEY_ENVIRONMENT_VARIABLES.clear();
        ENVIRONMENT_VARIABLES.forEach((key, value) -> UPPER_CASE_KEY_ENVIRONMENT_VARIABLES.putIfAbsent(key.toUpperCase(), value));
        EXITING.set(false);
    }

    /**
     * Used for unit testing.
     */
    static void setUnitTestTimeout(Timeout unitTestTimeout) {
        SystemUtils.unitTestTimeout = unitTestTimeout;
    }

    public static void setCurrentDirectory(final File currentDirectory) {
        // Library dirs and the patch jar are resolved with getAbsoluteFile, which depends on
        // user.dir, so they are pinned to the old directory before user.dir changes.
        if (NATIVE_LIBRARY_PATH_CONFIGURED)
            getLibraryDirs();
        getPatchJar();
        String path = currentDirectory.getAbsolutePath();
        System.setProperty("user.dir", path);
        if (FileUtils.getCurrentDir().getAbsoluteFile().equals(currentDirectory.getAbsoluteFile()))
            return;
        // Without a -Djava.library.path argument only the user.dir property changes; the native
        // working directory is left as it was.
        if (!NATIVE_LIBRARY_PATH_CONFIGURED)
            return;
        UserDirChanger.setUserDir(currentDirectory);
        try {
            // The native working directory is changed too, so native code resolves relative paths
            // against the new directory; failures here are ignored.
            if (IS_MS_WINDOWS)
                Kernel32Lib.SetCurrentDirectoryW(new WString(path));
            if (IS_LINUX)
                LibcLib.chdir(path);
        } catch (Exception e) {
            // ignored
        }
    }

    public static String loadLibrary(final ClassLoader classLoader, final String libraryName) {
        // findLibrary gives an absolute path, so System.load is used rather than
        // System.loadLibrary; a missing library throws UnsatisfiedLinkError.
        String library = findLibrary(classLoader, libraryName);
        System.load(library);
        return library;
    }

    public static String loadLibrary(final ClassLoader classLoader, final String libraryName, String... dependsOn) {
        // Dependencies load from last to first: for dependsOn {"a", "b"} the order is b, a and
        // then the library itself.
        for (int i = dependsOn.length - 1; i >= 0; i--) {
            String dependency = dependsOn[i];
            String library = findLibrary(classLoader, dependency);
            System.load(library);
        }
        return loadLibrary(classLoader, libraryName);
    }

    public static String findLibrary(final ClassLoader classLoader, final String libraryName) {
        // A BinDirClassLoader does its own lookup; every other loader searches the directories of
        // java.library.path.
        if (classLoader instanceof BinDirClassLoader) {
            BinDirClassLoader binDirClassLoader = (BinDirClassLoader) classLoader;
            return binDirClassLoader.findLibrary(libraryName);
        }
        File[] libraryDirs = getLibraryDirs();
        String library = libraryName;
        // The && belongs only to the non-Windows branch of the conditional. On Windows "foo"
        // becomes "foo.dll" while "foo.dll" stays as is; on Linux "foo" becomes "libfoo.so" while
        // "libfoo.so" and "libfoo.so.1" stay as they are.
        if (IS_MS_WINDOWS ? !TextUtils.endsWithIgnoreCase(library, ".dll") : !TextUtils.endsWithIgnoreCase(library, ".so") && !TextUtils.containsIgnoreCase(libraryName, ".so."))
            library = System.mapLibraryName(library);
        // Directories are tried in java.library.path order and the first one holding the file
        // wins.
        for (File libraryDir : libraryDirs) {
            File nativeLibrary = new File(libraryDir, library);
            if (nativeLibrary.exists())
                return nativeLibrary.getAbsolutePath();
        }
        // When no directory holds the library, the error lists every directory that was searched.
        throw new UnsatisfiedLinkError("Can not find library " + library + " in " + TextUtils.join(libraryDirs, File.pathSeparator));
    }

    public static File[] getLibraryDirs() {
        if (libraryDirs != null)
            return libraryDirs;
        // Read through getProperty, so a test thread group can supply its own path; the result is
        // cached all the same.
        String libraryPathElements = getProperty("java.library.path");
        if (libraryPathElements == null)
            throw new Error("java.library.path not set");
        // An empty element, as in "a::b", becomes new File("") and so resolves to the current
        // directory.
        final File[] dirs = Clasz.files.newArrayFromMapped(libraryPathElements.split(File.pathSeparator), p -> new File(p).getAbsoluteFile());
        for (int i = 0; i < dirs.length; i++) {
            try {
                // Each entry is made canonical and must exist, otherwise an Error is thrown; when
                // canonicalizing fails with IOException the absolute path is kept.
                File dir = FileUtils.getCanonicalFile(dirs[i]);
                if (!dir.exists())
                    throw new Error("java.library.path points to non existing dir\n" + dir);
                dirs[i] = dir;
            } catch (IOException ignore) {
            }
        }
        libraryDirs = dirs;
        return libraryDirs;
    }

    public static boolean isNetworkAvailable() {
        try {
            // The first interface that is up, is not loopback and is not a VMware adapter makes
            // the result true.
            for (final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                try {
                    if (networkInterface.isLoopback() || !networkInterface.isUp())
                        continue;
                } catch (ThreadDeath | Interruption e) {
                    throw e;
                } catch (final Throwable e) {
                    continue;
                }

                // VMware virtual interfaces do not indicate a real network connection
                if (networkInterface.getDisplayName() != null && networkInterface.getDisplayName().contains("VMware")) {
                    log.debug("Ignoring network-interface VMware during SystemUtils.isNetworkAvailable()");
                    continue;
                }

                return true;
            }
        } catch (final SocketException ignored) {
        }

        return false;
    }

    /**
     * Sums collection times in milliseconds over all collectors and returns nanoseconds, so 120 ms
     * plus 30 ms gives 150,000,000. A single collector reporting -1, meaning unsupported, makes
     * the whole result -1.
     */
    public static long getGcNanos() {
        List<GarbageCollectorMXBean> garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
        long millis = 0;
        for (int i = 0, size = garbageCollectorMXBeans.size(); i < size; i++) {
            long collectionTime = garbageCollectorMXBeans.get(i).getCollectionTime();
            if (collectionTime == -1)
                return -1;
            millis += collectionTime;
        }
        return millis * 1000 * 1000;
    }

    public static Process exec(File executable, String[] args, String[] environment, File workingDir) throws IOException {
        // The short overloads pass false for readInput, so they always start a NativeProcess.
        return exec(executable, args, environment, workingDir, false, false, false);
    }

    public static Process exec(File executable, String[] args, String[] environment, File workingDir,
                               boolean redirect) throws IOException {
        return exec(executable, args, environment, workingDir, redirect, false, false);
    }

    public static Process exec(File executable, String[] args, String[] environment, File workingDir,
                               boolean redirect, boolean readInput, boolean writeOutput) throws IOException {
        log.debug("exec %s", executable);
        // With readInput set, the process runs as a UnitTestJavaProcess, and the environment,
        // working directory and redirect arguments are not used.
        if (readInput)
            return UnitTestJavaProcess.exec(writeOutput, executable, args);
        return new NativeProcess(executable, args, environment, workingDir, redirect);
    }

    public static void setPriorityProcess(ProcessHandle process, int priority) {
        // A process backed by a thread in this JVM gets the Java priority set on that thread.
        Thread thread = UnitTestJavaProcess.getThread(process.pid());
        if (thread != null) {
            thread.setPriority(priority);
            return;
        }

        if (!IS_MS_WINDOWS)
            return; // Not yet implemented

        // 512 = PROCESS_SET_INFORMATION, 0 = handle not inheritable
        Pointer processHandle = Kernel32Lib.OpenProcess(512, 0, (int) process.pid());
        // A null handle, for example because the process has ended or access was refused, leaves
        // the priority unchanged.
        if (processHandle == null)
            return;
        Kernel32Lib.SetPriorityClass(processHandle, toWindowsPriority(priority));
        // The handle is closed right after use so none are leaked for each call.
        Kernel32Lib.CloseHandle(processHandle);
    }

    /**
     * Maps Java priorities 1 to 10 in pairs onto the five Windows priority classes; NORM_PRIORITY
     * 5 gives NORMAL and priority 3 gives BELOW_NORMAL. Values outside 1 to 10 throw
     * IllegalArgumentException.
     */
    private static int toWindowsPriority(int priority) {
        switch (priority) {
            case Thread.MIN_PRIORITY:
            case Thread.MIN_PRIORITY + 1:
                return 64; // IDLE_PRIORITY_CLASS
            case Thread.MIN_PRIORITY + 2:
            case Thread.MIN_PRIORITY + 3:
                return 16384; // BELOW_NORMAL_PRIORITY_CLASS
            case Thread.NORM_PRIORITY:
            case Thread.NORM_PRIORITY + 1:
                return 32; // NORMAL_PRIORITY_CLASS
            case Thread.MAX_PRIORITY - 3:
            case Thread.MAX_PRIORITY - 2:
                return 32768; // ABOVE_NORMAL_PRIORITY_CLASS
            case Thread.MAX_PRIORITY - 1:
            case Thread.MAX_PRIORITY:
                return 128; // HIGH_PRIORITY_CLASS
            default:
                throw new IllegalArgumentException();
        }
    }

    public static void load() {
        // LOADED is set before the check, so a call that fails is not retried by later calls.
        if (LOADED.getAndSet(true))
            return;
        if (!NATIVE_LIBRARY_PATH_CONFIGURED)
            return;
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        // The result is discarded; the call only makes sure JNA's jnidispatch library is on
        // java.library.path and throws UnsatisfiedLinkError early when it is not.
        findLibrary(classLoader, "jnidispatch");
    }

    public static void load(final Class clazz) {
        try {
            // Class.forName with one argument uses this class's loader and runs the class's static
            // initializers.
            Class.forName(clazz.getName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isUserMemberOfGroup(final String groupDomainAndName) {
        String userName = System.getProperty("user.name");
        log.info("Check if user %s is member of %s", userName, groupDomainAndName);
        // "CORP\\Admins" splits into domain CORP and name Admins; a name without a backslash has a
        // null domain.
        String[] domainAndName = splitUserAndDomain(groupDomainAndName);
        String groupDomain = domainAndName[0];
        String groupName = domainAndName[1];
        if (IS_MS_WINDOWS) {
            try {
                ClassLoader classLoader = SystemUtils.class.getClassLoader();
                // NTSystem is loaded by name and called through reflection, which yields the SIDs
                // of the current user's groups.
                Class ntSystem = ClassUtils.loadClass(classLoader, "com.sun.security.auth.module.NTSystem");
                Method getGroupIDs = ntSystem.getMethod("getGroupIDs");
                Object ntSystemInstance = ntSystem.newInstance();
                String[] groupIds = (String[]) getGroupIDs.invoke(ntSystemInstance);
                for (String groupId : groupIds) {
                    try {
                        Advapi32Util.Account account = Advapi32Util.getAccountBySid(groupId);
                        // A group matches only when both domain and name are equal, ignoring case;
                        // SIDs that cannot be resolved are logged and skipped.
                        if (TextUtils.equalsIgnoreCase(account.domain, groupDomain)
                                && TextUtils.equalsIgnoreCase(account.name, groupName)) {
                            log.info("User %s is member of %s", userName, groupDomainAndName);
                            return true;
                        }
                    } catch (Exception ignore) {
                        log.debug("Unknown sid id " + groupId);
                    }
                }
            } catch (Exception e) {
                log.error("Error validating user: %s", e);
            }
        } else if (IS_LINUX) {
            try {
                // groups prints "user : group1 group2", so the text after the user name and " :"
                // holds the group list.
                Process process = Runtime.getRuntime().exec("groups " + userName);
                String response;
                try {
                    response = IOUtils.readText(process.getInputStream(), "groups.txt");
                } finally {
                    closeProcess(process);
                }
                // For "user1 : staff wheel" the prefix length is 5 plus 2, which leaves " staff
                // wheel". Each group is compared exactly with the whole argument, domain part
                // included.
                String[] list = TextUtils.split(response.substring(userName.length() + " :".length()), ' ');
                for (final String group : list) {
                    if (TextUtils.equals(group.trim(), groupDomainAndName))
                        return true;
                }
                // On Linux a miss returns here without the "not member" log below.
                return false;
            } catch (Exception e) {
                log.error("Error validating user: %s", e);
            }
        }
        // Reached on Windows with no matching group, after any error, and on systems other than
        // Windows and Linux.
        log.info("User %s is not member of %s", userName, groupDomainAndName);
        return false;
    }

    private static String[] splitUserAndDomain(final String domainAndName) {
        if (domainAndName != null && domainAndName.indexOf('\\') > -1)
            return TextUtils.split(domainAndName, '\\');
        else
            return new String[]{null, domainAndName};
    }

    private static void closeProcess(final Process process) {
        // The process is destroyed before its streams are closed, so a still-running command is
        // ended.
        process.destroy();
        IOUtils.closeAll(process.getOutputStream(), process.getInputStream(), process.getErrorStream());
    }

    static {
        // Field initializers declared above have already run, so the environment snapshot exists
        // and getenv works inside this block. Logging is set up before the logger is fetched.
        ENVIRONMENT_VARIABLES.forEach((key, value) -> UPPER_CASE_KEY_ENVIRONMENT_VARIABLES.putIfAbsent(key.toUpperCase(), value));
        if (!LogUtils.isInitialized())
            LogUtils.initConsole();
        log = LogManager.getLogger();

        OS_NAME = System.getProperty("os.name");
        // The OS flags are set here, before isWsl, which reads IS_LINUX.
        IS_MS_WINDOWS = OS_NAME.startsWith("Windows");
        IS_LINUX = OS_NAME.startsWith("Linux");
        JAVA_VERSION = System.getProperty("java.version");

        hostName = null;

        // Only JVM arguments are checked; a java.library.path set in any other way does not count
        // as configured.
        String javaLibraryPath = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(s -> s.startsWith("-Djava.library.path"))
                .findFirst()
                .orElse(null);

        NATIVE_LIBRARY_PATH_CONFIGURED = javaLibraryPath != null;

        String userName;
        userName = System.getProperty("user.name");
        // Under WSL user.name is the Linux account, so the Windows user name is taken from the
        // first "/mnt/c/Users/<name>/" entry in PATH, for example "/mnt/c/Users/user1/bin" gives
        // "user1".
        if (isWsl()) {
            String pathEnv = getenv("PATH");
            String usersPrefix = "/mnt/c/Users/";
            int i = pathEnv.indexOf(usersPrefix);
            if (i != -1) {
                i += usersPrefix.length();
                int e = pathEnv.indexOf('/', i);
                userName = pathEnv.substring(i, e);
            }
        }
        setUserName(userName);
        libraryDirs = null;
        FORCE_TIME_HIGH_RESOLUTION_STARTED = new AtomicBoolean(false);
        OPEN_AUTO_CLOSEABLES = new ConcurrentHashMap<>();
        CLOSE_ON_INTERRUPT_CLOSEABLES = new ConcurrentHashMap<>();
        RESOURCE_HANDLE = new AtomicLong();
        // The watcher thread belongs to the SYSTEM group and is made a daemon below, so it never
        // delays JVM exit.
        CLOSE_ON_INTERRUPT_THREAD = ThreadUtils.newThread(ExtendedThreadGroup.SYSTEM, SystemUtils::closeOnInterruptRunnable, "#Close on interrupt thread");
        CLOSE_ON_INTERRUPT_THREAD_STARTED = new AtomicBoolean();

        // Also true from the start when the JVM was launched with -DunitTestRunning=true.
        unitTestRunning = TextUtils.equals(System.getProperty("unitTestRunning"), "true");
        unitTestTimeout = Timeout.INFINITE;
        EXITING = new AtomicBoolean(false);
        LOADED = new AtomicBoolean(false);
        SHUTDOWN_HOOKS = new CopyOnWriteArrayList<>();
        CLOSE_ON_INTERRUPT_THREAD.setDaemon(true);
        userDisplayName = null;
        userEmailAddress = null;
        userRoles = null;
        patchManifest = null;
        patchJar = null;
        patchJarInitialized = false;

        // Starts as java.io.tmpdir; initTempDir replaces it.
        tempDir = FileUtils.toFile(System.getProperty("java.io.tmpdir"));
        remoteDesktopOrCitrix = null;
    }

    private static void closeOnInterruptRunnable() {
        // The thread's repeat interval is set to TimeUnit.SECOND_MILLIS on each run.
        CLOSE_ON_INTERRUPT_THREAD.setRepeatSleepMillis(TimeUnit.SECOND_MILLIS);
        Iterator<Box<AutoCloseable, Thread>> iterator = CLOSE_ON_INTERRUPT_CLOSEABLES.values().iterator();
        while (iterator.hasNext()) {
            Box<AutoCloseable, Thread> autoCloseableThreadBox = iterator.next();
            Thread thread = autoCloseableThreadBox.getObject1();
            // A resource is kept while its owning thread is alive and not interrupted; otherwise
            // it is removed and closed.
            if (!ThreadUtils.isInterrupted(thread) && thread.isAlive())
                continue;
            // The entry is removed before close, so a close that throws is not tried again. The
            // OPEN_AUTO_CLOSEABLES entry stays until the owner calls onAutoCloseableClose.
            iterator.remove();
            try {
                AutoCloseable autoCloseable = autoCloseableThreadBox.getObject0();
                if (autoCloseable != null)
                    autoCloseable.close();
            } catch (Exception ignore) {
            }
        }
    }

    public static long onAutoCloseableOpen(AutoCloseable autoCloseable) {
        return onAutoCloseableOpen(autoCloseable, false);
    }

    public static long onAutoCloseableOpen(AutoCloseable autoCloseable, boolean closeOnInterrupt) {
        // Close-on-interrupt handles become -n-1, so counter value 3 gives -4. Negative handles
        // never collide with positive ones, and onAutoCloseableClose uses the sign to tell the two
        // kinds apart.
        long handle = RESOURCE_HANDLE.incrementAndGet();
        if (closeOnInterrupt)
            handle = -handle - 1;
        CollectionUtils.extend(OPEN_AUTO_CLOSEABLES, handle, autoCloseable);
        if (!closeOnInterrupt)
            return handle;
        // getAndSet lets only one caller start the thread; starting a Thread twice would throw
        // IllegalThreadStateException.
        if (!CLOSE_ON_INTERRUPT_THREAD_STARTED.getAndSet(true))
            CLOSE_ON_INTERRUPT_THREAD.start();
        CollectionUtils.extend(CLOSE_ON_INTERRUPT_CLOSEABLES, handle, new Box<>(autoCloseable, Thread.currentThread()));
        return handle;
    }

    public static void onAutoCloseableClose(long handle, AutoCloseable autoCloseable) {
        // The entry is removed first, so on a handle/resource mismatch the registration is already
        // gone when the error is logged.
        AutoCloseable existingAutoCloseable = ObjectUtils.ignoreCloseableNullable(OPEN_AUTO_CLOSEABLES.remove(handle));
        if (existingAutoCloseable == null) {
            log.error("Unknown handle %d specified for resource %s", handle, autoCloseable);
            return;
        }
        if (existingAutoCloseable != autoCloseable) {
            log.error("Wrong handle %d specified for resource %s", handle, autoCloseable);
            return;
        }
        // Positive handles were never in the interrupt map, so nothing more is needed for them.
        if (handle >= 0)
            return;
        // Removing the entry stops the watcher thread from closing a resource its owner has
        // already closed.
        CLOSE_ON_INTERRUPT_CLOSEABLES.remove(handle);
    }

    public static AutoCloseable[] getOpenAutoCloseables() {
        // A snapshot array of the resources still registered; later registrations do not change
        // it.
        return Clasz.autoCloseables.newArrayFrom(OPEN_AUTO_CLOSEABLES.values());
    }

    public static String protectUserSecret(final String input) {
        // The text is encoded as UTF-8 and the protected bytes are returned as Base64 text;
        // unprotectUserSecret reverses both steps.
        byte[] byteInput = protectUserSecret(input.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(byteInput);
    }

    public static String unprotectUserSecret(final String input) {
        byte[] byteInput = Base64.getDecoder().decode(input);
        byte[] byteResult = unprotectUserSecret(byteInput);
        return new String(byteResult, StandardCharsets.UTF_8);
    }

    public static byte[] protectUserSecret(final byte[] input) {
        // On Windows the bytes are protected with the Windows data protection API under the
        // current user's credentials, so only the same user can unprotect them.
        if (IS_MS_WINDOWS)
            return Crypt32Util.cryptProtectData(input);
        else
            try {
                // On other systems the helper's transform is used; its checked exceptions are
                // wrapped in a RuntimeException that keeps the message, while errors and runtime
                // exceptions pass through unchanged.
                return ObfuscationUtils.obfuscate(input);
            } catch (Error | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
    }

    public static byte[] unprotectUserSecret(final byte[] input) {
        // The inverse of protectUserSecret for bytes, with the same per-platform choice and
        // exception wrapping.
        if (IS_MS_WINDOWS)
            return Crypt32Util.cryptUnprotectData(input);
        else
            try {
                return ObfuscationUtils.deobfuscate(input);
            } catch (Error | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
    }

    public static ProcessHandle getCurrentProcessHandle() {
        UnitTestThreadGroup unitTestThreadGroup = UnitTestThreadGroup.getCurrent();
        // Inside a unit-test thread group, the process is the simulated one identified by the
        // group's id and start time.
        if (unitTestThreadGroup != null)
            return getProcessHandle(unitTestThreadGroup.getProcessId(), unitTestThreadGroup.getStartTime());
        return ProcessHandle.current();
    }

    public static ProcessHandle getProcessHandle(long pid, long startTime) {
        // process ids from this value on belong to unit test processes
        if (pid >= 1000000000L)
            return UnitTestJavaProcess.getProcessHandle(pid, startTime);
        // A handle counts only if the process exists, is alive and its start time in epoch
        // milliseconds equals startTime, which guards against a reused pid. An unknown start time
        // counts as 0, so it matches only when startTime is 0.
        ProcessHandle processHandle = ProcessHandle.of(pid).orElse(null);
        if (processHandle == null)
            return null;
        if (!processHandle.isAlive())
            return null;
        if (processHandle.info().startInstant().orElse(Instant.EPOCH).toEpochMilli() != startTime)
            return null;
        return processHandle;
    }

    public static boolean isPatched() {
        return getPatchManifest() != null;
    }

    public static boolean isUnpatched() {
        return getPatchManifest() == null;
    }

    public static XManifest getPatchManifest() {
        // Test thread groups are not cached, since each may run with a different class path;
        // everywhere else the result is cached, with XManifest.DEFAULT marking absence.
        UnitTestThreadGroup unitTestThreadGroup = UnitTestThreadGroup.getCurrent();
        if (unitTestThreadGroup != null) {
            File file = getPatchJar();
            if (file == null) return null;
            return getManifest(file);
        }
        XManifest manifest = patchManifest;
        if (manifest != null)
            return manifest == XManifest.DEFAULT ? null : manifest;
        File jarFile = getPatchJar();
        if (jarFile == null) {
            patchManifest = XManifest.DEFAULT;
            return null;
        }
        manifest = getManifest(jarFile);
        patchManifest = manifest;
        return manifest;
    }

    public static File getPatchJar() {
        UnitTestThreadGroup unitTestThreadGroup = UnitTestThreadGroup.getCurrent();
        if (patchJarInitialized && unitTestThreadGroup == null)
            return patchJar;
        // The patch jar can only be the first class path entry, read through getProperty so test
        // groups can supply their own.
        String[] paths = TextUtils.split(getProperty("java.class.path"), File.pathSeparatorChar, '\0');
        // The first entry must end with "jar", exist on disk (a missing one throws an Error) and
        // have a manifest with at least one base build number; otherwise there is no patch jar.
        if (!paths[0].endsWith("jar")) return null;
        File jarFile = new File(paths[0]).getAbsoluteFile();
        if (!jarFile.exists())
            throw new Error("Jar on classpath not found " + jarFile);
        XManifest manifest = getManifest(jarFile);
        if (manifest == null) return null;
        if (manifest.getBaseBuildNumbers().length == 0) return null;

        // A result found for a test group is returned without caching.
        if (unitTestThreadGroup != null)
            return jarFile;

        patchJar = jarFile;
        patchJarInitialized = true;
        return jarFile;
    }

    public static void initTempDir(File with) throws IOException {
        // Under unit tests the temp directory is left unchanged.
        if (unitTestRunning)
            return;
        // The directory is made canonical and created if needed, then TEMP and TMP are set so
        // native code and child processes use it, and finally the Java property and the field are
        // updated.
        with = FileUtils.getCanonicalFile(with.getAbsoluteFile());
        FileUtils.ensureDirExists(with);
        TempDirChanger.setTimeDir(with);
        setenv("TEMP", with.getPath());
        setenv("TMP", with.getPath());
        System.setProperty("java.io.tmpdir", with.getPath());
        tempDir = with;
    }

    public static File getTempDir() {
        return tempDir;
    }

    public static String getRequiredEnv(String name) {
        Arguments.require.notNull(name);

        // Goes through getenv, so test group overrides and the case-insensitive fallback apply.
        String result = getenv(name);
        if (result != null)
            return result;

        throw new IllegalStateException("Environment variable " + name + " missing");
    }

    /**
     * This gives the same result as {@link System#getProperty(String)} except in unittests.
     */
    public static String getProperty(String key) {
        // A null from the test group falls back to the real system property, so groups can add or
        // override properties but not hide them.
        UnitTestThreadGroup unitTestThreadGroup = UnitTestThreadGroup.getCurrent();
        if (unitTestThreadGroup != null) {
            String unittestResult = unitTestThreadGroup.getProperty(key);
            if (unittestResult != null)
                return unittestResult;
        }
        return System.getProperty(key);
    }

    public static String getRequiredSystemProperty(String key) {
        Arguments.require.notNull(key);

        String result = getProperty(key);
        if (result != null)
            return result;

        throw new IllegalStateException(String.format("System property %s missing", key));
    }

    public static boolean getEnvBoolean(final String key, boolean defaultValue) {
        // Absent variables give the default; "TRUE" or "false" parse ignoring case, and any other
        // text such as "yes" throws IllegalStateException.
        Arguments.require.notNull(key);
        String value = getenv(key);
        if (value == null) return defaultValue;
        return toBoolean(key, value);
    }

    private static boolean toBoolean(final String key, final String value) {
        if (value.equalsIgnoreCase("true")) return true;
        if (value.equalsIgnoreCase("false")) return false;
        throw new IllegalStateException("true/false required for environment variable " + key + " instead of " + value);
    }

    public static int getRequiredEnvInt(String key) {
        // Integer.MIN_VALUE marks absence, so a variable actually set to "-2147483648" is also
        // reported as missing.
        int result = getEnvInt(key, Integer.MIN_VALUE);
        if (result != Integer.MIN_VALUE)
            return result;

        throw new IllegalStateException(String.format("Env variable %s missing", key));
    }

    public static int getEnvInt(String key, int defaultValue) {
        String value = getenv(key);
        if (value == null)
            return defaultValue;
        try {
            // Text that is not an integer, such as "12a", throws IllegalStateException naming the
            // variable, with the parse error as cause.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalStateException(e.getMessage() + " for environment variable " + key, e);
        }
    }

    public static File getExistingDirFromEnv(final String key) {
        // The variable must be set and name an existing directory; any failure is rethrown with
        // the variable name in the message.
        String path = getRequiredEnv(key);
        try {
            return FileUtils.getExistingDir(path);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " for environment variable " + key, e);
        }
    }

    public static File getLocalAppDataDir() {
        if (IS_MS_WINDOWS)
            return new File(Shell32Util.getFolderPath(28)); // CSIDL_LOCAL_APPDATA
        // Outside Windows the result is the .cache folder in user.home, read through getProperty
        // so tests can redirect it.
        return new File(getProperty("user.home"), ".cache");
    }

    public static long getOSMemory() {
        // The cast relies on the com.sun.management bean, which gives total physical memory in
        // bytes.
        return ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
    }

    /**
     * The AWT event dispatch thread, found by running a task on it.
     */
    public static Thread getEventDispatchThread() {
        if (EventQueue.isDispatchThread())
            return Thread.currentThread();
        AtomicReference<Thread> result = new AtomicReference<>();
        try {
            // invokeAndWait blocks until the event dispatch thread has run the task and stored
            // itself.
            EventQueue.invokeAndWait(() -> result.set(Thread.currentThread()));
        } catch (InterruptedException e) {
            // The interrupt flag is restored before Interruption is thrown, so callers further up
            // still see the interrupt.
            Thread.currentThread().interrupt();
            throw new Interruption();
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
        return result.get();
    }

    public static void markExiting() {
        Thread thread = Thread.currentThread();
        // A test thread group keeps its own exiting state, so a test that marks exiting does not
        // affect the whole JVM.
        if (thread.getThreadGroup() instanceof UnitTestThreadGroup) {
            UnitTestThreadGroup unitTestThreadGroup = (UnitTestThreadGroup) thread.getThreadGroup();
            unitTestThreadGroup.markExiting();
            return;
        }
        EXITING.set(true);
    }

    public static boolean isExiting() {
        Thread thread = Thread.currentThread();
        if (thread.getThreadGroup() instanceof UnitTestThreadGroup) {
            UnitTestThreadGroup unitTestThreadGroup = (UnitTestThreadGroup) thread.getThreadGroup();
            return unitTestThreadGroup.isExiting();
        }
        return EXITING.get();
    }

    public static void addShutdownHook(Runnable<Exception> runnable) {
        Thread thread = Thread.currentThread();
        if (thread.getThreadGroup() instanceof UnitTestThreadGroup) {
            UnitTestThreadGroup unitTestThreadGroup = (UnitTestThreadGroup) thread.getThreadGroup();
            unitTestThreadGroup.addShutdownHook(runnable);
            return;
        }
        // Outside a test thread group but with a unit test running, the hook is dropped.
        if (unitTestRunning)
            return;
        // Each hook is registered twice: as a JVM shutdown hook, with errors logged, and in
        // SHUTDOWN_HOOKS, so it can run from callShutdownHooks and again at JVM shutdown.
        Runtime.getRuntime().addShutdownHook(ThreadUtils.newThread(() -> ExceptionUtils.logOnError(runnable), "_shutdown_hook"));
        SHUTDOWN_HOOKS.add(runnable);
    }

    static void callShutdownHooks() {
        SHUTDOWN_HOOKS.forEach(ExceptionUtils::logOnError);
    }

    public static void exit(int exitCode) {
        log.info("Exit %d", exitCode);
        // Outside tests, only the first call shuts down logging and exits; calls after EXITING is
        // set, including after markExiting, return without exiting.
        if (!unitTestRunning && !(Thread.currentThread().getThreadGroup() instanceof UnitTestThreadGroup)) {
            if (EXITING.getAndSet(true))
                return;
            LogManager.shutdown();
            System.exit(exitCode);
        } else {
            // Under test the exit code is recorded, console logging is set up again after the
            // test's logging, and Interruption unwinds the test's thread instead of ending the
            // JVM.
            UnitTestJavaProcess.exiting(exitCode);
            LogUtils.initConsole();
            throw new Interruption();
        }
    }

    public static boolean isRemoteDesktopOrCitrix() {
        Boolean result = remoteDesktopOrCitrix;
        // The value is computed once and then served from the field.
        if (result != null) return result;
        result = calculateRemoteDesktopOrCitrix();
        remoteDesktopOrCitrix = result;
        return result;
    }

    private static boolean calculateRemoteDesktopOrCitrix() {
        // SESSIONNAME starts with "RDP-" in Remote Desktop sessions and with "ICA-" in Citrix
        // sessions; an unset value or "Console" gives false.
        String sessionName = getenv("SESSIONNAME");
        if (sessionName == null) return false;
        if (sessionName.startsWith("RDP-")) return true;
        if (sessionName.startsWith("ICA-")) return true; // Citrix
        return false;
    }

    public static void fixWslLibraryPath() {
        // getLibraryDirs caches its result, so this must run before its first call for the new
        // path to be used there.
        if (!isWsl())
            return;
        String libraryPath = System.getProperty("java.library.path");
        if (libraryPath == null)
            return;
        String newLibraryPath = FileUtils.toFile(libraryPath).getPath();
        // A path ending in "/windows" is switched to its "/linux" sibling, so
        // "/opt/app/native/windows" becomes "/opt/app/native/linux".
        if (newLibraryPath.endsWith("/windows"))
            newLibraryPath = newLibraryPath.substring(0, newLibraryPath.length() - "windows".length()) + "linux";
        if (libraryPath.equals(newLibraryPath))
            return;
        final String userPath = newLibraryPath;
        ExceptionUtils.uncheck(() -> {
            // The JDK keeps its own copy of the user library paths, read once at start-up, so that
            // copy is replaced through reflection as well as the property.
            Class<?> libPathsClass = Class.forName("jdk.internal.loader.NativeLibraries$LibraryPaths");
            Field field = libPathsClass.getDeclaredField("USER_PATHS");
            ReflectionUtils.putStatic(field, new String[]{userPath});
        });
        System.setProperty("java.library.path", newLibraryPath);
        // jna.library.path is set too, so JNA searches the same directory.
        System.setProperty("jna.library.path", newLibraryPath);
    }

    public static boolean isWsl() {
        String osVersion = ManagementFactory.getOperatingSystemMXBean().getVersion();
        return IS_LINUX && TextUtils.containsIgnoreCase(osVersion, "Microsoft");
    }

    public static boolean isX11() {
        // Headless JVMs have no screen devices, so the check is skipped for them.
        if (GraphicsEnvironment.isHeadless())
            return false;
        GraphicsDevice defaultScreenDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0];
        // The first screen device's toString is checked for the "X11" prefix used by the X11
        // graphics implementation.
        return defaultScreenDevice.toString().startsWith("X11");
    }

    public static void fixDpiAwareness() {
        if (!IS_MS_WINDOWS)
            return;

        // SetProcessDpiAwarenessContext is not called on these older Windows versions

        if (OS_NAME.contains("Windows Server 2008"))
            return;
        if (OS_NAME.contains("Windows Server 2012"))
            return;
        if (OS_NAME.contains("Windows 7"))
            return;
        // contains also covers "Windows 8.1".
        if (OS_NAME.contains("Windows 8"))
            return;

        try {
            // The dpi_awareness property set to "false" makes the process DPI-unaware; any other
            // value gives per-monitor awareness. Failures, such as a missing API, are logged
            // rather than thrown.
            User32Library.SetProcessDpiAwarenessContext(TextUtils.equals(getProperty("dpi_awareness"), "false")?
                    User32Library.DPI_AWARENESS_CONTEXT_UNAWARE:
                    User32Library.DPI_AWARENESS_CONTEXT_PER_MONITOR_AWARE);
        } catch (ThreadDeath | Interruption e) {
            throw e;
        } catch (Throwable e) {
            log.error(e);
        }
    }

    public static MemoryUsage getHeapMemoryUsage() {
        try {
            return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        } catch (Exception e) {
            // When the bean fails, all four values are set to the maximum heap, so used appears
            // equal to max.
            long maxMemory = Runtime.getRuntime().maxMemory();
            return new MemoryUsage(maxMemory, maxMemory, maxMemory, maxMemory);
        }
    }

    public static void runWithOtherClassLoader(Runnable<Exception> runnable, ClassLoader classLoader) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            runnable.run();
        } finally {
            // The previous loader is restored in finally, even when the runnable throws.
            thread.setContextClassLoader(loader);
        }
    }

    /**
     * Returns the short date and time pattern of the Windows locale, or null on other platforms.
     */
    public static String getLocaleDateTimePattern() {
        if (!IS_MS_WINDOWS)
            return null;
        // Windows writes AM/PM as "tt" and Java as "a", so "h:mm:ss tt" becomes "h:mm:ss aa"; the
        // short date pattern is put in front, separated by a space.
        String timePattern = WindowsLocaleInfo.get(4099).replace('t', 'a'); // LOCALE_STIMEFORMAT
        return WindowsLocaleInfo.get(31) + " " + timePattern; // LOCALE_SSHORTDATE
    }

    public static String getHostName() {
        // The first result, including a fallback value, is cached for the life of the process.
        if (hostName != null) return hostName;

        String resultHostName = null;
        ElapsedTime elapsedTime = ElapsedTime.start();
        try {
            if (IS_MS_WINDOWS) {
                String computerName = getenv("COMPUTERNAME");
                String domain = getenv("USERDNSDOMAIN");
                // On Windows, COMPUTERNAME PC01 and USERDNSDOMAIN CORP.LOCAL give
                // "PC01.CORP.LOCAL".
                if (computerName != null && domain != null)
                    resultHostName = computerName + "." + domain;
            }

            // The Azure virtual machine name is asked for only when TEAMCITY_PROJECT_NAME is unset
            // and no unit test is running.
            if (resultHostName == null && getenv("TEAMCITY_PROJECT_NAME") == null && !unitTestRunning)
                resultHostName = AzureInstanceMetaData.getAzureVirtualMachineName();

            if (resultHostName == null)
                resultHostName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception e) {
            // After any failure the local IP address is used, and "unknown" when even that fails.
            try {
                resultHostName = InetAddress.getLocalHost().getHostAddress();
            } catch (Exception ignore) {
                resultHostName = "unknown";
            }
        } finally {
            // A lookup slower than 500 ms logs a hint on how to make it faster on that platform.
            if (elapsedTime.toMillis() > 500)
                log.warn("Resolving host name %s took too much time (%s) %s", resultHostName, elapsedTime, IS_LINUX ? "\nPlease add local host to /etc/hosts" : "\nPlease set COMPUTERNAME and USERDNSDOMAIN environment variables");
        }
        hostName = resultHostName;
        return hostName;
    }
}
