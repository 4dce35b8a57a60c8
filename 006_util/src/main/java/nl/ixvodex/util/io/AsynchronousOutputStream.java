/*
 * Buffers bytes for a wrapped stream and hands each full buffer to a shared pool thread, so the
 * caller can keep filling a second buffer while the first is written. privateFlushBuffer first
 * waits for the previous write through waitForFuture, then swaps buf to the other array and
 * submits the filled one, so each stream has at most one write in flight. A static count of
 * outstanding tasks across all instances decides when to write on the calling thread instead.
 * flush waits for the pending write and pushes the remainder before flushing the wrapped stream.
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

@SuppressWarnings("resource")
public class AsynchronousOutputStream extends BufferedOutputStream {

  public static final ExtendedThreadGroup THREAD_GROUP = new ExtendedThreadGroup("#AsynchronousOutputStream");
  /**
   * Outstanding flush tasks across every instance; each flush attempt increments it, and it is
   * decremented at once on the synchronous path or in waitForFuture once the task is done.
   */
  private final static AtomicInteger TASK_COUNT = new AtomicInteger();
  /**
   * Shared by all streams; its core size 2 and maximum size 10 are the limits privateFlushBuffer
   * compares TASK_COUNT against.
   */
  private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(2, 10, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
      ThreadUtils.newExecutorThreadFactory(THREAD_GROUP, 4, "_flush_thread-"));

  /**
   * buffer1 is the superclass array, so buf always points at one of these two.
   */
  private final byte[] buffer1;
  private final byte[] buffer2;
  private final boolean interruptible;
  /**
   * Set for the pending write by privateFlushBuffer and cleared by waitForFuture.
   */
  private Semaphore semaphore = null;
  private Future<Void> future = null;

  public AsynchronousOutputStream(OutputStream stream) {
    this(stream, 8 * 1024, true);
  }

  public AsynchronousOutputStream(OutputStream stream, int size, boolean interruptible) {
    super(stream, size);
    Arguments.require.positive(size);
    buffer1 = buf;
    buffer2 = new byte[size];
    this.interruptible = interruptible;
  }

  private void privateFlushBuffer() throws IOException {
    // Waiting first keeps the array the pending task is writing from being handed back to the
    // writer before the task finishes.
    waitForFuture();
    if (count == 0) return;

    final int taskCount = TASK_COUNT.incrementAndGet();
    boolean inFlushGroup = Thread.currentThread().getThreadGroup() == THREAD_GROUP;
    // Writes on this thread when the count passes the limit: from a flush thread the 3rd
    // outstanding task (3 > 2), from elsewhere the 11th (11 > 10); a non-interruptible stream
    // called from outside the flush group always submits.
    if (taskCount > (inFlushGroup ? THREAD_POOL_EXECUTOR.getCorePoolSize() : THREAD_POOL_EXECUTOR.getMaximumPoolSize()) && (interruptible || inFlushGroup)) {
      TASK_COUNT.decrementAndGet();
      out.write(buf, 0, count);
      count = 0;
      return;
    }

    final byte[] buf = this.buf;
    final int count = this.count;
    // The writer continues in the other array while the task owns the filled one.
    this.buf = buf == buffer1 ? buffer2 : buffer1;
    this.count = 0;

    final Semaphore semaphore = this.semaphore = new Semaphore(1);
    future = THREAD_POOL_EXECUTOR.submit(() -> {
      // A failed tryAcquire means waitForFuture already took the permit after a cancel, so a
      // late-starting task must not write.
      if (!semaphore.tryAcquire()) return null;

      // The cast throws ClassCastException unless the pool's thread factory creates ExtendedThread
      // instances.
      ExtendedThread thread = (ExtendedThread) Thread.currentThread();
      thread.register();
      try {
        synchronized (semaphore) {
          out.write(buf, 0, count);
        }
        return null;
      } finally {
        semaphore.release();
        thread.unregister();
      }
    });
  }

  private void waitForFuture() throws IOException {
    if (future == null) return;

    try {
      if (interruptible) ThreadUtils.waitForOrCancelOnInterrupt(future);
      else ThreadUtils.waitFor(future);
    } catch (Exception e) {
      throw new IOException(ExceptionUtils.getMessage(e));
    } finally {
      future = null;
      // Taking the permit blocks until a running task has released it, and keeps a task that has
      // not started from writing.
      semaphore.acquireUninterruptibly();
      semaphore = null;
      TASK_COUNT.decrementAndGet();
    }
  }

  @Override
  public void write(int b) throws IOException {
    if (count == buf.length) privateFlushBuffer();
    synchronized (this) {
      buf[count++] = (byte) b;
    }
  }

  @Override
  public void write(byte[] bytes) throws IOException {
    write(bytes, 0, bytes.length);
  }

  @Override
  public void write(byte[] bytes, int offset, int remaining) throws IOException {
    while (remaining > 0) {
      if (count == buf.length) privateFlushBuffer();
      // For example, 3000 bytes with 7000 of 8192 used copies 1192, flushes, then copies the other
      // 1808.
      int n = Math.min(remaining, buf.length - count);
      synchronized (this) {
        ByteArrayUtils.arraycopy(bytes, offset, buf, count, n);
      }
      count += n;
      offset += n;
      remaining -= n;
    }
  }

  @Override
  public void flush() throws IOException {
    // A non-interruptible stream hands the remainder to the pool and waits; an interruptible one
    // writes the remainder on the calling thread.
    if (!interruptible) {
      privateFlushBuffer();
      waitForFuture();
      out.flush();
    } else {
      waitForFuture();
      out.write(buf,0, count);
      count = 0;
      out.flush();
    }
  }
}
