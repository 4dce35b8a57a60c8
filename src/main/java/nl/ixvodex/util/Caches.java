/*
 * Groups caches that are disposed together: each cache made through add or addIfAbsent is recorded
 * in a list, and dispose() disposes every one. Per-class lookups reuse one cache per class.
 * addIfAbsentNonThreadSafe gives each executor thread, keyed by thread name, its own per-class
 * map. The NONE instance returns the shared no-op caches and stores nothing.
 */
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class Caches implements Disposable, None {
    public static final Caches NONE = new Caches(NoneConstructorVoidArgument.INSTANCE);

    /**
     * Synchronized list, because add may run from several threads.
     */
    private final List<Disposable> list;
    private final ConcurrentMap<Class, Cache> cachePerClass;
    private final ConcurrentMap<String, ConcurrentMap<Class, Cache>> cachePerThread;

    @NoneConstructor(ReferencesOtherNones.NO)
    private Caches(final NoneConstructorVoidArgument ignored) {
        this.list = Collections.synchronizedList(new ArrayList<>());
        this.cachePerClass = new ConcurrentHashMap<>();
        this.cachePerThread = new ConcurrentHashMap<>();
    }

    public Caches() {
        this.list = Collections.synchronizedList(new ArrayList<>());
        this.cachePerClass = new ConcurrentHashMap<>();
        this.cachePerThread = new ConcurrentHashMap<>();
    }

    @Override
    public void dispose() {
        list.forEach(Disposable::dispose);
    }

    public <K, V> Cache<K, V> add() {
        if (this == NONE) return Cache.NONE;

        final Cache<K, V> cache = new Cache<>();
        list.add(cache);
        return cache;
    }

    public <V> LongKeyCache<V> addNotThreadSafeIntKeyCache() {
        if (this == NONE) return LongKeyCache.NONE;

        final LongKeyCache<V> cache = new LongKeyCache<>();
        list.add(cache);
        return cache;
    }

    public <K, V> Cache<K, V> addIfAbsent(Class c) {
        if (this == NONE) return Cache.NONE;

        return addIfAbsent(cachePerClass, c);
    }

    public <K, V> Cache<K, V> addIfAbsentNonThreadSafe(Class c) {
        if (this == NONE) return Cache.NONE;

        // Threads outside the executor share the common per-class map; executor threads get a map
        // of their own.
        if (!ThreadUtils.isExecutorThread()) {
            return addIfAbsent(cachePerClass, c);
        }

        return addIfAbsent(cachePerThread.computeIfAbsent(Thread.currentThread().getName(), s -> new ConcurrentHashMap<>()), c);
    }

    /**
     * Lock-free get-or-create: if two threads race, putIfAbsent keeps the first cache and the
     * loser disposes its own new cache and returns the winner.
     */
    private <K, V> Cache<K, V> addIfAbsent(ConcurrentMap<Class, Cache> cachePerClass, Class c) {
        Cache cache = cachePerClass.get(c);
        if (cache != null) return cache;

        final Cache newCache = add();
        final Cache putIfAbsent = cachePerClass.putIfAbsent(c, newCache);
        if (putIfAbsent == null) return newCache;
        newCache.dispose();

        return putIfAbsent;
    }

    @Override
    public String toString() {
        if (this == NONE) return "NONE";
        return "size=" + list.size();
    }

    @Override
    public boolean isNone() {
        return this == NONE;
    }
}
