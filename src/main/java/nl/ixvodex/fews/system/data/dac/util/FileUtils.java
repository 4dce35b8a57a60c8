/*
 * Static file helpers: recursive copy, recursive delete, extension lookup, recursive size and
 * directory creation. copy sends a regular file to copyFile and a directory to copyDir. copyDir
 * walks the tree and recurses into subdirectories, copying files one by one. Both copy paths
 * create missing target directories through ensureDirExists, and copyFile finds the parent of a
 * top-level target through parent.
 */
package nl.ixvodex.fews.system.data.dac.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{

    private FileUtils()
    {
    }

    /**
     * A source that is neither a regular file nor a directory, such as a missing path, is silently
     * ignored.
     */
    public static void copy(File src, File dest) throws IOException
    {
        if(src.isFile())
        {
            copyFile(src, dest);
        }
        else if(src.isDirectory())
        {
            copyDir(src, dest);
        }
    }

    private static void copyFile(File src, File dest) throws IOException
    {
        if(!src.exists())
            throw new IOException("source not found: " + src);
        if(!src.canRead())
            throw new IOException("source is unreadable: " + src);
        // A missing target gets its parent directories created first; an existing directory target
        // receives the file under the source's name; an existing file target is overwritten.
        if(!dest.exists())
        {
            final File parentDir = parent(dest);
            ensureDirExists(parentDir);
        }
        else if(dest.isDirectory())
        {
            dest = new File(dest, src.getName());
        }
        try(InputStream source = new FileInputStream(src); OutputStream destination = new FileOutputStream(dest))
        {
            IOUtils.copy(source, destination, new byte[8192]);
        }
        // Carries over the source modification time; the boolean result of setLastModified is not
        // checked.
        dest.setLastModified(src.lastModified());
    }

    private static void copyDir(File src, File dest) throws IOException
    {
        // Directories named .svn, in any letter case, are skipped at every level, including the
        // top-level source itself.
        if (src.getName().equalsIgnoreCase(".svn"))
            return;
        if(!src.exists())
            throw new IOException("source not found: " + src);
        if(!src.canRead())
            throw new IOException("source is unreadable: " + src);
        if(dest.isFile())
            throw new IOException("cannot copy directory " + src + " to file " + dest);
        ensureDirExists(dest);
        // Each entry is copied to the same name under dest; a file whose target is an existing
        // directory lands inside that directory, as in copyFile.
        for(String targetFile : src.list())
        {
            final File targetSrc = new File(src, targetFile);
            final File targetDest = new File(dest, targetFile);
            if(targetSrc.isDirectory())
            {
                copyDir(targetSrc, targetDest);
            }
            else
            {
                copyFile(targetSrc, targetDest);
            }
        }
    }

    /**
     * The parent of the file. File.getParent returns null if called on a top level file; in that case
     * the root directory is used for absolute paths and the current working directory otherwise.
     *
     * @param f The file
     * @return The parent file, using current working directory if there is no directly parent name.
     */
    private static File parent(File f)
    {
        final String dirName = f.getParent();
        if(dirName == null)
        {
            if(f.isAbsolute())
            {
                return new File(File.separator);
            }
            else
            {
                return new File(System.getProperty("user.dir"));
            }
        }
        else
        {
            return new File(dirName);
        }
    }

    /**
     * Deletes a file or directory tree: it first tries a plain delete, and only if that fails on a
     * directory deletes the children recursively, ignoring their results, and then retries the
     * directory itself.
     */
    public static boolean delete(File file)
    {
        // Refuse very short paths such as drive roots
        if(file.getPath().length() <= 3)
        {
            throw new IllegalArgumentException("Path length is too short");
        }

        boolean successful = file.delete();
        if(successful)
        {
            return true;
        }
        if(!file.isDirectory())
        {
            return false;
        }
        File[] files = file.listFiles();
        // listFiles returns null on an I/O error, which is reported as failure.
        if(files == null)
        {
            return false;
        }
        for(File child : files)
        {
            delete(child);
        }
        successful = file.delete();
        return successful;
    }

    public static String getFileExt(File file)
    {
        return getFileExt(file.getPath());
    }

    /**
     * Scans backwards and stops at the first separator, so dots in directory names are ignored:
     * "dir/file.tar.gz" gives "gz", "a.b/c" gives "", ".bashrc" gives "bashrc" and "name." gives
     * "".
     */
    public static String getFileExt(String path)
    {
        for(int i = path.length() - 1; i >= 0; i--)
        {
            final char ch = path.charAt(i);
            if(ch == '/')
            {
                return "";
            }
            else if(ch == '\\')
            {
                return "";
            }
            else if(ch == '.')
            {
                return path.substring(i + 1);
            }
        }
        return "";
    }

    /**
     * Sums file lengths over the whole tree; a path that does not exist counts 0, and an
     * unlistable directory contributes 0.
     */
    public static long size(final File file)
    {
        if(file.isFile())
        {
            return file.length();
        }
        else if(!file.isDirectory())
        {
            return 0;
        }
        long res = 0;
        final File[] files = file.listFiles();
        if(files == null)
        {
            return res;
        }
        for(final File child : files)
        {
            res += size(child);
        }
        return res;
    }

    /**
     * Returns the directory itself so calls can be chained; throws IllegalArgumentException on
     * null and IOException if the path is a file or mkdirs reports failure.
     */
    public static File ensureDirExists(File dir) throws IOException
    {
        if(dir == null)
        {
            throw new IllegalArgumentException("dir == null");
        }
        if(dir.isDirectory())
        {
            return dir;
        }
        if(dir.isFile())
        {
            throw new IOException(dir + " should be a dir and not a file");
        }
        boolean successful = dir.mkdirs();
        if(successful)
        {
            return dir;
        }
        throw new IOException("Can not create directory " + dir);
    }
}
