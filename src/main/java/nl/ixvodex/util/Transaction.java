/*
 * Tracks one unit of work through commit or rollback and closes an attached Closeable on whichever
 * path ends it. A caller attaches the Closeable, calls commit() after successful processing, and
 * lets close() roll back when no commit completed, for instance from try-with-resources; the query
 * methods report which phase is running.
 */
package nl.ixvodex.util;

import java.io.Closeable;
import java.io.IOException;

/** Supports commit/rollback style processing. Call {@link Transaction#commit()} at the end of the processing if successful. */
public final class Transaction implements AutoCloseable {
    /**
     * Enabled unless the system property is exactly "false"; a missing property counts as enabled.
     */
    private static final boolean USE_EXT_NEW_FOR_INCOMPLETE_FILES =
            !System.getProperty("useExtNewForIncompleteFiles", "true").equals("false");

    private final boolean useExtNewForIncompleteFiles;

    private boolean rollbacked = false;
    private boolean commitStarted = false;
    private boolean commitSuccessful = false;
    private boolean rollback = false;
    private Closeable closeable = null;

    public Transaction() {useExtNewForIncompleteFiles = USE_EXT_NEW_FOR_INCOMPLETE_FILES;}
    public Transaction(boolean useExtNewForIncompleteFiles) {this.useExtNewForIncompleteFiles = useExtNewForIncompleteFiles;}

    boolean isUseExtNewForIncompleteFiles() {return useExtNewForIncompleteFiles;}

    public void commit() throws IOException {
        if (rollbacked)
            throw new IllegalStateException("Transaction is closed");
        if (commitStarted)
            throw new IllegalStateException("Already committed");
        // Marked before closing so isIgnoreClose() is already false during closeable.close(); if
        // that close throws, commitSuccessful stays false and a later close() closes again as a
        // rollback.
        commitStarted = true;
        if (closeable != null)
            closeable.close();
        commitSuccessful = true;
    }
    @Override
    public void close() {
        if (commitSuccessful)
            return;
        if (rollbacked)
            return;
        // Set before closing for the same reason as in commit(); exceptions from the closeable are
        // swallowed so rollback always ends marked as done.
        rollback = true;
        try {
            if (closeable != null)
                closeable.close();
        } catch (Exception ignored) {}
        rollbacked = true;
    }
    public void setCloseable(Closeable closeable) {
        this.closeable = closeable;
    }
    /**
     * True only before commit() or close() has started closing.
     */
    public boolean isIgnoreClose() {
        return !commitStarted && !rollback;
    }
    public boolean isCommitStarted() {
        return commitStarted;
    }
    public boolean isRollback() {
        return rollback;
    }
}
