/*
 * Finds and terminates the descendants of a process on Linux by reading /proc.
 * collectParentProcessMapAndRunningProcessMap parses each numeric /proc entry's stat and status
 * files into pid-to-parent and pid-to-name maps. getChildProcesses keeps the pids whose parent
 * chain, walked by isChild, reaches the given pid, and killLinuxChildProcesses sends each of them
 * SIGTERM through the external kill command. LINUX_WITH_PROC_FILESYSTEM is fixed when the class
 * loads; killLinuxChildProcesses, getCurrentProcessId, getProcessId and both
 * terminateJreChildProcessTree methods throw UnsupportedOperationException when it is false.
 */
package nl.ixvodex.util.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.Timeout;

public final class LinuxProcessUtils {


    /**
     * Used with matches(), so the whole name must be digits; entries such as self or sys are
     * excluded even though they are directories.
     */
    private static final Pattern PROC_DIR_PATTERN = Pattern.compile("([\\d]*)");
    /**
     * Group 1 captures only word characters after Name:, so a status name like kworker/0:1 yields
     * kworker.
     */
    private static final Pattern STATUS_NAME_MATCHER = Pattern.compile("Name:\\s+(\\w+)",
            Pattern.MULTILINE);
    private static final FilenameFilter PROCESS_DIRECTORY_FILTER = (dir, name) ->
            new File(dir, name).isDirectory() && PROC_DIR_PATTERN.matcher(name).matches();

    /**
     * The && short-circuits, so /proc is listed only on Linux; a null listing means /proc is
     * absent or unreadable.
     */
    private static final boolean LINUX_WITH_PROC_FILESYSTEM =
            SystemUtils.IS_LINUX && getProcFSProcessIds() != null;

    private LinuxProcessUtils() {
       //no instances  
    }

    public static boolean isLinuxWithProcFileSystem() {
        return LINUX_WITH_PROC_FILESYSTEM;
    }

    /**
     * File.list returns null when /proc is not a listable directory; callers treat that as no
     * procfs.
     */
    private static String[] getProcFSProcessIds() {
        final File proc = new File("/proc");
        return proc.list(PROCESS_DIRECTORY_FILTER);
    }

    /**
     * Reads the whole file as text in 1024-char chunks until read returns -1 at end of stream;
     * try-with-resources closes the reader on both success and failure.
     */
    private static String readPidFile(final Integer pid, final String fileName) throws IOException {
        final File pidStatFile = new File("/proc/" + pid + "/" + fileName);
        try (StringWriter sw = new StringWriter();
                        BufferedReader br =
                                new BufferedReader((new InputStreamReader(FileUtils.newInputStream(pidStatFile))))) {
            final char[] buffer = new char[1024];
            int read;
            while ((read = br.read(buffer)) > 0) {
                sw.write(buffer, 0, read);
            }

            return sw.toString();
        }
    }

    private static String getFirstMatch(final Pattern namePattern, final String content) {
        final Matcher matcher = namePattern.matcher(content);
        final boolean isMatch = matcher.find();
        return isMatch ? matcher.group(1) : null;
    }

    /**
     * Fills both maps, keyed by pid: parent pid and process name. If /proc can't be listed, both
     * maps are left as they are. If reading either file for a pid throws, that pid is skipped.
     */
    static void collectParentProcessMapAndRunningProcessMap(final Map<Integer, Integer> parentProcessMap,
                                                            final Map<Integer, String> runningProcessMap)
                    throws IOException {

        final String[] pids = getProcFSProcessIds();
        if (pids == null) {
            return;
        }

        for (final String pidStr : pids) {
            // Cannot meet non-digit text, because the directory filter admitted only all-digit
            // names.
            final Integer pid = Integer.parseInt(pidStr);

            final String pidStat;
            final String status;
            try {
                // Both reads sit in one try, so a pid enters neither map unless both files were
                // read.
                pidStat = readPidFile(pid, "stat");
                status = readPidFile(pid, "status");
            } catch (final IOException ignored) {
                // The process exited after /proc was listed.
                continue;
            }


            // Make sure we are on a rational shape of procfs stats file
                            /*
                            Here a *complete* command line
                            40678 (bash) R 40678 40678 40678 34843 40678
                                   4210688 2685 997 4 5 0 3 3 0 20 0 1 0
                                   64801168 4927488 173 18446744073709551615 94282376269824
                                   94282377807568 140724936508240 0 0 0 0 0 0 0 0 0 0 17 1
                                   0 0 4 0 0 94282379908808 94282379983608 94282406510592
                                   140724936512338 140724936512351 140724936512351
                                   140724936515136 0
                             */
            final int firstBracketPos = pidStat.indexOf('(');
            // The last ')' is used because the command name inside the parentheses may itself
            // contain ')' or spaces.
            final int lastBracketPos = pidStat.lastIndexOf(')');
            // For "40678 (bash) R 40678 ...", firstBracketPos is 6 and lastBracketPos is 11; a '('
            // at index 0 or 1 leaves no room for a pid and a space, and a ')' in the last two
            // characters leaves no room for the space and the fields after it.
            if(firstBracketPos <= 1 || lastBracketPos < 0 || lastBracketPos > pidStat.length()-2) {
                continue;
            }

            //note: start at lastBracketPos + 2 because of the space between postfix of command and next field.
            final String[] filteredPidStats = pidStat.substring(lastBracketPos + 2).split(" ");
            // Short or malformed stat lines are skipped; only index 1 is read below.
            if(filteredPidStats.length < 13) {
                continue;
            }


            // The name comes from status rather than from the parenthesised stat field.
            final String processName = getFirstMatch(STATUS_NAME_MATCHER, status);
            if (processName == null) {
                continue;
            }

            final Integer parentPid = Integer.parseInt(filteredPidStats[1]);

            // Both maps are written together, so each holds the same set of pids.
            parentProcessMap.put(pid, parentPid);
            runningProcessMap.put(pid, processName);



        }
    }

    /**
     * Walks upward from processId's parent and returns true if parentProcessId is any ancestor, so
     * grandchildren count too. With {300→200, 200→100, 100→1, 1→0}, isChild(map, 300, 100) checks
     * 200, then finds 100 and returns true. The walk stops at pid 0, at a pid already seen (a
     * cycle in a snapshot read file by file), or at a pid missing from the map.
     */
    private static boolean isChild(final Map<Integer, Integer> parentProcessMap, int processId,
            int parentProcessId) {
        final Set<Integer> lastSeenPids = new HashSet<>();
        Integer parentPid = parentProcessMap.get(processId);
        while (parentPid != null) {
            if (parentProcessId == parentPid) {
                return true;
            } else if (parentPid == 0) {
                return false;
            } else if (lastSeenPids.contains(parentPid)) {
                return false;
            }
            lastSeenPids.add(parentPid);

            parentPid = parentProcessMap.get(parentPid);
        }
        return false;
    }

    /**
     * Returns pid to name for every descendant of parentProcessId found in one fresh /proc scan;
     * an empty map means none were found.
     */
    static Map<Integer, String> getChildProcesses(final int parentProcessId) throws IOException {
        final Map<Integer, String> result = new HashMap<>(10);
        final Map<Integer, Integer> parentProcessMap = new HashMap<>(10);
        final Map<Integer, String> runningProcessMap = new HashMap<>(10);

        collectParentProcessMapAndRunningProcessMap(parentProcessMap, runningProcessMap);

        for (final Map.Entry<Integer, String> entry : runningProcessMap.entrySet()) {
            if (!isChild(parentProcessMap, entry.getKey(), parentProcessId)) {
                continue;
            }

            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * The static initializer looks up destroyProcess on java.lang.UNIXProcess by reflection; any
     * exception, such as the class being absent, leaves DESTROY_PROCESS null.
     */
    private static final class ProcessKiller {

        private static Method DESTROY_PROCESS = null;

        static {
            try {
                DESTROY_PROCESS =
                                Class.forName("java.lang.UNIXProcess").getDeclaredMethod("destroyProcess", int.class);
                DESTROY_PROCESS.setAccessible(true);
            } catch (final Exception ignored) {
            }
        }


    }

    /**
     * Runs the external kill command with SIGTERM. If ThreadUtils.waitFor reports false within
     * TimeUnit.SECOND_MILLIS and the kill command is still alive, only that kill command is
     * destroyed, not the target. Every exception is swallowed.
     */
    private static void killLinuxProcess(final Integer pidToKill) {
        try {
            final Process kill = Runtime.getRuntime().exec("kill -SIGTERM " + pidToKill);
            if (!ThreadUtils.waitFor(kill, Timeout.start(TimeUnit.SECOND_MILLIS)) && kill.isAlive()) {
                kill.destroyForcibly();
            }
        } catch (final Exception ignored) {
        }
    }

    public static void killLinuxChildProcesses(final int pid) {
        if (!LINUX_WITH_PROC_FILESYSTEM) {
            throw new UnsupportedOperationException("This method is only available on Linux with the " +
                    "/proc filesystem");
        }

        // The JVM's own pid is excluded below, because it can itself descend from pid, for example
        // when pid is the JVM's parent.
        final int javaPid = (int) SystemUtils.getCurrentProcessHandle().pid();
        // A pid of 0 or 1 would select nearly every process, so the call does nothing.
        if (pid <= 1) {
            return;
        }
        try {
            final Map<Integer, String> alivePidMapper = getChildProcesses(pid);
            // Processes are signalled in HashMap order, not tree order.
            for (final Map.Entry<Integer, String> entry : alivePidMapper.entrySet()) {
                final Integer pidToKill = entry.getKey();

                // Do not kill pid 1 OR java pid.
                if (pidToKill > 1 && pidToKill != javaPid) {
                    killLinuxProcess(pidToKill);
                }
            }
        } catch (final IOException ignored) {
        }
    }

    static int getCurrentProcessId() throws IOException {
        if (!LINUX_WITH_PROC_FILESYSTEM) {
            throw new UnsupportedOperationException("This method is only available on Linux with the " +
                    "/proc filesystem");
        }

        // /proc/self is a link to the calling process's directory; resolving it gives a name made
        // of that pid's digits.
        final File process = new File("/proc/self");
        final String name = process.getCanonicalFile().getName();
        return Integer.parseInt(name);
    }

    public static int getProcessId(final Process process) throws Exception {
        if (!LINUX_WITH_PROC_FILESYSTEM) {
            throw new UnsupportedOperationException("This method is only available on Linux with the " +
                    "/proc filesystem");
        }

        return (int)process.pid();
    }

    /**
     * Signals every descendant of this JVM; an IOException while resolving /proc/self ends the
     * call silently.
     */
    public static void terminateJreChildProcessTree() {
        if (!LINUX_WITH_PROC_FILESYSTEM) {
            throw new UnsupportedOperationException("This method is only available on Linux with the " +
                    "/proc filesystem");
        }
        try {
            terminateJreChildProcessTree(getCurrentProcessId());
        } catch (final IOException ignored) {
        }
    }

    public static void terminateJreChildProcessTree(final int pid) {
        if (!LINUX_WITH_PROC_FILESYSTEM) {
            throw new UnsupportedOperationException("This method is only available on Linux with the " +
                    "/proc filesystem");
        }
        killLinuxChildProcesses(pid);
    }

    /**
     * Returns the file-system modification time of /proc/<pid>/stat in epoch milliseconds, not a
     * value parsed from the file; File.lastModified gives 0 for a missing pid. This method does
     * not check LINUX_WITH_PROC_FILESYSTEM.
     */
    public static long getProcessStartTime(final int pid) {
        return new File("/proc/" + Integer.toString(pid) + "/stat").lastModified();
    }

}
