/*
 * Wraps a Lock so that acquiring it returns this object, which the caller then closes in
 * try-with-resources to unlock. lock() waits indefinitely in 10-second steps, logging and checking
 * whether the owning thread is still alive. The tryLock variants return null when the lock is not
 * taken. holdCount is shared by all threads and counts acquisitions not yet released, and isLocked
 * reads it. The NONE instance skips every lock and unlock step.
 */
package nl.ixvodex.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import nl.ixvodex.util.function.BooleanSupplier;
import nl.ixvodex.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Wraps a {@link Lock} in a try-with-resource structure. */
public class AutoLock implements AutoCloseable, None {

  private static final Logger log = LogManager.getLogger();

  /**
   * Shared no-op instance: lock, tryLock, close and manuallyUnlock return at once when called on
   * it.
   */
  public static final AutoLock NONE = new AutoLock();

  private final Lock lock;
  /**
   * Raised after each successful acquisition and lowered after each unlock, whichever thread holds
   * the lock, so it is not a per-thread count.
   */
  private final AtomicInteger holdCount = new AtomicInteger();

  public AutoLock() {
    this(false);
  }

  public AutoLock(boolean fair) {
    // Uses the subclass below so that getOwner and the one-minute liveness check can see the
    // owning thread.
    lock = new OwnerReentrantLock(fair);
  }

  /**
   * The name only documents the lock where it is declared.
   */
  public AutoLock(String name) {
    this(false);
  }

  /**
   * isHeldByCurrentThread only supports TransferableLock, a ReentrantReadWriteLock write lock or
   * the internal lock type; any other Lock passed here makes it throw ClassCastException.
   */
  public AutoLock(Lock lock) {
    this.lock = lock;
  }

  /**
   * The lock is released even if the runnable throws, and its exception of type E propagates
   * unchanged.
   */
  public <E extends Throwable> void lock(nl.ixvodex.util.function.Runnable<E> runnable) throws E {
    try (AutoLock ignored = lock()) {
      runnable.run();
    }
  }

  public AutoLock lock() {
    // Optimization
    if (this == NONE) return this;

    // Fast path: no timing or logging when the lock is free.
    if (lock.tryLock()) {
      holdCount.incrementAndGet();
      return this;
    }

    // Wait in steps of 10 seconds, log after the first step and again after a minute.
    final ElapsedTime time = ElapsedTime.start();
    // Set when an uninterruptible thread is interrupted while waiting, so the interrupt can be
    // restored after the wait ends.
    boolean interrupted = false;
    try {
      int i = 0;
      // i counts the 10-second attempts that have ended, including interrupted ones, since finally
      // raises it. i == 0 is the first failed wait, about 10 s, and i == 6 is the seventh, about
      // 70 s.
      while (true)
        try {
          if (lock.tryLock(10, TimeUnit.SECONDS)) {
            holdCount.incrementAndGet();
            return this;
          }
          ThreadUtils.checkInterrupted();
          Timeout.checkUnitTestTimeout();
          if (i == 0)
            log.debug("%s is waiting for 10 seconds %s to release lock", Thread.currentThread(), getOwner());
          else if (i == 6) {
            // Only these two lock types can report an owner; a dead owner can never release, so
            // waiting is abandoned with an exception.
            final Thread owner = (lock instanceof TransferableLock || lock instanceof OwnerReentrantLock) ? getOwner() : null;
            if (owner != null && !owner.isAlive())
              throw new IllegalStateException(String.format("lock owner is not alive %s", owner));
            log.info("%s is waiting for %s for a minute to release lock", Thread.currentThread(), owner);
          }
        } catch (InterruptedException ignoredException) {
          // For uninterruptible threads remember the interrupt state and keep waiting;
          // the interrupt is restored once the lock is acquired.
          if (!ThreadUtils.isUninterruptible()) {
            // Restores the interrupt flag before throwing, so callers up the stack can still see
            // it.
            Thread.currentThread().interrupt();
            throw new Interruption();
          }
          interrupted = true;
        }
        finally {
          i++;
        }
    } finally {
      // Runs on every exit from the slow path, including exceptions, so the recorded acquire time
      // also covers failed waits.
      if (interrupted) ThreadUtils.interrupt(Thread.currentThread());
      ThreadUtils.incrementLockAcquireTime(time);
    }
  }

  /**
   * A null result can still go into try-with-resources, because Java skips close for a null
   * resource.
   */
  public AutoLock tryLock() {
    // Optimization
    if (this == NONE) return this;
    final boolean acquired = lock.tryLock();
    if (!acquired) return null;
    holdCount.incrementAndGet();
    return this;
  }

  public AutoLock tryLock(final Timeout timeout) {
    // With a no-op onBlock and a cancel check that always returns true, only the timeout ends the
    // wait.
    return tryLock(timeout, Consumer.<ElapsedTime, RuntimeException>none(), BooleanSupplier.<RuntimeException>alwaysTrue());
  }

  public <E1 extends Throwable, E2 extends Throwable> AutoLock tryLock(final Timeout timeout, final Consumer<ElapsedTime, E1> onBlock, final BooleanSupplier<E2> cancel) throws E1, E2 {
    // Optimization
    if (this == NONE) return this;

    // An infinite timeout delegates to lock(), so onBlock and cancel are never called in that
    // case.
    if (timeout == Timeout.INFINITE) return lock();

    boolean acquired = lock.tryLock();
    if (acquired) { //Try a quick test first
      holdCount.incrementAndGet();
      return this;  // got the lock
    }

    final ElapsedTime time = ElapsedTime.start();
    try {
      //Test limits, and conditions in a loop
      while (!acquired && cancel.getAsBoolean()) {
        final long timeLeftNanos = timeout.getTimeLeftNanos();
        if (timeLeftNanos == 0) return null; // No time left, return failure to get a lock
        final ElapsedTime waitTime = ElapsedTime.start();
        // Each wait is capped at one second, so cancel and onBlock are checked about once a
        // second; with 400 ms left, the wait is 400 ms.
        acquired = lock.tryLock(Math.min(1000000000L, timeLeftNanos), TimeUnit.NANOSECONDS);
        if (waitTime.toMillis() > 2000) log.warn("Thread %s is suspended by OS, Thread.wait time out of one second is not respected by OS", Thread.currentThread());
        // Receives the time elapsed since the slow path started, and is called after every wait,
        // including the one that succeeded.
        onBlock.accept(time);
      }
      // Increment HoldCount and quit when the loop ends with the lock acquired
      if (!acquired) return null;
      holdCount.incrementAndGet();
      return this;
    } catch (InterruptedException e) {
      // Unlike lock(), an interrupt here always aborts, whether or not the thread is
      // uninterruptible.
      Thread.currentThread().interrupt();
      throw new Interruption();
    } finally {
      ThreadUtils.incrementLockAcquireTime(time);
    }
  }

  /**
   * Returns null for any lock type that cannot report its owner.
   */
  public Thread getOwner() {
    return (lock instanceof TransferableLock) ? ((TransferableLock)lock).getOwner()
                                              : (lock instanceof OwnerReentrantLock ? ((OwnerReentrantLock)lock).getOwner() : null);
  }

  public boolean isHeldByCurrentThread() {
    return (lock instanceof TransferableLock) ? ((TransferableLock)lock).isHeldByCurrentThread()
                                              : ((lock instanceof ReentrantReadWriteLock.WriteLock) ? ((ReentrantReadWriteLock.WriteLock)lock).isHeldByCurrentThread()
                                        : ((OwnerReentrantLock)lock).isHeldByCurrentThread());
  }

  public boolean isLocked() {
    return holdCount.get() > 0;
  }

  public void close() {
    // Optimization
    if (this == NONE) return;

    // Unlocks before lowering the count; if unlock throws because the thread does not hold the
    // lock, the count stays unchanged.
    lock.unlock();
    holdCount.decrementAndGet();
  }

  public void manuallyUnlock() {
    // Optimization
    if (this == NONE) return;

    lock.unlock();
    final int holdCount = this.holdCount.decrementAndGet();
    assert holdCount >= 0;
  }

  public boolean isNone() {
    return this == NONE;
  }

  /**
   * ReentrantLock.getOwner is protected; this override makes it public so AutoLock can read it.
   */
  private static final class OwnerReentrantLock extends ReentrantLock {
    private OwnerReentrantLock(boolean fair) {
      super(fair);
    }

    @Override
    public Thread getOwner() {
      return super.getOwner();
    }
  }
}
