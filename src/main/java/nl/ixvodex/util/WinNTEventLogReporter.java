/*
 * Writes messages to the Windows Application event log under a fixed source name through JNA's
 * Advapi32 bindings. The constructor only looks up the current user's SID. The event source handle
 * is registered lazily by the first report, which also creates the source's registry key under
 * HKEY_LOCAL_MACHINE if it is absent. The log4j-level overloads translate a level into an event
 * type, category and id, then funnel into the synchronized report, which shares handle and stopped
 * with dispose. On other platforms nothing is written and report returns false.
 */
package nl.ixvodex.util;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.spi.StandardLevel;

public final class WinNTEventLogReporter implements Disposable {

    private final String source;
    private final WinNT.PSID psId;

    private volatile WinNT.HANDLE handle = null;
    private volatile boolean stopped = false;

    /**
     * log4j orders levels by intLevel, with smaller meaning more severe. FATAL and ERROR give the
     * error type, WARN the warning type, INFO the information type, and anything finer, such as
     * DEBUG, gives 0.
     */
    private static int getEventLogType(Level level) {
        return
            level.intLevel() <= Level.ERROR.intLevel() ? WinNT.EVENTLOG_ERROR_TYPE :
                level.intLevel() <= Level.WARN.intLevel() ? WinNT.EVENTLOG_WARNING_TYPE :
                    level.intLevel() <= Level.INFO.intLevel() ? WinNT.EVENTLOG_INFORMATION_TYPE :
                        0;
    }

    /**
     * Categories are numbered from 1 here: 1 for error and worse, 2 for warning, 4 for everything
     * else. report subtracts one before passing the value on.
     */
    private static int getEventLogCategory(Level level) {
        return
            level.intLevel() <= Level.ERROR.intLevel() ? 1 :
                level.intLevel() <= Level.WARN.intLevel() ? 2 :
                    4;
    }

    public WinNTEventLogReporter(String source) {
        this.source = source;
        if (!SystemUtils.IS_MS_WINDOWS) {
            this.handle = null;
            this.psId = null;
        } else {
            WinNT.PSID psid = null;
            try {
                psid = new WinNT.PSID(Advapi32Util.getAccountByName(Advapi32Util.getUserName()).sid);
            } catch (Exception e) {
                // no user sid available, events are reported without one
            }
            this.psId = psid;
        }
    }

    private WinNT.HANDLE createHandle() {
        final String key = "SYSTEM\\CurrentControlSet\\Services\\EventLog\\Application\\" + source;
        // try to create key and register this application as an event logger
        if (Advapi32Util.registryCreateKey(WinReg.HKEY_LOCAL_MACHINE, key)) {
            Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, key, "TypesSupported", 7);
            Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, key, "CategoryCount", 6);
            Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, "EventMessageFile", "%SystemRoot%\\System32\\EventCreate.exe");
            Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, "CategoryMessageFile", "%SystemRoot%\\System32\\EventCreate.exe");
        }
        // A null server name registers the source on the local machine.
        return Advapi32.INSTANCE.RegisterEventSource(null, source);
    }

    /**
     * Maps error and more severe levels to 3, exactly Level.WARN (compared by identity) to 0xAC3,
     * and all others to 5. Each of these lies inside the 1 to 4096 range that report requires.
     */
    public static int getCustomEventId(Level level) {
        return level.intLevel() <= StandardLevel.ERROR.intLevel() ? 0x3
            : level == Level.WARN ? 0xAC3
            : 0x5;
    }

    public boolean report(final Level level, final String message) {
        return report(getEventLogType(level), getEventLogCategory(level), getCustomEventId(level), message);
    }

    public boolean report(final Level level, final int eventId, final String message) {
        return report(getEventLogType(level), getEventLogCategory(level), eventId, message);
    }

    public synchronized boolean report(
        final int eventType, final int eventCategory, final int eventId, final String message)
    {
        // Null or empty messages and a disposed reporter are rejected before the id check. The id
        // range is enforced on every platform, ahead of the Windows test.
        if (message == null || message.isEmpty() || stopped) return false;
        Arguments.require.inRange(1, 4096, eventId);

        if (!SystemUtils.IS_MS_WINDOWS) return false;

        try {
            // Registered under the object lock. If createHandle throws, handle stays null and the
            // next report tries again.
            if (handle == null ) handle = createHandle();
            // One insertion string and no binary data are passed. The category becomes zero-based,
            // so an ERROR report sends category 0.
            return Advapi32.INSTANCE.ReportEvent(
                handle,
                eventType, eventCategory - 1, eventId,
                psId, 1, 0,
                new String[] { message }, null);
        } catch (Exception e) {
            System.err.printf(
                "Could not write message %s to EventLog Application for source %s, %d\n",
                message, source, Kernel32.INSTANCE.GetLastError());
            return false;
        }
    }

    @Override
    public synchronized void dispose() {
        // Setting stopped first, under the same lock as report, keeps a later report from
        // registering a fresh handle. A second dispose finds handle null and does nothing more.
        stopped = true;
        if (handle != null) {
            if (!Advapi32.INSTANCE.DeregisterEventSource(handle)) {
                System.err.printf(
                    "Could not deregister event source %s, %d\n", source, Kernel32.INSTANCE.GetLastError());
            }
            handle = null;
        }
    }
}
