/*
 * Points the JVM's cached default temporary directory at the given directory by replacing the
 * static tmpdir fields of java.io.File's temp-directory helper and java.nio.file.TempFileHelper,
 * each with the absolute form of the given file.
 */
package nl.ixvodex.util;

import java.io.File;
import java.lang.reflect.Field;

final class TempDirChanger {
    private TempDirChanger() {
    }

    static void setTimeDir(final File file) {
        try {
            final Class<?> tempDirectoryClass = Class.forName("java.io.File$TempDirectory");
            final Field fileTmpdir = tempDirectoryClass.getDeclaredField("tmpdir");
            ReflectionUtils.putStatic(fileTmpdir, file.getAbsoluteFile());

            final Class<?> tempFileHelperClass = Class.forName("java.nio.file.TempFileHelper");
            final Field tmpdir = tempFileHelperClass.getDeclaredField("tmpdir");
            ReflectionUtils.putStatic(tmpdir, file.getAbsoluteFile().toPath());
        } catch (final Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
