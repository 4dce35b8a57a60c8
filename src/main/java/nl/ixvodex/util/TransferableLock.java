/*
 * Implements a reentrant exclusive Lock on AbstractQueuedSynchronizer: the synchronizer state
 * counts the holds, with 0 meaning free, and the exclusive owner thread records the holder. Every
 * public Lock method takes or gives back one hold through Sync, and waiting threads are queued by
 * the synchronizer. An ownership transfer rewrites only the owner and keeps the hold count, so the
 * new owner must unlock as many times as the lock was taken.
 */
package nl.ixvodex.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Reentrant exclusive lock whose owner can be handed to another thread, so a lock taken by one
 * thread can be released by another (see {@link #transferOwnerThread(Thread)}).
 */
public final class TransferableLock implements Lock {

    private static final class Sync extends AbstractQueuedSynchronizer {
        @Override
        protected boolean tryAcquire(int acquires) {
            final Thread current = Thread.currentThread();
            int c = getState();
            if (c == 0) {
                // The compare-and-set lets only one of several racing threads take a free lock; a
                // loser returns false, and acquire then queues it.
                if (compareAndSetState(0, acquires)) {
                    setExclusiveOwnerThread(current);
                    return true;
                }
                return false;
            }
            // Reentry by the owner adds to the count: a second lock() makes the state 2, and two
            // unlocks are then needed to free it.
            if (current != getExclusiveOwnerThread()) return false;
            setState(c + acquires);
            return true;
        }

        @Override
        protected boolean tryRelease(int releases) {
            // After transferOwnerThread this check admits only the new owner, so the thread that
            // locked can no longer unlock.
            if (Thread.currentThread() != getExclusiveOwnerThread()) throw new IllegalMonitorStateException();
            int c = getState() - releases;
            boolean free = c == 0;
            // The owner is cleared only when the last hold goes, e.g. state 2 minus 1 leaves the
            // owner in place.
            if (free) setExclusiveOwnerThread(null);
            setState(c);
            return free;
        }

        @Override
        protected boolean isHeldExclusively() {
            return getExclusiveOwnerThread() == Thread.currentThread();
        }

        Thread getOwner() {
            // A free lock reports null without reading the owner field.
            return getState() == 0 ? null : getExclusiveOwnerThread();
        }

        void transferOwnerThread(Thread thread) {
            // The hold count is kept, so a lock held twice still needs two unlocks by the new
            // owner.
            if (getState() == 0) throw new IllegalMonitorStateException("not locked");
            setExclusiveOwnerThread(thread);
        }

        Condition newCondition() {
            return new ConditionObject();
        }
    }

    private final Sync sync = new Sync();

    @Override
    public void lock() {
        sync.acquire(1);
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        sync.acquireInterruptibly(1);
    }

    @Override
    public boolean tryLock() {
        // Calls tryAcquire directly, so it never queues and may take a free lock ahead of threads
        // already waiting.
        return sync.tryAcquire(1);
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        return sync.tryAcquireNanos(1, unit.toNanos(time));
    }

    @Override
    public void unlock() {
        sync.release(1);
    }

    @Override
    public Condition newCondition() {
        return sync.newCondition();
    }

    /**
     * The thread that holds the lock, null when it is free.
     */
    public Thread getOwner() {
        return sync.getOwner();
    }

    public boolean isHeldByCurrentThread() {
        return sync.isHeldExclusively();
    }

    /**
     * Makes the given thread the owner of the locked lock; from then on only that thread can
     * unlock it.
     */
    public void transferOwnerThread(Thread thread) {
        sync.transferOwnerThread(thread);
    }

    @Override
    public String toString() {
        Thread owner = getOwner();
        return owner == null ? "unlocked" : "locked by " + owner.getName();
    }
}
