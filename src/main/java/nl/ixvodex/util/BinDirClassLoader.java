/*
 * Creates and caches class loaders that load classes from the jar files under one bin directory,
 * with the platform class loader as parent, and gives each loader its own overlay of system
 * properties. A loader is obtained through get, which reuses the one cached for a key made from
 * the canonical directory, forbidden package prefix, redirect loader and redirected prefixes. The
 * close methods take loaders out of that cache and close them. When the class is initialized, the
 * JVM-wide System properties are replaced by a wrapper: for a thread whose context class loader is
 * one of these loaders, it reads and writes that loader's systemProperties before the original
 * properties.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import nl.ixvodex.util.io.ChunkedByteArrayInputStream;
import nl.ixvodex.util.io.ChunkedByteArrayOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static nl.ixvodex.util.ArrayKey.asKey;
import static nl.ixvodex.util.FileUtils.getCanonicalFile;
import static nl.ixvodex.util.FileUtils.getExtFilter;
import static nl.ixvodex.util.FileUtils.searchDirectoryStructure;
import static nl.ixvodex.util.SystemUtils.getJarFile;

public final class BinDirClassLoader extends URLClassLoader {
    private static final Logger log;

    /**
     * Cache of live loaders, used by get, both close methods and closeAll while they synchronize
     * on the class. get and close(dir, ...) build the key the same way, so the same arguments
     * address the same entry.
     */
    private static final Map<ArrayKey<Object>, BinDirClassLoader> CLASS_LOADERS;

    /**
     * Installs a Properties subclass whose defaults are the current System properties. Each
     * override checks the calling thread's context class loader. Unless that loader is exactly a
     * BinDirClassLoader, the call goes straight to the original properties; otherwise the loader's
     * own systemProperties are consulted or changed. Values set from an ordinary thread therefore
     * land in the original properties, and values set from a loader thread stay with that loader.
     */
    static void protectSystemProperties() {
        System.setProperties(new java.util.Properties(System.getProperties()) {
            // The loader's value wins, and a key the loader lacks falls back to the original
            // properties, so a loader can shadow a global property but not hide it.
            public String getProperty(final String key) {
                final Thread thread = Thread.currentThread();
                final ClassLoader classLoader = thread.getContextClassLoader();
                if (classLoader != null && classLoader.getClass() == BinDirClassLoader.class) {
                    final BinDirClassLoader binDirClassLoader = (BinDirClassLoader) classLoader;
                    final java.util.Properties properties = binDirClassLoader.systemProperties;
                    final String property = properties.getProperty(key);
                    if (property != null) return property;
                }
                return defaults.getProperty(key);
            }

            // From a loader thread, the returned previous value is the loader's own, which is null
            // when only a global value existed.
            public synchronized Object setProperty(final String key, final String value) {
                final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                if (classLoader == null || classLoader.getClass() != BinDirClassLoader.class)
                    return defaults.setProperty(key, value);
                final BinDirClassLoader binDirClassLoader = (BinDirClassLoader) classLoader;
                final java.util.Properties properties = binDirClassLoader.systemProperties;
                return properties.setProperty(key, value);
            }

            // Unlike get, this checks the original properties first: a key present globally is
            // returned from there and never computed for the loader, and only keys missing
            // globally are computed into the loader's map.
            public synchronized Object computeIfAbsent(final Object key, final Function<? super Object, ?> mappingFunction) {
                final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                if (classLoader == null || classLoader.getClass() != BinDirClassLoader.class)
                    return defaults.computeIfAbsent(key, mappingFunction);
                final Object o = defaults.get(key);
                if (o != null) return o;
                final BinDirClassLoader binDirClassLoader = (BinDirClassLoader) classLoader;
                final java.util.Properties contextProperties = binDirClassLoader.systemProperties;
                return contextProperties.computeIfAbsent(key, mappingFunction);
            }

            public synchronized boolean containsKey(final Object key) {
                final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                if (classLoader == null || classLoader.getClass() != BinDirClassLoader.class)
                    return defaults.containsKey(key);
                final BinDirClassLoader binDirClassLoader = (BinDirClassLoader) classLoader;
                final java.util.Properties properties = binDirClassLoader.systemProperties;
                return properties.containsKey(key) || defaults.containsKey(key);
            }

            // Goes through the loader map's overridden get, so NextProperty entries advance and
            // stream values are reset on each read.
            public Object get(final Object key) {
                final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                if (classLoader == null || classLoader.getClass() != BinDirClassLoader.class)
                    return defaults.get(key);
                final BinDirClassLoader binDirClassLoader = (BinDirClassLoader) classLoader;
                final java.util.Properties contextProperties = binDirClassLoader.systemProperties;
                final Object contextValue = contextProperties.get(key);
                return contextValue != null ? contextValue : defaults.get(key);
            }

            public synchronized Object put(final Object key, final Object value) {
                final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                if (classLoader == null || classLoader.getClass() != BinDirClassLoader.class)
                    return defaults.put(key, value);
                final BinDirClassLoader binDirClassLoader = (BinDirClassLoader) classLoader;
                final java.util.Properties contextProperties = binDirClassLoader.systemProperties;
                return contextProperties.put(key, value);
            }

            // Removes only the loader's entry; any global value for the key then becomes visible
            // again to that thread.
            public synchronized Object remove(final Object key) {
                final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                if (classLoader == null || classLoader.getClass() != BinDirClassLoader.class)
                    return defaults.remove(key);
                final BinDirClassLoader binDirClassLoader = (BinDirClassLoader) classLoader;
                final java.util.Properties contextProperties = binDirClassLoader.systemProperties;
                return contextProperties.remove(key);
            }

            // From a loader thread, this returns a new HashSet with the union of both key sets, a
            // snapshot whose changes reach neither map.
            public Set<Object> keySet() {
                final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                if (classLoader == null || classLoader.getClass() != BinDirClassLoader.class)
                    return defaults.keySet();
                final Set<Object> keys = new HashSet<>();
                keys.addAll(defaults.keySet());
                final BinDirClassLoader binDirClassLoader = (BinDirClassLoader) classLoader;
                final java.util.Properties contextProperties = binDirClassLoader.systemProperties;
                keys.addAll(contextProperties.keySet());
                return keys;
            }
        });
    }

    /**
     * The jar file of each class that loadClass returned, recorded after the load succeeds. It is
     * a synchronized set because loadClass can be called from several threads.
     */
    private final Set<File> loadedJarFiles = Collections.synchronizedSet(new HashSet<>());
    private final File binDir;
    /**
     * A single prefix string matched with startsWith, not a list; null turns the check off.
     */
    private final String forbiddenPackageNames;
    private final ClassLoader redirectClassLoader;
    /**
     * Class names that start with any of these prefixes are loaded by redirectClassLoader instead
     * of this loader.
     */
    private final String[] redirectedClassLoaderPackageNames;

    /**
     * Holds two values put for one key: property is served on the next get, after which
     * nextProperty replaces the entry.
     */
    private final static class NextProperty {
        private final Object property;
        private final Object nextProperty;

        private NextProperty(final Object property, final Object nextProperty) {
            this.property = property;
            this.nextProperty = nextProperty;
        }
    }

    /**
     * Per-loader overlay of system properties, read and written through the wrapper from
     * protectSystemProperties whenever this loader is a thread's context class loader.
     */
    private final java.util.Properties systemProperties = new java.util.Properties() {
        // Example: putAll({k: a}) then putAll({k: b}) leaves NextProperty(a, b). The first get(k)
        // returns a and stores b, and later gets return b. Every returned value passes through
        // reset.
        public Object get(final Object key) {
            final Object value = super.get(key);
            if (value instanceof NextProperty) {
                final NextProperty nextProperty = (NextProperty) value;
                super.replace(key, nextProperty.nextProperty);
                return reset(nextProperty.property);
            } else return reset(value);
        }

        // Keeps the first value of a key and queues a second one as a NextProperty instead of
        // overwriting it.
        public synchronized void putAll(final Map<?, ?> t) {
            t.forEach((k, v) -> {
                final Object previous = super.putIfAbsent(k, v);
                if (previous == null) return;
                super.replace(k, new NextProperty(previous, v));
            });
        }
    };

    /**
     * Makes stream values reusable. A closed ChunkedByteArrayInputStream is handed out as a new
     * stream over the same chunks, while the map keeps the closed one. A
     * ChunkedByteArrayOutputStream has reset() called before it is returned. Other values pass
     * through unchanged.
     */
    private static Object reset(final Object o) {
        if (o instanceof ChunkedByteArrayInputStream) {
            final ChunkedByteArrayInputStream inputStream = (ChunkedByteArrayInputStream) o;
            if (inputStream.isClosed())
                return new ChunkedByteArrayInputStream(inputStream.getChunks());
        }
        if (o instanceof ChunkedByteArrayOutputStream)
            ((ChunkedByteArrayOutputStream) o).reset();
        return o;
    }

    /**
     * Drivers keyed by driver class, one map per loader, exposed through getLoadedDrivers.
     */
    private final Map<Class<? extends Driver>, Driver> loadedDrivers = new HashMap<>();

    static {
        // Runs once, when the class is initialized, so the global System properties are replaced
        // before the first loader exists.
        protectSystemProperties();
        log = LogManager.getLogger();
        CLASS_LOADERS = new HashMap<>();
    }

    /**
     * Returns the cached loader for these arguments, or creates and caches one. It is synchronized
     * so that two threads asking for the same key get one instance. Throws IOException when the
     * directory is missing, is not a directory or holds no jar files.
     */
    public static synchronized BinDirClassLoader get(
            final File binDir, final String forbiddenPackageNames, final ClassLoader redirectClassLoader,
            final String... redirectedClassLoaderPackageNames
    ) throws IOException {
        // Canonicalizing lets different spellings of one directory, such as a relative path and
        // its absolute form, share one loader.
        final File dir = getCanonicalFile(binDir);
        final ArrayKey<Object> key = asKey(Clasz.objects.join(
                new Object[]{dir, forbiddenPackageNames, redirectClassLoader}, redirectedClassLoaderPackageNames));
        final BinDirClassLoader classLoader = ObjectUtils.ignoreCloseable(CLASS_LOADERS.get(key));
        if (classLoader != null) return classLoader;
        final BinDirClassLoader newClassLoader = ObjectUtils.ignoreCloseable(new BinDirClassLoader(
                dir, forbiddenPackageNames, redirectClassLoader, redirectedClassLoaderPackageNames));
        CollectionUtils.extend(CLASS_LOADERS, key, newClassLoader);
        return newClassLoader;
    }

    private BinDirClassLoader(
            final File binDir, final String forbiddenPackageNames, final ClassLoader redirectClassLoader,
            final String... redirectedClassLoaderPackageNames
    ) throws IOException {
        // The parent is the platform class loader, not the application loader. Classes on the
        // application class path are reached only through the jna and redirect rules in loadClass.
        super(getJarFiles(binDir), getPlatformClassLoader());
        this.binDir = binDir;
        this.redirectClassLoader = redirectClassLoader;
        this.forbiddenPackageNames = forbiddenPackageNames;
        this.redirectedClassLoaderPackageNames = redirectedClassLoaderPackageNames;
    }

    public String toString() {
        return binDir.getPath();
    }

    /**
     * The jna and redirect prefixes are tested before the forbidden prefix, so a redirected name
     * is never rejected. Remaining names go through normal delegation: the platform loader first,
     * then the bin-dir jars.
     */
    public Class<?> loadClass(final String name) throws ClassNotFoundException {
        if (name.startsWith("com.sun.jna"))
            return ClassLoader.getSystemClassLoader().loadClass(name);
        for (final String packageName : redirectedClassLoaderPackageNames)
            if (name.startsWith(packageName))
                return redirectClassLoader.loadClass(name);
        // This is a plain prefix match, so the prefix a.b also matches a.bc.X.
        if (forbiddenPackageNames != null && name.startsWith(forbiddenPackageNames))
            throw new ClassNotFoundException("It is not allowed to load class:" + name);
        // Duplicate detection runs on every call, also for classes already loaded. Any error from
        // it is only logged at debug level, so it never stops a load.
        try {
            detectAndLogDuplicateJars(name);
        } catch (Exception e) {
            log.debug("Ignore error %s", e);
        }
        try {
            final Class<?> aClass = super.loadClass(name);
            loadedJarFiles.add(getJarFile(aClass));
            return aClass;
        } catch (ClassNotFoundException e) {
            // Adds the bin dir to the message so it says where the jar is missing, and keeps the
            // original exception as the cause.
            throw new ClassNotFoundException(
                    "Can not find class " + e.getMessage() + " in one of the jar files in " + binDir +
                            "\nAdd jar file with this class to " + binDir + " and restart FEWS", e);
        }
    }

    /**
     * Logs a warning when the class file path, e.g. a.B as a/B.class, appears in more than one of
     * this loader's jars. findResources searches only this loader's URLs, not the parent's. Zero
     * or one match returns quietly.
     */
    private void detectAndLogDuplicateJars(final String name) throws Exception {
        final String path = name.replace('.', '/') + ".class";
        final Enumeration<URL> resources = findResources(path);
        if (!resources.hasMoreElements()) return;
        final URL first = resources.nextElement();
        if (!resources.hasMoreElements()) return;
        final StringJoiner joiner = StringJoiner.newSkipMissing(";");
        joiner.add(Objects.toString(getJarFile(first)));
        while (resources.hasMoreElements())
            joiner.add(Objects.toString(getJarFile(resources.nextElement())));
        log.warn("Class %s found in multiple jars %s", path, joiner);
    }

    /**
     * A file with the platform's library name in the bin dir wins, e.g. foo maps to libfoo.so on
     * Linux or foo.dll on Windows. Otherwise the inherited lookup is tried, and if that fails the
     * bin-dir path is returned anyway, so callers get a non-null path.
     */
    public String findLibrary(final String libraryName) {
        final File libraryFile = new File(binDir, System.mapLibraryName(libraryName));
        if (libraryFile.exists()) return libraryFile.getPath();
        final String superLibraryName = super.findLibrary(libraryName);
        if (superLibraryName != null) return superLibraryName;
        return libraryFile.getPath();
    }

    /**
     * A missing directory, a non-directory or a directory without jar files each raise an
     * exception, so a loader is never built with an empty class path.
     */
    private static URL[] getJarFiles(final File dir) throws IOException {
        if (!dir.exists())
            throw new FileNotFoundException("Bin dir not found\n" + dir);
        if (!dir.isDirectory())
            throw new IOException("Bin dir not should point to a directory\n" + dir);
        final File[] jarFiles = searchDirectoryStructure(dir, getExtFilter("jar"));
        if (jarFiles.length == 0) throw new FileNotFoundException("No jar files found in " + dir);
        return toUrls(jarFiles);
    }

    private static URL[] toUrls(final File[] files) throws IOException {
        final URL[] urls = new URL[files.length];
        for (int i = 0; i < urls.length; i++)
            urls[i] = getCanonicalFile(files[i]).toURI().toURL();
        return urls;
    }

    /**
     * Snapshot array of the jars that have supplied classes so far.
     */
    public File[] getLoadedJarFiles() {
        return Clasz.files.newArrayFrom(loadedJarFiles);
    }

    public File getBinDir() {
        return binDir;
    }

    static int countLoadedClassLoaders() {
        return CLASS_LOADERS.size();
    }

    static ClassLoader[] getClassLoaders() {
        return Clasz.classLoaders.newArrayFrom(CLASS_LOADERS.values());
    }

    /**
     * Closes every cached loader and empties the cache. Release is logged once per distinct bin
     * dir, because several loaders can share one directory under different keys. An IOException
     * from one close is logged, and the loop goes on with the rest.
     */
    public static synchronized void closeAll() {
        if (CLASS_LOADERS.isEmpty()) return;
        final Set<File> seen = new HashSet<>();
        for (final BinDirClassLoader classLoader : CLASS_LOADERS.values()) {
            try {
                if (seen.add(classLoader.binDir))
                    log.info("Release %s", classLoader.binDir);
                classLoader.close();
            } catch (final IOException e) {
                log.debug("Ignore error %s", e);
            }
        }
        CLASS_LOADERS.clear();
    }

    /**
     * Removes and closes only the loader made by get with exactly these arguments.
     * Try-with-resources closes the removed loader and skips the close when nothing was cached.
     */
    public static synchronized void close(
            final File binDir, final String forbiddenPackageNames, final ClassLoader redirectClassLoader,
            final String... redirectedClassLoaderPackageNames
    ) throws IOException {
        if (CLASS_LOADERS.isEmpty()) return;
        final File dir = getCanonicalFile(binDir);
        final ArrayKey<Object> key = asKey(Clasz.objects.join(
                new Object[]{dir, forbiddenPackageNames, redirectClassLoader}, redirectedClassLoaderPackageNames));
        try (final BinDirClassLoader classLoader = CLASS_LOADERS.remove(key)) {
            if (classLoader == null) return;
            log.info("Release %s", classLoader.binDir);
        }
    }

    /**
     * Closes every cached loader for this directory, whatever the other parts of its key. The
     * entries are copied first because removing from CLASS_LOADERS while iterating its own entry
     * set would throw ConcurrentModificationException.
     */
    public static synchronized void close(final File binDir) throws IOException {
        if (CLASS_LOADERS.isEmpty()) return;
        final Set<Map.Entry<ArrayKey<Object>, BinDirClassLoader>> entries = new HashSet<>(CLASS_LOADERS.size());
        entries.addAll(CLASS_LOADERS.entrySet());
        final File dir = getCanonicalFile(binDir);
        for (final Map.Entry<ArrayKey<Object>, BinDirClassLoader> entry : entries) {
            final BinDirClassLoader classLoader = ObjectUtils.ignoreCloseable(entry.getValue());
            if (!classLoader.binDir.equals(dir)) continue;
            try (final BinDirClassLoader removed = CLASS_LOADERS.remove(entry.getKey())) {
                if (removed == null) continue;
                removed.close();
                log.info("Release %s", removed.binDir);
            }
        }
    }

    public Map<Class<? extends Driver>, Driver> getLoadedDrivers() {
        return ObjectUtils.unsafe(loadedDrivers);
    }

    /**
     * This loader's property overlay, the map the System properties wrapper uses for threads whose
     * context class loader is this loader.
     */
    public java.util.Properties getSystemProperties() {
        return ObjectUtils.unsafe(systemProperties);
    }
}
