/*
 * Enumerates Windows processes through Kernel32 and terminates every descendant of a given
 * process. A Toolhelp snapshot fills a parent-id map and a name map. getChildProcesses walks each
 * process's parent chain with isChild and drops any process created before the parent.
 * terminateChildProcessTreePid then opens and terminates each match, and waits on all their
 * handles before closing them. killProcess acts on a single process id without walking the tree.
 */
package nl.ixvodex.util.process;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinNT;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Kernel32Lib;
import nl.ixvodex.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class WindowsProcessUtils {

    private WindowsProcessUtils() { }
    private static final Logger log = LogManager.getLogger();
    private static final int PROCESS_TERMINATE = 0x0001;
    private static final int PROCESS_QUERY_INFORMATION = 0x0400;
    private static final int TH32CS_SNAPPROCESS = 0x02;
    private Pointer handle;

    @Override
    protected void finalize() throws Throwable {
        closeHandle();
    }

    private void closeHandle() {
        if (handle == null) {
            return;
        }

        Kernel32Lib.CloseHandle(handle);
        // Clearing the field keeps a repeated call from closing the same handle twice.
        handle = null;
    }

    public static void collectParentProcessMapAndRunningProcessMap(Map<Integer, Integer> parentMap, Map<Integer, String> processNameMap) throws IllegalAccessException {
        Pointer snapshot = Kernel32Lib.CreateToolhelp32Snapshot(TH32CS_SNAPPROCESS, 0);
        if (snapshot == null) {
            throw new IllegalAccessException("Failed to make a process snaphot");
        }
        try {
            int[] pe = new int[400];
            // The first entry must hold the buffer's size in bytes before Process32First is
            // called; 400 ints give 1600.
            pe[0] = pe.length * 4;
            boolean res = Kernel32Lib.Process32First(snapshot, pe) != 0;

            byte[] pEXE_FILENAME = new byte[400];
            int cnt = 0;
            // Caps the walk so a snapshot that keeps returning entries cannot loop forever.
            int maxCnt = 15000;//Safe guard
            while (cnt < maxCnt && res) {
                // The code reads index 2 as the process id, index 8 as its parent id, and the
                // executable name from index 11 onward.
                Integer processId = pe[2];
                parentMap.put(processId, pe[8]);

                // Copies 100 ints (400 bytes) little-endian into the byte buffer so the name can
                // be read as bytes.
                BinaryUtils.copy(pe, 11, 100, pEXE_FILENAME, 0, 100 * 4, ByteOrder.LITTLE_ENDIAN);
                // The name ends at the first zero byte.
                int end = ByteArrayUtils.indexOf(pEXE_FILENAME, (byte) 0);
                processNameMap.put(processId, new String(pEXE_FILENAME, 0, end));

                res = Kernel32Lib.Process32Next(snapshot, pe) != 0;
                cnt++;
            }
            // res still being true here means the loop stopped at maxCnt rather than at the last
            // process.
            if (res) {
                log.warn("Snapshot of native processes was terminated by safeguard, current snapshot, " + processNameMap.size() + ", " + parentMap.size());
            }
        } finally {
            Kernel32Lib.CloseHandle(snapshot);
        }
    }

    public static Map<Integer, String> getChildProcesses(int parentProcessId) throws IllegalAccessException {
        // Start times guard against reused ids: a process created before the parent cannot be its
        // child, even if its recorded parent id matches. The name passed here is only used in the
        // error message.
        long time = getProcessStartTime(parentProcessId, "java.exe");
        Map<Integer, String> result = new HashMap<Integer, String>(10);
        Map<Integer, Integer> parentMap = new HashMap<Integer, Integer>(10);
        Map<Integer, String> processtNamesMap = new HashMap<Integer, String>(10);
        collectParentProcessMapAndRunningProcessMap(parentMap, processtNamesMap);

        for (Map.Entry<Integer, String> e : processtNamesMap.entrySet()) {
            // Processes that cannot be opened report Long.MIN_VALUE and are skipped. If the parent
            // itself cannot be opened, time is Long.MIN_VALUE and nothing is skipped.
            if (getProcessStartTime(e.getKey(), e.getValue()) < time) {
                continue;
            }
            boolean isChild = isChild(parentMap, e.getKey(), parentProcessId);
            if (isChild) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    public static int getProcessId(Process proc) {
        if (proc == null) {
            // Returning 0 makes terminateChildProcessTreePid treat a null process as having
            // nothing to terminate.
            return 0;
        } else {
            return (int) proc.pid();
        }
    }

    /**
     * Follows parent links upward, so grandchildren and deeper descendants also match. For
     * example, with {5→3, 3→1, 1→0}, isChild(5, 1) visits 3 and then 1 and returns true. With the
     * cycle {7→8, 8→7} and parent 9, it visits 8 and 7, meets 8 again, and returns false.
     */
    private static boolean isChild(Map<Integer, Integer> minWsh, int child, int parent) {
        HashSet<Integer> duplicateTracker = new HashSet<Integer>();
        Integer curParent = minWsh.get(child);
        while (curParent != null) {
            if (curParent == parent) {
                return true;
            } else if (curParent == 0) {
                return false;
            } else if (duplicateTracker.contains(curParent)) {
                return false;
            }
            duplicateTracker.add(curParent);
            curParent = minWsh.get(curParent);
        }
        return false;
    }

    private static void terminateChildProcessTree(Pointer handle) throws IllegalAccessException {
        int procID = Kernel32Lib.GetProcessId(handle);
        terminateChildProcessTreePid(procID);
    }

    public static void terminateJreChildProcessTree() throws IllegalAccessException {
        int procID = Kernel32Lib.GetCurrentProcessId();
        terminateChildProcessTreePid(procID);
    }

    public static void terminateChildProcessTreePid(final int procID) throws IllegalAccessException {

        if (procID == 0) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Checking whether there are Child processes to terminate for parent processId " + procID);
        }
        Map<Integer, String> childProcesses = getChildProcesses(procID);
        if (log.isDebugEnabled()) {
            log.debug("Child processes size " + childProcesses.size() + ", " + childProcesses);
        }

        int javaProcess = (int) SystemUtils.getCurrentProcessHandle().pid();

        List<Pointer> handles = new ArrayList<Pointer>();
        try {
            for (Map.Entry<Integer, String> e : childProcesses.entrySet()) {
                Integer cpid = e.getKey();
                if (log.isInfoEnabled()) {
                    log.info("Destroy process " + e);
                }
                // A process can appear as its own descendant only if its recorded parent id loops
                // back to itself.
                if (procID == cpid) {
                    log.warn("Unexpected process snapshot. Child process id equals parentProcessId");
                    continue;
                }

                if (cpid == javaProcess) { //never terminate the current process
                    continue;
                }

                // SYNCHRONIZE is requested alongside terminate rights so the handle can be waited
                // on in the finally block.
                Pointer handle2 = Kernel32Lib.OpenProcess(PROCESS_TERMINATE | WinNT.SYNCHRONIZE, 0, cpid);
                if (handle2 == null) {
                    // Throwing ends the loop, but the finally block still waits for and closes the
                    // processes already terminated.
                    throw new IllegalAccessException("Failed to terminate a child process, user " + SystemUtils.getUserName() + " has no PROCESS_TERMINATE access to destroy " + e.getValue());
                }
                if (log.isDebugEnabled()) {
                    log.debug("Got process handle");
                }
                boolean ok = Kernel32Lib.TerminateProcess(handle2, 1) != 0;
                if (!ok) {
                    // A failed termination closes its handle here because it never enters the
                    // handles list.
                    Kernel32Lib.CloseHandle(handle2);
                    log.warn("Failed to terminate child process " + cpid + " " + e.getValue());
                    continue;
                }
                if (log.isDebugEnabled()) {
                    log.debug("terminated process");
                }
                handles.add(handle2);
            }
        } finally {
            //need to wait that every process is gone
            for (Pointer h : handles) {
                // WaitForSingleObject returns 0 once the process has exited. Each wait can take up
                // to 60 seconds, so many stuck processes add up.
                boolean ok = Kernel32Lib.WaitForSingleObject(h, 60000) == 0;
                if (!ok) {
                    log.warn("Failed to wait for terminate child process " + h);
                }
                Kernel32Lib.CloseHandle(h);
            }
        }
    }

    public static void killProcess(int procID) {
        // Silently does nothing when the process cannot be opened; the results of terminating and
        // waiting are ignored.
        Pointer handle = Kernel32Lib.OpenProcess(PROCESS_TERMINATE | WinNT.SYNCHRONIZE, 0, procID);
        if (handle == null) {
            return;
        }
        try {
            Kernel32Lib.TerminateProcess(handle, 1);
            Kernel32Lib.WaitForSingleObject(handle, 60000);
        } finally {
            Kernel32Lib.CloseHandle(handle);
        }
    }

    public static long getProcessStartTime(int procID, String name) throws IllegalAccessException {
        Pointer handle = Kernel32Lib.OpenProcess(PROCESS_QUERY_INFORMATION, 0, procID);
        if (handle == null) {//process no longer exists or a user has no access
            // Long.MIN_VALUE compares as older than any real start time, so callers skip such
            // processes.
            return Long.MIN_VALUE;
        }
        try {
            long[] creationTime = new long[]
                    {0};
            boolean ok = Kernel32Lib.GetProcessTimes(handle, creationTime, new long[1], new long[1], new long[1]) != 0;

            if (!ok) {
                throw new IllegalAccessException("Failed to query process information for, user " + SystemUtils.getUserName() + " has no PROCESS_QUERY_INFORMATION access to " + name);
            }
            // The creation time arrives as a Windows file time and is converted by DateUtils.
            return DateUtils.toTimeFromMicrosoftWindowFileTime(creationTime[0]);

        } finally {
            Kernel32Lib.CloseHandle(handle);
        }
    }

}
