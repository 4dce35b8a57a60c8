package nl.ixvodex.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.NotificationBroadcaster;
import javax.management.NotificationListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class MemoryManager {
    private static final Logger log = LogManager.getLogger();

    /**
     * Total number of bytes reserved for java heap
     */
    public static final long HEAP_SIZE = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();

    /**
     * How much of memory is available for the whole OS.
     */
    public static final long OS_RAM_SIZE = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();

    /**
     * Kept in the JVM-wide system properties, so every loading of this class, even by another
     * class loader, shares one counter.
     */
    private static final AtomicLong USED_MEMORY_AFTER_LAST_GC = (AtomicLong) System.getProperties().computeIfAbsent("nl.ixvodex.util.MemoryManager.USED_MEMORY_AFTER_LAST_GC", (name) -> new AtomicLong(0));
    private static final AtomicLong MAX_MEMORY_AFTER_GC = (AtomicLong) System.getProperties().computeIfAbsent("nl.ixvodex.util.MemoryManager.MAX_MEMORY_AFTER_GC", (name) -> new AtomicLong(0));

    private static volatile boolean memoryShortageWarningLogged = false;
    private static volatile boolean cachesCleared = false;

    /**
     * Runs on each GC notification. It records heap use minus caches and tracks its peak. After a
     * full GC with under 20% of the heap free and at least 20 MB in caches, it clears all caches.
     */
    private static final NotificationListener clearCachesAfterGCListener = (notification, handback) -> {
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        long usedMemory = memoryMXBean.getHeapMemoryUsage().getUsed();
        long memoryUsage = CacheUtils.getMemoryUsage();

        // ignore young GC after cache clearing
        boolean isYoung = TextUtils.equals("G1 Young Generation", notification.getMessage());
        // cachesCleared stays set until the next full GC, so the young GCs caused by clearing do
        // not update the figures.
        if (isYoung &&  cachesCleared) return;

        cachesCleared = false;

        // Cache memory is left out, e.g. 900 MB used with 300 MB in caches records 600 MB.
        long usedMemoryAfterLastGC = usedMemory - memoryUsage;
        USED_MEMORY_AFTER_LAST_GC.set(usedMemoryAfterLastGC);

        if (usedMemoryAfterLastGC > MAX_MEMORY_AFTER_GC.get()) MAX_MEMORY_AFTER_GC.set(usedMemoryAfterLastGC);

        // don't do anything unless less that 20% of memory is available
        if (HEAP_SIZE - usedMemory > HEAP_SIZE / 5) return;

        // Only evaluate on a full garbage collection
        if (isYoung) return;

        // If cache usage is lower than min then we run out of memory because
        // of application code. Notify user but don't do anything.
        if (memoryUsage < (20 << 20)) {
            // The shortage warning is logged at most once.
            if (memoryShortageWarningLogged) return;
            memoryShortageWarningLogged = true;
            log.warn("Memory shortage, more than 80 percent of available memory %s used", ByteSize.toStringLazy(MemoryManager.HEAP_SIZE));
            return;
        }

        // more than 80% used and cache size is significant.
        if (log.isInfoEnabled()) log.info("Memory caches cleared to free memory");

        // Set before clearing so the young GCs that follow are skipped.
        cachesCleared = true;
        CacheUtils.clearAll();
    };

    static {
        // Don't attempt to access memory mbeans when running under bindir classloader.
        if (!TextUtils.equals(MemoryManager.class.getClassLoader().getClass().getSimpleName(), BinDirClassLoader.class.getSimpleName())) {
            // Only collectors that broadcast notifications get the listener; others are skipped.
            List<GarbageCollectorMXBean> garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
            for (int i = 0, l = garbageCollectorMXBeans.size(); i < l; i++) {
                GarbageCollectorMXBean gc = garbageCollectorMXBeans.get(i);
                if (gc instanceof NotificationBroadcaster)
                    ((NotificationBroadcaster) gc).addNotificationListener(clearCachesAfterGCListener, null, null);
            }
        }
    }


    private MemoryManager() {
    }


    public static long getUsedMemoryAfterLastGC() {
        return USED_MEMORY_AFTER_LAST_GC.get();
    }

    public static long getMaxMemoryAfterGC() {
        return Math.abs(MAX_MEMORY_AFTER_GC.get());
    }

    /**
     * Restarts peak tracking from the latest post-GC figure.
     */
    public static void resetMaxMemoryUsage() {
        MAX_MEMORY_AFTER_GC.set(USED_MEMORY_AFTER_LAST_GC.get());
    }
}
