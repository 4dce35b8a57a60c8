package nl.ixvodex.util.process;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.Timeout;
import nl.ixvodex.util.function.Consumer;

/**
 * Runs a native program and reads its output internally, so the stream getters always return null;
 * the exit code is cached once the process is seen to end.
 */
public class NativeProcess extends Process {
    private Process process;
    private final ProcessOutputStreamToLog4j standardStreamToLog4J;
    private final ProcessOutputStreamToLog4j errorStreamToLog4J;
    private final ProcessHandle processHandle;
    private int exitValue = 0;

    /**
     * Executes the specified program in a separate process with the specified
     * environment and working directory.
     *
     * @param executable the executable
     * @param arguments  the arguments, maybe {@code null}
     * @param envp       array of strings, each element of which has environment
     *                   variable settings in the format <i>name</i>=<i>value</i>, or
     *                   <tt>null</tt> if the subprocess should inherit the environment
     *                   of the current process.
     * @param dir        the working directory of the subprocess, or <tt>null</tt> if
     *                   the subprocess should inherit the working directory of the
     *                   current process.
     * @param logOutput  true if the output and error stream should be written to the log4j log
     * @throws IOException If an I/O error occurs
     */
    public NativeProcess(final File executable, final String[] arguments, final String[] envp,
                         final File dir, final boolean logOutput) throws IOException {
        this(executable, arguments, envp, dir, logOutput, null);
    }

    /**
     * Executes the specified program in a separate process with the specified
     * environment and working directory.
     *
     * @param executable   the executable
     * @param arguments    the arguments, maybe {@code null}
     * @param envp         array of strings, each element of which has environment
     *                     variable settings in the format <i>name</i>=<i>value</i>, or
     *                     <tt>null</tt> if the subprocess should inherit the environment
     *                     of the current process.
     * @param dir          the working directory of the subprocess, or <tt>null</tt> if
     *                     the subprocess should inherit the working directory of the
     *                     current process.
     * @param logOutput    true if the output and error stream should be written to the log4j log
     * @param lineConsumer receives the output lines, or {@code null} to inherit the I/O of the current process
     * @throws IOException If an I/O error occurs
     */
    public NativeProcess(final File executable, final String[] arguments, final String[] envp,
                         final File dir, final boolean logOutput, final Consumer<String, Error> lineConsumer) throws IOException {

        // On Windows, arguments containing a '*' are explicitly wrapped in double quotes
        // so they reach the program as a single argument.

        Arguments.require.notContainsNull(arguments);
        final ProcessBuilder processBuilder = new ProcessBuilder();
        final List<String> command = processBuilder.command();

        command.add(executable.getPath());

        if (arguments != null) for (String argument : arguments)
            if (argument.indexOf('*') != -1 && SystemUtils.IS_MS_WINDOWS)
                command.add("\"" + argument + "\"");
            else
                command.add(argument);

        processBuilder.directory(dir);
        if (lineConsumer == null)
            processBuilder.inheritIO();

        if (envp != null) {
            final Map<String, String> environment = processBuilder.environment();
            for (String var : envp) {
                // Splits at the first '=': "A=b=c" gives name "A" and value "b=c"; an entry
                // without '=' is rejected.
                int index = var.indexOf('=');
                if ((index == -1) || (index == var.length())) throw new IllegalArgumentException("Illegal envp " + var);
                environment.put(var.substring(0, index), var.substring(index + 1));
            }
        }
        try {
            process = processBuilder.start();
        } catch (IOException e) {
            // The file checks run only after a failed start, to report a missing file or missing
            // execute rights; otherwise the original exception is rethrown.
            if (!executable.exists())
                throw new FileNotFoundException(executable + " does not exist");
            if (!executable.canExecute())
                throw new IOException("no execute rights or execute flag missing for " + executable);
            throw e;
        }
        // Kept separately so toHandle still works after the process field is cleared.
        processHandle = process.toHandle();
        standardStreamToLog4J = new ProcessOutputStreamToLog4j(process.getInputStream(), logOutput, lineConsumer);
        errorStreamToLog4J = new ProcessOutputStreamToLog4j(process.getErrorStream(), logOutput, lineConsumer);
    }

    public OutputStream getOutputStream() {
        return null;
    }

    public InputStream getInputStream() {
        return null;
    }

    public InputStream getErrorStream() {
        return null;
    }

    public int waitFor() throws InterruptedException {
        waitFor(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        return exitValue;
    }

    @Override
    public boolean waitFor(final long timeout, final TimeUnit unit) throws InterruptedException {
        // Local copy, because destroy, isAlive or an earlier wait may clear the field.
        Process process = this.process;
        if (process == null) return true;

        long millis = unit.toMillis(timeout);
        if (standardStreamToLog4J != null || errorStreamToLog4J != null) {
            // Waits in slices of at most 10 ms (10,000,000 ns) and reads pending output between
            // slices, so the child is not left blocked writing to a full pipe.
            final Timeout timeLeft = Timeout.start(millis);
            for (; ; ) {
                final long timeLeftNs = timeLeft.getTimeLeftNanos();
                // The timeout elapsed; the process stays tracked and can be waited on again.
                if (timeLeftNs == 0) return false;
                if (process.waitFor(Math.min(10000000L, timeLeftNs), TimeUnit.NANOSECONDS)) break;
                if (standardStreamToLog4J != null) standardStreamToLog4J.readOutput();
                if (errorStreamToLog4J != null) errorStreamToLog4J.readOutput();
            }
        } else if (timeout == Long.MAX_VALUE) {
            process.waitFor();
            exitValue = process.exitValue();
            return true;
        } else if (!process.waitFor(timeout, unit))
            return false;
        // Clearing the field marks the process finished: later waits return true at once, isAlive
        // returns false and exitValue returns the cached code.
        this.process = null;
        ExceptionUtils.close(standardStreamToLog4J);
        ExceptionUtils.close(errorStreamToLog4J);
        ExceptionUtils.close(process.getOutputStream());
        exitValue = process.exitValue();
        return true;
    }

    public boolean isAlive() {
        Process process = this.process;
        if (process == null) return false;

        // Liveness is checked before reading, so once the process is seen dead, the last read
        // takes what it wrote before exiting, before the streams close.
        boolean alive = process.isAlive();
        if (standardStreamToLog4J != null) standardStreamToLog4J.readOutput();
        if (errorStreamToLog4J != null) errorStreamToLog4J.readOutput();
        if (alive) return true;

        this.process = null;
        ExceptionUtils.close(standardStreamToLog4J);
        ExceptionUtils.close(errorStreamToLog4J);
        ExceptionUtils.close(process.getOutputStream());
        exitValue = process.exitValue();
        return false;
    }

    public int exitValue() {
        // isAlive also records the exit code when the process has ended.
        if (isAlive())
            throw new IllegalThreadStateException("Process is still running");
        return exitValue;
    }

    public void destroy() {
        Process process = this.process;
        if (process == null) return;
        // Process.destroy targets only the direct process, so child processes are killed first;
        // failures there are ignored so destroy still runs.
        if (SystemUtils.IS_MS_WINDOWS)
            try {
                WindowsProcessUtils.terminateChildProcessTreePid(WindowsProcessUtils.getProcessId(process)); // Ensure that all child processes are terminated
            } catch (final Exception ex) {
                // ignore
            }
        else if (LinuxProcessUtils.isLinuxWithProcFileSystem())
            try {
                LinuxProcessUtils.killLinuxChildProcesses(LinuxProcessUtils.getProcessId(process));  // Ensure that all child processes are terminated
            } catch (final Exception ignored) {
                // ignore
            }
        process.destroy();

        this.process = null;
        ExceptionUtils.close(standardStreamToLog4J);
        ExceptionUtils.close(errorStreamToLog4J);
        ExceptionUtils.close(process.getOutputStream());
        // Reported as 1 whatever the real exit code, since the process is not waited on.
        exitValue = 1;
    }

    public ProcessHandle toHandle() {
        return processHandle;
    }
}
