/*
 * Double-buffered output: writes fill one of two arrays of equal size. When the current array is
 * full, it is handed to a pool task that writes it to the underlying stream while the caller fills
 * the other array. Before each hand-off and on flush, waitForFuture joins the previous task. This
 * keeps at most one background write per stream in flight and bytes reach the underlying stream in
 * order. When a pool thread fills a buffer while the global task count is above the pool's core
 * size, the data is written synchronously instead of being queued.
 */
package nl.ixvodex.util.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.ExtendedThread;
import nl.ixvodex.util.ExtendedThreadGroup;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.Timeout;

public class AsynchronousOutputStream extends BufferedOutputStream {
    public static final ExtendedThreadGroup THREAD_GROUP = new ExtendedThreadGroup("#AsynchronousOutputStream");
    private static final AtomicInteger TASK_COUNT = new AtomicInteger();
    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(2, 10,
            1L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            ThreadUtils.newExecutorThreadFactory(THREAD_GROUP, 4, "_flush_thread-"));

    /**
     * buf alternates between these two arrays; buffer1 is the array allocated by
     * BufferedOutputStream.
     */
    private final byte[] buffer1;
    private final byte[] buffer2;
    private Semaphore semaphore = null;
    private Future<Void> future = null;

    public AsynchronousOutputStream(OutputStream out) {
        this(out, 8192);
    }

    public AsynchronousOutputStream(OutputStream out, int size) {
        super(out, size);
        Arguments.require.positive(size);
        this.buffer1 = this.buf;
        this.buffer2 = new byte[size];
    }

    /**
     * Waits for the previous write to finish, so the array about to be swapped in is free. Then it
     * either writes buf on this thread or swaps buf and submits the full array with its count.
     * Example: with size 8192, a full buffer1 is submitted and writing continues into buffer2. The
     * next hand-off waits for buffer1's task before reusing buffer1.
     */
    private void privateFlushBuffer() throws IOException {
        waitForFuture();

        if (count == 0) return;

        int taskCount = TASK_COUNT.incrementAndGet();
        boolean currentThreadInGroup = Thread.currentThread().getThreadGroup() == THREAD_GROUP;

        // The synchronous path applies only to pool threads over the core-size limit; other
        // threads always hand off.
        if (taskCount > (currentThreadInGroup ? THREAD_POOL_EXECUTOR.getCorePoolSize() : THREAD_POOL_EXECUTOR.getMaximumPoolSize())
                && currentThreadInGroup) {
            TASK_COUNT.decrementAndGet();
            ThreadUtils.checkInterrupted();
            try {
                out.write(buf, 0, count);
            } catch (IOException | Error | RuntimeException e) {
                ThreadUtils.checkInterrupted();
                throw e;
            }
            count = 0;
            return;
        }

        // The task captures these locals, and the fields are reset so the caller can keep writing
        // into the other array.
        byte[] buf = this.buf;
        int count = this.count;
        this.buf = buf == buffer1 ? buffer2 : buffer1;
        this.count = 0;

        Semaphore semaphore = this.semaphore = new Semaphore(1);
        future = THREAD_POOL_EXECUTOR.submit(() -> {
            if (!ThreadUtils.tryAcquire(semaphore, Timeout.INFINITE)) return null;
            ExtendedThread thread = (ExtendedThread) Thread.currentThread();
            thread.register();
            ThreadUtils.checkInterrupted();
            try {
                synchronized (semaphore) {
                    out.write(buf, 0, count);
                }
                return null;
            } catch (IOException | Error | RuntimeException e) {
                ThreadUtils.checkInterrupted();
                throw e;
            } finally {
                semaphore.release();
                thread.unregister();
            }
        });
    }

    /**
     * Any exception from the task is rethrown as an IOException with its message, but only after
     * the finally block has run. That block waits until the future is done, takes the permit and
     * frees the global slot. An interrupt received while waiting is restored on the thread
     * afterward.
     */
    private void waitForFuture() throws IOException {
        if (future == null) return;
        try {
            ThreadUtils.waitFor(future);
        } catch (Exception e) {
            throw new IOException(ExceptionUtils.getMessage(e));
        } finally {
            // The task must have released its permit before this thread takes it.
            boolean interrupted = false;
            while (!future.isDone()) {
                try {
                    future.get();
                } catch (InterruptedException ie) {
                    interrupted = true;
                } catch (Exception ignored) {
                    // The outcome is not needed here, only completion.
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
            future = null;
            semaphore.acquireUninterruptibly();
            semaphore = null;
            TASK_COUNT.decrementAndGet();
        }
    }

    @Override
    public void write(int b) throws IOException {
        // A full buffer is handed off before the byte is stored, so buf has room here.
        if (count == buf.length) privateFlushBuffer();
        synchronized (this) {
            buf[count++] = (byte) b;
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Copies in pieces that fit the current array and hands the array off each time it fills.
     * Example: with size 8192, count 8000 and len 500, 192 bytes go into the current array and it
     * is submitted. The remaining 308 bytes start the other array.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (count == buf.length) privateFlushBuffer();
            int size = Math.min(len, buf.length - count);
            synchronized (this) {
                ByteArrayUtils.arraycopy(b, off, buf, count, size);
            }
            count += size;
            len -= size;
            off += size;
        }
    }

    /**
     * After the pending task is done, the remaining bytes are written on the calling thread and
     * the underlying stream is flushed. On return, everything written so far has been passed on.
     * The inherited close also calls this flush.
     */
    @Override
    public void flush() throws IOException {
        waitForFuture();
        ThreadUtils.checkInterrupted();
        try {
            out.write(buf, 0, count);
            count = 0;
            out.flush();
        } catch (IOException | Error | RuntimeException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        }
    }
}
