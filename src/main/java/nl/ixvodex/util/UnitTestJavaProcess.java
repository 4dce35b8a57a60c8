package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stands in for a child Java process during unit tests. The main class of a java command line
 * (JVM options, main class, program arguments) runs in this JVM, in a thread of its own
 * UnitTestThreadGroup. The group gives it a process id of its own (from 1000000000 upward), its
 * own environment, the system properties of the -D and -cp options and its own shutdown hooks, and
 * SystemUtils.exit ends only this process. The classes come from the test's class path.
 * <p>
 * As with JavaProcess, the standard streams are not redirected: what the program prints goes to
 * the test JVM's own System.out and System.err, and the streams of this process are empty.
 */
public final class UnitTestJavaProcess extends Process {
    private static final Logger log = LogManager.getLogger();
    private static final Map<Long, UnitTestJavaProcess> PROCESSES = new ConcurrentHashMap<>();

    private final File executable;
    private final String[] args;
    private final UnitTestThreadGroup threadGroup;
    private final CompletableFuture<Process> exit = new CompletableFuture<>();
    private final Handle handle = new Handle();
    private ExtendedThread thread = null;
    private volatile int exitCode = 1;

    private UnitTestJavaProcess(File executable, String[] args, String mainClassName) {
        this.executable = executable;
        this.args = args;
        this.threadGroup = new UnitTestThreadGroup(mainClassName, SystemUtils.getenv());
    }

    /**
     * @param writeOutput the program's output goes to the test JVM's own System.out either way
     */
    public static Process exec(boolean writeOutput, File executable, String[] args) throws IOException {
        // JVM options come first; "-cp" and "-classpath" take the next argument as their value.
        int mainClassIndex = 0;
        while (mainClassIndex < args.length && args[mainClassIndex].startsWith("-")) {
            String arg = args[mainClassIndex];
            mainClassIndex += arg.equals("-cp") || arg.equals("-classpath") || arg.equals("--class-path") ? 2 : 1;
        }
        if (mainClassIndex >= args.length)
            throw new IOException("No main class in command line " + executable + ' ' + String.join(" ", args));

        String mainClassName = args[mainClassIndex];
        String[] programArgs = Arrays.copyOfRange(args, mainClassIndex + 1, args.length);
        UnitTestJavaProcess process = new UnitTestJavaProcess(executable, args, mainClassName);
        process.threadGroup.setPropertiesFromCommandLineArgs(Arrays.copyOfRange(args, 0, mainClassIndex));

        Method main;
        try {
            main = ClassUtils.getMainMethod(ClassUtils.loadClass(UnitTestJavaProcess.class.getClassLoader(), mainClassName));
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new IOException("Can not run " + mainClassName + ": " + e.getMessage(), e);
        }

        PROCESSES.put(process.threadGroup.getProcessId(), process);
        process.thread = ThreadUtils.newThread(process.threadGroup, () -> process.run(main, programArgs), mainClassName);
        process.thread.setPriority(Thread.NORM_PRIORITY);
        process.thread.start();
        return process;
    }

    private void run(Method main, String[] programArgs) {
        try {
            main.invoke(null, new Object[]{programArgs});
            exitCode = 0;
        } catch (InvocationTargetException e) {
            // SystemUtils.exit ends a unit test process with an Interruption after recording the
            // exit code.
            Throwable t = e.getTargetException();
            if (!(t instanceof Interruption) || !threadGroup.isExiting()) {
                log.error("Unit test process " + threadGroup.getName() + " failed: " + t.getMessage(), t);
                exitCode = 1;
            }
        } catch (Exception e) {
            log.error("Unit test process " + threadGroup.getName() + " failed: " + e.getMessage(), e);
            exitCode = 1;
        } finally {
            ExceptionUtils.logOnError(threadGroup::invokeShutdownHooks);
            PROCESSES.remove(threadGroup.getProcessId());
            exit.complete(this);
        }
    }

    /**
     * Called by SystemUtils.exit. Within a unit test process, it records the exit code and marks
     * the process as exiting.
     */
    static void exiting(int exitCode) {
        UnitTestThreadGroup current = UnitTestThreadGroup.getCurrent();
        if (current == null) return;
        UnitTestJavaProcess process = PROCESSES.get(current.getProcessId());
        if (process == null || process.threadGroup != current) return;
        process.exitCode = exitCode;
        current.markExiting();
    }

    /**
     * The main thread of the running unit test process with this id, or null.
     */
    public static Thread getThread(long pid) {
        UnitTestJavaProcess process = PROCESSES.get(pid);
        return process == null ? null : process.thread;
    }

    /**
     * Null unless a unit test process with this id is running and started at startTime (epoch
     * millis).
     */
    public static ProcessHandle getProcessHandle(long pid, long startTime) {
        UnitTestJavaProcess process = PROCESSES.get(pid);
        if (process == null || !process.isAlive()) return null;
        if (process.threadGroup.getStartTime() != startTime) return null;
        return process.handle;
    }

    /**
     * Waits at most ten seconds in total for the running unit test processes to end. Processes still
     * running then are stopped, and an exception names them.
     */
    public static void waitForMaxTenSecondsForProcessesToFinish() throws Exception {
        Timeout timeout = Timeout.start(10000);
        StringBuilder stillRunning = new StringBuilder();
        for (UnitTestJavaProcess process : PROCESSES.values()) {
            if (process.waitFor(timeout.getTimeLeftMillis(), TimeUnit.MILLISECONDS)) continue;
            stillRunning.append(' ').append(process.threadGroup.getName());
            process.destroyForcibly();
        }
        if (stillRunning.length() == 0) return;
        throw new Exception("Program error:Process still running" + stillRunning);
    }

    @Override
    public OutputStream getOutputStream() {
        return OutputStream.nullOutputStream();
    }

    @Override
    public InputStream getInputStream() {
        return InputStream.nullInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return InputStream.nullInputStream();
    }

    @Override
    public int waitFor() throws InterruptedException {
        thread.join();
        return exitCode;
    }

    @Override
    public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
        unit.timedJoin(thread, timeout);
        return !thread.isAlive();
    }

    @Override
    public int exitValue() {
        if (thread.isAlive()) throw new IllegalThreadStateException("Process is still running " + threadGroup.getName());
        return exitCode;
    }

    @Override
    public boolean isAlive() {
        return thread.isAlive();
    }

    /**
     * Interrupts the threads of the process.
     */
    @Override
    public void destroy() {
        threadGroup.interrupt();
    }

    /**
     * Stops the threads of the process.
     */
    @Override
    public Process destroyForcibly() {
        Thread[] threads = new Thread[threadGroup.activeCount() + 16];
        int count = threadGroup.enumerate(threads);
        ThreadUtils.stop(Arrays.copyOf(threads, count));
        return this;
    }

    @Override
    public long pid() {
        return threadGroup.getProcessId();
    }

    @Override
    public ProcessHandle toHandle() {
        return handle;
    }

    @Override
    public CompletableFuture<Process> onExit() {
        return exit;
    }

    @Override
    public String toString() {
        return "UnitTestJavaProcess[pid=" + pid() + ", " + threadGroup.getName() + ']';
    }

    private final class Handle implements ProcessHandle {

        @Override
        public long pid() {
            return threadGroup.getProcessId();
        }

        @Override
        public Optional<ProcessHandle> parent() {
            return Optional.of(ProcessHandle.current());
        }

        @Override
        public Stream<ProcessHandle> children() {
            return Stream.empty();
        }

        @Override
        public Stream<ProcessHandle> descendants() {
            return Stream.empty();
        }

        @Override
        public Info info() {
            return new Info() {
                @Override
                public Optional<String> command() {
                    return Optional.of(executable.getPath());
                }

                @Override
                public Optional<String> commandLine() {
                    return Optional.of(executable.getPath() + ' ' + String.join(" ", args));
                }

                @Override
                public Optional<String[]> arguments() {
                    return Optional.of(args.clone());
                }

                @Override
                public Optional<Instant> startInstant() {
                    return Optional.of(Instant.ofEpochMilli(threadGroup.getStartTime()));
                }

                @Override
                public Optional<Duration> totalCpuDuration() {
                    return Optional.empty();
                }

                @Override
                public Optional<String> user() {
                    return Optional.ofNullable(System.getProperty("user.name"));
                }
            };
        }

        @Override
        public CompletableFuture<ProcessHandle> onExit() {
            return exit.thenApply(p -> this);
        }

        @Override
        public boolean supportsNormalTermination() {
            return true;
        }

        @Override
        public boolean destroy() {
            UnitTestJavaProcess.this.destroy();
            return true;
        }

        @Override
        public boolean destroyForcibly() {
            UnitTestJavaProcess.this.destroyForcibly();
            return true;
        }

        @Override
        public boolean isAlive() {
            return UnitTestJavaProcess.this.isAlive();
        }

        @Override
        public int compareTo(ProcessHandle other) {
            return Long.compare(pid(), other.pid());
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ProcessHandle && ((ProcessHandle) obj).pid() == pid();
        }

        @Override
        public int hashCode() {
            return Long.hashCode(pid());
        }

        @Override
        public String toString() {
            return UnitTestJavaProcess.this.toString();
        }
    }
}
