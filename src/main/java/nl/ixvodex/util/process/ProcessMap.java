/*
 * Takes a snapshot of processes through ProcessHandle: either every process on the machine, or the
 * descendants of one pid, namely this JVM. For the current-process map, processes of other users
 * and processes started before the JVM are dropped; conhost entries are dropped in both modes.
 * While scanning, a pid-to-parent-pid map is filled; once the scan is complete it gives each entry
 * its ancestor chain. The entries are then sorted by that chain so that a process comes before its
 * descendants, which the full summary shows as indentation. refresh repeats the scan and replaces
 * the entries array that every other method reads.
 */
package nl.ixvodex.util.process;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.ClassUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.LongArrayBuilder;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.LongLongMap;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.ObjIntConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains details about the current or all process map. Determines parent process of each process.
 */
public final class ProcessMap {
    private static final Logger log = LogManager.getLogger();

    /**
     * The user name is loaded reflectively from the JDK login-module classes; if anything fails it
     * stays null, which turns off the per-user filter in add.
     */
    static final String DOMAIN_AND_USER;

    static {
        String domainAndUser = null;
        //noinspection OverlyBroadCatchBlock
        try {
            if (SystemUtils.IS_MS_WINDOWS) {
                Class<?> ntSystemLoginModuleClass = ClassUtils.loadClass(
                        SystemUtils.class.getClassLoader(),
                        "com.sun.security.auth.module.NTSystem"
                );
                Object ntSystemLogin = ntSystemLoginModuleClass.getDeclaredConstructor().newInstance();
                Method getDomainMethod = ntSystemLoginModuleClass.getMethod("getDomain");
                Method getNameMethod = ntSystemLoginModuleClass.getMethod("getName");
                String domain = (String) getDomainMethod.invoke(ntSystemLogin);
                String name = (String) getNameMethod.invoke(ntSystemLogin);
                // Forms "domain\name", the same shape ProcessHandle.Info.user reports on Windows,
                // so the equality test in add can match.
                domainAndUser = String.format("%s\\%s", domain, name);
            } else {
                Class<?> unixSystemLoginModuleClass = ClassUtils.loadClass(
                        SystemUtils.class.getClassLoader(),
                        "com.sun.security.auth.module.UnixSystem"
                );
                Object unixSystemLogin = unixSystemLoginModuleClass.getDeclaredConstructor().newInstance();
                Method getUsernameMethod = unixSystemLoginModuleClass.getMethod("getUsername");
                domainAndUser = (String) getUsernameMethod.invoke(unixSystemLogin);
            }
        } catch (Exception x) {
            log.error(x);
        }
        DOMAIN_AND_USER = domainAndUser;
    }

    /**
     * Immutable row of the snapshot; parentPids holds the ancestor chain with the root first and
     * the direct parent last.
     */
    public static final class ProcessEntry {

        public static final Clasz<ProcessEntry> clasz = Clasz.get(ProcessEntry.class);

        private final long pid;
        private final long[] parentPids;
        private final String user;
        private final String command;
        private final long startInstant;
        private final long totalCpuDuration;

        private ProcessEntry(long pid, long[] parentPids, String user, String command, long startInstant, long totalCpuDuration) {
            this.pid = pid;
            this.parentPids = parentPids;
            this.user = user;
            this.command = command;
            this.startInstant = startInstant;
            this.totalCpuDuration = totalCpuDuration;
        }

        /**
         * Walks upward from this pid through the parent map, then reverses the result. For
         * example, with JVM 100, child 200 and grandchild 300, the map is {200→100, 300→200}, and
         * 300 gets [100, 200]. The first ancestor outside the map is still included because its
         * pid comes from its child's entry. The walk stops at the Long.MIN_VALUE sentinel, and the
         * 10000-step cap ends it if the map ever forms a cycle.
         */
        private long[] getParentPids(LongLongMap parentPids) {
            LongArrayBuilder builder = Clasz.longs.newArrayBuilder();
            long ppid = pid;
            for (int i = 0; i < 10000; i++) {
                ppid = parentPids.get(ppid, Long.MIN_VALUE);
                if (ppid == Long.MIN_VALUE)
                    break;
                builder.add(ppid);
            }
            long[] array = builder.build();
            LongArrayUtils.reverse(array);
            return array;
        }

        private ProcessEntry forParentPids(long[] parentPids) {
            return new ProcessEntry(pid, parentPids, user, command, startInstant, totalCpuDuration);
        }

        public void destroy() {
            Optional<ProcessHandle> handle = ProcessHandle.of(pid);
            log.debug(handle.isPresent() ? "Terminate %d %s" : "Process %d %s already dead", pid, command);
            // Returns if the pid no longer resolves; otherwise requests normal termination, not
            // forced termination.
            if (handle.isEmpty())
                return;  // process already gone
            handle.get().destroy();
        }

        public long getPid() {
            return pid;
        }
    }

    private final long pid;
    private final boolean allProcesses;
    private final long sinceTime;
    private ProcessEntry[] entries;

    private ProcessMap(long pid, boolean allProcesses, long sinceTime) {
        this.pid = pid;
        this.allProcesses = allProcesses;
        this.sinceTime = sinceTime;
        refresh();
    }

    static ProcessMap createAllProcessMap() throws Exception {
        // The pid -1 is never looked up, because allProcesses makes refresh use
        // ProcessHandle.allProcesses().
        return new ProcessMap(-1, true, DateUtils.YEAR1900);
    }

    /**
     * Creates a process map with a process snapshot of this java-process.
     */
    public static ProcessMap createCurrentProcessMap() throws Exception {
        // Uses the JVM's start time as the cutoff, or 0 if it is unknown. In add, a process with
        // an unknown start time gets 0 and is dropped unless this cutoff is also 0.
        long sinceTime = ProcessHandle.current().info().startInstant().orElse(Instant.ofEpochMilli(0)).toEpochMilli();
        return new ProcessMap(ProcessHandle.current().pid(), false, sinceTime);
    }

    @Override
    public String toString() {
        return getFullSummary();
    }

    public String getBriefSummary() {
        if (isEmpty())
            return "0 processes";
        StringBuilder sb = new StringBuilder(100);
        // Gives, for example, "1 process: a" or "2 processes: a, b", listing commands in sorted
        // order.
        sb.append(String.format((size() == 1) ? "%d process: " : "%d processes: ", size()));
        int n = entries.length;
        for (int i = 0; i < n; i++) {
            ProcessEntry entry = entries[i];
            if (i > 0)
                sb.append(", ");
            sb.append(entry.command);
        }
        return sb.toString();
    }

    /**
     * Writes one table row. The command is indented by 4 spaces per ancestor and padded on the
     * right to w[0]; the other columns are padded on the left, so they are right-aligned. For
     * example, with w[0] = 20, one ancestor and command "cmd", the row has 4 spaces, "cmd" and
     * then 13 spaces.
     */
    private void add(StringBuilder sb, int[] w, ProcessEntry e) {
        sb.append('\n');

        // indent
        int l = e.parentPids.length * 4;
        for (int i = 0; i < l; i++)
            sb.append(' ');

        // command
        sb.append(e.command);

        // pad with spaces
        int s = w[0] - e.parentPids.length * 4 - e.command.length();
        for (int i = 0; i < s; i++)
            sb.append(' ');
        sb.append('\t');

        if (allProcesses) {
            // user
            s = w[1] - String.valueOf(e.user).length();
            for (int i = 0; i < s; i++)
                sb.append(' ');
            sb.append(e.user);
            sb.append('\t');
        }

        // start of columns for pid, startTime and duration
        int k = allProcesses ? 2 : 1;

        // pid
        s = w[k] - String.valueOf(e.getPid()).length();
        for (int i = 0; i < s; i++)
            sb.append(' ');
        sb.append(e.getPid()).
                append('\t');

        // start time
        String instant = DateUtils.toString(e.startInstant);
        s = w[k + 1] - instant.length();
        for (int i = 0; i < s; i++)
            sb.append(' ');
        sb.append(instant).
                append('\t');

        // duration
        String duration = DateUtils.formatTimeSpanMillis(e.totalCpuDuration);
        s = w[k + 2] - duration.length();
        for (int i = 0; i < s; i++)
            sb.append(' ');
        sb.append(duration);
    }

    private String getFullSummary() {
        if (isEmpty())
            return "no processes";

        StringBuilder sb = new StringBuilder(100);
        sb.append(String.format("%d processes", size()));

        // compute column widths
        String[] labels = allProcesses ?
                new String[]{"command", "user", "pid", "startTime", "duration"} :
                new String[]{"command", "pid", "startTime", "duration"};
        // Five slots fit the all-process layout; the current-process layout uses only the first
        // four.
        int[] w = new int[]{0, 0, 0, 0, 0};
        for (int i = 0, n = labels.length; i < n; i++)
            w[i] = labels[i].length();

        // determined column widths of process entries
        for (ProcessEntry e : entries) {
            // Widths start at the header label lengths and grow to the widest value, with the
            // command width including the indentation so that it matches add.
            w[0] = Math.max(w[0], e.parentPids.length * 4 + e.command.length());
            if (allProcesses)
                w[1] = Math.max(w[1], e.user.length());

            int k = allProcesses ? 2 : 1;
            w[k] = Math.max(w[k], String.valueOf(e.getPid()).length());
            w[k + 1] = Math.max(w[k + 1], DateUtils.toString(e.startInstant).length());
            w[k + 2] = Math.max(w[k + 2], DateUtils.formatTimeSpanMillis(e.totalCpuDuration).length());
        }

        // print header
        sb.append('\n');
        // Header labels are left-aligned with padding after them, while data values other than the
        // command are right-aligned.
        for (int i = 0; i < labels.length; i++) {
            if (i > 0)
                sb.append('\t');
            sb.append(labels[i]);
            int s = w[i] - labels[i].length();
            for (int j = 0; j < s; j++)
                sb.append(' ');
        }

        // print entries
        forEach((e) -> add(sb, w, e));

        return sb.toString();
    }

    /**
     * The index passed is the entry's position in the sorted order.
     */
    public <E extends Throwable> void forEach(ObjIntConsumer<ProcessEntry, E> consumer) throws E {
        int n = entries.length;
        for (int i = 0; i < n; i++)
            consumer.accept(entries[i], i);
    }

    public <E extends Throwable> void forEach(Consumer<ProcessEntry, E> consumer) throws E {
        for (ProcessEntry entry : entries)
            consumer.accept(entry);
    }

    /**
     * Runs from the constructor, so entries is never null. If the pid no longer exists, the map
     * becomes empty instead of failing.
     */
    public void refresh() {
        if (allProcesses)
            entries = createEntries(ProcessHandle.allProcesses());
        else {
            entries = ProcessHandle.of(pid)
                    .map(handle -> createEntries(handle.descendants()))
                    .orElseGet(() -> Clasz.get(ProcessEntry.class).emptyArray());
        }
    }

    public boolean isEmpty() {
        return entries.length == 0;
    }

    public int size() {
        return entries.length;
    }

    private void add(ArrayBuilder<ProcessEntry> builder, LongLongMap ppids,
                     ProcessHandle handle) {
        ProcessHandle.Info info = handle.info();
        String command = info.command().orElse("<none>");

        // Compares against the full conhost path, ignoring case; on other platforms CONHOST_EXE is
        // null and equalsIgnoreCase(null) is false, so nothing is skipped.
        if (command.equalsIgnoreCase(ProcessUtils.CONHOST_EXE))
            return; // skip conhost.exe processes

        String user = info.user().orElse("<unknown>");
        // The user filter applies only to the current-process map, and only when the user name
        // could be determined.
        if (!allProcesses && DOMAIN_AND_USER != null && !DOMAIN_AND_USER.equals(user))
            return; // skip processes of other users

        long startTime = info.startInstant().orElse(Instant.ofEpochMilli(0)).toEpochMilli();
        if (startTime < sinceTime)
            return; // skip processes started before sinceTime

        // An unknown parent is stored as Long.MIN_VALUE, the same sentinel that ends the ancestor
        // walk in getParentPids.
        long ppid = handle.parent().map(ProcessHandle::pid).orElse(Long.MIN_VALUE);
        long pid = handle.pid();
        ppids.put(pid, ppid, Long.MIN_VALUE);
        Duration cpuDuration = info.totalCpuDuration().orElse(Duration.ofMillis(0));
        // Starts with an empty chain; createEntries replaces it once the whole parent map is
        // known.
        ProcessEntry entry = new ProcessEntry(pid, Clasz.longs.emptyArray(), user, command, startTime, cpuDuration.toMillis());
        builder.add(entry);
    }

    private ProcessEntry[] createEntries(Stream<ProcessHandle> stream) {
        LongLongMap ppids = new LongLongMap();
        ArrayBuilder<ProcessEntry> builder = ProcessEntry.clasz.newArrayBuilder();
        // The try-with-resources closes the ProcessHandle stream after the scan.
        try (stream) {
            stream.forEach(handle -> add(builder, ppids, handle));
        }
        ProcessEntry[] entries = builder.build();

        // adjust parent pids now that we have them
        for (int i = 0; i < entries.length; i++)
            entries[i] = entries[i].forParentPids(entries[i].getParentPids(ppids));

        // sort
        Arrays.sort(entries, (a, b) -> {
            int da = a.parentPids.length;
            int db = b.parentPids.length;
            int dm = Math.min(da, db);
            for (int i = 0; i < dm; i++) {
                int c = Long.compare(a.parentPids[i], b.parentPids[i]);
                if (c != 0)
                    return c;
            }
            if (da < db)
                return a.getPid() == b.parentPids[dm] ? -1 : Long.compare(a.getPid(), b.parentPids[dm]);
            if (da > db)
                return a.parentPids[dm] == b.getPid() ? 1 : Long.compare(a.parentPids[dm], b.getPid());
            return Long.compare(a.getPid(), b.getPid());
        });
        return entries;
    }

    /**
     * Returns true if a processes with given pid is in the map
     */
    public boolean contains(long pid) {
        int index = indexOf(pid);
        return index != -1;
    }

    /**
     * Returns the index of process with given pid
     */
    private int indexOf(long pid) {
        // Linear scan over the sorted entries.
        for (int i = 0, size = entries.length; i < size; i++) {
            if (entries[i].getPid() == pid)
                return i;
        }
        return -1;
    }

    int sizeWithoutConhost() {
        int size = 0;
        for (ProcessEntry e : entries) {
            // Looks up each pid again now, so an entry whose process has exited counts as not
            // conhost.
            if (!ProcessUtils.isConHost(e.pid))
                size++;
        }
        return size;
    }
}
