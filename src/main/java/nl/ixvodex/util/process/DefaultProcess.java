/*
 * Starts an external executable with stderr merged into stdout, and tracks when it finishes by
 * polling. While polling it drains the output into a fixed 1000-byte buffer and can log it line by
 * line at debug level. waitFor repeatedly calls isStillActive, which drains pending output through
 * readOutput and flushLines before it checks whether the process has exited. The fields pos,
 * available and readPos describe the unlogged bytes in the buffer and are shared by the reading
 * and flushing methods.
 */
package nl.ixvodex.util.process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.ObjectArrayUtils;

import org.apache.log4j.Logger;

public class DefaultProcess extends NativeProcess {
    private static final Logger log = Logger.getLogger(DefaultProcess.class);

    private final Process javaProcess;
    private final InputStream inputStream;
    private final byte[] buffer = new byte[1000];
    private final boolean logOutput;
    /**
     * pos is where the unlogged bytes start, available counts them, and readPos is where the next
     * read writes; between reads pos + available equals readPos.
     */
    private int pos = 0;
    private int readPos = 0;
    private int available = 0;

    public DefaultProcess(File exe, String[] args, String[] envp, File workDir, boolean logOutput) throws IOException {
        this.logOutput = logOutput;
        String[] cmdArray;
        if (args == null || args.length == 0)
            cmdArray = new String[]{exe.getPath()};
        else {
            cmdArray = new String[1 + args.length];
            cmdArray[0] = exe.getPath();
            ObjectArrayUtils.arraycopy(args, 0, cmdArray, 1, args.length);
        }

        ProcessBuilder processBuilder = new ProcessBuilder(cmdArray);
        processBuilder.directory(workDir);
        // Merging the error stream means readOutput only has to drain one stream.
        processBuilder.redirectErrorStream(true);

        if (envp != null) {
            // Replace the default environment with the given environment
            Map<String, String> env = processBuilder.environment();
            // An empty envp array leaves the child with an empty environment.
            env.clear();
            for (String s : envp) {
                int pos = s.indexOf('=');
                if (pos == -1 || pos == s.length())
                    throw new IllegalArgumentException("Illegal envp " + s);
                // Splits at the first '=', so "A=b=c" gives key "A" and value "b=c".
                env.put(s.substring(0, pos), s.substring(pos + 1));
            }
        }
        this.javaProcess = processBuilder.start();
        this.inputStream = javaProcess.getInputStream();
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
        return waitFor(Long.MAX_VALUE);
    }

    public int waitFor(long millis) throws InterruptedException {
        long time = System.currentTimeMillis();
        try {
            long sleepTime = 10;
            while (isStillActive()) {
                Thread.sleep(sleepTime);
                long duration = System.currentTimeMillis() - time;
                // A timeout is reported as InterruptedException; with millis = 500, the loop
                // throws once about 500 ms have passed since entry.
                if (duration >= millis) {
                    throw new InterruptedException();
                } else if (inputStream.available() > 0) {
                    sleepTime = 10;
                } else if (duration > 10000) {
                    // Polling slows to once a second after 10 seconds without pending output, and
                    // drops back to 10 ms when output appears.
                    sleepTime = 1000;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return exitValue();
    }

    public boolean isStillActive() {
        boolean outputFound = readOutput();
        // Pending output counts as activity, so the process is reported finished only after its
        // output is drained.
        if (outputFound) return true;
        try {
            // exitValue throws IllegalThreadStateException while the process is still running.
            javaProcess.exitValue();
            // Logs any trailing text that had no newline.
            flushAll();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    private boolean readOutput() {
        try {
            boolean res = false;
            while (true) {
                int available = inputStream.available();
                if (available == 0) {
                    return res;
                }
                res = true;
                // The write position has reached the end of the buffer, so space must be made
                // before reading.
                if (readPos == buffer.length) {
                    // Make space
                    if (pos == 0) {
                        // Buffer full, overflow, log content untill now
                        flushAll();
                        readPos = 0;
                    } else {
                        // new log must start at pos = 0
                        ByteArrayUtils.arraycopy(buffer, pos, buffer, 0, this.available);
                        readPos -= pos;
                        pos = 0;
                    }
                }
                // Caps the read at the free space left after readPos.
                available = Math.min(available, buffer.length - readPos);
                int n = inputStream.read(buffer, readPos, available);
                assert n <= available;
                available = n;
                this.available += available;
                // Runs before readPos advances, because flushLines scans from the old readPos.
                flushLines();
                readPos += available;
                if (this.available > 0) {
                    continue;
                }
                // Every byte has been consumed, so the next read starts at the front of the
                // buffer.
                readPos = 0;
                pos = 0;
            }
        } catch (IOException e) {
            return false;
        }
    }

    private void flushAll() {
        if (logOutput && log.isDebugEnabled() && available > 0) {
            log.debug(new String(buffer, pos, available));
        }
        readPos = 0;
        available = 0;
        pos = 0;
    }

    private void flushLines() {
        if (logOutput && log.isDebugEnabled()) {
            // Scans only the bytes just read, since earlier bytes were already found to contain no
            // newline.
            int eol = ByteArrayUtils.indexOf(buffer, readPos, pos + available - readPos, (byte) '\n');
            if (eol == -1) {
                // No end of line.
                return;
            }
            do {
                int length = eol - pos;
                log.debug(new String(buffer, pos, length));
                // For "ab\ncd" with pos 0 and available 5, eol is 2, "ab" is logged, available
                // becomes 2 and pos becomes 3.
                available -= length;
                available -= 1; // Decrease for the newline character
                pos = eol + 1;
                eol = ByteArrayUtils.indexOf(buffer, pos, available, (byte) '\n');
            } while (eol != -1);
        } else {
            // With logging off, all bytes are marked consumed without being inspected.
            pos += available;
            available = 0;
        }
    }

    public int exitValue() {
        return javaProcess.exitValue();
    }

    public void destroy() {
        javaProcess.destroy();
    }
}
