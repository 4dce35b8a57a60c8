/*
 * Runs a class's static main method inside the current JVM, presented as a Process. The main class
 * is loaded through a given class loader, which is also set as the thread's context class loader.
 * exec starts it on a thread taken from a static pool of ReusableThreads and returns at once.
 * execAndWait runs it on the caller's thread. The running thread writes alive, exitCode and
 * exception, which callers read through isAlive, exitValue and getException. destroy returns a
 * finished, reusable thread to the pool, or disposes of one that is still running.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>The class provides a virtual process that simulates running an external process. This is done by executing a java
 * main method within the current application in a different thread.</p><p> Redirecting output (StdOut, StdErr) is not
 * supported.</p>
 */
public final class JavaProcess extends Process {
    private static final Logger log = LogManager.getLogger();
    /**
     * Idle threads shared by all instances; every read and write of the list here is synchronized
     * on it.
     */
    private static final List<ReusableThread> threads = new ArrayList<>();

    /**
     * Holds main's failure converted to an Exception; it stays null after success or while main is
     * running.
     */
    private Exception exception = null;
    private volatile ReusableThread thread = null;
    private volatile boolean alive = true;
    /**
     * Starts at 1 and becomes 0 only when main returns normally, so a failed process reports 1.
     */
    private volatile int exitCode = 1;

    public static JavaProcess exec(File binDir, String mainClassName, String[] args, int threadPriority) throws IOException, ClassNotFoundException, NoSuchMethodException {
        // The class loader reads from binDir and has this class's loader as its parent.
        final BinDirClassLoader classLoader = BinDirClassLoader.get(binDir, null, JavaProcess.class.getClassLoader());
        JavaProcess javaProcess = JavaProcess.exec(classLoader, mainClassName, args, threadPriority);
        if (log.isDebugEnabled())
            log.debug("Used jar files for java activity: " + TextUtils.join(classLoader.getLoadedJarFiles(), ';'));
        return javaProcess;
    }

    public static JavaProcess exec(ClassLoader classloader, String mainClassName, String[] args, int threadPriority)
            throws ClassNotFoundException, NoSuchMethodException {
        final Class mainClass = ClassUtils.loadClass(classloader, mainClassName);
        final Method method = ClassUtils.getMainMethod(mainClass);
        return exec(classloader, method, args, threadPriority);
    }

    public static JavaProcess exec(ClassLoader classloader, Method method, String[] args, int threadPriority) {
        final JavaProcess process = new JavaProcess();
        process.start(classloader, method, args, threadPriority);
        return process;
    }

    public static JavaProcess execAndWait(ClassLoader classloader, String mainClassName, String[] args)
            throws ClassNotFoundException, NoSuchMethodException {
        final Class mainClass = ClassUtils.loadClass(classloader, mainClassName);
        final Method method = ClassUtils.getMainMethod(mainClass);
        return execAndWait(classloader, method, args);
    }

    /**
     * Runs on the caller's thread, so the thread field stays null; waitFor then returns at once
     * and destroy does nothing.
     */
    public static JavaProcess execAndWait(ClassLoader classloader, Method method, String[] args) {
        final JavaProcess process = new JavaProcess();
        process.startAndWait(classloader, method, args);
        return process;
    }

    private void start(ClassLoader classLoader, Method method, String[] args, int threadPriority) {
        thread = getReusableThread();
        Class targetClass = method.getDeclaringClass();
        thread.setName(targetClass.getName() + "." + method.getName());
        // The pooled thread runs the same body that execAndWait runs on the caller's thread.
        Runnable runnable = () -> startAndWait(classLoader, method, args);
        thread.setPriority(threadPriority);
        thread.start(runnable);
    }

    private void startAndWait(ClassLoader classLoader, Method method, String[] args) {
        Thread innerThread = Thread.currentThread();
        ClassLoader oldClassLoader = innerThread.getContextClassLoader();
        // Code inside main that looks up classes through the context class loader sees
        // classLoader; the finally block at 476 restores the previous loader for the reused or
        // calling thread.
        innerThread.setContextClassLoader(classLoader);
        try {
            try {
                // Wrapping args in an Object[] makes reflection pass the String[] as main's single
                // parameter, instead of spreading it as the argument list.
                method.invoke(null, new Object[]{args});
                exitCode = 0;
            } finally {
                // Make sure that alive has changed, before we set the exception
                alive = false;
            }
        } catch (InvocationTargetException e) {
            ThreadUtils.checkInterrupted();
            Throwable t = e.getTargetException();
            // Interruption is rethrown instead of being stored, so it unwinds the running thread.
            if (t instanceof Interruption) {
                throw (Interruption) t; // Propagate interruptions unchanged.
            } else if (t instanceof NoClassDefFoundError) {
                exception = new ClassNotFoundException(t.getMessage(), t);
            } else if (t instanceof NoSuchMethodError) {
                final NoSuchMethodError error = SystemUtils.decorateNoSuchMethodError((NoSuchMethodError) t, method.getDeclaringClass().getClassLoader());
                exception = new Exception(error.getMessage(), error);
            } else if (t instanceof Exception) {
                exception = (Exception) t;
            } else {
                exception = new Exception(t.getMessage(), t);
            }
        } catch (Exception e) {
            exception = e;
        } catch (NoClassDefFoundError e) {
            if (e.getCause() instanceof ClassNotFoundException) {
                exception = (ClassNotFoundException) e.getCause();
            } else {
                exception = new ClassNotFoundException(e.getMessage(), e);
            }
        } catch (NoSuchMethodError e) {
            final NoSuchMethodError error = SystemUtils.decorateNoSuchMethodError(e, method.getDeclaringClass().getClassLoader());
            exception = new Exception(error.getMessage(), error);
        } catch (ThreadDeath | Interruption e) {
            throw e;
        } catch (Throwable e) {
            exception = new Exception(e.getMessage(), e);
        } finally {
            innerThread.setContextClassLoader(oldClassLoader);
        }
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public OutputStream getOutputStream() {
        return null;
    }

    @Override
    public InputStream getInputStream() {
        return null;
    }

    @Override
    public InputStream getErrorStream() {
        return null;
    }

    @Override
    public int waitFor() throws InterruptedException {
        // Waits with an effectively unbounded timeout, ignores the boolean result and returns
        // exitCode.
        waitFor(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        return exitCode;
    }

    @Override
    public boolean waitFor(long timeout, TimeUnit unit) {
        ReusableThread r = thread;
        // A null thread (execAndWait, or after destroy) counts as finished and returns true
        // immediately.
        return r == null || r.waitFor(Timeout.start(unit.toMillis(timeout)));
    }

    @Override
    public int exitValue() {
        if (alive) throw new IllegalThreadStateException("Process is still running");
        return exitCode;
    }

    @Override
    public void destroy() {
        ReusableThread t = thread;
        if (t == null) return;
        // The field is cleared first, so a second destroy returns early and cannot add the same
        // thread to the pool twice.
        thread = null; // Prevent this thread to be dropped more than once.
        // A thread still running main is disposed of rather than pooled.
        if (alive) {
            t.dispose();
            return;
        }

        // A finished thread that is no longer reusable is simply dropped.
        if (!t.isReusable()) return;

        // At this point t is not used anymore, and still reusable,
        // so it is put back into the pool of reusable threads
        synchronized (threads) {
            t.setName("_JavaProcess pool");
            threads.add(t);
        }
    }

    @Override
    public boolean isAlive() {
        return alive;
    }

    private static ReusableThread getReusableThread() {
        synchronized (threads) {
            if (!threads.isEmpty()) {
                // Takes the most recently returned thread.
                ReusableThread thread = threads.remove(threads.size() - 1);
                thread.setSystem(false); // Make sure thread has normal state
                assert thread.isReusable();
                return thread;
            }
        }

        return new ReusableThread("JavaProcess");
    }

    /**
     * Disposes of only the idle pooled threads; threads still owned by a JavaProcess are not
     * touched.
     */
    public static void releaseReusableThreads() {
        synchronized (threads) {
            for (ReusableThread thread : threads) thread.dispose();
            threads.clear();
        }
    }

    static int getThreadReusableThreadCountForUnitTest() {
        return threads.size();
    }
}
