package nl.ixvodex.fews.pi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import nl.ixvodex.util.FileUtils;

/**
 * Opens the streams the PI readers and writers use; the same as FileUtils.newBufferedInputStream
 * and FileUtils.newBufferedOutputStream.
 */
public final class PiUtils {

    private PiUtils() {
    }

    public static BufferedInputStream newInputStream(File file) throws IOException {
        return FileUtils.newBufferedInputStream(file);
    }

    public static OutputStream newOutputStream(File file) throws IOException {
        return FileUtils.newBufferedOutputStream(file);
    }
}
