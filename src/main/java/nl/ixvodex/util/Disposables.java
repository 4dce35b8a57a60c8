/*
 * Collects resources of several kinds and releases them together, wrapping closeables, runnables
 * and callbacks as Disposable entries. startDisposing fixes the collected set into an array once;
 * dispose then calls dispose on each entry, each through ExceptionUtils.logOnError.
 */
package nl.ixvodex.util;

import java.io.Closeable;

import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Runnable;

public final class Disposables implements Disposable {
    private final ArrayBuilder<Disposable> arrayBuilder = Disposable.clasz.newArrayBuilder();
    private Disposable[] disposables = null;
    private volatile boolean disposed = false;

    public <T extends Disposable> T add(T disposable) {
        arrayBuilder.add(disposable);
        return disposable;
    }

    public <T extends Closeable> T addCloseable(T closeable) {
        arrayBuilder.add((Disposable) () -> ExceptionUtils.close(closeable));
        return closeable;
    }

    public void addRunnable(Runnable<Exception> runnable) {
        arrayBuilder.add((Disposable) () -> ExceptionUtils.logOnError(runnable));
    }

    public <T> T add(T data, Consumer<T, Exception> onDispose) {
        arrayBuilder.add((Disposable) () -> ExceptionUtils.logOnError(() -> onDispose.accept(data)));
        return data;
    }

    @Override
    public void startDisposing() {
        if (disposables != null) return;
        disposables = arrayBuilder.build();
        ObjectArrayUtils.forEach(disposables, d -> ExceptionUtils.logOnError(d::startDisposing));
    }

    @Override
    public void dispose() {
        // The check and set happen under the lock so only the first dispose call goes on;
        // isDisposed reads the volatile flag without locking.
        synchronized (this) {
            if (disposed) return;
            disposed = true;
        }
        // Covers callers that skip startDisposing, so every entry still gets startDisposing before
        // dispose.
        if (disposables == null)
            startDisposing();
        ObjectArrayUtils.forEach(disposables, d -> ExceptionUtils.logOnError(d::dispose));
    }

    public boolean isDisposed() {
        return disposed;
    }
}
