/*
 * Gathers the statistics and the clearing of five cache families behind one entry point. clearAll
 * runs each family's own clearAll, then reaches the separate copies of this class loaded by the
 * system class loader and by BinDirClassLoader loaders, since each copy has its own static caches.
 */
package nl.ixvodex.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class CacheUtils {

    private static final AutoOff CLEAR_ALL_RUNNING = new AutoOff();

    private CacheUtils() {
    }

    /**
     * Sums the entries lost to garbage collection or clearing across all five families, as each
     * family counts them.
     */
    public static long getGcClearCount() {
        return Cache.getGcClearCount() +
                IdentityCache.getGcClearCount() +
                LongKeyCache.getGcClearCount() +
                ThreadLocalCache.getGcClearCount() +
                ImageCache.getGcCacheClearCount();
    }

    public static long getMemoryUsage() {
        return Cache.getMemorySizeAll() +
                IdentityCache.getMemorySizeAll() +
                LongKeyCache.getMemorySizeAll() +
                ThreadLocalCache.getMemorySizeAll() +
                ImageCache.getMemorySizeAll();
    }

    public static void clearAll() {
        // If loadClass resolves to this same class, the reflective invoke re-enters here and
        // returns at once.
        if (CLEAR_ALL_RUNNING.isSet()) return;

        try (AutoOff ignore = CLEAR_ALL_RUNNING.set()) { // prevents nested calls while the caches are being cleared
            Cache.clearAll();
            IdentityCache.clearAll();
            LongKeyCache.clearAll();
            ThreadLocalCache.clearAll();
            ImageCache.clearAll();
            if (CacheUtils.class.getClassLoader() != ClassLoader.getSystemClassLoader()) {
                clearAll(ClassLoader.getSystemClassLoader());
            }
            for (ClassLoader classLoader : BinDirClassLoader.getClassLoaders()) {
                if (classLoader != CacheUtils.class.getClassLoader()) {
                    clearAll(classLoader);
                }
            }
        }
    }

    /**
     * Failures to find or call the class are ignored, so a loader without this class is skipped.
     */
    private static void clearAll(ClassLoader classLoader) { // clears the caches of the CacheUtils loaded by another class loader
        try {
            Class<?> cacheUtilsClass = classLoader.loadClass(CacheUtils.class.getName());
            Method method = cacheUtilsClass.getDeclaredMethod("clearAll");
            method.invoke(null);
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException ignore) {
        }
    }
}
