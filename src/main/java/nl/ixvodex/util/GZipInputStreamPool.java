/*
 * Lends out reusable gzip input streams. get takes a queued instance or makes a new one, locks it
 * and binds the source stream, and close puts it back in the queue. dispose only reaches instances
 * sitting in the queue.
 */
package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

import static nl.ixvodex.util.ObjectUtils.ignoreCloseable;

public class GZipInputStreamPool implements Disposable {

    private final Queue<LockableReusableGZipInputStream> pool = new ConcurrentLinkedQueue<>();

    private final class LockableReusableGZipInputStream extends ReusableGZipInputStream {
        private final ReentrantLock lock = new ReentrantLock();

        private LockableReusableGZipInputStream() throws IOException {
        }

        public void close() throws IOException {
            super.close();
            // A ReentrantLock can only be unlocked by the thread that holds it. So close must run
            // exactly once, on the thread that called get, or unlock throws
            // IllegalMonitorStateException.
            lock.unlock();
            pool.offer(this);
        }
    }

    public SafeGZipInputStream get(InputStream inputStream) throws IOException {
        LockableReusableGZipInputStream instance = ignoreCloseable(pool.poll());
        if (instance == null) {
            instance = ignoreCloseable(new LockableReusableGZipInputStream());
        }

        instance.lock.lock();
        instance.setInputStream(inputStream);
        return instance;
    }

    public void dispose() {
        pool.forEach(ReusableGZipInputStream::dispose);
        pool.clear();
    }
}
