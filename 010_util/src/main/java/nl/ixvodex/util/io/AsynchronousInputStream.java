/*
 * Wraps a stream and reads ahead on a shared thread pool. After a read call drains the local
 * buffer, a background task fills that buffer with up to as many bytes as that call asked for, so
 * the next read can be served from memory. Reads, skip and available first call waitForFuture,
 * which joins the pending task, takes back its semaphore permit and releases its task slots. As a
 * result a stream has at most one read-ahead task outstanding. When the global task count or the
 * optional per-group counter is over its limit, no read-ahead is scheduled and reads go straight
 * to the wrapped stream.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.ExtendedThread;
import nl.ixvodex.util.ExtendedThreadGroup;
import nl.ixvodex.util.ThreadUtils;

public class AsynchronousInputStream extends InputStreamWrapper {
    public static final ExtendedThreadGroup THREAD_GROUP = new ExtendedThreadGroup("#AsynchronousInputStream");
    /**
     * Counts read-ahead tasks across all instances that have been submitted but not yet reclaimed.
     * It goes up in createFutureIfThreadPoolNotFull and down in waitForFuture or close.
     */
    private static final AtomicInteger TASK_COUNT = new AtomicInteger();
    /**
     * With an unbounded LinkedBlockingQueue, ThreadPoolExecutor runs at most its core threads and
     * queues further tasks. The maximum size also serves as a limit on TASK_COUNT.
     */
    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(2, 10,
            1L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            ThreadUtils.newExecutorThreadFactory(THREAD_GROUP, 4, "_read_ahead_thread-"));

    /**
     * Optional counter, null when unused, that several streams may share; read-ahead is scheduled
     * only while it stays at or below maxCount.
     */
    private final AtomicInteger counter;
    private final int maxCount;
    /**
     * The read-ahead bytes live at buffer[pos, pos + length). lastRequestSize is the len of the
     * read that scheduled the task and sets how much the task reads. eofReached is set by
     * tryReadFully.
     */
    private byte[] buffer = Clasz.bytes.emptyArray();
    private int lastRequestSize = -1;
    private int length = 0;
    private int pos = 0;
    private boolean eofReached = false;

    /**
     * One fresh permit per task, and whoever takes it first wins. A task that starts after close
     * has taken the permit returns without touching the stream, while the reader blocks on it
     * until a running task releases it.
     */
    private Semaphore semaphore = null;
    private Future<Void> future = null;

    @SuppressWarnings("WeakerAccess")
    public AsynchronousInputStream(InputStream inputStream) {
        this(inputStream, null, Integer.MAX_VALUE);
    }

    public AsynchronousInputStream(InputStream inputStream, AtomicInteger counter, int maxCount) {
        super(inputStream);
        this.counter = counter;
        this.maxCount = maxCount;
    }

    @Override
    public int read() throws IOException {
        // Only the array forms of read are supported.
        throw new UnsupportedOperationException();
    }

    /**
     * Buffered bytes are consumed first, and only a larger request reaches the wrapped stream.
     * Example: with 100 bytes buffered, skip(30) advances pos by 30 and leaves 70. skip(150) drops
     * all 100, asks the wrapped stream to skip 50, and returns 100 plus what it skipped. No
     * read-ahead is scheduled here.
     */
    @Override
    public long skip(long skip) throws IOException {
        waitForFuture();
        synchronized (this) {

            if (skip <= length) {
                pos += skip;
                length -= skip;
                return skip;
            }

            int skipped = length;
            length = 0;
            if (eofReached) return skipped;

            ThreadUtils.checkInterrupted();
            try {
                return skipped + super.skip(skip - skipped);
            } catch (IOException | Error | RuntimeException e) {
                // If the thread was interrupted during the failed call, checkInterrupted gets to
                // report that before the original exception is rethrown.
                ThreadUtils.checkInterrupted();
                throw e;
            }
        }
    }

    @Override
    public int available() throws IOException {
        waitForFuture();
        synchronized (this) {
            int available = length;
            if (available > 0) return available;

            // Once end of stream is known, no call is made to the wrapped stream.
            if (eofReached) return 0;
            try {
                available = super.available();
                // A zero from the wrapped stream only means no bytes are buffered right now; end of
                // stream is detected by reads.
                return available;
            } catch (IOException | Error | RuntimeException e) {
                ThreadUtils.checkInterrupted();
                throw e;
            }
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Copies buffered bytes, reads the rest of the request synchronously with tryReadFully, and
     * then schedules a read-ahead sized to this request if the buffer is empty and end of stream
     * has not been seen. Example: with 40 bytes buffered and len 100, 40 are copied and up to 60
     * are read from the wrapped stream. A task then prefetches 100 bytes for the next call.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        waitForFuture();
        synchronized (this) {
            if (length == 0 && eofReached) return -1;
            int result = 0;

            if (length > 0) {
                result = Math.min(length, len);
                ByteArrayUtils.arraycopy(buffer, pos, b, off, result);
                pos += result;
                length -= result;
            }

            if ((result < len) && (len > 0) && !eofReached) {
                result += tryReadFully(inputStream, b, off + result, len - result);
            }

            // Prefetch starts only once the buffer is drained, because the task overwrites the
            // buffer from position 0.
            if ((len > 0) && !eofReached && length == 0) {
                this.lastRequestSize = len;
                createFutureIfThreadPoolNotFull();
            }

            // tryReadFully returns short only at end of stream, so an empty result with len > 0
            // means eofReached is set.
            if (result > 0 || len == 0) return result;
            assert eofReached;
            return -1;
        }
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * Cancels any pending read-ahead, interrupting it if it is running. It then takes the permit,
     * so that a running task has finished with the wrapped stream before super.close closes it.
     * The task slots are released in finally.
     */
    @Override
    public void close() {
        try {
            if (future == null) return;
            try {
                future.cancel(true);
                semaphore.acquireUninterruptibly();
            } finally {
                TASK_COUNT.decrementAndGet();
                if (counter != null) counter.decrementAndGet();
            }
            future = null;
            semaphore = null;
        } finally {
            super.close();
        }
    }

    /**
     * First reserves a global slot, then a slot in the optional counter, undoing each reservation
     * that goes over its limit. A task is submitted only when both are held. With the pool's core
     * size of 2 and maximum of 10, a call from a pool thread submits only while the count
     * including this task is at most 2; other threads may submit up to 10.
     */
    private void createFutureIfThreadPoolNotFull() {
        if (TASK_COUNT.incrementAndGet() > (Thread.currentThread().getThreadGroup() == THREAD_GROUP ? THREAD_POOL_EXECUTOR.getCorePoolSize() : THREAD_POOL_EXECUTOR.getMaximumPoolSize())) {
            TASK_COUNT.decrementAndGet();
            return;
        }

        if (counter != null && counter.incrementAndGet() > maxCount) {
            counter.decrementAndGet();
            return;
        }

        Semaphore semaphore = this.semaphore = new Semaphore(1);
        future = THREAD_POOL_EXECUTOR.submit(() -> {
            // Fails if close has already taken the permit.
            if (!semaphore.tryAcquire()) return null;
            ExtendedThread thread = (ExtendedThread) Thread.currentThread();
            thread.register();
            try {
                synchronized (semaphore) {
                    // The buffer grows to the last request size when needed and is never shrunk.
                    if (buffer.length < lastRequestSize) buffer = new byte[lastRequestSize];
                    length = tryReadFully(inputStream, buffer, 0, lastRequestSize);
                    pos = 0;
                }
                return null;
            } finally {
                semaphore.release();
                thread.unregister();
            }
        });
    }

    /**
     * Loops until length bytes are read or the wrapped stream ends, reading at most 8192 bytes per
     * call and checking for interruption before each call. Reaching end of stream sets eofReached
     * on this instance, whichever stream is passed in. Example: length 20000 issues requests of
     * 8192, 8192 and 3616 bytes when each is fully satisfied.
     */
    public int tryReadFully(InputStream inputStream, byte[] buffer, int offset, int length) throws IOException {
        try {
            if (length == 0) return 0;
            int bytesRead = 0;
            while (bytesRead < length) {
                ThreadUtils.checkInterrupted();
                int read = inputStream.read(buffer, offset + bytesRead, Math.min(length - bytesRead, 8192));
                assert read != 0;
                if (read == -1) {
                    eofReached = true;
                    return bytesRead;
                }
                bytesRead += read;
            }
            return bytesRead;
        } catch (IOException | Error | RuntimeException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        }
    }

    /**
     * A failure inside the task becomes an IOException carrying its message. The finally block
     * runs either way: it blocks until the task has released the permit, then frees the global
     * slot and the counter slot taken in createFutureIfThreadPoolNotFull.
     */
    private void waitForFuture() throws IOException {
        Future<Void> future = this.future;
        if (future == null) return;
        try {
            ThreadUtils.waitFor(future);
        } catch (Exception e) {
            throw new IOException(ExceptionUtils.getMessage(e));
        } finally {
            this.future = null;
            semaphore.acquireUninterruptibly();
            semaphore = null;
            TASK_COUNT.decrementAndGet();
            if (counter != null) counter.decrementAndGet();
        }
    }
}
