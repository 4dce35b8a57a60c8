/*
 * Process-tree helpers: detecting Windows conhost processes, and forcibly killing every descendant
 * of a pid, then polling until the descendants are gone. terminateChildProcessTreePid collects the
 * descendant pids first, skipping conhost, destroys each one forcibly, and then checks every 200
 * ms how many still resolve.
 */
package nl.ixvodex.util.process;

import java.util.Optional;
import java.util.stream.Stream;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.LongArrayBuilder;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.ThreadUtils;

final class ProcessUtils {

    private ProcessUtils() {
    }

    /**
     * Full path under %SystemRoot%; null on other platforms, where isConHost returns false before
     * using it.
     */
    static final String CONHOST_EXE = SystemUtils.IS_MS_WINDOWS ?
            String.format("%s\\System32\\conhost.exe", SystemUtils.getenv("SystemRoot")) : null;

    static boolean isConHost(long pid) {
        if (!SystemUtils.IS_MS_WINDOWS)
            return false;
        Optional<ProcessHandle> handle = ProcessHandle.of(pid);
        if (handle.isEmpty())
            return false;
        // Compares the full command line exactly and case-sensitively, whereas the descendant
        // filter compares the command ignoring case.
        return CONHOST_EXE.equals(handle.get().info().commandLine().orElse(null));
    }

    private static long[] getDescendants(long pid) {
        LongArrayBuilder builder = Clasz.longs.newArrayBuilder();
        Optional<ProcessHandle> parent = ProcessHandle.of(pid);
        if (parent.isPresent()) {
            try (Stream<ProcessHandle> stream = parent.get().descendants()) {
                stream.forEach(handle -> {
                    if (SystemUtils.IS_MS_WINDOWS && handle.info().command().orElse("<none>").equalsIgnoreCase(CONHOST_EXE))
                        return;  // skip conhost.exe processes
                    builder.add(handle.pid());
                });
            }
        }
        return builder.build();
    }

    private static int countAlive(long[] pids) {
        int count = 0;
        for (long pid : pids) {
            Optional<ProcessHandle> handle = ProcessHandle.of(pid);
            // A pid counts as alive while ProcessHandle.of still resolves it.
            if (!handle.isEmpty())
                count++;
        }
        return count;
    }

    /**
     * Forcibly terminates all descendants of the process with the given pid and waits until they are gone.
     */
    static void terminateChildProcessTreePid(long pid) {
        long[] childPids = getDescendants(pid);
        for (long childPid : childPids) {
            Optional<ProcessHandle> handle = ProcessHandle.of(childPid);
            if (handle.isEmpty())
                continue;
            handle.get().destroyForcibly();
        }
        // Allows 10 checks per child; for example, 3 children give at most 30 checks of 200 ms,
        // about 6 seconds, before giving up.
        for (int i = 0, n = 10 * childPids.length; i < n; i++) {
            if (countAlive(childPids) == 0)
                break;  // all dead
            ThreadUtils.sleep(200L);
        }
    }
}
