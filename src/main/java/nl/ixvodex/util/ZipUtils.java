/*
 * Builds zip archives from files on disk, copies entries between zip streams, rebuilds an existing
 * zip entry by entry, and extracts zips into a directory. Every zipFiles overload ends in the
 * six-argument variant, which names each entry by its path relative to a base directory and can
 * stop early by reading how many bytes the output stream has written. Extraction runs through the
 * unzipFiles variant that takes a filter. It resolves each entry against the target directory and
 * writes each file through a Transaction that is committed only after the byte count matches the
 * entry size. It then restores the modification time and, on Linux, the executable bit.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import nl.ixvodex.util.function.Predicate;
import nl.ixvodex.util.io.AsynchronousInputStream;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.MonitorOutputStream;

public final class ZipUtils
{
    /**
     * Offset of ZipEntry's private extraAttributes field, looked up once when the class loads and
     * read by isLinuxExecutable.
     */
    private static final long EXTRA_ATTRIBUTES_FIELD_OFFSET = ExceptionUtils.uncheck(() -> ReflectionUtils.getFieldOffset(ZipEntry.class.getDeclaredField("extraAttributes")));

    /**
     * Chunk size for file writes in unzipFiles; every write except a file's last one is exactly
     * this many bytes.
     */
    static final int BUFFER_SIZE = 8192;

    private ZipUtils()
    {
    }

    /**
     * The commit runs only after the last entry is written, so an exception from zipping leaves
     * the Transaction uncommitted.
     */
    public static void zipFiles(File[] files, File baseDirectory, File zipFile) throws IOException
    {
        try (Transaction transaction = new Transaction();
             ZipOutputStream out = FileUtils.newZipOutputStream(zipFile, transaction))
        {
            zipFiles(files, baseDirectory, out);
            transaction.commit();
        }
    }

    public static void zipFiles(File directory, ZipOutputStream out) throws IOException
    {
        zipFiles(directory, null, out);
    }

    /**
     * Takes every file found recursively under directory, with no size limit; a file that
     * disappears before it is read makes the call throw.
     */
    public static void zipFiles(File directory, String zipOutPath, ZipOutputStream out) throws IOException
    {
        File[] allFiles = FileUtils.searchDirectoryStructure(directory, FileUtils.ALL_FILES, true);
        zipFiles(allFiles, directory, zipOutPath, out, Long.MAX_VALUE, false);
    }

    public static void zipFiles(File[] files, File baseDirectory, ZipOutputStream out) throws IOException
    {
        zipFiles(files, baseDirectory, null, out, Long.MAX_VALUE, false);
    }

    /**
     * Offset of ZipOutputStream's private written field, the count of compressed bytes sent to the
     * stream so far; it is compared against maxSize.
     */
    private static final long ZIP_OUTPUT_STREAM_WRITTEN_FIELD_OFFSET = ExceptionUtils.uncheck(() -> ReflectionUtils.getFieldOffset(ZipOutputStream.class.getDeclaredField("written")));

    public static int zipFiles(File[] files, File basedir, ZipOutputStream out, long maxSize) throws IOException
    {
        return zipFiles(files, basedir, null, out, maxSize, false);
    }

    /**
     * Returns the number of entries written. The array is sorted only when there is no limit, so
     * under a limit entries follow the input order and the count tells the caller how many leading
     * elements of files went in.
     */
    public static int zipFiles(File[] files, File basedir, String zipOutPath, ZipOutputStream out, long maxSize, boolean ignoreMissingFiles) throws IOException
    {
        File[] orderedFiles = Clasz.files.copyOfArray(files);
        if (maxSize == Long.MAX_VALUE) Arrays.sort(orderedFiles);

        String basedirPath = basedir.getPath().replace('\\', '/');
        int nFilesWritten = 0;
        for (File file : orderedFiles)
        {
            // The first file is always written, even one larger than maxSize. Example: maxSize
            // 100, written 60, next file 50 bytes gives 110 > 100, so the method returns before
            // adding it. The uncompressed file length is compared with compressed output.
            if (nFilesWritten > 0 && maxSize != Long.MAX_VALUE) // at least one file except in case of too large (really big) files
            {
                long written = ReflectionUtils.getLong(out, ZIP_OUTPUT_STREAM_WRITTEN_FIELD_OFFSET);
                if (written + file.length() > maxSize)
                    return nFilesWritten;
            }

            String zippedPath = file.getPath().replace('\\', '/');
            if (!zippedPath.startsWith(basedirPath))
                throw new IllegalArgumentException("file not in basedir\n" + file.getAbsolutePath());
            if (file.isDirectory()) zippedPath += '/';
            // The +1 drops the separator after basedir. Example: basedir "/data", file
            // "/data/sub/a.txt" gives "sub/a.txt", and directory "/data/sub" gives "sub/".
            zippedPath = zippedPath.substring(basedirPath.length() + 1);

            if (zipOutPath != null && !zipOutPath.isEmpty())
                zippedPath = zipOutPath + "/" + zippedPath;
            // Files that FileUtils.isCompressed accepts are stored without deflating, since
            // compressing them again gains little.
            out.setLevel(FileUtils.isCompressed(file) ? Deflater.NO_COMPRESSION : Deflater.DEFAULT_COMPRESSION);

            ZipEntry zipEntry = new ZipEntry(zippedPath);
            zipEntry.setTime(file.lastModified());
            out.putNextEntry(zipEntry);
            // Directory entries count toward the total but carry no data.
            nFilesWritten++;
            if (file.isDirectory()) continue;

            try (AsynchronousInputStream in = FileUtils.newBufferedInputStream(file))
            {
                in.transferTo(out);
            }
            catch (NoSuchFileException e)
            {
                // The entry was already put, so an ignored missing file leaves an empty entry in
                // the zip.
                if (!ignoreMissingFiles) throw e;
            }
        }

        return nFilesWritten;
    }

    public static void copy(File file, String name, ZipOutputStream out) throws IOException
    {
        try (AsynchronousInputStream in = FileUtils.newBufferedInputStream(file))
        {
            copy(in, name, file.lastModified(), out);
        }
    }

    /**
     * The entry stays open after the copy; out's next putNextEntry or its close ends it.
     */
    public static void copy(FastBufferedInputStream in, String name, long lastModified, ZipOutputStream out) throws IOException
    {
        ZipEntry zipEntry = new ZipEntry(name);
        zipEntry.setTime(lastModified);
        out.putNextEntry(zipEntry);
        in.transferTo(out);
    }

    /**
     * Copies only names and modification times. Every entry is compressed again with out's current
     * settings, and a time of -1 (unknown) leaves the new entry's default.
     */
    public static void copy(ZipInputStream in, ZipOutputStream out, byte[] buffer) throws IOException
    {
        ZipEntry zipEntry;
        while ((zipEntry = in.getNextEntry()) != null)
        {
            String name = zipEntry.getName();
            ZipEntry zipOutEntry = new ZipEntry(name);
            if (zipEntry.getTime() != -1)
                zipOutEntry.setTime(zipEntry.getTime());
            out.putNextEntry(zipOutEntry);
            IOUtils.copy(in, out, buffer);
        }
    }

    /**
     * Throws for a directory, an unreadable stream or a zip without a first entry. Any failure,
     * including this method's own, is rethrown as an IOException with the same message.
     */
    public static void validateZipFile(File zip) throws IOException
    {
        if(zip.isDirectory())
        {
            throw new IOException("This is directory, not a zip file.");
        }

        try (ZipInputStream ignore = new ZipInputStream(FileUtils.newBufferedInputStream(zip)))
        {
            if(ignore.getNextEntry() == null)
            {
                throw new IOException("No Entries found in zip file " + zip.getAbsolutePath());
            }
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Rebuilds a zip by reading entries through ZipFile and writing each one again at BEST_SPEED.
     * If either argument is null it returns without doing anything, and any existing output file
     * is deleted first.
     */
    public static void fixZipFile(File zip, File outputZip) throws IOException
    {
        if (zip == null || outputZip == null)
        {
            return;
        }

        FileUtils.deleteIfExists(outputZip);
        try (Transaction transaction = new Transaction();
             final ZipOutputStream out = FileUtils.newZipOutputStream(outputZip, transaction))
        {
            out.setLevel(Deflater.BEST_SPEED);

            try (ZipFile zipFile = new ZipFile(zip))
            {
                final byte[] buffer = new byte[2048];

                final Enumeration entries = zipFile.entries();

                while (entries.hasMoreElements())
                {
                    final ZipEntry entry = (ZipEntry) entries.nextElement();

                    try (final InputStream in = zipFile.getInputStream(entry))
                    {
                        final ZipEntry zipEntry = new ZipEntry(entry.getName());
                        zipEntry.setTime(entry.getTime());

                        out.putNextEntry(zipEntry);

                        try
                        {
                            for (int read = in.read(buffer); read > 0; read = in.read(buffer))
                            {
                                out.write(buffer, 0, read);
                            }
                        }
                        finally
                        {
                            // Closing in finally ends the entry even when reading fails, before
                            // the exception leaves the method.
                            out.closeEntry();
                        }
                    }
                }

                // Committed only once every entry has been rewritten.
                transaction.commit();
            }
        }
    }

    public static File[] unzipFiles(File zipFile, File targetDirectory) throws IOException
    {
        try (ZipInputStream in = new ZipInputStream(FileUtils.newBufferedInputStream(zipFile)))
        {
            return unzipFiles(in, targetDirectory);
        }
    }

    /**
     * The filter accepts everything, so the result lists every target, directories included, in
     * archive order.
     */
    public static File[] unzipFiles(ZipInputStream in, File targetDirectory) throws IOException
    {
        ArrayBuilder<File> filesList = Clasz.files.newArrayBuilder();
        unzipFiles(in, targetDirectory, file -> {
            filesList.add(file);
            return true;
        });
        return filesList.build();
    }

    /**
     * The filter gets each resolved target once. Returning false skips a file's data or the
     * creation of a directory.
     */
    public static void unzipFiles(ZipInputStream in, File targetDirectory, Predicate<File, IOException> fileFilter) throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null)
        {
            String name = entry.getName();
            // Drops the trailing '/', e.g. "sub/" becomes "sub", so the name resolves to the
            // directory itself.
            if (entry.isDirectory()) name = name.substring(0, name.length()-1);
            File target = resolveEntryTarget(targetDirectory, name);
            if (entry.isDirectory())
            {
                if (fileFilter.test(target) && !target.exists()) FileUtils.ensureDirExists(target);
                continue;
            }

            if (!fileFilter.test(target))
            {
                // A rejected file's data is skipped in the stream so the next getNextEntry starts
                // at the right place.
                in.skipNBytes(entry.getSize());
                continue;
            }
            FileUtils.ensureDirExists(target.getParentFile());

            try (Transaction transaction = new Transaction();
                 MonitorOutputStream out = FileUtils.newOutputStream(target, transaction))
            {
                long nWritten = 0;
                int bufferIndex = 0;
                // Fills the buffer completely before each write. The thread is checked for
                // interruption after every read so long extractions can be stopped.
                while (true)
                {
                    int n = in.read(buffer, bufferIndex, buffer.length - bufferIndex);
                    if (n == -1) break;
                    ThreadUtils.checkInterrupted();
                    bufferIndex += n;
                    nWritten += n;
                    if (bufferIndex < buffer.length) continue;
                    out.write(buffer, 0, bufferIndex);
                    bufferIndex = 0;
                }
                if (bufferIndex > 0) out.write(buffer, 0, bufferIndex);
                // A mismatch throws before the commit, so a short or long entry leaves the
                // Transaction uncommitted.
                if (nWritten != entry.getSize())
                    throw new IOException("size != entry.getSize()");
                transaction.commit();
            }
            catch (IOException e)
            {
                // The interruption check runs first, so an interrupt takes precedence over the I/O
                // error.
                ThreadUtils.checkInterrupted();
                throw e;
            }
            catch (Exception e)
            {
                ThreadUtils.checkInterrupted();
                // Exceptions other than IOException are wrapped so callers only have to handle
                // IOException.
                throw new IOException(e.getMessage(), e);
            }

            if (entry.getTime() != -1L)
                setLastModificationTime(entry, target);

            if (SystemUtils.IS_LINUX && isLinuxExecutable(entry))
            {
                // Tries to make the file executable for everyone first, then for the owner only.
                boolean success = target.setExecutable(true, false);
                if (!success) success = target.setExecutable(true);
                assert success;
            }
        }
    }

    /**
     * Rejects names whose canonical path falls outside targetDirectory. Example: with "/out", the
     * name "../etc/x" resolves to "/etc/x" and throws. The separator-terminated prefix keeps
     * "/out2/x" from passing as inside "/out". A null targetDirectory means the current directory.
     */
    private static File resolveEntryTarget(File targetDirectory, String name) throws IOException
    {
        File target = new File(targetDirectory, name);
        String basePath = (targetDirectory == null ? new File("") : targetDirectory).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix))
            throw new IOException("Zip entry outside target directory: " + name);
        return target;
    }

    /**
     * Treats files with no extension, or with one of the listed extensions, as executable. Any
     * other file counts only if its stored attributes equal 0x81ED exactly.
     */
    private static boolean isLinuxExecutable(ZipEntry entry)
    {
        String fileExt = FileUtils.getFileExt(entry.getName());
        if (fileExt.isEmpty())                   return true;
        if (fileExt.equalsIgnoreCase("exe"))     return true; // must be executable under Linux
        if (fileExt.equalsIgnoreCase("sh"))      return true; // must be executable under Linux
        if (fileExt.equalsIgnoreCase("pl"))      return true; // must be executable under Linux
        if (fileExt.equalsIgnoreCase("hydra"))   return true; // must be executable under Linux
        if (fileExt.equalsIgnoreCase("ix"))      return true; // must be executable under Linux
        return ReflectionUtils.getInt(entry, EXTRA_ATTRIBUTES_FIELD_OFFSET) == 0x81ED; // extra attributes: -rwxr-xr-x (755)
    }

    private static void setLastModificationTime(ZipEntry entry, File target) throws IOException
    {
        // Shifts the entry time by the difference between the JVM default zone and the zone named
        // in user.timezone.
        int offsetDifferenceBetweenSystemAndDefaultTimeZone = getOffsetDifferenceBetweenSystemAndDefaultTimeZone();
        FileUtils.setLastModified(target, entry.getTime() + offsetDifferenceBetweenSystemAndDefaultTimeZone);
    }

    /**
     * Example: with a default offset of +1 hour and 0 for the named zone, the result is 3600000
     * ms. It is 0 when the property is unset.
     */
    private static int getOffsetDifferenceBetweenSystemAndDefaultTimeZone()
    {
        String systemTimeZoneIdString = System.getProperty("user.timezone");
        if (systemTimeZoneIdString == null) return 0;
        long millis = System.currentTimeMillis();
        int offset = TimeZone.getTimeZone(systemTimeZoneIdString).getOffset(millis);
        return TimeZone.getDefault().getOffset(millis) - offset;
    }

}
