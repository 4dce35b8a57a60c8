/*
 * Copies the bytes that pass through a wrapped stream into a debug file, which is written through
 * an AsynchronousOutputStream. It also creates time-stamped subfolders for such files. The input
 * wrapper copies each byte read, and the output wrapper copies each byte written. The HTTP variant
 * also copies the error body when opening the response fails. When FileUtils.ensureDirExists
 * returns null for the debug file's parent, the given stream comes back unwrapped.
 */
package nl.ixvodex.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.TimeZone;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;

public final class DebugUtils {

    private DebugUtils() {
    }

    public static InputStream getDebugInputStream(final HttpURLConnection connection, final File debugFile) throws IOException {
        // catch errors to the debug file as well
        try {
            // When getInputStream fails, for example on an HTTP error status, the error stream is
            // copied to the debug file and the failure is rethrown, so error bodies reach the debug file too.
            return getDebugInputStream(connection.getInputStream(), debugFile);
        } catch (IOException ioException) {
            final InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                // Reading the wrapped error stream to its end into a discarding sink is what
                // pushes its bytes into the debug file. Try-with-resources then closes both the
                // debug file and the error stream.
                try (InputStream debugErrorStream = getDebugInputStream(errorStream, debugFile)) {
                    debugErrorStream.transferTo(OutputStream.nullOutputStream());
                }
            }
            throw ioException;
        }
    }

    public static InputStream getDebugInputStream(final InputStream in, final File debugFile) throws IOException {
        if (FileUtils.ensureDirExists(debugFile.getParent()) == null) return in;
        final AsynchronousOutputStream fileOutputStream = new AsynchronousOutputStream(new FileOutputStream(debugFile), null);
        return new InputStream() {
            @Override
            public int read() throws IOException {
                // Only the single-byte read is overridden, and InputStream's default bulk reads
                // call it byte by byte, so those reads are copied too. At end of stream the debug
                // file is closed, so it is complete even if the caller never closes this wrapper.
                final int b = in.read();
                if (b == -1) {
                    fileOutputStream.close();
                } else {
                    fileOutputStream.write(b);
                }
                return b;
            }

            @Override
            public void close() throws IOException {
                fileOutputStream.close();
                in.close();
            }
        };
    }

    public static OutputStream getDebugOutputStream(final OutputStream out, final File debugFile) throws IOException {
        if (FileUtils.ensureDirExists(debugFile.getParent()) == null) return out;
        final AsynchronousOutputStream fileOutputStream = new AsynchronousOutputStream(new FileOutputStream(debugFile), null);
        // flush acts on both streams; close acts on the debug file only, out is not closed by this
        // wrapper.
        return new OutputStream() {
            @Override
            public void write(final int b) throws IOException {
                // out is written first, so if it throws, that byte is not copied to the debug
                // file.
                out.write(b);
                fileOutputStream.write(b);
            }

            @Override
            public void flush() throws IOException {
                out.flush();
                fileOutputStream.flush();
            }

            @Override
            public void close() throws IOException {
                fileOutputStream.close();
            }
        };
    }

    public static File getTimeStampSubFolder(final File baseDir, final String timeStampFormat, final long time, TimeZone timeZone) throws IOException {
        // A null baseDir gives null, a null timeZone means GMT, and a null or blank format makes
        // baseDir itself the folder.
        if (baseDir == null) return null;
        if (timeZone == null) timeZone = TimeZoneUtils.GMT;
        final String format = TextUtils.trimToNull(timeStampFormat);
        final File folder;
        if (format == null) {
            folder = baseDir;
        } else {
            // Colons are removed from the pattern before formatting, so HH:mm:ss becomes HHmmss
            // and the folder name is six digits with no colons.
            final String timeStamp = FastDateFormat.getInstance(format.replaceAll(":", ""), timeZone, Locale.US, null).format(time);
            folder = new File(baseDir, timeStamp);
        }
        FileUtils.ensureDirExists(folder);
        return folder;
    }
}
