/*
 * Lends out reusable gzip output streams. get takes a queued instance or makes a new one, locks it
 * and binds the target stream, and close closes it, unlocks it and puts it back in the queue.
 */
package nl.ixvodex.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

import static nl.ixvodex.util.ObjectUtils.ignoreCloseable;

public class GZipOutputStreamPool implements Disposable {

    private final Queue<LockableReusableGZipOutputStream> pool = new ConcurrentLinkedQueue<>();

    private final class LockableReusableGZipOutputStream extends ReusableGZipOutputStream {
        private final ReentrantLock lock = new ReentrantLock();

        private LockableReusableGZipOutputStream() throws IOException {
        }

        public void close() throws IOException {
            super.close();
            lock.unlock();
            // Requeueing comes last, so no other caller can poll this instance before it is closed
            // and unlocked.
            pool.offer(this);
        }
    }

    public GZIPOutputStream get(OutputStream outputStream) throws IOException {
        LockableReusableGZipOutputStream instance = ignoreCloseable(pool.poll());
        if (instance == null) {
            instance = ignoreCloseable(new LockableReusableGZipOutputStream());
        }

        instance.lock.lock();
        instance.setOutputStream(outputStream);
        return instance;
    }

    public void dispose() {
        // Instances still lent out are not in the queue, so they are not disposed here.
        pool.forEach(ReusableGZipOutputStream::dispose);
        pool.clear();
    }
}
