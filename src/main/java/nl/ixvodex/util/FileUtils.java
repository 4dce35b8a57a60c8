/*
 * Moves, copies, deletes, lists, reads and writes files through java.io.File and NIO, and hands
 * parsing and serializing to handler interfaces chosen by instanceof. Most operations time
 * themselves with ElapsedTime and feed incrementTotalRead or incrementTotalWrite, which update
 * process-wide atomic counters and report bytes to an optional SpeedMonitor. The higher-level read
 * and write helpers are built on the stream factories newInputStream and newOutputStream. Writers
 * take a Transaction and call commit only after all data has been handed over, so an exception
 * leaves it uncommitted. Transient failures such as files in use, network errors or creation races
 * are retried with growing sleeps, which are skipped on the event-dispatch thread. The shared
 * static state is the monitor, the counters and a one-entry canonical-path cache.
 */
package nl.ixvodex.util;

import com.sun.jna.Native;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Kernel32Util;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipOutputStream;

import javax.swing.filechooser.FileSystemView;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.function.BiPredicate;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.io.AsynchronousInputStream;
import nl.ixvodex.util.io.AsynchronousOutputStream;
import nl.ixvodex.util.io.AutoCloseOnFailure;
import nl.ixvodex.util.io.AutoCloseableXMLStreamReader;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;
import nl.ixvodex.util.io.BinaryParser;
import nl.ixvodex.util.io.BinarySerializer;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.FileSerializer;
import nl.ixvodex.util.io.InputStreamWrapper;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.io.MonitorInputStream;
import nl.ixvodex.util.io.MonitorOutputStream;
import nl.ixvodex.util.io.OutputStreamWrapper;
import nl.ixvodex.util.io.Parser;
import nl.ixvodex.util.io.Serializer;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.io.TextSerializer;
import nl.ixvodex.util.io.VirtualInputDir;
import nl.ixvodex.util.io.VirtualInputDirConsumer;
import nl.ixvodex.util.io.VirtualOutputDir;
import nl.ixvodex.util.io.VirtualOutputDirConsumer;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.io.XmlSerializer;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File tools.
 */
public final class FileUtils {

    private static final Logger log = LogManager.getLogger();

    /**
     * Each extension filter accepts only regular files whose text after the last dot, as
     * getFileExt finds it, equals the given extension ignoring case. So "A.TXT" passes
     * TXT_FILE_FILTER, but a directory named "x.txt" does not.
     */
    public static final FileFilter TXT_FILE_FILTER = FileUtils.getExtFilter("txt");
    public static final FileFilter XML_FILE_FILTER = FileUtils.getExtFilter("xml");
    public static final FileFilter ZIP_FILE_FILTER = FileUtils.getExtFilter("zip");
    /**
     * Accepts every entry, directories included; searchDirectoryStructure applies its filter only
     * to non-directories, so there it selects all files.
     */
    public static final FileFilter ALL_FILES = file -> true;

    /**
     * Read once when the class loads. Only the exact text "true" turns it on, and while it is off
     * setDefaultPermissions returns at once for every file and directory this class creates.
     */
    private static final boolean MAKE_NEWLY_CREATED_FILE_READABLE_AND_WRITABLE_FOR_ALL_USERS = System.getProperty("makeNewlyCreatedFileReadableAndWritableForAllUsers", "false").equals("true");

    /**
     * Directories are rejected before the hidden check, so both hidden files and visible
     * directories are excluded.
     */
    public static final FileFilter ALL_VISIBLE_FILES_EXCLUDING_DIRS = file -> {
        if (file.isDirectory())
            return false;
        return !file.isHidden();
    };

    /**
     * The JDK's internal file-channel class is loaded reflectively so newInputStream can compare a
     * channel's exact runtime class with it before writing its private state. A failure to load
     * surfaces during class initialization through ExceptionUtils.uncheck.
     */
    private static final Class<?> FILE_CHANNEL_IMPL_CLASS = ExceptionUtils.uncheck(() -> Class.forName("sun.nio.ch.FileChannelImpl"));
    /**
     * Raw offset of the channel's private "uninterruptible" field. newInputStream writes it
     * through ReflectionUtils.putBoolean when the calling thread is marked uninterruptible, so the
     * JDK does not close that channel when the thread is interrupted.
     */
    private static final long FILE_CHANNEL_IMPL_UNINTERRUPTIBLE_FIELD_OFFSET =
            ExceptionUtils.uncheck(() -> ReflectionUtils.getFieldOffset(FILE_CHANNEL_IMPL_CLASS.getDeclaredField("uninterruptible")));

    /**
     * Optional process-wide sink for byte counts. It is a plain static field, so
     * incrementTotalRead and incrementTotalWrite copy it into a local before the null check; a
     * concurrent reset to null therefore cannot fail between the check and the use.
     */
    private static SpeedMonitor speedMonitor = null;

    public static SpeedMonitor getSpeedMonitor() {
        return speedMonitor;
    }

    public static void setSpeedMonitor(SpeedMonitor speedMonitor) {
        FileUtils.speedMonitor = speedMonitor;
    }

    /**
     * Utility class, can not be instantiated
     */
    private FileUtils() {
        /* don't allow instances of this class */
    }

    /**
     * The target keeps the source's name inside dir. dir need not exist, because move creates the
     * missing parent after the first NoSuchFileException.
     */
    public static File moveToDirectory(File source, File dir, CopyOption... options) throws IOException {
        return move(source, new File(dir, source.getName()), options);
    }

    /**
     * Delegates with Timeout.EXPIRED. After the fifteen quick retries of the full overload, any
     * further failure is thrown once that timeout reports no time left.
     */
    public static File move(File source, File target, CopyOption... options) throws IOException {
        return move(source, target, Timeout.EXPIRED, options);
    }

    /**
     * Tries Files.move in a loop and reacts by exception type. A missing parent is created once, a
     * non-empty or existing directory is merged by moving its children, and network or file-in-use
     * errors are retried with growing sleeps. When retries run out, the first retryable failure is
     * the one reported. Every exception except NoSuchFileException reaches the caller wrapped with
     * both paths.
     */
    public static File move(File source, File target, Timeout timeout, CopyOption... options) throws IOException {
        try {
            IOException first = null;
            boolean ensureDir = false;
            // The loop ends only by returning target or by throwing; i counts attempts and drives
            // the sleep schedule below.
            for (int i = 0; true; i++) {
                try {
                    ElapsedTime elapsedTime = ElapsedTime.start();
                    try {
                        Files.move(source.toPath(), target.toPath(), options);
                        return target;
                    } finally {
                        // Write time is recorded even when the move fails. The byte count is zero
                        // when ATOMIC_MOVE was requested or both paths share a file-system
                        // provider, and source.length() otherwise; the ternary binds after the ||,
                        // so either condition alone selects zero.
                        incrementTotalWrite(elapsedTime, ObjectArrayUtils.containsReference(options, StandardCopyOption.ATOMIC_MOVE) ||
                                isAtomicMovePossible(source, target) ? 0 : source.length());
                    }
                } catch (NoSuchFileException ex) {
                    // ensureDir limits parent creation to one attempt across all branches. The
                    // first NoSuchFileException creates the target's parent and retries at once; a
                    // second one means something else is missing and is rethrown.
                    if (ensureDir)
                        throw ex;
                    ensureDirExists(target.getParentFile());
                    ensureDir = true;
                } catch (DirectoryNotEmptyException ex) {
                    // A non-empty directory cannot be moved in one step here, so its children are
                    // moved one by one into target, recursing through move. The emptied source
                    // directory is left in place.
                    moveFilesOneByOne(source, target, timeout, options);
                    return target;
                } catch (IOException ex) {
                    // Access denied first gets one parent-directory creation if the parent is
                    // missing. If target exists, a directory source with ATOMIC_MOVE is refused,
                    // any other directory is merged child by child, and a file source rethrows.
                    // Access denied with no existing target falls through to the retry below.
                    // Messages naming a network error or a file used by another process are
                    // retried as well; every other IOException is rethrown at once.
                    if (ex instanceof AccessDeniedException) {
                        if (!ensureDir && !exists(target.getParentFile())) {
                            ensureDirExists(target.getParentFile());
                            ensureDir = true;
                            continue;
                        }

                        if (target.exists()) {
                            if (source.isDirectory() && ObjectArrayUtils.containsReference(options, StandardCopyOption.ATOMIC_MOVE))
                                throw new IOException(String.format("dir %s already exists", target));
                            if (source.isDirectory()) {
                                moveFilesOneByOne(source, target, timeout, options);
                                return target;
                            }
                            throw ex;
                        }
                    } else if (!ExceptionUtils.messageContains(ex, "An unexpected network error")
                            && !ExceptionUtils.messageContains(ex, "The process cannot access the file because it is being used by another process"))
                        throw ex;

                    // Only the first retryable exception is kept, and it is the one thrown when
                    // the timeout runs out.
                    if (first == null)
                        first = ex;

                    // Attempts 0 to 14 sleep 10*i ms, from 0 to 140 ms, about 1.05 s in total.
                    // From attempt 15 on, the loop continues only while timeout has time left,
                    // sleeping 100 ms each time. On the event-dispatch thread no sleep happens and
                    // the retry is immediate.
                    if (i < 15) {
                        if (!ThreadUtils.isEventDispatchThread())
                            ThreadUtils.sleep(10L * i);
                    } else if (!timeout.isTimeLeft())
                        throw first;
                    else if (!ThreadUtils.isEventDispatchThread())
                        ThreadUtils.sleep(100L);
                }
            }
        } catch (NoSuchFileException e) {
            // A missing source propagates unwrapped, so callers can still catch
            // NoSuchFileException. Every other exception is wrapped with source and target,
            // including the first retryable one thrown when time runs out.
            throw e;
        } catch (Exception e) {
            throw new IOException(String.format("Failed to move %s to %s due %s", source, target, ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * The move counts as a rename that copies no bytes when both paths' file systems have the same
     * provider. The answer only decides how many bytes move() records as written.
     */
    private static boolean isAtomicMovePossible(File source, File target) {
        return ObjectUtils.ignoreCloseable(source.toPath().getFileSystem()).provider() ==
                ObjectUtils.ignoreCloseable(target.toPath().getFileSystem()).provider();
    }

    /**
     * listFiles returns null for a missing or unreadable source, which is reported as
     * NoSuchFileException. Each child goes through the full move with the same timeout and
     * options, so nested non-empty directories are merged recursively.
     */
    private static void moveFilesOneByOne(File source, File target, Timeout timeout, CopyOption[] options) throws IOException {
        File[] files = source.listFiles();
        if (files == null)
            throw new NoSuchFileException(source.getPath());
        for (File file : files)
            move(file, new File(target, file.getName()), timeout, options);
    }

    /**
     * Counted as a read of zero bytes, so the time spent probing shows in the read totals.
     */
    public static boolean exists(File file) {
        Arguments.require.notNull(file);
        ElapsedTime elapsedTime = ElapsedTime.start();
        boolean exists = Files.exists(file.toPath());
        incrementTotalRead(elapsedTime, 0);
        return exists;
    }

    public static void copy(String source, String target) throws IOException {
        FileUtils.copy(new File(source), new File(target));
    }

    public static void copy(File source, File target) throws IOException {
        FileUtils.copy(source, target, false);
    }

    /**
     * A source that is neither a file nor a directory, for example a missing path, is silently
     * skipped rather than reported.
     */
    public static void copy(File source, File target, boolean overwrite) throws IOException {
        if (source.isFile())
            FileUtils.copyFile(source, target, overwrite);
        else if (source.isDirectory()) {
            FileUtils.copyDir(source, target, overwrite);
        }
    }

    /**
     * dest is created when missing and must otherwise be a directory. Each source entry is copied
     * under its own name with overwrite off.
     */
    public static void copy(File[] source, File dest) throws IOException {
        if (dest.exists() && !dest.isDirectory())
            throw new IOException("dest dir is not a directory");
        else if (!dest.exists() && !dest.mkdirs())
            throw new IOException("Can not create " + dest);
        for (File src : source)
            FileUtils.copy(src, new File(dest, src.getName()));
    }

    /**
     * An existing directory as target means "copy into it": "a.txt" copied to an existing dir
     * "out" lands in "out/a.txt". A missing target gets its parent directory created first, and
     * parent() supplies one even for bare names.
     */
    private static void copyFile(File source, File target, boolean overwrite) throws IOException {
        Arguments.require.notNull(source).notNull(target);

        if (!target.exists())
            FileUtils.ensureDirExists(parent(target));
        else if (target.isDirectory())
            target = new File(target, source.getName());

        // Resources close in reverse order, so output and input close before transaction. commit
        // runs only after transferTo has finished, and any exception skips it.
        try (Transaction transaction = new Transaction();
             AsynchronousInputStream input = FileUtils.newBufferedInputStream(source);
             MonitorOutputStream output = FileUtils.newOutputStream(target, transaction)) {
            input.transferTo(output);
            transaction.commit();
        }

        // A failure to copy the timestamp is logged at debug level and does not fail the copy.
        try {
            FileUtils.setLastModified(target, source.lastModified());
        } catch (IOException e) {
            log.debug("Failed to copy last modified from %s  to %s", source, target);
        }

        // Applied last, after content and timestamp; it does nothing unless the all-users property
        // is set.
        setDefaultPermissions(target);
    }

    /**
     * Recursively copies a tree, skipping any directory named ".svn" in any case or whose name
     * starts with ".git". The skip applies at every depth because the check runs on each recursive
     * call. Existence and readability are checked before the target directory is created.
     */
    private static void copyDir(File fromDir, File toDir, boolean overwrite) throws IOException {

        if (fromDir.getName().equalsIgnoreCase(".svn"))
            return;
        if (fromDir.getName().startsWith(".git"))
            return;

        if (!fromDir.exists())
            throw new IOException("source not found: " + fromDir);
        if (!fromDir.canRead())
            throw new IOException("source is unreadable: " + fromDir);
        if (toDir.isFile())
            throw new IOException("cannot copy directory " + fromDir + " to file " + toDir);

        FileUtils.ensureDirExists(toDir);

        // list() can still return null after these checks, for instance on an I/O error or if the
        // directory has vanished. The copy then ends quietly, leaving only the empty target
        // directory.
        String[] files = fromDir.list();
        if (files == null)
            return;
        for (String f : files) {
            File src = new File(fromDir, f);
            File dest = new File(toDir, f);
            // File.isDirectory follows symbolic links, so a linked directory is copied as a real
            // subtree.
            if (src.isDirectory())
                FileUtils.copyDir(src, dest, overwrite);
            else
                FileUtils.copyFile(src, dest, overwrite);
        }

    }

    /**
     * Unlike File.getParentFile, this never returns null. "a.txt" yields the working directory
     * from user.dir, and an absolute root yields the separator path, so copyFile always has a
     * directory to create.
     */
    private static File parent(File file) {
        String parent = file.getParent();
        if (parent == null) {
            if (file.isAbsolute())
                return new File(File.separator);
            return new File(System.getProperty("user.dir"));
        }
        return new File(parent);
    }

    /**
     * A null array is a no-op. Deletion stops at the first file that fails, leaving later entries
     * untouched.
     */
    public static void delete(File[] f) throws IOException {
        if (f == null)
            return;
        for (File file : f) {
            FileUtils.delete(file);
        }
    }

    /**
     * Deletes under dir by walking it with DeleteFileTreeVisitor(true), and repeats the whole walk
     * while the visitor records a failure. Paths of three characters or fewer, such as "C:\" or
     * "/", are rejected up front. Up to 32 walks run, with sleeps of 0, 10, 20 ms and so on
     * between them. A NoSuchFileException is final only when dir itself is gone; a vanished child
     * just means another walk.
     */
    public static void cleanDir(File dir) throws IOException {
        Arguments.require.notNull(dir);

        if (dir.getPath().length() <= 3)
            throw new IllegalArgumentException("Path length is too short");

        ElapsedTime elapsedTime = ElapsedTime.start();
        try {
            for (int i = 0; ; i++) {
                DeleteFileTreeVisitor visitor = new DeleteFileTreeVisitor(true);
                Files.walkFileTree(dir.toPath(), visitor);
                IOException exception = visitor.getFirstException();
                if (exception == null)
                    break;
                if (exception instanceof NoSuchFileException && !dir.exists())
                    throw exception;
                if (i > 30)
                    throw exception;
                if (!ThreadUtils.isEventDispatchThread())
                    ThreadUtils.sleep(i * 10L);
            }
        } finally {
            incrementTotalWrite(elapsedTime, 0);
        }
    }

    /**
     * Strict variant: a missing file raises NoSuchFileException, whereas deleteIfExists tolerates
     * it.
     */
    public static void delete(File file) throws IOException {
        FileUtils.delete(file, false);
    }

    public static void delete(String filename) throws IOException {
        FileUtils.delete(new File(filename));
    }

    public static String getFileExt(File file) {
        Arguments.require.notNull(file);
        return getFileExt(file.getPath());
    }

    /**
     * Returns the text after the last dot of the last path element, or "" when that element has no
     * dot. For example, "a/b.tar.gz" gives "gz", "dir.v2/file" gives "" and ".profile" gives
     * "profile". For Latin-1 strings it scans the String's internal byte array through a
     * reflective offset instead of calling charAt; each byte there is one char, so byte index i is
     * also the substring index.
     */
    public static String getFileExt(String filename) {
        if (TextUtils.isLatin(filename)) {
            byte[] bytes = (byte[]) ReflectionUtils.get(filename, TextUtils.STRING_VALUE_FIELD_OFFSET);
            for (int i = bytes.length - 1; i >= 0; i--) {
                char c = (char) (bytes[i] & 0xff);
                if (c == '/')
                    return "";
                if (c == '\\')
                    return "";
                if (c == '.')
                    return filename.substring(i + 1);
            }
            return "";
        } else {
            for (int i = filename.length() - 1; i >= 0; i--) {
                char c = filename.charAt(i);
                if (c == '/')
                    return "";
                if (c == '\\')
                    return "";
                if (c == '.')
                    return filename.substring(i + 1);
            }
            return "";
        }
    }

    /**
     * "C:\x" becomes "\x" and a bare "C:" becomes "". Anything shorter than two characters, or
     * whose second character is not a colon, comes back unchanged, and null passes through.
     */
    public static String getPathWithoutDriveLetter(String filename) {
        if (filename == null)
            return null;
        if (filename.length() < 2)
            return filename;
        if (filename.charAt(1) != ':')
            return filename;
        if (filename.length() < 3)
            return "";
        return filename.substring(2);
    }

    /**
     * Drops the last extension only when its dot lies after the last separator or colon: "a/b.c"
     * gives "a/b", while "a.b/c" stays whole. A null filename throws NullPointerException.
     */
    public static String getPathWithoutExt(String filename) {

        for (int i = filename.length() - 1; i >= 0; i--) {
            char c = filename.charAt(i);
            if (c == '/')
                return filename;
            if (c == '\\')
                return filename;
            if (c == ':')
                return filename;
            if (c == '.')
                return filename.substring(0, i);
        }
        return filename;
    }

    /**
     * Strips both the directory part and the last extension. endIndex changes from
     * filename.length() only once, at the rightmost dot. So "dir/x.tar.gz" gives "x.tar",
     * "C:x.txt" gives "x", and ".profile" gives "" because its only dot is at index 0. The Latin-1
     * branch reads the String's internal bytes for the same reason as getFileExt.
     */
    public static String getNameWithoutExt(String filename) {
        Arguments.require.notNull(filename);
        if (TextUtils.isLatin(filename)) {
            byte[] bytes = (byte[]) ReflectionUtils.get(filename, TextUtils.STRING_VALUE_FIELD_OFFSET);
            int endIndex = filename.length();
            for (int i = bytes.length - 1; i >= 0; i--) {
                char c = (char) (bytes[i] & 0xff);
                if (c == '/')
                    return filename.substring(i + 1, endIndex);
                if (c == '\\')
                    return filename.substring(i + 1, endIndex);
                if (c == ':')
                    return filename.substring(i + 1, endIndex);
                if (c == '.' && endIndex == filename.length())
                    endIndex = i;
            }
            return filename.substring(0, endIndex);
        } else {
            int endIndex = filename.length();
            for (int i = filename.length() - 1; i >= 0; i--) {
                char c = filename.charAt(i);
                if (c == '/')
                    return filename.substring(i + 1, endIndex);
                if (c == '\\')
                    return filename.substring(i + 1, endIndex);
                if (c == ':')
                    return filename.substring(i + 1, endIndex);
                if (c == '.' && endIndex == filename.length())
                    endIndex = i;
            }
            return filename.substring(0, endIndex);
        }
    }

    public static String getNameWithoutExt(File file) {
        Arguments.require.notNull(file);
        return getNameWithoutExt(file.getPath());
    }

    public static File getFileWithOtherExtension(File file, String extension) {
        Arguments.require.notNull(file);
        return new File(getPathWithOtherExtension(file.getPath(), extension));
    }

    /**
     * "a/b.txt" with "xml" gives "a/b.xml", and "a/b" with no extension also gives "a/b.xml". A
     * single dot is inserted, so the extension is expected without one.
     */
    public static String getPathWithOtherExtension(String filename, String extension) {
        return FileUtils.getPathWithoutExt(filename) + "." + extension;
    }

    public static String getShortPath(String filename) {
        return FileUtils.getShortPath(new File(filename));
    }

    /**
     * On Windows, asks Kernel32Lib.GetShortPathNameW for the short form of the path in a 128-char
     * buffer and converts it up to the first NUL. On other systems the path is returned unchanged.
     */
    public static String getShortPath(File file) {
        if (SystemUtils.IS_MS_WINDOWS) {
            char[] buffer = new char[128];
            Kernel32Lib.GetShortPathNameW(new WString(file.getPath()), buffer, buffer.length);
            return Native.toString(buffer);
        } else
            return file.getPath();
    }

    public static String readText(String filename) throws IOException {
        return readText(new File(filename));
    }

    /**
     * Reads the whole file into memory and leaves the choice of character decoding to
     * IOUtils.readText. The charset overload streams the file and decodes it with the given
     * charset instead.
     */
    public static String readText(File file) throws IOException {
        return IOUtils.readText(FileUtils.readBytes(file), file.getPath());
    }

    public static String readText(File file, Charset charset) throws IOException {
        try (MonitorInputStream input = FileUtils.newInputStream(file)) {
            return IOUtils.readText(input, file.getPath(), charset);
        }
    }

    /**
     * Only the first line is read; the reader and its file are closed right after.
     */
    public static String readFirstLine(File file) throws IOException {
        try (LineReader lineReader = FileUtils.newLineReader(file)) {
            return lineReader.readLine();
        }
    }

    public static String[] readAllLines(String filename) throws IOException {
        return readAllLines(new File(filename));
    }

    public static String[] readAllLines(File file) throws IOException {
        return readAllLines(file, null);
    }

    /**
     * Empty lines are kept, so the array has one entry per line in the file. A null charset is
     * passed to LineReader as is.
     */
    public static String[] readAllLines(File file, Charset charset) throws IOException {
        try (LineReader lineReader = FileUtils.newLineReader(file, charset)) {
            lineReader.setSkipEmptyLines(false);
            return lineReader.readAllLines();
        }
    }

    /**
     * The writer is created with flushBytes -1 and bound to the transaction. commit runs only
     * after all text is written, so an exception leaves the transaction uncommitted.
     */
    public static void writeText(File file, String text) throws IOException {
        try (Transaction transaction = new Transaction();
             LineWriter lineWriter = newLineWriter(file, null, -1, transaction)) {
            IOUtils.writeText(lineWriter, text);
            transaction.commit();
        }
    }

    /**
     * Appends without a transaction. newOutputStreamForAppend opens with APPEND and WRITE but not
     * CREATE, so the file must already exist or NoSuchFileException is thrown.
     */
    public static void appendText(File file, String text) throws IOException {
        try (OutputStream outputStream = newOutputStreamForAppend(file)) {
            IOUtils.writeText(outputStream, text);
        }
    }

    public static void writeText(File file, Charset charset, String text) throws IOException {
        try (Transaction transaction = new Transaction();
             MonitorOutputStream outputStream = FileUtils.newOutputStream(file, transaction)) {
            IOUtils.writeText(outputStream, charset, text);
            transaction.commit();
        }
    }

    public static byte[] readBytes(String filename) throws IOException {
        return readBytes(new File(filename));
    }

    public static byte[] readBytes(File file) throws IOException {
        try (MonitorInputStream input = FileUtils.newInputStream(file)) {
            return input.readAllBytes();
        }
    }

    /**
     * The chunk size is capped at the size the stream reports, so a 1000-byte file read with
     * chunkSize 4096 uses chunks of 1000.
     */
    public static byte[][] readChunks(File file, int chunkSize) throws IOException {
        try (MonitorInputStream input = FileUtils.newInputStream(file)) {
            return IOUtils.readChunks(input, (int) Math.min(input.size(), chunkSize));
        }
    }

    public static void writeBytes(String filename, byte[] data) throws IOException {
        FileUtils.writeBytes(new File(filename), data);
    }

    /**
     * data is checked before any stream is opened, so a null array never truncates an existing
     * file.
     */
    public static void writeBytes(File file, byte[] data) throws IOException {
        Arguments.require.notNull(data);
        try (Transaction transaction = new Transaction();
             MonitorOutputStream output = FileUtils.newOutputStream(file, transaction)) {
            output.write(data);
            transaction.commit();
        }
    }

    /**
     * Every chunk is checked for null before the output is opened, so bad input leaves the file
     * untouched.
     */
    public static void writeBytes(File file, byte[][] chunks) throws IOException {
        Arguments.require.notNull(chunks).notContainsNull(chunks);
        try (Transaction transaction = new Transaction();
             MonitorOutputStream output = FileUtils.newOutputStream(file, transaction)) {
            for (byte[] chunk : chunks)
                output.write(chunk);
            transaction.commit();
        }
    }

    /**
     * The stream is read to its end but not closed here; the caller keeps ownership of input.
     */
    public static void writeBytes(File file, InputStream input) throws IOException {
        try (Transaction transaction = new Transaction();
             MonitorOutputStream output = FileUtils.newOutputStream(file, transaction)) {
            input.transferTo(output);
            transaction.commit();
        }
    }

    /**
     * Same steps as the InputStream overload, but resolves to FastBufferedInputStream's own
     * transferTo.
     */
    public static void writeBytes(File file, FastBufferedInputStream input) throws IOException {
        try (Transaction transaction = new Transaction();
             MonitorOutputStream output = FileUtils.newOutputStream(file, transaction)) {
            input.transferTo(output);
            transaction.commit();
        }
    }

    /**
     * File.listFiles returns null both for non-directories and for missing or unreadable
     * directories. A regular file gets a plain IOException; every other null case gets
     * NoSuchFileException.
     */
    public static File[] listFiles(File dir) throws IOException {
        Arguments.require.notNull(dir);
        File[] files = dir.listFiles();
        if (files == null && dir.isFile())
            throw new IOException("Not a directory " + dir);
        if (files == null)
            throw new NoSuchFileException(dir.getPath());
        return files;
    }

    public static File[] listFiles(File dir, FileFilter filter) throws IOException {
        Arguments.require.notNull(dir);
        File[] files = dir.listFiles(filter);
        if (files == null && dir.isFile())
            throw new IOException("Not a directory " + dir);
        if (files == null)
            throw new NoSuchFileException(dir.getPath());
        return files;
    }

    public static File[] searchDirectoryStructure(String rootDir, FileFilter filter) {
        return searchDirectoryStructure(new File(rootDir), filter);
    }

    public static File[] searchDirectoryStructure(File rootDir) {
        return searchDirectoryStructure(rootDir, FileUtils.ALL_FILES, false);
    }

    public static File[] searchDirectoryStructure(File rootDir, FileFilter filter) {
        return searchDirectoryStructure(rootDir, filter, false);
    }

    /**
     * Walks the tree depth-first. Directories are always descended and never tested against
     * filter, which judges only non-directory entries. With includeDirs, a directory is added only
     * when nothing below it was added: root/a/x.txt plus an empty root/b gives [root/a/x.txt,
     * root/b], in listing order.
     */
    public static File[] searchDirectoryStructure(File rootDir, FileFilter filter, boolean includeDirs) {

        Arguments.require.notNull(rootDir);

        ArrayBuilder<File> builder = Clasz.files.newArrayBuilder();
        searchDirectoryStructure(rootDir, filter, includeDirs, builder);
        return builder.build();
    }

    /**
     * A missing root yields nothing and an existing non-directory throws IllegalArgumentException.
     * A directory that is unreadable or fails to list is silently skipped.
     */
    private static void searchDirectoryStructure(File rootDir, FileFilter filter, boolean includeDirs, ArrayBuilder<File> builder) {
        File[] files = rootDir.listFiles();
        if (files == null) {
            if (!rootDir.exists())
                return;
            if (!rootDir.isDirectory())
                throw new IllegalArgumentException(rootDir + " is not a directory");
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                int presize = builder.size();
                searchDirectoryStructure(file, filter, includeDirs, builder);
                // Comparing the builder's size before and after the recursion tells whether the
                // subtree added any entries; only if it added none is the directory itself listed.
                if (presize == builder.size() && includeDirs)
                    builder.add(file);
            } else if (filter.accept(file))
                builder.add(file);
        }
    }

    /**
     * Collects, in visiting order, every entry the predicate accepts, down to maxDepth levels
     * below root.
     */
    public static File[] walkFileTree(File root, int maxDepth, BiPredicate<File, BasicFileAttributes, IOException> predicate) throws IOException {
        ArrayBuilder<File> builder = Clasz.files.newArrayBuilder();
        walkFileTree(root, maxDepth, predicate, builder::add);
        return builder.build();
    }

    /**
     * Visits the tree following symbolic links, since every FileVisitOption is passed. An
     * IOException from predicate or consumer cannot leave visitFile as a checked exception, so it
     * is rethrown with sneakyThrow and ends the walk unchanged. Entries that cannot be read are
     * logged at debug level and skipped. At maxDepth, NIO passes directories to visitFile as well,
     * so the predicate may see them there.
     */
    public static void walkFileTree(File root, int maxDepth, BiPredicate<File, BasicFileAttributes, IOException> predicate, Consumer<File, IOException> consumer)
            throws IOException {
        Arguments.require.notNull(root);

        SimpleFileVisitor<Path> visitor = new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                File f = file.toFile();
                try {
                    if (!predicate.test(f, attrs))
                        return FileVisitResult.CONTINUE;
                    consumer.accept(f);
                    return FileVisitResult.CONTINUE;
                } catch (IOException e) {
                    throw ExceptionUtils.sneakyThrow(e);
                }
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                log.debug("Skip file %s due %s", file, exc.getMessage());
                return FileVisitResult.CONTINUE;
            }
        };

        Files.walkFileTree(root.toPath(), EnumSet.allOf(FileVisitOption.class), maxDepth, visitor);
    }

    public static File getAbsoluteFile(File base, String relative) {
        Arguments.require.notNull(base).notNull(relative);
        return FileUtils.getAbsoluteFile(base, new File(relative));
    }

    /**
     * An absolute relative path is returned as is. Each leading ".." climbs one level and drops
     * three characters, the two dots and the separator. So base "/a/b/c" with "../../x" gives
     * "/a/x", and a bare ".." gives the parent of base.
     */
    public static File getAbsoluteFile(File base, File relative) {
        Arguments.require.notNull(base).notNull(relative);
        if (relative.isAbsolute())
            return relative;
        String path = relative.getPath();
        // every leading "../" moves one level up from the base dir
        while (path.startsWith("..")) {
            base = base.getParentFile();
            path = path.substring(Math.min(3, path.length()));
        }
        return new File(base, path);
    }

    /**
     * Returns null if either argument is null, and returns a relative file unchanged. An absolute
     * file is also returned unchanged unless its absolute path starts with base's absolute path.
     * In that case the prefix and one leading separator are removed: base "/data" with
     * "/data/in/x" gives "in/x". The test is a plain string prefix match.
     */
    public static File getRelativeFile(File file, File base) {

        if (file == null)
            return null;
        if (base == null)
            return null;

        if (!file.isAbsolute())
            return file;

        String basePath = base.getAbsolutePath();
        String filePath = file.getAbsolutePath();

        if (filePath.startsWith(basePath)) {
            String relativePath = filePath.substring(basePath.length());
            if (relativePath.startsWith(File.separator))
                relativePath = relativePath.substring(File.separator.length());
            return new File(relativePath);
        }

        return file;
    }

    /**
     * Rejects only the nine characters listed; control characters and spaces are accepted.
     */
    public static boolean isValidFileNameChar(char c) {
        switch (c) {
            case '?':
            case '\\':
            case '/':
            case '*':
            case ':':
            case '|':
            case '\"':
            case '<':
            case '>':
                return false;
            default:
                return true;
        }
    }

    public static boolean isValidFileName(String fileName) {
        for (int i = 0; i < fileName.length(); i++) {
            if (!FileUtils.isValidFileNameChar(fileName.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * Returns the same instance when no character needs replacing. Otherwise each rejected
     * character is replaced one for one, so "a:b?.txt" with '_' gives "a_b_.txt".
     */
    public static String replaceInvalidFileNameChars(String fileName, char replaceAllNonValidNameCharsWith) {
        if (FileUtils.isValidFileName(fileName))
            return fileName;
        char[] chars = fileName.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (!FileUtils.isValidFileNameChar(chars[i]))
                chars[i] = replaceAllNonValidNameCharsWith;
        }
        return new String(chars);
    }

    /**
     * Different lengths decide the answer without opening either file; equal lengths lead to a
     * comparison of both streams.
     */
    public static boolean binaryEquals(File file1, File file2) throws IOException {
        if (file1.length() != file2.length())
            return false;

        try (MonitorInputStream input1 = FileUtils.newInputStream(file1);
             MonitorInputStream input2 = FileUtils.newInputStream(file2)) {
            return IOUtils.binaryEquals(input1, input2);
        }
    }

    /**
     * Resolves a dummy relative name against the working directory and takes its parent; no file
     * named "x" is created or needed.
     */
    public static File getCurrentDir() {
        return new File("x").getAbsoluteFile().getParentFile();
    }

    /**
     * An unchanged length returns without opening the file. RandomAccessFile.setLength both
     * shortens and extends, so a larger length grows the file.
     */
    public static void truncate(File file, long length) throws IOException {
        Arguments.require.notNull(file);
        if (file.length() == length)
            return;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
    }

    /**
     * Proves writability by opening for append without creating, which leaves an existing file
     * untouched. A missing file is created and deleted again, showing that the directory accepts
     * new files. The method returns true or throws and never returns false. The attempt is timed
     * as a read of zero bytes.
     */
    public static boolean ensureWritable(File file) throws IOException {
        Arguments.require.notNull(file);
        ElapsedTime timer = ElapsedTime.start();
        try (OutputStream os = Files.newOutputStream(file.toPath(), StandardOpenOption.APPEND)) {
            return true;
        } catch (NoSuchFileException e) {
            OutputStream os = Files.newOutputStream(file.toPath());
            if (os != null)
                os.close();
            Files.delete(file.toPath());
            return true;
        } catch (IOException | Error | RuntimeException e) {
            // The interrupt status is checked before the caught exception is rethrown.
            ThreadUtils.checkInterrupted();
            throw e;
        } finally {
            incrementTotalRead(timer, 0);
        }
    }

    /**
     * Sums size(File) over the array; the first failing entry aborts with its IOException.
     */
    public static long size(File[] files) throws IOException {
        long size = 0;
        for (File file : files)
            size += size(file);
        return size;
    }

    /**
     * Returns the size of a regular file, or the sum of all regular files beneath a directory;
     * anything else counts 0. A link is followed for the top-level entry but not during the walk,
     * because walkFileTree gets no FOLLOW_LINKS option. A missing file throws NoSuchFileException
     * from readAttributes. The interrupt check on each file lets a long walk be cancelled.
     */
    public static long size(File file) throws IOException {
        Arguments.require.notNull(file);
        Path path = file.toPath();
        BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
        if (attrs.isRegularFile())
            return attrs.size();
        if (!attrs.isDirectory())
            return 0;
        final long[] size = {0};
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (attrs.isRegularFile())
                    size[0] += attrs.size();
                ThreadUtils.checkInterrupted();
                return FileVisitResult.CONTINUE;
            }
        });
        return size[0];
    }

    /**
     * Returns false only when the absolute and canonical paths have equal length after dropping
     * one trailing dot or separator, yet still differ after their drive letters are upper-cased.
     * For example, "c:\Data\x" against the canonical "C:\data\x" gives false. A missing file, a
     * length difference such as a resolved link, or an I/O error all give true.
     */
    public static boolean caseEqualsIgnoringDriveLetter(File file) {
        if (!file.exists())
            return true;
        try {
            String originalPath = file.getAbsolutePath();
            String canonicalPath = getCanonicalPath(file);
            String originalPathWithoutTrailing = removeDecoration(originalPath);
            String canonicalPathWithoutTrailing = removeDecoration(canonicalPath);
            if (originalPathWithoutTrailing.length() != canonicalPathWithoutTrailing.length())
                return true;
            return driveLetterToUpperCase(originalPathWithoutTrailing).equals(driveLetterToUpperCase(canonicalPathWithoutTrailing));
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * "c:\x" becomes "C:\x". A path without a colon at index 1, or with an upper-case first
     * letter, comes back unchanged.
     */
    public static String driveLetterToUpperCase(String filePath) {
        if (filePath.length() < 2)
            return filePath;
        if (filePath.charAt(1) != ':')
            return filePath;
        char firstChar = filePath.charAt(0);
        if (Character.isUpperCase(firstChar))
            return filePath;
        return TextUtils.toUpperCase(firstChar) + filePath.substring(1);
    }

    /**
     * Strips exactly one trailing '.', '/' or '\', so "C:\data\" compares equal to "C:\data".
     */
    private static String removeDecoration(String filePath) {
        if (filePath.isEmpty())
            return filePath;
        char lastChar = filePath.charAt(filePath.length() - 1);
        boolean endsWithDecoration = lastChar == '.' || lastChar == '/' || lastChar == '\\';
        if (!endsWithDecoration)
            return filePath;
        return filePath.substring(0, filePath.length() - 1);
    }

    /**
     * The filter calls getFileExt, so only the part after the final dot counts: "x.tar.gz" passes
     * for "gz" but not for "tar.gz".
     */
    public static FileFilter getExtFilter(String ext) {
        Arguments.require.notNull(ext);
        return file -> file.isFile() && ext.equalsIgnoreCase(FileUtils.getFileExt(file));
    }

    public static FileFilter getNameWithExtFilter(String nameWithExt) {
        Arguments.require.notNull(nameWithExt);
        // Compares the whole name, ignoring case, and rejects directories.
        return file -> file.isFile() && file.getName().equalsIgnoreCase(nameWithExt);
    }

    public static FileFilter getNameStartWithFilter(String namePart) {
        Arguments.require.notNull(namePart);
        return file -> file.isFile() && TextUtils.startsWithIgnoreCase(file.getName(), namePart);
    }

    /**
     * Matches regular files whose extension starts with the given text, ignoring case, so "xml"
     * accepts "a.xmlz". The extension is computed even for directories, which are rejected
     * afterwards.
     */
    public static FileFilter getFileExtStartWithFilter(String extensionPart) {
        Arguments.require.notNull(extensionPart);
        return file -> {
            String ext = FileUtils.getFileExt(file);
            return file.isFile() && TextUtils.startsWithIgnoreCase(ext, extensionPart);
        };
    }

    /**
     * Filter to list directories
     */
    public static final FileFilter DIRS = File::isDirectory;

    /**
     * Lists the regular files directly in folder. A missing folder is not a file, so it passes
     * both checks, and listFiles then returns null for it.
     */
    public static File[] getFiles(File folder) {
        if (folder == null)
            throw new IllegalArgumentException("folder == null");
        if (folder.isFile())
            throw new IllegalArgumentException("Argument 'folder' is not a directory !");

        return folder.listFiles(File::isFile);
    }

    /**
     * Tolerates up to 2 ms between the timestamps. The identity check comes first, so two nulls
     * return true before the null check can reject one.
     */
    public static boolean lastModifiedApproximatelyEquals(File file1, File file2) {
        if (file1 == file2)
            return true;
        Arguments.require.notNull(file1).notNull(file2);
        return Math.abs(file1.lastModified() - file2.lastModified()) <= 2;
    }

    public static File ensureDirExists(File parentDir, String childName) throws IOException {
        Arguments.require.notNull(parentDir).notNull(childName);
        return ensureDirExists(new File(parentDir, childName));
    }

    public static File ensureDirExists(String dirName) throws IOException {
        Arguments.require.notNull(dirName);
        return ensureDirExists(new File(dirName));
    }

    /**
     * Creates every missing directory from the root down instead of calling mkdirs, so each level
     * it creates gets default permissions. For /a/b/c with only /a present, /a/b and then /a/b/c
     * are made. A failed mkdir counts as success if the directory then exists, which tolerates
     * another thread or process creating it at the same time.
     */
    public static File ensureDirExists(File dir) throws IOException {
        Arguments.require.notNull(dir);

        // In a release-mode unit test, any path outside the temp directory throws an Error here,
        // before the file system is touched.
        ensureWritableForUnitTest(dir);
        // Check if it already exists
        if (dir.isDirectory())
            return dir;
        if (dir.isFile())
            throw new IOException(dir.getAbsolutePath() + " should be a dir and not a file");

        // Normalizing first removes "." and ".." components, so the loop below creates only real
        // levels.
        Path path = dir.getAbsoluteFile().toPath().normalize();
        Path root = path.getRoot();
        // A normalized absolute path normally has a root; without one the loop would have nothing
        // to resolve against.
        if (root == null)
            throw new IllegalArgumentException(dir.getAbsolutePath() + " does not have a root component.");

        for (Path filename : path) {
            root = root.resolve(filename);
            File partDir = root.toFile();
            if (partDir.exists())
                continue;
            // mkdir may fail because the dir was created in between
            if (!partDir.mkdir() && !partDir.exists())
                throw new IOException("Failed to create dir " + partDir);
            // Only directories created by this call get their permissions changed; levels that
            // already existed are left alone.
            setDefaultPermissions(partDir);
        }

        return dir;
    }

    /**
     * Only delegates to deleteIfExists(File[]), which tries every file and rethrows the last
     * failure.
     */
    @Deprecated
    public static void ensureDeleted(File[] files) throws IOException {
        deleteIfExists(files);
    }

    /**
     * Returns the path it was given, whether or not a file existed.
     */
    public static String deleteIfExists(String filePath) throws IOException {
        return deleteIfExists(new File(filePath)).getPath();
    }

    public static File deleteIfExists(File file) throws IOException {
        return delete(file, true);
    }

    /**
     * Shared core of delete and deleteIfExists. Paths of three characters or fewer are refused, so
     * a root such as "C:\" or "/" is never wiped. Each attempt first checks for interruption. A
     * non-empty directory is emptied with DeleteFileTreeVisitor, and the attempt switches to
     * deleteIfExists mode. Failures other than NoSuchFileException are retried for up to 31
     * attempts, sleeping i*10 ms between them, about 4.35 s in all.
     */
    private static File delete(File file, boolean deleteIfExists) throws IOException {
        Arguments.require.notNull(file);

        if (file.getPath().length() <= 3)
            throw new IllegalArgumentException("Path length is too short");

        ElapsedTime elapsedTime = ElapsedTime.start();
        try {
            Path path = file.toPath();
            for (int i = 0; ; i++) {
                ThreadUtils.checkInterrupted();
                try {
                    try {
                        if (deleteIfExists)
                            Files.deleteIfExists(path);
                        else
                            Files.delete(path);
                    } catch (DirectoryNotEmptyException e) {
                        // From here on, a later attempt must not fail just because the tree walk
                        // has already removed the directory itself.
                        deleteIfExists = true;
                        DeleteFileTreeVisitor visitor = new DeleteFileTreeVisitor(false);
                        Files.walkFileTree(path, visitor);
                        // The visitor collects its failures instead of throwing them. If it
                        // recorded any, the caught DirectoryNotEmptyException is thrown and
                        // handled below as a retryable IOException.
                        if (visitor.getFirstException() != null)
                            throw e;
                    }
                    return file;
                } catch (NoSuchFileException e) {
                    // Give up counting attempts
                    throw e;
                } catch (IOException e) {
                    // Attempt 30 is the last. On the event-dispatch thread the retries run without
                    // sleeping.
                    if (i >= 30)
                        throw e;
                    if (!ThreadUtils.isEventDispatchThread())
                        ThreadUtils.sleep(i * 10L);
                }
            }
        } finally {
            incrementTotalWrite(elapsedTime, 0);
        }
    }

    /**
     * Timed as a read of zero bytes because canonicalization may query the file system.
     */
    public static File getCanonicalFile(File file) throws IOException {
        ElapsedTime elapsedTime = ElapsedTime.start();
        file = file.getCanonicalFile();
        incrementTotalRead(elapsedTime, 0);
        return file;
    }

    /**
     * Single-entry cache for getCanonicalPath, keyed by File identity rather than equals. It is
     * replaced on every miss and never invalidated, so the same File object keeps getting its
     * first result even if the file system changes later.
     */
    private static Box<File, String> lastCanonicalPath = null;

    /**
     * Reads the cached Box into a local once, so key and value come from the same entry even if
     * another thread replaces it meanwhile. A hit needs no file-system access and is not counted
     * in the read totals.
     */
    public static String getCanonicalPath(File file) throws IOException {
        Box<File, String> canonicalPath = lastCanonicalPath;
        if (canonicalPath != null && canonicalPath.getObject0() == file)
            return canonicalPath.getObject1();
        ElapsedTime elapsedTime = ElapsedTime.start();
        String path = file.getCanonicalPath();
        lastCanonicalPath = new Box<>(file, path);
        incrementTotalRead(elapsedTime, 0);
        return path;
    }

    /**
     * Makes one attempt through File.delete: no retries and no exception, just false on any
     * failure, including a missing file.
     */
    public static boolean tryDelete(File file) {
        ElapsedTime elapsedTime = ElapsedTime.start();
        boolean result = file.delete();
        incrementTotalWrite(elapsedTime, 0);
        return result;
    }

    /**
     * Tries every file even after a failure, then rethrows the last IOException; earlier ones are
     * dropped.
     */
    public static void deleteIfExists(File[] files) throws IOException {
        IOException lastException = null;
        for (File file : files) {
            try {
                FileUtils.deleteIfExists(file);
            } catch (IOException e) {
                lastException = e;
            }
        }
        if (lastException != null)
            throw lastException;
    }

    /**
     * Builds a read-only view of dir for parsers that open sibling files by name. A relative name
     * keeps only its last element, so "sub/x.csv" resolves to dir/x.csv, while an absolute name is
     * used as is. A missing file is looked for again with ".gz" appended and then decompressed on
     * read. Opened streams are kept in closeables, so closing the view also closes any the parser
     * left open.
     */
    public static VirtualInputDir createVirtualInputDir(File dir) {
        Arguments.require.notNull(dir);
        return new VirtualInputDir() {
            private final List<Closeable> closeables = new ArrayList<>(3);

            @Override
            public String getName() {
                return dir.getName();
            }

            @Override
            public boolean exists(String filename) {
                File file = this.getFile(filename);
                if (file.exists())
                    return true;
                // A name counts as present when either the plain file or its ".gz" sibling exists,
                // matching the fallback in getInputStream.
                return new File(file.getPath() + ".gz").exists();
            }

            @Override
            public LineReader getReader(String filename) throws IOException {
                return new LineReader(this.getInputStream(filename), null);
            }

            @Override
            public FastBufferedInputStream getInputStream(String filename) throws IOException {
                MonitorInputStream fileInput = null;
                try {
                    File file = this.getFile(filename);

                    // A NoSuchFileException for the plain name triggers one try with ".gz"
                    // appended. If that also fails, the first exception is thrown, so the message
                    // names the file that was asked for.
                    try {
                        fileInput = FileUtils.newInputStream(file);
                    } catch (NoSuchFileException e) {
                        file = new File(file.getPath() + ".gz");
                        try {
                            fileInput = FileUtils.newInputStream(file);
                        } catch (IOException e2) {
                            throw e;
                        }
                    }

                    // Decompression is chosen by the name actually opened: "x.csv" found as
                    // "x.csv.gz" is unpacked, while a plain "x.csv" is read raw.
                    FastBufferedInputStream input = TextUtils.endsWithIgnoreCase(file.getPath(), ".gz") ?
                            IOUtils.decompressWhenGZ(new AsynchronousInputStream(this.getWrapper(fileInput), filename, -1L)) :
                            new AsynchronousInputStream(this.getWrapper(fileInput), filename, -1L);
                    closeables.add(input);
                    // Ownership passes to the returned stream here. Before this line, any
                    // exception leaves fileInput set, and the finally block closes the raw file.
                    fileInput = null;
                    return input;
                } finally {
                    if (fileInput != null)
                        fileInput.close();
                }
            }

            // Wraps the raw file stream so that closing it also removes the last reference to the
            // wrapper from closeables before the stream itself is closed.
            private InputStreamWrapper getWrapper(MonitorInputStream input) {
                return new InputStreamWrapper(input) {
                    @Override
                    public void close() {
                        CollectionUtils.removeLastReference(closeables, this);
                        super.close();
                    }
                };
            }

            // Closes each stream still listed, in opening order; the first failing close stops the
            // loop.
            @Override
            public void close() throws IOException {
                for (Closeable closeable : closeables)
                    closeable.close();
            }

            private File getFile(String filename) {
                File file = new File(filename);
                if (file.isAbsolute())
                    return file;
                return new File(dir, file.getName());
            }
        };
    }

    /**
     * Builds a writable view of dir for serializers that write extra files. A plain name lands in
     * dir, while a name containing '/' or '\' is used as given. Each opened file is recorded in
     * createdFiles when that list is supplied. Each stream removes itself from closeables when
     * closed, so the view's close handles only streams still open.
     */
    public static VirtualOutputDir createVirtualOutputDir(File dir, List<File> createdFiles) {
        Arguments.require.notNull(dir);
        return new VirtualOutputDir() {
            private final List<Closeable> closeables = new ArrayList<>(3);

            @Override
            public String getName() {
                return dir.getPath();
            }

            @Override
            public LineWriter getWriter(String filename) throws IOException {
                return new LineWriter(this.getOutputStream(filename), null);
            }

            @Override
            public FastBufferedOutputStream getOutputStream(String filename) throws IOException {
                File file = this.getFile(filename);
                try (AutoCloseOnFailure<AsynchronousOutputStream> autoCloseOnFailure =
                             new AutoCloseOnFailure<>(new AsynchronousOutputStream(FileUtils.newOutputStream(file), null) {
                                 @Override
                                 public void close() throws IOException {
                                     CollectionUtils.removeLastReference(closeables, this);
                                     super.close();
                                 }
                             })) {
                    if (createdFiles != null)
                        createdFiles.add(file);
                    // markSuccessful adds the stream to closeables and returns it. If anything
                    // fails before this point, AutoCloseOnFailure closes the stream when the try
                    // block ends.
                    return autoCloseOnFailure.markSuccessful(closeables::add);
                } catch (IOException e) {
                    // IOExceptions pass through unchanged; any other exception is wrapped in an
                    // IOException with the same message.
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e.getMessage(), e);
                }
            }

            @Override
            public void delete(String filename) throws IOException {
                File file = this.getFile(filename);
                // A false result is an error only if the file still exists afterwards, so deleting
                // an absent name succeeds.
                if (file.delete())
                    return;
                if (!file.exists())
                    return;
                throw new IOException("Can not delete " + filename);
            }

            @Override
            public void close() throws IOException {
                // Iterates over a copy because each stream's close removes it from closeables
                // while the loop runs.
                for (Closeable closeable : new ArrayList<>(closeables))
                    closeable.close();
            }

            private File getFile(String filename) {
                if (filename.indexOf('\\') != -1 || filename.indexOf('/') != -1)
                    return new File(filename);
                else
                    return new File(dir, filename);
            }
        };
    }

    /**
     * Opens file in the form the parser declares and runs the parser once for each pass yielded by
     * toMultiPass. XML parsers read through an XMLStreamReader, text parsers through a LineReader,
     * binary parsers through a buffered stream, and FileParser gets the file itself. In each case
     * a ".gz" file is decompressed based on its extension. The reader currently in use is
     * remembered so a failure can report its location.
     */
    public static <H> void parse(File file, Parser<H> parser, H handler) throws IOException {
        // A parser that also acts as a FileFilter can refuse a file before anything is opened.
        if (parser instanceof FileFilter && !((FileFilter) parser).accept(file))
            throw new IOException(file + " is not accepted by " + parser.getClass().getName());

        // Holds the XMLStreamReader or LineReader of the current pass for the error message built
        // in the catch block below. It stays null for binary and file parsers.
        final AtomicReference<Object> xmlStreamReaderOrLineReader = new AtomicReference<>(null);

        try {
            VirtualInputDir virtualInputDir;
            // Only parsers that read sibling files get a real view of the file's directory. The
            // rest get VirtualInputDir.NONE, so the finally block can close it unconditionally.
            if (parser instanceof VirtualInputDirConsumer) {
                virtualInputDir = FileUtils.createVirtualInputDir(file.getParentFile());
                ((VirtualInputDirConsumer) parser).setVirtualInputDir(virtualInputDir);
            } else
                virtualInputDir = VirtualInputDir.NONE;

            try {
                if (parser instanceof XmlParser) {
                    // Fast Infoset files are binary XML, so they are read from the byte stream,
                    // decompressed when named ".gz", instead of through a LineReader.
                    if (XmlUtils.isFastInfoset(file)) {
                        // A fresh reader is opened inside each pass, so every pass reads the file
                        // from its start.
                        ObjectUtils.<Parser<H>>toMultiPass(parser).forEach(() -> {
                            try (AutoCloseableXMLStreamReader xmlReader = XmlUtils.createStreamReader(FileUtils.newBufferedDeflatedInputStream(file), file.getPath())) {
                                xmlStreamReaderOrLineReader.set(xmlReader);
                                ((XmlParser<H>) parser).parse(xmlReader, file.getPath(), handler);
                            }
                        });
                    } else {
                        ObjectUtils.<Parser<H>>toMultiPass(parser).forEach(() -> {
                            try (LineReader lineReader = FileUtils.newDeflatedLineReader(file);
                                 AutoCloseableXMLStreamReader xmlReader = XmlUtils.createStreamReader(lineReader)) {
                                xmlStreamReaderOrLineReader.set(xmlReader);
                                // Time-series handlers also receive the underlying LineReader as
                                // their current reader, alongside the XML reader the parser gets.
                                if (handler instanceof SimpleTimeSeriesContentHandler)
                                    ((SimpleTimeSeriesContentHandler) handler).setCurrentReader(lineReader);
                                ((XmlParser<H>) parser).parse(xmlReader, file.getPath(), handler);
                            }
                        });
                    }
                    return;
                } else if (parser instanceof TextParser) {
                    ObjectUtils.<Parser<H>>toMultiPass(parser).forEach(() -> {
                        try (LineReader lineReader = FileUtils.newDeflatedLineReader(file)) {
                            // Remembered so a failure can report the line number
                            xmlStreamReaderOrLineReader.set(lineReader);
                            if (handler instanceof SimpleTimeSeriesContentHandler)
                                ((SimpleTimeSeriesContentHandler) handler).setCurrentReader(lineReader);
                            ((TextParser<H>) parser).parse(lineReader, file.getPath(), handler);
                        }
                    });
                    return;
                } else if (parser instanceof BinaryParser) {
                    // Binary parsers get the name without ".gz", so "data.bin.gz" is reported as
                    // "data.bin".
                    ObjectUtils.<Parser<H>>toMultiPass(parser).forEach(() -> {
                        try (FastBufferedInputStream input = FileUtils.newBufferedDeflatedInputStream(file)) {
                            ((BinaryParser<H>) parser).parse(input, FileUtils.getVirtualFileName(file), handler);
                        }
                    });
                    return;
                } else if (parser instanceof FileParser) {
                    // FileParser works on a real file, so a ".gz" input is first unpacked into a
                    // temp file whose suffix is the name without ".gz"; "data.csv.gz" gives a temp
                    // name ending in "data.csv". The copy is committed only after the full
                    // transfer. The temp file is deleted afterwards, or on JVM exit if that fails.
                    if ("gz".equalsIgnoreCase(FileUtils.getFileExt(file))) {
                        File newFile = File.createTempFile("temp", FileUtils.getNameWithoutExt(file));
                        try {
                            try (Transaction transaction = new Transaction();
                                 SafeGZipInputStream input = new SafeGZipInputStream(FileUtils.newBufferedInputStream(file));
                                 MonitorOutputStream output = FileUtils.newOutputStream(newFile, transaction)) {
                                input.transferTo(output);
                                transaction.commit();
                            }

                            ObjectUtils.<Parser<H>>toMultiPass(parser).forEach(() -> ((FileParser<H>) parser).parse(newFile, handler));
                        } finally {
                            if (!newFile.delete())
                                newFile.deleteOnExit();
                        }
                    } else
                        ObjectUtils.<Parser<H>>toMultiPass(parser).forEach(() -> ((FileParser<H>) parser).parse(file, handler));
                    return;
                }
            } finally {
                virtualInputDir.close();
            }
        } catch (NoSuchFileException e) {
            // A missing file propagates unwrapped, so callers can catch NoSuchFileException.
            throw e;
        } catch (Exception e) {
            // Other failures are wrapped with the best location known: the XML reader's position
            // first, then the LineReader's file and line, and otherwise just the file name without
            // ".gz".
            if (xmlStreamReaderOrLineReader.get() instanceof XMLStreamReader)
                throw new IOException(ExceptionUtils.getMessage(e) + " at " + XmlUtils.getXmlStreamReaderLocationInfo(((XMLStreamReader) xmlStreamReaderOrLineReader.get())), e);
            if (xmlStreamReaderOrLineReader.get() != null)
                throw new IOException(ExceptionUtils.getMessage(e) + " at " + ((LineReader) xmlStreamReaderOrLineReader.get()).getFileAndLineNumber(), e);
            throw new IOException(ExceptionUtils.getMessage(e) + " at " + getVirtualFileName(file), e);
        }
        // Reached only when the parser matches none of the four parser types, because every
        // handled branch returns.
        throw new UnsupportedOperationException("Not supported for " + parser.getClass().getName());
    }

    /**
     * Decides by extension, not content: a ".gz" file is always decompressed with
     * SafeGZipInputStream, and anything else is read raw.
     */
    public static FastBufferedInputStream newBufferedDeflatedInputStream(File file) throws IOException {
        return "gz".equalsIgnoreCase(FileUtils.getFileExt(file)) ?
                FastBufferedInputStream.create(new SafeGZipInputStream(FileUtils.newBufferedInputStream(file)), file) :
                FileUtils.newBufferedInputStream(file);
    }

    /**
     * Applies the same extension rule as newBufferedDeflatedInputStream, with a LineReader on top;
     * the plain branch passes a null charset through newLineReader.
     */
    public static LineReader newDeflatedLineReader(File file) throws IOException {
        return "gz".equalsIgnoreCase(FileUtils.getFileExt(file)) ?
                new LineReader(FastBufferedInputStream.create(new SafeGZipInputStream(FileUtils.newBufferedInputStream(file)), file)) :
                FileUtils.newLineReader(file);
    }

    /**
     * Gives the name shown in messages for a possibly compressed file: "x.csv.gz" becomes "x.csv",
     * and other paths are unchanged.
     */
    public static String getVirtualFileName(File file) {
        Arguments.require.notNull(file);
        if ("gz".equalsIgnoreCase(FileUtils.getFileExt(file)))
            return FileUtils.getPathWithoutExt(file.getPath());
        return file.getPath();
    }

    /**
     * Text serializers get the platform default charset; XML is always written as UTF-8
     * regardless.
     */
    public static <C> File[] write(File file, C content, Serializer<C> serializer) throws IOException {
        return FileUtils.privateWrite(file, Charset.defaultCharset(), content, serializer);
    }

    public static <C> File[] write(File file, Charset charset, C content, TextSerializer<C> serializer) throws IOException {
        return FileUtils.privateWrite(file, charset, content, serializer);
    }

    /**
     * Chooses the output form from the serializer type and runs the serializer under its own class
     * loader. The transaction is committed only when serialization returns normally. A
     * FileSerializer writes the file itself, so no stream is opened for it and output stays null.
     * The returned array holds the extra files written through the virtual output directory, which
     * are collected only for VirtualOutputDirConsumer serializers.
     */
    private static <C> File[] privateWrite(File file, Charset charset, C content, Serializer<C> serializer) throws IOException {
        // A serializer that also acts as a FileFilter can refuse the target before the file is
        // touched.
        if (serializer instanceof FileFilter && !((FileFilter) serializer).accept(file))
            throw new IOException(file + " is not accepted by " + serializer.getClass().getSimpleName());

        ArrayList<File> createdFiles = null;
        VirtualOutputDir virtualOutputDir;
        if (serializer instanceof VirtualOutputDirConsumer) {
            createdFiles = new ArrayList<>();
            virtualOutputDir = FileUtils.createVirtualOutputDir(file.getParentFile(), createdFiles);
            ((VirtualOutputDirConsumer) serializer).setVirtualOutputDir(virtualOutputDir);
        } else
            virtualOutputDir = null;

        // Resources close before the catch and finally blocks run, so the output is closed before
        // the virtual output directory.
        try (Transaction transaction = new Transaction();
             AsynchronousOutputStream output = serializer instanceof FileSerializer ? null : FileUtils.newBufferedOutputStream(file, transaction)) {
            // Fast Infoset targets get a binary XML writer directly on the byte stream; other XML
            // goes through a UTF-8 LineWriter.
            if (serializer instanceof XmlSerializer && XmlUtils.isFastInfoset(file))
                try (AutoCloseableXMLStreamWriter xmlWriter = XmlUtils.createStreamWriter(output, file.getPath())) {
                    SystemUtils.runWithOtherClassLoader(() -> ((XmlSerializer<C>) serializer).serialize(content, xmlWriter, file.getPath()), serializer.getClass().getClassLoader());
                }
            else if (serializer instanceof XmlSerializer) {
                try (AutoCloseableXMLStreamWriter xmlWriter = XmlUtils.createStreamWriter(new LineWriter(output, StandardCharsets.UTF_8))) {
                    SystemUtils.runWithOtherClassLoader(() -> ((XmlSerializer<C>) serializer).serialize(content, xmlWriter, file.getPath()), serializer.getClass().getClassLoader());
                }
            } else if (serializer instanceof TextSerializer) {
                try (LineWriter lineWriter = new LineWriter(output, charset)) {
                    SystemUtils.runWithOtherClassLoader(() -> ((TextSerializer<C>) serializer).serialize(content, lineWriter, file.getPath()), serializer.getClass().getClassLoader());
                }
            } else if (serializer instanceof BinarySerializer) {
                SystemUtils.runWithOtherClassLoader(() -> ((BinarySerializer<C>) serializer).serialize(content, output, file.getPath()), serializer.getClass().getClassLoader());
            } else if (serializer instanceof FileSerializer) {
                SystemUtils.runWithOtherClassLoader(() -> ((FileSerializer<C>) serializer).serialize(content, file), serializer.getClass().getClassLoader());
            } else
                throw new UnsupportedOperationException("Unknown serializer interface " + serializer.getClass().getName());

            // Commit happens only after the chosen branch has returned; an exception leaves the
            // transaction uncommitted when it closes.
            transaction.commit();
        } catch (UnsupportedOperationException e) {
            // An unsupported serializer type propagates as is instead of being wrapped in an
            // IOException.
            ThreadUtils.checkInterrupted();
            throw e;
        } catch (Exception e) {
            ThreadUtils.checkInterrupted();
            // The target path is appended on a new line after the exception's message.
            throw new IOException(e.getMessage() + "\n" + file, e);
        } finally {
            if (virtualOutputDir != null)
                virtualOutputDir.close();
        }
        return Clasz.files.newArrayFrom(createdFiles);
    }

    public static File ensureFileExists(File dir, String file) throws NoSuchFileException {
        return ensureFileExists(new File(dir, file));
    }

    /**
     * Files.exists returns false when existence cannot be determined, so an inaccessible path also
     * throws NoSuchFileException here.
     */
    public static File ensureFileExists(File file) throws NoSuchFileException {
        if (Files.exists(file.toPath()))
            return file;
        throw new NoSuchFileException("Could not find " + file);
    }

    /**
     * Judges by extension alone, ignoring case: "gz", "zip", "rar", "tar", "tgz" or "tbz2". The
     * content is never inspected.
     */
    public static boolean isArchive(File file) {
        Arguments.require.notNull(file);
        String ext = getFileExt(file);
        if ("gz".equalsIgnoreCase(ext))
            return true;
        if ("zip".equalsIgnoreCase(ext))
            return true;
        if ("rar".equalsIgnoreCase(ext))
            return true;
        if ("tar".equalsIgnoreCase(ext))
            return true;
        if ("tgz".equalsIgnoreCase(ext))
            return true;
        if ("tbz2".equalsIgnoreCase(ext))
            return true;
        return false;
    }

    public static boolean isCompressed(File file) {
        Arguments.require.notNull(file);
        return isCompressed(file.getPath());
    }

    /**
     * Tests the extension only. Besides archive formats, it counts "dbz", "cta" and the image
     * extensions jpg, png, gif and tif as compressed.
     */
    public static boolean isCompressed(String filePath) {
        String ext = getFileExt(filePath);
        if ("gz".equalsIgnoreCase(ext))
            return true;
        if ("dbz".equalsIgnoreCase(ext))
            return true;
        if ("cta".equalsIgnoreCase(ext))
            return true;
        if ("zip".equalsIgnoreCase(ext))
            return true;
        if ("rar".equalsIgnoreCase(ext))
            return true;
        if ("tgz".equalsIgnoreCase(ext))
            return true;
        if ("tbz2".equalsIgnoreCase(ext))
            return true;
        if ("jpg".equalsIgnoreCase(ext))
            return true;
        if ("png".equalsIgnoreCase(ext))
            return true;
        if ("gif".equalsIgnoreCase(ext))
            return true;
        if ("tif".equalsIgnoreCase(ext))
            return true;
        return false;
    }

    public static boolean containsWildcard(File file) {
        return containsWildcard(file.getPath());
    }

    /**
     * Only '?' and '*' count as wildcards.
     */
    public static boolean containsWildcard(String path) {
        return path.indexOf('?') != -1 || path.indexOf('*') != -1;
    }

    /**
     * Returns false on non-Windows systems and for missing files. An absolute path without a drive
     * letter, such as "\\server\share\x", counts as a network file. Otherwise the drive's
     * FileSystemView type description is compared with that of "c:/", and any difference counts as
     * network.
     */
    public static boolean isNetworkFile(File file) {
        if (!SystemUtils.IS_MS_WINDOWS)
            return false;
        if (!file.exists())
            return false;

        String filePath = file.getAbsolutePath();
        if (filePath.length() < 2)
            return true;
        if (filePath.charAt(1) != ':')
            return true;

        char firstChar = filePath.charAt(0);
        FileSystemView fsv = FileSystemView.getFileSystemView();
        String driveDescription = fsv.getSystemTypeDescription(new File(firstChar + ":/"));
        String systemDescription = fsv.getSystemTypeDescription(new File("c:/"));

        return !TextUtils.equals(driveDescription, systemDescription);
    }

    /**
     * Failures are rethrown with the file name added to the message.
     */
    public static void setLastModified(File file, long timeInMillis) throws IOException {
        Arguments.require.notNull(file);
        ElapsedTime time = ElapsedTime.start();
        try {
            Files.setLastModifiedTime(file.toPath(), FileTime.from(timeInMillis, TimeUnit.MILLISECONDS));
        } catch (IOException e) {
            throw new IOException("Failed to set last modified for " + file + " " + e.getMessage());
        } finally {
            incrementTotalWrite(time, 0);
        }
    }

    /**
     * File.length returns 0 for missing entries, so they add nothing; a null entry fails the
     * argument check.
     */
    public static long getTotalLength(File[] filesToBundle) {
        long fileLengths = 0;
        for (File fileToBundle : filesToBundle) {
            Arguments.require.notNull(fileToBundle);
            fileLengths += fileToBundle.length();
        }
        return fileLengths;
    }

    /**
     * Process-wide totals shared by all threads. Each time total adds measured time divided by the
     * parallel thread count at the moment of the update.
     */
    private static final AtomicLong TOTAL_READ_NANOS = new AtomicLong();
    private static final AtomicLong TOTAL_READ_BYTES = new AtomicLong();
    private static final AtomicLong TOTAL_WRITE_NANOS = new AtomicLong();
    private static final AtomicLong TOTAL_WRITE_BYTES = new AtomicLong();

    public static long getTotalReadNanos() {
        return TOTAL_READ_NANOS.get();
    }

    public static long getTotalReadBytes() {
        return TOTAL_READ_BYTES.get();
    }

    public static long getTotalWriteNanos() {
        return TOTAL_WRITE_NANOS.get();
    }

    public static long getTotalWriteBytes() {
        return TOTAL_WRITE_BYTES.get();
    }

    /**
     * Divides the measured time by the parallel thread count so concurrent I/O does not add up
     * beyond wall-clock time; 8 ms measured with 4 threads adds 2 ms. It returns the undivided
     * nanoseconds, which the append stream sums for its own report. Zero bytes are never sent to
     * the speed monitor or added to the byte total.
     */
    public static long incrementTotalRead(ElapsedTime elapsedTime, long bytes) {
        assert bytes >= 0;
        long nanos = elapsedTime.toNanos();
        if (nanos > 0)
            TOTAL_READ_NANOS.addAndGet(nanos / ThreadUtils.getParallelThreadCount());
        SpeedMonitor speedMonitor = FileUtils.speedMonitor;
        if (speedMonitor != null && bytes > 0)
            speedMonitor.logBytes(bytes);
        if (bytes > 0)
            TOTAL_READ_BYTES.addAndGet(bytes);
        return nanos;
    }

    /**
     * Does the same accounting as incrementTotalRead, for the write totals.
     */
    public static long incrementTotalWrite(ElapsedTime elapsedTime, long bytes) {
        assert bytes >= 0;
        long nanos = elapsedTime.toNanos();
        if (nanos > 0)
            TOTAL_WRITE_NANOS.addAndGet(nanos / ThreadUtils.getParallelThreadCount());
        SpeedMonitor speedMonitor = FileUtils.speedMonitor;
        if (speedMonitor != null && bytes > 0)
            speedMonitor.logBytes(bytes);
        if (bytes > 0)
            TOTAL_WRITE_BYTES.addAndGet(bytes);
        return nanos;
    }

    /**
     * Buffered reads go through newInputStream, so open time and the file size are tracked for
     * them too.
     */
    public static AsynchronousInputStream newBufferedInputStream(File file) throws IOException {
        return new AsynchronousInputStream(newInputStream(file));
    }

    public static LineReader newLineReader(File file) throws IOException {
        return FileUtils.newLineReader(file, null);
    }

    public static LineReader newLineReader(File file, Charset charset) throws IOException {
        return new LineReader(newBufferedInputStream(file), charset);
    }

    public static LineWriter newLineWriter(File file, Charset charset) throws IOException {
        return newLineWriter(file, charset, -1, null);
    }

    public static LineWriter newLineWriter(File file, Charset charset, long flushBytes, Transaction transaction) throws IOException {
        return new LineWriter(newBufferedOutputStream(file, flushBytes, transaction), charset);
    }

    /**
     * The stream is closed whether consumer returns or throws, and the consumer's own exception
     * type E passes through.
     */
    public static <E extends Throwable> void consume(File file, Consumer<FastBufferedInputStream, E> consumer) throws IOException, E {
        try (AsynchronousInputStream input = FileUtils.newBufferedInputStream(file)) {
            consumer.accept(input);
        }
    }

    /**
     * Opens a seekable channel, reads its size once, and wraps it in a MonitorInputStream that
     * gets the size as both the visible and the locally available length. For a thread marked
     * uninterruptible, the channel's uninterruptible flag is set first. On failure, the interrupt
     * status is checked before the exception is rethrown.
     */
    public static MonitorInputStream newInputStream(File file) throws IOException {
        Arguments.require.notNull(file);

        ElapsedTime elapsedTime = ElapsedTime.start();
        try {
            SeekableByteChannel fileChannel = ObjectUtils.ignoreCloseable(Files.newByteChannel(file.toPath()));
            // The exact class comparison keeps the reflective write off every other channel class,
            // for which the stored offset does not apply.
            if (ThreadUtils.isUninterruptible() && fileChannel.getClass() == FILE_CHANNEL_IMPL_CLASS)
                ReflectionUtils.putBoolean(fileChannel, FILE_CHANNEL_IMPL_UNINTERRUPTIBLE_FIELD_OFFSET, true);

            long size = fileChannel.size();
            return createInputStreamMonitor(elapsedTime, file, Channels.newInputStream(fileChannel), size, size);
        } catch (IOException | Error | RuntimeException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        }
    }

    /**
     * Reads through a temporary hard link, named after the file plus ".tmp_N", instead of opening
     * the file itself. The link is deleted when the returned stream closes, or at once if opening
     * fails; deletion errors are only logged. Both lengths are passed as -1, meaning unknown.
     */
    public static InputStream newInputStreamWithoutFileLock(File file) throws IOException {
        Arguments.require.notNull(file);

        ElapsedTime elapsedTime = ElapsedTime.start();
        File tempHardLink = createTempHardLink(file);
        boolean success = false;

        try {
            InputStreamWrapper inputStream = new InputStreamWrapper(createInputStreamMonitor(elapsedTime, file, Files.newInputStream(tempHardLink.toPath()), -1, -1)) {

                @Override
                public void close() {
                    super.close();
                    ExceptionUtils.logOnError(() -> FileUtils.delete(tempHardLink));
                }
            };
            success = true;
            return inputStream;
        } catch (IOException | Error | RuntimeException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        } finally {
            if (!success) {
                ExceptionUtils.logOnError(() -> delete(tempHardLink));
            }
        }
    }

    /**
     * The lengths must be both -1 or both non-negative, as the assertion checks. The time spent
     * opening so far is recorded as a read of zero bytes.
     */
    public static MonitorInputStream createInputStreamMonitor(ElapsedTime elapsedTime, Object source, InputStream inputStream, long visibleLength, long locallyAvailableLength) {
        assert visibleLength == -1 && locallyAvailableLength == -1 || visibleLength >= 0 && locallyAvailableLength >= 0;
        log.debug("Open file for read %s", source);
        incrementTotalRead(elapsedTime, 0);
        return new MonitorInputStream(inputStream, visibleLength, locallyAvailableLength, elapsedTime, source);
    }

    public static AsynchronousOutputStream newBufferedOutputStream(File file) throws IOException {
        return newBufferedOutputStream(file, -1, null);
    }

    public static AsynchronousOutputStream newBufferedOutputStream(File file, Transaction transaction) throws IOException {
        return newBufferedOutputStream(file, -1, transaction);
    }

    /**
     * Buffered outputs wrap newOutputStream, so the transaction's ".new" naming and the open
     * retries apply to them too.
     */
    public static AsynchronousOutputStream newBufferedOutputStream(File file, long flushBytes, Transaction transaction) throws IOException {
        return new AsynchronousOutputStream(FileUtils.newOutputStream(file, transaction), flushBytes, transaction);
    }

    /**
     * Builds a zip stream bound to the transaction. When the transaction says to ignore close,
     * close does nothing. On rollback, the deflater is ended and the underlying stream closed
     * without writing the zip directory that super.close would add. Otherwise the zip is finished
     * normally.
     */
    public static ZipOutputStream newZipOutputStream(File file, Transaction transaction) throws IOException {
        ZipOutputStream output = new ZipOutputStream(newBufferedOutputStream(file, transaction)) {
            @Override
            public void close() throws IOException {
                if (transaction != null && transaction.isIgnoreClose())
                    return;
                if (transaction != null && transaction.isRollback()) {
                    if (this.def != null)
                        this.def.end();
                    this.out.close();
                } else
                    super.close();
            }
        };
        // Registered so that the transaction can close the zip stream itself.
        if (transaction != null)
            transaction.setCloseable(output);
        return output;
    }

    public static MonitorOutputStream newOutputStream(File file) throws IOException {
        return FileUtils.newOutputStream(file, null);
    }

    /**
     * Opens the file for writing with truncation, trying up to ten times with sleeps of i ms, 36
     * ms in total. When the transaction asks for it, data goes to the name plus ".new", and
     * MonitorOutputStream is given both names. A directory at the target fails at once. On the
     * last attempt, a missing parent gets a clearer message.
     */
    public static MonitorOutputStream newOutputStream(File file, Transaction transaction) throws IOException {
        Arguments.require.notNull(file);
        ensureWritableForUnitTest(file);

        log.debug("Open file for write %s", file);

        // For example, "out.csv" is written as "out.csv.new" while incomplete.
        File newFile = transaction != null && transaction.isUseExtNewForIncompleteFiles() ? new File(file + ".new") : file;

        ElapsedTime elapsedTime = ElapsedTime.start();
        for (int i = 0; true; i++)
            try {
                MonitorOutputStream output = new MonitorOutputStream(privateNewOutputStream(newFile), transaction, elapsedTime, file, newFile);
                // Registered with the transaction so that it can close the stream itself.
                if (transaction != null)
                    transaction.setCloseable(output);
                return output;
            } catch (IOException e) {
                if (file.isDirectory())
                    throw new IOException(String.format("%s is a directory instead of a file", file));
                ThreadUtils.checkInterrupted();
                if (i == 9) {
                    if (e instanceof NoSuchFileException && !file.getParentFile().exists())
                        throw new NoSuchFileException("Can not create file because parent dir does not exist " + file);
                    throw e;
                }
                if (!ThreadUtils.isEventDispatchThread())
                    ThreadUtils.sleep(i);
            }

    }

    /**
     * Creates or truncates file and returns a raw stream. Uninterruptible threads get
     * Files.newOutputStream and other threads a stream over a byte channel, both with the same
     * open options. If applying permissions fails, the stream is closed and deleting the file is
     * attempted, ignoring any delete error.
     */
    private static OutputStream privateNewOutputStream(File file) throws IOException {
        ElapsedTime elapsedTime = ElapsedTime.start();
        boolean success = false;

        OutputStream outputStream = ThreadUtils.isUninterruptible() ?
                Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE) :
                Channels.newOutputStream(Files.newByteChannel(
                        file.toPath(),
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE));
        try {
            setDefaultPermissions(file);
            incrementTotalWrite(elapsedTime, 0);
            success = true;
            return outputStream;
        } finally {
            if (!success) {
                outputStream.close();
                try {
                    Files.delete(file.toPath());
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Opens an existing file for appending. The returned wrapper times each write, adds its bytes
     * to the write totals, and keeps its own byte and time counts, which close logs at debug
     * level. AutoCloseOnFailure closes the raw stream if building the wrapper fails.
     */
    public static OutputStream newOutputStreamForAppend(File file) throws IOException {
        Arguments.require.notNull(file);

        log.debug("Start appending %s", file);

        ElapsedTime elapsedTime = ElapsedTime.start();
        try (AutoCloseOnFailure<OutputStream> autoCloseOnFailure = new AutoCloseOnFailure<>(new OutputStreamWrapper(Channels.newOutputStream(Files.newByteChannel(file.toPath(), Set.of(StandardOpenOption.APPEND, StandardOpenOption.WRITE)))))) {
            incrementTotalWrite(elapsedTime, 0);
            return autoCloseOnFailure.markSuccessful(new OutputStreamWrapper(autoCloseOnFailure.get()) {
                // The stream is registered with SystemUtils when created, and the matching
                // unregister happens in the first close.
                private final long handle = SystemUtils.onAutoCloseableOpen(this);
                private long byteCount = 0;
                private long nanos = 0;
                private boolean closed = false;

                @Override
                public void write(int b) throws IOException {
                    ElapsedTime elapsedTime2 = ElapsedTime.start();
                    super.write(b);
                    byteCount++;
                    nanos += FileUtils.incrementTotalWrite(elapsedTime2, 1);
                }

                @Override
                public void write(byte[] buffer) throws IOException {
                    ElapsedTime elapsedTime2 = ElapsedTime.start();
                    super.write(buffer);
                    byteCount += buffer.length;
                    nanos += FileUtils.incrementTotalWrite(elapsedTime2, buffer.length);
                }

                @Override
                public void write(byte[] buffer, int offset, int count) throws IOException {
                    ElapsedTime elapsedTime2 = ElapsedTime.start();
                    super.write(buffer, offset, count);
                    byteCount += count;
                    nanos += FileUtils.incrementTotalWrite(elapsedTime2, count);
                }

                @Override
                public void close() throws IOException {
                    // close runs only once: closed is set before super.close, so a second call
                    // does not repeat a failing close.
                    if (closed)
                        return;
                    SystemUtils.onAutoCloseableClose(handle, this);
                    ElapsedTime elapsedTime2 = ElapsedTime.start();
                    closed = true;
                    try {
                        super.close();
                    } finally {
                        nanos += FileUtils.incrementTotalWrite(elapsedTime2, 0);
                        // Reports the time since opening (elapsedTime) and the summed I/O time
                        // (nanos), together with the byte count and speed.
                        if (log.isDebugEnabled())
                            log.debug("File was open for append during %s IO %s %s  %s %s", elapsedTime, DateUtils.formatTimeSpanNanos(nanos), ByteSize.toString(byteCount), ByteSize.formatSpeed(byteCount, nanos), file);
                    }
                }

                @Override
                public String toString() {
                    return file.toString();
                }
            });
        } catch (IOException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        }

    }

    /**
     * Linux always gives UNKNOWN, as does any path without a drive letter. Otherwise the
     * two-character drive, such as "C:", is passed to Kernel32Util.getDriveType and mapped by
     * FileStorageType.
     */
    public static FileStorageType getStorageType(File file) {
        Arguments.require.notNull(file);

        if (SystemUtils.IS_LINUX)
            return FileStorageType.UNKNOWN;

        String path = file.getAbsolutePath();
        if (path.length() < 2)
            return FileStorageType.UNKNOWN;
        if (path.charAt(1) != ':')
            return FileStorageType.UNKNOWN;

        return FileStorageType.getType(Kernel32Util.getDriveType(path.substring(0, 2)));
    }

    public static File createTempDirectory(String prefix) throws IOException {
        return Files.createTempDirectory(prefix).toFile();
    }

    /**
     * The directory is created inside dir with a unique name starting with prefix.
     */
    public static File createTempDirectory(File dir, String prefix) throws IOException {
        Arguments.require.notNull(dir);
        return Files.createTempDirectory(dir.toPath(), prefix).toFile();
    }

    /**
     * Called for the files and directories this class creates; does nothing unless the system
     * property enabled it.
     */
    public static void setDefaultPermissions(File file) throws IOException {
        Arguments.require.notNull(file);
        if (!MAKE_NEWLY_CREATED_FILE_READABLE_AND_WRITABLE_FOR_ALL_USERS)
            return;
        FileUtils.setWritableForAllUsers(file);
    }

    /**
     * ownerOnly false grants the permission to every user. A refused change is an error only
     * outside Windows and only while the file exists.
     */
    public static void setWritableForAllUsers(File file) throws IOException {
        Arguments.require.notNull(file);
        if (!file.setWritable(true, false) && !SystemUtils.IS_MS_WINDOWS && file.exists())
            throw new IOException("Failed to make file writable for all users " + file);
        if (!file.setReadable(true, false) && !SystemUtils.IS_MS_WINDOWS && file.exists())
            throw new IOException("Failed to make file readable for all users " + file);
    }

    /**
     * Clears a DOS read-only flag, or adds owner write permission, depending on which attribute
     * type was read, and then deletes. The signature fits a file-tree visitor callback that
     * receives a path and its attributes.
     */
    public static void deleteReadonlyFiles(Path file, BasicFileAttributes attributes) throws IOException {
        if (attributes instanceof DosFileAttributes && ((DosFileAttributes) attributes).isReadOnly())
            Files.setAttribute(file, "dos:readonly", false);
        if (attributes instanceof PosixFileAttributes) {
            Set<PosixFilePermission> posixFilePermissions = Files.getPosixFilePermissions(file);
            if (!posixFilePermissions.contains(PosixFilePermission.OWNER_WRITE)) {
                posixFilePermissions.add(PosixFilePermission.OWNER_WRITE);
                Files.setPosixFilePermissions(file, posixFilePermissions);
            }
        }
        Files.delete(file);
    }

    /**
     * Does nothing unless both paths support the POSIX attribute view; then dest gets exactly
     * src's permission set.
     */
    public static void copyLinuxFilePermissionsIfAvailable(File src, File dest) throws IOException {
        Arguments.require.notNull(src).notNull(dest);
        PosixFileAttributeView posixSrc = Files.getFileAttributeView(src.toPath(), PosixFileAttributeView.class);
        if (posixSrc == null)
            return;
        PosixFileAttributeView posixDest = Files.getFileAttributeView(dest.toPath(), PosixFileAttributeView.class);
        if (posixDest == null)
            return;
        posixDest.setPermissions(posixSrc.readAttributes().permissions());
    }

    /**
     * Tests inside a fresh temp directory under dir: writes "a", links "b" to it, and returns
     * false if the link fails. The temp directory is removed in all cases, but a failure to create
     * it propagates.
     */
    public static boolean isHardLinkSupported(File dir) throws IOException {
        Arguments.require.notNull(dir);
        dir = Files.createTempDirectory(dir.toPath(), null).toFile();
        try {
            File from = new File(dir, "a");
            FileUtils.writeText(from, "test");
            try {
                File to = new File(dir, "b");
                FileUtils.createHardLink(from, to);
                return true;
            } catch (IOException e) {
                return false;
            }
        } finally {
            FileUtils.delete(dir);
        }
    }

    /**
     * The argument order is existing file first, the reverse of Files.createLink.
     */
    public static void createHardLink(File existingFile, File newFileName) throws IOException {
        Arguments.require.notNull(existingFile).notNull(newFileName);
        Files.createLink(newFileName.toPath(), existingFile.toPath());
    }

    /**
     * Tries "name.tmp_0", "name.tmp_1" and so on until one is free; any error other than an
     * existing name propagates.
     */
    private static File createTempHardLink(File file) throws IOException {
        for (int i = 0; ; i++)
            try {
                File newName = new File(file + ".tmp_" + i);
                Files.createLink(newName.toPath(), file.toPath());
                return newName;
            } catch (FileAlreadyExistsException e) {
                // try the next suffix
            }
    }

    /**
     * Returns the absolute form. A regular file and a missing path both raise NoSuchFileException,
     * with different messages.
     */
    public static File getExistingDir(String dirName) throws IOException {
        Arguments.require.notNull(dirName);
        File dir = new File(dirName).getAbsoluteFile();
        if (dir.isDirectory())
            return dir;
        if (dir.isFile())
            throw new NoSuchFileException("Not a directory " + dirName);
        throw new NoSuchFileException(dirName + " not found");
    }

    public static File getExistingFile(String fileName) throws IOException {
        Arguments.require.notNull(fileName);
        return getExistingFile(new File(fileName));
    }

    public static File getExistingFile(File dir, String name) throws IOException {
        return getExistingFile(FileUtils.getFile(dir, name));
    }

    public static File getFile(String path) {
        Arguments.require.notNull(path);
        return new File(path);
    }

    public static File getFile(File dir, String name) {
        Arguments.require.notNull(dir).notNull(name);
        return new File(dir, name);
    }

    /**
     * Returns the absolute form of an existing regular file. Directories and missing paths both
     * raise NoSuchFileException.
     */
    public static File getExistingFile(File file) throws IOException {
        Arguments.require.notNull(file);
        File absoluteFile = file.getAbsoluteFile();
        if (absoluteFile.isFile())
            return absoluteFile;
        if (absoluteFile.isDirectory())
            throw new NoSuchFileException("Directory instead of file " + file);
        throw new NoSuchFileException(file + " not found");
    }

    public static boolean createFileIfAbsent(File dir, String name) throws IOException {
        return createFileIfAbsent(new File(dir, name));
    }

    /**
     * Files.createFile is atomic, so while the file exists only one caller can have received true,
     * which createLock relies on. An existing file gives false, including when another process
     * created it between failed attempts. Other failures are retried for up to 17 attempts, with
     * sleeps of i*10 ms from 0 to 150 ms.
     */
    public static boolean createFileIfAbsent(File file) throws IOException {
        Arguments.require.notNull(file);

        ensureWritableForUnitTest(file);

        for (int i = 0; true; i++)
            try {
                Files.createFile(file.toPath());
                return true;
            } catch (FileAlreadyExistsException e) {
                return false;
            } catch (IOException e) {
                if (file.exists())
                    return false;
                if (i > 15)
                    throw e;
                if (!ThreadUtils.isEventDispatchThread())
                    ThreadUtils.sleep(i * 10L);
            }
    }

    /**
     * Throws an Error, which catch blocks for IOException do not intercept. It is active only
     * while a unit test runs in release mode. Paths whose absolute form starts with the temp
     * directory, ignoring case, are allowed.
     */
    private static void ensureWritableForUnitTest(File file) {
        if (!SystemUtils.isUnitTestRunning())
            return;
        if (!SystemUtils.isReleaseMode(FileUtils.class))
            return;
        if (TextUtils.startsWithIgnoreCase(file.getAbsolutePath(), SystemUtils.getTempDir().getPath()))
            return;

        throw new Error("Only temp files can be written in a unit test " + file);
    }

    /**
     * Acquires a lock by creating lockFileName in dir, polling once a second. From the twelfth
     * failed try on, ensureLockFileIsLocked runs every round. If the lock file's timestamp stays
     * unchanged for 60 s, the lock is taken over: a second lock on lockFileName+".touch" keeps
     * takeovers exclusive, the timestamp is checked again, and the lock file is touched and
     * returned. A holder must therefore touch the file within every 60 s to keep it. Any timestamp
     * change resets the baseline and restarts the 60 s.
     */
    public static File createLock(File dir, String lockFileName, nl.ixvodex.util.function.Runnable<Exception> ensureLockFileIsLocked) throws Exception {
        Arguments.require.notNull(dir);

        ensureWritableForUnitTest(dir);

        File lockFile = new File(dir, lockFileName);
        // File.lastModified gives 0 for a missing file, so a lock that vanishes and reappears
        // shows up as changed.
        long lastModified = lockFile.lastModified();
        Timeout timeout = Timeout.start(60 * 1000);

        for (int i = 0; true; i++) {
            if (createFileIfAbsent(lockFile))
                return lockFile;

            if (i > 10)
                ensureLockFileIsLocked.run();

            if (!timeout.isTimeLeft()) {
                if (lastModified == lockFile.lastModified()) {
                    // Lock file was not touched during the timeout, take it over
                    File touchedFile = createLock(dir, lockFileName + ".touch", ensureLockFileIsLocked);
                    try {
                        // Checked again while holding the ".touch" lock, since another process may
                        // have taken over or refreshed the lock in the meantime.
                        if (lastModified == lockFile.lastModified()) {
                            touchFile(lockFile);
                            return lockFile;
                        }
                    } finally {
                        // The ".touch" file is removed whether or not the takeover happened. If it
                        // did not, the loop continues and, with the timeout still expired, tries
                        // again next round.
                        delete(touchedFile);
                    }
                } else {
                    lastModified = lockFile.lastModified();
                    timeout = Timeout.start(60 * 1000);
                }
            }

            ThreadUtils.sleep(1000L);
        }
    }

    /**
     * Sets the modification time to now; a missing file throws NoSuchFileException.
     */
    public static void touchFile(File file) throws IOException {
        Arguments.require.notNull(file);
        Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(System.currentTimeMillis()));
    }

    /**
     * Touches the file, creating it when touching fails, and repeats until File.lastModified is
     * non-zero, which means the file exists. Returns that timestamp.
     */
    public static long touchOrCreateFile(File lockFile) throws IOException {
        long result;
        do {
            try {
                FileUtils.touchFile(lockFile);
            } catch (IOException e) {
                FileUtils.createFileIfAbsent(lockFile);
            }
            result = lockFile.lastModified();
        } while (result == 0);
        return result;
    }

    /**
     * On Windows the id comes from Kernel32Lib.getUniqueFileId. Elsewhere it is the string form of
     * the NIO file key, or "none" when the file system offers none.
     */
    public static String getFileId(File file) throws IOException {
        Arguments.require.notNull(file);
        if (SystemUtils.IS_MS_WINDOWS)
            return Kernel32Lib.getUniqueFileId(file);

        Object key = Files.readAttributes(file.toPath(), BasicFileAttributes.class).fileKey();
        return Optional.ofNullable(key).orElse("none").toString();
    }

    /**
     * Outside Windows, reads the "unix:nlink" attribute and treats null as one link.
     * Files.getAttribute throws UnsupportedOperationException where the unix view is unavailable.
     */
    public static int getHardLinkCount(File file) throws IOException {
        Arguments.require.notNull(file);
        if (SystemUtils.IS_MS_WINDOWS)
            return Kernel32Lib.getHardLinkCount(file);

        Object result = Files.getAttribute(file.toPath(), "unix:nlink");
        return result == null ? 1 : (int) result;
    }

    /**
     * Null maps to ConfigFile.NONE; otherwise the absolute path becomes the config file's
     * toString.
     */
    public static ConfigFile toConfigFile(File file) {
        if (file == null)
            return ConfigFile.NONE;
        return toConfigFile(file.getAbsolutePath());
    }

    public static ConfigFile toConfigFile(String file) {
        if (file == null)
            return ConfigFile.NONE;
        return new ConfigFile() {
            @Override
            public String toString() {
                return file;
            }
        };
    }

    public static File toFile(String path) {
        if (SystemUtils.isWsl() && path.length() > 3 && path.charAt(1) == ':')
            return new File("/mnt/" + Character.toLowerCase(path.charAt(0)) + path.substring(2).replace('\\', '/'));

        if (SystemUtils.isWsl() && path.startsWith("\\\\wsl$\\"))
            return new File(path.substring(Math.max(0, path.indexOf('\\', "\\\\wsl$\\".length()))).replace('\\', '/'));

        return new File(path);
    }

    /**
     * Checks every element from the last one up to the root, so both "a/../b" and "./x" return
     * true.
     */
    public static boolean containsParentDirDotsOrCurrentDirDots(File file) {
        while (file != null) {
            String name = file.getName();
            if (TextUtils.equals(name, "..") || TextUtils.equals(name, "."))
                return true;
            file = file.getParentFile();
        }
        return false;
    }

}
