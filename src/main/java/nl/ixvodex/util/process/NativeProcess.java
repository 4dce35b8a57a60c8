/*
 * Starts an executable through ProcessBuilder and hands its standard and error output to two
 * ProcessOutputStreamToLog4j readers, which log lines and/or pass them to an optional consumer.
 * The stream getters return null, so output is read only when waitFor or isAlive polls the
 * readers. When waitFor, isAlive or destroy sees that the process has ended, it closes both
 * readers and the process's input stream, sets the process field to null and stores the exit
 * value. That null field is the shared "done" marker that every later call checks first. exitValue
 * goes through isAlive, so calling it also drains pending output.
 */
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
 * Wraps a java.lang.Process and reads its standard and error output while waiting for it.
 */
public final class NativeProcess extends Process {

    /**
     * Non-null until the end of the process has been observed; cleared by waitFor, isAlive or
     * destroy, which store exitValue at the same time.
     */
    private Process process;
    private final ProcessOutputStreamToLog4j standardStreamToLog4J;
    private final ProcessOutputStreamToLog4j errorStreamToLog4J;
    private final ProcessHandle processHandle;
    /**
     * Stays 0 until the process is seen to end; destroy sets it to 1 instead of the operating
     * system's code.
     */
    private int exitValue = 0;

    public NativeProcess(File executable, String[] commandArgs,
                         String[] environment, File workingDirectory, boolean logOutput)
            throws IOException {
        this(executable, commandArgs, environment, workingDirectory, logOutput, null);
    }

    public NativeProcess(File executable, String[] commandArgs,
                         String[] environment, File workingDirectory, boolean logOutput,
                         Consumer<String, Error> consoleOutputConsumer) throws IOException {
        Arguments.require.notContainsNull(commandArgs);

        ProcessBuilder processBuilder = new ProcessBuilder();
        List<String> command = processBuilder.command();
        // The executable path is the first element of the command list, and the arguments follow
        // in order.
        command.add(executable.getPath());
        if (commandArgs != null) {
            for (String commandArg : commandArgs) {
                // add with quotes in case of asterisk on ms-dos
                if (commandArg.indexOf('*') != -1 && SystemUtils.IS_MS_WINDOWS) {
                    // For example, on Windows the argument *.txt is passed as "*.txt", including
                    // the quote characters.
                    command.add("\"" + commandArg + "\"");
                } else // unquoted
                    command.add(commandArg);
            }
        }
        processBuilder.directory(workingDirectory);
        // ProcessBuilder's map starts as a copy of this JVM's environment, so these entries are
        // added to it or override it rather than replacing it.
        if (environment != null) {
            Map<String, String> environment0 = processBuilder.environment();
            for (String env : environment) {
                // Splits at the first '=', so "A=b=c" gives key A and value "b=c"; an entry
                // without '=' is rejected.
                final int i = env.indexOf('=');
                if (i == -1 || i == env.length())
                    throw new IllegalArgumentException("Illegal envp " + env);
                String key = env.substring(0, i);
                String value = env.substring(i + 1);
                environment0.put(key, value);
            }
        }

        // start process and supply some info in case of problems
        try {
            process = processBuilder.start();
        } catch (IOException e) {
            // The checks only run after start has failed, turning it into a clearer message for a
            // missing file or missing execute rights; otherwise the original exception is
            // rethrown.
            if (!executable.exists())
                throw new FileNotFoundException(executable + " does not exist");
            if (!executable.canExecute())
                throw new IOException(
                        "no execute rights or execute flag missing for " + executable);
            throw e;
        }

        // Captured once so that toHandle keeps working after the process field is cleared.
        processHandle = process.toHandle();
        // Both readers take ownership of the process's output streams here and are closed when the
        // end of the process is observed.
        standardStreamToLog4J = new ProcessOutputStreamToLog4j(process.getInputStream(), logOutput,
                consoleOutputConsumer);
        errorStreamToLog4J = new ProcessOutputStreamToLog4j(process.getErrorStream(), logOutput,
                consoleOutputConsumer);
    }

    @Override
    public OutputStream getOutputStream() {
        // Returns null because the process's streams are owned by the readers and closed by this
        // wrapper.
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
        // Long.MAX_VALUE milliseconds acts as an unbounded wait, after which the stored exit value
        // is returned.
        waitFor(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        return exitValue;
    }

    @Override
    public boolean waitFor(final long timeout, final TimeUnit unit) throws InterruptedException {
        final Process process0 = process;
        // Once the end has been recorded, repeated calls return true at once without touching the
        // closed streams.
        if (process0 == null)
            return true; // we already did this earlier

        long timeoutMs = unit.toMillis(timeout);
        if (standardStreamToLog4J != null || errorStreamToLog4J != null) {
            // must periodically read and flush the streams to
            // prevent the streams from being blocking
            final Timeout t = Timeout.start(timeoutMs);
            while (true) {
                // A timeout returns false with the readers still open, so a later waitFor or
                // isAlive can continue draining.
                final long nanosLeft = t.getTimeLeftNanos();
                if (nanosLeft == 0)
                    return false;
                // Each round waits at most 10 ms (10_000_000 ns) and then empties both pipes, so a
                // child that writes more than a pipe holds cannot block on a full pipe while we
                // wait.
                if (process0.waitFor(
                        Math.min(10_000_000L, nanosLeft), TimeUnit.NANOSECONDS))
                    break; // done

                // read process streams
                if (standardStreamToLog4J != null)
                    standardStreamToLog4J.readOutput();
                if (errorStreamToLog4J != null)
                    errorStreamToLog4J.readOutput();
            }
        } else {
            // use native method
            if (timeout == Long.MAX_VALUE) {
                process0.waitFor();
                exitValue = process0.exitValue();
                return true;
            }
            final boolean ok = process0.waitFor(timeout, unit);
            if (!ok)
                return false;
        }
        // flush and close log threads
        process = null; // indicate we are done
        // Closing a reader reads the remaining bytes and also emits a last line that has no
        // trailing newline.
        ExceptionUtils.close(standardStreamToLog4J);
        ExceptionUtils.close(errorStreamToLog4J);
        // The child's standard input is closed too, since the null getter gives callers no other
        // way to close it.
        ExceptionUtils.close(process0.getOutputStream());
        exitValue = process0.exitValue();
        return true;
    }

    @Override
    public boolean isAlive() {
        Process process0 = process;
        if (process0 == null)
            return false;

        // Alive is sampled before draining, so output written just before exit is still read here,
        // and the rest is flushed by the close calls below.
        boolean alive = process0.isAlive();
        if (standardStreamToLog4J != null)
            standardStreamToLog4J.readOutput();
        if (errorStreamToLog4J != null)
            errorStreamToLog4J.readOutput();
        if (alive)
            return true;
        ExceptionUtils.close(standardStreamToLog4J);
        ExceptionUtils.close(errorStreamToLog4J);
        ExceptionUtils.close(process0.getOutputStream());
        process = null;
        exitValue = process0.exitValue();
        return false;
    }

    @Override
    public int exitValue() {
        // A running process throws as the Process contract requires; the isAlive call also records
        // the exit value when the process has just ended.
        if (isAlive())
            throw new IllegalThreadStateException("Process is still running");
        return exitValue;
    }

    @Override
    public void destroy() {
        final Process process0 = process;
        if (process0 == null)
            return; // we already did this earlier

        // Descendants are killed first because getDescendants resolves the pid through
        // ProcessHandle.of, which finds nothing once this process is gone, so the tree would be
        // missed.
        ProcessUtils.terminateChildProcessTreePid(process0.pid());
        process0.destroy();

        ExceptionUtils.close(standardStreamToLog4J);
        ExceptionUtils.close(errorStreamToLog4J);
        ExceptionUtils.close(process0.getOutputStream());
        process = null;
        // The real exit code is not collected after destroy; 1 is reported instead.
        exitValue = 1;
    }

    @Override
    public ProcessHandle toHandle() {
        // Returns the handle captured at construction, which remains valid after the process field
        // is cleared.
        return processHandle;
    }
}
