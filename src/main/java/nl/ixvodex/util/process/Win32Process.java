/*
 * Starts a native Windows process and tracks it through one kernel handle, using kernel32 calls
 * made via NativeFunction. Waiting, exit-code queries and destroy all use that handle, and once it
 * is closed and zeroed the cached exitValue answers instead. A separate static path takes a
 * Toolhelp snapshot of all processes and builds process-id-to-parent and process-id-to-exe-name
 * maps. From these it keeps the descendants of the current process that started no earlier than
 * it, and terminates each one.
 */
package nl.ixvodex.util.process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.NativeFunction;
import nl.ixvodex.util.TextUtils;

import org.apache.log4j.Logger;

public class Win32Process extends ExtendedProcess {
	private static final Logger log = Logger.getLogger(Win32Process.class);

	private static final int INFINITE = -1;
	/**
	 * GetExitCodeProcess reports this code while the process is still running, so isAlive and
	 * exitValue compare against it.
	 */
	private static final int STILL_ACTIVE = 259;
	/**
	 * WaitForSingleObject returns WAIT_TIMEOUT when the interval ends with the handle still
	 * unsignalled, and WAIT_FAILED on error; any other result ends the waiting.
	 */
	private static final int WAIT_TIMEOUT = 0x102;
	private static final int WAIT_FAILED = -1;
	/**
	 * Serves both as the access right for OpenProcess and as the exit code given to
	 * TerminateProcess and recorded by destroy.
	 */
	private static final int PROCESS_TERMINATE = 1;
	private static final int PROCESS_QUERY_INFORMATION = 1024;
	private static final int INVALID_HANDLE_VALUE = -1;

	private static final NativeFunction dllCreateProcess = new NativeFunction("ixvodex_native", "_createProcess@16");
	private static final NativeFunction dllGetExitCodeProcess = new NativeFunction("kernel32", "GetExitCodeProcess");
	private static final NativeFunction dllWaitForSingleObject = new NativeFunction("kernel32", "WaitForSingleObject");
	private static final NativeFunction dllTerminateProcess = new NativeFunction("kernel32", "TerminateProcess");
	private static final NativeFunction dllOpenProcess = new NativeFunction("kernel32", "OpenProcess");
	private static final NativeFunction dllCloseHandle = new NativeFunction("kernel32", "CloseHandle");
	private static final NativeFunction dllGetProcessTimes = new NativeFunction("kernel32", "GetProcessTimes");

	private static final int TH32CS_SNAPPROCESS = 2;
	private static final NativeFunction dllCreateToolhelp32Snapshot = new NativeFunction("kernel32",
			"CreateToolhelp32Snapshot");
	private static final NativeFunction dllProcess32First = new NativeFunction("kernel32", "Process32First");
	private static final NativeFunction dllProcess32Next = new NativeFunction("kernel32", "Process32Next");
	private static final NativeFunction dllGetCurrentProcessId = new NativeFunction("kernel32", "GetCurrentProcessId");

	/**
	 * A value of 0 means launch failed or the handle was already closed; from then on exitValue
	 * holds the result.
	 */
	private int handle;
	private int exitValue = 0;

	public Win32Process(File exe, String[] args, String[] envp, File workDir, ShowWindow showWindow) throws IOException {
		String workPath = workDir == null ? null : workDir.getPath();

		// The executable path is quoted so that spaces in it keep it as one token; the arguments
		// are then joined with spaces by TextUtils.join.
		String cmdLine = '"' + exe.getAbsoluteFile().getPath() + '"';
		if (args != null) {
			cmdLine += ' ' + TextUtils.join(args, ' ', '"');
		}

		byte[] envbytes;
		// Builds a Windows environment block: each entry is followed by a NUL and the block ends
		// with one more NUL, so {"A=1","B=2"} becomes A=1\0B=2\0\0, using the platform default
		// charset.
		if (envp != null) {
			try {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				try {
					for (int i = 0; i < envp.length; i++) {
						String env = envp[i];
						outputStream.write(env.getBytes());
						outputStream.write(0);
					}
					outputStream.write(0);
					envbytes = outputStream.toByteArray();
				} finally {
					outputStream.close();
				}
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		} else {
			// With no envp a null block is passed to the native call.
			envbytes = null;
		}
		this.handle = dllCreateProcess.invokeInt(cmdLine, envbytes, workPath, showWindow.getCode());
		// A zero handle means the launch failed; the file's existence decides between a general
		// IOException and FileNotFoundException.
		if (handle != 0)
			return;
		if (exe.exists())
			throw new IOException("Failed to execute " + exe);
		throw new FileNotFoundException(exe + " does not exist");
	}

	@Override
	public OutputStream getOutputStream() {
		// No pipes are attached to the child, so all three stream accessors return null and
		// callers must allow for that.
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

	/** @throws InterruptedException if Thread.interrupted() becomes true prior to the completion of the wait */
	@Override
	public int waitFor() throws InterruptedException {
		if (log.isDebugEnabled()) {
			log.debug("wait for started");
		}
		// Once the handle is closed, the cached exit value is returned without any native call.
		if (this.handle == 0)
			return this.exitValue;
		Integer integerHandle = this.handle;
		// Waits in one-second slices instead of INFINITE so that interruption is checked between
		// slices; Thread.interrupted also clears the flag.
		Integer step = 1000;
		while (true) {
			int res = dllWaitForSingleObject.invokeInt(integerHandle, step);
			if (Thread.interrupted())
				throw new InterruptedException();
			if (res != WAIT_FAILED && res != WAIT_TIMEOUT)
				break;
		}
		// The exit code is read before closeHandle because GetExitCodeProcess needs the open
		// handle.
		this.exitValue = exitValue();
		closeHandle();
		return exitValue;
	}

	/** @throws InterruptedException if Thread.interrupted() becomes true prior to the completion of the wait */
	@Override
	public void waitFor(long timeOutMillis) throws InterruptedException {
		// Long.MAX_VALUE is treated as waiting without a limit.
		if (timeOutMillis == Long.MAX_VALUE) {
			waitFor();
			return;
		}

		Integer integerHandle = this.handle;
		int stepInteger = 1000;
		// For example 2500 ms gives n = 2 full 1000 ms waits, then a final 500 ms wait.
		long n = timeOutMillis / stepInteger;
		if (log.isDebugEnabled()) {
			log.debug("Waiting a total of " + timeOutMillis + " millis in " + n + " steps of " + stepInteger
					+ " millis and one step of " + (timeOutMillis % stepInteger) + " millis");
		}
		Thread thread = Thread.currentThread();
		for (long i = 0; i < n; i++) {
			int res = dllWaitForSingleObject.invokeInt(integerHandle, stepInteger);
			// isInterrupted leaves the interrupt flag set, whereas the final step uses
			// Thread.interrupted, which clears it.
			if (thread.isInterrupted())
				throw new InterruptedException();
			if (res == WAIT_FAILED || res == WAIT_TIMEOUT)
				continue;
			if (log.isDebugEnabled()) {
				log.debug("res " + res);
			}
			this.exitValue = exitValue();
			closeHandle();
			return;
		}
		int lastStep = (int) (timeOutMillis % stepInteger);
		// An exact multiple such as 3000 ms has no final step, so the method returns after the
		// last full slice times out.
		if (lastStep == 0)
			return;

		int res = dllWaitForSingleObject.invokeInt(integerHandle, lastStep);
		if (Thread.interrupted())
			throw new InterruptedException();
		if (res == WAIT_FAILED || res == WAIT_TIMEOUT)
			return; // waiting timed out
		this.exitValue = exitValue();
		closeHandle();
	}

	@Override
	public boolean isAlive() {
		if (this.handle == 0)
			return false;
		return uncheckedExitValue() == STILL_ACTIVE;
	}

	private int uncheckedExitValue() {
		if (this.handle == 0)
			return this.exitValue;
		// The one-element array receives the exit code as an out parameter; the call's own success
		// result is not checked.
		int[] res = new int[1];

		dllGetExitCodeProcess.invokeInt(Integer.valueOf(this.handle), res);
		return res[0];
	}

	@Override
	public int exitValue() {
		int res = uncheckedExitValue();
		// Mirrors the Process contract: asking for the exit value of a running process throws.
		if (res == STILL_ACTIVE)
			throw new IllegalThreadStateException();
		return res;
	}

	@Override
	public void destroy() {
		if (this.handle == 0)
			return;
		dllTerminateProcess.invokeInt(Integer.valueOf(this.handle), PROCESS_TERMINATE);
		closeHandle();
		// After the handle is closed, later waitFor and exitValue calls return this recorded code
		// of 1.
		this.exitValue = PROCESS_TERMINATE;
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the handle if the caller never waited or destroyed; the zero check in
		// closeHandle makes repeat calls harmless.
		closeHandle();
	}

	private void closeHandle() {
		if (this.handle == 0)
			return;
		dllCloseHandle.invokeInt(this.handle);
		// Zeroing marks the handle closed so it is never closed twice and later queries use
		// exitValue.
		this.handle = 0;
	}

	private static void collectParentProcessMapAndRunningProcessMap(Map<Integer, Integer> parentProcessMap,
			Map<Integer, String> runningProcessMap) throws IllegalAccessException {
		int snapshotHandle = dllCreateToolhelp32Snapshot.invokeInt(TH32CS_SNAPPROCESS, 0);
		if (snapshotHandle == INVALID_HANDLE_VALUE)
			throw new IllegalAccessException("No rights to make a process snaphot");
		Integer snapShotInteger = snapshotHandle;
		try {
			int[] processInfo = new int[400];
			byte[] bytes = new byte[400];
			// The first int is the entry's size field, set to the buffer's byte size, 400 * 4 =
			// 1600.
			processInfo[0] = processInfo.length * 4;
			// processInfo holds a PROCESSENTRY32: index 2 is the process id, 6 the parent id, 9 the exe name
			boolean successful = dllProcess32First.invokeInt(snapShotInteger, processInfo) != 0;
			int count = 0;
			// Caps the walk at 15000 entries; if the snapshot still has entries when the cap is
			// hit, a warning is logged and the partial maps are kept.
			int maxCount = 15000;
			while (count < maxCount && successful) {
				Integer processId = processInfo[2];
				int parentProcessId = processInfo[6];
				parentProcessMap.put(processId, parentProcessId);
				// Copies 100 ints from index 9 as little-endian bytes, so the name's bytes appear
				// in order, and the name then ends at the first NUL byte.
				BinaryUtils.copy(processInfo, 9, 100, bytes, 0, 400, ByteOrder.LITTLE_ENDIAN);
				int length = ByteArrayUtils.indexOf(bytes, (byte) 0);
				String exename = new String(bytes, 0, length);
				runningProcessMap.put(processId, exename);
				successful = dllProcess32Next.invokeInt(snapShotInteger, processInfo) != 0;
				count++;
			}
			if (successful) {
				log.warn("Snapshot of native processes was terminated by safeguard, current snapshot, "
						+ runningProcessMap.size() + ", " + parentProcessMap.size());
			}
		} finally {
			// The snapshot handle is closed even if the enumeration throws.
			dllCloseHandle.invokeInt(snapShotInteger);
		}
	}

	private static Map<Integer, String> getChildProcesses(int parentProcessId) throws IllegalAccessException {
		// The parent's start time filters out unrelated processes: a process that started earlier,
		// or whose start time cannot be read (Long.MIN_VALUE), is skipped.
		long parentStartTime = getProcessStartTime(parentProcessId, "java.exe");
		Map<Integer, String> res = new HashMap<Integer, String>(10);
		Map<Integer, Integer> parentProcessMap = new HashMap<Integer, Integer>(10);
		Map<Integer, String> runningProcesses = new HashMap<Integer, String>(10);
		collectParentProcessMapAndRunningProcessMap(parentProcessMap, runningProcesses);
		for (Map.Entry<Integer, String> entry : runningProcesses.entrySet()) {
			if (getProcessStartTime(entry.getKey(), entry.getValue()) < parentStartTime) {
				continue;
			}
			if (isChild(parentProcessMap, entry.getKey(), parentProcessId)) {
				res.put(entry.getKey(), entry.getValue());
			}
		}
		return res;
	}

	/**
	 * Walks upward through parent links: true on reaching parentId, false on id 0, a missing entry
	 * or a repeated id. With {5→3, 3→1} and parentId 1, process 5 goes to 3, then to 1, and
	 * returns true.
	 */
	private static boolean isChild(Map<Integer, Integer> parentProcessMap, int processId, int parentId) {
		Integer parent = parentProcessMap.get(processId);
		HashSet<Integer> visited = new HashSet<Integer>();
		while (parent != null) {
			if (parent == parentId) {
				return true;
			}
			if (parent == 0) {
				return false;
			}
			if (visited.contains(parent)) {
				return false;
			}
			visited.add(parent);
			parent = parentProcessMap.get(parent);
		}
		return false;
	}

	public static void terminateJreChildProcessTree() throws IllegalAccessException {
		int jreProcessId = dllGetCurrentProcessId.invokeInt();
		if (log.isDebugEnabled()) {
			log.info("Checking whether there are Child processes to terminate");
		}
		// Every descendant, not only direct children, is collected, since isChild follows the
		// whole ancestry chain.
		Map<Integer, String> childProcesses = getChildProcesses(jreProcessId);

		if (log.isDebugEnabled()) {
			log.debug("Child processes size " + childProcesses.size() + ", " + childProcesses);
		}
		for (Map.Entry<Integer, String> entry : childProcesses.entrySet()) {
			if (log.isInfoEnabled()) {
				log.info("Destroy process " + entry.getValue());
			}
			// Each target is opened with terminate rights only; the first failure to open or
			// terminate throws and leaves the remaining processes running.
			int processHandle = dllOpenProcess.invokeInt(PROCESS_TERMINATE, 0, entry.getKey());
			try {
				if (processHandle == 0)
					throw new IllegalAccessException("No rights to terminate a child process, user "
							+ System.getProperty("user.name") + " has no PROCESS_TERMINATE access to destroy "
							+ entry.getValue());
				if (log.isDebugEnabled()) {
					log.debug("Got process handle");
				}
				boolean successful = dllTerminateProcess.invokeInt(processHandle, PROCESS_TERMINATE) != 0;
				if (!successful)
					throw new IllegalAccessException("No rights to terminate a child process");
				if (log.isDebugEnabled()) {
					log.debug("terminated process");
				}
			} finally {
				if (log.isDebugEnabled()) {
					log.debug("Closing handle");
				}
				// The handle is closed in finally whether termination succeeded or threw.
				dllCloseHandle.invokeInt(processHandle);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Activity Child process termination finished");
		}
	}

	private static long getProcessStartTime(int processId, String path) throws IllegalAccessException {
		Integer processHandle = dllOpenProcess.invokeInt(PROCESS_QUERY_INFORMATION, 0, processId);
		if (processHandle == 0)
			return Long.MIN_VALUE;
		try {
			long[] creationTime = new long[] { 0 };
			long[] exitTime = new long[] { 0 };
			long[] kernelTime = new long[] { 0 };
			long[] userTime = new long[] { 0 };
			boolean successful = dllGetProcessTimes.invokeInt(processHandle, creationTime, exitTime, kernelTime,
					userTime) != 0;
			if (!successful)
				throw new IllegalAccessException("No rights to query process information for, user "
						+ System.getProperty("user.name") + " has no PROCESS_QUERY_INFORMATION access to " + path);
			// The creation time is a Windows FILETIME, which DateUtils converts for comparison
			// with other start times.
			return DateUtils.toTimeFromMicrosoftWindowFileTime(creationTime[0]);
		} finally {
			dllCloseHandle.invokeInt(processHandle);
		}
	}
}
