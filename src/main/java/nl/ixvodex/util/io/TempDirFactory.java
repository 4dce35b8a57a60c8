/*
 * Hands out temporary directories, keeps track of them and deletes them on one lazily started
 * background thread. Directories made by createTempDir are recorded as in use.
 * deleteTempDirInBackground, emptyRecycleBin and deleteAll put directories on a pending queue,
 * which the worker drains; when the queue is empty the worker sleeps on a semaphore for up to a
 * minute. Each thread can park one directory in the recycle bin so recycle can move files back out
 * of it, and parking a new one queues the previous one for deletion. deleteAll blocks until the
 * worker reports an empty queue.
 */
package nl.ixvodex.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

import nl.ixvodex.util.AutoLock;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.ExtendedThread;
import nl.ixvodex.util.ExtendedThreadGroup;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.Timeout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TempDirFactory {

    private static final Logger log = LogManager.getLogger();

    /**
     * Directories created and not yet parked or deleted; deleteAll moves every one of them onto
     * the pending queue.
     */
    private static final Set<File> IN_USE_DIRS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Deque<File> PENDING_TEMP_DIRS_FOR_DELETION = new LinkedBlockingDeque<>();
    /**
     * Parked directories of all threads; recycle uses the calling thread's directory only while it
     * is still in this set, so emptying the set disables recycling.
     */
    private static final Set<File> RECYCLE_BIN = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * The directory this thread parked most recently.
     */
    private static final ThreadLocal<File> RECYCLABLE_TEMP_DIR_PER_THREAD = new ThreadLocal<>();

    private static final AutoLock SLEEP_SEMAPHORE_LOCK = new AutoLock("tempDirSleep");
    /**
     * Starts with no permits, so the worker blocks until a producer releases one or the minute
     * runs out.
     */
    private static final Semaphore SLEEP_SEMAPHORE = new Semaphore(0);
    /**
     * Released by the worker when deleteAll is waiting and the queue is empty.
     */
    private static final Semaphore DELETE_FINISHED_SEMAPHORE = new Semaphore(0);

    private static final ExtendedThread THREAD = ThreadUtils.newThread(ExtendedThreadGroup.SYSTEM, TempDirFactory::runnable, "#pending delete temp dirs");
    private static volatile boolean waitingForPendingDeletions = false;
    /**
     * Set by the worker when any deletion fails; deleteAll returns false while it is set.
     */
    private static volatile boolean anyDeletionFailed = false;

    private static void runnable() {
        while (!Thread.currentThread().isInterrupted()) {
            File file = PENDING_TEMP_DIRS_FOR_DELETION.pollFirst();
            if (file != null) {
                if (!delete(file)) anyDeletionFailed = true;
                // Removed even when deletion failed, so a later deleteAll does not queue the same
                // directory again.
                IN_USE_DIRS.remove(file);
            } else {
                // The queue is checked again, since deleteAll may have queued dirs after the poll,
                // so this release means everything queued before the wait has been handled.
                if (waitingForPendingDeletions && PENDING_TEMP_DIRS_FOR_DELETION.isEmpty()) DELETE_FINISHED_SEMAPHORE.release();
                // Each release by a producer counts as one permit, so several releases before this
                // call only cause extra passes over an empty queue.
                ThreadUtils.tryAcquire(SLEEP_SEMAPHORE, Timeout.start(TimeUnit.MINUTE_MILLIS));
            }
        }
    }

    private TempDirFactory() {
    }

    public static File createTempDir(String prefix) throws IOException {
        ThreadUtils.startWhenNotStarted(THREAD);
        File file = FileUtils.createTempDirectory(prefix);
        IN_USE_DIRS.add(file);
        return file;
    }

    public static void addTempDirToRecycleBin(File dir) {
        // Only one parked directory is kept per thread; the older one is unparked and queued for
        // deletion.
        File previous = RECYCLABLE_TEMP_DIR_PER_THREAD.get();
        if (previous != null) {
            RECYCLABLE_TEMP_DIR_PER_THREAD.remove();
            RECYCLE_BIN.remove(previous);
            deleteTempDirInBackground(previous);
        }
        IN_USE_DIRS.remove(dir);
        RECYCLE_BIN.add(dir);
        RECYCLABLE_TEMP_DIR_PER_THREAD.set(dir);
    }

    public static boolean recycle(File source, File targetDir) {
        assert source.getPath().startsWith(source.getPath());
        File recycleBin = RECYCLABLE_TEMP_DIR_PER_THREAD.get();
        if (recycleBin == null) return false;
        if (!RECYCLE_BIN.contains(recycleBin)) return false;
        try {
            // The part of source after targetDir and one separator is looked up in the parked
            // directory. Example: targetDir "/out", source "/out/a/b.txt" gives "a/b.txt", so
            // recycleBin/a/b.txt is moved to /out/a/b.txt. A failed move is logged and yields
            // false.
            FileUtils.move(new File(recycleBin, source.getPath().substring(targetDir.getPath().length() + 1)), source, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            log.warn(e.getMessage());
            return false;
        }
    }

    public static void deleteTempDirInBackground(File file) {
        ThreadUtils.startWhenNotStarted(THREAD);

        PENDING_TEMP_DIRS_FOR_DELETION.addLast(file);
        // If the lock is not obtained within a second no wake-up is sent; the worker still finds
        // the entry on its next pass, at most a minute later.
        try (AutoLock lock = SLEEP_SEMAPHORE_LOCK.tryLock(Timeout.start(TimeUnit.SECOND_MILLIS))) {
            if (lock == null) return;
            SLEEP_SEMAPHORE.release();
        }
    }

    /**
     * Returns true when the path no longer exists. A first direct delete is tried; if it fails,
     * children are deleted recursively and the directory is retried only when all of them went. A
     * null listing with the path still present counts as failure.
     */
    private static boolean delete(final File pathname) {
        if (FileUtils.tryDelete(pathname)) return true;
        File[] files = pathname.listFiles();
        if (files == null) {
            if (!pathname.exists()) return true;
            log.warn("Temp file is not closed, can not delete file %s", pathname);
            return false;
        }
        boolean deletedAll = true;
        for (File file : files) {
            if (!delete(file)) deletedAll = false;
        }
        if (!deletedAll) return false;
        if (FileUtils.tryDelete(pathname)) return true;

        if (!pathname.exists()) return true;
        log.warn("Temp file is not closed, can not delete dir %s", pathname);
        return false;
    }

    public static void emptyRecycleBin() {
        // Skips starting the worker when nothing is parked.
        if (RECYCLE_BIN.isEmpty()) return;
        ThreadUtils.startWhenNotStarted(THREAD);
        Iterator<File> i = RECYCLE_BIN.iterator();
        while (i.hasNext()) {
            File file = i.next();
            PENDING_TEMP_DIRS_FOR_DELETION.addLast(file);
            i.remove();
        }
        try (AutoLock lock = SLEEP_SEMAPHORE_LOCK.tryLock(Timeout.start(TimeUnit.SECOND_MILLIS))) {
            if (lock == null) return;
            SLEEP_SEMAPHORE.release();
        }
    }

    /**
     * Returns true only if the worker drains the queue within the timeout and no deletion has
     * failed.
     */
    public static boolean deleteAll(Timeout timeout) {
        ThreadUtils.startWhenNotStarted(THREAD);
        emptyRecycleBin();
        CollectionUtils.moveAll(IN_USE_DIRS, PENDING_TEMP_DIRS_FOR_DELETION);
        try (AutoLock lock = SLEEP_SEMAPHORE_LOCK.tryLock(timeout)) {
            if (lock == null) return false;
            // Drops a leftover permit from an earlier round, so only a release made during this
            // wait ends it.
            ObjectUtils.ignoreResult(DELETE_FINISHED_SEMAPHORE.tryAcquire());
            waitingForPendingDeletions = true;
            SLEEP_SEMAPHORE.release();
            try {
                return ThreadUtils.tryAcquire(DELETE_FINISHED_SEMAPHORE, timeout) && !anyDeletionFailed;
            } finally {
                waitingForPendingDeletions = false;
            }
        }
    }

    public static void shutdown() {
        // While unit tests run the worker is left running.
        if (SystemUtils.isUnitTestRunning()) return;
        ThreadUtils.stop(THREAD);
    }
}
