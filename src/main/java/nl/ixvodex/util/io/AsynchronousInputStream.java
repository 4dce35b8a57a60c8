/*
 * An input stream that reads ahead in the background: after each synchronous refill of the main
 * buffer, a task on a shared pool fills a second swap buffer, and the next refill waits for that
 * task and takes its bytes instead of reading. The fields future, semaphore and swapBuffer tie one
 * stream to its single pending task, and a static counter limits how many such tasks exist across
 * all streams. waitForFuture must finish before the swap fields are read, and close cancels and
 * waits for any pending task before closing the underlying stream.
 */
package nl.ixvodex.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.ExtendedThread;
import nl.ixvodex.util.ExtendedThreadGroup;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.TripleBox;

public class AsynchronousInputStream extends FastBufferedInputStream {
    public static final ExtendedThreadGroup THREAD_GROUP = new ExtendedThreadGroup(ExtendedThreadGroup.SYSTEM, "#AsynchronousInputStream");
    /**
     * Counts pending read-ahead tasks across all streams; it is raised when a task is submitted
     * and lowered in waitForFuture or close.
     */
    private static final AtomicInteger TASK_COUNT = new AtomicInteger();
    /**
     * Because the queue is unbounded, the pool does not start threads beyond the two core threads,
     * and further tasks wait in the queue.
     */
    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            2,
            10,
            1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            ThreadUtils.newExecutorThreadFactory(THREAD_GROUP, 4, "_read_ahead_thread-")
    );

    /**
     * Holds one permit, which the task takes while reading; acquiring it afterwards shows the task
     * has left its read.
     */
    @Nullable
    private Semaphore semaphore = null;
    @Nullable
    private Future<Void> future = null;
    /**
     * Filled from offset 0 by the task; swapBufferPos and swapBufferSize mark its unread part, and
     * swapBufferEofReached records an end of stream seen by the task.
     */
    @Nullable
    private byte[] swapBuffer = null;
    private int swapBufferPos = 0;
    private int swapBufferSize = 0;
    private boolean swapBufferEofReached = false;

    public AsynchronousInputStream(final MonitorInputStream monitorInputStream) {
        super(monitorInputStream, monitorInputStream.getVirtualFileName(), getInitialBufferSize(monitorInputStream.size()),monitorInputStream.size());
    }

    public AsynchronousInputStream(final ZipFile zipFile, final ZipEntry zipEntry) throws IOException {
    	super(zipFile.getInputStream(zipEntry), zipEntry,getInitialBufferSize(zipEntry.getSize()), zipEntry.getSize());
    }

    public AsynchronousInputStream(final URL url) throws IOException {
        this(getInputStreamAndFileSize(url));
    }
    
    private AsynchronousInputStream(final TripleBox<InputStream,Long,Object> inputStreamAndFileSize) {
    	super(inputStreamAndFileSize.getValue0(), inputStreamAndFileSize.getValue2(),getInitialBufferSize(inputStreamAndFileSize.getValue1()),inputStreamAndFileSize.getValue1());
    }
    
    /**
     * For file URLs, a File is built from the URI, falling back to the raw path when the URI is
     * rejected; the returned triple holds the stream, its length and the File or URL that
     * identifies it.
     */
    private static TripleBox<InputStream,Long,Object> getInputStreamAndFileSize(final URL url) throws IOException{
    	if (TextUtils.equals(url.getProtocol(),"file")) {
    		File file;
    		try {
    			file = new File(url.toURI());
    		} catch (final URISyntaxException | IllegalArgumentException e) {
    			file = new File(url.getPath());
    		}
    		final MonitorInputStream inputStream=FileUtils.newInputStream(file);
        	return new TripleBox<>(inputStream, inputStream.size(),file);
    	}
        final URLConnection newUrlConnection = url.openConnection();
		return new TripleBox<>(newUrlConnection.getInputStream(),newUrlConnection.getContentLengthLong(),url);
    }

    public AsynchronousInputStream(final InputStream in, final Object vfile, final long fileSize) {
        super(in, vfile, getInitialBufferSize(fileSize), fileSize);
    }

    public AsynchronousInputStream(final InputStream in, final Object vfile, final int size, final long fileSize) {
        super(in, vfile, size, fileSize);
    }

    /**
     * Skips only bytes that are already buffered, refilling once if the buffer is empty, so it may
     * return less than n; with count 100, pos 90 and n 50 it skips 10.
     */
    public long skip(final long n)
            throws IOException {
        if (n <= 0) {
            return 0;
        }
        long avail = (long) count - pos;
        if (avail <= 0) {
            fastFill();
            avail = (long) count - pos;
            if (avail <= 0) {
                return 0;
            }
        }

        final long skipped = Math.min(avail, n);
        pos += skipped;
        return skipped;
    }

    public final int available() throws IOException {
        final int availableInBuf = count - pos;
        if (availableInBuf > 0) return availableInBuf;

        // Waits for the background read so that swapBufferSize is final before it is checked.
        waitForFuture();

        final  int availableInSwapBuf = swapBufferSize - swapBufferPos;
        if (availableInSwapBuf > 0) return availableInSwapBuf;
        return eofReached ? 0 : in.available();
    }

    public int read(final byte[] b, final int off, final int len)
            throws IOException {
        // A negative offset, a negative length, an overflowing sum or a range past the array end
        // makes at least one operand negative, which sets the sign bit of the OR.
        if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        }

        if (len == 0) return 0;

        int avail = count - pos;
        if (avail <= 0) {
            fastFill();
            avail = count - pos;
            if (avail <= 0) return -1;
        }
        final int cnt = (avail < len) ? avail : len;
        System.arraycopy(buffer, pos, b, off, cnt);
        pos += cnt;

        return cnt;
    }

    /**
     * Called only when the buffer is used up, and picks one of three ways to refill it.
     */
    final protected void readBuffer() throws IOException {
        assert (count == pos);
        waitForFuture();

        if (pos == 0 && bytesRead > 8192 && buffer.length < 8192)
            buffer = new byte[8192]; // increase start buffer size now that we know we need more

        // No read-ahead data is waiting, so the buffer is read directly and the next read-ahead is
        // scheduled.
        if (swapBufferSize == 0) { // reload buffer
            final int read = readBuffer(in, buffer, pos, buffer.length - pos, false);
            count += read;
            bytesRead += read;
            createFutureIfThreadPoolNotFull();
        } else if (pos == 0) { // swap buffer
        	assert swapBuffer!=null;
            final byte[] tmp = buffer;
            buffer = swapBuffer;
            pos = swapBufferPos;
            count = pos + swapBufferSize;
            eofReached = swapBufferEofReached;
            bytesRead += swapBufferSize;
            //noinspection SynchronizeOnNonFinalField
            synchronized (this) {
                swapBuffer = tmp;
            }
            swapBufferPos = 0;
            swapBufferSize = 0;
            createFutureIfThreadPoolNotFull();
        } else {
            assert (markpos >= 0);
            final int cnt = Math.min(swapBufferSize, buffer.length - pos);
            assert swapBuffer!=null;
            System.arraycopy(swapBuffer, swapBufferPos, buffer, pos, cnt);
            swapBufferPos += cnt;
            count += cnt;
            bytesRead += cnt;
            swapBufferSize -= cnt;
            if (swapBufferSize == 0) {
                swapBufferPos = 0;
                createFutureIfThreadPoolNotFull();
            }
        }
    }

    public void close() {
        try {
            // Without a pending task there is nothing to stop, and the counter is left alone.
            if (future == null) return;

            try {
                future.cancel(true);
                assert semaphore != null;
                // If the task has not started, this takes the permit so the task's tryAcquire
                // fails; if it is reading, this blocks until it releases.
                semaphore.acquireUninterruptibly(); // Make sure thread has really stopped
            } finally {
                // always release the task slot
                TASK_COUNT.decrementAndGet();
            }
            future = null;
            semaphore = null;
        } finally {
            super.close();
        }
    }

    private void createFutureIfThreadPoolNotFull() {
        // With a mark set, reads are not done in the background.
        if (markpos >= 0) return; // not needed when marked
        if (eofReached) return; // nothing to read

        // Callers running on a pool thread are limited to the core size (2), others to the maximum
        // (10); the counter is raised first, so concurrent callers cannot both pass the limit, and
        // lowered again on refusal.
        if (TASK_COUNT.incrementAndGet() > (Thread.currentThread().getThreadGroup() == THREAD_GROUP ? THREAD_POOL_EXECUTOR.getCorePoolSize() : THREAD_POOL_EXECUTOR.getMaximumPoolSize())) {
            TASK_COUNT.decrementAndGet();
            return;
        }

        final Semaphore semaphore = new Semaphore(1);
        // The swap buffer must be at least as large as the buffer because the two arrays are
        // exchanged.
        if (swapBuffer == null || swapBuffer.length < buffer.length) {
            //noinspection SynchronizeOnNonFinalField
            synchronized (this) {
                swapBuffer = new byte[buffer.length];
            }
        }
        this.semaphore = semaphore;
        future = THREAD_POOL_EXECUTOR.submit(() -> {
            if (!semaphore.tryAcquire()) return null; // stopped
            @SuppressWarnings("ConstantConditions") final ExtendedThread thread = (ExtendedThread) Thread.currentThread();
            thread.register();
            try {
                synchronized (semaphore) {
                    // Passing true sends an end of stream to swapBufferEofReached instead of
                    // eofReached.
                    swapBufferSize = readBuffer(in, swapBuffer, 0, swapBuffer.length, true);
                }
            } finally {
                semaphore.release();
                thread.unregister();
            }
            return null;
        });
    }

    /**
     * Reads until at least 1024 bytes arrive, the range is full or the stream ends; with 8192
     * bytes of room and reads of 500 and 700 it returns 1200. Interruption is checked before each
     * read and again before an error is rethrown.
     */
    private int readBuffer(final InputStream inputStream,
                           final byte[] buffer, final int offset, final int availableBytes, final boolean asynch)
            throws IOException {
        try {
            int read = 0;
            do {
                if (read >= availableBytes) return read;
                ThreadUtils.checkInterrupted();
                final int thisRead = inputStream.read(buffer, offset + read, availableBytes - read);
                assert (thisRead != 0);
                if (thisRead == -1) {
                    if (asynch) {
                        swapBufferEofReached = true;
                    } else {
                        eofReached = true;
                    }
                    break;
                }
                read += thisRead;
            } while (read < 1024); // stop once at least 1024 bytes have been read
            return read;
        } catch (final IOException | Error | RuntimeException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        }
    }

    /**
     * Locking the semaphore that the task held while writing makes the swap fields it wrote
     * visible here.
     */
    private void waitForFuture() throws IOException {
        final Future<Void> future = this.future;
        if (future == null) return;
        try {
            ThreadUtils.waitFor(future);
            assert semaphore != null;
            //noinspection SynchronizationOnLocalVariableOrMethodParameter
            synchronized (semaphore) {
                assert (swapBufferPos >= 0);
                assert swapBuffer!=null;
            }
        } catch (final Exception e) {
            // Any failure, including one thrown in the task, is rethrown as an IOException
            // carrying only its message.
            throw new IOException(ExceptionUtils.getMessage(e));
        } finally {
            this.future = null;
            // Takes back the permit the finished task released, then frees the task slot.
            semaphore.acquireUninterruptibly();
            semaphore = null;
            TASK_COUNT.decrementAndGet();
        }
    }
}
