/*
 * Gives a process exclusive use of a lock file in one of two modes. In file-lock mode it replaces
 * any existing file and keeps it open through a RandomAccessFile. In the default timestamp mode it
 * creates the file; if the file already exists, it watches the modification time for about fifteen
 * seconds to tell a live holder from an orphaned file. Once the lock is held, a background thread
 * refreshes that time every few seconds. dispose releases the handle or stops the thread, then
 * deletes the file.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

public final class LockFile implements Disposable {

    public static final class LockException extends IOException {

        public LockException(String message) {
            super(message);
        }
    }

    /**
     * Heartbeat run on the background thread: it sets the file time to now, so a competing process
     * sampling it sees a change. If that fails, for example because the file was deleted, it
     * recreates the file and ignores any further error.
     */
    private void changeLastModifiedLockFileRunnable() {
        changeLastModifiedLockFileThread.setRepeatSleepMillis(5000);
        try {
            FileUtils.setLastModified(lockFile, System.currentTimeMillis());
        } catch (IOException e) {
            try {
                FileUtils.createFileIfAbsent(lockFile);
                FileUtils.setDefaultPermissions(lockFile);
            } catch (IOException ignore) {
            }
        }
    }

    private final File lockFile;
    private RandomAccessFile lockRandomAccessFile = null;
    private final ExtendedThread changeLastModifiedLockFileThread;


    public LockFile(File lockFile) throws IOException {
        this(lockFile, null, new ExtendedThreadGroup("ensureSingleAppInstanceMethod"));
    }

    public LockFile(File lockFile, String lockFileContents, ExtendedThreadGroup hostThreadGroup) throws IOException {
        // Only the system property value "fileLock", in any letter case, selects file-lock mode;
        // when the property is unset, "timeStamp" applies.
        this(lockFile, lockFileContents, System.getProperty("ensureSingleAppInstanceMethod", "timeStamp").equalsIgnoreCase("fileLock"), hostThreadGroup);
    }

    public LockFile(File lockFile, String lockFileContents, boolean asLockRandomAccessFile, ExtendedThreadGroup hostThreadGroup) throws IOException {
        this.lockFile = lockFile;
        // The heartbeat thread is created in both modes but started only in timestamp mode.
        changeLastModifiedLockFileThread = ThreadUtils.newThread(new ExtendedThreadGroup(hostThreadGroup, "#changeLastModifiedLockFile"), this::changeLastModifiedLockFileRunnable, "_Lock " + lockFile, 100 * 1024);
        if (asLockRandomAccessFile) {
            try {
                // If the existing file cannot be deleted, the lock is reported as in use.
                FileUtils.deleteIfExists(lockFile);
            } catch (IOException e) {
                throw new LockException("Lock file is in use " + this.lockFile); // Lock could not be acquired because file is in use by another process.
            }
            boolean lockFileCreated;
            try {
                lockFileCreated = lockFile.createNewFile();
                FileUtils.setDefaultPermissions(lockFile);
            } catch (IOException ignore) {
                lockFileCreated = false;
            }
            // createNewFile returns false when another process created the file after the delete,
            // which is also reported as in use.
            if (lockFileCreated) {
                if (lockFileContents != null)
                    FileUtils.writeText(lockFile, lockFileContents);
                lockRandomAccessFile = new RandomAccessFile(this.lockFile, "rw");
                return;
            }
            throw new LockException("Lock file is in use " + this.lockFile); // Lock could not be acquired because file is in use by another process.
        }

        // Lock via timestamp
        boolean lockFileExisted;
        try {
            lockFileExisted = !lockFile.createNewFile();
        } catch (IOException ignore) {
            lockFileExisted = true;
        }
        if (lockFileExisted) {
            // The time is sampled 15 times, one second apart. A holder refreshing every 5000 ms
            // changes it at least twice in that window, so an unchanged time means no live
            // heartbeat.
            boolean lockFileChangingDuringTheNextFifteenSeconds = isLockFileChangingDuringTheNextFifteenSeconds();
            if (lockFileChangingDuringTheNextFifteenSeconds)
                throw new LockException("Lock file is in use " + this.lockFile); // Lock could not be acquired because file is in use by another process.

            // Lock file is possibly orphaned
            FileUtils.delete(lockFile);
            try {
                lockFileExisted = !lockFile.createNewFile();
                if (lockFileExisted)
                    throw new LockException("Lock file is in use " + this.lockFile); // Lock could not be acquired because file is in use by another process.
            } catch (LockException e) {
                throw e;
            } catch (IOException ignore) {
                lockFileExisted = true;
            }
            if (lockFileExisted)
                throw new IOException("Can not create " + lockFile + "\nPlease try to create this file manually (empty writable file)\n");
        }
        if (lockFileContents != null)
            FileUtils.writeText(this.lockFile, lockFileContents);

        // Lock obtained, keep the lock during the execution of the program
        changeLastModifiedLockFileThread.start();
    }

    public void setContent(String lockFileContents) throws IOException {
        if (lockRandomAccessFile == null) {
            FileUtils.writeText(lockFile, lockFileContents);
            return;
        }
        // The file is truncated and the position reset before writing, so no tail of longer old
        // content remains; the bytes use the platform default charset.
        lockRandomAccessFile.setLength(0);
        lockRandomAccessFile.seek(0);
        lockRandomAccessFile.write(lockFileContents.getBytes(Charset.defaultCharset()));
    }

    @Override
    public String toString() {
        return lockFile.getPath();
    }

    @Override
    public void dispose() {
        // In timestamp mode the heartbeat is stopped before the delete, because the heartbeat
        // recreates a missing file.
        if (lockRandomAccessFile != null) {
            try {
                lockRandomAccessFile.close();
            } catch (IOException ignore) {
            }
        } else {
            ThreadUtils.stop(changeLastModifiedLockFileThread);
        }
        try {
            FileUtils.deleteIfExists(lockFile);
        } catch (IOException ignore) {
        }
    }

    public File getFile() {
        return lockFile;
    }

    private boolean isLockFileChangingDuringTheNextFifteenSeconds() {
        long lastModified = lockFile.lastModified();
        // File.lastModified returns 0 when the file is missing or unreadable, which is treated as
        // not changing.
        if (lastModified == 0)
            return false;

        for (int i = 0; i < 15; i++) {
            if (lockFile.lastModified() != lastModified)
                return true;

            ThreadUtils.sleep(TimeUnit.SECOND_MILLIS);
        }
        return false;
    }
}
